/*
 * Represents a symmetric dim-by-dim matrix variable whose elements are model variables in a linear
 * domain, with each upper-triangle element folded onto its lower-triangle twin. In native mode,
 * nativeidxs holds a model index for every packed lower-triangle entry. In lazy mode, idxmap holds
 * only the entries that inst has created through model.append_linearvar, keyed by lower-triangle
 * flat index. Reads, writes and integrality changes all map flat (row*dim+col) indices through
 * tril_lin_idx or tril_idx and then touch the model's solution or task arrays. Names are pushed to
 * the model lazily by flushNames, and creating a new element clears names_flushed so that the next
 * flush names it.
 */
package privelix.fusion;

import privelix.fusion.Utils.IntMap;
import privelix.fusion.Utils.StringBuffer;

/*
   Class SymLinearVariable.

   A symmetric matrix variable with a linear domain, bound to a Model
   instance.
*/

public class SymLinearVariable extends ModelVariable implements SymmetricVariable
{
  /**
   * Model indices in packed lower-triangular order, with length dim*(dim+1)/2; null selects lazy
   * mode.
   */
  private int[]              nativeidxs; 
  private int                dim;
  /**
   * Lazy mode only: maps lower-triangle flat index i*dim+j (j<=i) to the model index of an element
   * already created.
   */
  private IntMap          idxmap;
  private SymmetricLinearDomain dom;
  /**
   * False whenever some created element may still lack its model name.
   */
  private boolean            names_flushed;

  protected SymLinearVariable(SymLinearVariable var, Model m)
  {
    super(var,m);

    // The array is cloned, so the new variable does not share nativeidxs with var; the domain is
    // shared.
    this.nativeidxs = (var.nativeidxs != null ? var.nativeidxs.clone() : null);
    this.idxmap = (var.idxmap != null ? var.idxmap.clone() : null);
    this.dom = var.dom;
    this.dim = var.dim;
    this.names_flushed = var.names_flushed;
  }

  protected SymLinearVariable(Model m, String name, SymmetricLinearDomain dom, int dim, int[] idxs, long varid)
  {
    super(m,name,Set.make(dim,dim),varid);
    this.nativeidxs = idxs;
    // Exactly one of nativeidxs and idxmap is non-null, and every method branches on nativeidxs to
    // pick the mode.
    this.idxmap     = (this.nativeidxs == null ? new IntMap() : null);
    this.dom = dom;
    this.dim = dim;
    this.names_flushed = false;
  }
 
  public String toString()
  {
    StringBuffer str = new StringBuffer();
    // For a 3 by 3 variable named X this builds "SymLinearVariable( ('X',3,3) )"; an empty name
    // drops the quoted part.
    str.a("SymLinearVariable( (");
    if (name.length() > 0) str.a("'").a(name).a("',");
    str.a(shape_p.dim(0));
    for(int i = 1; i < shape_p.nd; ++i)
      str.a(",").a(shape_p.dim(i));
    str.a(") )");
    return str.toString();
  }

  protected void flushNames()
  { 
    // Does nothing if the names are already flushed or the variable has no name.
    if (!names_flushed && name.length() > 0)
    { 
      if (nativeidxs != null) 
      {
        for(int i = 0; i < dim; ++i)
        {
          for(int j = 0; j < i + 1; ++j) 
          {
            // ti is the packed position and oi the flat index of (i,j); for dim 3, i=2, j=1 gives
            // ti=4 and oi=7.
            int ti = i*(i+1)/2 + j;
            int oi = i*dim + j;
            model.varname(nativeidxs[ti],new StringBuffer().a(name).a("[").a(shape_p.getname(oi)).a("]").toString());
          }
        }
      } else {
        for(int i = 0; i < dim; ++i)
        {
          for(int j = 0; j < i + 1; ++j) 
          {
            int oi = i*dim + j;
            // Only created elements get names; absent ones are named after a later inst and the
            // next flush.
            if (idxmap.hasItem(oi)) 
              model.varname(idxmap.getItem(oi),new StringBuffer().a(name).a("[").a(shape_p.getname(oi)).a("]").toString());
          }
        }
      }
      names_flushed = true;
    }
  }


