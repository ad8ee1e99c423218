/*
 * Tests views over variables and constraints: transposes, slices, picks, stacks, reshapes, flips
 * and diagonals. Each view is checked by reading level or dual through it and comparing with the
 * underlying elements laid out row by row. Setting levels through views is checked by writing the
 * task to a temporary file and reading back the interior start values per column with startValues.
 * Constraint.add and Constraint.stack change constraints after a solve, and re-solves confirm the
 * new bounds. The last test expects dimension, index, slice and length errors on shapes and ranges
 * that do not fit.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Variable and constraint views, stacking, Constraint.add. */
public class ViewTest
{
  private static final double TOL = 1e-6;
  /**
   * V serves as fixed values for 2x3 variables; C is the objective weight, whose signs decide at
   * which bound each element ends.
   */
  private static final double[][] V = {{1, 2, 3}, {4, 5, 6}};
  private static final double[][] C = {{1, -2, 3}, {-4, 5, -6}};

  /** Starting values (itr) of the task's columns by name, as the model handed them on. */
  private static Map<String, Double> startValues(Model M) throws Exception
  {
    Path f = Files.createTempFile("viewtest", ".txt");
    M.writeTask(f.toString());
    Map<String, Double> r = new HashMap<>();
    boolean itr = false;
    // Each START header switches sections; only indented lines under START itr are read, as a name
    // and a value split on single spaces.
    for (String l : Files.readAllLines(f))
      if (l.startsWith("START")) itr = l.startsWith("START itr");
      else if (itr && l.startsWith("  ")) r.put(l.trim().split(" ")[0], Double.parseDouble(l.trim().split(" ")[1]));
    Files.delete(f);
    return r;
  }

  /**
   * minimise sum(C.*y) - sum(x), -1 <= y <= 2 (2x3), x >= 0, c: x <= (3,5): y at the bound
   * C points away from, x = (3,5), optimum -33 - 8. Then c + (1,2) and c[1] + x1.
   */
  @Test
  public void solveReadThroughViewsAndAddToConstraint() throws Exception
  {
    Model M = new Model("views");
    Variable y = M.variable("y", new int[]{2, 3}, Domain.inRange(-1.0, 2.0));
    Variable x = M.variable("x", 2, Domain.greaterThan(0.0));
    Constraint c = M.constraint("c", x, Domain.lessThan(new double[]{3, 5}));
    M.objective(ObjectiveSense.Minimize, Expr.sub(Expr.sum(Expr.mulElm(C, y)), Expr.sum(x)));
    M.solve();
    // y = [[-1, 2, -1], [2, -1, 2]] gives -1 - 4 - 3 - 8 - 5 - 12 = -33, and x = (3, 5) adds -8.
    assertEquals(-41.0, M.primalObjValue(), TOL);

    // The transpose reads y column by column: y[0,0], y[1,0], y[0,1], and so on.
    assertArrayEquals(new double[]{-1, 2, 2, -1, -1, 2}, y.transpose().level(), TOL);
    assertArrayEquals(new double[]{-1, 2, -1, 3, 2, -1, 2, 5}, Var.hstack(y, Var.reshape(x, 2, 1)).level(), TOL);
    // The two arrays give rows and columns, picking y[1,2] and y[0,1]; each y dual equals its
    // weight in C, here -6 and -2.
    assertArrayEquals(new double[]{-6, -2}, y.pick(new int[]{1, 0}, new int[]{2, 1}).dual(), TOL);
    RangedVariable ry = (RangedVariable)y;
    // The bound duals split that dual into lower minus upper, e.g. y[1,0] has 0 - 4 = -4; the
    // lower bound is active only where C is positive.
    assertArrayEquals(new double[]{1, 0, 3}, ry.lowerBoundVar().slice(new int[]{0, 0}, new int[]{1, 3}).dual(), TOL);
    assertArrayEquals(new double[]{4, 0, 6}, ry.upperBoundVar().slice(new int[]{1, 0}, new int[]{2, 3}).dual(), TOL);
    assertArrayEquals(new double[]{-1, -1}, c.dual(), TOL);

    // c becomes x + (1, 2) <= (3, 5), i.e. x <= (2, 3); adding x1 to c[1] then gives 2 x1 + 2 <=
    // 5, so x1 <= 1.5 and the objective is -33 - 2 - 1.5.
    c.add(new double[]{1, 2});
    c.index(1).add(x.index(1));
    M.solve();
    assertEquals(-33.0 - 2 - 1.5, M.primalObjValue(), TOL);
    assertArrayEquals(new double[]{2, 1.5}, x.level(), TOL);
    // The level leaves out the added constants: it is (x0, 2 x1) = (2, 3), not (3, 5); the
    // coefficient 2 on x1 halves its dual to -0.5.
    assertArrayEquals(new double[]{2, 3}, c.level(), TOL);
    assertArrayEquals(new double[]{-1, -0.5}, c.dual(), TOL);
    M.dispose();
  }

