package privelix.fusion;

/**
  Hands solver parameters, by name, to the task of a model. The value's type
  picks the task setter (integer, double or string parameter). An unknown
  name is reported by the task.
  */
public class Parameters
{
  /**
    Sets an integer parameter.
    @param m Model whose task gets the parameter.
    @param name Parameter name.
    @param value Parameter value.
    */
  public static void setParameter(Model m, String name, int value)
  {
    // Java overloading picks the setter from the static type: an int literal goes here, and 1.0
    // goes to the double setter.
    m.task_get().putintparam(name,value);
  }

  /**
    Sets a double parameter.
    @param m Model whose task gets the parameter.
    @param name Parameter name.
    @param value Parameter value.
    */
  public static void setParameter(Model m, String name, double value)
  {
    m.task_get().putdouparam(name,value);
  }

  /**
    Sets a string parameter.
    @param m Model whose task gets the parameter.
    @param name Parameter name.
    @param value Parameter value.
    */
  public static void setParameter(Model m, String name, String value)
  {
    m.task_get().putstrparam(name,value);
  }
}
