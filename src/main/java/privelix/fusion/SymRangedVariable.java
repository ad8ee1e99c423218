/*
 * Represents a dim-by-dim symmetric matrix variable whose entries carry lower and upper bounds
 * from a RangeDomain, and stores only the lower triangle as native solver variables. In eager mode
 * the packed array nativeidxs holds one native index per lower-triangle entry. In lazy mode idxmap
 * starts empty, and inst creates a native variable through model.append_rangedvar the first time
 * an entry is touched. Every access first folds an index (i,j) with j>i onto (j,i) through
 * tril_idx or tril_lin_idx, so both halves share one native variable. Each inst, values, dual,
 * set_values and make_* method branches on which mode is active, and each new lazy native clears
 * names_flushed so the next flushNames call names it.
 */
package privelix.fusion;

import privelix.fusion.Utils.IntMap;
import privelix.fusion.Utils.StringBuffer;

public class SymRangedVariable extends ModelVariable implements SymmetricVariable {
  /**
   * The shape is always dim x dim, so linear indices run from 0 to dim*dim-1. A non-null
   * nativeidxs_p must hold dim*(dim+1)/2 entries in packed lower-triangle order.
   */
  protected SymRangedVariable(Model model_p, String name_p, RangeDomain dom_, int dim_, int[] nativeidxs_p, long varid_p) {
    super(model_p, name_p, Set.make(dim_, dim_), varid_p);

    this.dim       = dim_;
    this.nativeidxs = nativeidxs_p;
    // Exactly one of nativeidxs and idxmap is non-null, and every method uses that to pick the
    // eager or the lazy path.
    this.idxmap = nativeidxs_p == null ? new IntMap() : null;
    this.dom = dom_;
    this.names_flushed = false;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();

    // For a variable named X with dim 3 this builds "RangedVariable( ('X',3,3) )"; an unnamed one
    // gives "RangedVariable( (3,3) )".
    buf.a("RangedVariable( (");
    if (name.length() > 0) 
      buf.a("'").a(name).a("',");

    buf.a(shape_p.dim(0));
    for (int i=1; i < shape_p.nd; i++) {
      buf.a(",").a(shape_p.dim(i));
    }
    buf.a(") )");

    return buf.toString();
  }

  @Override  
  protected void flushNames() {
    // Names are pushed only once until a lazy inst creates a new native and clears the flag;
    // unnamed variables are never named.
    if (!names_flushed && name.length() > 0) {
      if (nativeidxs != null) {
        // Packed entry k is (i,j), element i*dim+j.
        for (int i=0, k=0; i < dim; ++i)
          for (int j=0; j <= i; ++j, ++k)
            model.varname(nativeidxs[k],new StringBuffer().a(name).a("[").a(shape_p.getname(i*dim+j)).a("]").toString()); 
      }
      else {
        // In lazy mode only the entries created so far get names, each from its key.
        long[] keys = idxmap.keys();
        int[]  vals = idxmap.values();
        for (int i=0; i < keys.length; ++i)
          model.varname(vals[i],new StringBuffer().a(name).a("[").a(shape_p.getname(keys[i])).a("]").toString()); 
      }
      // In lazy mode every existing entry is named again on each flush, not only the new ones.
      names_flushed = true;
    }
  }

