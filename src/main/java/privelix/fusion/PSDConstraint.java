package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Constraint imposing SDP constraints on a matrix.
 *
 */

public class PSDConstraint extends ModelConstraint
{
  /**
   * Set once flushNames has written the names to the task, so they are written at most once.
   */
  private boolean names_flushed;
  private int numcones;
  private int conesize;
  /**
   * Index of the first semidefinite variable; cone k uses semidefinite variable coneidx + k.
   */
  private int coneidx;

  
  /**
   * Copy used by clone(m). It takes over the cone layout and whether names were already flushed.
   */
  protected PSDConstraint(PSDConstraint ct,Model m)
  {
    super(ct,m);
    coneidx   = ct.coneidx;
    conesize  = ct.conesize;
    numcones  = ct.numcones;
    names_flushed = ct.names_flushed;
  }
  
  protected PSDConstraint(Model m,String name,Set shape,
                          int[] nativeindexes,
                          int conesize,int coneidx,int numcones,
                          long[] ptrb,int[] subj,
                          double[] cof,
                          double[] bfix,
                          int[] barsubi,
                          int[] barsubj,
                          int[] barmatidx)
  {
    super(m,name,shape,nativeindexes,ptrb,subj,cof,bfix,barsubi,barsubj,barmatidx);
    this.coneidx = coneidx;
    this.conesize = conesize;
    this.numcones = numcones;
    this.names_flushed = false;
  }
  

  /**
   * Prints the element's key, then the full shape dimensions.
   */
  protected void domainToString(long i,StringBuffer buf)
  {
    int[] ii = shape_p.idxtokey(i);

    buf.a(" : element (").a(ii[0]);
    for (int d=1,D=ii.length;d<D;++d)
      buf.a(",").a(ii[d]);
    buf.a(") in a positive semi-definite cone of size (").a(shape_p.dim(0));
    for (int d=1,D=ii.length;d<D;++d)
      buf.a(",").a(shape_p.dim(d));
    buf.a(")");

  }

  /**
   * Lists every element without its domain text, one per line, after the shape.
   */
  public String toString()
  {
    String[] sc = new String[(int)(shape_p.size)];
    long[] allidxs = new long[(int)shape_p.size];
    for (int i=0;i<allidxs.length;++i)
      allidxs[i] = i;
    toStringArray(allidxs,0,sc,false);
        
    StringBuffer buf = new StringBuffer();

    buf.a("PSDConstraint( (").a(shape_p.dim(0));
    for (int d=1,D=shape_p.nd;d<D;++d)
      buf.a(",").a(shape_p.dim(d));
    buf.a("),").lf();

    buf.a("  ").a(sc[0]);
    for (int i=1;i<sc.length;++i)
      buf.a(",").lf().a("  ").a(sc[i]);
    buf.a(" )");

    return buf.toString();
  }


  protected void toStringArray(long[] indexes,long ofs,String[] names)
  { toStringArray(indexes,ofs,names,true); }
      
