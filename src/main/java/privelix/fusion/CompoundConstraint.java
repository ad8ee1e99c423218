package privelix.fusion;

import privelix.fusion.Utils.Tools;

/** Implements a constraint on a compound expression; combining multiple
    simple expressions into one. */

public class CompoundConstraint extends Constraint
{
  /**  When the compound expression was constructed using stack, the stackdim
   *   value says along which dimension. 
   */
  private int stackdim;
  /** A table of from which element (along stackdim) each stacked
   * constraint starts.
   */
  private int[] consb;
  /** The list of all constraints, one for each stacked constraint, the
   * order corresponds with the order along stackdim;
   */
  private Constraint[] cons;

  /** Stacks the given constraints along stackdim and does the bookkeeping
   * to keep track about how they were stacked.
   */ 
  public CompoundConstraint(Constraint[] acons) throws ModelError {
    // compute_shape runs before any field is set. It throws DimensionError on an empty constraint
    // or mismatching shapes, and it reads acons[0], so acons must hold at least one constraint.
    super(model_from_con(acons),compute_shape(acons,0));

    int stackdim = 0;

    /* If a constraint has no shape, then it is not linked  to anything.
       Otherwise it is linked to one element or one vector in the compound
       expression. */
    int numcon = 0;
    for (int i = 0; i < acons.length; ++i)
      if (acons[i].shape_p.size > 0) numcon++;

    cons = new Constraint[numcon];
    // consb holds numcon+1 prefix sums along stackdim. For example, stacking a 2x3 and a 4x3
    // constraint on dimension 0 gives consb = {0,2,6}.
    consb = new int [numcon+1];
    consb[0] = 0;
    this.stackdim = stackdim;
    int cnt = 0;
    for (int i = 0; i < acons.length; ++i)
      if (acons[i].shape_p.size > 0) {
        // compute_shape rejects every constraint of size zero, so every constraint is kept here
        // and cnt stays equal to i.
        cons[cnt++] = acons[i];
        if (acons[i].shape_p.size == 1)
          consb[i+1] = consb[i] + 1;
        else
          consb[i+1] = consb[i] + acons[i].shape_p.dim(stackdim);
      }
  }

  /** Not supported for compound constraints.
   */
  protected void toStringArray(long[] keys, long offset, String[] buffer)
                             
  {
    // Compound constraints provide no string form; any call throws.
    throw new UnimplementedError("SliceConstraint.toStringArray() not implemented");
  }

  /** Distributes the expression rows among the stacked constraints and
   * adds each group to the constraint it belongs to.
   */
  protected void add_l(long[] keys, long[] ptr, int[] subI,int[] subJ, int[] subK, 
                     double[] cof, double[] bfix, long offset, int chead, int nelem)

