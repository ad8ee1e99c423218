package privelix.fusion;

/** 
  A static class with methods for creating convex basic domain objects.
*/
public class Domain {

  /**
   * The product is computed in long. An empty dims gives 1. Callers cast the result to int, and
   * that cast truncates sizes above the int range.
   */
  private static long dimsize(int [] dims) { long sz = 1; for (int d:dims) sz*= d; return sz; }

  private static LinearDomain mkLinearDomain(RelationKey rel,Matrix b)
  {
    if (b.isSparse()) {
      int [] ii = new int [(int)b.numNonzeros()];
      int [] jj = new int [(int)b.numNonzeros()];
      double [] v = new double[(int)b.numNonzeros()];

      b.getDataAsTriplets(ii,jj,v);

      long [] inst = new long[ii.length];

      for (int i=0;i<inst.length;++i) 
        inst[i] = (long)ii[i]*b.dimj+jj[i]; // row-major

      return new LinearDomain(rel,
                              v,
                              inst,
                              new int[]{b.dimi,b.dimj});
    }
    else
      return new LinearDomain(rel,b.getDataAsArray(),null,new int[]{b.dimi,b.dimj});
  }

  private static LinearDomain mkLinearDomain(RelationKey rel,double[][] b)
  {
    // The column count is taken from row 0 only. An empty outer array throws here. A shorter later
    // row throws during the copy, and a longer one is silently truncated.
    int [] dims = {b.length,b[0].length};
    double [] tb = new double [ dims[0] * dims[1] ];

    int k = 0;

    for (int i=0;i<dims[0];++i) 
      for (int j=0;j<dims[1];++j)
        tb[k++] = b[i][j];

    return new LinearDomain(rel,tb,null,new int[]{b.length,b[0].length});
  }

  private static LinearDomain mkLinearDomain(RelationKey rel,double[] b,int[] dims)
  {
    // The values are copied so that later changes to the caller's array do not affect the domain.
    // Nothing here checks that b.length matches the product of dims.
    double [] tb = new double[ b.length ];
    for (int i=0;i<tb.length;++i) tb[i] = b[i];

    int [] tdims = new int [dims.length];
    for (int i=0;i<tdims.length;++i) tdims[i] = dims[i];

    return new LinearDomain(rel,tb,null,tdims);
  }

  private static LinearDomain mkLinearDomain(RelationKey rel,double[] b)
  {
    double [] tb = new double[ b.length ];
    for (int i=0;i<tb.length;++i) tb[i] = b[i];

    return new LinearDomain(rel,tb,null,new int[]{b.length});
  }

  private static LinearDomain mkLinearDomain(RelationKey rel,double b,int[] dims)
  {
    // The scalar is repeated over every element. For dims {2,3} the array holds 6 copies of b.
    double [] tb     = new double[(int)dimsize(dims)];
    for (int i=0;i<tb.length;++i) tb[i] = b;

    int [] tdims = new int[dims.length];
    for (int i=0;i<tdims.length;++i) tdims[i] = dims[i];

    return new LinearDomain(rel,tb,null,tdims);
  }

  private static LinearDomain mkLinearDomain(RelationKey rel,double b)
  {
    // A null shape marks a scalar domain.
    return new LinearDomain(rel,new double[]{b},null,null);
  }


  /**
   * Every public inRange overload ends here. Checks run in this order: equal bound lengths, then
   * elementwise l <= u, then shape. A NaN bound passes the l > u test, because any comparison with
   * NaN is false.
   */
  private static RangeDomain inRange(double [] l,double [] u,int[] dims)
  {
    if (l.length != u.length)
      throw new LengthError("Mismatching lengths of upper and lower bounds.");
    for (int i=0;i<u.length;++i)
      if (l[i] > u[i])
        throw new DomainError("Invalid range specified");

    // A null dims means a scalar domain, so the size check is skipped. For dims {2,3} both bound
    // arrays must have exactly 6 entries.
    if (dims != null && dimsize(dims) != l.length)
      throw new LengthError("Mismatching dimensions.");

    // The bound arrays and dims go in as passed, without a copy. A caller that later changes them
    // may change the domain.
    return new RangeDomain(l,u,dims,null);
  }


