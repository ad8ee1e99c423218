package privelix.fusion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import privelix.DataCallback;
import privelix.Task;

/**
  Base of Model: owns the optimizer task and the solutions read from it.
  Model builds its columns, rows, cones and semidefinite blocks through the
  task_*, alloc_* and env_* members here. Indices are 0-based and slices
  first..last are half-open. Every member that changes the problem marks the
  cached solutions as out of date (synched = false).
  */
public abstract class BaseModel
{
  private Task task;

  /** Interior, basic and integer solution of the last solve, null if there is none. */
  protected SolutionStruct sol_itr;
  protected SolutionStruct sol_bas;
  protected SolutionStruct sol_itg;
  /** True while the cached solutions belong to the problem as it is now. */
  protected boolean synched;

  /**
    Creates a model with an empty task.
    @param name Task name.
    @param licpath Licence file path handed to the engine; empty for none.
    */
  protected BaseModel(String name, String licpath)
  {
    task = new Task();
    // An empty name leaves the task unnamed.
    if (name.length() > 0) task.puttaskname(name);
    // The path is set through a static call on Task, so it is not tied to this task.
    if (licpath.length() > 0) Task.putlicensepath(licpath);
    synched = false;
  }

  /**
    Creates an independent copy of the task and the solutions of another model.
    @param m The model to copy.
    */
  protected BaseModel(BaseModel m)
  {
    task    = new Task(m.task);
    // A solution kind the source model lacks stays null in the copy.
    sol_itr = m.sol_itr == null ? null : new SolutionStruct(m.sol_itr);
    sol_bas = m.sol_bas == null ? null : new SolutionStruct(m.sol_bas);
    sol_itg = m.sol_itg == null ? null : new SolutionStruct(m.sol_itg);
    // The copied solutions count as current exactly when the source's did.
    synched = m.synched;
  }

  /** Releases the task and the solutions. */
  public void dispose()
  {
    task.dispose();
    // After this, every solution read sees null and synched is false, as before the first solve.
    sol_itr = sol_bas = sol_itg = null;
    synched = false;
  }

  /**
    Hands out num consecutive task columns and returns the first (defined by Model,
    which keeps the count of columns in use).
    */
  protected abstract int task_alloc_vars(int num);

  // ---------------- licence ----------------

  protected static void env_putlicensecode(int [] code) { Task.putlicensecode(code); }
  protected static void env_putlicensepath(String path) { Task.putlicensepath(path); }
  protected static void env_putlicensewait(boolean wait) { Task.putlicensewait(wait); }

  // ---------------- sizes ----------------

  /** @return The underlying task. */
  protected Task task_get() { return task; }

  protected int task_numcon() { return task.getnumcon(); }
  protected int task_numcone() { return task.getnumcone(); }
  protected int task_numbarvar() { return task.getnumbarvar(); }
  protected int task_barvardim(int j) { return task.getdimbarvar(j); }

  /** Appends num columns, fixed at zero until their bounds are set. */
  protected void task_append_var(int num)
  {
    synched = false;
    task.appendvars(num);
  }

  /** Appends num free, empty rows. @return Index of the first. */
  protected int task_append_con(int num)
  {
    synched = false;
    // Read before appending, so this is the index of the first new row.
    int first = task.getnumcon();
    task.appendcons(num);
    return first;
  }

  /** Appends count semidefinite variables of dimension dim. @return Index of the first. */
  protected int task_append_barvar(int dim, int count)
  {
    synched = false;
    // Read before appending; with count 0 nothing is added and the current count is returned.
    int first = task.getnumbarvar();
    for (int i = 0; i < count; ++i) task.appendbarvar(dim);
    return first;
  }

  /** Sets the number of columns to n, dropping those from n on. */
  protected void task_setnumvar(int n)
  {
    int numvar = task.getnumvar();
    if (n < numvar) task.removevarsfrom(n);
    else if (n > numvar) task.appendvars(n-numvar);
  }

