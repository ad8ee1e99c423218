// Replaces the optimizer engine: a small stand-in written for this library, not the real engine.
// It holds the problem that BaseModel hands on and solves it with ConicSolver (an interior-point
// method), with branch and bound on top for integer columns; TaskSolve.java converts the problem.
package privelix;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeMap;

/**
  Optimization task: columns, rows, cones, semidefinite variables, objective, parameters and
  the solutions of the last optimize(). Indices are 0-based.
  */
public class Task
{
  public enum boundkey { fr, lo, up, fx, ra }
  public enum conetype { quad, rquad }
  public enum soltype  { itr, bas, itg }
  public enum solsta   { unknown, optimal, prim_feas, dual_feas, prim_and_dual_feas,
                         prim_infeas_cer, dual_infeas_cer, integer_optimal }
  public enum prosta   { unknown, prim_and_dual_feas, prim_feas, dual_feas,
                         prim_infeas, dual_infeas, prim_and_dual_infeas, ill_posed }

  /** Information item names, in the order DataCallback receives them. */
  public static final String[] DINF  = { "OPTIMIZER_TIME", "PRIMAL_OBJ", "DUAL_OBJ", "REL_GAP" };
  public static final String[] IINF  = { "ITERATIONS", "NUM_INT_VARS" };
  public static final String[] LIINF = { "MIO_NODES" };

  private static int[]   licenseCode;
  private static String  licensePath;
  private static boolean licenseWait;

  /** A cone over columns. */
  static final class Cone
  {
    final conetype type; final int[] sub; String name;
    Cone(conetype type, int[] sub, String name) { this.type = type; this.sub = sub; this.name = name; }
  }

  /** A symmetric matrix from lower-triangle triplets; never changed once made. */
  static final class SymMat
  {
    final int dim; final int[] subi, subj; final double[] val;
    SymMat(int dim, int[] subi, int[] subj, double[] val) { this.dim = dim; this.subi = subi; this.subj = subj; this.val = val; }
  }

  /** The term {@code <sum_k w_k M_k, Xbar_j>} of row i (i = -1: objective); never changed once made. */
  static final class BarTerm
  {
    final int i, j; final long[] mat; final double[] w;
    BarTerm(int i, int j, long[] mat, double[] w) { this.i = i; this.j = j; this.mat = mat; this.w = w; }
  }

  /** One solution as the callers read it. */
  static final class Sol
  {
    solsta sta = solsta.unknown;
    prosta pro = prosta.unknown;
    double[] xx, xc, slc, suc, slx, sux, snx, y;
    double[][] barx, bars;
    double pobj, dobj;

    Sol(int n, int m, int[] dims)
    {
      xx = new double[n]; slx = new double[n]; sux = new double[n]; snx = new double[n];
      xc = new double[m]; slc = new double[m]; suc = new double[m]; y = new double[m];
      barx = new double[dims.length][]; bars = new double[dims.length][];
      for (int j = 0; j < dims.length; ++j)
      {
        barx[j] = new double[dims[j] * (dims[j] + 1) / 2];
        bars[j] = new double[barx[j].length];
      }
    }

    Sol(Sol o)
    {
      sta = o.sta; pro = o.pro; pobj = o.pobj; dobj = o.dobj;
      xx = o.xx.clone(); xc = o.xc.clone(); slc = o.slc.clone(); suc = o.suc.clone();
      slx = o.slx.clone(); sux = o.sux.clone(); snx = o.snx.clone(); y = o.y.clone();
      barx = deep(o.barx); bars = deep(o.bars);
    }
  }

  private boolean disposed;

  // Columns (capacity may exceed numvar).
  int numvar;
  boundkey[] bkx = {};
  double[] blx = {}, bux = {}, cx = {};
  boolean[] intx = {};
  String[] varname = {};
  // Rows; each row's columns are sorted, no duplicates, no zeros.
  int numcon;
  boundkey[] bkc = {};
  double[] blc = {}, buc = {};
  String[] conname = {};
  int[][] asub = {};
  double[][] aval = {};
  // Cones, semidefinite variables, matrices and their terms (key of a row term: i << 32 | j).
  ArrayList<Cone> cones = new ArrayList<>();
  ArrayList<Integer> bardim = new ArrayList<>();
  ArrayList<String> barname = new ArrayList<>();
  ArrayList<SymMat> mats = new ArrayList<>();
  TreeMap<Long, BarTerm> barA = new TreeMap<>();
  TreeMap<Integer, BarTerm> barC = new TreeMap<>();
  // Objective and names.
  boolean maximize;
  double cfix;
  private String taskname, objname;
  /**
   * In this stub the starting values are only stored and printed by writedata; optimize never
   * reads them. The real engine can use an integer start as an initial solution for branch and
   * bound.
   */
  private EnumMap<soltype, double[]> start = new EnumMap<>(soltype.class);

  // Parameters.
  private int maxIterations = 400, maxNodes = 100000, logLevel = 1;
  private double tolerance = 1e-8, intTol = 1e-6, maxTime = -1;
  private String nodeSelection = "BEST";

