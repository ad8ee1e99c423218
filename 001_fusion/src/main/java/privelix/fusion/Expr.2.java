package privelix.fusion;

import privelix.fusion.Utils.Tools;

/** 
<p>
  At an abstract level, an Expression is a linear transformation that maps a
  list of variables 
  <code>v1, ..., vn</code> into a vector of values as illustrated below:
  <code>
  T(v1, ..., vn) = Ax + b,  x = (v1_1,...,v1_k1,...vn_1,...,vn_kn)
  </code>
  
  In <msfuname/> this is represented by a collection of variables 
  <code>v1, ..., vn</code>, an m-by-n sparse matrix <code>A</code> and an m-length
  constant vector <code>b</code>. The shape of the Expression does not have any
  impact on the data, but provides extra information about the shape of the
  resulting value.
</p>
<p>
  The Expression is used extensively when building constraints and objectives. 
</p>
*/
public final class Expr implements Expression {
  private long[]      inst; /* Subscripts if sparse                      */
  private Variable[]  x;    /* Variables                                 */
  
  private long[]      subj; /* Variable subscripts of the nonzeros.      */
  private long[]      ptrb; /* Pointers for each row.                    */
  private double[]    bfix; /* Constant term(s).                         */
  
  private static Expression sum_var(Variable var, int dim0, int dim1) {

    // The summed range [dim0, dim1) must be non-empty and lie within the variable's dimensions.
    if (dim0 < 0 || dim1 <= dim0 || dim1 > var.shape().nd) {
      throw new privelix.fusion.DimensionError("The sum-dimension is invalid or out of bounds");
    }

    // An empty variable contributes no terms, so only the result shape has to be worked out.
    if ( 0 == var.shape().size ) {
      // Special case: empty variable.
      int xd = var.shape().nd-(dim1-dim0);
      // Summing all dimensions still leaves one dimension in the result shape.
      if (xd < 1) xd = 1;
      int[] xdims = new int[xd];
      long d0 = 1 , d = 1, d1 = 1;
      for (int i = 0 ; i < dim0; ++i) {
        d0 = d0*var.shape().dim(i);
        xdims[i] = var.shape().dim(i);
      }
      for (int i = dim0 ; i < dim1 ; ++i)
        d = d*var.shape().dim(i);
      for (int i = dim1 ; i < var.shape().nd ; ++i) {
        d1 = d1*var.shape().dim(i);
        xdims[i-dim1+dim0] = var.shape().dim(i);
      }
     
      // When every dimension is summed, the result is a length-1 vector, the sum over no elements.
      if ( dim0 == 0 && dim1 == var.shape().nd && d==0 )
        xdims[0] = 1;
      
      // If neither the leading nor the trailing kept block is empty, the result has one row
      // pointer pair and no constant. Otherwise it has no rows and an empty constant array.
      if ( d0 != 0 && d1 != 0 )
        return new Expr( new long[]{0, 0}, 
                         new Variable[]{ }, 
                         new long[]{ }, 
                         new double[]{  }, null,
                         Set.make(xdims), null);
      else
        return new Expr( new long[]{0}, 
                         new Variable[]{ }, 
                         new long[]{ }, 
                         new double[]{  }, 
                         new double[]{  }, 
                         Set.make(xdims), null);
    } else {
      // Variable has at least one element.
      int dm = var.shape().nd-(dim1-dim0);
      Set xdims;

      if ( 0 == dm ) 
        xdims = new IntSet(1); 
      else {
        int[] dxdims = new int[dm]; 
        int n = 0;
        for (int i = 0 ; i < dim0 ;++i) {
            dxdims[n] = var.shape().dim(i); ++n; 
        }
        for (int i = dim1 ; i < var.shape().nd ; ++i) 
        { 
            dxdims[n] = var.shape().dim(i);  ++n; 
        }
        if (dxdims.length > 1) 
            xdims = new NDSet(dxdims); 
        else 
            xdims = new IntSet(dxdims[0]);
      }

      long subjstride = 1;
      for (int i = dim0; i < dim1; ++i) subjstride = subjstride*var.shape().dim(i);
      // Each output row holds exactly subjstride terms, one per element of the summed block. For
      // shape 2x3x4 summed over dim 1 this gives 0,3,6,...,24, which is 8 rows of 3 terms.
      long[] ptrb = (subjstride > 0) 
                     ? Tools.range(0L, var.shape().size+1, subjstride)
                     : new long[] { 0 };
      long[] subj = null;
      // Every term of a plain sum has coefficient 1.
      double[] cof = Tools.ones((int)var.shape().size);

      long s1 = 1;
      long s0 = 1;
      long s2 = 1;
      for (int i = 0 ; i<dim0 ; ++i)              s0*=var.shape().dim(i);
      for (int i = dim0 ; i<dim1 ; ++i)           s1*=var.shape().dim(i);
      for (int i = dim1 ; i<var.shape().nd ; ++i) s2*=var.shape().dim(i);
      
      long sz2 = ( 0 < s2 ? s2 : 0 );
      long sz1 = ( 0 < s1 ? s1 : 0 );
      long sz0 = ( 0 < s0 ? s0 : 0 );

      subj = new long[ (int)(sz0*sz1*sz2) ];

      // Summed dimensions run innermost so each row's terms are contiguous.
      int idx=0;
      long i0 = 0;
      // Kept indices run outer and in row-major order, so output rows follow the row-major order
      // of the result shape and line up with ptrb.
      for (int i0_ = 0 ; i0_ < sz0 ; ++i0_ ) {
        long i2 = 0;
        for (int i2_ = 0 ; i2_ < sz2 ; ++i2_ ) {
          long i1 = 0;
          for (int i1_ = 0 ; i1_ < sz1 ; ++i1_ ) {
            // Offset of element (i0,i1,i2) in row-major order, where s1 and s2 are the sizes of
            // the summed and trailing blocks. For shape 2x3x4 summed over dim 1, the row (i0=1,
            // i2=2) collects 12+0+2, 12+4+2, 12+8+2 = 14, 18, 22.
            long vi = i0*s1*s2 + i1*s2 + i2;
            subj[idx++] = vi; 
            i1 += 1;
          }
          i2 += 1;
        }
        i0 +=1;
      }

      return new Expr(ptrb,
                      new Variable[]{var},
                      subj,
                      cof,
                      null, 
                      xdims,
                      null);
    }
  }

