package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Constraint <tt>lb &lt;= expr &lt;= ub</tt>; element e is task row nativeindexes[e], ranged
 * between the domain's bounds less the expression's constant. lowerBoundCon and upperBoundCon
 * give views whose duals are those of one bound alone.
 */
public class RangedConstraint extends ModelConstraint
{
  private RangeDomain dom;

  /** Copy for another model; the domain is shared. */
  protected RangedConstraint(RangedConstraint c, Model m)
  {
    super(c,m);
    this.dom = c.dom;
  }

  protected RangedConstraint(Model m, String name, Set shape, RangeDomain dom, int [] nativeindexes,
                             long [] ptrb, int [] subj, double [] cof, double [] bfix,
                             int [] barsubi, int [] barsubj, int [] barmidx)
  {
    super(m,name,shape,nativeindexes,ptrb,subj,cof,bfix,barsubi,barsubj,barmidx);
    this.dom = dom;
  }

  /** View of the lower bound side: its dual is slc. */
  public Constraint lowerBoundCon() { return new BoundInterfaceConstraint(this,true); }

  /** View of the upper bound side: its dual is suc. */
  public Constraint upperBoundCon() { return new BoundInterfaceConstraint(this,false); }

  /** Activity of the rows: the expression without its constant. */
  protected void level_values(long [] indexes, int offset, double [] dst) throws SolutionError
  {
    fill(model.getSolution_xc(SolutionType.Default),indexes,offset,dst);
  }

  /** Dual of the rows, y = slc - suc. */
  protected void dual_values(long [] indexes, int offset, double [] dst) throws SolutionError
  {
    fill(model.getSolution_y(SolutionType.Default),indexes,offset,dst);
  }

  /** Dual of the lower bounds. */
  protected void dual_l(long [] indexes, int offset, double [] dst) throws SolutionError
  {
    fill(model.getSolution_slc(SolutionType.Default),indexes,offset,dst);
  }

  /** Dual of the upper bounds. */
  protected void dual_u(long [] indexes, int offset, double [] dst) throws SolutionError
  {
    fill(model.getSolution_suc(SolutionType.Default),indexes,offset,dst);
  }

  private void fill(double [] sol, long [] indexes, int offset, double [] dst)
  {
    for (int i = 0; i < indexes.length; ++i) dst[offset+i] = sol[nativeindexes[(int)indexes[i]]];
  }

  /** Sets each row's range to [lb - constant, ub - constant]. */
  protected void add_fx(long [] indexes, double [] values, long base, int b, int num)
  {
    for (int i = 0; i < num; ++i)
    {
      long e = indexes[b+i]-base;
      int row = nativeindexes[(int)e];
      model.task_con_putboundslice_ra(row,row+1,
                                      new double[] {dom.get_lb_item(e) - values[(int)e]},
                                      new double[] {dom.get_ub_item(e) - values[(int)e]});
    }
  }

  protected void domainToString(long idx, StringBuffer out)
  {
    dom.domainToString(idx,out);
  }

  protected ModelConstraint clone(Model m)
  {
    return new RangedConstraint(this,m);
  }

  /**
   * One bound side of a ranged constraint. Levels, add and printing are those of the ranged
   * constraint; the dual is slc (lower) or suc (upper).
   */
  private static final class BoundInterfaceConstraint extends Constraint
  {
    private final RangedConstraint origin;
    private final boolean          lower;

    BoundInterfaceConstraint(RangedConstraint origin, boolean lower)
    {
      super(origin.get_model(),origin.shape());
      this.origin = origin;
      this.lower  = lower;
    }

    protected void toStringArray(long [] indexes, long offset, String [] lines)
    { origin.toStringArray(indexes,offset,lines); }

    protected void add_l(long [] ic, long [] ptrb, int [] subi, int [] subj, int [] subk,
                         double [] cof, double [] b, long ptri, int ptril, int ib)
    { origin.add_l(ic,ptrb,subi,subj,subk,cof,b,ptri,ptril,ib); }

    protected void level_values(long ptr, int [] dims, long [] strides, int offset, double [] dst) throws SolutionError
    { origin.level_values(ModelConstraint.flat_indexes(ptr,dims,strides),offset,dst); }

    protected void level_values(long [] indexes, int offset, double [] dst) throws SolutionError
    { origin.level_values(indexes,offset,dst); }

    protected void dual_values(long ptr, int [] dims, long [] strides, int offset, double [] dst) throws SolutionError
    { dual_values(ModelConstraint.flat_indexes(ptr,dims,strides),offset,dst); }

    protected void dual_values(long [] indexes, int offset, double [] dst) throws SolutionError
    {
      if (lower) origin.dual_l(indexes,offset,dst);
      else       origin.dual_u(indexes,offset,dst);
    }

    public Constraint slice(int [] first, int [] last) { return SliceConstraint.make(this,first,last); }

    public Constraint slice(int first, int last) { return SliceConstraint.make(this,first,last); }
  }
}
