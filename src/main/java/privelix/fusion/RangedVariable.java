/*
 * Maps each element of a shaped variable to a solver variable whose lower and upper bounds come
 * from a RangeDomain. It works in one of two modes. When nativeidxs is given, every element
 * already has a fixed solver index. Otherwise idxmap starts empty, and inst creates a bounded
 * solver variable through model.append_rangedvar the first time an element is used. Value queries,
 * value setting and integrality changes all turn element offsets into solver indices through the
 * active mode. flushNames later sends element names to the model for every mapped solver variable.
 */
package privelix.fusion;

import privelix.fusion.Utils.IntMap;

/** 
 * <tt>ModelVariable</tt>-implementation to use when a domain is specified as ranges.
 */
public class RangedVariable extends ModelVariable
{
  /**
   * Set once names have been sent to the model; each new solver variable created by inst clears
   * it, so the next flushNames includes that variable.
   */
  private boolean names_flushed;
  /**
   * When non-null, the element at linear offset i maps to solver index nativeidxs[i], and idxmap
   * is null.
   */
  private int[] nativeidxs;

  /**
   * Gives each element's lower and upper bound, looked up by the element's linear offset through
   * get_lb_item and get_ub_item.
   */
  private RangeDomain dom;

  /**
   * Lazy map from element offset to solver index. It is non-null exactly when nativeidxs is null
   * and holds only elements already instantiated.
   */
  private IntMap idxmap;

  /**
   * Copy for model m: the domain object is shared, nativeidxs is cloned, idxmap is replaced by its
   * clone(), and the flushed flag is carried over.
   */
  private RangedVariable(RangedVariable var, Model m)
  { super(var,m);
    this.dom = var.dom;
    this.idxmap = (var.idxmap != null ? var.idxmap.clone() : null);
    this.nativeidxs = (var.nativeidxs != null ? var.nativeidxs.clone() : null);
    this.names_flushed = var.names_flushed;
  }
  

  /**
   * A null nativeidxs selects lazy mode and starts an empty map; names start unflushed.
   */
  protected RangedVariable(Model m,
			   java.lang.String name,
			   Set             shape_,
			   RangeDomain dom,
			   int[]           nativeidxs,
			   long            uid)
  { super(m,name,shape_,uid);
    this.nativeidxs = nativeidxs;
    if (this.nativeidxs == null)
      idxmap = new IntMap();
    else
      this.idxmap = null;
    this.dom = dom;
    this.names_flushed = false;
  }

  /** Obtain a string describing the element at a given index
   */
  public privelix.fusion.Utils.StringBuffer elementDesc(long ofs,
						     privelix.fusion.Utils.StringBuffer b)
  { this.elementName(ofs,b); dom.domainToString(ofs,b); return b; }

  /**
   * Names each mapped solver variable name[label], taking the label from shape_p.getname; e.g.
   * name x and label L give x[L]. It does nothing when names are already flushed or the variable
   * name is empty.
   */
  protected void flushNames()
  { if (!names_flushed && name.length()>0)
    { if (nativeidxs != null)
	{ 
	  // In native mode, position i of nativeidxs is element offset i, so getname(i) labels it.
	  for (int i = 0, n = nativeidxs.length; i < n; ++i) 
	  { model.varname(nativeidxs[i], 
	                  new privelix.fusion.Utils.StringBuffer()
                            .a(name).a("[")
                            .a(shape_p.getname(i))
                            .a("]")
                            .toString());
	  }
	}
      else 
       { 
         // Lazy mode names only instantiated elements; keys and values are read in step, so entry
         // i pairs offset idxs[i] with solver index values[i].
         long[] idxs  = idxmap.keys();
         int[] values = idxmap.values();
         for (int i = 0, n = idxs.length; i < n; ++i) 
         { model.varname(values[i], 
	                 new privelix.fusion.Utils.StringBuffer()
                           .a(name).a("[").a(shape_p.getname(idxs[i]))
                           .a("]").toString());
         }
       }
      names_flushed = true;
    }
  }

