package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.Tools;

/**
 * Domain of elements in a linear relation to a right-hand side: equal to, less than or greater
 * than it, or free. The right-hand side is a single value for every element, one value per
 * element in row-major order of the shape, or sparse (values at the elements inst, zero
 * elsewhere). A domain without shape is scalar and fits any shape.
 */
public class LinearDomain
{
  /** The relation. */
  public final RelationKey key;
  /** Shape of the domain, or null for a scalar domain. */
  public final Set         shape;
  /** Model elements are created only for the elements that are used. */
  public final boolean     sparse_flag;
  /** The elements are integer. */
  public final boolean     cardinal_flag;

  /** Right-hand side; null for a free domain. */
  final double[] bnd;
  /** Sorted elements of a sparse right-hand side, or null. */
  final long[]   inst;

  /**
   * A sparse right-hand side (inst not null) is copied and sorted by element. A dense one must
   * hold one value, or one value per element of dims.
   */
  protected LinearDomain(RelationKey key, double[] bnd, long[] inst, int[] dims)
  {
    this.key           = key;
    this.shape         = makeShape(dims);
    // New domains are always dense and continuous; integral() and sparse() return flagged copies.
    this.sparse_flag   = false;
    this.cardinal_flag = false;
    // Only a free domain may leave bnd null.
    if (bnd == null && key != RelationKey.IsFree)
      throw new DomainError("Missing right-hand side for domain");
    if (bnd != null && inst != null)
    {
      // Values are reordered to follow the sorted elements into a new array. For example, inst
      // {5,2} with bnd {a,b} becomes inst {2,5} with bnd {b,a}.
      long[][] sorted = sortSparse(bnd,inst,shape);
      this.inst = sorted[0];
      double[] v = new double[bnd.length];
      for (int i = 0; i < v.length; ++i) v[i] = bnd[(int)sorted[1][i]];
      this.bnd = v;
    }
    else
    {
      // A dense bnd holds one value for all elements or one value per element. For dims {2,3} it
      // takes 1 or 6 values, and a domain without dims takes only 1.
      if (bnd != null && bnd.length != 1 && (shape == null || bnd.length != shape.size))
        throw new LengthError("Mismatching dimensions and right-hand side");
      this.bnd  = bnd;
      this.inst = null;
    }
  }

  /** Copy of d with other flags; the data is shared. */
  private LinearDomain(LinearDomain d, boolean sparse_flag, boolean cardinal_flag)
  {
    this.key           = d.key;
    this.shape         = d.shape;
    this.bnd           = d.bnd;
    this.inst          = d.inst;
    this.sparse_flag   = sparse_flag;
    this.cardinal_flag = cardinal_flag;
  }

  /** Shape from dimensions: null stays null, one dimension gives an IntSet. */
  static Set makeShape(int[] dims)
  {
    if (dims == null) return null;
    for (int i = 0; i < dims.length; ++i)
      if (dims[i] < 0) throw new DimensionError("Negative dimension for domain");
    return dims.length == 1 ? Set.make(dims[0]) : Set.make(dims);
  }

  /**
   * Sorts sparse entries by element and checks them: returns the sorted elements and, as longs,
   * the original position of each.
   */
  static long[][] sortSparse(double[] v, long[] inst, Set shape)
  {
    if (v.length != inst.length)
      throw new LengthError("Mismatching lengths of sparsity pattern and values");
    long[] perm = Tools.range((long)inst.length);
    Tools.argsort(perm,inst,0L,inst.length);
    long[] sinst = new long[inst.length];
    for (int i = 0; i < sinst.length; ++i)
    {
      sinst[i] = inst[(int)perm[i]];
      // Without a shape, only negative elements are rejected.
      if (sinst[i] < 0 || (shape != null && sinst[i] >= shape.size))
        throw new IndexError("Sparse domain entry is out of bounds");
      // This check relies on the sorting above, which puts equal elements next to each other.
      if (i > 0 && sinst[i] == sinst[i-1])
        throw new DomainError("Duplicate sparse domain entry");
    }
    return new long[][] { sinst, perm };
  }

  /**
   * Value of element idx of v: the single value of a scalar, the sparse value (zero where there is
   * none), or v[idx].
   */
  static double item(double[] v, long[] inst, long idx)
  {
    if (inst != null)
    {
      // binarySearch needs inst sorted ascending, which the constructor ensures. An element that
      // is not listed has value zero.
      int p = java.util.Arrays.binarySearch(inst,idx);
      return p >= 0 ? v[p] : 0.0;
    }
    // A single value is returned for any idx, with no bounds check.
    if (v.length == 1) return v[0];
    if (idx < 0 || idx >= v.length)
      throw new IndexError(new StringBuffer().a("Index (").a(idx).a(") is out of bounds of domain").toString());
    return v[(int)idx];
  }

  /** Right-hand side of element idx; zero for a free domain. */
  public double get_rhs_item(long idx)
  {
    return bnd == null ? 0.0 : item(bnd,inst,idx);
  }

  /** A scalar domain fits any shape; otherwise the shapes must compare equal. */
  public boolean match_shape(Set s)
  {
    return shape == null || shape.compare(s);
  }

  /** Append the relation of element idx, such as ">= 0.0", to out. */
  public void domainToString(long idx, StringBuffer out)
  {
    if (key == RelationKey.IsFree)
      out.a("free");
    else if (key == RelationKey.EqualsTo)
      out.a("= ").a(get_rhs_item(idx));
    else if (key == RelationKey.LessThan)
      out.a("<= ").a(get_rhs_item(idx));
    else
      out.a(">= ").a(get_rhs_item(idx));
  }

  /** The same domain with integer elements. */
  public LinearDomain integral()
  {
    // The copy shares bnd and inst, so no data is duplicated.
    return new LinearDomain(this,sparse_flag,true);
  }

  /** The same domain, creating model elements only for the elements used. */
  public LinearDomain sparse()
  {
    return new LinearDomain(this,true,cardinal_flag);
  }

  /** The symmetric matrix domain with this relation. */
  public SymmetricLinearDomain symmetric()
  {
    return new SymmetricLinearDomain(this);
  }
}
