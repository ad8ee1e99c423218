package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * Static class with factory and utility functions for {@link Expression}s.
 */
final public class Expr implements Expression {
  /** 
   * Dense vector times variable.
   *
   * w = v * X, where v is a one-dimensional array.
   *
   * @param v Left-hand side numeric argument.
   * @param X Right-hand side variable argument.
   *
   * @return The product <code>v * X</code>.
   *
   * @throws privelix.fusion.DimensionError If given dimensions do not match.
   * @throws privelix.fusion.NullPointerException If a given argument is null.
   */
  public static Expression mul(double[] v, Variable X) {
    if ( X == null || v == null )
      throw new NullPointerException("Arguments for mul may not be null");

    // A scalar or one-dimensional X gives the same product on either side, so it is passed to
    // mul(X, v).
    if ( X.shape().size == 1 || X.shape().nd == 1 )
      return mul(X,v); // Do it via the other mul.
    else if ( X.shape().nd == 1 && X.shape().dim(0) == v.length )
      return dot(X,v); 
    else if ( X.shape().nd == 2 )
    {
      if ( X.shape().dim(0) != v.length )
        throw new DimensionError("Dimensions of operands do not match");

      // consider X as a matrix
      long rows = X.shape().dim(0);
      long cols = X.shape().dim(1);

      // one result entry per column of X
      long[] ptrb = Tools.range(0L, (cols+1)*rows, rows);

      // There is one coefficient per element of X, rows*cols in all, because each column block
      // repeats v.
      double   [] cof  = new double  [(int)X.shape().size];

      // copy v into each column block
      for (long i = 0; i < cols; ++i)
        Tools.arraycopy(v,0,cof,i*rows,rows);

      long [] varidxs = new long [(int)(cols*rows)];
      int idx = 0;
      for (long j = 0; j < cols; ++j)
        for (long i = 0; i < rows; ++i)
          varidxs[idx++] = i*cols + j;

      // Entry j of the result is column j of X weighted by v. Each entry's terms are listed down
      // the column, so X's row-major index i*cols + j is used. For rows=2 and cols=3 this gives
      // ptrb {0,2,4,6} and varidxs {0,3,1,4,2,5}.
      return new Expr
        ( ptrb
        , new Variable[] { X }
        , varidxs
        , cof
        , null
        , null
        , null
        , 1);
    }
    else
      throw new DimensionError("Dimensions of operands do not match");
  }
    
  /**
   * Variable times dense vector.
   *
   * w = X * v, where v is a one-dimensional array.
   *
   * @param X Left-hand side variable.
   * @param v Right-hand side numeric argument.
   *
   * @return The product <code>X * v</code>.
   *
   * @throws privelix.fusion.DimensionError If given dimensions do not match.
   * @throws privelix.fusion.NullPointerException If a given argument is null.
   */
  public static Expression mul (Variable X, double[] v) {
    if ( X == null || v == null )
      throw new NullPointerException("Arguments for mul may not be null");
    else if ( X.shape().size == 0 )
    {
      // An empty X still yields a single result entry, which has no terms.
      long[] ptrb = { 0,0};
      long[] subj = {};
      double[] cof = {};

      return new Expr
        (ptrb
         ,new Variable[] { X }
         ,subj
         ,cof
         , null
         , null
         , null
         , 1 );
    }
    else if ( X.shape().size == 1 )
    {

      // A one-element X is scaled by each v[i]. That gives v.length entries, each with one term on
      // element 0 of X.
      long[] ptrb = new long[v.length + 1];

      long[] subj = new long[v.length];

      double   [] cof  = new double  [v.length];

      for (int i = 0; i < ptrb.length ; ++i)
        ptrb[i] = i;
      for (int i = 0; i < subj.length; ++i)
        subj[i] = 0;
      for (int i = 0; i < cof.length ; ++i)
        cof[i] = v[i];

      return new Expr
        (ptrb
         ,new Variable[] { X }
         ,subj
         ,cof
         , null
         , null
         , null
         , 1 );
    }
    else if ( X.shape().nd == 1 && X.shape().dim(0) == v.length)
      return dot(X,v);
    else if ( X.shape().nd == 2 )
    {
      // The number of columns of X must equal the length of v. Only then does each row hold
      // exactly one copy of v.
      if ( X.shape().dim(1) != v.length )
        throw new DimensionError("Dimensions of operands do not match");

      //(X1 x v_1) + ... + (X_n * v_n)

      long[] ptrb  = Tools.range(0L,X.shape().size+X.shape().dim(1), 
                                (long) X.shape().dim(1));
      long[] instj = Tools.range(0L,X.shape().size);

      double   [] cof  = new double [(int)X.shape().size];
      long xd = X.shape().dim(1);
      // copy v into each row
      for (long i = 0; i < X.shape().dim(0); ++i)
        Tools.arraycopy(v,0,cof,i*xd,xd);

      // Row r of X dotted with v becomes entry r. For X of 2x3, ptrb is {0,3,6}, instj is 0..5 and
      // cof is v repeated twice.
      return new Expr
        (ptrb
         ,new Variable[] { X }
         ,instj
         ,cof
         , null
         , null
         , null
         , 1 );
    }
    else
      throw new DimensionError("Dimensions of operands do not match");

  }
    
