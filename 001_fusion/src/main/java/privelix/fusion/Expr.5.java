package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * Expressions here use a row-pointer layout: the terms of instance i are the subj and val entries
 * from ptrb[i] up to ptrb[i+1], bfix holds one constant per instance, and a non-null inst lists
 * the linear indices of the instances present.
 */
public final class Expr implements Expression
{
  private Variable[] x;
  private long[] inst,ptrb,subj;
  private double[] bfix;

  // Product of a scalar expression and a matrix m.
  private static Expression mul_0DExpr_Matrix(long [] subj, double [] val, 
                                              double [] bfix, Variable [] x, 
                                              Matrix m) {
    int md = m.numRows(), nd = m.numColumns();
    long nnz = m.numNonzeros();

    int [][] coords = null;
    double [] data;
    long [] idxs = null;

    // Each of the nnz result instances repeats every term of the scalar expression, so row starts
    // step by subj.length; 3 terms and nnz 2 give {0,3,6}.
    long [] ptrb  = Tools.range(0L, nnz*subj.length+1L, subj.length);
    // The product nnz*subj.length must fit in an int because Java arrays are int-indexed.
    long [] esubj = new long[(int)(nnz*subj.length)];
    double [] eval = new double[(int)(nnz*subj.length)];
    double [] ebfix = null;

    if (!m.isSparse()) {
      data = m.getDataAsArray();
    }
    else {
      coords = new int[2][(int)nnz];
      data = new double[(int)nnz];
      idxs = new long[(int)nnz];
      m.getDataAsTriplets(coords[0], coords[1], data);
      for (int i = 0; i < coords[0].length; ++i)
        idxs[i] = (long)coords[0][i] * nd + coords[1][i];
    }

    int k = 0;
    for (long i = 0L; i < nnz; ++i) 
      for (int j = 0; j < subj.length; ++j, ++k) {
        esubj[k] = subj[j];
        eval[k]  = data[(int)i] * val[j];
      }

    // The scalar's constant is bfix[0]; each result constant is that value times the matching
    // matrix entry.
    if (bfix != null) {
      ebfix = new double[(int)nnz];
      for (long  i = 0L; i < nnz; ++i)
        ebfix[(int)i] = data[(int)i] * bfix[0];
    }
            
    return new Expr(ptrb,x,esubj,eval,ebfix,new NDSet(md,nd),null);
  }


  // Computes M x E for a dense p x q expression E and a dense dlen x p matrix M
  // stored in data with row stride 'stride'.
  private static Expression mul_DMatrix_2DDExpr(long [] ptrb, long [] subj, double [] val, 
                                                double [] bfix, Variable [] x,
                                                Set shape, int p, int q, 
                                                double [] data, int dlen, int stride) {
    // Result instance (j,k) sits at j*q+k, so there are dlen*q instances.
    long rnum = (long)dlen*q;

    long [] eptrb = new long[(int)(rnum+1)];
    // Every input term is copied once per matrix row j, which bounds the output at
    // subj.length*dlen entries.
    long [] esubj = new long[subj.length*dlen];
    double [] eval = new double[subj.length*dlen];
    double [] ebfix = null;
    

    long ptri = 0;
    int pos = 0;
    for (int j = 0; j < dlen; ++j) {
      for (int k = 0; k < q; ++k) {
        for (int i = 0; i < p; ++i) {
          // Row j of M starts at stride*j, and only its first p entries are read.
          double d = data[stride*j+i];
          long iptrb = ptrb[i*q+k], iptre = ptrb[i*q+k+1];
          for (long ptr = iptrb; ptr < iptre; ++ptr) {
            eval[(int)ptri]  = d * val[(int)ptr];
            esubj[(int)ptri] = subj[(int)ptr];
            ++ptri;
          }
        }
        // Closes instance (j,k) after gathering column k of E over all i; equal variable indices
        // from different i stay as separate terms.
        eptrb[pos+1] = ptri;
        ++pos;
      }
    }

    // contribution from bias arrays
    if (bfix != null) {
      int ptr = 0;
      ebfix = new double[(int)rnum];

      // ptr walks result instances in the same j-major, k-minor order as eptrb.
      for (int j = 0; j < dlen; ++j)
        for (int k = 0; k < q; ++k, ++ptr)
          for (int i = 0; i < p; ++i)
            ebfix[ptr] += bfix[i*q+k] * data[stride*j+i];
    }
    
    return new Expr(eptrb,x,esubj,eval,ebfix,shape,null);
  }
 
