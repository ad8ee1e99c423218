package privelix.fusion;

import java.io.Writer;

import privelix.DataCallback;
import privelix.Task;
import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.StringIntMap;
import privelix.fusion.Utils.Tools;

/**
  Model object holding the model and all related data.
  This object represents optimization model and is responsible for the management
  of this model. The responsibilities are:
  <ul>
  <li> Model solving: call to optimization API,</li>
  <li> Model solution storage,</li>
  <li> Variables and constraints management: creation and querying.</li>
  <li> Symbol resolution and name lookup, for debugging and problem formulation.</li>
  <li> Error checking the model and variables during the building stage.</li>
  </ul>
  */
public class Model extends BaseModel
{
  private int    task_vars_used;
  private int    task_vars_allocated;

  private StringIntMap con_map;
  private int cons_used;
  private ModelConstraint [] cons;

  protected int vars_used;
  protected ModelVariable [] vars;

  private boolean      [] initsol_xx_flag;
  private double       [] initsol_xx;

  protected int natbarvarmap_num;
  protected int [] natbarvarmap_Var;

  private StringIntMap var_map;
  private int natvarmap_num;
  private long [] natvarmap_idx;
  private int  [] natvarmap_Var;

  private SolutionType        solutionptr;
  private AccSolutionStatus   acceptable_sol;
  private String              model_name;

  
  /**
    Creates a copy of the given model.
    */
  private Model(Model M)
  {
    // The copy takes only the used prefixes of vars and cons, so its arrays have no spare
    // capacity. The starting-point buffers are not copied.
    super(M);
    model_name = new StringBuffer().a(M.model_name).a("(clone)").toString();
    acceptable_sol = M.acceptable_sol;
    solutionptr    = M.solutionptr;
    
    vars = new ModelVariable[M.vars_used];
    // Each element is cloned against the new model so it refers to the copy, not to M.
    for (int i = 0; i < vars.length ; ++i) vars[i] = M.vars[i].clone(this);

    vars_used = M.vars_used;
    var_map         = M.var_map.clone();
    task_vars_allocated = M.task_vars_allocated;
    task_vars_used = M.task_vars_used;

    cons = new ModelConstraint[M.cons_used];
    for (int i = 0; i < cons.length; ++i) cons[i] = M.cons[i].clone(this);

    cons_used = M.cons_used;
    con_map   = M.con_map.clone();

    natvarmap_Var = new int[M.natvarmap_num];
    for (int i = 0; i < natvarmap_Var.length; ++i) natvarmap_Var[i] = M.natvarmap_Var[i]; 
    
    natvarmap_idx = new long[M.natvarmap_num];
    for (int i = 0; i < natvarmap_idx.length; ++i) natvarmap_idx[i] = M.natvarmap_idx[i]; 
    natvarmap_num = M.natvarmap_num;

    natbarvarmap_Var = new int[M.natbarvarmap_num];
    for (int i = 0; i < natbarvarmap_Var.length; ++i) natbarvarmap_Var[i] = M.natbarvarmap_Var[i];
 
    natbarvarmap_num = M.natbarvarmap_num;

    initsol_xx      = null;
    initsol_xx_flag = null;
  }

  public Model()
  {
    super("","");
    model_name = "";
    acceptable_sol = AccSolutionStatus.Optimal;
    solutionptr    = SolutionType.Default;
      
    // All maps start with 1024 slots and grow on demand; the semidefinite map starts empty.
    natvarmap_Var = new int[1024];
    natvarmap_idx = new long[1024];
    natvarmap_num = 0;

    natbarvarmap_Var = new int[0];
    natbarvarmap_num = 0;

    task_vars_allocated = 0;
    task_vars_used = 0;

    initsol_xx      = null;
    initsol_xx_flag = null;

    vars          = new ModelVariable[1024];
    vars_used     = 0;
    var_map       = new StringIntMap();

    cons          = new ModelConstraint[1024];
    cons_used     = 0;
    con_map       = new StringIntMap();
  }
  
  /**
     Creates a named model. 
     @param name Name of the model.
    */
  public Model(String name)
  {
    super(name,"");
    model_name = name;
    acceptable_sol = AccSolutionStatus.Optimal;
    solutionptr    = SolutionType.Default;
      
    natvarmap_Var = new int[1024];
    natvarmap_idx = new long[1024];
    natvarmap_num = 0;

    natbarvarmap_Var = new int[0];
    natbarvarmap_num = 0;

    initsol_xx      = null;
    initsol_xx_flag = null;

    vars            = new ModelVariable[1024];
    vars_used       = 0;
    var_map         = new StringIntMap();

    task_vars_allocated = 0;
    task_vars_used = 0;

    cons            = new ModelConstraint[1024];
    cons_used       = 0; 
    con_map         = new StringIntMap();
  }

  /**
    Set PRIVELIX license wait flag.

    @param wait <tt>true</tt> if the system should wait for a license, <tt>false</tt> if an error should be reported immediately if no license is available.
  */
  static public void putlicensewait(boolean wait)
  {
    env_putlicensewait(wait);
  }

  /**
    Set PRIVELIX license path.

    @param value Path to the license file.
  */
  static public void putlicensepath(String value)
  {
    env_putlicensepath(value);
  }

  /** 
    Set PRIVELIX license code.

    @param code Array of license elements.
  */
  static public void putlicensecode(int[] code)
  {
    env_putlicensecode(code);
  }

  /** 
    Instantiate the entries <tt>startidx[fromidx..toidx)</tt> of a <tt>Variable[]</tt> list,
    writing the results at position <tt>rootbase</tt> onwards.
    @param terms List of variables.
    @param startidx Index of each entry in the concatenated variables.
    @param inst     Instantiated native indices, negative for semidefinite terms.
    @param nzi      Row subscript of semidefinite terms.
    @param nzj      Column subscript of semidefinite terms.
    */
  private static void inst(Variable [] terms, int fromidx, int toidx, long [] startidx, int rootbase, int [] inst, int [] nzi, int [] nzj)
  { 
    // vdim[i] is the total size of terms[0..i). It converts a global index into the concatenated
    // variables into a term number and a local offset.
    long [] vdim = new long[terms.length+1];
    for (int i = 0; i < terms.length; ++i)
      vdim[i+1] = vdim[i] + terms[i].size();
    
    // With one, two or three terms, direct comparisons against vdim replace the binary search. A
    // single term instantiates the whole range in one call.
    if (terms.length == 1)
      terms[0].inst(startidx,fromidx,toidx, 0L, rootbase, inst ,nzi ,nzj );
    else
      if (terms.length == 2)
      {
        for (int i = fromidx; i < toidx; ++i)
        if (startidx[i] < vdim[1])
          terms[0].inst(startidx[i],rootbase + i-fromidx,inst,nzi,nzj);
        else
          terms[1].inst(startidx[i] - vdim[1],rootbase + i-fromidx,inst,nzi,nzj);
      }
      else
        if (terms.length == 3)
        {
          for (int i = fromidx; i < toidx; ++i)
            if (startidx[i] < vdim[1])
              terms[0].inst(startidx[i],rootbase + i-fromidx,inst,nzi,nzj);
            else
              if (startidx[i] < vdim[2])
                terms[1].inst(startidx[i] - vdim[1],rootbase + i-fromidx,inst,nzi,nzj);
              else
                terms[2].inst(startidx[i] - vdim[2],rootbase + i-fromidx,inst,nzi,nzj);
        }
        else
        {
          // General case, with four or more terms. vdim holds cumulative sizes, so term p covers
          // [vdim[p], vdim[p+1]). The search narrows [low, high] until it lands on the p with
          // vdim[p] <= startidx[i] < vdim[p+1]. For example, with sizes 2, 3 and 4, vdim is {0, 2,
          // 5, 9}, and startidx 6 resolves to p = 2 with local offset 1.
          for (int i = fromidx; i < toidx; ++i)
          {
            int high = vdim.length-1;
            int low  = 0;

            // binary search for the variable holding the entry
            int p = 0;
            // The loop ends only when low == high. This happens once the middle term contains the
            // index; callers must pass startidx values below the total size vdim[terms.length].
            while( low < high )
            {
              p = (low+high) / 2;
              if ( startidx[i] < vdim[p] )
                high = p;
              else
                if (startidx[i] >= vdim[p+1])
                  low = p;
                else
                {
                  low = p;
                  high = p;
                }
            }
            
            p = low;
	      
            terms[p].inst(startidx[i] - vdim[p],rootbase + i-fromidx,inst,nzi,nzj);
          }

        }
  }

  /** 
    Instantiate all entries of a <tt>Variable[]</tt> list.
    @param terms List of variables.
    @param startidx Index of each entry in the concatenated variables.
    @param inst     Instantiated native indices, negative for semidefinite terms.
    @param nzi      Row subscript of semidefinite terms.
    @param nzj      Column subscript of semidefinite terms.
    */
  private static void inst(Variable [] terms, long [] startidx, int [] inst, int [] nzi, int [] nzj)
  { 
    inst(terms,0,startidx.length,startidx,0, inst,nzi,nzj);
  }

  /** 
    Cleanup and unlink from the task.
    */
  public void dispose()
  {
    // References are cleared so the task is released by super.dispose() without stale handles.
    for (int i = 0; i < vars_used; ++i)
      vars[i] = null;
    vars_used = 0;
    for (int i = 0; i < cons_used; ++i)
      cons[i] = null;
    cons_used = 0;
    super.dispose();
  }

  /**
    @param varindex Variable index.
    @param name Variable name.
    */
  protected void varname(int varindex,
      String name)
  {
    task_var_name(varindex,name);
  }

  /** 
    @param varindex Variable index.
    @param builder Variable name will be appended to this string buffer.
    */
  protected void nativeVarToStr(int varindex,
      StringBuffer builder)
  {
    // Valid native indices are 0 to natvarmap_num-1.
    if (varindex < 0 || varindex >= natvarmap_num)
      throw new IndexError("Native variable index out of bounds");
    
    vars[natvarmap_Var[varindex]].elementName(natvarmap_idx[varindex],builder);
  }

  /** 
    @param var Variable obtained from.
    @param ofs Offset on that variable.
    @param sign Sign of the slack variable.
    @param rhs RHS value for slack variable.
    */
  protected int append_linearvar(ModelVariable var, 
      long ofs,
      RelationKey sign,
      double rhs)
  { 
    // Create new slack variables.
    // Update mapping.
    int i = alloc_linearvar("",sign,rhs);
    
    // A slack's natvarmap entry records the given offset and the variable var as its owner.
    natvarmap_ensure(1);
    natvarmap_idx[i] = ofs;
    natvarmap_Var[i] = (int)var.varid;
    natvarmap_num += 1;

    return i;
  }

  /** 
    @param var Variable obtained from.
    @param ofs Offset on that variable.
    @param lb RHS lower bound.
    @param ub RHS upper bound.
    */
  protected int append_rangedvar(ModelVariable var, 
      long ofs,
      double lb,
      double ub)
  { 
    // Create new slack variables.
    // Update mapping.
    int i = alloc_rangedvar("",lb,ub);
    
    natvarmap_ensure(1);
    natvarmap_idx[i] = ofs;
    natvarmap_Var[i] = (int)var.varid;
    natvarmap_num += 1;
    
    return i;
  }

  /**
    Returns a reference to the Task object.
    Warning:
    By directly using the Task object you can jeopardize the whole
    solution process, for example if it is used for adding or
    removing variables from the problem. This is done at own risk.

    @return The Task instance used by the model.
    */
  public Task getTask()
  {
    return task_get();
  }

  /**
    Flush expression names to the task.
    */
  public void flushNames()
  {
    for (int i = 0; i < vars_used; ++i)
      vars[i].flushNames();
    for (int i = 0; i < cons_used; ++i)
      cons[i].flushNames();   
  }

  /**
    Write task to the file.
    @param filename Save file to disk.
    */
  public void writeTask(String filename)
  {
    flushNames();

    // The task may hold reserved but unused columns from task_alloc_vars. Trim them before writing
    // so the file holds only used variables, and record that nothing is reserved beyond that point
    // any more.
    task_setnumvar(task_vars_used);
    task_vars_allocated = task_vars_used;
    task_write(filename);
  }

  /**
    Obtain optimizer specific long integer information.
    @param iinfitem Information item name
    @return Value of information item.
    */
  public long getSolverLIntInfo(String iinfitem)
  {
    return task_get_liinf(iinfitem);
  }

  /**
    Obtain optimizer specific integer information.
    @param iinfitem Information item name
    @return Value of information item.
    */
  public int getSolverIntInfo(String iinfitem)
  {
    return task_get_iinf(iinfitem);
  }

  /**
    Obtain optimizer specific double information.
    @param dinfitem Information item name
    @return Value of information item.
    */
  public double getSolverDoubleInfo(String dinfitem)
  {
    return task_get_dinf(dinfitem);
  }

  /**
    Set callback handler.
    Sets the target for callbacks emitted by optimizer.
    @param dc The <tt>DataCallback</tt> handler.
    */
  public void setCallbackHandler(DataCallback dc)
  {
    task_setCallbackHandler(dc);
  }

  /**
    Set logging output stream.
    Sets the target writer for logging output from the optimizer.
    @param os The Writer handler for log output.
    */
  public void setLogHandler(Writer os) 
  {
    task_setLogHandler(os);
  }

  /**
    Set a parameter <tt>name</tt> to a value <tt>value</tt>.
    @param name Parameter name
    @param value Parameter value
    */
  public void setSolverParam(String name, double value)
  {
    Parameters.setParameter(this,name,value);
  }

  /**
    Set a parameter <tt>name</tt> to a value <tt>value</tt>.
    @param name Parameter name
    @param value Parameter value
    */
  public void setSolverParam(String name, int value)
  {
    Parameters.setParameter(this,name,value);
  }

  /**
    Set a parameter <tt>name</tt> to a value <tt>value</tt>.
    @param name Parameter name
    @param value Parameter value
    */
  public void setSolverParam(String name, String value)
  {
    Parameters.setParameter(this,name,value);
  }

  /**
    Signals break during running optimization. 
    */
  public void breakSolver()
  {
    task_break_solve();
  }

  /**
   Optimize current model.
   */
  public void solve() throws OptimizeError
  {
    // Starting points are pushed for all three solution types before the solve.
    flush_initsol(SolutionType.Interior);
    flush_initsol(SolutionType.Integer);
    flush_initsol(SolutionType.Basic);
    task_solve();
  }

  /**
    Flush stored solutions to Privelix.
    */
  public void flushSolutions()
  {
    flush_initsol(SolutionType.Interior);
    flush_initsol(SolutionType.Integer);
    flush_initsol(SolutionType.Basic);
  }

  /**
    Flush initsol solution to Privelix
    */
  private void flush_initsol(SolutionType sol)
  {
    // Before solving, entries the user never set are filled in from the current solution of that
    // type, or 0.0 if it has none. Entries that were set with setSolution_xx keep their values.
    if (initsol_xx != null)
    {
      try
      {
        SolutionStruct s = get_sol_cache(sol, true);

        if (s.xx != null)
        {
          for (int i = 0, initsol_xx_size = initsol_xx.length ; i < initsol_xx_size; ++i)
            if (!initsol_xx_flag[i])
              initsol_xx[i] = i < s.xx.length ? s.xx[i] : 0.0;
        }
        else
        {
          for (int i = 0, initsol_xx_size = initsol_xx.length ; i < initsol_xx_size ; ++i)
            if (!initsol_xx_flag[i])
              initsol_xx[i] = 0.0;
        }
      }
      catch (SolutionError ignored)
      {
        for (int i = 0, initsol_xx_size = initsol_xx.length ; i < initsol_xx_size ; ++i)
          if (!initsol_xx_flag[i])
            initsol_xx[i] = 0.0;
      }
        
      // The whole vector is written, so its length must not exceed the number of task variables.
      task_putxx_slice(sol,0,initsol_xx.length,initsol_xx);
    }
  }

