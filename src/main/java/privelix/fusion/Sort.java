package privelix.fusion;

/**
 * Counting sorts of index arrays, for keys from a small known range. Both are stable, so
 * passes can be chained (sort by the minor key first, then by the major key).
 */
public class Sort
{
  /**
   * Sorts perm[first:last] so that key[perm[i]] ascends; equal keys keep their order.
   *
   * @param perm   Indexes into key, sorted in place.
   * @param key    Sorting key; every key[perm[i]] lies in minval..maxval.
   * @param first  Start of the range in perm.
   * @param last   End (exclusive) of the range in perm.
   * @param minval Least key value.
   * @param maxval Bound of the key values.
   */
  public static void argbucketsort(long[] perm, int[] key, long first, long last, int minval, int maxval)
  {
    // Indexes are narrowed to int, so the range must fit in int. A range of fewer than two entries
    // is already sorted.
    int b = (int)first, e = (int)last;
    if (e - b < 2) return;
    // ptr[k+1] first counts key minval+k; after the prefix sum, ptr[k] is where key minval+k
    // starts. Keys 2,0,2 with minval 0 and maxval 2 give [0,1,1,3].
    int[] ptr = new int[maxval-minval+2];
    for (int i = b; i < e; ++i)
      ++ptr[key[(int)perm[i]]-minval+1];
    for (int k = 1; k < ptr.length; ++k)
      ptr[k] += ptr[k-1];
    long[] tmp = new long[e-b];
    for (int i = b; i < e; ++i)
    {
      long p = perm[i];
      // Scanning in input order and bumping each bucket start keeps equal keys in their order.
      tmp[ptr[key[(int)p]-minval]++] = p;
    }
    System.arraycopy(tmp,0,perm,b,tmp.length);
  }

  /**
   * Sorts all of perm by the position val[perm[i]] read as an index (i1,i2,i3) into an array of
   * shape (m1,m2,m3), by (i1,i3) only; entries equal in (i1,i3) keep their order. Applied to
   * entries already sorted by i2, the result is ordered by (i1,i3,i2). With m3 = 1 it sorts by
   * val/m2.
   *
   * @param perm Indexes into val, sorted in place.
   * @param ptr  Work array of at least m1*m3+1 elements.
   * @param m1   First dimension.
   * @param m2   Second dimension.
   * @param m3   Third dimension.
   * @param val  Positions, each below m1*m2*m3.
   */
  public static void argTransposeSort(long[] perm, long[] ptr, int m1, int m2, int m3, long[] val)
  {
    final int nb = m1*m3;
    final long m23 = (long)m2*m3;
    // ptr is reused work space, so it is zeroed before counting.
    java.util.Arrays.fill(ptr,0,nb+1,0L);
    for (int i = 0; i < perm.length; ++i)
    {
      long v = val[(int)perm[i]];
      // The bucket is i1*m3+i3. With m2=3 and m3=2, v=7 is (1,0,1) and goes to bucket 3.
      ++ptr[(int)((v/m23)*m3 + v%m3) + 1];
    }
    for (int k = 1; k <= nb; ++k)
      ptr[k] += ptr[k-1];
    long[] tmp = new long[perm.length];
    for (int i = 0; i < perm.length; ++i)
    {
      long v = val[(int)perm[i]];
      int bk = (int)((v/m23)*m3 + v%m3);
      tmp[(int)(ptr[bk]++)] = perm[i];
    }
    System.arraycopy(tmp,0,perm,0,perm.length);
  }
}
