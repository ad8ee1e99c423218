package privelix.fusion;

/** Raised when operand shapes or dimensions do not match. */
public class DimensionError extends RuntimeException
{
  /**
   * Unchecked, so methods that throw it need not declare it.
   */
  public DimensionError(String msg)
  {
    super(msg);
  }
}
