package privelix.fusion;

/**
 * Range domain of a symmetric dim x dim matrix: element (i,j) above the diagonal has the bounds of
 * element (j,i). Made from a scalar range domain (dim 0: any size) or a square one (dim its size).
 * Element indexes are row-major in the dim x dim matrix.
 */
public class SymmetricRangeDomain extends RangeDomain
{
  /** Matrix dimension, or 0 if the domain fits any dimension. */
  public final int dim;

  protected SymmetricRangeDomain(RangeDomain d)
  {
    super(d,d.sparse_flag,d.cardinal_flag);
    // A non-square d throws DimensionError here, after the super constructor has already run.
    this.dim = SymmetricLinearDomain.squareDim(d.shape);
  }

  /** Bounds of an element above the diagonal are read from its mirror below. */
  private long tril(long idx)
  {
    return SymmetricLinearDomain.tril(dim,idx);
  }

  @Override
  public double get_lb_item(long idx)
  {
    return super.get_lb_item(tril(idx));
  }

  @Override
  public double get_ub_item(long idx)
  {
    return super.get_ub_item(tril(idx));
  }

  /** Only square shapes of dimension dim (any, if dim is 0) fit. */
  @Override
  public boolean match_shape(Set s)
  {
    // Dim 0 means the domain was made from a scalar, so any square size fits.
    return s.nd == 2 && s.dim(0) == s.dim(1) && (dim == 0 || s.dim(0) == dim);
  }

  @Override
  public SymmetricRangeDomain integral()
  {
    // The result is wrapped again so it keeps the mirrored bounds and the symmetric type.
    return new SymmetricRangeDomain(super.integral());
  }

  @Override
  public SymmetricRangeDomain sparse()
  {
    return new SymmetricRangeDomain(super.sparse());
  }

  @Override
  public SymmetricRangeDomain symmetric()
  {
    // The domain is already symmetric, so it is returned as is.
    return this;
  }
}