  /**
   * inst(...) resolves linear index into a number of native and true
   * matrix indices
   */
  @Override public void inst( long[] idx_l,int idxs,int idxe,long nidxbase,long true_idx_offset,int[] nativeidx_out,int[] coneidx_out,int[] dualexpidx_out) {
    // Batch form: entry k of idx_l, shifted down by nidxbase, lands at
    // nativeidx_out[true_idx_offset + (k - idxs)], so the output block is packed from
    // true_idx_offset whatever idxs is. No bounds check happens here.
    if (nativeidxs != null) {
      for (int k = idxs; k < idxe; ++k)
        nativeidx_out[(int)(true_idx_offset + k - idxs)] = nativeidxs[(int)tril_lin_idx(idx_l[k]-nidxbase)];
    }
    else { 
      for (int k=idxs; k < idxe; ++k) {
        // midx is the lower-triangle linear key, so (0,1) and (1,0) resolve to the same key and
        // the same native.
        long midx = tril_idx(idx_l[k]-nidxbase);
        int varidx = 0;
        if (!idxmap.hasItem(midx)) {
          // A new native takes its bounds from the domain item at the folded key, and its index is
          // cached in idxmap so later calls reuse it.
          varidx = model.append_rangedvar(this,midx,dom.get_lb_item(midx),dom.get_ub_item(midx));
          idxmap.setItem(midx,varidx);

          nativeidx_out[(int)(true_idx_offset + k - idxs)] = varidx;
          // The new native has no name yet, so the next flushNames must run again.
          names_flushed = false;
        }
        else
          nativeidx_out[(int)(true_idx_offset + k - idxs)] = idxmap.getItem(midx);
      }
    }
    
  }

  /**
   *
   * inst(...) resolves a single linear index into a number of native and
   * true matrix indices
   */
  @Override
  public void inst(long idx, long true_idx_offset, int[] nativeidx_out, int[] coneidx_out, int[] dualexpidx_out ) {
    // Single-index form: idx must lie in [0, dim*dim), otherwise IndexError is thrown before any
    // native is created.
    if (idx < 0 || idx >= shape_p.size) throw new IndexError("Index out of bounds");

    // lidx addresses the packed eager array and midx is the lazy map key; each branch uses only
    // its own one.
    long lidx = tril_lin_idx(idx);
    long midx = tril_idx(idx);

    if (nativeidxs != null) 
      nativeidx_out[(int)true_idx_offset] = nativeidxs[(int)lidx];
    else {
      if (!idxmap.hasItem(midx)) {
        int varidx = model.append_rangedvar(this,midx,dom.get_lb_item(midx),dom.get_ub_item(midx));
        idxmap.setItem(midx, varidx);
        nativeidx_out[(int)true_idx_offset] = varidx;
        
        names_flushed = false;
      }
      else
        nativeidx_out[(int)true_idx_offset] = idxmap.getItem(midx);
    }
  }

  /**
   * Fills upper-bound duals (sux) for the index block described by first, shape and strides.
   */
  protected void dual_u(long first,int[] shape,long[] strides,int idxs,double[] dest)throws SolutionError {
    // Upper-bound duals for a strided block: IndexCounter walks the block's linear indices, and
    // entry i of the block is written to dest[idxs+i].
    long num = 1;
    int outdim = strides.length;

    IndexCounter cnt = new IndexCounter(first,shape,strides);

    double[] sux = model.getSolution_sux(SolutionType.Default);

    // num is the product of the block dimensions. For example, shape = {2,3} gives 6 entries.
    for (int i=0; i < outdim; ++i) num *= shape[i];

    if (nativeidxs != null) { 
      // The counter is read with get and then advanced with inc, once per entry.
      for (long i=0; i < num; ++i,cnt.inc())
        dest[(int)(idxs+i)] = sux[nativeidxs[(int)tril_lin_idx(cnt.get())]];
    }
    else { 
      SolutionStatus pstatus = model.getPrimalSolutionStatus();
      for (int i=0; i < (int)num; ++i, cnt.inc()) {
        long idxi = tril_idx(cnt.get());

        if (!idxmap.hasItem(idxi))
          dest[idxs+i] = pstatus == SolutionStatus.Optimal 
            || pstatus == SolutionStatus.NearOptimal 
            || pstatus == SolutionStatus.Feasible 
            || pstatus == SolutionStatus.NearFeasible 
            ? dom.get_ub_item(idxi) : 0.0;
        else
          dest[idxs+i] = sux[idxmap.getItem(idxi)];
      }
    }
  }