  /**
    Restores the task after a failed build step: rows, cones and semidefinite variables
    are trimmed to the saved counts; columns from vars on go back to the reserved state
    (fixed at zero, continuous), since Model keeps counting them as allocated.
    */
  protected void task_cleanup(int vars, int cons, int cones, int barvars)
  {
    synched = false;
    // Each count is trimmed only when the task holds more than was saved; a smaller count is left
    // alone.
    if (task.getnumcone() > cones) task.removeconesfrom(cones);
    if (task.getnumcon() > cons) task.removeconsfrom(cons);
    if (task.getnumbarvar() > barvars) task.removebarvarsfrom(barvars);
    int numvar = task.getnumvar();
    if (numvar > vars)
    {
      // The same zero array serves as lower and upper bound, which fixes the columns at 0. For
      // example, with numvar 7 and vars 4, columns 4, 5 and 6 are fixed at 0 and made continuous.
      double [] zero = new double[numvar-vars];
      task.putvarboundslice(vars,numvar,Task.boundkey.fx,zero,zero);
      int [] sub = new int[numvar-vars];
      for (int i = 0; i < sub.length; ++i) sub[i] = vars+i;
      task.putvartypelist(sub,false);
    }
  }

  // ---------------- slack variables ----------------

  /**
    Creates one column bounded by sign and rhs.
    @return Its index.
    */
  protected int alloc_linearvar(String name, RelationKey sign, double rhs)
  {
    int j = task_alloc_vars(1);
    double [] b = new double[] { rhs };
    // Any key other than these three gives a free column, and rhs is then ignored.
    if (sign == RelationKey.LessThan)         task_var_putboundslice_up(j,j+1,b);
    else if (sign == RelationKey.GreaterThan) task_var_putboundslice_lo(j,j+1,b);
    else if (sign == RelationKey.EqualsTo)    task_var_putboundslice_fx(j,j+1,b);
    else                                      task_var_putboundslice_fr(j,j+1);
    if (name.length() > 0) task.putvarname(j,name);
    return j;
  }

  /**
    Creates one column bounded to [lb,ub].
    @return Its index.
    */
  protected int alloc_rangedvar(String name, double lb, double ub)
  {
    int j = task_alloc_vars(1);
    task_var_putboundslice_ra(j,j+1,new double[] { lb },new double[] { ub });
    if (name.length() > 0) task.putvarname(j,name);
    return j;
  }

  // ---------------- bounds and types ----------------

  private void varbounds(int first, int last, Task.boundkey bk, double [] bl, double [] bu)
  {
    synched = false;
    task.putvarboundslice(first,last,bk,bl,bu);
  }

  private void conbounds(int first, int last, Task.boundkey bk, double [] bl, double [] bu)
  {
    synched = false;
    task.putconboundslice(first,last,bk,bl,bu);
  }

  protected void task_var_putboundslice_fr(int first, int last)
  { double [] z = new double[last-first]; varbounds(first,last,Task.boundkey.fr,z,z); }
  /**
   * One array is passed as both lower and upper bound; with a one-sided key only that side
   * matters.
   */
  protected void task_var_putboundslice_lo(int first, int last, double [] rhs) { varbounds(first,last,Task.boundkey.lo,rhs,rhs); }
  protected void task_var_putboundslice_up(int first, int last, double [] rhs) { varbounds(first,last,Task.boundkey.up,rhs,rhs); }
  protected void task_var_putboundslice_fx(int first, int last, double [] rhs) { varbounds(first,last,Task.boundkey.fx,rhs,rhs); }
  protected void task_var_putboundslice_ra(int first, int last, double [] lb, double [] ub) { varbounds(first,last,Task.boundkey.ra,lb,ub); }

