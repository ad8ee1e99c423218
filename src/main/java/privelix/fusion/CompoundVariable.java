/*
 * Presents several variables as one variable joined along a stacking dimension, translating every
 * element offset into the member that owns it and that member's own offset. The constructor keeps
 * the non-empty members and records in varsb where each starts along the stacking dimension. Each
 * accessor (description, name, instantiation, value get and set, continuous or integer marking)
 * decomposes an offset into a key, scans varsb for the member, shifts the stacking coordinate and
 * forwards the call. Slicing uses the same boundaries to cut members and stack the pieces again,
 * and asExpr maps each element to its position among the members' elements.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

/** 
     Internally, a CompoundVariable is composed of multiple
     Var instances, catenated along dimension stackdim.
*/
public class CompoundVariable extends BaseVariable {
  /**
   * Dimension along which the members are joined; slice also uses it to stack the cut pieces
   * again.
   */
  private int stackdim;
  /**
   * Only the members whose shape has at least one element, in their given order; empty members
   * take no coordinates and are dropped.
   */
  private Variable[] vars;
  /**
   * Prefix offsets along stackdim: member i covers coordinates varsb[i] up to varsb[i+1]-1, and
   * the last entry is the combined extent; e.g. extents 2 and 3 give {0,2,5}.
   */
  private int[]      varsb;

  /**  
       Construct a CompoundVariable consisting of the vars variables catenated along stack dimension stackdim.
       All vars must have compatible dimensions, otherwise an exception will be thrown.
  */
  protected CompoundVariable(Variable[] vars, int stackdim_) {
    // initialize variable
    super(model_from_var(vars), compute_shape(vars,stackdim_));

    // First pass counts the non-empty members, so the arrays below can be sized exactly.
    int nditems=0;

    {
      for ( int p1 = 0, n = vars.length; p1 < n ; ++p1 ) {
        if (vars[p1].getShape().size > 0)
          ++nditems;
      }
    }


    // prepare indirection 
    this.vars      = new Variable[nditems];
    // The extra slot defines varsb[i+1] for the last member, which every lookup loop reads to
    // stop.
    this.varsb     = new int[nditems+1];
    this.varsb[0]  = 0;
    this.stackdim=stackdim_;

    {
      int i=0;
      for ( int p1 = 0, n = vars.length; p1 < n ; ++p1 ) {
        if (vars[p1].getShape().size > 0 ) {
          this.vars[i] = vars[p1];
          // A member with a single element advances the offset by exactly one.
          if (vars[p1].getShape().size == 1) 
            this.varsb[i+1] = this.varsb[i] + 1;
          else
            this.varsb[i+1] = this.varsb[i] + vars[p1].getShape().dim(stackdim_);
          ++i;
        }
      }
    }
  }

  /** Writes the description of element ofs into s, delegating to the variable that holds it.
   */
  public privelix.fusion.Utils.StringBuffer elementDesc(long ofs,privelix.fusion.Utils.StringBuffer s) {
    // Offsets are linear over the combined shape and valid only in [0, size).
    if (ofs < 0 || ofs >= shape_p.size )
      throw new IndexError("Index out of bounds");
    int[] k = shape_p.idxtokey(ofs);

    // Linear scan for the member whose range [varsb[i], varsb[i+1]) holds the stacking coordinate;
    // the bounds check keeps it below the last boundary, so the scan stays inside the array. E.g.
    // with varsb {0,2,5}, coordinate 3 selects member 1 with local coordinate 1.
    int i = 0;
    while ( k[stackdim] >= varsb[i+1] ) ++i;    
    // The key must be local to the member before it is turned back into that member's linear
    // offset.
    k[stackdim] -= varsb[i];
    vars[i].elementDesc(vars[i].getShape().linearidx(k),s);
    return s;
  }

