package privelix.fusion;

/** Raised when an index is out of bounds. */
public class IndexError extends RuntimeException
{
  /**
   * Unchecked, so methods can throw it without declaring it.
   */
  public IndexError(String msg)
  {
    super(msg);
  }
}
