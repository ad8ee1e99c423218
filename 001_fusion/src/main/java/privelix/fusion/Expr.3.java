package privelix.fusion;

import privelix.fusion.Utils.Tools;

public final class Expr implements Expression {
	private long inst[], ptrb[];
	private Variable x[];
	private long   subj[];
	private double bfix[];

	/** Sparse product of two row-wise stored matrices (ptr1,subj1,cof1) and (ptr2,subj2,cof2);
	 *  the result goes into subj3 and cof3. int2 is a work array of length mj.
	 */
	private static void sparseMatmul (final long ptr3[], final int subj3[], final double cof3[], 
			                          final long ptr1[], final int subj1[], final double cof1[],
			                          final long ptr2[], final int subj2[], final double cof2[], 
			                          final int mi, final int mj, int int2[])
    {
		// ptr3 is not written here; the row pointers and the needed sizes of subj3 and cof3 come
		// from computeNz.
		int nnz = 0,tmpw = 0;
		final double tmp[] = new double[mj];


		for (int j = 0; j < mj && j < mj; ++j) { int2[j] = -1; tmp[j] = 0.0; }

        for (int i = 0; i < mi && i < mi; ++i) {
        	final int beg   = nnz;

        	for (long aptr = ptr1[i]; aptr < ptr1[i+1] && aptr < ptr1[i+1]; ++aptr) {
        		final int  j  = subj1[(int)aptr];
        		final double v = cof1[(int)aptr];

        		for (long bptr = ptr2[j]; bptr < ptr2[j+1] && bptr < ptr2[j+1]; ++bptr) {
        			final int k = subj2[(int)bptr];

        			// int2[k] holds the position in subj3 where column k was first written. A
        			// value below beg comes from an earlier row or is the initial -1, so k is new
        			// in row i.
        			if ( int2[k] < beg ) {
        				int2[k] = nnz;
        				tmp[k] = v*cof2[(int)bptr];
        				subj3[nnz++] = k;
        			}
        			else {
        				tmp[k] += v*cof2[(int)bptr];
        			}
        		}
        	}
        	// Only the column indices are sorted; the values are read from tmp afterwards, so they
        	// stay matched.
        	Tools.sort(subj3, beg, nnz);
        	for (int i2 = beg; i2 < nnz && i2 < nnz; ++i2) {
        		cof3[i2] = tmp[subj3[i2]];
        		// Clearing tmp here leaves it all zero when the next row starts, so no separate
        		// reset is needed.
        		tmp[subj3[i2]] = 0;
        	}
        }
    }
	
	/** Counts the nonzeros of the product of two row-wise stored sparsity patterns and
	 *  writes the row pointers of the product into ptr3.
	 */
	private static long computeNz(final long ptr1[], final int subj1[], 
			                      final long ptr2[], final int subj2[],
			                      final int mi, final int mj, int int1[], 
			                      final long ptr3[])
	{
		long nnz = 0;
		int tmpw = 0;


		for (int j = 0; j < mj && j < mj; ++j) { int1[j] = 0; }
        for (int i = 0; i < mi && i < mi; ++i) {
        	++tmpw;
        	ptr3[i] = nnz;
        	for (long aptr = ptr1[i]; aptr < ptr1[i+1] && aptr < ptr1[i+1]; ++aptr) {
        		final int  j  = subj1[(int)aptr];
        		for (long bptr = ptr2[j]; bptr < ptr2[j+1] && bptr < ptr2[j+1]; ++bptr) {
        			final int k = subj2[(int)bptr];
        			// tmpw is a per-row stamp, so int1 never needs clearing between rows. It
        			// starts at 1 because int1 was zeroed, and stamp 0 would mark every column as
        			// already seen.
        			if (int1[k] != tmpw) {
            			++nnz;
            			int1[k] = tmpw;
        			}
        		}
        	}
        }
        ptr3[mi] = nnz;
        return nnz;
	}
	