  /**
   * Same lookup as elementDesc, forwarding the name request to the owning member.
   */
  public void elementName(long ofs,privelix.fusion.Utils.StringBuffer s) {
    if (ofs < 0 || ofs >= shape_p.size )
      throw new IndexError("Index out of bounds");
    int[] k = shape_p.idxtokey(ofs);

    int i = 0;
    while ( k[stackdim] >= varsb[i+1] ) ++i;
    k[stackdim] = k[stackdim]-varsb[i];
    this.vars[i].elementName(this.vars[i].getShape().linearidx(k),s);
  }
  /**
   * Routes instantiation of one element to its member; codeofs and the cof, idxs and keys arrays
   * pass through unchanged.
   */
  public void inst(long ofs,long codeofs, int[] cof,int[] idxs,int[] keys) {
    if (ofs < 0 || ofs >= shape_p.size )
      throw new IndexError("Index out of bounds");

    int[] k = shape_p.idxtokey(ofs);
    int i = 0;
    while ( k[stackdim] >= varsb[i+1] ) ++i;
    k[stackdim] = k[stackdim]-varsb[i];
    vars[i].inst(vars[i].getShape().linearidx(k),codeofs,cof,idxs,keys);
  }


  /** 
      Sets values for a strided block of elements starting at linear offset ofs,
      delegating each element to the variable that holds it.
  */
  
  public void set_values(long ofs,
                            int[]      shp,
                            long[]     strides,
                            int        offset,
                            double[]   vv,
                            boolean    primal) {
    // Calculate indexes for the stride
    int tot = shp[0];
    for ( int i = 1, n = shp.length; i < n ; ++i )
      tot *= shp[i];
    // ofst[l] holds the base offset reached at carry level l, and every level starts at ofs; only
    // the length is taken from strides.
    long[] ofst = java.util.Arrays.copyOfRange(strides,0,shp.length);
    java.util.Arrays.fill(ofst,ofs);
    int[] t = new int[shp.length];

    // Dissect key
    int[] key = new int[shape_p.nd];
    // Row-major strides of the combined shape, computed here: the last dimension has stride 1 and
    // each earlier one is the product of the later extents.
    long[] shape_ps = new long[shape_p.nd];
    shape_ps[shape_p.nd-1] = 1;
    for ( int i = 1, n = shape_p.nd; i < n ; ++i )
      shape_ps[shape_p.nd-i-1] = shape_ps[shape_p.nd-i] * shape_p.dim(shape_p.nd-i);
    long[] o1 = new long[1];
    double[] v1 = new double[1];
    for ( int i = 0, n = tot; i < n ; ++i ) {
      // Build key
      long tmp=ofst[0];
      for ( int d = 0, n1 = shape_p.nd; d < n1 ; ++d ) {
        // Coordinates come off from the first dimension down, by division by each stride and
        // keeping the remainder.
        key[d]      = (int)(tmp / shape_ps[d]);
        tmp -= key[d]*shape_ps[d];
      }
      int p = 0;
      while ( key[stackdim] >= varsb[p+1] ) ++p;
      key[stackdim] -= varsb[p];
      o1[0]         = vars[p].getShape().linearidx(key);
      // Values for this block are read from vv starting at position offset.
      v1[0]         = vv[offset+i];
      // Each element goes to its member as a separate one-element call.
      vars[p].set_values(o1,
                         v1,
                         primal);

      // Advance the multi-index counter t (t[l] counts along dimension nd-1-l); when a digit
      // reaches its extent in shp it resets to 0 and carries into the next digit.
      ++ t[0];
      int l = 0;
      // The loop stops at the last level, so the carry after the final element never indexes past
      // t.
      for ( ; l < strides.length-1 && 
              t[l] == shp[strides.length-1-l] ; ++l ) {
        t[l] = 0; ++t[l+1];
      }
      // The stride of the dimension that advanced is added at level l, and lower levels restart
      // from it; e.g. shp {2,3}, strides {10,1}, ofs 5 visits 5,6,7,15,16,17.
      ofst[l] += strides[strides.length-l-1];
      for ( int l1=0; l1 < l; ++l1 )
        ofst[l1]=ofst[l];
    }
  }

