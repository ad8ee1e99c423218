package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * An n-dimensional shape given by its dimensions; elements are numbered in row-major order, so
 * in a (2,3) shape element (i,j) has linear index 3*i+j. A shape with no dimensions holds one
 * element.
 */
public class NDSet extends Set
{
  /**
   * Copied from the caller and never reassigned, so later changes to the caller's array have no
   * effect.
   */
  private final int[]  dims;
  /**
   * strides[i] is the product of the extents after i; for (2,3) this is (3,1).
   */
  private final long[] strides;

  /** Product of the dimensions; a negative dimension is an error. */
  private static long sizeOf(int[] d)
  {
    // An empty shape gives 1, the size of a shape without dimensions.
    long s = 1;
    for (int i = 0; i < d.length; ++i)
    {
      if (d[i] < 0)
        throw new DimensionError("Negative dimension in shape");
      s *= d[i];
    }
    return s;
  }

  /**
   * Creates a shape with the given dimensions; the array is copied.
   */
  public NDSet(int... dims_)
  {
    // sizeOf is static because it runs before super returns; it rejects negative dimensions before
    // any field is set.
    super(dims_.length, sizeOf(dims_));
    dims = java.util.Arrays.copyOf(dims_, dims_.length);
    strides = new long[dims.length];
    long s = 1;
    // Walking from the last dimension makes each stride the product of the later extents. A zero
    // extent makes every earlier stride zero, e.g. (2,0,3) gives (0,3,1).
    for (int i = dims.length-1; i >= 0; --i)
    {
      strides[i] = s;
      s *= dims[i];
    }
  }

  /**
   * Extent of dimension i; dimensions beyond the last count as 1.
   */
  public int dim(int i)
  {
    if (i < 0)
      throw new IndexError("Negative dimension index");
    return i < dims.length ? dims[i] : 1;
  }

  /**
   * Row-major stride of dimension i: the product of the dimensions after i (1 beyond the last).
   */
  public long stride(int i)
  {
    if (i < 0)
      throw new IndexError("Negative dimension index");
    return i < strides.length ? strides[i] : 1;
  }

  /**
   * The key of element ix joined by commas, e.g. "1,2" for element 5 of a (2,3) shape.
   */
  public String indexToString(long ix)
  {
    if (ix < 0 || ix >= size)
      throw new IndexError("Index out of bounds");
    return new StringBuffer().a(idxtokey(ix)).toString();
  }

  public String getname(long i)
  {
    return indexToString(i);
  }

  public String getname(int[] key)
  {
    if (key.length != nd)
      throw new LengthError("Key has the wrong number of dimensions");
    for (int i = 0; i < key.length; ++i)
      if (key[i] < 0 || key[i] >= dims[i])
        throw new IndexError("Key out of bounds");
    // A shape without dimensions has the single element 0.
    return indexToString(nd == 0 ? 0 : linearidx(key));
  }

  /**
   * The shape of the block from first (inclusive) to last (exclusive) in every dimension.
   */
  public Set slice(int[] first, int[] last)
  {
    if (first.length != nd || last.length != nd)
      throw new LengthError("Slice bounds have the wrong number of dimensions");
    int[] d = new int[nd];
    for (int i = 0; i < nd; ++i)
    {
      // first equal to last is allowed and gives an extent of 0.
      if (first[i] < 0 || last[i] > dims[i] || first[i] > last[i])
        throw new IndexError("Slice bounds out of range");
      d[i] = last[i]-first[i];
    }
    return new NDSet(d);
  }

  /**
   * The shape of the slice first (inclusive) to last (exclusive) along the first dimension.
   */
  public Set slice(int first, int last)
  {
    if (nd == 0)
      throw new DimensionError("Cannot slice a shape without dimensions");
    if (first < 0 || last > dims[0] || first > last)
      throw new IndexError("Slice bounds out of range");
    // Every other dimension keeps its full extent.
    int[] d = java.util.Arrays.copyOf(dims, nd);
    d[0] = last-first;
    return new NDSet(d);
  }
}
