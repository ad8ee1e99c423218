package privelix.fusion;

/**
 * Sparse row structure of a block of constraint rows, as built by Model from a flat expression.
 * Rows are relative to the first row of the block: row i holds the linear entries
 * subj[ptrb[i]..ptrb[i+1]) with coefficients cof, and bfix[i] is its constant term. Semidefinite
 * terms are listed apart: row barsubi[k] gets the term &lt;M,Xbar&gt; of matrix barmidx[k] and
 * semidefinite variable barsubj[k].
 */
public class ConNZStruct
{
  public final long   [] ptrb;
  public final int    [] subj;
  public final double [] cof;
  public final double [] bfix;
  public final int    [] barsubi;
  public final int    [] barsubj;
  public final int    [] barmidx;

  /**
   * The arrays are stored as given, not copied, so changes the caller makes to them afterwards
   * show up in this structure; final fixes only the references.
   */
  public ConNZStruct(long [] ptrb, int [] subj, double [] cof, double [] bfix,
                     int [] barsubi, int [] barsubj, int [] barmidx)
  {
    this.ptrb    = ptrb;
    this.subj    = subj;
    this.cof     = cof;
    this.bfix    = bfix;
    this.barsubi = barsubi;
    this.barsubj = barsubj;
    this.barmidx = barmidx;
  }
}
