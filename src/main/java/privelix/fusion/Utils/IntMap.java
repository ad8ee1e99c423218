package privelix.fusion.Utils;

/**
 * Map from long keys to int values (e.g. an element index to its native index). Keys and values
 * are kept in insertion order, so keys()[i] belongs to values()[i].
 */
public class IntMap
{
  private long[] keys;
  private int[]  vals;
  private int    num;
  /** Open addressing table of positions+1 in keys/vals; 0 marks an empty slot. */
  private int[]  table;

  public IntMap()
  {
    keys  = new long[16];
    vals  = new int[16];
    num   = 0;
    // The table has twice the capacity of keys, so it is at most half full. The linear probe in
    // slot therefore always reaches an empty slot.
    table = new int[32];
  }

  private IntMap(IntMap other)
  {
    keys  = other.keys.clone();
    vals  = other.vals.clone();
    num   = other.num;
    table = other.table.clone();
  }

  private static int hash(long key)
  {
    // Multiplying by an odd 64-bit constant and folding in the high half spreads nearby keys,
    // because slot uses only the low bits.
    long h = key * 0x9E3779B97F4A7C15L;
    return (int)(h ^ (h >>> 32));
  }

  /** Slot of key in table, or the empty slot where it would go. */
  private int slot(long key)
  {
    // The table length is always a power of two (32, then doubled), so masking acts as a modulo.
    int mask = table.length-1;
    int s = hash(key) & mask;
    while (table[s] != 0 && keys[table[s]-1] != key)
      s = (s+1) & mask;
    return s;
  }

  private void grow()
  {
    keys = java.util.Arrays.copyOf(keys,keys.length*2);
    vals = java.util.Arrays.copyOf(vals,vals.length*2);
    // Positions are rebuilt from keys because every slot depends on the table length.
    table = new int[table.length*2];
    for (int i = 0; i < num; ++i)
      table[slot(keys[i])] = i+1;
  }

  /** True if the key has a value. */
  public boolean hasItem(long key)
  {
    return table[slot(key)] != 0;
  }

  /** The value of the key; the key must be present. */
  public int getItem(long key)
  {
    int p = table[slot(key)];
    if (p == 0)
      throw new java.util.NoSuchElementException("No item with key " + key);
    return vals[p-1];
  }

  /** Sets (or replaces) the value of the key. */
  public void setItem(long key, int val)
  {
    int s = slot(key);
    if (table[s] != 0)
    {
      vals[table[s]-1] = val;
      return;
    }
    if (num == keys.length)
    {
      grow();
      // The slot is looked up again because the old one indexes the smaller table.
      s = slot(key);
    }
    keys[num] = key;
    vals[num] = val;
    ++num;
    // This stores num after the increment, that is, position+1, which keeps 0 free to mark an
    // empty slot.
    table[s] = num;
  }

  /** The keys in insertion order. */
  public long[] keys()
  {
    return java.util.Arrays.copyOf(keys,num);
  }

  /** The values in the order of keys(). */
  public int[] values()
  {
    return java.util.Arrays.copyOf(vals,num);
  }

  /** An independent copy. */
  @Override
  public IntMap clone()
  {
    return new IntMap(this);
  }
}