  // Information items, handlers, solutions.
  private final double[] dinf = new double[DINF.length];
  private final int[] iinf = new int[IINF.length];
  private final long[] liinf = new long[LIINF.length];
  private Writer log;
  private DataCallback callback;
  private volatile boolean breakRequested;
  private long t0;
  private Sol solItr, solItg;

  /** Empty task. */
  public Task() {}

  /** Deep, independent copy of other (data, parameters, solutions; not the log and callback handlers). */
  public Task(Task o)
  {
    o.check();
    numvar = o.numvar; numcon = o.numcon;
    bkx = Arrays.copyOf(o.bkx, numvar); blx = Arrays.copyOf(o.blx, numvar); bux = Arrays.copyOf(o.bux, numvar);
    cx = Arrays.copyOf(o.cx, numvar); intx = Arrays.copyOf(o.intx, numvar); varname = Arrays.copyOf(o.varname, numvar);
    bkc = Arrays.copyOf(o.bkc, numcon); blc = Arrays.copyOf(o.blc, numcon); buc = Arrays.copyOf(o.buc, numcon);
    conname = Arrays.copyOf(o.conname, numcon);
    asub = new int[numcon][]; aval = new double[numcon][];
    for (int i = 0; i < numcon; ++i) { asub[i] = o.asub[i].clone(); aval[i] = o.aval[i].clone(); }
    for (Cone k : o.cones) cones.add(new Cone(k.type, k.sub, k.name));
    bardim.addAll(o.bardim); barname.addAll(o.barname); mats.addAll(o.mats);
    barA.putAll(o.barA); barC.putAll(o.barC);
    maximize = o.maximize; cfix = o.cfix; taskname = o.taskname; objname = o.objname;
    for (Map.Entry<soltype, double[]> e : o.start.entrySet()) start.put(e.getKey(), e.getValue().clone());
    maxIterations = o.maxIterations; maxNodes = o.maxNodes; logLevel = o.logLevel;
    tolerance = o.tolerance; intTol = o.intTol; maxTime = o.maxTime; nodeSelection = o.nodeSelection;
    System.arraycopy(o.dinf, 0, dinf, 0, dinf.length);
    System.arraycopy(o.iinf, 0, iinf, 0, iinf.length);
    System.arraycopy(o.liinf, 0, liinf, 0, liinf.length);
    solItr = o.solItr == null ? null : new Sol(o.solItr);
    solItg = o.solItg == null ? null : new Sol(o.solItg);
  }

  /** Releases the data; any later call is an error. */
  public void dispose()
  {
    check();
    disposed = true;
    bkx = null; blx = bux = cx = null; intx = null; varname = null;
    bkc = null; blc = buc = null; conname = null; asub = null; aval = null;
    cones = null; bardim = null; barname = null; mats = null; barA = null; barC = null; start = null;
    solItr = solItg = null; log = null; callback = null;
  }

  // ---------------------------------------------------------------- sizes

  /** Appends num columns, fixed at 0 until their bounds are set, cost 0, continuous. */
  public void appendvars(int num)
  {
    check(); nonNegative(num);
    int n = numvar + num;
    if (n > bkx.length)
    {
      int cap = Math.max(n, 2 * bkx.length);
      bkx = Arrays.copyOf(bkx, cap); blx = Arrays.copyOf(blx, cap); bux = Arrays.copyOf(bux, cap);
      cx = Arrays.copyOf(cx, cap); intx = Arrays.copyOf(intx, cap); varname = Arrays.copyOf(varname, cap);
    }
    for (int j = numvar; j < n; ++j)
    {
      bkx[j] = boundkey.fx; blx[j] = 0.0; bux[j] = 0.0; cx[j] = 0.0; intx[j] = false; varname[j] = null;
    }
    numvar = n;
  }

  /** Appends num empty rows with bound fr. */
  public void appendcons(int num)
  {
    check(); nonNegative(num);
    int n = numcon + num;
    if (n > bkc.length)
    {
      int cap = Math.max(n, 2 * bkc.length);
      bkc = Arrays.copyOf(bkc, cap); blc = Arrays.copyOf(blc, cap); buc = Arrays.copyOf(buc, cap);
      conname = Arrays.copyOf(conname, cap); asub = Arrays.copyOf(asub, cap); aval = Arrays.copyOf(aval, cap);
    }
    for (int i = numcon; i < n; ++i)
    {
      bkc[i] = boundkey.fr; blc[i] = Double.NEGATIVE_INFINITY; buc[i] = Double.POSITIVE_INFINITY;
      conname[i] = null; asub[i] = new int[0]; aval[i] = new double[0];
    }
    numcon = n;
  }

  public int getnumvar()    { check(); return numvar; }
  public int getnumcon()    { check(); return numcon; }
  public int getnumcone()   { check(); return cones.size(); }
  public int getnumbarvar() { check(); return bardim.size(); }

  /** Keeps the first num columns and drops the row coefficients of the others. */
  public void removevarsfrom(int num)
  {
    check(); range(num, num, numvar, "column");
    for (int i = 0; i < numcon; ++i)
    {
      int k = 0;
      while (k < asub[i].length && asub[i][k] < num) ++k;
      asub[i] = Arrays.copyOf(asub[i], k); aval[i] = Arrays.copyOf(aval[i], k);
    }
    for (Map.Entry<soltype, double[]> e : start.entrySet())
      if (e.getValue().length > num) e.setValue(Arrays.copyOf(e.getValue(), num));
    numvar = num;
  }

