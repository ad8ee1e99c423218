package privelix.fusion.Utils;

/**
 * Small array helpers used throughout the library: ranges, filled vectors, copies and
 * index sorts.
 */
public class Tools
{
  /** The numbers 0,...,n-1. */
  public static int[] range(int n)
  {
    return range(0,n);
  }

  /** The numbers first,...,last-1 (empty if last <= first). */
  public static int[] range(int first, int last)
  {
    // When last <= first the length is 0, which avoids a negative array size.
    int[] r = new int[last > first ? last-first : 0];
    for (int i = 0; i < r.length; ++i) r[i] = first+i;
    return r;
  }

  /** The numbers 0,...,n-1. */
  public static long[] range(long n)
  {
    return range(0L,n);
  }

  /** The numbers first,...,last-1 (empty if last <= first). */
  public static long[] range(long first, long last)
  {
    long[] r = new long[(int)(last > first ? last-first : 0)];
    for (int i = 0; i < r.length; ++i) r[i] = first+i;
    return r;
  }

  /** The numbers first, first+step, ... below last; step must be positive. */
  public static long[] range(long first, long last, long step)
  {
    if (step <= 0) throw new IllegalArgumentException("Range step must be positive");
    // The count rounds up. With first 0, last 10 and step 3 it is (10+2)/3 = 4, giving 0,3,6,9.
    long[] r = new long[(int)(last > first ? (last-first+step-1)/step : 0)];
    for (int i = 0; i < r.length; ++i) r[i] = first+i*step;
    return r;
  }

  /** A vector of n copies of v. */
  public static int[] makevector(int v, int n)
  {
    int[] r = new int[n];
    java.util.Arrays.fill(r,v);
    return r;
  }

  /** A vector of n copies of v. */
  public static long[] makevector(long v, int n)
  {
    long[] r = new long[n];
    java.util.Arrays.fill(r,v);
    return r;
  }

  /** A vector of n copies of v. */
  public static double[] makevector(double v, int n)
  {
    double[] r = new double[n];
    java.util.Arrays.fill(r,v);
    return r;
  }

  /** A vector of n zeros. */
  public static double[] zeros(int n)
  {
    return new double[n];
  }

  /** A vector of n ones. */
  public static double[] ones(int n)
  {
    return makevector(1.0,n);
  }

  public static double sqrt(double v)
  {
    return Math.sqrt(v);
  }

  /** Sorts a[first:last] ascending. */
  public static void sort(int[] a, int first, int last)
  {
    java.util.Arrays.sort(a,first,last);
  }

  /** Copies n elements of src from srcpos to dst at dstpos. */
  public static void arraycopy(int[] src, long srcpos, int[] dst, long dstpos, long n)
  {
    // Java arrays are indexed by int, so the long positions and count are narrowed.
    System.arraycopy(src,(int)srcpos,dst,(int)dstpos,(int)n);
  }

  /** Copies n elements of src from srcpos to dst at dstpos. */
  public static void arraycopy(long[] src, long srcpos, long[] dst, long dstpos, long n)
  {
    System.arraycopy(src,(int)srcpos,dst,(int)dstpos,(int)n);
  }

  /** Copies n elements of src from srcpos to dst at dstpos. */
  public static void arraycopy(double[] src, long srcpos, double[] dst, long dstpos, long n)
  {
    System.arraycopy(src,(int)srcpos,dst,(int)dstpos,(int)n);
  }

  /** A copy of the array (null stays null). */
  public static long[] arraycopy(long[] a)
  {
    return a == null ? null : a.clone();
  }

  /** A copy of the array (null stays null). */
  public static double[] arraycopy(double[] a)
  {
    return a == null ? null : a.clone();
  }

  /** Sorts perm[first:last] so that key[perm[i]] ascends; equal keys keep their order. */
  public static void argsort(long[] perm, long[] key, long first, long last)
  {
    // The comparator compares the keys of the indices held in perm, not the indices themselves.
    argsort(perm,(int)first,(int)last,
            (p,q) -> Long.compare(key[(int)p],key[(int)q]));
  }

  /** Sorts perm[first:last] by key1[perm[i]], then key2[perm[i]]; ties keep their order. */
  public static void argsort(long[] perm, long[] key1, long[] key2, long first, long last)
  {
    argsort(perm,(int)first,(int)last,
            (p,q) -> key1[(int)p] != key1[(int)q] ? Long.compare(key1[(int)p],key1[(int)q])
                                                  : Long.compare(key2[(int)p],key2[(int)q]));
  }

  /** Sorts perm[first:last] so that key[perm[i]] ascends; equal keys keep their order. */
  public static void argsort(long[] perm, int[] key, long first, long last)
  {
    argsort(perm,(int)first,(int)last,
            (p,q) -> Integer.compare(key[(int)p],key[(int)q]));
  }

  /** Sorts perm[first:last] by key1[perm[i]], then key2[perm[i]]; ties keep their order. */
  public static void argsort(long[] perm, int[] key1, int[] key2, long first, long last)
  {
    argsort(perm,(int)first,(int)last,
            (p,q) -> key1[(int)p] != key1[(int)q] ? Integer.compare(key1[(int)p],key1[(int)q])
                                                  : Integer.compare(key2[(int)p],key2[(int)q]));
  }

  private interface IdxCompare { int cmp(long p, long q); }

  /** Stable bottom-up merge sort of perm[first:last] under cmp. */
  private static void argsort(long[] perm, int first, int last, IdxCompare cmp)
  {
    // first and last are positions in perm, and last is exclusive.
    int n = last-first;
    // Zero or one element is already sorted, and returning here skips allocating the buffers.
    if (n < 2) return;
    long[] src = new long[n];
    long[] dst = new long[n];
    System.arraycopy(perm,first,src,0,n);
    // The run width doubles each pass. For n=5 the passes use w = 1, 2, 4.
    for (int w = 1; w < n; w *= 2)
    {
      for (int lo = 0; lo < n; lo += 2*w)
      {
        // mid and hi are clipped to n so the last, shorter run is still merged.
        int mid = Math.min(lo+w,n), hi = Math.min(lo+2*w,n);
        int i = lo, j = mid, o = lo;
        while (i < mid && j < hi)
          dst[o++] = cmp.cmp(src[j],src[i]) < 0 ? src[j++] : src[i++];
        while (i < mid) dst[o++] = src[i++];
        while (j < hi)  dst[o++] = src[j++];
      }
      // The buffers are swapped so the merged pass becomes the next source. After the loop, the
      // sorted data is in src.
      long[] t = src; src = dst; dst = t;
    }
    // Only the sorted slice is written back, so perm outside first:last is left unchanged.
    System.arraycopy(src,0,perm,first,n);
  }
}