  protected void task_con_putboundslice_fr(int first, int last)
  { double [] z = new double[last-first]; conbounds(first,last,Task.boundkey.fr,z,z); }
  protected void task_con_putboundslice_lo(int first, int last, double [] rhs) { conbounds(first,last,Task.boundkey.lo,rhs,rhs); }
  protected void task_con_putboundslice_up(int first, int last, double [] rhs) { conbounds(first,last,Task.boundkey.up,rhs,rhs); }
  protected void task_con_putboundslice_fx(int first, int last, double [] rhs) { conbounds(first,last,Task.boundkey.fx,rhs,rhs); }
  protected void task_con_putboundslice_ra(int first, int last, double [] lb, double [] ub) { conbounds(first,last,Task.boundkey.ra,lb,ub); }

  /** Fixes the listed rows to the given values. */
  protected void task_con_putboundlist_fx(int [] sub, double [] val)
  {
    synched = false;
    task.putconboundlist(sub,Task.boundkey.fx,val,val);
  }

  /** Marks the listed columns integer. */
  protected void task_var_putintlist(int [] sub)
  {
    synched = false;
    task.putvartypelist(sub,true);
  }

  /** Marks the listed columns continuous. */
  protected void task_var_putcontlist(int [] sub)
  {
    synched = false;
    task.putvartypelist(sub,false);
  }

  // ---------------- coefficients ----------------

  /** Replaces rows first..last-1: row first+i gets subj/val[ptrb[i]..ptrb[i+1]). */
  protected void task_putarowslice(int first, int last, long [] ptrb, int [] subj, double [] val)
  {
    synched = false;
    task.putarowslice(first,last,ptrb,subj,val);
  }

  /** Sets the first num entries (subi[k],subj[k]) to val[k]. */
  protected void task_putaijlist(int [] subi, int [] subj, double [] val, int num)
  {
    synched = false;
    // Longer arrays are cut to their first num entries. For example, num 3 with arrays of length 8
    // sends entries 0..2 only.
    if (num == subi.length && num == subj.length && num == val.length)
      task.putaijlist(subi,subj,val);
    else
      task.putaijlist(java.util.Arrays.copyOf(subi,num),java.util.Arrays.copyOf(subj,num),java.util.Arrays.copyOf(val,num));
  }

  /**
    Appends a symmetric matrix given by its lower-triangle triplets.
    @return Its index, for task_putbaraij and task_putbarcj.
    */
  protected int task_append_barmatrix(int dim, int [] subi, int [] subj, double [] val)
  {
    // The engine returns a long index; it is narrowed to int for the callers here.
    return (int)task.appendsparsesymmat(dim,subi,subj,val);
  }

  /** Row i gets the term &lt;M,Xbar_j&gt; for matrix midx, replacing an earlier one. */
  protected void task_putbaraij(int i, int j, int midx)
  {
    synched = false;
    // Weight 1.0 makes the term exactly the inner product with matrix midx.
    task.putbaraij(i,j,new long[] { midx },new double[] { 1.0 });
  }

  /** The objective gets the term &lt;M,Xbar_j&gt; for matrix midx, replacing an earlier one. */
  protected void task_putbarcj(int j, int midx)
  {
    synched = false;
    task.putbarcj(j,new long[] { midx },new double[] { 1.0 });
  }

  /**
    Replaces the objective by sense, linear part and constant, and drops its
    semidefinite terms (the caller appends new ones). Repeated columns are summed.
    */
  protected void task_putobjective(boolean maximize, int [] subj, double [] cof, double cfix)
  {
    synched = false;
    // Dense array over all columns; every subj entry must be below the current column count, or
    // the loop throws ArrayIndexOutOfBoundsException.
    double [] c = new double[task.getnumvar()];
    int nz = 0;
    // Summing merges repeats. For example, subj {2,0,2} with cof {1,4,3} gives c[0] = 4 and c[2] =
    // 4, sent as sub {0,2}, val {4,4}.
    for (int k = 0; k < subj.length; ++k) c[subj[k]] += cof[k];
    // Columns whose sum is exactly 0.0, including ones that cancel, are left out of the sparse
    // list.
    for (int j = 0; j < c.length; ++j) if (c[j] != 0.0) ++nz;
    int [] sub = new int[nz];
    double [] val = new double[nz];
    for (int j = 0, p = 0; j < c.length; ++j)
      if (c[j] != 0.0) { sub[p] = j; val[p++] = c[j]; }
    task.putobjective(maximize,sub,val,cfix);
    // Comes after putobjective, so the semidefinite part of the old objective is gone before new
    // terms are appended.
    task.clearbarc();
  }