  // Computes E x M for a dense p x q expression E and a dense dlen x stride matrix M.
  private static Expression mul_2DDExpr_DMatrix(long [] ptrb, long [] subj, double [] val, 
                                         double [] bfix, Variable [] x,
                                         Set shape, int p, int q, 
                                         double [] data, int dlen, int stride) {
    // The result is p x stride, with instance (i,j) at i*stride+j.
    long [] eptrb = new long[p*stride+1];
    long [] inst = null;
    long [] esubj = new long[subj.length*stride];
    double [] eval = new double[subj.length*stride];
    double [] ebfix = null;
    

    int ptri = 0, pos = 0;
    for (int i = 0; i < p; ++i)
      for (int j = 0; j < stride; ++j) {
        int bptr = i*q;
        // eptrb is built by adding term counts, so it ends equal to ptri.
        eptrb[pos+1] = eptrb[pos];
        // Reads ptrb[i*q+k] for k below dlen, so dlen must not exceed q; mul(Expression, double[])
        // passes dlen equal to q after checking it.
        for (int k = 0; k < dlen; ++k) {
          eptrb[pos+1] += ptrb[bptr+k+1]-ptrb[bptr+k];
          // M is read row-major, with entry (k,j) at stride*k+j.
          double d = data[stride*k+j];
          long iptrb = ptrb[bptr+k], iptre = ptrb[bptr+k+1];
          for (long ptr = iptrb; ptr < iptre; ++ptr) {
            esubj[ptri] = subj[(int)ptr];
            eval[ptri]  = val[(int)ptr] * d;
            ++ptri;
          }
        }
        ++pos;
      }

    // contribution from bias arrays
    if (bfix != null) {
      ebfix = new double[p*stride];

      int ptr = 0;
      for (int i = 0; i < p; ++i)
        for (int j = 0; j < stride; ++j, ++ptr) {
          int bptr = i*q;
          for (int k = 0; k < dlen; ++k)
            ebfix[ptr] += bfix[bptr+k] * data[stride*k+j];
        }
    }
    
    return new Expr(eptrb,x,esubj,eval,ebfix,shape,inst);
  }

