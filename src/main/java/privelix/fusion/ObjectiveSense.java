package privelix.fusion;

/** Direction of the objective. */
public enum ObjectiveSense
{
  Minimize,
  Maximize
}