  /**
   * Variable times matrix.
   *
   * v = X * M, where M is a {@link privelix.fusion.Matrix}.
   *
   * @param M Right-hand side numeric matrix argument.
   * @param X Left-hand side variable argument.
   *
   * @return The product <code>X * M</code>.
   *
   * @throws privelix.fusion.DimensionError If given dimensions do not match.
   * @throws privelix.fusion.NullPointerException If a given argument is null.
   */
  public static Expression mul(Variable X, Matrix M) {
    if ( X == null || M == null )
      throw new NullPointerException("Arguments for mul may not be null");
      
    
    int
      M_dimj = M.numColumns();
    long   
      M_nnz  = M.numNonzeros();

    int x_dimi, x_dimj;

    // A one-element X is a scalar, so the product reduces to scaling M.
    if ( X.shape().nd == 1 && X.shape().dim(0) == 1 )
    {
      // trivial case, just scalar-matrix multiply 
      return mul(M,X);
    }
    else if ( X.shape().nd == 1 ) // vector
    {
      // A one-dimensional X is treated as a 1 x n row. M must then have n rows.
      if ( M.dimi != X.shape().size )
        throw new LengthError("Operand shapes do not match.");
      x_dimi = 1;
      x_dimj = X.shape().dim(0);
    }
    else if ( X.shape().nd == 2 )
    {
      if ( M.dimi != X.shape().dim(1) )
        throw new LengthError("Operand shapes do not match.");

      x_dimi = X.shape().dim(0);
      x_dimj = X.shape().dim(1);
    }
    else
      throw new LengthError("Variable must be one- or two-dimensional.");
    
    int dimi = x_dimi, dimj = M_dimj;

    Set shape = null;

    if ( X.shape().nd == 1 )
      shape = new IntSet(dimj);
    else if ( X.shape().nd == 2 )
      shape = new NDSet(dimi,dimj);

    if ( ! M.isSparse() )
    {
      // A dense M gives a dense result with dimi*dimj entries, each a sum of x_dimj terms.
      long dense_nnz = (long)dimi*dimj;

      double[] dense = M.getDataAsArray();

      long [] ptrb = Tools.range(0L,dense_nnz*x_dimj+1,x_dimj);

      long [] subj = new long[dimi*dimj*x_dimj];
      int subj_i = 0;
      for (int i = 0; i < dimi; ++i)
        for (int j = 0; j < dimj; ++j)
          for (int k = 0; k < x_dimj; ++k)
            subj[subj_i++] = (long)i*x_dimj + k;

      double [] cofs = new double[dimi*dimj*x_dimj];
      int cofs_i = 0;
      for (long i = 0; i < dimi; ++i)
        for (long j = 0; j < dimj; ++j)
          for (long k = 0; k < x_dimj; ++k)
            cofs[cofs_i++] = dense[(int)(k*dimj + j)];
      return new Expr
        ( ptrb
         ,new Variable[]{X}
         , subj
         ,cofs
         , null
         , shape
         , null );
    }
    else if ( M_nnz > 0 )
    {
      int [] rasubs = new int[(int)M_nnz];
      int [] colsubs = new int[(int)M_nnz];
      double[] vals  = new double[(int)M_nnz];
      long [] vind = Tools.range(0L,M_nnz);
      M.getDataAsTriplets(rasubs,colsubs,vals);

      // sort the nonzeros by column
      if ( M_nnz > M_dimj )
        Sort.argbucketsort(vind,colsubs,0L,M_nnz, 0,M_dimj);
      else
        Sort.argsort(vind,colsubs,0L,M_nnz,false);
      // count number of distinct columns
      long M_nz_distinct = 0;
      if ( M_nnz > 0 )
        M_nz_distinct = 1;
      long j = 1;
      while ( j < M_nnz && j < M_nnz )
      {
        if (  colsubs[(int)vind[(int)j]] > colsubs[(int)vind[(int)j-1]] )
          ++M_nz_distinct;
        ++j;
      }
      // Each row of X produces one result entry per distinct nonzero column of M.
      M_nz_distinct = M_nz_distinct * dimi;


      long [] ptrb = new long[ (int)M_nz_distinct+1];
      long [] instj = new long[ (int)(M_nnz * dimi)];

      long []subj = new long[ (int)M_nz_distinct];
      
      double[] cofs = new double[(int)(M_nnz*dimi)];

      j = 0;
      long idx = 0;
      for (long k = 0; k < dimi; ++k)
      {
        long a = 0;
        while ( a < M_nnz && a < M_nnz )
        {
          long b = a;
          long M_colsubs_a = colsubs[(int)vind[(int)a]];
          while ( a < M_nnz && M_colsubs_a == colsubs[(int)vind[(int)a]] )
            ++a;
          ptrb[(int)j+1] = ptrb[(int)j] + a-b;
          // Only nonzero result positions are stored. Their row-major indexes in the dimi x M_dimj
          // result go into subj, which is passed as the last constructor argument.
          subj[(int)j] = k*M_dimj + M_colsubs_a;
          for (long i = b; i < a; ++i)
          {
            // A term of entry (k, col) is X[k, row] for each nonzero M[row, col].
            instj[(int)idx] = k*x_dimj + rasubs[(int)vind[(int)i]];
            cofs [(int)idx] = vals [(int)vind[(int)i]];
            ++idx;
          }
          ++j;
        }
      }
      return new Expr
        ( ptrb
         ,new Variable[] { X }
         , instj
         , cofs
         , null
         , shape
         , subj);
    }
    else
    {
      // An M with no nonzeros gives zero entries and an empty index list, while keeping the full
      // result shape.
      return new Expr
        (new long[] { 0 }
         ,new Variable[] {X}
         ,new long[0]
         ,new double[0]
         , null
         , shape
         , new long[0]);
    }
  }
    
