package privelix.fusion;

import java.util.Arrays;

import privelix.fusion.Utils.Tools;

/**
 * Represents the constraint corresponding to a conic domain.
 */
public abstract class Constraint {

  protected Model model;
  protected Set shape_p;

  /**
   * Shares the shape object of cc rather than building a new one.
   */
  public Constraint(Constraint cc, Model m) {
	this.model = m;
	this.shape_p = cc.shape_p;
  }
  
  public Constraint(Model m, Set s) {
    this.model = m;
    this.shape_p = s;
  }

  @Override
  public String toString() {
    // One formatted string per element. lines[0] is read unconditionally below, so the shape is
    // expected to have at least one element.
    int numcon = (int) shape_p.size;
    String[] lines = new String[numcon];
    toStringArray(Tools.range(shape_p.size), 0, lines);
    privelix.fusion.Utils.StringBuffer sb = new privelix.fusion.Utils.StringBuffer();
    // The header lists every dimension of the shape, separated by commas.
    sb.a("Constraint( (").a(shape_p.dim(0));
    for (int i = 1; i < shape_p.nd; ++i)
      sb.a(",").a(shape_p.dim(i));
    sb.a("),").lf();
    sb.a("  ").a(lines[0]);
    for (int i = 1; i < lines.length; ++i)
      sb.a(",").lf().a("  ").a(lines[i]);
    sb.a(" )");

    return sb.toString();
    }
  
  protected abstract void toStringArray(long[] indexes, long offset, String[] lines);

  /**
   * Add a constant to the constraint.
   * @param value Value to be added.
   * @return This object
   */
  public Constraint add(double value) {
    int numcon = (int) shape_p.size;
    double[] b = new double[numcon];
    Arrays.fill(b, value);
    // Every entry of ptrb is zero, so each row has an empty range of terms and only the constant b
    // contributes. For 3 rows, ptrb is {0,0,0,0}.
    add_l(Tools.range(shape_p.size),
        new long[numcon + 1], // ptrb filled with zeros
        new int[0], 
        new int[0], 
        new int[0], 
        new double[0],
        b,
        0,
        0,
        numcon);
    return this;
  }

  /**
   * Add a vector of constants to the constraint.
   * @param value Value to be added.
   * @return This object
   */
  public Constraint add(double[] value) {
    // Only a one-dimensional constraint accepts a plain array, and its length must equal the
    // single dimension.
    if (!(shape_p.nd == 1 && value.length == shape_p.dim(0)))
      throw new DimensionError("The added constant array does not have the same shape as the constraint");

    int numcon = (int) shape_p.size;
    add_l(Tools.range(shape_p.size),
        new long[numcon + 1], // ptrb filled with zeros
        new int[0], 
        new int[0], 
        new int[0], 
        new double[0],
        value,
        0,
        0,
        numcon);

    return this;
  }


  /**
   * Add a variable to the constraint.
   * @param v Variable to be added.
   * @return This object
   */
  public Constraint add(Variable v) {
    // Shapes must match exactly, because element i of the variable is placed in row i.
    if (!v.shape().compare(shape_p))
      throw new DimensionError("The added variable does not have the same shape as the constraint");

    // The shapes compared equal above, so this count is also the number of constraint rows.
    int numcon = (int) v.getShape().size;

    int[] subi = new int[ numcon ];
    int[] subj = new int[ numcon ];
    int[] subk = new int[ numcon ];

    // ptrb = {0,1,...,numcon} gives each row exactly one term: the matching variable element with
    // coefficient 1.
    long[] ptrb = Tools.range(numcon+1L);
    double[] cof = new double[numcon];
    
    for (long i = 0; i <numcon; ++i) {
      v.inst(i, i, subi, subj, subk);
      cof[(int)i] = 1.0;
    }

    add_l(Tools.range((long)numcon), // ic
        ptrb, // ptrb
        subi, 
        subj,
        subk,
        cof,
        null, 0, 0, numcon);

    return this;
  }