  /**
   * Sets one value per listed offset: ofs[i] receives vv[i], each forwarded separately to its
   * member.
   */
  public void set_values(long[] ofs,
                            double[] vv,
                            boolean primal) {
    long[] k1 = new long[1];
    double[] v1 = new double[1];
    int[] k = new int[shape_p.nd];
    for ( int i = 0, n = ofs.length; i < n ; ++i ) {
      // Lookup destination variable.
      // Dissect key
      long tmp=ofs[i];
      for ( int u = 0, n1 = shape_p.nd; u < n1 ; ++u ) {
        // Here the key is taken with the shape's own strides, while the strided overload builds
        // its strides itself.
        k[u]     = (int)(tmp / shape_p.stride(u));
        tmp     -= k[u]*shape_p.stride(u);
      }
      
      int ind = 0;
      while ( k[stackdim] >= varsb[ind+1] ) { ++ind; }
      k[stackdim] -= varsb[ind];
      k1[0] = vars[ind].getShape().linearidx(k);
      v1[0] = vv[i];
      vars[ind].set_values(k1,
                           v1,
                           primal);
    }
  }
  
  /**
   * Reads the strided block, walking offsets with the same counter and carry scheme as the strided
   * set_values.
   */
  public void values(long ofs,
                        int[] shp,
                        long[] strides,
                        int offset,
                        double[] vv,
                        boolean primal) throws SolutionError {
    // Calculate indexes for the stride
    int tot = shp[0];
    for ( int i = 1, n = shp.length; i < n ; ++i )
      tot *= shp[i];
    long[] ofst = java.util.Arrays.copyOfRange(strides,0,shp.length);
    java.util.Arrays.fill(ofst,ofs);
    int[] t = new int[shp.length];
    int[] key = new int[shape_p.nd];
    long[] o1 = new long[1];
    for ( int i = 0, n = tot; i < n ; ++i ) {
      // Build key
      long tmp=ofst[0];
      for ( int d = 0, n1 = shape_p.nd; d < n1 ; ++d ) {
        // Coordinates come off from the last dimension backwards by remainder and quotient, giving
        // the same row-major key as division by strides.
        key[shape_p.nd-d-1] = (int)(tmp % shape_p.dim(shape_p.nd-d-1));
        tmp /= shape_p.dim(shape_p.nd-d-1);
      }
      
      int p = 0;
      
      while ( key[stackdim] >= varsb[p+1] ) { ++p; } 
      key[stackdim] = key[stackdim]-varsb[p];
      o1[0]      = vars[p].getShape().linearidx(key);
      // Each element is written to vv at position offset+i, so the output keeps the order in which the
      // strided block is walked.
      vars[p].values(o1,
                     offset+i,
                     vv,
                     primal);
      
      ++ t[0];
      int l = 0;
      for ( ; l < strides.length-1 && 
              t[l] == shp[strides.length-1-l] ; ++l ) {
        t[l] = 0; ++t[l+1];
      }
      ofst[l] += strides[strides.length-l-1];
      for ( int l1=0; l1 < l; ++l1 )
        ofst[l1]=ofst[l];
    }

  }

  /**
   * Gathers the value of each listed offset, so the value for ofs[i] is written at vv[offset+i].
   */
  public void values(long[] ofs,
                        int offset,
                        double[] vv,
                        boolean primal) throws SolutionError {
    long[] k1 = new long[1];
    int[] k = new int[shape_p.nd];
    for ( int i = 0, n = ofs.length; i < n ; ++i ) {
      // Lookup destination variable.
      // Dissect key
      long tmp=ofs[i];
      for ( int u = 0, n1 = shape_p.nd; u < n1 ; ++u ) {
        k[u]     = (int)(tmp / shape_p.stride(u));
        tmp     -= k[u]*shape_p.stride(u);
      }
      
      int ind = 0;
      while ( k[stackdim] >= varsb[ind+1] ) { ++ind; }
      k[stackdim] -= varsb[ind];
      k1[0] = vars[ind].getShape().linearidx(k);

      vars[ind].values(k1,
                       offset+i,
                       vv,
                       primal);
    }
  }