  // Sparse matrix (given as sub/subk/data triplets) times a sparse 2D expression.
  private static Expression mul_SMatrix_2DSExpr(long [] ptrb, long [] subj, double [] val, double [] bfix, 
                                         long [] inst,  Variable [] x, Set shape, int p, int q, 
                                         int [] sub, int [] subk, double [] data, int dlen, int stride) {
    
    long [] eptrb = null, einst = null, esubj = null;
    double [] eval = null, ebfix = null;

    // The linear index splits into row and column by the expression's column count q; with q=3,
    // inst 7 is row 2, column 1.
    int [] subi = new int[inst.length-0];
    for (int i = 0, ptr = 0; ptr < subi.length; ++i, ++ptr)
      subi[i] = (int)(inst[ptr] / q);

    int [] subl = new int[inst.length-0];
    for (int i = 0, ptr = 0; ptr < subl.length; ++i, ++ptr)
      subl[i] = (int)(inst[ptr] % q);

    // order expression instances by column, then by row
    long [] ord = Tools.range(0L,inst.length);
    // Grouping E by column lets each column run be merge-joined with a matrix row; the merge
    // assumes subk ascends within each run of equal sub.
    CommonTools.argQsort(ord, subl, subi, 0L, inst.length);

    // count result instances and nonzeros
    int encnztmp = 0;
    long enztmp  = 0;
    // The counting pass sizes the output arrays exactly, so the fill pass must visit groups in the
    // same order.
    for (int ptrs = 0, ptre; ptrs < sub.length; ptrs = ptre) { 
      int ii = sub[ptrs];
      for (ptre = ptrs+1; ptre < sub.length && ii == sub[ptre]; ++ptre);
      for (int ptrk = 0, ptrke; ptrk < inst.length; ptrk = ptrke) {
        int ik = subl[(int)ord[ptrk]];
        for (ptrke = ptrk+1; ptrke < inst.length && ik == subl[(int)ord[ptrke]]; ++ptrke);
        long nrhs = 0;
        int nmatch = 0;
        // Merge join: a matrix column subk meets an expression row subi, and only equal pairs
        // contribute.
        for (int si = ptrs, ki = ptrk; si < ptre && ki < ptrke; ) {
          if (subk[si] < subi[(int)ord[ki]]) 
            ++si;
          else if (subk[si] > subi[(int)ord[ki]]) 
            ++ki;
          else {
            nrhs += ptrb[(int)(ord[ki]+1)] - ptrb[(int)ord[ki]];
            ++si;
            ++ki;
            ++nmatch;
          }
        }
        // A result instance exists only if some pair matched, so the result may be sparse.
        if (nmatch > 0) {
          ++encnztmp;
          enztmp += nrhs;
        }
      }
    }

    {
      eval = new double[(int)enztmp];
      esubj = new long[(int)enztmp];
      einst = new long[encnztmp];
      eptrb = new long[encnztmp+1];

      int encnz = 0;
      long enztmpn = 0;

      for (int ptrs = 0, ptre; ptrs < sub.length; ptrs = ptre) { 
        int ii = sub[ptrs];
        for (ptre = ptrs+1; ptre < sub.length && ii == sub[ptre]; ++ptre);
        for (int ptrk = 0, ptrke; ptrk < inst.length; ptrk = ptrke) {
          int ik = subl[(int)ord[ptrk]];
          for (ptrke = ptrk+1; ptrke < inst.length && ik == subl[(int)ord[ptrke]]; ++ptrke);

          long t = 0;
          
          for (int li = ptrs, lk = ptrk; li < ptre && lk < ptrke; ) {
            if (subk[li] < subi[(int)ord[lk]]) {
              ++li;
            }
            else if (subk[li] > subi[(int)ord[lk]]) {
              ++lk;
            }
            else {
              // append the scaled row of the matching expression instance
              long iptrb = ptrb[(int)ord[lk]];
              long iptre = ptrb[(int)(ord[lk]+1)];

              for (long ptr = iptrb; ptr < iptre; ++ptr) {
                esubj[(int)enztmpn]   = subj[(int)ptr];
                eval[(int)(enztmpn)]  = val[(int)ptr]  *  data[li];
                ++enztmpn;
              }

              ++li;
              ++lk;
              ++t;
            }
          }

          if (t > 0) {
            // The result's row stride is the expression's column count q.
            einst[encnz] = (long)ii * q + ik;
            eptrb[encnz+1] = enztmpn;
            ++encnz;
          }
        }
      }
    }

    // Repeats the fill pass's traversal so that ebfix[ei] lines up with einst[ei].
    if (bfix != null) {
      ebfix = new double[einst.length];
      int ei = 0;
      for (int ptrs = 0, ptre; ptrs < sub.length; ptrs = ptre) { 
        int ii = sub[ptrs];
        for (ptre = ptrs+1; ptre < sub.length && ii == sub[ptre]; ++ptre);
        for (int ptrk = 0, ptrke; ptrk < inst.length; ptrk = ptrke) {
          int ik = subl[(int)ord[ptrk]];
          for (ptrke = ptrk+1; ptrke < inst.length && ik == subl[(int)ord[ptrke]]; ++ptrke);
          
          double s = 0;
          long t = 0;
          
          for (int li = ptrs, lk = ptrk; li < ptre && lk < ptrke; ) {
            if (subk[li] < subi[(int)ord[lk]]) {
              ++li;
            }
            else if (subk[li] > subi[(int)ord[lk]]) {
              ++lk;
            }
            else {
              s += bfix[(int)ord[lk]] * data[li];
              ++li;
              ++lk;
              ++t;
            }
          }
          
          if (t > 0) {
            ebfix[ei] = s;
            ++ei;
          }
        }
      }
    }

        
    // When all dlen*q positions are present, the instance list is dropped and the result is dense.
    if (einst.length == dlen*q) einst = null;
    return new Expr(eptrb,x,esubj,eval,ebfix,shape,einst);
  }