  /**
   * Elements are addressed as a row-major (conesize,conesize,numcones) array, element (r,c,k)
   * being entry (r,c) of matrix k. The native rows store only the lower triangles, cell by cell
   * and each cell cone by cone, so (r,c) and (c,r) resolve to the same row.
   */
  protected void toStringArray(long[] indexes,long ofs,String[] sv,boolean withdom)
  {
    for (int i = 0; i < indexes.length; ++i)
      if (indexes[i] < 0 || indexes[i] >= shape_p.size)
        throw new IndexError("Constraint index out of bounds");
    if (indexes.length+ofs > sv.length)
      throw new LengthError("Result array is too small to hold the result");
        
    StringBuffer buf = new StringBuffer();

    long barenz = cache.order_barentries();

    for (int i = 0;i < indexes.length; ++i)
    {
      long idx = indexes[i];
      // Example with conesize 3 and 2 cones: idx 11 gives k=1, kr=5, r=1, c=2.
      long k   = idx % numcones;
      long kr  = idx / numcones;
      long r   = kr / conesize;
      long c   = kr % conesize;
        
      // index into the packed lower triangle
      long csub;
      if (r >= c)
        csub = r*(r+1)/2 + c;
      else
        csub = c *(c +1)/2 + r;
      // Continuing the example, (1,2) folds to cell 2*3/2+1 = 4, so csub = 4*2+1 = 9.
      csub = csub*numcones + k;

        
      buf.clear();
      buf.a(name).a("[").a(k).a(",").a(r).a(",").a(c).a("] : ");
            
      // lin terms
      int nativeidx = nativeindexes[(int)csub];
      int subptrb,subptre;
      // This linear scan relies on subi being sorted by row, so the entries of row csub form one
      // contiguous run [subptrb,subptre).
      for (subptrb = 0; subptrb < cache.subi.length && cache.subi[subptrb] < csub; ++subptrb) ;
      subptre = subptrb;
      while (subptre < cache.subi.length && cache.subi[subptre] == csub) ++subptre;
            
            
      // bar terms
      int barptrb,barptre;
      // Same scan for the semidefinite entries; only the first barenz entries of barsubi are
      // searched.
      for (barptrb = 0;barptrb < barenz && cache.barsubi[barptrb] < csub; ++barptrb) ;
      barptre = barptrb;
      while (barptre < barenz && cache.barsubi[barptre] == csub) ++barptre;
            
      // Terms over affine
      for (int j=subptrb;j<subptre;++j)
      {
        double coeff = cache.cof[j];

        // print coefficient
        if (coeff > 0.0)
          buf.a(" + ").a(coeff).a(" ");
        else if (coeff < 0.0)
          buf.a(" - ").a(-coeff).a(" ");
        else
          buf.a(" + 0.0 ");
              
        model.nativeVarToStr(cache.subj[j],buf);
      }//for

      // Terms over semidefinite variables
      for (int j0=barptrb,j1=0,bi=barptre;j0<bi;j0=j1)
      {
        int barvar = cache.barsubj[j0];
        // Consecutive entries on the same semidefinite variable are merged into one inner product
        // with a sum of matrices.
        for (j1=j0+1;j1<bi && cache.barsubj[j1] == barvar;++j1);
        buf.a(" + < ");
        buf.a("M").a(cache.barmatidx[j0]);
        for (int ii2=j0+1;ii2<j1;++ii2)
          buf.a(" + M").a(cache.barmatidx[ii2]); 
        // A variable with an empty name is shown as _.
        buf.a(" ; ").a((model.vars[model.natbarvarmap_Var[cache.barsubj[j0]]].name.length() > 0) ? model.vars[model.natbarvarmap_Var[cache.barsubj[j0]]].name : "_").a(" >");

      }

      // A zero constant prints nothing.
      if (cache_bfix != null)
      {
        if (cache_bfix[(int)csub] > 0.0)
          buf.a(" + ").a(cache_bfix[(int)csub]);
        else if (cache_bfix[(int)csub] < 0.0)
          buf.a(" - ").a(-cache_bfix[(int)csub]); // and do not print "+0"
      }

            

      if (withdom)
      {
        buf.a(" ");
        domainToString(idx,buf);
      }
      // Results land at ofs, ofs+1, ... in input order.
      sv[(int)(i+ofs)] = buf.toString();
    }
  }
    
  protected void flushNames()
  {
    // Runs only once, and not at all for an unnamed constraint.
    if (!names_flushed && name.length() > 0)
    {
      StringBuffer buf = new StringBuffer();
      
      // nativeindexes is walked in the same packed order as csub: row r, then column c <= r,
      // then cone k. With a single cone the k index is left out of the name.
      if (numcones > 1)
      {
        for (int i = 0, r=0; r < conesize; ++r)
          for (int c=0; c <= r; ++c)
            for (int k=0; k < numcones; ++k)
            {
              model.task_con_name(nativeindexes[i],
                                  buf.clear()
                                  .a(name).a("[").a(k).a(",").a(r).a(",").a(c).a("]")
                                  .toString());
              i++;
            }
      }
      else
      {
        for (int i = 0, r=0;r < conesize; ++r)
          for (int c=0; c <= r; ++c)
          {
            model.task_con_name(nativeindexes[i],
                                buf.clear()
                                .a(name).a("[").a(r).a(",").a(c).a("]")
                                .toString());
            i++;
          }
      }

      /// Set names of barvars
      for (int k=0;k<numcones;++k)
        model.task_barvar_name(coneidx + k, 
                               buf.clear()
                               .a(name).a("[").a(k).a("].coneslack")
                               .toString());
      names_flushed = true;
    }
  }
    

