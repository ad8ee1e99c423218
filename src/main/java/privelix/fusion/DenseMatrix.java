package privelix.fusion;

/**
 * A matrix storing all entries in row-major order: entry (i,j) is data[i*dimj+j].
 */
public class DenseMatrix extends Matrix
{
  /** The entries, row-major, dimi*dimj of them. */
  protected final double[] data;

  /**
   * A dimi by dimj matrix from row-major data of length dimi*dimj; the data is copied.
   */
  public DenseMatrix(int dimi_, int dimj_, double[] data_)
  {
    super(dimi_, dimj_);
    // The product is taken in long, so a dimi*dimj that would wrap in int cannot slip past this
    // check.
    if (data_.length != (long)dimi_*dimj_)
      throw new LengthError("Data length does not match the matrix dimensions");
    data = java.util.Arrays.copyOf(data_, data_.length);
  }

  /**
   * A matrix from an array of rows, which must all have the same length; the data is copied.
   */
  public DenseMatrix(double[][] rows)
  {
    // flatten runs before the delegated constructor and rejects ragged rows. An empty array gives
    // a 0 by 0 matrix.
    this(rows.length, rows.length == 0 ? 0 : rows[0].length, flatten(rows));
  }

  private static double[] flatten(double[][] rows)
  {
    int n = rows.length == 0 ? 0 : rows[0].length;
    double[] d = new double[rows.length*n];
    for (int i = 0; i < rows.length; ++i)
    {
      if (rows[i].length != n)
        throw new LengthError("Rows of the matrix have different lengths");
      System.arraycopy(rows[i], 0, d, i*n, n);
    }
    return d;
  }

  public boolean isSparse() { return false; }

  /**
   * Every stored entry counts, zeros included.
   */
  public long numNonzeros() { return data.length; }

  public double[] getDataAsArray()
  {
    return java.util.Arrays.copyOf(data, data.length);
  }

  /**
   * Writes every entry, zeros included, in row-major order.
   */
  public void getDataAsTriplets(int[] subi, int[] subj, double[] val)
  {
    checkTripletArrays(subi, subj, val);
    for (int i = 0, k = 0; i < dimi; ++i)
      for (int j = 0; j < dimj; ++j, ++k)
      {
        subi[k] = i;
        subj[k] = j;
        val[k]  = data[k];
      }
  }
}
