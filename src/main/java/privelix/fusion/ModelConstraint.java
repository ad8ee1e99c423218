package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.Tools;

/**
 * Base of the constraints that a Model creates and owns. Element e of the constraint is task row
 * nativeindexes[e]. The constraint keeps its own copy of the rows' expression (cache for the
 * terms, cache_bfix for the constants) so that it can print itself and add() can update the rows.
 */
public abstract class ModelConstraint extends Constraint
{
  /** Name given at creation, empty for an unnamed constraint. */
  protected String name;
  /** Task row of each element. */
  protected int [] nativeindexes;
  /** Terms of the rows, by element. */
  protected RowCache cache;
  /** Constant term of each element. */
  protected double [] cache_bfix;

  /**
   * Set once flushNames has written the row names, so they are written at most once; it stays
   * false for an unnamed constraint.
   */
  private boolean names_flushed;

  /**
   * Copy for the model m, used when m is a clone of the model c belongs to; the task rows keep
   * their numbers in the clone.
   */
  protected ModelConstraint(ModelConstraint c, Model m)
  {
    super(c,m);
    this.name          = c.name;
    // Deep copies, so that add_l on the copy cannot change this constraint's cache or constants.
    this.nativeindexes = c.nativeindexes.clone();
    this.cache         = new RowCache(c.cache);
    this.cache_bfix    = c.cache_bfix.clone();
    this.names_flushed = c.names_flushed;
  }

  /**
   * @param nativeindexes Task row of each element.
   * @param ptrb    Row i holds the linear entries subj[ptrb[i]..ptrb[i+1]) with coefficients cof.
   * @param bfix    Constant term of each row, or null for none.
   * @param barsubi Row of each semidefinite term, or null for none.
   * @param barsubj Semidefinite variable of each semidefinite term.
   * @param barmidx Coefficient matrix of each semidefinite term.
   */
  protected ModelConstraint(Model m, String name, Set shape, int [] nativeindexes,
                            long [] ptrb, int [] subj, double [] cof, double [] bfix,
                            int [] barsubi, int [] barsubj, int [] barmidx)
  {
    super(m,shape);
    this.name          = name;
    this.nativeindexes = nativeindexes;
    this.cache         = new RowCache(ptrb,subj,cof,barsubi,barsubj,barmidx);
    // Zeros when no constants are given, because add_l accumulates into this array with +=.
    this.cache_bfix    = bfix != null ? bfix : new double[nativeindexes.length];
    this.names_flushed = false;
  }

  /** Creates a copy of this constraint that belongs to the model m. */
  protected abstract ModelConstraint clone(Model m);

  /** Appends the domain of element idx to out. */
  protected abstract void domainToString(long idx, StringBuffer out);

  /**
   * Sets the bounds of the rows of elements indexes[b..b+num) - base from their domain and the
   * constants values[element].
   */
  protected abstract void add_fx(long [] indexes, double [] values, long base, int b, int num);