  /** 
  Construct a summation expression, summing an expression over a range of dimensions. 

  @param expr Expression to sum
  @param dim0 First dimension of the summation range
  @param dim1 End of the summation range (exclusive)
  @return An expression
  */
  public static Expression sum(Expression expr, int dim0, int dim1) { 
    return sum_expr(expr,dim0,dim1);
  }

  /** 
  Construct a summation expression, summing an expression along one dimension. 

  @param expr Expression to sum
  @param dim Summation dimension.
  @return An expression
  */
  public static Expression sum(Expression expr, int dim) { 
    // dim must name an existing dimension of the expression.
    if (dim < 0 || expr.shape().nd <= dim )
      throw new privelix.fusion.DimensionError("The sum-dimension is invalid or out of bounds");
    return sum_expr(expr,dim,dim+1); 
  }




  /** 
  Construct a summation expression, summing a variable over a range of dimensions. 

  @param var A variable
  @param dim0 First dimension of the summation range
  @param dim1 End of the summation range (exclusive)
  @return An expression 
  */
  public static Expression sum(Variable var, int dim0, int dim1) { 
    return sum_var(var,dim0,dim1);
  }

  /** 
  Construct a summation expression, summing a variable along one dimension. 

  @param var A variable
  @param dim The dimension
  @return An expression representing the sum
  */
  public static Expression sum(Variable var, int dim) { 
    // The range for dim is checked in sum_var.
    if(var == null) 
      throw new NullPointerException("Arguments for sum may not be null");
    return sum_var(var, dim, dim+1); 
  }

