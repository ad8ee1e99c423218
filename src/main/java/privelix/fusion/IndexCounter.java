package privelix.fusion;

/**
 * Helper class to loop through indexes of 
 * a shape array for efficient data access.
 */
public class IndexCounter
{
    private long   start;
    private int[]  dims;
    private long[] strides;
    private long[] st;  
    private int[]  ii;
    private int n;
  
      /**
     * Creates an index counter based on a set shape.
     * Sets its index to the 0 vector.
     */ 
    public IndexCounter(Set set) 
    {
        n = set.nd;
        ii = new int[n];
        st = new long[n];
        start = 0;

        strides = new long[n];
        for (int i=0; i<n; ++i) strides[i] = set.stride(i);
  
        dims = new int[n];
        for (int i=0; i<n; ++i) dims[i] = set.dim(i);
    }
    
    /**
     * Creates an index counter with custom domain shape.
     */ 
    public IndexCounter(long start_,int[] dims_,Set set) 
    {
        n = dims_.length;
        ii = new int[n];
        st = new long[n];
        // Every partial offset starts at start_, so the first get() returns start_.
        for (int i=0; i<n; ++i) st[i] = start_;

        strides = new long[n];
        for (int i=0; i<n; ++i) strides[i] = set.stride(i);

        // dims_ is kept without a copy, so changes the caller makes to it alter iteration.
        dims = dims_;
        start = start_;
    }

    /**
     * Creates an index counter with custom domain shape and stride.
     */ 
    public IndexCounter(long start_,int[] dims_,long[] strides_) 
    {
        n = dims_.length;
        ii = new int[n];
        st = new long[n];
        for (int i=0; i<n; ++i) st[i] = start_;
    
        // strides_ and dims_ are kept without a copy. strides_ needs at least dims_.length
        // entries.
        strides = strides_;
        dims = dims_;
        start = start_;
    }
    
    /**
     * Checks if the index counter is completed
     */
    public boolean atEnd() { return ii[n-1] >= dims[0]; }
    /**
     * Returns an array with the current index
     */
    public int[] getIndex() { return ii; }
    /**
     * Returns the current index and then increments the counter
     */
    public long next() 
    {
        // The offset is read before incrementing, so the first call returns the start offset.
        long ret = get();  inc();
        return ret;
    }
    /**
     * Get array index corresponding to current vector index
     */
    public long get() { return st[0]; }

    /**
     * Increment vector index
     */
    public void inc() 
    { 
        // The fastest position always moves by the stride of the last dimension.
        ii[0]++; st[0] += strides[n-1];

        // carry positions that reached their dimension into the next position
        int i=0;
        // ii is kept in reverse order. ii[i] counts against dims[n-i-1] and steps by
        // strides[n-i-1], so ii[0] is the fastest-moving position, tied to the last dimension.
        while (i<n-1 && ii[i] == dims[n-i-1]) {
            ii[i] = 0;
            ii[i+1]++;
            st[i+1] += strides[n-i-2];
            i++;
        }
        // After a carry into position i, every faster position restarts from st[i], which is the
        // new base offset. For dims {2,3} and strides {3,1}: three increments take st[0] to 3,
        // ii[0] reaches 3, it resets to 0, ii[1] becomes 1, st[1] = 0 + 3, and st[0] is set to 3.
        for(int k = 0; k < i; ++k)
            st[k] = st[i];
    }
  
    /**
     * Reset vector index
     */
    public void reset()
    {
        // The counter returns to its constructed start offset, which is 0 for the Set constructor.
        ii = new int[n];
        st = new long[n];
        for (int i=0; i<n; ++i) st[i] = start;
    }
}