  /**
   * Find the symmetric domain to the given RangeDomain
   */
  public static SymmetricRangeDomain symmetric(RangeDomain d) { return d.symmetric(); }
  /**
   * Find the symmetric domain to the given LinearDomain
   */
  public static SymmetricLinearDomain symmetric(LinearDomain d) { return d.symmetric(); }

  /** 
   * Make the RangeDomain sparse.
   * @param d The range domain that is instantiated in sparse format.
   */
  public static RangeDomain sparse(RangeDomain d) { return d.sparse(); }
  /** 
   * Make the LinearDomain sparse.
   * @param d The linear domain that is instantiated in sparse format.
   */
  public static LinearDomain sparse(LinearDomain d) { return d.sparse(); }

  /** 
   * Make the RangeDomain integer constrained.
   * @param d Integrality requirement is applied to this domain.
   */
  public static RangeDomain integral(RangeDomain d) { return d.integral(); }
  /** 
   * Make the LinearDomain integer constrained.
   * @param d Integrality requirement is applied to this domain.
   */
  public static LinearDomain integral(LinearDomain d) { return d.integral(); }
  /** 
   * Make the domain integer constrained.
   * @param d Integrality requirement is applied to this domain.
   */
  public static QConeDomain integral(QConeDomain d) { return d.integral(); }

  /** 
   * Restrict quadratic cone to single element along given axis
   * @param d The quadratic cone domain.
   * @param axis The axis.
   */
  public static QConeDomain axis(QConeDomain d,int axis) { return d.axis(axis); }

  /**
   * Creates a rotated quadratic cone domain. 
   * The <tt>dims</tt> parameter can be used to define
   * a matrix, vector etc
   * For example if dims is {m,k,n} the
   * resulting domain is an m x k x n array of cones.
   * Cones can be extracted along
   * each dimension using the <tt>axis(d)</tt> method. 
   */
  public static QConeDomain inRotatedQCone(int [] dims)
  {
    int [] tdims = new int[dims.length];
    for (int i=0;i<tdims.length;++i) tdims[i] = dims[i];
    // The last argument is dims.length-1, the index of the last dimension. The two-argument form
    // passes 1 and the vector form passes 0, which matches.
    return new QConeDomain(QConeKey.InRotatedQCone,tdims,dims.length-1);
  }

  /** 
   * Makes a matrix of rotated quadratic cones of
   * given dimensions.
   * @param m First dimension of the matrix.
   * @param n Second dimension of the matrix.
   */
  public static QConeDomain inRotatedQCone(int m,int n) { return new QConeDomain(QConeKey.InRotatedQCone,new int[]{m,n},1);  } 
  
  /** 
   * Creates a vector  rotated quadratic cone domain of size n.
   * 
   */
  public static QConeDomain inRotatedQCone(int n) { return new QConeDomain(QConeKey.InRotatedQCone,new int[]{n},0); }

  /**
   * Creates a scalar rotated quadratic cone domain.
   */
  public static QConeDomain inRotatedQCone() { return new QConeDomain(QConeKey.InRotatedQCone,null,0); }

  /** 
   * Creates a quadratic cone domain. 
   * The <tt>dims</tt> parameter can be used to define
   * a matrix, vector etc
   * For example if dims is {m,k,n} the
   * resulting domain is an m x k x n array of cones.
   * Cones can be extracted along
   * each dimension using the <tt>axis(d)</tt> method. 
   */
  public static QConeDomain inQCone(int [] dims)
  {
    int [] tdims = new int[dims.length];
    for (int i=0;i<tdims.length;++i) tdims[i] = dims[i];
    // This follows the same rule as inRotatedQCone(int[]): the last argument is the index of the
    // last dimension.
    return new QConeDomain(QConeKey.InQCone,tdims,dims.length-1);
  }


