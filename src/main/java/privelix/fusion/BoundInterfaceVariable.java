package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * View on one bound side of a ranged variable. Levels, starting values, names and integer marks
 * are those of the ranged variable; the dual is that of the chosen bound alone (slx for the lower
 * bound, sux for the upper bound) instead of their difference.
 * Element e of the view, with key (k0,k1,...) in its shape, is element
 * first + k0*strides[0] + k1*strides[1] + ... of the ranged variable.
 */
public class BoundInterfaceVariable extends BaseVariable
{
  private final RangedVariable origin;
  private final long           first;
  private final long []        strides;
  private final boolean        lower;

  /**
   * @param origin The ranged variable.
   * @param shape  Shape of the view.
   * @param first  Element of origin that element 0 of the view maps to.
   * @param strides Step in origin per step in each dimension of the view.
   * @param lower  true for the lower bound side, false for the upper one.
   */
  protected BoundInterfaceVariable(RangedVariable origin, Set shape, long first, long [] strides, boolean lower)
  {
    super(origin.getModel(),shape);
    // origin_index reads strides[d] for every dimension of the shape, so the lengths must agree.
    if (strides.length != shape.nd)
      throw new DimensionError("Mismatching shape and strides");
    this.origin  = origin;
    this.first   = first;
    this.strides = strides;
    this.lower   = lower;
  }

  /** Element of origin for element e of this view. */
  private long origin_index(long e)
  {
    // The check is against the view's size, so an index outside the view throws here and never
    // reaches origin.
    if (e < 0 || e >= shape_p.size)
      throw new IndexError("Index out of bounds");
    long r = first;
    // Peels the key off from the last dimension to the first. Example: shape (2,3), strides
    // {10,1}, first 5 and e=4 give key (1,1), so the result is 5+1*10+1*1=16.
    for (int d = shape_p.nd-1; d >= 0; --d)
    {
      r += (e % shape_p.dim(d)) * strides[d];
      e /= shape_p.dim(d);
    }
    return r;
  }

  private long [] origin_indexes(long [] idxs)
  {
    long [] r = new long[idxs.length];
    // Every index is mapped before the caller delegates, so one bad index throws before origin is
    // touched.
    for (int i = 0; i < idxs.length; ++i) r[i] = origin_index(idxs[i]);
    return r;
  }

  public void elementName(long i, StringBuffer sb)
  {
    origin.elementName(origin_index(i),sb);
  }

  public void inst(long idx, long pos, int [] nativeidx, int [] subi, int [] subj)
  {
    origin.inst(origin_index(idx),pos,nativeidx,subi,subj);
  }

  public void set_values(long [] idxs, double [] values, boolean primal)
  {
    origin.set_values(origin_indexes(idxs),values,primal);
  }

  public void set_values(long ofs, int [] dims, long [] strd, int valofs, double [] values, boolean primal)
  {
    long [] idxs = origin_indexes(ModelConstraint.flat_indexes(ofs,dims,strd));
    // Copies the block out of values so that the copy lines up with idxs from position 0.
    double [] vals = new double[idxs.length];
    System.arraycopy(values,valofs,vals,0,idxs.length);
    origin.set_values(idxs,vals,primal);
  }

  /**
   * Primal values are the levels of the ranged variable; dual values are the duals of the chosen
   * bound.
   */
  public void values(long [] idxs, int ofs, double [] target, boolean primal) throws SolutionError
  {
    // The mapping is the same for both bounds; only the source of dual values depends on lower.
    long [] oidxs = origin_indexes(idxs);
    if (primal)
      origin.values(oidxs,ofs,target,true);
    else if (lower)
      origin.dual_l(oidxs,ofs,target);
    else
      origin.dual_u(oidxs,ofs,target);
  }

  public void values(long ofs, int [] dims, long [] strd, int valofs, double [] target, boolean primal) throws SolutionError
  {
    values(ModelConstraint.flat_indexes(ofs,dims,strd),valofs,target,primal);
  }

  public void make_continuous(long [] idxs)
  {
    origin.make_continuous(origin_indexes(idxs));
  }

  public void make_integer(long [] idxs)
  {
    origin.make_integer(origin_indexes(idxs));
  }
}
