/*
 * Maps each element of a cone-constrained model variable to a native task variable through
 * nativeidxs, then reads or writes solution values through that mapping. Primal values come from
 * xx and dual values from snx. Writes reach xx only when primal is requested. Element names are
 * pushed to the task on the first flush with a non-empty name, and make_continuous and
 * make_integer change the type of the mapped task variables.
 */
package privelix.fusion;

import java.util.Arrays;

import privelix.fusion.Utils.StringBuffer;

public class ConicVariable extends ModelVariable
{
  /**
   * Element position k maps to task variable nativeidxs[k]; the copy constructor and the ranged
   * inst allow it to be null.
   */
  private int []nativeidxs;
  private int coneidx;
  private int conesize;
  private QConeDomain dom;
  private int numcone;
  private boolean names_flushed;

  private ConicVariable(ConicVariable v, Model m)
  {
    super(v,m);
    this.dom    = v.dom;
    this.coneidx  = v.coneidx;
    this.conesize = v.conesize;
    this.numcone  = v.numcone;
    // The index map is copied, so the clone owns its own array.
    this.nativeidxs = v.nativeidxs != null ? Arrays.copyOf(v.nativeidxs,v.nativeidxs.length) : null;

    names_flushed = v.names_flushed;
  }
  
  
  protected ConicVariable(Model    model_,
                          String   name_,
                          QConeDomain  dom,
                          Set      shape_,
                          int[]    nativeidxs,
                          int      conesize,
                          int      coneidx,
                          int      numcone,
                          long     varid)
  {
    super(model_, name_,shape_,varid);
    this.dom   = dom;
    this.conesize = conesize;
    this.coneidx = coneidx;
    this.numcone = numcone;
    // The array is kept as given, not copied, so the caller must not change it afterwards.
    this.nativeidxs = nativeidxs;
    names_flushed = false;
  }

  @Override
  public String toString()
  {
    StringBuffer tmp = new StringBuffer();

    tmp.a("ConicVariable( ");
    if (this.name.length() > 0) tmp.a("'").a(this.name).a("',");

    tmp.a("(");
    tmp.a(shape_p.dim(0));
    for (int i = 1, id = shape_p.nd; i< id; ++i)
        tmp.a(",").a(shape_p.dim(i));
    tmp.a(") )");

    return tmp.toString();
  }

  @Override
  public StringBuffer elementDesc(long ofs, StringBuffer o)
  {
    // Writes the element name, then the domain's text for the same element.
    elementName(ofs,o);
    dom.domainToString(ofs,o);
    
    return o;
  }

  @Override
  public void elementName(long ofs,StringBuffer o)
  {
    // Unnamed variables print with _ in place of the name.
    o.a(name.length() == 0 ? "_" : name)
     .a("[").a(shape_p.indexToString(ofs)).a("] ");
  }

  @Override
  protected void flushNames()
  {
    if (!names_flushed && name.length() > 0)
    {
      // Element i is named name[label], with label taken from the shape's name for position i.
      for (int i = 0, ie = nativeidxs.length; i< ie; ++i)
          model.varname(nativeidxs[i],new StringBuffer().a(name).a("[").a(shape_p.getname(i)).a("]").toString());
      names_flushed = true;
      
    }
  }

  
  @Override
  public void inst(long []I,int b, int e, long base, long obase, int[] nativeidx, int[] numcone, int[] cone)
  {
    // Element I[i-base] for each i in b to e-1 is written to output slot obase+(i-b); the numcone
    // and cone buffers are left untouched.
    if (nativeidxs != null)
        for(int i = b; i<e; ++i)
            nativeidx[(int)(obase + (i - b))] = nativeidxs[(int)I[(int)(i-base)]];
  }

  @Override
  public void inst(long i, long obase,
                      int[] nativeidx,
                      int[] nativenumcone,
                      int[] nativecone)
  {
    // The single-element form is bounds-checked against the map length and raises IndexError
    // outside it.
    if (i >= 0 && i < nativeidxs.length)
      nativeidx[(int)obase] = nativeidxs[(int)i];
    else throw new IndexError("Index out of bounds");
  }