  // Sparse 2D expression times a sparse matrix (given as sub/subk/data triplets).
  private static Expression mul_2DSExpr_SMatrix(long [] ptrb, long [] subj, double [] val, double [] bfix, 
                                                long [] inst,  Variable [] x, Set shape, int p, int q, 
                                                int [] sub, int [] subk, double [] data, int dlen, int stride) {
    
    long [] eptrb = null, einst = null, esubj = null;
    double [] eval = null, ebfix = null;

    // order matrix nonzeros by column, then by row
    long [] ord = Tools.range(0L, sub.length);
    // Each matrix column then forms a run ascending in row, which the merge needs.
    CommonTools.argQsort(ord, subk, sub, 0L, sub.length);

    // count result instances and nonzeros
    int encnztmp = 0;
    long enztmp = 0;
    for (int ptrs = 0, ptre; ptrs < inst.length; ptrs = ptre) { 
      // Groups instances by expression row; the merge needs inst ascending so that columns inst%q
      // ascend within each group.
      long ii = inst[ptrs] / q;
      for (ptre = ptrs+1; ptre < inst.length && ii == inst[ptre] / q; ++ptre);
      for (int ptrk = 0, ptrke; ptrk < data.length; ptrk = ptrke) {
        int ik = subk[(int)ord[ptrk]];
        for (ptrke = ptrk+1; ptrke < data.length && ik == subk[(int)ord[ptrke]]; ++ptrke);
        long nrhs = 0;
        // Expression column inst%q is joined with matrix row sub.
        for (int li = ptrs, lk = ptrk; li < ptre && lk < ptrke; ) {
          if (inst[li] % q < sub[(int)ord[lk]]) 
            ++li;
          else if (inst[li] % q > sub[(int)ord[lk]]) 
            ++lk;
          else {
            nrhs += ptrb[li+1] - ptrb[li];
            ++li;
            ++lk;
          }
        }
        // The test is on term count, so a match whose instance has no terms adds no result
        // instance.
        if (nrhs > 0) {
          ++encnztmp;
          enztmp += nrhs;
        }
      }
    }


    eptrb = new long[encnztmp+1];
    einst = new long[encnztmp];
    esubj = new long[(int)enztmp];
    eval = new double[(int)enztmp];

    int encnz = 0;
    long enztmpn = 0;

    for (int ptrs = 0, ptre; ptrs < inst.length; ptrs = ptre) { 
      long ii = inst[ptrs] / q;
      for (ptre = ptrs+1; ptre < inst.length && ii == inst[ptre] / q; ++ptre);
      for (int ptrk = 0, ptrke; ptrk < data.length; ptrk = ptrke) {
        int ik = subk[(int)ord[ptrk]];
        for (ptrke = ptrk+1; ptrke < data.length && ik == subk[(int)ord[ptrke]]; ++ptrke);

        long t = 0;
          
        for (int li = ptrs, lk = ptrk; li < ptre && lk < ptrke; ) {
          if (inst[li] % q < sub[(int)ord[lk]]) {
            ++li;
          }
          else if (inst[li] % q > sub[(int)ord[lk]]) {
            ++lk;
          }
          else {
            // append the scaled row of expression instance li
            double dt = data[(int)ord[lk]];
            long iptrb = ptrb[li];
            long iptre = ptrb[li+1];

            for (long ptr = iptrb; ptr < iptre; ++ptr) {
              esubj[(int)enztmpn]   = subj[(int)ptr];
              eval[(int)(enztmpn)]  = dt * val[(int)ptr];
              ++enztmpn;
              // t counts copied terms, matching the nrhs test in the counting pass.
              ++t;
            }

            ++li;
            ++lk;
          }
        }

        if (t > 0) {
          eptrb[encnz+1] = enztmpn;
          // The result has stride columns, so instance (ii,ik) is ii*stride+ik.
          einst[encnz] = ii * stride + ik;
          ++encnz;
        }
      }
    }

    if (bfix != null) {
      ebfix = new double[einst.length];
      int ei = 0;
      for (int ptrs = 0, ptre; ptrs < inst.length; ptrs = ptre) { 
        long ii = inst[ptrs] / q;
        for (ptre = ptrs+1; ptre < inst.length && ii == inst[ptre] / q; ++ptre);
        for (int ptrk = 0, ptrke; ptrk < data.length; ptrk = ptrke) {
          int ik = subk[(int)ord[ptrk]];
          for (ptrke = ptrk+1; ptrke < data.length && ik == subk[(int)ord[ptrke]]; ++ptrke);
          
          double s = 0;
          long t = 0;
          
          for (int li = ptrs, lk = ptrk; li < ptre && lk < ptrke; ) {
            if (inst[li] % q < sub[(int)ord[lk]]) {
              ++li;
            }
            else if (inst[li] % q > sub[(int)ord[lk]]) {
              ++lk;
            }
            else {
              s += bfix[li] * data[(int)ord[lk]];
              ++li;
              ++lk;
              ++t;
            }
          }
          
          if (t > 0) {
            ebfix[ei] = s;
            ++ei;
          }
        }
      }
    }

        
    // When all p*stride positions are present, the instance list is dropped and the result is
    // dense.
    if (einst.length == p*stride) einst = null;
    return new Expr(eptrb,x,esubj,eval,ebfix,shape,einst);
  }


