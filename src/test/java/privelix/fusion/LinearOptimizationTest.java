package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Linear optimization through Model, Expr, Variable and Domain. */
public class LinearOptimizationTest
{
  private static final double TOL = 1e-6;

  /**
   * maximise 4x0 + 2.5x1 + 2x2 - 1.5y + 5 s.t. x0 + x1 + x2 <= 10, 2x0 + x1 - y = 8,
   * 3 <= x1 + x2 <= 5, x >= 0, 1 <= y <= 3: optimum 32 at x = (5, 0, 5), y = 2.
   */
  @Test
  public void maximiseWithRangedVariableAndConstraint() throws Exception
  {
    Model M = new Model("lo1");
    try
    {
      Variable x = M.variable("x", 3, Domain.greaterThan(0.0));
      Variable y = M.variable("y", Domain.inRange(1.0, 3.0));
      Constraint c1 = M.constraint("c1", Expr.sum(x), Domain.lessThan(10.0));
      // At x = (5, 0, 5) this gives 10 - y = 8, so y = 2.
      Constraint c2 = M.constraint("c2", Expr.sub(Expr.dot(new double[]{2, 1, 0}, x), y), Domain.equalsTo(8.0));
      Constraint c3 = M.constraint("c3", Expr.add(x.index(1), x.index(2)), Domain.inRange(3.0, 5.0));
      // At the optimum: 20 + 0 + 10 - 3 + 5 = 32.
      M.objective("obj", ObjectiveSense.Maximize,
                  Expr.add(Expr.sub(Expr.dot(new double[]{4, 2.5, 2}, x), Expr.mul(1.5, y)), Expr.constTerm(5.0)));
      M.solve();

      assertEquals(ProblemStatus.PrimalAndDualFeasible, M.getProblemStatus(SolutionType.Default));
      assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
      assertEquals(SolutionStatus.Optimal, M.getDualSolutionStatus());
      assertEquals(32.0, M.primalObjValue(), TOL);
      assertEquals(32.0, M.dualObjValue(), TOL);

      assertArrayEquals(new double[]{5, 0, 5}, x.level(), TOL);
      assertEquals(2.0, y.level()[0], TOL);
      assertArrayEquals(new double[]{10}, c1.level(), TOL);
      assertArrayEquals(new double[]{5}, c3.level(), TOL);

      // y = slc - suc is natural (>= 0 on active <= rows) in a maximisation.
      assertEquals(1.0, c1.dual()[0], TOL);
      // y lies strictly inside its range, so the dual of c2 matches y's cost of 1.5.
      assertEquals(1.5, c2.dual()[0], TOL);
      assertEquals(1.0, c3.dual()[0], TOL);
      // reduced costs: x1 is at its bound, y strictly inside its range.
      assertArrayEquals(new double[]{0, -1, 0}, x.dual(), TOL);
      assertEquals(0.0, y.dual()[0], TOL);
    }
    finally
    {
      M.dispose();
    }
  }

  /**
   * minimise f + 2b + 3u + 10 with f free, 0 <= b <= 5, u <= 4, s.t. f + b = 3, f - u >= -2,
   * 1 <= b + u <= 6: optimum 6 at (f, b, u) = (-2, 5, -4). Duals: e 1, g 0, r 3 (lower side),
   * b -2 (upper bound).
   */
  @Test
  public void minimiseWithFreeAndBoundedVariables() throws Exception
  {
    Model M = new Model("lo2");
    Variable f = M.variable("f", Domain.unbounded());
    Variable b = M.variable("b", Domain.inRange(0.0, 5.0));
    Variable u = M.variable("u", Domain.lessThan(4.0));
    Constraint e = M.constraint("e", Expr.add(f, b), Domain.equalsTo(3.0));
    Constraint g = M.constraint("g", Expr.sub(f, u), Domain.greaterThan(-2.0));
    Constraint r = M.constraint("r", Expr.add(b, u), Domain.inRange(1.0, 6.0));
    // At the optimum: -2 + 10 - 12 + 10 = 6.
    M.objective("obj", ObjectiveSense.Minimize,
                Expr.add(Expr.add(Expr.add(f, Expr.mul(2.0, b)), Expr.mul(3.0, u)), Expr.constTerm(10.0)));
    M.solve();

    assertEquals(ProblemStatus.PrimalAndDualFeasible, M.getProblemStatus(SolutionType.Interior));
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus(SolutionType.Interior));
    assertEquals(SolutionStatus.Optimal, M.getDualSolutionStatus(SolutionType.Interior));
    assertEquals(6.0, M.primalObjValue(), TOL);
    assertEquals(6.0, M.dualObjValue(), TOL);

    assertEquals(-2.0, f.level()[0], TOL);
    assertEquals(5.0, b.level()[0], TOL);
    assertEquals(-4.0, u.level()[0], TOL);
    assertEquals(1.0, e.dual()[0], TOL);
    assertEquals(0.0, g.dual()[0], TOL);
    // b + u = 1 sits on the lower side of r.
    assertEquals(3.0, r.dual()[0], TOL);
    assertEquals(0.0, f.dual()[0], TOL);
    // The two bound duals below give b's dual as 0 - 2 = -2, which also equals 2 - (1 + 3) from
    // its cost and rows.
    assertEquals(-2.0, b.dual()[0], TOL);
    assertEquals(2.0, ((RangedVariable)b).upperBoundVar().dual()[0], TOL);
    assertEquals(0.0, ((RangedVariable)b).lowerBoundVar().dual()[0], TOL);
    assertEquals(0.0, u.dual()[0], TOL);

