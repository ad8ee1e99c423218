package privelix.fusion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Conic quadratic optimization with quadratic and rotated quadratic cones. */
public class ConicQuadraticTest
{
  private static final double TOL = 1e-6;
  /** The optimum is flat (f'' ~ 2): an objective within ~1e-9 leaves ~1e-5 in the point. */
  private static final double XTOL = 1e-4;

  /**
    minimise t + s s.t. x0 + x1 = 1, (t, x0-2, x1-1) in Q, (s, 1, x0) in Qr; first with the
    cones on expressions, then on variables declared in them.
    */
  @Test
  public void conesOnExpressionsAndVariables() throws SolutionError, OptimizeError
  {
    Model M = new Model("cqo");
    Variable x = M.variable("x", 2, Domain.unbounded());
    Variable t = M.variable("t", 1, Domain.unbounded());
    Variable s = M.variable("s", 1, Domain.unbounded());
    Constraint lc = M.constraint("lc", Expr.sum(x), Domain.equalsTo(1.0));
    // The cone reads t >= ||(x0-2, x1-1)||; at x = (0.564579, 0.435421) that is hypot(-1.435421,
    // -0.564579) = 1.54246, the expected t.
    Constraint qc = M.constraint("qc", Expr.vstack(t, Expr.sub(x.index(0), 2.0), Expr.sub(x.index(1), 1.0)), Domain.inQCone());
    // The rotated cone reads 2*s*1 >= x0^2, so s = 0.564579^2 / 2 = 0.159375 at the optimum.
    Constraint rc = M.constraint("rc", Expr.vstack(s, 1.0, x.index(0)), Domain.inRotatedQCone());
    M.objective(ObjectiveSense.Minimize, Expr.add(t, s));
    M.solve();
    assertEquals(1.701835, M.primalObjValue(), TOL);
    assertEquals(M.primalObjValue(), M.dualObjValue(), TOL);
    double[] xl = x.level();
    assertArrayEquals(new double[] {0.564579, 0.435421}, xl, XTOL);
    assertEquals(1.542460, t.level()[0], XTOL);
    assertEquals(0.159375, s.level()[0], XTOL);
    // The level of a conic constraint is its expression without the constant, as for linear rows.
    assertArrayEquals(new double[] {t.level()[0], xl[0], xl[1]}, qc.level(), TOL);
    // The constant 1.0 of the middle row is left out of the level, so that entry is 0.
    assertArrayEquals(new double[] {s.level()[0], 0.0, xl[0]}, rc.level(), TOL);

    double y = lc.dual()[0];
    double[] yq = qc.dual(), yr = rc.dual();
    // stationarity in t, s, x0, x1, and the dual objective b'y
    assertEquals(1.0, yq[0], TOL);
    assertEquals(1.0, yr[0], TOL);
    assertEquals(0.0, y + yq[1] + yr[2], TOL);
    assertEquals(0.0, y + yq[2], TOL);
    // The cone rows' constants -2, -1 and 1 move to the right-hand side as 2, 1 and -1 and weight
    // their duals there.
    assertEquals(M.dualObjValue(), y + 2 * yq[1] + yq[2] - yr[1], TOL);
    // duals in the (self-)dual cones, complementary to the cone members
    assertTrue(yq[0] >= Math.hypot(yq[1], yq[2]) - TOL);
    assertTrue(yr[0] >= 0 && yr[1] >= 0 && 2 * yr[0] * yr[1] >= yr[2] * yr[2] - TOL);
    // The dual is orthogonal to the cone member with its constants included, not to the level.
    assertEquals(0.0, yq[0] * t.level()[0] + yq[1] * (xl[0] - 2) + yq[2] * (xl[1] - 1), TOL);
    assertEquals(0.0, yr[0] * s.level()[0] + yr[1] + yr[2] * xl[0], TOL);

    Model V = new Model("cqv");
    Variable xv = V.variable(2, Domain.unbounded());
    Variable q = V.variable("q", Domain.inQCone(3));
    Variable r = V.variable("r", Domain.inRotatedQCone(3));
    V.constraint(Expr.sum(xv), Domain.equalsTo(1.0));
    // (q1 - x0, q2 - x1, r1, r2 - x0) = (-2, -1, 1, 0)
    Matrix T = Matrix.dense(new double[][] {{1, 0}, {0, 1}, {0, 0}, {1, 0}});
    Constraint tie = V.constraint(Expr.sub(Expr.vstack(q.slice(1, 3), r.slice(1, 3)), Expr.mul(T, xv)),
                                  Domain.equalsTo(new double[] {-2, -1, 1, 0}));
    V.objective(ObjectiveSense.Minimize, Expr.add(q.index(0), r.index(0)));
    V.solve();
    assertEquals(1.701835, V.primalObjValue(), TOL);
    assertEquals(V.primalObjValue(), V.dualObjValue(), TOL);
    assertArrayEquals(new double[] {t.level()[0], xl[0] - 2, xl[1] - 1}, q.level(), XTOL);
    assertArrayEquals(new double[] {s.level()[0], 1, xl[0]}, r.level(), XTOL);
    // a conic variable's dual is c - A'y of its columns, the same cone duals as above
    double[] yt = tie.dual(), qd = q.dual(), rd = r.dual();
    // The heads q0 and r0 cost 1 and are in no row; the other entries sit in tie with coefficient
    // +1 only.
    assertArrayEquals(new double[] {1, -yt[0], -yt[1]}, qd, TOL);
    assertArrayEquals(new double[] {1, -yt[2], -yt[3]}, rd, TOL);
    assertArrayEquals(yq, qd, XTOL);
    assertArrayEquals(yr, rd, XTOL);
  }

