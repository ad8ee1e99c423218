package privelix.fusion;

/** Kind of a semidefinite domain. */
public enum PSDKey
{
  /** The symmetric part of the matrix is positive semidefinite. */
  IsSymPSD,
  /** The symmetric matrix given by its lower triangle is positive semidefinite. */
  IsTrilPSD
}
