/*
 * Builds reshaped, flipped, permuted, repeated and stacked views of Variable objects. Reshapes,
 * flips and permutations each become a SliceVariable over the source, described by a shape, a
 * start offset and per-dimension strides. Stacking and repetition wrap their operands in a
 * CompoundVariable joined along one dimension, or return a NilVariable when there is nothing to
 * join. Every repeat method and most stack overloads end in drepeat and dstack. dstack checks that
 * the operands share a model and agree in every dimension except the joined one.
 */
package privelix.fusion;

public class Var {
  /**
   * Drops dimensions of length 1, so 3x1x4 becomes 3x4 and 1x5x1 becomes a 1-D 5. The fill loop
   * writes each dimension greater than 1 into an array of realnd() slots, so it relies on realnd()
   * counting exactly those dimensions. When nothing is dropped, the variable is returned
   * unchanged.
   */
  public static Variable compress(final Variable a) { 
    int rnd = a.getShape().realnd();

    if (rnd == a.getShape().nd) 
      return a; 
    else if (rnd == 1) 
      return reshape(a,(int)a.getShape().size);
    else { 
      int[] dim = new int[rnd]; 

      int p=0;
      for (int i = 0; i < a.getShape().nd; ++i) 
        if (a.getShape().dim(i) > 1) dim[p++] = a.getShape().dim(i); 

      return Var.reshape(a,new NDSet(dim)); 
    }

  } 

  public static Variable reshape(Variable v, int d0) { 
    if (d0 != v.getShape().size) throw new DimensionError("New shape has wrong number of elements"); 
    // Offset 0 and stride 1 give a flat view in which index i reads element i of v.
    return new SliceVariable(v,new IntSet(d0),0,new long[] {1}); 
  }
  public static Variable reshape(Variable v, int d1,int d2) { 
    if (d1*d2 != v.getShape().size) throw new DimensionError("New shape has wrong number of elements");
    // Row-major strides {d2,1}: for d1=2 and d2=3, element (i,j) reads position 3i+j of v.
    return new SliceVariable(v,new NDSet(d1,d2),0,new long[] {d2,1});
  }
  /**
   * A 1-D variable comes back unchanged; any other variable becomes one dimension holding all of
   * its elements.
   */
  public static Variable flatten(Variable v) {
    if (v.getShape().nd==1)
      return v;
    else
      return reshape(v,Set.make((int)v.getShape().size));
  }
  public static Variable reshape(Variable v, int[] d0) {
    return reshape(v,Set.make(d0));
  }
  public static Variable reshape(Variable v, Set shp) { 
    if (shp.size != v.getShape().size) throw new DimensionError("New shape has wrong number of elements");
    
    // A negative nd is treated as zero dimensions, which gives an empty stride array.
    long [] strd = new long[shp.nd < 0 ? 0 : shp.nd];

    // The strides come from the target shape's own stride(), so the view walks v in the order that
    // shape defines.
    for (int j = 0; j < strd.length; ++j) strd[j] = shp.stride(j); 

    return new SliceVariable(v,shp,0,strd); 
  } 

  /**
   * Builds the same view as reshape(Variable, Set) but skips the element-count check, so callers
   * must make shp.size match v themselves.
   */
  protected static Variable reshape_(Variable v, Set shp) {
    long [] strd = new long[shp.nd < 0 ? 0 : shp.nd];

    for (int j = 0; j < strd.length; ++j) strd[j] = shp.stride(j); 
   
    return new SliceVariable(v,shp,0,strd); 
  } 

  protected static Variable index_flip_(Variable v, int[] dims) {
    long[] strd     = new long[v.getShape().nd < 0 ? 0 : v.getShape().nd];
    long   ofs      = 0;

    for (int j = 0; j < strd.length; ++j) strd[j] = v.getShape().stride(j); 

    int[] d = new int[v.getShape().nd < 0 ? 0 : v.getShape().nd];

    for (int j = 0; j < d.length; ++j) d[j] = v.getShape().dim(j); 
    
    // Each listed dimension has its start moved to its last index and its stride negated. For
    // length 4 and stride 1, the offset becomes 3 and the stride -1, so index i reads 3-i. A
    // dimension listed twice flips back: the second pass adds -3 and restores stride 1.
    for (int i=0; i<dims.length; ++i) {
      ofs += strd[dims[i]] * (d[dims[i]] - 1); 
      strd[dims[i]] = -strd[dims[i]]; 
    }
    return new SliceVariable(v,v.getShape(),ofs,strd);
  } 
  /**
   * New dimension j takes the length and stride of old dimension dims[j], so dims should name each
   * index once. For a 2x3 shape with strides {3,1}, dims {1,0} gives a 3x2 view with strides
   * {1,3}, which is a transpose.
   */
  protected static Variable index_permute_(Variable x, int[] dims) {
    long[] strd = new long[x.getShape().nd < 0 ? 0 : x.getShape().nd];
    for (int j = 0; j < strd.length; ++j) strd[j] = x.getShape().stride(dims[j]); 
    int[] d = new int[x.getShape().nd < 0 ? 0 : x.getShape().nd];
    for (int j = 0; j < d.length; ++j) d[j] = x.getShape().dim(dims[j]); 
    return new SliceVariable(x,new NDSet(d),0,strd);
  } 