  /**
   * Forwards each offset, made local to its member, as a one-element make_continuous call on that
   * member.
   */
  public void make_continuous(long[] offsets) {
    long[] k1 = new long[1];
    int[] k = new int[shape_p.nd];
    for ( int i = 0, n = offsets.length; i < n ; ++i ) {
      // Lookup destination variable.
      // Dissect key
      long tmp=offsets[i];
      for ( int u = 0, n1 = shape_p.nd; u < n1 ; ++u ) {
        k[u]     = (int)(tmp / shape_p.stride(u));
        tmp     -= k[u]*shape_p.stride(u);
      }
      
      int ind = 0;
      while ( k[stackdim] >= varsb[ind+1] ) { ++ind; }
      k[stackdim] -= varsb[ind];
      k1[0] = vars[ind].getShape().linearidx(k);

      vars[ind].make_continuous(k1);
    }
  }

  /**
   * Same routing as make_continuous, forwarding each offset to the member's make_integer.
   */
  public void make_integer(long[] offsets) {
    long[] k1 = new long[1];
    int[] k = new int[shape_p.nd];
    for ( int i = 0, n = offsets.length; i < n ; ++i ) {
      // Lookup destination variable.
      // Dissect key
      long tmp=offsets[i];
      for ( int u = 0, n1 = shape_p.nd; u < n1 ; ++u ) {
        k[u]     = (int)(tmp / shape_p.stride(u));
        tmp     -= k[u]*shape_p.stride(u);
      }
      
      int ind = 0;
      while ( k[stackdim] >= varsb[ind+1] ) { ++ind; }
      k[stackdim] -= varsb[ind];
      k1[0] = vars[ind].getShape().linearidx(k);

      vars[ind].make_integer(k1);
    }
  }

  /**
   * Create an expression representing the current CompoundVariable.
   */
  public Expression asExpr() {
    // One term per element: v and sp have one entry per element and csp one more, and sp below
    // gives each element's position among the members' elements numbered one member after another.
    double[] v      = Tools.ones((int)shape_p.size);
    long[] csp   = Tools.range(0L,shape_p.size+1L);
    long[] sp;

    // Stacking along the first dimension keeps each member's elements contiguous and in order, so
    // element i maps to position i.
    if (stackdim < 1) {
      sp = new long[(int)shape_p.size];
      int iacc = 0;
      for (int i = 0, n = (int)shape_p.size; i < n ; ++i )
        sp[iacc++] = i;
    }
    else if (stackdim >= shape_p.nd) {
      // stacked on the diagonal
      sp = new long[(int)shape_p.size];
      int iacc=0;
      // Stacking beyond the last dimension interleaves members: position i of each member comes in
      // member order, with the first member's size as block length.
      long stridev = vars[0].getShape().size;
      for (long i=0; i < stridev; ++i) {
        for (int j = 0, n = vars.length; j < n ; ++j )
          sp[iacc++] = j*stridev + i;
      }
    }
    else {
      sp = new long[(int)shape_p.size];
      // stride counts the coordinate combinations before stackdim; for each, every member gives a
      // block of stride(stackdim-1) consecutive elements, its extent from stackdim onward.
      int stride = 1;
      for ( int i = 0, n = stackdim; i < n ; ++i )
        stride *= shape_p.dim(i);
      
      int iacc=0;
      long[] oidx = new long[vars.length];
      // vsb[j] is where member j starts in the combined numbering and oidx[j] how far its blocks
      // have advanced; e.g. members 2x1 and 2x2 stacked on dimension 1 give vsb {0,2,6} and sp
      // {0,2,3,1,4,5}.
      long[] vsb = new long[vars.length+1];
      for ( int i = 1, n = vars.length+1; i < n ; ++i )
        vsb[i] = vsb[i-1] + vars[i-1].getShape().size;
      for ( int i = 0, n = stride; i < n ; ++i ) {
        for ( int j = 0, n1 = vars.length; j < n1 ; ++j ) {
          for ( long k = 0, n2 = vars[j].getShape().stride(stackdim-1); k < n2 ; ++k )
            sp[iacc++] = vsb[j] + oidx[j] + k;
          oidx[j] += vars[j].getShape().stride(stackdim-1);
        }
      }
    }
    // Arrays.copyOf gives the expression its own array instead of this object's member array.
    Variable[] tv = java.util.Arrays.copyOf(vars, vars.length);
    return new Expr(csp,tv,sp,v,null,shape_p,null,1);
  }

