/*
 * Tests the Expr operations by value: X, x and s are pinned by equalsTo domains, so after a solve
 * every expression over them has a known numeric value. values() adds each expression as a free
 * constraint, solves once, then rebuilds the full value as the constraint level plus the constant
 * that eval() reports. The expected arrays are worked out by hand from XV, AD and BD. Each
 * expression must be built before values() is called on it, because the solve happens inside that
 * call.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The affine maps of Expr, seen through fixed variables in solved models. */
public class ExpressionTest
{
  private static final double TOL = 1e-6;
  /**
   * Fixed levels of X, row-major: X[i,j] is XV[i][j], so the expression X+1 has the value
   * {{2,3,4},{5,6,7}}.
   */
  private static final double[][] XV = {{1, 2, 3}, {4, 5, 6}};
  private static final double[][] AD = {{1, 0, 2}, {0, 3, 0}};
  private static final double[][] BD = {{1, 0}, {0, 2}, {-1, 0}};

  /**
   * JUnit Jupiter creates a new test instance for each test method by default, so each test starts
   * from a fresh model holding only X, x and s.
   */
  private final Model M = new Model("expr");
  private final Variable X = M.variable("X", new int[]{2, 3}, Domain.equalsTo(XV));
  private final Variable x = M.variable("x", 3, Domain.equalsTo(new double[]{1, 2, 3}));
  private final Variable s = M.variable("s", 1, Domain.equalsTo(2.0));

  /** Sparse expression (0,1) -> 2(X+1), (1,2) -> -(X+1): dense value {0,6,0, 0,0,-7}. */
  private Expression sX()
  {
    // In the 2x3 shape, linear indexes 1 and 5 are (0,1) and (1,2); X+1 there is 3 and 7, so the
    // entries are 2*3=6 and -1*7=-7.
    return Expr.mulElm(new NDSparseArray(new int[]{2, 3}, new long[]{1, 5}, new double[]{2, -1}), Expr.add(X, 1.0));
  }

  /** Adds each expression as a free constraint, solves, and returns level plus the constant of eval(). */
  private double[][] values(Expression... es) throws Exception
  {
    Constraint[] c = new Constraint[es.length];
    // An unbounded domain leaves the solution unchanged, so the constraint only serves to read the
    // expression's value.
    for (int i = 0; i < es.length; ++i) c[i] = M.constraint(es[i], Domain.unbounded());
    M.solve();
    double[][] r = new double[es.length][];
    for (int i = 0; i < es.length; ++i)
    {
      FlatExpr f = es[i].eval();
      r[i] = c[i].level();
      // The level leaves out the constant, so it is added back at each entry's position; inst maps
      // a sparse entry to its dense position. For sX(), inst is {1,5} and bfix is {2,-1}: position
      // 1 gets level 2*X[0,1]=4, plus 2, giving 6.
      for (int k = 0; f.bfix != null && k < f.bfix.length; ++k) r[i][f.inst == null ? k : (int)f.inst[k]] += f.bfix[k];
    }
    return r;
  }

  private static void assertShape(Expression e, int... dims)
  {
    // Checks both the number of dimensions and each size, so a flat 6 cannot pass for 2x3.
    assertEquals(dims.length, e.shape().nd);
    for (int i = 0; i < dims.length; ++i) assertEquals(dims[i], e.shape().dim(i));
  }

  /** min sum(y) + 5 s.t. y - X*(1,0,-1) >= 0: y = (-2,-2), optimum 1; a level leaves out the constant. */
  @Test
  public void expressionsInASolvedModel() throws Exception
  {
    Variable y = M.variable("y", 2, Domain.unbounded());
    // X*(1,0,-1) is (1-3, 4-6) = (-2,-2); minimising sum(y) against y >= that gives y=(-2,-2) and
    // an objective of -4+5=1.
    Constraint c1 = M.constraint("c1", Expr.sub(y, Expr.mul(X, new double[]{1, 0, -1})), Domain.greaterThan(0.0));
    Constraint c2 = M.constraint("c2", Expr.add(Expr.mulElm(new double[][]{{1, -2, 0}, {0, 0.5, 3}}, X), 1.0),
                                 Domain.lessThan(100.0));
    M.objective("obj", ObjectiveSense.Minimize, Expr.add(Expr.sum(y), 5.0));
    M.solve();
    assertEquals(1.0, M.primalObjValue(), TOL);
    assertArrayEquals(new double[]{-2, -2}, y.level(), TOL);
    assertArrayEquals(new double[]{1, 1}, c1.dual(), TOL);
    // mulElm gives {1,-4,0,0,2.5,18}; the +1 constant is not part of the level.
    assertArrayEquals(new double[]{1, -4, 0, 0, 2.5, 18}, c2.level(), TOL);
  }