  /**
   * Matrix times variable.
   *
   * v = M * X, where M is a {@link privelix.fusion.Matrix}.
   *
   * @param X Right-hand side variable argument.
   * @param M Left-hand side numeric matrix argument.
   *
   * @return The product <code>M * X</code>.
   *
   * @throws privelix.fusion.DimensionError If given dimensions do not match.
   * @throws privelix.fusion.NullPointerException If a given argument is null.
   */
  public static Expression mul(Matrix M, Variable X) {
    if ( X == null || M == null )
      throw new NullPointerException("Arguments for mul may not be null");
      
    Set      xshape = X.shape();

    int dimi = 0, dimj = 0;

    if ( xshape.nd == 1 )
    {
      dimi = xshape.dim(0);
      dimj = 1;
    }
    else if ( xshape.nd == 2 )
    {
      dimi = xshape.dim(0);
      dimj = xshape.dim(1);
    }
    else
      throw new LengthError("Operand shapes do not match.");

    int        M_dimi = M.numRows(), M_dimj = M.numColumns();

    Set shape = null;
    if ( X.shape().nd == 1 && X.shape().dim(0) == 1 )
      shape  = new NDSet(M_dimi,M_dimj);
    else if ( X.shape().nd == 1 )
      shape = new IntSet(M_dimi);
    else
      shape = new NDSet(M_dimi,dimj);
    
    if ( xshape.nd == 1 && xshape.dim(0) == 1 )
    {
      // scalar matrix product
      if ( M.isSparse() )
      {

        int[] subi = new int[(int)M.numNonzeros()], subj = new int[(int)M.numNonzeros()];
        double[] cof = new double[(int)M.numNonzeros()];
        M.getDataAsTriplets(subi,subj,cof);

        long [] subs = new long[(int)(subj.length)];
        // Each nonzero of M becomes one entry with a single term on X's only element. Its
        // row-major position in the result is kept in subs.
        for (int i = 0; i < subj.length; ++i)
          subs[i] = (long)subi[i] * M_dimj + subj[i];
        return new Expr
          (Tools.range(0L,M.numNonzeros()+1)
           ,new Variable[]{X}
           , Tools.makevector(0L,(int)M.numNonzeros())
           , cof
           , null
           , shape
           , subs);
      }
      else
      {
        // For a dense M every element is an entry on element 0 of X, in the order of
        // getDataAsArray, with no index list.
        long [] subj = new long[(int)M.numNonzeros()];
        for (int i = 0; i < subj.length; ++i) subj[i] = 0;
        return new Expr
          (Tools.range(0L,M.numNonzeros()+1)
           ,new Variable[]{X}
           , subj
           , M.getDataAsArray()
           , null
           , shape
           , null);
      }
    }
    else if ( M_dimj != dimi ) 
      throw new LengthError("Operand shapes do not match.");
    else if ( M.isSparse() )
    {
      // sparse matrix times variable
      if ( M.numNonzeros() > 0 ) 
      {
        final int [] I = new int[(int)M.numNonzeros()], J = new int[(int)M.numNonzeros()];
        final double[] V  = new double[(int)M.numNonzeros()];
        final int M_nnz =  V.length;
        
        M.getDataAsTriplets(I,J,V);
        final int nzcount = V.length * dimj;

        // count the runs of equal row indexes
        int M_I_nzj = 0;
        // Only adjacent equal row indexes are merged into one run. The count, and the entries
        // built below, rely on getDataAsTriplets returning rows grouped together.
        for (int j = 0; j < M_nnz; )
        {
          int row = I[j];
          ++j;
          while ( j < M_nnz && row == I[j] )
            ++j;
          ++M_I_nzj;
        }

        int numrows = M_I_nzj * dimj;


        long [] ptrb = new long[numrows+1];
        long [] rptr = new long[numrows];
        long [] subj = new long[nzcount];


        double [] cof  = new double [nzcount];

        if ( M_I_nzj > 0 )
        {
          int rptr_idx = 0;

          int subj_idx = 0;
          int j = 0;
          while ( j < M_nnz ) // go over each run of equal rows
          {
            int startj = j;
            int row = I[startj];
            ++j;
            while ( j < M_nnz && row == I[j] )
              ++j;

            for (int k = 0; k < dimj; ++k)
            {
              // For each run of M's row and each column k of X there is one result entry. Example:
              // for M 2x2 with nonzeros (0,0),(0,1),(1,1) and dimj=2, ptrb is {0,2,4,5,6} and rptr
              // is {0,1,2,3}.
              ptrb[rptr_idx+1] = ptrb[rptr_idx] + (j - startj);

              rptr[rptr_idx]   = (long)row * dimj + k;

              for (int kk = startj; kk < j; ++kk)
              {
                // The term for M[row,J] uses X[J,k] at the row-major index J*dimj + k.
                subj[subj_idx] = (long)J[kk] * dimj + k;
                cof [subj_idx] = V[kk];
                ++subj_idx;
              }
              ++rptr_idx;
            }
          }
        }

        // When every result position has an entry, the index list is dropped.
        if ( rptr.length == M_dimi * dimj )
          rptr = null;

        return new Expr
          ( ptrb
           ,new Variable[] { X }
           , subj
           , cof
           , null
           , shape
           , rptr);
      }
      else
        return new Expr
          (new long[] { 0 }
           ,new Variable[] {X}
           ,new long[0]
           ,new double[0]
           , null
           , shape
           , new long[0]);
    }
    else
    {
      final double[]   vals  = M.getDataAsArray();

      final long[] subj  = new long[M_dimi * M_dimj * dimj];
      final double[]   cof   = new double[M_dimi * M_dimj * dimj];
      // The step is raised to 1 when M has no columns, so range() never gets a zero step.
      final long[] ptrb  = Tools.range(0L,M_dimi*M_dimj*dimj+1,M_dimj > 0 ? M_dimj : 1);

      int ofs = 0;
      for (int k = 0; k < M_dimi; ++k)
        for (int a = 0; a < dimj; ++a)
          for (int i = 0; i < M_dimj; ++i)
          {
            // Entry (k,a) = sum_i M[k,i]*X[i,a]. Here X[i,a] sits at i*dimj + a and M is read
            // row-major.
            subj[ofs] = i*dimj + a;
            cof[ofs] = vals[k*M_dimj+i];
            ++ofs;
          }
      return new Expr
        ( ptrb
         ,new Variable[] { X }
         , subj
         , cof
         , null
         , shape
         , null);
    }
  } 

