package privelix.fusion;

/**
 * A square matrix variable whose elements (i,j) and (j,i) are the same model element, as Model
 * creates it for symmetric and semidefinite domains.
 */
public interface SymmetricVariable extends Variable
{
}
