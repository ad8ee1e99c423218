package privelix.fusion;

/** Raised when matrix data is malformed or does not fit. */
public class MatrixError extends RuntimeException
{
  /**
   * Unchecked, so callers need not declare it.
   */
  public MatrixError(String msg)
  {
    super(msg);
  }
}