  /**
   * Makes a matrix of quadratic cones of given dimensions.
   * @param m First dimension of the matrix.
   * @param n Second dimension of the matrix.
   */
  public static QConeDomain inQCone(int m,int n) { return new QConeDomain(QConeKey.InQCone,new int[]{m,n},1);  } 
  
  /** 
   * Creates a vector quadratic cone domain of size n.
   * 
   */
  public static QConeDomain inQCone(int n) { return new QConeDomain(QConeKey.InQCone,new int[]{n},0); }

  /**
   * Creates a scalar quadratic cone domain.
   */
  public static QConeDomain inQCone() { return new QConeDomain(QConeKey.InQCone,null,0); }

  /** 
   * Creates a tall domain set of linear PSD cones.
   * @param r The number of rows.
   * @param d The depth.
   */
  public static LinPSDDomain isLinPSD(int r,int d) { return new LinPSDDomain(new NDSet(r*(r+1)/2,d)); }
  /** 
   * Creates a tall domain of linear PSD cones.
   * @param r The number of rows
   */
  public static LinPSDDomain isLinPSD(int r)  { return new LinPSDDomain(new IntSet(r*(r+1)/2)); }
  /** 
   * Creates a single linear PSD domain.
   */
  public static LinPSDDomain isLinPSD() { return new LinPSDDomain(null); }

  /** 
   * Creates a wide domain set of lower triangular PSD cones.
   * @param r The number of rows.
   * @param d The depth.
   */
  public static PSDDomain isTrilPSD(int r,int d) { return new PSDDomain(PSDKey.IsTrilPSD,new NDSet(r,r,d)); }
  /** 
   * Creates a matrix domain set of lower triangular PSD cones.
   * @param r The  number of rows.
   */
  public static PSDDomain isTrilPSD(int r) { return new PSDDomain(PSDKey.IsTrilPSD,new NDSet(r,r,1)); }
  /** 
   * Creates a domain of a single lower triangular PSD cone.
   */
  public static PSDDomain isTrilPSD() { return new PSDDomain(PSDKey.IsTrilPSD,null); }

  /** 
   * Creates a wide domain set of symmetric PSD cones.
   * @param r The number of rows.
   * @param d The depth. Note: The list of domains of the cones is defined as 
   * a matrix with the considered PSD cones as slices along a specified axis. 
   */
  public static PSDDomain inPSDCone(int r,int d) { return new PSDDomain(PSDKey.IsSymPSD,new NDSet(r,r,d)); }
  /** 
   * Creates a domain set vector of symmetric matrix PSD cones.
   * @param r The  number of rows.
   */
  public static PSDDomain inPSDCone(int r) { return new PSDDomain(PSDKey.IsSymPSD,new NDSet(r,r,1)); }
  /** 
   * Creates a domain of a single PSD cone.
   */
  public static PSDDomain inPSDCone() { return new PSDDomain(PSDKey.IsSymPSD,null); }

  /**
   * Creates a scalar domain requiring integral values in the interval \f$[0,1]\f$.
   */
  public static RangeDomain binary() { return inRange(0.0,1.0).integral(); }  
  /**
   * Creates a domain requiring integral values in the interval \f$[0,1]\f$.
   * @param dims Array of the dimensions of the resulting domain.
   */
  public static RangeDomain binary(int [] dims)
  {
    // The lower bounds come from a new double array, which Java fills with zeros. The upper bounds
    // are set to 1.
    double[] us = new double[(int)dimsize(dims)];
    for (int i=0;i<us.length;++i) us[i] = 1.0;
    // Integrality is added after the range is built and validated.
    return inRange(new double[(int)dimsize(dims)],us,dims).integral();
  }
  /**
   * Creates a matrix domain requiring integral values in the interval \f$[0,1]\f$.
   * @param m Row dimension.
   * @param n Column dimension.
   */
  public static RangeDomain binary(int m,int n)
  {
    double[] us = new double[m*n];
    for (int i=0;i<us.length;++i) us[i] = 1.0;
    return inRange(new double[m*n],us,new int[]{m,n}).integral();
  }
  /**
   * Creates a vector domain requiring integral values in the interval \f$[0,1]\f$.
   * @param n Size of the vector.
   */
  public static RangeDomain binary(int n)
  {
    double[] us = new double[n];
    for (int i=0;i<us.length;++i) us[i] = 1.0;
    return inRange(new double[n],us,new int[]{n}).integral();
  }


