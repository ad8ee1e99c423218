package privelix.fusion;

import com.privelix.monty.Util;
import privelix.fusion.Utils.StringBuffer;

abstract public class BaseVariable implements Variable
{
  protected Set   shape_p;
  protected Model  model;


  protected BaseVariable(BaseVariable t, Model m)
  {
    this.model = m;
    this.shape_p = t.shape_p;
  }

  public BaseVariable(Model m, Set shape)
  {
    this.model = m;
    this.shape_p = shape;
  }

  public StringBuffer elementDesc(long i, StringBuffer sb)
  {
    this.elementName(i,sb);
    return sb;
  }

  abstract public void elementName(long n, StringBuffer sb);

  public String toString()
  {
	  StringBuffer sb = new StringBuffer();
	  sb.a("Variable( (").a(shape_p._dim(0));
	  for (int i = 1; i < shape_p.nd; ++i)
		  sb.a(",").a(shape_p._dim(i));
	  sb.a(" )");
	  // Up to 50 elements are listed in full; larger shapes show the first 25 and the last 25, so
	  // size-50 are reported as left out.
	  if (shape_p.size < 51) {
        for (long i = 0; i < shape_p.size; ++i)
        {
      	  sb.a(",\n  ");
      	  this.elementDesc(i,sb);
        }            
	  } else {
	    for (int i = 0; i < 25; ++i) {
	   	  sb.a(",\n  ");
	  	  this.elementDesc(i,sb);
	    }
	 
	    sb.a("... (").a(shape_p.size-50).a(" elements left out)");
	 
	    for (long i = shape_p.size-25; i < shape_p.size; ++i)
	    {
	      sb.a(",\n  ");
	      this.elementDesc(i,sb);
	    }
	  }
      sb.a(" )");
      return sb.toString();		  
  }

  public void inst(long[] idx, int ptrb, int ptre, long id, long offset, int[] asub, int[] aptr, int[] sp)
  {
    // Entry i refers to element idx[i]-id of this variable and is written to position offset plus
    // its distance from ptrb.
    for (int i = ptrb; i < ptre; ++i)
      inst(idx[i]-id,offset+(i-ptrb),asub,aptr,sp);
  }
  abstract public void inst(long id, long offset, int[] asub, int[] aptr, int[] msp);
  abstract public void   set_values(long[] idx, double[] val, boolean primal);
  abstract public void   set_values(long idxoffset, int[] idxdim, long[] idxstride, int levoffset, double[] level, boolean primal);
  abstract public void   values(long[] idx, int offset, double[] values, boolean prim) throws SolutionError;

  public void values(int offset, double[] values, boolean prim) throws SolutionError
  {
	  // The full shape is read starting at linear index 0, and results are written from offset on.
	  long[]   strides = new long[shape_p.nd];
      int [] dim     = new int [shape_p.nd];

      for (int i = 0; i < shape_p.nd; ++i)
        strides[i] = shape_p.stride(i);

      for (int i = 0; i < shape_p.nd; ++i)
        dim[i]     = shape_p._dim(i);

      this.values(0l,dim,strides,offset,values,prim);  
  }
  abstract public void   values(long idxoffset, int[] idxdim, long[] idxstride, int levoffset, double[] values, boolean prim) throws SolutionError;

  public void setLevel(double[] level)
  {
      // The level vector may be longer than the variable, but it must not be shorter.
      if (shape_p.size > level.length)
        throw new LengthError("Invalid length of solution values vector");

      int [] dim     = new int [shape_p.nd-0];
      long[]   strides = new long[shape_p.nd-0];
      
      for (int i = 0; i < dim.length; ++i)
        dim[i]     = shape_p._dim(i+0);

      for (int i = 0; i < strides.length; ++i)
        strides[i] = shape_p.stride(i+0);

      set_values(0l,dim,strides,0,level,true);
  }

  public Model getModel() { return model; } 

  public Set shape() { return shape_p; } 
  public Set getShape() { return shape_p; } 

  public long size() { return shape_p.size; } 

  public double[]   dual() throws SolutionError
  {
    // The size is cast to int, so it must fit in an int; an empty shape skips the solution lookup
    // and returns an empty array.
    double[] res = new double[(int)shape_p.size];
    if (shape_p.size > 0)
      values(0,res,false);
    return res;
  }

  public double[]   level() throws SolutionError
  { 
    double[] res = new double[(int)shape_p.size];
    if (shape_p.size > 0)
      values(0,res,true);
    return res;
  }

  abstract public void make_continuous(long[] sub);
  abstract public void make_integer(long[] sub);

  public void makeContinuous()
  {
    // Every element from 0 to size-1 is passed on.
    long[] sub = new long[(int)this.size()];
    for (int i = 0; i < sub.length; ++i)
      sub[i] = i;
    this.make_continuous(sub);
  }

