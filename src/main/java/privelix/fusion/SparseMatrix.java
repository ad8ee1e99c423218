package privelix.fusion;

/**
 * A matrix storing only given entries as triplets (subi[k],subj[k],val[k]), k below nnz, kept
 * sorted by row, then by column, with each position once.
 */
public class SparseMatrix extends Matrix
{
  /** Row of each stored entry. */
  protected final int[]    subi;
  /** Column of each stored entry. */
  protected final int[]    subj;
  /** Value of each stored entry. */
  protected final double[] val;
  /** Number of stored entries. */
  protected final long     nnz;

  /**
   * A dimi by dimj matrix with entries val[k] at (subi[k],subj[k]). The arrays must have equal
   * lengths (else SparseFormatError) and the positions must lie inside the matrix (else
   * IndexError); entries given more than once at the same position are added.
   */
  public SparseMatrix(int dimi_, int dimj_, int[] subi_, int[] subj_, double[] val_)
  {
    super(dimi_, dimj_);
    if (subi_.length != subj_.length || subi_.length != val_.length)
      throw new SparseFormatError("Mismatching lengths of row, column and value arrays");
    int n = subi_.length;
    for (int k = 0; k < n; ++k)
      if (subi_[k] < 0 || subi_[k] >= dimi_ || subj_[k] < 0 || subj_[k] >= dimj_)
        throw new IndexError("Sparse matrix entry out of bounds");

    // The indexes are boxed because a comparator sort needs objects. That sort is stable, so
    // repeated positions are summed in input order.
    Integer[] perm = new Integer[n];
    for (int k = 0; k < n; ++k) perm[k] = k;
    java.util.Arrays.sort(perm, (a, b) ->
      subi_[a] != subi_[b] ? Integer.compare(subi_[a], subi_[b]) : Integer.compare(subj_[a], subj_[b]));

    // Count distinct positions, then fill, adding the values of repeated positions.
    int m = 0;
    for (int k = 0; k < n; ++k)
      if (k == 0 || subi_[perm[k]] != subi_[perm[k-1]] || subj_[perm[k]] != subj_[perm[k-1]]) ++m;

    subi = new int[m];
    subj = new int[m];
    val  = new double[m];
    // p is the last filled slot, and is -1 before the first entry.
    int p = -1;
    for (int k = 0; k < n; ++k)
    {
      int q = perm[k];
      if (p < 0 || subi[p] != subi_[q] || subj[p] != subj_[q])
      {
        ++p;
        subi[p] = subi_[q];
        subj[p] = subj_[q];
      }
      // Slots start at 0.0, so the first value is stored as is. Entries (0,1,2.0) and (0,1,3.0)
      // become one entry 5.0.
      val[p] += val_[q];
    }
    // nnz is zero for empty arrays, which then store nothing.
    nnz = m;
  }

  public boolean isSparse() { return true; }

  public long numNonzeros() { return nnz; }

  /**
   * All dimi*dimj entries in row-major order, zero where nothing is stored.
   */
  public double[] getDataAsArray()
  {
    double[] r = new double[dimi*dimj];
    for (int k = 0; k < nnz; ++k)
      r[subi[k]*dimj + subj[k]] = val[k];
    return r;
  }

  public void getDataAsTriplets(int[] subi_, int[] subj_, double[] val_)
  {
    checkTripletArrays(subi_, subj_, val_);
    // Only the first nnz slots of the caller's arrays are written.
    System.arraycopy(subi, 0, subi_, 0, (int)nnz);
    System.arraycopy(subj, 0, subj_, 0, (int)nnz);
    System.arraycopy(val,  0, val_,  0, (int)nnz);
  }
}
