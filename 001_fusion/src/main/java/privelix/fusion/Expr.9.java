package privelix.fusion;

import privelix.fusion.Utils.Tools;

public final class Expr implements Expression {
    private long[] inst;  // instance, only for storage with some empty entries, remains null if not needed
    private Variable[] x;
    private long[] subj;

    private long[] ptrb;
    private double[] bfix;

    /**
     * Stacks the operands along axis dim, in array order. Every axis other than dim must match the
     * first operand, and the result's extent on dim is the sum of the operands' extents there.
     * Variable lists are concatenated, and each operand's subj is shifted past the variables of
     * the operands before it.
     */
    protected static Expression stack_(Expression[] exps, int dim) {
        switch (exps.length) {
        case 0:
            // No operands gives an empty expression of size 0.
            return new Expr(new long[]{0L}, new Variable[]{}, new long[]{}, new double[]{}, null, Set.make(0), new long[]{},1);
        case 1:
            // A single operand is returned as is, with no dimension checks.
            return exps[0];
        default:
        }

        FlatExpr[] flatexps;

        /*** Process ND shape ***/
        int dimmax = dim + 1;
        // The shape array must reach index dim even when the operands have fewer axes.
        for (Expression se : exps) {
            final int ex_nd = se.shape().nd;
            if (ex_nd > dimmax)
                dimmax = ex_nd;
        }
        
        flatexps = new FlatExpr[exps.length];

        /*** Check dims ***/
        int[] sdims = new int[dimmax];
        Expression firstex = exps[0];
        boolean no_inst = true;
        boolean have_bfix = false;

        Variable[] xused = null;
        int numvars = 0;

        if (firstex.shape().nd < dim)
            throw new LengthError("Invalid stack dimension");
        for (int ie = 0; ie < flatexps.length; ++ie) {
            Expression se = exps[ie];
            for (int j = 0; j < se.shape().nd; ++j) {
                // Only axes up to this operand's own rank are compared with the first operand.
                if (dim != j &&
                    firstex.shape().dim(j) != se.shape().dim(j))
                    throw new DimensionError("Mismatching dimensions");
            }
            // Here is the natural assumption, that is, the
            // "flattened" expressions are always concatenated
            sdims[dim] += se.shape().dim(dim);
            flatexps[ie] = exps[ie].eval();
            numvars += flatexps[ie].x.length;
            no_inst = no_inst && flatexps[ie].inst == null;
            have_bfix = have_bfix || flatexps[ie].bfix != null;
        }

        // vaoff[ie] is the total size of all variables of the operands before ie. For example,
        // operands with variable sizes {3} and {2, 5} give vaoff = {0, 3}.
        long[] vaoff = new long[flatexps.length];
        xused = new Variable[numvars];
        int pos = 0;
        for (int ie = 0; ie < flatexps.length; ++ie) {
            for (int vpos = 0; vpos < flatexps[ie].x.length; ++vpos) {
                xused[pos] = flatexps[ie].x[vpos];
                pos++;
            }
        }
        /* Data is stacked in order of the flatexps from the first; */
        for (int ie = 1; ie < flatexps.length; ++ie) {
            vaoff[ie] = vaoff[ie - 1];
            for (int vpos = 0; vpos < flatexps[ie - 1].x.length; ++vpos) {
                vaoff[ie] += flatexps[ie-1].x[vpos].size();
            }
        }

        /* Set shape*/
        int[] nshape = sdims;
        for (int idim = 0; idim < sdims.length; ++idim) {
            // nshape is the same array as sdims, so the summed extent on dim stays and the other
            // axes are overwritten in place.
            if (idim != dim) nshape[idim] = firstex.shape().dim(idim);
        }

        final NDSet nshape_p = new NDSet(nshape);
        
        long nnz;
        
        nnz = flatexps[0].nnz;
        // ptrb.length - 1 is the number of stored entries of an operand, and the sum is the number
        // of entries in the result.
        int ptrb_length = flatexps[0].ptrb.length - 1;

        for (int i = 1; i < exps.length; ++i) {
            nnz += flatexps[i].nnz;
            ptrb_length = ptrb_length + flatexps[i].ptrb.length - 1;
        }

        // bfix exists only if at least one operand has one. Operands without it leave zeros in
        // their range.
        final double[] bfix = (have_bfix) ? new double[ptrb_length] : null;

        final int[] pshape = nshape;

        final Expr result;
        final long[] ptrb;
        final long[] subj;
        double[] cof;
        final long[] inst;

        if (dim == 0) {
            ptrb = new long[ptrb_length + 1];
            subj = new long[(int) nnz];
            cof = new double[(int) nnz];
            inst = no_inst ? null : new long[ptrb_length];
            long col_ptr = 0;
            long idx_range = 0;
            long instval = 0;

            for (int i = 0; i < flatexps.length; ++i) {
                Tools.arraycopy(flatexps[i].cof, 0, cof, idx_range, flatexps[i].nnz);
                if (flatexps[i].bfix != null) {
                    Tools.arraycopy(flatexps[i].bfix, 0,
                            bfix, col_ptr,
                            flatexps[i].bfix.length);
                }
                for (int j = 0; j < flatexps[i].ptrb.length-1; ++j) {
                    /* setting colptr */
                    ptrb[(int) (col_ptr + j + 1)] = flatexps[i].ptrb[j + 1] + idx_range;
                }

                /* Shift subj by vaoff */
                for (long j = 0; j < flatexps[i].nnz; ++j) {
                    subj[(int) (idx_range + j)] =
                        vaoff[i] + flatexps[i].subj[(int) j];
                }

                if (!no_inst) {
                    if (flatexps[i].inst == null) {
                        for (int j = 0; j < flatexps[i].ptrb.length - 1; ++j)
                            inst[(int) (col_ptr + j)] = (instval + j);
                        col_ptr+=flatexps[i].ptrb.length-1;
                    } else {
                        for (int j = 0; j < flatexps[i].inst.length; ++j) {
                            inst[(int) (col_ptr + j)] = instval + flatexps[i].inst[j];
                        }
                        col_ptr+=flatexps[i].inst.length;
                    }
                    
                } else {
                    col_ptr+=flatexps[i].ptrb.length-1;
                }

                // Along axis 0 the stacked operands follow each other in linear order, so the
                // index base grows by each operand's full size.
                instval += flatexps[i].shape.size;
                idx_range += flatexps[i].nnz;
            }
            result = new Expr(ptrb, xused, subj, cof, bfix, nshape_p, inst);
        } else {
            ptrb = new long[ptrb_length + 1];
            subj = new long[(int) nnz];
            cof = new double[(int) nnz];

            int coffset;
            int coffset_next;

            long col_ptr = 0;
            long idx_range = 0;
            long instval = 0;
            int drange, inst_maskval;
            long[] col_ptrs;
            long[] inst_ptrs;

            // coffset is the product of the axes before dim, and coffset_next is the product of
            // the axes after it. Stacking shapes 2x3 and 2x4 on axis 1 gives coffset 2,
            // coffset_next 1 and derived_nel {3, 4}. The output rows then come in the order 3 from
            // the first, 4 from the second, 3 from the first, 4 from the second.
            coffset = 1;
            for (int i = 0; i < dim; ++i) {
                coffset *= pshape[i];
            }
            coffset_next = 1;
            for (int i = dim + 1; i < pshape.length; ++i) {
                coffset_next *= pshape[i];
            }
            int derived_nefl = coffset_next * pshape[dim];
            int[] derived_nel = new int[flatexps.length];
            for (int i = 0; i < derived_nel.length; ++i) {
                derived_nel[i] = coffset_next * flatexps[i].shape.dim(dim);
            }

            col_ptrs = new long[flatexps.length];

            if (no_inst) {
                for (int con = 0; con < coffset; ++con) {
                    for (int e = 0; e < flatexps.length; ++e) {
                        /*** Set A and B ***/

                        drange = (int) (flatexps[e].ptrb[(int) (col_ptrs[e] + derived_nel[e])] - flatexps[e].ptrb[(int) col_ptrs[e]]);

                        /* Setting A */
                        Tools.arraycopy(flatexps[e].cof, flatexps[e].ptrb[(int) col_ptrs[e]], cof, idx_range, drange);

                        /* Setting B */
                        if (flatexps[e].bfix != null) {
                            Tools.arraycopy(flatexps[e].bfix, col_ptrs[e], bfix, col_ptr, derived_nel[e]);
                        }

                        /* Set subj */
                        long ebase = flatexps[e].ptrb[(int) col_ptrs[e]];
                        for (int i = 0; i < drange; ++i) {
                            subj[(int) (idx_range + i)] = vaoff[e] + flatexps[e].subj[(int) (ebase + i)];
                        }
                        /* Setting the colptrs to n+1 */
                        for (int i = 0; i < derived_nel[e]; ++i)
                            ptrb[(int) (col_ptr + i + 1)] = ptrb[(int) (col_ptr + i)]
                                + flatexps[e].ptrb[(int) (col_ptrs[e] + i + 1)]
                                - flatexps[e].ptrb[(int) (col_ptrs[e] + i)];

                        /* Update variables */
                        idx_range += drange;
                        col_ptr += derived_nel[e];
                        instval += flatexps[e].shape.size;

                        // col_ptrs[e] moves to operand e's next block, which is used in the next
                        // pass of con.
                        col_ptrs[e] = col_ptrs[e] + (long) derived_nel[e];
                    }
                }
                inst = null;
                result = new Expr(ptrb, xused, subj, cof, bfix, nshape_p, inst);
            } else {
                /* Some operands carry instances, so the instance list is built along the way */
                inst = new long[ptrb_length];
                inst_ptrs = new long[flatexps.length];
                
                for (int con = 0; con < coffset; ++con) {
                    for (int e = 0; e < flatexps.length; ++e) {
                        // An operand is handled as dense when it has no instance list or when its
                        // list covers every entry.
                        if (flatexps[e].inst == null ||
                            (flatexps[e].shape.size == flatexps[e].inst.length &&
                                flatexps[e].inst.length > 0)) {
                            inst_maskval = derived_nel[e];
                            /* Full constraints, so we just take the next instance index */

                            /*** Set A and B ***/

                            drange = (int) (flatexps[e].ptrb[(int) (col_ptrs[e] + inst_maskval)] - flatexps[e].ptrb[(int) col_ptrs[e]]);

                            /* Setting A */
                            Tools.arraycopy(flatexps[e].cof, flatexps[e].ptrb[(int) col_ptrs[e]], cof, idx_range, drange);

                            /* Setting B */
                            if (flatexps[e].bfix != null) {
                                Tools.arraycopy(flatexps[e].bfix, col_ptrs[e], bfix, col_ptr, inst_maskval);
                            }

                            /* Set subj */
                            long ebase = flatexps[e].ptrb[(int) col_ptrs[e]];
                            for (int i = 0; i < drange; ++i) {
                                subj[(int) (idx_range + i)] = vaoff[e] + flatexps[e].subj[(int) (ebase + i)];
                            }
                            /* Setting the colptrs to n+1 */
                            for (int i = 0; i < inst_maskval; ++i)
                                ptrb[(int) (col_ptr + i + 1)] = ptrb[(int) (col_ptr + i)]
                                    + flatexps[e].ptrb[(int) (col_ptrs[e] + i + 1)]
                                    - flatexps[e].ptrb[(int) (col_ptrs[e] + i)];
                            for (int i = 0; i < inst_maskval; ++i) {
                                inst[(int) (col_ptr + i)] = instval + i;
                            }

                            /* Update variables */
                            idx_range += drange;
                            col_ptr += inst_maskval;
                            instval += flatexps[e].shape.size;
                            col_ptrs[e] = col_ptrs[e] + (long) inst_maskval;
                        } else {
                            if (flatexps[e].inst.length > 0) {
                                // This counts the stored entries of operand e whose instance lies
                                // below the end of the current block window, starting at
                                // inst_ptrs[e].
                                for (inst_maskval = 0;
                                     flatexps[e].inst[(int) (col_ptrs[e] + inst_maskval)] < inst_ptrs[e] + derived_nel[e];
                                     ++inst_maskval) {

                                }
                                drange =
                                    (int) (flatexps[e].ptrb[(int) (col_ptrs[e] + inst_maskval)] - flatexps[e].ptrb[(int) col_ptrs[e]]);

                                /* Setting A */
                                Tools.arraycopy(flatexps[e].cof, flatexps[e].ptrb[(int) col_ptrs[e]], cof, idx_range, drange);

                                /* Setting B */
                                if (flatexps[e].bfix != null) {
                                    Tools.arraycopy(flatexps[e].bfix, col_ptrs[e], bfix, col_ptr, inst_maskval);
                                }

                                /* Set subj */
                                long ebase = flatexps[e].ptrb[(int) col_ptrs[e]];
                                for (int i = 0; i < drange; ++i) {
                                    subj[(int) (idx_range + i)] = vaoff[e] + flatexps[e].subj[(int) (ebase + i)];
                                }
                                /* Setting the colptrs to n+1 */
                                for (int i = 0; i < inst_maskval; ++i)
                                    ptrb[(int) (col_ptr + i + 1)] = ptrb[(int) (col_ptr + i)]
                                        + flatexps[e].ptrb[(int) (col_ptrs[e] + i + 1)]
                                        - flatexps[e].ptrb[(int) (col_ptrs[e] + i)];
                                /* Setting the labels */
                                for (int i = 0; i < inst_maskval; ++i) {
                                    inst[(int) (col_ptr + i)] = instval + flatexps[e].inst[(int) i];
                                }

                                /* Update variables */
                                idx_range += drange;
                                col_ptr += inst_maskval;
                                instval += flatexps[e].shape.size;
                                col_ptrs[e] = col_ptrs[e] + (long) inst_maskval;
                                // inst_ptrs[e] tracks the linear start of operand e's next block,
                                // whether or not entries are stored there.
                                inst_ptrs[e] += (long) derived_nel[e];
                            }
                        }
                    }
                }
                result = new Expr(ptrb, xused, subj, cof, bfix, nshape_p, inst);
            }
        }

        return result;
    }