  private static Expression dot_(Matrix X, Expression A) {
    if ( X.numRows() != A.shape().dim(0) || X.numColumns() != A.shape().dim(1) )
      throw new DimensionError("Dimensions of operands do not match");
    // This rejects an A whose extra trailing dimensions would make its size differ from the matrix
    // size.
    if ( X.numRows()*X.numColumns() != A.shape().getSize() )
      throw new DimensionError("Dimensions of operands do not match");

    long nnz = X.numNonzeros();
    int [] isub = new int[(int)nnz]; 
    int [] jsub = new int[(int)nnz];
    double  [] kval = new double[(int)nnz];

    X.getDataAsTriplets(isub,jsub,kval);

    long[] subk = new long[(int)nnz];
    // Each nonzero of X is turned into its row-major position in A, and inner_ pairs these
    // positions with A's entries.
    for (int i = 0; i < subk.length; ++i)
      subk[i] = isub[i] * X.numColumns() + jsub[i];


    FlatExpr Ae = A.eval();

    return inner_(subk,kval,Ae.ptrb,Ae.subj,Ae.cof,Ae.bfix,Ae.inst,Ae.x);
  }

  private static Expression dot_(Matrix X, Variable b) {
    if ( X.numRows() != b.shape().dim(0) || X.numColumns() != b.shape().dim(1) )
      throw new DimensionError("Dimensions of operands do not match");
    if ( X.numRows()*X.numColumns() != b.shape().getSize() )
      throw new DimensionError("Dimensions of operands do not match");

    long nnz = X.numNonzeros();
    int [] isub = new int[(int)nnz]; 
    int [] jsub = new int[(int)nnz];
    double  [] kval = new double[(int)nnz];

    X.getDataAsTriplets(isub,jsub,kval);

    long[] subk = new long[(int)nnz];
    for (int i = 0; i < subk.length; ++i)
      subk[i] = isub[i] * X.numColumns() + jsub[i];

    return inner_(subk,kval,b);
  }

