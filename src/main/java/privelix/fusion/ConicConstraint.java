/*
 * Represents a constraint block whose elements each have a native constraint row, given by
 * nativeindexes, and a slack variable at first_slack plus the element offset. The slacks are
 * grouped into cones numbered from first up to last. Level values add the row activity xc to the
 * slack's primal value xx, and dual values read the slack's snx entry. Fixed right-hand sides are
 * pushed onto the native rows. Names reach the task lazily, once per instance.
 */
package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.Tools;

public class ConicConstraint extends ModelConstraint
{
  /**
   * Half-open range of task variable indexes that hold the slacks; element k of the constraint
   * uses variable first_slack+k.
   */
  private int first_slack,last_slack;
  /**
   * Half-open range of task cone indexes created for this constraint.
   */
  private int first,last;
  private int conesize;
  private QConeDomain dom;
  private int coneidx;

  /**
   * Set after names have been written, so later flushNames calls skip the per-slack and per-cone
   * naming.
   */
  private boolean names_flushed;

  /**
   * Used by clone to attach the same index ranges and domain to another model; dom is shared by
   * reference and the flushed flag carries over, so a clone does not rename what the source
   * already named.
   */
  protected ConicConstraint (ConicConstraint c, Model master)
  {
    super(c,master);
    this.first_slack = c.first_slack;
    this.last_slack  = c.last_slack;
    this.first       = c.first;
    this.last        = c.last;
    this.dom         = c.dom;
    this.conesize    = c.conesize;
    this.coneidx     = c.coneidx;
    this.names_flushed = c.names_flushed;
  }

  protected ConicConstraint (Model m,String name,QConeDomain dom,Set shape,
                         int[]nativeindexes,
                         int first_slack,
                         int last_slack,
                         int conesize,
                         int first,
                         int numcones,
                         long[]ptrb,
                         int[]subj,
                         double[]cof, double[]bfix,
                         int[]barsubi,
                         int[]barsubj,
                         int[]barmidx)
  {
    super(m, name, shape, nativeindexes, ptrb, subj, cof, bfix, barsubi, barsubj, barmidx);

    this.first_slack = first_slack;
    this.last_slack  = last_slack;
    this.first       = first;
    // The cone range is half-open, so last ends up exactly numcones past first; coneidx starts at
    // the same value as first.
    this.last        = first+numcones;
    this.dom         = dom;
    this.conesize    = conesize;
    this.coneidx     = first;
    this.names_flushed = false;
  }

  @Override
  protected void flushNames()
  {
    super.flushNames();
    // Unnamed constraints skip slack and cone naming, but the superclass flush still runs on every
    // call.
    if (!names_flushed && name.length() > 0)
    {
      for (int i = first_slack; i< last_slack; ++i)
          model.task_var_name(i,new StringBuffer().a(name).a("[").a(shape_p.getname(i-first_slack)).a("].coneslack").toString());
      for (int i = first; i < last; ++i)
          model.task_cone_name(i,new StringBuffer().a(name).a("[").a(i-first).a("]").toString());
      names_flushed = true;

    }
  }

  @Override
  public String toString()
  {
    // Renders one text entry per element, then prints the shape dimensions, the cone kind and each
    // element on its own line; elems[0] is read unconditionally, so the shape must hold at least
    // one element.
    long numelem = shape_p.size;
    String[]elems = new String[(int)numelem];
    toStringArray(Tools.range(numelem),0L,elems);

    StringBuffer out = new StringBuffer();

    out.a("ConicConstraint( (").a(shape_p.dim(0));
    for (int i = 1, id = shape_p.nd; i< id; ++i)
        out.a(",").a(shape_p.dim(i));
    out.a("),")
      .a( dom.key == QConeKey.InQCone ? " QuadCone,":" RotatedQuadCone,")
      .lf().a("  ").a(elems[0]);
    for (int i = 1, id = elems.length; i< id; ++i)
        out.a(",").lf().a("  ").a(elems[i]);
    out.a(" )");

    return out.toString();
  }
  
  @Override
  protected void dual_values(long           ptr,
                             int []          dims,
                             long []        strides,
                             int             offset,
                             double []      out) throws SolutionError
  { 
    // Element count is the product of the per-dimension extents in dims, e.g. extents 2 and 3 give
    // 6 values written from offset on.
    long len = 1; for (int d = 0; d < strides.length; ++d) len *= dims[d];
    // The counter starts at ptr and walks the strided layout; get() yields the element offset that
    // is added to first_slack.
    final IndexCounter index = new IndexCounter(ptr,dims,strides);
    // Duals are read from snx of the slack variables rather than from row duals.
    final double [] slc = model.getSolution_snx(SolutionType.Default);
    
    for (long  c=0; c < len; ++c, index.inc())
        out[(int)(offset+c)] = ( slc[(int)(first_slack+index.get())]);
  }    