  // Generate varidxs for the variable elements given in flidxs.
  public void inst(long[] flidxs, int beg, int end, long subbeg, long subpos, int[] varidxs, int[] coneidxs, int[] conesizes)
  {
    // Indices in flidxs are relative to subbeg, and each result goes to varidxs[subpos+(i-beg)].
    if (nativeidxs != null) {
      for(int i = beg; i < end; ++i) 
        varidxs[(int)(subpos+i-beg)] = nativeidxs[(int)tril_lin_idx(flidxs[i]-subbeg)]; 
    } else {   
      for(int i = beg; i < end; ++i) 
      {
        // bidx is the lower-triangle flat index, used as the idxmap key and to select the
        // domain's right-hand-side entry.
        long bidx = tril_idx(flidxs[i]-subbeg);
        if (!idxmap.hasItem(bidx)) 
        {
          // The element is created on first use, with the domain's right-hand-side entry for its
          // lower-triangle position.
          int vi = model.append_linearvar(this,bidx,dom.key,dom.get_rhs_item(bidx));
          idxmap.setItem(bidx,vi);
          varidxs[(int)(subpos+i-beg)] = vi;
          // The new element has no name yet, so the next flushNames must run again.
          names_flushed = false;
        } else varidxs[(int)(subpos+i-beg)] = idxmap.getItem(bidx);
      }
    }
  }

  /**
   * Single-element form of inst with no subtraction of an offset; the result is written at
   * position subpos.
   */
  public void inst(long flidx, long subpos, int[] varidxs, int[] coneidxs, int[] conesizes)
  {
    // Both indices are computed, but only the one matching the mode is used.
    long lidx = tril_lin_idx(flidx);
    long bidx = tril_idx(flidx);
    if (nativeidxs != null) varidxs[(int)subpos] = nativeidxs[(int)lidx];
    else {
      if (!idxmap.hasItem(bidx))
      {
        int vi = model.append_linearvar(this,bidx,dom.key,dom.get_rhs_item(bidx));
        idxmap.setItem(bidx,vi);
        varidxs[(int)subpos] = vi;
        names_flushed = false;
      } else {
        varidxs[(int)subpos] = idxmap.getItem(bidx);
      }
    }
  }

  private void dual_values(long wfirst, int[] wdims, long[] wstrides, int woff, double[] wvals) throws SolutionError
  {
    // num is the product of wdims, so wdims {2,3} reads 6 values into wvals starting at woff.
    long   num = 1;
    int ndim = wstrides.length;
    IndexCounter ic = new IndexCounter(wfirst,wdims,wstrides);
    
    double[] slx = model.getSolution_slx(SolutionType.Default);
    double[] sux = model.getSolution_sux(SolutionType.Default);
    
    for(int i = 0; i < ndim; ++i)
      num *= wdims[i];
    
    if (nativeidxs != null) {
      int vi;
      for(long i = 0; i < num; ++i)
      {
        vi = nativeidxs[(int)tril_lin_idx(ic.get())];
        // The dual value is slx minus sux for the model variable behind each element.
        wvals[(int)(i+woff)] = slx[vi] - sux[vi];
        ic.inc();
      }
    } else {
      model.getPrimalSolutionStatus();
        
      for(int i = 0; i < (int)num; ++i)
      {
          if (idxmap.hasItem(tril_idx(ic.get())))
          {
            int vi = idxmap.getItem(tril_idx(ic.get()));
            wvals[woff + i] = slx[vi] - sux[vi];
          } else wvals[woff+i] = 0.0;
          ic.inc();
      }
    }
  }

  private void dual_values(long[] flidxs, int woff, double[] wvals) throws SolutionError
  {
    double[] slx = model.getSolution_slx(SolutionType.Default);
    double[] sux = model.getSolution_sux(SolutionType.Default);


    // Unlike the windowed form, this one takes flidxs directly, and the i-th result goes to
    // wvals[woff+i].
    if (nativeidxs != null) 
    {
      int vi;
      for(int i = 0; i < flidxs.length; ++i) 
      {
        vi = nativeidxs[(int)(tril_lin_idx(flidxs[i]))];
        wvals[woff+i] = slx[vi] - sux[vi];
      }
    } else {
      model.getPrimalSolutionStatus();
      for(int i = 0; i < flidxs.length; ++i)  
      {
          if (idxmap.hasItem(tril_idx(flidxs[i])))
          {
            int vi = idxmap.getItem(tril_idx(flidxs[i]));
            wvals[woff + i] = slx[vi] - sux[vi];
          } 
          else wvals[woff+i] = 0.0;
      }
    }
  }

