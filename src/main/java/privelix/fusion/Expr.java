package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
  Linear expression stored in sparse row format: for each row, the terms are given by
  subscripts into the stacked variables and their coefficients, plus an optional constant part.
  */
public final class Expr implements Expression {
  private double[] cof_v;
  private long[] subj;
  private long[] ptrb;
  private double[] bfix;
  private Set    shape_p;
  private Variable[]     x;
  private Model  model;
  private long[] inst;
  private long[] varsb;

  /** Construct an expression directly from sparse data in CRS format.

  @param ptrb  Row pointers.
  @param x  Variables in the expression.
  @param subj  Subscripts of the variables referred to by each term.
  @param cof  Coefficients of each term.
  @param bfix  Constant part of each row. Can be `null`.
  @param shape  Expression shape. Can be `null`.
  @param inst  Instance of each row. Can be `null`.
  */

  public Expr(long[] ptrb,Variable[] x,long[] subj,double[] cof,
              double[] bfix,Set shape,long[] inst)
  {
    this.model = extractModel(x);
    this.shape_p   = shape;
    this.x     = x;

    // fill varsb data
    varsb = new long[this.x.length+1];
    for (int i = 0, len= this.x.length; i < len; ++i)
    {
      varsb[i+1] = varsb[i] + this.x[i].shape().size;
    }

    // Validate data
    int nptrb = ptrb.length;
    // The last row pointer is the total term count, so ptrb needs at least one entry or this read
    // fails before validation runs.
    long nnz = ptrb[nptrb-1];
    validateData(ptrb, x, subj, cof, bfix, this.shape_p, inst);

    // define inst
    if (inst != null)
      this.inst = Tools.arraycopy(inst);
    else
      this.inst = null;

    // define shape
    this.shape_p = shape != null ? shape : Set.make(ptrb.length-1);

    // store values
    this.subj = new long[(int)nnz]; 
    this.cof_v    = new double[(int)nnz];
    this.ptrb = new long[ptrb.length];
    this.bfix = bfix == null ? null : new double[bfix.length];

    Tools.arraycopy(ptrb,0,this.ptrb,0,this.ptrb.length);
    Tools.arraycopy(subj,0L,this.subj,0L,nnz);
    Tools.arraycopy(cof,0L,cof_v,0L,nnz);
    if (this.bfix != null)
      Tools.arraycopy(bfix,0,this.bfix,0,this.bfix.length);
  }

  /**
   * Stores the given arrays without copying, so they are shared with the caller and with any Expr
   * built from the same data. Callers must not change them afterwards.
   */
  protected Expr(long[] ptrb,Variable[] x,long[] subj,double[] cof_v,
		 double[] bfix,Set shape,long[] inst,int private_construct_tag)
  {
    this.model = extractModel(x);
    this.shape_p   = shape;
    this.x     = x;

    
    this.ptrb = ptrb;
    this.subj = subj;
    this.cof_v    = cof_v;
    // The public constructor's validation does not run here, so this length check is the only one.
    if (this.subj.length != this.cof_v.length)
      throw new SparseFormatError("Mismatching subj and cof");

    // fill varsb data
    varsb = new long[this.x.length+1];
    for (int i = 0, len= this.x.length; i < len; ++i)
    {
      varsb[i+1] = varsb[i] + this.x[i].shape().size;
    }

    this.bfix = bfix;
    this.shape_p = shape != null ? shape : new IntSet(ptrb.length-1);
    this.inst = inst;
  }

  /**
   * An Expr source shares all of its arrays, so the two objects are backed by the same data.
   */
  protected Expr(Expression expr1)
  {
    if (expr1 instanceof Expr)
    {
      Expr expr = (Expr) expr1;
      this.model = expr.model;

      this.shape_p   = expr.shape_p;
      this.ptrb = expr.ptrb;
      this.subj = expr.subj;
      this.x    = expr.x;

      this.cof_v    = expr.cof_v;
      this.bfix = expr.bfix;
      this.varsb = expr.varsb;
      this.inst = expr.inst;
    }
    else
    {
      // Any other Expression is flattened first, and varsb is rebuilt from its variables.
      FlatExpr expr = expr1.eval();
      this.model = expr1.getModel();

      this.shape_p   = expr.shape;
      this.ptrb = expr.ptrb;
      this.subj = expr.subj;
      this.x    = expr.x;

      this.cof_v    = expr.cof;
      this.bfix = expr.bfix;
      this.varsb = new long[x.length+1];
      for (int i = 0, len= this.x.length; i < len; ++i)
      {
        varsb[i+1] = varsb[i] + this.x[i].shape().size;
      }
      this.inst = expr.inst;
    }
  }

  /** Creates a string representation of an Expr. */

  @Override
  public String toString()
  {
    final privelix.fusion.Utils.StringBuffer buf = new privelix.fusion.Utils.StringBuffer();

    buf.a("Expr(ndim=(").a(shape_p.dim(0));
    for (int i = 1, nd = shape_p.nd; i < nd; ++i)
      buf.a(",").a(shape_p.dim(i));
    buf.a("),\n     [ ");

    // A single row pointer means zero rows, so only the brackets are printed.
    if (ptrb.length > 1)
    {
      if (inst == null)
      {
        tostr(buf,(int)0);
        for (int k = 1, len = ptrb.length-1; k < len; ++k)
        {
          buf.a(",\n       "); tostr(buf,k);
        }
      }
      else if ( inst.length > 0 )
      {
        buf.a("(").a(shape_p.idxtokey(inst[0])).a(") -> ");
        tostr(buf,(int)0);
        for (int k = 1, len = ptrb.length-1; k < len; ++k)
        {
          buf.a(",\n       (").a(shape_p.idxtokey(inst[k])).a(") -> ");
          tostr(buf,k);
        }
      }
    }

    buf.a(" ])");

    return buf.toString();
  }


  private void tostr(privelix.fusion.Utils.StringBuffer buf, int k)
  {
    for (long i = ptrb[k], e = ptrb[k+1]; i < e; ++i)
    {
      long idx = subj[(int)i];
      double c = cof_v[(int)i];

      if (c < 0.0)
      {
        int ix = 0;
        while ( varsb[ix+1] <= idx ) ++ix;

        // A coefficient of exactly -1 prints only the sign before the element name.
        if (c < -1.0 || -1.0 < c)
          buf.a(" - ").a(-c).a(" ");
        else
          buf.a(" - ").a(" ");
        x[ix].elementName(idx-varsb[ix],buf);
      }
      else
      {
        int ix = 0;
        while ( varsb[ix+1] <= idx ) ++ix;
          if (c < 1.0 || 1.0 < c)
            buf.a(" + ").a(c).a(" ");
          else 
            buf.a(" + ").a(" ");

          x[ix].elementName(idx-varsb[ix],buf);
      }
    }

    if (bfix != null)
    {
      // bfix is indexed by row, so it must hold one value per row.
      if (bfix[k] < 0.0)
        buf.a(" - ").a(-bfix[k]);
      else
        buf.a(" + ").a( bfix[k]);
    }
  }


  /**
   * Concatenates the arrays in order. The buffer doubles when full and is trimmed to the exact
   * count at the end.
   */
  private static Variable[] varstack(Variable[][] x_p)
  {
    int l = 0;
    Variable[] x = new Variable[1024]; // initial capacity, doubled when full
    for (int i = 0, len = x_p.length; i < len; ++i)
      for (int j = 0, len_j = x_p[i].length; j < len_j; ++j)
      {
        if (x.length == l)
        {
          Variable[] x_new = new Variable[2*x.length];
          System.arraycopy(x,0,x_new,0,x.length);
          x = x_new;
        }
        x[l] = x_p[i][j];
        ++l;
      }
    if (x.length > l)
    {
      Variable[] x_new = new Variable[l];
      System.arraycopy(x,0,x_new,0,l);
      x = x_new;
    }

    return x;
  }

  private static Variable[] varstack(Variable[] x_1,Variable[] x_2)
  {
    // Returns the other argument itself, not a copy.
    if (x_1 == null) return x_2;
    if (x_2 == null) return x_1;
    Variable[] x_out = new Variable[x_1.length+x_2.length];
    for (int i = 0, len = x_1.length; i < len; ++i)
      x_out[i] = x_1[i];
    for (int i = 0, len = x_2.length; i < len; ++i)
      x_out[i+x_1.length] = x_2[i];

    return x_out;
  }

  /** Reshape an Expression into a one-dimensional Expression of the same size. */

  public static Expression flatten(Expression expr) { if (expr == null) throw new NullPointerException("Arguments for flatten may not be null"); return reshape(expr,(int)expr.shape().size); }

  /** Reinterpret an Expression with a new shape.

  The new shape must have the same number of elements as the current shape of the expression.

  @param expr The Expression to reshape.
  @param shape New dimension.
  @return (Expression)
  */

  public static Expression reshape(Expression expr,int shape) { if (expr == null) throw new NullPointerException("Arguments for reshape may not be null"); return reshape(expr,new IntSet(shape)); }



  public static Expression reshape(Expression expr,int d1 ,int d2) { if (expr == null) throw new NullPointerException("Arguments for reshape may not be null"); return reshape(expr,new NDSet(d1 ,d2)); }

  /** If `shape.size != expr.shape().size` an exception is thrown.

  @param expr The Expression to reshape.
  @param shape New shape of the Expression.
  @return (Expression)
  */

  public static Expression reshape(Expression expr,Set shape) throws DimensionError
  {
    if (expr == null || shape == null) throw new NullPointerException("Arguments for reshape may not be null");
    // Only the element count must match. The row data is reused as is under the new shape.
    if (shape.size != expr.shape().size) throw new DimensionError("New shape has wrong number of elements");


    if (expr instanceof Expr)
    {
      Expr e = (Expr)(expr) ;
      // Shares the arrays of e rather than copying them.
      return new Expr(e.ptrb,e.x,e.subj,e.cof_v,e.bfix,shape,e.inst,1);
    }
    else
    {
      FlatExpr f = expr.eval();
      return new Expr(f.ptrb,f.x,f.subj,f.cof,f.bfix,shape,f.inst,1);

    }
  }

  /** Number of rows of the expression.

  @return (`int64`)
  */

  public long size() { return ptrb.length-1; }

  /** Evaluate the expression as a FlatExpr.

  @return (FlatExpr)
  */

  @Override
  public FlatExpr eval()
  {
    // ptrb, subj, cof, bfix and inst are copied. The variable array and shape are passed on shared.
    double[] bfix_p = this.bfix == null ? null : Tools.arraycopy(this.bfix);
    long[]   inst_p = this.inst == null ? null : Tools.arraycopy(this.inst);


    return new FlatExpr(bfix_p,
                        Tools.arraycopy(this.ptrb),
                        Tools.arraycopy(this.subj),
                        this.x,
                        Tools.arraycopy(this.cof_v),
                        shape_p,
                        inst_p);
  }

  /** Constant expression of zeros.

  @param size Size.
  @return (Expression)
  */

  public static Expression zeros(int size) throws IllegalArgumentException
  {

    // size+1 zero pointers make every row empty, so each value comes from bfix alone.
    long[] ptrb = Tools.makevector((long)0,1+size);
    Variable[] x = new Variable[0];
    long[] subj = new long[0];
    double[] cof = new double[0];
    double[] bfix = Tools.zeros(size);

    return new Expr(ptrb,x,subj,cof,bfix,null,null,1);
  }



  public static Expression ones(int size) throws IllegalArgumentException
  {
    long[] ptrb = Tools.makevector((long)0,1+size);
    long[] subj = new long[0];
    double[] cof = new double[0];
    double[] bfix = Tools.ones(size);

    return new Expr(ptrb,new Variable[0],subj,cof,bfix,null,null,1);
  }


  /** Construct a constant expression from sparse data.

  @return (Expression)
  */

  public static Expression constTerm(NDSparseArray data)
  {
    Set    shape = Set.make(data.dims);

    // All row pointers are zero. Each sparse entry becomes one constant row, placed by its
    // instance index.
    long[] ptrb = new long[data.inst.length+1];
    Variable[] x = new Variable[0];

    long[] subj = new long[0];
    double[] cof = new double[0];
    double[] bfix = Tools.arraycopy(data.cof);
    long[] inst = Tools.arraycopy(data.inst);

    return new Expr(ptrb,x,subj,cof,bfix,shape,inst);
  }



  public static Expression constTerm(Matrix matr)
  {


    Set    shape = Set.make((int)matr.numRows(),(int)matr.numColumns());
    long[] ptrb = new long[(int)(matr.numNonzeros()+1)];
    Variable[] x = new Variable[0];
    long[] subj = new long[0];
    double[] cof = new double[0];
    double[] bfix = null;
    long[] inst = null;

    if (matr.isSparse())
    {
      int[] subi  = new int[(int)matr.numNonzeros()];
      int[] subj_p= new int[(int)matr.numNonzeros()];
      bfix = new double[(int)matr.numNonzeros()]; //cof
      matr.getDataAsTriplets(subi,subj_p,bfix);
      inst = new long[(int)matr.numNonzeros()];
      // Linear index row*numColumns+column, computed in long. With 3 columns, entry (1,2) gets
      // 5.
      for (int i = 0, n = (int)matr.numNonzeros(); i < n; i++)
        inst[i] = (long)subi[i]*matr.numColumns() + subj_p[i];
    }
    else
      bfix = matr.getDataAsArray();

    return new Expr(ptrb,x,subj,cof,bfix,shape,inst);
  }



  public static Expression constTerm(double d)
  {

    long[] ptrb = new long[] {0,0};
    Variable[] x = new Variable[0];
    long[] subj = new long[0];
    double[] cof = new double[0];
    double[] bfix = new double[] { d };

    return new Expr(ptrb,x,subj,cof,bfix,null,null,1);
  }



  public static Expression constTerm(Set shape,double v)
  {

    long[] ptrb = Tools.makevector((long)0,(int)(shape.size+1));
    Variable[] x = new Variable[0];
    long[] subj = new long[0];
    double[] cof = new double[0];
    double[] bfix = Tools.makevector(v,(int)shape.size);

    return new Expr(ptrb,x,subj,cof,bfix,shape,null,1);
  }

  /**
  @param size Size of the constant vector
  @param v Value of each element.
  @return (Expression)
  */

  public static Expression constTerm(int size,double v)
  {

    long[] ptrb = Tools.makevector((long)0,size+1);
    Variable[] x = new Variable[0];
    long[] subj = new long[0];
    double[] cof = new double[0];
    double[] bfix = Tools.makevector(v,size);

    return new Expr(ptrb,x,subj,cof,bfix,null,null,1);
  }


  /** Construct a constant expression from a matrix, flattened row by row into the fixed term.

  @param m A matrix that will be flattened to get the values in the fixed term.
  @return (Expression)
  */