  /**
    Get solution status of the dual variable
    for the selected solution (or the default one if
    not selected).
    */
  public SolutionStatus getDualSolutionStatus()
  {
    SolutionStruct s = null;
    if (solutionptr == SolutionType.Default)
    {
      if (sol_itg != null)
        s = sol_itg;
      else
        if (sol_bas != null)
          s = sol_bas;
        else
          s = sol_itr;
    }
    else
      if (solutionptr == SolutionType.Interior)
        s = sol_itr;
      else
        if (solutionptr == SolutionType.Basic)
          s = sol_bas;
        else
          if (solutionptr == SolutionType.Integer)
            s = sol_itg;

    // Undefined means no solution of that type exists; Unknown means the model changed since the
    // last solve.
    if (s == null) return SolutionStatus.Undefined;
    
    if ( !this.synched)
      return SolutionStatus.Unknown;

    else
      return s.dstatus;
  }

  /**
    Get solution status of the primal variable
    for the selected solution (or the default one if
    not selected).
    */
  public SolutionStatus getPrimalSolutionStatus() 
  {
    SolutionStruct s = null;
    if (solutionptr == SolutionType.Default)
    {
      if (sol_itg != null)
        s = sol_itg;
      else
        if (sol_bas != null)
          s = sol_bas;
        else
          s = sol_itr;
    }
    else
      if (solutionptr == SolutionType.Basic)
        s = sol_bas;
      else
        if (solutionptr == SolutionType.Integer)
          s = sol_itg;
        else
          s = sol_itr;    

    if (s == null) return SolutionStatus.Undefined;
    
    if ( !this.synched)
      return SolutionStatus.Unknown;
    else
      return s.pstatus;
  }


  /** 
    Get the dual objective value. 
    @return Objective value of the problem.
    */
  public double dualObjValue() throws SolutionError
  { 
    return get_sol_cache(SolutionType.Default,false).dobj;
  }

  /** 
    Get the primal objective value.
    @return Objective value of the problem.
    */
  public double primalObjValue() throws SolutionError
  {
    return get_sol_cache(SolutionType.Default,true).pobj;
  }


  /**
    Get the cached solution of the given type and check that its
    primal or dual status is acceptable.
    */
  protected SolutionStruct get_sol_cache(SolutionType type,boolean primal)
    throws SolutionError
  {
    SolutionStruct s = null;

    // Default selects solutionptr. If that is also Default, the integer solution is used if
    // present, then the basic one, then the interior one.
    SolutionType which = type;
    if (type == SolutionType.Default) which = solutionptr;
    if (which == SolutionType.Default)
    {
      if (sol_itg != null)
        s = sol_itg;
      else
        if (sol_bas != null)
          s = sol_bas;
        else
          s = sol_itr;
    }
    else
      if (which == SolutionType.Interior)
        s = sol_itr;
      else
        if (which == SolutionType.Basic)
          s = sol_bas;
        else
          if (which == SolutionType.Integer)
            s = sol_itg;

    if ( s == null) throw new SolutionError("Solution not available");
    else
    {
      // Returns the solution only if its status meets acceptable_sol; otherwise the exception
      // names both the actual and the required status.
      if ((primal && s.isPrimalAcceptable(acceptable_sol))
          || (!primal && s.isDualAcceptable(acceptable_sol)))
        return s;
      else
      {
        StringBuffer b = new StringBuffer();
        SolutionStatus actual = s.pstatus;
        if (!primal) actual = s.dstatus;

        b.a("Solution status is ");
        if (actual==SolutionStatus.Undefined)
          b.a("Undefined");
        else
          if (actual==SolutionStatus.Unknown)
            b.a("Unknown");
          else
            if (actual==SolutionStatus.Optimal)
              b.a("Optimal");
            else
              if (actual==SolutionStatus.NearOptimal)
                b.a("NearOptimal");
              else
                if (actual==SolutionStatus.Feasible)
                  b.a("Feasible");
                else
                  if (actual==SolutionStatus.NearFeasible)
                    b.a("NearFeasible");
                  else
                    if (actual==SolutionStatus.Certificate)
                      b.a("Certificate");
                    else
                      if (actual==SolutionStatus.NearCertificate)
                        b.a("NearCertificate");

        b.a(" but at least ");
        if (this.acceptable_sol==AccSolutionStatus.Anything)
          b.a("Anything");
        else
          if (this.acceptable_sol==AccSolutionStatus.Optimal)
            b.a("Optimal");
          else
            if (this.acceptable_sol==AccSolutionStatus.NearOptimal)
              b.a("NearOptimal");
            else
              if (this.acceptable_sol==AccSolutionStatus.Feasible)
                b.a("Feasible");
              else
                if (this.acceptable_sol==AccSolutionStatus.Certificate)
                  b.a("Certificate");

        b.a(" is expected");
        throw new SolutionError(b.toString());
      }
    }
  }

  /** 
    @param sub Indices of variables in the starting solution.
    @param val Values of variables in the starting solution.
    */
  protected void setSolution_xx(int [] sub, double [] val)
  {
    // The buffers must cover all variables that currently exist before indices in sub are written.
    ensure_initsol_xx();
    for (int i = 0, sub_size = sub.length; i < sub_size; ++i)
    {
      this.initsol_xx[sub[i]]      = val[i];
      this.initsol_xx_flag[sub[i]] = true;
    }
  }

  /** 
    Allocate space for saved solution.
    */
  protected void ensure_initsol_xx()
  {
    if (this.initsol_xx == null)
    {
      // Sized by natvarmap_num, the count of mapped native variables. A new array starts all zero
      // and all false.
      this.initsol_xx      = new double[this.natvarmap_num];
      this.initsol_xx_flag = new boolean[this.natvarmap_num];
    }
    else
      if (this.initsol_xx.length < this.natvarmap_num)
      {
        // resize
        double[]  old_initsol_xx      = this.initsol_xx;
        boolean [] old_initsol_xx_flag = this.initsol_xx_flag;
        this.initsol_xx      = new double[ this.natvarmap_num ];
        this.initsol_xx_flag = new boolean[ this.natvarmap_num ];

        Tools.arraycopy(old_initsol_xx,0,this.initsol_xx,0,old_initsol_xx.length); 
        for  (int i = 0; i < old_initsol_xx_flag.length; ++i)
          this.initsol_xx_flag[i] = old_initsol_xx_flag[i];
      }
  }

  /**
    @see privelix.fusion.Model#getDualSolutionStatus
    */
  protected double [][] getSolution_bars(SolutionType which)
    throws SolutionError
  {
    return get_sol_cache(which,false).bars;
  }
  /**
    @see privelix.fusion.Model#getPrimalSolutionStatus
    */
  protected double [][] getSolution_barx(SolutionType which)
    throws SolutionError
  {
    return get_sol_cache(which,true).barx;
  }
  /**
    @see privelix.fusion.Model#getDualSolutionStatus
    */
  protected double []   getSolution_y(SolutionType which) 
    throws SolutionError
  {
    return get_sol_cache(which,false).y;
  }
  /**
    @see privelix.fusion.Model#getPrimalSolutionStatus
    */
  protected double []   getSolution_xc(SolutionType which) 
    throws SolutionError
  {
    return get_sol_cache(which,true).xc;
  }
  /**
    @see privelix.fusion.Model#getDualSolutionStatus
    */
  protected double []   getSolution_snx(SolutionType which) 
    throws SolutionError
  {
    return get_sol_cache(which,false).snx;
  }
  /**
    @see privelix.fusion.Model#getDualSolutionStatus
    */
  protected double []   getSolution_suc(SolutionType which) 
    throws SolutionError
  {
    return get_sol_cache(which,false).suc;
  }
  /**
    @see privelix.fusion.Model#getDualSolutionStatus
    */
  protected double []   getSolution_slc(SolutionType which) 
    throws SolutionError
  {
    return get_sol_cache(which,false).slc;
  }
  /**
    @see privelix.fusion.Model#getDualSolutionStatus
    */
  protected double []   getSolution_sux(SolutionType which) 
    throws SolutionError
  {
    return get_sol_cache(which,false).sux;
  }
  /**
    @see privelix.fusion.Model#getDualSolutionStatus
    */
  protected double []   getSolution_slx(SolutionType which) 
    throws SolutionError
  {
    return get_sol_cache(which,false).slx;
  }
  /**
    @see privelix.fusion.Model#getPrimalSolutionStatus
    */
  protected double []   getSolution_xx(SolutionType which) 
    throws SolutionError
  {
    return get_sol_cache(which,true).xx;
  }


  /**
    Select solution for querying. 
    @param s Type of solution.
    */
  public void selectedSolution(SolutionType s)
  {
    // Default lets get_sol_cache choose between integer, basic and interior.
    solutionptr = s;
  }

  /**
    Get acceptance condition for the solution of the model.

    @return Solution status.
    */
  public AccSolutionStatus getAcceptedSolutionStatus()
  { 
    return acceptable_sol; 
  }

  /**
    Specify acceptance condition of the solution.

    @param s Solution acceptance condition.
    */
  public void acceptedSolutionStatus(AccSolutionStatus s)
  {
    acceptable_sol = s;
  }

  /**
    Get problem status for the selected solution.
    @param type Solution type to use.
    @return Problem status
    */
  public ProblemStatus getProblemStatus(SolutionType type)
  {
    SolutionStruct s = null;
    if (type == SolutionType.Default)
    {
      if (sol_itg != null)
        s = sol_itg;
      else
        if (sol_bas != null)
          s = sol_bas;
        else
          s = sol_itr;
    }
    else
      if (type == SolutionType.Interior)
        s = sol_itr;
      else
        if (type == SolutionType.Basic)
          s = sol_bas;
        else
          if (type == SolutionType.Integer)
            s = sol_itg;

    // Without a solution of that type, the problem status is Unknown.
    if ( s == null) return ProblemStatus.Unknown;
    else return s.probstatus;
  }

  /**
    Get the solution status of the dual variable
    for the selected solution type.
    @param which Solution type.
    @return Solution status
    */
  public SolutionStatus getDualSolutionStatus(SolutionType which)
  {
    return getSolutionStatus(which,false);
  }
  /**
    Get the solution status of the primal variable
    for the selected solution type.
    @param which Solution type.
    @return Solution status
    */
  public SolutionStatus getPrimalSolutionStatus(SolutionType which)
  {
    return getSolutionStatus(which,true);
  }
  
  /**
    @see privelix.fusion.Model#getDualSolutionStatus
    @see privelix.fusion.Model#getPrimalSolutionStatus
    */
  protected SolutionStatus getSolutionStatus(SolutionType which,boolean primal)
  {
    // The solution is chosen as in get_sol_cache, but its status is reported whatever the
    // accepted status: Undefined if there is none, Unknown if the model changed since the solve.
    SolutionType t = which == SolutionType.Default ? solutionptr : which;
    SolutionStruct s = t == SolutionType.Interior ? sol_itr : t == SolutionType.Basic ? sol_bas : t == SolutionType.Integer ? sol_itg
                     : sol_itg != null ? sol_itg : sol_bas != null ? sol_bas : sol_itr;
    if (s == null) return SolutionStatus.Undefined;
    if (!synched) return SolutionStatus.Unknown;
    return primal ? s.pstatus : s.dstatus;
  }

  /** 
    @param name Objective value name.
    @param sense Objective sense.
    @param expr Objective expression.
    */
  private void objective_(String name,
      ObjectiveSense sense,
      Expression expr)
  {
    task_putobjectivename(name);
    
    // The objective must be a scalar expression.
    if (expr.getShape().size != 1)
      throw new LengthError("Objective expression must be of size 1.");
    if (sense != ObjectiveSense.Minimize && sense != ObjectiveSense.Maximize)
      throw new LengthError("Objective sense required.");
    
    FlatExpr flat_expr = expr.eval();

    for (int i = 0; i < flat_expr.x.length; ++i)
    {
      if (flat_expr.x[i].getModel() != null && flat_expr.x[i].getModel() != this)
        throw new ModelError("Expression belong to different models");
    }

    int [] idx;
    double [] cof;
    double  cst = 0;

    int linnzc, semidefnzc;

    int nzobj = flat_expr.subj.length;

    int [] nzi = new int[nzobj];
    int [] nzj = new int[nzobj];
    int [] nzk = new int[nzobj];

    // Native indices go into nzi. Semidefinite terms get a negative index, with their matrix row
    // and column in nzj and nzk.
    inst(flat_expr.x,flat_expr.subj,nzi,nzj,nzk);

    // count linear and semidefinite terms
    linnzc  = 0;

    for (int i = 0; i < nzobj; ++i)
    {
      if ( nzi[i] >= 0 ) ++linnzc;
    }
    semidefnzc = nzobj - linnzc;

    // With only linear terms, the instantiated indices and the coefficients are passed on
    // unchanged.
    if (semidefnzc == 0)
    {
      cof = flat_expr.cof;
      idx  = nzi;
    }
    else
    {
      int p = 0;
      cof = new double[linnzc];    
      idx  = new int     [linnzc];
      for (long i = flat_expr.ptrb[0]; i < flat_expr.ptrb[1]; ++i)
      {
        if ( nzi[(int)i] >= 0)
        {
          idx[p] = nzi[(int)i];
          cof[p] = flat_expr.cof[(int)i];
          ++p;
        }
      }
    }

    // Only the first constant entry applies, because the objective has size 1.
    if (flat_expr.bfix != null)
      cst = flat_expr.bfix[0];

    task_putobjective(sense==ObjectiveSense.Maximize,idx,cof,cst);
    
    if (semidefnzc > 0)
    {
      // semidefinite terms
      long semidefobjnzc = 0;
      for (long i = flat_expr.ptrb[0]; i < flat_expr.ptrb[1]; ++i)
        if (nzi[(int)i] < 0)
          ++semidefobjnzc;
      
      if ( semidefobjnzc > 0 )
      {
        long [] semidefidx = new long[(int)semidefobjnzc];
        for (long i = flat_expr.ptrb[0], p = 0; i < flat_expr.ptrb[1]; ++i)
          if (nzi[(int)i] < 0)
            semidefidx[(int)p++] = i;
        
        // sort subscripts
        CommonTools.argQsort(semidefidx,nzi,null,0L,semidefobjnzc);
        int beg = 0;
        while (beg < semidefobjnzc)
        {
          int i = beg++;
          while(beg < semidefobjnzc && nzi[(int)semidefidx[beg]] == nzi[(int)semidefidx[beg-1]]) ++beg;

          // sort the non-zeros of each matrix by subscripts
          CommonTools.argQsort(semidefidx,nzj,nzk,i,beg);
          
          int barnzc = 1;
          for (int p = i+1; p < beg; ++p)
          {
            long midx = semidefidx[p], ridx = semidefidx[p-1];
            if (nzj[(int)midx] != nzj[(int)ridx] || nzk[(int)midx] != nzk[(int)ridx])
              barnzc += 1;
          }

          int [] barsubi = new int[barnzc];
          int [] barsubj = new int[barnzc];
          double[] barsubc = new double[barnzc];

          barsubi[0] = nzj[(int)semidefidx[i]];
          barsubj[0] = nzk[(int)semidefidx[i]];
          // Off-diagonal coefficients are halved, because the symmetric matrix counts them twice.
          if (barsubi[0] == barsubj[0])
            barsubc[0] = flat_expr.cof[(int)semidefidx[i]];
          else
            barsubc[0] = .5 * flat_expr.cof[(int)semidefidx[i]];

          int barc = 0;
          for (int p = i+1; p < beg; ++p)
          {
            long midx = semidefidx[p];
            long ridx = semidefidx[p-1];
            
            if (nzj[(int)midx] != nzj[(int)ridx] || nzk[(int)midx] != nzk[(int)ridx])
            {
              ++barc;
              barsubi[barc] = nzj[(int)midx];
              barsubj[barc] = nzk[(int)midx];
            }
            if (barsubi[barc] == barsubj[barc])
              barsubc[barc] += flat_expr.cof[(int)midx];
            else
              barsubc[barc] += .5 * flat_expr.cof[(int)midx];
          }

          // Decodes semidefinite variable j from its native index -(j+1).
          int j  = -(nzi[(int)semidefidx[i]]+1);
          int mi = task_append_barmatrix(task_barvardim(j),barsubi,barsubj,barsubc);
          task_putbarcj(j,mi);   
        }
      }
    }
  }

