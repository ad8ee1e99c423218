/*
 * Maps each element of a shaped model variable to a column of the underlying solver task, and
 * reads or writes that column's solution values. The columns come one of two ways. Either an array
 * of native indices is given up front, or the first inst call for an element appends a linear
 * variable to the model and records the element-to-column pair in idxmap. flushNames pushes
 * element names to the model and runs again after any new column appears. Primal values come from
 * xx and dual values from slx minus sux.
 */
package privelix.fusion;

import java.util.Arrays;

import privelix.fusion.Utils.IntMap;
import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.Tools;

public class LinearVariable extends ModelVariable
{
  /**
   * True once names have been sent to the model. inst clears it whenever it creates a column, so
   * the next flushNames resends all names.
   */
  private boolean names_flushed;
  private LinearDomain    dom;
  /**
   * Native column for each element, indexed by linear element index. It is null when columns are
   * created on demand.
   */
  private int          [] nativeidxs;
  /**
   * Element index to native column, filled by inst. The constructor makes it non-null only when no
   * native index array is given.
   */
  private IntMap       idxmap;      
  
  /**
   * Copies the index array and map for use with model m. The domain object itself is shared with
   * t.
   */
  private LinearVariable(LinearVariable t, Model m)
  {
    super(t,m);
    nativeidxs = t.nativeidxs == null ? null : Arrays.copyOf(t.nativeidxs, t.nativeidxs.length);
    idxmap = t.idxmap == null ? null : (IntMap)t.idxmap.clone();
    dom = t.dom;
    names_flushed = t.names_flushed;
  }
  
  /**
   * Passing null for nidxs selects on-demand mode with an empty map.
   */
  protected LinearVariable(Model m, String name, LinearDomain d,Set shape_p_, int nidxs[],long var_id_p)
  {
    super(m,name,shape_p_,var_id_p);
    this.nativeidxs = nidxs;
    this.idxmap   = nidxs == null ? new IntMap() : null;
    dom           = d;
    names_flushed = false;
  }

  @Override
  public StringBuffer elementDesc(long e, StringBuffer sb)
  {
    // Writes the element name first, then appends the domain's text for element e to the same
    // buffer.
    elementName(e,sb);
    dom.domainToString(e,sb);
    return sb;
  }

  @Override
  public void elementName(long e, StringBuffer sb)
  {
    // An unnamed variable is shown as _ followed by the element's index text in brackets.
    sb.a(name.length() == 0 ? "_" : name).a("[").a(shape_p.indexToString(e)).a("] ");
  }

  @Override
  protected void flushNames()
  { 
    // Unnamed variables never push names, so names_flushed stays false for them.
    if (!names_flushed && name.length() > 0)
    {
      if (nativeidxs != null)
      {
        // Each position j of nativeidxs gets the name built from shape_p.getname(j).
        for (int j : Tools.range(nativeidxs.length))
          model.varname(nativeidxs[j],name.length() == 0 ? "" : new StringBuffer().a(name).a("[").a(shape_p.getname(j)).a("]").toString());
      }
      else
      {
        // Only elements that already have a column appear as keys in idxmap, so only those get
        // names.
        long [] e = idxmap.keys();
        int    [] i = idxmap.values();
        for (int j : Tools.range(e.length))
          model.varname(i[j],new StringBuffer().a(name).a("[").a(shape_p.getname(e[j])).a("]").toString());
      }
      names_flushed = true;
    }
  }

