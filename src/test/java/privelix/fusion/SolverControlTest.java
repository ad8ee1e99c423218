/*
 * Exercises the solver controls of Model on one mixed problem with a linear, a quadratic-cone and
 * a semidefinite part, built by model(). The first test sets static license options and attaches a
 * log writer and a callback. It then changes parameters between solves and compares iteration
 * counts and objective values from solve to solve, before writing the task to a text file and
 * solving again with extra rows. Another test stops a solve from a second thread through
 * breakSolver, with latches holding the callback until the break is issued. The last test checks
 * that parameter and information names are looked up by name and by value type.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Solver control (parameters, information items, log, callback, break, writeTask). */
public class SolverControlTest
{
  private static final double TOL = 1e-6;

  /**
    maximise x0 + x1 + y0 + X[1,0] + 2 s.t. x0 + 2 x1 <= 4, x >= 0, (1, y) in Q, trace X = 1,
    X psd: optimum 4 + 1 + 0.5 + 2 = 7.5.
    */
  private static Model model(Variable[] x)
  {
    Model M = new Model("ctl");
    // x is handed back through the one-element array, since the method returns only the model.
    x[0] = M.variable("x", 2, Domain.greaterThan(0.0));
    Variable y = M.variable("y", 2, Domain.unbounded());
    Variable X = M.variable("X", Domain.inPSDCone(2));
    M.constraint("lim", Expr.dot(new double[] {1, 2}, x[0]), Domain.lessThan(4.0));
    M.constraint("qc", Expr.vstack(1.0, y), Domain.inQCone());
    M.constraint("tr", Expr.add(X.index(0, 0), X.index(1, 1)), Domain.equalsTo(1.0));
    M.objective("obj", ObjectiveSense.Maximize,
                Expr.add(Expr.add(new Expression[] {Expr.sum(x[0]), y.index(0).asExpr(), X.index(1, 0).asExpr()}), 2.0));
    return M;
  }

  @Test
  public void parametersInfoLogCallbackAndWrite(@TempDir Path dir) throws Exception
  {
    // Static license settings: a license file path inside the temporary directory, a license code,
    // and no waiting for a license.
    Model.putlicensepath(dir.resolve("none.lic").toString());
    Model.putlicensecode(new int[] {1, 2, 3});
    Model.putlicensewait(false);
    Variable[] x = new Variable[1];
    Model M = model(x);
    StringWriter log = new StringWriter();
    // A one-element array lets the lambdas change the count.
    int[] calls = {0};
    M.setLogHandler(log);
    M.setCallbackHandler((caller, dinf, iinf, liinf) -> { calls[0]++; return false; });

    // An iteration limit that is too small ends the solve early with unknown statuses.
    M.setSolverParam("MAX_NUM_ITERATIONS", 3);
    M.solve();
    // The solve stops at exactly 3 iterations, with Unknown statuses and no objective value to
    // read.
    assertEquals(3, M.getSolverIntInfo("ITERATIONS"));
    assertEquals(SolutionStatus.Unknown, M.getPrimalSolutionStatus());
    assertEquals(ProblemStatus.Unknown, M.getProblemStatus(SolutionType.Interior));
    assertThrows(SolutionError.class, () -> M.primalObjValue());

    M.setSolverParam("MAX_NUM_ITERATIONS", 400);
    // Reset so the count covers only this solve, for the comparison with iters below.
    calls[0] = 0;
    M.solve();
    int iters = M.getSolverIntInfo("ITERATIONS");
    assertEquals(7.5, M.primalObjValue(), TOL);
    assertEquals(4.0, x[0].level()[0], TOL);
    // The model's objective values and the engine's info items agree to within 1e-12.
    assertEquals(M.primalObjValue(), M.getSolverDoubleInfo("PRIMAL_OBJ"), 1e-12);
    assertEquals(M.dualObjValue(), M.getSolverDoubleInfo("DUAL_OBJ"), 1e-12);
    assertTrue(M.getSolverDoubleInfo("OPTIMIZER_TIME") > 0.0);
    // The model has no integer variables, and the node count read through the long-integer getter
    // is 0.
    assertEquals(0L, M.getSolverLIntInfo("MIO_NODES"));
    // getTask exposes the engine task, whose info item matches the model's getter.
    assertEquals(iters, M.getTask().getintinf("ITERATIONS"));
    // At least one callback per iteration, and more log lines than iterations.
    assertTrue(calls[0] >= iters, "callback called each iteration");
    assertTrue(log.toString().lines().count() > iters, "log lines: " + log);

    // A loose tolerance ends the solve sooner, still near the optimum.
    M.setSolverParam("INTPNT_TOL", 1e-3);
    M.solve();
    assertTrue(M.getSolverIntInfo("ITERATIONS") < iters);
    // The 7.5e-3 allowance is the 1e-3 tolerance times the optimum 7.5.
    assertEquals(7.5, M.primalObjValue(), 7.5e-3);
    // Restored so the next solve is compared with iters under the same tolerance.
    M.setSolverParam("INTPNT_TOL", 1e-8);

    // A callback returning true stops the solve.
    M.setCallbackHandler((caller, dinf, iinf, liinf) -> ++calls[0] >= 3);
    calls[0] = 0;
    M.solve();
    assertEquals(3, calls[0]);
    assertTrue(M.getSolverIntInfo("ITERATIONS") < iters);
    assertEquals(SolutionStatus.Unknown, M.getPrimalSolutionStatus());
    // null detaches the callback, so later solves run without it.
    M.setCallbackHandler(null);

    // writeTask: the whole problem with the names flushNames gives; the model still solves after.
    Path file = dir.resolve("ctl.txt");
    M.writeTask(file.toString());
    List<String> lines = Files.readAllLines(file);
    assertTrue(lines.contains("OBJECTIVE maximize obj"), String.join("\n", lines));
    assertTrue(lines.contains("  constant 2.0"));
    assertTrue(lines.contains("  0 x[0] lo 0.0 +inf continuous"));
    assertTrue(lines.contains("  3 y[1] fr -inf +inf continuous"));
    assertTrue(lines.stream().anyMatch(l -> l.matches(" *\\d+ lim\\[0\\] up -inf 4\\.0 : \\+ 1\\.0 x\\[0\\] \\+ 2\\.0 x\\[1\\]")));
    assertTrue(lines.stream().anyMatch(l -> l.matches(" *\\d+ qc\\[0\\] quad : qc\\[0\\]\\.coneslack qc\\[1\\]\\.coneslack qc\\[2\\]\\.coneslack")));
    assertTrue(lines.stream().anyMatch(l -> l.matches(" *\\d+ tr\\[0\\] fx 1\\.0 1\\.0 : \\+ <.*, X>")));
    assertTrue(lines.contains("  0 X 2"));
    // Exactly one line per column lies between the two headers: the ROWS header sits numvar + 1
    // lines after the COLUMNS header.
    assertEquals(M.getTask().getnumvar() + 1, lines.indexOf("ROWS " + M.getTask().getnumcon() + "   # index name bound lower upper : terms")
                                              - lines.indexOf("COLUMNS " + M.getTask().getnumvar() + "   # index name bound lower upper type"));
    // z in [1, 2] and x0 + z <= 3.5 give x0 <= 2.5 at z = 1; x0 + 2 x1 <= 4 then leaves x1 = 0.75,
    // so 2.5 + 0.75 + 1 + 0.5 + 2 = 6.75, and the model still changes and solves after writeTask.
    Variable z = M.variable("z", 1, Domain.inRange(1.0, 2.0));
    M.constraint("zc", Expr.add(x[0].index(0), z), Domain.lessThan(3.5));
    M.solve();
    assertEquals(6.75, M.primalObjValue(), TOL);
  }

