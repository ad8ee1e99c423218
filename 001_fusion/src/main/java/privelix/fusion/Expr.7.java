package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * Affine expression in row-compressed form: entry k is the sum of cof_v[p] times variable entry
 * subj[p] for p in [ptrb[k], ptrb[k+1]), plus bfix[k] when bfix is not null. When inst is set,
 * stored row k stands for linear index inst[k] of shape_p, and indices not listed are zero.
 */
public final class Expr implements Expression {

    // Scalar expression with coefficients b on the entries a of the variable y.
    private static Expression inner_(long[] a, double[] b, Variable y) {
      int alen = a.length;
      // One row whose terms are the entries a of y. a and b are paired by position, and b.length
      // gives the term count.
      final long ptrb[] = new long[] { 0,b.length};
      final long subj[] = Tools.arraycopy(a);
      final double cof[] = Tools.arraycopy(b);
     
      return new Expr(ptrb,new Variable[]{y},subj,cof,null,Set.scalar(),null);
    }
    
    
    // Scalar expression summing the entries of a sparse expression whose indices appear in a, each scaled by b.
    private static Expression inner_(long[] a,double[] b,
                                     long[] ptrb,long[] subj,double[] cof, double[] bfix,long inst[],Variable[] x) {
      int alen = a.length;
      int Nr  = (inst!=null)?inst.length:ptrb.length-1;
      // Without inst every row 0..n-1 is stored, so a row number is its own index.
      final long [] instx = (inst!=null) ? inst : Tools.range(0L,ptrb.length-1L);
    
      // Example: a={1,3}, ptrb={0,1,3,4,6} and no inst give p=(3-1)+(6-4)=4 terms.
      long p=0;
      {
        int i=0, j=0;
        // Merge of two ascending lists: a and the stored row indices. An index in a with no stored
        // row adds nothing, and a repeated index in a matches once.
        while (i < alen && j < Nr)
          if      (a[i]<instx[j]) ++i;
          else if (a[i]>instx[j]) ++j;
          else {
            p+=ptrb[j+1]-ptrb[j];
            ++i;++j;
          }
      }
     
      final long subj2[] = new long[(int)p];
      final double cof2[] = new double[(int)p];
      final double bfix2[] = new double[1];
      final long ptrb2[] = new long[] { 0, p };
     
      {
        int i=0,j=0,k=0;
        while (i < alen && j < Nr)
          if      (a[i]<instx[j]) ++i;
          else if (a[i]>instx[j]) ++j;
          else  {
          
            final long lim = ptrb[j+1];
            for(long p2 = ptrb[j]; p2 < lim; ++p2, ++k) {
              subj2[k] = subj[(int)p2];
              // b[i] weights every term of the matched row, and the same weight scales that row's
              // constant below.
              cof2[k] = cof[(int)p2]*b[i];
            }
            ++i;++j;
          }
      }

      if (bfix!=null)
      {
        {
          int i=0,j=0;
          while (i < alen && j < Nr)
            if      (a[i]<instx[j]) ++i;
            else if (a[i]>instx[j]) ++j;
            else { 
              // Constants of the matched rows fold into the single scalar constant.
              bfix2[0] += b[i]*bfix[j];
              ++i;++j;
            }
        
        }
      }
      
      // The result is one row holding all p terms, over the same variables x.
      return new Expr(ptrb2,x,subj2,cof2,bfix2,Set.scalar(),null);
    }

    private long[] inst;
    private double[] cof_v;
    private Variable[] x; 
    private long[] subj; 
    private long[] ptrb;
    private double[] bfix;
    private Set shape_p;