  /**
   * Creates a domain with an array shape and given range.
   * @param l Matrix of lower bounds
   * @param u Matrix of upper bounds. The value of \p u must be larger than or equal to \p l elementwise.
   */
  public static RangeDomain inRange(Matrix l,Matrix u) { return inRange(l.getDataAsArray(),u.getDataAsArray(),new int[]{l.dimi,l.dimj}); }
  /**
   * Creates a domain with an array shape and given range.
   * @param l Matrix of lower bounds
   * @param u Upper bound
   */
  public static RangeDomain inRange(Matrix l,double u) 
  {
    // The scalar upper bound is spread over dimi*dimj entries so it pairs with every element of l.
    double[] us = new double[l.dimi*l.dimj];
    for (int i=0;i<us.length;++i)  us[i] = u;
    return inRange(l.getDataAsArray(),us,new int[]{l.dimi,l.dimj});
  }
  /** 
   * Creates a domain with an array shape and given range.
   * @param l Lower bound.
   * @param u Matrix of upper bounds. The value of \p u must be larger than or equal to \p l elementwise.
   */
  public static RangeDomain inRange(double l,Matrix u)
  {
    // The scalar lower bound is spread over every element of u, and the shape is taken from u.
    double[] ls = new double[u.dimi*u.dimj];
    for (int i=0;i<ls.length;++i) ls[i] = l;
    return inRange(ls,u.getDataAsArray(),new int[]{u.dimi,u.dimj});
  }
  /** 
   * Creates a domain with a vector shape and given range.
   * @param l Vector of lower bounds
   * @param u Vector of upper bounds. The value of \p u must be larger than or equal to \p l elementwise.
   */
  public static RangeDomain inRange(double [] l,double [] u) { return inRange(l,u,new int[]{l.length}); }

  /** 
   * Creates a domain with a vector shape and given range.
   * @param l Vector of lower bounds
   * @param u Upper bound. The value of \p u must be larger than or equal to \p l elementwise.
   */
  public static RangeDomain inRange(double [] l,double u) 
  {
    // The scalar upper bound is repeated once per lower bound.
    double[] us = new double[l.length];
    for (int i=0; i<us.length; ++i) us[i] = u;
    return inRange(l,us,new int[]{l.length});
  }

  /** 
   * Creates a domain with a vector shape and given range.
   * @param l Lower bound
   * @param u Vector of upper bounds. The value of \p u must be larger than or equal to \p l elementwise.
   */
  public static RangeDomain inRange(double l,double [] u) 
  {
    // The scalar lower bound is repeated once per upper bound.
    double[] ls = new double[u.length];
    for (int i=0; i<ls.length; ++i) ls[i] = l;
    return inRange(ls,u,new int[]{u.length});
  }

  /** 
   * Creates a scalar domain with given range.
   * @param l Lower bound
   * @param u Upper bound. The value of \p u must be larger than or equal to \p l.
   */
  public static RangeDomain inRange(double l,double u) {  return inRange(new double[]{l},new double[]{u},null); }


  /**
   * Creates domain of matrices such that all the resulting variables are guaranteed to be greater than or equal to the corresponding element of \p l.
   * @param l Matrix of lower bounds.
   */
  public static LinearDomain greaterThan(Matrix l) { return mkLinearDomain(RelationKey.GreaterThan,l); }

  /**
   * Creates domain of arrays with the given shape such that all resulting variables are greater than or equal to the provided data.
   * @param l Vector of lower bounds.
   * @param dims Dimensions of the array
   */
  public static LinearDomain greaterThan(double [] l,int [] dims) { return mkLinearDomain(RelationKey.GreaterThan,l,dims); }
  
