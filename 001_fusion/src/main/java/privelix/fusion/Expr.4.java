package privelix.fusion;

import privelix.fusion.Utils.Tools;

public final class Expr implements Expression {
  private long[] inst;
  private Variable[] x;
  private long[] subj;
  private long[] ptrb;
  private double[] bfix;

  /**
   *   Returns the diagonal of the product d*X.
   *
   *@param d Matrix to multiply by.
   *@param X Two-dimensional expression to multiply.
   *@return diag(d*X)
   */
  public static Expression mulDiag(Matrix d, Expression X) {
    if (d == null || X == null) {
      throw new NullPointerException("Arguments for mulDiag may not be null");
    }
    FlatExpr data = X.eval();

    if (2 != data.shape.nd) {
      throw new DimensionError("Expression operand must have 2 dimensions");
    }
    // d*X must be square, so X needs d's shape transposed. The diagonal then has d.dimi entries.
    if (data.shape.dim(0) != d.dimj || data.shape.dim(1) != d.dimi) {
      throw new DimensionError("Mismatching operand dimensions");
    }

    int dimi = data.shape.dim(0);
    int dimj = data.shape.dim(1);

    long[] map;
    long[] argsrt;

    /* map holds, for each expression element, the linear index of the transposed position */
    if (data.inst != null) {
      map = new long[(int)(data.ptrb.length-1)];
      argsrt = Tools.range((long)map.length);

      for (int i = 0, len=map.length; i<len; ++i)
        map[i] = data.inst[i]%dimj * dimi + data.inst[i]/dimj;
      // After sorting, argsrt lists element positions (indexes into ptrb) ordered by diagonal
      // entry. The row-building loops below depend on that order.
      CommonTools.argQsort(argsrt,map,null,0L,argsrt.length);
    }
    else {
      map = new long[data.ptrb.length-1];
      for (int i = 0,len=data.ptrb.length-1; i < len; ++i)
        map[i] = (long)(i % dimj)*dimi + (i/dimj);

      /* The permutation that sorts map */
      argsrt = new long[data.ptrb.length-1];
      for (int i = 0,len=data.ptrb.length-1; i < len; ++i)
        argsrt[i] = (long)(i % dimi)*dimj + (i/dimi);
    }

    Matrix mat = (Matrix)d;

    /* Figure out structure of result */

    int max = -1;
    int nrows = 0;

    for (int k = 0; k < argsrt.length; ++k) {
      int row = (int)(map[(int)argsrt[k]] / d.dimj);
      if (row > max) {
        ++nrows;
        max = row;
      }
    }

    // With a non-dense d, the count is redone by the merge below and these arrays are replaced
    // there.
    nrows = mat instanceof DenseMatrix ?
      data.inst == null ? dimj : nrows
      : 0;

    int nnz = data.subj.length;
    long [] ptrb = new long[(int)nrows+1];
    long [] subj = new long[nnz];
    double [] cof  = new double[nnz];
    double [] bfix = null;
    long [] inst   = new long[(int)nrows];

    max = -1;
    nrows = 0;

        /* Build result*/

    if (mat instanceof DenseMatrix) {
      double [] diag = ((DenseMatrix)mat).data;
      for (int k = 0; k < argsrt.length; ++k) {
        // Unlike the sparse branch, every element of X contributes here, even where the dense
        // entry is zero.
        int row = (int)(map[(int)argsrt[k]] / dimi);
        if (row > max) {
          ++nrows;
          // A new row starts where the previous one ended.
          ptrb[nrows] = ptrb[nrows-1];
          inst[nrows-1] = row;
          max = row;
        }
        long len = data.ptrb[(int)argsrt[k]+1] - data.ptrb[(int)argsrt[k]];
        for (long l = 0; l < len; ++l) {
          subj[(int)(ptrb[nrows]+l)] = data.subj[(int)(data.ptrb[(int)argsrt[k]]+l)];
          // diag is read at d's linear index map, i.e. entry (c, r) for element (r, c) of X.
          cof[(int) (ptrb[nrows]+l)] = data.cof[(int)(data.ptrb[(int)argsrt[k]]+l)]*diag[(int)(map[(int)argsrt[k]])];
        }
        ptrb[nrows] = ptrb[nrows]+len;
      }

      if (data.bfix != null) {
        int last = -1;
        int num = 0;
        bfix = new double[(int)nrows];
        for (int k = 0; k < argsrt.length; ++k) {
          // Same row grouping as the build loop, so num ends equal to nrows and bfix lines up with
          // ptrb.
          int row = (int)(map[(int)argsrt[k]] / d.dimj);
          if (row > last) {
            ++num;
            last = row;
          }
          bfix[num-1] += diag[(int)map[(int)argsrt[k]]]*data.bfix[(int)argsrt[k]];
        }
      }

      // inst is kept only when some diagonal entries have no row. Otherwise all d.dimi rows are
      // present.
      return new Expr(ptrb,data.x,subj,cof,bfix,null,inst.length < d.dimi? inst : null);
    }
    else {
      Matrix smat = mat;
      int[] ii = new int[(int)smat.numNonzeros()];
      int[] jj = new int[(int)smat.numNonzeros()];
      double[] v = new double[(int)smat.numNonzeros()];

      final long argnz = smat.numNonzeros();
      final int nrow = smat.numRows();
      final int ncol = smat.numColumns();

      smat.getDataAsTriplets(ii,jj,v);

      int a = 0;
      int b = 0;
      int newnnz = 0;
      int last = -1;

      /* Figure out the number of rows, and the number of nonzeros */
      while ( a < argnz && b < map.length) {
        // Merge join between d's stored nonzeros and the sorted map. The triplets must come in
        // ascending row-major order with each position at most once, because a match advances both
        // sides.
        final int famidx = ii[a]*ncol + jj[a];
        if (famidx < map[(int)argsrt[b]])
          ++a;
        else if (famidx > map[(int)argsrt[b]])
          ++b;
        else {
          if (last < ii[a]){
            last = ii[a];
            ++nrows;
          }
          // Only positions where d stores a nonzero contribute, so a diagonal entry with no match
          // gets no row at all.
          newnnz += data.ptrb[(int)argsrt[b]+1] - data.ptrb[(int)argsrt[b]];
          ++a;
          ++b;
        }
      }
      /* Actual allocation */
      ptrb = new long[nrows+1];
      subj = new long[newnnz];
      cof  = new double[newnnz];
      inst = new long[nrows];

      a = 0;
      b = 0;
      last = -1;
      nrows = 0;

      /* Create result*/
      while ( a < argnz && b < map.length) {
        final int famidx = ii[a]*ncol + jj[a];
        if (famidx < map[(int)argsrt[b]]) {
          ++a;
        }
        else if (famidx > map[(int)argsrt[b]]) {
          ++b;
        }
        else {
          if (last < ii[a]) {
            last = ii[a];
            ++nrows;
            inst[nrows-1] = last;
            ptrb[nrows]   = ptrb[nrows-1];
          }

          long len = data.ptrb[(int)argsrt[b]+1] - data.ptrb[(int)argsrt[b]];
          for (long l = 0; l < len; ++l) {
            subj[(int)(ptrb[nrows] + l)] = data.subj[(int)(data.ptrb[(int)argsrt[b]] + l)];
            cof[(int)(ptrb[nrows] + l)] = data.cof[(int)(data.ptrb[(int)argsrt[b]] + l)]*v[a];
          }
          ptrb[nrows] = ptrb[nrows]+len;
          ++a;
          ++b;
        }
      }

      if (data.bfix != null) {
        last = -1;
        a = 0;
        b = 0;
        int num = 0;

        bfix = new double[nrows];

        /* Create constant term */
        while ( a < argnz && b < map.length) {
          final int famidx = ii[a]*ncol + jj[a];
          if (famidx < map[(int)argsrt[b]]) {
            ++a;
          }
          else if (famidx > map[(int)argsrt[b]]) {
            ++b;
          }
          else {
            if (last < ii[a]) {
              last = ii[a];
              ++num;
            }

            // Constant terms are scaled by the same d entries as their coefficients.
            bfix[num-1] += data.bfix[(int)argsrt[b]]*v[a];

            ++a;
            ++b;
          }
        }
      }

      // Every one of the d.dimi diagonal entries got a row, so no instance list is needed.
      if (inst.length == mat.dimi)
        inst = null;

      return new Expr(ptrb,data.x,subj,cof,bfix,Set.make(mat.dimi),inst);

    }
  }