    // No basic or integer solution exists.
    assertEquals(ProblemStatus.Unknown, M.getProblemStatus(SolutionType.Integer));
    assertEquals(SolutionStatus.Undefined, M.getPrimalSolutionStatus(SolutionType.Basic));
  }

  /** Vector bounds per element, and constants inside constraints moved to the bounds. */
  @Test
  public void vectorDomainsAndConstantsInConstraints() throws Exception
  {
    // max x0 + 2x1, x >= (1, 2), x0 + x1 + 4 <= 10, -1 <= x0 - x1 + 1 <= 1: optimum 10 at (2, 4).
    Model M = new Model("cst");
    Variable x = M.variable("x", 2, Domain.greaterThan(new double[]{1, 2}));
    // The constant moves to the bound, giving x0 + x1 <= 6.
    Constraint c1 = M.constraint("c1", Expr.add(Expr.sum(x), Expr.constTerm(4.0)), Domain.lessThan(10.0));
    // This means x0 - x1 in [-2, 0]; at (2, 4) the lower side is active, giving a negative dual in
    // a maximisation.
    Constraint c2 = M.constraint("c2", Expr.add(Expr.sub(x.index(0), x.index(1)), Expr.constTerm(1.0)),
                                 Domain.inRange(-1.0, 1.0));
    M.objective(ObjectiveSense.Maximize, Expr.dot(new double[]{1, 2}, x));
    M.solve();
    assertEquals(10.0, M.primalObjValue(), TOL);
    assertArrayEquals(new double[]{2, 4}, x.level(), TOL);
    // Stationarity check: x0 gives 1.5 - 0.5 = 1 and x1 gives 1.5 + 0.5 = 2.
    assertEquals(1.5, c1.dual()[0], TOL);
    assertEquals(-0.5, c2.dual()[0], TOL);

    // max sum z, (0,1,2) <= z <= (1,2,3), z <= (0.5, 5, 2.5), 2 z1 = 3: optimum 4.5.
    Model N = new Model("vec");
    Variable z = N.variable("z", 3, Domain.inRange(new double[]{0, 1, 2}, new double[]{1, 2, 3}));
    Constraint cz = N.constraint("cz", z, Domain.lessThan(new double[]{0.5, 5, 2.5}));
    Constraint ce = N.constraint("ce", Expr.mul(2.0, z.index(1)), Domain.equalsTo(3.0));
    N.objective(ObjectiveSense.Maximize, Expr.sum(z));
    N.solve();
    assertEquals(4.5, N.primalObjValue(), TOL);
    assertArrayEquals(new double[]{0.5, 1.5, 2.5}, z.level(), TOL);
    assertArrayEquals(new double[]{1, 0, 1}, cz.dual(), TOL);
    // z1 costs 1 and enters ce with coefficient 2, so the dual is 0.5.
    assertEquals(0.5, ce.dual()[0], TOL);
    // a sparse bound matrix keys its entries row-major, also past the int range
    assertArrayEquals(new long[]{3000000005L},
                      Domain.lessThan(Matrix.sparse(100000, 100000, new int[]{30000}, new int[]{5}, new double[]{1})).inst);
  }

  /** Shapes and sizes of domains, expressions and variables must agree. */
  @Test
  public void shapeAndDomainErrors()
  {
    Model M = new Model("err");
    Variable x = M.variable("x", 3, Domain.greaterThan(0.0));
    // wrong-size expression for the domain's shape
    assertThrows(DimensionError.class, () -> M.constraint(Expr.mul(2.0, x), Domain.lessThan(new double[]{1, 2})));
    assertThrows(DimensionError.class, () -> M.constraint(x, Domain.equalsTo(new double[]{1, 2})));
    assertThrows(DimensionError.class, () -> M.constraint(Expr.mul(2.0, x), Domain.inRange(new double[]{1, 2}, 5.0)));
    assertThrows(DimensionError.class, () -> M.constraint(Set.make(2), Expr.mul(2.0, x), Domain.lessThan(5.0)));
    assertThrows(DimensionError.class, () -> M.variable("v", 3, Domain.lessThan(new double[]{1, 2})));
    assertThrows(DimensionError.class, () -> M.variable("w", 3, Domain.inRange(new double[]{1, 2}, new double[]{3, 4})));
    // Rejected calls add neither constraints nor variables.
    assertEquals(0, M.numConstraints());
    assertEquals(1, M.numVariables());
    // a domain whose size does not match its shape
    assertThrows(LengthError.class, () -> Domain.lessThan(new double[]{1, 2, 3}, new int[]{2, 2}));
    assertThrows(LengthError.class, () -> Domain.greaterThan(new double[]{1, 2, 3}, new int[]{2}));
    assertThrows(LengthError.class, () -> Domain.inRange(new double[]{1, 2}, new double[]{3}));
    // The lower bound lies above the upper bound.
    assertThrows(DomainError.class, () -> Domain.inRange(3.0, 1.0));
    // the objective must be a scalar
    assertThrows(LengthError.class, () -> M.objective(ObjectiveSense.Maximize, x));
    M.dispose();
  }
}