  /** 
  Construct a summation expression, adding all elements of variable. The sum has scalar shape.

  @param var A variable
  @return An expression representing the sum of the variable
  */

  public static Expression sum(Variable var) { 
    if(var == null) 
      throw new NullPointerException("Arguments for sum may not be null");
    // Summing every dimension gives a single value.
    return sum_var(var, 0, var.shape().nd);
  }
  
  /** 
  Construct a summation expression, adding all elements of an expression. The sum
  has scalar shape.

  @param expr Expression to sum
  @return An expression representing the sum
  */

  public static Expression sum(Expression expr) {
    if ( expr == null) 
      throw new NullPointerException("Arguments for neg may not be null");

    FlatExpr       aexpr  = expr.eval();
    
    // A single row spanning all nonzeros of the flattened expression.
    long[]         inst   = new long[] {0,aexpr.cof.length};
    long[]        xsp    = Tools.arraycopy(aexpr.subj);
    double[]       cof    = Tools.arraycopy(aexpr.cof);

    double[]       bfix   = null;
    // A null constant means there is no constant term, and it stays null rather than becoming 0.
    if (aexpr.bfix != null) {
      double s = 0.0;
      for (int i = 0 ; i < aexpr.bfix.length;++i )
        s+=aexpr.bfix[i];
      bfix = new double[]{s};
    }

    return new Expr(inst, aexpr.x, xsp, cof, bfix, null, null, 1);
  }
        
  /** 
  Construct a negation expression for a variable, that is with each element 
  negated. 

  @param var A variable
  @return An expression representing the negated variable
  */
  public static Expression neg(Variable var) {

    if ( var == null ) 
      throw new NullPointerException("Arguments for neg may not be null");

    // Row i has the single term element i with coefficient -1. For size 3 this gives ptrb 0,1,2,3
    // and subj 0,1,2.
    long[]   xp  = Tools.range(var.shape().size+1);
    long[]   xsp = Tools.range(var.shape().size);
    double[] cof = new double[(int)var.shape().size];
    int idx = 0;
    for (long i =0 ; i < var.shape().size;++i) cof[idx++] = -1.0;

    return new Expr(xp,
                    new Variable[] { var },
                    xsp,
                    cof,
                    null,
                    var.shape(),
                    null,1);
  }     
        
        
   /** 
   Construct a negation expression for an expression, that is with each element
   negated. 

   @param expr An expression
   @return An expression representing the negated expression
   */     
  public static Expression neg(Expression expr) {

    if (expr == null) { 
      throw new NullPointerException("Arguments for neg may not be null");
    }

    FlatExpr aexpr  = expr.eval(); 
    double[] cof    = new double[aexpr.cof.length];

    int idx=0;
    for (int i = 0 ; i < aexpr.cof.length ; ++i ) cof[idx++] = -aexpr.cof[i];

    double[] bfix;

    if (aexpr.bfix == null)
       bfix = null;
    else {
      bfix   = new double[aexpr.bfix.length];
      idx = 0;
      for( int i = 0 ; i < aexpr.bfix.length; ++i ) bfix[idx++] = -aexpr.bfix[i];
    }

    // Row pointers, subscripts and instances are passed on as they are. Only coefficients and
    // constants are new arrays.
    return new Expr(aexpr.ptrb,
                    aexpr.x,
                    aexpr.subj, 
                    cof, 
                    bfix, 
                    aexpr.shape,
                    aexpr.inst,1);
  }
  
  private static void sparseMatrixVector(long[] ptrm, int[] subm, double[] valm,
                                          double[] x, double[] res, int m) {
     // Cleared first because the loop below accumulates into res with +=.
     for (int i = 0 ; i < m ; ++i) res[i] = 0.0;
     for (int i = 0 ; i < m ; ++i) {
       for (long idx = ptrm[i] ; idx < ptrm[i+1] ; ++idx) {
         int j = subm[(int)idx];
         res[i] += x[j]*valm[j];
       }
     }
  }
  
