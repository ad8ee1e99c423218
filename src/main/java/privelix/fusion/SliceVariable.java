package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Strided view of another variable: the element with key k in this shape is element
 * first + sum(k[i]*strides[i]) of origin. Slices, reshapes, transposes and diagonals are such
 * views; they hold no model elements of their own.
 */
public class SliceVariable extends BaseVariable
{
  private Variable origin;
  private long     first;
  private long[]   strides;

  /**
   * The view must lie inside origin: for a non-empty shape the smallest and largest element
   * reached are checked against origin's size.
   */
  protected SliceVariable(Variable origin, Set shape, long first, long[] strides)
  {
    super(origin.getModel(),shape);
    if (strides.length != shape.nd)
      throw new DimensionError("Mismatching shape and strides");
    // An empty view skips the bounds check, so first may lie outside origin when size is 0.
    if (shape.size > 0)
    {
      long lo = first, hi = first;
      for (int i = 0; i < shape.nd; ++i)
      {
        // Example: dim 3 with stride -2 gives span -4 and lowers lo. Negative strides walk origin
        // backwards from first.
        long span = (shape.dim(i)-1) * strides[i];
        if (span < 0) lo += span; else hi += span;
      }
      if (lo < 0 || hi >= origin.getShape().size)
        throw new SliceError(new StringBuffer().a("Slice (").a(lo).a(" to ").a(hi).a(") is out of bounds").toString());
    }
    this.origin  = origin;
    this.first   = first;
    this.strides = strides;
  }

  /** Index in origin of element i of this view. */
  private long originidx(long i)
  {
    // With i inside the view, the constructor's check guarantees the resulting origin index lies
    // inside origin.
    if (i < 0 || i >= shape_p.size)
      throw new IndexError(new StringBuffer().a("Index (").a(i).a(") is out of bounds").toString());
    int[] key = shape_p.idxtokey(i);
    long r = first;
    // The int key times the long stride is evaluated as long.
    for (int d = 0; d < key.length; ++d) r += key[d] * strides[d];
    return r;
  }

  private long[] originidx(long[] idx)
  {
    long[] r = new long[idx.length];
    for (int i = 0; i < idx.length; ++i) r[i] = originidx(idx[i]);
    return r;
  }

  /** Indexes in origin of the strided block (first0, shape, strides0) of this view, row-major. */
  private long[] originidx(long first0, int[] shape, long[] strides0)
  {
    long total = 1;
    // Negative extents count as 0, so an empty block yields an empty array and no counter is
    // built.
    for (int i = 0; i < shape.length; ++i) total *= shape[i] > 0 ? shape[i] : 0;
    long[] r = new long[(int)total];
    if (total > 0)
    {
      IndexCounter ic = new IndexCounter(first0,shape,strides0);
      for (int i = 0; i < r.length; ++i) r[i] = originidx(ic.next());
    }
    return r;
  }

  public StringBuffer elementDesc(long i, StringBuffer out)
  { return origin.elementDesc(originidx(i),out); }

  public void elementName(long i, StringBuffer out)
  { origin.elementName(originidx(i),out); }

  public void inst(long idx, long pos, int[] nativeidx, int[] subi, int[] subj)
  { origin.inst(originidx(idx),pos,nativeidx,subi,subj); }

  public void set_values(long[] idx, double[] values, boolean primal)
  { origin.set_values(originidx(idx),values,primal); }

  /**
   * The values of the block start at values[offset]; origin gets them from position 0.
   */
  public void set_values(long first0, int[] shape, long[] strides0, int offset, double[] values, boolean primal)
  {
    long[] idx = originidx(first0,shape,strides0);
    double[] vals = new double[idx.length];
    // Example: offset 3 with 4 indexes copies values[3..6] into vals[0..3].
    System.arraycopy(values,offset,vals,0,idx.length);
    origin.set_values(idx,vals,primal);
  }

  public void values(long[] idx, int offset, double[] target, boolean primal) throws SolutionError
  { origin.values(originidx(idx),offset,target,primal); }

  /**
   * The offset is passed through, so origin writes target[offset+i] for the i-th element of the
   * block.
   */
  public void values(long first0, int[] shape, long[] strides0, int offset, double[] target, boolean primal) throws SolutionError
  { origin.values(originidx(first0,shape,strides0),offset,target,primal); }

  public void make_continuous(long[] idx)
  { origin.make_continuous(originidx(idx)); }

  public void make_integer(long[] idx)
  { origin.make_integer(originidx(idx)); }
}