  /**
   * Translates block positions frombi..tobi-1 into solver indices: position bi reads idx[bi -
   * frompi] and writes sub[topi + bi - frombi]. Example: frombi 2, tobi 4, frompi 2, topi 5 reads
   * idx[0] and idx[1] into sub[5] and sub[6]. Unlike the single-offset form, there is no range
   * check, and csub and cval are not used.
   */
  @Override()
  public void inst(long[] idx,
		   int frombi, int tobi, long frompi, long topi,
		   int[] sub, int[] csub, int[] cval)
  { if (nativeidxs != null)
      {
        for (int bi = frombi; bi < tobi; ++bi) 
	   { sub[(int )(topi + bi - frombi)] = nativeidxs[(int )(idx[(int )(bi - frompi)])]; }
      }
    else 
      {
	// Lazy mode creates a solver variable, bounded by the domain, for each offset not yet seen and
	// records it, so repeated offsets reuse one solver variable.
	for (int bi = frombi; bi < tobi; ++bi) 
	     { if (!idxmap.hasItem(idx[(int )(bi - frompi)]))
	         { int newvar = model.append_rangedvar(this,idx[(int )(bi - frompi)],dom.get_lb_item(idx[(int )(bi - frompi)]),dom.get_ub_item(idx[(int )(bi - frompi)])); 
	           idxmap.setItem(idx[(int )(bi - frompi)],newvar); 
	           sub[(int )(topi + bi - frombi)] = newvar; 
	           names_flushed = false;
	         }
	       else
	         { sub[(int )(topi + bi - frombi)] = idxmap.getItem(idx[(int )(bi - frompi)]);
	         }
	     }
      }
  }

  /**
   * Writes the solver index for element idx to subnz[pi], creating the variable in lazy mode as
   * the block form does; offsets outside 0..size-1 throw IndexError.
   */
  @Override()
  public void inst(long idx, long pi, int[] subnz, int[] csub, int[] cval)
  { if (idx < 0 || idx >= shape_p.size)
     throw new privelix.fusion.IndexError("Index out of bounds");
    if (nativeidxs != null)
      subnz[(int )(pi)] = nativeidxs[(int )(idx)];
    else 
      { if (!idxmap.hasItem(idx))
	  { int newvar = model.append_rangedvar(this,idx,dom.get_lb_item(idx),dom.get_ub_item(idx));
	    idxmap.setItem(idx,newvar); subnz[(int )(pi)] = newvar;
	    this.names_flushed = false;
	    }
	else
	  subnz[(int )(pi)] = idxmap.getItem(idx);
	}
  }

  /** Access the variable of upper bounds as an expression
   *
   */
  public Variable upperBoundVar()
  { long[] localstrides = new long[shape_p.nd];
    // Row-major strides over the shape: the last dimension has stride 1 and each earlier one the
    // product of the later sizes, e.g. sizes 2,3,4 give strides 12,4,1.
    localstrides[shape_p.nd - 1] = 1;
    for (int i = shape_p.nd - 1; i > 0; --i)
    localstrides[i - 1] = localstrides[i] * shape_p.dim(i);
    // Passing false selects the upper-bound side; lowerBoundVar passes true.
    return new privelix.fusion.BoundInterfaceVariable(this,shape_p,0,localstrides, false);
  }

  /** Access the variable of lower bounds as an expression
   *
   */
  public Variable lowerBoundVar()
  { long[] localstrides = new long[shape_p.nd];
    localstrides[shape_p.nd - 1] = 1;
    for (int i = shape_p.nd - 1; i > 0; --i)
    localstrides[i - 1] = localstrides[i] * shape_p.dim(i);
    return new privelix.fusion.BoundInterfaceVariable(this,shape_p,0,localstrides, true);
  }