  public static Expression mulDiag(Variable X, double[][] d) {
    return mulDiag(X,Matrix.dense(d));
  }
  public static Expression mulDiag(double[][]d, Variable X) {
    return mulDiag(Matrix.dense(d),X);
  }
  public static Expression mulDiag(Expression X, double[][] d) {
    return mulDiag(X,Matrix.dense(d));
  }
  public static Expression mulDiag(double[][] d, Expression X) {
    return mulDiag(Matrix.dense(d),X);
  }


  /**
   *   Return the elementwise (Hadamard) product of R(expr) and M.
   *
   *@param M Matrix to multiply by
   *@param expr Expression to multiply by.
   *@return The elementwise product of R(expr) and M.
   */
  private static Expression mulElm_(Matrix M, Expression expr) {
    // With the first two dimensions matching, the size check forces every further dimension to be
    // 1.
    if (M.numRows() != expr.shape().dim(0) ||
        M.numColumns() != expr.shape().dim(1) ||
        (M.numRows() * M.numColumns()) != expr.shape().getSize())
      throw new DimensionError("Dimensions of operands do not match");

    long nnz = M.numNonzeros();
    int [] ii    = new int[(int)nnz];
    int [] jj    = new int[(int)nnz];
    double [] v  = new double[(int)nnz];
    M.getDataAsTriplets(ii,jj,v);
    long [] keys = new long[(int)nnz];
    // Row-major linear index of each stored nonzero, the same numbering as the expression's
    // instances. dotmul_ needs these ascending.
    for (int i = 0, len=(int)nnz; i < len; ++i)
      keys[i] = (ii[i])*M.numColumns() + jj[i];

    FlatExpr e = expr.eval();

    return dotmul_(keys, v,
                   e.ptrb, e.subj, e.cof, e.bfix, e.inst, e.x, e.shape);
  }
  private static Expression mulElm_(Matrix M, Variable expr) {
    if (M.numRows() != expr.shape().dim(0) ||
        M.numColumns() != expr.shape().dim(1) ||
        (M.numRows() * M.numColumns()) != expr.shape().getSize())
      throw new DimensionError("Dimensions of operands do not match");

    long nnz = M.numNonzeros();
    int [] ii    = new int[(int)nnz];
    int [] jj    = new int[(int)nnz];
    double [] v  = new double[(int)nnz];
    M.getDataAsTriplets(ii,jj,v);
    long [] keys = new long[(int)nnz];
    for (int i = 0, len=(int)nnz; i < len; ++i)
      keys[i] = (ii[i])*M.numColumns() + jj[i];


    return dotmul_(keys, v,
                   expr, expr.shape());
  }

