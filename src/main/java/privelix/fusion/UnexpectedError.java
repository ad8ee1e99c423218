package privelix.fusion;

/** Raised on an internal state that should not occur. */
public class UnexpectedError extends RuntimeException
{
  /**
   * This is unchecked, so callers need not declare it.
   */
  public UnexpectedError(String msg)
  {
    super(msg);
  }
}