  /*
   * Query values
   */
  protected void
    dual_u(long ofs, int[] dims, long[] strides, int ofsp, double[] vals)
      throws privelix.fusion.SolutionError
  { long num = 1;
    // Fills vals[ofsp..ofsp+num-1] with upper-bound duals (sux), where num is the product of dims
    // and IndexCounter walks the offsets from ofs by dims and strides.
    int   nd  = strides.length;
    IndexCounter ic = new IndexCounter(ofs,dims,strides);
    double[] sux = model.getSolution_sux(SolutionType.Default);
    for (int i = 0; i < nd; ++i) num *= dims[i];
    if (nativeidxs != null)
      {	for (long i = 0; i < num; ++i) 
            { vals[(int )(i+ofsp)] = sux[nativeidxs[(int )(ic.get())]];
              ic.inc();
            }
      }
    else
      { SolutionStatus sol = model.getPrimalSolutionStatus();
	// Elements never instantiated have no solver entry, so they take the status-based fallback
	// also used in values.
	for (int i=0; i < num; ++i)
	  { if (idxmap.hasItem(ic.get()))
	    vals[ofsp+i] = sux[idxmap.getItem(ic.get())];
	    else
	      if (sol==SolutionStatus.Optimal ||
		  sol==SolutionStatus.NearOptimal ||
		  sol==SolutionStatus.Feasible ||
		  sol==SolutionStatus.NearFeasible)
		vals[ofsp+i] = dom.get_ub_item(ic.get());
	      else
		vals[ofsp+i] = 0.0;
	     ic.inc();
	  }
      }
  }
  
  /**
   * Offset-list form: ofs[i] is an element's linear offset and its result goes to vals[ofsp+i].
   */
  protected void dual_u(long[] ofs, int ofsp, double[] vals)
    throws privelix.fusion.SolutionError
  { double[] sux = model.getSolution_sux(SolutionType.Default);
    
    if (nativeidxs != null)
      for (int i = 0, n = ofs.length; i < n; ++i) 
      { vals[ofsp + i] = sux[nativeidxs[(int )(ofs[i])]]; }
    else
      { SolutionStatus sol = model.getPrimalSolutionStatus();
	for (int i=0, n = ofs.length; i < n; ++i)
		{ 
		  if (idxmap.hasItem(ofs[i]))
		    vals[ofsp+i] = sux[idxmap.getItem(ofs[i])];
		  else
		    if (sol==SolutionStatus.Optimal || 
			sol==SolutionStatus.NearOptimal ||
			sol==SolutionStatus.Feasible ||
			sol==SolutionStatus.NearFeasible)
		      vals[ofsp+i] = dom.get_ub_item(ofs[i]);
		    else
		      vals[ofsp+i] = 0.0;
		}
      }
  }

  /**
   * Same walk as the strided dual_u, reading lower-bound duals (slx) instead.
   */
  protected void
    dual_l(long ofs, int[] dims, long[] strides, int ofsp, double[] vals)
      throws privelix.fusion.SolutionError
  { long num = 1;
    int   nd  = strides.length;
    IndexCounter ic = new IndexCounter(ofs,dims,strides);
    double[] slx = model.getSolution_slx(SolutionType.Default);
    for (int i = 0; i < nd; ++i) num *= dims[i];
    
    if (nativeidxs != null)
      {	for (long i = 0; i < num; ++i) 
      { vals[(int )(i+ofsp)] = slx[nativeidxs[(int )(ic.get())]];
        ic.inc();
      }
      }
    else
    {	SolutionStatus sol = model.getPrimalSolutionStatus();
      for (int i=0; i < num; ++i)
      { 
        if (idxmap.hasItem(ic.get()))
        vals[ofsp+i] = slx[idxmap.getItem(ic.get())];
        else
        if (sol==SolutionStatus.Optimal ||
            sol==SolutionStatus.NearOptimal ||
            sol==SolutionStatus.Feasible ||
            sol==SolutionStatus.NearFeasible)
         vals[ofsp+i] = dom.get_ub_item(ic.get());
        else
          vals[ofsp+i] = 0.0;
         ic.inc();
      } }
  }

