/*
 * Builds a small linear model with a three-element x bounded below by 0 and a y in [1,3], adds
 * three constraints, maximizes an affine objective, solves it and prints the statuses, objective
 * values, levels and duals; the finally block disposes the model even when building or solving
 * throws.
 */
import privelix.fusion.*;

/** A caller's program: builds, solves and prints a small linear model. */
public class Lo1
{
  public static void main(String[] args) throws Exception
  {
    Model M = new Model("lo1");
    try
    {
      Variable x = M.variable("x", 3, Domain.greaterThan(0.0));
      Variable y = M.variable("y", Domain.inRange(1.0, 3.0));
      Constraint c1 = M.constraint("c1", Expr.sum(x), Domain.lessThan(10.0));
      // Row c2 reads 2*x0 + x1 - y = 8.
      Constraint c2 = M.constraint("c2", Expr.sub(Expr.dot(new double[]{2, 1, 0}, x), y), Domain.equalsTo(8.0));
      Constraint c3 = M.constraint("c3", Expr.add(x.index(1), x.index(2)), Domain.inRange(3.0, 5.0));
      M.objective("obj", ObjectiveSense.Maximize,
                  Expr.add(Expr.sub(Expr.dot(new double[]{4, 2.5, 2}, x), Expr.mul(1.5, y)), Expr.constTerm(5.0)));
      M.solve();

      System.out.println("status: " + M.getProblemStatus(SolutionType.Default) + ", " + M.getPrimalSolutionStatus());
      System.out.println("objective: " + M.primalObjValue() + " (dual " + M.dualObjValue() + ")");
      System.out.println("x = " + java.util.Arrays.toString(x.level()) + ", y = " + y.level()[0]);
      // Each constraint has one row, so element 0 is its whole dual.
      System.out.println("duals: c1 " + c1.dual()[0] + ", c2 " + c2.dual()[0] + ", c3 " + c3.dual()[0]);
    }
    finally
    {
      M.dispose();
    }
  }
}
