package privelix.fusion.Utils;

/**
 * A growing text buffer with short chained appends; used to build names, messages and the
 * string forms of expressions, variables and constraints.
 */
public class StringBuffer
{
  private final java.lang.StringBuilder sb;

  public StringBuffer()
  {
    sb = new java.lang.StringBuilder();
  }

  /** Empties the buffer. */
  public StringBuffer clear()
  {
    // setLength(0) keeps the allocated capacity, so a reused buffer does not reallocate.
    sb.setLength(0);
    return this;
  }

  /** Appends a line feed. */
  public StringBuffer lf()
  {
    sb.append('\n');
    return this;
  }

  public StringBuffer a(String v)  { sb.append(v); return this; }
  public StringBuffer a(int v)     { sb.append(v); return this; }
  public StringBuffer a(long v)    { sb.append(v); return this; }
  /**
   * Doubles use Java's decimal form, so 1.0 is written as 1.0, not 1.
   */
  public StringBuffer a(double v)  { sb.append(v); return this; }

  /** Appends the elements separated by commas, e.g. 1,2,3. */
  public StringBuffer a(int[] v)
  {
    // An empty array appends nothing.
    for (int i = 0; i < v.length; ++i)
    {
      if (i > 0) sb.append(',');
      sb.append(v[i]);
    }
    return this;
  }

  @Override
  public String toString()
  {
    return sb.toString();
  }
}
