package privelix.fusion;

/** Raised when an expression is malformed. */
public class ExpressionError extends RuntimeException
{
  /**
   * Unchecked, so expression code can throw it without declaring it.
   */
  public ExpressionError(String msg)
  {
    super(msg);
  }
}
