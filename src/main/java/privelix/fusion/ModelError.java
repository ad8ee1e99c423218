package privelix.fusion;

/** Raised when objects of different models are mixed or a model is used wrongly. */
public class ModelError extends RuntimeException
{
  /**
   * Unchecked, so callers need not declare it; msg becomes the exception message.
   */
  public ModelError(String msg)
  {
    super(msg);
  }
}
