// Replaces the optimizer engine: part of the small stand-in (not the real engine). One continuous
// solve of a Task under given column bounds: the conversion to ConicSolver's standard form and the
// mapping of its results back to the solution arrays the callers read.
package privelix;

import java.util.Arrays;
import java.util.Map;

/**
  Standard form of a Task: minimize c'z s.t. A z = b, z in K. A column with bounds l <= x <= u is
  x = l + z (z >= 0, plus the row z + w = u - l when both are finite), x = u - z, or a free z; a
  fixed column is substituted. A column in a cone is the cone member itself; its bounds become
  rows with slacks. A row with bounds gets a slack (a ranged row a'x - s1 = l, s1 + s2 = u - l);
  a free row is dropped. A semidefinite variable is its svec block. A maximisation is solved as
  the minimisation of -c, and all dual values are negated back.
  */
final class TaskSolve
{
  private static final double SQRT2 = Math.sqrt(2.0);
  private static final int FREE = 0, NONNEG = 1, QUAD = 2, RQUAD = 3, PSD = 4;

  private final Task t;
  private final double[] lx, ux;
  private final double sense;
  private final int[] dims;

  // Standard-form variables in creation order (sorted into K's order before the solve).
  private int nv;
  private int[] vcat = new int[16], vgrp = new int[16], vpos = new int[16];
  private double[] vcost = new double[16];
  // Rows, and coefficients as triplets (row, variable, value).
  private int m, nz;
  private double[] b = new double[16];
  private int[] ti = new int[16], tj = new int[16];
  private double[] tv = new double[16];
  private double cconst;
  // Columns: variable (-1: fixed at lx), x = off + sgn*z; variables whose dual slack is slx / sux; bound row of a fixed conic column.
  private final int[] colVar, colLo, colUp, colFixRow;
  private final double[] colSgn, colOff;
  private final int[][] coneVars;
  private final int[] psdBase;
  // Rows: standard row (-1: dropped) and the slacks giving slc / suc; an empty row violating its bounds.
  private final int[] rowStd, rowLo, rowUp;
  private int infeasRow = -1;
  private boolean infeasLow;

  int status, iterations;
  Task.Sol sol;

  TaskSolve(Task t, double[] lx, double[] ux)
  {
    this.t = t; this.lx = lx; this.ux = ux;
    sense = t.maximize ? -1.0 : 1.0;
    dims = t.dims();
    int n = t.numvar;
    colVar = filled(n); colLo = filled(n); colUp = filled(n); colFixRow = filled(n);
    colSgn = new double[n]; colOff = new double[n];
    Arrays.fill(colSgn, 1.0);
    boolean[] conic = new boolean[n];
    coneVars = new int[t.cones.size()][];
    for (int k = 0; k < coneVars.length; ++k)
    {
      Task.Cone cn = t.cones.get(k);
      coneVars[k] = new int[cn.sub.length];
      for (int p = 0; p < cn.sub.length; ++p)
      {
        int j = cn.sub[p], z = newVar(cn.type == Task.conetype.quad ? QUAD : RQUAD, k, p);
        if (j >= n) throw new IllegalStateException("cone " + k + " refers to removed column " + j);
        coneVars[k][p] = z;
        if (!conic[j]) { conic[j] = true; colVar[j] = z; }
        else { int r = newRow(0.0); add(r, z, 1.0); add(r, colVar[j], -1.0); }
      }
    }
    for (int j = 0; j < n; ++j)
    {
      double l = lx[j], u = ux[j];
      boolean hasL = l > Double.NEGATIVE_INFINITY, hasU = u < Double.POSITIVE_INFINITY;
      if (conic[j])
      {
        int z = colVar[j];
        if (hasL && hasU && l == u) { colFixRow[j] = newRow(l); add(colFixRow[j], z, 1.0); }
        else if (hasL)
        {
          int w = newVar(NONNEG, 0, 0), r = newRow(l);
          add(r, z, 1.0); add(r, w, -1.0); colLo[j] = w;
          if (hasU) colUp[j] = rangeRow(w, u - l);
        }
        else if (hasU) colUp[j] = rangeRow(z, u);
      }
      else if (hasL && hasU && l == u) colOff[j] = l;
      else if (hasL)
      {
        colVar[j] = colLo[j] = newVar(NONNEG, 0, 0); colOff[j] = l;
        if (hasU) colUp[j] = rangeRow(colVar[j], u - l);
      }
      else if (hasU) { colVar[j] = colUp[j] = newVar(NONNEG, 0, 0); colOff[j] = u; colSgn[j] = -1.0; }
      else colVar[j] = newVar(FREE, 0, 0);
      if (colVar[j] >= 0) vcost[colVar[j]] += sense * t.cx[j] * colSgn[j];
      cconst += sense * t.cx[j] * colOff[j];
    }
    psdBase = new int[dims.length];
    for (int j = 0; j < dims.length; ++j)
    {
      psdBase[j] = nv;
      for (int p = 0; p < dims[j] * (dims[j] + 1) / 2; ++p) newVar(PSD, j, p);
    }
    for (Task.BarTerm bt : t.barC.values()) barTerm(-1, bt);
    rowStd = filled(t.numcon); rowLo = filled(t.numcon); rowUp = filled(t.numcon);
    for (int i = 0; i < t.numcon; ++i) addRow(i);
  }