  /** Keeps the first num rows (and their semidefinite terms). */
  public void removeconsfrom(int num)
  {
    check(); range(num, num, numcon, "row");
    for (int i = num; i < numcon; ++i) { asub[i] = null; aval[i] = null; }
    barA.keySet().removeIf(key -> (key >>> 32) >= num);
    numcon = num;
  }

  /** Keeps the first num cones. */
  public void removeconesfrom(int num)
  {
    check(); range(num, num, cones.size(), "cone");
    cones.subList(num, cones.size()).clear();
  }

  /** Keeps the first num semidefinite variables and drops the terms of the others. */
  public void removebarvarsfrom(int num)
  {
    check(); range(num, num, bardim.size(), "semidefinite variable");
    bardim.subList(num, bardim.size()).clear();
    barname.subList(num, barname.size()).clear();
    barA.values().removeIf(bt -> bt.j >= num);
    barC.keySet().removeIf(j -> j >= num);
  }

  // ---------------------------------------------------------------- bounds and types

  /** Sets the bounds of columns first..last-1; bl, bu have length last-first (unused ones may be null). */
  public void putvarboundslice(int first, int last, boundkey bk, double[] bl, double[] bu)
  {
    check(); range(first, last, numvar, "column");
    for (int k = 0; k < last - first; ++k) setBound(bkx, blx, bux, first + k, bk, bl, bu, k);
  }

  /** Sets the bounds of rows first..last-1. */
  public void putconboundslice(int first, int last, boundkey bk, double[] bl, double[] bu)
  {
    check(); range(first, last, numcon, "row");
    for (int k = 0; k < last - first; ++k) setBound(bkc, blc, buc, first + k, bk, bl, bu, k);
  }

  /** Sets the bounds of the rows sub[k] to bl[k], bu[k]. */
  public void putconboundlist(int[] sub, boundkey bk, double[] bl, double[] bu)
  {
    check();
    for (int k = 0; k < sub.length; ++k)
    {
      range(sub[k], sub[k] + 1, numcon, "row");
      setBound(bkc, blc, buc, sub[k], bk, bl, bu, k);
    }
  }

  /** Marks the columns sub as integer (true) or continuous (false). */
  public void putvartypelist(int[] sub, boolean integer)
  {
    check();
    for (int j : sub) { range(j, j + 1, numvar, "column"); intx[j] = integer; }
  }

  // ---------------------------------------------------------------- coefficients

  /** Replaces rows first..last-1: row first+i gets subj/val[ptrb[i]..ptrb[i+1]); duplicates are summed. */
  public void putarowslice(int first, int last, long[] ptrb, int[] subj, double[] val)
  {
    check(); range(first, last, numcon, "row");
    for (int i = first; i < last; ++i)
    {
      int b = (int) ptrb[i - first], e = (int) ptrb[i - first + 1];
      long[] key = new long[e - b];
      for (int k = b; k < e; ++k)
      {
        range(subj[k], subj[k] + 1, numvar, "column");
        key[k - b] = ((long) subj[k] << 32) | k;
      }
      Arrays.sort(key);
      int[] s = new int[key.length];
      double[] v = new double[key.length];
      int n = 0;
      for (int k = 0; k < key.length; ++k)
      {
        int j = (int) (key[k] >>> 32);
        if (n > 0 && s[n - 1] == j) v[n - 1] += val[(int) key[k]];
        else { s[n] = j; v[n++] = val[(int) key[k]]; }
      }
      int nz = 0;
      for (int k = 0; k < n; ++k)
        if (v[k] != 0.0) { s[nz] = s[k]; v[nz++] = v[k]; }
      asub[i] = Arrays.copyOf(s, nz); aval[i] = Arrays.copyOf(v, nz);
    }
  }

  /** Sets (replaces) the single coefficients (subi[k], subj[k]) to val[k]. */
  public void putaijlist(int[] subi, int[] subj, double[] val)
  {
    check();
    for (int k = 0; k < subi.length; ++k)
    {
      int i = subi[k], j = subj[k];
      range(i, i + 1, numcon, "row"); range(j, j + 1, numvar, "column");
      int p = Arrays.binarySearch(asub[i], j), n = asub[i].length;
      if (p >= 0 && val[k] != 0.0) aval[i][p] = val[k];
      else if (p >= 0)
      {
        System.arraycopy(asub[i], p + 1, asub[i], p, n - p - 1);
        System.arraycopy(aval[i], p + 1, aval[i], p, n - p - 1);
        asub[i] = Arrays.copyOf(asub[i], n - 1); aval[i] = Arrays.copyOf(aval[i], n - 1);
      }
      else if (val[k] != 0.0)
      {
        p = -p - 1;
        int[] s = new int[n + 1];
        double[] v = new double[n + 1];
        System.arraycopy(asub[i], 0, s, 0, p); System.arraycopy(asub[i], p, s, p + 1, n - p);
        System.arraycopy(aval[i], 0, v, 0, p); System.arraycopy(aval[i], p, v, p + 1, n - p);
        s[p] = j; v[p] = val[k];
        asub[i] = s; aval[i] = v;
      }
    }
  }