  public static Expression constTerm(double[][] m)
  {
    if (m == null) throw new NullPointerException("Arguments for constTerm may not be null");
    // The column count is taken from m[0], so every row must be at least that long. An empty m
    // fails at m[0].
    int size = m.length*m[0].length;

    long[] ptrb = Tools.makevector((long)0,size+1);
    Variable[] x = new Variable[0];
    long[] subj = new long[0];
    double[] cof = new double[0];

    double[] bfix = new double[size];
    int k = 0;
    for (int i = 0; i < m.length; i++)
      for (int j = 0; j < m[0].length; j++)
      {
        bfix[k] = m[i][j];
        ++k;
      }

    return new Expr(ptrb,x,subj,cof,bfix,Set.make(m.length,m[0].length),null,1);
  }

  /** Construct a constant expression from a vector.

  @param v The values of the fixed term.
  @return (Expression)
  */



  public static Expression constTerm(double[] v)
  {
    if (v == null) throw new NullPointerException("Arguments for constTerm may not be null");

    long[] ptrb = Tools.makevector((long)0,v.length+1);
    Variable[] x = new Variable[0];
    long[] subj = new long[0];
    double[] cof = new double[0];
    double[] bfix = Tools.arraycopy(v);

    return new Expr(ptrb,x,subj,cof,bfix,null,null,1);
  }

  /** Number of nonzero coefficients in the expression.

  @return (`int64`)
  */

  public long numNonzeros() { return cof_v.length; }


  private static Expression sum_expr(Expression expr,int d1,int d2)
  {
    // d1 is inclusive and d2 exclusive. For example, d1=1 and d2=2 sums dimension 1 alone.
    if (d1 < 0 || d2 <= d1 || expr.shape().nd < d2)
      throw new DimensionError("The sum-dimension is invalid or out of bounds");

    FlatExpr e = expr.eval();
    // With no elements, only the shape is reduced. An empty pre or post part gets an empty inst
    // array, otherwise inst is null.
    if (e.shape.size == 0)
    {
      int[] newshp = new int[e.shape.nd-(d2-d1)];

      long pre      = 1;
      long sumdim   = 1;
      long post     = 1;
      for (int j = 0; j < d1; j++)
      {
        pre *= e.shape.dim(j); newshp[j] = e.shape.dim(j);
      }
      for (int j = d1; j < d2; j++)
        sumdim *= e.shape.dim(j);
      for (int j = d2; j < e.shape.nd; j++)
      {
        post *= e.shape.dim(j); newshp[j-d2+d1] = e.shape.dim(j);
      }
      if (pre == 0 || post == 0)
        return new Expr(new long[]{0},e.x,new long[]{},new double[]{},new double[]{},Set.make(newshp),new long[]{});
      else
        return new Expr(new long[]{0},e.x,new long[]{},new double[]{},new double[]{},Set.make(newshp),null);
    }
    else
    {
      /* Non-empty case */

      /* We simply give all the rows of f a unique key, basically just:
         newkey := key%post + (key / (post*sumdim))*post
         and then sort by that
      */

      long[] key = e.inst;
      // A null inst means dense rows, so row i has key i.
      if (key == null) key = Tools.range((long)0,e.ptrb.length-1);

      long[] newkey = new long[key.length];
      long[] origord = new long[key.length];
      long pre      = 1;
      long sumdim   = 1;
      long post     = 1;

      for (int j = 0; j < d1; ++j)
        pre *= e.shape.dim(j);
      for (int j = d1; j < d2; ++j)
        sumdim *= e.shape.dim(j);
      for (int j = d2; j < e.shape.nd; ++j)
        post *= e.shape.dim(j);

      for (int i = 0; i < key.length; ++i)
      {
        // Drops the summed dimensions from the key. For shape (2,3,4) with d1=1 and d2=2, pre=2,
        // sumdim=3 and post=4. Key 17, which is (1,1,1), maps to 17%4 + (17/12)*4 = 5, which is
        // (1,1) in shape (2,4). Its origord is (17/4)%3 = 1.
        newkey[i]  = key[i] % post + (key[i] / (post * sumdim)) * post;
        origord[i] = (key[i] / post) % sumdim;
      }

      long[] perm = Tools.range((long)0,(long)(key.length));
      // Sorts by new key, then by position along the summed dimensions, so the terms in each block
      // follow the summed index order.
      CommonTools.argQsort(perm,newkey,origord,(long)0,(long)(key.length));

      /* Now identify blocks */
      long numblk = 1;
      // After sorting, equal new keys are adjacent, so each rise starts a new block.
      for (int i = 1; i < newkey.length; ++i)
        if (newkey[(int)perm[i]] > newkey[(int)perm[i-1]])
          ++numblk;

      long[] rsubp = new long[(int)(numblk+1)];
      long[] rsubb = new long[e.subj.length];
      double[] rcof = new double[e.cof.length];

      int p = 0;    // iterator into index array of new keys.
      for (long blk = 0; blk < numblk; ++blk)
      {
        int s0 = p;
        long key_i = newkey[(int)perm[p]];
        // Advances p past every row sharing this block's key.
        for (;p < newkey.length && key_i == newkey[(int)perm[p]]; ++p);
        rsubp[(int)(blk+1)] = rsubp[(int)(blk)];

        // Terms of the merged rows are concatenated. Repeated subscripts within a block are not
        // combined.
        for (int i = s0; i < p; ++i)
        {
          long len  = e.ptrb[(int)(perm[i]+1)] - e.ptrb[(int)perm[i]];    // Length of row
          Tools.arraycopy(e.subj,e.ptrb[(int)perm[i]],rsubb,rsubp[(int)(blk+1)],len);
          Tools.arraycopy(e.cof, e.ptrb[(int)perm[i]],rcof, rsubp[(int)(blk+1)],len);
          rsubp[(int)(blk+1)] += len;
        }
      }

      double[] rbfix = null;
      if (e.bfix != null)
      {
        // The constant of each result row is the sum of the merged rows' constants.
        rbfix = new double[(int) numblk];
        p = 0;    // iterator into index array of new keys.
        for (long blk = 0; blk < numblk; ++blk)
        {
          int s0 = p;
          long key_i = newkey[(int)perm[p]];
          for (;p < newkey.length && key_i == newkey[(int)perm[p]]; ++p);

          for (int i = s0; i < p; ++i)
            rbfix[(int)blk] += e.bfix[(int) perm[i]];
        }
      }

      int[] newshp = new int[e.shape.nd-(d2-d1)];

      int ii = 0;
      for (int j = 0; j < d1; j++)
      {
        newshp[ii] = e.shape.dim(j); ++ii;
      }
      for (int j = d2; j < e.shape.nd; j++)
      {
        newshp[ii] = e.shape.dim(j); ++ii;
      }

      Set shp = newshp.length > 0 ? new NDSet(newshp) : Set.scalar();
      long[] rinst = null;

      // Fewer blocks than result elements means the result is sparse and needs explicit keys.
      // Otherwise every key is present, and sorted order equals element order, so inst stays null.
      if (numblk < shp.size)
      {
        rinst = new long[(int) numblk];
        long prev = rinst[0] = newkey[(int)perm[0]];
        p = 0;
        for (long blk = 1; blk < numblk; ++blk)
        {
          while (newkey[(int)perm[p]] <= prev) ++p; // Since there will be more keys ahead.
          prev = rinst[(int) blk] = newkey[(int)perm[p]];
        }
      }

      return new Expr(rsubp,e.x,rsubb,rcof,rbfix,shp,rinst);
    }
  }

  /* 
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
    long[]         ptrb   = new long[] {0,aexpr.cof.length};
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

    return new Expr(ptrb, aexpr.x, xsp, cof, bfix, null, null, 1);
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
         res[i] += x[j]*valm[(int)idx];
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
                for (int j = 0; j < MD.dimi; ++j)
                    for (int k = 0; k < dim1; ++k) {
                        long poff = ptrb[idx - 1];
                        for (int i = 0; i < dim0; ++i) {
                            // This is row (i,k) of the operand in row-major order. Output row
                            // (j,k) sums these rows weighted by M[j,i]. For a 2x3 M and a 3x2
                            // operand, output row (1,0) combines operand rows 0, 2 and 4.
                            int pid = i * dim1 + k;

                            long pnnz = aexpr.ptrb[pid + 1] - aexpr.ptrb[pid];
                            // Dense data is row-major with dimj columns.
                            double coef = MD.data[j * MD.dimj + i];

                            for (int t = 0; t < pnnz; ++t) {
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
                for (int k = 0; k < aexpr.inst.length; ++k) {
                    inst_i[k] = (int)(aexpr.inst[k] / dim1);
                    inst_j[k] = (int)(aexpr.inst[k] - (long)inst_i[k] * dim1);
                }

                Tools.argsort(ord, inst_j, inst_i, 0, aexpr.inst.length);

                // Outputsize.
                int numprow = 0;
                // With no instances there are no output rows.
                if (inst_j.length > 0) {
                    ++numprow;
                    for (int k = 1; k < aexpr.inst.length; ++k)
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

                for (int i = 0; i < MD.dimi; ++i) {

                    long pid3 = i * MD.dimj;
                    int k;

                    for (k = 0; k < aexpr.inst.length; ++k) {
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
                        for (int t = 0; t < rownnz; ++t) {
                            cof[(int)(ptrb[k0] + t)] = aexpr.cof[(int)(pid2 + t)] * coef;
                            subj[(int)(ptrb[k0] + t)] = aexpr.subj[(int)(pid2 + t)];
                        }

                        if (bfix != null) {
                            bfix[k0 - 1] = bfix[k0 - 1] + aexpr.bfix[(int)ord[k]] * coef;
                        }
                        ptrb[k0] += rownnz;
                    }
                }
                expr_out = new Expr(ptrb, aexpr.x, subj, cof, bfix, shape, inst);
            }
        }
        else {
            long rnnz = M.numNonzeros();

            int[] inst_i = new int[(int)rnnz];
            int[] inst_j = new int[(int)rnnz];

            double[] vals = new double[(int)rnnz];

            M.getDataAsTriplets(inst_i, inst_j, vals);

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
                int prevrow = inst_i[0];

                long full_rownnz = 0;

                long termcount = 0;
                for (int k = 0; k < rnnz; ++k) {
                    if (prevrow < inst_i[k])
                    {
                        termcount += dim1;
                        prevrow = inst_i[k];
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
                long[] inst = (numprow >= M.dimi ? null : new long[(int)(dim1 * numprow)]);

                // Prefix sum ... 
                for (int k = 0; k < (dim1 * numprow); ++k) {
                    // This turns per-row counts into start offsets. The fill loop then uses those
                    // offsets as write cursors and advances them.
                    ptrb[k + 1] += ptrb[k];
                }

                int termid = 0;

                prevrow = inst_i[0];
                for (int k = 0; k < rnnz; ++k) {
                    double coef = vals[k];

                    if (prevrow < inst_i[k])
                    {
                        ++termid;
                        prevrow = inst_i[k];
                    }

                    for (int t = 0; t < dim1; ++t) {
                        int pid = (int)(inst_j[k] * dim1 + t);

                        long rownnz = aexpr.ptrb[pid + 1] - aexpr.ptrb[pid];

                        for (int i = 0; i < rownnz; ++i) {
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
                for (int k = ptrb.length - 1; k > 0; --k) {
                    ptrb[k] = ptrb[k - 1];
                }

                // After the shift every entry has moved up one slot, so the first row must start
                // at 0 again. For counts 2,3 the prefix sum gives 0,2,5, filling advances it to
                // 2,5,5, and the shift restores 0,2,5.
                ptrb[0] = 0;

                expr_out = new Expr(ptrb, aexpr.x, subj, cof, bfix, shape, inst);

            }
            else {
                long numprow = M.numNonzeros();

                int[] inst_k = new int[aexpr.inst.length];
                int[] inst_l = new int[aexpr.inst.length];

                long[] ord = Tools.range((long)aexpr.inst.length);

                for (int k = 0; k < aexpr.inst.length; ++k) {
                    inst_k[k] = (int)(aexpr.inst[k] / dim1);
                    inst_l[k] = (int)(aexpr.inst[k] - (long)inst_k[k] * dim1);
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
                for (int k = 0; k < numprow; k = l) {

                    // find end
                    for (l = k; l < numprow && inst_i[l] == inst_i[k]; ++l) {
                    }

                    int ai = inst_l[(int)ord[0]];

                    // Inner loop
                    for (m = 0; m < aexpr.inst.length; m = n) {

                        for (n = m + 1; n < aexpr.inst.length && inst_l[(int)ord[n]] == inst_l[(int)ord[n - 1]]; ++n) {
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
                for (int k = 0; k < numprow; k = l) {

                    // find end
                    for (l = k; l < numprow && inst_i[l] == inst_i[k]; ++l) {
                    }

                    int ai = inst_l[(int)ord[0]];

                    // Merge the matrix row with each group of instances
                    for (m = 0; m < aexpr.inst.length; m = n) {

                        for (n = m + 1; n < aexpr.inst.length && inst_l[(int)ord[n]] == inst_l[(int)ord[n - 1]]; ++n) {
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
                                for (int z = 0; z < cnnz; ++z) {
                                    cof[(int)(wptr + z)] = aexpr.cof[(int)(pid0 + z)] * vals[run0];
                                }

                                if (bfix != null) {
                                    bfix[ind_run] += aexpr.bfix[(int)ord[run1]] * vals[run0];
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

	/** Sparse product of two row-wise stored matrices (ptr1,subj1,cof1) and (ptr2,subj2,cof2);
	 *  the result goes into subj3 and cof3. int2 is a work array of length mj.
	 */
	private static void sparseMatmul (final long ptr3[], final int subj3[], final double cof3[], 
			                          final long ptr1[], final int subj1[], final double cof1[],
			                          final long ptr2[], final int subj2[], final double cof2[], 
			                          final int mi, final int mj, int int2[])
    {
		// ptr3 is not written here; the row pointers and the needed sizes of subj3 and cof3 come
		// from computeNz.
		int nnz = 0;
		final double tmp[] = new double[mj];


		for (int j = 0; j < mj; ++j) { int2[j] = -1; tmp[j] = 0.0; }

        for (int i = 0; i < mi; ++i) {
        	final int beg   = nnz;

        	for (long aptr = ptr1[i]; aptr < ptr1[i+1]; ++aptr) {
        		final int  j  = subj1[(int)aptr];
        		final double v = cof1[(int)aptr];

        		for (long bptr = ptr2[j]; bptr < ptr2[j+1]; ++bptr) {
        			final int k = subj2[(int)bptr];

        			// int2[k] holds the position in subj3 where column k was first written. A
        			// value below beg comes from an earlier row or is the initial -1, so k is new
        			// in row i.
        			if ( int2[k] < beg ) {
        				int2[k] = nnz;
        				tmp[k] = v*cof2[(int)bptr];
        				subj3[nnz++] = k;
        			}
        			else {
        				tmp[k] += v*cof2[(int)bptr];
        			}
        		}
        	}
        	// Only the column indices are sorted; the values are read from tmp afterwards, so they
        	// stay matched.
        	Tools.sort(subj3, beg, nnz);
        	for (int i2 = beg; i2 < nnz; ++i2) {
        		cof3[i2] = tmp[subj3[i2]];
        		// Clearing tmp here leaves it all zero when the next row starts, so no separate
        		// reset is needed.
        		tmp[subj3[i2]] = 0;
        	}
        }
    }
	
