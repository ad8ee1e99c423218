package privelix.fusion;

/** Raised when a domain is invalid or does not fit what it is applied to. */
public class DomainError extends RuntimeException
{
  /**
   * Unchecked, so methods may throw it without declaring it.
   */
  public DomainError(String msg)
  {
    super(msg);
  }
}