  /** 
      Creates a new slice of variables, defined as a lo_ - to_ exclusive slice part of this variable.
  */
  public Variable slice(int[] lo_, int[] to_) {
    if ( lo_.length != to_.length )
      throw new LengthError("Mismatching array lengths");
    if ( lo_.length != shape_p.nd )
      throw new SliceError("Slice has wrong number of dimensions");

    {
      for ( int p1 = 0, n = lo_.length; p1 < n ; ++p1 )
        if ( lo_[p1] < 0 || lo_[p1] > to_[p1] || to_[p1] > shape_p.dim(p1) )
          throw new SliceError("Slice index is out of bounds");
    }

    // Any dimension with lo_ >= to_ makes the whole slice empty; its shape keeps the non-empty
    // extents and zero elsewhere.
    boolean isempty = false;
    for ( int l = 0; l < lo_.length; ++l )
      if ( lo_[l] >= to_[l] )
        isempty = true;

    if ( isempty ) {
      // create empty slice
      int[] shape_p_ = new int[lo_.length];
      for ( int l = 0; l < shape_p_.length; ++l )
        if ( lo_[l] < to_[l] )
          shape_p_[l] = to_[l]-lo_[l];
        else
          shape_p_[l] = 0;
      return new SliceVariable(this,new NDSet(shape_p_),0,new long[lo_.length]);
    }
    else if (lo_.length == 1) {
      // One dimension goes to the interval overload.
      return slice(lo_[0],to_[0]);
    }
    else {
      int[] lo  = new int[shape_p.nd];
      int[] hi  = new int[lo_.length];
      // fstdim holds the first stacking coordinate; lstdim compares strictly against the exclusive
      // end, so an end on a boundary stays with the earlier member and no empty piece is cut. E.g.
      // varsb {0,2,5}, lo 1, to 4 gives member 0 from 1 and member 1 up to 2.
      int fstdim=0;
      while ( lo_[stackdim] >= varsb[fstdim+1] ) ++fstdim;
      int flo=lo_[stackdim]-varsb[fstdim];
      int lstdim=fstdim;
      while ( to_[stackdim] > varsb[lstdim+1] ) ++lstdim;
      int fhi=to_[stackdim]-varsb[lstdim];
      
      for ( int i = 0, n = lo_.length; i < n ; ++i ) {
        lo[i] = lo_[i];
        hi[i] = to_ [i];
      }
      
      // A range inside one member is that member's own slice with the stacking bounds shifted.
      if ( fstdim == lstdim ) {
        lo[stackdim] = flo;
        hi[stackdim] = fhi;
        return vars[fstdim].slice(lo,hi);
      }
      else {
        // Across members the first piece runs from flo to its end, the last from 0 to fhi, those
        // between in full, and the pieces are stacked again on the same dimension.
        Variable[] vs = new Variable[lstdim-fstdim+1];
        lo[stackdim] = flo;
        hi[stackdim] = vars[fstdim].getShape().dim(stackdim);
        vs[0] = vars[fstdim].slice(lo,hi);
        lo[stackdim] = 0;
        hi[stackdim] = fhi;
        vs[vs.length-1] = vars[lstdim].slice(lo,hi);
        for ( int i = 1, n = vs.length-1; i < n ; ++i ) {
          lo[stackdim] = 0;
          hi[stackdim] = vars[i+fstdim].getShape().dim(stackdim);
          vs[i] = vars[i+fstdim].slice(lo,hi);
        }
        return new CompoundVariable(vs,stackdim);
      }
    }
  }