  /**
   * Same as the block form, but takes an explicit list of linear indices and writes them to dest
   * from idxs onward.
   */
  protected void dual_u(long[] idx,int idxs,double[] dest)throws SolutionError {
    double[] sux = model.getSolution_sux(SolutionType.Default);

    if (nativeidxs != null) {
      for (int i=0; i < idx.length; ++i)
        dest[idxs+i] = sux[nativeidxs[(int)tril_lin_idx(idx[i])]];
    }
    else {
      SolutionStatus pstatus = model.getPrimalSolutionStatus();

      for (int i=0; i < idx.length; ++i) { 
        long idxi = tril_idx(idx[i]);

        if (!idxmap.hasItem(idxi))
          dest[idxs+i] = pstatus == SolutionStatus.Optimal
            || pstatus == SolutionStatus.NearOptimal 
            || pstatus == SolutionStatus.Feasible 
            || pstatus == SolutionStatus.NearFeasible ? dom.get_ub_item(idxi) : 0.0;
        else
          dest[idxs+i] = sux[idxmap.getItem(idxi)];
      }
    }
  }

  /**
   * Lower-bound duals for a strided block, read from slx; the loop works exactly like the
   * upper-bound version.
   */
  protected void dual_l(long first, int[] shape, long[] strides,int idxs, double dest[])throws SolutionError {
    long num = 1;
    int outdim = strides.length;

    IndexCounter cnt = new IndexCounter(first,shape,strides);
    double[] slx = model.getSolution_slx(SolutionType.Default);

    for (int i=0; i < outdim; ++i) num *= shape[i];

    if (nativeidxs != null) { 
      for (long i=0; i < num; ++i,cnt.inc())
        dest[(int)(idxs+i)] = slx[nativeidxs[(int)tril_lin_idx(cnt.get())]];
    }
    else { 
      SolutionStatus pstatus = model.getPrimalSolutionStatus();
      for (int i=0; i < (int)num; ++i, cnt.inc()) {
        long idxi = tril_idx(cnt.get());

        if (!idxmap.hasItem(idxi))
          dest[idxs+i] = pstatus == SolutionStatus.Optimal 
            || pstatus == SolutionStatus.NearOptimal 
            || pstatus == SolutionStatus.Feasible 
            || pstatus == SolutionStatus.NearFeasible 
            ? dom.get_ub_item(idxi) : 0.0;
        else
          dest[idxs+i] = slx[idxmap.getItem(idxi)];
      }
    }
  }

  /**
   * List form of the lower-bound duals; results start at dest[instart].
   */
  protected void dual_l(long[] idx,int instart,double dest[])throws SolutionError {
    double[] slx = model.getSolution_slx(SolutionType.Default);

    if (nativeidxs != null) {
      for (int i=0; i < idx.length; ++i)
        dest[instart+i] = slx[nativeidxs[(int)tril_lin_idx(idx[i])]];
    }
    else {
      SolutionStatus pstatus = model.getPrimalSolutionStatus();

      for (int i=0; i < idx.length; ++i) { 
        long idxi = tril_idx(idx[i]);

        if (idxmap.hasItem(idxi))
          dest[instart+i] = slx[idxmap.getItem(idxi)];
        else
          dest[instart+i] = pstatus == SolutionStatus.Optimal 
            || pstatus == SolutionStatus.NearOptimal 
            || pstatus == SolutionStatus.Feasible 
            || pstatus == SolutionStatus.NearFeasible 
            ? dom.get_ub_item(idxi) : 0.0;
      }
    }
  }

