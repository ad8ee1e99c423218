package privelix.fusion;

/** Raised when sparse data (subscripts, duplicates) is malformed. */
public class SparseFormatError extends RuntimeException
{
  public SparseFormatError(String msg)
  {
    // Unchecked, so constructors throwing it need not declare it.
    super(msg);
  }
}