  public void set_values(long wfirst, int[] wdims, long[] wstrides, int woff, double[] wvals, boolean primal)
  {
    if (primal)
    {
      long   num = 1;
      int ndim = wstrides.length;
      IndexCounter ic = new IndexCounter(wfirst,wdims,wstrides);
    
      // In primal mode the counter walks the strided window from wfirst; other modes change
      // nothing.
      for(int i = 0; i < ndim; ++i) num *= wdims[i];

      if (this.nativeidxs != null)
      {
        int[] vidxs = new int[(int)num];

        for(int i = 0; i < vidxs.length; ++i)
          vidxs[i] = this.nativeidxs[(int)tril_lin_idx(ic.next())];

        // setSolution_xx reads values from the start of its array, so a nonzero woff makes a copy
        // of the num values at woff; when woff is zero, wvals is passed as is.
        if (woff > 0) 
        {
          double[] vals = new double[(int)num];
          for(int i = 0; i < vals.length; ++i)
            vals[i] = wvals[woff+i];
          wvals = vals;
        }

        model.setSolution_xx(vidxs,wvals);
      } 
      else 
      {
        int[] vidxs = new int[(int)num];
    
        for(long i = 0; i < num; ++i)
          inst(ic.next(),i,vidxs,null,null);
        double[] vals = new double[(int)num];
        for(int i = 0; i < vals.length; ++i)
          vals[i] = wvals[woff+i];
        model.setSolution_xx(vidxs,vals);
      }
    }
  }

  public void set_values(long[] flidxs, double[] wvals, boolean primal)
  {
    if (primal)
    {
      if (this.nativeidxs != null)
      {
        int[] vidxs = new int[flidxs.length];

        // Upper entries map to their lower twins, so (0,1) and (1,0) write the same model
        // variable.
        for(int i = 0; i < vidxs.length; ++i) 
          vidxs[i] = this.nativeidxs[(int)tril_lin_idx(flidxs[i])];

        double[] vals = new double[flidxs.length];
        for(int i = 0; i < vals.length; ++i)
          vals[i] = wvals[i];
      
        model.setSolution_xx(vidxs,vals);
      } 
      else 
      {
        int[] vidxs = new int[flidxs.length];
      
        // Lazy mode creates missing elements here, and wvals is passed unchanged because positions
        // line up one to one.
        for(int i = 0; i < vidxs.length; ++i) 
          inst(flidxs[i],i,vidxs,null,null);
        model.setSolution_xx(vidxs,wvals);
      }
    }
  }

  public void values(long wfirst, int[] wdims, long[] wstrides, int woff, double[] wvals, boolean primal) throws SolutionError
  {
    if (primal)
    {
        long   num = 1;
        int ndim = wstrides.length;
        IndexCounter ic = new IndexCounter(wfirst,wdims,wstrides);
    
        double[] xx = model.getSolution_xx(SolutionType.Default);
    
        for(int i = 0; i < ndim; ++i) num *= wdims[i];
        if (nativeidxs != null) {
          int vi;
          for(long i = 0; i < num; ++i)
          {
            vi = nativeidxs[(int)tril_lin_idx(ic.get())];
            wvals[(int)(i+woff)] = xx[vi];
            ic.inc();
          }
        } else {
          SolutionStatus xx_status = model.getPrimalSolutionStatus();
          // When the primal solution is optimal, feasible or near either, an uncreated element
          // reports its domain right-hand-side value; otherwise it reports 0.0.
          if (xx_status == SolutionStatus.Optimal || 
              xx_status == SolutionStatus.NearOptimal || 
              xx_status == SolutionStatus.Feasible || 
              xx_status == SolutionStatus.NearFeasible)
          {
            for(int i = 0; i < (int)num; ++i)
            {
              if (idxmap.hasItem(tril_idx(ic.get())))
                wvals[woff+i] = xx[idxmap.getItem(tril_idx(ic.get()))];
              else wvals[woff+i] = this.dom.get_rhs_item(this.tril_idx(ic.get()));
              ic.inc();
            }
          } else {  
            for(int i = 0; i < (int)num; ++i)
            {
              if (idxmap.hasItem(tril_idx(ic.get())))
                wvals[woff+i] = xx[idxmap.getItem(tril_idx(ic.get()))];
              else wvals[woff+i] = 0.0;
              ic.inc();
            }
          }
        }
    }
    else
      dual_values(wfirst,wdims,wstrides,woff,wvals);
  }

