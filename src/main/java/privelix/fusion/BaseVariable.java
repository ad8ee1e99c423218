package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Base for variables that hold a model and a shape, and map every element to a linear index into
 * that shape, from 0 to size-1.
 */
abstract public class BaseVariable implements Variable {
  protected Model model;    // Model Variable is associated with.
  protected Set   shape_p;  // Shape of the variable.

  /**
   * Copies the shape reference from v but attaches the new model m, so both variables share the
   * same Set object.
   */
  protected BaseVariable(BaseVariable v, Model m) {
    this.model = m;
    this.shape_p = v.shape_p;
  }

  public BaseVariable(Model m, Set shape) {
    this.model = m;
    this.shape_p = shape;
  }

  /**
   * <p>Appends a description of the element with linear index <tt>i</tt> to <tt>out</tt>.</p>
   */
  public StringBuffer elementDesc(long i, StringBuffer out) {
      elementName(i,out);
      return out;
  }

  abstract public void elementName(long i, StringBuffer out);


  public String toString() {
    StringBuffer out = new StringBuffer();
    long max_elm = 50;
    long elm_head = 25;
    long elm_tail = 25;
    // Prints the shape as "(d0,d1,...)" and then lists the elements, shortening long variables.
    out.a("Variable( (").a(shape_p.dim(0));

    for (int j=1; j < shape_p.nd; ++j)
    {
      out.a(",").a(shape_p.dim(j));
    }
    out.a(" )");

    // Up to 50 elements are all listed. Above that, only the first 25 and the last 25 are shown.
    // With size 120, that prints indexes 0..24, a note that 70 are left out, then 95..119.
    if (shape_p.size <= max_elm)
    {
      for (long i=0, size = shape_p.size; i < size; ++i)
      {
        out.a(",\n  ");
        elementDesc(i, out);
      }
    }
    else
    {
      for (long i=0; i < elm_head; ++i)
      {
        out.a(",\n  ");
        elementDesc(i, out);
      }
      // The count assumes the head and tail lengths are equal, since it subtracts twice the tail
      // length.
      out.a("... (").a(shape_p.size - 2*elm_tail).a(" elements left out)");
      for (long i=shape_p.size-elm_tail, size = shape_p.size; i < size; ++i)
      {
        out.a(",\n  ");
        elementDesc(i, out);
      }


    }
    out.a(" )");
    return out.toString();
  }

  /**
   * <p>Instantiates the blocks <tt>jblockbegin</tt> to <tt>jblockend</tt>.</p>
   *
   */
  public void inst(/* in */  long[] numelblocks,
                   /* in */  int jblockbegin,
                   /* in */  int jblockend,
                   /* in */  long numelbegin_,
                   /* in */  long numelidxbegin,
                   /* in */  int[] subi,
                   /* in */  int[] subj,
                   /* in */  int[] sub
                   ) {
    // The blocks run over the half-open range [jblockbegin, jblockend). Each block's element count
    // is made relative to numelbegin_, and block numbers restart at numelidxbegin. For example,
    // blocks 3..5 with numelidxbegin 10 become blocks 10, 11 and 12.
    for (int i=jblockbegin; i < jblockend; ++i)
      inst(numelblocks[i] - numelbegin_,numelidxbegin+i-jblockbegin,subi,subj,sub);
  }

  abstract public void inst(
      /* in */ long numelblock,
      /* in */ long block,
      /* in */ int[] subi,
      /* in */ int[] subj,
      /* in */ int[] sub
      );

  /** Set values of some elements of the variable.
   */
  abstract public
  void set_values(long[] indexes, double[] values,boolean primal);

  /** Set values of a sub tensor of the variable.
   */
  abstract public
  void set_values(long ofs, int[] shape, long[] strides, int offset, double[] values,boolean primal);

  /** Get primal or dual values of the variable.
   */
  public void values(int offset, double[] values,boolean primal) throws SolutionError {
    // The variable's own strides and dimensions describe the whole tensor from index 0, so the
    // sub-tensor overload covers every element; results are written from offset on.
    long[] strides = new long[shape_p.nd];
    int[]  shape   = new int[shape_p.nd];
    for (int i = 0; i < shape_p.nd; ++i) strides[i] = shape_p.stride(i);
    for (int i = 0; i < shape_p.nd; ++i) shape[i] = shape_p.dim(i);
    values(0,shape,strides,offset,values,primal);
  }

  abstract public
  void values(long[] indexes, int offset, double[] values, boolean primal) throws SolutionError;

  abstract public
  void values(long ofs, int[] shape, long[] strides, int offset, double[] values, boolean primal) throws SolutionError;


  /** Set primal values of the variable.
   */
  public void setLevel(double[] levels) {
    // A levels array longer than the variable is accepted and only the leading elements are used.
    // A shorter array is rejected before anything is written.
    if (shape_p.size > levels.length)
        throw new LengthError("Invalid length of solution values vector");

    long[] strides = new long[shape_p.nd];
    int[]  shape   = new int[shape_p.nd];
    for (int i = 0; i < shape_p.nd; ++i) strides[i] = shape_p.stride(i);
    for (int i = 0; i < shape_p.nd; ++i) shape[i] = shape_p.dim(i);
    // Set primal values
    set_values(0,shape,strides,0,levels,true);
  }