  @Override
  protected void dual_values(long[]   indexes,  
                             int      offset,                              
                             double[] out) throws SolutionError
  {
    final double [] slc = model.getSolution_snx(SolutionType.Default);
    for (int i = 0, ie = indexes.length; i< ie; ++i)
    { 
        // Each requested element index is offset into the slack range.
        out[offset+i] = ( slc[(int)(first_slack+indexes[i])] );
    }
  }

  @Override
  protected void level_values(long           ptr,
                             int []          dims,
                             long []        strides,
                             int             offset,
                             double []      out) throws SolutionError
  { 
    long len = 1; for (int d = 0; d < strides.length; ++d) len *= dims[d];
    final IndexCounter index = new IndexCounter(ptr,dims,strides);
    final double [] xx = model.getSolution_xx(SolutionType.Default);
    final double [] xc = model.getSolution_xc(SolutionType.Default);
    
    for (long  c=0; c < len; ++c, index.inc())
        out[(int)(offset+c)] = xc[nativeindexes[(int)index.get()]] + xx[(int)(first_slack+index.get())];
  }

  @Override
  protected void level_values(long[]   indexes,  
                             int      offset,                              
                             double[] out) throws SolutionError
  {
    final double [] xx = model.getSolution_xx(SolutionType.Default);
    final double [] xc = model.getSolution_xc(SolutionType.Default);
    
    for (int i = 0, ie = indexes.length; i< ie; ++i)
    { 
        // Same sum as the strided form, with explicit element indexes.
        out[offset+i] = (xc[nativeindexes[(int)indexes[i]]] + xx[(int)(first_slack+indexes[i])] );
    }
  }
  
  @Override
  protected void add_fx(long[] indexes, 
                         double[] fxvals,
                         long     base,
                         int      b,
                         int      num)
  {
    // Fixed bounds are stored negated
    double[] fxb = new double[num > 0 ? num : 0];
    // Entries b through b+num-1 of indexes are used, each taken relative to base to find its value
    // and its row.
    for (int i = 0; i < fxb.length; ++i)
        fxb[i] = -fxvals[(int)(indexes[b+i]-base)];
    int      []cidxs = new int[num > 0 ? num : 0];
    for (int i = 0; i < cidxs.length; ++i)
        cidxs[i] = nativeindexes[(int)(indexes[b+i]-base)];

    // A num of zero or less produces empty lists.
    model.task_con_putboundlist_fx(cidxs,fxb);
  }

  protected void dual(int[]        indexes,  
                        int         b,          
                        int         e,          
                        int         offset,     
                        double[]    v) throws SolutionError
  {
    // The target needs room for e-b values after offset; entries b to e-1 of indexes select slack
    // offsets.
    if (e-b > v.length-offset) throw new SliceError("Wrong target array length");
    if (e < b || e > indexes.length) throw new SliceError("Slice indexes out of bounds");

    final double [] slc = model.getSolution_snx(SolutionType.Default);
    for (int i = 0; i < e-b; ++i)
        v[i+offset] = ( slc[(int)(first_slack + indexes[b + i])] );
  }
  
  protected void dual_values(int[]        firsts,
                               int[]        lasts,
                               int          offset,
                               double []    v) throws SolutionError
  {
    if (firsts.length != 1 || lasts.length != 1) throw new SliceError("Invalid slice dimensions");
    int b = firsts[0];
    int e = lasts[0];
    if (e-b > v.length-offset) throw new SliceError("Wrong target array length");
    // Only a one-dimensional slice is accepted, and its end may not pass the slack count; with 4
    // slacks, a last of 4 is the largest allowed.
    if (e < b || e > last_slack-first_slack) throw new SliceError("Slice indexes out of bounds");

    final double [] slc = model.getSolution_snx(SolutionType.Default);
    for (int i = 0; i < e-b; ++i)
        v[i+offset] = ( slc[(int)(b+i+first_slack)] );
  }

  @Override
  protected void domainToString(long idx, StringBuffer out)
  {
    // Delegates to the cone domain, which knows how to describe element idx.
    dom.domainToString(idx,out);
  }      

  @Override
  protected ModelConstraint clone(Model m)
  {
    // Produces a copy bound to model m through the copy constructor.
    return new ConicConstraint(this,m);
  }
    
}
