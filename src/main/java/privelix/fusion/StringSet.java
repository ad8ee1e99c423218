package privelix.fusion;

/**
 * A one-dimensional shape whose elements carry names; element i is named names[i].
 */
public class StringSet extends IntSet
{
  private final String[] names;

  /**
   * Creates a set with one element per name; the array is copied.
   */
  public StringSet(String[] names_)
  {
    super(names_.length);
    names = java.util.Arrays.copyOf(names_, names_.length);
  }

  public String indexToString(long ix)
  {
    // The superclass result is discarded, and the name is returned instead.
    super.indexToString(ix);
    return names[(int)ix];
  }

  /**
   * The names from first (inclusive) to last (exclusive).
   */
  public Set slice(int first, int last)
  {
    super.slice(first, last);
    // The sliced names are numbered again from index 0.
    return new StringSet(java.util.Arrays.copyOfRange(names, first, last));
  }
}
