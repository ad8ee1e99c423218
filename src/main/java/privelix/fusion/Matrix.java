package privelix.fusion;

/**
 * A numeric matrix of dimi rows and dimj columns, dense or sparse. Data comes out in row-major
 * order: getDataAsArray gives entry (i,j) at i*dimj+j, and getDataAsTriplets gives the stored
 * entries sorted by row, then by column, each position at most once.
 */
public abstract class Matrix
{
  /** Number of rows. */
  public final int dimi;
  /** Number of columns. */
  public final int dimj;

  /**
   * Both dimensions may be zero, which gives an empty matrix; only a negative dimension is
   * rejected.
   */
  protected Matrix(int dimi_, int dimj_)
  {
    if (dimi_ < 0 || dimj_ < 0)
      throw new DimensionError("Negative matrix dimension");
    dimi = dimi_;
    dimj = dimj_;
  }

  public int numRows() { return dimi; }

  public int numColumns() { return dimj; }

  /** True if only the nonzero entries are stored. */
  public abstract boolean isSparse();

  /** Number of stored entries: dimi*dimj for a dense matrix. */
  public abstract long numNonzeros();

  /** A new array of all dimi*dimj entries in row-major order. */
  public abstract double[] getDataAsArray();

  /**
   * Writes the numNonzeros() stored entries into subi (rows), subj (columns) and val, sorted by
   * row, then by column.
   */
  public abstract void getDataAsTriplets(int[] subi, int[] subj, double[] val);

  /**
   * Checks that the triplet arrays can take all stored entries.
   */
  protected void checkTripletArrays(int[] subi, int[] subj, double[] val)
  {
    // numNonzeros is a long, so each comparison with an int array length is done in long
    // arithmetic and cannot wrap for very large matrices.
    long nnz = numNonzeros();
    if (subi.length < nnz || subj.length < nnz || val.length < nnz)
      throw new LengthError("Triplet arrays are too short for the matrix entries");
  }

  /**
   * A dense matrix from rows of equal length; the data is copied.
   */
  public static Matrix dense(double[][] data)
  {
    return new DenseMatrix(data);
  }

  /**
   * A sparse dimi by dimj matrix with entries val[k] at (subi[k],subj[k]); entries given more
   * than once at the same position are added.
   */
  public static Matrix sparse(int dimi, int dimj, int[] subi, int[] subj, double[] val)
  {
    // The triplet arrays are read in parallel, so entry k is subi[k], subj[k] and val[k].
    return new SparseMatrix(dimi, dimj, subi, subj, val);
  }
}