  /** Appends a cone over the given columns and returns its index. */
  public int appendcone(conetype ct, int[] members)
  {
    check();
    if (members.length < (ct == conetype.quad ? 1 : 2))
      throw new IllegalArgumentException("too few members for a " + ct + " cone: " + members.length);
    for (int j : members) range(j, j + 1, numvar, "column");
    cones.add(new Cone(ct, members.clone(), null));
    return cones.size() - 1;
  }

  /** Appends a semidefinite variable of the given dimension and returns its index. */
  public int appendbarvar(int dim)
  {
    check();
    if (dim < 1) throw new IllegalArgumentException("semidefinite variable dimension must be positive: " + dim);
    bardim.add(dim); barname.add(null);
    return bardim.size() - 1;
  }

  public int getdimbarvar(int j)
  {
    check(); range(j, j + 1, bardim.size(), "semidefinite variable");
    return bardim.get(j);
  }

  /** Stores the symmetric matrix given by lower-triangle triplets (subi >= subj) and returns its index. */
  public long appendsparsesymmat(int dim, int[] subi, int[] subj, double[] val)
  {
    check();
    for (int k = 0; k < subi.length; ++k)
      if (subi[k] < subj[k] || subj[k] < 0 || subi[k] >= dim)
        throw new IllegalArgumentException("not a lower-triangle entry of a " + dim + "x" + dim + " matrix: (" + subi[k] + "," + subj[k] + ")");
    mats.add(new SymMat(dim, subi.clone(), subj.clone(), val.clone()));
    return mats.size() - 1;
  }

  /** Row i gets the term {@code <sum_k weights[k] M_matidx[k], Xbar_j>}, replacing an earlier one. */
  public void putbaraij(int i, int j, long[] matidx, double[] weights)
  {
    check(); range(i, i + 1, numcon, "row");
    long key = ((long) i << 32) | j;
    if (matidx.length == 0) barA.remove(key);
    else barA.put(key, barTerm(i, j, matidx, weights));
  }

  /** The objective gets the term {@code <sum_k weights[k] M_matidx[k], Xbar_j>}, replacing an earlier one. */
  public void putbarcj(int j, long[] matidx, double[] weights)
  {
    check();
    if (matidx.length == 0) barC.remove(j);
    else barC.put(j, barTerm(-1, j, matidx, weights));
  }

  /** Sets the sense, resets the linear objective to the given coefficients and sets the constant. */
  public void putobjective(boolean maximize, int[] subj, double[] cof, double cfix)
  {
    check();
    Arrays.fill(cx, 0, numvar, 0.0);
    for (int k = 0; k < subj.length; ++k) { range(subj[k], subj[k] + 1, numvar, "column"); cx[subj[k]] += cof[k]; }
    this.maximize = maximize;
    this.cfix = cfix;
  }

  /** Drops all semidefinite terms of the objective. */
  public void clearbarc() { check(); barC.clear(); }

  // ---------------------------------------------------------------- names and starting values

  public void puttaskname(String name) { check(); taskname = name; }
  public void putobjname(String name)  { check(); objname = name; }
  public void putvarname(int j, String name)    { check(); range(j, j + 1, numvar, "column"); varname[j] = name; }
  public void putconname(int i, String name)    { check(); range(i, i + 1, numcon, "row"); conname[i] = name; }
  public void putconename(int k, String name)   { check(); range(k, k + 1, cones.size(), "cone"); cones.get(k).name = name; }
  public void putbarvarname(int j, String name) { check(); range(j, j + 1, bardim.size(), "semidefinite variable"); barname.set(j, name); }

  /** Keeps starting values of columns first..last-1 for the given solution (a hint; written by writedata). */
  public void putxxslice(soltype which, int first, int last, double[] xx)
  {
    check(); range(first, last, numvar, "column");
    double[] s = start.get(which);
    if (s == null || s.length < numvar)
    {
      int old = s == null ? 0 : s.length;
      s = s == null ? new double[numvar] : Arrays.copyOf(s, numvar);
      Arrays.fill(s, old, numvar, Double.NaN);
      start.put(which, s);
    }
    System.arraycopy(xx, 0, s, first, last - first);
  }

  // ---------------------------------------------------------------- solve

  /** Solves the problem: the itr solution for continuous problems, the itg solution when columns are integer. */
  public void optimize()
  {
    // In this stub optimize returns nothing. The outcome is reported only through the solution and
    // problem statuses and the information items. The real engine's optimize also returns a
    // termination code.
    check();
    breakRequested = false;
    t0 = System.nanoTime();
    Arrays.fill(dinf, 0.0); Arrays.fill(iinf, 0); Arrays.fill(liinf, 0);
    solItr = solItg = null;
    int nint = 0;
    for (int j = 0; j < numvar; ++j) if (intx[j]) ++nint;
    iinf[1] = nint;
    log(String.format("Optimizer (engine replacement): %d columns, %d rows, %d cones, %d semidefinite variables, %d integer columns, %s%n",
                      numvar, numcon, cones.size(), bardim.size(), nint, maximize ? "maximize" : "minimize"));
    if (nint == 0)
    {
      TaskSolve ts = relax(blx, bux, logLevel >= 1, false);
      solItr = ts.sol;
      log(String.format("Interior-point optimizer finished: %s, solution %s, problem %s, %d iterations%n",
                        statusName(ts.status), solItr.sta, solItr.pro, ts.iterations));
      log(String.format("Primal objective %.12e, dual objective %.12e, time %.3f s%n", solItr.pobj, solItr.dobj, elapsed()));
    }
    else branchAndBound(nint);
    dinf[0] = elapsed();
    if (log != null)
    {
      try { log.flush(); }
      catch (IOException e) { log = null; }
    }
  }

