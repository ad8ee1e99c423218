/*
 * Describes the shape of a multidimensional index set: the dimension count, the total element
 * count, the size and stride of each dimension, and element names. Subclasses supply these through
 * the abstract methods. The static make methods pick a concrete set from the argument kind. Shared
 * helpers convert between multi-indices and row-major offsets and compare shapes while ignoring
 * dimensions of size 1.
 */
package privelix.fusion;

public abstract class Set
{  
  /**
   * Total number of elements across all dimensions.
   */
  protected long size;
  protected int nd_p;
  public int nd;

  public Set( int nd_,
              long size_ )
  { nd = nd_; nd_p = nd_; size = size_; }

  public java.lang.String toString()
  { privelix.fusion.Utils.StringBuffer buf = new privelix.fusion.Utils.StringBuffer();
  buf.a("Set(shape=(").a(this.dim(0)); 
  for (int i = 1; i < nd; ++i) 
  buf.a(",").a(this.dim(i)); 
  buf.a("))"); 
  return buf.toString(); }

  public abstract java.lang.String indexToString(long ix);

  public abstract Set slice( int[] first, int[] last );

  public abstract Set slice( int first, int last );

  /**
   * Row-major offset; e.g. sizes 3,4,5 and index 1,2,3 give (1*4+2)*5+3 = 33. The long cast keeps
   * the products from overflowing int.
   */
  protected long linearidx(int i1, int i2, int i3)
  { return ((long)i1 * dim(1) + i2)*dim(2) + i3; }
  
  protected long linearidx(int i1, int i2)
  { return (long)i1 * dim(1) + i2; }

  protected long linearidx(int[] sub)
  { long r = sub[0];
    for (int i = 1, n = sub.length; i < n; ++i) 
    { r = r*this.dim(i) + sub[i]; }
    return r; }

  /**
   * Inverse of linearidx through stride(j): with strides 20,5,1, offset 33 gives 1,2,3.
   */
  public int[] idxtokey(long idx)
  { int[] r = new int[nd_p]; 
    long                    rest = idx; 
    for (int j = 0, n = nd_p; j < n; ++j)
      { r[j] = (int )(rest / this.stride(j)); rest %= this.stride(j); }
    return r; }
  
  public abstract java.lang.String getname(int[] i);
  public abstract java.lang.String getname(long  i);

  public abstract long stride(int i);
  public abstract int  dim(int i);

  public static Set make(Set[] s)
  { return new privelix.fusion.ProductSet(s); }

  public static Set make(Set s1, Set s2)
  { return new privelix.fusion.ProductSet(new Set[] {s1, s2} ); }

  public static Set make(int[] s)
  { return new privelix.fusion.NDSet(s); }

  public static Set make(int s1, int s2, int s3)
  { return new privelix.fusion.NDSet( new int[] {s1, s2, s3} ); }

  public static Set make(int s1, int s2)
  { return new privelix.fusion.NDSet( new int[] {s1, s2} ); }

  public static Set make(int s)
  { return new privelix.fusion.IntSet(s); }

  public static Set scalar()
  { return Set.make(1); }

  public static Set make(String[] s)
  { return new StringSet(s); }

  /**
   * Counts dimensions whose size is not 1, with a minimum of 1; e.g. sizes 1,3,1 give 1.
   */
  public int realnd()
  { if (nd==1) return 1;
    else
      {  int r = 0;
	for (int i=0; i < nd; ++i)
   if (dim(i) != 1) ++r;
	if (r==0) ++r;
	return r;
      }
  }
  
  public long getSize() { return size; }
  
  /**
   * Requires equal size and realnd, then matches dimensions in order while skipping size-1 entries
   * on either side; e.g. 1,3,4 matches 3,1,4.
   */
  public boolean compare(Set s)
  { if (size != s.size ||
        realnd() != s.realnd()) return false;
    {  int i=0;
        int j=0;
        
        while (i < nd && j < s.nd)
    {	if (dim(i)==1) ++i;
      else
  if (s.dim(j)==1) ++j;
  else {
	if (dim(i) != s.dim(j)) 
  {
	  return false;
  }
	else
	  {
	    ++i;
	    ++j;
	  }
	    }
    }
       }
    return true;
  }
}