  /**
   * The dual value of each entry is slx minus sux at its native index; for example slx 2.5 and sux
   * 1.0 give 1.5.
   */
  private void dual_values(long first,int[] shape,long[] strides,int start,double[] dest)throws SolutionError {
    long num = 1;
    int outdim = strides.length;
    IndexCounter cnt = new IndexCounter(first,shape,strides);
    double[] slx = model.getSolution_slx(SolutionType.Default);
    double[] sux = model.getSolution_sux(SolutionType.Default);

    for (int i=0; i < outdim; ++i) num *= shape[i];

    if (nativeidxs != null) { 
      for (long i=0; i < num; ++i,cnt.inc()) {
        int idxi = nativeidxs[(int)tril_lin_idx(cnt.get())];
        dest[(int)(start+i)] = slx[idxi]-sux[idxi];
      }
    }
    else { 
      SolutionStatus pstatus = model.getPrimalSolutionStatus();
      for (int i=0; i < (int)num; ++i, cnt.inc()) {
        // The folded key is computed again for the lookup and the read, so the counter must not
        // move between them.
        if (idxmap.hasItem(tril_idx(cnt.get()))) {
          int idxi = idxmap.getItem(tril_idx(cnt.get()));
          dest[start+i] = slx[idxi] - sux[idxi];
        }
        else
          dest[start+i] = pstatus == SolutionStatus.Optimal 
            || pstatus == SolutionStatus.NearOptimal 
            || pstatus == SolutionStatus.Feasible 
            || pstatus == SolutionStatus.NearFeasible 
            ? dom.get_ub_item(tril_idx(cnt.get())) : 0.0;

      }
    }
  }

  /**
   * List form of the dual values, written to dest from start onward.
   */
  private void dual_values(long[] idxslice,int start,double[] dest)throws SolutionError {
    double[] slx = model.getSolution_slx(SolutionType.Default);
    double[] sux = model.getSolution_sux(SolutionType.Default);

    if (nativeidxs != null) {
      for (int i=0; i < idxslice.length; ++i) {
        int idxi = nativeidxs[(int)tril_lin_idx(idxslice[i])];

        dest[start+i] = slx[idxi]-sux[idxi];
      }
    }
    else {
      SolutionStatus pstatus = model.getPrimalSolutionStatus();

      for (int i=0; i < idxslice.length; ++i) { 
        if (idxmap.hasItem(tril_idx(idxslice[i]))) { 
          int idxi = idxmap.getItem(tril_idx(idxslice[i]));
          dest[start+i] = slx[idxi]-sux[idxi];
        }
        else
          dest[start+i] = pstatus == SolutionStatus.Optimal 
            || pstatus == SolutionStatus.NearOptimal 
            || pstatus == SolutionStatus.Feasible 
            || pstatus == SolutionStatus.NearFeasible 
            ? dom.get_ub_item(tril_idx(idxslice[i])) : 0.0;
      }
    }
  }


  /**
   * Sets the initial primal solution values of the variable from v.
   */
  @Override 
  public void set_values(long first, int[] shape,  long[] strides, int start_, double[] v,boolean isprimalvar) { 
    // Only primal values are set; a call with isprimalvar false does nothing.
    if (isprimalvar) {
      long num = 1;
      int outdim = strides.length;
      IndexCounter cnt = new IndexCounter(first,shape,strides);

      for (int i=0; i < outdim; ++i) num *= shape[i];

      if (nativeidxs != null) { 
        // Native indices are gathered first, so cnt advances exactly num times.
        int[]    nativeidx = new int[(int)num];
        double[] vv = null;

        for (int i=0; i < (int)num; ++i)
          nativeidx[i] = nativeidxs[(int)tril_lin_idx(cnt.next())];

        // With a positive offset the num values are copied out starting at v[start_]; otherwise v
        // is passed whole, so setSolution_xx receives all of v, not just num entries.
        if (start_ > 0) {
          vv = new double[(int)num];
          for (int i=0; i < vv.length; ++i) vv[i] = v[start_+i];
        }
        else
          vv = v;

        model.setSolution_xx(nativeidx,vv);
      } 
      else {
        // First instantiate variables if needed
        int[] nativeidx = new int[(int)num];
        // Each inst call writes into slot i, creating any missing native first, so every index
        // passed to setSolution_xx exists.
        for (long i=0; i < num; ++i)
          inst(cnt.next(),i,nativeidx,null,null);


        double[] vv = new double[(int)num];
        for (long i=0; i < num; ++i)
          vv[(int)i] = v[(int)(start_+i)];

        model.setSolution_xx(nativeidx,vv);
      }
    }
  }

