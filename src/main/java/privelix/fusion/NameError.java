package privelix.fusion;

/** Raised when a name is already used in the model. */
public class NameError extends RuntimeException
{
  /**
   * Unchecked, so methods that throw it need not declare it.
   */
  public NameError(String msg)
  {
    super(msg);
  }
}