  /**
    Appends cone_count quadratic cones of axis_dim members over the columns
    first.. of a row-major block shaped (pre,axis_dim,post).
    @return Index of the first cone.
    */
  protected int task_append_quadcone(int axis_dim, int first, int cone_count, int pre, int post)
  {
    return appendcones(Task.conetype.quad,axis_dim,first,cone_count,pre,post);
  }

  /** As task_append_quadcone, for rotated quadratic cones. */
  protected int task_append_rquadcone(int axis_dim, int first, int cone_count, int pre, int post)
  {
    return appendcones(Task.conetype.rquad,axis_dim,first,cone_count,pre,post);
  }

  /** Cone (p,q) holds columns first + p*axis_dim*post + a*post + q, a = 0..axis_dim-1. */
  private int appendcones(Task.conetype ct, int axis_dim, int first, int cone_count, int pre, int post)
  {
    synched = false;
    // Read before appending, so it is the index of the first new cone.
    int firstcone = task.getnumcone();
    // One members array is refilled for every cone.
    int [] members = new int[axis_dim];
    // One cone is made for each (p,q) pair. For example, with first 10, axis_dim 3 and post 2,
    // cone (1,0) holds columns 16, 18 and 20.
    for (int p = 0; p < pre; ++p)
      for (int q = 0; q < post; ++q)
      {
        for (int a = 0; a < axis_dim; ++a) members[a] = first + p*axis_dim*post + a*post + q;
        task.appendcone(ct,members);
      }
    return firstcone;
  }

  // ---------------- names ----------------

  protected void task_var_name(int j, String name) { task.putvarname(j,name); }
  protected void task_con_name(int i, String name) { task.putconname(i,name); }
  protected void task_cone_name(int k, String name) { task.putconename(k,name); }
  protected void task_barvar_name(int j, String name) { task.putbarvarname(j,name); }
  protected void task_putobjectivename(String name) { task.putobjname(name); }

  // ---------------- solving ----------------

  private static Task.soltype soltype(SolutionType t)
  {
    // Any type other than Integer and Basic, Default included, maps to the interior solution.
    return t == SolutionType.Integer ? Task.soltype.itg : t == SolutionType.Basic ? Task.soltype.bas : Task.soltype.itr;
  }

  /** Sets starting values xx of columns first..last-1 for the given solution. */
  protected void task_putxx_slice(SolutionType which, int first, int last, double [] xx)
  {
    task.putxxslice(soltype(which),first,last,xx);
  }

  /**
    Solves the task and reads the solutions it defines.
    @throws OptimizeError if the engine rejects the problem.
    */
  protected void task_solve() throws OptimizeError
  {
    // Cleared before optimizing, so a solve that throws leaves no old solution marked as current.
    synched = false;
    sol_itr = sol_bas = sol_itg = null;
    try
    {
      task.optimize();
    }
    catch (IllegalStateException | IllegalArgumentException e)
    {
      OptimizeError oe = new OptimizeError(e.getMessage());
      oe.initCause(e);
      throw oe;
    }
    sol_itr = readsol(Task.soltype.itr);
    sol_bas = readsol(Task.soltype.bas);
    sol_itg = readsol(Task.soltype.itg);
    // Set only after all three kinds are read, so a failure while reading leaves synched false.
    synched = true;
  }