  @Override
  public void set_values(long[] idx,double[] v,boolean isprimalvar) {
    // List form: idx[i] gets the value v[i], so v must hold at least idx.length entries; primal
    // only.
    if (isprimalvar) { 
      if (nativeidxs != null) {
        int[] nativeidx = new int[idx.length];
        for (int i=0; i < idx.length; ++i)
          nativeidx[i] = nativeidxs[(int)tril_lin_idx(idx[i])];
        
        double[] vv = new double[idx.length];
        for (int i=0; i < vv.length; ++i) vv[i] = v[i];

        model.setSolution_xx(nativeidx,vv);
      }
      else { 
        // First instantiate variables if needed
        int[] nativeidx = new int[idx.length];
        // The single-index inst checks bounds, so an out-of-range idx throws IndexError before any
        // value is set.
        for (int i=0; i < idx.length; ++i)
          inst(idx[i],i,nativeidx,null,null);

        // Then set the values
        double[] vv = new double[idx.length];
        for (int i=0; i < vv.length; ++i) vv[i] = v[i];

        model.setSolution_xx(nativeidx,vv);
      }
    }
  }

  /**
   * Computes the current solution array.                              
   */
  @Override
  public void values(long first,int[] shape,long[] strides,int idxs,double[] dest,boolean isprimalvar)throws SolutionError 
  {
    // Primal values of a strided block are read from xx; a call with isprimalvar false returns the
    // dual values instead.
    if (isprimalvar) {
      long num = 1;
      int outdim = strides.length;
      IndexCounter cnt = new IndexCounter(first,shape,strides);
      double[] xx = model.getSolution_xx(SolutionType.Default);

      // num is the product of the block dimensions.
      for (int i=0; i < outdim; ++i) num *= shape[i];

      if (nativeidxs != null) { 
        for (long i=0; i < num; ++i,cnt.inc())
          dest[(int)(idxs+i)] = xx[nativeidxs[(int)tril_lin_idx(cnt.get())]];
      }
      else { 
        SolutionStatus pstatus = model.getPrimalSolutionStatus();
        for (int i=0; i < (int)num; ++i, cnt.inc()) {
          // A lazy entry that was never instantiated has no native; with a primal status of
          // Optimal, NearOptimal, Feasible or NearFeasible it reads as its domain lower bound,
          // otherwise as 0.0.
          if (idxmap.hasItem(tril_idx(cnt.get())))
            dest[(int)(idxs+i)] = xx[idxmap.getItem(tril_idx(cnt.get()))];
          else
            dest[idxs+i] = pstatus == SolutionStatus.Optimal 
              || pstatus == SolutionStatus.NearOptimal  
              || pstatus == SolutionStatus.Feasible  
              || pstatus == SolutionStatus.NearFeasible 
              ? dom.get_lb_item(tril_idx(cnt.get())) : 0.0;
        }
      }
    }
    else
      dual_values(first,shape,strides,idxs,dest);
  }


  @Override
  public void values( long[] idxslice,int start,double[] dest,boolean isprimalvar) throws SolutionError { 
    if (isprimalvar) {
      double[] xx = model.getSolution_xx(SolutionType.Default);

      if (nativeidxs != null) {
        for (int i=0; i < idxslice.length; ++i)
          dest[start+i] = xx[nativeidxs[(int)tril_lin_idx(idxslice[i])]];
      }
      else {
        SolutionStatus pstatus = model.getPrimalSolutionStatus();

        // The status is checked once, and then one of two loops handles entries that have no
        // native.
        if (pstatus == SolutionStatus.Optimal 
            || pstatus == SolutionStatus.NearOptimal 
            || pstatus == SolutionStatus.Feasible 
            || pstatus == SolutionStatus.NearFeasible) {
          for (int i=0; i < idxslice.length; ++i) {
            long idxi = tril_idx(idxslice[i]);
            dest[start+i] = idxmap.hasItem(idxi) ? xx[idxmap.getItem(idxi)] : dom.get_lb_item(idxi);
          } 
        }
        else {
          for (int i=0; i < idxslice.length; ++i) {
            long idxi = tril_idx(idxslice[i]);
            dest[start+i] = idxmap.hasItem(idxi) ? xx[idxmap.getItem(idxi)] : 0.0;
          }
        }
      }
    }
    else
      dual_values(idxslice,start,dest);
  }