  /** The row z + w = size with a new w >= 0; returns w. */
  private int rangeRow(int z, double size)
  {
    int w = newVar(NONNEG, 0, 0), r = newRow(size);
    add(r, z, 1.0); add(r, w, 1.0);
    return w;
  }

  /** Adds user row i: a'x (fixed columns substituted) and its semidefinite terms, with slacks for its bounds. */
  private void addRow(int i)
  {
    double l = t.blc[i], u = t.buc[i];
    boolean hasL = l > Double.NEGATIVE_INFINITY, hasU = u < Double.POSITIVE_INFINITY;
    if (!hasL && !hasU) return;
    int nz0 = nz, r = newRow(0.0);
    double rowConst = 0.0;
    for (int e = 0; e < t.asub[i].length; ++e)
    {
      int j = t.asub[i][e];
      double a = t.aval[i][e];
      if (colVar[j] >= 0) add(r, colVar[j], a * colSgn[j]);
      rowConst += a * colOff[j];
    }
    for (Task.BarTerm bt : t.barA.subMap((long) i << 32, (long) (i + 1) << 32).values()) barTerm(r, bt);
    if (nz == nz0)
    {
      --m;  // an empty row: only its constant; dropped, or the whole problem is infeasible
      if (infeasRow < 0 && (rowConst < l - 1e-9 * (1 + Math.abs(l)) || rowConst > u + 1e-9 * (1 + Math.abs(u)))) { infeasRow = i; infeasLow = rowConst < l; }
      return;
    }
    rowStd[i] = r;
    if (hasL && hasU && l == u) b[r] = l - rowConst;
    else if (hasL)
    {
      b[r] = l - rowConst;
      rowLo[i] = newVar(NONNEG, 0, 0);
      add(r, rowLo[i], -1.0);
      if (hasU) rowUp[i] = rangeRow(rowLo[i], u - l);
    }
    else
    {
      b[r] = u - rowConst;
      rowUp[i] = newVar(NONNEG, 0, 0);
      add(r, rowUp[i], 1.0);
    }
  }

  /** Adds {@code <sum_k w_k M_k, X_j>} to row r (r = -1: objective) on the svec entries of X_j. */
  private void barTerm(int r, Task.BarTerm bt)
  {
    int d = dims[bt.j];
    for (int k = 0; k < bt.mat.length; ++k)
    {
      Task.SymMat mt = t.mats.get((int) bt.mat[k]);
      for (int e = 0; e < mt.val.length; ++e)
      {
        int p = mt.subi[e], q = mt.subj[e], v = psdBase[bt.j] + ConicSolver.svecIndex(d, p, q);
        double cof = bt.w[k] * mt.val[e] * (p == q ? 1.0 : SQRT2);
        if (r < 0) vcost[v] += sense * cof;
        else if (cof != 0.0) add(r, v, cof);
      }
    }
  }

