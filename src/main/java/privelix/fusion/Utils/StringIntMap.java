package privelix.fusion.Utils;

/**
 * Map from names to int values (e.g. a variable or constraint name to its position).
 */
public class StringIntMap
{
  private final java.util.HashMap<String,Integer> map;

  public StringIntMap()
  {
    map = new java.util.HashMap<String,Integer>();
  }

  private StringIntMap(StringIntMap other)
  {
    // The entries are copied into a new HashMap. Integer values are immutable, so later setItem
    // calls on either map do not affect the other.
    map = new java.util.HashMap<String,Integer>(other.map);
  }

  /** True if the name has a value. */
  public boolean hasItem(String key)
  {
    return map.containsKey(key);
  }

  /** The value of the name; the name must be present. */
  public int getItem(String key)
  {
    Integer v = map.get(key);
    // A null from get means the name is absent, because setItem only stores boxed ints.
    if (v == null)
      throw new java.util.NoSuchElementException("No item named '" + key + "'");
    return v;
  }

  /** Sets (or replaces) the value of the name. */
  public void setItem(String key, int val)
  {
    map.put(key,val);
  }

  /** An independent copy. */
  @Override
  public StringIntMap clone()
  {
    return new StringIntMap(this);
  }
}