  /**
   * Folds a linear index onto the lower triangle: with dim 3, idx 1 is (0,1), j>i, so it becomes
   * 1*3+0 = 3, which is (1,0); idx 3 is already lower and stays 3.
   */
  private long tril_idx(long idx) {
    long i = idx / dim;
    long j = idx % dim;

    if (j > i)
      return j*dim+i;
    else
      return idx;
  }

  /**
   * Packed lower-triangle position, row by row: with dim 3, (1,0) gives 1*2/2+0 = 1, (0,1) folds
   * to that same 1, and (2,2) gives 3+2 = 5, the last of 6 slots.
   */
  private long tril_lin_idx(long idx) {
    long i = idx / dim;
    long j = idx % dim;
  
    if (j > i)
      return j*(j+1)/2 + i;
    else
      return i*(i+1)/2+j;
  }


  @Override
  public void make_continuous(long[] idxs) {
    // Marks the given entries continuous in the task; both halves of a symmetric pair map to the
    // same native.
    if (nativeidxs != null) {
      int[] nidxs = new int[idxs.length];
      for(int i=0; i < idxs.length; ++i)
        nidxs[i] = nativeidxs[(int)tril_lin_idx(idxs[i])];

      this.getModel().task_var_putcontlist(nidxs);
    }
    else {
      // In lazy mode inst is called with base 0 and offset 0. It creates any missing natives and
      // returns their indices in nidxs, so the task can update them.
      int[] nidxs = new int[idxs.length];

      // The batch inst with base 0 and offset 0 fills nidxs[i] for idxs[i], creating any missing
      // natives.
      inst(idxs,0,idxs.length,0,0,nidxs,null,null);

      this.getModel().task_var_putcontlist(nidxs);
    }
  }
  
  @Override
  public void make_integer(long[] idxs) {
    // Same flow as make_continuous, but the natives are marked integer.
    if (nativeidxs != null) {
      int[] nidxs = new int[idxs.length];
      for (int i=0; i < idxs.length; ++i)
        nidxs[i] = nativeidxs[(int)tril_lin_idx(idxs[i])];

      this.getModel().task_var_putintlist(nidxs);
    }
    else {
      int[] nidxs = new int[idxs.length];

      inst(idxs,0,idxs.length,0,0,nidxs,null,null);

      this.getModel().task_var_putintlist(nidxs);
    }
        
  }
  
  @Override
  protected ModelVariable clone(Model m_p) {
    return new SymRangedVariable(this,m_p);
  }

  /**
   * Copy for another model: the packed index array is copied and the lazy map is cloned, so each
   * copy keeps its own mode.
   */
  protected SymRangedVariable(SymRangedVariable v, Model m_p) {
    super(v,m_p);

    this.nativeidxs = v.nativeidxs != null ? java.util.Arrays.copyOf(v.nativeidxs,v.nativeidxs.length) : null;
    this.idxmap   = v.idxmap != null ? v.idxmap.clone() : null;

    // The domain object is shared with the source variable rather than copied.
    this.dom = v.dom;
    this.dim = v.dim;
    this.names_flushed = v.names_flushed;
  }


  /**
   * Packed native indices in eager mode, in row-by-row lower-triangle order; null in lazy mode.
   */
  private int[] nativeidxs;
  /**
   * Lazy mode only: maps a lower-triangle linear key (row*dim+col, col <= row) to its native
   * index.
   */
  private IntMap idxmap;
  private RangeDomain dom;
  protected int dim;
  /**
   * False when some native may lack its name; it is set by flushNames and cleared whenever inst
   * creates a native.
   */
  private boolean names_flushed;
}
