package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
    Represents a product of sets.
*/
public class ProductSet extends NDSet
{
  private Set[] sets; 

  /**
   * Concatenates the dimensions of all sets, e.g. (2,3) and (4) give (2,3,4). The buffer starts at
   * 1024, doubles when full and is trimmed to the exact count.
   */
  private static int[] computedims(Set[] ss)
  {
    int l=0;
    int[] d=new int[1024];
    for (int i = 0;i < ss.length; ++i)
      for (int j=0,J=ss[i].nd;j<J;++j)
        {
          if (d.length == l)
            {
              int[] dnew = new int[2*d.length];
              System.arraycopy(d,0,dnew,0,d.length);
              d = dnew;
            }
          d[l++] = ss[i].dim(j);
        }
    if (d.length > l)
      {
        int[] dnew = new int[l];
        System.arraycopy(d,0,dnew,0,l);
        d = dnew;
      }
    return d;
  }
  
  public ProductSet(Set[] ss)
  { 
    super(computedims(ss)); 
    // Copies the array of sets; the sets themselves are shared.
    sets = new Set[ss.length];
    System.arraycopy(ss,0,sets,0,ss.length);
  }
  
  /**
   * Splits the key into one slice per set and joins each set's own text with commas. ofs is the
   * offset of the current slice.
   */
  public String indexToString(long i)
  {
    int[] ii = this.idxtokey(i);
    StringBuffer buf = new StringBuffer();
    int[] key0 = new int[sets[0].nd];
    System.arraycopy(ii,0,key0,0,key0.length);
    buf.a(sets[0].indexToString(sets[0].linearidx(key0)));
    int ofs=sets[0].nd;
    for (int j=1,J=sets.length;j<J;ofs+=sets[j].nd,++j)
    {
      int[] key = new int[sets[j].nd];
      System.arraycopy(ii,ofs,key,0,key.length);
      buf.a(",").a(sets[j].indexToString(sets[j].linearidx(key)));
    }
    return buf.toString();
  }
}