    /**
     * Stacks num references to the same expression. num must be positive, and num == 1 returns se
     * itself.
     */
    public static Expression repeat(Expression se, int num, int dim) {
        if (num <= 0)
            throw new DimensionError("Cannot repeat Expression 0 or less times");

        final Expression[] res = new Expression[num];
        for (int j = 0; j < num; ++j)
            res[j] = se;
        return stack_(res, dim);
    }
    /**
     * Adds operands of identical shape element by element. Variable lists are concatenated and
     * each operand's subj is offset by vcount. No operands gives an empty expression of size 0.
     */
    public static Expression add(Expression [] exps)
  {
      if( exps.length == 0 )
      {
          return new Expr(new long[]{0},
                        new Variable[]{},
                        new long[]{},
                        new double[]{},null, Set.make(0), new long[]{},1);
      }
    Set shapevar = null;
    if(exps == null)   throw new NullPointerException("Argument exps may not be null");
    if( exps.length>0 && 
        exps[0]==null )  
    {
        throw new NullPointerException("Argument exps may not contain null");
    }
    FlatExpr [] flatexps = null;
    long NNZ = 0;
    long size = exps[0].shape().size;
    // The shape of the first operand is the reference every operand is compared against.
    shapevar = exps[0].shape() != null ? exps[0].shape() : Set.make((int)size);
    
    flatexps = new FlatExpr[exps.length];
    
    boolean all_inst = true;
    boolean have_bfix = false;
    long [] vcount = new long[exps.length];
    int vindlen = 0;
    for(int k = 0; k < exps.length; ++k)
    {
      if(exps[k]==null)
        throw new NullPointerException("Argument exps may not contain null");
      flatexps[k] = exps[k].eval();
      if(!flatexps[k].shape.compare(shapevar))
        throw new DimensionError("Mismatching operand dimensions");
      if(flatexps[k].bfix != null)
      {
          have_bfix = true;
      }
      NNZ += flatexps[k].nnz;
      // all_inst stays true only when no operand has an instance list, meaning every operand is
      // dense.
      all_inst = all_inst && flatexps[k].inst == null;
      vindlen += flatexps[k].x.length;
    }
    Variable [] vind = new Variable[vindlen];
    int pos = 0;
    for (int i = 0; i < flatexps.length; ++i) {
      for (int j = 0; j < flatexps[i].x.length; ++j) {
        vind[pos] = flatexps[i].x[j];
        pos++;
      }
    }
    // calculating offsets
    for (int i = 1; i < exps.length; ++i) {
      // vcount[i] is the total size of the variables of the operands before i, so subj indices of
      // different operands never collide.
      vcount[i] = vcount[i - 1];
      for (int j = 0; j < flatexps[i-1].x.length; ++j) {
        vcount[i] += flatexps[i-1].x[j].size();
      }
    }

    if(all_inst)
    {
      long[] ptrb = new long[(int)(size+1)];
      long[] subj = new long[(int)NNZ];
      double[] cof = new double[(int)NNZ];
      double[] bfix = null;
      long[] inst = null;

      for (long r = (long) (0); r < (long) (size); r += 1) 
      {
        // Row r collects operand 0's terms, then operand 1's, and so on. Terms on the same
        // variable are not merged into one.
        ptrb[(int)(r+1)] = ptrb[(int)r];
        for(int k = 0; k < exps.length; ++k)
        {
          long extent = flatexps[k].ptrb[(int) (r+1)] - flatexps[k].ptrb[(int) (r)];
          Tools.arraycopy(flatexps[k].cof,flatexps[k].ptrb[(int)r],cof,ptrb[(int)(r+1)],extent);
          for (long i = (long) (0); i < (long) (extent); i += 1) {
            subj[(int) (ptrb[(int)(r+1)] + i)] = flatexps[k].subj[(int)(flatexps[k].ptrb[(int)r] + i)] + vcount[k];
          }
          ptrb[(int)(r+1)] += extent;
        }
      }

      if (have_bfix) {
        // The constant parts are summed per entry, and operands without bfix contribute nothing.
        bfix = new double [(int)size];
          for (long r = (long) (0); r < (long) (size); r += 1) {
            for (int i = 0; i < exps.length; i++) {
              if(flatexps[i].bfix != null){
              bfix[(int)r] += flatexps[i].bfix[(int)r];
              }
            }
          }
      }
      return new Expr(ptrb, vind, subj, cof, bfix, shapevar, inst);
    }
    else
    {
      int[] iter = new int[exps.length];
      int[] lastinst = new int[exps.length];
      long[][] insts = new long[exps.length][];
      for(int i = 0; i < insts.length; ++i)
      {
          if(flatexps[i].inst != null)
          {
              insts[i] = flatexps[i].inst;
          } else {
              // Dense operands get indices 0..n-1 so that the merge below can treat all operands
              // the same way.
              insts[i] = Tools.range((long) (flatexps[i].ptrb.length) - 1);
          }
        lastinst[i] = insts[i].length;
      }

      int cons = 0;
      int[] actlist = Tools.range(exps.length);
      int nact = exps.length;

      // Count the distinct instances over all operands
      while(nact > 0)
      {
        // This is a k-way merge on the smallest pending instance, and it requires every instance
        // list to be ascending.
        long next = insts[actlist[0]][iter[actlist[0]]];
        for(int i = 1; i < nact; ++i)
        {
          if(insts[actlist[i]][iter[actlist[i]]] < next)
            next = insts[actlist[i]][iter[actlist[i]]];
        }

        // Every operand holding this instance advances, so an instance present in several operands
        // is counted once.
        for(int i = 0; i < nact; ++i )
          if(insts[actlist[i]][iter[actlist[i]]] == next)
          {
              ++iter[actlist[i]];
          }
        cons++;

        for(int i = 0; i < nact; )
        {
          if(iter[actlist[i]] >= lastinst[actlist[i]])
          {
            int t=actlist[i];
            // An exhausted operand is swapped to the end of the active list. This reorders the
            // list, so later contributions to one row do not always follow operand order.
            actlist[i] = actlist[nact-1]; actlist[nact-1]=t;
            --nact;
          }
          else
            ++i;
        }
      }
      final int constrs = cons;

      // The arrays are sized by the number of distinct instances counted in the first pass.
      final long[] inst = new long[constrs];
      final long[] ptrb = new long[constrs+1];
      double[] cof       = new double[(int)NNZ];
      final long[] subj = new long[(int)NNZ];
      final double[] bfix ;

      for(int k = 0; k < exps.length; ++k)
        iter[k] = 0;

      pos = 0;
      actlist = Tools.range(exps.length);
      nact = exps.length;
      while(nact > 0)
      {
        long next = insts[actlist[0]][iter[actlist[0]]];
        for(int i = 1; i < nact; ++i)
        {
          if(insts[actlist[i]][iter[actlist[i]]] < next)
            next = insts[actlist[i]][iter[actlist[i]]];
        }
        // This second pass repeats the merge of the first pass, so pos ends at constrs.
        inst[pos] = next;
        ptrb[pos+1]=ptrb[pos];
        // Adding next instance
        for(int i = 0; i < nact; ++i )
        {
          // All operands with this instance append their terms to the same output row.
          if(insts[actlist[i]][iter[actlist[i]]] == next)
          {
              int k = actlist[i];
              long baddr = flatexps[k].ptrb[(int) (iter[k])];
              long extent = flatexps[k].ptrb[(int) (iter[k]+1)] - baddr;
              Tools.arraycopy(flatexps[k].cof,baddr,cof,ptrb[(int)(pos+1)],extent);
              for (long idx = (long) (0); idx < (long) ( extent); idx += 1) {
                subj[(int)(ptrb[(int)(pos+1)] + idx)] = 
                flatexps[k].subj[(int)(baddr + idx)] + vcount[k];
              }
              ptrb[(int)(pos+1)] += extent;
            ++iter[k];
          }
        }
        for(int i = 0; i < nact; )
        {
          if(iter[actlist[i]] >= lastinst[actlist[i]])
          {
            int t = actlist[i];
            actlist[i] = actlist[nact-1];
            actlist[nact-1] = t;
            --nact;
          }
          else
            ++i;
        }
        ++pos;
      }
      if(have_bfix){
        for (int i = 0; i < iter.length; i++) {
          iter[i] = 0;
        }
        int pos_bfix = 0;

        int b_count = 0;
        for (int i = 0; i < exps.length; i++) {
          if(flatexps[i].bfix != null) b_count++;
        }
        long [] b_ind = null;
        b_ind = new long[b_count];
        // b_ind lists, in operand order, the operands that carry a constant part.
        for (int i = 0, tick = 0; tick < b_count; i++) {
          if(flatexps[i].bfix != null)
          {
              b_ind[tick] = i;
              tick++;
          }
        }
        bfix = new double[constrs];
        while (b_count > 0) {
          long next = insts[(int)b_ind[0]][iter[(int)b_ind[0]]];
          for(int i = 1; i < b_count; ++i)
          {
            if(insts[(int)b_ind[i]][iter[(int)b_ind[i]]] < next)
              next = insts[(int)b_ind[i]][iter[(int)b_ind[i]]];
          }
          // Adding next instance
          for(int i = 0; i < b_count; ++i )
          {
            if(insts[(int)b_ind[i]][iter[(int)b_ind[i]]] == next)
            {
              // Constants of operands that share the same instance are summed into one slot.
              bfix[pos_bfix] += flatexps[(int)b_ind[i]].bfix[iter[(int)b_ind[i]]];
              ++iter[(int)b_ind[i]];
            }
          }
          // Drop exhausted operands
          for(int i = 0; i < b_count; )
          {
            if(iter[(int)b_ind[i]] >= lastinst[(int)b_ind[i]])
            {
              long t = b_ind[i];
              b_ind[i] = b_ind[b_count-1];
              b_ind[b_count-1] = t;
              b_count--;
            }
            else
              ++i;
          }
          ++pos_bfix;
        }
      }
      else{
        bfix = null;
      }
      // If every entry is present, the instance list is dropped
      if(constrs == shapevar.size)
        return new Expr(ptrb, vind, subj, cof,bfix, shapevar,null);
      else
        return new Expr(ptrb, vind, subj, cof,bfix, shapevar,inst);
    }
  }

}
