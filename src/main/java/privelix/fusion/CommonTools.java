package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class CommonTools 
{
  /**
   * Advances the multi-index sub in row-major order, carrying into the next dimension when one
   * reaches idxend. The first dimension is never reset, so after the final position sub[0] ends up
   * equal to idxend[0].
   */
  public static 
  void ndIncr(int[] sub, int[] idxbegin, int[] idxend) {
    int d = sub.length-1; 
    sub[d]++;
    // Overflow
    while (d > 0 && sub[d] >= idxend[d]) {
      sub[d] = idxbegin[d];
      sub[d-1]++;
      d--;
    }
  }  

  /** 
   * Transposes triplets by <i>copying</i> data. Assumes that triplets have no duplicates.
   * 
   * @param ii Input row subscripts. 
   * @param jj Input col subscripts. 
   * @param vals Input values.
   * @param outputii Receives the output rows.
   * @param outputjj Receives the output cols.
   */
  public static void transposeTriplets(
      int[]  ii,       // Row idx input
      int[]  jj,       // Col idx input
      double[] vals,
      long[][] outputii, // Output rows.
      long[][] outputjj, // Output cols.
      double[][] outputv, // Output values.
      long nnz,        
      int nrow, 
      int ncol)
  {
    // The count arrays have two extra slots. Counts go in at offset +2, and the prefix sum runs
    // from index 1, so afterwards rowptr[i+1] is the start of row i. The scatter loop then uses
    // colptr[j+1] as a moving insertion cursor for column j.
    long[] rowptr = new long[nrow+2];
    long[] colptr = new long[ncol+2];
    long[] outi = new long[(int)nnz];
    long[] outj = new long[(int)nnz];
    double[] outv = new double[(int)nnz];
    
    for (long k = 0; k < nnz; ++k) { colptr[jj[(int)k]+2] += 1; rowptr[ii[(int)k]+2] += 1; }
    for (int  i = 1; i <= nrow; ++i) rowptr[i+1]+=rowptr[i];
    for (int  j = 1; j < ncol; ++j) colptr[j+1]+=colptr[j];
    
    for (int i = 0; i < nrow; ++i) {
      // Input entries are read from position rowptr[i+1] onward for row i. This requires the
      // triplets to already be grouped by row in ascending order.
      for (long k = rowptr[i+1]; k < rowptr[i+2]; ++k) {
        int j = jj[(int)k];
        long pos = colptr[j+1];
        outi[(int)pos] = i;
        outj[(int)pos] = j;
        outv[(int)pos] = vals[(int)k];
        colptr[j+1]++;
      }
    }
    
    // Output rows and columns are swapped when returned. Because entries were laid out column by
    // column, the transposed result is ordered by its new row.
    outputii[0] = outj;
    outputjj[0] = outi;
    outputv[0] = outv;
  }


  /** 
   * Transposes triplets by <i>copying</i> data. Assumes that triplets have no duplicates.
   * 
   * @param ii Input row subscripts. 
   * @param jj Input col subscripts. 
   * @param vals Input values.
   * @param outputii Receives the output rows.
   * @param outputjj Receives the output cols.
   */
  public static void transposeTriplets(
                                             int[]  ii,       // Row idx input
                                             int[]  jj,       // Col idx input
                                             double[] vals,
                                             int[][] outputii, // Output rows.
                                             int[][] outputjj, // Output cols.
                                             double[][] outputv, // Output values.
                                             long nnz,        
                                             int nrow, 
                                             int ncol)
  {
    // Same two-pass counting layout as the long overload, but this one produces int subscripts.
    long[] rowptr = new long[nrow+2];
    long[] colptr = new long[ncol+2];
    int[] outi = new int[(int)nnz];
    int[] outj = new int[(int)nnz];
    double[] outv = new double[(int)nnz];
    
    for (long k = 0; k < nnz; ++k) { colptr[jj[(int)k]+2] += 1; rowptr[ii[(int)k]+2] += 1; }
    for (int  i = 1; i <= nrow; ++i) rowptr[i+1]+=rowptr[i];
    for (int  j = 1; j < ncol; ++j) colptr[j+1]+=colptr[j];
    
    for (int i = 0; i < nrow; ++i) {
      for (long k = rowptr[i+1]; k < rowptr[i+2]; ++k) {
        int j = jj[(int)k];
        long pos = colptr[j+1];
        outi[(int)pos] = i;
        outj[(int)pos] = j;
        outv[(int)pos] = vals[(int)k];
        colptr[j+1]++;
      }
    }
    
    outputii[0] = outj;
    outputjj[0] = outi;
    outputv[0] = outv;
  }

  /** 
   * Sorts a sparse matrix in triplet format, summing duplicate entries.
   * 
   * @param inputi         Input row subscripts.
   * @param inputj         Input col subscripts. 
   * @param inputv         Input data. 
   *
   * @param outputi        Output row subscripts.
   * @param outputj        Output col subscripts.
   * @param outputv        Output entries.
   * 
   * @param nnz            Number of non-zeros.
   * @param nrow           Number of rows.
   * @param ncol           Number of cols
   */
  public static void tripletSort(int[] inputi,
                                       int[] inputj,
                                       double[] inputv,
                                       int [][] outputi,
                                       int [][] outputj,
                                       double[][] outputv,
                                       long nnz,
                                       int nrow,
                                       int ncol)
  {
    int [] order = new int[(int)nnz];
    // Counting sort by column, with counts stored at j+2 and a prefix sum. Before the scatter,
    // nzi[j+1] is the start of column j; after it, nzi[j] is that start and nzi[j+1] is its end.
    int[] nzi = new int[ncol+2];
    {
      for (long k = 0, _sz = nnz; k < _sz; ++k)
        ++nzi[inputj[(int)k]+2];
      for (int i = 1; i < ncol; ++i)
        nzi[i+1] += nzi[i];
      for (int k = 0, _sz = (int)nnz; k < _sz; ++k) {
        int j = inputj[k];
        order[nzi[j+1]] = k;
        nzi[j+1]++;
      }
    }
    // sort according to i        
    {
      // A second stable counting sort, this time by row, walks the column-sorted order. The result
      // is sorted by row and then by column.
      int[] rowptr = new int[nrow+2];
      int[] tmpsortorder = new int[(int)nnz]; 
      for (int k = 0, _sz = (int)nnz; k < _sz; ++k)
        ++rowptr[inputi[k]+2];
      for (int i = 1; i<nrow; ++i) rowptr[i+1] += rowptr[i];
      for (int j = 0; j<ncol; ++j) {
        for (long k = nzi[j]; k < nzi[j+1]; ++k) {
          int i = inputi[order[(int)k]];
          tmpsortorder[rowptr[i+1]] =  order[(int)k];
          ++rowptr[i+1];
        }
      }
      order = tmpsortorder;
    }    
    {
      // Duplicates are now adjacent, so counting changes of (i,j) gives the number of distinct
      // entries. For example, the pairs (0,1),(0,1),(2,0) give 2.
      int unqsz = 1;
      int prev_i = inputi[order[0]], prev_j = inputj[order[0]];
      
      for (int k = 1, sz = (int)nnz; k < sz; ++k) {
        int idx = order[k]; 
        if (prev_i != inputi[idx] || prev_j != inputj[idx]) {
          prev_i =inputi[idx];
          prev_j =inputj[idx];
          ++unqsz;
        }
      }
      
      {
        int[] outi = new int[unqsz];
        int[] outj = new int[unqsz];
        double[] outv = new double[unqsz];

        outi[0] = inputi[order[0]];
        outj[0] = inputj[order[0]];
        outv[0] = inputv[order[0]];
        
        int numnz = 1;
        for (long k = 1, sz = nnz; k < sz; ++k) {
          int idx = order[(int)k]; 
          // Repeated (i,j) pairs are summed into a single output entry.
          if (outi[numnz-1] == inputi[idx] && outj[numnz-1] == inputj[idx]) {
            outv[numnz-1] += inputv[idx];
          }
          else {
            outi[numnz] = inputi[idx];
            outj[numnz] = inputj[idx];
            outv[numnz] = inputv[idx];
            ++numnz;
          }
        }
        outputi[0] = outi; 
        outputj[0] = outj; 
        outputv[0] = outv;
      }
    }
  }

  /**
   * Bottom-up merge sort of the index array <tt>idxs</tt>, ordered by <tt>key</tt>.
   */
  public static void argMSort(int[] idxs,int[] key) {
    int[] aux = new int[idxs.length];
    boolean inaux = false;
    for (int k = 1; k < idxs.length; k *= 2) {
      inaux = !inaux;
      for (int i=0; i<idxs.length; i+=(2*k))
        if (inaux) mergeInto(idxs,aux,key,i,i+k,i+2*k);
        else       mergeInto(aux,idxs,key,i,i+k,i+2*k);
    }
    if (inaux) Tools.arraycopy(aux,0,idxs,0,idxs.length);
  }

  /**
   * Merges the sorted ranges <tt>src[start:m]</tt> and <tt>src[m:end]</tt>, ordered by <tt>key</tt>,
   * into <tt>dst[start:end]</tt>.
   *
   * @param src   Input. 
   * @param dst   Output. 
   * @param key   Sorting key.
   * @param start Where to start.
   * @param m     Split point
   * @param end   Where to end.
   */
  private static void mergeInto(int[] src,  int[] dst, int[] key, int start, int m, int end) {
    // Clamps the range for the final partial run. When there is no second half, the first half is
    // copied unchanged.
    if (end > src.length) end = src.length;
    if (m > end) m = end;
    if (m == end) {
      Tools.arraycopy(src,start,dst,start,m-start);
    }
    else {
      int i=start, j=m, o=start;
      for (; o < end && i < m && j < end; ++o) {
        // A strict less-than takes ties from the right-hand run, so equal keys do not keep their
        // input order.
        if (key[src[i]] < key[src[j]]) {
          dst[o] = src[i]; ++i;
        }
        else {
          dst[o] = src[j]; ++j;
        }
      }
      for (; i < m; ++i, ++o) dst[o] = src[i];
      for (; j < end; ++j, ++o) dst[o] = src[j];
    }
  }


  /** 
   * Sorts <tt>perm[start:end]</tt> by <tt>key1</tt>. If <tt>key2</tt> is given it is used as a secondary sorting key.
   *
   * @param perm  perm[start:end] contains the indices to be sorted.
   * @param key1  Primary sorting key. 
   * @param key2  Secondary sorting key. 
   * @param start 
   * @param end
   */
  public static void argQsort(long[] perm,long[] key1,long[] key2,long start,long end) {
    // Without a secondary key, the single-key argsort is used.
    if (key2 == null) Tools.argsort(perm,key1,start,end);
    else              Tools.argsort(perm,key1,key2,start,end);
  }
  
  public static void argQsort(long[] perm,int[] key1,int[] key2,long start,long end) {
    if (key2 == null) Tools.argsort(perm,key1,start,end);
    else              Tools.argsort(perm,key1,key2,start,end);
  }

}
