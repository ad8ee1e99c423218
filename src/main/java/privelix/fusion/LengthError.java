package privelix.fusion;

/** Raised when an array or expression has the wrong length. */
public class LengthError extends RuntimeException
{
  /**
   * Unchecked, so methods can throw it without declaring it.
   */
  public LengthError(String msg)
  {
    super(msg);
  }
}