  public void makeInteger()
  {
    long[] sub = new long[(int)this.size()];
    for (int i = 0; i < sub.length; ++i)
      sub[i] = i;
    this.make_integer(sub);
  }

  public Variable transpose()
  {
    if (shape_p.nd > 2) throw new DimensionError("Invalid shape for operation");
    // Swapping both the extents and the strides gives a transposed view over the same elements,
    // starting at offset 0.
    return new SliceVariable(this,Set.make(shape_p._dim(1),shape_p._dim(0)),0l,new long[] { shape_p.stride(1), shape_p.stride(0) } );
  }

  public Variable _index(int i, int j, int k)
  {
    return _index(new int[] { i,j,k });
  }

  public Variable index(int i, int j, int k) 
  { 
    return _index(Util.fromMatlab(i),Util.fromMatlab(j),Util.fromMatlab(k)); 
  }

  public Variable _index(int i, int j)
  {
    return _index(new int[] { i,j });
  }

  public Variable index(int i, int j) 
  { 
    return _index(Util.fromMatlab(i),Util.fromMatlab(j)); 
  }

  public Variable _index(int[] index)
  {
    if (shape_p.nd != index.length) throw new IndexError("Invalid index");
    return new PickVariable(this,new long[] { shape_p.linearidx(index) });
  }  

  public Variable index(int[] subj)
  {
    int[] tmp_subj = Util.fromMatlab(subj);
    Variable _return_value = _index(tmp_subj);
    Util.toMatlab(subj,tmp_subj);
    return _return_value;
  }

  public Variable _index(int i)
  {
    // A single index is accepted only when the shape is one-dimensional.
    return _pick(new int[] { i });
  }

  public Variable index(int i)
  {
    return _index(Util.fromMatlab(i));
  }

  public Variable _pick(int[] i, int[] j, int[] k)
  {
    if (shape_p.nd != 3) throw new IndexError("Invalid index");
    if (i.length != j.length || i.length != k.length) throw new LengthError("Mismatching argument lengths");
    long[] r = new long[i.length];
    for (int m = 0; m < r.length; ++m)
      r[m] = shape_p.linearidx(new int[] { i[m],j[m],k[m] });
    return new PickVariable(this,r);
  }  

  public Variable pick(int[] subi, int[] subj, int[] subk)
  {
    int[] tmp_subi = Util.fromMatlab(subi);
    int[] tmp_subj = Util.fromMatlab(subj);
    int[] tmp_subk = Util.fromMatlab(subk);
    Variable _return_value = _pick(tmp_subi,tmp_subj,tmp_subk);
    Util.toMatlab(subi,tmp_subi);
    Util.toMatlab(subj,tmp_subj);
    Util.toMatlab(subk,tmp_subk);
    return _return_value;
  }

  public Variable _pick(int[] i, int[] j)
  {
    if (shape_p.nd != 2) throw new IndexError("Invalid index");
    if (i.length != j.length) throw new LengthError("Mismatching argument lengths");
    long[] r = new long[i.length];
    for (int m = 0; m < r.length; ++m)
      r[m] = shape_p.linearidx(new int[] { i[m],j[m] });
    return new PickVariable(this,r);
  }

  public Variable pick(int[] subi, int[] subj)
  {
    int[] tmp_subi = Util.fromMatlab(subi);
    int[] tmp_subj = Util.fromMatlab(subj);
    Variable _return_value = _pick(tmp_subi,tmp_subj);
    Util.toMatlab(subi,tmp_subi);
    Util.toMatlab(subj,tmp_subj);
    return _return_value;
  }

  public Variable _pick(int[][] ir)
  {
    // The number of dimensions is taken from the first row, and only that many entries of each row
    // are read.
    if (shape_p.nd != ir[0].length) throw new IndexError("Invalid index");
    long[] r = new long[ir.length];
    for (int m = 0; m < r.length; ++m)
    {
      int[] tmp_idx = new int[ir[0].length];
      for (int i = 0; i < ir[0].length; ++i)
        tmp_idx[i] = ir[m][i];
      r[m] = shape_p.linearidx(tmp_idx);
    }
    return new PickVariable(this,r);
  }

  public Variable pick(int[][] ir)
  {
    int[][] tmp_ir = Util.fromMatlab(ir);
    Variable _return_value = _pick(tmp_ir);
    Util.toMatlab(ir,tmp_ir);
    return _return_value;
  }

  public Variable _pick(int[] index)
  {
    // On a one-dimensional shape the index is already linear, so it is used as is.
    if (shape_p.nd != 1) throw new IndexError("Invalid index");
    long[] r = new long[index.length];
    for (int m = 0; m < r.length; ++m)
      r[m] = index[m];
    return new PickVariable(this,r);
  }

  public Variable pick(int[] subj)
  {
    int[] tmp_subj = Util.fromMatlab(subj);
    Variable _return_value = _pick(tmp_subj);
    Util.toMatlab(subj,tmp_subj);
    return _return_value;
  }

