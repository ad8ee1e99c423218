package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Constraint <tt>expr key rhs</tt> with a linear domain; element e is task row nativeindexes[e],
 * bounded by the domain's right-hand side less the expression's constant.
 */
public class LinearConstraint extends ModelConstraint
{
  private LinearDomain dom;

  /** Copy for another model; the domain is shared. */
  protected LinearConstraint(LinearConstraint c, Model m)
  {
    super(c,m);
    this.dom = c.dom;
  }

  protected LinearConstraint(Model m, String name, LinearDomain dom, Set shape, int [] nativeindexes,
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

  /** Sets each row's bound of the domain's kind to rhs - constant; free rows stay free. */
  protected void add_fx(long [] indexes, double [] values, long base, int b, int num)
  {
    // A free domain has no bound to move, so nothing is sent to the task.
    if (dom.key == RelationKey.IsFree) return;
    int [] rows = new int[num];
    double [] rhs = new double[num];
    for (int i = 0; i < num; ++i)
    {
      // e is relative to base and also indexes values, so values holds constants for the whole
      // constraint, not just this batch.
      long e = indexes[b+i]-base;
      rows[i] = nativeindexes[(int)e];
      // The constant moves to the right side, so expr + c <= rhs becomes row <= rhs - c.
      rhs[i]  = dom.get_rhs_item(e) - values[(int)e];
    }
    // An inequality changes only its one bound, one row at a time. Any other key fixes both bounds
    // in one list call.
    if (dom.key == RelationKey.LessThan)
      for (int i = 0; i < num; ++i) model.task_con_putboundslice_up(rows[i],rows[i]+1,new double[] {rhs[i]});
    else if (dom.key == RelationKey.GreaterThan)
      for (int i = 0; i < num; ++i) model.task_con_putboundslice_lo(rows[i],rows[i]+1,new double[] {rhs[i]});
    else
      model.task_con_putboundlist_fx(rows,rhs);
  }

  protected void domainToString(long idx, StringBuffer out)
  {
    dom.domainToString(idx,out);
  }

  protected ModelConstraint clone(Model m)
  {
    return new LinearConstraint(this,m);
  }
}