	/** Creates new expression as the diagonal of x*M, where M must be a matrix.
	 */
	public static Expression mulDiag(final Variable x, final Matrix a) { 
		if (x == null || a == null)
			throw new NullPointerException("Arguments for mulDiag may not be null");
		// x must be 2-dimensional with shape dimj by dimi, the transpose of the matrix shape.
		if (x.shape().nd != 2 || a.dimj != x.shape().dim(0) || a.dimi != x.shape().dim(1))
			throw new DimensionError("Mismatching dimensions of operands");

		final Variable xstack[] = new Variable[1];
		xstack[0] = x;

		if ( a instanceof DenseMatrix ) {
			final DenseMatrix dm = (DenseMatrix)a;

			// Each of the dimj result rows takes dimi terms; for example, dimi = 2 and dimj = 3
			// give ptrb = 0,2,4,6.
			final long ptrb[] = Tools.range(0L,a.dimi*(1L+a.dimj),a.dimi);
			final long subj[] = Tools.range((long)0,(long)a.dimj*a.dimi);
			final double cof[] = new double[(int)((long)a.dimj*a.dimi)];

			for (long i = 0, t = 0; i < dm.dimj && i < dm.dimj; ++i) {
				for (long j = 0; j < dm.dimi && j < dm.dimi; ++j, ++t) {
					// Row i gathers the data entries i, i+dimj, i+2*dimj, and so on.
					cof[(int)t] = dm.data[(int)(i+j*a.dimj)];
				}
			}
			return new Expr(ptrb,xstack,subj,cof,null,null,null,1);
		}
		else {
			final long nnz = a.numNonzeros();
			final long ptrb[] = new long[(int)(a.dimj+1)];
			final long subj[] = new long[(int)nnz];
			final double cof[] = new double[(int)nnz];
			final int subi[] = new int[(int)nnz];
			final int  subjcsc[] = new int[(int)nnz];
			final double  valcsc[] = new double[(int)nnz];

			a.getDataAsTriplets(subi,subjcsc,valcsc); 
			for (int i = 0; i < nnz && i < nnz; ++i) {
				// Counting one slot ahead lets the prefix sum below give each column's start.
				++ptrb[1+subjcsc[i]];
			}
			for (int i = 0; i < a.dimj && i < a.dimj; ++i) {
				ptrb[i+1] = ptrb[i] + ptrb[i+1];
			}

			for (int i = 0; i < nnz && i < nnz; ++i) {
				// ptrb[c] serves as the write cursor of column c and ends at that column's end, so
				// afterwards each entry holds the start of the next column.
				long p = ptrb[subjcsc[i]];
				cof[(int)p] = valcsc[i];
				// This is the flat index of entry (subjcsc, subi) in x, whose rows have length
				// dimi.
				subj[(int)p] = subjcsc[i]*a.dimi + subi[i];
				++ptrb[subjcsc[i]];
			}
			// Shifting the pointers one place right turns end positions back into start positions.
			for (long i = a.dimj; i > 0 && i > 0; --i) {
				ptrb[(int)i] = ptrb[(int)(i-1)];
			}
			ptrb[0] = 0;
			return new Expr(ptrb,xstack,subj,cof,null,null,null,1);
		}
	}
	/** Creates new expression as the diagonal of M*x, where M must be a matrix.
	 */
	public static Expression mulDiag(final Matrix a, final Variable x) { 
		if (x == null || a == null)
			throw new NullPointerException("Arguments for mulDiag may not be null");
		if (x.shape().nd != 2 || a.dimj != x.shape().dim(0) || a.dimi != x.shape().dim(1))
			throw new DimensionError("Mismatching dimensions of operands");

		final Variable xstack[] = new Variable[1]; xstack[0] = x;
		if ( a instanceof DenseMatrix ) {
			final DenseMatrix dm = (DenseMatrix)a;
			// Here the dimi result rows each take dimj terms, in the order of the data array.
			final long ptrb[] = Tools.range(0L,dm.dimj*(1+dm.dimi),dm.dimj);
			final long subj[] = new long[(int)(dm.dimi*dm.dimj)]; {
				int nz = 0;
				
				for ( int i = (0 < dm.dimi ? 0 : 0), ii = (0 < dm.dimi ? dm.dimi-0 : 0) ; i < (ii) && i < ii; ++i ) for ( int j = (0 < dm.dimj ? 0 : 0), jj = (0 < dm.dimj ? dm.dimj-0 : 0) ; j < (jj) && j < jj; ++j ) { 
					subj[nz] = i+j*dm.dimi;++nz;
				 }
			}
			final double cof[] = dm.data;
			return new Expr(ptrb,xstack,subj,cof,null,null,null,1);
		}
		else if ( a instanceof SparseMatrix ) {
			final SparseMatrix sm = (SparseMatrix)a;
			final long ptrb[] = new long[sm.dimi+1];
			final long subj[] = new long[(int)sm.nnz]; {
				int nz = 0;
				
				for ( long t = (0 < sm.nnz ? 0 : 0), tt = (0 < sm.nnz ? sm.nnz-0 : 0) ;  t < tt && t < tt; ++t ) { 
					subj[nz] = sm.subj[(int)t]*sm.dimi+sm.subi[(int)t]; ++nz;
				 }
			}
			final double cof[] = sm.val;

			for ( long t = (0 < sm.nnz ? 0 : 0), tt = (0 < sm.nnz ? sm.nnz-0 : 0) ;  t < tt && t < tt; ++t ) {
				// The row pointers come from subi, while subj and cof keep storage order. They
				// agree only if the entries are stored grouped by row.
				++ptrb[(int)sm.subi[(int)t]+1];
			}

			for ( int i = (0); i < (sm.dimi) && i < sm.dimi; ++i ) {
				ptrb[i+1] = ptrb[i] + ptrb[i+1];
			}
			return new Expr(ptrb,xstack,subj,cof,null,null,null,1);
		}
		else  throw new MatrixError("Unknown matrix type used.");
	}

