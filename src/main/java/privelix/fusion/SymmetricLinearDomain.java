package privelix.fusion;

/**
 * Linear domain of a symmetric dim x dim matrix: element (i,j) above the diagonal has the
 * right-hand side of element (j,i). Made from a scalar linear domain (dim 0: any size) or a square
 * one (dim its size). Element indexes are row-major in the dim x dim matrix.
 */
public class SymmetricLinearDomain
{
  /** The relation. */
  public final RelationKey key;
  /** Matrix dimension, or 0 if the domain fits any dimension. */
  public final int         dim;
  /** Model elements are created only for the elements that are used. */
  public final boolean     sparse_flag;
  /** The elements are integer. */
  public final boolean     cardinal_flag;

  private final LinearDomain dom;

  protected SymmetricLinearDomain(LinearDomain d)
  {
    this.key           = d.key;
    // squareDim throws DimensionError for a non-square shape, so a domain with a bad shape is
    // never built.
    this.dim           = squareDim(d.shape);
    this.sparse_flag   = d.sparse_flag;
    this.cardinal_flag = d.cardinal_flag;
    this.dom           = d;
  }

  /** 0 for no shape, n for an n x n shape; any other shape is not square. */
  static int squareDim(Set shape)
  {
    if (shape == null) return 0;
    if (shape.nd != 2 || shape.dim(0) != shape.dim(1))
      throw new DimensionError("A symmetric domain needs a square shape");
    return shape.dim(0);
  }

  /** Row-major index of the mirror below the diagonal of element idx of a dim x dim matrix. */
  static long tril(int dim, long idx)
  {
    // Dim 0 has no rows to mirror, so the index is passed on unchanged.
    if (dim == 0) return idx;
    // The index splits into row i and column j. For dim 3, idx 5 is (1,2), and it mirrors to 2*3+1
    // = 7.
    long i = idx / dim, j = idx % dim;
    return j > i ? j*dim + i : idx;
  }

  /** Right-hand side of element idx; zero for a free domain. */
  public double get_rhs_item(long idx)
  {
    return dom.get_rhs_item(tril(dim,idx));
  }
}