  /**
   * <p>Create a variable consisting of horizontal repetitions of <tt>v</tt>.</p>
   * @param v the variable to repeat
   * @param d0 the number of repetitions
   * @return the repeated variable
   */
  public static Variable hrepeat(Variable v,int d0) { 
    return drepeat(v,1,d0);
  } 

  /**
   * Repeats along dimension 0, as the one-count repeat below also does.
   */
  public static Variable vrepeat(Variable v,int d0) { 
    return drepeat(v,0,d0);
  } 

  public static Variable repeat(Variable v,int d0) { 
    return drepeat(v,0,d0);
  } 

  public static Variable repeat(Variable v,int dim, int d0) { 
    return drepeat(v,dim,d0);
  } 


  /**
   * A negative count throws LengthError, zero yields a NilVariable and one returns v itself.
   * Otherwise d0 references to the same v go to dstack.
   */
  private static Variable drepeat(Variable v,int dim, int d0) { 
    if (d0 < 0) throw new LengthError("Cannot repeat less than 0 times"); 
    if (d0==0) return new NilVariable(); 
    if (d0==1) return v; 
    
    if (dim < 0) { 
      // stack d0 copies along a new leading dimension: d0 x (shape of v)
      int[] d0d = new int[v.getShape().nd+1];
      d0d[0] = d0;
      for (int i = 0; i < v.getShape().nd; ++i) d0d[i+1] = v.getShape().dim(i);
      Variable [] varr = new Variable[d0];
      for (int i=0; i<d0; ++i) varr[i] = v; 
      // The copies are first joined along dimension 0 and then reshaped to d0 followed by v's
      // shape. For a 2x3 v and d0=4, the result is 4x2x3; its 24 elements match the joined total,
      // so the reshape size check passes.
      return reshape(dstack(varr,0),new NDSet(d0d));
    } 
    else { 
      Variable [] varr = new Variable[d0];
      for (int i=0; i<d0; ++i) varr[i] = v;
      return dstack(varr,dim);
    }
  } 

  /**
   * Entries of each inner array are joined along dimension 1, then the rows are joined along
   * dimension 0. Empty rows are skipped, and a NilVariable is returned when every row is empty.
   */
  public static Variable stack(Variable[][] v) { 
    // The first model seen is kept, and variables reporting a null model are left out of the
    // mismatch check.
    Model M = null;
    // find model
    for (int i=0; i < v.length; ++i)
      for (int j=0; j < v[i].length; ++j)
        if (M==null) 
          M = v[i][j].getModel();
        else if (v[i][j].getModel()!=null && v[i][j].getModel()!=M)
          throw new ModelError("Variables belong to different models");                                        
    int njt = 0; 
    for (int i=0; i<v.length; ++i) if (v[i].length > 0) njt++; 
    Variable [] jvar = new Variable[njt];

    if (njt == 0) 
      return new NilVariable();
    else {
      // rows v[i][*] are stacked vertically
      for (int i=0,ijt=0; i<v.length; ++i ) {
        if (v[i].length != 0) { 
          // variables in the same group are hcat'ed 
          if (v[i].length==1) { 
            // A lone 1-D entry becomes an n x 1 column so it lines up with two-dimensional rows. A
            // lone entry is kept even when it has no elements.
            jvar[ijt] = v[i][0].getShape().nd == 1 ? reshape(v[i][0],v[i][0].getShape().dim(0),1) : v[i][0];
          } else { 
            Variable[] hvar; 
            { 
              int cntsize = 0;
              // Entries with no elements are counted out here and skipped by the loop below, so
              // hvar has no unfilled slots.
              for(int j=0; j<v[i].length; ++j) if (v[i][j].getShape().size > 0) ++ cntsize;
              hvar = new Variable[cntsize];
            }

            for(int j=0,k=0; j<v[i].length; ++j) { 
              Variable tmp = v[i][j]; 
              if (tmp.getShape().size > 0) { 
                if (tmp.getShape().nd ==1) 
                  hvar[k] = reshape(tmp,tmp.getShape().dim(0),1); 
                else                            
                  hvar[k] = tmp;
                ++k;
              }
            }
            jvar[ijt] = new CompoundVariable(hvar,1);
          }
          ++ijt;
        }
      }
      

      {
          // A single nonempty row is returned as is, without a compound wrapper.
          return jvar.length == 1 ? jvar[0] : new CompoundVariable(jvar,0);
      }
      }
  } 

