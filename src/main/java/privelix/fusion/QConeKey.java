package privelix.fusion;

/** Kind of a quadratic cone domain. */
public enum QConeKey
{
  /** x0 >= ||x1:||. */
  InQCone,
  /** 2 x0 x1 >= ||x2:||^2, x0, x1 >= 0. */
  InRotatedQCone
}