  /** Asks a running optimize() to stop at its next iteration. */
  public void breaksolver() { breakRequested = true; }

  public void setLogHandler(Writer w)             { check(); log = w; }
  public void setCallbackHandler(DataCallback cb) { check(); callback = cb; }

  /** One continuous solve under the given column bounds; iteration lines are logged when verbose. */
  private TaskSolve relax(double[] lx, double[] ux, boolean verbose, boolean mio)
  {
    TaskSolve ts = new TaskSolve(this, lx, ux);
    if (verbose) log(String.format("%4s %20s %20s %10s %8s%n", "ITE", "PRIMAL OBJ", "DUAL OBJ", "MU", "TIME"));
    final int done = iinf[0];
    ts.solve(maxIterations, tolerance, (it, pobj, dobj, mu) ->
    {
      iinf[0] = done + it;
      double p = ts.userObj(pobj), d = ts.userObj(dobj);
      if (!mio) { dinf[1] = p; dinf[2] = d; dinf[3] = relGap(p, d); }
      dinf[0] = elapsed();
      if (verbose) log(String.format("%4d %20.12e %20.12e %10.3e %8.3f%n", it, p, d, mu, dinf[0]));
      return stopRequested("intpnt");
    });
    iinf[0] = done + ts.iterations;
    if (!mio && ts.status != ConicSolver.STALL && ts.status != ConicSolver.MAX_ITERATIONS && ts.status != ConicSolver.STOPPED)
    {
      dinf[1] = ts.sol.pobj; dinf[2] = ts.sol.dobj; dinf[3] = relGap(ts.sol.pobj, ts.sol.dobj);
    }
    return ts;
  }

  /** A branch-and-bound node: column bounds and the bound on the objective (minimised form) from its parent. */
  private static final class Node
  {
    final double[] lx, ux; final double bound; final int depth;
    Node(double[] lx, double[] ux, double bound, int depth) { this.lx = lx; this.ux = ux; this.bound = bound; this.depth = depth; }
  }

  /** Branch and bound over the integer columns, on the most fractional one; gives the itg solution. */
  private void branchAndBound(int nint)
  {
    final double sense = maximize ? -1.0 : 1.0;
    boolean depthFirst = nodeSelection.equals("DEPTH");
    PriorityQueue<Node> best = new PriorityQueue<>((a, b) -> Double.compare(a.bound, b.bound));
    ArrayDeque<Node> stack = new ArrayDeque<>();
    Node root = new Node(Arrays.copyOf(blx, numvar), Arrays.copyOf(bux, numvar), Double.NEGATIVE_INFINITY, 0);
    if (depthFirst) stack.push(root); else best.add(root);
    double inc = Double.POSITIVE_INFINITY, lost = Double.POSITIVE_INFINITY;
    Sol incumbent = null;
    boolean complete = true, unbounded = false;
    log(String.format("Branch and bound: %d integer columns, node selection %s%n", nint, nodeSelection));
    while (!(depthFirst ? stack.isEmpty() : best.isEmpty()))
    {
      if (liinf[0] >= maxNodes || stopRequested("mio")) { complete = false; break; }
      Node nd = depthFirst ? stack.pop() : best.poll();
      if (nd.bound >= inc - 1e-9 * Math.max(1.0, Math.abs(inc))) continue;
      TaskSolve ts = relax(nd.lx, nd.ux, logLevel >= 2, true);
      liinf[0]++;
      if (ts.status == ConicSolver.STOPPED) { complete = false; lost = Math.min(lost, nd.bound); break; }
      if (ts.status == ConicSolver.PRIMAL_INFEASIBLE) { logNode(nd, "infeasible", inc, sense); continue; }
      if (ts.status == ConicSolver.DUAL_INFEASIBLE) { unbounded = true; complete = false; logNode(nd, "unbounded", inc, sense); break; }
      if (ts.status != ConicSolver.OPTIMAL) { complete = false; lost = Math.min(lost, nd.bound); logNode(nd, "not solved", inc, sense); continue; }
      double obj = sense * ts.sol.pobj;
      if (obj >= inc - 1e-9 * Math.max(1.0, Math.abs(inc))) { logNode(nd, String.format("pruned at %.6e", ts.sol.pobj), inc, sense); continue; }
      int jb = -1;
      double far = intTol;
      for (int j = 0; j < numvar; ++j)
      {
        double f = Math.abs(ts.sol.xx[j] - Math.rint(ts.sol.xx[j]));
        if (intx[j] && f > far) { far = f; jb = j; }
      }
      if (jb < 0)
      {
        inc = obj;
        incumbent = integerSolution(ts.sol);
        dinf[1] = incumbent.pobj;
        logNode(nd, String.format("integer %.6e", ts.sol.pobj), inc, sense);
        continue;
      }
      double v = ts.sol.xx[jb];
      Node down = new Node(nd.lx, nd.ux.clone(), obj, nd.depth + 1), up = new Node(nd.lx.clone(), nd.ux, obj, nd.depth + 1);
      down.ux[jb] = Math.min(down.ux[jb], Math.floor(v));
      up.lx[jb] = Math.max(up.lx[jb], Math.ceil(v));
      logNode(nd, String.format("relaxation %.6e, branch on column %d = %.6f", ts.sol.pobj, jb, v), inc, sense);
      boolean upFirst = v - Math.floor(v) >= 0.5;
      for (Node c : upFirst ? new Node[] { down, up } : new Node[] { up, down })
      {
        if (c.lx[jb] > c.ux[jb]) continue;
        if (depthFirst) stack.push(c); else best.add(c);
      }
    }
    double bound = inc;
    if (!complete)
    {
      for (Node nd : depthFirst ? stack : best) bound = Math.min(bound, nd.bound);
      bound = Math.min(bound, lost);
    }
    Sol s = incumbent != null ? incumbent : new Sol(numvar, numcon, dims());
    if (incumbent != null) { s.sta = complete ? solsta.integer_optimal : solsta.prim_feas; s.pro = prosta.prim_feas; }
    else if (unbounded) s.pro = prosta.dual_infeas;
    else if (complete) s.pro = prosta.prim_infeas;
    s.dobj = sense * bound;
    if (incumbent == null) s.pobj = Double.NaN;
    solItg = s;
    dinf[1] = s.pobj; dinf[2] = s.dobj; dinf[3] = relGap(s.pobj, s.dobj);
    log(String.format("Branch and bound finished: solution %s, problem %s, %d nodes, %d iterations%n", s.sta, s.pro, liinf[0], iinf[0]));
    log(String.format("Integer objective %.12e, bound %.12e, time %.3f s%n", s.pobj, s.dobj, elapsed()));
  }