  /**
   * Handles positions ofs to totalsize-1, reading indexes[i-ndim] and writing sub from indexbase_p
   * on. For example, ofs=2, totalsize=5, ndim=2 and indexbase_p=10 read indexes[0..2] into
   * sub[10..12]. sub_ofs and tmpcof are not read.
   */
  @Override
  public void inst(long [] indexes, int ofs, int totalsize, long ndim, long indexbase_p, int [] sub, int [] sub_ofs, int [] tmpcof)
  {
    if (nativeidxs != null)
    {
      for (int i : Tools.range(ofs,totalsize))
          sub[(int)(indexbase_p+(i-ofs))] = nativeidxs[(int)indexes[(int)(i-ndim)]];
    }
    else
    {
      for (int i : Tools.range(ofs,totalsize))
      {
          if (!idxmap.hasItem(indexes[(int)(i-ndim)]))
          {
              // On first use of this element, append a column built from the domain key and the
              // element's right-hand-side item. Then record it and mark the names stale.
              int nidx = model.append_linearvar(this,indexes[(int)(i-ndim)],dom.key,dom.get_rhs_item(indexes[(int)(i-ndim)]));
              idxmap.setItem(indexes[(int)(i-ndim)],nidx);
              sub[(int)(indexbase_p+i-ofs)] = nidx;
              names_flushed = false;
          }
          else
              sub[(int)(indexbase_p+i-ofs)] = idxmap.getItem(indexes[(int)(i-ndim)]);
      }
    }
  }


  /**
   * Writes the column of element idx into sub[sub_ofs], creating the column on first use as the
   * batch form does.
   */
  @Override
  public void inst(long idx, long sub_ofs, int [] sub, int [] terms, int [] tmpcof)
  {
    if (nativeidxs != null)
      sub[(int)sub_ofs] = nativeidxs[(int)idx];
    else if (!idxmap.hasItem(idx))
    {
      int nidx = model.append_linearvar(this,idx,dom.key,dom.get_rhs_item(idx));
      idxmap.setItem(idx,nidx);
      sub[(int)sub_ofs] = nidx;
      names_flushed = false;
    }
    else
      sub[(int)sub_ofs] = idxmap.getItem(idx);
  }

  /**
   * Fills data[ofs..ofs+total-1] with slx minus sux for the block walked by IndexCounter from
   * first over shape and strides. Here total is the product of shape, so shape {2,3} gives 6
   * entries.
   */
  private void dual_values(long first, int[] shape, long strides[], int ofs, double []data) throws SolutionError
  {
    long total    = 1;
    int  ndim     = strides.length;
    IndexCounter ic  = new IndexCounter(first,shape,strides);
    
    double [] slx = model.getSolution_slx(SolutionType.Default);
    double [] sux = model.getSolution_sux(SolutionType.Default);
    
    for (int i : Tools.range(ndim))
        total *= shape[i];
     
    if (nativeidxs != null)
    {
      for (long i : Tools.range(total))
      {
        int idx = nativeidxs[(int)ic.get()];
        data[(int)(i + ofs)] = slx[idx]-sux[idx];
        ic.inc();
      }
    }
    else 
    {
      // Read once, and used only for elements that never got a column.
      SolutionStatus pstatus = model.getPrimalSolutionStatus();
      
      for (int i : Tools.range((int)total))
      {
        if (idxmap.hasItem(ic.get()))
        {
          int idx = idxmap.getItem(ic.get());
          data[ofs + i] = slx[idx]-sux[idx];
        }
        else if (pstatus == SolutionStatus.Optimal     ||
                 pstatus == SolutionStatus.NearOptimal  ||
                 pstatus == SolutionStatus.Feasible     ||
                 pstatus == SolutionStatus.NearFeasible)
        {
          // An element without a column reports its right-hand-side item when the primal status is
          // optimal, near optimal, feasible or near feasible. Otherwise it reports 0.
          data[ofs + i] = dom.get_rhs_item(ic.get());
        }
        else
          data[ofs + i] = 0.0;
        ic.inc();
      }
    }
  }

