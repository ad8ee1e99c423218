/*
 * Checks mixed-integer solving end to end: two builders add a small integer program and a 0/1
 * knapsack to a given model, and the tests solve them, move elements between integer and
 * continuous through whole variables, indexes, slices, picks and stacks, then compare levels,
 * objective values and per-solution-type statuses. Models are re-solved in place after each
 * change, so later expectations in a test depend on the earlier calls.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Mixed-integer optimization through Model, Expr, Variable and Domain. */
public class MixedIntegerTest
{
  private static final double TOL = 1e-6;

  /** max x0 + 2x1 s.t. 3x0 + 4x1 <= 12.5, x1 <= 2.5, x >= 0 integer. */
  private static Variable example(Model M)
  {
    // Integer optimum: x1 can be at most 2, which leaves 3x0 <= 4.5, so x0 = 1 and the objective
    // is 5; x1 = 1 or x1 = 0 reach only 4.
    Variable x = M.variable("x", 2, Domain.integral(Domain.greaterThan(0.0)));
    M.constraint("c", Expr.dot(new double[]{3, 4}, x), Domain.lessThan(12.5));
    M.constraint("c2", x.index(1), Domain.lessThan(2.5));
    M.objective(ObjectiveSense.Maximize, Expr.dot(new double[]{1, 2}, x));
    return x;
  }

  /** 0/1 knapsack: weights 5,4,3,2 within 9, values 7,5,4,2. */
  private static Variable knapsack(Model M)
  {
    // Best pack is items 0 and 1, weight 5 + 4 = 9 and value 12; items 0 and 2, or items 1, 2 and
    // 3, give only 11.
    Variable b = M.variable("b", Domain.binary(4));
    M.constraint("w", Expr.dot(new double[]{5, 4, 3, 2}, b), Domain.lessThan(9.0));
    M.objective(ObjectiveSense.Maximize, Expr.dot(new double[]{7, 5, 4, 2}, b));
    return b;
  }

  @Test
  public void integerAndBinarySolution() throws Exception
  {
    Model M = new Model("mi");
    Variable x = example(M);
    M.solve();
    assertArrayEquals(new double[]{1, 2}, x.level(), TOL);
    assertEquals(5.0, M.primalObjValue(), TOL);
    assertEquals(ProblemStatus.PrimalFeasible, M.getProblemStatus(SolutionType.Integer));
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus(SolutionType.Integer));
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    assertEquals(SolutionStatus.Undefined, M.getDualSolutionStatus());
    // an integer problem gives only the integer solution, and that has no duals
    assertEquals(SolutionStatus.Undefined, M.getPrimalSolutionStatus(SolutionType.Interior));
    assertThrows(SolutionError.class, () -> x.dual());
    assertThrows(SolutionError.class, () -> M.getConstraint("c").dual());
    assertThrows(SolutionError.class, () -> M.dualObjValue());
    // Constraint levels still come from the integer solution: 3·1 + 4·2 = 11.
    assertArrayEquals(new double[]{11}, M.getConstraint("c").level(), TOL);
    // Selecting the interior solution, which this solve left Undefined, makes level reads fail
    // until the integer solution is selected again.
    M.selectedSolution(SolutionType.Interior);
    assertThrows(SolutionError.class, () -> x.level());
    M.selectedSolution(SolutionType.Integer);
    assertArrayEquals(new double[]{1, 2}, x.level(), TOL);

