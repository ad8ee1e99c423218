package privelix.fusion;

/** Raised when an operation is not supported for the object. */
public class UnimplementedError extends RuntimeException
{
  /**
   * This is unchecked, so callers need not declare it.
   */
  public UnimplementedError(String msg)
  {
    super(msg);
  }
}