  /**
   * Creates domain of matrices such that all resulting variables are guaranteed to be greater than or equal to the corresponding element of \c b
   * @param b A matrix of lower bounds.
   */
  public static LinearDomain greaterThan(double b[][]) { return mkLinearDomain(RelationKey.GreaterThan,b); }
  /**
   * Creates domain of vectors such that all resulting variables are guaranteed to be greater than or equal to the corresponding elements of \c b
   * @param b A vector of lower bounds.
   */
  public static LinearDomain greaterThan(double b[])  { return mkLinearDomain(RelationKey.GreaterThan,b); }
  
  /**
   * Creates domain of arrays with the given shape such that all resulting elements are greater than the scalar value \c b
   * @param b Lower bound value
   * @param dims Dimensions of the array
   */
  public static LinearDomain greaterThan(double b,int [] dims) { return mkLinearDomain(RelationKey.GreaterThan,b,dims); }

  /**
   * Creates domain of matrices such that all resulting elements are greater than the scalar value \c b
   * @param b Lower bound value
   * @param m Row dimension
   * @param n Column dimension
   */
  public static LinearDomain greaterThan(double b,int m,int n)       { return mkLinearDomain(RelationKey.GreaterThan,b,new int[]{m,n}); }
  
  /**
   * Creates domain of vectors of dimension \c n such that all resulting elements are greater than the scalar value b
   * @param b Lower bound value.
   * @param n Length of the domain vector.
   */
  public static LinearDomain greaterThan(double b,int n)             { return  mkLinearDomain(RelationKey.GreaterThan,b,new int[]{n}); }
  
  /**
   * Creates a scalar domain such that the resulting element is guaranteed to be greater than or equal to the scalar value \c b
   * @param b Lower bound value.
   */
  public static LinearDomain greaterThan(double b)                   { return mkLinearDomain(RelationKey.GreaterThan,b); }


  /**
   * Creates domain of matrices such that all resulting variables are guaranteed to be smaller than or equal to the corresponding element of \c b
   * @param b A matrix of upper bounds
   */
  public static LinearDomain lessThan(Matrix b) { return mkLinearDomain(RelationKey.LessThan,b); }

  /**
   * Creates domain of arrays with the given shape such that all resulting elements are lesser than the corresponding element of \c b
   * @param b a one-dimensional array (vector) of upper bounds
   * @param dims Dimensions of the array
   */
  public static LinearDomain lessThan(double [] b,int [] dims) { return mkLinearDomain(RelationKey.LessThan,b,dims); }

  /**
   * Creates domain of matrices such that all resulting variables are guaranteed to be smaller than or equal to the corresponding element of \c b
   * @param b A matrix of upper bounds.
   */
  public static LinearDomain lessThan(double b[][]) { return mkLinearDomain(RelationKey.LessThan,b); }

  /**
   * Creates domain of arrays with the given shape such that all resulting elements are lesser than the corresponding element of \c b
   * @param b A vector of upper bounds
   */
  public static LinearDomain lessThan(double b[])  { return mkLinearDomain(RelationKey.LessThan,b); }
  
  /**
   * Creates domain of arrays with the given shape such that all resulting elements are lesser than the value of \c b
   * @param b upper bound value
   * @param dims Dimensions of the array
   */
  public static LinearDomain lessThan(double b,int [] dims) { return mkLinearDomain(RelationKey.LessThan,b,dims); }

  /**
   * Creates domain of matrices such that all resulting elements are lesser than the scalar value \c b 
   * @param b upper bound value
   * @param m Row dimension
   * @param n Column dimension
   */
  public static LinearDomain lessThan(double b,int m,int n)       { return mkLinearDomain(RelationKey.LessThan,b,new int[]{m,n}); }
  
  /**
   * Creates domain of vectors of dimension \c n such that all resulting elements are lesser than the scalar value \c b
   * @param b Upper bound value.
   * @param n Length of the domain vector.
   */
  public static LinearDomain lessThan(double b,int n)             { return  mkLinearDomain(RelationKey.LessThan,b,new int[]{n}); }
  