  @Override
  public void set_values(long           first,
                            int []          shape,
                            long []        strides,
                            int             offset,
                            double []      values,
                            boolean        primal)
  {
    // Dual values cannot be set; when primal is false, nothing happens.
    if (primal)
    {
        long len = 1; for (int d = 0; d < strides.length; ++d) len *= shape[d];
        final IndexCounter index = new IndexCounter(first,shape,strides);
        
        final int []nidx  = new int[(int)(len > 0 ? len : 0)];
        // Gathers one native index per element, in the strided order the counter produces.
        for (int i = 0, ie = nidx.length; i< ie; ++i) nidx[i] = nativeidxs[(int)index.next()];
        double [] vtmp;
        // With a non-zero offset, nidx.length values starting at offset are copied so the values
        // line up with position zero; otherwise the caller's array is passed through unchanged.
        if (offset > 0)
        {
            vtmp = new double[nidx.length];
            for (int i = 0, ie = vtmp.length; i< ie; ++i) vtmp[i] = values[offset+i];
        }
        else
            vtmp = values;
        // Values are paired by position with nidx.
        model.setSolution_xx(nidx,vtmp);
    }
  }

  @Override
  public void set_values(long[] indexes,  
                            double[] values,
                            boolean  primal)
  {
    if (primal)
    {
        // Reads one index and one value per entry of indexes.
        final int [] vidx = new int[indexes.length];
        for (int i = 0, ie = indexes.length; i< ie; ++i) vidx[i] = nativeidxs[(int)indexes[i]];
        final double [] vtmp = new double[indexes.length];
        // values must hold at least indexes.length entries, read from position zero with no
        // offset.
        for (int i = 0, ie = indexes.length; i< ie; ++i) vtmp[i] = values[i];
        model.setSolution_xx(vidx,vtmp);
    }
  }

  @Override
  public void values(long           first,
                        int []          shape,
                        long []        strides,
                        int             offset,
                        double []      out,
                        boolean         primal) throws SolutionError
  {
    long len = 1; for (int d = 0; d < strides.length; ++d) len *= shape[d];
    final IndexCounter index = new IndexCounter(first,shape,strides);
    // primal selects xx; otherwise the snx duals of the mapped variables are read.
    final double [] sol = primal ? model.getSolution_xx(SolutionType.Default) : model.getSolution_snx(SolutionType.Default);
    
    for (long  c=0; c < len; ++c, index.inc())
        out[(int)(offset+c)] = ( sol[nativeidxs[(int)index.get()]]);
  }

  @Override
  public void values(long[] indexes,  
                        int offset,                              
                        double[] out,
                        boolean primal) throws SolutionError
  {
    final double [] sol = primal ? model.getSolution_xx(SolutionType.Default) : model.getSolution_snx(SolutionType.Default);
    for (int i = 0, ie = indexes.length; i< ie; ++i)
    { 
        out[offset+i] = ( sol[nativeidxs[(int)indexes[i]]] );
    }
  }

  @Override
  public void make_continuous(long[] indexes)
  {
    final int [] vidx = new int[indexes.length];
    for (int i = 0, ie = indexes.length; i< ie; ++i) vidx[i] = nativeidxs[(int)indexes[i]];
    // Element positions are translated to native indexes first, so only task variable indexes
    // reach the task.
    getModel().task_var_putcontlist(vidx);
  }

  @Override
  public void make_integer(long[] indexes)
  {
    final int [] vidx = new int[indexes.length];
    for (int i = 0, ie = indexes.length; i< ie; ++i) vidx[i] = nativeidxs[(int)indexes[i]];
    getModel().task_var_putintlist(vidx);
  }

  protected int get_variable_index(int element_index)
  {
    // Returns the task variable for an element and raises IndexError at or past the map length.
    if (element_index >= nativeidxs.length) throw new IndexError("Variable index out of range");

    return nativeidxs[element_index];
  }

  @Override
  protected ModelVariable clone(Model m)
  {
    // Produces a copy bound to model m with its own index array.
    return new ConicVariable(this,m);
  }  
}
