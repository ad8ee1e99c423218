package privelix.fusion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Semidefinite optimization with semidefinite variables, constraints and symmetric domains. */
public class SemidefiniteTest
{
  private static final double TOL = 1e-6;
  private static final double[][] C = {{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};
  private static final double[][] I = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
  /** Smallest eigenvalue of C and its unit eigenvector. */
  private static final double LMIN = 2 - Math.sqrt(2);
  /**
   * (1, -sqrt 2, 1)/2: C times it gives (1 - sqrt 0.5, 1 - 2 sqrt 0.5, 1 - sqrt 0.5), which is
   * LMIN times each entry.
   */
  private static final double[] V = {0.5, -Math.sqrt(0.5), 0.5};
  /** C - LMIN*I, the dual matrix, row by row. */
  private static final double[] CL = {2 - LMIN, 1, 0, 1, 2 - LMIN, 1, 0, 1, 2 - LMIN};

  /** a*v*v' + b*I, row by row. */
  private static double[] outer(double a, double b)
  {
    double[] r = new double[9];
    for (int i = 0; i < 3; ++i)
      for (int j = 0; j < 3; ++j) r[3*i+j] = a*V[i]*V[j] + (i == j ? b : 0.0);
    return r;
  }

  /** t*I as an expression, for a variable t of size 1. */
  private static Expression tI(Variable t, int n)
  {
    double[][] id = new double[n][n];
    for (int i = 0; i < n; ++i) id[i][i] = 1.0;
    // Repeating t n*n times fills an n x n block with t. Multiplying elementwise by the identity
    // keeps only the diagonal.
    return Expr.mulElm(id, Var.reshape(Var.repeat(t, n*n), n, n));
  }

  /**
    minimise <C,X> s.t. <I,X> = 1, X in the 3x3 semidefinite cone, X - 0.1 I semidefinite: X =
    0.1 I + 0.7 v v', the equality's dual is the smallest eigenvalue of C and the cone constraint's
    dual is C minus that times I.
    */
  @Test
  public void semidefiniteVariableAndConstraint() throws SolutionError, OptimizeError
  {
    Model M = new Model("sdo");
    Variable X = M.variable("X", Domain.inPSDCone(3));
    Constraint tr = M.constraint("tr", Expr.dot(Matrix.dense(I), X), Domain.equalsTo(1.0));
    Constraint lb = M.constraint("lb", Expr.sub(X, Matrix.dense(new double[][] {{0.1, 0, 0}, {0, 0.1, 0}, {0, 0, 0.1}})), Domain.inPSDCone(3));
    M.objective(ObjectiveSense.Minimize, Expr.dot(Matrix.dense(C), X));
    M.solve();
    assertEquals(ProblemStatus.PrimalAndDualFeasible, M.getProblemStatus(SolutionType.Default));
    assertEquals(0.6 + 0.7*LMIN, M.primalObjValue(), TOL);
    assertEquals(M.primalObjValue(), M.dualObjValue(), TOL);
    // The lower bound holds X above 0.1 I, so X lies inside its own cone. That is why X.dual below
    // is all zero while lb carries the dual.
    assertArrayEquals(outer(0.7, 0.1), X.level(), TOL);
    assertArrayEquals(outer(0.7, 0.0), lb.level(), TOL);
    assertEquals(LMIN, tr.dual()[0], TOL);
    assertArrayEquals(CL, lb.dual(), TOL);
    assertArrayEquals(new double[9], X.dual(), TOL);
  }

  /**
    isTrilPSD reads only the lower triangle: [[u, 5], [-1, u]] needs u >= 1 there, but u >= 2 as a
    symmetric matrix. A sparse expression is folded to its symmetric part too, even with one entry
    per lower cell.
    */
  @Test
  public void expressionsInTheCone() throws SolutionError, OptimizeError
  {
    double[][] e = {{0, 5}, {-1, 0}};
    for (PSDDomain dom : new PSDDomain[] {Domain.isTrilPSD(2), Domain.inPSDCone(2)})
    {
      Model N = new Model();
      Variable u = N.variable("u", 1, Domain.unbounded());
      Constraint k = N.constraint("k", Expr.add(Matrix.dense(e), tI(u, 2)), dom);
      N.objective(ObjectiveSense.Minimize, u);
      N.solve();
      // off is the off-diagonal the cone sees. For isTrilPSD it is the lower entry, -1. For the
      // full cone it is the mean, (5 + -1)/2 = 2. The optimal u equals abs(off).
      double off = dom.key == PSDKey.IsTrilPSD ? -1.0 : 2.0;
      assertEquals(Math.abs(off), u.level()[0], TOL);
      // The level repeats off in both off-diagonal cells, never the 5, so it reports the matrix
      // the cone actually used.
      assertArrayEquals(new double[] {Math.abs(off), off, off, Math.abs(off)}, k.level(), TOL);
    }

    Model M = new Model();
    Variable t = M.variable("t", 1, Domain.unbounded());
    int[] ri = {0, 1, 2, 0, 1, 0}, ci = {0, 1, 2, 1, 2, 2};
    // Each off-diagonal pair gets t + 2 in one cell and t in the other. The symmetric part
    // therefore has t + 1 off the diagonal.
    Expression E = Expr.add(Expr.mulElm(Matrix.sparse(3, 3, ri, ci, new double[] {1, 1, 1, 1, 1, 1}), Var.reshape(Var.repeat(t, 9), 3, 3)),
                            Matrix.sparse(3, 3, ri, ci, new double[] {0, 0, 0, 2, 2, 2}));
    Constraint c = M.constraint("c", E, Domain.inPSDCone(3));
    M.objective(ObjectiveSense.Minimize, t);
    M.solve();
    // [[t, t/2+1, ...]] is semidefinite from t = 2 on, where every entry is 2.
    assertEquals(2.0, t.level()[0], TOL);
    assertArrayEquals(new double[] {2, 2, 2, 2, 2, 2, 2, 2, 2}, c.level(), TOL);
  }

  /**
    isLinPSD packs the lower triangle column by column, (0,0),(1,0),(2,0),(1,1),(2,1),(2,2); an
    off-diagonal element stands for two entries, so its dual is twice the dual matrix entry.
    */
  @Test
  public void linearPacking() throws SolutionError, OptimizeError
  {
    Model M = new Model();
    Variable X = M.variable("X", Domain.isLinPSD(3));
    Constraint c = M.constraint("c", Expr.dot(new double[] {1, 0, 0, 1, 0, 1}, X), Domain.equalsTo(1.0));
    // Off-diagonal packed elements get 2 = 2*C[i][j] because each stands for two entries. This
    // makes the objective equal to <C,X>.
    M.objective(ObjectiveSense.Minimize, Expr.dot(new double[] {2, 2, 0, 2, 2, 2}, X));
    M.solve();
    assertEquals(LMIN, M.primalObjValue(), TOL);
    assertEquals(LMIN, c.dual()[0], TOL);
    double h = Math.sqrt(0.125);
    assertArrayEquals(new double[] {0.25, -h, 0.25, 0.5, -h, 0.25}, X.level(), TOL);
    double s = Math.sqrt(2);
    // The dual matrix is C - LMIN I, with sqrt 2 on the diagonal and 1 off it. The packed dual
    // doubles the 1 to 2.
    assertArrayEquals(new double[] {s, 2, 0, s, 2, s}, X.dual(), TOL);

    // the same bound as a constraint on a packed expression: C - t I
    Model N = new Model();
    Variable t = N.variable("t", 1, Domain.unbounded());
    N.variable("W", Domain.inPSDCone(2, 2));
    N.constraint("l", Expr.sub(new double[] {2, 1, 0, 2, 1, 2}, Expr.mulElm(new double[] {1, 0, 0, 1, 0, 1}, Var.repeat(t, 6))), Domain.isLinPSD(3));
    Variable Z = N.variable("Z", Domain.inPSDCone(2));
    Constraint z = N.constraint("z", Expr.dot(new double[][] {{1, 0}, {0, 1}}, Z), Domain.equalsTo(1.0));
    N.objective(ObjectiveSense.Maximize, t);
    N.solve();
    assertEquals(LMIN, t.level()[0], TOL);
    // the two matrices of W and the slack of l come before Z, yet Z keeps its name
    assertTrue(z.toString().contains("; Z >"), z.toString());
  }

  /**
    Several cones at once: an (r,r,d) shape holds matrix k at [:,:,k], row-major, and an isLinPSD
    shape (r(r+1)/2,d) packs cone k in column k.
    */
  @Test
  public void severalCones() throws SolutionError, OptimizeError
  {
    Model M = new Model();
    Variable X = M.variable("X", Domain.inPSDCone(2, 2));
    M.constraint(Expr.add(X.index(0, 0, 0), X.index(1, 1, 0)), Domain.equalsTo(1.0));
    M.constraint(Expr.add(X.index(0, 0, 1), X.index(1, 1, 1)), Domain.equalsTo(2.0));
    M.constraint(X.index(0, 0, 1), Domain.equalsTo(1.5));
    M.objective(ObjectiveSense.Minimize, Expr.sub(X.index(0, 1, 0), X.index(0, 1, 1)));
    M.solve();
    double h = Math.sqrt(0.75);
    assertEquals(-0.5 - h, M.primalObjValue(), TOL);
    // The level runs over (i,j,k) row-major with k fastest, so the two matrices are interleaved:
    // entries 0 and 1 are X[0,0,0] and X[0,0,1].
    assertArrayEquals(new double[] {0.5, 1.5, -0.5, h, -0.5, h, 0.5, 0.5}, X.level(), TOL);

    // A - t I with A[:,:,0] = diag(1, 3), A[:,:,1] = [[5, 1], [1, 5]], its upper entry 9 for isTrilPSD
    for (PSDDomain dom : new PSDDomain[] {Domain.inPSDCone(2, 2), Domain.isTrilPSD(2, 2)})
    {
      Model N = new Model();
      Variable t = N.variable("t", 1, Domain.unbounded());
      // In that order A[0,1,1] sits at index 3. isTrilPSD ignores it, so both domains give the
      // same t.
      double[] a = {1, 5, 0, dom.key == PSDKey.IsTrilPSD ? 9 : 1, 0, 1, 3, 5};
      Expression tI = Expr.mulElm(new double[] {1, 1, 0, 0, 0, 0, 1, 1}, Var.repeat(t, 8));
      Constraint c = N.constraint("c", Expr.reshape(Expr.sub(a, tI), Set.make(2, 2, 2)), dom);
      N.objective(ObjectiveSense.Maximize, t);
      N.solve();
      assertEquals(1.0, t.level()[0], TOL);
      assertArrayEquals(new double[] {0, 4, 0, 1, 0, 1, 2, 4}, c.level(), TOL);
    }

    Model P = new Model();
    Variable L = P.variable("L", Domain.isLinPSD(2, 2));
    // pick takes (packed row, cone). Fixing off-diagonals 1 and 2 makes the diagonal sums at least
    // 2 and 4, for a total of 6.
    P.constraint(L.pick(new int[][] {{1, 0}, {1, 1}}), Domain.equalsTo(new double[] {1, 2}));
    P.objective(ObjectiveSense.Minimize, Expr.sum(L.pick(new int[][] {{0, 0}, {2, 0}, {0, 1}, {2, 1}})));
    P.solve();
    assertEquals(6.0, P.primalObjValue(), TOL);
    assertArrayEquals(new double[] {1, 2, 1, 2, 1, 2}, L.level(), TOL);

    // columns (s, 1, s) and (s, 2, s) in isLinPSD(2, 2) need s >= 2
    Model Q = new Model();
    Variable s = Q.variable("s", 1, Domain.unbounded());
    Expression sd = Expr.mulElm(new double[] {1, 1, 0, 0, 1, 1}, Var.repeat(s, 6));
    Constraint l = Q.constraint("l", Expr.reshape(Expr.add(sd, new double[] {0, 0, 1, 2, 0, 0}), 3, 2), Domain.isLinPSD(2, 2));
    Q.objective(ObjectiveSense.Minimize, s);
    Q.solve();
    assertEquals(2.0, s.level()[0], TOL);
    assertArrayEquals(new double[] {2, 2, 0, 0, 2, 2}, l.level(), TOL);
  }

  /** Shapes that are not square (or not a lower triangle) are rejected. */
  @Test
  public void shapesRejected()
  {
    Model M = new Model();
    Variable Y = M.variable("Y", new int[] {2, 3}, Domain.unbounded());
    assertThrows(DimensionError.class, () -> M.variable("X", Set.make(2, 3), Domain.inPSDCone()));
    // The size 3 does not match the 3x3... the 2x2 cone's four entries, so this is a domain error
    // rather than a shape error.
    assertThrows(DomainError.class, () -> M.variable("X", 3, Domain.inPSDCone(2)));
    assertThrows(DomainError.class, () -> M.constraint(Expr.add(Y, Y), Domain.inPSDCone()));
    assertThrows(DomainError.class, () -> M.constraint(Expr.add(Y, Y), Domain.isTrilPSD()));
    // A one-dimensional shape cannot be read as a packed lower triangle.
    assertThrows(DimensionError.class, () -> M.variable("W", Set.make(4), Domain.isLinPSD()));
    assertThrows(DimensionError.class, () -> Domain.symmetric(Domain.greaterThan(0.0, 2, 3)));
    assertThrows(DimensionError.class, () -> M.variable("S", 4, Domain.symmetric(Domain.greaterThan(0.0, 3, 3))));
  }

  /** (i,j) and (j,i) of a symmetric variable are one element, with linear or ranged bounds. */
  @Test
  public void symmetricDomains() throws SolutionError, OptimizeError
  {
    double[][] obj = {{1, 2, 0}, {2, 1, 0}, {0, 0, -1}};
    Model M = new Model();
    SymmetricVariable S = M.variable("S", 3, Domain.symmetric(Domain.greaterThan(0.0)));
    SymmetricVariable R = M.variable("R", 3, Domain.symmetric(Domain.inRange(-1.0, 2.0)));
    Constraint cs = M.constraint("cs", Expr.sum(S), Domain.lessThan(4.0));
    Constraint cr = M.constraint("cr", Expr.sum(R), Domain.lessThan(4.0));
    M.objective(ObjectiveSense.Maximize, Expr.add(Expr.dot(obj, S), Expr.dot(obj, R)));
    M.solve();
    // S: all of the sum on S[1,0] = S[0,1] = 2; R: its bounds, R[2,2] at -1, R[2,0] = R[2,1] free
    assertEquals(8.0 + 13.0, M.primalObjValue(), TOL);
    double[] r = R.level();
    assertArrayEquals(new double[] {0, 2, 0, 2, 0, 0, 0, 0, 0}, S.level(), TOL);
    assertEquals(r[5], r[7], TOL);
    assertArrayEquals(new double[] {2, 2, 2, 2, -1}, new double[] {r[0], r[1], r[3], r[4], r[8]}, TOL);
    assertEquals(2.0, cs.dual()[0], TOL);
    // S[0,2] has objective 0, but the sum counts it twice at dual 2, giving 0 - 2*2 = -4. Its
    // mirror at index 6 reports the same value.
    assertEquals(-4.0, S.dual()[2], TOL);
    assertEquals(S.dual()[2], S.dual()[6], TOL);
    // The sum shows only lower-triangle elements. Each off-diagonal element carries coefficient 2.
    assertTrue(cs.toString().contains("+ 2.0 S[1,0]  + 1.0 S[1,1]  + 2.0 S[2,0]  + 2.0 S[2,1]  + 1.0 S[2,2]"), cs.toString());

    // integral and sparse symmetric domains
    Model N = new Model();
    SymmetricVariable T = N.variable("T", 2, Domain.symmetric(Domain.integral(Domain.greaterThan(0.0))));
    SymmetricVariable U = N.variable("U", 3, Domain.symmetric(Domain.lessThan(2.0).sparse()));
    N.constraint(Expr.sum(T), Domain.lessThan(3.5));
    N.constraint(Expr.add(U.index(2, 1), U.index(0, 0)), Domain.greaterThan(-1.0));
    N.objective(ObjectiveSense.Minimize, Expr.sub(Expr.add(Expr.mul(2.0, U.index(1, 2)), U.index(0, 0)), Expr.dot(new double[][] {{1, 2}, {2, 0}}, T)));
    N.solve();
    // T[1,0] earns 4 for 2 units of the 3.5 budget, and T[0,0] earns 1 for 1 unit. So T =
    // [[1,1],[1,0]] uses 3 units.
    assertArrayEquals(new double[] {1, 1, 1, 0}, T.level(), TOL);
    // only U[0,0] and U[2,1] = U[1,2] are made; U[0,0] at its bound 2 leaves U[1,2] = -3
    assertEquals(2.0, U.level()[0], TOL);
    assertEquals(-3.0, U.level()[5], TOL);
    assertEquals(U.level()[5], U.level()[7], TOL);
  }

  /**
    maximise t s.t. C - t I in the cone, built as -t I plus C: add, slices and stacks of the
    constraint address the full d x d matrix, and a maximisation gives the negated dual.
    */
  @Test
  public void constraintViewsAndAdd() throws SolutionError, OptimizeError
  {
    Model M = new Model();
    Variable t = M.variable("t", 1, Domain.unbounded());
    Constraint c = M.constraint("c", Expr.neg(tI(t, 3)), Domain.inPSDCone(3));
    c.add(Expr.constTerm(Matrix.dense(C)));
    Variable z = M.variable("z", 2, Domain.greaterThan(0.0));
    Constraint e = M.constraint("e", Expr.sum(z), Domain.lessThan(3.0));
    M.objective(ObjectiveSense.Maximize, Expr.add(t, Expr.sum(z)));
    M.solve();
    assertEquals(LMIN + 3.0, M.primalObjValue(), TOL);
    assertArrayEquals(CL, c.level(), TOL);
    // Minimising would give V V'. Maximising reports its negative.
    assertArrayEquals(outer(-1.0, 0.0), c.dual(), TOL);
    assertTrue(c.toString().contains("- 1.0 t[0]  + 2.0"), c.toString());
    // a variable made after the semidefinite constraint keeps its own name
    assertTrue(e.toString().contains("z[0]"), e.toString());
    double[] all = c.level();
    // Slices take first and last corners with the last exclusive, so rows 1 to 2 give row 1, which
    // is flat entries 3 to 5.
    assertArrayEquals(new double[] {all[3], all[4], all[5]}, c.slice(new int[] {1, 0}, new int[] {2, 3}).level(), TOL);
    Constraint st = Constraint.stack(c.slice(new int[] {0, 0}, new int[] {1, 3}), c.slice(new int[] {2, 0}, new int[] {3, 3}));
    assertArrayEquals(new double[] {all[0], all[1], all[2], all[6], all[7], all[8]}, st.level(), TOL);
    double[] d = c.dual();
    assertArrayEquals(new double[] {d[0], d[1], d[2], d[6], d[7], d[8]}, st.dual(), TOL);
    // The range (0,1) to (2,2) covers cells (0,1) and (1,1), flat entries 1 and 4.
    assertArrayEquals(new double[] {d[1], d[4]}, c.dual(new int[] {0, 1}, new int[] {2, 2}), TOL);
  }

  /** An unbounded problem's ray is read from the primal solution when certificates are accepted. */
  @Test
  public void certificate() throws SolutionError, OptimizeError
  {
    Model M = new Model();
    Variable X = M.variable("X", Domain.inPSDCone(2));
    M.objective(ObjectiveSense.Maximize, Expr.dot(new double[][] {{1, 0}, {0, 0}}, X));
    M.acceptedSolutionStatus(AccSolutionStatus.Certificate);
    M.solve();
    assertEquals(ProblemStatus.DualInfeasible, M.getProblemStatus(SolutionType.Default));
    double[] x = X.level();
    // A ray must stay semidefinite and raise X[0,0]: a positive X[0,0], a nonnegative X[1,1] and a
    // nonnegative determinant.
    assertTrue(x[0] > TOL && x[3] >= -TOL && x[0]*x[3] - x[1]*x[2] >= -TOL);
  }
}