  /** Names the rows name[element] in the task, once. */
  protected void flushNames()
  {
    // An empty name writes no names and leaves the flag false.
    if (!names_flushed && name.length() > 0)
    {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < nativeindexes.length; ++i)
        model.task_con_name(nativeindexes[i],buf.clear().a(name).a("[").a(shape_p.getname(i)).a("]").toString());
      names_flushed = true;
    }
  }

  /**
   * Writes "name[key] : terms + constant domain" for each element indexes[i] to lines[offset+i].
   */
  protected void toStringArray(long [] indexes, long offset, String [] lines)
  {
    // Sorts the semidefinite entries so that each element's entries are contiguous and grouped by
    // variable; first_of and the grouping loop below rely on this. The cache keeps this new order
    // afterwards.
    long barnz = cache.order_barentries();
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < indexes.length; ++i)
    {
      // Throws IndexError for an element outside 0..size-1.
      long e = check_index(indexes[i]);
      buf.clear().a(name.length() == 0 ? "_" : name).a("[").a(shape_p.indexToString(e)).a("] :");

      // Binary search works because subi is always ascending: the RowCache constructor emits
      // entries element by element, and add_linear re-sorts on every merge.
      for (int p = RowCache.first_of(cache.subi,cache.subi.length,e); p < cache.subi.length && cache.subi[p] == e; ++p)
      {
        double c = cache.cof[p];
        // A negative coefficient prints as " - |c|" rather than " + -c".
        if (c < 0.0) buf.a(" - ").a(-c).a(" ");
        else         buf.a(" + ").a(c).a(" ");
        model.nativeVarToStr(cache.subj[p],buf);
      }

      // Several matrices on the same semidefinite variable form one inner product with their sum.
      int q = RowCache.first_of(cache.barsubi,(int)barnz,e);
      while (q < barnz && cache.barsubi[q] == e)
      {
        int barj = cache.barsubj[q];
        buf.a(" + < M").a(cache.barmatidx[q]);
        // Consumes the run of matrices on barj; the outer loop then starts the next variable of
        // the same element.
        for (++q; q < barnz && cache.barsubi[q] == e && cache.barsubj[q] == barj; ++q)
          buf.a(" + M").a(cache.barmatidx[q]);
        buf.a(" ; ").a(barvar_name(barj)).a(" >");
      }

      // A zero constant is not printed.
      if (cache_bfix[(int)e] > 0.0)      buf.a(" + ").a(cache_bfix[(int)e]);
      else if (cache_bfix[(int)e] < 0.0) buf.a(" - ").a(-cache_bfix[(int)e]);
      buf.a(" ");
      domainToString(e,buf);
      lines[(int)(offset+i)] = buf.toString();
    }
  }

  /** Name of the model variable owning semidefinite variable barj, or "_". */
  private String barvar_name(int barj)
  {
    // Indices at or past natbarvarmap_num, and variables that are null or unnamed, all print as
    // "_".
    if (barj < model.natbarvarmap_num)
    {
      ModelVariable v = model.vars[model.natbarvarmap_Var[barj]];
      if (v != null && v.name.length() > 0) return v.name;
    }
    return "_";
  }

  private long check_index(long e)
  {
    if (e < 0 || e >= nativeindexes.length)
      throw new IndexError("Constraint index out of bounds");
    return e;
  }

  /**
   * Adds terms and constants to elements. Element i, for i in 0..ib-1, is ic[ptril+i]-ptri; its
   * terms are the entries ptrb[ptril+i]..ptrb[ptril+i+1] of subi, subj, subk and cof, with subi
   * the task column, or -(j+1) for semidefinite variable j at matrix position (subj,subk); its
   * constant is b[ptril+i] (b may be null).
   */
  protected void add_l(long [] ic, long [] ptrb, int [] subi, int [] subj, int [] subk,
                       double [] cof, double [] b, long ptri, int ptril, int ib)
  {
    // This first pass counts the terms and checks every element index before anything changes, so
    // a bad index throws with the cache and the task untouched.
    int nlin = 0, nbar = 0;
    for (int i = 0; i < ib; ++i)
    {
      check_index(ic[ptril+i]-ptri);
      for (long p = ptrb[ptril+i]; p < ptrb[ptril+i+1]; ++p)
        if (subi[(int)p] >= 0) ++nlin; else ++nbar;
    }

    // Collect the new terms as (element, column or semidefinite variable, ...) lists.
    int [] lrow = new int[nlin], lcol = new int[nlin];
    double [] lval = new double[nlin];
    int [] brow = new int[nbar], bvar = new int[nbar], bi = new int[nbar], bj = new int[nbar];
    double [] bval = new double[nbar];
    for (int i = 0, l = 0, k = 0; i < ib; ++i)
    {
      int e = (int)(ic[ptril+i]-ptri);
      for (int p = (int)ptrb[ptril+i]; p < ptrb[ptril+i+1]; ++p)
        if (subi[p] >= 0)
        {
          lrow[l] = e; lcol[l] = subi[p]; lval[l] = cof[p]; ++l;
        }
        else
        {
          // Lower triangle only; an off-diagonal entry is halved since the symmetric matrix holds it twice.
          brow[k] = e; bvar[k] = -(subi[p]+1);
          // Orders the pair into the lower triangle, so (1,3) and (3,1) both become (3,1); a
          // coefficient of 4 at (0,2) is stored as 2 at (2,0).
          bi[k] = Math.max(subj[p],subk[p]); bj[k] = Math.min(subj[p],subk[p]);
          bval[k] = subj[p] == subk[p] ? cof[p] : 0.5*cof[p];
          ++k;
        }
    }

    if (nlin > 0) add_linear(lrow,lcol,lval);
    if (nbar > 0) add_bar(brow,bvar,bi,bj,bval);

    // add_fx receives the running totals in cache_bfix, indexed by element, not just the
    // increments in b.
    if (b != null)
    {
      for (int i = 0; i < ib; ++i)
        cache_bfix[(int)(ic[ptril+i]-ptri)] += b[ptril+i];
      add_fx(ic,cache_bfix,ptri,ptril,ib);
    }
  }

  /**
   * Merges linear terms into the cache, summing entries on the same element and column, and puts
   * the new totals of the entries touched into the task.
   */
  private void add_linear(int [] row, int [] col, double [] val)
  {
    int n0 = cache.subi.length, n = n0 + row.length;
    int [] ri = new int[n], cj = new int[n];
    double [] v = new double[n];
    System.arraycopy(cache.subi,0,ri,0,n0); System.arraycopy(row,0,ri,n0,row.length);
    System.arraycopy(cache.subj,0,cj,0,n0); System.arraycopy(col,0,cj,n0,col.length);
    System.arraycopy(cache.cof, 0,v, 0,n0); System.arraycopy(val,0,v, n0,val.length);

    // Sorting by (element, column) keeps subi ascending and makes equal pairs adjacent, so they
    // can be summed.
    long [] perm = Tools.range((long)n);
    Tools.argsort(perm,ri,cj,0L,n);

    int [] mi = new int[n], mj = new int[n];
    double [] mv = new double[n];
    int [] ti = new int[n], tj = new int[n];
    double [] tv = new double[n];
    int m = 0, t = 0;
    for (int p = 0; p < n; )
    {
      int q = p;
      boolean touched = false;
      double sum = 0.0;
      for (; q < n && ri[(int)perm[q]] == ri[(int)perm[p]] && cj[(int)perm[q]] == cj[(int)perm[p]]; ++q)
      {
        sum += v[(int)perm[q]];
        // Positions n0 and above are the new entries; only pairs that got one are sent to the
        // task.
        touched |= perm[q] >= n0;
      }
      mi[m] = ri[(int)perm[p]]; mj[m] = cj[(int)perm[p]]; mv[m] = sum; ++m;
      if (touched)
      {
        // The task receives the total, not the increment. For example, a cached 2 at (e,j) plus
        // new terms 3 and 1 gives 6 in both the cache and the task.
        ti[t] = nativeindexes[mi[m-1]]; tj[t] = mj[m-1]; tv[t] = sum; ++t;
      }
      p = q;
    }
    // Pairs whose sum is zero stay in the cache.
    cache.subi = java.util.Arrays.copyOf(mi,m);
    cache.subj = java.util.Arrays.copyOf(mj,m);
    cache.cof  = java.util.Arrays.copyOf(mv,m);
    model.task_putaijlist(ti,tj,tv,t);
  }

  /**
   * Turns the semidefinite terms of each (element, semidefinite variable) into one new coefficient
   * matrix, records it in the cache and puts the sum of all matrices of that pair into the row.
   */
  private void add_bar(int [] row, int [] var, int [] mi, int [] mj, double [] val)
  {
    int n = row.length;
    long [] perm = Tools.range((long)n);
    Tools.argsort(perm,row,var,0L,n);
    for (int p = 0; p < n; )
    {
      int q = p;
      while (q < n && row[(int)perm[q]] == row[(int)perm[p]] && var[(int)perm[q]] == var[(int)perm[p]]) ++q;
      // Within one (element, variable) group, sorts by matrix position so that duplicate positions
      // are adjacent and get summed.
      Tools.argsort(perm,mi,mj,p,q);

      int [] ai = new int[q-p], aj = new int[q-p];
      double [] av = new double[q-p];
      // Index of the last distinct position written, -1 before the first.
      int k = -1;
      for (int r = p; r < q; ++r)
      {
        int e = (int)perm[r];
        if (k >= 0 && ai[k] == mi[e] && aj[k] == mj[e])
          av[k] += val[e];
        else
        {
          ++k; ai[k] = mi[e]; aj[k] = mj[e]; av[k] = val[e];
        }
      }
      int e = row[(int)perm[p]], barj = var[(int)perm[p]];
      // Every call appends a new matrix and keeps the earlier ones, so the row term becomes the
      // sum of all matrices of the pair.
      int midx = model.task_append_barmatrix(model.task_barvardim(barj),
                                             java.util.Arrays.copyOf(ai,k+1),
                                             java.util.Arrays.copyOf(aj,k+1),
                                             java.util.Arrays.copyOf(av,k+1));
      // Must come before matrices(), so that the list includes midx.
      cache.add_bar(e,barj,midx);
      put_bar_term(nativeindexes[e],barj,cache.matrices(e,barj));
      p = q;
    }
  }

  /**
   * Sets the term of semidefinite variable barj in task row i to the sum of the matrices midx.
   * BaseModel's task_putbaraij takes one matrix only, so the list goes to the task directly.
   */
  private void put_bar_term(int i, int barj, long [] midx)
  {
    if (midx.length == 1)
      model.task_putbaraij(i,barj,(int)midx[0]);
    else
    {
      double [] w = new double[midx.length];
      // Unit weights make the term the plain sum of the matrices.
      java.util.Arrays.fill(w,1.0);
      // Cleared because the task is changed without going through the model's task_ methods.
      model.synched = false;
      model.task_get().putbaraij(i,barj,midx,w);
    }
  }

  /** Copies the entries of a row solution vector for the given elements to dst from offset on. */
  protected void fill(double [] sol, long [] indexes, int offset, double [] dst)
  {
    // sol is indexed by task row, not by element.
    for (int i = 0; i < indexes.length; ++i) dst[offset+i] = sol[nativeindexes[(int)indexes[i]]];
  }

  /** Strided form, read through the element list form. */
  protected void level_values(long ptr, int [] dims, long [] strides, int offset, double [] dst) throws SolutionError
  {
    level_values(flat_indexes(ptr,dims,strides),offset,dst);
  }

  /** Strided form, read through the element list form. */
  protected void dual_values(long ptr, int [] dims, long [] strides, int offset, double [] dst) throws SolutionError
  {
    dual_values(flat_indexes(ptr,dims,strides),offset,dst);
  }

  public Constraint slice(int [] first, int [] last) { return SliceConstraint.make(this,first,last); }

  public Constraint slice(int first, int last) { return SliceConstraint.make(this,first,last); }

  /**
   * Element indexes visited by walking dims from ptr with the given strides, last dimension
   * fastest; e.g. ptr 1, dims {2,2}, strides {3,1} gives 1,2,4,5.
   */
  static long [] flat_indexes(long ptr, int [] dims, long [] strides)
  {
    // A zero dimension gives an empty result; a negative product is clamped to zero.
    long num = 1;
    for (int i = 0; i < dims.length; ++i) num *= dims[i];
    long [] r = new long[(int)(num > 0 ? num : 0)];
    IndexCounter ic = new IndexCounter(ptr,dims,strides);
    for (int i = 0; i < r.length; ++i) r[i] = ic.next();
    return r;
  }

  /**
   * Terms of the rows of a constraint by element: linear entries (subi element, subj task column,
   * cof) sorted by element, and semidefinite entries (barsubi element, barsubj semidefinite
   * variable, barmatidx coefficient matrix).
   */
  protected static final class RowCache
  {
    int    [] subi;
    int    [] subj;
    double [] cof;
    int    [] barsubi;
    int    [] barsubj;
    int    [] barmatidx;

    RowCache(long [] ptrb, int [] asubj, double [] acof, int [] abarsubi, int [] abarsubj, int [] abarmidx)
    {
      // A null ptrb gives no linear entries.
      int num = ptrb == null ? 0 : ptrb.length-1;
      int nnz = 0;
      for (int i = 0; i < num; ++i) nnz += (int)(ptrb[i+1]-ptrb[i]);
      subi = new int[nnz];
      subj = new int[nnz];
      cof  = new double[nnz];
      for (int i = 0, k = 0; i < num; ++i)
        for (long p = ptrb[i]; p < ptrb[i+1]; ++p, ++k)
        {
          subi[k] = i;
          subj[k] = asubj[(int)p];
          cof[k]  = acof[(int)p];
        }
      // The arrays are copied, so the caller's arrays are never aliased by the cache.
      barsubi   = abarsubi == null ? new int[0] : abarsubi.clone();
      barsubj   = abarsubj == null ? new int[0] : abarsubj.clone();
      barmatidx = abarmidx == null ? new int[0] : abarmidx.clone();
    }

    RowCache(RowCache c)
    {
      subi = c.subi.clone(); subj = c.subj.clone(); cof = c.cof.clone();
      barsubi = c.barsubi.clone(); barsubj = c.barsubj.clone(); barmatidx = c.barmatidx.clone();
    }

    /**
     * Sorts the semidefinite entries by element, then semidefinite variable, keeping the order of
     * the matrices otherwise.
     * @return The number of semidefinite entries.
     */
    long order_barentries()
    {
      int n = barsubi.length;
      long [] perm = Tools.range((long)n);
      Tools.argsort(perm,barsubi,barsubj,0L,n);
      int [] si = new int[n], sj = new int[n], sm = new int[n];
      for (int i = 0; i < n; ++i)
      {
        si[i] = barsubi[(int)perm[i]];
        sj[i] = barsubj[(int)perm[i]];
        sm[i] = barmatidx[(int)perm[i]];
      }
      barsubi = si; barsubj = sj; barmatidx = sm;
      return n;
    }

    void add_bar(int e, int barj, int midx)
    {
      int n = barsubi.length;
      // Each call grows the arrays by one, and the appended entries stay unsorted until
      // order_barentries runs.
      barsubi   = java.util.Arrays.copyOf(barsubi,n+1);   barsubi[n]   = e;
      barsubj   = java.util.Arrays.copyOf(barsubj,n+1);   barsubj[n]   = barj;
      barmatidx = java.util.Arrays.copyOf(barmatidx,n+1); barmatidx[n] = midx;
    }

    /** Matrices of the term of semidefinite variable barj in element e. */
    long [] matrices(int e, int barj)
    {
      // A full scan, because add_bar may have appended entries after the last sort.
      int n = 0;
      for (int i = 0; i < barsubi.length; ++i) if (barsubi[i] == e && barsubj[i] == barj) ++n;
      long [] r = new long[n];
      for (int i = 0, k = 0; i < barsubi.length; ++i)
        if (barsubi[i] == e && barsubj[i] == barj) r[k++] = barmatidx[i];
      return r;
    }

    /** First position p < n with a[p] >= e, for a sorted ascending in 0..n-1; n if none. */
    static int first_of(int [] a, int n, long e)
    {
      // n may be smaller than a.length, as with barnz.
      int lo = 0, hi = n;
      while (lo < hi)
      {
        // The unsigned shift avoids overflow in lo+hi.
        int mid = (lo+hi) >>> 1;
        if (a[mid] < e) lo = mid+1; else hi = mid;
      }
      return lo;
    }
  }

  /**
   * View on a box of another constraint: element e of the view, with key (k0,k1,...) in dims, is
   * element first + k0*strides[0] + k1*strides[1] + ... of origin. Levels, duals, add and printing
   * go to origin.
   */
  static final class SliceConstraint extends Constraint
  {
    private final Constraint origin;
    private final long       first;
    private final int []     dims;
    private final long []    strides;

    private SliceConstraint(Constraint origin, int [] dims, long first, long [] strides)
    {
      super(origin.get_model(),dims.length == 1 ? Set.make(dims[0]) : Set.make(dims));
      this.origin  = origin;
      this.first   = first;
      this.dims    = dims;
      this.strides = strides;
    }

    /** Box first..last (last exclusive) of c. */
    static Constraint make(Constraint c, int [] first, int [] last)
    {
      Set s = c.shape();
      if (first.length != s.nd || last.length != s.nd)
        throw new SliceError("Invalid slice specification");
      int [] dims = new int[s.nd];
      long [] strides = new long[s.nd];
      long ofs = 0;
      for (int d = 0; d < s.nd; ++d)
      {
        // first equal to last is allowed and gives an empty dimension.
        if (first[d] < 0 || first[d] > last[d] || last[d] > s.dim(d))
          throw new SliceError("Slice index out of bound");
        dims[d]    = last[d]-first[d];
        strides[d] = s.stride(d);
        // Offset of the box corner in origin; for example, first {1,2} with strides {4,1} gives
        // element 6.
        ofs       += first[d]*strides[d];
      }
      return new SliceConstraint(c,dims,ofs,strides);
    }

    /** Elements first..last-1 (in linear order) of c. */
    static Constraint make(Constraint c, int first, int last)
    {
      if (first < 0 || first > last || last > c.size())
        throw new SliceError("Slice index out of bound");
      // A linear slice is one dimension with stride 1 starting at element first.
      return new SliceConstraint(c,new int[] {last-first},first,new long[] {1});
    }

    private long [] origin_indexes(long [] idxs)
    {
      long [] r = new long[idxs.length];
      for (int i = 0; i < idxs.length; ++i)
      {
        long e = idxs[i];
        // Checked against the view's size, not origin's.
        if (e < 0 || e >= shape_p.size) throw new IndexError("Constraint index out of bounds");
        long k = first;
        // Splits e into its key, last dimension fastest. For example, dims {2,3}, strides {4,1},
        // first 6 and e=4 give key (1,1), so element 6+4+1=11.
        for (int d = dims.length-1; d >= 0; --d)
        {
          k += (e % dims[d]) * strides[d];
          e /= dims[d];
        }
        r[i] = k;
      }
      return r;
    }

    protected void toStringArray(long [] indexes, long offset, String [] lines)
    {
      origin.toStringArray(origin_indexes(indexes),offset,lines);
    }

    protected void add_l(long [] ic, long [] ptrb, int [] subi, int [] subj, int [] subk,
                         double [] cof, double [] b, long ptri, int ptril, int ib)
    {
      // Mapped indexes go at positions ptril.. so that origin reads keys[ptril+i] with base 0; the
      // entries before ptril are never read.
      long [] keys = new long[ptril+ib];
      long [] mine = new long[ib];
      for (int i = 0; i < ib; ++i) mine[i] = ic[ptril+i]-ptri;
      System.arraycopy(origin_indexes(mine),0,keys,ptril,ib);
      origin.add_l(keys,ptrb,subi,subj,subk,cof,b,0L,ptril,ib);
    }

    protected void dual_values(long ptr, int [] d, long [] s, int offset, double [] dst) throws SolutionError
    { origin.dual_values(origin_indexes(flat_indexes(ptr,d,s)),offset,dst); }

    protected void dual_values(long [] index, int offset, double [] dst) throws SolutionError
    { origin.dual_values(origin_indexes(index),offset,dst); }

    protected void level_values(long ptr, int [] d, long [] s, int offset, double [] dst) throws SolutionError
    { origin.level_values(origin_indexes(flat_indexes(ptr,d,s)),offset,dst); }

    protected void level_values(long [] index, int offset, double [] dst) throws SolutionError
    { origin.level_values(origin_indexes(index),offset,dst); }

    public Constraint slice(int [] first, int [] last) { return make(this,first,last); }

    public Constraint slice(int first, int last) { return make(this,first,last); }
  }
}
