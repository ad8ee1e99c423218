package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Domain of quadratic or rotated quadratic cones. With a shape, the cones lie along one axis of
 * it (one cone for every index of the other dimensions); without, the model takes the shape of
 * what it constrains and puts the cones along its last dimension.
 */
public class QConeDomain
{
  /** The kind of cone. */
  public final QConeKey key;
  /** Shape of the domain, or null. */
  public final Set      shape;
  /** The elements are integer. */
  public final boolean  int_flag;

  private final int axisidx;

  protected QConeDomain(QConeKey key, int[] dims, int axis)
  {
    this.key      = key;
    // A null shape leaves the cone size to the model.
    this.shape    = LinearDomain.makeShape(dims);
    // Integer elements come only through integral().
    this.int_flag = false;
    this.axisidx  = checkAxis(shape,axis);
  }

  private QConeDomain(QConeDomain d, int axis, boolean int_flag)
  {
    this.key      = d.key;
    this.shape    = d.shape;
    this.int_flag = int_flag;
    this.axisidx  = checkAxis(shape,axis);
  }

  private static int checkAxis(Set shape, int axis)
  {
    // Without a shape only a negative axis is rejected, since the upper limit needs nd.
    if (axis < 0 || (shape != null && axis >= shape.nd))
      throw new DimensionError("Invalid cone axis");
    return axis;
  }

  /** The dimension along which the cones lie. */
  public int getAxis()
  {
    return axisidx;
  }

  /** The same cones along the given axis. */
  public QConeDomain axis(int a)
  {
    // Returns a new domain sharing the shape; this one is unchanged.
    return new QConeDomain(this,a,int_flag);
  }

  /** The same domain with integer elements. */
  public QConeDomain integral()
  {
    return new QConeDomain(this,axisidx,true);
  }

  /** Cones are laid out by dimension, so the shapes must have the same dimensions. */
  public boolean match_shape(Set s)
  {
    // Without a shape, any shape matches.
    if (shape == null) return true;
    if (shape.nd != s.nd) return false;
    for (int i = 0; i < s.nd; ++i)
      if (shape.dim(i) != s.dim(i)) return false;
    return true;
  }

  /** Append the cone of the elements, such as "in QCone", to out. */
  public void domainToString(long idx, StringBuffer out)
  {
    // Any key other than InQCone prints as rotated.
    out.a(key == QConeKey.InQCone ? "in QCone" : "in RotatedQCone");
  }
}