  /**
   * Creates a scalar domain such that the resulting element is guaranteed to be lesser than or equal to the scalar value \c b
   * @param b Upper bound value.
   */
  public static LinearDomain lessThan(double b)                   { return mkLinearDomain(RelationKey.LessThan,b); }

  /**
   * Creates domain of matrices such that all resulting variables are fixed to the corresponding element of \c b
   * @param b A matrix of values.
   */
  public static LinearDomain equalsTo(Matrix b) { return mkLinearDomain(RelationKey.EqualsTo,b); }
  
  /**
   * Creates domain of arrays with the given shape such that all resulting elements are fixed to corresponding elements of \c b
   * @param b An array of values the resulting variables must be equal to.
   * @param dims Dimensions of the array
   */
  public static LinearDomain equalsTo(double [] b,int [] dims) { return mkLinearDomain(RelationKey.EqualsTo,b,dims); }
  
  /**
   * Creates domain of matrices such that all resulting variables are fixed to corresponding elements of \c b
   * @param b An array of values the resulting variables must be equal to.
   */
  public static LinearDomain equalsTo(double [][] b) { return mkLinearDomain(RelationKey.EqualsTo,b); }
  
  /**
   * Creates domain of arrays with the given shape such that all resulting elements fixed to be equal corresponding elements of \p b
   * @param b a vector of values the resulting variables must be equal to 
   */
  public static LinearDomain equalsTo(double b[])   { return mkLinearDomain(RelationKey.EqualsTo,b); }
  
  /**
   * Creates domain of arrays with the given shape such that all resulting elements fixed to be equal to the value \p b
   * @param b Scalar value for all variables to be equal to.
   * @param dims Dimensions of the array 
   */
  public static LinearDomain equalsTo(double b,int [] dims)   { return mkLinearDomain(RelationKey.EqualsTo,b,dims); }

  /**
   * Creates domain of matrices such that all resulting elements are fixed to be equal to the value \p b
   * @param b Scalar value for all variables to be equal to.
   * @param m Rows dimension 
   * @param n Columns dimension
   */
  public static LinearDomain equalsTo(double b,int m,int n)         { return mkLinearDomain(RelationKey.EqualsTo,b,new int[]{m,n}); }
  
  /**
   * Creates domain of vectors of dimension \p n such that all resulting elements fixed to be equal to the value \p b
   * @param b Scalar value for all variables to be equal to 
   * @param n Dimension of the vector  
   */
  public static LinearDomain equalsTo(double b,int n)               { return mkLinearDomain(RelationKey.EqualsTo,b,new int[]{n}); }
  
  /**
   * Creates scalar domain such that the resulting element fixed to be equal to the value \p b
   * @param b Scalar value for the variable to be equal to 
   */
  public static LinearDomain equalsTo(double b)                  { return mkLinearDomain(RelationKey.EqualsTo,b); }

  /**
   * Creates an array of freely quantified variables of size \p dims
   * @param dims Arrays dimensions
   */
  public static LinearDomain unbounded(int [] dims)
  {
    // The dims are copied. A free domain carries no bound data.
    int [] tdims = new int[dims.length];
    for (int i=0;i<tdims.length;++i) tdims[i] = dims[i];
    return new LinearDomain(RelationKey.IsFree,null,null,tdims);
  }

  /**
   * Creates an \p m times \p n matrix of freely quantified variables
   * @param m Row dimension
   * @param n Column dimension
   */
  public static LinearDomain unbounded(int m,int n)  { return new LinearDomain(RelationKey.IsFree,null,null,new int[]{m,n}); }

  /**
   * Creates a size \p n vector of freely quantified variables
   * @param n Length of the vector
   */
  public static LinearDomain unbounded(int n)  { return new LinearDomain(RelationKey.IsFree,null,null,new int[]{n}); }

  /**
   * Creates a scalar freely quantified variable
   */
  public static LinearDomain unbounded() { return new LinearDomain(RelationKey.IsFree,null,null,null); }
}
