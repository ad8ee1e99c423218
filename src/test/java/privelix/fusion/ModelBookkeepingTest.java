/*
 * Checks a model's bookkeeping rather than its optimisation: a shared builder makes a model with
 * two variables and two constraints, and the tests cover lookup by name and position, name
 * clashes, text forms, cloning and disposal. The clone test chains solves and additions across the
 * original and its copy, so each expectation there rests on the calls before it; the dispose test
 * checks what queries and solving do once the model is released.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ModelBookkeepingTest
{
  private static final double TOL = 1e-6;

  /** max 3x0 + 2x1 + y  s.t. x0 + x1 + y = 4, x0 - x1 <= 1, x >= 0, y in [0,2]; optimum 10.5 at (2.5,1.5,0). */
  private static Model build()
  {
    // Optimum: y's objective weight 1 is below x1's 2, so y = 0; then x0 + x1 = 4 with x0 - x1 = 1
    // gives x0 = 2.5, x1 = 1.5 and 7.5 + 3 = 10.5.
    Model M = new Model("book");
    Variable x = M.variable("x", 2, Domain.greaterThan(0.0));
    Variable y = M.variable("y", Domain.inRange(0.0, 2.0));
    M.constraint("sum", Expr.add(Expr.sum(x), y), Domain.equalsTo(4.0));
    M.constraint("diff", Expr.sub(x.index(0), x.index(1)), Domain.lessThan(1.0));
    M.objective("obj", ObjectiveSense.Maximize, Expr.add(Expr.dot(new double[]{3, 2}, x), y));
    return M;
  }

  @Test
  public void lookupCountAndSolve() throws Exception
  {
    Model M = build();
    Variable x = M.getVariable("x");
    assertEquals("book", M.getName());
    assertEquals(2, M.numVariables());
    assertEquals(2, M.numConstraints());
    // Positions follow creation order: x is variable 0 and y is 1, and likewise diff is constraint
    // 1.
    assertSame(x, M.getVariable(0));
    assertSame(M.getVariable("y"), M.getVariable(1));
    assertSame(M.getConstraint("diff"), M.getConstraint(1));
    assertTrue(M.hasVariable("y") && M.hasConstraint("sum"));
    M.solve();
    assertEquals(10.5, M.primalObjValue(), TOL);
    assertArrayEquals(new double[]{2.5, 1.5}, x.level(), TOL);
    assertArrayEquals(new double[]{4.0}, M.getConstraint("sum").level(), TOL);
  }

  @Test
  public void namesAreCheckedAndLookupsMiss()
  {
    Model M = build();
    Variable x = M.getVariable("x");
    // unknown names and indices find nothing; unnamed items are not registered
    assertNull(M.getVariable("z"));
    assertNull(M.getConstraint("z"));
    assertNull(M.getVariable(2));
    assertNull(M.getConstraint(-1));
    assertFalse(M.hasVariable("sum") || M.hasConstraint("x"));
    // Counts include unnamed variables, so this one takes the total to 3.
    M.variable(3, Domain.unbounded());
    assertFalse(M.hasVariable(""));
    assertEquals(3, M.numVariables());

    // a name in use is rejected for every kind of variable and constraint, nothing is added
    assertThrows(NameError.class, () -> M.variable("x", 1));
    assertThrows(NameError.class, () -> M.variable("y", Domain.inRange(0.0, 1.0)));
    assertThrows(NameError.class, () -> M.variable("x", 3, Domain.inQCone()));
    M.variable("P", Domain.inPSDCone(2));
    assertThrows(NameError.class, () -> M.variable("P", Domain.inPSDCone(2)));
    assertThrows(NameError.class, () -> M.constraint("sum", x.index(0), Domain.lessThan(9.0)));
    assertThrows(NameError.class, () -> M.constraint("diff", x, Domain.inRange(0.0, 9.0)));
    assertThrows(NameError.class, () -> M.constraint("sum", Expr.vstack(Expr.constTerm(5.0), x), Domain.inQCone()));
    M.constraint("S", M.getVariable("P"), Domain.inPSDCone(2));
    assertThrows(NameError.class, () -> M.constraint("S", M.getVariable("P"), Domain.inPSDCone(2)));
    // These counts show that each rejected call added nothing: the only additions are the unnamed
    // variable, P and the constraint S.
    assertEquals(4, M.numVariables());
    assertEquals(3, M.numConstraints());

    // variables and constraints have separate name spaces
    M.constraint("x", x.index(1), Domain.lessThan(9.0));
    assertSame(x, M.getVariable("x"));
    assertEquals(4, M.numConstraints());
  }

  @Test
  public void toStringOfVariablesConstraintsAndSets()
  {
    Model M = build();
    Variable q = M.variable("q", 3, Domain.inQCone());
    String x = M.getVariable("x").toString();
    assertTrue(x.contains("x[0] >= 0.0") && x.contains("x[1] >= 0.0"), x);
    assertTrue(M.getVariable("y").toString().contains("y[0] in [0.0, 2.0]"));
    assertEquals("ConicVariable( 'q',(3) )", q.toString());
    String d = M.getConstraint("diff").toString();
    assertTrue(d.contains("diff[0] :") && d.contains("+ 1.0 x[0]") && d.contains("- 1.0 x[1]") && d.contains("<= 1.0"), d);
    String s = M.getConstraint("sum").toString();
    assertTrue(s.contains("+ 1.0 y[0]") && s.contains("= 4.0"), s);
    // The cone constraint stacks the constant 5 over q1 and q2, so its row 0 prints as the
    // constant and row 2 as the term in q2.
    String c = M.constraint("cone", Expr.vstack(Expr.constTerm(5.0), q.index(1), q.index(2)), Domain.inQCone()).toString();
    assertTrue(c.contains("QuadCone") && c.contains("cone[0] : + 5.0") && c.contains("cone[2] : + 1.0 q[2]"), c);
    assertEquals("Set(shape=(2,3))", Set.make(2, 3).toString());
    assertEquals("Set(shape=(4))", Set.make(4).toString());
  }

  @Test
  public void cloneIsIndependent() throws Exception
  {
    Model M = build();
    M.solve();
    Model C = M.clone();
    assertEquals("book(clone)", C.getName());
    assertEquals(2, C.numVariables());
    assertEquals(2, C.numConstraints());
    // The copy gets its own task and its own variable and constraint objects, each pointing back
    // to the copy as its model.
    assertNotSame(M.getTask(), C.getTask());
    Variable cx = C.getVariable("x");
    assertNotSame(M.getVariable("x"), cx);
    assertSame(C, cx.getModel());
    assertSame(C, C.getConstraint("diff").get_model());
    // the copy carries the solution and solves to the same optimum
    assertArrayEquals(new double[]{2.5, 1.5}, cx.level(), TOL);
    C.solve();
    assertEquals(10.5, C.primalObjValue(), TOL);

    // adding to the copy leaves the original as it was
    C.constraint("cap", cx.index(0), Domain.lessThan(1.0));
    C.solve();
    assertEquals(9.0, C.primalObjValue(), TOL);
    assertFalse(M.hasConstraint("cap"));
    assertEquals(2, M.numConstraints());
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    M.solve();
    assertEquals(10.5, M.primalObjValue(), TOL);

    // and adding to the original leaves the copy as it was
    M.variable("w", 2);
    assertEquals(2, C.numVariables());
    assertFalse(C.hasVariable("w"));
    assertEquals(SolutionStatus.Optimal, C.getPrimalSolutionStatus());

    // releasing the original does not release the copy
    M.dispose();
    C.solve();
    assertEquals(9.0, C.primalObjValue(), TOL);
    assertArrayEquals(new double[]{1.0, 3.0}, cx.level(), TOL);

    // the copy's arrays hold just what it had, and grow past 100 entries
    for (int i = 0; i < 99; ++i) C.constraint(C.variable(1), Domain.lessThan(5.0));
    assertEquals(101, C.numVariables());
    assertEquals(102, C.numConstraints());
  }

  @Test
  public void disposeReleasesTheModel() throws Exception
  {
    Model M = build();
    Variable x = M.getVariable("x");
    M.solve();
    M.dispose();
    // After dispose the counts read 0 and the status Undefined, while a variable fetched earlier
    // can no longer read a level and solving again throws.
    assertEquals(0, M.numVariables());
    assertEquals(0, M.numConstraints());
    assertEquals(SolutionStatus.Undefined, M.getPrimalSolutionStatus());
    assertThrows(SolutionError.class, () -> x.level());
    assertThrows(OptimizeError.class, () -> M.solve());
  }
}