  public void values(long[] flidxs, int beg, double[] wvals, boolean primal) throws SolutionError
  {
    if (primal)
    {
      double[] xx = model.getSolution_xx(SolutionType.Default);

      if (nativeidxs != null) 
      {
        int vi;
        for(int i = 0; i < flidxs.length; ++i) 
        {
          vi = nativeidxs[(int)(tril_lin_idx(flidxs[i]))];
          // Results start at wvals[beg], one per entry of flidxs.
          wvals[beg+i] = xx[vi];
        }
      } else {
        SolutionStatus xx_status = model.getPrimalSolutionStatus();
        if (xx_status == SolutionStatus.Optimal || 
            xx_status == SolutionStatus.NearOptimal || 
            xx_status == SolutionStatus.Feasible || 
            xx_status == SolutionStatus.NearFeasible)
        {
          for(int i = 0; i < flidxs.length; ++i)  
          {
            long lidx = flidxs[i];
            if (idxmap.hasItem(tril_idx(lidx)))
              wvals[beg + i] = xx[idxmap.getItem(tril_idx(lidx))];
            else wvals[beg+i] = this.dom.get_rhs_item(this.tril_idx(lidx));
          }
        } else {
          for(int i = 0; i < flidxs.length; ++i)  
          {
            long lidx = flidxs[i];
            if (idxmap.hasItem(tril_idx(lidx)))
              wvals[beg + i] = xx[idxmap.getItem(this.tril_idx(lidx))];
            else wvals[beg+i] = 0.0;
          }
        }
      }
    } 
    else 
      dual_values(flidxs,beg,wvals);
  }

  /**
   * In native mode flidxs are folded onto their packed positions in nativeidxs. In lazy mode they
   * go through inst, which may create elements.
   */
  public void make_continuous(long[] flidxs)
  { if (this.nativeidxs != null)
    {
      int[] idxs = new int[flidxs.length];
        
      for(int i = 0; i < idxs.length; ++i)
        idxs[i] = this.nativeidxs[(int)tril_lin_idx(flidxs[i])];
      getModel().task_var_putcontlist(idxs);
    } else {
      int[] idxs = new int[flidxs.length];
      // Base 0 and position 0 make idxs[i] receive the index for flidxs[i].
      inst(flidxs,0,flidxs.length,0,0,idxs,null,null);
      getModel().task_var_putcontlist(idxs);
    }
  }


  public void make_integer(long[] flidxs)
  { if (this.nativeidxs != null)
    {
      int[] idxs = new int[flidxs.length];
        
      for(int i = 0; i < idxs.length; ++i)
        idxs[i] = this.nativeidxs[(int)tril_lin_idx(flidxs[i])];
      getModel().task_var_putintlist(idxs);
    } else {
      int[] idxs = new int[flidxs.length];
      // As in make_continuous, lazy mode creates any missing element before marking it integer.
      inst(flidxs,0,flidxs.length,0,0,idxs,null,null);
      getModel().task_var_putintlist(idxs);
    }
  }

  // Map a flat (row*dim+col) index to the matching flat index in the lower triangle.
  private long tril_idx(long r) {
    // For dim 3, r=5 is (1,2) and returns 7, the flat index of (2,1); lower or diagonal indices
    // return unchanged.
    long i1 = r/dim;
    long i2 = r % dim;

    if (i2 > i1) return i2*dim + i1;
    else return r;
  }

  // Position of a flat (row*dim+col) index in packed lower-triangular storage.
  private long tril_lin_idx(long r)
  {
    long i1 = r/dim;
    long i2 = r % dim;

    // For dim 3, both r=5 (1,2) and r=7 (2,1) give 2*3/2+1=4, matching the packed order used in
    // flushNames.
    if (i2 > i1) return i2*(i2+1)/2 + i1;
    else return i1*(i1+1)/2 + i2;
  }

  /**
   * Copies this variable into model m through the copy constructor, which clones nativeidxs.
   */
  protected ModelVariable clone(Model m)
  { return new SymLinearVariable(this,m); }
}