  /**
   * Works like the block form but takes an explicit list of element indexes, writing data[ofs+i]
   * for each indexes[i].
   */
  private void dual_values(long indexes[], int ofs, double [] data) throws SolutionError
  {
    double [] slx = model.getSolution_slx(SolutionType.Default);
    double [] sux = model.getSolution_sux(SolutionType.Default);
    
    if (nativeidxs != null)
      for (int i : Tools.range(indexes.length))
      {
        int idx = nativeidxs[(int)indexes[i]];
        data[ofs+i] = slx[idx] - sux[idx];
      }
    else
    {
      SolutionStatus pstatus = model.getPrimalSolutionStatus();
      
      for (int i : Tools.range(indexes.length))
        if (idxmap.hasItem(indexes[i]))
        {
          int idx = idxmap.getItem(indexes[i]);
          data[ofs + i] = slx[idx] - sux[idx];
        }
        else if (pstatus == SolutionStatus.Optimal     ||
                 pstatus == SolutionStatus.NearOptimal  ||
                 pstatus == SolutionStatus.Feasible     ||
                 pstatus == SolutionStatus.NearFeasible)
          data[ofs + i] = dom.get_rhs_item(indexes[i]);
        else
          data[ofs + i] = 0.0;
    }
  }

  
  /**
   * Writes primal levels through setSolution_xx for the block from first over shape and strides,
   * taking values from data starting at ofs.
   */
  @Override
  public void set_values(long first, int[] shape, long[] strides, int ofs, double []data, boolean primal)
  {
 
    // Only primal levels are set; the call does nothing when primal is false.
    if (primal)  // set the primal level values
    {
      long   total      = 1;
      int    ndim   = strides.length;
      IndexCounter ic       = new IndexCounter(first,shape,strides); 
      int []idxs;
      double []vals = null;
      
      for (int i : Tools.range(ndim))
          total *= shape[i];
    
      if (nativeidxs != null)
      {
        idxs = new int[(int)total];
        
        for (int i : Tools.range(idxs.length))
          idxs[i] = nativeidxs[(int)ic.next()];
          
        vals = ofs > 0 ? Arrays.copyOfRange(data, ofs, (int)(ofs+total)) : data;
        
        model.setSolution_xx(idxs, vals);
      }
      else
      {
        idxs = new int[(int)total];

        // inst creates any missing columns, so setting values gives a column to every element in
        // the block.
        for (int i : Tools.range(idxs.length))
          inst(ic.next(),i,idxs,null,null); 

        vals = Arrays.copyOfRange(data, ofs, (int)(ofs+total));
        model.setSolution_xx(idxs,vals);
       }
    }
  }
  
  /**
   * Writes the first idxs.length entries of data to the columns of the listed elements, in order.
   * Nothing is written when primal is false.
   */
  @Override
  public void set_values(long[] idxs, double[] data, boolean primal)
  {
    if(primal)  // set the primal level values
    {
        int []idxs_new;
        double []vals = null;
        
        if (nativeidxs != null)
        {
           idxs_new = new int[idxs.length];
           for (int i : Tools.range(idxs_new.length))
               idxs_new[i] = nativeidxs[(int)idxs[i]];
           
           vals = Arrays.copyOfRange(data, 0, idxs.length);
           
           model.setSolution_xx(idxs_new, vals);            
        }
        else
        {
          idxs_new = new int[idxs.length];

          // As in the block form, elements without a column get one here before their value is
          // set.
          for (int i : Tools.range(idxs.length))
                inst(idxs[i],i,idxs_new,null,null); 

          vals = Arrays.copyOfRange(data, 0, idxs.length);
          model.setSolution_xx(idxs_new,vals);
         }
    }
    
  }
 