  /** Reads one solution from the task, null if it has none of that kind. */
  private SolutionStruct readsol(Task.soltype st)
  {
    if (!task.solutiondef(st)) return null;
    SolutionStruct s = new SolutionStruct();
    Task.solsta ss = task.getsolsta(st);
    s.pstatus    = pstatus(ss);
    // Integer solutions carry no dual values, so their dual status is always Undefined.
    s.dstatus    = st == Task.soltype.itg ? SolutionStatus.Undefined : dstatus(ss);
    s.probstatus = probstatus(task.getprosta(st));
    s.pobj = task.getprimalobj(st);
    s.dobj = task.getdualobj(st);
    s.xx  = task.getxx(st);
    s.xc  = task.getxc(st);
    s.slx = task.getslx(st);
    s.sux = task.getsux(st);
    s.snx = task.getsnx(st);
    s.slc = task.getslc(st);
    s.suc = task.getsuc(st);
    s.y   = task.gety(st);
    // One barx and one bars array per semidefinite variable, in task order.
    int numbarvar = task.getnumbarvar();
    s.barx = new double[numbarvar][];
    s.bars = new double[numbarvar][];
    for (int j = 0; j < numbarvar; ++j)
    {
      s.barx[j] = task.getbarxj(st,j);
      s.bars[j] = task.getbarsj(st,j);
    }
    return s;
  }

  private static SolutionStatus pstatus(Task.solsta s)
  {
    switch (s)
    {
      case optimal: case integer_optimal: return SolutionStatus.Optimal;
      case prim_feas: case prim_and_dual_feas: return SolutionStatus.Feasible;
      // A dual infeasibility certificate is the primal side's certificate, hence Certificate here.
      case dual_infeas_cer: return SolutionStatus.Certificate;
      default: return SolutionStatus.Unknown;
    }
  }

  private static SolutionStatus dstatus(Task.solsta s)
  {
    switch (s)
    {
      case optimal: return SolutionStatus.Optimal;
      case dual_feas: case prim_and_dual_feas: return SolutionStatus.Feasible;
      // A primal infeasibility certificate is reported as the dual side's certificate.
      case prim_infeas_cer: return SolutionStatus.Certificate;
      default: return SolutionStatus.Unknown;
    }
  }

  private static ProblemStatus probstatus(Task.prosta p)
  {
    switch (p)
    {
      case prim_and_dual_feas:   return ProblemStatus.PrimalAndDualFeasible;
      case prim_feas:            return ProblemStatus.PrimalFeasible;
      case dual_feas:            return ProblemStatus.DualFeasible;
      case prim_infeas:          return ProblemStatus.PrimalInfeasible;
      case dual_infeas:          return ProblemStatus.DualInfeasible;
      case prim_and_dual_infeas: return ProblemStatus.PrimalAndDualInfeasible;
      case ill_posed:            return ProblemStatus.IllPosed;
      // Any engine status not listed, unknown included, becomes Unknown.
      default:                   return ProblemStatus.Unknown;
    }
  }

  /** Asks a running solve (in another thread) to stop. */
  protected void task_break_solve() { task.breaksolver(); }

  protected void task_setLogHandler(Writer w) { task.setLogHandler(w); }
  protected void task_setCallbackHandler(DataCallback cb) { task.setCallbackHandler(cb); }

  protected double task_get_dinf(String name) { return task.getdouinf(name); }
  protected int    task_get_iinf(String name) { return task.getintinf(name); }
  protected long   task_get_liinf(String name) { return task.getlintinf(name); }

  /**
    Writes the problem to a plain text file.
    @throws UncheckedIOException if the file cannot be written.
    */
  protected void task_write(String filename)
  {
    try
    {
      task.writedata(filename);
    }
    catch (IOException e)
    {
      // Wrapped so that callers need not declare IOException.
      throw new UncheckedIOException(e);
    }
  }
}
