package privelix.fusion;

/**
  One solution (interior, basic or integer) as read from the task after a solve:
  statuses, objective values and the solution vectors. barx[j] and bars[j] hold
  the packed lower triangle of semidefinite variable j, column by column.
  */
public class SolutionStruct
{
  public SolutionStatus pstatus;
  public SolutionStatus dstatus;
  public ProblemStatus  probstatus;

  public double pobj;
  public double dobj;

  public double [] xx;
  public double [] xc;
  public double [] slx;
  public double [] sux;
  public double [] snx;
  public double [] slc;
  public double [] suc;
  public double [] y;

  public double [][] barx;
  public double [][] bars;

  /**
    Creates an empty solution: statuses Unknown, no vectors.
    */
  public SolutionStruct()
  {
    // The vectors stay null until filled; the copy constructor keeps null vectors null.
    pstatus    = SolutionStatus.Unknown;
    dstatus    = SolutionStatus.Unknown;
    probstatus = ProblemStatus.Unknown;
  }

  /**
    Creates an independent copy of a solution.
    @param s The solution to copy.
    */
  public SolutionStruct(SolutionStruct s)
  {
    pstatus    = s.pstatus;
    dstatus    = s.dstatus;
    probstatus = s.probstatus;
    pobj = s.pobj;
    dobj = s.dobj;
    // Each non-null vector is cloned, so writing into one struct never changes the other.
    xx  = copy(s.xx);
    xc  = copy(s.xc);
    slx = copy(s.slx);
    sux = copy(s.sux);
    snx = copy(s.snx);
    slc = copy(s.slc);
    suc = copy(s.suc);
    y   = copy(s.y);
    barx = copy(s.barx);
    bars = copy(s.bars);
  }

  private static double [] copy(double [] a)
  {
    return a == null ? null : a.clone();
  }

  private static double [][] copy(double [][] a)
  {
    if (a == null) return null;
    // Every row is cloned separately; cloning only the outer array would leave the rows shared.
    double [][] r = new double[a.length][];
    for (int i = 0; i < a.length; ++i) r[i] = copy(a[i]);
    return r;
  }

  /**
    True if a solution status meets the acceptance level: Anything accepts all,
    Optimal only Optimal, NearOptimal also NearOptimal, Feasible any optimal or
    feasible status, Certificate only Certificate.
    */
  private static boolean acceptable(SolutionStatus s, AccSolutionStatus acc)
  {
    // At the Feasible level NearFeasible is rejected, and any level not listed here returns false.
    if (acc == AccSolutionStatus.Anything)
      return true;
    else if (acc == AccSolutionStatus.Optimal)
      return s == SolutionStatus.Optimal;
    else if (acc == AccSolutionStatus.NearOptimal)
      return s == SolutionStatus.Optimal || s == SolutionStatus.NearOptimal;
    else if (acc == AccSolutionStatus.Feasible)
      return s == SolutionStatus.Optimal || s == SolutionStatus.NearOptimal || s == SolutionStatus.Feasible;
    else if (acc == AccSolutionStatus.Certificate)
      return s == SolutionStatus.Certificate;
    else
      return false;
  }

  /** @return True if the primal status meets the acceptance level. */
  public boolean isPrimalAcceptable(AccSolutionStatus acc)
  {
    return acceptable(pstatus,acc);
  }

  /** @return True if the dual status meets the acceptance level. */
  public boolean isDualAcceptable(AccSolutionStatus acc)
  {
    return acceptable(dstatus,acc);
  }
}
