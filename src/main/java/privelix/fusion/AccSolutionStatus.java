package privelix.fusion;

/** The least solution status that is accepted when a solution is read. */
public enum AccSolutionStatus
{
  Anything,
  Optimal,
  NearOptimal,
  Feasible,
  Certificate
}
