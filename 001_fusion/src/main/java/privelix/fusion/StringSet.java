package privelix.fusion;

/**
 * A one-dimensional shape whose elements carry names; element i is named names[i].
 */
public class StringSet extends Set
{
  private final String[] names;

  /**
   * Creates a set with one element per name; the array is copied.
   */
  public StringSet(String[] names_)
  {
    super(1, names_.length);
    names = java.util.Arrays.copyOf(names_, names_.length);
  }

  /**
   * The number of names for dimension 0; dimensions beyond it count as 1.
   */
  public int dim(int i)
  {
    if (i < 0)
      throw new IndexError("Negative dimension index");
    return i == 0 ? names.length : 1;
  }

  public long stride(int i)
  {
    if (i < 0)
      throw new IndexError("Negative dimension index");
    return 1;
  }

  public String indexToString(long ix)
  {
    if (ix < 0 || ix >= names.length)
      throw new IndexError("Index out of bounds");
    return names[(int)ix];
  }

  public String getname(long i)
  {
    return indexToString(i);
  }

  public String getname(int[] key)
  {
    if (key.length != 1)
      throw new LengthError("Key has the wrong number of dimensions");
    return indexToString(key[0]);
  }

  /**
   * The names from first (inclusive) to last (exclusive).
   */
  public Set slice(int first, int last)
  {
    if (first < 0 || last > names.length || first > last)
      throw new IndexError("Slice bounds out of range");
    return new StringSet(java.util.Arrays.copyOfRange(names, first, last));
  }

  public Set slice(int[] first, int[] last)
  {
    if (first.length != 1 || last.length != 1)
      throw new LengthError("Slice bounds have the wrong number of dimensions");
    return slice(first[0], last[0]);
  }
}