  /** Runs ConicSolver on the standard form and maps its results into sol. */
  void solve(int maxIterations, double tolerance, ConicSolver.Monitor monitor)
  {
    double[] x = new double[nv], y = new double[m], s = new double[nv];
    if (infeasRow >= 0) status = ConicSolver.PRIMAL_INFEASIBLE;
    else if (nv == 0) status = ConicSolver.OPTIMAL;
    else
    {
      // Order the variables as K: free, nonnegative, cones in order, then semidefinite blocks.
      Integer[] ord = new Integer[nv];
      for (int v = 0; v < nv; ++v) ord[v] = v;
      Arrays.sort(ord, (p, q) -> vcat[p] != vcat[q] ? vcat[p] - vcat[q] : vgrp[p] != vgrp[q] ? vgrp[p] - vgrp[q] : vpos[p] != vpos[q] ? vpos[p] - vpos[q] : p - q);
      int[] at = new int[nv];
      int[] count = new int[5];
      double[] c = new double[nv];
      for (int k = 0; k < nv; ++k) { at[ord[k]] = k; c[k] = vcost[ord[k]]; count[vcat[ord[k]]]++; }
      int[] q = sizes(QUAD), r = sizes(RQUAD);
      // Coefficients with their columns in K's order (ConicSolver sums repeated entries).
      int[] col = new int[nz];
      for (int e = 0; e < nz; ++e) col[e] = at[tj[e]];
      ConicSolver cs = new ConicSolver(m, nv, nz, ti, col, tv, Arrays.copyOf(b, m), c,
                                       count[FREE], count[NONNEG], q, r, dims);
      status = cs.solve(maxIterations, tolerance, monitor);
      iterations = cs.iterations;
      for (int v = 0; v < nv; ++v) { x[v] = cs.x[at[v]]; s[v] = cs.s[at[v]]; }
      y = cs.y;
    }
    map(x, y, s);
  }

  /** Standard-form objective value to the user's objective (sense and constant). */
  double userObj(double stdObj) { return sense * (stdObj + cconst) + t.cfix; }

  /** The solution arrays, objective values and statuses from the standard-form x, y, s. */
  private void map(double[] x, double[] y, double[] s)
  {
    Task.Sol so = sol = new Task.Sol(t.numvar, t.numcon, dims);
    boolean pcert = status == ConicSolver.PRIMAL_INFEASIBLE, dcert = status == ConicSolver.DUAL_INFEASIBLE;
    if (!pcert)
    {
      for (int j = 0; j < t.numvar; ++j)
      {
        so.xx[j] = (dcert ? 0.0 : colOff[j]) + (colVar[j] < 0 ? 0.0 : colSgn[j] * x[colVar[j]]);
      }
      unpack(x, so.barx);
      so.xc = activity(t, so.xx, so.barx);
      so.pobj = primalObjective(t, so.xx, so.barx) + (dcert ? 0.0 : t.cfix);
    }
    if (!dcert)
    {
      for (int i = 0; i < t.numcon; ++i)
      {
        if (rowStd[i] >= 0) so.y[i] = y[rowStd[i]];
        if (rowLo[i] >= 0) so.slc[i] = s[rowLo[i]];
        if (rowUp[i] >= 0) so.suc[i] = s[rowUp[i]];
        if (rowStd[i] >= 0 && rowLo[i] < 0 && rowUp[i] < 0) split(so.y[i], so.slc, so.suc, i);
      }
      if (infeasRow >= 0)
      {
        // An empty row outside its bounds: y = +-1 on that row is the certificate.
        so.y[infeasRow] = infeasLow ? 1.0 : -1.0;
        if (so.y[infeasRow] > 0) so.slc[infeasRow] = 1.0; else so.suc[infeasRow] = 1.0;
      }
      double[] aty = new double[t.numvar];
      for (int i = 0; i < t.numcon; ++i)
        for (int e = 0; e < t.asub[i].length; ++e) aty[t.asub[i][e]] += t.aval[i][e] * so.y[i];
      for (int j = 0; j < t.numvar; ++j)
      {
        if (colVar[j] < 0) split((pcert ? 0.0 : sense * t.cx[j]) - aty[j], so.slx, so.sux, j);
        if (colLo[j] >= 0) so.slx[j] = s[colLo[j]];
        if (colUp[j] >= 0) so.sux[j] = s[colUp[j]];
        if (colFixRow[j] >= 0) split(y[colFixRow[j]], so.slx, so.sux, j);
      }
      for (int k = 0; k < coneVars.length; ++k)
        for (int p = 0; p < coneVars[k].length; ++p) so.snx[t.cones.get(k).sub[p]] += s[coneVars[k][p]];
      unpack(s, so.bars);
      if (sense < 0)
      {
        for (double[] a : new double[][] { so.y, so.slc, so.suc, so.slx, so.sux, so.snx }) negate(a);
        for (double[] a : so.bars) negate(a);
      }
      double d = pcert ? 0.0 : t.cfix;
      for (int i = 0; i < t.numcon; ++i) d += times(so.slc[i], t.blc[i]) - times(so.suc[i], t.buc[i]);
      for (int j = 0; j < t.numvar; ++j) d += times(so.slx[j], lx[j]) - times(so.sux[j], ux[j]);
      so.dobj = d;
    }
    switch (status)
    {
      case ConicSolver.OPTIMAL:           so.sta = Task.solsta.optimal;         so.pro = Task.prosta.prim_and_dual_feas; break;
      case ConicSolver.PRIMAL_INFEASIBLE: so.sta = Task.solsta.prim_infeas_cer; so.pro = Task.prosta.prim_infeas; break;
      case ConicSolver.DUAL_INFEASIBLE:   so.sta = Task.solsta.dual_infeas_cer; so.pro = Task.prosta.dual_infeas; break;
      default:                            so.sta = Task.solsta.unknown;         so.pro = Task.prosta.unknown;
    }
  }

