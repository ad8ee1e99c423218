package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * The empty variable: one dimension of length 0, no model. It is what stacking or repeating
 * nothing gives. Operations over no elements do nothing; naming any element is an index error.
 */
public class NilVariable extends BaseVariable
{
  public NilVariable()
  {
    // With no model and an IntSet of size 0, no element index is ever valid.
    super(null,new IntSet(0));
  }

  private static IndexError outOfBounds(long i)
  {
    return new IndexError(new StringBuffer().a("Index (").a(i).a(") is out of bounds of an empty variable").toString());
  }

  /** Throws unless idx is empty. */
  private static void checkEmpty(long[] idx)
  {
    // Only the first index is reported.
    if (idx.length > 0) throw outOfBounds(idx[0]);
  }

  /** Throws unless the strided block has no elements. */
  private static void checkEmpty(long first, int[] shape)
  {
    // Any extent of 0 or less means the block is empty. An empty shape array means one element,
    // which is out of bounds.
    for (int i = 0; i < shape.length; ++i)
      if (shape[i] <= 0) return;
    throw outOfBounds(first);
  }

  /**
   * Element-wise access always fails, since there is no element to name.
   */
  public void elementName(long i, StringBuffer out)
  { throw outOfBounds(i); }

  public void inst(long idx, long pos, int[] nativeidx, int[] subi, int[] subj)
  { throw outOfBounds(idx); }

  public void set_values(long[] idx, double[] values, boolean primal)
  { checkEmpty(idx); }

  public void set_values(long first, int[] shape, long[] strides, int offset, double[] values, boolean primal)
  { checkEmpty(first,shape); }

  public void values(long[] idx, int offset, double[] target, boolean primal) throws SolutionError
  { checkEmpty(idx); }

  public void values(long first, int[] shape, long[] strides, int offset, double[] target, boolean primal) throws SolutionError
  { checkEmpty(first,shape); }

  public void make_continuous(long[] idx)
  { checkEmpty(idx); }

  public void make_integer(long[] idx)
  { checkEmpty(idx); }
}