  /** The integer solution from a relaxation: integer columns rounded, activities and objective recomputed, duals zero. */
  private Sol integerSolution(Sol r)
  {
    Sol s = new Sol(numvar, numcon, dims());
    for (int j = 0; j < numvar; ++j) s.xx[j] = intx[j] ? Math.rint(r.xx[j]) + 0.0 : r.xx[j];
    s.barx = deep(r.barx);
    s.xc = TaskSolve.activity(this, s.xx, s.barx);
    s.pobj = TaskSolve.primalObjective(this, s.xx, s.barx) + cfix;
    return s;
  }

  private void logNode(Node nd, String what, double inc, double sense)
  {
    log(String.format("NODE %6d depth %3d: %s; incumbent %.6e%n", liinf[0], nd.depth, what, sense * inc));
  }

  /** True when the solve should stop: breaksolver(), the time limit, or the callback asking for it. */
  private boolean stopRequested(String caller)
  {
    dinf[0] = elapsed();
    boolean stop = breakRequested || (maxTime >= 0 && dinf[0] > maxTime);
    if (callback != null && callback.callback(caller, dinf.clone(), iinf.clone(), liinf.clone())) stop = true;
    return stop;
  }

  /** Writes a log line when LOG_LEVEL is at least 1; a failing writer is dropped. */
  private void log(String line)
  {
    if (log == null || logLevel < 1) return;
    try { log.write(line); }
    catch (IOException e) { log = null; }
  }

  private double elapsed() { return (System.nanoTime() - t0) / 1e9; }

  private static double relGap(double p, double d) { return Math.abs(p - d) / Math.max(1.0, Math.abs(p)); }

  private static String statusName(int st)
  {
    return new String[] { "optimal", "primal infeasible", "dual infeasible", "iteration limit", "stopped", "stall" }[st];
  }

  int[] dims()
  {
    int[] d = new int[bardim.size()];
    for (int j = 0; j < d.length; ++j) d[j] = bardim.get(j);
    return d;
  }

  // ---------------------------------------------------------------- solutions

  public boolean solutiondef(soltype which) { check(); return which == soltype.itr ? solItr != null : which == soltype.itg && solItg != null; }
  public solsta getsolsta(soltype which)    { return sol(which).sta; }
  public prosta getprosta(soltype which)    { return sol(which).pro; }
  public double getprimalobj(soltype which) { return sol(which).pobj; }
  public double getdualobj(soltype which)   { return sol(which).dobj; }
  public double[] getxx(soltype which)  { return sol(which).xx.clone(); }
  public double[] getxc(soltype which)  { return sol(which).xc.clone(); }
  public double[] getslc(soltype which) { return sol(which).slc.clone(); }
  public double[] getsuc(soltype which) { return sol(which).suc.clone(); }
  public double[] getslx(soltype which) { return sol(which).slx.clone(); }
  public double[] getsux(soltype which) { return sol(which).sux.clone(); }
  public double[] getsnx(soltype which) { return sol(which).snx.clone(); }
  public double[] gety(soltype which)   { return sol(which).y.clone(); }