  {
    /* First navigate all entries to see what's going on */
    {
      /* Keys relative to the offset */
      long rkeys[] = new long[nelem > 0 ? nelem : 0];
      for (int idx = 0; idx < nelem ; ++idx) {
        rkeys[idx] = keys[chead+idx]-offset;
      }

      /* Permutation of the elements, sorted below */
      long[] order = new long[nelem > 0 ? nelem : 0];
      for (int idx = 0; idx < nelem ; ++idx) {
        order[idx] = idx;
      }

      long[] stackidx = new long[nelem > 0 ? nelem : 0];
      for (int idx = 0; idx < nelem ; ++idx) {
        stackidx[idx] = shape_p.idxtokey(keys[chead+idx]-offset)[stackdim];
      }
      // Sorting brings all elements with the same index along stackdim together, in increasing
      // order, so each sub-constraint's rows form one contiguous run.
      CommonTools.argQsort(order,stackidx,rkeys,0L,nelem);

      int[] conidx = new int[nelem];
      int conp = 0;

      while (consb[conp+1] <= stackidx[(int)order[0]]) ++conp;
      conidx[0] = conp;

      for (int p = 1; p < nelem; ++p) {
        while (consb[conp+1] <= stackidx[(int)order[p]]) {
          ++conp;
        }
        conidx[p] = conp;
      }

      /* Allocating memory */
      long[]   subkeys = new long[nelem];
      long[]   ptrs    = new long[nelem+1];
      long     nnz     = ptr[chead+nelem]-ptr[chead];
      int[]    xsubI    = new int[(int)nnz];
      int[]    xsubJ    = new int[(int)nnz];
      int[]    xsubK    = new int[(int)nnz];

      double[] xcof     = new double[(int)nnz];
      // Constant terms are optional; null passes through to the sub-constraints unchanged.
      double[] xbfix    = bfix == null ? null : new double[nelem];

      /* Populating new expression data */
      ptrs[0] = 0;
      for (int p = 0; p < nelem; ++p) 
      {
        if (cons[conidx[p]].shape_p.size == 1) {
          // A scalar sub-constraint has exactly one element, so its local key is always 0.
          subkeys[p] = 0L;
        }
        else {
          int[] subi = shape_p.idxtokey(rkeys[(int)order[p]]);
          // Turns the stacked index into a local one. With consb = {0,2,6}, stacked row 3 belongs
          // to cons[1] as its local row 1.
          subi[stackdim] -= consb[conidx[p]];
          subkeys[p] = cons[conidx[p]].shape_p.linearidx(subi);
        }

        // Copies each element's nonzeros in sorted order and rebuilds ptrs as running sums, so
        // ptrs[p]..ptrs[p+1] is element p's range in the new arrays.
        long s = ptr[chead+(int)order[p]+1]-ptr[chead+(int)order[p]];
        ptrs[p+1] = ptrs[p]+s;
        Tools.arraycopy(subI, ptr[chead+(int)order[p]], xsubI, ptrs[p], s);
        Tools.arraycopy(subJ, ptr[chead+(int)order[p]], xsubJ, ptrs[p], s);
        Tools.arraycopy(subK, ptr[chead+(int)order[p]], xsubK, ptrs[p], s);
        Tools.arraycopy(cof,  ptr[chead+(int)order[p]], xcof,  ptrs[p], s);
      }
      if (bfix != null) {
        for (int p = 0; p < nelem; p++) xbfix[p] = bfix[chead+(int)order[p]];
      }

      // Hands each run of equal conidx to its constraint, using chead p0 and offset 0, since
      // subkeys are already local.
      for (int p0 = 0, p1 = 0; p0 < nelem; p0 = p1) {
        p1 = p0+1;
        for (; p1 < nelem && conidx[p1] == conidx[p0]; ++p1) ;
        cons[conidx[p0]].add_l(subkeys,ptrs,xsubI,xsubJ,xsubK,xcof,xbfix,
                                 0L,p0,(p1-p0));
      }
    }
  }

  protected void dual_values(long ptr, int[] subsize, long[] substride, int dest_offset,
                             double[] dst)
    throws SolutionError
  {
    /* Find out number of elements */
    /* Naive approach */
    int nel = 1;
    for (int i = 0; i < subsize.length; ++i) 
      nel *= subsize[i];

    /* Cursor along subsize */
    int[] cursor = new int[subsize.length];
    for (int i =0; i< subsize.length; ++i) 
      cursor[i] = 0;

    /* Cursor in sub-element */
    long[] subcursor = new long[subsize.length];
    for (int i =0; i< subsize.length; ++i) 
      subcursor[i] = ptr;

    /* My cursor along all dimensions */
    int[] subi_temp = new int[shape_p.nd];
    long[] strides = new long[shape_p.nd];

    {
      // Row-major strides of the stacked shape. For dims (6,3), strides = {3,1}.
      strides[shape_p.nd-1] = 1L;
      for (int i = 1; i < shape_p.nd; ++i)
        strides[shape_p.nd-i-1] = strides[shape_p.nd-i]*shape_p.dim(shape_p.nd-i);
    }

    /**
     * Find the constraint and the stacking index.
     */
    for (int i = 0; i < nel; ++i) {
      /* immediate key */
      long rem_key = subcursor[0];

      /* See where element comes from */
      for (int d = 0; d < shape_p.nd; ++d) {
        // Splits the linear key into one index per dimension. With strides {3,1}, key 10 gives (3,1).
        subi_temp[d] = (int)(rem_key/strides[d]);
        rem_key -= subi_temp[d]*strides[d];
      }

      /* Find the constraint */
      int conp = 0;
      // Linear scan for the owning sub-constraint; consb is increasing, so the first k with index
      // < consb[k+1] wins.
      for (; subi_temp[stackdim] >= consb[conp+1]; ++conp) ;
      subi_temp[stackdim] -= consb[conp];
      long[] subkey = { cons[conp].shape_p.linearidx(subi_temp) };
      // Each value is written at dest_offset+i, so dst receives the elements in the order the
      // cursor visits them.
      cons[conp].dual_values(subkey,dest_offset+i,dst);

      // Advances the cursor like an odometer: cursor[k] counts along dimension nd-1-k; when it
      // reaches that subsize it resets to zero and carries, and the position that takes the step
      // moves by its stride.
      ++cursor[0];
      int k = 0;

      /* Move cursor forward in a carry-ish fashion */
      for (; k < substride.length-1 && cursor[k] == subsize[substride.length-1-k]; ++k) {
        cursor[k] = 0;
        ++cursor[k+1];
      }
      subcursor[k] += substride[substride.length-1-k];
      // After a carry, the lower subcursors restart from the position of the dimension that
      // absorbed the carry.
      for (int j = 0; j < k; ++j) {
        subcursor[j] = subcursor[k];
      }
    }
  }