  private static Expression mulElm_(double [] M, Variable expr) {
    if (expr == null || M == null)
      throw new NullPointerException("Arguments for mulElm may not be null");

    // Together these checks require every dimension after the first to be 1.
    if ( expr.shape().dim(0) != M.length ||
         (expr.shape().getSize()) != (M.length) )
      throw new DimensionError("Dimensions of operands do not match");

    return dotmul_(Tools.range(0L,M.length), M,
                   expr, expr.shape());

  }
  private static Expression mulElm_(double [] M, Expression expr) {
    if (M == null || expr == null)
      throw new NullPointerException("Arguments for mulElm may not be null");

    if ( expr.shape().dim(0) != M.length ||
         (expr.shape().getSize()) != (M.length) )
      throw new DimensionError("Dimensions of operands do not match");

    FlatExpr e = expr.eval();
    return dotmul_(Tools.range(0L,M.length), M,
                   e.ptrb, e.subj, e.cof, e.bfix, e.inst, e.x, e.shape);
  }

  private static Expression mulElm_(NDSparseArray M, Expression expr) {
    if (M == null || expr == null)
      throw new NullPointerException("Arguments for mulElm may not be null");

    for (int i = 0; i < M.dims.length; ++i) {
      if (M.dims[i] != expr.shape().dim(i))
        throw new DimensionError("Dimensions of operands do not match");
    }
    // Dimensions beyond M's rank must be 1, so M's linear indexes address the expression directly.
    for (int i = M.dims.length; i < expr.shape().nd; ++i) {
      if (1 != expr.shape().dim(i))
        throw new DimensionError("Dimensions of operands do not match");
    }

    for (int i = 0; i < M.dims.length; ++i)
      if (M.dims[i] != expr.shape().dim(i))
        throw new LengthError("Dimension mismatch");

    FlatExpr e = expr.eval();
    return dotmul_(M.inst, M.cof,
                   e.ptrb, e.subj, e.cof, e.bfix, e.inst, e.x, e.shape);
  }

  private static Expression mulElm_(NDSparseArray M, Variable expr) {
    // For a variable the ranks must match exactly.
    if (expr.shape().nd != M.dims.length)
      throw new LengthError("Dimension mismatch");
    for (int i = 0; i < M.dims.length; ++i)
      if (M.dims[i] != expr.shape().dim(i))
        throw new LengthError("Dimension mismatch");

    return dotmul_(M.inst, M.cof,
                   expr, expr.shape());
  }

