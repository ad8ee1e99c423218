package privelix.fusion;

/** Relation of a linear domain: x = b, x >= b, x <= b or no bound. */
public enum RelationKey
{
  EqualsTo,
  LessThan,
  GreaterThan,
  IsFree
}