  protected void dual_values(long[] keys, int dest_offset,
                             double[] dst)
    throws SolutionError
  {
    /* My cursor along all dimensions */
    int[] subi_temp = new int[shape_p.nd];
    /* Each key is passed on to the constraint it belongs to */
    for (int i = 0; i < keys.length; ++i) {
      long rem_key = keys[i];

      /* See where element comes from */
      for (int d = 0; d < shape_p.nd; ++d) {
        // Same decomposition as the cursor version, but it uses the shape's own strides, with one
        // key per output slot.
        subi_temp[d] = (int)(rem_key/shape_p.stride(d));
        rem_key -= subi_temp[d]*shape_p.stride(d);
      }
      /* Find the constraint */
      int conp = 0;
      for (; subi_temp[stackdim] >= consb[conp+1]; ++conp) ;
      subi_temp[stackdim] -= consb[conp];
      long[] subkey = { cons[conp].shape_p.linearidx(subi_temp) };
      cons[conp].dual_values(subkey,dest_offset+i,dst);
    }
  }

  /**
   * Same walk as the cursor version of dual_values, but it collects level values.
   */
  protected void level_values(long ptr, int[] subsize, long[] substride, int dest_offset,
                             double[] dst)
    throws SolutionError
  {
    /* Find out number of elements */
    /* Naive approach */
    int nel = 1;
    for (int i = 0; i < subsize.length; ++i) 
      nel *= subsize[i];

    /* Cursor along subsize */
    int[] cursor = new int[subsize.length];
    for (int i =0; i< subsize.length; ++i) 
      cursor[i] = 0;

    /* Cursor in sub-element */
    long[] subcursor = new long[subsize.length];
    for (int i =0; i< subsize.length; ++i) 
      subcursor[i] = ptr;

    /* My cursor along all dimensions */
    int[] subi_temp = new int[shape_p.nd];
    long[] strides = new long[shape_p.nd];

    {
      strides[shape_p.nd-1] = 1L;
      for (int i = 1; i < shape_p.nd; ++i)
        strides[shape_p.nd-i-1] = strides[shape_p.nd-i]*shape_p.dim(shape_p.nd-i);
    }

    for (int i = 0; i < nel; ++i) {
      /* immediate key */
      long rem_key = subcursor[0];

      /* See where element comes from */
      for (int d = 0; d < shape_p.nd; ++d) {
        subi_temp[d] = (int)(rem_key/strides[d]);
        rem_key -= subi_temp[d]*strides[d];
      }

      /* Find the constraint */
      int conp = 0;
      for (; subi_temp[stackdim] >= consb[conp+1]; ++conp) ;
      subi_temp[stackdim] -= consb[conp];
      long[] subkey = { cons[conp].shape_p.linearidx(subi_temp) };
      cons[conp].level_values(subkey,dest_offset+i,dst);

      ++cursor[0];
      int k = 0;

      /* Move cursor forward in a carry-ish fashion */
      for (; k < substride.length-1 && cursor[k] == subsize[substride.length-1-k]; ++k) {
        cursor[k] = 0;
        ++cursor[k+1];
      }
      subcursor[k] += substride[substride.length-1-k];
      for (int j = 0; j < k; ++j) {
        subcursor[j] = subcursor[k];
      }
    }
  }