  /** Dense and sparse matrices give the same map, with dense and sparse expressions on either side. */
  @Test
  public void sparseAndDenseFormsAgree() throws Exception
  {
    // The sparse triplets hold the same entries as AD, and the ones below hold the same entries as
    // BD, so both forms must give identical results.
    Matrix[] as = {Matrix.dense(AD), Matrix.sparse(2, 3, new int[]{0, 0, 1}, new int[]{0, 2, 1}, new double[]{1, 2, 3})};
    Matrix[] bs = {Matrix.dense(BD), Matrix.sparse(3, 2, new int[]{0, 1, 2}, new int[]{0, 1, 0}, new double[]{1, 2, -1})};
    // A 3x3 expression whose first row is all constant and has no variable terms.
    Expression withConstRow = Expr.vstack(Expr.constTerm(new double[][]{{1, 1, 1}}), X);
    Expression[] es = new Expression[20];
    for (int k = 0; k < 2; ++k)
    {
      Matrix a = as[k], b = bs[k];
      Expression[] ek = {Expr.mul(X, b), Expr.mul(Expr.add(X, 1.0), b), Expr.mul(sX(), b), Expr.mul(withConstRow, b),
                         Expr.mul(a, X.transpose()), Expr.mul(a, Expr.add(s, 1.0)), Expr.mulElm(X, a),
                         Expr.mulDiag(a, Expr.add(X.transpose(), 0.0)), Expr.dot(a, X), Expr.sub(X, a)};
      // Slots 10*k to 10*k+9 hold the dense (k=0) and sparse (k=1) versions of the same ten
      // expressions.
      System.arraycopy(ek, 0, es, 10*k, 10);
    }
    double[][] v = values(es);
    // Example for the fifth entry: AD*X^T has row (1,0,2) times X's rows (1,2,3) and (4,5,6),
    // giving 1+6=7 and 4+12=16.
    double[][] expected = {{-2, 4, -2, 10}, {-2, 6, -2, 12}, {0, 12, 7, 0}, {0, 2, -2, 4, -2, 10}, {7, 16, 6, 15},
                           {3, 0, 6, 0, 9, 0}, {1, 0, 6, 0, 15, 0}, {7, 15}, {22}, {0, 2, 1, 4, 2, 6}};
    for (int i = 0; i < 20; ++i) assertArrayEquals(expected[i % 10], v[i], TOL, "case " + i);
    // Slot 15 is the sparse a*(s+1): a matrix times a scalar expression keeps the 2x3 shape, with
    // value 3*AD.
    assertShape(es[15], 2, 3);
  }

  /** Vectors on either side, outer products, and a diagonal entry with no terms. */
  @Test
  public void vectorProductsAndOuter() throws Exception
  {
    Expression e1 = Expr.add(x, 1.0);
    Expression[] es = {
      Expr.mul(new double[]{2, -1}, Expr.add(X, 1.0)), Expr.mul(sX(), new double[]{0.5, -1, 2}),
      Expr.outer(new double[]{1, -1}, e1), Expr.outer(e1, new double[]{1, -1}),
      Expr.mulDiag(Matrix.dense(AD),
                   Expr.mulElm(new NDSparseArray(new int[]{3, 2}, new long[]{0, 2, 4}, new double[]{1, 1, 1}), X.transpose())),
      Expr.mul(Expr.reshape(e1, 3, 1), new double[]{2})};
    double[][] v = values(es);
    assertArrayEquals(new double[]{-1, 0, 1}, v[0], TOL);
    assertArrayEquals(new double[]{-6, -14}, v[1], TOL);
    assertArrayEquals(new double[]{2, 3, 4, -2, -3, -4}, v[2], TOL);
    assertShape(es[2], 2, 3);
    assertArrayEquals(new double[]{2, -2, 3, -3, 4, -4}, v[3], TOL);
    assertShape(es[3], 3, 2);
    assertArrayEquals(new double[]{7, 0}, v[4], TOL);
    assertShape(es[4], 2);
    assertArrayEquals(new double[]{4, 6, 8}, v[5], TOL);
  }

