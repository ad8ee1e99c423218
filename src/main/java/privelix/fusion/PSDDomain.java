package privelix.fusion;

/**
 * Domain of positive semidefinite matrices: IsSymPSD takes the symmetric part of a square matrix,
 * IsTrilPSD its lower triangle. The shape (r,r,d) holds d matrices of dimension r; without shape
 * the model takes it from what it constrains.
 */
public class PSDDomain
{
  /** Which part of the matrix is constrained. */
  public final PSDKey key;
  /** Shape (r,r,d), or null. */
  public final Set    shape;

  protected PSDDomain(PSDKey key, Set shape)
  {
    // A null shape is accepted and left to the model; otherwise the shape must be (r,r,d).
    if (shape != null && (shape.nd != 3 || shape.dim(0) != shape.dim(1)))
      throw new DimensionError("Invalid shape for semidefinite domain");
    this.key   = key;
    this.shape = shape;
  }
}
