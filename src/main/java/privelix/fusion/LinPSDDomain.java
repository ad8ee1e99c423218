package privelix.fusion;

/**
 * Domain of positive semidefinite matrices given by their lower triangles: the first dimension of
 * the shape holds the r(r+1)/2 lower triangular entries of an r x r matrix, column by column, and
 * the other dimensions count the matrices. Without shape the model takes it from what it
 * constrains.
 */
public class LinPSDDomain
{
  /** Shape (r(r+1)/2, ...), or null. */
  public final Set shape;

  protected LinPSDDomain(Set shape)
  {
    if (shape != null)
    {
      int n = shape.dim(0);
      // Solves n = r(r+1)/2 for r. For n = 6, sqrt(49) = 7 gives r = 3. For n = 5 the result
      // rounds to r = 3, and 6 != 5 is rejected.
      int r = (int)Math.round((Math.sqrt(1.0+8.0*n)-1.0)/2.0);
      if (r*(r+1)/2 != n)
        throw new DimensionError("Invalid size for semidefinite domain");
    }
    this.shape = shape;
  }
}