  /**
    Set a constant objective to be minimized.
    @param constant Constant objective value.
    */
  public void objective(double constant)
  {
    // A constant objective with nothing to optimise still sets the sense and the constant term.
    objective_("",ObjectiveSense.Minimize,Expr.constTerm(constant));
  }
  /**
    Set objective value.  Set objective of the form <tt>sense [constant]</tt>
    @param sense Objective sense.
    @param constant Constant objective value.
    */
  public void objective(ObjectiveSense sense,double constant)
  {
    objective_("",sense,Expr.constTerm(constant));
  }
  /**
    Set objective value.  Set objective of the form <tt>sense [var]</tt>
    @param sense Objective sense.
    @param var Objective variable.
    */
  public void objective(ObjectiveSense sense,Variable var)
  {
    objective_("",sense,var.asExpr());
  }

  /** 
    Set objective value.  Set objective of the form <tt>sense [expr]</tt>
    @param sense Objective sense.
    @param expr Objective expression.
    */
  public void objective(ObjectiveSense sense, Expression expr)
  {
    objective_("",sense,expr);
  }
  /**
    Set a named constant objective to be minimized.
    @param name Objective name.
    @param constant Constant objective value.
    */
  public void objective(String name, double constant)
  {
    objective_(name,ObjectiveSense.Minimize,Expr.constTerm(constant));
  }
  /**
    Set objective value.  Set objective of the form <tt>sense [constant]</tt>
    @param name Objective name.
    @param sense Objective sense.
    @param constant Constant objective value.
    */
  public void objective(String name, ObjectiveSense sense, double constant)
  {
    objective_(name,sense,Expr.constTerm(constant));
  }
  /**
    Set objective value.  Set objective of the form <tt>sense [var]</tt>
    @param name Objective name.
    @param sense Objective sense.
    @param var Objective variable.
    */
  public void objective(String name,ObjectiveSense sense,Variable var)
  {
    objective_(name,sense,var.asExpr());
  }

  /**
    Set objective value.  Set objective of the form <tt>sense [expr]</tt>
    @param name Objective name.
    @param sense Objective sense.
    @param expr Objective expression.
    */
  public void objective(String name, ObjectiveSense sense, Expression expr)
  {
    objective_(name,sense,expr);
  }

  /**
    Adds a conic constraint on a variable to the model.
    @param var Variable receiving conic constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Variable var, QConeDomain dom)
  {
    return constraint_("",null,var.asExpr(),dom);
  }

  /**
    Adds a named conic constraint on a variable to the model.
    @param name Constraint name.
    @param var Variable receiving constraint.
    @param dom Constraint domain.
    */

  public Constraint constraint(String name,Variable var, QConeDomain dom)
  {
    return constraint_(name,null,var.asExpr(),dom);
  }

  /**
    Adds a conic constraint on a variable to the model.
    @param shape Optional override shape.
    @param var Variable receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Set shape, Variable var, QConeDomain dom)
  {
    return constraint_("",shape,var.asExpr(),dom);
  }

  /**
    Adds a named conic constraint on a variable to the model.
    @param name Constraint name.
    @param shape Optional override shape.
    @param var Variable receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name,Set shape, Variable var, QConeDomain dom)
  {
    return constraint_(name,shape,var.asExpr(),dom);
  }

    /**
    Adds a constraint to the model. Set constraint of the form <tt>var in [lb,ub]</tt>
    @param var Variable receiving constraint.
    @param dom Variable domain.
    */
  public Constraint constraint(Variable var, RangeDomain dom)
  {
    return constraint_("",null,var.asExpr(),dom);
  }

  /**
    Adds a constraint to the model. Set constraint of the form <tt>var in [lb,ub]</tt>
    @param name Constraint name.
    @param var Variable receiving constraint.
    @param dom Variable domain.
    */
  public Constraint constraint(String name,Variable var, RangeDomain dom)
  {
    return constraint_(name,null,var.asExpr(),dom);
  }

  /**
    Adds a constraint to the model. Set constraint of the form <tt>var in [lb,ub]</tt>
    @param shape Optional override shape.
    @param var Variable receiving constraint.
    @param dom Variable domain.
    */
  public Constraint constraint(Set shape,Variable var, RangeDomain dom)
  {
    return constraint_("",shape,var.asExpr(),dom);
  }

  /**
    Adds a constraint to the model. Set constraint of the form <tt>var in [lb,ub]</tt>
    @param name Constraint name.
    @param shape Optional override shape.
    @param var Variable receiving constraint.
    @param dom Variable domain.
    */
  public Constraint constraint(String name,Set shape, Variable var, RangeDomain dom)
  {
    return constraint_(name,shape,var.asExpr(),dom);
  }

  /**
    Add a constraint to the model. Set constraint of the form <tt>var key level</tt>.
    @param var Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Variable var, LinearDomain dom)
  {
    return constraint_("",null,var.asExpr(),dom);
  }
  /**
    Add a named constraint to the model. Set constraint of the form <tt>var key level</tt>.
    @param name Constraint name.
    @param var Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name, Variable var, LinearDomain dom)
  {
    return constraint_(name,null,var.asExpr(),dom);
  }
  /**
    Add a constraint to the model. Set constraint of the form <tt>var key level</tt>.
    @param shape Optional override shape.
    @param var Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Set shape, Variable var, LinearDomain dom)
  {
    return constraint_("",shape,var.asExpr(),dom);
  }
  /**
    Add a named constraint to the model. Set constraint of the form <tt>var key level</tt>.
    @param name Constraint name.
    @param shape Optional override shape.
    @param var Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name, Set shape, Variable var, LinearDomain dom)
  {
    return constraint_(name,shape,var.asExpr(),dom);
  }
  /**
    Add a linear semidefinite constraint on a variable to the model.
    @param var Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Variable var, LinPSDDomain dom)
  {
    return constraint_("",var.asExpr(),dom);
  }
  /**
    Add a named linear semidefinite constraint on a variable to the model.
    @param name Constraint name.
    @param var Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name, Variable var, LinPSDDomain dom)
  {
    return constraint_(name,var.asExpr(),dom);
  }

  /**
    Add a semidefinite constraint on a variable to the model.
    @param var Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Variable var,PSDDomain dom)
  {
    return constraint_("",var.asExpr(),dom);
  }
  /**
    Add a named semidefinite constraint on a variable to the model.
    @param name Constraint name.
    @param var Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name, Variable var, PSDDomain dom)
  {
    return constraint_(name,var.asExpr(),dom);
  }

  /**
    Add a conic constraint on an expression to the model.
    @param expr Expression receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Expression expr,QConeDomain dom)
  {
    return constraint_("",null,expr,dom);
  }

  /**
    Add a named conic constraint on an expression to the model.
    @param name Constraint name.
    @param expr Expression receiving constraint.
    @param dom Constraint domain.
    */

  public Constraint constraint(String name,Expression expr,QConeDomain dom)
  {
    return constraint_(name,null,expr,dom);
  }

  /**
    Add a conic constraint on an expression to the model.
    @param shape Optional override shape.
    @param expr Expression receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Set shape, Expression expr,QConeDomain dom)
  {
    return constraint_("",shape,expr,dom);
  }

  /**
    Add a named conic constraint on an expression to the model.
    @param name Constraint name.
    @param shape Optional override shape.
    @param expr Expression receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name,Set shape, Expression expr,QConeDomain dom)
  {
    return constraint_(name,shape,expr,dom);
  }

  /**
    Adds a constraint to the model. Set constraint of the form <tt>expr in [lb,ub]</tt>
    @param expr Expression receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Expression expr,RangeDomain dom)
  {
    return constraint_("",null,expr,dom);
  }

  /** 
    Adds a constraint to the model. Set constraint of the form <tt>expr in [lb,ub]</tt>
    @param name Constraint name.
    @param expr Expression receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name,Expression expr,RangeDomain dom)
  {
    return constraint_(name,null,expr,dom);
  }

  /**
    Adds a constraint to the model. Set constraint of the form <tt>expr in [lb,ub]</tt>
    @param shape Optional override shape.
    @param expr Expression receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Set shape,Expression expr,RangeDomain dom)
  {
    return constraint_("",shape,expr,dom);
  }

  /**
    Adds a constraint to the model. Set constraint of the form <tt>expr in [lb,ub]</tt>
    @param name Constraint name.
    @param shape Optional override shape.
    @param expr Expression receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name,Set shape, Expression expr,RangeDomain dom)
  {
    return constraint_(name,shape,expr,dom);
  }

  /**
    Add a constraint to the model. Set constraint of the form <tt>expr key level</tt>.
    @param expr Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Expression expr, LinearDomain dom)
  {
    return constraint_("",null,expr,dom);
  }
  /**
    Add a named constraint to the model. Set constraint of the form <tt>expr key level</tt>.
    @param name Constraint name.
    @param expr Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name, Expression expr, LinearDomain dom)
  {
    return constraint_(name,null,expr,dom);
  }
  /**
    Add a constraint to the model. Set constraint of the form <tt>expr key level</tt>.
    @param shape Optional override shape.
    @param expr Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(Set shape, Expression expr, LinearDomain dom)
  {
    return constraint_("",shape,expr,dom);
  }
  /**
    Add a named constraint to the model. Set constraint of the form <tt>expr key level</tt>.
    @param name Constraint name.
    @param shape Optional override shape.
    @param expr Receiving constraint.
    @param dom Constraint domain.
    */
  public Constraint constraint(String name, Set shape, Expression expr, LinearDomain dom)
  {
    return constraint_(name,shape,expr,dom);
  }
  /**
    Add a linear semidefinite constraint to the model.
    @param expr Constrained expression.
    @param dom Expression domain.
    */
  public Constraint constraint(Expression expr, LinPSDDomain dom)
  {
    return constraint_("",expr,dom);
  }
  /**
    Add a named linear semidefinite constraint to the model.
    @param name Constraint name.
    @param expr Constrained expression.
    @param dom Expression domain.
    */
  public Constraint constraint(String name, Expression expr, LinPSDDomain dom)
  {
    return constraint_(name,expr,dom);
  }

  /**
    Add a semidefinite constraint to the model.
    @param expr Constrained expression.
    @param dom Expression  domain.
    */
  public Constraint constraint(Expression expr,PSDDomain dom)
  {
    return constraint_("",expr,dom);
  }
  /**
    Add a named semidefinite constraint to the model.
    @param name Constraint name.
    @param expr Constrained expression.
    @param dom Expression domain.
    */
  public Constraint constraint(String name, Expression expr, PSDDomain dom)
  {
    return constraint_(name,expr,dom);
  }

  /**
    Create a symmetric positive semidefinite variable.
    @param dom Variable domain.
    */
  public Variable variable(LinPSDDomain dom)
  {
    return variable_("",dom.shape,dom);
  }
  /**
    Create a symmetric positive semidefinite variable.
    @param dimi Variable dimension.
    @param dimj Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(int dimi, int dimj, LinPSDDomain dom)
  {
    return variable_("",Set.make(dimi,dimi,dimj),dom);
  }
  /**
    Create a symmetric positive semidefinite variable.
    @param dim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(int dim, LinPSDDomain dom)
  {
    return variable_("",Set.make(dim,dim),dom);
  }
  /**
    Create a named symmetric positive semidefinite variable.
    @param name Variable name.
    @param dom Variable domain.
    */
  public Variable variable(String name, LinPSDDomain dom)
  {
    return variable_(name,null,dom);
  }

  /**
    Create a named symmetric positive semidefinite variable.
    @param dimi Variable dimension.
    @param dimj Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(String name, int dimi, int dimj, LinPSDDomain dom)
  {
    return variable_(name,Set.make(dimi,dimi,dimj),dom);
  }
  /**
    Create a named symmetric positive semidefinite variable.
    @param dim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(String name, int dim, LinPSDDomain dom)
  {
    return variable_(name,Set.make(dim,dim),dom);
  }
  /**
    Create a named symmetric positive semidefinite variable.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(String name, Set shape, LinPSDDomain dom)
  {
    return variable_(name,shape,dom);
  }

  /**
    Create a symmetric positive semidefinite variable.
    @param dom Variable domain.
    */
  public Variable variable(PSDDomain dom)
  {
    return variable_("",dom.shape,dom);
  }
  /**
    Create a symmetric positive semidefinite variable.
    @param dimi Variable dimension.
    @param dimj Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(int dimi, int dimj, PSDDomain dom)
  {
    return variable_("",Set.make(dimi,dimi,dimj),dom);
  }
  /**
    Create a symmetric positive semidefinite variable.
    @param dim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(int dim, PSDDomain dom)
  {
    return variable_("",Set.make(dim,dim),dom);
  }
  /**
    Create a named symmetric positive semidefinite variable.
    @param name Variable name.
    @param dom Variable domain.
    */
  public Variable variable(String name, PSDDomain dom)
  {
    return variable_(name,null,dom);
  }

  /**
    Create a named symmetric positive semidefinite variable.
    @param dimi Variable dimension.
    @param dimj Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(String name, int dimi, int dimj, PSDDomain dom)
  {
    return variable_(name,Set.make(dimi,dimi,dimj),dom);
  }
  /**
    Create a named symmetric positive semidefinite variable.
    @param dim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(String name, int dim, PSDDomain dom)
  {
    return variable_(name,Set.make(dim,dim),dom);
  }
  /**
    Create a named symmetric positive semidefinite variable.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(String name, Set shape, PSDDomain dom)
  {
    return variable_(name,shape,dom);
  }


  /**
    Create a symmetric matrix variable.
    @param dim Variable dimension.
    @param dom Variable domain.
    */
  public SymmetricVariable variable(int dim, SymmetricLinearDomain dom)
  {
    return variable_("",dim,dom);
  }
  /**
    Create a named symmetric matrix variable.
    @param dim Variable dimension.
    @param dom Variable domain.
    */
  public SymmetricVariable variable(String name, int dim, SymmetricLinearDomain dom)
  {
    return variable_(name,dim,dom);
  }
  /**
    Create a symmetric ranged matrix variable.
    @param dim Variable dimension.
    @param dom Variable domain.
    */
  public SymmetricVariable variable(int dim, SymmetricRangeDomain dom)
  {
    return (SymmetricVariable)ranged_variable("",dim,dom);
  }
  /**
    Create a named symmetric ranged matrix variable.
    @param dim Variable dimension.
    @param dom Variable domain.
    */
  public SymmetricVariable variable(String name, int dim, SymmetricRangeDomain dom)
  {
    return (SymmetricVariable)ranged_variable(name,dim,dom);
  }
  /**
    Create a model variable belonging to a quadratic cone.
    @param dom Variable domain.
    */
  public Variable variable(QConeDomain dom)
  {
    return variable_("",null,dom);
  }
  /**
    Create a constrained model variable.
    @param dom Variable domain.
    */
  public Variable variable(RangeDomain dom)
  {
    return ranged_variable("",null,dom);
  }
  /**
    Create a constrained model variable.
    @param dom Variable domain.
    */
  public Variable variable(LinearDomain dom)
  {
    return variable_("",null,dom);
  }
  /**
    Create a constrained model variable.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(int [] shape, RangeDomain dom)
  {
    return ranged_variable("",Set.make(shape),dom);
  }

  /**
    Create a constrained model variable.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(int [] shape, LinearDomain dom)
  {
    return variable_("",Set.make(shape),dom);
  }

  /**
    Create a constrained model variable.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(Set shape, QConeDomain dom)
  {
    return variable_("",shape,dom);
  }
  
  /**
    Create a constrained model variable.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(Set shape,RangeDomain dom)
  {
    return ranged_variable("",shape,dom);
  }

  /**
    Create a constrained model variable.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(Set shape, LinearDomain dom)
  {
    return variable_("",shape,dom);
  }

  /**
    Create a constrained model variable.
    @param ndim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(int ndim, QConeDomain dom)
  {
    return variable_("",Set.make(ndim),dom);
  }

  /**
    Create a constrained model variable.
    @param ndim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(int ndim,RangeDomain dom)
  {
    return ranged_variable("",Set.make(ndim),dom);
  }

  /**
    Create a constrained model variable.
    @param ndim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(int ndim, LinearDomain dom)
  {
    return variable_("",Set.make(ndim),dom);
  }

  /**
    Create a model variable with default domain <tt>R</tt>.
    @param shape Variable shape.
    */
  public Variable variable(int [] shape)
  {
    return variable_("",Set.make(shape),Domain.unbounded());
  }

  /**
    Create a model variable with default domain <tt>R</tt>.
    @param dim Variable dimension.
    */
  public Variable variable(int dim)
  {
    return variable_("",Set.make(dim),Domain.unbounded());
  }