  /**
   * Add an expression to the constraint.
   * @param expr Expression to be added.
   * @return This object
   */
  public Constraint add(Expression expr) {
    if (!expr.shape().compare(shape_p))
      throw new DimensionError("The added expression does not have the same shape as the constraint");

    FlatExpr fe = expr.eval();
    int numcon = fe.ptrb.length-1;

    // One slot per nonzero of the flattened expression, filled by inst from fe.x and fe.subj.
    int[] subi = new int[(int)fe.nnz];
    int[] subj = new int[(int)fe.nnz];
    int[] subk = new int[(int)fe.nnz];

    // construct the final expression
    inst(fe.x,fe.subj,subi,subj,subk);

    // A null fe.inst means the expression is dense, so rows map one to one onto constraint
    // elements 0..numcon-1.
    add_l((fe.inst == null) ? Tools.range((long)numcon) : fe.inst,
        fe.ptrb, subi,
        subj,
        subk,
        fe.cof,
        fe.bfix,
        0, // ptri
        0, // ptril
        numcon);

    return this;
  }
  
  /**
   * Maps each flat element position ic[i] of the concatenated variables in xavar to the owning
   * variable and its local index, and writes its entries at row i of subi/subj/subk. Each ic[i]
   * must lie in [0, total size).
   */
  protected static void inst(Variable[] xavar, long[] ic, int[] subi, int[] subj, int[] subk) {
    // ptrb holds prefix sums of the variable sizes. For sizes 3 and 2 it is {0,3,5}, so element 4
    // falls in variable 1 at local index 4-3=1.
    long[] ptrb = new long[xavar.length+1];

    for(int i = 0; i < xavar.length; ++i) {
      ptrb[i+1] = ptrb[i] + xavar[i].size();
    }
        
    for (int i = 0; i < ic.length; ++i) {
      // binary search for the variable holding element ic[i]
      int lb = 0, ub = ptrb.length - 1, mid = 0;
      while (lb < ub) {
        mid = (lb+ub)/2;
        if (ic[i] < ptrb[mid]) ub = mid;
        else if (ic[i] >= ptrb[mid+1]) lb = mid;
        else ub = lb = mid;
      }

      xavar[mid].inst(ic[i]-ptrb[mid], i, subi, subj, subk);
    }
  }

  protected abstract void add_l(long[] ic,
      long[] ptrb,
      int[] subi,
      int[] subj,
      int[] subk,
      double[] cof,
      double[] b,
      long ptri,
      int ptril,
      int ib);

  /**
   * Retrieve the dual solution for a slice of the constraint.
   * @return Dual solution
   */
  public double[] dual(int[] bslice, int[] eslice) throws SolutionError {
    if (! (shape_p.nd == bslice.length && shape_p.nd == eslice.length))
      throw new SliceError("Invalid slice specification");

    int size = 1;
    for (int i = 0; i < shape_p.nd; ++i) {
      if (bslice[i] > eslice[i]  || bslice[i] < 0 || eslice[i] > shape_p.dim(i)) {
        throw new SliceError("Slice index out of bound");
      }
      // Extents are eslice-bslice, so a slice with bslice equal to eslice in any dimension has
      // size 0 and yields an empty array.
      size *= (eslice[i]-bslice[i]);
    }

    double[] vals = new double[size];

    int[] dims = new int[shape_p.nd];
    long[] strides = new long[shape_p.nd];
    long ptr = 0;
    for (int i = 0; i < shape_p.nd; ++i) {
      dims[i] = eslice[i]-bslice[i];
      strides[i] = shape_p.stride(i);
      // ptr becomes the flat offset of the slice's first corner. With strides {4,1} and bslice
      // {1,2}, ptr = 4*1 + 1*2 = 6.
      ptr += strides[i] * bslice[i];
    }

    dual_values(ptr,dims,strides,0,vals);

    return vals;
  }
 