    Model B = new Model("knap");
    Variable b = knapsack(B);
    // Taking s means dropping item 0, and the best pack without it is items 1, 2 and 3 worth 11,
    // so 11.5 loses to 12 and s stays 0.
    Variable s = B.variable("s", Domain.binary());
    B.constraint(Expr.add(b.index(0), s), Domain.lessThan(1.0));
    B.objective(ObjectiveSense.Maximize, Expr.add(Expr.dot(new double[]{7, 5, 4, 2}, b), Expr.mul(0.5, s)));
    B.solve();
    assertArrayEquals(new double[]{1, 1, 0, 0}, b.level(), TOL);
    assertEquals(0.0, s.level()[0], TOL);
    assertEquals(12.0, B.primalObjValue(), TOL);
    assertEquals(SolutionStatus.Optimal, B.getPrimalSolutionStatus(SolutionType.Integer));
  }

  /** makeContinuous gives back the relaxation; makeInteger on views marks only their elements. */
  @Test
  public void makeContinuousAndMakeIntegerOnViews() throws Exception
  {
    Model M = new Model("relax");
    Variable x = example(M);
    x.makeContinuous();
    M.solve();
    // Relaxed, x1 reaches its bound 2.5 and x0 = (12.5 - 4·2.5)/3 = 5/6, so the objective is 5 +
    // 5/6.
    assertEquals(5.0 + 5.0 / 6.0, M.primalObjValue(), TOL);
    assertArrayEquals(new double[]{5.0 / 6.0, 2.5}, x.level(), TOL);
    assertEquals(ProblemStatus.PrimalAndDualFeasible, M.getProblemStatus(SolutionType.Default));
    assertEquals(SolutionStatus.Undefined, M.getPrimalSolutionStatus(SolutionType.Integer));
    assertEquals(1.0 / 3.0, M.getConstraint("c").dual()[0], TOL);
    assertEquals(M.primalObjValue(), M.dualObjValue(), TOL);

    // only x1 integer: x1 = 2, x0 = 1.5
    x.index(1).makeInteger();
    M.solve();
    // With x1 held at the integer 2, x0 fills the rest of c continuously: (12.5 - 8)/3 = 1.5,
    // objective 5.5.
    assertArrayEquals(new double[]{1.5, 2}, x.level(), TOL);
    assertEquals(ProblemStatus.PrimalFeasible, M.getProblemStatus(SolutionType.Default));
    // whole variable integer, then x0 continuous again through a slice
    x.makeInteger();
    x.slice(0, 1).makeContinuous();
    M.solve();
    assertEquals(5.5, M.primalObjValue(), TOL);

    // binary knapsack relaxation keeps the bounds [0,1]: 7 + 4 + 5/4
    Model B = new Model("knap");
    Variable b = knapsack(B);
    b.makeContinuous();
    B.solve();
    assertEquals(12.25, B.primalObjValue(), TOL);
    // By value per weight (1.4, 1.33, 1.25, 1), items 0 and 2 fill 8 of 9, and a quarter of item 1
    // adds 1.25.
    assertArrayEquals(new double[]{1, 0.25, 1, 0}, b.level(), TOL);

    // views over linear and ranged variables: each element <= 1.5 on its own
    Model V = new Model("views");
    Variable u = V.variable("u", 2, Domain.lessThan(1.5));
    Variable r = V.variable("r", 2, Domain.inRange(-1.0, 1.5));
    V.objective(ObjectiveSense.Maximize, Expr.add(Expr.sum(u), Expr.sum(r)));
    // pick marks r1 and vstack marks u0 and r0, so only u1 stays continuous and reaches 1.5 while
    // the integer elements fall to 1.
    r.pick(new int[]{1}).makeInteger();
    Var.vstack(u.index(0), r.index(0)).makeInteger();
    V.solve();
    assertArrayEquals(new double[]{1, 1.5}, u.level(), TOL);
    assertArrayEquals(new double[]{1, 1}, r.level(), TOL);
  }

  /** Domain.integral on linear, ranged and conic domains, and binary shapes. */
  @Test
  public void integralDomains() throws Exception
  {
    Model L = new Model("lin");
    // Integrality rounds the upper bounds down to 2 and 7; the difference 2 - 7 = -5 stays above
    // -6.5.
    Variable l = L.variable("l", 2, Domain.integral(Domain.lessThan(new double[]{2.5, 7.9})));
    L.constraint(Expr.sub(l.index(0), l.index(1)), Domain.greaterThan(-6.5));
    L.objective(ObjectiveSense.Minimize, Expr.neg(Expr.sum(l)));
    L.solve();
    assertArrayEquals(new double[]{2, 7}, l.level(), TOL);
    assertEquals(-9.0, L.primalObjValue(), TOL);

    Model R = new Model("ranged");
    // Integer points in [-2.5, 3.7] run from -2 to 3, so minimising r0 - r1 takes one at each end.
    Variable r = R.variable("r", 2, Domain.integral(Domain.inRange(-2.5, 3.7)));
    R.objective(ObjectiveSense.Minimize, Expr.sub(r.index(0), r.index(1)));
    R.solve();
    assertArrayEquals(new double[]{-2, 3}, r.level(), TOL);

    // q0 >= ||(q1, q2)||, q1 >= 1.5, q2 >= 2.2, all integer: min q0 = 4 at (4, 2, 3)
    Model Q = new Model("cone");
    Variable q = Q.variable("q", 3, Domain.integral(Domain.inQCone(3)));
    Q.constraint(q.index(1), Domain.greaterThan(1.5));
    Q.constraint(q.index(2), Domain.greaterThan(2.2));
    Q.objective(ObjectiveSense.Minimize, q.index(0));
    Q.solve();
    // sqrt(2² + 3²) = sqrt(13) is about 3.61, so the smallest integer q0 is 4.
    assertArrayEquals(new double[]{4, 2, 3}, q.level(), TOL);
    assertEquals(SolutionStatus.Optimal, Q.getPrimalSolutionStatus(SolutionType.Integer));
    // only q1, q2 integer: q0 = sqrt(13)
    q.index(0).makeContinuous();
    Q.solve();
    assertEquals(Math.sqrt(13.0), Q.primalObjValue(), TOL);

    // binary matrix and array shapes; at most 4.5 of the 7 elements may be 1
    Model B = new Model("bin");
    Variable bm = B.variable("m", Domain.binary(2, 2));
    Variable bd = B.variable("d", Domain.binary(new int[]{3}));
    // The bound 4.5 allows at most 4 of the 7 binaries; all three d elements, worth 2 each, plus
    // one m element give 7, and which m element is left open, hence the sum check.
    B.constraint(Expr.add(Expr.sum(bm), Expr.sum(bd)), Domain.lessThan(4.5));
    B.objective(ObjectiveSense.Maximize, Expr.add(Expr.sum(bm), Expr.mul(2.0, Expr.sum(bd))));
    B.solve();
    assertEquals(7.0, B.primalObjValue(), TOL);
    assertArrayEquals(new double[]{1, 1, 1}, bd.level(), TOL);
    assertEquals(1.0, bm.level()[0] + bm.level()[1] + bm.level()[2] + bm.level()[3], TOL);
    for (double v : bm.level()) assertEquals(Math.rint(v), v, TOL);
  }
}
