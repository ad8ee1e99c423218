package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * Affine expression in row-compressed form: element k has the terms subj[ptrb[k]..ptrb[k+1]) with
 * matching coefficients, and bfix holds optional constants. When inst is non-null it lists the
 * linear indices of the stored elements, which the merges and sorts here keep ascending; when it
 * is null, every element is stored.
 */
public final class Expr implements Expression {
  private long[] inst;
  private double[] cof_v;
  private Variable[] x;
  private long[] subj;
  private long[] ptrb;
  private double[] bfix;
  private Set    shape_p;

  public static Expression add(Variable[] vs_p) {
    if (vs_p == null)
      throw new NullPointerException("Argument vs may not be null");

    if (vs_p.length == 0)
      return new Expr(new long[]{0l}, null, new long[0], new double[0], null, Set.make(0), new long[0], 1);

    if (vs_p.length > 0 && vs_p[0] == null)
      throw new NullPointerException("Argument vs may contain null");

    Set shape_p = vs_p[0].shape();
    int  nd_p    = shape_p.nd;
    long  sz_p    = shape_p.size;
    long badOpSz = shape_p.size;

    for (int i = 1; i < vs_p.length; ++i) {
      if (vs_p[i] == null)
          throw new NullPointerException("Argument vs may not contain null");
        if (!shape_p.compare(vs_p[i].shape()))
          throw new DimensionError ("Mismatching operand dimensions");
    }


    long nstart = 0, nend = 0;
    long[] ptrb2;
    {
      nend = nstart + badOpSz * vs_p.length;
      // Each of the size rows holds one term per operand, so the pointers step by the operand
      // count, and the last one, size*count, gives the length of cof2. Example: size 3 and 2
      // operands give {0,2,4,6}.
      ptrb2 = Tools.range (nstart, nend + vs_p.length, vs_p.length);
    }

    long[] subj2;
    {
      int    cnt = 0;
      long nrow = badOpSz, mrow = vs_p.length;
      subj2 = new long[(int)(nrow * mrow)];

      for (long i = 0; i < nrow; ++i)
        for (long j = 0; j < mrow; ++j )
          subj2[cnt++] = i + j*badOpSz;
    }

    double[] cof2;
    {
      int                nstart2 = 0;
      long               nend2   = ptrb2[ptrb2.length-1];
      int n = (int)(nend2-nstart2);
      cof2 = new double[n];
      for (int i = 0; i < cof2.length; ++i)
        cof2[i] = 1.0;
    }

    return new Expr(ptrb2, vs_p, subj2, cof2, null, shape_p, null, 1);
  }