  public static Expression mul(Expression e, double [] m_data) {
    if (m_data == null || e == null) throw new NullPointerException("Arguments for mul may not be null");

    int expr_n, m_q = 1, m_ri = 0;

    // m_data acts as a column vector: a 1-D expression of length n is read as a 1 x n row, a 2-D
    // one as p x q, and the result has one instance per row; a 2 x 3 E times (a,b,c) gives 2
    // instances.
    FlatExpr mf = e.eval();
    Expression ret_e = null;

    IntSet expr_i = null;
    
    if (mf.shape.nd == 1 && mf.shape.dim(0) == 1) {
      // A scalar expression scales every element, giving a length x 1 result.
      ret_e = mul_0DExpr_Matrix(mf.subj, mf.cof, mf.bfix, mf.x, 
                                new DenseMatrix(m_data.length,1,m_data));
    } 
    else {

      if (mf.shape.nd == 1) {
        expr_n = 1;
        m_ri = mf.shape.dim(0);
        expr_i = new IntSet(1);
      } else if (mf.shape.realnd() == 2) {
        expr_i  = new IntSet(mf.shape.dim(0));
        expr_n = mf.shape.dim(0);
        m_ri = mf.shape.dim(1);
      }
      else {
        throw new DimensionError("Expression operand must be one- or two-dimensional");
      }
    
      // The expression's column count must equal the vector length.
      if (m_ri != m_data.length) {
        throw new DimensionError("Mismatching dimensions of operands");
      }
    
      if (mf.inst == null) {
        ret_e = mul_2DDExpr_DMatrix(mf.ptrb, mf.subj, mf.cof, mf.bfix, mf.x,
                                    expr_i, expr_n, m_ri, m_data, m_data.length, m_q);
      }
      else {
        // The vector is passed as an n x 1 sparse matrix with rows 0..n-1, all in column 0.
        ret_e = mul_2DSExpr_SMatrix(mf.ptrb, mf.subj, mf.cof, mf.bfix, mf.inst, mf.x,
                                    expr_i, expr_n, m_ri, Tools.range(0,m_data.length), Tools.makevector(0,m_data.length),
                                    m_data, m_data.length, m_q);
      }
    }

    return ret_e;

  }