  /**
   * Elements are keys of the full matrices, while the rows hold their lower triangles: each key is
   * folded onto its packed row, and an off-diagonal key adds half of its terms and constant, so
   * (r,c) and (c,r) together add their symmetric part.
   */
  protected void add_l(long[] ic, long[] ptrb, int[] subi, int[] subj, int[] subk,
                       double[] cof, double[] b, long ptri, int ptril, int ib)
  {
    long[] rows = new long[ptril+ib];
    double[] hcof = cof.clone();
    double[] hb = b == null ? null : b.clone();
    for (int i = ptril; i < ptril+ib; ++i)
    {
      long idx = ic[i]-ptri;
      long k = idx % numcones, r = idx / numcones / conesize, c = idx / numcones % conesize;
      rows[i] = (Math.max(r,c)*(Math.max(r,c)+1)/2 + Math.min(r,c))*numcones + k;
      if (r != c)
      {
        for (long p = ptrb[i]; p < ptrb[i+1]; ++p) hcof[(int)p] *= 0.5;
        if (hb != null) hb[i] *= 0.5;
      }
    }
    super.add_l(rows,ptrb,subi,subj,subk,hcof,hb,0,ptril,ib);
  }

  /**
   * indexes[b..b+num) are offsets from base into both nativeindexes and values. Each row
   * is fixed to the negated value.
   */
  protected void add_fx(long[] indexes,double[] values,long base,int b,int num)
  {
    double[] clb = new double[num];
    int[] idxs = new int[num];
    for (int i = 0; i < num; ++i) idxs[i] = nativeindexes[(int)(indexes[b+i]-base)];
    for (int i = 0; i < clb.length; ++i) clb[i] = -values[(int)(indexes[b+i]-base)];
    model.task_con_putboundlist_fx(idxs,clb);
  }//add_fx
  
  protected void dual_values(long[] stridx,int ofs,double[] buf) throws SolutionError
  {
    
    double[][] bars = model.getSolution_bars(SolutionType.Default);
    for (int i=0,I=stridx.length; i<I; ++i)
    {
      long ct = stridx[i] % numcones + coneidx;
      long sub = stridx[i] / numcones;
      long r = sub / conesize;
      long c = sub - r*conesize;
      
      if (c > r)
      { buf[ofs+i] = bars[(int)ct][(int)(r*conesize + c - (r*(r+1))/2)]; }
      else
      { buf[ofs+i] = bars[(int)ct][(int)(c * conesize + r - (c *(c+1))/2)]; }

    }
  }
  
  /**
   * Same lookup as the list form of dual_values. Here ct already includes coneidx.
   */
  protected void level_values(long[] stridx,int ofs,double[] buf) throws SolutionError
  {
    double[][] barx = model.getSolution_barx(SolutionType.Default);
    for (int i=0,I=stridx.length; i<I; ++i)
    {
      long ct = stridx[i] % numcones + coneidx;
      long sub = stridx[i] / numcones;
      long r = sub / conesize;
      long c = sub - r*conesize;
      
      if (c > r)
      { buf[ofs+i] = barx[(int)ct][(int)(r*conesize + c - (r*(r+1))/2)]; }
      else
      { buf[ofs+i] = barx[(int)ct][(int)(c * conesize + r - (c *(c+1))/2)]; }

    }
  }


  protected ModelConstraint clone(Model m) { return new PSDConstraint(this,m); }
    
}