  /** Get the model this variable is associated with.
   */
  public Model getModel() { return model; }

  /** Get information about the shape of this variable.
   */
  public Set shape() { return shape_p; }

  public Set getShape() { return shape_p; }

  /** Get the number of elements in the variable
   */
  public long size() { return shape_p.size; }

  /** Get dual values of the variable or slack
   */
  public double[] dual() throws SolutionError {
    // The size is narrowed to int, so the array can hold at most Integer.MAX_VALUE elements. A
    // zero-size variable returns an empty array without querying the solution.
    double[] vals = new double[(int)shape_p.size];
    // The false flag requests dual values. level() passes true for primal values.
    if (shape_p.size > 0) this.values(0,vals,false);
    return vals;
  }

  /** Get primal values of the variable or slack
   */
  public double[] level() throws SolutionError {
    double[] vals = new double[(int)shape_p.size];
    if (shape_p.size > 0) this.values(0,vals,true);
    return vals;
  }

  /** Restrict some elements of the variable to be continuous.
   */
  abstract public void make_continuous(long[] indexes);

  /** Restrict some elements of the variable to be integer.
   */
  abstract public void make_integer(long[] indexes);

  /** Restrict the variable to be continuous.
   */
  public void makeContinuous() {
    // Builds the index list 0..size-1, so that the constraint applies to every element through the
    // indexed overload.
    long[] inds = new long[(int)size()];
    {
      int c=0;
      for (long i=0,e=size(); i<e; ++i,++c) inds[c] = i;
    }
    this.make_continuous(inds);
  }

  /** Restrict the variable to be integer valued.
   */
  public void makeInteger() {
    long[] inds = new long[(int)size()];
    {
      int c=0;
      for (long i=0,e=size(); i<e; ++i,++c) inds[c] = i;
    }
    this.make_integer(inds);
  }

  /** Create a <tt>Variable</tt> that is a transpose of this <tt>Variable</tt>.
   */
  public Variable
  transpose() {
    // Swaps both the dimensions and the strides, so the result views the same elements without
    // copying. Element (i,j) of the result is element (j,i) of this variable.
    if (shape_p.nd > 2) throw new DimensionError("Invalid shape for operation");

    return new SliceVariable(this,
        Set.make(shape_p.dim(1),shape_p.dim(0)),0,
        new long[]{shape_p.stride(1),shape_p.stride(0)});
  }

  public Variable index(int i,int j,int k) { return index(new int[] {i,j,k}); }
  public Variable index(int i,int j) { return index(new int[] {i,j}); }
  /**
   * The subscript count must equal the number of dimensions. The result is a single-element pick
   * at the linear index.
   */
  public Variable index(int[] sub) {
    if (shape_p.nd != sub.length) throw new IndexError("Invalid index");
    return new PickVariable(this,new long[] {shape_p.linearidx(sub)});
  }
  /**
   * For a one-dimensional variable, a single index is a pick of one element.
   */
  public Variable index(int i) {
    return this.pick(new int[] {i});
  }
  public Variable pick(int[] sub0,int[] sub1,int[] sub2) {
    if (shape_p.nd != 3) throw new IndexError("Invalid index");
    // All three subscript arrays must have the same length. Entry i of each forms one element
    // (sub0[i], sub1[i], sub2[i]).
    if (sub0.length != sub1.length || sub1.length != sub2.length) throw new LengthError("Mismatching argument lengths");

    long[] idxs = new long[sub0.length];

    for (int i = 0; i < idxs.length; ++i)
      idxs[i] = shape_p.linearidx(new int[] {sub0[i],sub1[i],sub2[i]});
    return new PickVariable(this,idxs);
  }

  public Variable pick(int[] sub0,int[] sub1) {
    if (shape_p.nd != 2) throw new IndexError("Invalid index");
    if (sub0.length != sub1.length) throw new LengthError("Mismatching argument lengths");

    long[] idxs = new long[sub0.length];

    for (int i = 0; i < idxs.length; ++i)
      idxs[i] = shape_p.linearidx(new int[] {sub0[i],sub1[i]});
    return new PickVariable(this,idxs);
  }

  public Variable pick(int[][] idxs0)
  {
    // The dimension count is checked against the first row only, and every row is read with that
    // length.
    if (shape_p.nd != idxs0[0].length) throw new IndexError("Invalid index");
    long[] idxs = new long[idxs0.length];

    for (int i = 0; i < idxs.length; ++i)
    {
      int[] sub = new int[idxs0[0].length];
      for (int j = 0; j < sub.length; ++j)
        sub[j] = idxs0[i][j];
      idxs[i] = shape_p.linearidx(sub);
    }
    return new PickVariable(this,idxs);
  }