    private static Expression mul__(Matrix M, Expression ex) {
        // The operand must be a vector or a matrix.
        if (ex.shape().nd > 2) {
            throw new privelix.fusion.DimensionError("Expression operand must have 1 or 2 dimensions");
        }

        // The operand's first dimension must equal the number of columns of M.
        if (ex.shape().dim(0) != M.dimj) {
            throw new privelix.fusion.DimensionError("Dimensions of operands do not match");
        }

        FlatExpr aexpr = ex.eval();

        // A one-dimensional operand is handled as a single column.
        int dim0 = aexpr.shape.dim(0), dim1 = 1;

        Set shape = null;
        if (aexpr.shape.nd == 2) {
            dim1 = aexpr.shape.dim(1);
            shape = new NDSet(M.dimi, dim1);
        }
        else {
            shape = new IntSet(M.dimi);
        }

        Expression expr_out;

        if (M instanceof DenseMatrix) {
            DenseMatrix MD = (DenseMatrix)M;

            if (aexpr.inst == null) {

                long[] ptrb = new long[MD.dimi * dim1 + 1];
                // This is an upper bound, since every operand nonzero is copied once for each row
                // of M.
                long[] subj = new long[(int)(aexpr.nnz * MD.dimi)];
                double[] cof = new double[(int)(aexpr.nnz * MD.dimi)];
                double[] bfix = (aexpr.bfix == null ? null : new double[MD.dimi * dim1]);

                int idx = 1;
                for (int j = 0; j < MD.dimi && j < MD.dimi; ++j)
                    for (int k = 0; k < dim1 && k < dim1; ++k) {
                        long poff = ptrb[idx - 1];
                        for (int i = 0; i < dim0 && i < dim0; ++i) {
                            // This is row (i,k) of the operand in row-major order. Output row
                            // (j,k) sums these rows weighted by M[j,i]. For a 2x3 M and a 3x2
                            // operand, output row (1,0) combines operand rows 0, 2 and 4.
                            int pid = i * dim1 + k;

                            long pnnz = aexpr.ptrb[pid + 1] - aexpr.ptrb[pid];
                            // Dense data is row-major with dimj columns.
                            double coef = MD.data[j * MD.dimj + i];

                            for (int t = 0; t < pnnz && t < pnnz; ++t) {
                                cof[(int)(poff + t)] = coef * aexpr.cof[(int)(aexpr.ptrb[pid] + t)];
                                subj[(int)(poff + t)] = aexpr.subj[(int)(aexpr.ptrb[pid] + t)];
                            }
                            poff += pnnz;
                            if (aexpr.bfix != null) {
                                // Constants are combined with the same weights as the variable
                                // terms.
                                bfix[idx - 1] = bfix[idx - 1] + coef * aexpr.bfix[pid];
                            }
                        }

                        ptrb[idx] = poff;
                        ++idx;
                    }
                if (aexpr.bfix != null) {
                    expr_out = new Expr(ptrb, aexpr.x, subj, cof, bfix, shape, null);
                }
                else {
                    expr_out = new Expr(ptrb, aexpr.x, subj, cof, null, shape, null);
                }

            }
            else {
                int[] inst_j = new int[aexpr.inst.length];
                int[] inst_i = new int[aexpr.inst.length];

                long[] ord = Tools.range((long)aexpr.inst.length);
                for (int k = 0; k < aexpr.inst.length && k < aexpr.inst.length; ++k) {
                    inst_i[k] = (int)(aexpr.inst[k] / dim1);
                    inst_j[k] = (int)(aexpr.inst[k] - inst_i[k]);
                }

                Tools.argsort(ord, inst_j, inst_i, 0, aexpr.inst.length);

                // Outputsize.
                int numprow = 0;
                // With no instances there are no output rows.
                if (inst_j.length > 0) {
                    ++numprow;
                    for (int k = 1; k < aexpr.inst.length && k < aexpr.inst.length; ++k)
                        if (inst_j[(int)ord[k]] > inst_j[(int)ord[k - 1]]) {
                            ++numprow;
                        }
                };

                long[] ptrb = new long[numprow * MD.dimi + 1];
                long[] subj = new long[(int)(aexpr.nnz * MD.dimi)];
                double[] cof = new double[(int)(aexpr.nnz * MD.dimi)];
                double[] bfix = (aexpr.bfix == null ? null : new double[numprow * MD.dimi]);

                // When every column index occurs, the result is stored without an instance list.
                long[] inst = (numprow >= dim1 ? null : new long[numprow * MD.dimi]);

                int k0 = 0;

                for (int i = 0; i < MD.dimi && i < MD.dimi; ++i) {

                    long pid3 = i * MD.dimj;
                    int k;

                    for (k = 0; k < aexpr.inst.length && k < aexpr.inst.length; ++k) {
                        if (k == 0 || inst_j[(int)ord[k]] > inst_j[(int)ord[k - 1]]) {
                            ++k0;
                            ptrb[k0] = ptrb[k0 - 1];
                            if (inst != null) {
                                inst[k0 - 1] = (long)i * dim1 + inst_j[(int)ord[k]];
                            }
                        }

                        long pid2 = aexpr.ptrb[(int)ord[k]];
                        long pid1 = aexpr.ptrb[(int)ord[k]+1] ;
                        long rownnz = pid1 - pid2;

                        // Weight taken from row i of M at the operand's row index.
                        double coef = MD.data[(int)(pid3 + inst_i[(int)ord[k]])];
                        for (int t = 0; t < rownnz && t < rownnz; ++t) {
                            cof[(int)(ptrb[k0] + t)] = aexpr.cof[(int)(pid2 + t)] * coef;
                            subj[(int)(ptrb[k0] + t)] = aexpr.subj[(int)(pid2 + t)];
                        }

                        if (bfix != null) {
                            bfix[k0 - 1] = bfix[k0 - 1] + aexpr.bfix[(int)ord[k]] * coef;
                        }
                        if (inst != null) {
                            inst[k0 - 1] = inst_j[(int)ord[k]];
                        }
                        ptrb[k0] += rownnz;
                    }
                }
                expr_out = new Expr(ptrb, aexpr.x, subj, cof, bfix, shape, inst);
            }
        }
        else {
            Matrix MS = (Matrix)M;

            long rnnz = MS.numNonzeros();

            int[] inst_i = new int[(int)rnnz];
            int[] inst_j = new int[(int)rnnz];

            double[] sptb = new double[(int)rnnz];

            MS.getDataAsTriplets(inst_i, inst_j, sptb);

            if (aexpr.inst == null) {
                // Find the number of non-zero rows:
                long numprow = 1;
                // Counting increases in the row index assumes the triplets come grouped by row in
                // nondecreasing order. The fill loop below relies on the same grouping.
                for (long k = 1; k < rnnz; ++k) if (inst_i[(int)k] > inst_i[(int)(k - 1)]) {
                    ++numprow;
                }

                // Get space:
                long[] ptrb = new long[(int)(dim1 * numprow + 1)];

                // Get number of nnz for outputs:
                int olik = inst_i[0];

                long full_rownnz = 0;

                long termcount = 0;
                for (int k = 0; k < rnnz; ++k) {
                    if (olik < inst_i[k])
                    {
                        termcount += dim1;
                        olik = inst_i[k];
                    }

                    for (int l = 0; l < dim1; ++l) {
                        long subnnz = aexpr.ptrb[inst_j[k] * dim1 + l + 1] - aexpr.ptrb[inst_j[k] * dim1 + l];
                        full_rownnz += subnnz;
                        // Counts are stored one slot ahead, at l+1, so the prefix sum below yields
                        // start offsets.
                        ptrb[(int)(l + 1 + termcount)] += subnnz;
                    }
                }

                long[] subj = new long[(int)full_rownnz];
                double[] cof = new double[(int)full_rownnz];
                double[] bfix = (aexpr.bfix == null ? null : new double[(int)(dim1 * numprow)]);

                // When every row of M has a nonzero, the result is stored without an instance
                // list.
                long[] inst = (numprow >= MS.dimi ? null : new long[(int)(dim1 * numprow)]);

                // Prefix sum ... 
                for (int k = 0; k < (dim1 * numprow) && k < (dim1 * numprow); ++k) {
                    // This turns per-row counts into start offsets. The fill loop then uses those
                    // offsets as write cursors and advances them.
                    ptrb[k + 1] += ptrb[k];
                }

                int termid = 0;

                olik = inst_i[0];
                for (int k = 0; k < rnnz && k < rnnz; ++k) {
                    double coef = sptb[k];

                    if (olik < inst_i[k])
                    {
                        ++termid;
                        olik = inst_i[k];
                    }

                    for (int t = 0; t < dim1 && t < dim1; ++t) {
                        int pid = (int)(inst_j[k] * dim1 + t);

                        long rownnz = aexpr.ptrb[pid + 1] - aexpr.ptrb[pid];

                        for (int i = 0; i < rownnz && i < rownnz; ++i) {
                            cof[(int)(ptrb[termid * dim1 + t] + i)] = coef * aexpr.cof[(int)(aexpr.ptrb[pid] + i)];
                            subj[(int)(ptrb[termid * dim1 + t] + i)] = aexpr.subj[(int)(aexpr.ptrb[pid] + i)];
                        }

                        if (bfix != null) {
                            bfix[termid * dim1 + t] += coef * aexpr.bfix[pid];
                        }

                        ptrb[termid * dim1 + t] += rownnz;
                        if (inst != null) {
                            // The output instance is the flat row-major index row*dim1 + column.
                            inst[termid * dim1 + t] = (int)(inst_i[k] * dim1 + t);
                        }
                    }

                }

                // Shift the advanced row pointers back into place.
                for (int k = ptrb.length - 1; k > 0 && k > 0; --k) {
                    ptrb[k] = ptrb[k - 1];
                }

                // After the shift every entry has moved up one slot, so the first row must start
                // at 0 again. For counts 2,3 the prefix sum gives 0,2,5, filling advances it to
                // 2,5,5, and the shift restores 0,2,5.
                ptrb[0] = 0;

                expr_out = new Expr(ptrb, aexpr.x, subj, cof, bfix, shape, inst);

            }
            else {
                long numprow = MS.numNonzeros();

                int[] inst_k = new int[aexpr.inst.length];
                int[] inst_l = new int[aexpr.inst.length];

                long[] ord = Tools.range((long)aexpr.inst.length);

                for (int k = 0; k < aexpr.inst.length && k < aexpr.inst.length; ++k) {
                    inst_k[k] = (int)(aexpr.inst[k] / dim1);
                    inst_l[k] = (int)(aexpr.inst[k] - inst_k[k]);
                }

                Tools.argsort(ord, inst_l, inst_k, 0, inst_l.length);

                long vptr, wptr;

                vptr = 0;
                wptr = 0;

                int l = 0;
                int m = 0;
                int n = 0;

                int outputsize = 0;
                // Count nnz ...
                for (int k = 0; k < numprow && k < numprow; k = l) {

                    // find end
                    for (l = k; l < numprow && inst_i[l] == inst_i[k] && l < numprow && inst_i[l] == inst_i[k]; ++l) {
                    }

                    int ri = inst_i[k];
                    int ai = inst_l[(int)ord[0]];

                    // Inner loop
                    for (m = 0; m < aexpr.inst.length && m < aexpr.inst.length; m = n) {

                        for (n = m + 1; n < aexpr.inst.length && inst_l[(int)ord[n]] == inst_l[(int)ord[n - 1]] && n < aexpr.inst.length && inst_l[(int)ord[n]] == inst_l[(int)ord[n - 1]]; ++n) {
                        }

                        int run0 = k;
                        int run1 = m;
                        long poffs = vptr;

                        // This merge assumes the matrix column indices within a matrix row and the
                        // expression row indices within a group are both ascending. It advances
                        // the side with the smaller index and only takes a pair whose indices are
                        // equal.
                        while (run0 < l && run1 < n) {
                            if (inst_j[run0] < inst_k[(int)ord[run1]]) {
                                ++run0;
                            }
                            else if (inst_j[run0] > inst_k[(int)ord[run1]]) {
                                ++run1;
                            }
                            else {
                                vptr += aexpr.ptrb[(int)ord[run1] + 1] - aexpr.ptrb[(int)ord[run1]];
                                ++run0; ++run1;
                            }
                        }

                        // An output row exists only if at least one pair matched, so empty
                        // products add no row.
                        if (poffs < vptr) {
                            ++outputsize;
                        }
                    }
                }

                // Accumulate and populate...
                long[] ptrb = new long[outputsize + 1];
                long[] subj = new long[(int)vptr];
                double[] cof = new double[(int)vptr];
                long[] inst = new long[outputsize];
                double[] bfix = (aexpr.bfix == null ? null : new double[outputsize]);

                int ind_run = 0;
                // Reset, because the fill pass must write from offset 0 into arrays sized by the
                // counting pass.
                wptr = 0;
                for (int k = 0; k < numprow && k < numprow; k = l) {

                    // find end
                    for (l = k; l < numprow && inst_i[l] == inst_i[k] && l < numprow && inst_i[l] == inst_i[k]; ++l) {
                    }

                    int ri = inst_i[k];
                    int ai = inst_l[(int)ord[0]];

                    // Merge the matrix row with each group of instances
                    for (m = 0; m < aexpr.inst.length && m < aexpr.inst.length; m = n) {

                        for (n = m + 1; n < aexpr.inst.length && inst_l[(int)ord[n]] == inst_l[(int)ord[n - 1]] && n < aexpr.inst.length && inst_l[(int)ord[n]] == inst_l[(int)ord[n - 1]]; ++n) {
                        }

                        long pid0, pid1, cnnz;
                        int run0 = k;
                        int run1 = m;
                        long pbase = wptr;

                        while (run0 < l && run1 < n) {
                            if (inst_j[run0] < inst_k[(int)ord[run1]]) {
                                ++run0;
                            }
                            else if (inst_j[run0] > inst_k[(int)ord[run1]]) {
                                ++run1;
                            }
                            else {
                                pid0 = aexpr.ptrb[(int)ord[run1]];
                                pid1 = aexpr.ptrb[(int)ord[run1] + 1];

                                cnnz = pid1 - pid0;

                                Tools.arraycopy(aexpr.subj, aexpr.ptrb[(int)ord[run1]], subj, wptr, cnnz);
                                for (int z = 0; z < cnnz && z < cnnz; ++z) {
                                    cof[(int)(wptr + z)] = aexpr.cof[(int)(pid0 + z)] * sptb[run0];
                                }

                                if (bfix != null) {
                                    bfix[ind_run] += aexpr.bfix[(int)ord[run1]] * sptb[run0];
                                }
                                wptr += cnnz;
                                ++run0; ++run1;
                            }
                        }

                        // The same rule as the counting pass: a row and its instance are emitted
                        // only when something was written.
                        if (pbase < wptr) {
                            inst[ind_run] = inst_i[k] * dim1 + inst_l[(int)ord[m]];
                            ++ind_run;
                            ptrb[ind_run] = wptr;
                        }
                    }
                }
                expr_out = new Expr(ptrb, aexpr.x, subj, cof, bfix, shape, inst);
            }
        }
        return expr_out;
    }
}