    /**
     * Entry (row, i) is b[row] times a[i], stored at position row*a.length+i. It copies row's
     * terms with coefficients scaled by a[i].
     */
    public static Expression outer(double[] a,Expression b) {
      if (b.shape().nd != 1)
        throw new DimensionError("Arguments must be one-dimensional");

      Set expr_shape = Set.make(b.shape().dim(0),
                                  b.shape().dim(0));
    
      final FlatExpr fexpr      = b.eval();
      int nnz  = fexpr.subj.length*a.length;

      int numptr = (fexpr.ptrb.length-1)*a.length;
      final long ptrb[] = new long[numptr+1];
      final long subj[]   = new long[nnz];
      final double cof[] = new double[nnz];
      double fixterm[] = (fexpr.bfix==null) ? null : new double[numptr];
      long inst[] = (fexpr.inst==null) ? null : new long[numptr];

      if (fexpr.inst==null) {
        long p = 0;
        // Assumes one ptrb row per entry of dimension 0 when the expression has no inst.
        for(int row = 0; row < fexpr.shape.dim(0); ++row)
          for(int i = 0; i < a.length; ++i, ++p) {
            long p2 = fexpr.ptrb[row+1]-fexpr.ptrb[row];
            ptrb[(int)p+1] = ptrb[(int)p] + p2;
            Tools.arraycopy(fexpr.subj,fexpr.ptrb[row],
                             subj,ptrb[(int)p] , p2 );
            for (long i2 = 0; i2 < p2; ++i2)
              cof[(int)(ptrb[(int)p]+i2)] = fexpr.cof[(int)(fexpr.ptrb[row]+i2)]*a[i];
          }

        if (fixterm!=null) {
          p = 0;
          for(int row = 0; row < fexpr.shape.dim(0); ++row)
            for(int i = 0; i < a.length; ++i, ++p) {
              fixterm[(int)p] = fexpr.bfix[row]*a[i];
            }
        }
      }
      else{
        long p = 0;
        for(int row = 0; row < fexpr.inst.length; ++row)
          for(int i = 0; i < a.length; ++i, ++p) {
            long p2 = fexpr.ptrb[row+1]-fexpr.ptrb[row];
            ptrb[(int)p+1] = ptrb[(int)p] + p2;
            // Sparsity is kept: instance r becomes r*a.length+i, which stays ascending when
            // fexpr.inst is ascending. Example: inst={2} with a.length=3 gives 6,7,8.
            inst[(int)p] = fexpr.inst[(int)row]*a.length+i;
            Tools.arraycopy(fexpr.subj,fexpr.ptrb[row],
                             subj,ptrb[(int)p] , p2);
            for (long i2 = 0; i2 < p2; ++i2)
              cof[(int)(ptrb[(int)p]+i2)] = fexpr.cof[(int)(fexpr.ptrb[row]+i2)]*a[i];
          }
        
        if (fixterm!=null) {
          p = 0;
          for(int row = 0; row < fexpr.inst.length; ++row)
            for(int i = 0; i < a.length; ++i, ++p) {
              fixterm[(int)p] = fexpr.bfix[row]*a[i];
            }
        }
      }

      return new Expr(ptrb,fexpr.x,subj,cof,fixterm,expr_shape,inst);
    }
    
    /**
     * The entry for b[i] and row r of a lands at position i*n+r, with n=dim(0), so all rows for
     * b[0] come first.
     */
    public static Expression outer(Expression a,double[] b) {
      if (a.shape().nd != 1 || a.shape().nd!=1)
        throw new DimensionError("Arguments must be one-dimensional");

      Set expr_shape = Set.make(a.shape().dim(0),
                                  a.shape().dim(0));
      final FlatExpr fexpr  = a.eval();
      int nnz  = fexpr.subj.length*b.length;
      int numptr = (fexpr.ptrb.length-1)*b.length;

      final long ptrb[] = new long[numptr+1];
      final long subj[]  = new long[nnz];
      final double cof[] = new double[nnz];
      double fixterm[] = (fexpr.bfix==null) ? null : new double[numptr];
      long inst[] = (fexpr.inst==null) ? null : new long[numptr];


      if (fexpr.inst==null) {
        for(long i = 0,p = 0; i < b.length; ++i) 
          for(int row = 0; row < fexpr.shape.dim(0); ++row, ++p) {
            long p2 = fexpr.ptrb[row+1]-fexpr.ptrb[row];
            ptrb[(int)p+1] = ptrb[(int)p] + p2;
            Tools.arraycopy(fexpr.subj,fexpr.ptrb[row],
                             subj,ptrb[(int)p] , p2 );
            for (long i2 = 0; i2 < p2; ++i2)
              cof[(int)(ptrb[(int)p]+i2)] = fexpr.cof [(int)(fexpr.ptrb[row]+i2)]*b[(int)i];
          }

        if (fixterm!=null) {
          for(long i = 0,p = 0; i < b.length; ++i) 
            for(int row = 0; row < fexpr.shape.dim(0); ++row, ++p) {
              fixterm[(int)p] = fexpr.bfix[(int)row]*b[(int)i];
            }
        }
      }
      else{
        for(long i = 0,p = 0; i < b.length; ++i) 
          for(int row = 0; row < fexpr.inst.length; ++row, ++p) {
            long p2 = fexpr.ptrb[row+1]-fexpr.ptrb[row];
            ptrb[(int)p+1] = ptrb[(int)p] + p2;
            // Example: n=4, inst={1,3} and b.length=2 give 1,3,5,7.
            inst[(int)p] = i*fexpr.shape.dim(0)+fexpr.inst[row];

            Tools.arraycopy(fexpr.subj,fexpr.ptrb[row],
                             subj,ptrb[(int)p] , p2);

            for (long i2 = 0; i2 < p2; ++i2)
              cof[(int)(ptrb[(int)p]+i2)] = fexpr.cof[(int)(fexpr.ptrb[row]+i2)]*b[(int)i];
          }
        
        if (fixterm!=null) {
          for(long i = 0,p = 0; i < b.length; ++i) 
            for(int row = 0; row < fexpr.inst.length; ++row, ++p) {
              fixterm[(int)p] = fexpr.bfix[(int)row]*b[(int)i];
            }
        }
      }
    
      return new Expr(ptrb,fexpr.x,subj,cof,fixterm,expr_shape,inst);
    }
    