	/** Counts the nonzeros of the product of two row-wise stored sparsity patterns and
	 *  writes the row pointers of the product into ptr3.
	 */
	private static long computeNz(final long ptr1[], final int subj1[], 
			                      final long ptr2[], final int subj2[],
			                      final int mi, final int mj, int int1[], 
			                      final long ptr3[])
	{
		long nnz = 0;
		int tmpw = 0;


		for (int j = 0; j < mj; ++j) { int1[j] = 0; }
        for (int i = 0; i < mi; ++i) {
        	++tmpw;
        	ptr3[i] = nnz;
        	for (long aptr = ptr1[i]; aptr < ptr1[i+1]; ++aptr) {
        		final int  j  = subj1[(int)aptr];
        		for (long bptr = ptr2[j]; bptr < ptr2[j+1]; ++bptr) {
        			final int k = subj2[(int)bptr];
        			// tmpw is a per-row stamp, so int1 never needs clearing between rows. It
        			// starts at 1 because int1 was zeroed, and stamp 0 would mark every column as
        			// already seen.
        			if (int1[k] != tmpw) {
            			++nnz;
            			int1[k] = tmpw;
        			}
        		}
        	}
        }
        ptr3[mi] = nnz;
        return nnz;
	}
	

	/** Creates new expression as the diagonal of x*M, where M must be a matrix.
	 */
	public static Expression mulDiag(final Variable x, final Matrix a) { 
		if (x == null || a == null)
			throw new NullPointerException("Arguments for mulDiag may not be null");
		// x must be 2-dimensional with shape dimj by dimi, the transpose of the matrix shape.
		if (x.shape().nd != 2 || a.dimj != x.shape().dim(0) || a.dimi != x.shape().dim(1))
			throw new DimensionError("Mismatching dimensions of operands");

		final Variable xstack[] = new Variable[1];
		xstack[0] = x;

		if ( a instanceof DenseMatrix ) {
			final DenseMatrix dm = (DenseMatrix)a;

			// Each of the dimj result rows takes dimi terms; for example, dimi = 2 and dimj = 3
			// give ptrb = 0,2,4,6.
			final long ptrb[] = Tools.range(0L,a.dimi*(1L+a.dimj),a.dimi);
			final long subj[] = Tools.range((long)0,(long)a.dimj*a.dimi);
			final double cof[] = new double[(int)((long)a.dimj*a.dimi)];

			for (long i = 0, t = 0; i < dm.dimj; ++i) {
				for (long j = 0; j < dm.dimi; ++j, ++t) {
					// Row i gathers the data entries i, i+dimj, i+2*dimj, and so on.
					cof[(int)t] = dm.data[(int)(i+j*a.dimj)];
				}
			}
			return new Expr(ptrb,xstack,subj,cof,null,null,null,1);
		}
		else {
			final long nnz = a.numNonzeros();
			final long ptrb[] = new long[(int)(a.dimj+1)];
			final long subj[] = new long[(int)nnz];
			final double cof[] = new double[(int)nnz];
			final int subi[] = new int[(int)nnz];
			final int  subjcsc[] = new int[(int)nnz];
			final double  valcsc[] = new double[(int)nnz];

			a.getDataAsTriplets(subi,subjcsc,valcsc); 
			for (int i = 0; i < nnz; ++i) {
				// Counting one slot ahead lets the prefix sum below give each column's start.
				++ptrb[1+subjcsc[i]];
			}
			for (int i = 0; i < a.dimj; ++i) {
				ptrb[i+1] = ptrb[i] + ptrb[i+1];
			}

			for (int i = 0; i < nnz; ++i) {
				// ptrb[c] serves as the write cursor of column c and ends at that column's end, so
				// afterwards each entry holds the start of the next column.
				long p = ptrb[subjcsc[i]];
				cof[(int)p] = valcsc[i];
				// This is the flat index of entry (subjcsc, subi) in x, whose rows have length
				// dimi.
				subj[(int)p] = subjcsc[i]*a.dimi + subi[i];
				++ptrb[subjcsc[i]];
			}
			// Shifting the pointers one place right turns end positions back into start positions.
			for (long i = a.dimj; i > 0; --i) {
				ptrb[(int)i] = ptrb[(int)(i-1)];
			}
			ptrb[0] = 0;
			return new Expr(ptrb,xstack,subj,cof,null,null,null,1);
		}
	}
	/** Creates new expression as the diagonal of M*x, where M must be a matrix.
	 */
	public static Expression mulDiag(final Matrix a, final Variable x) { 
		if (x == null || a == null)
			throw new NullPointerException("Arguments for mulDiag may not be null");
		if (x.shape().nd != 2 || a.dimj != x.shape().dim(0) || a.dimi != x.shape().dim(1))
			throw new DimensionError("Mismatching dimensions of operands");

		final Variable xstack[] = new Variable[1]; xstack[0] = x;
		if ( a instanceof DenseMatrix ) {
			final DenseMatrix dm = (DenseMatrix)a;
			// Here the dimi result rows each take dimj terms, in the order of the data array.
			final long ptrb[] = Tools.range(0L,dm.dimj*(1+dm.dimi),dm.dimj);
			final long subj[] = new long[(int)(dm.dimi*dm.dimj)]; {
				int nz = 0;
				
				for ( int i = 0; i < dm.dimi; ++i ) for ( int j = 0; j < dm.dimj; ++j ) { 
					subj[nz] = i+j*dm.dimi;++nz;
				 }
			}
			final double cof[] = dm.data;
			return new Expr(ptrb,xstack,subj,cof,null,null,null,1);
		}
		else if ( a instanceof SparseMatrix ) {
			final SparseMatrix sm = (SparseMatrix)a;
			final long ptrb[] = new long[sm.dimi+1];
			final long subj[] = new long[(int)sm.nnz]; {
				int nz = 0;
				
				for ( long t = 0; t < sm.nnz; ++t ) { 
					subj[nz] = sm.subj[(int)t]*sm.dimi+sm.subi[(int)t]; ++nz;
				 }
			}
			final double cof[] = sm.val;

			for ( long t = 0; t < sm.nnz; ++t ) {
				// The row pointers come from subi, while subj and cof keep storage order. They
				// agree only if the entries are stored grouped by row.
				++ptrb[(int)sm.subi[(int)t]+1];
			}

			for ( int i = 0; i < sm.dimi; ++i ) {
				ptrb[i+1] = ptrb[i] + ptrb[i+1];
			}
			return new Expr(ptrb,xstack,subj,cof,null,null,null,1);
		}
		else  throw new MatrixError("Unknown matrix type used.");
	}

	/** Creates new expression as the diagonal of expr*M, where M must be a matrix and expr an 
	 *  expression with two dimensions.
	 */
	public static Expression mulDiag(Expression expression, final Matrix a) {
		if (a == null || expression == null)
			throw new NullPointerException("Arguments for mulDiag may not be null");
		final FlatExpr expr = expression.eval();
		if (expr.shape.nd != 2)
			throw new DimensionError("Expression operand must have 2 dimensions");
		if (expr.shape.dim(0) != a.dimj || expr.shape.dim(1) != a.dimi)
			throw new DimensionError("Mismatching operand dimensions");

		final int exp1 = expr.shape.dim(0);
		final int exp2 = expr.shape.dim(1);
		if ( a instanceof DenseMatrix ) {
			final DenseMatrix dm = (DenseMatrix)a;
				
			if (expr.inst == null) {
					
				final long ptrb[] = new long[exp1+1];
				final long subj[] = new long[(int)expr.nnz]; 
				final double cof[]  = new double[(int)expr.nnz];
				final double bfix[] = (expr.bfix == null ? null : new double[exp1]);
				for ( int i = 0, s = 0; i < exp1; ++i ) {
					ptrb[i+1] = ptrb[i];
					for ( int j = 0; j < exp2; ++j, ++s) {
						final long len = expr.ptrb[s+1]-expr.ptrb[s];
							
						// Result row i sums the entries (i, j) of expr, each scaled by
						// dm.data[j*exp1+i].
						final double pij = dm.data[j*exp1+i];
						// Terms are appended, not merged, so a row may list the same subscript
						// more than once.
						Tools.arraycopy(expr.subj,expr.ptrb[s],subj,ptrb[i+1],len);
						for (long p = 0; p < len; ++p) { cof[(int)(ptrb[i+1]+p)] = pij*expr.cof[(int)(expr.ptrb[s]+p)]; }
						if (bfix != null) bfix[i] += pij*expr.bfix[s];
						ptrb[i+1] += len;
					}
				}
				return new Expr(ptrb,expr.x,subj,cof,bfix,null,null);
			}
			else {
				int nd = 0;
				long lastd = -1;
				for (int i = 0, ii = expr.inst.length; i < ii; ++i) {
					// d is the row of the entry; for example, exp2 = 3 and inst = [1,4,5] give
					// rows 0,1,1, so nd = 2. Counting distinct rows this way needs inst ascending.
					long d = expr.inst[i]/exp2;
					if (lastd < d) {
						lastd = d;
						++nd;
					}
				}
				final long ptrb[] = new long[(int)nd+1];
				final long subj[] = new long[(int)expr.nnz];
				final double cof[]  = new double[(int)expr.nnz];
				final double bfix[] = (expr.bfix == null ? null : new double[(int)nd]);
				// inst is kept only when some rows have no entries; when all exp1 rows appear, the
				// result has no inst.
				final long inst[] = (nd < exp1 ? new long[(int)nd] : null);
				final Set shape = new IntSet(exp1);
				nd = 0; lastd = -1;
				for ( int i = 0; i < expr.inst.length; ++i ) {
					long d = expr.inst[i]/exp2;
					long s = expr.inst[i]-d*exp2;
					if (lastd < d) {
						lastd = d;
						if (inst != null) inst[nd] = d;
						++nd;
						ptrb[nd] = ptrb[nd-1];
					}
					final long len = expr.ptrb[i+1]-expr.ptrb[i];
					Tools.arraycopy(expr.subj,expr.ptrb[i],subj,ptrb[nd],len);
					final double pij = dm.data[(int)(s*exp1+d)];
					for (long p = 0; p < len; ++p) { cof[(int)(ptrb[nd]+p)] = pij*expr.cof[(int)(expr.ptrb[i]+p)]; }
					if (bfix != null) bfix[nd-1] += pij*expr.bfix[i];
					ptrb[nd] += len;
				}
				return new Expr(ptrb,expr.x,subj,cof,bfix,shape,inst);
			}
		}
		else {

			final long nza = a.numNonzeros();

			final int ai[], aj[]; final double aval[]; final long aidx[]; {
				// CSC matrix
				ai = new int[(int)nza];
				aj = new int[(int)nza];
				aval = new double[(int)nza];
				aidx = Tools.range(nza);
				a.getDataAsTriplets(ai,aj,aval);

				// This orders the entries by column aj and then by row ai. The grouping by aj and
				// the merge with inst below rely on that order.
				Tools.argsort(aidx,aj,ai,0,nza);
			}
			
			if ( expr.inst == null ) {
				int nd = 0;
				long snz = 0;
				for (int i = 0, k = -1, ii = ai.length; i < ii; ++i) {
					if (k < aj[(int)aidx[i]]) {
						k = aj[(int)aidx[i]];
						++nd;
					}
					// This is the flat index of entry (aj, ai) of expr; for example, dimi = 2, aj
					// = 1 and ai = 0 give 2. It is paired with the matrix entry at row ai, column
					// aj.
					final int aidiag = aj[(int)aidx[i]]*a.dimi+ai[(int)aidx[i]];
					final long     len = expr.ptrb[aidiag+1]-expr.ptrb[aidiag];
					snz += len;
				}
				final long ptrb[] = new long[(int)nd+1];
				final long subj[] = new long[(int)snz];
				final double cof[]  = new double[(int)snz];
				final double bfix[] = (expr.bfix == null ? null : new double[(int)nd]);
				final long inst[] = (nd < a.dimj ? new long[(int)nd] : null);
				final Set shape = new IntSet(a.dimj);
				nd = 0; 
				int k = -1;
				for (int i = 0, ii = (int)nza; i < ii; ++i ) {
					if (k < aj[(int)aidx[i]]) {
						k = aj[(int)aidx[i]];
						if (inst != null) inst[nd] = k;
						++nd;
						// Each new matrix column opens a new result row, which starts where the
						// previous one ended.
						ptrb[nd] = ptrb[nd-1];
					}
					final int aidiag = aj[(int)aidx[i]]*a.dimi+ai[(int)aidx[i]]; 
						final long len = expr.ptrb[aidiag+1]-expr.ptrb[aidiag];
						Tools.arraycopy(expr.subj,expr.ptrb[aidiag],subj,ptrb[nd],len);
						final double aij = aval[(int)aidx[i]];
						for (long p = 0; p < len; ++p) { cof[(int)(ptrb[nd]+p)] = expr.cof[(int)(expr.ptrb[aidiag]+p)]*aij; }
						if (bfix != null) bfix[nd-1] += expr.bfix[aidiag]*aij;
						ptrb[nd] += len;
				}
				return new Expr(ptrb,expr.x,subj,cof,bfix,shape,inst);
			}
			else {
				int nd = 0;
				long snz = 0;
				int i = 0, j = 0;
				long lastd = -1;
				// This merge join walks the sorted inst against the sorted matrix entries, and
				// only positions present in both contribute. inst must be ascending, or matches
				// are skipped.
				while ( i < expr.inst.length && j < nza ) {

						long d = expr.inst[i]/exp2;
						long s = expr.inst[i]-d*exp2;

						if ( d < aj[(int)aidx[j]] ) ++i;
						else if ( d > aj[(int)aidx[j]] ) ++j;
						else if ( s < ai[(int)aidx[j]] ) ++i;
						else if ( s > ai[(int)aidx[j]] ) ++j;
						else {
							if (lastd < d) {
								++nd;
								lastd = d;
							}
							snz += expr.ptrb[i+1]-expr.ptrb[i];
							++i; ++j;
						}
					}
					final long ptrb[] = new long[(int)nd+1];
					final long subj[] = new long[(int)snz];
					final double cof[]  = new double[(int)snz];
					final double bfix[] = (expr.bfix == null ? null : new double[(int)nd]);
					final long inst[] = (nd < exp1 ? new long[(int)nd] : null);
					final Set shape = new IntSet(exp1);
					nd = 0;
					i = 0;
					j = 0;
					long lastd2 = -1;
					// This repeats the walk of the counting pass, so nd and snz match the
					// allocated sizes.
					while ( i < expr.inst.length && j < nza ) {

							final long d = expr.inst[i]/exp2;
							final long s = expr.inst[i]-d*exp2;

							if ( d < aj[(int)aidx[j]] ) ++i;
							else if ( d > aj[(int)aidx[j]] ) ++j;
							else if ( s < ai[(int)aidx[j]] ) ++i;
							else if ( s > ai[(int)aidx[j]] ) ++j;
							else
							{
								if ( lastd2 < d ) {
									if (inst != null) {inst[nd] = d;};
									++nd;
									ptrb[nd] = ptrb[nd-1];
									lastd2 = d;
								}
								final long len = expr.ptrb[i+1]-expr.ptrb[i];
								final double aij = aval[(int)aidx[j]];
								Tools.arraycopy(expr.subj,expr.ptrb[i],subj,ptrb[nd],len);
								for (int p = 0; p < len; ++p) { cof[(int)(ptrb[nd]+p)] = aij*expr.cof[(int)(expr.ptrb[i]+p)]; }
								if (bfix != null) bfix[nd-1] += aij*expr.bfix[i];
								ptrb[nd] += len; 

								++i;
								++j;
							}
						}
					return new Expr(ptrb,expr.x,subj,cof,bfix,shape,inst);
			}
		}
	}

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
    nrows = d instanceof DenseMatrix ?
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