  /** Primal value of semidefinite variable j: packed lower triangle, column by column. */
  public double[] getbarxj(soltype which, int j)
  {
    Sol s = sol(which); range(j, j + 1, s.barx.length, "semidefinite variable");
    return s.barx[j].clone();
  }

  /** Dual value of semidefinite variable j, packed as getbarxj. */
  public double[] getbarsj(soltype which, int j)
  {
    Sol s = sol(which); range(j, j + 1, s.bars.length, "semidefinite variable");
    return s.bars[j].clone();
  }

  private Sol sol(soltype which)
  {
    check();
    // Asking for soltype.bas always throws here, because this stub never produces a basic
    // solution. The real engine defines a basic solution for linear problems once basis
    // identification or the simplex method has run.
    Sol s = which == soltype.itr ? solItr : which == soltype.itg ? solItg : null;
    if (s == null) throw new IllegalStateException("no " + which + " solution is defined");
    return s;
  }

  // ---------------------------------------------------------------- parameters and information items

  /** Integer parameters: MAX_NUM_ITERATIONS (interior-point iteration limit), MIO_MAX_NUM_NODES, LOG_LEVEL (0 = none, 1, 2). */
  public void putintparam(String name, int v)
  {
    check();
    // This stub accepts only the few parameter names listed in these switches and throws on any
    // other name. The real engine accepts many more parameters.
    switch (name)
    {
      case "MAX_NUM_ITERATIONS": maxIterations = atLeast(name, v, 1); break;
      case "MIO_MAX_NUM_NODES":  maxNodes = atLeast(name, v, 1); break;
      case "LOG_LEVEL":          logLevel = atLeast(name, v, 0); break;
      default: throw new IllegalArgumentException("no integer parameter named " + name);
    }
  }

  /** Double parameters: INTPNT_TOL (relative gap and residuals), MIO_TOL_ABS_RELAX_INT, OPTIMIZER_MAX_TIME (seconds, negative = none). */
  public void putdouparam(String name, double v)
  {
    check();
    switch (name)
    {
      case "INTPNT_TOL":            if (!(v > 0)) throw badValue(name, v); tolerance = v; break;
      case "MIO_TOL_ABS_RELAX_INT": if (!(v > 0 && v < 0.5)) throw badValue(name, v); intTol = v; break;
      case "OPTIMIZER_MAX_TIME":    if (Double.isNaN(v)) throw badValue(name, v); maxTime = v; break;
      default: throw new IllegalArgumentException("no double parameter named " + name);
    }
  }

  /** String parameters: MIO_NODE_SELECTION, "BEST" (best bound first) or "DEPTH" (depth first). */
  public void putstrparam(String name, String v)
  {
    check();
    if (!name.equals("MIO_NODE_SELECTION")) throw new IllegalArgumentException("no string parameter named " + name);
    if (!v.equals("BEST") && !v.equals("DEPTH")) throw badValue(name, v);
    nodeSelection = v;
  }

  public double getdouinf(String name) { check(); return dinf[item(DINF, name)]; }
  public int getintinf(String name)    { check(); return iinf[item(IINF, name)]; }
  public long getlintinf(String name)  { check(); return liinf[item(LIINF, name)]; }

  private static int item(String[] names, String name)
  {
    for (int k = 0; k < names.length; ++k) if (names[k].equals(name)) return k;
    throw new IllegalArgumentException("no information item named " + name);
  }

  private static int atLeast(String name, int v, int min)
  {
    if (v < min) throw badValue(name, v);
    return v;
  }

  private static IllegalArgumentException badValue(String name, Object v)
  {
    return new IllegalArgumentException("invalid value for parameter " + name + ": " + v);
  }

  // ---------------------------------------------------------------- writing

