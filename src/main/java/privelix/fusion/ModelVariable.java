package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * Base of the variables that a Model creates and owns. It adds a name and the variable's index
 * in the model to the shape; subclasses map the elements to task columns or semidefinite blocks.
 */
public abstract class ModelVariable extends BaseVariable
{
  /** Name given at creation, empty for an unnamed variable. */
  protected String name;
  /** Index of this variable in its model's variable list. */
  protected final long varid;

  /**
   * Copy for the model m, used when m is a clone of the model v belongs to.
   */
  protected ModelVariable(ModelVariable v, Model m)
  {
    super(v,m);
    // Name and varid are taken over unchanged from v; only the owning model differs.
    this.name  = v.name;
    this.varid = v.varid;
  }

  protected ModelVariable(Model m, String name, Set shape, long varid)
  {
    super(m,shape);
    this.name  = name;
    this.varid = varid;
  }

  /**
   * Appends "name[i,j,...] " for element index; an unnamed variable is shown as "_".
   */
  public void elementName(long index, StringBuffer sb)
  {
    // The trailing space separates the element name from the text that follows. An unnamed
    // variable prints as "_", matching unnamed constraints.
    sb.a(name.length() == 0 ? "_" : name).a("[").a(shape_p.indexToString(index)).a("] ");
  }

  /** Hands the element names to the task. */
  protected abstract void flushNames();

  /** Creates a copy of this variable that belongs to the model m. */
  protected abstract ModelVariable clone(Model m);
}
