package privelix.fusion;

/** Status of the primal or dual part of a solution. */
public enum SolutionStatus
{
  /** No solution of that type exists. */
  Undefined,
  /** The solution exists but its quality is not known (or the model changed since). */
  Unknown,
  Optimal,
  NearOptimal,
  Feasible,
  /**
   * Unlike NearOptimal, NearFeasible is not accepted at the Feasible level.
   */
  NearFeasible,
  /** An infeasibility certificate. */
  Certificate,
  NearCertificate
}
