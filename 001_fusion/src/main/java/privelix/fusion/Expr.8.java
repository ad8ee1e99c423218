package privelix.fusion;

/**
 * Static factories that combine operands into one expression by stacking them along a dimension.
 * vstack fixes the dimension at 0, hstack at 1, and stack takes it from the caller. Each overload
 * builds a fresh operand array and delegates to stack_, so all shape and dimension rules live
 * there.
 */
public final class Expr implements Expression
{
    /**
     * Every mixed-argument overload turns each operand into an Expression before stacking: a
     * double d becomes Expr.constTerm(d) and a Variable v becomes v.asExpr(). Operands keep their
     * argument order in the array, so vstack(e, 1.0, 2.0) stacks e, then the constant 1.0, then
     * the constant 2.0 along dimension 0.
     */
    public final static Expression vstack(final Expression e1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),Expr.constTerm(d3)}, 0);
    }
    
    /**
     * A null Variable argument fails with NullPointerException at its asExpr() call. That happens
     * while the operand array is still being built, so stack_ is never reached.
     */
    public final static Expression vstack(final Expression e1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),v3.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Expression e1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),e3}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),Expr.constTerm(d3)}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),v3.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),e3}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,e2,Expr.constTerm(d3)}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,e2,v3.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,e2,e3}, 0);
    }
    
    /**
     * Two-operand forms follow the same pattern as the three-operand ones. A leading double
     * becomes element 0 of the array, so the constant comes first in the stacked result.
     */
    public final static Expression vstack(double d1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr()}, 0);
    }
    
    public final static Expression vstack(double d1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2}, 0);
    }
    
    public final static Expression vstack(final Variable v1, double d2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2)}, 0);
    }
    
    public final static Expression vstack(final Variable v1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Variable v1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2}, 0);
    }
    
    public final static Expression vstack(final Expression e1, double d2)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2)}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr()}, 0);
    }
    
    public final static Expression vstack(final Expression e1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{e1,e2}, 0);
    }
    
    /**
     * Rejects a null array first, then any null element, both with NullPointerException and before
     * stack_ runs. The array itself is handed on as given, not copied here. An empty array passes
     * both checks and reaches stack_ unchanged.
     */
    public final static Expression vstack(final Expression[] es)
    {
        // This check has to come before the loop, because the loop reads es.length and would
        // otherwise fail on a null array with no message.
        if (es == null)
            throw new NullPointerException("Argument exprs may not be null");
        for (int j = 0, len = es.length; j < len; ++j)
        {
            if (es[j] == null)
                throw new NullPointerException("Arguments for vstack may not be null");
        }
        return Expr.stack_(es, 0);
    }
    
    /**
     * Of the fixed-arity overloads, only this one checks its Expression operands for null here. It
     * throws NullPointerException naming e1, e2 and e3 before any array is built.
     */
    public final static Expression hstack(final Expression e1, final Expression e2, final Expression e3)
    {
        if (e1 == null || e2 == null || e3 == null)
            throw new NullPointerException("Arguments e1, e2 and e3 may not be null");
        return Expr.stack_(new Expression[]{e1,e2,e3}, 1);
    }
    
    /**
     * Same operand wrapping as the vstack overloads, but along dimension 1. For example, hstack(v,
     * 1.0) places v.asExpr() and the constant 1.0 side by side.
     */
    public final static Expression hstack(final Expression e1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,e2,v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,e2,Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),e3}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Expression e1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),e3}, 1);
    }
    
    public final static Expression hstack(final Expression e1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,e3}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),e3}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(final Variable v1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),e3}, 1);
    }
    
    public final static Expression hstack(final Variable v1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(double d1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,e3}, 1);
    }
    
    public final static Expression hstack(double d1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(double d1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(double d1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),e3}, 1);
    }
    
    public final static Expression hstack(double d1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(double d1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),Expr.constTerm(d3)}, 1);
    }
    
    public final static Expression hstack(double d1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),Expr.constTerm(d2),e3}, 1);
    }
    
    public final static Expression hstack(double d1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),Expr.constTerm(d2),v3.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2}, 1);
    }
    
    public final static Expression hstack(final Variable v1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Variable v1, double d2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2)}, 1);
    }
    
    public final static Expression hstack(double d1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2}, 1);
    }
    
    public final static Expression hstack(double d1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr()}, 1);
    }
    
    public final static Expression hstack(final Expression e1, double d2)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2)}, 1);
    }
    
    public final static Expression hstack(final Expression e1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{e1,e2}, 1);
    }
    
    /**
     * Same checks and order as vstack(Expression[]): null array first, then null elements. The
     * element message names hstack, and the stacking dimension is 1 instead of 0.
     */
    public final static Expression hstack(final Expression[] es)
    {
        if (es == null)
            throw new NullPointerException("Argument exprs may not be null");
        for (int j = 0, len = es.length; j < len; ++j)
        {
            if (es[j] == null)
                throw new NullPointerException("Arguments for hstack may not be null");
        }
        return Expr.stack_(es, 1);
    }
    
    /**
     * dim selects the stacking dimension; vstack and hstack are this family with dim fixed to 0
     * and 1. dim is not range-checked in this class and reaches stack_ exactly as given.
     */
    public final static Expression stack(final int dim, final Expression e1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,e2,e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,e2,v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,e2,Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr(),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2,Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr(),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),e3}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, double d2, double d3)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Expression e2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,e3}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Expression e2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Expression e2, double d3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2,Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Variable v2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),e3}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Variable v2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Variable v2, double d3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr(),Expr.constTerm(d3)}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, double d2, final Expression e3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),Expr.constTerm(d2),e3}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, double d2, final Variable v3)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),Expr.constTerm(d2),v3.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),e2}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),v2.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Variable v1, double d2)
    {
        return Expr.stack_(new Expression[]{v1.asExpr(),Expr.constTerm(d2)}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),e2}, dim);
    }
    
    public final static Expression stack(final int dim, double d1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{Expr.constTerm(d1),v2.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Variable v2)
    {
        return Expr.stack_(new Expression[]{e1,v2.asExpr()}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, double d2)
    {
        return Expr.stack_(new Expression[]{e1,Expr.constTerm(d2)}, dim);
    }
    
    public final static Expression stack(final int dim, final Expression e1, final Expression e2)
    {
        return Expr.stack_(new Expression[]{e1,e2}, dim);
    }
    
    /**
     * The array and its elements go to stack_ without the null checks that vstack(Expression[])
     * and hstack(Expression[]) perform. Any rejection of null or empty input depends on stack_.
     */
    public final static Expression stack(final int dim, final Expression[] es)
    {
        return Expr.stack_(es, dim);
    }
}