  public Variable antidiag(int n)
  {
    // For n >= 0 the anti-diagonal starts in row 0, n columns left of the last column; for n < 0
    // it starts in row -n at the last column.
    if (n >= 0)
      return this.general_diag(new int[] { 0, shape_p._dim(1)-1-n }, new int[] {  1, -1 });
    else
      return this.general_diag(new int[] { -n, shape_p._dim(1)-1 }, new int[] {  1, -1 });
  }  

  public Variable antidiag()
  {
    return this.general_diag(new int[] { 0, shape_p._dim(1)-1}, new int[] {  1, -1 });
  }  

  public Variable diag(int n)
  {
    // A positive n shifts the start right along the columns, and a negative n shifts it down the
    // rows.
    if (n >= 0)
      return this.general_diag(new int[] { 0, n}, new int[] {  1, 1 });
    else
      return this.general_diag(new int[] { -n, 0}, new int[] {  1, 1 });
  }

  public Variable diag()
  {
    return this.general_diag(new int[] { 0, 0}, new int[] {  1, 1 });
  }

  /**
   * Diagonal slice beginning at start and advancing by step in each dimension.
   */  
  public Variable general_diag(int[] start, int[] step)
  {
    if (shape_p.nd != start.length || shape_p.nd != step.length)
      throw new DimensionError("Invalid start or step definition");

    for (int i = 0; i < shape_p.nd; ++i)
      if (start[i] < 0 || start[i] >= shape_p._dim(i))
        throw new LengthError("Start element is out of bounds");

    long beg = 0; 
    for (int i = 0; i < start.length; ++i)
      beg +=start[i]*shape_p.stride(i);

    int[]  dims  = new int[shape_p.nd];
    
    // Each extent counts the steps that stay inside that dimension: with extent 5, start 1 and
    // step 2 it is (5-1-1)/2+1 = 2; with start 3 and step -1 it is 3/1+1 = 4; a zero step gives 0.
    for (int i = 0; i < dims.length; ++i)
      dims[i] = step[i] > 0 ? ((shape_p._dim(i)-start[i]-1) / step[i]+1)
                                 : (step[i] < 0 ? ((start[i]) / -step[i])+1
                                                : 0);

    // The diagonal length is the smallest extent, so it stops at whichever dimension runs out
    // first.
    int len = dims[0];
    for (int i = 1; i < dims.length; ++i)
      len = len < dims[i] ? len : dims[i];
	  
    // One step along the diagonal moves the linear position by the sum of step times stride; with
    // step (1,-1) this is stride(0)-stride(1).
    long   jmp = 0;
    for (int i = 0; i < step.length; ++i)
      jmp += step[i]*shape_p.stride(i);

    return new SliceVariable(this,Set.make(len),beg,new long[] {jmp});
  }

  public Expression asExpr() 
  {
    // This builds an identity expression with one term per element and coefficient 1; for size 3,
    // ptrb is {0,1,2,3} and subj is {0,1,2}.
    long[] ptrb = new long[(int)(shape_p.size+1)];
    for (int i = 0; i < ptrb.length; ++i)
      ptrb[i] = i;

    long[] subj = new long[(int)shape_p.size];
    for (int i = 0; i < subj.length; ++i)
      subj[i] = i;

    double[] cof = new double[(int)shape_p.size];
    for (int i = 0; i < cof.length; ++i)
      cof[i] = 1.0;

    return new Expr(
                       ptrb
  ,new Variable[] {this},
                       subj,
                       cof,
		       null,
                       shape_p,
                       null,
                       1);
  }

  public Variable _slice(int[] first, int[] last) 
  { 
    // last is exclusive: first {1,2} and last {3,5} give a 2 by 3 slice that starts at the linear
    // index of first and keeps the parent's strides.
    int[] dims = new int [first.length];
    for (int i = 0; i < dims.length; ++i)
      dims[i] = last[i]-first[i];    

    long[] stride = new long[first.length];
    for (int i = 0; i < stride.length; ++i)
      stride[i] = shape_p.stride(i);
      
    return new SliceVariable(this,Set.make(dims),shape_p.linearidx(first),stride); 
  }   
  public Variable slice(int[] first, int[] last) 
  { 
    int[] tmp_first = Util.fromMatlab(first);
    int[] tmp_last = Util.fromMatlab(last);
    Variable _return_value = this._slice(tmp_first,tmp_last);
    Util.toMatlab(first,tmp_first);
    Util.toMatlab(last,tmp_last);
    return _return_value; 
  }   

  public Variable _slice(int first, int last) 
  { 
    // This is a one-dimensional slice of last-first elements with unit stride, and last is
    // exclusive.
    return new SliceVariable(this,Set.make((last-first)),(first),new long[] { 1 }); 
  }   
  public Variable slice(int first, int last) 
  { 
    return this._slice(Util.fromMatlab(first),Util.fromMatlab(last)); 
  } 
}