  /**
     Create a slice, i.e. an interval [from,to) of this one-dimensional variable.
  */
  public Variable slice(int from,int to) {
    if ( shape_p.nd != 1 )
      throw new SliceError("Slice has wrong number of dimensions");
    else if ( from > to )
      throw new SliceError("Invalid slice range");
    else if ( from < 0 || to > shape_p.dim(0) )
      throw new SliceError("Slice index is out of bounds");
    else {
      // An empty range gives an empty slice of this variable rather than of a member.
      if ( from == to )
        return new SliceVariable(this,new IntSet(0),0L,new long[] { 0L });
      else {
        int i = 0;
        while ( from >= varsb[i+1] ) ++i;
        int fstdim=i;
        int flo=from-varsb[i];
        while (to > varsb[i+1] ) ++i;
        int lstdim=i;
        int fhi=to-varsb[i];
        
        if ( fstdim == lstdim ) {
          return vars[fstdim].slice(flo,fhi);
        }
        else {
          Variable[] vs = new Variable[lstdim-fstdim+1];
          
          // Members covered in full are reused as they are instead of being sliced.
          if (flo > 0) {
            vs[0] = vars[fstdim].slice(flo,vars[fstdim].getShape().dim(0));
          }
          else {
            vs[0] = vars[fstdim];
          }
          
          if (fhi < vars[lstdim].getShape().dim(0)) {
            vs[vs.length-1] = vars[lstdim].slice(0,fhi);
          }
          else {
            vs[vs.length-1] = vars[lstdim];
          }

          for ( int i1 = 1, n = vs.length-1; i1 < n ; ++i1 ) {
            vs[i1] = vars[fstdim+i1];
          }
          
          // One-dimensional pieces are stacked again along dimension 0.
          return new CompoundVariable(vs,0);
        }
      }
    }
  }


  /**
   * The first member fixes the dimension count and the extents the non-empty members must match on
   * every dimension but stackdim, whose extents are summed; e.g. 2x3 and 4x3 on 0 give 6x3. An
   * empty array fails at vars[0] with ArrayIndexOutOfBoundsException.
   */
  private static Set compute_shape(Variable[] vars,int stackdim) {
    Set s = vars[0].getShape();
    int size = 0;
    for (int p1 = 0, n = vars.length; p1 < n ; ++p1) {
      Variable o = vars[p1];
      if (o.getShape().size>0) {
        if (o.getShape().nd != s.nd)
          throw new DimensionError("Mismatching variable shape");
        
        for ( int i = 0, n1 = s.nd; i < n1 ; ++i )
          if ( i != stackdim && s.dim(i) != o.getShape().dim(i) )
            throw new DimensionError("Mismatching variable shape");
        size += vars[p1].getShape().dim(stackdim);
      }
    }

    // One-dimensional results use IntSet, others NDSet.
    if ( s.nd==1 )
      return new IntSet(size);
    else {
      int[] dims = new int[s.nd];
      for ( int p1 = 0, n = s.nd; p1 < n ; ++p1 )
        dims[p1] = s.dim(p1);
      dims[stackdim] = size;
      return new NDSet(dims);
    }
  }

  /**
   * Static because it runs inside the super call, before any instance state exists; takes the
   * model of the first member only and returns null for a null or empty array.
   */
  private static Model model_from_var(Variable[] v) {
    if (v != null && v.length > 0)
      return v[0].getModel();
    else
      return null;
  }

}