  /**
    Create a scalar model variable with default domain <tt>R</tt>.
    */
  public Variable variable()
  {
    return variable_("",Set.make(1),Domain.unbounded());
  }

  /**
    Create a named model variable belonging to a quadratic cone.
    @param name Variable name.
    @param dom Variable domain.
    */
  public Variable variable(String name, QConeDomain dom)
  {
    return variable_(name,null,dom);
  }

  /**
    Create a named model variable.
    @param name Variable name.
    @param dom Variable domain.
    */
  public Variable variable(String name,RangeDomain dom)
  {
    return ranged_variable(name,null,dom);
  }

  /**
    Create a named model variable.
    @param name Variable name.
    @param dom Variable domain.
    */
  public Variable variable(String name,LinearDomain dom)
  {
    return variable_(name,null,dom);
  }

  /**
    Create a named constrained model variable.
    @param name Variable name.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(String name, int [] shape, RangeDomain dom)
  {
    return ranged_variable(name,Set.make(shape),dom);
  }

  /**
    Create a named constrained model variable.
    @param name Variable name.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(String name, int [] shape, LinearDomain dom)
  {
    return variable(name,Set.make(shape),dom);
  }

  /**
    Create a named constrained model variable belonging to a quadratic cone.
    @param name Variable name.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(String name, Set shape, QConeDomain dom)
  {
    return variable_(name,shape,dom);
  }

  /**
    Create a named ranged model variable.
    @param name Variable name.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(String name, Set shape, RangeDomain dom)
  {
    return ranged_variable(name,shape,dom);
  }

  /**
    Create a named constrained model variable.
    @param name Variable name.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  public Variable variable(String name, Set shape, LinearDomain dom)
  {
    return variable_(name,shape,dom);
  }
   
  /**
    Create a named constrained model variable.
    @param name Variable name.
    @param ndim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(String name, int ndim, QConeDomain dom)
  {
    return variable_(name,Set.make(ndim),dom);
  }

  /**
    Create a named constrained model variable.
    @param name Variable name.
    @param ndim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(String name,int ndim,RangeDomain dom)
  {
    return ranged_variable(name,Set.make(ndim),dom);
  }

  /**
    Create a named constrained model variable.
    @param name Variable name.
    @param ndim Variable dimension.
    @param dom Variable domain.
    */
  public Variable variable(String name, int ndim, LinearDomain dom)
  {
    return variable_(name,Set.make(ndim),dom);
  }

  /**
    Create a named model variable with default domain <tt>R</tt>.
    @param name Variable name.
    @param shape Variable shape.
    */
  public Variable variable(String name, int [] shape)
  {
    return variable_(name,Set.make(shape),Domain.unbounded());
  }

  /**
    Create a named model variable with default domain <tt>R</tt>.
    @param name Variable name.
    @param ndim Variable dimension.
    */
  public Variable variable(String name, int ndim)
  {
    return variable_(name,Set.make(ndim),Domain.unbounded());
  }

  /**
    Create a named scalar model variable with default domain <tt>R</tt>.
    @param name Variable name.
    */
  public Variable variable(String name)
  {
    return variable_(name,Set.make(1),Domain.unbounded());
  }

