package privelix.fusion;

/**
 * Positive semidefinite d x d matrix variables, one semidefinite task variable each. The shape
 * is (d,d), or (d,d,n) for n matrices, row-major; as in PSDConstraint, element e is entry
 * ((e / n) / d, (e / n) % d) of matrix e % n. Entries (i,j) and (j,i) are the same task entry.
 */
public class PSDVariable extends LinearPSDVariable implements SymmetricVariable
{
  /** Copy for another model. */
  protected PSDVariable(PSDVariable v, Model m)
  {
    super(v,m);
  }

  /**
   * @param dim       Side of each matrix.
   * @param barvaridx First of the semidefinite task variables.
   * @param numcones  Number of matrices.
   * @param varid     Index of the variable in the model.
   */
  protected PSDVariable(Model m, String name, int dim, int barvaridx, int numcones, long varid)
  {
    // A single matrix keeps the shape 2-D; more matrices add a third dimension.
    super(m,name,dim,numcones == 1 ? Set.make(dim,dim) : Set.make(dim,dim,numcones),barvaridx,varid);
  }

  /**
   * Counts all d*d entries per matrix, both triangles included.
   */
  protected int conesize() { return dim*dim; }

  protected int [] position(long e)
  {
    if (e < 0 || e >= shape_p.size)
      throw new IndexError("Index out of bounds");
    // Example with d=2, n=3, e=7: k=2, giving cone 1 and entry (1,0).
    int k = (int)(e / numcones);
    return new int[] { (int)(e % numcones), k / dim, k % dim };
  }

  /** The dual of entry (i,j) is S[i,j] of the dual matrix S. */
  protected double dual_factor(int i, int j) { return 1.0; }

  protected ModelVariable clone(Model m)
  {
    return new PSDVariable(this,m);
  }
}