  /**
   * Same routing as the keyed dual_values, but it asks each sub-constraint for level values.
   */
  protected void level_values(long[] keys, int dest_offset,
                             double[] dst)
    throws SolutionError
  {
    /* My cursor along all dimensions */
    int[] subi_temp = new int[shape_p.nd];
    /* Each key is passed on to the constraint it belongs to */
    for (int i = 0; i < keys.length; ++i) {
      long rem_key = keys[i];

      /* See where element comes from */
      for (int d = 0; d < shape_p.nd; ++d) {
        subi_temp[d] = (int)(rem_key/shape_p.stride(d));
        rem_key -= subi_temp[d]*shape_p.stride(d);
      }
      /* Find the constraint */
      int conp = 0;
      for (; subi_temp[stackdim] >= consb[conp+1]; ++conp) ;
      subi_temp[stackdim] -= consb[conp];
      long[] subkey = { cons[conp].shape_p.linearidx(subi_temp) };
      cons[conp].level_values(subkey,dest_offset+i,dst);
    }
  }

  /**  Checks and figures out the shape of the combined expression.
   */
  private static Set compute_shape (Constraint[] acons, int stackdim)
  {
    Set tshape = acons[0].shape();
    int total = 0;

    for (Constraint c : acons) {
      if (c.shape_p.size <= 0)
        throw new DimensionError("Empty element in compound variable");

      if (c.shape_p.nd != tshape.nd)
        throw new DimensionError("Mismatching variable shape");

      for (int d = 0; d < tshape.nd; ++d)
      {
        if (d != stackdim && tshape.dim(d) != c.shape_p.dim(d))
          throw new DimensionError("Mismatching variable shape");
      }

      // Only stackdim may differ between constraints; its sizes add up. Stacking dims (2,3) and
      // (4,3) on dimension 0 gives (6,3).
      total += c.shape_p.dim(stackdim);
    }
    // One-dimensional results are returned as an IntSet; all others are returned as an NDSet with
    // the summed stack dimension.
    if (tshape.nd == 1)
      return new IntSet(total);
    int[] tmp_tshape = new int[tshape.nd];
    for (int d = 0; d < tshape.nd; ++d)
      tmp_tshape[d] = tshape.dim(d);
    tmp_tshape[stackdim] = total;
    return new NDSet(tmp_tshape);
  }

  /**  How many sub-constraints to create the compound constraint
   */
  private static int count_numcon(Constraint[] acons)
  {
    // A nested CompoundConstraint contributes all of its own sub-constraints, not just one.
    int ret = 0;
    for (Constraint cc : acons) {
      if (cc instanceof CompoundConstraint)
        ret += ((CompoundConstraint)cc).cons.length;
      else
        ret += 1;
    }
    return ret;
  }

  private static Model model_from_con(Constraint[] acons) {
    // The compound constraint belongs to the model of its first constraint.
    return acons[0].model;
  }

  /** Not supported for compound constraints.
   */
  protected void add(long a[], int i[], double cof0[], double cof1[], int offset, int numnz[], 
                       int numcones) {
    throw new UnimplementedError("Functionality not implemented yet.");
  }

  public Constraint slice(int a[],int b[])
  {
    // Slicing would have to split across sub-constraint boundaries and is refused.
    throw new UnimplementedError("Compound constraints cannot be sliced");
  }

  /* Makes no sense. */
  public Constraint slice(int b,int e)
  {
    throw new UnimplementedError("Compound constraints cannot be sliced");
  }


}