  /** breakSolver from another thread while the solve waits in its first callback. */
  @Test
  public void breakSolverStopsRunningSolve() throws Exception
  {
    Model M = model(new Variable[1]);
    // started tells the main thread that the solve is inside its first callback; broken holds that
    // callback until breakSolver has been called, so the break lands while the solve is running.
    CountDownLatch started = new CountDownLatch(1), broken = new CountDownLatch(1);
    M.setCallbackHandler((caller, dinf, iinf, liinf) ->
    {
      started.countDown();
      try { broken.await(10, TimeUnit.SECONDS); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      return false;
    });
    Throwable[] failed = {null};
    // A throwable from the solving thread is kept in failed and checked after join, because an
    // exception in another thread would not fail the test.
    Thread t = new Thread(() -> { try { M.solve(); } catch (Throwable e) { failed[0] = e; } });
    t.start();
    assertTrue(started.await(10, TimeUnit.SECONDS));
    M.breakSolver();
    broken.countDown();
    // Waits at most 10 seconds; a break during the first callback ends the solve without an
    // exception, after at most one iteration and with status Unknown.
    t.join(10000);
    assertNull(failed[0]);
    assertEquals(SolutionStatus.Unknown, M.getPrimalSolutionStatus());
    assertTrue(M.getSolverIntInfo("ITERATIONS") <= 1);
  }

  @Test
  public void unknownNamesAndWrongTypes()
  {
    Model M = model(new Variable[1]);
    // Unknown names fail with IllegalArgumentException whatever the value type.
    assertThrows(IllegalArgumentException.class, () -> M.setSolverParam("NO_SUCH_PARAM", 1));
    assertThrows(IllegalArgumentException.class, () -> M.setSolverParam("NO_SUCH_PARAM", 1.0));
    assertThrows(IllegalArgumentException.class, () -> M.setSolverParam("NO_SUCH_PARAM", "BEST"));
    // Each typed setter reaches only the engine's setter of that type.
    assertThrows(IllegalArgumentException.class, () -> M.setSolverParam("INTPNT_TOL", 1));
    assertThrows(IllegalArgumentException.class, () -> M.setSolverParam("MAX_NUM_ITERATIONS", 5.0));
    assertThrows(IllegalArgumentException.class, () -> M.setSolverParam("MAX_NUM_ITERATIONS", "5"));
    assertThrows(IllegalArgumentException.class, () -> M.getSolverIntInfo("NO_SUCH_ITEM"));
    // Info items are read only through the getter of their own type: ITERATIONS through the int
    // getter, MIO_NODES through the long one.
    assertThrows(IllegalArgumentException.class, () -> M.getSolverLIntInfo("ITERATIONS"));
    assertThrows(IllegalArgumentException.class, () -> M.getSolverDoubleInfo("MIO_NODES"));
  }
}