  /**
   *   Internal helper.
   *   P = dotmul(M,E)
   *@param M Indexes of the values to multiply by
   *@param cof The values to multiply by
   *@param ptrb Row pointers of E
   *@param subj Variable indexes of E
   *@param cofE Coefficients of E
   *@param bfixE Constant terms of E, or null
   *@param inste Indexes of the rows of E, or null if all rows are present
   *@param x Variables of E
   *@param shape The shape of E and of the result.
   *@return P
   */
  private static Expression dotmul_(long [] M, double [] cof,
                                    long [] ptrb, long [] subj,
                                    double [] cofE, double [] bfixE, long [] inste, Variable [] x, Set shape) {
    int nme = M.length;
    long [] inst = inste != null ? inste : Tools.range(0L, ptrb.length-1L);
    int ne  = inst.length;

    long totalnz = 0;
    int nrows = 0;
    {
      int i = 0,j = 0;
      // Merge join of the keys M with the present positions; both must be ascending and free of
      // duplicates. Example: M = {0,2,5} and inst = {1,2,5} keep positions 2 and 5, so nrows is 2.
      while (i < nme && j < ne) {
        if (M[i] < inst[j]) {
          ++i;
        }
        else if (M[i] > inst[j]) {
          ++j;
        }
        else {
          // This first pass only sizes the output, so the arrays below are allocated exactly.
          totalnz += ptrb[j+1]-ptrb[j];
          ++nrows;
          ++i;
          ++j;
        }
      }
    }

    long   [] subj2 = new long[(int)totalnz];
    double [] cof2  = new double[(int)totalnz];
    long   [] ptrb2 = new long[nrows+1];
    long   [] inst2 = new long[nrows];
    double [] bfix2 = bfixE != null ? new double[nrows] : null;

    // Build subj, cof
    {
      int i = 0,j = 0;
      int nzi = 0;
      int ri  = 0;
      while (i < nme && j < ne) {
        if (M[i] < inst[j]) {
          ++i;
        }
        else if (M[i] > inst[j]) {
          ++j;
        }
        else {
          // Copy the row
          for (long t = ptrb[j]; t < ptrb[j+1]; ++t) {
            subj2[nzi] = subj[(int)t];
            // Every term of the row is scaled by the same matrix value.
            cof2[nzi]  = cofE[(int)t]*cof[i];
            ++nzi;
          }

          ptrb2[ri+1] = ptrb2[ri] + (ptrb[j+1] - ptrb[j]);
          inst2[ri]   = inst[j];
          ++ri;
          ++i;
          ++j;
        }
      }
    }
    // Build bfix
    if (bfixE != null) {
      int i = 0,j = 0;
      int ri  = 0;
      while (i < nme && j < ne) {
        if (M[i] < inst[j]) {
          ++i;
        }
        else if (M[i] > inst[j]) {
          ++j;
        }
        else {
          // Each result row matches exactly one row of E, so this adds into a zero entry once.
          bfix2[ri] += cof[i]*bfixE[j];

          ++ri;
          ++i;
          ++j;
        }
      }
    }

    Expression res;
    // If every position of the shape survived, the instance list is dropped to mark the result
    // dense.
    res = new Expr(ptrb2,x,subj2,cof2,bfix2,shape, inst2.length < shape.size ? inst2 : null);
    return res;

  }

  /**
   *   Internal helper
   *   P = dotmul(M,x)
   *@param ii Indexes of the values, also the indexes of the variable elements used
   *@param M  The values to multiply by
   *@param x  Variable to multiply by.
   *@param shape The shape of the result.
   *@return P
   */
  private static Expression dotmul_(long [] ii, double [] M,
                                    Variable x, Set shape) {
    // One row per key, each holding the single variable element at that linear position. Positions
    // not in ii are absent from the result.
    long [] ptrb = Tools.range(ii.length + 1L);
    long [] subj = Tools.arraycopy(ii);
    double [] cof = Tools.arraycopy(M);
    return new Expr(ptrb,new Variable[]{x},subj,cof,null,shape,ii);
  }