  /**
    Create a named symmetric ranged model variable.
    @param name Variable name.
    @param ndim Optional variable dimension.
    @param dom Variable domain.
    */
  private Variable ranged_variable(String name,int ndim,SymmetricRangeDomain dom)
  {
    SymRangedVariable var = null;
    // duplicate check
    if (name.length() > 0 && hasVariable(name))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
    int shape_size = 0;

    if (ndim>0)
    {
      if ( dom.dim > 0 && dom.dim != ndim )
        throw new DimensionError("Mismatching shape and domain");
      shape_size = ndim;
    }
    else
    {
      if (dom.dim > 0)
        shape_size = dom.dim;
      else
        shape_size = 1;
    }
    
    // Guarantee that we can maintain consistent state even
    // in case of failure.
    int saved_vars           = this.task_vars_used;
    int saved_cons           = this.task_numcon();
    int saved_conic_cons     = this.task_numcone();
    int saved_barvars        = this.task_numbarvar();
    
    try
    {
      int var_linear_sub_size = shape_size * (shape_size+1)/2;
      int var_linear_subj_idx = 0;
      int [] sub_variables = null;
      if ( dom.sparse_flag)
      {
        var_linear_subj_idx = this.task_alloc_vars(var_linear_sub_size);
 
        natvarmap_ensure(var_linear_sub_size);
        this.natvarmap_num += var_linear_sub_size;
          
        double [] lb, ub;
        {
          double [] tmplb=new double[1024];
          int ptr = 0;
          for (int i = 0; i < shape_size; ++i)
            for (int j = 0; j <= i; ++j)
            {
              if (tmplb.length == ptr)
              {
                double [] newtmp = new double[2*tmplb.length]; 
                System.arraycopy(tmplb,0,newtmp,0,tmplb.length);
                tmplb = newtmp;
              }
              // The packed lower-triangle position of (i, j) is i*(i+1)/2 + j.
              tmplb[ptr++] = dom.get_lb_item(i*shape_size+j);
            }
          if (tmplb.length > ptr)
          {
            double [] tmplb2 = new double[ptr]; 
            System.arraycopy(tmplb,0,tmplb2,0,ptr);
            lb = tmplb2;
          }
          else
            lb = tmplb;
        }
        
        {
          double [] tmpub=new double[1024];
          int ptr = 0;
          for (int i = 0; i < shape_size; ++i)
            for (int j = 0; j <= i; ++j)
            {
              if (tmpub.length == ptr)
              {
                double [] newtmp = new double[2*tmpub.length]; 
                System.arraycopy(tmpub,0,newtmp,0,tmpub.length);
                tmpub = newtmp;
              }
              tmpub[ptr++] = dom.get_ub_item(i*shape_size+j);
            }
          if (tmpub.length > ptr)
          {
            double [] tmpub2 = new double[ptr]; 
            System.arraycopy(tmpub,0,tmpub2,0,ptr);
            ub = tmpub2;
          }
          else
            ub = tmpub;
        }
        this.task_var_putboundslice_ra(var_linear_subj_idx, var_linear_subj_idx+var_linear_sub_size,lb,ub);
          
        sub_variables = new int[ var_linear_sub_size ];
        for (int i = 0; i < var_linear_sub_size ; ++i)
          sub_variables[i] = var_linear_subj_idx+i;
        // Packed entry (i, j) is the element i*shape_size+j of the matrix.
        for (int i = 0, z = var_linear_subj_idx; i < shape_size; ++i)
          for (int j = 0; j <= i; ++j) natvarmap_idx[z++] = i*shape_size+j;
        for (int i = 0; i < var_linear_sub_size; ++i)
          this.natvarmap_Var[i+var_linear_subj_idx] = vars_used; 
      }

      var = new SymRangedVariable(this,name,dom,shape_size,sub_variables,this.numVariables());
      if (dom.cardinal_flag)
        var.makeInteger();
    } finally {
      // var is set only as the last step inside try. If it is still null, an exception occurred
      // and the partially appended task data must be removed.
      if (var==null)
      {
        this.task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }

    // The variable is registered only after it was built successfully, so a failure never leaves a
    // half-made entry in vars.
    addVariable(name,var);
      
    return var;

  }

  /**
    Create a named ranged model variable.
    @param name Variable name.
    @param shape Optional variable shape.
    @param dom Variable domain.
    */
  private Variable ranged_variable(String name,Set shape,RangeDomain dom)
  {
    ModelVariable var = null;
    // duplicate check
    if (name.length() > 0 && hasVariable(name))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
    Set new_shape = null;

    if (shape != null)
    {
      if ( !dom.match_shape(shape) )
        throw new DimensionError("Mismatching shape and domain");
      new_shape = shape;
    }
    else 
    {
      new_shape = dom.shape;
      // Without a given or domain shape the variable is a scalar.
      if (new_shape == null) new_shape = new IntSet(1);
    }
    
    // Guarantee that we can maintain consistent state even
    // in case of failure.
    int saved_vars           = this.task_vars_used;
    int saved_cons           = this.task_numcon();
    int saved_conic_cons     = this.task_numcone();
    int saved_barvars        = this.task_numbarvar();
    
    try
    {
      int var_linear_sub_size = (int)new_shape.size;
      int var_linear_subj_idx = 0;
      int [] sub_variables = null;
      if ( !dom.sparse_flag)
      {
        // polyhedral domain  
        var_linear_subj_idx = this.task_alloc_vars(var_linear_sub_size);
 
        natvarmap_ensure(var_linear_sub_size);
        this.natvarmap_num += var_linear_sub_size;
          
        {
          // polyhedral domain
          int p = 0;
          double [] lb = new double[ var_linear_sub_size ];
          for (long i = 0; i < var_linear_sub_size; ++i)
            lb[p++] = dom.get_lb_item(i);
          p = 0;
          double [] ub = new double[ var_linear_sub_size ];
          for (long i = 0; i < var_linear_sub_size; ++i)
            ub[p++] = dom.get_ub_item(i);

          this.task_var_putboundslice_ra(var_linear_subj_idx, var_linear_subj_idx+var_linear_sub_size,lb,ub);
          
        }
        
        sub_variables = new int[ var_linear_sub_size ];
        for (int i = 0; i < var_linear_sub_size ; ++i)
          sub_variables[i] = var_linear_subj_idx+i;
        for (int i = 0; i < var_linear_sub_size; ++i)
          natvarmap_idx[i+var_linear_subj_idx] = i;
        for (int i = 0; i < var_linear_sub_size; ++i)
          this.natvarmap_Var[i+var_linear_subj_idx] = vars_used; 
      }

      var = new RangedVariable(this,name,new_shape,dom,sub_variables,this.numVariables());
      if (dom.cardinal_flag)
        var.makeInteger();
    } finally {
      if (var==null)
      {
        this.task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }

    addVariable(name,var);
      
    return var;
  }

  /**
    Create a named model variable belonging to a quadratic cone.
    @param name Variable name.
    @param shape Optional variable shape.
    @param dom Variable domain.
    */
  private Variable variable_(String name,Set shape,QConeDomain dom)
  {
    ConicVariable var = null;

    // duplicate check
    if (name.length() > 0 && hasVariable(name))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
    

    // Shape priority: the explicit shape, then the domain's shape, then a scalar.
    Set new_shape = shape != null ? shape : (dom.shape != null ? dom.shape : new IntSet(1));
    
    if ( !dom.match_shape(new_shape) || dom.getAxis() >= new_shape.nd)
      throw new DimensionError("Mismatching shape and domain");
    
    int axis_dim, cone_count;
    // Without a domain shape, the cones run along the last dimension.
    int dom_axis = dom.shape != null ? dom.getAxis() : new_shape.nd-1;
    axis_dim  = new_shape.dim(dom_axis);
    cone_count = 1;
    for (int i = 0; i < new_shape.nd; ++i) if (dom_axis != i) cone_count *= new_shape.dim(i);
    
    // dimensions before and after the cone axis
    int pre_axis_dim = 1, post_axis_dim = 1;
    // Cones lie along dom_axis. pre_axis_dim and post_axis_dim give the stride layout, so the task
    // can pick cone members out of the row-major block. For example, shape (2, 3, 4) with axis 1
    // gives 3-element cones, cone_count 8, pre 2, post 4.
    for (int i = 0; i < dom_axis; ++i) pre_axis_dim  *= new_shape.dim(i);
    for (int i = dom_axis+1; i < new_shape.nd; ++i) post_axis_dim *= new_shape.dim(i);

    // cone size check
    if ((dom.key == QConeKey.InQCone && axis_dim < 2) ||
        (dom.key == QConeKey.InRotatedQCone && axis_dim < 3))
      throw new DimensionError("Invalid size for cone");
    // Guarantee that we can maintain consistent state even
    // in case of failure.
    int saved_vars           = this.task_vars_used;
    int saved_cons           = this.task_numcon();
    int saved_conic_cons     = this.task_numcone();
    int saved_barvars        = this.task_numbarvar();
    try
    {
      int var_linear_sub_size = (int)new_shape.size;
      int var_linear_subj_idx = this.task_alloc_vars(var_linear_sub_size);

      natvarmap_ensure(var_linear_sub_size);
      this.natvarmap_num += var_linear_sub_size;
          
      // make 1-1 index mapping
      for (int i = 0; i < var_linear_sub_size; ++i) this.natvarmap_idx[i+var_linear_subj_idx] = i;
      
      // free all variables
      this.task_var_putboundslice_fr(var_linear_subj_idx, var_linear_subj_idx+var_linear_sub_size);
      if (dom.int_flag) // integral domain
        this.task_var_putintlist(Tools.range(var_linear_subj_idx,var_linear_subj_idx+var_linear_sub_size));

      int [] sub_variables = new int[cone_count*axis_dim];
      for (int i = 0; i < sub_variables.length; ++i) sub_variables[i] = var_linear_subj_idx + i;

      // create the cones
      // there are cone_count cones of type dom.key and dim axis_dim
      int var_cone_idx = 0;
      if (dom.key == QConeKey.InQCone)
        var_cone_idx = this.task_append_quadcone(axis_dim,var_linear_subj_idx,cone_count,pre_axis_dim,post_axis_dim);
      else
        var_cone_idx = this.task_append_rquadcone(axis_dim,var_linear_subj_idx,cone_count,pre_axis_dim,post_axis_dim);

      ConicVariable new_var = new ConicVariable(this,name,dom,new_shape,sub_variables,axis_dim,var_cone_idx,cone_count,this.numVariables());
      // The owner index is vars_used, which is the slot addVariable will use right after.
      for (int i = 0; i < var_linear_sub_size; ++i)
        this.natvarmap_Var[i+var_linear_subj_idx] = vars_used;
      var = new_var;
    } finally {
      if (var==null)
      {
        this.natvarmap_num           = saved_vars; 
        this.natbarvarmap_num           = saved_barvars;
        this.task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }
    
    addVariable(name,var);
    
    return var;
  }


  /**
    Create a named symmetric matrix model variable.
    @param name Variable name.
    @param shape_dim Variable dimension.
    @param dom Variable domain.
    */
  private SymmetricVariable variable_(String name,int shape_dim,SymmetricLinearDomain dom)
  {
    SymLinearVariable var = null;
    int shape_size = 0;

    // duplicate check
    if (name.length() > 0 && hasVariable(name))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());


    if (shape_dim>0)
    {
      if (dom.dim > 0 && dom.dim != shape_dim)
        throw new DimensionError("Mismatching shape and domain");
      shape_size = shape_dim;
    }
    else
    {
      if (dom.dim > 0)
        shape_size = dom.dim;
      else
        shape_size = 1;
    }
    
    // Guarantee that we can maintain consistent state even
    // in case of failure.
    int saved_vars           = this.task_vars_used;
    int saved_cons           = this.task_numcon();
    int saved_conic_cons     = this.task_numcone();
    int saved_barvars        = this.task_numbarvar();

    try
    {
      RelationKey key = dom.key;
      int [] subj_idx = null; 
      int var_linear_sub_size = shape_size * (shape_size+1)/2;
      int var_linear_subj_idx = 0;
      if ( !dom.sparse_flag)
      {
        // polyhedral domain  
        var_linear_subj_idx = this.task_alloc_vars(var_linear_sub_size);
        natvarmap_ensure(var_linear_sub_size);
        this.natvarmap_num += var_linear_sub_size;
        // A free domain needs no right-hand side. Other keys set an upper, lower or fixed bound
        // from the domain values.
        if (key == RelationKey.IsFree)
          this.task_var_putboundslice_fr(var_linear_subj_idx,var_linear_subj_idx+var_linear_sub_size);
        else
        {
          double [] rhs = new double[var_linear_sub_size];
          
          int k = 0;
          for (int i = 0; i < shape_size; ++i)
            for (int j = 0; j <= i; ++j)
              rhs[k++] = dom.get_rhs_item(i*shape_size+j);
          
          if (key == RelationKey.LessThan)
            this.task_var_putboundslice_up(var_linear_subj_idx,var_linear_subj_idx+var_linear_sub_size,rhs);
          else if (key == RelationKey.GreaterThan)
            this.task_var_putboundslice_lo(var_linear_subj_idx,var_linear_subj_idx+var_linear_sub_size,rhs);
          else if (key == RelationKey.EqualsTo)
            this.task_var_putboundslice_fx(var_linear_subj_idx,var_linear_subj_idx+var_linear_sub_size,rhs);
        }

        {
          int p = 0;
          int [] index=new int[var_linear_sub_size];
          for (int z = 0; z < var_linear_sub_size; ++z) index[p++] = var_linear_subj_idx + z;
          subj_idx = index;
        }
        
        // Packed entry (i, j) is the element i*shape_size+j of the matrix.
        for (int i = 0, z = var_linear_subj_idx; i < shape_size; ++i)
          for (int j = 0; j <= i; ++j) natvarmap_idx[z++] = i*shape_size+j;
      }

      var = new SymLinearVariable(this,name,dom,shape_size,subj_idx,this.numVariables());
      if (dom.cardinal_flag)
        var.makeInteger();
      if ( !dom.sparse_flag)
        for (int z = 0; z < var_linear_sub_size; ++z) natvarmap_Var[var_linear_subj_idx+z] = vars_used;
    } finally {
      if (var==null)
      {
        this.task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }

    addVariable(name,var);
      
    return var;
  }

  /**
    Create a named model variable.
    @param name Variable name.
    @param shape Variable shape.
    @param dom Variable domain.
    */
  private Variable variable_(String name,Set shape,LinearDomain dom)
  {
    LinearVariable var = null;

    // duplicate check
    if (name.length() > 0 && hasVariable(name))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());
    
    Set new_shape = null;

    if (shape != null)
    {
      if ( !dom.match_shape(shape) )
        throw new DimensionError("Mismatching shape and domain");
      new_shape = shape;
    }
    else 
    {
      new_shape = dom.shape;
      if (new_shape == null) new_shape = new IntSet(1);
    }
    
    // Guarantee that we can maintain consistent state even
    // in case of failure.
    int saved_vars           = this.task_vars_used;
    int saved_cons           = this.task_numcon();
    int saved_conic_cons     = this.task_numcone();
    int saved_barvars        = this.task_numbarvar();

    try
    {
      RelationKey key = dom.key;
      int var_linear_sub_size = (int)new_shape.size;
      int var_linear_subj_idx = 0;
      int [] sub_variables = null;
      if ( !dom.sparse_flag)
      {
        // polyhedral domain  
        var_linear_subj_idx = this.task_alloc_vars(var_linear_sub_size);
        natvarmap_ensure(var_linear_sub_size);
        this.natvarmap_num += var_linear_sub_size;

        // Free variables get no bounds; otherwise the relation key picks the bound type from the
        // right-hand side.
        if (key == RelationKey.IsFree)
          this.task_var_putboundslice_fr(var_linear_subj_idx,var_linear_subj_idx+var_linear_sub_size);
        else
        {
          {
            // polyhedral domain
            double [] rhs = new double[var_linear_sub_size];
            
            for (int i = 0; i < var_linear_sub_size; ++i)
            {
              rhs[i] = dom.get_rhs_item(i);
            }
            
            if (key == RelationKey.LessThan)
              this.task_var_putboundslice_up(var_linear_subj_idx,var_linear_subj_idx+var_linear_sub_size,rhs);
            else if (key == RelationKey.GreaterThan)
              this.task_var_putboundslice_lo(var_linear_subj_idx,var_linear_subj_idx+var_linear_sub_size,rhs);
            else if (key == RelationKey.EqualsTo)
              this.task_var_putboundslice_fx(var_linear_subj_idx,var_linear_subj_idx+var_linear_sub_size,rhs);
          }
        }

        {
          int p = 0;
          int [] index=new int[var_linear_sub_size];
          for (int z = 0; z < var_linear_sub_size; ++z) index[p++] = var_linear_subj_idx + z;
          sub_variables = index;
        }

        for (int z = 0; z < var_linear_sub_size; ++z) natvarmap_idx[var_linear_subj_idx+z] = z;
      }

      var = new LinearVariable(this,name,dom,new_shape,sub_variables,this.numVariables());
      if (dom.cardinal_flag)
        var.makeInteger();
      if ( !dom.sparse_flag)
        for (int z = 0; z < var_linear_sub_size; ++z) natvarmap_Var[var_linear_subj_idx+z] = vars_used;
    } finally {
      if (var==null)
      {
        this.task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }

    addVariable(name,var);
      
    return var;
  }

  /**
    Create a named linear semidefinite model variable.
    @param name Variable name.
    @param shape Optional variable shape.
    @param dom Variable domain.
    */
  private Variable variable_(String name,Set shape,LinPSDDomain dom)
  {
    LinearPSDVariable var = null;
    // duplicate check
    if (name.length() > 0 && hasVariable(name))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());

    Set new_shape = null;
    
    if (shape == null)
    {
      if (dom.shape != null)
        new_shape = dom.shape;
      else
        throw new DimensionError("Missing shape for variable");
    }
    else
    {
      if (dom.shape != null)
      {
        if (shape.nd != dom.shape.nd || shape.dim(0) != dom.shape.dim(0) || shape.dim(1) != dom.shape.dim(1))
          throw new DimensionError("Ambiguous dimensions for variable");
      }
      
      new_shape = shape;
    }

    // the first dimension holds the lower triangular part of a dim x dim matrix
    final int dim = (int)((Tools.sqrt(1+8*new_shape.dim(0))-1.0)/2.0);
    if (dim*(dim+1)/2 != new_shape.dim(0))
      throw new DimensionError("Invalid size for semidefinite variable");
    
    int    cone_count = 1;
    // All dimensions after the first multiply into the number of separate semidefinite blocks.
    for (int i = 1; i < new_shape.nd; ++i) cone_count *= new_shape.dim(i);

    final int bar         = this.task_append_barvar(dim,cone_count);
    var = new LinearPSDVariable(this,name,dim,new_shape,bar,this.numVariables());
    
    this.natbarvarmap_ensure(cone_count);
    // One natbarvarmap entry is recorded per semidefinite variable, pointing to the owner slot at
    // vars_used.
    for (int k = 0; k < cone_count; ++k) this.natbarvarmap_Var[this.natbarvarmap_num+k] = this.vars_used;
    this.natbarvarmap_num += cone_count;
    
    this.addVariable(name,var);
    return var;
  }


  /**
    Create a named semidefinite model variable.
    @param name Variable name.
    @param shape Optional variable shape.
    @param dom Variable domain.
    */
  private SymmetricVariable variable_(String name,Set shape,PSDDomain dom)
  {
    PSDVariable var = null;
    // duplicate check
    if (name.length() > 0 && hasVariable(name))
      throw new NameError(new StringBuffer().a("Duplicate variable name '").a(name).a("'").toString());

    int dim;
    int cone_count;
    
    if (shape != null)
    {
      // The shape must be (dim, dim) or (dim, dim, count). Without a third dimension there is one
      // matrix.
      if ((shape.nd != 2 && shape.nd != 3)  || shape.dim(0) != shape.dim(1))
        throw new DimensionError("Invalid shape for semidefinite variables");
     
      dim = shape.dim(0);
      cone_count = shape.nd > 2 ? shape.dim(2) : 1;

      if (dom.shape != null && (dom.shape.dim(0) != dim || dom.shape.nd == 3 && dom.shape.dim(2) != cone_count))
        throw new DomainError("Domain and shape do not match");
    }
    else
    {
      if ( dom.shape != null )
      {
        dim = dom.shape.dim(0);
        cone_count = dom.shape.dim(2);
      }
      else
        throw new DomainError("Either domain size of shape must be defined");
    }
    
    final int bar         = this.task_append_barvar(dim,cone_count);

    var = new PSDVariable(this,name,dim,bar,cone_count,this.numVariables());
    
    this.natbarvarmap_ensure(cone_count);
    for (int k = 0; k < cone_count; ++k) this.natbarvarmap_Var[this.natbarvarmap_num+k] = this.vars_used;
    this.natbarvarmap_num += cone_count;
  
    this.addVariable(name,var);
    
    return var;
  }

  /** 
    Create a named ranged constraint and append it to the model.

    @param name Constraint name.
    @param shape Optional override shape.
    @param expr Constrained expression.
    @param dom Expression domain.
    */
  private Constraint constraint_(String name, Set shape, Expression expr,RangeDomain dom)
  {
    RangedConstraint con = null;
    
    if (name.length() > 0 && hasConstraint(name))
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
     
    Set final_shape = shape != null ? shape : expr.getShape();
    if (!dom.match_shape(final_shape))
      throw new DimensionError("Mismatching shape and domain");
        
    // cache expression
    FlatExpr flat_expr = expr.eval();

    // sanity check
    for (int i = 0; i < flat_expr.x.length; ++i)
    {
      if (flat_expr.x[i].getModel() != null && flat_expr.x[i].getModel() != this)
        throw new ModelError("Expression belong to different models");
    }
    
    // build conA
    ConNZStruct sp_struct = build_conA(flat_expr.ptrb,final_shape.size,
                                       flat_expr.inst,flat_expr.subj,flat_expr.cof,
                                       flat_expr.bfix,flat_expr.x);
  
    // Number of constraint rows, from the row pointer structure.
    final int num = sp_struct.ptrb.length - 1;

    // append empty constraint rows
    // append constraint matrix
    // finally change bounds to ranged
    
    int saved_vars    = task_vars_used;
    int saved_conic_cons = task_numcone();
    int saved_cons    = task_numcon();
    int saved_barvars = task_numbarvar();
    
    try
    {
      int acc_idx = task_append_con(num);

      // naming
      if (name.length() > 0)
      {
        StringBuffer bname = new StringBuffer();
        for (int i = 0; i < num; ++i)
        {
          // Constraint rows are named name[0], name[1], and so on.
          bname.clear().a(name).a("[").a(i).a("]");
          task_con_name(acc_idx+i,bname.toString());
        }
      }

      if (sp_struct.subj != null && sp_struct.subj.length > 0)
        task_putarowslice(acc_idx,acc_idx+num,sp_struct.ptrb,sp_struct.subj,sp_struct.cof);
      
      if (sp_struct.barsubi != null)
        for (int i = 0, bari_size = sp_struct.barsubi.length; i < bari_size; ++i)
          task_putbaraij(acc_idx + sp_struct.barsubi[i],sp_struct.barsubj[i],sp_struct.barmidx[i]);
      
      double lb[], ub[];
      {
        lb = new double[num]; 
        ub = new double[num]; 
      }
      
      // bounds shifted by the constant term
      if (sp_struct.bfix != null)
      {
        for (int i = 0; i < num; ++i)
        {
          lb[i] = dom.get_lb_item(i) - sp_struct.bfix[i];
          ub[i] = dom.get_ub_item(i) - sp_struct.bfix[i];
        }
      }
      else
      {
        for (int i = 0; i < num; ++i)
        {
          lb[i] = dom.get_lb_item(i);
          ub[i] = dom.get_ub_item(i);
        }
      }
      
      int [] index = Tools.range(acc_idx,acc_idx+num);
      task_con_putboundslice_ra(acc_idx,acc_idx+num,lb,ub);
      con = new RangedConstraint(this,name,final_shape,dom,index,
                                 sp_struct.ptrb,sp_struct.subj,sp_struct.cof,
                                 sp_struct.bfix,
                                 sp_struct.barsubi,sp_struct.barsubj,sp_struct.barmidx);
      addConstraint(name,con);
    } finally {
      if (con==null)
      {
        // restore the model to a valid state
        this.natvarmap_num           = saved_vars; 
        this.natbarvarmap_num           = saved_barvars;
        task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }
    return con;
  }


  private Constraint constraint_(String name, Set shape, Expression expr,QConeDomain dom)
  {
    ConicConstraint con = null;
    final int expr_dim = (int)expr.getShape().size;

    if (name.length() > 0 && hasConstraint(name))
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
    
    // Shape priority: the explicit shape, then the domain's shape, then the expression's shape.
    // The result must still match the expression.
    Set final_shape = shape != null ? shape : (dom.shape != null ? dom.shape : expr.getShape());
    if ((dom.shape != null && !dom.match_shape(final_shape)) || 
        expr.getShape() != null && !final_shape.compare(expr.getShape()))
      throw new DimensionError("Mismatching shape and domain");
    
    int axis_dim, cone_count;

    int dom_axis = dom.shape != null ? dom.getAxis() : final_shape.nd-1;
    axis_dim  = final_shape.dim(dom_axis);
    cone_count = 1;
    for (int i = 0; i < final_shape.nd; ++i) if (dom_axis != i) cone_count *= final_shape.dim(i);
    int pre_axis_dim = 1, post_axis_dim = 1;
    for (int i = 0; i < dom_axis; ++i) pre_axis_dim  *= final_shape.dim(i);
    for (int i = dom_axis+1; i < final_shape.nd; ++i) post_axis_dim *= final_shape.dim(i);
      
    // cache expression
    FlatExpr flat_expr = expr.eval();

    // sanity check
    for (int i = 0; i < flat_expr.x.length; ++i)
    {
      if (flat_expr.x[i].getModel() != null && flat_expr.x[i].getModel() != this)
        throw new ModelError("Expression belong to different models");
    }

    // build conA
    ConNZStruct sp_struct = build_conA(flat_expr.ptrb,final_shape.size,
                                       flat_expr.inst,flat_expr.subj,flat_expr.cof,
                                       flat_expr.bfix,flat_expr.x);

    final int num = sp_struct.ptrb.length - 1;

    // append empty constraint rows
    // append constraint matrix
    // finally tie the rows to slack variables in the cones

    int saved_vars    = task_vars_used;
    int saved_conic_cons = task_numcone();
    int saved_cons    = task_numcon();
    int saved_barvars = task_numbarvar();

    try
    {
      int acc_idx = task_append_con(num);

      if (sp_struct.subj != null && sp_struct.subj.length > 0)
        task_putarowslice(acc_idx,acc_idx+num,sp_struct.ptrb,sp_struct.subj,sp_struct.cof);
      
      if (sp_struct.barsubi != null)
        for (int i = 0, bari_size = sp_struct.barsubi.length; i < bari_size; ++i)
          task_putbaraij(acc_idx + sp_struct.barsubi[i],sp_struct.barsubj[i],sp_struct.barmidx[i]);
      
      int [] index = Tools.range(acc_idx,acc_idx+num);
      // The rows are fixed to minus the constant, and a free slack equal to the expression is tied
      // in with a coefficient of -1 per row. The cones are then placed on the slack variables, not
      // on the expression.
      double [] cone_con_ub = new double[cone_count*axis_dim];
      
      // fix the constraint rows to the negated constant term
      if (flat_expr.bfix != null)
      {
        for (int i = 0; i < cone_con_ub.length; ++i) cone_con_ub[i] = -sp_struct.bfix[i];
      }

      task_con_putboundslice_fx(acc_idx,acc_idx+num,cone_con_ub);

      // slack
      final int slack_lhs_dim = cone_con_ub.length;
      final int slack_lhs_idx = task_alloc_vars(slack_lhs_dim);
      natvarmap_ensure(slack_lhs_dim);
      this.natvarmap_num += slack_lhs_dim;
      double [] m1 = new double[slack_lhs_dim];
      {
        for (int i = 0; i < slack_lhs_dim; ++i) m1[i] = -1.0;
      }

      // col of m1
      int [] slack_idx = Tools.range(slack_lhs_idx,slack_lhs_idx + slack_lhs_dim);
      // Row index[i] gains -1 times slack i. With the fixed right-hand side, slack i equals
      // expression row i plus its constant.
      task_putaijlist(index,slack_idx,m1,cone_count*axis_dim);

      task_var_putboundslice_fr(slack_lhs_idx,slack_lhs_idx + slack_lhs_dim);

      final int var_cone_idx = 
        dom.key == QConeKey.InQCone ? 
          task_append_quadcone(axis_dim,slack_lhs_idx,
              cone_count,
              pre_axis_dim,
              post_axis_dim) :
          task_append_rquadcone(axis_dim,slack_lhs_idx,
              cone_count,
              pre_axis_dim,
              post_axis_dim);
      
      index = Tools.range(acc_idx,acc_idx+num);

      con = new ConicConstraint(this,name,dom,final_shape,index,
                               slack_lhs_idx, slack_lhs_idx+slack_lhs_dim, axis_dim,
                               var_cone_idx,cone_count,
                               sp_struct.ptrb,sp_struct.subj,sp_struct.cof,
                               sp_struct.bfix,
                               sp_struct.barsubi,sp_struct.barsubj,sp_struct.barmidx);
      
      addConstraint(name,con);
    } finally {
      if (con==null)
      {
        this.natvarmap_num           = saved_vars; 
        this.natbarvarmap_num           = saved_barvars;
        // restore the model to a valid state
        task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }
    return con;
  }


  /**
    Create a named linear constraint and append it to the model.
    */
  private Constraint constraint_(String name, Set shape, Expression expr, LinearDomain dom)
  {
    LinearConstraint con = null;
    
    final int expr_dim = (int)expr.getShape().size;
    if (name.length() > 0 && hasConstraint(name))
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
    
    Set final_shape = shape != null ? shape : (dom.shape != null ? dom.shape : expr.getShape());
    if ((dom.shape != null && !dom.match_shape(final_shape)) || 
        expr.getShape() != null && !final_shape.compare(expr.getShape()))
      throw new DimensionError("Mismatching shape and domain");
    
    // cache expression
    FlatExpr flat_expr = expr.eval();

    // sanity check
    for (int i = 0; i < flat_expr.x.length; ++i)
    {
      if (flat_expr.x[i].getModel() != null && flat_expr.x[i].getModel() != this)
        throw new ModelError("Expression belong to different models");
    }
    
    // build conA
    ConNZStruct sp_struct = build_conA(flat_expr.ptrb,final_shape.size,
                                       flat_expr.inst,flat_expr.subj,flat_expr.cof,
                                       flat_expr.bfix,flat_expr.x);

    final int num = sp_struct.ptrb.length - 1;

    // append empty constraint rows
    // append constraint matrix
    // finally set the bounds
    
    int saved_vars    = task_vars_used;
    int saved_conic_cons = task_numcone();
    int saved_cons    = task_numcon();
    int saved_barvars = task_numbarvar();
    
    try
    {
      int acc_idx = task_append_con(num);

      if (sp_struct.subj != null && sp_struct.subj.length > 0)
        task_putarowslice(acc_idx,acc_idx+num,sp_struct.ptrb,sp_struct.subj,sp_struct.cof);
      
      if (sp_struct.barsubi != null)
        for (int i = 0, bari_size = sp_struct.barsubi.length; i < bari_size; ++i)
          task_putbaraij(acc_idx + sp_struct.barsubi[i],sp_struct.barsubj[i],sp_struct.barmidx[i]);
      
      int [] index = Tools.range(acc_idx,acc_idx+num);

      double [] rhs = null;
      
      if (sp_struct.bfix==null)
      {
        int p = 0;
        double [] newrhs= new double[num];
        for (int i = 0; i < num; ++i) 
          newrhs[p++] = dom.get_rhs_item(i);
        rhs = newrhs;
      }
      else
      {
        int p = 0;
        double [] newrhs = new double[num];
        // As in the ranged case, the constant is moved across: a*x + b ? rhs becomes a*x ? rhs -
        // b.
        for (int i = 0; i < num; ++i) 
          newrhs[p++] = dom.get_rhs_item(i) - sp_struct.bfix[i];
        rhs = newrhs;
      }


      {
        final RelationKey key = dom.key;
        if (key == RelationKey.IsFree)
          task_con_putboundslice_fr(acc_idx,acc_idx+num);
        else if (key == RelationKey.LessThan)
          task_con_putboundslice_up(acc_idx,acc_idx+num,rhs);
        else if (key == RelationKey.GreaterThan)
          task_con_putboundslice_lo(acc_idx,acc_idx+num,rhs);
        else
          task_con_putboundslice_fx(acc_idx,acc_idx+num,rhs);
      } 
      
      
      con = new LinearConstraint(this,name,dom,final_shape,index,
                                 sp_struct.ptrb,sp_struct.subj,sp_struct.cof,
                                 sp_struct.bfix,
                                 sp_struct.barsubi,sp_struct.barsubj,sp_struct.barmidx);
      addConstraint(name,con);
    } finally {
      if (con==null)
      {
        this.natvarmap_num           = saved_vars; 
        this.natbarvarmap_num           = saved_barvars;
        // restore the model to a valid state
        task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }
    return con;
  }

  /**
    Build the constraint matrix structure from a flat expression.
    Duplicate linear entries of a row are summed; semidefinite terms
    are turned into symmetric matrices appended to the task.
    @param exptrb Start position of i-th expression row.
    @param shape_dim Number of constraint rows.
    @param inst_ Optional sparsity pattern of the expression rows.
    @param subj_ Variable entries.
    @param cof_ Coefficients.
    @param bfix Optional constant term.
    @param x Model variables.
    */
  private ConNZStruct build_conA(long [] exptrb,
                          long shape_dim,
                          long [] inst_,
                          long [] subj_,
                          double [] cof_,
                          double [] bfix,
                          Variable [] x)
  {
    // Builds the sparse row structure of the constraint matrix from the flattened expression. Rows
    // come out in CSR form, with ptrb having shape_dim+1 entries. Linear entries with the same
    // native index in one row are summed. Semidefinite entries, which have a negative native
    // index, become symmetric matrices appended to the task and are listed separately in bi, bj
    // and bc.
    long [] ptrb = new long[(int)(shape_dim+1)];  

    long [] iaccidx = null;
    // When inst_ is given, the expression is sparse: expression row k goes to constraint row
    // inst_[k]. Otherwise expression row i is constraint row i.
    if (inst_ != null)
      iaccidx = inst_;
    else
    {
      // dense expression: row i maps to row i
      int p = 0;
      // An empty exptrb gives no rows, which avoids a negative array size.
      int numrows = exptrb.length-1 > 0 ? exptrb.length-1 : 0;
      long [] index=new long[numrows];
      for (long i = 0; i < numrows; ++i) index[p++] = i;
      iaccidx = index;
    }

    final int nzc = subj_.length;
    int [] ex_inst     = new int[nzc];
    int [] ex_i        = new int[nzc];
    int [] ex_j        = new int[nzc];
    int [] ex_inst_rev = new int[nzc];

    // instantiate expressions
    inst(x,subj_,ex_inst,ex_i,ex_j);

    // sort entries by row and native index
    long [] entp = Tools.range((long)subj_.length);

    // Both branches leave entp ordered by row, then by native index within each row. Negative,
    // semidefinite indices sort before the linear ones. When the entries greatly outnumber the
    // rows, each row is sorted on its own; otherwise a single sort on the (row, index) key is
    // cheaper.
    if (nzc > 3 * exptrb.length)
      for (int i = 0, exptrb_length_1 = exptrb.length-1 ; i < exptrb_length_1; ++i)
      {
        CommonTools.argQsort(entp,ex_inst,null,exptrb[i],exptrb[i+1]);
        // ex_inst_rev[j] is the expression row of entry j. The duplicate counting below compares
        // rows through it.
        for (long j = exptrb[i], end = exptrb[i+1]; j < end; ++j) ex_inst_rev[(int)j] = i;
      }
    else
    {
      // reverse index
      for (int i = 0, exptrb_length_1 = exptrb.length-1; i < exptrb_length_1; ++i)
      {
        for (long j = exptrb[i], end = exptrb[i+1]; j < end; ++j) ex_inst_rev[(int)j] = i;
      }
      CommonTools.argQsort(entp,ex_inst_rev,ex_inst,0L,entp.length);
    }

    // count distinct linear entries and semidefinite entries
    int acc_length = 0, bar_length = 0;
    // acc_length counts distinct linear (row, index) pairs and bar_length counts semidefinite
    // entries. Because entries are sorted, equal pairs are adjacent.
    if (entp.length > 0)
    {
      if (ex_inst[(int)entp[0]] >= 0) ++acc_length; else ++bar_length;

      for (int q = 1; q < nzc; ++q)
        if (ex_inst[(int)entp[q]] < 0)
          ++bar_length;
        else
          if (ex_inst_rev[(int)entp[q]] != ex_inst_rev[(int)entp[q-1]] ||
              ex_inst[(int)entp[q]] != ex_inst[(int)entp[q-1]])
            ++acc_length;
    }

    int [] exp;
    double [] cof;
    // If every entry is already a distinct linear entry, the input arrays are reused as they are.
    // Only ptrb has to be expanded, with empty rows where iaccidx skips a constraint row.
    if (acc_length == nzc)
    {
      // no duplicates: use the entries as they are
      exp = ex_inst;
      cof = cof_;
      if (iaccidx.length == shape_dim)
        ptrb = exptrb;
      else
      {
        int k = 0;
        for (int i = 0; i < ptrb.length-1; ++i)
        {
          // Row i is present only when it is the next value in iaccidx, which must be ascending. A
          // missing row gets an empty range, with ptrb[i+1] equal to ptrb[i].
          if (k < iaccidx.length && i == iaccidx[k])
          {
            ++k;
            ptrb[i+1] = exptrb[k];
          }
          else
            ptrb[i+1] = ptrb[i];
        }
      }
    }
    else
    {
      // sum up duplicates and drop semidefinite entries
      exp = new int[acc_length];
      cof = new double[acc_length];
      int k = 0;
      for (int i = 0; i < ptrb.length-1; ++i)
      {
        if (k < iaccidx.length && i == iaccidx[k])
        {
          long p;
          // Skip the leading semidefinite entries of this row; they are handled further down. The
          // linear entries then run from p to the end of the row.
          for (p = exptrb[k]; p < exptrb[k+1] && ex_inst[(int)entp[(int)p]] < 0; ++p) ;
          long endp;
          for (endp = p; endp < exptrb[k+1]; ++endp) ;
          if (endp > p)
          {
            int n = 0;
            exp[(int)ptrb[i]] = ex_inst[(int)entp[(int)p]];
            cof[(int)ptrb[i]] = cof_[(int)entp[(int)p]];
            for (long q = p+1; q < endp; ++q)
            {
              // Entries are sorted by native index, so a change of index starts a new output
              // nonzero. An equal index adds its coefficient to the current nonzero.
              if (ex_inst[(int)entp[(int)(q-1)]] != ex_inst[(int)entp[(int)q]])
              {
                ++n;
                exp[(int)(n+ptrb[i])] = ex_inst[(int)entp[(int)q]];
                cof[(int)(n+ptrb[i])] = cof_[(int)entp[(int)q]];
              }
              else
                cof[(int)(n+ptrb[i])] += cof_[(int)entp[(int)q]];
            }
            ptrb[i+1] = ptrb[i] + n + 1;
          }
          else
            ptrb[i+1] = ptrb[i];
          ++k;
        }
        else
          ptrb[i+1] = ptrb[i];
      }
    }

    // semidefinite terms
    int [] bi = null, bj = null, bc = null;
    int barnz = 0;
    if (bar_length > 0)
    {
      for (int i = 0; i < exptrb.length-1; ++i)
      {
        long endp;
        // The semidefinite entries of a row are the leading run with negative native index,
        // grouped by the same value. Each distinct value is one semidefinite variable and yields
        // one barmatrix.
        for (endp = exptrb[i]; endp < exptrb[i+1] && ex_inst[(int)entp[(int)endp]] < 0; ++endp) ;
        if (endp > exptrb[i])
        {
          ++barnz;
          for (long q = exptrb[i]+1; q < endp; ++q)
            if (ex_inst[(int)entp[(int)(q-1)]] != ex_inst[(int)entp[(int)q]])
              ++barnz;
        }
      }

      if (barnz > 0)
      {
        int barpos = 0;
        bi = new int[barnz];
        bj = new int[barnz];
        bc = new int[barnz];
        for (int i = 0; i < exptrb.length-1; ++i)
        {
          long p = exptrb[i];
          while (p < exptrb[i+1] && ex_inst[(int)entp[(int)p]] < 0)
          {
            long begp = p;
            int barinst = ex_inst[(int)entp[(int)p]];
            ++p;
            for (; p < exptrb[i+1] && ex_inst[(int)entp[(int)p]] == barinst; ++p) ;
            // Native index -(j+1) encodes semidefinite variable j; for example, -1 means variable
            // 0 and -3 means variable 2.
            int barj = -(barinst+1);
            int bardim = task_barvardim(barj);

            // move entries to the lower triangle; off-diagonal entries are halved
            for (long q = begp; q < p; ++q)
            {
              long e = entp[(int)q];
              if (ex_i[(int)e] < ex_j[(int)e])
              {
                int tmp = ex_i[(int)e];
                ex_i[(int)e] = ex_j[(int)e];
                ex_j[(int)e] = tmp;
                cof_[(int)e] *= 0.5;
              }
              else if (ex_i[(int)e] > ex_j[(int)e])
                cof_[(int)e] *= 0.5;
            }

            // Sort the entries by (row, column) so duplicates become adjacent. A bucket sort on
            // both keys, column first and then row, is used when the run is long compared to the
            // matrix dimension.
            if (p - begp > 1)
            {
              if (p - begp < 2 * bardim)
                CommonTools.argQsort(entp,ex_i,ex_j,begp,p);
              else
              {
                Sort.argbucketsort(entp,ex_j,begp,p,0,bardim);
                Sort.argbucketsort(entp,ex_i,begp,p,0,bardim);
              }
            }

            int matnz = 1;
            for (long q = begp+1; q < p; ++q)
              if (ex_j[(int)entp[(int)q]] != ex_j[(int)entp[(int)(q-1)]] ||
                  ex_i[(int)entp[(int)q]] != ex_i[(int)entp[(int)(q-1)]])
                ++matnz;

            int [] mati = new int[matnz];
            int [] matj = new int[matnz];
            double [] matc = new double[matnz];
            int n = 0;
            mati[0] = ex_i[(int)entp[(int)begp]];
            matj[0] = ex_j[(int)entp[(int)begp]];
            matc[0] = cof_[(int)entp[(int)begp]];
            for (long q = begp+1; q < p; ++q)
            {
              if (ex_j[(int)entp[(int)q]] == ex_j[(int)entp[(int)(q-1)]] &&
                  ex_i[(int)entp[(int)q]] == ex_i[(int)entp[(int)(q-1)]])
                matc[n] += cof_[(int)entp[(int)q]];
              else
              {
                ++n;
                mati[n] = ex_i[(int)entp[(int)q]];
                matj[n] = ex_j[(int)entp[(int)q]];
                matc[n] = cof_[(int)entp[(int)q]];
              }
            }

            // bi holds the constraint row, not the expression row. Callers add their first
            // appended row index to it.
            bi[barpos] = (int)iaccidx[i];
            bj[barpos] = barj;
            bc[barpos] = task_append_barmatrix(bardim,mati,matj,matc);
            ++barpos;
          }
        }
      }
    }

    // Make bias 
    double [] bb = new double[(int)shape_dim];
    if (bfix != null)
    {
      // bfix is indexed by expression row, while bb is indexed by constraint row.
      for (int i = 0; i < iaccidx.length; ++i)
        bb[(int)iaccidx[i]] = bfix[i];
    }

    return new ConNZStruct(ptrb,exp,cof,bb,bi,bj,bc);
  }


  /**
    Create a named linear semidefinite constraint and append it to the model.

    @param name Constraint name.
    @param expr Constrained expression.
    @param dom Expression domain.
    */
  private Constraint constraint_(String name, Expression expr, LinPSDDomain dom)
  { 
    LinearPSDConstraint con = null;
    
    final int expr_dim = (int)expr.getShape().size;
    if (name.length() > 0 && hasConstraint(name))
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
       
    // The shape comes from the domain if it has one, otherwise from the expression.
    Set final_shape = dom.shape != null ? dom.shape : expr.getShape();

    if ((dom.shape != null && !dom.shape.compare(final_shape)) || 
        expr.getShape() != null && !final_shape.compare(expr.getShape()))
      throw new DimensionError("Mismatching shape and domain");
        
    // the first dimension holds the lower triangular part of a dim x dim matrix
    final int dim = (int)((Tools.sqrt(1+8*final_shape.dim(0))-1.0)/2.0);
    if (dim*(dim+1)/2 != final_shape.dim(0))
      throw new DimensionError("Invalid size for semidefinite variable");
    
    // The first dimension is the number of constraint rows per cone, which is the packed triangle
    // size.
    final int axis_dim = final_shape.dim(0);
    int    cone_count = 1;
    for (int i = 1; i < final_shape.nd; ++i) cone_count *= final_shape.dim(i);

    // cache expression
    FlatExpr flat_expr = expr.eval();

    // sanity check
    for (int i = 0; i < flat_expr.x.length; ++i)
    {
      if (flat_expr.x[i].getModel() != null && flat_expr.x[i].getModel() != this)
        throw new ModelError("Expression belong to different models");
    }
    
    // build conA
    ConNZStruct sp_struct = build_conA(flat_expr.ptrb,final_shape.size,
                                       flat_expr.inst,flat_expr.subj,flat_expr.cof,
                                       flat_expr.bfix,flat_expr.x);
  
    final int num = sp_struct.ptrb.length - 1;

    int saved_vars    = task_vars_used;
    int saved_conic_cons = task_numcone();
    int saved_cons    = task_numcon();
    int saved_barvars = task_numbarvar();
    
    try
    {
      // append space for the constraints
      int acc_idx = task_append_con(num);

      if (sp_struct.subj != null && sp_struct.subj.length > 0)
        task_putarowslice(acc_idx,acc_idx+num,sp_struct.ptrb,sp_struct.subj,sp_struct.cof);
    
      if (sp_struct.barsubi != null)
        for (int i = 0, bari_size = sp_struct.barsubi.length; i < bari_size; ++i)
          task_putbaraij(acc_idx + sp_struct.barsubi[i],sp_struct.barsubj[i],sp_struct.barmidx[i]);
    
      final int slack_dim = axis_dim*cone_count;
      double [] cone_con_ub = null;
      if (flat_expr.bfix != null)
      {
        cone_con_ub = new double[slack_dim];
        for (int i = 0; i < slack_dim; ++i) cone_con_ub[i] = -sp_struct.bfix[i];
      }
      else
        cone_con_ub = new double[slack_dim];

      // constraints
      task_con_putboundslice_fx(acc_idx,acc_idx+num,cone_con_ub);

      final int bar         = this.task_append_barvar(dim,cone_count);
      // The slack semidefinite variables take natbarvarmap slots, as in sdptrilcon.
      natbarvarmap_ensure(cone_count);
      natbarvarmap_num += cone_count;

      // each row minus the matching element of the semidefinite variable is zero
      final int [] bari = new int[1], barj = new int[1];
      double [] bar_val = new double[1];
      int k = 0;
      // Row k of cone c (at k*cone_count + c, as the shape is row-major) gets minus the matching
      // entry of semidefinite variable bar+c. Cells go column by column down the lower triangle, so
      // row 0 is (0, 0), row 1 is (1, 0), and so on.
      for (int j = 0; j < dim; ++j)
      {
        barj[0] = j;
        for (int i = j; i < dim; ++i)
        {
          bari[0] = i;
          bar_val[0] = -(i == j ? 1.0 : 0.5);
          final int syma = task_append_barmatrix(dim,bari,barj,bar_val);
          for (int c = 0; c < cone_count; ++c) task_putbaraij(acc_idx+k*cone_count+c, bar+c, syma);
          ++k;
        }
      }

      con = new LinearPSDConstraint(this,name,final_shape,Tools.range(acc_idx,acc_idx+num), bar, cone_count,
                                    sp_struct.ptrb,sp_struct.subj,sp_struct.cof,
                                    sp_struct.bfix,
                                    sp_struct.barsubi,sp_struct.barsubj,sp_struct.barmidx);
      
      addConstraint(name,con);
    } finally {
      if (con==null)
      {
        this.natvarmap_num           = saved_vars; 
        this.natbarvarmap_num           = saved_barvars;
        // restore the model to a valid state
        task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }
    
    return con;
  }


  /** 
    Create a named semidefinite constraint and append it to the model.

    @param name Constraint name.
    @param expr Constrained expression.
    @param dom Expression domain.
    */
  private Constraint constraint_(String name, Expression expr, PSDDomain dom)
  {
    if (name.length() > 0 && hasConstraint(name))
      throw new NameError(new StringBuffer().a("Duplicate constraint name '").a(name).a("'").toString());
    // A symmetric PSD domain folds the full matrix into its lower triangle first. A
    // lower-triangular domain uses the lower entries directly.
    if (dom.key == PSDKey.IsSymPSD)
    {
      return nonsym_psdconstraint(name,expr,dom);
    }
    else
      if (dom.key == PSDKey.IsTrilPSD)
      {
        // cache expression
        FlatExpr flat_expr = expr.eval();
      
        // sanity check
        for (int i = 0; i < flat_expr.x.length; ++i)
        {
          if (flat_expr.x[i].getModel() != null && flat_expr.x[i].getModel() != this)
            throw new ModelError("Expression belong to different models");
        }

        if ((flat_expr.shape.nd != 2 && flat_expr.shape.nd != 3)  || flat_expr.shape.dim(0) != flat_expr.shape.dim(1))
          throw new DomainError("Invalid expression shape for semidefinite constraint");

        final int dim = flat_expr.shape.dim(0);
        final int cone_count = (flat_expr.shape.nd > 2 ? flat_expr.shape.dim(2) : 1);
        // A given domain shape must match both the matrix size and the cone count.
        if (dom.shape != null && (dom.shape.dim(0) != dim || dom.shape.dim(2) != cone_count))
          throw new DomainError("Expression shape does not match domain");
        
        // Position of each entry in the row-major (dim,dim,cone_count) shape; a dense expression
        // holds entry e at position e.
        long [] inst = flat_expr.inst != null ? flat_expr.inst : Tools.range((long)(flat_expr.ptrb.length-1));
        // indexes of the lower triangular entries
        long [] exp = null;
        {
          int p = 0;
          long newexp[] = new long[inst.length];
          for (int e = 0; e < inst.length; ++e)
            if (inst[e] / cone_count % dim <= inst[e] / cone_count / dim)
              newexp[p++] = e;
          exp = java.util.Arrays.copyOf(newexp,p);
        }

        double [] bfix = null;
        if (flat_expr.bfix == null)
        {
          // A zero constant per expression entry, since sdptrilcon indexes the constant by entry.
          bfix = new double[flat_expr.ptrb.length-1];
        }
        else
          bfix = flat_expr.bfix;

        return sdptrilcon(name,
                          dim,cone_count,flat_expr.ptrb,inst,
                          exp,flat_expr.subj,flat_expr.cof,bfix,flat_expr.x);
      }
      else
        throw new UnexpectedError("Invalid domain");
  }

  /** 
    Create a semidefinite constraint from a full (not necessarily symmetric)
    matrix expression by symmetrizing it into its lower triangular part.
    @param name Constraint name.
    @param expr Constrained expression.
    @param dom Expression domain.
    */
  private Constraint nonsym_psdconstraint(String name, Expression expr, PSDDomain dom)
  {
    // cache expression
    FlatExpr flat_expr = expr.eval();

    if ((flat_expr.shape.nd != 2 && flat_expr.shape.nd != 3)  || flat_expr.shape.dim(0) != flat_expr.shape.dim(1))
      throw new DomainError("Invalid expression shape for semidefinite constraint");
    
    final int dim      = flat_expr.shape.dim(0);
    final int cone_count = flat_expr.shape.nd > 2 ? flat_expr.shape.dim(2) : 1;
    final int expr_dim   = cone_count*dim*(dim+1)/2;

    // A given domain shape must match both matrix dimensions and the cone count.
    if (dom.shape != null && (dom.shape.dim(0) != dim || 
                              dom.shape.dim(1) != dim || 
                              dom.shape.dim(2) != cone_count))
      throw new DomainError("Expression shape does not match domain");

    // A sparse expression is folded here. Each (j, l, k) with l > j is moved to its mirror (l, j, k). Every off-diagonal
    // entry, in its coefficients and its constant, is halved, so the two halves sum to the
    // symmetric average.
    if (flat_expr.inst != null)
    {
      // sparse expression: map every entry to its lower triangular position
      long [] off = Tools.arraycopy(flat_expr.inst);
      for (int i = 0; i < off.length; ++i)
      {
        // A flat position splits into row j, column l and matrix k. For example, with dim = 3 and
        // 2 matrices the position 11 is j = 1, l = 2, k = 1, which mirrors to (2*3 + 1)*2 + 1 = 15.
        long k = flat_expr.inst[i] % cone_count;
        long j = flat_expr.inst[i] / cone_count / dim;
        long l = flat_expr.inst[i] / cone_count % dim;
        if (l > j)
          off[i] = (l*dim+j)*cone_count+k;
        else
          off[i] = flat_expr.inst[i];
        if (j != l)
        {
          for (long kk = flat_expr.ptrb[i], end = flat_expr.ptrb[i+1]; kk < end; ++kk)
            flat_expr.cof[(int)kk] /= 2.0;
          if (flat_expr.bfix != null)
            flat_expr.bfix[i] /= 2.0;
        }
      }

      long [] perm = new long[off.length];
      for (int i = 0; i < perm.length; ++i) perm[i] = i;
      long [] offi = new long[cone_count*dim*dim+1];
      // The transposing sort leaves perm ordered by the folded position off. Entries that landed
      // on the same triangle cell become adjacent.
      Sort.argTransposeSort(perm,offi,cone_count*dim*dim,1,1,off);
        
      // count distinct entries
      int distinctnz = 0;
      if (perm.length > 0)
      {
        ++distinctnz;
        for (int i = 1, perm_length = perm.length; i < perm_length; ++i)
          if (off[(int)perm[i]] > off[(int)perm[i-1]])
            ++distinctnz;
      }
        
      // No two entries share a cell, so the folded positions can be passed on without merging.
      if (off.length == distinctnz)
        return sdptrilcon(name,dim,cone_count,flat_expr.ptrb,off,perm,
                          flat_expr.subj,flat_expr.cof,flat_expr.bfix,flat_expr.x);

      // duplicates: merge them into a new, clean entry set
      long [] exptrb = new long[distinctnz+1];
      long [] nzi    = new long[distinctnz];
      long [] tmp_subj = new long[flat_expr.subj.length];
      double [] tmp_cof  = new double[flat_expr.subj.length];
      double [] new_bfix = new double[distinctnz];

      int nzp   = 0;
      long nzpos = 0;
      // Entries mapping to the same cell are concatenated into one expression entry. exptrb[nzp+1]
      // is rewritten on every step, so it ends at the last entry of that cell.
      for (int i = 0, perm_length = perm.length; i < perm_length; ++i)
      {
        if (i > 0 && off[(int)perm[i]] != off[(int)perm[i-1]])
          ++nzp;
            
        long len  = flat_expr.ptrb[(int)(perm[i]+1)] - flat_expr.ptrb[(int)perm[i]];
        Tools.arraycopy(flat_expr.subj,flat_expr.ptrb[(int)perm[i]],tmp_subj,nzpos,len);
        Tools.arraycopy(flat_expr.cof,flat_expr.ptrb[(int)perm[i]],tmp_cof,nzpos,len);

        nzpos     += len;
        exptrb[nzp+1] = nzpos;
        nzi   [nzp] = off[(int)perm[i]];
      }

      if (flat_expr.bfix != null)
      {
        int bfpos = 0;
        for (int i = 0, perm_length = perm.length; i < perm_length; ++i)
        {
          if (i > 0 && off[(int)perm[i]] != off[(int)perm[i-1]])
            ++bfpos;
          // Constants of entries merged into one cell are summed; each was already halved above
          // when off-diagonal.
          new_bfix[bfpos] += flat_expr.bfix[(int)perm[i]];
        }
      }

      return sdptrilcon(name,dim,cone_count,exptrb,nzi,Tools.range((long)nzi.length),
                        tmp_subj,tmp_cof,new_bfix,flat_expr.x);
    }

    // dense expression: combine each entry with its transposed entry
    long numnz = expr_dim;
    long [] nzi    = new long[(int)numnz];
    long [] exptrb = new long[(int)(numnz+1)];
    double [] cof  = new double[flat_expr.subj.length];
    long [] subj   = new long[flat_expr.subj.length];
    long [] rows   = new long[(int)numnz];
    for (int i = 0; i < rows.length; ++i) rows[i] = i;
    double [] new_bfix = null;

    int k = 0;
    for (int i = 0; i < dim; ++i)
      for (int j = 0; j <= i; ++j)
        for (int c = 0; c < cone_count; ++c)
        {
          long lo = (i*dim + j)*cone_count + c;
          long up = (j*dim + i)*cone_count + c;
          // This first stores only the length of each combined row; the loop that follows turns
          // the lengths into start offsets.
          if (i == j)
            exptrb[k+1] = flat_expr.ptrb[(int)(lo+1)] - flat_expr.ptrb[(int)lo];
          else
            exptrb[k+1] = flat_expr.ptrb[(int)(lo+1)] - flat_expr.ptrb[(int)lo] + 
                          flat_expr.ptrb[(int)(up+1)] - flat_expr.ptrb[(int)up];
          nzi[k] = lo;
          ++k;
        }

    // Prefix sum: exptrb[k] becomes the start of combined row k. For example, lengths {2, 3, 1}
    // give {0, 2, 5, 6}.
    for (int i = 0; i < expr_dim; ++i)
      exptrb[i+1] = exptrb[i+1] + exptrb[i];

    if (flat_expr.bfix != null)
    {
      new_bfix = new double[nzi.length];
      k = 0;
      for (int i = 0; i < dim; ++i)
        for (int j = 0; j <= i; ++j)
          for (int c = 0; c < cone_count; ++c)
          {
            long lo = (i*dim + j)*cone_count + c;
            long up = (j*dim + i)*cone_count + c;
            if (i == j)
              new_bfix[k] = flat_expr.bfix[(int)lo];
            else
              new_bfix[k] = 0.5 * (flat_expr.bfix[(int)lo] + flat_expr.bfix[(int)up]);
            ++k;
          }
    }

    k = 0;
    for (int i = 0; i < dim; ++i)
      for (int j = 0; j <= i; ++j)
        for (int c = 0; c < cone_count; ++c)
        {
          int lo = (i*dim + j)*cone_count + c;
          int up = (j*dim + i)*cone_count + c;
          if (i == j)
          {
            Tools.arraycopy(flat_expr.subj,flat_expr.ptrb[lo],subj,exptrb[k],flat_expr.ptrb[lo+1]-flat_expr.ptrb[lo]);
            Tools.arraycopy(flat_expr.cof,flat_expr.ptrb[lo],cof,exptrb[k],flat_expr.ptrb[lo+1]-flat_expr.ptrb[lo]);
          }
          else
          {
            long lolen = flat_expr.ptrb[lo+1] - flat_expr.ptrb[lo];
            long uplen = flat_expr.ptrb[up+1] - flat_expr.ptrb[up];
            Tools.arraycopy(flat_expr.subj,flat_expr.ptrb[lo],subj,exptrb[k],lolen);
            Tools.arraycopy(flat_expr.subj,flat_expr.ptrb[up],subj,exptrb[k]+lolen,uplen);
            for (long l = 0; l < lolen; ++l)
              cof[(int)(exptrb[k]+l)] = 0.5 * flat_expr.cof[(int)(flat_expr.ptrb[lo]+l)];
            for (long l = 0; l < uplen; ++l)
              cof[(int)(exptrb[k]+lolen+l)] = 0.5 * flat_expr.cof[(int)(flat_expr.ptrb[up]+l)];
          }
          ++k;
        }

    return sdptrilcon(name,dim,cone_count,exptrb,nzi,rows,subj,cof,new_bfix,flat_expr.x);
  }

  /** 
    Create a semidefinite constraint from the lower triangular entries
    of a matrix expression.
    @param name Constraint name.
    @param dim Dimension of each semidefinite matrix.
    @param nsd Number of semidefinite matrices.
    @param exptrb Start position of each expression entry.
    @param expinst Matrix position of each expression entry.
    @param exptrc Expression entries to use.
    @param expv Variable entries.
    @param cof Coefficients.
    @param cst Optional constant term.
    @param x Model variables.
    */
  private Constraint sdptrilcon(String name,
                                   final int dim,
                                   final int nsd,
                                   long [] exptrb,long [] expinst,
                                   long [] exptrc,long [] expv,double cof[],
                                   double []  cst,
                                   Variable [] x)
  {
    // Builds numcon = nsd*dim*(dim+1)/2 constraint rows, one per lower-triangular cell of each
    // matrix. Each row is fixed to minus the constant, so the expression cell minus the matching
    // entry of a new semidefinite variable equals zero. exptrc selects which expression entries to
    // use, in ascending rowpos order.
    PSDConstraint acc = null;
    
    long coordnz = 0;
    // coordnz is the total number of variable terms across the selected entries. sqexptrb gives
    // the start of each selected entry in the instantiated arrays.
    for (int i = 0, exptrc_length = exptrc.length; i < exptrc_length; ++i)
      coordnz += exptrb[(int)(exptrc[i]+1)] - exptrb[(int)exptrc[i]];
    
    // map instances
    int  instidx [] = new int[(int)coordnz];
    int  insti   [] = new int[(int)coordnz];
    int  instj   [] = new int[(int)coordnz];
    long sqexptrb[] = new long[exptrc.length + 1];
    double sqcof[] = new double[(int)coordnz];

    {
      int basndx = 0;
      for (int i = 0, exptrc_length = exptrc.length; i < exptrc_length; ++i)
      {
        // The entries are instantiated in order, packed from basndx onward, so the gaps between
        // selected entries in expv are dropped. Their coefficients are packed the same way.
        inst(x,(int)exptrb[(int)exptrc[i]],(int)exptrb[(int)(exptrc[i]+1)],expv,basndx,instidx,insti,instj); 
        Tools.arraycopy(cof,exptrb[(int)exptrc[i]],sqcof,basndx,exptrb[(int)(exptrc[i]+1)] - exptrb[(int)exptrc[i]]);
        basndx += (int)(exptrb[(int)(exptrc[i]+1)] - exptrb[(int)exptrc[i]]);
        sqexptrb[i+1] = basndx;
      }
    }
    cof = sqcof;

    final int numcon = nsd*(dim*(dim+1)/2);

    long barnz = 0;
    for (long q = 0; q < coordnz; ++q)
      if (instidx[(int)q] < 0)
        ++barnz;
    long linnz = coordnz - barnz;

    // sort each entry by native index
    long [] perm = Tools.range(coordnz);
    // Within each entry the terms are sorted by native index, so negative, semidefinite terms come
    // first and equal linear indices become adjacent.
    for (int i = 0, exptrc_length = exptrc.length; i < exptrc_length; ++i)
      CommonTools.argQsort(perm,instidx,null,sqexptrb[i],sqexptrb[i+1]);

    // count distinct linear non-zeros
    long rownz = 0;
    for (int i = 0, exptrc_length = exptrc.length; i < exptrc_length; ++i)
    {
      long p = sqexptrb[i];
      long endp = sqexptrb[i+1];
      for (; p < endp && instidx[(int)perm[(int)p]] < 0; ++p) ;
      if (p < endp)
      {
        ++rownz;
        ++p;
      }
      for (; p < endp; ++p)
        if (instidx[(int)perm[(int)(p-1)]] < instidx[(int)perm[(int)p]])
          ++rownz;
    }

    // constraint row of each entry in the lower triangular layout
    long [] rowpos = new long[exptrc.length];
    // Row of a cell in the packed lower-triangular layout: cell (r, c) with c <= r is number
    // r*(r+1)/2 + c, and each cell holds one row per matrix, so that rows ascend with the row-major
    // position (r, c, k). For example, with dim = 3 and 2 matrices, cell (2, 1) of matrix 1 gives
    // (3 + 1)*2 + 1 = 9.
    for (int i = 0, exptrc_length = exptrc.length; i < exptrc_length; ++i)
    {
      long k = expinst[(int)exptrc[i]] % nsd;
      long r = expinst[(int)exptrc[i]] / nsd / dim;
      long c = expinst[(int)exptrc[i]] / nsd % dim;
      rowpos[i] = (r*(r+1)/2 + c)*nsd + k;
    }

    int saved_vars    = task_vars_used;
    int saved_cons    = task_numcon();
    int saved_conic_cons = task_numcone();
    int saved_barvars = task_numbarvar();

    try
    {
      int acc_idx = task_append_con(numcon);
      int acc_end = acc_idx + numcon;
      long [] ptrb = new long[numcon+1];
      int [] subj = new int[(int)rownz];
      double [] val = new double[(int)rownz];

      if (linnz > 0)
      {
        long k = 0;
        for (int i = 0; i < numcon; ++i)
        {
          long nzi = ptrb[i];
          // This relies on rowpos being ascending in k. Rows with no expression entry keep an
          // empty range.
          if (k < exptrc.length && i == rowpos[(int)k])
          {
            long endp = sqexptrb[(int)(k+1)];
            long p;
            for (p = sqexptrb[(int)k]; p < endp && instidx[(int)perm[(int)p]] < 0; ++p) ;
            if (p < endp)
            {
              subj[(int)nzi] = instidx[(int)perm[(int)p]];
              val[(int)nzi] = cof[(int)perm[(int)p]];
              for (long q = p+1; q < endp; ++q)
              {
                if (instidx[(int)perm[(int)q]] == subj[(int)nzi])
                  val[(int)nzi] = val[(int)nzi] + cof[(int)perm[(int)q]];
                else
                {
                  ++nzi;
                  subj[(int)nzi] = instidx[(int)perm[(int)q]];
                  val[(int)nzi] = cof[(int)perm[(int)q]];
                }
              }
              ++nzi;
            }
            ++k;
          }
          ptrb[i+1] = nzi;
        }
        task_putarowslice(acc_idx,acc_end,ptrb,subj,val);
      }

      double [] rhs = new double[numcon], bfix = new double[numcon];
      if (cst != null)
      {
        for (int i = 0, exptrc_length = exptrc.length; i < exptrc_length; ++i)
        {
          bfix[(int)rowpos[i]] = cst[(int)exptrc[i]];
          rhs[(int)rowpos[i]] = -cst[(int)exptrc[i]];
        }
      }
      task_con_putboundslice_fx(acc_idx,acc_end,rhs);

      // Semidefinite terms (row, semidefinite variable, matrix) as the constraint keeps them.
      int [] cbarsubi = new int[(int)barnz], cbarsubj = new int[(int)barnz], cbarmidx = new int[(int)barnz];
      int cbarnum = 0;
      if (barnz > 0)
      {
        for (int i = 0, exptrc_length = exptrc.length; i < exptrc_length; ++i)
        {
          long p = sqexptrb[i];
          long endp = sqexptrb[i+1];
          long barend;
          for (barend = p; barend < endp && instidx[(int)perm[(int)barend]] < 0; ++barend) ;
          while (p < barend)
          {
            int barinst = instidx[(int)perm[(int)p]];
            long begp = p;
            for (; p < barend && instidx[(int)perm[(int)p]] == barinst; ++p) ;
            int barj = -(barinst+1);
            CommonTools.argQsort(perm,insti,instj,begp,p);

            int matnz = 1;
            for (long q = begp+1; q < p; ++q)
              if (insti[(int)perm[(int)q]] != insti[(int)perm[(int)(q-1)]] ||
                  instj[(int)perm[(int)q]] != instj[(int)perm[(int)(q-1)]])
                ++matnz;

            int [] mati = new int[matnz];
            int [] matj = new int[matnz];
            double [] matc = new double[matnz];
            int n = -1;
            int lasti = -1;
            int lastj = 0;
            for (long q = begp; q < p; ++q)
            {
              if (insti[(int)perm[(int)q]] == lasti && instj[(int)perm[(int)q]] == lastj)
                matc[n] += cof[(int)perm[(int)q]];
              else
              {
                ++n;
                mati[n] = insti[(int)perm[(int)q]];
                matj[n] = instj[(int)perm[(int)q]];
                matc[n] = cof[(int)perm[(int)q]];
                lasti = mati[n];
                lastj = matj[n];
              }
            }
            // Off-diagonal coefficients are halved, because the symmetric matrix counts them twice.
            for (int q = 0; q < matnz; ++q) if (mati[q] != matj[q]) matc[q] *= 0.5;
            int barmidx = task_append_barmatrix(task_barvardim(barj),mati,matj,matc);
            task_putbaraij((int)(rowpos[i] + acc_idx),barj,barmidx);
            cbarsubi[cbarnum] = (int)rowpos[i]; cbarsubj[cbarnum] = barj; cbarmidx[cbarnum++] = barmidx;
          }
        }
      }

      // each row minus the matching element of the semidefinite variable is zero
      final int barv = task_append_barvar(dim,nsd);
      int [] bari = new int[1];
      int [] barj = new int[1];
      double [] barc = new double[1];
      for (int i = 0; i < dim; ++i)
        for (int j = 0; j <= i; ++j)
        {
          bari[0] = i;
          barj[0] = j;
          // An off-diagonal unit is -0.5, because the symmetric matrix places it at both (i, j)
          // and (j, i), which contributes -X[i, j] in total.
          barc[0] = -(i == j ? 1.0 : 0.5);
          int syma = task_append_barmatrix(dim,bari,barj,barc);
          // The same unit matrix serves every cone. Only the semidefinite variable index and the
          // row change per cone.
          for (int k = 0; k < nsd; ++k)
            task_putbaraij(acc_idx + (i*(i+1)/2 + j)*nsd + k,barv + k,syma);
        }

      NDSet shape;
      // A single matrix has a two-dimensional shape; several add a third dimension for the count.
      if (nsd == 1)
        shape = new NDSet(dim,dim);
      else
        shape = new NDSet(dim,dim,nsd);

      acc = new PSDConstraint(this,name,shape,Tools.range(acc_idx,acc_end),dim,barv,nsd,
                              ptrb,subj,val,bfix,java.util.Arrays.copyOf(cbarsubi,cbarnum),
                              java.util.Arrays.copyOf(cbarsubj,cbarnum),java.util.Arrays.copyOf(cbarmidx,cbarnum));
      // The semidefinite variables of the constraint take natbarvarmap slots to keep the count in
      // step with the task. Their owner entries are not written.
      natbarvarmap_ensure(nsd);
      natbarvarmap_num += nsd;
      addConstraint(name,acc);
      return acc;
    } finally {
      // Any throw before acc is set rolls the map counters and the task back to the saved sizes.
      // The model is then as it was before the call.
      if (acc==null)
      {
        this.natbarvarmap_num = saved_barvars;
        this.natvarmap_num    = saved_vars;
        // restore the model to a valid state
        task_cleanup(saved_vars,saved_cons,saved_conic_cons,saved_barvars);
      }
    }
  }

  /** 
    Register a constraint in the model, under a name if one is given.
    @param name Constraint name.
    @param c Model constraint.
    */
  public void addConstraint(String name,
      ModelConstraint c)
  {
    // Growth goes to 100, or to twice the length once it is 100 or more. The new entry always goes
    // at cons_used, which is its model index.
    if (this.cons_used >= this.cons.length)
    {
      int newcapacity = 100;
      if (this.cons.length >= 100) newcapacity = 2*this.cons.length;
      ModelConstraint [] tmp_cons = this.cons;
      
      this.cons = new ModelConstraint[newcapacity];
      for (int i = 0; i < this.cons_used; ++i) this.cons[i] = tmp_cons[i];
    }

    this.cons[this.cons_used] = c;
    // An empty name is not registered, so unnamed constraints cannot be looked up by name.
    if (name.length() > 0)
      this.con_map.setItem(name,this.cons_used);

    this.cons_used += 1;
  }

  /** 
    Register a variable in the model, under a name if one is given.
    @param name Variable name.
    @param v Model variable.
    */
  public void addVariable(String name,
      ModelVariable v)
  {
    // Same growth rule as addConstraint. The variable's index is vars_used, which the natvarmap
    // owner entries refer to.
    if (this.vars_used >= this.vars.length)
    {
      int newcapacity = 100;
      if (this.vars.length >= 100) newcapacity = 2*this.vars.length;
      
      ModelVariable [] tmp_vars = this.vars;
      
      this.vars = new ModelVariable[newcapacity];
      for (int i = 0; i < this.vars_used; ++i) this.vars[i] = tmp_vars[i];
    }
    
    this.vars[this.vars_used] = v;
    if (name.length() > 0)
      this.var_map.setItem(name,vars_used);

    this.vars_used += 1;
  }

  /** 
    @return Number of model constraints
    */
  public long numConstraints()
  {
    return cons_used;
  }

  /**
    @return Number of model variables
    */
  public long numVariables()
  {
    return vars_used;
  }

  /** 
    @param name Constraint name.
    @return True if a constraint with this name exists.
    */
  public boolean hasConstraint(String name)
  {
    return this.con_map.hasItem(name);
  }

  /**
    @param name Variable name
    @return True if a variable with this name exists.
    */
  public boolean hasVariable(String name)
  {
    return this.var_map.hasItem(name);
  }


  /** 
    @param index Constraint index in the model.
    @return The constraint, or null if the index is out of range.
    */
  public Constraint getConstraint(int index)
  {
    return index >= 0 && index < cons_used ? cons[index] : null;
  }
  
  public Constraint getConstraint(String name)
  {
    // Returns null for an unknown name.
    return con_map.hasItem(name) ? cons[con_map.getItem(name)] : null;
  }
  /**
    @param index Variable index in the model.
    @return The variable, or null if the index is out of range.
    */
  public Variable getVariable(int index)
  {
    return index >= 0 && index < vars_used ? vars[index] : null;
  }
  public Variable getVariable(String name)
  {
    return var_map.hasItem(name) ? vars[var_map.getItem(name)] : null;
  }
 
  public String getName()
  {
    return this.model_name;
  }

  /**
    Creates a copy of the model.

    @return A copy of the model.
    */
  public Model clone()
  {
    return new Model(this);
  }

  /**
   * Grows natbarvarmap_Var so it can take num more entries at natbarvarmap_num. It follows the
   * same doubling rule as natvarmap_ensure, and only the used prefix is copied.
   */
  private void natbarvarmap_ensure(int num)
  {
    int m;

    if (this.natbarvarmap_num + num > this.natbarvarmap_Var.length)
    {
      m = 2*this.natbarvarmap_Var.length;
      if (m < this.natbarvarmap_num + num)
        m = this.natbarvarmap_num + num;

      int new_natbarvarmap_var[] = new int[m];
      for (int i = 0; i < this.natbarvarmap_num; ++i)
      {
        new_natbarvarmap_var[i] = this.natbarvarmap_Var[i];
      }
      this.natbarvarmap_Var  = new_natbarvarmap_var; 
    }
  }

  /**
   * Grows natvarmap_idx and natvarmap_Var together so both can take num more entries. Capacity at
   * least doubles, for example from 1024 to 2048, or becomes exactly natvarmap_num + num if that
   * is larger. Only the first natvarmap_num entries are carried over. Callers must call this
   * before writing at natvarmap_num onward.
   */
  private void natvarmap_ensure(int num)
  {
    int m;

    if (this.natvarmap_num + num > this.natvarmap_idx.length)
    {
      // Doubling keeps repeated single-entry appends amortised constant time.
      m = 2*this.natvarmap_idx.length;
      if (m < this.natvarmap_num + num)
        m = this.natvarmap_num + num;

      long [] new_natvarmap_idx = new long[m]; 
      Tools.arraycopy(this.natvarmap_idx,0,new_natvarmap_idx,0,this.natvarmap_num);
      
      int [] new_natvarmap_var = new int[m]; 
      for (int i = 0; i < this.natvarmap_num; ++i)
      {
        new_natvarmap_var[i] = this.natvarmap_Var[i];
      }
      this.natvarmap_idx  = new_natvarmap_idx; 
      this.natvarmap_Var = new_natvarmap_var;
    }
  }

  /**
   * Hands out a contiguous block of task variables and returns the first index. Task columns are
   * reserved ahead of use: when the reserve is too small, at least 1000 columns are appended, or
   * exactly num if the shortfall itself is 1000 or more. For example, with 0 used, 0 allocated and
   * num = 5, 1000 columns are appended and 0 is returned; the next 995 requests of size 1 then
   * need no task call. task_vars_used, not the task's column count, is the true number of
   * variables in use.
   */
  protected int task_alloc_vars(int num)
  {
    if (this.task_vars_allocated-this.task_vars_used < num)
    {
      int inc = num;
      // The shortfall is measured from the current allocation. Small requests are rounded up to
      // 1000 so a run of scalar variables does not grow the task one column at a time.
      if (task_vars_used + num - this.task_vars_allocated < 1000) inc = 1000;
      this.task_append_var(inc);
      this.task_vars_allocated += inc;
    }
    // Read the start index before advancing the counter. The caller fills natvarmap and bounds
    // from this index onward.
    final int firstvar = this.task_vars_used;
    this.task_vars_used += num;
    
    return firstvar;
  }
}
