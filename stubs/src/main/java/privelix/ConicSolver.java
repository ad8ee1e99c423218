// Part of the replacement for the optimizer engine privelix.Task (a stand-in, not the real engine):
// its numeric core. TaskSolve turns the task's problem into the standard form below, calls solve and
// maps the results back.
package privelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
  Interior-point solver for  minimize c'x  subject to  A x = b, x in K  and its dual
  maximize b'y  subject to  A'y + s = c, s in K*, where
  K = R^nf x R+^nl x Q^q[0] x .. x Qr^r[0] x .. x S+^s[0] x ..  (semidefinite blocks in svec
  form: lower triangle column by column, off-diagonal entries scaled by sqrt(2)).
  <p>
  Method: homogeneous self-dual embedding with Nesterov-Todd scaling and Mehrotra's
  predictor-corrector; the Newton systems are solved through the augmented system
  [-H A'; A 0], regularised to a quasi-definite matrix, by dense LU with partial pivoting and
  iterative refinement, so free variables and dependent or empty rows need no special treatment. Rotated cones are turned into
  quadratic cones by an orthogonal change of variables.
  */
final class ConicSolver
{
  static final int OPTIMAL = 0, PRIMAL_INFEASIBLE = 1, DUAL_INFEASIBLE = 2, MAX_ITERATIONS = 3,
      STOPPED = 4, STALL = 5;

  /** Progress report, called once every iteration; returning true stops the solve. */
  interface Monitor
  {
    boolean iteration(int iter, double pobj, double dobj, double mu);
  }

  /**
    Results of the last solve. OPTIMAL, MAX_ITERATIONS, STALL, STOPPED: the (last) iterate with
    s = c - A'y (up to the dual residual). PRIMAL_INFEASIBLE: y with b'y = 1 and s = -A'y in K*.
    DUAL_INFEASIBLE: x in K with A x = 0 and c'x = -1.
    */
  double[] x, y, s;
  /** Number of interior-point steps taken by the last solve. */
  int iterations;

  private static final double STEP = 0.99, REG = 1e-9;
  private static final double SQRT2 = Math.sqrt(2);

  private final int m, n, nf, nu;
  private final double[][] a;
  private final double[] b, c;
  private final int[] rot;
  private final Block[] blocks;

  // Per-solve work data.
  private double[] xx, yy, ss, lam, rp, rd, kkt, fac, v;
  private int[] perm;
  private double tau, kap, rg;

  /** A has the entries (rowidx[p], colidx[p], val[p]), p < nz; repeated positions are summed. */
  ConicSolver(int m, int n, int nz, int[] rowidx, int[] colidx, double[] val, double[] b, double[] c,
              int nf, int nl, int[] q, int[] r, int[] s)
  {
    this.m = m;
    this.n = n;
    this.nf = nf;
    a = new double[m][n];
    for (int p = 0; p < nz; ++p) a[rowidx[p]][colidx[p]] += val[p];
    this.b = b.clone();
    this.c = c.clone();
    List<Block> list = new ArrayList<>();
    int off = nf, deg = 0;
    if (nl > 0)
    {
      list.add(new Orthant(off, nl));
      off += nl;
      deg += nl;
    }
    for (int k : q)
    {
      list.add(new Soc(off, k));
      off += k;
      deg++;
    }
    rot = new int[r.length];
    for (int i = 0; i < r.length; ++i)
    {
      rot[i] = off;
      list.add(new Soc(off, r[i]));
      off += r[i];
      deg++;
    }
    for (int d : s)
    {
      list.add(new Sdp(off, d));
      off += d * (d + 1) / 2;
      deg += d;
    }
    blocks = list.toArray(new Block[0]);
    nu = deg;
    // A rotated cone (x0,x1,..) becomes the quadratic cone ((x0+x1)/sqrt2, (x0-x1)/sqrt2, ..).
    for (int o : rot)
    {
      rotate(this.c, o);
      for (double[] row : a) rotate(row, o);
    }
  }

  private static void rotate(double[] v, int o)
  {
    double u = v[o], w = v[o + 1];
    v[o] = (u + w) / SQRT2;
    v[o + 1] = (u - w) / SQRT2;
  }

  /** Position of entry (i,j), i >= j, of an order-d matrix in svec form (lower triangle, column by column). */
  static int svecIndex(int d, int i, int j)
  {
    return j * d - j * (j - 1) / 2 + i - j;
  }

  /**
    Runs at most maxIterations steps; tolerance bounds the relative residuals and the relative gap
    |c'x - b'y| / (1 + |c'x|). Returns one of the status constants; monitor may be null.
    */
  int solve(int maxIterations, double tolerance, Monitor monitor)
  {
    iterations = 0;
    int nn = n + m;
    xx = new double[n];
    ss = new double[n];
    yy = new double[m];
    lam = new double[n];
    rp = new double[m];
    rd = new double[n];
    kkt = new double[nn * nn];
    fac = new double[nn * nn];
    perm = new int[nn];
    for (Block k : blocks)
    {
      k.identity(xx);
      k.identity(ss);
    }
    tau = 1;
    kap = 1;
    double nb = Math.max(1, norm(b)), nc = Math.max(1, norm(c));
    for (int it = 0; ; ++it)
    {
      iterations = it;
      // Residuals rp = A x - b tau, rd = A'y + s - c tau, rg = kap + c'x - b'y.
      double[] ax = mulA(xx), aty = mulAt(yy);
      for (int i = 0; i < m; ++i) rp[i] = ax[i] - b[i] * tau;
      for (int j = 0; j < n; ++j) rd[j] = aty[j] + ss[j] - c[j] * tau;
      double cx = dot(c, xx), by = dot(b, yy);
      rg = kap + cx - by;
      double mu = (dot(xx, ss) + tau * kap) / (nu + 1);
      double pobj = cx / tau, dobj = by / tau;
      double pres = norm(rp) / tau / nb, dres = norm(rd) / tau / nc;
      double gap = Math.abs(pobj - dobj) / (1 + Math.abs(pobj));
      int status = -1;
      if (pres <= tolerance && dres <= tolerance && gap <= tolerance)
        status = OPTIMAL;
      else if (by > 0 && norm(add(aty, ss)) / by / nc <= tolerance)
        status = PRIMAL_INFEASIBLE;
      else if (cx < 0 && norm(ax) / -cx / nb <= tolerance)
        status = DUAL_INFEASIBLE;
      boolean stop = monitor != null && monitor.iteration(it, pobj, dobj, mu);
      if (status == PRIMAL_INFEASIBLE)
      {
        x = new double[n];
        y = scaled(yy, 1 / by);
        s = scaled(ss, 1 / by);
      }
      else if (status == DUAL_INFEASIBLE)
      {
        x = scaled(xx, -1 / cx);
        y = new double[m];
        s = new double[n];
      }
      else
      {
        x = scaled(xx, 1 / tau);
        y = scaled(yy, 1 / tau);
        s = scaled(ss, 1 / tau);
      }
      for (int o : rot)
      {
        rotate(x, o);
        rotate(s, o);
      }
      if (status >= 0) return status;
      if (stop) return STOPPED;
      if (it >= maxIterations) return MAX_ITERATIONS;
      if (!step(mu)) return STALL;
    }
  }

  /** One predictor-corrector step from the current iterate; false when no progress is possible. */
  private boolean step(double mu)
  {
    for (Block k : blocks)
      if (!k.scaling(xx, ss, lam)) return false;
    int nn = n + m;
    Arrays.fill(kkt, 0);
    for (Block k : blocks) k.hessian(kkt, nn);
    for (int i = 0; i < m; ++i)
      for (int j = 0; j < n; ++j)
      {
        kkt[(n + i) * nn + j] = a[i][j];
        kkt[j * nn + n + i] = a[i][j];
      }
    if (!factor()) return false;
    double[] rhs = new double[nn];
    System.arraycopy(c, 0, rhs, 0, n);
    System.arraycopy(b, 0, rhs, n, m);
    v = solveKkt(rhs);

    // Predictor (affine scaling) direction.
    double[] rs = new double[n];
    for (int j = nf; j < n; ++j) rs[j] = -lam[j];
    Dir aff = direction(1, rs, -tau * kap);
    if (!aff.finite()) return false;
    double alpha = Math.min(1, maxStep(aff));
    double sigma = Math.pow(1 - alpha, 3);

    // Combined direction with centring and second-order correction.
    double[] t = new double[n], ll = new double[n], e = new double[n];
    for (Block k : blocks)
    {
      k.prod(aff.xt, aff.st, t);
      k.prod(lam, lam, ll);
      k.identity(e);
    }
    for (int j = nf; j < n; ++j) t[j] = sigma * mu * e[j] - ll[j] - t[j];
    for (Block k : blocks) k.lamDiv(lam, t, rs);
    Dir d = direction(1 - sigma, rs, sigma * mu - tau * kap - aff.dtau * aff.dkap);
    if (!d.finite()) return false;
    alpha = Math.min(1, STEP * maxStep(d));
    if (!(alpha > 1e-12)) return false;
    for (int j = 0; j < n; ++j)
    {
      xx[j] += alpha * d.dx[j];
      ss[j] += alpha * d.ds[j];
    }
    for (int i = 0; i < m; ++i) yy[i] += alpha * d.dy[i];
    tau += alpha * d.dtau;
    kap += alpha * d.dkap;
    return true;
  }

  /** A search direction; xt = W^-T dx and st = W ds are the scaled cone parts. */
  private static final class Dir
  {
    double[] dx, dy, ds, xt, st;
    double dtau, dkap;

    boolean finite()
    {
      double t = dtau + dkap;
      for (double u : dx) t += u;
      for (double u : dy) t += u;
      for (double u : ds) t += u;
      return Double.isFinite(t);
    }
  }

  /**
    Solves the linearised embedding with right-hand sides -eta times the residuals, scaled
    complementarity W ds + W^-T dx = rs, and tau dkap + kap dtau = rk.
    */
  private Dir direction(double eta, double[] rs, double rk)
  {
    int nn = n + m;
    double[] f = new double[nn], w = new double[n];
    for (Block k : blocks) k.winv(rs, w);
    for (int j = 0; j < n; ++j) f[j] = -eta * rd[j] - w[j];
    for (int i = 0; i < m; ++i) f[n + i] = -eta * rp[i];
    double[] u = solveKkt(f);
    Dir d = new Dir();
    double cu = 0, cv = 0;
    for (int j = 0; j < n; ++j)
    {
      cu += c[j] * u[j];
      cv += c[j] * v[j];
    }
    for (int i = 0; i < m; ++i)
    {
      cu -= b[i] * u[n + i];
      cv -= b[i] * v[n + i];
    }
    d.dtau = (-eta * rg - rk / tau - cu) / (cv - kap / tau);
    d.dx = new double[n];
    d.dy = new double[m];
    for (int j = 0; j < n; ++j) d.dx[j] = u[j] + d.dtau * v[j];
    for (int i = 0; i < m; ++i) d.dy[i] = u[n + i] + d.dtau * v[n + i];
    d.xt = new double[n];
    d.st = new double[n];
    d.ds = new double[n];
    for (Block k : blocks) k.winvT(d.dx, d.xt);
    for (int j = nf; j < n; ++j) d.st[j] = rs[j] - d.xt[j];
    for (Block k : blocks) k.winv(d.st, d.ds);
    d.dkap = (rk - kap * d.dtau) / tau;
    return d;
  }

  /** Largest step keeping x, s, tau and kap in their cones (may be infinite). */
  private double maxStep(Dir d)
  {
    double alpha = Double.POSITIVE_INFINITY;
    for (Block k : blocks)
      alpha = Math.min(alpha, Math.min(k.maxStep(xx, d.dx), k.maxStep(ss, d.ds)));
    if (d.dtau < 0) alpha = Math.min(alpha, -tau / d.dtau);
    if (d.dkap < 0) alpha = Math.min(alpha, -kap / d.dkap);
    return alpha;
  }

  /**
    LU factorisation with partial pivoting of kkt plus a small regularisation (-REG on the first n,
    +REG on the last m diagonal entries), which makes the matrix quasi-definite and so nonsingular
    even with free variables and dependent rows.
    */
  private boolean factor()
  {
    int nn = n + m;
    System.arraycopy(kkt, 0, fac, 0, nn * nn);
    for (int j = 0; j < nn; ++j) fac[j * nn + j] += j < n ? -REG : REG;
    for (int k = 0; k < nn; ++k)
    {
      int p = k;
      for (int i = k + 1; i < nn; ++i)
        if (Math.abs(fac[i * nn + k]) > Math.abs(fac[p * nn + k])) p = i;
      perm[k] = p;
      if (p != k)
        for (int j = 0; j < nn; ++j)
        {
          double t = fac[k * nn + j];
          fac[k * nn + j] = fac[p * nn + j];
          fac[p * nn + j] = t;
        }
      double piv = fac[k * nn + k];
      if (!(piv != 0 && Double.isFinite(piv))) return false;
      for (int i = k + 1; i < nn; ++i)
      {
        double l = fac[i * nn + k] / piv;
        fac[i * nn + k] = l;
        if (l != 0)
          for (int j = k + 1, ri = i * nn, rk = k * nn; j < nn; ++j) fac[ri + j] -= l * fac[rk + j];
      }
    }
    return true;
  }

  /** Solves with the factorisation, then refines against the unregularised kkt. */
  private double[] solveKkt(double[] rhs)
  {
    int nn = n + m;
    double[] z = luSolve(rhs.clone());
    double[] res = new double[nn];
    double last = Double.POSITIVE_INFINITY, tol = 1e-15 * (1 + norm(rhs));
    for (int pass = 0; pass < 10; ++pass)
    {
      for (int i = 0; i < nn; ++i)
      {
        double t = rhs[i];
        for (int j = 0, ri = i * nn; j < nn; ++j) t -= kkt[ri + j] * z[j];
        res[i] = t;
      }
      double r = norm(res);
      if (r <= tol || r >= 0.5 * last) break;
      last = r;
      double[] dz = luSolve(res.clone());
      for (int i = 0; i < nn; ++i) z[i] += dz[i];
    }
    return z;
  }

  private double[] luSolve(double[] z)
  {
    int nn = n + m;
    for (int k = 0; k < nn; ++k)
    {
      double t = z[k];
      z[k] = z[perm[k]];
      z[perm[k]] = t;
    }
    for (int i = 0; i < nn; ++i)
      for (int k = 0, ri = i * nn; k < i; ++k) z[i] -= fac[ri + k] * z[k];
    for (int i = nn - 1; i >= 0; --i)
    {
      double t = z[i];
      for (int k = i + 1, ri = i * nn; k < nn; ++k) t -= fac[ri + k] * z[k];
      z[i] = t / fac[i * nn + i];
    }
    return z;
  }

  // ---- small vector helpers ----

  private double[] mulA(double[] u)
  {
    double[] r = new double[m];
    for (int i = 0; i < m; ++i) r[i] = dot(a[i], u);
    return r;
  }

  private double[] mulAt(double[] u)
  {
    double[] r = new double[n];
    for (int i = 0; i < m; ++i)
      for (int j = 0; j < n; ++j) r[j] += a[i][j] * u[i];
    return r;
  }

  private static double dot(double[] u, double[] w)
  {
    double t = 0;
    for (int i = 0; i < u.length; ++i) t += u[i] * w[i];
    return t;
  }

  private static double norm(double[] u)
  {
    return Math.sqrt(dot(u, u));
  }

  private static double[] add(double[] u, double[] w)
  {
    double[] r = new double[u.length];
    for (int i = 0; i < u.length; ++i) r[i] = u[i] + w[i];
    return r;
  }

  private static double[] scaled(double[] u, double f)
  {
    double[] r = new double[u.length];
    for (int i = 0; i < u.length; ++i) r[i] = u[i] * f;
    return r;
  }

  // ---- cones ----

  /**
    One cone of K occupying entries off..off+dim-1 of the full vectors. scaling computes the
    Nesterov-Todd scaling W at (x, s) with W s = W^-T x = lambda; hessian subtracts
    H = W^-1 W^-T (so H x = s) from the kkt block.
    */
  private abstract static class Block
  {
    final int off, dim;

    Block(int off, int dim)
    {
      this.off = off;
      this.dim = dim;
    }

    /** Writes the identity element e. */
    abstract void identity(double[] u);

    /** Largest alpha with u + alpha d in the cone, u interior (infinite if unbounded). */
    abstract double maxStep(double[] u, double[] d);

    /** Computes the scaling at interior (x, s) and writes lambda; false if not interior. */
    abstract boolean scaling(double[] x, double[] s, double[] lam);

    abstract void hessian(double[] k, int nn);

    /** out = W^-T u (W is symmetric unless overridden). */
    void winvT(double[] u, double[] out)
    {
      winv(u, out);
    }

    /** out = W^-1 u. */
    abstract void winv(double[] u, double[] out);

    /** out = u o w (Jordan product). */
    abstract void prod(double[] u, double[] w, double[] out);

    /** out = lambda \ r, the solution of lambda o out = r. */
    abstract void lamDiv(double[] lam, double[] r, double[] out);
  }

  /** The nonnegative orthant R+^dim. */
  private static final class Orthant extends Block
  {
    private final double[] w;

    Orthant(int off, int dim)
    {
      super(off, dim);
      w = new double[dim];
    }

    void identity(double[] u)
    {
      for (int i = off; i < off + dim; ++i) u[i] = 1;
    }

    double maxStep(double[] u, double[] d)
    {
      double alpha = Double.POSITIVE_INFINITY;
      for (int i = off; i < off + dim; ++i)
        if (d[i] < 0) alpha = Math.min(alpha, -u[i] / d[i]);
      return alpha;
    }

    boolean scaling(double[] x, double[] s, double[] lam)
    {
      for (int i = 0; i < dim; ++i)
      {
        double xi = x[off + i], si = s[off + i];
        if (!(xi > 0 && si > 0)) return false;
        w[i] = Math.sqrt(xi / si);
        lam[off + i] = Math.sqrt(xi * si);
      }
      return true;
    }

    void hessian(double[] k, int nn)
    {
      for (int i = 0; i < dim; ++i) k[(off + i) * (nn + 1)] -= 1 / (w[i] * w[i]);
    }

    void winv(double[] u, double[] out)
    {
      for (int i = 0; i < dim; ++i) out[off + i] = u[off + i] / w[i];
    }

    void prod(double[] u, double[] v, double[] out)
    {
      for (int i = off; i < off + dim; ++i) out[i] = u[i] * v[i];
    }

    void lamDiv(double[] lam, double[] r, double[] out)
    {
      for (int i = off; i < off + dim; ++i) out[i] = r[i] / lam[i];
    }
  }

  /** The quadratic cone u0 >= ||u1..||; W = beta (2 v v' - J) with J = diag(1,-1,..,-1). */
  private static final class Soc extends Block
  {
    private final double[] v;
    private double beta;

    Soc(int off, int dim)
    {
      super(off, dim);
      v = new double[dim];
    }

    /** u'Ju, computed as (u0 - |u1|)(u0 + |u1|) for accuracy near the boundary. */
    private double jnorm2(double[] u)
    {
      double t = 0;
      for (int i = off + 1; i < off + dim; ++i) t += u[i] * u[i];
      t = Math.sqrt(t);
      return (u[off] - t) * (u[off] + t);
    }

    void identity(double[] u)
    {
      u[off] = 1;
      for (int i = off + 1; i < off + dim; ++i) u[i] = 0;
    }

    double maxStep(double[] u, double[] d)
    {
      // Smallest positive root of (u + alpha d)'J(u + alpha d) = qa alpha^2 + 2 qb alpha + qc.
      double qc = jnorm2(u), qa = d[off] * d[off], qb = u[off] * d[off];
      for (int i = off + 1; i < off + dim; ++i)
      {
        qa -= d[i] * d[i];
        qb -= u[i] * d[i];
      }
      if (qc <= 0) return 0;
      double disc = qb * qb - qa * qc;
      if ((qa < 0 || qb < 0) && disc >= 0) return qc / (-qb + Math.sqrt(disc));
      return Double.POSITIVE_INFINITY;
    }

    boolean scaling(double[] x, double[] s, double[] lam)
    {
      double xj = jnorm2(x), sj = jnorm2(s);
      if (!(xj > 0 && sj > 0 && x[off] > 0 && s[off] > 0)) return false;
      double xn = Math.sqrt(xj), sn = Math.sqrt(sj), xs = 0;
      for (int i = off; i < off + dim; ++i) xs += x[i] * s[i];
      double gamma = Math.sqrt((1 + xs / (xn * sn)) / 2);
      // wbar = (x/xn + J s/sn) / (2 gamma), v = (wbar + e) / sqrt(2 (wbar0 + 1)).
      double w0 = (x[off] / xn + s[off] / sn) / (2 * gamma);
      double f = 1 / Math.sqrt(2 * (w0 + 1));
      v[0] = (w0 + 1) * f;
      for (int i = 1; i < dim; ++i) v[i] = (x[off + i] / xn - s[off + i] / sn) / (2 * gamma) * f;
      beta = Math.sqrt(xn / sn);
      // lambda = W s
      double vs = 0;
      for (int i = 0; i < dim; ++i) vs += v[i] * s[off + i];
      lam[off] = beta * (2 * v[0] * vs - s[off]);
      for (int i = 1; i < dim; ++i) lam[off + i] = beta * (2 * v[i] * vs + s[off + i]);
      return true;
    }

    void hessian(double[] k, int nn)
    {
      // H = W^-2 = (4|v|^2 p p' - 2 p v' - 2 v p' + I) / beta^2 with p = J v.
      double vv = 0;
      for (double t : v) vv += t * t;
      double f = 1 / (beta * beta);
      for (int i = 0; i < dim; ++i)
      {
        double pi = i == 0 ? v[0] : -v[i];
        for (int j = 0; j < dim; ++j)
        {
          double pj = j == 0 ? v[0] : -v[j];
          double h = 4 * vv * pi * pj - 2 * pi * v[j] - 2 * v[i] * pj + (i == j ? 1 : 0);
          k[(off + i) * nn + off + j] -= f * h;
        }
      }
    }

    void winv(double[] u, double[] out)
    {
      // W^-1 = (2 p p' - J) / beta with p = J v.
      double pu = v[0] * u[off];
      for (int i = 1; i < dim; ++i) pu -= v[i] * u[off + i];
      out[off] = (2 * v[0] * pu - u[off]) / beta;
      for (int i = 1; i < dim; ++i) out[off + i] = (-2 * v[i] * pu + u[off + i]) / beta;
    }

    void prod(double[] u, double[] w, double[] out)
    {
      double t = 0;
      for (int i = off; i < off + dim; ++i) t += u[i] * w[i];
      double u0 = u[off], w0 = w[off];
      for (int i = off + 1; i < off + dim; ++i) out[i] = u0 * w[i] + w0 * u[i];
      out[off] = t;
    }

    void lamDiv(double[] lam, double[] r, double[] out)
    {
      double l0 = lam[off], lr = 0;
      for (int i = off + 1; i < off + dim; ++i) lr += lam[i] * r[i];
      double u0 = (l0 * r[off] - lr) / jnorm2(lam);
      for (int i = off + 1; i < off + dim; ++i) out[i] = (r[i] - u0 * lam[i]) / l0;
      out[off] = u0;
    }
  }

  /**
    The cone of positive semidefinite matrices of order d in svec form. The scaling is
    W(S) = R'SR, W^-T(X) = R^-1 X R^-T with R'SR = R^-1 X R^-T = diag(lambda).
    */
  private static final class Sdp extends Block
  {
    private final int d;
    private double[][] ri;   // R^-1

    Sdp(int off, int d)
    {
      super(off, d * (d + 1) / 2);
      this.d = d;
    }

    private int idx(int i, int j)
    {
      return svecIndex(d, i, j);
    }

    private double[][] smat(double[] u)
    {
      double[][] r = new double[d][d];
      for (int j = 0; j < d; ++j)
        for (int i = j; i < d; ++i)
        {
          double t = u[off + idx(i, j)];
          if (i != j) t /= SQRT2;
          r[i][j] = t;
          r[j][i] = t;
        }
      return r;
    }

    private void svec(double[][] u, double[] out)
    {
      for (int j = 0; j < d; ++j)
        for (int i = j; i < d; ++i)
          out[off + idx(i, j)] = i == j ? u[i][i] : (u[i][j] + u[j][i]) / SQRT2;
    }

    /** Lower Cholesky factor, or null if the matrix is not positive definite. */
    private static double[][] chol(double[][] u)
    {
      int d = u.length;
      double[][] l = new double[d][d];
      for (int j = 0; j < d; ++j)
      {
        double t = u[j][j];
        for (int k = 0; k < j; ++k) t -= l[j][k] * l[j][k];
        if (!(t > 0)) return null;
        l[j][j] = Math.sqrt(t);
        for (int i = j + 1; i < d; ++i)
        {
          double w = u[i][j];
          for (int k = 0; k < j; ++k) w -= l[i][k] * l[j][k];
          l[i][j] = w / l[j][j];
        }
      }
      return l;
    }

    /** op(p) q op(r), where op transposes p if tp and r if tr. */
    private static double[][] mul3(double[][] p, double[][] q, double[][] r, boolean tp, boolean tr)
    {
      int d = q.length;
      double[][] t = new double[d][d], o = new double[d][d];
      for (int i = 0; i < d; ++i)
        for (int k = 0; k < d; ++k)
        {
          double pik = tp ? p[k][i] : p[i][k];
          if (pik != 0)
            for (int j = 0; j < d; ++j) t[i][j] += pik * q[k][j];
        }
      for (int i = 0; i < d; ++i)
        for (int k = 0; k < d; ++k)
        {
          double tik = t[i][k];
          if (tik != 0)
            for (int j = 0; j < d; ++j) o[i][j] += tik * (tr ? r[j][k] : r[k][j]);
        }
      return o;
    }

    void identity(double[] u)
    {
      for (int j = 0; j < d; ++j)
        for (int i = j; i < d; ++i) u[off + idx(i, j)] = i == j ? 1 : 0;
    }

    double maxStep(double[] u, double[] dd)
    {
      double[][] l = chol(smat(u)), m = smat(dd);
      if (l == null) return 0;
      // M = L^-1 D L^-T by two triangular solves.
      for (int c = 0; c < d; ++c)
        for (int i = 0; i < d; ++i)
        {
          double t = m[i][c];
          for (int k = 0; k < i; ++k) t -= l[i][k] * m[k][c];
          m[i][c] = t / l[i][i];
        }
      for (int r = 0; r < d; ++r)
        for (int i = 0; i < d; ++i)
        {
          double t = m[r][i];
          for (int k = 0; k < i; ++k) t -= l[i][k] * m[r][k];
          m[r][i] = t / l[i][i];
        }
      for (int i = 0; i < d; ++i)
        for (int j = 0; j < i; ++j) m[i][j] = m[j][i] = (m[i][j] + m[j][i]) / 2;
      double[] ev = new EigenDecomposition(new Array2DRowRealMatrix(m, false)).getRealEigenvalues();
      double min = Double.POSITIVE_INFINITY;
      for (double e : ev) min = Math.min(min, e);
      return min < 0 ? -1 / min : Double.POSITIVE_INFINITY;
    }

    boolean scaling(double[] x, double[] s, double[] lam)
    {
      double[][] l1 = chol(smat(x)), l2 = chol(smat(s));
      if (l1 == null || l2 == null) return false;
      // L2'L1 = U diag(lambda) V'; R = L1 V diag(lambda)^-1/2, R^-1 = diag(lambda)^-1/2 U' L2'.
      double[][] t = new double[d][d];
      for (int i = 0; i < d; ++i)
        for (int j = 0; j < d; ++j)
          for (int k = Math.max(i, j); k < d; ++k) t[i][j] += l2[k][i] * l1[k][j];
      SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(t, false));
      double[] sv = svd.getSingularValues();
      RealMatrix u = svd.getU();
      ri = new double[d][d];
      for (int i = 0; i < d; ++i)
      {
        if (!(sv[i] > 0)) return false;
        double f = 1 / Math.sqrt(sv[i]);
        for (int j = 0; j < d; ++j)
        {
          double w = 0;
          for (int k = 0; k < d; ++k) w += u.getEntry(k, i) * l2[j][k];
          ri[i][j] = f * w;
        }
      }
      for (int j = 0; j < d; ++j)
        for (int i = j; i < d; ++i) lam[off + idx(i, j)] = i == j ? sv[i] : 0;
      return true;
    }

    void hessian(double[] k, int nn)
    {
      // H(U) = G U G with G = R^-T R^-1; in svec coordinates
      // H[(a,b),(i,j)] = s_ab s_ij (G_ai G_bj + G_aj G_bi) / 2, s = 1 on, sqrt2 off the diagonal.
      double[][] g = new double[d][d];
      for (int i = 0; i < d; ++i)
        for (int j = 0; j < d; ++j)
          for (int p = 0; p < d; ++p) g[i][j] += ri[p][i] * ri[p][j];
      for (int bb = 0; bb < d; ++bb)
        for (int aa = bb; aa < d; ++aa)
        {
          int row = (off + idx(aa, bb)) * nn + off;
          double sab = aa == bb ? 1 : SQRT2;
          for (int j = 0; j < d; ++j)
            for (int i = j; i < d; ++i)
            {
              double sij = i == j ? 1 : SQRT2;
              k[row + idx(i, j)] -= sab * sij * (g[aa][i] * g[bb][j] + g[aa][j] * g[bb][i]) / 2;
            }
        }
    }

    void winvT(double[] u, double[] out)
    {
      svec(mul3(ri, smat(u), ri, false, true), out);
    }

    void winv(double[] u, double[] out)
    {
      svec(mul3(ri, smat(u), ri, true, false), out);
    }

    void prod(double[] u, double[] w, double[] out)
    {
      double[][] p = smat(u), q = smat(w), o = new double[d][d];
      for (int i = 0; i < d; ++i)
        for (int j = 0; j < d; ++j)
        {
          double t = 0;
          for (int k = 0; k < d; ++k) t += p[i][k] * q[k][j] + q[i][k] * p[k][j];
          o[i][j] = t / 2;
        }
      svec(o, out);
    }

    void lamDiv(double[] lam, double[] r, double[] out)
    {
      for (int j = 0; j < d; ++j)
        for (int i = j; i < d; ++i)
        {
          int p = off + idx(i, j);
          out[p] = r[p] * 2 / (lam[off + idx(i, i)] + lam[off + idx(j, j)]);
        }
    }
  }
}
