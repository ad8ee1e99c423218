package privelix.fusion;

/** Raised when the optimizer fails to solve the model. */
public class OptimizeError extends Exception
{
  /**
   * Checked, so callers must catch or declare it.
   */
  public OptimizeError(String msg)
  {
    super(msg);
  }
}
