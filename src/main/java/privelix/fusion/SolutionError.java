package privelix.fusion;

/** Raised when a solution is missing or its status is not acceptable. */
public class SolutionError extends Exception
{
  /**
   * Checked exception, so every method that reads a solution must declare it.
   */
  public SolutionError(String msg)
  {
    super(msg);
  }
}
