// Replaces the optimizer engine's callback interface: part of the small stand-in (not the real engine).
package privelix;

/**
  Receives progress during Task.optimize().
  */
public interface DataCallback
{
  /**
    Called during the solve: caller names where the solve is ("intpnt" each interior-point
    iteration, "mio" before each branch-and-bound node); douinf, intinf, lintinf are the current
    information items, indexed as Task.DINF, Task.IINF, Task.LIINF. Returning true stops the solve.
    */
  boolean callback(String caller, double[] douinf, int[] intinf, long[] lintinf);
}