    /**
     * Each entry (i,j) is the single term a[i]*b[j]. Example: a={2,3} with b of length 2 gives
     * subj={0,1,0,1}, cof={2,2,3,3}, ptrb={0,1,2,3,4}.
     */
    public static Expression outer(double[] a,Variable b)
    {
      if(b.shape().nd != 1)
        throw new DimensionError("Variable argument must be one-dimensional");
      Set vshape = Set.make(a.length,
                              b.shape().dim(0));

      final long ptrb[] = new long[(int)vshape.size+1];
      final long subj[]  = new long[(int)vshape.size];
      final double cof[] = new double[(int)vshape.size];
      double fixterm[] = null;
      long inst[] = null;

     
      for(long i = 0,p = 0; i < a.length; ++i) 
        for(long j = 0; j < b.shape().dim(0);++j, ++p) {
          ptrb[(int)p+1] = p+1;
          subj[(int)p]   = j;
          cof[(int)p]  = a[(int)i];
        }
      
      return new Expr(ptrb,new Variable[]{b},subj,cof,fixterm,vshape,inst);
    }
    
    /**
     * Entry (i,j) is b[i]*a[j]. With b of length 2 and a={2,3}: subj={0,0,1,1}, cof={2,3,2,3}.
     */
    public static Expression outer(Variable b,double[] a)
    {
      if (b.shape().nd != 1)
        throw new DimensionError("Variable argument must be one-dimensional");
      Set vshape = Set.make(b.shape().dim(0),
                              a.length);

      final long ptrb[] = new long[(int)vshape.size+1];
      final long subj[]  = new long[(int)vshape.size];
      final double cof[] = new double[(int)vshape.size];
      double fixterm[] = null;
      long inst[] = null;
     
      for(long i = 0,p = 0; i < b.shape().dim(0); ++i) {
        for(long j = 0; j < a.length ; ++j, ++p) {
          ptrb[(int)p+1] = p+1;
          subj[(int)p]   = i;
          cof[(int)p]  = a[(int)j];
        }
      }
      
      return new Expr(ptrb,new Variable[]{b},subj,cof,fixterm,vshape,inst);
    }
    
    
  @Override
  public Expression pick(int[][] indexes) {
    // indexes[0] is read before any check, so at least one multi-index is needed. Each row of
    // indexes is one multi-index into shape_p.
    if(shape_p.nd != indexes[0].length)
        throw new DimensionError("Invalid index size");
      for(int i = 0; i < indexes.length; ++i)
        for(int j = 0; j < indexes[0].length; ++j) {
          if(indexes[(int)i][(int)j] < 0 || indexes[(int)i][(int)j] >= shape_p.dim(j))
            throw new IndexError("Index is out of bounds");
        }

      final long idx[] = new long[indexes.length-0];
      for(int i = 0; i < indexes.length-0; ++i) {
        final int t[] = new int[indexes[0].length-0];
        for(int j = 0; j < indexes[0].length-0; ++j) 
          t[(int)j] = indexes[(int)i][(int)j];
        // Multi-indexes become linear indices so pick_ serves both overloads.
        idx[(int)i]  =  shape_p.linearidx(t);
      }

      return pick_(idx);
    }
    
    
  @Override
  public Expression pick(int[] indexes)
  {
      if(shape_p.nd != 1)
          throw new DimensionError("Method is only valid for one-dimensional expressions");
      for(int i = 0; i < indexes.length; ++i)
          if(indexes[(int)i] < 0 || indexes[(int)i] >= shape_p.dim(0))
              throw new IndexError("Index is out of bounds");

      final long idx[] = new long[indexes.length-0];
      for(int i = 0; i < indexes.length-0; ++i)
        idx[(int)i] = (long)indexes[(int)i];
      return pick_(idx);
    }
    