  /**
   * Builds alpha*a + beta*b over the union of both sparsity patterns.
   */
  private static Expression add_(Expression a_p, double alpha_p,
                                 Expression b_p, double beta_p) {
    // A null model on either side is accepted; only two different models are rejected.
    if (a_p.getModel() != null && b_p.getModel() != null &&
        a_p.getModel() != b_p.getModel()) {
      privelix.fusion.Utils.StringBuffer msg = new privelix.fusion.Utils.StringBuffer();
      msg.a("Operands belong to different models: ");
      msg.a("'").a(a_p.getModel().getName().length() > 0 ? a_p.getModel().getName() : "?").a("' and ");
      msg.a("'").a(b_p.getModel().getName().length() > 0 ? b_p.getModel().getName() : "?").a("'");

      throw new ModelError(msg.toString());
    }

    for (int i = 0, nd = a_p.shape().nd >= b_p.shape().nd ? a_p.shape().nd : b_p.shape().nd; i < nd; i++) {
      if (a_p.shape().dim(i) != b_p.shape().dim(i)) {
        throw new DimensionError("Dimensions mismatch");
      }
    }


    FlatExpr a = a_p.eval();
    FlatExpr b = b_p.eval();
    boolean sparse = ( a.inst != null ) && ( b.inst != null );

    Set ash = a.shape;
    long[] asp = a.inst;
    long[] bsp = b.inst;
    // A null pattern stands for all linear indices 0..size-1, which lets dense and sparse operands
    // go through one merge.
    if (asp == null) asp = Tools.range(ash.size);
    if (bsp == null) bsp = Tools.range(ash.size);


    int num = 0;
    int ia = 0; int ib = 0;
    // This walks two ascending index lists. Decrementing the other cursor cancels the loop's
    // increment, so only the smaller side advances, and equal indices advance both. Example:
    // a={0,2} and b={1,2} give the union {0,1,2}, so num is 3.
    for (; ia < asp.length && ib < bsp.length; ia++, ib++, num++) {
      if (asp[ia] < bsp[ib]) { // introduce element
        ib--;
      } else if (asp[ia] > bsp[ib]) { //introduce element
        ia--;
      } else {
        // no new element
      }
    }

    num += (asp.length - ia);
    num += (bsp.length - ib);

    long[] nzshp = new long[num];


    // px places b's variables after a's, so every column taken from b.subj is shifted by the total
    // size of a's variables. Example: if a uses one variable of size 4, poffset is 4 and b's
    // column 1 becomes 5.
    long poffset = 0;
    for (int i = 0; i < a.x.length; i++) { poffset += a.x[i].size(); }

    long[]     pptrb = new long[num + 1];
    // Merged elements keep both term lists side by side without combining equal columns, so the
    // combined nonzero count of both operands is the exact length.
    long[]     psubj = new long[a.subj.length + b.subj.length];
    double[]   pcof  = new double[a.subj.length + b.subj.length];
    Variable[] px    = varstack(a.x, b.x);
    // This is allocated when either side has constants; a side without them contributes the zero
    // the array starts with.
    double[]   pcst  = ( a.bfix == null && b.bfix == null )
        ? null : new double[num];


    long[] aptrb = a.ptrb;
    long[] asubj = a.subj;
    double[]   acof  = a.cof;
    double[]   acst  = a.bfix;
    long[] bptrb = b.ptrb;
    long[] bsubj = b.subj;
    double[]   bcof  = b.cof;
    double[]   bcst  = b.bfix;

    ia = 0; ib = 0; num = 0;
    long ptrb = 0;
    for (; ia < asp.length && ib < bsp.length; ia++, ib++, num++) {
      if (asp[ia] < bsp[ib]) { // Introduce elem from A
        long seglen = aptrb[ia+1] - aptrb[ia];

        Tools.arraycopy(asubj,aptrb[ia],psubj, ptrb, seglen);

        for (long i = 0, segend = seglen; i < segend; ++i)  pcof[(int)(ptrb + i)] = alpha_p * acof[(int)(aptrb[ia] + i)];

        ptrb += seglen;
        nzshp[num] = asp[ia];
        pptrb[num+1] = pptrb[num] + seglen;
        ib--;
      } else if (asp[ia] > bsp[ib]) { // Introduce element from B
        long seglen = bptrb[ib+1] - bptrb[ib];

        for (long i = 0, segend = seglen; i < segend; ++i)
          psubj[(int)(ptrb+i)] = bsubj[(int)(bptrb[ib] + i)] + poffset;

        for (long i = 0, segend = seglen; i < segend; ++i)
          pcof[(int)(ptrb+i)] = beta_p * bcof[(int)(bptrb[ib] + i)];

        ptrb += seglen;
        nzshp[num] = bsp[ib];
        pptrb[num+1] = pptrb[num] + seglen;
        ia--;
      } else { // Merge entries
        long  seglen1 = aptrb[ia+1] - aptrb[ia];

        // Copy stuff.
        Tools.arraycopy(asubj,aptrb[ia],psubj,ptrb,seglen1);

        for (long i = 0, segend = seglen1; i < segend; ++i)
          pcof[(int)(ptrb+i)] = alpha_p * acof[(int)(aptrb[ia] + i)];


        ptrb += seglen1;

        {
          long seglen2 = bptrb[ib+1] - bptrb[ib];

          for (long i = 0, segend = seglen2; i < segend; ++i)
            psubj[(int)(ptrb + i)] = poffset + bsubj[(int)(bptrb[ib] + i)];

          for (long i = 0, segend = seglen2; i < segend; ++i)
            pcof[(int)(ptrb + i)] = beta_p * bcof[(int)(bptrb[ib] + i)];

          ptrb += seglen2;
          pptrb[num+1] = pptrb[num] + seglen1 + seglen2;
        }
        nzshp[num] = asp[ia];

      }
    }

    while (ia < asp.length) { // Remaining entries from A
      long seglen = aptrb[ia+1] - aptrb[ia];

      Tools.arraycopy(asubj,aptrb[ia],psubj,ptrb,seglen);
      for (long i = 0, segend = seglen; i < segend; ++i)
        pcof[(int)(ptrb+i)] = alpha_p * acof[(int)(aptrb[ia] + i)];


      ptrb += seglen;
      nzshp[num] = asp[ia];
      pptrb[num+1] = pptrb[num] + seglen;
      num++; ia++;
    }

    while (ib < bsp.length) { // Remaining entries from B
      long seglen = bptrb[ib+1] - bptrb[ib];

      for (long i = 0, segend = seglen; i < segend; ++i)
        psubj[(int)(ptrb + i)] = poffset + bsubj[(int)(bptrb[ib] + i)];

      for (long i = 0, segend = seglen; i < segend; ++i)
        pcof[(int)(ptrb + i)] = beta_p * bcof[(int)(bptrb[ib] + i)];

      ptrb += seglen;
      nzshp[num] = bsp[ib];
      pptrb[num+1] = pptrb[num] + seglen;
      num++; ib++;
    }

    // This repeats the same merge walk so that num lands on the same output positions as the terms
    // written above.
    if (acst != null || bcst != null) {
      // merge constant terms
      ia = 0; ib = 0; num = 0;
      for (; ia < asp.length && ib < bsp.length; ia++, ib++, num++) {
        if (asp[ia] < bsp[ib]) { // maybe introduce elem
          if (acst != null) pcst[num] = alpha_p * acst[ia];
          ib--;
        } else if (asp[ia] > bsp[ib]) { //maybe introduce elem
          if (bcst != null) pcst[num] = beta_p * bcst[ib];
          ia--;
        } else {
          if (acst != null) pcst[num] = alpha_p * acst[ia];
          if (bcst != null) pcst[num] += beta_p * bcst[ib];
        }
      }

      while (ia < asp.length) {
        if (acst != null) pcst[num] = alpha_p * acst[ia];
        ia++; num++;
      }

      while (ib < bsp.length) {
        if (bcst != null) pcst[num] = beta_p * bcst[ib];
        ib++; num++;
      }
    }

    // The union holds distinct indices below ash.size, so a length equal to the size means every
    // element is present and the result is stored without a pattern.
    return new Expr(pptrb,px,psubj,pcof,pcst,ash,nzshp.length == ash.size ? null : nzshp);
  }
  /**
   * Return the expression that is the transposed version of this
   * expression.
   *
   *@return New expression with transposed layout.
   *@throw DimensionError Operation is not defined for the shape the expression.
   */
  public Expression transpose() {
    {
      Expr _this = this;

      // Only 1-D and 2-D expressions can be transposed.
      if ( (_this.shape().nd > 2) )
        throw new DimensionError("Wrong dimensions for transpose");
    }
    {
      Expr _this = this;

      // A 1-D expression of length n becomes a 1-by-n row.
      if ( (_this.shape().nd == 1) )
        return Expr.reshape(_this, Set.make(1, _this.shape().dim(0)));
    }
    {
      Expr _this = this;

      if ( (_this.shape().dim(0) == 1) )
        return Expr.reshape(_this, Set.make(1, _this.shape().dim(1)));
    }
    {
      Expr _this = this;

      if ( (_this.shape().dim(1) == 1) )
        return Expr.reshape(_this, Set.make(_this.shape().dim(0)));
    }
    {
      Expr _this = this;


      FlatExpr            e    = _this.eval();
      long[]              permx    = e.inst;
      double[]            xcof = e.bfix;
      long[]              ptrb_p = e.ptrb;
      long[]              subj_p = e.subj;
      double[]            cof_p  = e.cof;

      if (e.inst != null) {
        int n = (int) (e.shape.dim(0));
        int m = (int) (e.shape.dim(1));
        int enzs = e.inst.length;
        int nz = e.subj.length;

        double[] newxcof =  (e.bfix == null) ? null : new double[enzs];

        long[] newperm = new long[enzs];
        long[] newptrb = new long[enzs+1];
        long[] newsubj = new long[nz];
        double[] newcof   = new double[nz];
        Set shape_p   = Set.make(m,n);

        long[] subi = new long[enzs];
        long[] subj = new long[enzs];
        // A row-major n-by-m element has linear index row*m+col. Example with m=3: index 4 is row
        // 1, column 1, which becomes 1*n+1 in the transposed shape.
        for (int i = 0; i < enzs; ++i) {
          subi[i] = permx[i] / m;
          subj[i] = permx[i] % m;
        }

        // stable counting sort of the entries by column
        long[] idxs = new long[enzs];
        // A stable sort by column keeps rows ascending within each column, so the new indices
        // col*n+row come out ascending.
        long[] colptr = new long[m + 1];
        for (int i = 0; i < enzs; ++i)
          colptr[(int)(subj[i] + 1)] += 1;
        for (int i = 0; i < m; ++i)
          colptr[i + 1] += colptr[i];
        // After the prefix sums, colptr[c] is the next free slot for column c, and each placement
        // moves it on by one.
        for (int i = 0; i < enzs; ++i) {
          idxs[(int)colptr[(int)subj[i]]] = i;
          colptr[(int)subj[i]] += 1;
        }
 
        if (e.bfix!=null)
            for (long i=0; i<enzs; ++i)
                newxcof[(int)i] = xcof[(int)idxs[(int)i]];

        for (long i=0; i<enzs; ++i)
            newperm[(int)i] = (subj[(int)idxs[(int)i]] * n) + subi[(int)idxs[(int)i]]; 

 
        // The new row pointers follow the permuted order, and each segment length is taken from
        // the source element.
        for (long i=0; i<enzs; ++i) 
                newptrb[(int)(i+1)] = newptrb[(int)i] + (ptrb_p[(int)(idxs[(int)i] + 1)] - ptrb_p[(int)idxs[(int)i]]);

        for (long i=0; i<enzs; ++i)
            {
                Tools.arraycopy (subj_p, ptrb_p[(int)idxs[(int)i]], newsubj, newptrb[(int)i], newptrb[(int)i+1]-newptrb[(int)i]);
                Tools.arraycopy (cof_p,  ptrb_p[(int)idxs[(int)i]], newcof,  newptrb[(int)i], newptrb[(int)i+1]-newptrb[(int)i]);
            }

        return new Expr (newptrb, e.x, newsubj, newcof, newxcof, shape_p, newperm, 1);
      }
      else {      
        // Dense
        int n0 = (int) (e.shape.dim(0));
        int n1 = (int) (e.shape.dim(1));
        long[]      newptrb = new long[e.ptrb.length];
        long[]      newsubj = new long[e.subj.length];
        double[]        newcof  = new double[e.cof.length];
        double[]        newxcof =  (e.bfix == null) ? null : new double[(int) (n0 * n1)];
        Set shape_p   = Set.make(n1,n0);
        
        // With j inner, out_idx = i*n0+j rises by one each step, so newptrb[out_idx] is always set
        // before it is read.
        for (int i = 0; i < n1; ++i)
            for (int j = 0; j < n0; ++j)
                {
                    // The source is row j, column i of the n0-by-n1 layout, and the target is row
                    // i, column j of n1-by-n0.
                    int in_idx  = j*n1 + i, out_idx = i*n0 + j;
                    newptrb[out_idx+1] = newptrb[out_idx] + (ptrb_p[in_idx+1] - ptrb_p[in_idx]);

                    Tools.arraycopy (subj_p, ptrb_p[in_idx], newsubj, newptrb[out_idx], ptrb_p[in_idx+1]-ptrb_p[in_idx]);
                    Tools.arraycopy (cof_p,  ptrb_p[in_idx], newcof,  newptrb[out_idx], ptrb_p[in_idx+1]-ptrb_p[in_idx]);
                }


        if (e.bfix!=null) 
            for (int i = 0; i < n1; ++i)
                for (int j = 0; j < n0; ++j)
                    newxcof[i*n0+j] = e.bfix[j*n1+i];

        return new Expr(newptrb,e.x,newsubj,newcof,newxcof,shape_p,null,1);
      }
    }
  }
  public Expression slice(final int[] begin_v_p, final int[] end_v_p) {
    if (begin_v_p.length != end_v_p.length)
      throw new LengthError("Length firsta and lasta do not match");
    if (begin_v_p.length != shape_p.nd)
      throw new LengthError("Length firsta and lasta do not match shape");

    // Each dimension needs 0 <= begin <= end <= dim. Begin equal to end is allowed and gives an
    // empty slice.
    for (int d = 0; d < begin_v_p.length; ++d)
      if ( begin_v_p[d] < 0 || 
           begin_v_p[d] > end_v_p[d] ||
           end_v_p[d] > shape_p.dim(d) )
        throw new IndexError("Index is invalid or out of bounds");

    int[] shape_v_p = new int[begin_v_p.length];
    NDSet shape     = null;

    for (int d = 0; d < begin_v_p.length; ++d)
      shape_v_p[d] = end_v_p[d] - begin_v_p[d];

    shape = new NDSet(shape_v_p);

    if (inst == null) {
      long num = 1;

      for (int d = 0; d < begin_v_p.length; ++d) {
        num *= (end_v_p[d] - begin_v_p[d]);
      } // for

      // 1. compute nnz
      long srborg  = shape_p.linearidx(begin_v_p);
      // This visits the box's elements by their linear indices in the parent's row-major layout,
      // starting from the index of begin.
      IndexCounter iter = new IndexCounter(srborg,shape_v_p,shape_p);
      long nnz = 0;

      // The first pass only counts terms so the target arrays get their exact size, and the second
      // pass repeats the same walk after reset.
      for (long i = 0, iend = num; i < iend; ++i, iter.inc()) {
        long ito = iter.get();
        nnz += ptrb[(int)(ito+1)] - ptrb[(int)ito];
      } // for

      // 2. fill 
      long [] ptr = new long[(int)(num+1)];
      long [] subjnew = new long[(int)nnz];
      double[]   cofnew = new double[(int)nnz];
      double[]   xcofnew = null;

      iter.reset();

      for (int i = 0; i < num; ++i, iter.inc()) {
        int ito = (int)iter.get();
        Tools.arraycopy(subj,ptrb[(int)ito],subjnew,ptr[(int)(i)],ptrb[(int)(ito+1)]-ptrb[(int)ito]);
        Tools.arraycopy(cof_v,ptrb[(int)ito],cofnew, ptr[(int)(i)],ptrb[(int)(ito+1)]-ptrb[(int)ito]);
        ptr[(int)(i+1)] = ptr[(int)i] + ptrb[(int)(ito+1)] - ptrb[(int)ito];
      }

      if (bfix != null) {
        iter.reset();
        xcofnew = new double[(int)num];
        for (int i = 0, iend = xcofnew.length; i < iend; ++i, iter.inc())
          xcofnew[i] = bfix[(int)iter.get()];
      }

      Expr result = new Expr(ptr,x,subjnew,cofnew,xcofnew,shape,null);

      return result;

    } else {
      long dstnnz = 0;
      long nnz = 0;

      // All three passes over inst use the same inclusion test, so the counts from this pass match
      // the copies made later.
      for (int i = 0; i < inst.length; ++i) {
        int[] key = shape_p.idxtokey(inst[i]);
        boolean incl = true;

        for (int d = 0; d < shape_p.nd; ++d)
          incl = incl && begin_v_p[d] <= key[d] && key[d] < end_v_p[d];

        if (incl) {
          ++dstnnz;
          nnz += ptrb[i+1] - ptrb[i];
        }
      }

      long [] ptr              = new long[(int)(dstnnz+1)];
      long [] subjnew          = new long[(int)nnz];
      double[]   cofnew            = new double[(int)nnz];
      long [] permnew          = new long[(int)dstnnz];

      double[]   xcofnew = null;
   
      // pick subj
      {
        long j = 0;

        for (int i = 0; i < inst.length; ++i) {
          int[] key = shape_p.idxtokey(inst[i]);
          boolean incl = true;

          for (int d = 0; d < shape_p.nd; ++d)
            incl = incl && begin_v_p[d] <= key[d] && key[d] < end_v_p[d];

          if (incl) {
            Tools.arraycopy(subj,ptrb[i],subjnew,ptr[(int)j],ptrb[i+1]-ptrb[i]);
            Tools.arraycopy(cof_v,ptrb[i],cofnew, ptr[(int)j],ptrb[i+1]-ptrb[i]);
            ptr[(int)(j+1)] = ptr[(int)j] + ptrb[i+1]-ptrb[i];

            // position of the element relative to the start of the slice
            int[] relkey = new int[key.length];
            for (int d = 0; d < key.length; ++d)
              relkey[d] = key[d] - begin_v_p[d];

            // Row-major order restricted to a box is monotone, so the relative indices stay
            // ascending like the parent pattern.
            permnew[(int)j++] = shape.linearidx(relkey);
          }
        }
      }

      if (bfix != null) {
        xcofnew = new double[(int)dstnnz];
        int j = 0;
        for (int i = 0; i < inst.length; ++i) {
          int[] key = shape_p.idxtokey(inst[i]);
          boolean incl = true;

          for (int d = 0; d < shape_p.nd; ++d)
            incl = incl && begin_v_p[d] <= key[d] && key[d] < end_v_p[d];

          if (incl)
            xcofnew[j++] = bfix[i];
        }
      }

      Expr result = new Expr(ptr,x,subjnew,cofnew,xcofnew,shape,permnew);

      return result;
    }
  }

  public Expression index (final int[] i_p) {
    // Each index becomes a box of extent 1, so the result keeps every dimension instead of
    // dropping it.
    int[] j_p = new int[i_p.length];
    for (int i = 0, iend = i_p.length; i < iend; ++i) j_p[i] = i_p[i]+1;
    return slice(i_p,j_p);
  }

    // index where lasta=firsta+1
    public Expression index (int i_p) {
        return slice (new int[]{i_p},new int[]{i_p+1});
    }

    // one-dimensional slice
    public Expression slice (int first_p, int last_p) {
        return slice (new int[]{first_p},new int[]{last_p});
    }

  public static Expression mulElm(Matrix a_p, Expression b_p) {
    return mulElm_(a_p, b_p);
  }

  public static Expression mulElm(Matrix a_p, Variable b_p) {
    return mulElm_(a_p, b_p);
  }

  public static Expression mulElm(NDSparseArray a_p, Variable b_p) {
    return mulElm_(a_p, b_p);
  }

  public static Expression mulElm(NDSparseArray a_p, Expression b_p) {
    return mulElm_(a_p, b_p);
  }

}