  /**
   * Offset-list counterpart of the strided dual_l, reading slx per offset.
   */
  protected void dual_l(long[] ofs, int ofsp, double[] vals)
    throws privelix.fusion.SolutionError
  { double[] slx = model.getSolution_slx(SolutionType.Default);
    
    if (nativeidxs != null)
      for (int i = 0, n = ofs.length; i < n; ++i) 
      { vals[ofsp + i] = slx[nativeidxs[(int )(ofs[i])]]; }
    else
      { SolutionStatus sol = model.getPrimalSolutionStatus();
	for (int i=0, n = ofs.length; i < n; ++i)
		{ 
		  if (idxmap.hasItem(ofs[i]))
		    vals[ofsp+i] = slx[idxmap.getItem(ofs[i])];
		  else
		    if (sol==SolutionStatus.Optimal || 
			sol==SolutionStatus.NearOptimal ||
			sol==SolutionStatus.Feasible ||
			sol==SolutionStatus.NearFeasible)
		      vals[ofsp+i] = dom.get_ub_item(ofs[i]);
		    else
		      vals[ofsp+i] = 0.0;
		}
      }
  }

  /**
   * Each element's dual value is slx minus sux at its solver index; values delegates here when
   * primal is false.
   */
  private void
    dual_values(long ofs, int[] dims, long[] strides, int ofsp, double[] vals)
      throws privelix.fusion.SolutionError
  { long num = 1;
    int   nd  = strides.length;
    IndexCounter ic = new IndexCounter(ofs,dims,strides); 
    double[] slx = model.getSolution_slx(SolutionType.Default);
    double[] sux = model.getSolution_sux(SolutionType.Default);
    for (int i = 0; i < nd; ++i) num *= dims[i];

    if (nativeidxs != null)
      {	for (long i = 0; i < num; ++i) 
	  { int idx = nativeidxs[(int )(ic.get())];
	    vals[(int )(i+ofsp)] = (slx[idx]-sux[idx]);
	    ic.inc();
	  }
      }
    else 
      { SolutionStatus sol = model.getPrimalSolutionStatus();
	for (int i=0; i < num; ++i)
	  { if (idxmap.hasItem(ic.get()))
	      {
		int idx=idxmap.getItem(ic.get());
		vals[ofsp+i] = (slx[idx]-sux[idx]);
	      }
	    else
	      if (sol==SolutionStatus.Optimal || 
		  sol==SolutionStatus.NearOptimal ||
		  sol==SolutionStatus.Feasible ||
		  sol==SolutionStatus.NearFeasible)
		vals[ofsp+i] = dom.get_ub_item(ic.get());
	       else
		 vals[ofsp+i] = 0.0;
	    ic.inc();
	  }
      }
  }
  
  /**
   * Offset-list form of dual_values, with the same fallback for elements never instantiated.
   */
  private void dual_values(long[] ofs, int ofsp, double[] vals)
    throws privelix.fusion.SolutionError
  { double[] slx = model.getSolution_slx(SolutionType.Default);
    double[] sux = model.getSolution_sux(SolutionType.Default);
    
    if (nativeidxs != null)
      for (int i = 0, n = ofs.length; i < n; ++i) 
      { int idx = nativeidxs[(int )(ofs[i])];
        vals[ofsp + i] = slx[idx]-sux[idx]; }
    else
      { SolutionStatus sol = model.getPrimalSolutionStatus();
	for (int i=0, n = ofs.length; i < n; ++i)
		{ 
		  if (idxmap.hasItem(ofs[i]))
		    {
		      int idx = idxmap.getItem(ofs[i]);
		      vals[ofsp+i] = slx[idx]-sux[idx];
		    }
		  else
		    if (sol==SolutionStatus.Optimal || 
			sol==SolutionStatus.NearOptimal ||
			sol==SolutionStatus.Feasible ||
			sol==SolutionStatus.NearFeasible)
		      vals[ofsp+i] = dom.get_ub_item(ofs[i]);
		    else
		      vals[ofsp+i] = 0.0;
		    
		}
      }
  }

