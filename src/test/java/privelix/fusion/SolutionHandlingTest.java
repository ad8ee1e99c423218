/*
 * Checks how a solved model chooses which solution to report and when reading it is allowed. Each
 * test builds a small problem, mostly the LP from lp(), solves it, and then reads problem and
 * solution statuses, levels, duals and objective values. SolutionError is expected whenever the
 * selected solution is missing or its status is not covered by acceptedSolutionStatus. Infeasible
 * and unbounded problems show that a certificate can be read only once certificates are accepted,
 * and only on the side the certificate belongs to. The last test writes the task to a file and
 * reads back the interior start values left by setLevel and by earlier solves.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SolutionHandlingTest
{
  private static final double TOL = 1e-6;

  /** max x0 + 2x1  s.t. x0 + x1 <= 4, x >= 0; optimum 8 at (0,4), dual 2. */
  private static Model lp()
  {
    Model M = new Model("sol");
    Variable x = M.variable("x", 2, Domain.greaterThan(0.0));
    M.constraint("c", Expr.sum(x), Domain.lessThan(4.0));
    M.objective(ObjectiveSense.Maximize, Expr.dot(new double[]{1, 2}, x));
    // Returned unsolved, so each test decides when solve runs; tests fetch x again by its name "x"
    // through getVariable.
    return M;
  }

  @Test
  public void solutionChosenAndRead() throws Exception
  {
    Model M = lp();
    Variable x = M.getVariable("x");
    M.solve();
    // only the interior solution exists, so the default choice is it
    assertEquals(ProblemStatus.PrimalAndDualFeasible, M.getProblemStatus(SolutionType.Default));
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    assertEquals(SolutionStatus.Optimal, M.getDualSolutionStatus(SolutionType.Interior));
    assertArrayEquals(new double[]{0.0, 4.0}, x.level(), TOL);
    assertArrayEquals(new double[]{2.0}, M.getConstraint("c").dual(), TOL);
    assertEquals(8.0, M.primalObjValue(), TOL);
    assertEquals(8.0, M.dualObjValue(), TOL);

    // Only an interior solution was produced, so selecting Basic gives a status of Undefined and
    // makes level reads throw until Interior is selected again.
    M.selectedSolution(SolutionType.Basic);
    assertEquals(SolutionStatus.Undefined, M.getPrimalSolutionStatus());
    assertThrows(SolutionError.class, () -> x.level());
    M.selectedSolution(SolutionType.Interior);
    assertArrayEquals(new double[]{0.0, 4.0}, x.level(), TOL);
  }

  @Test
  public void missingOrUnacceptableSolution() throws Exception
  {
    Model M = lp();
    Variable x = M.getVariable("x");
    // before any solve
    assertThrows(SolutionError.class, () -> x.level());
    assertThrows(SolutionError.class, () -> M.primalObjValue());
    // Without a solve the problem status is Unknown, while each solution status is Undefined.
    assertEquals(ProblemStatus.Unknown, M.getProblemStatus(SolutionType.Default));
    assertEquals(SolutionStatus.Undefined, M.getPrimalSolutionStatus());
    assertEquals(SolutionStatus.Undefined, M.getDualSolutionStatus(SolutionType.Default));

    M.solve();
    // Accepting only certificates rejects the Optimal solution; the error message names both the
    // found status and the accepted one.
    M.acceptedSolutionStatus(AccSolutionStatus.Certificate);
    assertEquals(AccSolutionStatus.Certificate, M.getAcceptedSolutionStatus());
    SolutionError e = assertThrows(SolutionError.class, () -> x.level());
    assertTrue(e.getMessage().contains("Optimal") && e.getMessage().contains("Certificate"), e.getMessage());
    // statuses are reported whatever is accepted
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus(SolutionType.Interior));
    // Feasible covers an Optimal solution, so the same read now succeeds.
    M.acceptedSolutionStatus(AccSolutionStatus.Feasible);
    assertArrayEquals(new double[]{0.0, 4.0}, x.level(), TOL);
  }

  @Test
  public void primalInfeasibleGivesDualCertificate() throws Exception
  {
    Model M = new Model("inf");
    Variable x = M.variable("x", 2, Domain.greaterThan(0.0));
    // x >= 0 makes sum(x) at least 0, so sum(x) <= -1 has no solution and the solver reports a
    // dual ray instead.
    Constraint c = M.constraint("c", Expr.sum(x), Domain.lessThan(-1.0));
    M.objective(ObjectiveSense.Minimize, Expr.sum(x));
    M.solve();
    assertEquals(ProblemStatus.PrimalInfeasible, M.getProblemStatus(SolutionType.Default));
    assertEquals(SolutionStatus.Certificate, M.getDualSolutionStatus());
    assertEquals(SolutionStatus.Certificate, M.getDualSolutionStatus(SolutionType.Interior));
    assertEquals(SolutionStatus.Unknown, M.getPrimalSolutionStatus(SolutionType.Interior));
    // Under the default acceptance the certificate cannot be read either.
    assertThrows(SolutionError.class, () -> c.dual());
    assertThrows(SolutionError.class, () -> x.level());

    M.acceptedSolutionStatus(AccSolutionStatus.Certificate);
    // With A = [1, 1] and b = -1, each x dual is -y; for instance y = -1 would give both x duals 1
    // and b'y = 1.
    double y = c.dual()[0];
    double [] s = x.dual();
    // Farkas ray: y <= 0 on the <= row, x duals -A'y >= 0, and b'y = -y > 0
    assertTrue(y < -TOL);
    assertEquals(-y, s[0], TOL);
    assertEquals(-y, s[1], TOL);
    // Accepting certificates does not open the primal side, whose status here is Unknown.
    assertThrows(SolutionError.class, () -> x.level());
    M.acceptedSolutionStatus(AccSolutionStatus.Anything);
    // Anything accepts any status, so the level comes back; only its length of 2 is checked, not
    // its values.
    assertEquals(2, x.level().length);
  }

  @Test
  public void unboundedGivesPrimalCertificate() throws Exception
  {
    Model M = new Model("unb");
    Variable z = M.variable("z", 2, Domain.greaterThan(0.0));
    // Only z0 - z1 is bounded, so raising z1 (or both equally) grows z0 + z1 without limit and the
    // dual side has no solution.
    M.constraint("c", Expr.sub(z.index(0), z.index(1)), Domain.lessThan(1.0));
    M.objective(ObjectiveSense.Maximize, Expr.sum(z));
    M.solve();
    assertEquals(ProblemStatus.DualInfeasible, M.getProblemStatus(SolutionType.Interior));
    assertEquals(SolutionStatus.Certificate, M.getPrimalSolutionStatus());
    assertEquals(SolutionStatus.Certificate, M.getPrimalSolutionStatus(SolutionType.Default));
    assertEquals(SolutionStatus.Unknown, M.getDualSolutionStatus(SolutionType.Interior));
    assertThrows(SolutionError.class, () -> z.level());

    M.acceptedSolutionStatus(AccSolutionStatus.Certificate);
    double [] r = z.level();
    // a ray: z >= 0, z0 - z1 <= 0, improving the objective
    assertTrue(r[0] >= -TOL && r[1] >= -TOL && r[0] - r[1] <= TOL && r[0] + r[1] > TOL);
    // The dual status is Unknown, so duals stay unreadable even with certificates accepted.
    assertThrows(SolutionError.class, () -> z.dual());
  }

  @Test
  public void integerSolutionIsTheDefault() throws Exception
  {
    Model M = new Model("int");
    // Bounds [0, 3.5] with integrality hold w1 to at most 3; sum <= 4.5 then leaves w0 <= 1.5, so
    // w0 = 1 and the objective is 1 + 2*3 = 7.
    Variable w = M.variable("w", 2, Domain.integral(Domain.inRange(0.0, 3.5)));
    M.constraint("c", Expr.sum(w), Domain.lessThan(4.5));
    M.objective(ObjectiveSense.Maximize, Expr.dot(new double[]{1, 2}, w));
    M.solve();
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    // The integer solution carries no duals and no interior solution is made, so both report
    // Undefined, and both dual() and an Interior selection throw.
    assertEquals(SolutionStatus.Undefined, M.getDualSolutionStatus());
    assertEquals(SolutionStatus.Undefined, M.getPrimalSolutionStatus(SolutionType.Interior));
    assertArrayEquals(new double[]{1.0, 3.0}, w.level(), TOL);
    assertEquals(7.0, M.primalObjValue(), TOL);
    assertThrows(SolutionError.class, () -> w.dual());
    M.selectedSolution(SolutionType.Interior);
    assertThrows(SolutionError.class, () -> w.level());
  }

  @Test
  public void statusesUnknownAfterChange() throws Exception
  {
    Model M = lp();
    Variable x = M.getVariable("x");
    M.solve();
    // Adding a constraint marks every stored status Unknown, for every solution type, until the
    // next solve; with x1 <= 3 the optimum moves to (1, 3), worth 1 + 2*3 = 7.
    M.constraint("cap", x.index(1), Domain.lessThan(3.0));
    assertEquals(SolutionStatus.Unknown, M.getPrimalSolutionStatus());
    assertEquals(SolutionStatus.Unknown, M.getDualSolutionStatus());
    assertEquals(SolutionStatus.Unknown, M.getPrimalSolutionStatus(SolutionType.Interior));
    assertEquals(SolutionStatus.Unknown, M.getDualSolutionStatus(SolutionType.Default));
    M.solve();
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus(SolutionType.Interior));
    assertEquals(7.0, M.primalObjValue(), TOL);
  }

  @Test
  public void startingValuesReachTheEngine(@TempDir Path dir) throws Exception
  {
    Model M = lp();
    Variable x = M.getVariable("x");
    // A start value set through a one-element view; the file written after flushSolutions holds
    // it.
    x.index(0).setLevel(new double[]{1.5});
    String f = dir.resolve("a.txt").toString();
    M.flushSolutions();
    M.writeTask(f);
    assertEquals(1.5, start(f, "x[0]"), 0.0);
    // x[1] was never given a level, so its start is 0.
    assertEquals(0.0, start(f, "x[1]"), 0.0);
    M.solve();
    assertEquals(8.0, M.primalObjValue(), TOL);

    // a start for a variable added after the solve; entries never set take the last solution
    Variable y = M.variable("y", 3, Domain.inRange(0.0, 1.0));
    y.index(2).setLevel(new double[]{0.75});
    M.solve();
    assertEquals(8.0, M.primalObjValue(), TOL);
    M.flushSolutions();
    M.writeTask(f);
    // After the solves x[0] keeps the level set by hand, x[1] and y[0] take the solved values
    // (x[1] = 4), and y[2] keeps its 0.75.
    assertEquals(1.5, start(f, "x[0]"), 0.0);
    assertEquals(4.0, start(f, "x[1]"), TOL);
    assertEquals(y.level()[0], start(f, "y[0]"), TOL);
    assertEquals(0.75, start(f, "y[2]"), 0.0);
  }

  /** The interior starting value of a column in a file written by writeTask. */
  private static double start(String file, String col) throws Exception
  {
    String t = Files.readString(Path.of(file));
    // Only the text from the START itr header on is searched, so a start line for the same name in
    // an earlier section is not read.
    t = t.substring(t.indexOf("START itr"));
    // indexOf points at the newline; the value begins after the newline, two spaces, the name and
    // one space, col.length() + 4 characters on, e.g. 8 for "x[0]".
    int p = t.indexOf("\n  " + col + " ") + col.length() + 4;
    // The value runs to the end of that line.
    return Double.parseDouble(t.substring(p, t.indexOf('\n', p)).trim());
  }
}
