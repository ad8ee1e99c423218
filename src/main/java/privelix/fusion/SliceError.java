package privelix.fusion;

/** Raised when slice bounds are invalid. */
public class SliceError extends RuntimeException
{
  /**
   * Unchecked, so slicing calls need not declare it.
   */
  public SliceError(String msg)
  {
    super(msg);
  }
}