  /**
   * Retrieve the dual solution for a slice of a vector constraint.
   * @param bslice Start point.
   * @param eslice End point
   * @return Dual solution
   */
  public double[] dual(int bslice, int eslice) throws SolutionError {
    // A one-dimensional slice uses stride 1 and starts at flat position bslice.
    if (shape_p.nd == 1 && bslice <= eslice && bslice >= 0 && eslice <= shape_p.dim(0)) {
      int size = eslice - bslice;
      double[] vals = new double[size];

      int[] dims = new int[]{size};
      long[] strides = new long[]{1};

      dual_values(bslice,dims,strides,0,vals);
      return vals;
    }
    else throw new SliceError("Invalid slice specification");
  }

  /**
   * Retrieve the entire dual solution.
   * @return Complete dual solution
   */
  public double[] dual() throws SolutionError {
    double[] x = new double[(int) shape_p.size];
    dual_values(0,x);
    return x;
  }

  /**
   * Reads the whole constraint in storage order, from flat position 0 using the shape's own dims
   * and strides, into dst starting at offset.
   */
  protected void dual_values(int offset, double[] dst) throws SolutionError {
    int[] dims = new int[shape_p.nd];
    long[] strides = new long[shape_p.nd];
    for (int i = 0; i < shape_p.nd; ++i) dims[i] = shape_p.dim(i);
    for (int i = 0; i < shape_p.nd; ++i) strides[i] = shape_p.stride(i);
    dual_values(0,dims,strides,offset,dst);
  }

  protected abstract void dual_values(long ptr, int[] dims, long[] strides, int offset, double[] dst) throws SolutionError;
  protected abstract void dual_values(long[] index,int offset,double[] dst) throws SolutionError;


  /**
   * Retrieve the activity for the entire constraint.
   * @return Constraint activity
   */
  public double[] level() throws SolutionError {
    double[] x = new double[(int) shape_p.size];
    level_values(0,x);
    return x;
  }

  /**
   * Retrieve the activity for one entry of a vector constraint.
   * @param coord Coordinate of element
   * @return Constraint activity
   */
  protected double level(int coord) throws SolutionError {
    if (shape_p.nd == 1 && coord >= 0 && coord < shape_p.dim(0)) {
      double[] tmpsol = new double[1];
      // A single coordinate of a vector constraint is its own flat index.
      long[] index = new long[] {coord};
      level_values(index, 0, tmpsol);

      return tmpsol[0];
    }
    else throw new SliceError("Invalid index.");
  }

  /**
   * Retrieve the activity for a slice of the constraint
   * @param first Start of slice
   * @param last End of slice
   * @return Constraint activity
   */
  protected double[] level(int[] first, int[] last) throws SolutionError {
    if (!(shape_p.nd == first.length && shape_p.nd == last.length))
          throw new SliceError("Invalid slice specification");
        
    int size = 1;
    for (int i = 0; i < shape_p.nd; ++i) {
      // The end coordinate here is exclusive, so last may equal the dimension.
      if (first[i] > last[i]  || first[i] < 0 || last[i] > shape_p.dim(i)) {
        throw new SliceError("Slice index out of bound");
      }
      size *= (last[i]-first[i]);
    }

    double[] vals = new double[size];
    // An empty slice returns a zero-length array without asking the subclass for values.
    if (size > 0) {
      int[] dims = new int[shape_p.nd];
      long[] strides = new long[shape_p.nd];
      long ptr = 0;
      for (int i = 0; i < shape_p.nd; ++i) strides[i] = shape_p.stride(i);
      for (int i = 0; i < shape_p.nd; ++i) dims[i] = last[i]-first[i];
      for (int i = 0; i < shape_p.nd; ++i) ptr += first[i] * strides[i];

      level_values(ptr,dims,strides,0,vals);
    }

    return vals;
  }