  /*
   * Set values.
   */
  public void set_values(long ofs, int[] dims, long[] strides, int ofsp, double[] vals, boolean primal)
  { if (primal)
     { long num = 1;
       // Only primal values are written; with primal false the call does nothing. The count num is
       // the product of dims, and offsets come from ic.next() in order.
       int   nd  = strides.length;
       IndexCounter ic = new IndexCounter(ofs,dims,strides);
         
       for (int i = 0; i < nd; ++i) num *= dims[i];
           
       if (nativeidxs != null)
	{ int[] subj = new int[(int )(num)];
          { int k = 0; 
            for (long i = 0; i < num; ++i) 
            { subj[k] = nativeidxs[(int )(ic.next())]; ++k; }
          }
          // With ofsp 0, vals is passed whole; otherwise the num entries from ofsp on are copied
          // so value i lines up with subj[i], e.g. ofsp 3 and num 2 send vals[3] and vals[4].
          if (ofsp > 0)
            { double[] subvals = new double[(int )(num)];
              { int k = 0; 
                for (long i = 0; i < num; ++i) 
                { subvals[k] = vals[(int )(ofsp + i)]; ++k; }
              }
              vals = subvals;
            }
          model.setSolution_xx(subj,vals);
        }
       else
        { int[] subj = new int[(int )(num)]; 
          // Lazy mode goes through the single-offset inst, so setting a value creates any element
          // not yet instantiated and range-checks each offset.
          for (int i = 0; i < num; ++i) inst(ic.next(),i,subj,null,null);
          double[] subvals=new double[(int )num];
          { int k = 0; 
            for (long i = 0; i < num; ++i) 
            { subvals[k] = vals[(int )(ofsp + i)]; ++k; }
          }
          model.setSolution_xx(subj,subvals);
        }
     }
  }

  /**
   * Offset-list form: the first ofs.length entries of vals are copied so the array given to
   * setSolution_xx matches sub in length; lazy mode again instantiates through inst.
   */
  public void set_values(long[] ofs,
			 double[] vals, boolean primal)
  { if (primal)
      { if (nativeidxs != null)
	  { int[] sub = new int[ofs.length];
	    { int k=0;
              for (int i = 0; i < ofs.length; ++i) { sub[k] = nativeidxs[(int )(ofs[i])]; ++k; }
            }
            { double[] subvals=new double[ofs.length];
	      int k=0;
	      for (int i = 0; i < ofs.length; ++i) { subvals[k] = vals[i]; ++k; } 
	      vals = subvals;
            }
            model.setSolution_xx(sub,vals);
          }
        else
          { int[] sub=new int[ofs.length];
            for (int i = 0, n = ofs.length; i < n; ++i) inst(ofs[i],i,sub,null,null);
            { double[] subvals=new double[ofs.length];
              int k=0;
              for (int i = 0, n = ofs.length; i < n; ++i)  { subvals[k] = vals[i]; ++k; }
              vals = subvals; }
                
            model.setSolution_xx(sub,vals);
          }
      }
  }