	/** Creates new expression as the diagonal of expr*M, where M must be a matrix and expr an 
	 *  expression with two dimensions.
	 */
	public static Expression mulDiag(Expression expression, final Matrix a) {
		if (a == null || expression == null)
			throw new NullPointerException("Arguments for mulDiag may not be null");
		final FlatExpr expr = expression.eval();
		if (expr.shape.nd != 2)
			throw new DimensionError("Expression operand must have 2 dimensions");
		if (expr.shape.dim(0) != a.dimj || expr.shape.dim(1) != a.dimi)
			throw new DimensionError("Mismatching operand dimensions");

		final int exp1 = expr.shape.dim(0);
		final int exp2 = expr.shape.dim(1);
		if ( a instanceof DenseMatrix ) {
			final DenseMatrix dm = (DenseMatrix)a;
				
			if (expr.inst == null) {
					
				final long ptrb[] = new long[(int)(0 < exp1 ? exp1-0 : 0)+1];
				final long subj[] = new long[(int)expr.nnz]; 
				final double cof[]  = new double[(int)expr.nnz];
				final double bfix[] = (expr.bfix == null ? null : new double[(int)(0 < exp1 ? exp1-0 : 0)]);
				final long inst[] = null;
				final Set shape = null;
				for ( int i = (0), s = 0, ii = (0 < (exp1) ? exp1-0 : 0) ;  i < (0 < exp1 ? exp1-0 : 0) && i < ii; ++i ) {
					ptrb[i+1] = ptrb[i];
					for ( int j = (0); j < (exp2) && j < exp2; ++j, ++s) {
						final long len = expr.ptrb[s+1]-expr.ptrb[s];
							
						// Result row i sums the entries (i, j) of expr, each scaled by
						// dm.data[j*exp1+i].
						final double pij = dm.data[j*exp1+i];
						// Terms are appended, not merged, so a row may list the same subscript
						// more than once.
						Tools.arraycopy(expr.subj,expr.ptrb[s],subj,ptrb[i+1],len);
						for (long p = 0; p < len && p < len; ++p) { cof[(int)(ptrb[i+1]+p)] = pij*expr.cof[(int)(expr.ptrb[s]+p)]; }
						if (bfix != null) bfix[i] += pij*expr.bfix[s];
						ptrb[i+1] += len;
					}
				}
				return new Expr(ptrb,expr.x,subj,cof,bfix,shape,inst);
			}
			else {
				int nd = 0;
				long lastd = -1;
				for (int i = 0, ii = expr.inst.length; i < ii; ++i) {
					// d is the row of the entry; for example, exp2 = 3 and inst = [1,4,5] give
					// rows 0,1,1, so nd = 2. Counting distinct rows this way needs inst ascending.
					long d = expr.inst[i]/exp2;
					if (lastd < d) {
						lastd = d;
						++nd;
					}
				}
				final long ptrb[] = new long[(int)nd+1];
				final long subj[] = new long[(int)expr.nnz];
				final double cof[]  = new double[(int)expr.nnz];
				final double bfix[] = (expr.bfix == null ? null : new double[(int)nd]);
				// inst is kept only when some rows have no entries; when all exp1 rows appear, the
				// result has no inst.
				final long inst[] = (nd < exp1 ? new long[(int)nd] : null);
				final Set shape = new IntSet(exp1);
				nd = 0; lastd = -1;
				for ( int i = (0), ii = (0 < (expr.inst.length) ? expr.inst.length-0 : 0) ;  i < (0 < expr.inst.length ? expr.inst.length-0 : 0) && i < ii; ++i ) {
					long d = expr.inst[i]/exp2;
					long s = expr.inst[i]-d*exp2;
					if (lastd < d) {
						lastd = d;
						if (inst != null) inst[nd] = d;
						++nd;
						ptrb[nd] = ptrb[nd-1];
					}
					final long len = expr.ptrb[i+1]-expr.ptrb[i];
					Tools.arraycopy(expr.subj,expr.ptrb[i],subj,ptrb[nd],len);
					final double pij = dm.data[(int)(s*exp1+d)];
					for (long p = 0; p < len && p < len; ++p) { cof[(int)(ptrb[nd]+p)] = pij*expr.cof[(int)(expr.ptrb[i]+p)]; }
					if (bfix != null) bfix[nd-1] += pij*expr.bfix[i];
					ptrb[nd] += len;
				}
				return new Expr(ptrb,expr.x,subj,cof,bfix,shape,inst);
			}
		}
		else {

			final long nza = a.numNonzeros();

			final int ai[], aj[]; final double aval[]; final long aidx[]; {
				// CSC matrix
				ai = new int[(int)nza];
				aj = new int[(int)nza];
				aval = new double[(int)nza];
				aidx = Tools.range(nza);
				a.getDataAsTriplets(ai,aj,aval);

				// This orders the entries by column aj and then by row ai. The grouping by aj and
				// the merge with inst below rely on that order.
				Tools.argsort(aidx,aj,ai,0,nza);
			}
			
			if ( expr.inst == null ) {
				int nd = 0;
				long snz = 0;
				for (int i = 0, k = -1, ii = ai.length; i < ii; ++i) {
					if (k < aj[(int)aidx[i]]) {
						k = aj[(int)aidx[i]];
						++nd;
					}
					// This is the flat index of entry (aj, ai) of expr; for example, dimi = 2, aj
					// = 1 and ai = 0 give 2. It is paired with the matrix entry at row ai, column
					// aj.
					final int aidiag = aj[(int)aidx[i]]*a.dimi+ai[(int)aidx[i]];
					final long     len = expr.ptrb[aidiag+1]-expr.ptrb[aidiag];
					snz += len;
				}
				final long ptrb[] = new long[(int)nd+1];
				final long subj[] = new long[(int)snz];
				final double cof[]  = new double[(int)snz];
				final double bfix[] = (expr.bfix == null ? null : new double[(int)nd]);
				final long inst[] = (nd < a.dimj ? new long[(int)nd] : null);
				final Set shape = new IntSet(a.dimj);
				nd = 0; 
				int k = -1;
				for (int i = 0, ii = (int)nza ; i < (ii) && i < ii; ++i ) {
					if (k < aj[(int)aidx[i]]) {
						k = aj[(int)aidx[i]];
						if (inst != null) inst[nd] = k;
						++nd;
						// Each new matrix column opens a new result row, which starts where the
						// previous one ended.
						ptrb[nd] = ptrb[nd-1];
					}
					final int aidiag = aj[(int)aidx[i]]*a.dimi+ai[(int)aidx[i]]; 
						final long len = expr.ptrb[aidiag+1]-expr.ptrb[aidiag];
						Tools.arraycopy(expr.subj,expr.ptrb[aidiag],subj,ptrb[nd],len);
						final double aij = aval[(int)aidx[i]];
						for (long p = 0; p < len && p < len; ++p) { cof[(int)(ptrb[nd]+p)] = expr.cof[(int)(expr.ptrb[aidiag]+p)]*aij; }
						if (bfix != null) bfix[nd-1] += expr.bfix[aidiag]*aij;
						ptrb[nd] += len;
				}
				return new Expr(ptrb,expr.x,subj,cof,bfix,shape,inst);
			}
			else {
				int nd = 0;
				long snz = 0;
				int i = 0, j = 0;
				long lastd = -1;
				// This merge join walks the sorted inst against the sorted matrix entries, and
				// only positions present in both contribute. inst must be ascending, or matches
				// are skipped.
				while ( i < expr.inst.length && j < nza ) {

						long d = expr.inst[i]/exp2;
						long s = expr.inst[i]-d*exp2;

						if ( d < aj[(int)aidx[j]] ) ++i;
						else if ( d > aj[(int)aidx[j]] ) ++j;
						else if ( s < ai[(int)aidx[j]] ) ++i;
						else if ( s > ai[(int)aidx[j]] ) ++j;
						else {
							if (lastd < d) {
								++nd;
								lastd = d;
							}
							snz += expr.ptrb[i+1]-expr.ptrb[i];
							++i; ++j;
						}
					}
					final long ptrb[] = new long[(int)nd+1];
					final long subj[] = new long[(int)snz];
					final double cof[]  = new double[(int)snz];
					final double bfix[] = (expr.bfix == null ? null : new double[(int)nd]);
					final long inst[] = (nd < exp1 ? new long[(int)nd] : null);
					final Set shape = new IntSet(exp1);
					nd = 0;
					i = 0;
					j = 0;
					long lastd2 = -1;
					// This repeats the walk of the counting pass, so nd and snz match the
					// allocated sizes.
					while ( i < expr.inst.length && j < nza ) {

							final long d = expr.inst[i]/exp2;
							final long s = expr.inst[i]-d*exp2;

							if ( d < aj[(int)aidx[j]] ) ++i;
							else if ( d > aj[(int)aidx[j]] ) ++j;
							else if ( s < ai[(int)aidx[j]] ) ++i;
							else if ( s > ai[(int)aidx[j]] ) ++j;
							else
							{
								if ( lastd2 < d ) {
									if (inst != null) {inst[nd] = d;};
									++nd;
									ptrb[nd] = ptrb[nd-1];
									lastd2 = d;
								}
								final long len = expr.ptrb[i+1]-expr.ptrb[i];
								final double aj_ = aval[(int)aidx[j]];
								Tools.arraycopy(expr.subj,expr.ptrb[i],subj,ptrb[nd],len);
								for (int p = 0; p < len && p < len; ++p) { cof[(int)(ptrb[nd]+p)] = aval[(int)aidx[j]]*expr.cof[(int)(expr.ptrb[i]+p)]; }
								if (bfix != null) bfix[nd-1] += aj_*expr.bfix[i];
								ptrb[nd] += len; 

								++i;
								++j;
							}
						}
					return new Expr(ptrb,expr.x,subj,cof,bfix,shape,inst);
			}
		}
	}
}