  /**
   * Retrieve the activity for a slice of the constraint
   * @param first Start of slice
   * @param last End of slice
   * @return Constraint activity
   */
  protected double[] level(int first, int last) throws SolutionError {
    // The end is exclusive: first == last gives an empty array, and last may equal dim(0).
    if (shape_p.nd == 1 && first >= 0 && first <= last && last <= shape_p.dim(0)) {
      double[] vals = new double[last-first];
      level_values(first,new int[]{last-first},new long[]{1},0,vals);
      return vals;
    }
    else {
      throw new SliceError("Invalid slice specification");
    }
  }

  /**
   * Write the activity for the entire constraint into dst, starting at offset.
   */
  protected void level_values(int offset, double[] dst) throws SolutionError {
    long[] strides = new long[shape_p.nd];
    int[] dims = new int[shape_p.nd];
    for (int i = 0; i < shape_p.nd; ++i) strides[i] = shape_p.stride(i);
    for (int i = 0; i < shape_p.nd; ++i) dims[i] = shape_p.dim(i);
    level_values(0,dims,strides,offset,dst);
  }

  protected abstract void level_values(long ptr, int[] dims, long[] strides, int offset, double[] dst) throws SolutionError;
  protected abstract void level_values(long[] index,int offset,double[] dst) throws SolutionError;



  /**
   * Retrieve the model for this constraint.
   * @return The parent Model
   */
  public Model get_model() { return model; }

  /**
   * Gets the dimension of the constraint.
   * @return Dimensionality of the underlying shape.
   */
  public int get_nd() { return shape_p.nd_p; }

  /**
   * Gets the number of elements in the shape of this constraint.
   */
  public long size() { return shape_p.size; }
  
  /**
   * Create a compound constraint by stacking constraints
   * @param constraints Constraints to be stacked.
   * @return New compound constraint.
   */
  public static Constraint stack(Constraint[] constraints) {
		// The stacked constraints are passed to CompoundConstraint in the given order.
		return new CompoundConstraint(constraints);
  }
  
  /**
   * Create a compound constraint by stacking three
   * @param c1 First constraint to be stacked.
   * @param c2 Second constraint to be stacked.
   * @param c3 Third constraint to be stacked.
   * @return New compound constraint.
   */
  public static Constraint stack(Constraint c1, Constraint c2, Constraint c3) {
		return new CompoundConstraint(new Constraint[]{c1,c2,c3});
  }
  
  /**
   * Create a compound constraint by stacking two
   * @param c1 First constraint to be stacked.
   * @param c2 Second constraint to be stacked.
   * @return New compound constraint.
   */
  public static Constraint stack(Constraint c1, Constraint c2) {
		return new CompoundConstraint(new Constraint[]{c1,c2});
  }
  
  public Constraint index(int[] indexes) {
	// Each last[i] is one past indexes[i], so the slice has extent 1 in every dimension before
	// reduceDims removes them.
	int[] last = new int[indexes.length];
	for (int i = 0; i < indexes.length; ++i) last[i] = indexes[i]+1;
	return slice(indexes, last).reduceDims();
  }
  
  public Constraint index(int index) {
	// A one-element slice. Unlike the array form, the dimension is kept here.
	return slice(index, index+1);
  }
  
  public abstract Constraint slice(int[] first, int[] last);
  public abstract Constraint slice(int first, int last);
  
  /**
   * Keeps only dimensions larger than 1 and replaces this object's shape in place. A shape with
   * one dimension is left unchanged.
   */
  private Constraint reduceDims() {
	if (shape_p.nd > 1) {
	  int realnd = shape_p.realnd();
	  int k = 0;
	  int[] newdims = new int[realnd];
	  Arrays.fill(newdims,1);
	  for (int i = 0; i < shape_p.nd; ++i) if (shape_p.dim(i) > 1) {
	    newdims[k] = shape_p.dim(i);
	    ++k;
	  }
	  shape_p = new NDSet(newdims);
	}
	return this;
  }

  public Set shape() { return shape_p; };
}