  private Expression pick_(long idx[])
  {
      // An empty pick gives a zero-length expression with the single pointer 0, still over the
      // same variables.
      if(idx.length == 0 ) 
          return new Expr(new long[]{0L},x,new long[0],new double[0],null,Set.make(0),null);

      if (inst==null)
      {
        long p = 0;
        final long[] ptrb2 = new long[idx.length+1];
        // Without inst, result rows follow idx order and a repeated index is copied each time.
        for(int i = 0; i < idx.length; ++i) {
          p += ptrb[((int)(idx[(int)i]+1))]-ptrb[((int)idx[(int)i])];
          ptrb2[(int)i+1] = ptrb2[(int)i] + (ptrb[((int)(idx[(int)i]+1))]-ptrb[((int)idx[(int)i])]);
        }
        final long ptr[] = new long[(int)p];
        final double cof[] = new double[(int)p];
        double fixterm[] = null;
      

        for(int i = 0; i < idx.length; ++i) {
          final long beg = ptrb2[(int)i];
          final long p2  = ptrb2[(int)i+1]-beg;
          Tools.arraycopy(subj,ptrb[(int)idx[(int)i]],ptr,beg,p2);
          Tools.arraycopy(cof_v,ptrb[(int)idx[(int)i]],cof,beg,p2);
        }
        
        if(bfix!=null)
        {
            // fixterm holds one constant per picked entry, in the same order as the rows.
            fixterm = new double[(int)idx.length];
            for(int i = 0; i < idx.length-0; ++i)
              fixterm[(int)i] = bfix[(int)idx[(int)i]];
        }
      

        final long instx[] = null;
        return new Expr(ptrb2,x,ptr,cof,fixterm,Set.make(idx.length),instx);
      }
      else {
        long p = 0;
        int n = 0;

        final long[] iidx = Tools.range(0L,(long)idx.length);
        // The merge below walks idx in ascending order through iidx while idx itself stays in
        // caller order. It assumes inst is ascending too.
        Sort.argsort(iidx,idx);
        
        {
          int i=0,j=0;
          // Counts picked positions that hit a stored instance, and their terms. Both cursors
          // advance on a match, so a repeated index matches at most once.
          while (i < idx.length && j < inst.length)
            if        (idx[((int)iidx[(int)i])] < inst[(int)j]) ++i;
            else if (idx[(int)iidx[(int)i]] > inst[(int)j]) ++j;
            else {
              ++n;
              p+=ptrb[(int)j+1]-ptrb[(int)j];
              ++i;++j;
            }
        }

    
        final long newinst[] = new long[n];
        final long ptr2[]    = new long[n+1];
        final long subj2[]   = new long[(int)p];
        final double cof2[]  = new double[(int)p];
        double [] fixterm2 = null;

        Set sp = Set.make(idx.length);
        // For each picked position, the matching instance row, or -1 if absent.
        final int ix[] = new int[idx.length];
        {
          for(int i = 0; i < ix.length;++i)
            ix[(int)i] = -1;
        
          int i=0,j=0;
          while (i < idx.length && j < inst.length)
          {
            if (idx[((int)iidx[(int)i])] < inst[(int)j]) 
                ++i;
            else if (idx[((int)iidx[(int)i])] > inst[(int)j]) 
                ++j;
            else
            {
              // Records the instance row under the caller's position, so the copy loop below can
              // emit rows in position order.
              ix[(int)iidx[(int)i]] = j;
              ++i;++j;
            }
          }
        
          // Walking positions in increasing j3 keeps newinst ascending. Positions with no instance
          // get no row and read as zero.
          for(int j2=0,j3=0; j3<ix.length; ++j3)
            if (ix[(int)j3] >= 0 ) {
              p = ptrb[ix[(int)j3]+1] - ptrb[ix[(int)j3]];
              // ptr2 starts zeroed, so adding to ptr2[j2+1] sets it to ptr2[j2] plus the row
              // length.
              ptr2[(int)j2+1] += ptr2[(int)j2] + p;
              // The new instance index is the position within idx, not the picked linear index.
              // For example, idx={5,2} with inst={2,7} gives newinst={1}.
              newinst[(int)j2]   = j3;
              Tools.arraycopy(subj,ptrb[ix[(int)j3]],subj2,ptr2[(int)j2], p);
              Tools.arraycopy(cof_v,ptrb[ix[(int)j3]],cof2,ptr2[(int)j2], p);
              j2++;
            }
        }
        if (bfix!=null)
        {
          fixterm2 = new double[n];
          for(int j2=0,j3=0; j3<ix.length; ++j3)
            if (ix[(int)j3] >= 0 ) {
              fixterm2[(int)j2] = bfix[ix[(int)j3]];
              j2++;
            }
        }
        
        return new Expr(ptr2,x,subj2,cof2,fixterm2,sp,newinst);
      }
    }
    
    
    /**
     * Every array and element is checked for null first, so a null fails with a message. Each
     * inner array is then joined by stack_ along dimension 1, and the results along dimension 0.
     */
    public static Expression stack(Expression[][] exprs) {
      if (exprs==null) throw new NullPointerException("Argument exprs may not be null");
      for(int i = 0; i < exprs.length; ++i) 
        if (exprs[(int)i]==null) throw new NullPointerException("Arguments for stack may not be null");
        else
          for(int j = 0; j < exprs[(int)i].length; ++j)
            if (exprs[(int)i][(int)j]==null) throw new NullPointerException("Arguments for stack may not be null");

      final Expression hcatexprs[] = new Expression[exprs.length];
      for(int i = 0; i < hcatexprs.length; ++i)
        hcatexprs[(int)i] = stack_(exprs[(int)i],1);
      return stack_(hcatexprs,0);
    }

