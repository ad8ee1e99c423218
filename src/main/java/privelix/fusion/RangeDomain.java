package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Domain of elements between a lower and an upper bound. Bounds are single values for every
 * element, one value per element in row-major order of the shape, or sparse (values at the
 * elements inst, zero elsewhere). A domain without shape is scalar and fits any shape.
 */
public class RangeDomain
{
  /** Shape of the domain, or null for a scalar domain. */
  public final Set     shape;
  /** Model elements are created only for the elements that are used. */
  public final boolean sparse_flag;
  /** The elements are integer. */
  public final boolean cardinal_flag;

  final double[] lb;
  final double[] ub;
  /** Sorted elements of sparse bounds, or null. */
  final long[]   inst;

  /**
   * Sparse bounds (inst not null) are copied and sorted by element. Dense bounds must hold one
   * value, or one value per element of dims.
   */
  protected RangeDomain(double[] lb, double[] ub, int[] dims, long[] inst)
  {
    this.shape         = LinearDomain.makeShape(dims);
    // A plain domain; sparse() and integral() set the flags.
    this.sparse_flag   = false;
    this.cardinal_flag = false;
    // Checked before either branch, so sparse and dense bounds alike need equal lengths.
    if (lb.length != ub.length)
      throw new LengthError("Mismatching lengths of upper and lower bounds.");
    if (inst != null)
    {
      // sorted[0] becomes inst. sorted[1][i] is read as the position in lb and ub of the i-th
      // sorted entry, so both bounds are reordered together.
      long[][] sorted = LinearDomain.sortSparse(lb,inst,shape);
      this.inst = sorted[0];
      this.lb = new double[lb.length];
      this.ub = new double[ub.length];
      for (int i = 0; i < lb.length; ++i)
      {
        this.lb[i] = lb[(int)sorted[1][i]];
        this.ub[i] = ub[(int)sorted[1][i]];
      }
    }
    else
    {
      // A single value applies to every element; otherwise there must be one value per element,
      // which needs a shape.
      if (lb.length != 1 && (shape == null || lb.length != shape.size))
        throw new LengthError("Mismatching dimensions and bounds");
      // Dense bounds are kept without copying.
      this.lb   = lb;
      this.ub   = ub;
      this.inst = null;
    }
  }

  /** Copy of d with other flags; the data is shared. */
  protected RangeDomain(RangeDomain d, boolean sparse_flag, boolean cardinal_flag)
  {
    this.shape         = d.shape;
    this.lb            = d.lb;
    this.ub            = d.ub;
    this.inst          = d.inst;
    this.sparse_flag   = sparse_flag;
    this.cardinal_flag = cardinal_flag;
  }

  /** Lower bound of element idx. */
  public double get_lb_item(long idx)
  {
    return LinearDomain.item(lb,inst,idx);
  }

  /** Upper bound of element idx. */
  public double get_ub_item(long idx)
  {
    return LinearDomain.item(ub,inst,idx);
  }

  /** A scalar domain fits any shape; otherwise the shapes must compare equal. */
  public boolean match_shape(Set s)
  {
    return shape == null || shape.compare(s);
  }

  /** Append the range of element idx, such as "in [0.0, 1.0]", to out. */
  public void domainToString(long idx, StringBuffer out)
  {
    out.a("in [").a(get_lb_item(idx)).a(", ").a(get_ub_item(idx)).a("]");
  }

  /** The same domain with integer elements. */
  public RangeDomain integral()
  {
    // Keeps sparse_flag and shares all the bound data.
    return new RangeDomain(this,sparse_flag,true);
  }

  /** The same domain, creating model elements only for the elements used. */
  public RangeDomain sparse()
  {
    return new RangeDomain(this,true,cardinal_flag);
  }

  /** The symmetric matrix domain with these bounds. */
  public SymmetricRangeDomain symmetric()
  {
    return new SymmetricRangeDomain(this);
  }
}
