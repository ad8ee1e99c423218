package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Variable whose elements are the packed lower triangles of positive semidefinite d x d matrices,
 * one semidefinite task variable per matrix. The packing is column by column:
 * (0,0),(1,0),...,(d-1,0),(1,1),(2,1),..., the same as the solution's barx and bars. The first
 * dimension of the shape is the packed position and the others count the matrices, so element e
 * belongs to semidefinite variable barvaridx + e % numcones.
 */
public class LinearPSDVariable extends ModelVariable
{
  /** Side of each matrix. */
  protected final int dim;
  /** First semidefinite task variable. */
  protected final int barvaridx;
  /** Number of matrices. */
  protected final int numcones;
  private boolean names_flushed;

  /** Copy for another model. */
  protected LinearPSDVariable(LinearPSDVariable v, Model m)
  {
    super(v,m);
    this.dim           = v.dim;
    this.barvaridx     = v.barvaridx;
    this.numcones      = v.numcones;
    this.names_flushed = v.names_flushed;
  }

  /**
   * @param dim       Side of each matrix.
   * @param shape     Shape; its size is a multiple of dim*(dim+1)/2.
   * @param barvaridx First of the semidefinite task variables, one per matrix.
   * @param varid     Index of the variable in the model.
   */
  protected LinearPSDVariable(Model m, String name, int dim, Set shape, int barvaridx, long varid)
  {
    super(m,name,shape,varid);
    this.dim           = dim;
    this.barvaridx     = barvaridx;
    // This is integer division. With dim 3 each matrix packs 6 entries, so a shape of size 12
    // gives 2 matrices. With dim 0, conesize is 0 and the division throws ArithmeticException.
    this.numcones      = (int)(shape.size / conesize());
    this.names_flushed = false;
  }

  /** Number of elements per matrix. */
  protected int conesize() { return dim*(dim+1)/2; }

  /**
   * Matrix, row and column of element e: {k, i, j} with i &gt;= j. Element e is entry e / numcones
   * of the packed triangle of matrix e % numcones.
   */
  protected int [] position(long e)
  {
    if (e < 0 || e >= shape_p.size)
      throw new IndexError("Index out of bounds");
    // k starts as the packed position within the matrix and is reduced one column at a time.
    int k = (int)(e / numcones);
    int j = 0;
    // Column j holds dim-j entries.
    while (k >= dim-j) { k -= dim-j; ++j; }
    return new int[] { (int)(e % numcones), j+k, j };
  }

  /**
   * The dual of element e is the derivative of &lt;S,X&gt; by the element: S[i,i] on the
   * diagonal and 2*S[i,j] off it, as an off-diagonal element stands for X[i,j] and X[j,i].
   */
  protected double dual_factor(int i, int j) { return i == j ? 1.0 : 2.0; }

  /** Position of (i,j), i &gt;= j, in the packed lower triangle. */
  private int packed(int i, int j) { return j*dim + i - j*(j+1)/2; }

  private double value(double [][] sol, long e, boolean primal)
  {
    int [] p = position(e);
    // packed needs row >= column, and position already returns that order.
    int i = Math.max(p[1],p[2]), j = Math.min(p[1],p[2]);
    // packed(i,j) gives back e / numcones; for dim 3, packed(2,1) = 3 + 2 - 1 = 4.
    double v = sol[barvaridx + p[0]][packed(i,j)];
    return primal ? v : dual_factor(i,j) * v;
  }

  private double [][] solution(boolean primal) throws SolutionError
  {
    return primal ? model.getSolution_barx(SolutionType.Default) : model.getSolution_bars(SolutionType.Default);
  }

  /** Names the semidefinite task variables name, or name[k] when there are several. */
  protected void flushNames()
  {
    if (!names_flushed && name.length() > 0)
    {
      StringBuffer buf = new StringBuffer();
      for (int k = 0; k < numcones; ++k)
        model.task_barvar_name(barvaridx+k,numcones == 1 ? name : buf.clear().a(name).a("[").a(k).a("]").toString());
      names_flushed = true;
    }
  }

  /**
   * Element idx is written as semidefinite variable j by nativeidx[pos] = -(j+1), with its
   * position in the lower triangle (row &gt;= column) in subi[pos] and subj[pos].
   */
  public void inst(long idx, long pos, int [] nativeidx, int [] subi, int [] subj)
  {
    int [] p = position(idx);
    // The negative value marks a semidefinite variable and keeps variable 0 apart from index 0:
    // barvaridx 0 with matrix 0 gives -1.
    nativeidx[(int)pos] = -(barvaridx + p[0] + 1);
    subi[(int)pos] = Math.max(p[1],p[2]);
    subj[(int)pos] = Math.min(p[1],p[2]);
  }

  public void values(long [] idxs, int ofs, double [] target, boolean primal) throws SolutionError
  {
    double [][] sol = solution(primal);
    for (int i = 0; i < idxs.length; ++i) target[ofs+i] = value(sol,idxs[i],primal);
  }

  public void values(long first, int [] dims, long [] strides, int ofs, double [] target, boolean primal) throws SolutionError
  {
    values(ModelConstraint.flat_indexes(first,dims,strides),ofs,target,primal);
  }

  /** The model keeps starting values for linear task variables only. */
  public void set_values(long [] idxs, double [] values, boolean primal)
  {
    // A dual request does nothing and throws nothing.
    if (primal)
      throw new UnimplementedError("Starting values of semidefinite variables are not supported");
  }

  public void set_values(long first, int [] dims, long [] strides, int ofs, double [] values, boolean primal)
  {
    set_values(ModelConstraint.flat_indexes(first,dims,strides),values,primal);
  }

  /** Semidefinite entries are always continuous; the indexes are only checked. */
  public void make_continuous(long [] idxs)
  {
    // position throws IndexError for an element outside the shape.
    for (long e : idxs) position(e);
  }

  public void make_integer(long [] idxs)
  {
    throw new UnimplementedError("Semidefinite variables cannot be integer");
  }

  protected ModelVariable clone(Model m)
  {
    return new LinearPSDVariable(this,m);
  }
}