    if (d instanceof DenseMatrix) {
      double [] diag = ((DenseMatrix)d).data;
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
      return new Expr(ptrb,data.x,subj,cof,bfix,Set.make(d.dimi),inst.length < d.dimi? inst : null);
    }
    else {
      int[] ii = new int[(int)d.numNonzeros()];
      int[] jj = new int[(int)d.numNonzeros()];
      double[] v = new double[(int)d.numNonzeros()];

      final long argnz = d.numNonzeros();
      final int ncol = d.numColumns();

      d.getDataAsTriplets(ii,jj,v);

      int a = 0;
      int b = 0;
      int newnnz = 0;
      int last = -1;

      /* Figure out the number of rows, and the number of nonzeros */
      while ( a < argnz && b < map.length) {
        // Merge join between d's stored nonzeros and the sorted map. The triplets must come in
        // ascending row-major order with each position at most once, because a match advances both
        // sides.
        final int linidx = ii[a]*ncol + jj[a];
        if (linidx < map[(int)argsrt[b]])
          ++a;
        else if (linidx > map[(int)argsrt[b]])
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
        final int linidx = ii[a]*ncol + jj[a];
        if (linidx < map[(int)argsrt[b]]) {
          ++a;
        }
        else if (linidx > map[(int)argsrt[b]]) {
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
          final int linidx = ii[a]*ncol + jj[a];
          if (linidx < map[(int)argsrt[b]]) {
            ++a;
          }
          else if (linidx > map[(int)argsrt[b]]) {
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
      if (inst.length == d.dimi)
        inst = null;

      return new Expr(ptrb,data.x,subj,cof,bfix,Set.make(d.dimi),inst);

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

    // If every position of the shape survived, the instance list is dropped to mark the result
    // dense.
    return new Expr(ptrb2,x,subj2,cof2,bfix2,shape, inst2.length < shape.size ? inst2 : null);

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
   *@return Right multiply expressions onto variables.
   */
  public static Expression mul(Expression expr, Matrix M) {
    if (M == null || expr == null)
      throw new NullPointerException("Arguments for mul may not be null");

    Expression res;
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

        res = mul_2DSExpr_SMatrix(E.ptrb,E.subj,E.cof,E.bfix,E_inst,E.x,
                                  shape,
                                  dimpre,dimmid,
                                  ii,jj,v,dimmid,dimpost);
      }
    }
    return res;
  }

  /*
   * Expressions here use a row-pointer layout: the terms of instance i are the subj and val entries
   * from ptrb[i] up to ptrb[i+1], bfix holds one constant per instance, and a non-null inst lists
   * the linear indices of the instances present.
   */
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
    long [] ptrb  = subj.length > 0 ? Tools.range(0L, nnz*subj.length+1L, subj.length) : new long[(int)nnz+1];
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
            
    return new Expr(ptrb,x,esubj,eval,ebfix,new NDSet(md,nd),idxs);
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
        int nmatch = 0;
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
            ++nmatch;
          }
        }
        // A result instance exists if some pair matched, even one with only a constant part.
        if (nmatch > 0) {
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
            }

