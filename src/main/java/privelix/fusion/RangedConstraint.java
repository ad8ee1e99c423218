package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Constraint <tt>lb &lt;= expr &lt;= ub</tt>; element e is task row nativeindexes[e], ranged
 * between the domain's bounds less the expression's constant.
 */
public class RangedConstraint extends ModelConstraint
{
  /**
   * Supplies the lb and ub for each element offset; add_fx reads both for every element it sets.
   */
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

  /** Sets each row's range to [lb - constant, ub - constant]. */
  protected void add_fx(long [] indexes, double [] values, long base, int b, int num)
  {
    for (int i = 0; i < num; ++i)
    {
      // e is the element offset relative to base and indexes both nativeindexes and values, so
      // values is laid out by element offset, not by loop position.
      long e = indexes[b+i]-base;
      int row = nativeindexes[(int)e];
      // Each element gets its own one-row slice [row,row+1), so the rows need not be contiguous.
      // Example: lb 1, ub 4 and constant 2 give the range [-1, 2].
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
}
