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
    // ptrb, subj, cof and bfix are copied. The variable array and shape are passed on shared.
    double[] bfix_p = this.bfix == null ? null : Tools.arraycopy(this.bfix);
    long[]   inst_p = this.inst == null ? null : Tools.arraycopy(this.inst);


    return new FlatExpr(bfix_p,
                        Tools.arraycopy(this.ptrb),
                        Tools.arraycopy(this.subj),
                        this.x,
                        Tools.arraycopy(this.cof_v),
                        shape_p,
                        inst);
  }

  /** Constant expression of zeros.

  @param size Size.
  @return (Expression)
  */

  public static Expression zeros(int size) throws IllegalArgumentException
  {

    // size+1 zero pointers make every row empty, so each value comes from bfix alone.
    long[] ptrb = Tools.makevector((long)0,(int)(1+size));
    Variable[] x = new Variable[0];
    long[] subj = new long[0];
    double[] cof = new double[0];
    double[] bfix = Tools.zeros(size);

    return new Expr(ptrb,x,subj,cof,bfix,null,null,1);
  }



  public static Expression ones(int size) throws IllegalArgumentException
  {
    long[] ptrb = Tools.makevector((long)0,(int)(1+size));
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
      {
    	  int _1 = 0;
    	  int _2 = (int)(0);
    	  int _3 = (int)(matr.numNonzeros());
          int _4 = (int)(_2 < _3 ? _3-_2 : 0);
    	  // Linear index row*numColumns+column, computed in long. With 3 columns, entry (1,2) gets
    	  // 5.
    	  for (int _i = 0, _j = _2; _i < _4; _i++,_j++)
    	  {     inst[_i] = (long)subi[_j]*matr.numColumns() + subj_p[_j];
    	  }
      }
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
    {
        int _1 = 0;
        int _2 = (int)(0);
        int _3 = (int)(m.length);
        int _4 = (int)(_2 < _3 ? _3-_2 : 0);
        for (int idxi = 0, i = _2; idxi < _4; idxi++,i++)
      {
        {
            int _5 = 0;
            int _6 = (int)(0);
            int _7 = (int)(m[0].length);
            int _8 = (int)(_6 < _7 ? _7-_6 : 0);
            for (int idxj = 0, j = _6; idxj < _8; idxj++,j++)
        {
          bfix[k] = m[i][j];
          ++k;
        }
          }
      }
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
      {
        int _5 = 0;
        int _6 = (int)(0);
        int _7 = (int)(d1);
        int _8 = (int)(_6 < _7 ? _7-_6 : 0);
        for (int _i = 0, _j = _6; _i < _8; _i++,_j++)
        {           pre *= e.shape.dim(_j); newshp[_j] = e.shape.dim(_j);
        }  
      }
      {
        int _9 = 0;
        int _10 = (int)(d1);
        int _11 = (int)(d2);
        int _12 = (int)(_10 < _11 ? _11-_10 : 0);
        for (int _i = 0, _j = _10; _i < _12; _i++,_j++)
        {           sumdim *= e.shape.dim(_j);
        }
       
      }
      {
    	  int _13 = 0;
    	  int _14 = (int)(d2);
    	  int _15 = (int)(e.shape.nd);
    	  int _16 = (int)(_14 < _15 ? _15-_14 : 0);
    	  for (int _i = 0, _j = _14; _i < _16; _i++,_j++)
    	  {     post *= e.shape.dim(_j); newshp[_j-d2+d1] = e.shape.dim(_j);
    	  }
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

      {
        int _1 = 0;
        int _2 = (int)(0);
        int _3 = (int)(d1);
        int _4 = (int)(_2 < _3 ? _3-_2 : 0);
        for (int i = 0, j = _2; i < _4; ++i,++j)
        {           pre *= e.shape.dim(j);
        }
       
      }
      {
        int _5 = 0;
        int _6 = (int)(d1);
        int _7 = (int)(d2);
        int _8 = (int)(_6 < _7 ? _7-_6 : 0);
        for (int i = 0, j = _6; i < _8; ++i,++j)
        {           sumdim *= e.shape.dim(j);
        }
       
      }
      {
        int _9 = 0;
        int _10 = (int)(d2);
        int _11 = (int)(e.shape.nd);
        int _12 = (int)(_10 < _11 ? _11-_10 : 0);
        for (int i = 0, j = _10; i < _12; ++i,++j)
        {           post *= e.shape.dim(j);
        }
       
      }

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
      {
        int _13 = 0;
        int _14 = (int)(0);
        int _15 = (int)(d1);
        int _16 = (int)(_14 < _15 ? _15-_14 : 0);
        for (int _i = 0, _j = _14; _i < _16; _i++,_j++)
        {           newshp[_i] = e.shape.dim(_j); ++ii;
        }  
      }
      {
        int _17 = 0;
        int _18 = (int)(e.shape.nd);
        for (int _i = d2 ,_j = d2; _i < _18; _i++,_j++)
        {           newshp[ii] = e.shape.dim(_j); ++ii;
        }
      }

      Set shp = new NDSet(newshp);
      long[] dae_inst = null;

      // Fewer blocks than result elements means the result is sparse and needs explicit keys.
      // Otherwise every key is present, and sorted order equals element order, so inst stays null.
      if (numblk < shp.size)
      {
        dae_inst = new long[(int) numblk];
        long prev = dae_inst[0] = newkey[(int)perm[0]];
        p = 0;
        for (long blk = 1; blk < numblk; ++blk)
        {
          while (newkey[(int)perm[p]] <= prev) ++p; // Since there will be more keys ahead.
          prev = dae_inst[(int) blk] = newkey[(int)perm[p]];
        }
      }

      return new Expr(rsubp,e.x,rsubb,rcof,rbfix,shp,dae_inst);
    }
  }

}
