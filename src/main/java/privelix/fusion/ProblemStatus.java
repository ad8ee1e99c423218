package privelix.fusion;

/** Status of the problem as the solver found it. */
public enum ProblemStatus
{
  Unknown,
  PrimalAndDualFeasible,
  PrimalFeasible,
  DualFeasible,
  PrimalInfeasible,
  DualInfeasible,
  PrimalAndDualInfeasible,
  IllPosed
}