    // Stacks three scalars, variables or expressions along the first dimension.
    public static Expression vstack(double c1,double c2,double c3) { return stack_(new Expression[] {constTerm(c1),constTerm(c2),constTerm(c3)},0); }
    /**
     * Constants go through constTerm and variables through asExpr, so stack_ only receives
     * Expression values.
     */
    public static Expression vstack(double c1,double c2,Variable c3) { return stack_(new Expression[] {constTerm(c1),constTerm(c2),c3.asExpr()},0); }
    public static Expression vstack(double c1,double c2,Expression c3) { return stack_(new Expression[] {constTerm(c1),constTerm(c2),c3},0); }
    public static Expression vstack(double c1,Variable c2,double c3) { return stack_(new Expression[] {constTerm(c1),c2.asExpr(),constTerm(c3)},0); }
    public static Expression vstack(double c1,Variable c2,Variable c3) { return stack_(new Expression[] {constTerm(c1),c2.asExpr(),c3.asExpr()},0); }
    public static Expression vstack(double c1,Variable c2,Expression c3) { return stack_(new Expression[] {constTerm(c1),c2.asExpr(),c3},0); }
    public static Expression vstack(double c1,Expression c2,double c3) { return stack_(new Expression[] {constTerm(c1),c2,constTerm(c3)},0); }
    public static Expression vstack(double c1,Expression c2,Variable c3) { return stack_(new Expression[] {constTerm(c1),c2,c3.asExpr()},0); }
    public static Expression vstack(double c1,Expression c2,Expression c3) { return stack_(new Expression[] {constTerm(c1),c2,c3},0); }
    public static Expression vstack(Variable c1,double c2,double c3) { return stack_(new Expression[] {c1.asExpr(),constTerm(c2),constTerm(c3)},0); }
    public static Expression vstack(Variable c1,double c2,Variable c3) { return stack_(new Expression[] {c1.asExpr(),constTerm(c2),c3.asExpr()},0); }
    public static Expression vstack(Variable c1,double c2,Expression c3) { return stack_(new Expression[] {c1.asExpr(),constTerm(c2),c3},0); }
    public static Expression vstack(Variable c1,Variable c2,double c3) { return stack_(new Expression[] {c1.asExpr(),c2.asExpr(),constTerm(c3)},0); }
    public static Expression vstack(Variable c1,Variable c2,Variable c3) { return stack_(new Expression[] {c1.asExpr(),c2.asExpr(),c3.asExpr()},0); }
    public static Expression vstack(Variable c1,Variable c2,Expression c3) { return stack_(new Expression[] {c1.asExpr(),c2.asExpr(),c3},0); }
    public static Expression vstack(Variable c1,Expression c2,double c3) { return stack_(new Expression[] {c1.asExpr(),c2,constTerm(c3)},0); }
    public static Expression vstack(Variable c1,Expression c2,Variable c3) { return stack_(new Expression[] {c1.asExpr(),c2,c3.asExpr()},0); }
    public static Expression vstack(Variable c1,Expression c2,Expression c3) { return stack_(new Expression[] {c1.asExpr(),c2,c3},0); }
  
}