  public static Expression mul(double [] m_data, Expression e) {
    if (m_data == null || e == null) throw new NullPointerException("Arguments for mul may not be null");

    // m_data acts as a row vector: one row (m_l) of m_q entries.
    int expr_n, m_l = 1, m_q = m_data.length, m_ri = 0;
  
    FlatExpr mf = e.eval();
    Expression ret_e = null; 

    IntSet expr_i = null;

    if (mf.shape.nd == 1 && mf.shape.dim(0) == 1) {
      ret_e = mul_0DExpr_Matrix(mf.subj, mf.cof, mf.bfix, mf.x,
                                new DenseMatrix(1,m_data.length,m_data));
    } else {
      // A 1-D expression of length n is read as an n x 1 column.
      if (mf.shape.nd == 1) { // [m_data * expr]
        m_ri = 1;
        expr_n = mf.shape.dim(0);
        expr_i = new IntSet(1);
      }  
      else if (mf.shape.nd == 2) { // [m_data * expr]
        expr_i = new IntSet(mf.shape.dim(1));
        expr_n = mf.shape.dim(0);
        m_ri = mf.shape.dim(1);
      }
      else {
        throw new DimensionError("Mismatching dimensions of operands");
      }

      // The expression's row count must equal the vector length.
      if (expr_n != m_data.length) {
        throw new DimensionError("Mismatching dimensions of operands");
      }

      if (mf.inst == null) {
        ret_e = mul_DMatrix_2DDExpr(mf.ptrb, mf.subj, mf.cof, mf.bfix, mf.x,
                                    expr_i, expr_n, m_ri, m_data, m_l, m_q);
      }
      else {
        // The vector is passed as a 1 x n sparse matrix, all in row 0 with columns 0..n-1.
        ret_e = mul_SMatrix_2DSExpr(mf.ptrb, mf.subj, mf.cof, mf.bfix, mf.inst, mf.x,
                                      expr_i, expr_n, m_ri, Tools.makevector(0,m_data.length), Tools.range(0,m_data.length),
                                      m_data, m_l, m_q);
      }
    }
    
    return ret_e;
  }

  public static Expression mul(Expression e, double d) {
    if (e == null) throw new NullPointerException("Arguments for mul may not be null");
    return mul(d, e);
  }

  public static Expression mul(double d, Expression e) {
    if (e == null) throw new NullPointerException("Arguments for mul may not be null");

    // The evaluated coefficient and constant arrays are scaled in place and handed to the result.
    FlatExpr f = e.eval();

    for (int i = 0, iN = f.cof.length; i < iN; ++i)
      f.cof[i] *= d;

    if (f.bfix != null)
      for (int i = 0, iN = f.bfix.length; i < iN; ++i)
        f.bfix[i] *= d;
    
    return new Expr(f.ptrb,f.x,f.subj,f.cof,f.bfix,f.shape,f.inst,1);
  }

  public static Expression mul(Variable v, double [][] m) {
    if (m == null || v == null) throw new NullPointerException("Arguments for mul may not be null");
      
    // An empty matrix yields one instance with no terms and no constant.
    if (m.length == 0)
      return new Expr(new long[]{0,0},new Variable[]{v},new long[]{},new double[]{},null,null,null,1);
    else 
      return mul(v, new DenseMatrix(m));
  }
 
  public static Expression mul(double m[][], Variable v) {
    if (m == null || v == null) throw new NullPointerException("Arguments for mul may not be null");
    return mul(new DenseMatrix(m), v);
  }

  public static Expression mul(Variable v, double d) {
    if (v == null) throw new NullPointerException("Arguments for mul may not be null");
    return mul(d,v);
  }

  public static Expression mul(double d, Variable v) {
    if (v == null) throw new NullPointerException("Arguments for mul may not be null");

    // One term per element, so instance i is d times element i of v; size 3 gives ptrb {0,1,2,3},
    // subj {0,1,2} and val {d,d,d}.
    long [] eptrb = Tools.range(0L, v.shape().size+1L);
    double [] eval = Tools.makevector(d, (int)v.shape().size);
    long [] esubj = Tools.range(0L, v.shape().size);
   
    return new Expr(eptrb,new Variable[]{v},esubj,eval,null,v.shape(),null);
  }
}