  private static Expression dot_(double[] c, Variable X) {
    if ( X == null || c == null )
      throw new NullPointerException("Arguments for dot may not be null");
    else if ( ! ( X.shape().dim(0) == c.length && X.shape().size == c.length ))
      throw new DimensionError("Dimensions of operands do not match");
        
    // c is dense, so its positions are simply 0 .. c.length-1.
    return inner_(Tools.range(0L,c.length),c,X);
  }

  private static Expression dot_(double[] c, Expression E) {
    if ( c == null || E == null )
      throw new NullPointerException("Arguments for dot may not be null");
    else if ( ! ( E.shape().dim(0) == c.length && E.shape().size == c.length ))
      throw new DimensionError("Dimensions of operands do not match");
        
    FlatExpr Ee = E.eval();

    return inner_(Tools.range(0L,c.length),c,Ee.ptrb,Ee.subj,Ee.cof,Ee.bfix,Ee.inst,Ee.x);
  }

  private static Expression dot_(NDSparseArray S, Expression E) {
    if ( S == null || E == null )
      throw new NullPointerException("Arguments for dot may not be null");
    else 
    {
      for (int i = 0; i < S.dims.length; ++i)
        if ( S.dims[i] != E.shape().dim(i) )
          throw new DimensionError("Dimensions of operands do not match");
      // E may have more dimensions than S only if every extra one has length 1.
      for (int i = S.dims.length; i < E.shape().nd; ++i)
        if ( 1 !=  E.shape().dim(i) )
          throw new DimensionError("Dimensions of operands do not match");
      for (int i = 0; i <  S.dims.length; ++i)
        if ( S.dims[i] != E.shape().dim(i) )
          throw new LengthError("Dimension mismatch");
      FlatExpr Ee = E.eval();
      return inner_(S.inst,S.cof,Ee.ptrb,Ee.subj,Ee.cof,Ee.bfix,Ee.inst,Ee.x);
    }
  }

  private static Expression dot_(NDSparseArray S, Variable X) {
    // Unlike the Expression overload, a Variable must have exactly as many dimensions as S.
    if ( X.shape().nd != S.dims.length )
      throw new LengthError("Dimension mismatch");
    else
    {
      for (int i = 0; i <  S.dims.length; ++i)
        if ( S.dims[i] != X.shape().dim(i)  )
          throw new LengthError("Dimension mismatch");

      return inner_(S.inst,S.cof,X);
    }
  }

}
