package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Constraint that each column of an expression of shape (d*(d+1)/2, ...), row-major, is the packed
 * lower triangle (column by column: (0,0),(1,0),...,(d-1,0),(1,1),...) of a positive semidefinite
 * matrix. Element e is task row nativeindexes[e], fixed so that the expression equals entry
 * e / numcones of the slack semidefinite variable coneidx + e % numcones.
 */
public class LinearPSDConstraint extends ModelConstraint
{
  private int coneidx;
  private int numcones;
  /**
   * This flag guards the slack names only; the rows are left to super.flushNames on every call.
   */
  private boolean names_flushed;

  /** Copy for another model. */
  protected LinearPSDConstraint(LinearPSDConstraint c, Model m)
  {
    super(c,m);
    this.coneidx       = c.coneidx;
    this.numcones      = c.numcones;
    this.names_flushed = c.names_flushed;
  }

  /**
   * @param coneidx  First slack semidefinite variable.
   * @param numcones Number of cones.
   */
  protected LinearPSDConstraint(Model m, String name, Set shape, int [] nativeindexes,
                                int coneidx, int numcones,
                                long [] ptrb, int [] subj, double [] cof, double [] bfix,
                                int [] barsubi, int [] barsubj, int [] barmidx)
  {
    super(m,name,shape,nativeindexes,ptrb,subj,cof,bfix,barsubi,barsubj,barmidx);
    this.coneidx       = coneidx;
    this.numcones      = numcones;
    this.names_flushed = false;
  }

  /** Names the rows, then the slack semidefinite variables name[k].coneslack. */
  protected void flushNames()
  {
    super.flushNames();
    // An unnamed constraint gives its slack variables no names.
    if (!names_flushed && name.length() > 0)
    {
      StringBuffer buf = new StringBuffer();
      for (int k = 0; k < numcones; ++k)
        model.task_barvar_name(coneidx+k,buf.clear().a(name).a("[").a(k).a("].coneslack").toString());
      names_flushed = true;
    }
  }

  /**
   * Activity of the rows plus the slack entry, which is the expression without its constant.
   */
  protected void level_values(long [] indexes, int offset, double [] dst) throws SolutionError
  {
    double [] xc = model.getSolution_xc(SolutionType.Default);
    double [][] barx = model.getSolution_barx(SolutionType.Default);
    for (int i = 0; i < indexes.length; ++i)
    {
      int e = (int)indexes[i];
      // With numcones 2, e = 5 reads slack variable coneidx+1 at packed entry 2. Adding the slack
      // entry to the row activity gives the expression without its constant.
      dst[offset+i] = xc[nativeindexes[e]] + barx[coneidx + e % numcones][e / numcones];
    }
  }

  /** Dual of the rows, y; per cone it is the packed dual of the vectorized cone. */
  protected void dual_values(long [] indexes, int offset, double [] dst) throws SolutionError
  {
    fill(model.getSolution_y(SolutionType.Default),indexes,offset,dst);
  }

  /** Fixes each row to minus the constant. */
  protected void add_fx(long [] indexes, double [] values, long base, int b, int num)
  {
    int [] rows = new int[num];
    double [] rhs = new double[num];
    for (int i = 0; i < num; ++i)
    {
      // e is relative to base and also indexes values.
      int e = (int)(indexes[b+i]-base);
      rows[i] = nativeindexes[e];
      // The row holds the linear part minus the slack entry. Fixing it at minus the constant makes
      // the whole expression equal the slack entry.
      rhs[i]  = -values[e];
    }
    model.task_con_putboundlist_fx(rows,rhs);
  }

  protected void domainToString(long idx, StringBuffer out)
  {
    // Cone and element follow the same mapping as level_values.
    out.a("in linear PSD cone ").a(idx % numcones).a(", element ").a(idx / numcones);
  }

  protected ModelConstraint clone(Model m)
  {
    return new LinearPSDConstraint(this,m);
  }
}
