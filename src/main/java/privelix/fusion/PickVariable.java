/*
 * Presents selected elements of another variable as a new one-dimensional variable whose element i
 * is origin element indexes[i]. Every operation maps its positions through indexes and hands the
 * call on to origin, so the values and integrality all stay with origin.
 */
package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
    Variable with elements taken from another variable
*/

public class PickVariable extends BaseVariable
{
  private Variable origin; 
  /**
   * Each entry is checked by the constructor to lie in [0, origin size).
   */
  private long[] indexes; 
  
  protected PickVariable(Variable v,long[] indexes)
  {
    super(v.getModel(),Set.make(indexes.length));
    this.origin = v;
    long size = v.getShape().getSize();
    for (int i=0,I=indexes.length;i<I;++i)
      if (indexes[i]<0 || indexes[i]>=size)
        throw new IndexError(new StringBuffer().a("Index (").a(indexes[i]).a(") is out of bounds").toString());
    this.indexes = indexes;
  }
  
  public void inst(long ofs,long idx,int[] nativeidx,int[] subi,int[] subj)
  { origin.inst(indexes[(int)ofs],idx,nativeidx,subi,subj); }
  
  public void set_values(long idx0,int[] shape,long[] stridx,int ofs,double[] values,boolean primal)
  { 
    // Only the first dimension and stride are used; a negative length gives no elements. Example:
    // idx0 2, stride 3, shape 3 gives positions 2, 5, 8.
    int n = shape[0] > 0 ? shape[0] : 0;
    long[] idx = new long[n];
    for (int i=0;i<n;++i)
      idx[i] = idx0 + stridx[0]*i;
    double[] vals;
    // Values are copied down to start at 0 only when ofs is non-zero.
    if (ofs == 0)
      vals = values;
    else
    {
      vals = new double[n];
      for (int i=0;i<n;++i)
        vals[i] = values[i+ofs];
    }
    set_values(idx,vals,primal);
  }
  
  public void set_values(long[] idx,double[] values,boolean primal)
  { 
    long[] i2 = new long[idx.length];
    for (int i=0,I=idx.length;i<I;++i)
      i2[i] = indexes[(int)idx[i]];
    origin.set_values(i2,values,primal);
  }
  
  public StringBuffer elementDesc(long i,StringBuffer buf)
  { return origin.elementDesc(indexes[(int)i],buf); }

  public void    elementName(long i,StringBuffer buf)
  { origin.elementName(indexes[(int)i],buf); }
  
  public Variable slice(int first,int last)
  {
    // Gives an empty pick when last <= first; first 1, last 4 takes indexes[1..3].
    int n = first < last ? last-first : 0;
    long[] idxs = new long[n];
    for (int i=0;i<n;++i)
      idxs[i] = indexes[first+i];
    return new PickVariable(origin,idxs);
  }
  
  public void values(long idx0,int[] shape,long[] stridx,int ofs,
                        double[] buf,
                        boolean primal) throws SolutionError
  {
    int n = shape[0] > 0 ? shape[0] : 0;
    long[] idx = new long[n];
    for (int i=0;i<n;++i)
      idx[i] = idx0 + i*stridx[0];
    values(idx,ofs,buf,primal);
  }
  
  public void values(long[] idx,int ofs,double[] buf,boolean primal) throws SolutionError
  { 
    long[] i2 = new long[idx.length];
    for (int i=0,I=idx.length;i<I;++i)
      i2[i] = indexes[(int)idx[i]];
    // ofs passes through unchanged, since only positions are translated.
    origin.values(i2,ofs,buf,primal);
  }

  public void make_continuous(long[] i)
  {
    long[] i2 = new long[i.length];
    for (int i_=0,I=i.length;i_<I;++i_) i2[i_] = indexes[(int)i[i_]];
    origin.make_continuous(i2);
  }

  public void make_integer(long[] i)
  {
    long[] i2 = new long[i.length];
    for (int i_=0,I=i.length;i_<I;++i_) i2[i_] = indexes[(int)i[i_]];
    origin.make_integer(i2);
  }


  
}