  /** x (2x3) = V and w = (7,8,9) fixed; stacks along dimensions 0, 1, 2 and views over them. */
  @Test
  public void stackReshapeAndSetLevelThroughViews() throws Exception
  {
    Model M = new Model("stack");
    Variable x = M.variable("x", new int[]{2, 3}, Domain.unbounded());
    Variable w = M.variable("w", 3, Domain.unbounded());
    M.constraint(x, Domain.equalsTo(V));
    M.constraint(w, Domain.equalsTo(new double[]{7, 8, 9}));
    // w[1:3] as a 2x1 column gives rows (1, 2, 3, 8) and (4, 5, 6, 9), whose sums are 14 and 24.
    Variable hw = Var.hstack(x, Var.reshape(w.slice(1, 3), 2, 1));
    Constraint rows = M.constraint(Expr.sum(hw.asExpr(), 1), Domain.lessThan(100.0));
    M.solve();
    assertArrayEquals(new double[]{14, 24}, rows.level(), TOL);

    assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6, 1, 2, 3}, Var.vstack(x, x.slice(new int[]{0, 0}, new int[]{1, 3})).level(), TOL);
    // Stacking along a new third dimension interleaves the members element by element.
    assertArrayEquals(new double[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6}, Var.stack(x, x, 2).level(), TOL);
    // One-dimensional w is stacked as columns, giving a 3x2 view read row by row.
    assertArrayEquals(new double[]{7, 7, 8, 8, 9, 9}, Var.hstack(w, w).level(), TOL);
    assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6}, Var.repeat(x, -1, 2).level(), TOL);
    // A 2x2 block layout: x with w[0:2] as a column beside it, above w as a row with w[2]; rows
    // (1,2,3,7), (4,5,6,8), (7,8,9,9).
    assertArrayEquals(new double[]{1, 2, 3, 7, 4, 5, 6, 8, 7, 8, 9, 9},
                      Var.stack(new Variable[][]{{x, Var.reshape(w.slice(0, 2), 2, 1)}, {Var.reshape(w, 1, 3), w.index(2)}}).level(), TOL);

    // Views over stacks: transpose, slices across members, pick.
    Variable h = Var.hstack(x, x);
    assertArrayEquals(new double[]{1, 4, 2, 5, 3, 6, 1, 4, 2, 5, 3, 6}, h.transpose().level(), TOL);
    // h is 2x6 with rows (1,2,3,1,2,3) and (4,5,6,4,5,6); columns 2 to 5 cross from the first
    // member into the second.
    assertArrayEquals(new double[]{3, 1, 2, 6, 4, 5}, h.slice(new int[]{0, 2}, new int[]{2, 5}).level(), TOL);
    // Picks h[1,5] = 6 and h[0,0] = 1.
    assertArrayEquals(new double[]{6, 1}, h.pick(new int[]{1, 0}, new int[]{5, 0}).level(), TOL);
    // vstack of two vectors gives (7,8,9,7,8,9); positions 2 to 5 are 9, 7, 8.
    assertArrayEquals(new double[]{9, 7, 8}, Var.vstack(w, w).slice(2, 5).level(), TOL);

    // diag(1) is the diagonal one above the main one: x[0,1] and x[1,2].
    assertArrayEquals(new double[]{2, 6}, x.diag(1).level(), TOL);
    assertArrayEquals(new double[]{6}, x.antidiag(-1).level(), TOL);
    // compress drops the size-1 dimensions of 1x2x1x3, leaving 2x3.
    Variable cmp = Var.compress(Var.reshape(x, new int[]{1, 2, 1, 3}));
    assertEquals(2, cmp.getShape().nd);
    assertArrayEquals(new double[]{4, 5, 6}, Var.flatten(cmp).slice(3, 6).level(), TOL);

    // setLevel through a stack and through a transposed pick writes the elements behind them.
    hw.setLevel(new double[]{11, 12, 13, 14, 15, 16, 17, 18});
    x.transpose().pick(new int[]{1}, new int[]{0}).setLevel(new double[]{20});
    // Flushed before startValues writes the task, so the levels just set appear as start values.
    M.flushSolutions();
    Map<String, Double> s = startValues(M);
    assertEquals(20.0, s.get("x[0,1]"), 0.0);
    assertEquals(15.0, s.get("x[1,0]"), 0.0);
    assertEquals(14.0, s.get("w[1]"), 0.0);
    assertEquals(18.0, s.get("w[2]"), 0.0);
    assertEquals(7.0, s.get("w[0]"), TOL);
    // setLevel through slices of a conic and of a symmetric variable
    Variable q = M.variable("q", 3, Domain.inQCone());
    // The slice covers q[1] and q[2]; only q[2] = 22 is checked.
    q.slice(1, 3).setLevel(new double[]{21, 22});
    SymmetricVariable S = M.variable("S", 2, Domain.symmetric(Domain.greaterThan(0.0)));
    // Rows 1 to 2 and columns 0 to 2 of S are S[1,0] and S[1,1].
    S.slice(new int[]{1, 0}, new int[]{2, 2}).setLevel(new double[]{23, 24});
    M.flushSolutions();
    s = startValues(M);
    assertEquals(22.0, s.get("q[2]"), 0.0);
    assertEquals(23.0, s.get("S[1,0]"), 0.0);
    assertEquals(24.0, s.get("S[1,1]"), 0.0);
    M.dispose();
  }

  /**
   * minimise sum(C.*x) - sum(w), ch: x = V (2x3), d1: w[0:2] <= (3,5), d2: w[2] <= 4,
   * d3: sum(w) <= 100; then constants and terms added through nested stacks of d3, d2, d1.
   */
  @Test
  public void constraintStacksSlicesAndAdd() throws Exception
  {
    Model M = new Model("cons");
    Variable x = M.variable("x", new int[]{2, 3}, Domain.unbounded());
    Variable w = M.variable("w", 3, Domain.greaterThan(0.0));
    Constraint ch = M.constraint("ch", x, Domain.equalsTo(V));
    Constraint d1 = M.constraint("d1", w.slice(0, 2), Domain.lessThan(new double[]{3, 5}));
    Constraint d2 = M.constraint("d2", w.index(2), Domain.lessThan(4.0));
    Constraint d3 = M.constraint("d3", Expr.sum(w), Domain.lessThan(100.0));
    M.objective(ObjectiveSense.Minimize, Expr.sub(Expr.sum(Expr.mulElm(C, x)), Expr.sum(w)));
    M.solve();
    // x fixed at V gives sum(C.*x) = 1 - 4 + 9 - 16 + 25 - 36 = -21; w rises to its bounds (3, 5,
    // 4), adding -12.
    assertEquals(-21.0 - 12, M.primalObjValue(), TOL);

    // Stacking ch over its own first row repeats those elements; each dual of the equality equals
    // the matching entry of C.
    Constraint s = Constraint.stack(ch, ch.slice(new int[]{0, 0}, new int[]{1, 3}));
    assertArrayEquals(new double[]{1, -2, 3, -4, 5, -6, 1, -2, 3}, s.dual(), TOL);
    assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6, 1, 2, 3}, s.level(), TOL);
    assertArrayEquals(new double[]{-6}, ch.index(new int[]{1, 2}).dual(), TOL);
    // Slices compose: columns 1 to 3 give [[2, 3], [5, 6]], and row 1 of that gives 5, 6.
    assertArrayEquals(new double[]{5, 6}, ch.slice(new int[]{0, 1}, new int[]{2, 3}).slice(new int[]{1, 0}, new int[]{2, 2}).level(), TOL);
    assertArrayEquals(new double[]{5, -6}, ch.dual(new int[]{1, 1}, new int[]{2, 3}), TOL);
    assertArrayEquals(new double[]{-1}, d1.dual(1, 2), TOL);

    Constraint s2 = Constraint.stack(d3, Constraint.stack(d2, d1));
    // s2 rows run d3, d2, d1[0], d1[1], so (0, 1, 1, 1) leaves d3 alone and lowers the caps to w2
    // <= 3, w0 <= 2, w1 <= 4, giving w = (2, 4, 3).
    s2.add(new double[]{0, 1, 1, 1});
    M.solve();
    assertArrayEquals(new double[]{2, 4, 3}, w.level(), TOL);
    // Now w0 + w1 <= 2, w1 + w2 <= 4, w0 + w2 <= 3: all three tight at w = (0.5, 1.5, 2.5).
    s2.add(Var.vstack(w.index(0), w).asExpr());
    M.solve();
    assertEquals(-21.0 - 4.5, M.primalObjValue(), TOL);
    assertArrayEquals(new double[]{0.5, 1.5, 2.5}, w.level(), TOL);
    // Levels again leave out the added constants: 4.5 + 0.5 = 5, w0 + w2 = 3, w0 + w1 = 2, w1 + w2
    // = 4.
    assertArrayEquals(new double[]{5, 3, 2, 4}, s2.level(), TOL);
    assertArrayEquals(new double[]{0, -0.5, -0.5, -0.5}, s2.dual(), TOL);
    M.dispose();
  }

  /** A flipped dimension reads backwards, and a counter is at its end after its last position. */
  @Test
  public void flippedViewsAndIndexCounter() throws Exception
  {
    Model M = new Model("flip");
    // The domain alone fixes x to V, so the solve needs no constraint.
    Variable x = M.variable("x", new int[]{2, 3}, Domain.equalsTo(V));
    M.solve();
    // Flipping dimension 1 reverses each row; flipping both dimensions reverses the whole 2x3
    // order.
    assertArrayEquals(new double[]{3, 2, 1, 6, 5, 4}, Var.index_flip_(x, new int[]{1}).level(), TOL);
    assertArrayEquals(new double[]{6, 5, 4, 3, 2, 1}, Var.index_flip_(x, new int[]{0, 1}).level(), TOL);
    // A counter over shape 2x3 with row-major strides (3, 1); the n < 10 bound ends the loop even
    // if atEnd never turns true, and 6 positions are expected.
    IndexCounter ic = new IndexCounter(0, new int[]{2, 3}, new long[]{3, 1});
    int n = 0;
    for (; !ic.atEnd() && n < 10; ic.next()) ++n;
    assertEquals(6, n);
    M.dispose();
  }

  /** Shape checks reject mismatches, and indexes and slices outside the shape are refused. */
  @Test
  public void shapeChecksAndBounds()
  {
    Model M = new Model("checks");
    Model other = new Model("other");
    Variable x = M.variable("x", new int[]{2, 3}, Domain.unbounded());
    Variable z = M.variable("z", new int[]{2, 2}, Domain.unbounded());
    Variable w = M.variable("w", 3, Domain.unbounded());
    Constraint ch = M.constraint("ch", x, Domain.equalsTo(0.0, 2, 3));
    Constraint d = M.constraint("d", w, Domain.lessThan(1.0));

    // Vertical stacking needs equal column counts, here 3 against 2.
    assertEquals("Variable dimensions do not match", assertThrows(DimensionError.class, () -> Var.vstack(x, z)).getMessage());
    assertThrows(DimensionError.class, () -> Var.stack(new Variable[][]{{x}, {z}}));
    // 4x2 has 8 elements, x has 6.
    assertThrows(DimensionError.class, () -> Var.reshape(x, 4, 2));
    // transpose fails on this three-dimensional view.
    assertThrows(DimensionError.class, () -> Var.reshape(x, new int[]{1, 2, 3}).transpose());
    // Stacked variables must come from the same model.
    assertThrows(ModelError.class, () -> Var.hstack(w, other.variable(3, Domain.unbounded())));
    assertThrows(LengthError.class, () -> Var.repeat(x, -1));
    // A count of 0 gives an empty view, and a count of 1 in hrepeat returns x itself.
    assertEquals(0, Var.repeat(x, 0).size());
    assertSame(x, Var.hrepeat(x, 1));
    // pick needs as many row indices as column indices.
    assertThrows(LengthError.class, () -> x.pick(new int[]{0, 1}, new int[]{0}));
    assertThrows(LengthError.class, () -> x.setLevel(new double[]{1}));
    // A 2x3 constraint and a length-3 one do not stack, and add needs the exact shape: a scalar
    // sum is not spread over ch.
    assertThrows(DimensionError.class, () -> Constraint.stack(ch, d));
    assertThrows(DimensionError.class, () -> ch.add(w));
    assertThrows(DimensionError.class, () -> d.add(new double[]{1, 2}));
    assertThrows(DimensionError.class, () -> ch.add(Expr.sum(x)));

    // An index that is too large, too few indices, or any index into an empty variable is an
    // IndexError.
    assertThrows(IndexError.class, () -> x.index(2, 0));
    assertThrows(IndexError.class, () -> x.index(1));
    assertThrows(IndexError.class, () -> new NilVariable().index(0));
    // Slices must lie inside the shape and give one bound per dimension; h is 2x6, so column end 7
    // lies past it.
    assertThrows(SliceError.class, () -> x.slice(new int[]{0, 0}, new int[]{3, 3}));
    assertThrows(SliceError.class, () -> w.slice(2, 4));
    Variable h = Var.hstack(x, x);
    assertThrows(SliceError.class, () -> h.slice(new int[]{0, 0}, new int[]{2, 7}));
    assertThrows(SliceError.class, () -> h.slice(0, 1));
    // The empty row range 1 to 1 is allowed and has size 0.
    assertEquals(0, h.slice(new int[]{1, 2}, new int[]{1, 5}).size());
    assertThrows(SliceError.class, () -> ch.slice(new int[]{0, 0}, new int[]{2, 4}));
    assertThrows(SliceError.class, () -> ch.slice(0, 7));
    // Dual reads over a range check it the same way.
    assertThrows(SliceError.class, () -> ch.dual(new int[]{0, 0}, new int[]{2, 4}));
    assertThrows(SliceError.class, () -> d.dual(0, 4));
    assertThrows(UnimplementedError.class, () -> Constraint.stack(d, d).slice(0, 1));
    M.dispose();
    other.dispose();
  }
}
