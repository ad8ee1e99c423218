package privelix.fusion;

/**
 * Flat sparse form of an expression, as Expression.eval() gives it. Row k holds the terms
 * subj[ptrb[k]] .. subj[ptrb[k+1]-1] with coefficients cof, where a term index points into the
 * variables of x stacked one after another, and the constant bfix[k] (bfix may be null). If inst
 * is null, row k is element k of shape; otherwise row k is element inst[k] and the other elements
 * are zero.
 */
public class FlatExpr
{
  /** Constant of each row, or null if all are zero. */
  public final double[]   bfix;
  /** Row pointers, one more than the number of rows. */
  public final long[]     ptrb;
  /** Term indexes into the stacked variables x. */
  public final long[]     subj;
  /** Variables the terms refer to. */
  public final Variable[] x;
  /** Coefficient of each term. */
  public final double[]   cof;
  /** Shape of the expression. */
  public final Set        shape;
  /** Element of each row, or null for dense rows. */
  public final long[]     inst;
  /** Number of terms. */
  public final long       nnz;

  public FlatExpr(double[] bfix, long[] ptrb, long[] subj, Variable[] x, double[] cof, Set shape, long[] inst)
  {
    // subj and cof run in parallel, one coefficient per term.
    if (subj.length != cof.length)
      throw new ExpressionError("Mismatching lengths of subj and cof");
    // The last pointer must equal the term count, so ptrb {0,2,3} with three terms gives two rows.
    if (ptrb.length < 1 || ptrb[ptrb.length-1] != subj.length)
      throw new ExpressionError("Invalid row pointers");
    // When given, bfix and inst each need one entry per row, that is ptrb.length-1.
    if (bfix != null && bfix.length != ptrb.length-1)
      throw new ExpressionError("Mismatching length of constant term");
    if (inst != null && inst.length != ptrb.length-1)
      throw new ExpressionError("Mismatching length of sparsity pattern");
    // The arrays are kept by reference, not copied.
    this.bfix  = bfix;
    this.ptrb  = ptrb;
    this.subj  = subj;
    this.x     = x;
    this.cof   = cof;
    this.shape = shape;
    this.inst  = inst;
    this.nnz   = subj.length;
  }
}