  /** Semidefinite blocks of a standard-form vector as packed lower triangles with unscaled entries. */
  private void unpack(double[] v, double[][] out)
  {
    for (int j = 0; j < dims.length; ++j)
      for (int q = 0, e = 0; q < dims[j]; ++q)
        for (int p = q; p < dims[j]; ++p, ++e) out[j][e] = v[psdBase[j] + e] / (p == q ? 1.0 : SQRT2);
  }

  /** Row activities a'xx + semidefinite terms. */
  static double[] activity(Task t, double[] xx, double[][] barx)
  {
    double[] xc = new double[t.numcon];
    for (int i = 0; i < t.numcon; ++i)
      for (int e = 0; e < t.asub[i].length; ++e) xc[i] += t.aval[i][e] * xx[t.asub[i][e]];
    for (Map.Entry<Long, Task.BarTerm> e : t.barA.entrySet()) xc[e.getValue().i] += inner(t, e.getValue(), barx);
    return xc;
  }

  /** Objective c'xx + semidefinite terms, without the constant, in the user's sense. */
  static double primalObjective(Task t, double[] xx, double[][] barx)
  {
    double p = 0.0;
    for (int j = 0; j < t.numvar; ++j) p += t.cx[j] * xx[j];
    for (Task.BarTerm bt : t.barC.values()) p += inner(t, bt, barx);
    return p;
  }

  /** {@code <sum_k w_k M_k, X_j>} with X_j packed. */
  private static double inner(Task t, Task.BarTerm bt, double[][] barx)
  {
    int d = t.bardim.get(bt.j);
    double v = 0.0;
    for (int k = 0; k < bt.mat.length; ++k)
    {
      Task.SymMat mt = t.mats.get((int) bt.mat[k]);
      for (int e = 0; e < mt.val.length; ++e)
        v += bt.w[k] * mt.val[e] * (mt.subi[e] == mt.subj[e] ? 1.0 : 2.0) * barx[bt.j][ConicSolver.svecIndex(d, mt.subi[e], mt.subj[e])];
    }
    return v;
  }

  private static void negate(double[] a)
  {
    for (int k = 0; k < a.length; ++k) a[k] = 0.0 - a[k];
  }

  /** The multiplier v of a fixed row or column as lo[k] = max(v, 0), up[k] = max(-v, 0). */
  private static void split(double v, double[] lo, double[] up, int k) { lo[k] = Math.max(v, 0.0); up[k] = Math.max(-v, 0.0); }

  private static double times(double mult, double bound) { return mult == 0.0 ? 0.0 : mult * bound; }

  private int[] sizes(int cat)
  {
    int n = 0;
    for (Task.Cone cn : t.cones) if ((cn.type == Task.conetype.quad ? QUAD : RQUAD) == cat) ++n;
    int[] sz = new int[n];
    n = 0;
    for (Task.Cone cn : t.cones) if ((cn.type == Task.conetype.quad ? QUAD : RQUAD) == cat) sz[n++] = cn.sub.length;
    return sz;
  }

  private int newVar(int cat, int grp, int pos)
  {
    if (nv == vcat.length)
    {
      int cap = 2 * nv;
      vcat = Arrays.copyOf(vcat, cap); vgrp = Arrays.copyOf(vgrp, cap); vpos = Arrays.copyOf(vpos, cap); vcost = Arrays.copyOf(vcost, cap);
    }
    vcat[nv] = cat; vgrp[nv] = grp; vpos[nv] = pos;
    return nv++;
  }

  private int newRow(double rhs)
  {
    if (m == b.length) b = Arrays.copyOf(b, 2 * m);
    b[m] = rhs;
    return m++;
  }

  private void add(int r, int v, double a)
  {
    if (nz == ti.length)
    {
      ti = Arrays.copyOf(ti, 2 * nz); tj = Arrays.copyOf(tj, 2 * nz); tv = Arrays.copyOf(tv, 2 * nz);
    }
    ti[nz] = r; tj[nz] = v; tv[nz++] = a;
  }

  private static int[] filled(int n)
  {
    int[] a = new int[n];
    Arrays.fill(a, -1);
    return a;
  }
}
