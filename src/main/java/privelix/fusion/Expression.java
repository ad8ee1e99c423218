package privelix.fusion;

/**
 * An affine expression over the elements of one or more variables: each element of the shape is
 * a sum of coefficients times variable elements plus a constant. Operations on an expression
 * return new expressions; eval() gives the flat sparse form that the model reads.
 */
public interface Expression
{
  /** Evaluate the expression into its flat sparse form. */
  FlatExpr eval();

  /** The shape over which the expression is defined. */
  Set shape();

  /** The shape over which the expression is defined. */
  Set getShape();

  /** The model of the variables in the expression, or null if it has none. */
  Model getModel();

  /** Number of rows (stored elements) of the expression. */
  long size();

  /** Elements of a one-dimensional expression at the given positions. */
  Expression pick(int[] indexes);

  /** Elements at the given multi-indexes, one per row of indexes. */
  Expression pick(int[][] indexes);

  /** The sub-expression of a one-dimensional expression in [first,last). */
  Expression slice(int first, int last);

  /** The sub-expression in the box [first,last), with last exclusive in every dimension. */
  Expression slice(int[] first, int[] last);

  /** The element at index i of a one-dimensional expression, kept as a one-element expression. */
  Expression index(int i);

  /** The element at the given multi-index, kept as a one-element expression. */
  Expression index(int[] index);

  /** The transposed expression; defined for one- and two-dimensional expressions. */
  Expression transpose();
}