  /**
   * Non-primal requests go to dual_values. Primal ones read xx for each element of the block,
   * counted as in dual_values.
   */
  @Override
  public void values(long first, int[] shape, long[] strides, int ofs, double []data, boolean primal) throws SolutionError
  {
    if (!primal)
        dual_values(first,shape,strides,ofs,data);
    else
    {
      long   total      = 1;
      int    ndim   = strides.length;
      IndexCounter ic       = new IndexCounter(first,shape,strides); 
      double [] xx = model.getSolution_xx(SolutionType.Default);  
      
      for (int i : Tools.range(ndim))
          total *= shape[i];
         
      if (nativeidxs != null)
      {
        for (long i : Tools.range(total))
        {
          data[(int)(i+ofs)] = xx[nativeidxs[(int)ic.get()]];
          ic.inc();
        }
      }
      else
      {
        // Elements without a column fall back on this status, as the dual path does.
        SolutionStatus pstatus = model.getPrimalSolutionStatus();
        
        for (int i : Tools.range((int)total))
        {
          if (idxmap.hasItem(ic.get()))
            data[ofs + i] = xx[idxmap.getItem(ic.get())];
          else if (pstatus == SolutionStatus.Optimal ||
                   pstatus == SolutionStatus.NearOptimal ||
                   pstatus == SolutionStatus.Feasible ||
                   pstatus == SolutionStatus.NearFeasible)
                {
              data[ofs + i] = dom.get_rhs_item(ic.get());
                }
            else
              data[ofs + i] = 0.0;
          ic.inc();
        }  
      }
    }
  }
  
 
  /**
   * Marks the columns of the given elements as continuous. In on-demand mode, inst is called with
   * zero offsets, so each indexes[i] maps to idxs[i] and missing columns are created first.
   */
  @Override
  public void make_continuous(long [] indexes)
  {
    if (nativeidxs != null)
    {
      int [] idxs = new int[indexes.length];
      for (int i : Tools.range(indexes.length))
        idxs[i] = nativeidxs[(int)indexes[i]];
      model.task_var_putcontlist(idxs);
    }
    else
    {
      int [] idxs = new int[indexes.length];
      inst(indexes,0,indexes.length,0,0,idxs,null,null);
      this.model.task_var_putcontlist(idxs);
    }
  }
  
  /**
   * Marks the columns of the given elements as integer, creating any missing columns first in
   * on-demand mode, as make_continuous does.
   */
  @Override
  public void make_integer(long [] indexes)
  {
    if (nativeidxs != null)
    {
      int [] idxs = new int[indexes.length];
      for (int i : Tools.range(indexes.length))
        idxs[i] = nativeidxs[(int)indexes[i]];
      model.task_var_putintlist(idxs);
    }
    else
    {
      int [] idxs = new int[indexes.length];
      inst(indexes,0,indexes.length,0,0,idxs,null,null);
      model.task_var_putintlist(idxs);
    }
  }

 
  /**
   * List form of values: dual requests are delegated to dual_values, and primal ones read xx per
   * listed element.
   */
  @Override
  public void values(long[] indexes, int ofs, double[] data, boolean primal) throws SolutionError
  {
      if(!primal)
          dual_values(indexes,ofs,data);
      else
      {
        double [] xx = model.getSolution_xx(SolutionType.Default); 
        
        if (nativeidxs != null)
          for (int i : Tools.range(indexes.length))
            data[ofs+i] = xx[nativeidxs[(int)indexes[i]]];
        else
        {
          // Elements without a column report their right-hand-side item under a feasible or
          // optimal primal status, and 0 otherwise.
          SolutionStatus pstatus = model.getPrimalSolutionStatus();
          
          for (int i : Tools.range(indexes.length))
            if (idxmap.hasItem(indexes[i]))
              data[ofs + i] = xx[idxmap.getItem(indexes[i])];
            else if (pstatus == SolutionStatus.Optimal     ||
                     pstatus == SolutionStatus.NearOptimal  ||
                     pstatus == SolutionStatus.Feasible     ||
                     pstatus == SolutionStatus.NearFeasible)
              data[ofs + i] = dom.get_rhs_item(indexes[i]);
            else
              data[ofs + i] = 0.0;
        }
      }
  }

  /**
   * Returns a copy bound to model m through the copy constructor.
   */
  @Override
  protected ModelVariable clone(Model m)
  {
    return new LinearVariable(this,m);
  }
  
}