            ++li;
            ++lk;
            ++t;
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
      } else if (mf.shape.nd == 2) {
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

  /*
   * Static class with factory and utility functions for {@link Expression}s.
   */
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
      long[] subj = Tools.range(0L,X.shape().size);

      double   [] cof  = new double [(int)X.shape().size];
      long xd = X.shape().dim(1);
      // copy v into each row
      for (long i = 0; i < X.shape().dim(0); ++i)
        Tools.arraycopy(v,0,cof,i*xd,xd);

      // Row r of X dotted with v becomes entry r. For X of 2x3, ptrb is {0,3,6}, subj is 0..5 and
      // cof is v repeated twice.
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
        CommonTools.argQsort(vind,colsubs,null,0L,M_nnz);
      // count number of distinct columns
      long M_nz_distinct = 1;
      long j = 1;
      while ( j < M_nnz )
      {
        if (  colsubs[(int)vind[(int)j]] > colsubs[(int)vind[(int)j-1]] )
          ++M_nz_distinct;
        ++j;
      }
      // Each row of X produces one result entry per distinct nonzero column of M.
      M_nz_distinct = M_nz_distinct * dimi;


      long [] ptrb = new long[ (int)M_nz_distinct+1];
      long [] subj = new long[ (int)(M_nnz * dimi)];

      long []inst = new long[ (int)M_nz_distinct];
      
      double[] cofs = new double[(int)(M_nnz*dimi)];

      j = 0;
      long idx = 0;
      for (long k = 0; k < dimi; ++k)
      {
        long a = 0;
        while ( a < M_nnz )
        {
          long b = a;
          long M_colsubs_a = colsubs[(int)vind[(int)a]];
          while ( a < M_nnz && M_colsubs_a == colsubs[(int)vind[(int)a]] )
            ++a;
          ptrb[(int)j+1] = ptrb[(int)j] + a-b;
          // Only nonzero result positions are stored. Their row-major indexes in the dimi x M_dimj
          // result go into inst, which is passed as the last constructor argument.
          inst[(int)j] = k*M_dimj + M_colsubs_a;
          for (long i = b; i < a; ++i)
          {
            // A term of entry (k, col) is X[k, row] for each nonzero M[row, col].
            subj[(int)idx] = k*x_dimj + rasubs[(int)vind[(int)i]];
            cofs [(int)idx] = vals [(int)vind[(int)i]];
            ++idx;
          }
          ++j;
        }
      }
      return new Expr
        ( ptrb
         ,new Variable[] { X }
         , subj
         , cofs
         , null
         , shape
         , inst);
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

        long [] inst = new long[(int)(subj.length)];
        // Each nonzero of M becomes one entry with a single term on X's only element. Its
        // row-major position in the result is kept in inst.
        for (int i = 0; i < subj.length; ++i)
          inst[i] = (long)subi[i] * M_dimj + subj[i];
        return new Expr
          (Tools.range(0L,M.numNonzeros()+1)
           ,new Variable[]{X}
           , Tools.makevector(0L,(int)M.numNonzeros())
           , cof
           , null
           , shape
           , inst);
      }
      else
      {
        // For a dense M every element is an entry on element 0 of X, in the order of
        // getDataAsArray, with no index list.
        long [] subj = new long[(int)M.numNonzeros()];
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
        long [] inst = new long[numrows];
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
              // for M 2x2 with nonzeros (0,0),(0,1),(1,1) and dimj=2, ptrb is {0,2,4,5,6} and inst
              // is {0,1,2,3}.
              ptrb[rptr_idx+1] = ptrb[rptr_idx] + (j - startj);

              inst[rptr_idx]   = (long)row * dimj + k;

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
        if ( inst.length == M_dimi * dimj )
          inst = null;

        return new Expr
          ( ptrb
           ,new Variable[] { X }
           , subj
           , cof
           , null
           , shape
           , inst);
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

  /*
   * Affine expression in row-compressed form: entry k is the sum of cof_v[p] times variable entry
   * subj[p] for p in [ptrb[k], ptrb[k+1]), plus bfix[k] when bfix is not null. When inst is set,
   * stored row k stands for linear index inst[k] of shape_p, and indices not listed are zero.
   */
    // Scalar expression with coefficients b on the entries a of the variable y.
    private static Expression inner_(long[] a, double[] b, Variable y) {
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



    /**
     * Entry (row, i) is b[row] times a[i], stored at position row*a.length+i. It copies row's
     * terms with coefficients scaled by a[i].
     */
    public static Expression outer(Expression b,double[] a) {
      if (b.shape().nd != 1)
        throw new DimensionError("Arguments must be one-dimensional");

      Set expr_shape = Set.make(b.shape().dim(0),
                                  a.length);
    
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
    public static Expression outer(double[] b,Expression a) {
      if (a.shape().nd != 1)
        throw new DimensionError("Arguments must be one-dimensional");

      Set expr_shape = Set.make(b.length,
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

     
      for(long i = 0,p = 0; i < a.length; ++i) 
        for(long j = 0; j < b.shape().dim(0);++j, ++p) {
          ptrb[(int)p+1] = p+1;
          subj[(int)p]   = j;
          cof[(int)p]  = a[(int)i];
        }
      
      return new Expr(ptrb,new Variable[]{b},subj,cof,null,vshape,null);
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
     
      for(long i = 0,p = 0; i < b.shape().dim(0); ++i) {
        for(long j = 0; j < a.length ; ++j, ++p) {
          ptrb[(int)p+1] = p+1;
          subj[(int)p]   = i;
          cof[(int)p]  = a[(int)j];
        }
      }
      
      return new Expr(ptrb,new Variable[]{b},subj,cof,null,vshape,null);
    }
    
    
  @Override
  public Expression pick(int[][] indexes) {
    // indexes[0] is read before any check, so at least one multi-index is needed. Each row of
    // indexes is one multi-index into shape_p.
    if(shape_p.nd != indexes[0].length)
        throw new DimensionError("Invalid index size");
      for(int i = 0; i < indexes.length; ++i)
        for(int j = 0; j < indexes[0].length; ++j) {
          if(indexes[i][j] < 0 || indexes[i][j] >= shape_p.dim(j))
            throw new IndexError("Index is out of bounds");
        }

      final long idx[] = new long[indexes.length];
      for(int i = 0; i < indexes.length; ++i) {
        final int t[] = new int[indexes[0].length];
        for(int j = 0; j < indexes[0].length; ++j) 
          t[j] = indexes[i][j];
        // Multi-indexes become linear indices so pick_ serves both overloads.
        idx[i]  =  shape_p.linearidx(t);
      }

      return pick_(idx);
    }
    
    
  @Override
  public Expression pick(int[] indexes)
  {
      if(shape_p.nd != 1)
          throw new DimensionError("Method is only valid for one-dimensional expressions");
      for(int i = 0; i < indexes.length; ++i)
          if(indexes[i] < 0 || indexes[i] >= shape_p.dim(0))
              throw new IndexError("Index is out of bounds");

      final long idx[] = new long[indexes.length];
      for(int i = 0; i < indexes.length; ++i)
        idx[i] = indexes[i];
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
          p += ptrb[(int)(idx[i]+1)]-ptrb[(int)idx[i]];
          ptrb2[i+1] = ptrb2[i] + (ptrb[(int)(idx[i]+1)]-ptrb[(int)idx[i]]);
        }
        final long subj2[] = new long[(int)p];
        final double cof[] = new double[(int)p];
        double fixterm[] = null;
      

        for(int i = 0; i < idx.length; ++i) {
          final long beg = ptrb2[i];
          final long p2  = ptrb2[i+1]-beg;
          Tools.arraycopy(subj,ptrb[(int)idx[i]],subj2,beg,p2);
          Tools.arraycopy(cof_v,ptrb[(int)idx[i]],cof,beg,p2);
        }
        
        if(bfix!=null)
        {
            // fixterm holds one constant per picked entry, in the same order as the rows.
            fixterm = new double[idx.length];
            for(int i = 0; i < idx.length; ++i)
              fixterm[i] = bfix[(int)idx[i]];
        }
      

        return new Expr(ptrb2,x,subj2,cof,fixterm,Set.make(idx.length),null);
      }
      else {
        long p = 0;
        int n = 0;

        final long[] iidx = Tools.range(0L,(long)idx.length);
        // The merge below walks idx in ascending order through iidx while idx itself stays in
        // caller order. It assumes inst is ascending too.
        CommonTools.argQsort(iidx,idx,null,0L,idx.length);
        
        {
          int i=0,j=0;
          // Counts picked positions that hit a stored instance, and their terms. Both cursors
          // advance on a match, so a repeated index matches at most once.
          while (i < idx.length && j < inst.length)
            if        (idx[(int)iidx[i]] < inst[j]) ++i;
            else if (idx[(int)iidx[i]] > inst[j]) ++j;
            else {
              ++n;
              p+=ptrb[j+1]-ptrb[j];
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
            ix[i] = -1;
        
          int i=0,j=0;
          while (i < idx.length && j < inst.length)
          {
            if (idx[(int)iidx[i]] < inst[j]) 
                ++i;
            else if (idx[(int)iidx[i]] > inst[j]) 
                ++j;
            else
            {
              // Records the instance row under the caller's position, so the copy loop below can
              // emit rows in position order.
              ix[(int)iidx[i]] = j;
              ++i;++j;
            }
          }
        
          // Walking positions in increasing j3 keeps newinst ascending. Positions with no instance
          // get no row and read as zero.
          for(int j2=0,j3=0; j3<ix.length; ++j3)
            if (ix[j3] >= 0 ) {
              p = ptrb[ix[j3]+1] - ptrb[ix[j3]];
              // ptr2 starts zeroed, so adding to ptr2[j2+1] sets it to ptr2[j2] plus the row
              // length.
              ptr2[j2+1] += ptr2[j2] + p;
              // The new instance index is the position within idx, not the picked linear index.
              // For example, idx={5,2} with inst={2,7} gives newinst={1}.
              newinst[j2]   = j3;
              Tools.arraycopy(subj,ptrb[ix[j3]],subj2,ptr2[j2], p);
              Tools.arraycopy(cof_v,ptrb[ix[j3]],cof2,ptr2[j2], p);
              j2++;
            }
        }
        if (bfix!=null)
        {
          fixterm2 = new double[n];
          for(int j2=0,j3=0; j3<ix.length; ++j3)
            if (ix[j3] >= 0 ) {
              fixterm2[j2] = bfix[ix[j3]];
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
        if (exprs[i]==null) throw new NullPointerException("Arguments for stack may not be null");
        else
          for(int j = 0; j < exprs[i].length; ++j)
            if (exprs[i][j]==null) throw new NullPointerException("Arguments for stack may not be null");

      final Expression hcatexprs[] = new Expression[exprs.length];
      for(int i = 0; i < hcatexprs.length; ++i)
        hcatexprs[i] = stack_(exprs[i],1);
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
  

  /*
   * Static factories that combine operands into one expression by stacking them along a dimension.
   * vstack fixes the dimension at 0, hstack at 1, and stack takes it from the caller. Each overload
   * builds a fresh operand array and delegates to stack_, so all shape and dimension rules live
   * there.
   */
    /**
     * Every mixed-argument overload turns each operand into an Expression before stacking: a
     * double d becomes Expr.constTerm(d) and a Variable v becomes v.asExpr(). Operands keep their
     * argument order in the array, so vstack(e, 1.0, 2.0) stacks e, then the constant 1.0, then
     * the constant 2.0 along dimension 0.
     */
    public final static Expression vstack(final Expression e1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),Expr.constTerm(d3)}, 0);
    }
    
    /**
     * A null Variable argument fails with NullPointerException at its asExpr() call. That happens
     * while the operand array is still being built, so stack_ is never reached.
     */
    public final static Expression vstack(final Expression e1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),v3.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Expression e1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),e3}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),Expr.constTerm(d3)}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),v3.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),e3}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,e2,Expr.constTerm(d3)}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,e2,v3.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,e2,e3}, 0);
    }
    
    /**
     * Two-operand forms follow the same pattern as the three-operand ones. A leading double
     * becomes element 0 of the array, so the constant comes first in the stacked result.
     */
    public final static Expression vstack(double d1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr()}, 0);
    }
    
    public final static Expression vstack(double d1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2}, 0);
    }
    
    public final static Expression vstack(final Variable v1, double d2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2)}, 0);
    }
    
    public final static Expression vstack(final Variable v1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Variable v1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2}, 0);
    }
    
    public final static Expression vstack(final Expression e1, double d2)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2)}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{e1,e2}, 0);
    }
    
    /**
     * Rejects a null array first, then any null element, both with NullPointerException and before
     * stack_ runs. The array itself is handed on as given, not copied here. An empty array passes
     * both checks and reaches stack_ unchanged.
     */
    public final static Expression vstack(final Expression[] es)
    {
        // This check has to come before the loop, because the loop reads es.length and would
        // otherwise fail on a null array with no message.
        if (es == null)
            throw new NullPointerException("Argument exprs may not be null");
        for (int j = 0, len = es.length; j < len; ++j)
        {
            if (es[j] == null)
                throw new NullPointerException("Arguments for vstack may not be null");
        }
        return Expr.stack_(es, 0);
    }
    
    /**
     * Of the fixed-arity overloads, only this one checks its Expression operands for null here. It
     * throws NullPointerException naming e1, e2 and e3 before any array is built.
     */
    public final static Expression hstack(final Expression e1, final Expression e2, final Expression e3)
    {
        if (e1 == null || e2 == null || e3 == null)
            throw new NullPointerException("Arguments e1, e2 and e3 may not be null");
        return Expr.stack_(new Expression[]{e1,e2,e3}, 1);
    }
    
    /**
     * Same operand wrapping as the vstack overloads, but along dimension 1. For example, hstack(v,
     * 1.0) places v.asExpr() and the constant 1.0 side by side.
     */
    public final static Expression hstack(final Expression e1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,e2,v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,e2,Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),e3}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Expression e1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),e3}, 1);
    }
    
    public final static Expression hstack(final Expression e1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,e3}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),e3}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Variable v1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),e3}, 1);
    }
    
    public final static Expression hstack(final Variable v1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(double d1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,e3}, 1);
    }
    
    public final static Expression hstack(double d1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(double d1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(double d1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),e3}, 1);
    }
    
    public final static Expression hstack(double d1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(double d1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(double d1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),Expr.constTerm(d2),e3}, 1);
    }
    
    public final static Expression hstack(double d1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),Expr.constTerm(d2),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, double d2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2)}, 1);
    }
    
    public final static Expression hstack(double d1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2}, 1);
    }
    
    public final static Expression hstack(double d1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, double d2)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2)}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{e1,e2}, 1);
    }
    
    /**
     * Same checks and order as vstack(Expression[]): null array first, then null elements. The
     * element message names hstack, and the stacking dimension is 1 instead of 0.
     */
    public final static Expression hstack(final Expression[] es)
    {
        if (es == null)
            throw new NullPointerException("Argument exprs may not be null");
        for (int j = 0, len = es.length; j < len; ++j)
        {
            if (es[j] == null)
                throw new NullPointerException("Arguments for hstack may not be null");
        }
        return Expr.stack_(es, 1);
    }
    
    /**
     * dim selects the stacking dimension; vstack and hstack are this family with dim fixed to 0
     * and 1. dim is not range-checked in this class and reaches stack_ exactly as given.
     */
    public final static Expression stack(final int dim, final Expression e1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,e2,e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,e2,v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,e2,Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,e3}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),e3}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),Expr.constTerm(d2),e3}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),Expr.constTerm(d2),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, double d2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2)}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, double d2)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2)}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{e1,e2}, dim);
    }
    
    /**
     * The array and its elements go to stack_ without the null checks that vstack(Expression[])
     * and hstack(Expression[]) perform. Any rejection of null or empty input depends on stack_.
     */
    public final static Expression stack(final int dim, final Expression[] es)
    {
        return Expr.stack_(es, dim);
    }



    /**
     * Stacks the operands along axis dim, in array order. Every axis other than dim must match the
     * first operand, and the result's extent on dim is the sum of the operands' extents there.
     * Variable lists are concatenated, and each operand's subj is shifted past the variables of
     * the operands before it.
     */
    protected static Expression stack_(Expression[] exps, int dim) {
        switch (exps.length) {
        case 0:
            // No operands gives an empty expression of size 0.
            return new Expr(new long[]{0L}, new Variable[]{}, new long[]{}, new double[]{}, null, Set.make(0), new long[]{},1);
        case 1:
            // A single operand is returned as is, with no dimension checks.
            return exps[0];
        default:
        }

        FlatExpr[] flatexps;

        /*** Process ND shape ***/
        int dimmax = dim + 1;
        // The shape array must reach index dim even when the operands have fewer axes.
        for (Expression se : exps) {
            final int ex_nd = se.shape().nd;
            if (ex_nd > dimmax)
                dimmax = ex_nd;
        }
        
        flatexps = new FlatExpr[exps.length];

        /*** Check dims ***/
        int[] sdims = new int[dimmax];
        Expression firstex = exps[0];
        boolean no_inst = true;
        boolean have_bfix = false;

        Variable[] xused = null;
        int numvars = 0;

        if (firstex.shape().nd < dim)
            throw new LengthError("Invalid stack dimension");
        for (int ie = 0; ie < flatexps.length; ++ie) {
            Expression se = exps[ie];
            for (int j = 0; j < se.shape().nd; ++j) {
                // Only axes up to this operand's own rank are compared with the first operand.
                if (dim != j &&
                    firstex.shape().dim(j) != se.shape().dim(j))
                    throw new DimensionError("Mismatching dimensions");
            }
            // Here is the natural assumption, that is, the
            // "flattened" expressions are always concatenated
            sdims[dim] += se.shape().dim(dim);
            flatexps[ie] = exps[ie].eval();
            numvars += flatexps[ie].x.length;
            no_inst = no_inst && flatexps[ie].inst == null;
            have_bfix = have_bfix || flatexps[ie].bfix != null;
        }

        // vaoff[ie] is the total size of all variables of the operands before ie. For example,
        // operands with variable sizes {3} and {2, 5} give vaoff = {0, 3}.
        long[] vaoff = new long[flatexps.length];
        xused = new Variable[numvars];
        int pos = 0;
        for (int ie = 0; ie < flatexps.length; ++ie) {
            for (int vpos = 0; vpos < flatexps[ie].x.length; ++vpos) {
                xused[pos] = flatexps[ie].x[vpos];
                pos++;
            }
        }
        /* Data is stacked in order of the flatexps from the first; */
        for (int ie = 1; ie < flatexps.length; ++ie) {
            vaoff[ie] = vaoff[ie - 1];
            for (int vpos = 0; vpos < flatexps[ie - 1].x.length; ++vpos) {
                vaoff[ie] += flatexps[ie-1].x[vpos].size();
            }
        }

        /* Set shape*/
        int[] nshape = sdims;
        for (int idim = 0; idim < sdims.length; ++idim) {
            // nshape is the same array as sdims, so the summed extent on dim stays and the other
            // axes are overwritten in place.
            if (idim != dim) nshape[idim] = firstex.shape().dim(idim);
        }

        final NDSet nshape_p = new NDSet(nshape);
        
        long nnz;
        
        nnz = flatexps[0].nnz;
        // ptrb.length - 1 is the number of stored entries of an operand, and the sum is the number
        // of entries in the result.
        int ptrb_length = flatexps[0].ptrb.length - 1;

        for (int i = 1; i < exps.length; ++i) {
            nnz += flatexps[i].nnz;
            ptrb_length = ptrb_length + flatexps[i].ptrb.length - 1;
        }

        // bfix exists only if at least one operand has one. Operands without it leave zeros in
        // their range.
        final double[] bfix = (have_bfix) ? new double[ptrb_length] : null;

        final int[] pshape = nshape;

        final Expr result;
        final long[] ptrb;
        final long[] subj;
        double[] cof;
        final long[] inst;

        if (dim == 0) {
            ptrb = new long[ptrb_length + 1];
            subj = new long[(int) nnz];
            cof = new double[(int) nnz];
            inst = no_inst ? null : new long[ptrb_length];
            long col_ptr = 0;
            long idx_range = 0;
            long instval = 0;

            for (int i = 0; i < flatexps.length; ++i) {
                Tools.arraycopy(flatexps[i].cof, 0, cof, idx_range, flatexps[i].nnz);
                if (flatexps[i].bfix != null) {
                    Tools.arraycopy(flatexps[i].bfix, 0,
                            bfix, col_ptr,
                            flatexps[i].bfix.length);
                }
                for (int j = 0; j < flatexps[i].ptrb.length-1; ++j) {
                    /* setting colptr */
                    ptrb[(int) (col_ptr + j + 1)] = flatexps[i].ptrb[j + 1] + idx_range;
                }

                /* Shift subj by vaoff */
                for (long j = 0; j < flatexps[i].nnz; ++j) {
                    subj[(int) (idx_range + j)] =
                        vaoff[i] + flatexps[i].subj[(int) j];
                }

                if (!no_inst) {
                    if (flatexps[i].inst == null) {
                        for (int j = 0; j < flatexps[i].ptrb.length - 1; ++j)
                            inst[(int) (col_ptr + j)] = (instval + j);
                        col_ptr+=flatexps[i].ptrb.length-1;
                    } else {
                        for (int j = 0; j < flatexps[i].inst.length; ++j) {
                            inst[(int) (col_ptr + j)] = instval + flatexps[i].inst[j];
                        }
                        col_ptr+=flatexps[i].inst.length;
                    }
                    
                } else {
                    col_ptr+=flatexps[i].ptrb.length-1;
                }

                // Along axis 0 the stacked operands follow each other in linear order, so the
                // index base grows by each operand's full size.
                instval += flatexps[i].shape.size;
                idx_range += flatexps[i].nnz;
            }
            result = new Expr(ptrb, xused, subj, cof, bfix, nshape_p, inst);
        } else {
            ptrb = new long[ptrb_length + 1];
            subj = new long[(int) nnz];
            cof = new double[(int) nnz];

            int coffset;
            int coffset_next;

            long col_ptr = 0;
            long idx_range = 0;
            long instval = 0;
            int drange, inst_maskval;
            long[] col_ptrs;
            long[] inst_ptrs;

            // coffset is the product of the axes before dim, and coffset_next is the product of
            // the axes after it. Stacking shapes 2x3 and 2x4 on axis 1 gives coffset 2,
            // coffset_next 1 and derived_nel {3, 4}. The output rows then come in the order 3 from
            // the first, 4 from the second, 3 from the first, 4 from the second.
            coffset = 1;
            for (int i = 0; i < dim; ++i) {
                coffset *= pshape[i];
            }
            coffset_next = 1;
            for (int i = dim + 1; i < pshape.length; ++i) {
                coffset_next *= pshape[i];
            }
            int[] derived_nel = new int[flatexps.length];
            for (int i = 0; i < derived_nel.length; ++i) {
                derived_nel[i] = coffset_next * flatexps[i].shape.dim(dim);
            }

            col_ptrs = new long[flatexps.length];

            if (no_inst) {
                for (int con = 0; con < coffset; ++con) {
                    for (int e = 0; e < flatexps.length; ++e) {
                        /*** Set A and B ***/

                        drange = (int) (flatexps[e].ptrb[(int) (col_ptrs[e] + derived_nel[e])] - flatexps[e].ptrb[(int) col_ptrs[e]]);

                        /* Setting A */
                        Tools.arraycopy(flatexps[e].cof, flatexps[e].ptrb[(int) col_ptrs[e]], cof, idx_range, drange);

                        /* Setting B */
                        if (flatexps[e].bfix != null) {
                            Tools.arraycopy(flatexps[e].bfix, col_ptrs[e], bfix, col_ptr, derived_nel[e]);
                        }

                        /* Set subj */
                        long ebase = flatexps[e].ptrb[(int) col_ptrs[e]];
                        for (int i = 0; i < drange; ++i) {
                            subj[(int) (idx_range + i)] = vaoff[e] + flatexps[e].subj[(int) (ebase + i)];
                        }
                        /* Setting the colptrs to n+1 */
                        for (int i = 0; i < derived_nel[e]; ++i)
                            ptrb[(int) (col_ptr + i + 1)] = ptrb[(int) (col_ptr + i)]
                                + flatexps[e].ptrb[(int) (col_ptrs[e] + i + 1)]
                                - flatexps[e].ptrb[(int) (col_ptrs[e] + i)];

                        /* Update variables */
                        idx_range += drange;
                        col_ptr += derived_nel[e];
                        instval += flatexps[e].shape.size;

                        // col_ptrs[e] moves to operand e's next block, which is used in the next
                        // pass of con.
                        col_ptrs[e] = col_ptrs[e] + (long) derived_nel[e];
                    }
                }
                inst = null;
                result = new Expr(ptrb, xused, subj, cof, bfix, nshape_p, inst);
            } else {
                /* Some operands carry instances, so the instance list is built along the way */
                inst = new long[ptrb_length];
                inst_ptrs = new long[flatexps.length];
                
                for (int con = 0; con < coffset; ++con) {
                    for (int e = 0; e < flatexps.length; ++e) {
                        // An operand is handled as dense when it has no instance list or when its
                        // list covers every entry.
                        if (flatexps[e].inst == null ||
                            (flatexps[e].shape.size == flatexps[e].inst.length &&
                                flatexps[e].inst.length > 0)) {
                            inst_maskval = derived_nel[e];
                            /* Full constraints, so we just take the next instance index */

                            /*** Set A and B ***/

                            drange = (int) (flatexps[e].ptrb[(int) (col_ptrs[e] + inst_maskval)] - flatexps[e].ptrb[(int) col_ptrs[e]]);

                            /* Setting A */
                            Tools.arraycopy(flatexps[e].cof, flatexps[e].ptrb[(int) col_ptrs[e]], cof, idx_range, drange);

                            /* Setting B */
                            if (flatexps[e].bfix != null) {
                                Tools.arraycopy(flatexps[e].bfix, col_ptrs[e], bfix, col_ptr, inst_maskval);
                            }

                            /* Set subj */
                            long ebase = flatexps[e].ptrb[(int) col_ptrs[e]];
                            for (int i = 0; i < drange; ++i) {
                                subj[(int) (idx_range + i)] = vaoff[e] + flatexps[e].subj[(int) (ebase + i)];
                            }
                            /* Setting the colptrs to n+1 */
                            for (int i = 0; i < inst_maskval; ++i)
                                ptrb[(int) (col_ptr + i + 1)] = ptrb[(int) (col_ptr + i)]
                                    + flatexps[e].ptrb[(int) (col_ptrs[e] + i + 1)]
                                    - flatexps[e].ptrb[(int) (col_ptrs[e] + i)];
                            for (int i = 0; i < inst_maskval; ++i) {
                                inst[(int) (col_ptr + i)] = instval + i;
                            }

                            /* Update variables */
                            idx_range += drange;
                            col_ptr += inst_maskval;
                            instval += derived_nel[e];
                            col_ptrs[e] = col_ptrs[e] + (long) inst_maskval;
                        } else {
                            {
                                // This counts the stored entries of operand e whose instance lies
                                // below the end of the current block window, starting at
                                // inst_ptrs[e].
                                for (inst_maskval = 0;
                                     col_ptrs[e] + inst_maskval < flatexps[e].inst.length &&
                                     flatexps[e].inst[(int) (col_ptrs[e] + inst_maskval)] < inst_ptrs[e] + derived_nel[e];
                                     ++inst_maskval) {

                                }
                                drange =
                                    (int) (flatexps[e].ptrb[(int) (col_ptrs[e] + inst_maskval)] - flatexps[e].ptrb[(int) col_ptrs[e]]);

                                /* Setting A */
                                Tools.arraycopy(flatexps[e].cof, flatexps[e].ptrb[(int) col_ptrs[e]], cof, idx_range, drange);

                                /* Setting B */
                                if (flatexps[e].bfix != null) {
                                    Tools.arraycopy(flatexps[e].bfix, col_ptrs[e], bfix, col_ptr, inst_maskval);
                                }

                                /* Set subj */
                                long ebase = flatexps[e].ptrb[(int) col_ptrs[e]];
                                for (int i = 0; i < drange; ++i) {
                                    subj[(int) (idx_range + i)] = vaoff[e] + flatexps[e].subj[(int) (ebase + i)];
                                }
                                /* Setting the colptrs to n+1 */
                                for (int i = 0; i < inst_maskval; ++i)
                                    ptrb[(int) (col_ptr + i + 1)] = ptrb[(int) (col_ptr + i)]
                                        + flatexps[e].ptrb[(int) (col_ptrs[e] + i + 1)]
                                        - flatexps[e].ptrb[(int) (col_ptrs[e] + i)];
                                /* Setting the labels */
                                for (int i = 0; i < inst_maskval; ++i) {
                                    inst[(int) (col_ptr + i)] = instval + flatexps[e].inst[(int) (col_ptrs[e] + i)] - inst_ptrs[e];
                                }

                                /* Update variables */
                                idx_range += drange;
                                col_ptr += inst_maskval;
                                instval += derived_nel[e];
                                col_ptrs[e] = col_ptrs[e] + (long) inst_maskval;
                                // inst_ptrs[e] tracks the linear start of operand e's next block,
                                // whether or not entries are stored there.
                                inst_ptrs[e] += (long) derived_nel[e];
                            }
                        }
                    }
                }
                result = new Expr(ptrb, xused, subj, cof, bfix, nshape_p, inst);
            }
        }

        return result;
    }

    /**
     * Stacks num references to the same expression. num must be positive, and num == 1 returns se
     * itself.
     */
    public static Expression repeat(Expression se, int num, int dim) {
        if (num <= 0)
            throw new DimensionError("Cannot repeat Expression 0 or less times");

        final Expression[] res = new Expression[num];
        for (int j = 0; j < num; ++j)
            res[j] = se;
        return stack_(res, dim);
    }
    /**
     * Adds operands of identical shape element by element. Variable lists are concatenated and
     * each operand's subj is offset by vcount. No operands gives an empty expression of size 0.
     */
    public static Expression add(Expression [] exps)
  {
      if( exps.length == 0 )
      {
          return new Expr(new long[]{0},
                        new Variable[]{},
                        new long[]{},
                        new double[]{},null, Set.make(0), new long[]{},1);
      }
    Set shapevar = null;
    if(exps == null)   throw new NullPointerException("Argument exps may not be null");
    if( exps.length>0 && 
        exps[0]==null )  
    {
        throw new NullPointerException("Argument exps may not contain null");
    }
    FlatExpr [] flatexps = null;
    long NNZ = 0;
    long size = exps[0].shape().size;
    // The shape of the first operand is the reference every operand is compared against.
    shapevar = exps[0].shape() != null ? exps[0].shape() : Set.make((int)size);
    
    flatexps = new FlatExpr[exps.length];
    
    boolean all_inst = true;
    boolean have_bfix = false;
    long [] vcount = new long[exps.length];
    int vindlen = 0;
    for(int k = 0; k < exps.length; ++k)
    {
      if(exps[k]==null)
        throw new NullPointerException("Argument exps may not contain null");
      flatexps[k] = exps[k].eval();
      if(!flatexps[k].shape.compare(shapevar))
        throw new DimensionError("Mismatching operand dimensions");
      if(flatexps[k].bfix != null)
      {
          have_bfix = true;
      }
      NNZ += flatexps[k].nnz;
      // all_inst stays true only when no operand has an instance list, meaning every operand is
      // dense.
      all_inst = all_inst && flatexps[k].inst == null;
      vindlen += flatexps[k].x.length;
    }
    Variable [] vind = new Variable[vindlen];
    int pos = 0;
    for (int i = 0; i < flatexps.length; ++i) {
      for (int j = 0; j < flatexps[i].x.length; ++j) {
        vind[pos] = flatexps[i].x[j];
        pos++;
      }
    }
    // calculating offsets
    for (int i = 1; i < exps.length; ++i) {
      // vcount[i] is the total size of the variables of the operands before i, so subj indices of
      // different operands never collide.
      vcount[i] = vcount[i - 1];
      for (int j = 0; j < flatexps[i-1].x.length; ++j) {
        vcount[i] += flatexps[i-1].x[j].size();
      }
    }

    if(all_inst)
    {
      long[] ptrb = new long[(int)(size+1)];
      long[] subj = new long[(int)NNZ];
      double[] cof = new double[(int)NNZ];
      double[] bfix = null;
      long[] inst = null;

      for (long r = 0; r < size; r += 1) 
      {
        // Row r collects operand 0's terms, then operand 1's, and so on. Terms on the same
        // variable are not merged into one.
        ptrb[(int)(r+1)] = ptrb[(int)r];
        for(int k = 0; k < exps.length; ++k)
        {
          long extent = flatexps[k].ptrb[(int) (r+1)] - flatexps[k].ptrb[(int) (r)];
          Tools.arraycopy(flatexps[k].cof,flatexps[k].ptrb[(int)r],cof,ptrb[(int)(r+1)],extent);
          for (long i = 0; i < extent; i += 1) {
            subj[(int) (ptrb[(int)(r+1)] + i)] = flatexps[k].subj[(int)(flatexps[k].ptrb[(int)r] + i)] + vcount[k];
          }
          ptrb[(int)(r+1)] += extent;
        }
      }

      if (have_bfix) {
        // The constant parts are summed per entry, and operands without bfix contribute nothing.
        bfix = new double [(int)size];
          for (long r = 0; r < size; r += 1) {
            for (int i = 0; i < exps.length; i++) {
              if(flatexps[i].bfix != null){
              bfix[(int)r] += flatexps[i].bfix[(int)r];
              }
            }
          }
      }
      return new Expr(ptrb, vind, subj, cof, bfix, shapevar, inst);
    }
    else
    {
      int[] iter = new int[exps.length];
      int[] lastinst = new int[exps.length];
      long[][] insts = new long[exps.length][];
      for(int i = 0; i < insts.length; ++i)
      {
          if(flatexps[i].inst != null)
          {
              insts[i] = flatexps[i].inst;
          } else {
              // Dense operands get indices 0..n-1 so that the merge below can treat all operands
              // the same way.
              insts[i] = Tools.range((long) (flatexps[i].ptrb.length) - 1);
          }
        lastinst[i] = insts[i].length;
      }

      int cons = 0;
      int[] actlist = Tools.range(exps.length);
      int nact = exps.length;

      // Count the distinct instances over all operands
      while(nact > 0)
      {
        // This is a k-way merge on the smallest pending instance, and it requires every instance
        // list to be ascending.
        long next = insts[actlist[0]][iter[actlist[0]]];
        for(int i = 1; i < nact; ++i)
        {
          if(insts[actlist[i]][iter[actlist[i]]] < next)
            next = insts[actlist[i]][iter[actlist[i]]];
        }

        // Every operand holding this instance advances, so an instance present in several operands
        // is counted once.
        for(int i = 0; i < nact; ++i )
          if(insts[actlist[i]][iter[actlist[i]]] == next)
          {
              ++iter[actlist[i]];
          }
        cons++;

        for(int i = 0; i < nact; )
        {
          if(iter[actlist[i]] >= lastinst[actlist[i]])
          {
            int t=actlist[i];
            // An exhausted operand is swapped to the end of the active list. This reorders the
            // list, so later contributions to one row do not always follow operand order.
            actlist[i] = actlist[nact-1]; actlist[nact-1]=t;
            --nact;
          }
          else
            ++i;
        }
      }
      final int constrs = cons;

      // The arrays are sized by the number of distinct instances counted in the first pass.
      final long[] inst = new long[constrs];
      final long[] ptrb = new long[constrs+1];
      double[] cof       = new double[(int)NNZ];
      final long[] subj = new long[(int)NNZ];
      final double[] bfix ;

      for(int k = 0; k < exps.length; ++k)
        iter[k] = 0;

      pos = 0;
      actlist = Tools.range(exps.length);
      nact = exps.length;
      while(nact > 0)
      {
        long next = insts[actlist[0]][iter[actlist[0]]];
        for(int i = 1; i < nact; ++i)
        {
          if(insts[actlist[i]][iter[actlist[i]]] < next)
            next = insts[actlist[i]][iter[actlist[i]]];
        }
        // This second pass repeats the merge of the first pass, so pos ends at constrs.
        inst[pos] = next;
        ptrb[pos+1]=ptrb[pos];
        // Adding next instance
        for(int i = 0; i < nact; ++i )
        {
          // All operands with this instance append their terms to the same output row.
          if(insts[actlist[i]][iter[actlist[i]]] == next)
          {
              int k = actlist[i];
              long baddr = flatexps[k].ptrb[(int) (iter[k])];
              long extent = flatexps[k].ptrb[(int) (iter[k]+1)] - baddr;
              Tools.arraycopy(flatexps[k].cof,baddr,cof,ptrb[(int)(pos+1)],extent);
              for (long idx = 0; idx < extent; idx += 1) {
                subj[(int)(ptrb[(int)(pos+1)] + idx)] = 
                flatexps[k].subj[(int)(baddr + idx)] + vcount[k];
              }
              ptrb[(int)(pos+1)] += extent;
            ++iter[k];
          }
        }
        for(int i = 0; i < nact; )
        {
          if(iter[actlist[i]] >= lastinst[actlist[i]])
          {
            int t = actlist[i];
            actlist[i] = actlist[nact-1];
            actlist[nact-1] = t;
            --nact;
          }
          else
            ++i;
        }
        ++pos;
      }
      if(have_bfix){
        for (int i = 0; i < iter.length; i++) {
          iter[i] = 0;
        }
        int pos_bfix = 0;

        int b_count = 0;
        for (int i = 0; i < exps.length; i++) {
          if(flatexps[i].bfix != null) b_count++;
        }
        long [] b_ind = null;
        b_ind = new long[b_count];
        // b_ind lists, in operand order, the operands that carry a constant part.
        for (int i = 0, tick = 0; tick < b_count; i++) {
          if(flatexps[i].bfix != null)
          {
              b_ind[tick] = i;
              tick++;
          }
        }
        bfix = new double[constrs];
        while (b_count > 0) {
          long next = insts[(int)b_ind[0]][iter[(int)b_ind[0]]];
          for(int i = 1; i < b_count; ++i)
          {
            if(insts[(int)b_ind[i]][iter[(int)b_ind[i]]] < next)
              next = insts[(int)b_ind[i]][iter[(int)b_ind[i]]];
          }
          // The constant goes to the row of next, which may follow rows of operands without constants.
          while (inst[pos_bfix] < next) ++pos_bfix;
          // Adding next instance
          for(int i = 0; i < b_count; ++i )
          {
            if(insts[(int)b_ind[i]][iter[(int)b_ind[i]]] == next)
            {
              // Constants of operands that share the same instance are summed into one slot.
              bfix[pos_bfix] += flatexps[(int)b_ind[i]].bfix[iter[(int)b_ind[i]]];
              ++iter[(int)b_ind[i]];
            }
          }
          // Drop exhausted operands
          for(int i = 0; i < b_count; )
          {
            if(iter[(int)b_ind[i]] >= lastinst[(int)b_ind[i]])
            {
              long t = b_ind[i];
              b_ind[i] = b_ind[b_count-1];
              b_ind[b_count-1] = t;
              b_count--;
            }
            else
              ++i;
          }
          ++pos_bfix;
        }
      }
      else{
        bfix = null;
      }
      // If every entry is present, the instance list is dropped
      if(constrs == shapevar.size)
        return new Expr(ptrb, vind, subj, cof,bfix, shapevar,null);
      else
        return new Expr(ptrb, vind, subj, cof,bfix, shapevar,inst);
    }
  }

  /*
   * Affine expression in row-compressed form: element k has the terms subj[ptrb[k]..ptrb[k+1]) with
   * matching coefficients, and bfix holds optional constants. When inst is non-null it lists the
   * linear indices of the stored elements, which the merges and sorts here keep ascending; when it
   * is null, every element is stored.
   */
  public static Expression add(Variable[] vs_p) {
    if (vs_p == null)
      throw new NullPointerException("Argument vs may not be null");

    if (vs_p.length == 0)
      return new Expr(new long[]{0l}, new Variable[0], new long[0], new double[0], null, Set.make(0), new long[0], 1);

    if (vs_p.length > 0 && vs_p[0] == null)
      throw new NullPointerException("Argument vs may contain null");

    Set shape_p = vs_p[0].shape();
    long opsize = shape_p.size;

    for (int i = 1; i < vs_p.length; ++i) {
      if (vs_p[i] == null)
          throw new NullPointerException("Argument vs may not contain null");
        if (!shape_p.compare(vs_p[i].shape()))
          throw new DimensionError ("Mismatching operand dimensions");
    }


    long nstart = 0, nend = 0;
    long[] ptrb2;
    {
      nend = nstart + opsize * vs_p.length;
      // Each of the size rows holds one term per operand, so the pointers step by the operand
      // count, and the last one, size*count, gives the length of cof2. Example: size 3 and 2
      // operands give {0,2,4,6}.
      ptrb2 = Tools.range (nstart, nend + vs_p.length, vs_p.length);
    }

    long[] subj2;
    {
      int    cnt = 0;
      long nrow = opsize, mrow = vs_p.length;
      subj2 = new long[(int)(nrow * mrow)];

      for (long i = 0; i < nrow; ++i)
        for (long j = 0; j < mrow; ++j )
          subj2[cnt++] = i + j*opsize;
    }

    double[] cof2;
    {
      int n = (int)ptrb2[ptrb2.length-1];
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
      // Only 1-D and 2-D expressions can be transposed.
      if ( (shape().nd > 2) )
        throw new DimensionError("Wrong dimensions for transpose");
    }
    {
      // A 1-D expression of length n becomes a 1-by-n row.
      if ( (shape().nd == 1) )
        return Expr.reshape(this, Set.make(1, shape().dim(0)));
    }
    {
      if ( (shape().dim(0) == 1) )
        return Expr.reshape(this, Set.make(shape().dim(1), 1));
    }
    {
      if ( (shape().dim(1) == 1) )
        return Expr.reshape(this, Set.make(1, shape().dim(0)));
    }
    {
      FlatExpr            e    = eval();
      long[]              inst_p = e.inst;
      double[]            bfix_p = e.bfix;
      long[]              ptrb_p = e.ptrb;
      long[]              subj_p = e.subj;
      double[]            cof_p  = e.cof;

      if (e.inst != null) {
        int n = e.shape.dim(0);
        int m = e.shape.dim(1);
        int enzs = e.inst.length;
        int nz = e.subj.length;

        double[] newbfix =  (e.bfix == null) ? null : new double[enzs];

        long[] newinst = new long[enzs];
        long[] newptrb = new long[enzs+1];
        long[] newsubj = new long[nz];
        double[] newcof   = new double[nz];
        Set shape_p   = Set.make(m,n);

        long[] subi = new long[enzs];
        long[] subj = new long[enzs];
        // A row-major n-by-m element has linear index row*m+col. Example with m=3: index 4 is row
        // 1, column 1, which becomes 1*n+1 in the transposed shape.
        for (int i = 0; i < enzs; ++i) {
          subi[i] = inst_p[i] / m;
          subj[i] = inst_p[i] % m;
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
                newbfix[(int)i] = bfix_p[(int)idxs[(int)i]];

        for (long i=0; i<enzs; ++i)
            newinst[(int)i] = (subj[(int)idxs[(int)i]] * n) + subi[(int)idxs[(int)i]]; 

 
        // The new row pointers follow the permuted order, and each segment length is taken from
        // the source element.
        for (long i=0; i<enzs; ++i) 
                newptrb[(int)(i+1)] = newptrb[(int)i] + (ptrb_p[(int)(idxs[(int)i] + 1)] - ptrb_p[(int)idxs[(int)i]]);

        for (long i=0; i<enzs; ++i)
            {
                Tools.arraycopy (subj_p, ptrb_p[(int)idxs[(int)i]], newsubj, newptrb[(int)i], newptrb[(int)i+1]-newptrb[(int)i]);
                Tools.arraycopy (cof_p,  ptrb_p[(int)idxs[(int)i]], newcof,  newptrb[(int)i], newptrb[(int)i+1]-newptrb[(int)i]);
            }

        return new Expr (newptrb, e.x, newsubj, newcof, newbfix, shape_p, newinst, 1);
      }
      else {      
        // Dense
        int n0 = e.shape.dim(0);
        int n1 = e.shape.dim(1);
        long[]      newptrb = new long[e.ptrb.length];
        long[]      newsubj = new long[e.subj.length];
        double[]        newcof  = new double[e.cof.length];
        double[]        newbfix =  (e.bfix == null) ? null : new double[(int) (n0 * n1)];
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
                    newbfix[i*n0+j] = e.bfix[j*n1+i];

        return new Expr(newptrb,e.x,newsubj,newcof,newbfix,shape_p,null,1);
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
      double[]   bfixnew = null;

      iter.reset();

      for (int i = 0; i < num; ++i, iter.inc()) {
        int ito = (int)iter.get();
        Tools.arraycopy(subj,ptrb[(int)ito],subjnew,ptr[(int)(i)],ptrb[(int)(ito+1)]-ptrb[(int)ito]);
        Tools.arraycopy(cof_v,ptrb[(int)ito],cofnew, ptr[(int)(i)],ptrb[(int)(ito+1)]-ptrb[(int)ito]);
        ptr[(int)(i+1)] = ptr[(int)i] + ptrb[(int)(ito+1)] - ptrb[(int)ito];
      }

      if (bfix != null) {
        iter.reset();
        bfixnew = new double[(int)num];
        for (int i = 0, iend = bfixnew.length; i < iend; ++i, iter.inc())
          bfixnew[i] = bfix[(int)iter.get()];
      }

      return new Expr(ptr,x,subjnew,cofnew,bfixnew,shape,null);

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
      long [] instnew          = new long[(int)dstnnz];

      double[]   bfixnew = null;
   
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
            instnew[(int)j++] = shape.linearidx(relkey);
          }
        }
      }

      if (bfix != null) {
        bfixnew = new double[(int)dstnnz];
        int j = 0;
        for (int i = 0; i < inst.length; ++i) {
          int[] key = shape_p.idxtokey(inst[i]);
          boolean incl = true;

          for (int d = 0; d < shape_p.nd; ++d)
            incl = incl && begin_v_p[d] <= key[d] && key[d] < end_v_p[d];

          if (incl)
            bfixnew[j++] = bfix[i];
        }
      }

      return new Expr(ptr,x,subjnew,cofnew,bfixnew,shape,instnew);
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

  /* Collection of methods for expression building.
  
  */
  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[][] m)
   
   */
  public static  Expression mulElm(double [][] t, Variable r) {
    // A two-dimensional array is wrapped as a dense Matrix before the element-wise product.
    // One-dimensional arrays are passed on as they are.
    return Expr.mulElm_(Matrix.dense(t),r);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[][] m)
   
   */
  public static  Expression mulElm(double [][] t, Expression r) {
    return Expr.mulElm_(Matrix.dense(t),r);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[] m)
   
   */
  public static  Expression mulElm(double [] t,Variable r) {
    // A one-dimensional array goes straight to mulElm_ without being wrapped as a Matrix.
    return Expr.mulElm_(t,r);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[] m)
   
   */
  public static Expression mulElm(double [] t,Expression r) {
    return Expr.mulElm_(t,r);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, Matrix m)
   
   */
  public static  Expression mulElm(Expression expr, Matrix m) {
    // mulElm_ takes the constant first, so the arguments are swapped here. The result matches the
    // overloads that list the constant first.
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[][] m)
   
   */
  public static  Expression mulElm(Expression expr, double[][] m) {
    return Expr.mulElm_(Matrix.dense(m),expr);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[] m)
   
   */
  public static  Expression mulElm(Expression expr,double [] m) {
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, NDSparseArray m)
   
   */
  public static  Expression mulElm(Expression expr, NDSparseArray m) {
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, Matrix m)
   
   */
  public static  Expression mulElm(Variable expr, Matrix m) {
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, NDSparseArray m)
   
   */
  public static  Expression mulElm(Variable expr, NDSparseArray m) {
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[][] m)
   
   */
  public static  Expression mulElm(Variable expr, double[][] m) {
    return Expr.mulElm_(Matrix.dense(m),expr);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[] m)
   
   */
  public static  Expression mulElm(Variable expr, double[] m) {
    return Expr.mulElm_(m,expr);
  }


  /** Create a 'dot-product' expression for a Matrix and an expression.
  
      @param t The Matrix operand
      @param expr The expression operand
      @return The output expression
  
  */
  public static Expression dot(Matrix t, Expression expr) {
    // dot_ always takes the constant operand first. That is why overloads that list the expression
    // first swap their arguments.
    return Expr.dot_(t, expr);
  }

  /** Create a 'dot-product' expression for a Matrix and a Variable.
  
      @param t The Matrix operand
      @param expr The Variable operand
      @return The output expression
  */
 
  public static Expression dot(Matrix t, Variable expr) {
    return
       Expr.dot_(t,expr);
  }

  /** Create a 'dot-product' expression for a NDSparseArray and a Variable.
  
      @param t The NDSparseArray operand
      @param expr The Variable operand
      @return The output expression
  */

  public static Expression dot(NDSparseArray t, Variable expr) {
    return
       Expr.dot_(t,expr);
  }

  /**
   Create a product expression for a NDSparseArray and an expression.
   
  
   @param t The NDSparseArray operand
   @param expr The expression operand
   @return The output expression
 */
 
  public static Expression dot(NDSparseArray t, Expression expr) {
    return Expr.dot_(t,expr);
  }
  
  /**
   Create a product expression for a double[][] and a Variable.
   
  
   @param t The double[][] operand
   @param expr The Variable operand
   @return The output expression
 */
 
  public static Expression dot(double[][] t, Variable expr) {
    // The two-dimensional array is wrapped as a dense Matrix so that it uses the Matrix form of
    // dot_.
    return
       Expr.dot_(Matrix.dense(t),expr);
  }
  
  /**
   Create a product expression for a double[][] and an expression.
   
  
   @param t The double[][] operand
   @param expr The expression operand
   @return The output expression
 */
 
  public static Expression dot(double[][] t, Expression expr) {
    return Expr.dot_(Matrix.dense(t),expr);
  }
  
  /**
   Create a product expression for a double[] and a Variable.
   
  
   @param t The double[] operand
   @param expr The Variable operand
   @return The output expression
 */
 
  public static Expression dot(double[] t, Variable expr) {
    return
       Expr.dot_(t,expr);
  }
  
  /**
   Create a product expression for a double[] and an expression.
   
  
   @param t The double[] operand
   @param expr The expression operand
   @return The output expression
 */
 
  public static Expression dot(double[] t, Expression expr) {
    return Expr.dot_(t,expr);
  }
  
  /**
   Create a product expression for an expression and a Matrix.
   
  
   @param expr The expression operand
   @param t The Matrix operand
   @return The output expression
 */
  
  public static Expression dot(Expression expr, Matrix t) {
    // The arguments are swapped so that the constant comes first, as dot_ expects. The result is
    // the same as dot(t, expr).
    return Expr.dot_(t,expr);
  }

  /**
   Create a product expression for an expression and a double[][].
   
  
   @param expr The expression operand
   @param t The double[][] operand
   @return The output expression
 */
  
  public static Expression dot(Expression expr, double[][] t) {
    return Expr.dot_(Matrix.dense(t),expr);
  }

  /**
   Create a product expression for an expression and a double[].
   
  
   @param expr The expression operand
   @param t The double[] operand
   @return The output expression
 */
  
  public static Expression dot(Expression expr, double[] t) {
    return Expr.dot_(t,expr);
  }

  /**
   Create a product expression for an expression and a NDSparseArray.
   
  
   @param expr The expression operand
   @param t The NDSparseArray operand
   @return The output expression
 */
  
  public static Expression dot(Expression expr, NDSparseArray t) {
    return
       Expr.dot_(t,expr);
  }

  /**
   Create a product expression for a Variable and a NDSparseArray.
   
  
   @param v The Variable operand
   @param t The NDSparseArray operand
   @return The output expression
 */
  
  public static Expression dot(Variable v, NDSparseArray t) {
    // This is swapped to the constant-first order like the other overloads.
    return Expr.dot_(t,v);
  }

  /**
   Create a product expression for a Variable and a Matrix.
   
  
   @param v The Variable operand
   @param t The Matrix operand
   @return The output expression
 */
  
  public static Expression dot(Variable v, Matrix t) {
    return
       Expr.dot_(t,v);
  }

  /**
   Create a product expression for a Variable and a double[][].
   
  
   @param v The Variable operand
   @param t The double[][] operand
   @return The output expression
 */
  
  public static Expression dot(Variable v, double[][] t) {
    return
       Expr.dot_(Matrix.dense(t),v);
  }

  /**
   Create a product expression for a Variable and a double[].
   
  
   @param v The Variable operand
   @param t The double[] operand
   @return The output expression
 */
  
  public static Expression dot(Variable v, double[] t) {
    return Expr.dot_(t,v);
  }


  /** Create a subtraction expression for a NDSparseArray and a Variable.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The NDSparseArray
      @param b The Variable
      @return The output expression.
  
  */
  public static Expression sub(NDSparseArray a, Variable b) {
    Expression t = Expr.constTerm(a);
    // The second operand gets coefficient -1.0, so the result is a - b and not b - a. Operand
    // order matters in every sub overload.
    return Expr.add_(t,1.0,b.asExpr(),-1.0);
  }
  
  /** Create a subtraction expression for a Variable and a NDSparseArray.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Variable
      @param a The NDSparseArray
      @return The output expression.
  
  */
  public static Expression sub(Variable b, NDSparseArray a) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(b.asExpr(),1.0,t,-1.0);
  }


  /** Create a subtraction expression for a Matrix and a Variable.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The Matrix
      @param b The Variable
      @return The output expression.
  
  */
  public static Expression sub(Matrix a, Variable b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b.asExpr(),-1.0);
  }
  
  /** Create a subtraction expression for a Variable and a Matrix.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Variable
      @param a The Matrix
      @return The Output expression.
  
  */
  public static Expression sub(Variable b, Matrix a) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(b.asExpr(),1.0,t,-1.0);
  }

  
  /** Create a subtraction expression for a Variable and scalar.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The constant
      @param b The Variable to pick shape from
      @return The output expression.
  
  */
  public static Expression sub(double a, Variable b) {
    // The scalar is spread over the Variable's own shape, so both operands have the same shape.
    // For a Variable of size 3, sub(2.0, x) is [2,2,2] - x.
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(t,1.0,b.asExpr(),-1.0);
  }
  
  /** Create a subtraction expression for a Variable and scalar.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Variable to pick shape from
      @param a The constant
      @return The output expression.
  
  */
  public static Expression sub(Variable b, double a) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(b.asExpr(),1.0,t,-1.0);
  }

  /** Create a subtraction expression for a double[][] and a Variable.
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */

  public static Expression sub(double[][] e2dd,Variable e1)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),-1.0);
  }

  /** Create a subtraction expression for a double[] and a Variable.
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */ 

  public static Expression sub(double[] e2dd,Variable e1)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),-1.0);
  }

  /** Create a subtraction expression for a Variable and a double[][].
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */
  
  public static Expression sub(Variable e1,double[][] e2dd)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(e1.asExpr(),1.0,_a,-1.0);
  }

  /** Create a subtraction expression for a Variable and a double[].
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */

  public static Expression sub(Variable e1,double[] e2dd)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(e1.asExpr(),1.0,_a,-1.0);
  }


  /** Create a subtraction expression for two Variables.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The Variable operand
      @param b The Variable operand
      @return The output expression
  
  */
  public static Expression sub(Variable a, Variable b) {
    return Expr.add_(a.asExpr(),1.0,b.asExpr(),-1.0);
  }
  
  /** Create a subtraction expression for a NDSparseArray and an expression.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The NDSparseArray operand
      @param b The expression operand
      @return The output expression.
  
  */
  public static Expression sub(NDSparseArray a, Expression b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b,-1.0);
  }
  
  /** Create a subtraction expression for an expression and a NDSparseArray.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The expression operand
      @param b The NDSparseArray operand
      @return The output expression.
 */
  
  public static Expression sub(Expression a, NDSparseArray b) {
    Expression t = Expr.constTerm(b);
    return Expr.add_(a,1.0,t,-1.0);
  }
  
  /** Create a subtraction expression for a matrix and an expression.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The Matrix operand
      @param b The expression operand
      @return The output expression.
 */
  
  public static Expression sub(Matrix a, Expression b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b,-1.0);
  }
  
  /** Create a subtraction expression for an expression and a matrix.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The expression operand
      @param b The Matrix operand
      @return The output expression.
 */
  
  public static Expression sub(Expression a, Matrix b) {
    Expression t = constTerm(b);
    return Expr.add_(a,1.0,t,-1.0);
  }
  
  /** Create a subtraction expression for a scalar and an Expression.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Scalar
      @param a The Expression
      @return The output expression.
  
  */
  public static Expression sub(double b, Expression a) {
    // The scalar takes the Expression's shape, so b - a is formed element by element.
    Expression t = Expr.constTerm(a.shape(),b);
    return Expr.add_(t,1.0,a,-1.0);
  }
  
  /** Create a subtraction expression for an Expression and a scalar.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Expression
      @param a The Scalar
      @return The output expression.
  
  */
  public static Expression sub(Expression b, double a) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(b,1.0,t,-1.0);
  }
  
  /** Create a subtraction expression for a double[][] and an Expression.
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */

  public static Expression sub(double[][] e2dd,Expression e1)
  {
    Expression _a = constTerm(e2dd);
    return add_(_a,1.0,e1,-1.0);
  }

  /** Create a subtraction expression for a double[] and an Expression.
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */ 

  public static Expression sub(double[] e2dd,Expression e1)
  {
    Expression _a = constTerm(e2dd);
    return add_(_a,1.0,e1,-1.0);
  }

  /** Create a subtraction expression for an Expression and a double[][].
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */
  
  public static Expression sub(Expression e1,double[][] e2dd)
  {
    Expression _b = constTerm(e2dd);
    return add_(e1,1.0,_b,-1.0);
  }

  /** Create a subtraction expression for an Expression and a double[].
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */

  public static Expression sub(Expression e1,double[] e2dd)
  {
    Expression _b = constTerm(e2dd);
    return add_(e1,1.0,_b,-1.0);
  }

  /**
   * Same as the other sub overloads, with the Variable wrapped by asExpr so that add_ sees two
   * expressions.
   */
  public static Expression sub(Expression a, Variable b) {
    return add_(a,1.0,b.asExpr(),-1.0);
  }
  
  public static Expression sub(Variable b, Expression a) {
    return add_(b.asExpr(),1.0,a,-1.0);
  }
  
  /**
   * This is the general case that all the other subtraction overloads reduce to: a with weight 1.0
   * and b with weight -1.0.
   */
  public static Expression sub(Expression a, Expression b) {
    return add_(a,1.0,b,-1.0);
  }


  /** Create a addition expression for a NDSparseArray and a Variable.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The NDSparseArray
      @param b The Variable
      @return The output expression.
  
  */
  public static Expression add(NDSparseArray a, Variable b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }
  
  /** Create a addition expression for a Variable and a NDSparseArray.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Variable
      @param a The NDSparseArray
      @return The output expression.
  
  */
  public static Expression add(Variable b, NDSparseArray a) {
    Expression t = Expr.constTerm(a);
    // The constant goes first even though the Variable is the first argument. This is harmless,
    // since addition with equal coefficients is order-free.
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }


  /** Create a addition expression for a Matrix and a Variable.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The Matrix
      @param b The Variable
      @return The output expression.
  
  */
  public static Expression add(Matrix a, Variable b) {
    Expression t = constTerm(a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }
  
  /** Create a addition expression for a Variable and a Matrix.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Variable
      @param a The Matrix
      @return The Output expression.
  
  */
  public static Expression add(Variable b, Matrix a) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }

  
  /** Create a addition expression for a Variable and scalar.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The constant
      @param b The Variable to pick shape from
      @return The output expression.
  
  */
  public static Expression add(double a, Variable b) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }
  
  /** Create a addition expression for a Variable and scalar.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Variable to pick shape from
      @param a The constant
      @return The output expression.
  
  */
  public static Expression add(Variable b, double a) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }

  /** Create a addition expression for a double[][] and a Variable.
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */

  public static Expression add(double[][] e2dd,Variable e1)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),1.0);
  }

  /** Create a addition expression for a double[] and a Variable.
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */ 

  public static Expression add(double[] e2dd,Variable e1)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),1.0);
  }

  /** Create a addition expression for a Variable and a double[][].
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */
  
  public static Expression add(Variable e1,double[][] e2dd)
  {
    Expression _a = Expr.constTerm(e2dd);
    // The Variable is moved after the constant term. The sum is the same either way.
    return Expr.add_(_a,1.0,e1.asExpr(),1.0);
  }

  /** Create a addition expression for a Variable and a double[].
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */

  public static Expression add(Variable e1,double[] e2dd)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),1.0);
  }


  /** Create a addition expression for two Variables.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The Variable operand
      @param b The Variable operand
      @return The output expression
  
  */
  public static Expression add(Variable a, Variable b) {
    return Expr.add_(a.asExpr(),1.0,b.asExpr(),1.0);
  }
  
  /** Create a addition expression for a NDSparseArray and an expression.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The NDSparseArray operand
      @param b The expression operand
      @return The output expression.
  
  */
  public static Expression add(NDSparseArray a, Expression b) {
    Expression t = Expr.constTerm(a);
    // The constant is passed second here while the argument list has it first. Since both
    // coefficients are 1.0, the order does not change the sum.
    return Expr.add_(b,1.0,t,1.0);
  }
  
  /** Create a addition expression for an expression and a NDSparseArray.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The expression operand
      @param b The NDSparseArray operand
      @return The output expression.
 */
  
  public static Expression add(Expression a, NDSparseArray b) {
    Expression t = Expr.constTerm(b);
    return Expr.add_(a,1.0,t,1.0);
  }
  
  /** Create a addition expression for a matrix and an expression.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The Matrix operand
      @param b The expression operand
      @return The output expression.
 */
  
  public static Expression add(Matrix a, Expression b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(b,1.0,t,1.0);
  }
  
  /** Create a addition expression for an expression and a matrix.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The expression operand
      @param b The Matrix operand
      @return The output expression.
 */
  
  public static Expression add(Expression a, Matrix b) {
    Expression t = Expr.constTerm(b);
    return Expr.add_(a,1.0,t,1.0);
  }
  
  /** Create a addition expression for a scalar and an Expression.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Scalar
      @param a The Expression
      @return The output expression.
  
  */
  public static Expression add(double b, Expression a) {
    Expression t = Expr.constTerm(a.shape(),b);
    return Expr.add_(a,1.0,t,1.0);
  }
  
  /** Create a addition expression for an Expression and a scalar.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Expression
      @param a The Scalar
      @return The output expression.
  
  */
  public static Expression add(Expression b, double a) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(b,1.0,t,1.0);
  }
  
  /** Create a addition expression for a double[][] and an Expression.
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */

  public static Expression add(double[][] e2dd,Expression e1)
  {
    Expression _a = constTerm(e2dd);
    return add_(e1,1.0,_a,1.0);
  }

  /** Create a addition expression for a double[] and an Expression.
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */ 

  public static Expression add(double[] e2dd,Expression e1)
  {
    Expression _a = constTerm(e2dd);
    return add_(e1,1.0,_a,1.0);
  }

  /** Create a addition expression for an Expression and a double[][].
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */
  
  public static Expression add(Expression e1,double[][] e2dd)
  {
    Expression _b = constTerm(e2dd);
    return add_(e1,1.0,_b,1.0);
  }

  /** Create a addition expression for an Expression and a double[].
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */

  public static Expression add(Expression e1,double[] e2dd)
  {
    Expression _b = constTerm(e2dd);
    return add_(e1,1.0,_b,1.0);
  }

  /**
   * The Variable is wrapped by asExpr so that add_ receives two expressions.
   */
  public static Expression add(Expression a, Variable b) {
    return add_(a,1.0,b.asExpr(),1.0);
  }
  
  public static Expression add(Variable b, Expression a) {
    return add_(b.asExpr(),1.0,a,1.0);
  }
  
  /**
   * This is the general case for addition: both operands have weight 1.0.
   */
  public static Expression add(Expression a, Expression b) {
    return add_(a,1.0,b,1.0);
  }


  /**
   * @return The Set over which the expression is defined.
   */
  @Override
  public Set shape() { return shape_p; }
  
  /**
   * @return The Set over which the expression is defined.
   */
  @Override
  public Set getShape() { return shape_p; }
  
  /**
   * @return A model that the expression is a part of.
   */
  @Override
  public Model getModel() { return model; }   

  /**
   * Checks the raw data of a sparse linear expression and throws ExpressionError on the first rule
   * it breaks. Row i uses the entries subj[ptrb[i]] up to subj[ptrb[i+1]-1] with the matching cof
   * values. For example, ptrb {0,2,3} gives m = 2 rows and nnz = 3, with row 0 using entries 0 and
   * 1 and row 1 using entry 2.
   */
  private static void validateData(long [] ptrb,
				   Variable [] v,
				   long [] subj,
				   double [] cof,
				   double [] bfix,
				   Set shape,
				   long [] inst) {
    // There is one row per gap between offsets, so ptrb has m+1 entries.
    int m = ptrb.length - 1;
    // The last offset is the total number of nonzeros. subj and cof must both have exactly this
    // length.
    long nnz = ptrb[ptrb.length-1];

    // size holds the total element count of all the variables, used as the upper bound for
    // subj.
    long size = 0;	
    if (v == null)		   
      throw new ExpressionError("Array v must not be null");	 
    // Every variable must be non-null, since each one adds its size to the bound that subj entries
    // must stay under.
    for (int i = 0; i<v.length; ++i)
      { 
	if (v[i] == null)
	  throw new ExpressionError("Array elements of v must not be null");
	  
	// The size is summed as a long, so the total of all variable sizes is kept without int
	// overflow.
	size += v[i].size();
      }

    if (ptrb.length < 1)
      throw new ExpressionError("Array 'ptrb' in expression has wrong size");
    // Both the subj and cof arrays carry one entry per nonzero. With ptrb {0,2,3}, each must have
    // length 3.
    if (nnz != subj.length)
      throw new ExpressionError("Array 'subj' in expression has wrong size");
    if (nnz != cof.length)
      throw new ExpressionError("Array 'cof' in expression has wrong size");
    // bfix is optional. When it is given, it holds one fixed term per row.
    if (bfix != null && m != bfix.length)
      throw new ExpressionError("Array 'bfix' in expression has wrong length");
    
    // A shape, when present, ties the rows to positions in it. The inst check that follows depends
    // on the shape size.
    if ( shape != null )
      {
        // An inst shorter than shape.size means the rows are sparse. It must then give one shape
        // index per row, so it has length m. If inst is null, or at least as long as shape.size,
        // the rows are dense and shape.size must equal m. A non-null inst with no shape is
        // rejected.
        if ( inst != null && inst.length < shape.size )
	  {
	    if ( inst.length != ptrb.length-1 )
	      throw new ExpressionError("Array 'inst' in expression has wrong length");

	    if ( inst.length > 0 )
	      {
	        // The first index is checked on its own because the loop below compares each entry
	        // with the one before it. An empty inst skips both checks, which only fits m = 0.
	        if ( inst[0] < 0 || inst[0] >= shape.size )
	          throw new ExpressionError("Array 'inst' contains an invalid index");
	  
	        boolean test = true;
	        // Indices must lie in [0, shape.size) and be strictly increasing, so duplicates and
	        // unsorted input fail. With shape.size 5, inst {1,4} passes, while {4,1} or {1,1}
	        // fail. The flag keeps false once set, and the error is raised only after the loop
	        // ends.
	        for (int i = 1; i< inst.length; ++i)
	          {
	            test = test && inst[i] >= 0 && inst[i] < shape.size && inst[i] > inst[i-1];
	          }
	
                if (test == false)
	          throw new ExpressionError("Invalid array 'inst'");
	      }
	  }
        else if ( shape.size != ptrb.length - 1 )
	  throw new ExpressionError("Array 'ptrb' in expression has wrong length");
      }
    else if ( inst != null )
      throw new ExpressionError("Undefined expression shape");


    /* Check ptrb consistency ... */
    if (ptrb[0] != 0L)
      throw new ExpressionError("Invalid 'ptrb' argument in expression");

    // The same flag is reused for the ptrb and subj checks, so it is reset before each one.
    boolean test = true;
    // ptrb must never decrease, so no row has a negative count. Two equal neighbours mean an empty
    // row.
    for (int i = 0; i < m; ++i)
      test = test && ptrb[i] <= ptrb[i+1];
  
    if (test == false)
      throw new ExpressionError("Invalid 'ptrb' argument in expression");

    test = true;
    // Each subj entry is a position in the elements of all of v laid end to end. With sizes 3 and
    // 4, size is 7, so valid entries are 0 to 6.
    for (long i = 0; i < nnz; ++i)
      test = test && subj[(int)i] >= 0 && subj[(int)i] < size;

    if (test == false)
      throw new ExpressionError("Invalid 'subj' argument in expression");
  }

    
  /**
   * The model is taken from the first term only. It is null for a null or empty array, and the
   * other terms are not compared.
   */
  private static Model extractModel( Variable [] terms)
  {
    return ( terms == null || terms.length == 0 ) ? null : terms[0].getModel();
  }
}