  /**
   *   Multiplies an expression by a matrix
   *
   *@param M Matrix to left multiply by
   *@param expr Expression to multiply
   *@return Left multiply expression onto variables.
   */
  public static Expression mul(Matrix M, Expression expr) {
    if (M == null || expr == null)
      throw new NullPointerException("Arguments for mul may not be null");

    int[]        argsrt = null;
    Expression result;

    FlatExpr E = expr.eval();
    int dimpre  = M.numRows(),
      dimmid  = M.numColumns(),
      dimpost;
    Set shape;

    // A one-element expression is treated as a scalar before any dimension check, so it is
    // accepted whatever M's column count.
    if (E.shape.nd == 1 && E.shape.dim(0) == 1) {

      result = mul_0DExpr_Matrix(E.subj, E.cof, E.bfix,
                                 E.x, M);
    }
    else {

      // A vector acts as a column here, giving a result vector of length dimpre.
      if (E.shape.nd == 1 && E.shape.dim(0) == dimmid) {
        dimpost = 1;
        dimmid  = E.shape.dim(0);
        shape = new IntSet(dimpre);
      }
      else if (E.shape.nd == 2 && E.shape.dim(0) == dimmid) {
        dimmid  = E.shape.dim(0);
        dimpost = E.shape.dim(1);
        shape = new NDSet(dimpre,dimpost);
      }
      else
        throw new DimensionError("Expression operand must be one- or two-dimensional, and dimensions must match for multiplication");

      // The dense routine is used only when both operands are dense. Otherwise the sparse routine
      // gets explicit instances.
      if (E.inst == null && M.isSparse() == false) {
        final double [] Mdata = M.getDataAsArray();

        result = mul_DMatrix_2DDExpr(E.ptrb,E.subj,E.cof,E.bfix,E.x,shape,
                                     dimmid,dimpost,
                                     Mdata,dimpre,dimmid);
      }

      else {

        long nnz = M.numNonzeros();
        int [] ii = new int[(int)nnz];
        int [] jj = new int[(int)nnz];
        double [] v = new double[(int)nnz];
        M.getDataAsTriplets(ii,jj,v);

        long [] E_inst = E.inst;
        // The sparse routine needs an explicit position for each row, so a dense expression gets
        // 0..n-1.
        if (E_inst == null)
          E_inst = Tools.range(0L,E.ptrb.length-1L);

        result = mul_SMatrix_2DSExpr(E.ptrb,E.subj,E.cof,E.bfix,E_inst,E.x,shape,
                                     dimmid,dimpost,
                                     ii,jj,v,dimpre,dimmid);
      }
    }
    return result;
  }

  /**
   *   Multiplies expr by M.
   *
   *@param expr Expression to multiply
   *@param M Matrix to right multiply by
   *@return Right multiply expressions onto varaibles.
   */
  public static Expression mul(Expression expr, Matrix M) {
    if (M == null || expr == null)
      throw new NullPointerException("Arguments for mul may not be null");

    Expression res;
    int        [] argsrt = null;
    FlatExpr E    = expr.eval();
    int dimpre,dimmid,dimpost;
    Set shape;

    dimpost = M.numColumns();
    dimmid  = M.numRows();

    // As in the left product, a one-element expression is handled as a scalar ahead of the shape
    // checks.
    if (E.shape.nd == 1 && E.shape.dim(0) == 1) {
      res = mul_0DExpr_Matrix(E.subj,E.cof,E.bfix,
                              E.x,M);
    }
    else {

      // A vector acts as a row here, giving a result of length M.numColumns().
      if (E.shape.nd == 1 && E.shape.dim(0) == dimmid) {
        dimpre  = 1;
        dimmid  = E.shape.dim(0);
        shape   = new IntSet(M.numColumns());
      }
      else if (E.shape.nd == 2 && E.shape.dim(1) == dimmid) {
        dimpre  = E.shape.dim(0);
        dimmid  = E.shape.dim(1);
        shape   = new NDSet(dimpre,dimpost);
      }
      else {
        throw new DimensionError("Expression operand must be one- or two-dimensional, and dimensions must match for multiplication");
      }

      if (E.inst == null && M.isSparse() == false) {
        final double [] Mdata = M.getDataAsArray();
        res = mul_2DDExpr_DMatrix(E.ptrb,E.subj,E.cof,E.bfix,E.x,
                                  shape,
                                  dimpre,dimmid,
                                  Mdata,dimmid,dimpost);
      }
      else {

        long nnz = M.numNonzeros();
        int [] ii = new int[(int)nnz];
        int [] jj = new int[(int)nnz];
        double [] v = new double[(int)nnz];
        M.getDataAsTriplets(ii,jj,v);

        long [] E_inst = E.inst;
        if (E_inst == null)
          E_inst = Tools.range(0L,E.ptrb.length-1L);

        res = mul_2DSExpr_SMatrix(E.ptrb,E.subj,E.cof,E.bfix,E.inst,E.x,
                                  shape,
                                  dimpre,dimmid,
                                  ii,jj,v,dimmid,dimpost);
      }
    }
    return res;
  }

}