  /**
   * The overloads differ only in how the operands are gathered; vstack joins along dimension 0.
   */
  public static Variable vstack(Variable v1, Variable v2, Variable v3) {  
    return dstack(new Variable [] {v1,v2,v3},0);
  } 

  public static Variable vstack(Variable v1, Variable v2) {  
    return dstack(new Variable [] {v1,v2},0);
  } 

  public static Variable vstack(Variable[] vs) 
  { return dstack(vs,0); }

  /**
   * hstack joins along dimension 1.
   */
  public static Variable hstack(Variable v1, Variable v2, Variable v3) {  
    return dstack(new Variable [] {v1,v2,v3},1);
  } 

  public static Variable hstack(Variable v1, Variable v2) {  
    return dstack(new Variable [] {v1,v2},1);
  } 

  public static Variable hstack(Variable[] vs) 
  { return dstack(vs,1); }

  public static Variable stack(Variable v1, Variable v2, Variable v3,int d) {  
    return dstack(new Variable [] {v1,v2,v3},d);
  } 

  public static Variable stack(Variable v1, Variable v2,int d) {  
    return dstack(new Variable [] {v1,v2},d);
  } 

  public static Variable stack(Variable[] vs,int d) 
  { return dstack(vs,d); }


  protected static Variable dstack(Variable[] vs,int d) {
    Model M = null;
    // find model
    for (int i=0; i<vs.length; ++i)
      if (M==null) 
        M = vs[i].getModel();
      else if (vs[i].getModel() != null && vs[i].getModel() != M) {
          privelix.fusion.Utils.StringBuffer sb = new privelix.fusion.Utils.StringBuffer();
          // An empty model name shows as ? in the error message.
          String modelname1 = M.getName().length() > 0 ? M.getName() : "?";
          String modelname2 = vs[i].getModel().getName().length() > 0 ? vs[i].getModel().getName() : "?";
          sb.a("Variables belong to different models: '")
            .a(modelname1)
            .a("' and '")
            .a(modelname2)
            .a("'");
          throw new ModelError(sb.toString());
      }

    if (vs.length == 0) {
      return new NilVariable();
    }
    else if (vs.length == 1) {
      return vs[0];
    } 
    else { // vs.len > 1 

      int maxnd = d + 1; // max(d + 1, nd of each variable)
      for (int i=0; i<vs.length; ++i) if (vs[i].getShape().nd > maxnd) maxnd = vs[i].getShape().nd; 
      int [] maxdim = new int[maxnd];
      // The common shape starts from the first operand's dimensions up to maxnd. reshape throws
      // DimensionError unless their product equals that operand's size.
      for (int i=0; i<maxnd; ++i) maxdim[i] = vs[0].getShape().dim(i);
      Variable[] jv = new Variable[vs.length]; jv[0] = reshape(vs[0],new NDSet(maxdim));

      for (int j=1; j<vs.length; ++j) { 
        for (int i=0; i<maxdim.length; ++i)
          if (i!=d && vs[j].getShape().dim(i) != maxdim[i])
            throw new DimensionError("Variable dimensions do not match");
        // Only index d of maxdim changes per operand, after every other dimension has been checked
        // against the first operand. For example, 2x3 and 4x3 joined at d=0 pass the check, and
        // the second operand is reshaped to 4x3.
        maxdim[d] = vs[j].getShape().dim(d);
        jv[j] = reshape(vs[j],new NDSet(maxdim));
      }
      return new CompoundVariable(jv,d); 
    } 
  } 

  
}