  /** vstack/hstack/stack/repeat along dimensions 0, 1 and 2, with dense, sparse and scalar operands. */
  @Test
  public void stackingAlongEachDimension() throws Exception
  {
    Expression[] es = {
      Expr.vstack(X, sX()), Expr.hstack(sX(), Expr.add(X, 1.0)), Expr.stack(2, sX(), X),
      Expr.hstack(1.0, s, 2.0), Expr.vstack(1.0, x, s), Expr.repeat(sX(), 2, 1),
      Expr.stack(new Expression[][]{{x.asExpr(), Expr.neg(x)}})};
    double[][] v = values(es);
    assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6, 0, 6, 0, 0, 0, -7}, v[0], TOL);
    assertShape(es[0], 4, 3);
    assertArrayEquals(new double[]{0, 6, 0, 2, 3, 4, 0, 0, -7, 5, 6, 7}, v[1], TOL);
    assertShape(es[1], 2, 6);
    // With stack along dimension 2, entry (i,j,0) is sX() and (i,j,1) is X, so the two values
    // interleave.
    assertArrayEquals(new double[]{0, 1, 6, 2, 0, 3, 0, 4, 0, 5, -7, 6}, v[2], TOL);
    assertShape(es[2], 2, 3, 2);
    assertArrayEquals(new double[]{1, 2, 2}, v[3], TOL);
    assertShape(es[3], 1, 3);
    assertArrayEquals(new double[]{1, 1, 2, 3, 2}, v[4], TOL);
    // repeat along dimension 1 places a copy of sX() beside itself, giving a 2x6 result.
    assertArrayEquals(new double[]{0, 6, 0, 0, 6, 0, 0, 0, -7, 0, 0, -7}, v[5], TOL);
    assertArrayEquals(new double[]{1, -1, 2, -2, 3, -3}, v[6], TOL);
    assertShape(es[6], 3, 2);
  }

  /** Sums, transposes, reshapes, picks, slices and indexes of dense and sparse expressions. */
  @Test
  public void sumsAndRearrangements() throws Exception
  {
    Expression row = Expr.reshape(Expr.add(x, 1.0), 1, 3);
    Expression[] es = {
      Expr.sum(X, 0), Expr.sum(sX(), 1), Expr.sum(Expr.add(X, 1.0), 0, 2), sX().transpose(),
      row.transpose(), Expr.reshape(row, 3, 1).transpose(), sX().pick(new int[][]{{1, 2}, {0, 0}}),
      sX().slice(new int[]{0, 1}, new int[]{2, 3}), Expr.add(X, 1.0).index(new int[]{1, 2}),
      Expr.flatten(sX()), Expr.add(new Variable[]{X, X}),
      Expr.add(new Expression[]{Expr.mulElm(new NDSparseArray(new int[]{2, 3}, new long[]{1}, new double[]{1}), X),
                                Expr.mulElm(new NDSparseArray(new int[]{2, 3}, new long[]{5}, new double[]{1}), Expr.add(X, 1.0))})};
    double[][] v = values(es);
    assertArrayEquals(new double[]{5, 7, 9}, v[0], TOL);
    assertArrayEquals(new double[]{6, -7}, v[1], TOL);
    // Every entry of X+1 is summed: 2+3+4+5+6+7=27, with shape one-dimensional.
    assertArrayEquals(new double[]{27}, v[2], TOL);
    assertShape(es[2], 1);
    assertArrayEquals(new double[]{0, 0, 6, 0, 0, -7}, v[3], TOL);
    assertShape(es[3], 3, 2);
    assertShape(es[4], 3, 1);
    assertShape(es[5], 1, 3);
    assertArrayEquals(new double[]{2, 3, 4}, v[5], TOL);
    // pick reads (1,2), which is -7, then (0,0), which is outside the sparse pattern and so 0.
    assertArrayEquals(new double[]{-7, 0}, v[6], TOL);
    assertArrayEquals(new double[]{6, 0, 0, -7}, v[7], TOL);
    assertArrayEquals(new double[]{7}, v[8], TOL);
    assertShape(es[8], 1, 1);
    assertArrayEquals(new double[]{0, 6, 0, 0, 0, -7}, v[9], TOL);
    assertArrayEquals(new double[]{2, 4, 6, 8, 10, 12}, v[10], TOL);
    // The two sparse supports do not overlap: X at index 1 gives 2, and X+1 at index 5 gives 7.
    assertArrayEquals(new double[]{0, 2, 0, 0, 0, 7}, v[11], TOL);
  }

  /** Constant terms keep their positions; eval() hands out its own copy; toString shows the map. */
  @Test
  public void constantsEvalAndToString() throws Exception
  {
    Matrix cs = Matrix.sparse(2, 3, new int[]{0, 1}, new int[]{2, 0}, new double[]{5, -1});
    // None of these has variable terms, so each level is zero and the whole value comes from bfix
    // in values().
    double[][] v = values(Expr.constTerm(cs), Expr.mul(Matrix.dense(AD), Expr.constTerm(2.0)), Expr.ones(2),
                         Expr.sub(Expr.constTerm(Set.make(3), 1.5), Expr.zeros(3)));
    assertArrayEquals(new double[]{0, 0, 5, -1, 0, 0}, v[0], TOL);
    assertArrayEquals(new double[]{2, 0, 4, 0, 6, 0}, v[1], TOL);
    assertArrayEquals(new double[]{1, 1}, v[2], TOL);
    assertArrayEquals(new double[]{1.5, 1.5, 1.5}, v[3], TOL);
    assertEquals(0, Expr.add(new Variable[0]).size());

    Expression e = sX();
    // Changing the returned inst must not reach the expression: a second eval() still reports
    // {1,5}.
    e.eval().inst[0] = 4;
    assertArrayEquals(new long[]{1, 5}, e.eval().inst);
    assertEquals("Expr(ndim=(2,3),\n     [ (0,1) ->  + 2.0 X[0,1]  + 2.0,\n       (1,2) ->  -  X[1,2]  - 1.0 ])",
                 e.toString());
    assertEquals("Expr(ndim=(2),\n     [  +  x[0]  - 0.5 x[2] ,\n        +  x[1]  ])",
                 Expr.mul(Matrix.sparse(2, 3, new int[]{0, 0, 1}, new int[]{0, 2, 1}, new double[]{1, -0.5, 1}), x).toString());
  }

  /** Triplets grouped by row come out transposed, grouped by their new row, in both index widths. */
  @Test
  public void tripletsTranspose()
  {
    int[] ii = {0, 0, 1}, jj = {1, 2, 0};
    long[][] li = new long[1][], lj = new long[1][];
    int[][] ni = new int[1][], nj = new int[1][];
    double[][] lv = new double[1][], nv = new double[1][];
    CommonTools.transposeTriplets(ii, jj, new double[]{1, 2, 3}, li, lj, lv, 3, 2, 3);
    // The long and int overloads run on the same input. (0,1,1), (0,2,2), (1,0,3) transposed
    // become (1,0,1), (2,0,2), (0,1,3); ordered by new row that gives rows 0,1,2, columns 1,0,0
    // and values 3,1,2.
    CommonTools.transposeTriplets(ii, jj, new double[]{1, 2, 3}, ni, nj, nv, 3, 2, 3);
    assertArrayEquals(new long[]{0, 1, 2}, li[0]);
    assertArrayEquals(new long[]{1, 0, 0}, lj[0]);
    assertArrayEquals(new double[]{3, 1, 2}, lv[0]);
    assertArrayEquals(new int[]{0, 1, 2}, ni[0]);
    assertArrayEquals(new int[]{1, 0, 0}, nj[0]);
    assertArrayEquals(new double[]{3, 1, 2}, nv[0]);
  }

  /** Mismatched operands are rejected with the errors of each operation's own check. */
  @Test
  public void shapeChecksRejectMismatchedOperands()
  {
    // Y is 3x2, the transpose of X's shape, so every operation needing matching shapes rejects the
    // pair.
    Variable Y = M.variable("Y", new int[]{3, 2});
    Expression eX = Expr.add(X, 1.0);
    assertThrows(DimensionError.class, () -> Expr.add(eX, Y));
    assertThrows(DimensionError.class, () -> Expr.add(new Expression[]{eX, Y.asExpr()}));
    assertThrows(DimensionError.class, () -> Expr.mul(Matrix.dense(AD), eX));
    // The same product fails with LengthError on a variable operand, where the expression eX above
    // gave DimensionError.
    assertThrows(LengthError.class, () -> Expr.mul(Matrix.dense(AD), X));
    assertThrows(DimensionError.class, () -> Expr.mul(eX, new double[]{1, 2}));
    assertThrows(DimensionError.class, () -> Expr.mulElm(Matrix.dense(AD), Y));
    assertThrows(DimensionError.class, () -> Expr.dot(new double[]{1, 2, 3}, X));
    assertThrows(DimensionError.class, () -> Expr.mulDiag(Matrix.dense(AD), X));
    assertThrows(DimensionError.class, () -> Expr.outer(new double[]{1}, eX));
    assertThrows(DimensionError.class, () -> Expr.hstack(X, Y));
    assertThrows(LengthError.class, () -> Expr.stack(3, X, X));
    assertThrows(DimensionError.class, () -> Expr.reshape(eX, 4));
    assertThrows(DimensionError.class, () -> Expr.sum(eX, 2));
    assertThrows(DimensionError.class, () -> Expr.stack(2, X, X).transpose());
    assertThrows(IndexError.class, () -> eX.pick(new int[][]{{2, 0}}));
    // Last column 1 lies below first column 2, so the slice range is empty and is rejected.
    assertThrows(IndexError.class, () -> eX.slice(new int[]{0, 2}, new int[]{2, 1}));
    // Operands from two different models are rejected.
    assertThrows(ModelError.class, () -> Expr.add(X, new Model("other").variable(new int[]{2, 3})));
  }
}