  /** Several cones in one domain: along the axis Domain.axis names, else along the last one. */
  @Test
  public void conesAlongAxis() throws SolutionError, OptimizeError
  {
    Model M = new Model();
    // three cones, the columns: X[0,j] >= |X[1,j]|
    Variable X = M.variable("X", Set.make(2, 3), Domain.axis(Domain.inQCone(2, 3), 0));
    // shapeless domain: two cones, the rows: Y[i,0] >= ||Y[i,1:]||
    Variable Y = M.variable("Y", Set.make(2, 3), Domain.inQCone());
    // two rotated cones on the columns of Z + (0, 1, -v): 2 Z[0,j] * 1 >= v_j^2
    Variable Z = M.variable("Z", Set.make(3, 2), Domain.unbounded());
    Matrix V = Matrix.dense(new double[][] {{0, 0}, {-1, -1}, {2, 4}});
    // With rows 1 and 2 of Z fixed to 0, column j of Z - V is (Z0j, 1, -v_j) with v = (2, 4), so
    // Z00 >= 2 and Z01 >= 8.
    Constraint zc = M.constraint(Expr.sub(Z, V), Domain.axis(Domain.inRotatedQCone(3, 2), 0));
    // The heads must cover |-3|, |4| and |-5|, so row 0 of X sums to 12.
    M.constraint(X.slice(new int[] {1, 0}, new int[] {2, 3}), Domain.equalsTo(new double[][] {{-3, 4, -5}}));
    // Row heads are hypot(3, 4) = 5 and hypot(5, 12) = 13, so column 0 of Y sums to 18.
    M.constraint(Y.slice(new int[] {0, 1}, new int[] {2, 3}), Domain.equalsTo(new double[][] {{3, 4}, {5, 12}}));
    M.constraint(Z.slice(new int[] {1, 0}, new int[] {3, 2}), Domain.equalsTo(0.0, 2, 2));
    M.objective(ObjectiveSense.Minimize, Expr.add(Expr.add(
        Expr.sum(X.slice(new int[] {0, 0}, new int[] {1, 3})),
        Expr.sum(Y.slice(new int[] {0, 0}, new int[] {2, 1}))),
        Expr.sum(Z.slice(new int[] {0, 0}, new int[] {1, 2}))));
    M.solve();
    assertEquals(12 + 18 + 10, M.primalObjValue(), TOL);
    assertArrayEquals(new double[] {3, 4, 5, -3, 4, -5}, X.level(), TOL);
    assertArrayEquals(new double[] {5, 3, 4, 13, 5, 12}, Y.level(), TOL);
    assertArrayEquals(new double[] {2, 8, 0, 0, 0, 0}, Z.level(), TOL);
    // duals per cone: (1, -member/head) for Q, complementary boundary points of Qr
    assertArrayEquals(new double[] {1, 1, 1, 1, -1, 1}, X.dual(), TOL);
    assertArrayEquals(new double[] {1, -0.6, -0.8, 1, -5.0 / 13, -12.0 / 13}, Y.dual(), TOL);
    // Row-major over shape (3, 2): column 0 is (1, 2, 2), which gives 1*2 + 2*1 + 2*(-2) = 0 with
    // the member (2, 1, -2).
    assertArrayEquals(new double[] {1, 1, 2, 8, 2, 4}, zc.dual(), TOL);
    // The level leaves out V, so only the row of heads is nonzero.
    assertArrayEquals(new double[] {2, 8, 0, 0, 0, 0}, zc.level(), TOL);
  }

  /** Cones smaller than their kind allows, and shapes or axes that do not fit, are rejected. */
  @Test
  public void badConesRejected()
  {
    Model M = new Model();
    assertThrows(DimensionError.class, () -> M.variable(Domain.inQCone()));
    // A quadratic cone needs at least 2 elements; a scalar or a size of 1 is rejected.
    assertThrows(DimensionError.class, () -> M.variable(1, Domain.inQCone()));
    // A rotated cone needs at least 3 elements.
    assertThrows(DimensionError.class, () -> M.variable(2, Domain.inRotatedQCone()));
    // Along the last axis each cone would have only 2 elements, fewer than a rotated cone needs.
    assertThrows(DimensionError.class, () -> M.variable(Set.make(3, 2), Domain.inRotatedQCone(3, 2)));
    // Axis 2 does not exist in the two-dimensional domain shape.
    assertThrows(DimensionError.class, () -> Domain.axis(Domain.inQCone(2, 3), 2));
    // The domain shape (3, 2) differs from the variable shape (2, 3).
    assertThrows(DimensionError.class, () -> M.variable(Set.make(2, 3), Domain.inQCone(3, 2)));
    Variable x = M.variable("x", Set.make(2, 3), Domain.unbounded());
    assertThrows(DimensionError.class, () -> M.constraint(x, Domain.inQCone(3, 2)));
    // along axis 0 the same domain fits: two rotated cones of size 3
    M.variable("y", Set.make(3, 2), Domain.axis(Domain.inRotatedQCone(3, 2), 0));
  }
}
