package privelix.fusion;

/** Which solution to read: Default picks integer, then basic, then interior. */
public enum SolutionType
{
  Default,
  Basic,
  Interior,
  /**
   * This constant is the solution kind, not java.lang.Integer.
   */
  Integer
}