  public Variable pick(int[] idxs0)
  {
    // Only one-dimensional variables are accepted, so each given value is already a linear index.
    if (shape_p.nd != 1) throw new IndexError("Invalid index");
    long[] idxs = new long[idxs0.length];

    for (int i = 0; i < idxs.length; ++i)
      idxs[i] = idxs0[i];
    return new PickVariable(this,idxs);
  }


  /** Create a vector <tt>Variable</tt> which contain elements from the <em>i</em>'th <em>anti</em>-diagonal.
   */
  public Variable antidiag(int i) {
    // Anti-diagonals start in the top-right corner and step one row down and one column left. For
    // i >= 0 the start moves i columns left. For i < 0 it moves -i rows down in the last column.
    if (i >= 0) return general_diag( new int[] {        0,          shape_p.dim(1)-1-i} , new int[] {1, -1});
    else        return general_diag( new int[] {        -i,         shape_p.dim(1)-1  } , new int[] {1, -1});
  }

  /** Create a vector expression which contain <em>anti</em>-diagonal elements.
   */
  public Variable antidiag() {
    return this.general_diag( new int[] {0,shape_p.dim(1)-1}, new int[] {1, -1});
  }

  /** Create a vector expression which contain <em>i</em>'th diagonal elements.
   */
  public Variable diag(int i) {
    // Diagonal i >= 0 starts at column i of row 0. Diagonal i < 0 starts at row -i of column 0.
    if (i >= 0) return this.general_diag( new int[] { 0 ,  i        } , new int[] {1, 1} );
    else        return this.general_diag( new int[] {-i  , 0        } , new int[] {1, 1});
  }

  /** Create a vector expression which contain diagonal elements.
   */
  public Variable diag() {
    return this.general_diag(new int[] {0,0},new int[] {1,1});
  }

  /**
   * Builds a one-dimensional slice that starts at the element offset and advances by step in each
   * dimension. The slice length is the number of steps that stay in bounds in every dimension.
   */
  private Variable
  general_diag(int[] offset,int[] step) {
    if (shape_p.nd != offset.length ||
        shape_p.nd != step.length)
      throw new DimensionError("Invalid start or step definition");
    for (int i = 0; i < shape_p.nd; ++i)
      if (offset[i] < 0 || offset[i] >= shape_p.dim(i))
        throw new LengthError("Start element is out of bounds");

    long ofs = 0;
    for (int i = 0; i<shape_p.nd; ++i)
      ofs += shape_p.stride(i) * offset[i];

    // Number of steps possible in each dimension from the start element
    int[] dims = new int[shape_p.nd];
    // With a positive step, the count of reachable positions is (dim-offset-1)/step+1. With a
    // negative step it is offset/|step|+1, and a zero step gives 0. For a 4x3 matrix with offset
    // {0,0} and step {1,1}, the counts are 4 and 3, so the diagonal has 3 elements.
    for (int i = 0; i < shape_p.nd; ++i)
      dims[i] = step[i] > 0 ? (shape_p.dim(i)-offset[i]-1) / step[i] + 1 :
                (step[i] < 0 ? offset[i] / -step[i] + 1 : 0);
    int min = dims[0];
    for (int i = 1; i < shape_p.nd; ++i)
      min = min < dims[i] ? min : dims[i];

    // The steps combine into a single linear stride. For step {1,-1} and strides {3,1}, that
    // stride is 2.
    long bstride = 0;
    for (int i = 0; i<shape_p.nd; ++i)
      bstride += step[i] * shape_p.stride(i);
    return new SliceVariable(this,Set.make(min),ofs,new long[] {bstride});
  }

  public Expression asExpr() {
    // Builds an identity mapping in row-pointer form: row i holds only element i with coefficient
    // 1. The pointer array therefore has size+1 entries running from 0 to size.
    long[] mtxi = new long[(int)(shape_p.size+1)];
    for (int i = 0; i < mtxi.length; ++i) mtxi[i] = i;
    long[] mtxj = new long[(int)shape_p.size];
    for (int i = 0; i < mtxj.length; ++i) mtxj[i] = i;
    double[]  mtxv = new double[(int)shape_p.size];
    for (int i = 0; i < mtxv.length; ++i) mtxv[i] = 1.0;

    return new Expr(mtxi,new Variable[]{this},mtxj,mtxv,null,shape_p,null,1);
  }

  public Variable slice(int[] first, int[] last) {
    int[] dims = new int[first.length];
    // The last subscript is exclusive, so each extent is last-first. The result keeps this
    // variable's strides and starts at the linear index of first.
    for (int i = 0; i < first.length; ++i) dims[i] = last[i]-first[i];
    long[] strides = new long[first.length];
    for (int i = 0; i < first.length; ++i) strides[i] = shape_p.stride(i);
    return new SliceVariable (this,Set.make(dims),
                              shape_p.linearidx(first),
                              strides);
  }

  public Variable slice(int first, int last) {
    // Selects the linear range [first, last) with unit stride.
    return new SliceVariable(this,Set.make(last-first),first,new long[]{1});
  }
}
