package privelix.fusion;

/**
 * An n-dimensional sparse array of shape dims: value cof[k] sits at the row-major linear index
 * inst[k]. inst is kept ascending with each index once.
 */
public class NDSparseArray
{
  /** The shape. */
  public final int[]    dims;
  /** Row-major linear index of each stored value, ascending. */
  public final long[]   inst;
  /** The stored values. */
  public final double[] cof;

  /**
   * An array of shape dims with value cof[k] at subscript sub[k] (one entry per dimension).
   * Values given more than once at the same subscript are added.
   */
  public NDSparseArray(int[] dims_, int[][] sub, double[] cof_)
  {
    // Subscripts are converted and bounds-checked first; the linear constructor then sorts and
    // merges them.
    this(dims_, linear(dims_, sub), cof_);
  }

  /**
   * An array of shape dims with value cof[k] at row-major linear index inst[k]. The arrays must
   * have equal lengths (else SparseFormatError) and the indexes must lie inside the shape (else
   * IndexError); values given more than once at the same index are added.
   */
  public NDSparseArray(int[] dims_, long[] inst_, double[] cof_)
  {
    // An empty shape holds one element, so only index 0 is valid.
    long size = 1;
    for (int i = 0; i < dims_.length; ++i)
    {
      if (dims_[i] < 0)
        throw new DimensionError("Negative dimension in shape");
      size *= dims_[i];
    }
    if (inst_.length != cof_.length)
      throw new SparseFormatError("Mismatching lengths of index and value arrays");
    int n = inst_.length;
    for (int k = 0; k < n; ++k)
      if (inst_[k] < 0 || inst_[k] >= size)
        throw new IndexError("Sparse array index out of bounds");

    Integer[] perm = new Integer[n];
    for (int k = 0; k < n; ++k) perm[k] = k;
    // Positions are sorted rather than values. The object sort is stable, so duplicates keep their
    // input order and are added in that order.
    java.util.Arrays.sort(perm, (a, b) -> Long.compare(inst_[a], inst_[b]));

    // m counts distinct indexes, which is the length of the stored arrays.
    int m = 0;
    for (int k = 0; k < n; ++k)
      if (k == 0 || inst_[perm[k]] != inst_[perm[k-1]]) ++m;

    dims = java.util.Arrays.copyOf(dims_, dims_.length);
    inst = new long[m];
    cof  = new double[m];
    // p is the last filled slot; -1 means none yet.
    int p = -1;
    for (int k = 0; k < n; ++k)
    {
      int q = perm[k];
      if (p < 0 || inst[p] != inst_[q])
      {
        ++p;
        inst[p] = inst_[q];
      }
      // Slots start at 0.0, so duplicates sum, and a sum of zero is still stored.
      cof[p] += cof_[q];
    }
  }

  /** Row-major linear indexes of the subscripts sub in shape d. */
  private static long[] linear(int[] d, int[][] sub)
  {
    long[] r = new long[sub.length];
    for (int k = 0; k < sub.length; ++k)
    {
      if (sub[k].length != d.length)
        throw new LengthError("Subscript has the wrong number of dimensions");
      long ix = 0;
      for (int i = 0; i < d.length; ++i)
      {
        if (sub[k][i] < 0 || sub[k][i] >= d[i])
          throw new IndexError("Sparse array subscript out of bounds");
        // Row-major: subscript (1,2) in shape (2,3) gives 1*3+2 = 5.
        ix = ix*d[i] + sub[k][i];
      }
      r[k] = ix;
    }
    return r;
  }
}
