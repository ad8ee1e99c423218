package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * A variable of a model, or a view of variables (slice, pick, stack, reshape). Every element has
 * a linear index from 0 to size-1 in row-major order of the shape; views map their elements onto
 * the elements of the variables they are built from.
 */
public interface Variable
{
  /** The model the variable belongs to, or null for an empty variable. */
  Model getModel();

  /** The shape of the variable. */
  Set getShape();

  /** The shape of the variable. */
  Set shape();

  /** Number of elements. */
  long size();

  /** Primal values of all elements. */
  double[] level() throws SolutionError;

  /** Dual values of all elements. */
  double[] dual() throws SolutionError;

  /** Set starting (primal) values of all elements. */
  void setLevel(double[] levels);

  /** Write primal or dual values of the elements indexes to target from offset on. */
  void values(long[] indexes, int offset, double[] target, boolean primal) throws SolutionError;

  /** Set values[i] for element indexes[i]; only primal values are stored. */
  void set_values(long[] indexes, double[] values, boolean primal);

  /**
   * Instantiate element idx: its native index goes to nativeidx[pos] (negative for semidefinite
   * elements, which then also give their matrix subscripts in subi[pos] and subj[pos]).
   */
  void inst(long idx, long pos, int[] nativeidx, int[] subi, int[] subj);

  /**
   * Instantiate the elements idxs[begin..end), each less idxbase, writing the results from
   * position pos on.
   */
  void inst(long[] idxs, int begin, int end, long idxbase, long pos, int[] nativeidx, int[] subi, int[] subj);

  /** Append the name and domain of element i to out. */
  StringBuffer elementDesc(long i, StringBuffer out);

  /** Append the name of element i to out. */
  void elementName(long i, StringBuffer out);

  /** Make the given elements continuous. */
  void make_continuous(long[] indexes);

  /** Make the given elements integer. */
  void make_integer(long[] indexes);

  /** Make all elements continuous. */
  void makeContinuous();

  /** Make all elements integer. */
  void makeInteger();

  /** The variable as an expression. */
  Expression asExpr();

  /** Transposed view of a one- or two-dimensional variable. */
  Variable transpose();

  /** One-element view of element i of a one-dimensional variable. */
  Variable index(int i);

  /** One-element view of element (i,j). */
  Variable index(int i, int j);

  /** One-element view of element (i,j,k). */
  Variable index(int i, int j, int k);

  /** One-element view of the element with the given multi-index. */
  Variable index(int[] index);

  /** View of the given elements of a one-dimensional variable. */
  Variable pick(int[] indexes);

  /** View of the elements (sub0[i],sub1[i]). */
  Variable pick(int[] sub0, int[] sub1);

  /** View of the elements (sub0[i],sub1[i],sub2[i]). */
  Variable pick(int[] sub0, int[] sub1, int[] sub2);

  /** View of the elements with the given multi-indexes, one per row. */
  Variable pick(int[][] indexes);

  /** View of the main diagonal of a matrix variable. */
  Variable diag();

  /** View of the i'th diagonal of a matrix variable. */
  Variable diag(int i);

  /** View of the main anti-diagonal of a matrix variable. */
  Variable antidiag();

  /** View of the i'th anti-diagonal of a matrix variable. */
  Variable antidiag(int i);

  /** View of the elements [first,last) of a one-dimensional variable. */
  Variable slice(int first, int last);

  /** View of the box [first,last), last exclusive in every dimension. */
  Variable slice(int[] first, int[] last);
}