  /*
   * Query values
   */
  public void
    values(long ofs, int[] dims, long[] strides, int ofsp, double[] vals, boolean primal)
      throws privelix.fusion.SolutionError
    { if (primal)
       { long num = 1;
         // Primal values are read from xx through the active mapping; primal false delegates to
         // dual_values.
         int   nd  = strides.length;
         IndexCounter ic = new IndexCounter(ofs,dims,strides);
     
         double[] xx = model.getSolution_xx(SolutionType.Default); 
     
         for (int i = 0; i < nd; ++i) num *= dims[i];
    
         if (nativeidxs != null)
           { for (long i = 0; i < num; ++i) 
             { vals[(int )(i+ofsp)] = xx[nativeidxs[(int )(ic.get())]];
               ic.inc();
             }
           }
         else 
		{ SolutionStatus sol = model.getPrimalSolutionStatus();
	  // An element never instantiated has no solver variable, so it reports its domain upper bound
	  // when the primal status is optimal, near-optimal, feasible or near-feasible, and 0.0
	  // otherwise.
	  for (int i=0; i < num; ++i)
	    { if (idxmap.hasItem(ic.get()))
       vals[ofsp+i] = xx[idxmap.getItem(ic.get())];
     else 
       if (sol==SolutionStatus.Optimal ||
     sol==SolutionStatus.NearOptimal ||
     sol==SolutionStatus.Feasible ||
     sol==SolutionStatus.NearFeasible)
       vals[ofsp+i] = dom.get_ub_item(ic.get());
     else
       vals[ofsp+i] = 0.0;
     
     ic.inc();
	    }
         } 
       }
      else dual_values(ofs,dims,strides,ofsp,vals);
    }
  
  /**
   * Offset-list form of values with the same per-element fallback.
   */
  public void values(long[] ofs, int ofsp, double[] vals, boolean primal)
    throws privelix.fusion.SolutionError
  { if (primal)
  { double[] xx   = model.getSolution_xx(SolutionType.Default);
  
  if (nativeidxs != null)
    for (int i = 0, n = ofs.length; i < n; ++i) 
    { vals[ofsp+i] = xx[nativeidxs[(int )(ofs[i])]]; }
  else 
  { SolutionStatus sol = model.getPrimalSolutionStatus();
    for (int i=0, n = ofs.length; i < n; ++i)
  { 
    if (idxmap.hasItem(ofs[i]))
    vals[ofsp+i] = xx[idxmap.getItem(ofs[i])];
    else 
    if (sol==SolutionStatus.Optimal || 
        sol==SolutionStatus.NearOptimal ||
        sol==SolutionStatus.Feasible ||
        sol==SolutionStatus.NearFeasible)
    vals[ofsp+i] = dom.get_ub_item(ofs[i]);
  else
    vals[ofsp+i] = 0.0;
    }
  }
  }
  else dual_values(ofs,ofsp,vals);
  }

  /**
   * Marks the given elements continuous in the task after mapping offsets to solver indices; in
   * lazy mode, elements not yet instantiated are created first.
   */
  public void make_continuous(long[] ofs)
  { if (nativeidxs != null)
    { int[] subj = new int[ofs.length];
      { int k=0;
        for (int i = 0, n = ofs.length; i < n; ++i) 
        { subj[k] = nativeidxs[(int )(ofs[i])]; ++k; }
      }
      getModel().task_var_putcontlist(subj);
    }
    else
    { int[] subj=new int[ofs.length];
      // Packs results into subj from position 0.
      inst(ofs,0,ofs.length,0,0,subj,null,null);
      getModel().task_var_putcontlist(subj);
    }
  }

  /**
   * Integer counterpart of make_continuous; lazy mode likewise creates missing elements before
   * marking them.
   */
  public void make_integer(long[] ofs)
  { if (nativeidxs != null)
     { int[] subj = new int[ofs.length];
       { int k=0;
         for (int i = 0, n = ofs.length; i < n; ++i) 
         { subj[k] = nativeidxs[(int )(ofs[i])]; ++k; }
       }
       getModel().task_var_putintlist(subj);
     }
    else
     { int[] subj=new int[ofs.length];
       inst(ofs,0,ofs.length,0,0,subj,null,null);
       getModel().task_var_putintlist(subj);
     }
  }

  /**
   * Copies this variable into model m through the copy constructor.
   */
  protected ModelVariable clone(Model m)
  { return new RangedVariable(this,m); }
}
