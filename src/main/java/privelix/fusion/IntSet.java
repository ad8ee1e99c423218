package privelix.fusion;

/**
 * A one-dimensional shape of a given length; element i is named by its number.
 */
public class IntSet extends Set
{
  /**
   * The check sits in a static helper because super(...) must be the constructor's first
   * statement, so a negative n is rejected before Set sees it.
   */
  private static long checked(int n)
  {
    if (n < 0)
      throw new DimensionError("Negative dimension in shape");
    return n;
  }

  /**
   * Creates a set of n elements, numbered 0 to n-1.
   */
  public IntSet(int n)
  {
    super(1, checked(n));
  }

  /**
   * The length for dimension 0; dimensions beyond it count as 1.
   */
  public int dim(int i)
  {
    if (i < 0)
      throw new IndexError("Negative dimension index");
    // Dimensions past 0 report length 1, so the set also reads as n x 1 x ... .
    return i == 0 ? (int)size : 1;
  }

  public long stride(int i)
  {
    if (i < 0)
      throw new IndexError("Negative dimension index");
    return 1;
  }

  public String indexToString(long ix)
  {
    if (ix < 0 || ix >= size)
      throw new IndexError("Index out of bounds");
    return Long.toString(ix);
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
   * A set of the length last-first; first is inclusive and last exclusive.
   */
  public Set slice(int first, int last)
  {
    if (first < 0 || last > size || first > last)
      throw new IndexError("Slice bounds out of range");
    // The slice is numbered from 0 again: slice(2,5) gives IntSet(3), and first == last gives an
    // empty set.
    return new IntSet(last-first);
  }

  public Set slice(int[] first, int[] last)
  {
    if (first.length != 1 || last.length != 1)
      throw new LengthError("Slice bounds have the wrong number of dimensions");
    return slice(first[0], last[0]);
  }
}