  /** Writes the problem as plain text: objective, columns, rows, cones, semidefinite variables, matrices, starting values. */
  public void writedata(String filename) throws IOException
  {
    check();
    // The format written here is this stub's own plain text, whatever the file name. The real
    // engine chooses a standard file format from the file extension.
    try (PrintWriter w = new PrintWriter(new FileWriter(filename)))
    {
      w.println("# Optimization task written by the optimizer-engine replacement (a stand-in, not the real engine)");
      w.println("TASK " + (taskname == null ? "" : taskname));
      w.println("OBJECTIVE " + (maximize ? "maximize " : "minimize ") + (objname == null ? "" : objname));
      w.println("  constant " + cfix);
      for (int j = 0; j < numvar; ++j) if (cx[j] != 0.0) w.println("  " + cx[j] + " " + colName(j));
      for (BarTerm bt : barC.values()) w.println("  " + barText(bt));
      w.println("COLUMNS " + numvar + "   # index name bound lower upper type");
      for (int j = 0; j < numvar; ++j)
        w.println("  " + j + " " + colName(j) + " " + bkx[j] + " " + boundText(blx[j]) + " " + boundText(bux[j]) + (intx[j] ? " integer" : " continuous"));
      w.println("ROWS " + numcon + "   # index name bound lower upper : terms");
      for (int i = 0; i < numcon; ++i)
      {
        StringBuilder sb = new StringBuilder("  " + i + " " + (conname[i] == null ? "c" + i : conname[i]) + " " + bkc[i] + " " + boundText(blc[i]) + " " + boundText(buc[i]) + " :");
        for (int k = 0; k < asub[i].length; ++k) sb.append(aval[i][k] < 0 ? " - " : " + ").append(Math.abs(aval[i][k])).append(' ').append(colName(asub[i][k]));
        for (BarTerm bt : barA.subMap((long) i << 32, (long) (i + 1) << 32).values()) sb.append(" + ").append(barText(bt));
        w.println(sb);
      }
      w.println("CONES " + cones.size() + "   # index name type : columns");
      for (int k = 0; k < cones.size(); ++k)
      {
        Cone cn = cones.get(k);
        StringBuilder sb = new StringBuilder("  " + k + " " + (cn.name == null ? "k" + k : cn.name) + " " + cn.type + " :");
        for (int j : cn.sub) sb.append(' ').append(colName(j));
        w.println(sb);
      }
      w.println("BARVARS " + bardim.size() + "   # index name dimension");
      for (int j = 0; j < bardim.size(); ++j) w.println("  " + j + " " + barName(j) + " " + bardim.get(j));
      w.println("MATRICES " + mats.size() + "   # index dimension : lower-triangle entries (i,j)=value");
      for (int k = 0; k < mats.size(); ++k)
      {
        SymMat mt = mats.get(k);
        StringBuilder sb = new StringBuilder("  M" + k + " " + mt.dim + " :");
        for (int e = 0; e < mt.val.length; ++e) sb.append(" (").append(mt.subi[e]).append(',').append(mt.subj[e]).append(")=").append(mt.val[e]);
        w.println(sb);
      }
      for (Map.Entry<soltype, double[]> e : start.entrySet())
      {
        w.println("START " + e.getKey() + "   # column value");
        double[] s = e.getValue();
        for (int j = 0; j < Math.min(numvar, s.length); ++j) if (!Double.isNaN(s[j])) w.println("  " + colName(j) + " " + s[j]);
      }
      if (w.checkError()) throw new IOException("writing " + filename + " failed");
    }
  }

  private String colName(int j) { return varname[j] == null ? "x" + j : varname[j]; }
  private String barName(int j) { return barname.get(j) == null ? "barx" + j : barname.get(j); }
  private static String boundText(double v) { return v == Double.POSITIVE_INFINITY ? "+inf" : v == Double.NEGATIVE_INFINITY ? "-inf" : Double.toString(v); }

  private String barText(BarTerm bt)
  {
    StringBuilder sb = new StringBuilder("<");
    for (int k = 0; k < bt.mat.length; ++k) sb.append(k > 0 ? " + " : "").append(bt.w[k]).append("*M").append(bt.mat[k]);
    return sb.append(", ").append(barName(bt.j)).append('>').toString();
  }

  // ---------------------------------------------------------------- licence

  /** Stores the licence code; nothing checks it. */
  public static void putlicensecode(int[] code) { licenseCode = code == null ? null : code.clone(); }
  /** Stores the licence path; nothing checks it. */
  public static void putlicensepath(String path) { licensePath = path; }
  /** Stores the licence wait flag; nothing checks it. */
  public static void putlicensewait(boolean wait) { licenseWait = wait; }

  // ---------------------------------------------------------------- helpers

  private void check()
  {
    if (disposed) throw new IllegalStateException("the task has been disposed");
  }

  private BarTerm barTerm(int i, int j, long[] matidx, double[] weights)
  {
    range(j, j + 1, bardim.size(), "semidefinite variable");
    for (long k : matidx)
    {
      if (k < 0 || k >= mats.size()) throw new IndexOutOfBoundsException("no symmetric matrix " + k);
      if (mats.get((int) k).dim != bardim.get(j))
        throw new IllegalArgumentException("matrix " + k + " has dimension " + mats.get((int) k).dim + ", semidefinite variable " + j + " has " + bardim.get(j));
    }
    return new BarTerm(i, j, matidx.clone(), weights.clone());
  }

  private static void setBound(boundkey[] bks, double[] lo, double[] up, int i, boundkey bk, double[] bl, double[] bu, int k)
  {
    bks[i] = bk;
    switch (bk)
    {
      case fr: lo[i] = Double.NEGATIVE_INFINITY; up[i] = Double.POSITIVE_INFINITY; break;
      case lo: lo[i] = bl[k]; up[i] = Double.POSITIVE_INFINITY; break;
      case up: lo[i] = Double.NEGATIVE_INFINITY; up[i] = bu[k]; break;
      case fx: lo[i] = up[i] = bl != null ? bl[k] : bu[k]; break;
      default: lo[i] = bl[k]; up[i] = bu[k];
    }
  }

  private static void range(int first, int last, int n, String what)
  {
    if (first < 0 || last < first || last > n)
      throw new IndexOutOfBoundsException(what + " range [" + first + "," + last + ") outside [0," + n + ")");
  }

  private static void nonNegative(int num)
  {
    if (num < 0) throw new IllegalArgumentException("negative count: " + num);
  }

  static double[][] deep(double[][] a)
  {
    double[][] c = new double[a.length][];
    for (int k = 0; k < a.length; ++k) c[k] = a[k].clone();
    return c;
  }
}
