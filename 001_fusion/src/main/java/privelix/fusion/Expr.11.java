package privelix.fusion;

/** Collection of methods for expression building.

*/
public final class Expr implements Expression {

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[][] m)
   
   */
  public static  Expression mulElm(double [][] t, Variable r) {
    // A two-dimensional array is wrapped as a dense Matrix before the element-wise product.
    // One-dimensional arrays are passed on as they are.
    return Expr.mulElm_(Matrix.dense(t),r);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[][] m)
   
   */
  public static  Expression mulElm(double [][] t, Expression r) {
    return Expr.mulElm_(Matrix.dense(t),r);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[] m)
   
   */
  public static  Expression mulElm(double [] t,Variable r) {
    // A one-dimensional array goes straight to mulElm_ without being wrapped as a Matrix.
    return Expr.mulElm_(t,r);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[] m)
   
   */
  public static Expression mulElm(double [] t,Expression r) {
    return Expr.mulElm_(t,r);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, Matrix m)
   
   */
  public static  Expression mulElm(Expression expr, Matrix m) {
    // mulElm_ takes the constant first, so the arguments are swapped here. The result matches the
    // overloads that list the constant first.
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[][] m)
   
   */
  public static  Expression mulElm(Expression expr, double[][] m) {
    return Expr.mulElm_(Matrix.dense(m),expr);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[] m)
   
   */
  public static  Expression mulElm(Expression expr,double [] m) {
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Expression element-wise by constant
   
   @see Expr#mulElm(Expression expr, NDSparseArray m)
   
   */
  public static  Expression mulElm(Expression expr, NDSparseArray m) {
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, Matrix m)
   
   */
  public static  Expression mulElm(Variable expr, Matrix m) {
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, NDSparseArray m)
   
   */
  public static  Expression mulElm(Variable expr, NDSparseArray m) {
    return Expr.mulElm_(m,expr);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[][] m)
   
   */
  public static  Expression mulElm(Variable expr, double[][] m) {
    return Expr.mulElm_(Matrix.dense(m),expr);
  }

  /**
   Multiply Variable element-wise by constant
   
   @see Expr#mulElm(Expression expr, double[] m)
   
   */
  public static  Expression mulElm(Variable expr, double[] m) {
    return Expr.mulElm_(m,expr);
  }


  /** Create a 'dot-product' expression for a Matrix and an expression.
  
      @param t The Matrix operand
      @param expr The expression operand
      @return The output expression
  
  */
  public static Expression dot(Matrix t, Expression expr) {
    // dot_ always takes the constant operand first. That is why overloads that list the expression
    // first swap their arguments.
    return Expr.dot_(t, expr);
  }

  /** Create a 'dot-product' expression for a Matrix and a Variable.
  
      @param t The Matrix operand
      @param expr The Variable operand
      @return The output expression
  */
 
  public static Expression dot(Matrix t, Variable expr) {
    return
       Expr.dot_(t,expr);
  }

  /** Create a 'dot-product' expression for a NDSparseArray and a Variable.
  
      @param t The NDSparseArray operand
      @param expr The Variable operand
      @return The output expression
  */

  public static Expression dot(NDSparseArray t, Variable expr) {
    return
       Expr.dot_(t,expr);
  }

  /**
   Create a product expression for a NDSparseArray and an expression.
   
  
   @param t The NDSparseArray operand
   @param expr The expression operand
   @return The output expression
 */
 
  public static Expression dot(NDSparseArray t, Expression expr) {
    return Expr.dot_(t,expr);
  }
  
  /**
   Create a product expression for a double[][] and a Variable.
   
  
   @param t The double[][] operand
   @param expr The Variable operand
   @return The output expression
 */
 
  public static Expression dot(double[][] t, Variable expr) {
    // The two-dimensional array is wrapped as a dense Matrix so that it uses the Matrix form of
    // dot_.
    return
       Expr.dot_(Matrix.dense(t),expr);
  }
  
  /**
   Create a product expression for a double[][] and an expression.
   
  
   @param t The double[][] operand
   @param expr The expression operand
   @return The output expression
 */
 
  public static Expression dot(double[][] t, Expression expr) {
    return Expr.dot_(Matrix.dense(t),expr);
  }
  
  /**
   Create a product expression for a double[] and a Variable.
   
  
   @param t The double[] operand
   @param expr The Variable operand
   @return The output expression
 */
 
  public static Expression dot(double[] t, Variable expr) {
    return
       Expr.dot_(t,expr);
  }
  
  /**
   Create a product expression for a double[] and an expression.
   
  
   @param t The double[] operand
   @param expr The expression operand
   @return The output expression
 */
 
  public static Expression dot(double[] t, Expression expr) {
    return Expr.dot_(t,expr);
  }
  
  /**
   Create a product expression for an expression and a Matrix.
   
  
   @param expr The expression operand
   @param t The Matrix operand
   @return The output expression
 */
  
  public static Expression dot(Expression expr, Matrix t) {
    // The arguments are swapped so that the constant comes first, as dot_ expects. The result is
    // the same as dot(t, expr).
    return Expr.dot_(t,expr);
  }

  /**
   Create a product expression for an expression and a double[][].
   
  
   @param expr The expression operand
   @param t The double[][] operand
   @return The output expression
 */
  
  public static Expression dot(Expression expr, double[][] t) {
    return Expr.dot_(Matrix.dense(t),expr);
  }

  /**
   Create a product expression for an expression and a double[].
   
  
   @param expr The expression operand
   @param t The double[] operand
   @return The output expression
 */
  
  public static Expression dot(Expression expr, double[] t) {
    return Expr.dot_(t,expr);
  }

  /**
   Create a product expression for an expression and a NDSparseArray.
   
  
   @param expr The expression operand
   @param t The NDSparseArray operand
   @return The output expression
 */
  
  public static Expression dot(Expression expr, NDSparseArray t) {
    return
       Expr.dot_(t,expr);
  }

  /**
   Create a product expression for a Variable and a NDSparseArray.
   
  
   @param v The Variable operand
   @param t The NDSparseArray operand
   @return The output expression
 */
  
  public static Expression dot(Variable v, NDSparseArray t) {
    // This is swapped to the constant-first order like the other overloads.
    return Expr.dot_(t,v);
  }

  /**
   Create a product expression for a Variable and a Matrix.
   
  
   @param v The Variable operand
   @param t The Matrix operand
   @return The output expression
 */
  
  public static Expression dot(Variable v, Matrix t) {
    return
       Expr.dot_(t,v);
  }

  /**
   Create a product expression for a Variable and a double[][].
   
  
   @param v The Variable operand
   @param t The double[][] operand
   @return The output expression
 */
  
  public static Expression dot(Variable v, double[][] t) {
    return
       Expr.dot_(Matrix.dense(t),v);
  }

  /**
   Create a product expression for a Variable and a double[].
   
  
   @param v The Variable operand
   @param t The double[] operand
   @return The output expression
 */
  
  public static Expression dot(Variable v, double[] t) {
    return Expr.dot_(t,v);
  }


  /** Create a subtraction expression for a NDSparseArray and a Variable.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The NDSparseArray
      @param b The Variable
      @return The output expression.
  
  */
  public static Expression sub(NDSparseArray a, Variable b) {
    Expression t = Expr.constTerm(a);
    // The second operand gets coefficient -1.0, so the result is a - b and not b - a. Operand
    // order matters in every sub overload.
    return Expr.add_(t,1.0,b.asExpr(),-1.0);
  }
  
  /** Create a subtraction expression for a Variable and a NDSparseArray.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Variable
      @param a The NDSparseArray
      @return The output expression.
  
  */
  public static Expression sub(Variable b, NDSparseArray a) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(b.asExpr(),1.0,t,-1.0);
  }


  /** Create a subtraction expression for a Matrix and a Variable.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The Matrix
      @param b The Variable
      @return The output expression.
  
  */
  public static Expression sub(Matrix a, Variable b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b.asExpr(),-1.0);
  }
  
  /** Create a subtraction expression for a Variable and a Matrix.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Variable
      @param a The Matrix
      @return The Output expression.
  
  */
  public static Expression sub(Variable b, Matrix a) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(b.asExpr(),1.0,t,-1.0);
  }

  
  /** Create a subtraction expression for a Variable and scalar.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The constant
      @param b The Variable to pick shape from
      @return The output expression.
  
  */
  public static Expression sub(double a, Variable b) {
    // The scalar is spread over the Variable's own shape, so both operands have the same shape.
    // For a Variable of size 3, sub(2.0, x) is [2,2,2] - x.
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(t,1.0,b.asExpr(),-1.0);
  }
  
  /** Create a subtraction expression for a Variable and scalar.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Variable to pick shape from
      @param a The constant
      @return The output expression.
  
  */
  public static Expression sub(Variable b, double a) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(b.asExpr(),1.0,t,-1.0);
  }

  /** Create a subtraction expression for a double[][] and a Variable.
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */

  public static Expression sub(double[][] e2dd,Variable e1)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),-1.0);
  }

  /** Create a subtraction expression for a double[] and a Variable.
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */ 

  public static Expression sub(double[] e2dd,Variable e1)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),-1.0);
  }

  /** Create a subtraction expression for a Variable and a double[][].
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */
  
  public static Expression sub(Variable e1,double[][] e2dd)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(e1.asExpr(),1.0,_a,-1.0);
  }

  /** Create a subtraction expression for a Variable and a double[].
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */

  public static Expression sub(Variable e1,double[] e2dd)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(e1.asExpr(),1.0,_a,-1.0);
  }


  /** Create a subtraction expression for two Variables.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The Variable operand
      @param b The Variable operand
      @return The output expression
  
  */
  public static Expression sub(Variable a, Variable b) {
    return Expr.add_(a.asExpr(),1.0,b.asExpr(),-1.0);
  }
  
  /** Create a subtraction expression for a NDSparseArray and an expression.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The NDSparseArray operand
      @param b The expression operand
      @return The output expression.
  
  */
  public static Expression sub(NDSparseArray a, Expression b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b,-1.0);
  }
  
  /** Create a subtraction expression for an expression and a NDSparseArray.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The expression operand
      @param b The NDSparseArray operand
      @return The output expression.
 */
  
  public static Expression sub(Expression a, NDSparseArray b) {
    Expression t = Expr.constTerm(b);
    return Expr.add_(a,1.0,t,-1.0);
  }
  
  /** Create a subtraction expression for a matrix and an expression.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The Matrix operand
      @param b The expression operand
      @return The output expression.
 */
  
  public static Expression sub(Matrix a, Expression b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b,-1.0);
  }
  
  /** Create a subtraction expression for an expression and a matrix.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param a The expression operand
      @param b The Matrix operand
      @return The output expression.
 */
  
  public static Expression sub(Expression a, Matrix b) {
    Expression t = constTerm(b);
    return Expr.add_(a,1.0,t,-1.0);
  }
  
  /** Create a subtraction expression for a scalar and an Expression.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Scalar
      @param a The Expression
      @return The output expression.
  
  */
  public static Expression sub(double b, Expression a) {
    // The scalar takes the Expression's shape, so b - a is formed element by element.
    Expression t = Expr.constTerm(a.shape(),b);
    return Expr.add_(t,1.0,a,-1.0);
  }
  
  /** Create a subtraction expression for an Expression and a scalar.
     This is elementwise operation similar to native Expr.sub(Expr,Expr), just 
     more convenient.
  
      @param b The Expression
      @param a The Scalar
      @return The output expression.
  
  */
  public static Expression sub(Expression b, double a) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(b,1.0,t,-1.0);
  }
  
  /** Create a subtraction expression for a double[][] and an Expression.
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */

  public static Expression sub(double[][] e2dd,Expression e1)
  {
    Expression _a = constTerm(e2dd);
    return add_(_a,1.0,e1,-1.0);
  }

  /** Create a subtraction expression for a double[] and an Expression.
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */ 

  public static Expression sub(double[] e2dd,Expression e1)
  {
    Expression _a = constTerm(e2dd);
    return add_(_a,1.0,e1,-1.0);
  }

  /** Create a subtraction expression for an Expression and a double[][].
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */
  
  public static Expression sub(Expression e1,double[][] e2dd)
  {
    Expression _b = constTerm(e2dd);
    return add_(e1,1.0,_b,-1.0);
  }

  /** Create a subtraction expression for an Expression and a double[].
  This is elementwise operation similar to native Expr.sub(Expr,Expr), just more
  convenient.
  */

  public static Expression sub(Expression e1,double[] e2dd)
  {
    Expression _b = constTerm(e2dd);
    return add_(e1,1.0,_b,-1.0);
  }

  /**
   * Same as the other sub overloads, with the Variable wrapped by asExpr so that add_ sees two
   * expressions.
   */
  public static Expression sub(Expression a, Variable b) {
    return add_(a,1.0,b.asExpr(),-1.0);
  }
  
  public static Expression sub(Variable b, Expression a) {
    return add_(b.asExpr(),1.0,a,-1.0);
  }
  
  /**
   * This is the general case that all the other subtraction overloads reduce to: a with weight 1.0
   * and b with weight -1.0.
   */
  public static Expression sub(Expression a, Expression b) {
    return add_(a,1.0,b,-1.0);
  }


  /** Create a addition expression for a NDSparseArray and a Variable.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The NDSparseArray
      @param b The Variable
      @return The output expression.
  
  */
  public static Expression add(NDSparseArray a, Variable b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }
  
  /** Create a addition expression for a Variable and a NDSparseArray.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Variable
      @param a The NDSparseArray
      @return The output expression.
  
  */
  public static Expression add(Variable b, NDSparseArray a) {
    Expression t = Expr.constTerm(a);
    // The constant goes first even though the Variable is the first argument. This is harmless,
    // since addition with equal coefficients is order-free.
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }


  /** Create a addition expression for a Matrix and a Variable.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The Matrix
      @param b The Variable
      @return The output expression.
  
  */
  public static Expression add(Matrix a, Variable b) {
    Expression t = constTerm(a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }
  
  /** Create a addition expression for a Variable and a Matrix.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Variable
      @param a The Matrix
      @return The Output expression.
  
  */
  public static Expression add(Variable b, Matrix a) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }

  
  /** Create a addition expression for a Variable and scalar.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The constant
      @param b The Variable to pick shape from
      @return The output expression.
  
  */
  public static Expression add(double a, Variable b) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }
  
  /** Create a addition expression for a Variable and scalar.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Variable to pick shape from
      @param a The constant
      @return The output expression.
  
  */
  public static Expression add(Variable b, double a) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(t,1.0,b.asExpr(),1.0);
  }

  /** Create a addition expression for a double[][] and a Variable.
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */

  public static Expression add(double[][] e2dd,Variable e1)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),1.0);
  }

  /** Create a addition expression for a double[] and a Variable.
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */ 

  public static Expression add(double[] e2dd,Variable e1)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),1.0);
  }

  /** Create a addition expression for a Variable and a double[][].
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */
  
  public static Expression add(Variable e1,double[][] e2dd)
  {
    Expression _a = Expr.constTerm(e2dd);
    // The Variable is moved after the constant term. The sum is the same either way.
    return Expr.add_(_a,1.0,e1.asExpr(),1.0);
  }

  /** Create a addition expression for a Variable and a double[].
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */

  public static Expression add(Variable e1,double[] e2dd)
  {
    Expression _a = Expr.constTerm(e2dd);
    return Expr.add_(_a,1.0,e1.asExpr(),1.0);
  }


  /** Create a addition expression for two Variables.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The Variable operand
      @param b The Variable operand
      @return The output expression
  
  */
  public static Expression add(Variable a, Variable b) {
    return Expr.add_(a.asExpr(),1.0,b.asExpr(),1.0);
  }
  
  /** Create a addition expression for a NDSparseArray and an expression.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The NDSparseArray operand
      @param b The expression operand
      @return The output expression.
  
  */
  public static Expression add(NDSparseArray a, Expression b) {
    Expression t = Expr.constTerm(a);
    // The constant is passed second here while the argument list has it first. Since both
    // coefficients are 1.0, the order does not change the sum.
    return Expr.add_(b,1.0,t,1.0);
  }
  
  /** Create a addition expression for an expression and a NDSparseArray.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The expression operand
      @param b The NDSparseArray operand
      @return The output expression.
 */
  
  public static Expression add(Expression a, NDSparseArray b) {
    Expression t = Expr.constTerm(b);
    return Expr.add_(a,1.0,t,1.0);
  }
  
  /** Create a addition expression for a matrix and an expression.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The Matrix operand
      @param b The expression operand
      @return The output expression.
 */
  
  public static Expression add(Matrix a, Expression b) {
    Expression t = Expr.constTerm(a);
    return Expr.add_(b,1.0,t,1.0);
  }
  
  /** Create a addition expression for an expression and a matrix.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param a The expression operand
      @param b The Matrix operand
      @return The output expression.
 */
  
  public static Expression add(Expression a, Matrix b) {
    Expression t = Expr.constTerm(b);
    return Expr.add_(a,1.0,t,1.0);
  }
  
  /** Create a addition expression for a scalar and an Expression.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Scalar
      @param a The Expression
      @return The output expression.
  
  */
  public static Expression add(double b, Expression a) {
    Expression t = Expr.constTerm(a.shape(),b);
    return Expr.add_(a,1.0,t,1.0);
  }
  
  /** Create a addition expression for an Expression and a scalar.
     This is elementwise operation similar to native Expr.add(Expr,Expr), just 
     more convenient.
  
      @param b The Expression
      @param a The Scalar
      @return The output expression.
  
  */
  public static Expression add(Expression b, double a) {
    Expression t = Expr.constTerm(b.shape(),a);
    return Expr.add_(b,1.0,t,1.0);
  }
  
  /** Create a addition expression for a double[][] and an Expression.
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */

  public static Expression add(double[][] e2dd,Expression e1)
  {
    Expression _a = constTerm(e2dd);
    return add_(e1,1.0,_a,1.0);
  }

  /** Create a addition expression for a double[] and an Expression.
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */ 

  public static Expression add(double[] e2dd,Expression e1)
  {
    Expression _a = constTerm(e2dd);
    return add_(e1,1.0,_a,1.0);
  }

  /** Create a addition expression for an Expression and a double[][].
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */
  
  public static Expression add(Expression e1,double[][] e2dd)
  {
    Expression _b = constTerm(e2dd);
    return add_(e1,1.0,_b,1.0);
  }

  /** Create a addition expression for an Expression and a double[].
  This is elementwise operation similar to native Expr.add(Expr,Expr), just more
  convenient.
  */

  public static Expression add(Expression e1,double[] e2dd)
  {
    Expression _b = constTerm(e2dd);
    return add_(e1,1.0,_b,1.0);
  }

  /**
   * The Variable is wrapped by asExpr so that add_ receives two expressions.
   */
  public static Expression add(Expression a, Variable b) {
    return add_(a,1.0,b.asExpr(),1.0);
  }
  
  public static Expression add(Variable b, Expression a) {
    return add_(b.asExpr(),1.0,a,1.0);
  }
  
  /**
   * This is the general case for addition: both operands have weight 1.0.
   */
  public static Expression add(Expression a, Expression b) {
    return add_(a,1.0,b,1.0);
  }


  /**
   * @return The Set over which the expression is defined.
   */
  @Override
  public Set shape() { return shape_p; }
  
  /**
   * @return The Set over which the expression is defined.
   */
  @Override
  public Set getShape() { return shape_p; }
  
  /**
   * @return A model that the expression is a part of.
   */
  @Override
  public Model getModel() { return model; }   


  /**
   * This field is returned unchanged by both shape() and getShape().
   */
  private Set shape_p;
  
  private Model model;

  /**
   * Checks the raw data of a sparse linear expression and throws ExpressionError on the first rule
   * it breaks. Row i uses the entries subj[ptrb[i]] up to subj[ptrb[i+1]-1] with the matching cof
   * values. For example, ptrb {0,2,3} gives m = 2 rows and nnz = 3, with row 0 using entries 0 and
   * 1 and row 1 using entry 2.
   */
  private static void validateData(long [] ptrb,
				   Variable [] v,
				   long [] subj,
				   double [] cof,
				   double [] bfix,
				   Set shape,
				   long [] inst) {
    // There is one row per gap between offsets, so ptrb has m+1 entries.
    int m = ptrb.length - 1;
    // The last offset is the total number of nonzeros. subj and cof must both have exactly this
    // length.
    long nnz = ptrb[ptrb.length-1];

    // The flag holds the total element count of all the variables, used as the upper bound for
    // subj.
    long size = 0;	
    if (v == null)		   
      throw new ExpressionError("Array v must not be null");	 
    // Every variable must be non-null, since each one adds its size to the bound that subj entries
    // must stay under.
    for (int i = 0; i<v.length; ++i)
      { 
	if (v[i] == null)
	  throw new ExpressionError("Array elements of v must not be null");
	  
	// The size is summed as a long, so the total of all variable sizes is kept without int
	// overflow.
	size += v[i].size();
      }

    if (ptrb.length < 1)
      throw new ExpressionError("Array 'ptrb' in expression has wrong size");
    // Both the subj and cof arrays carry one entry per nonzero. With ptrb {0,2,3}, each must have
    // length 3.
    if (nnz != subj.length)
      throw new ExpressionError("Array 'subj' in expression has wrong size");
    if (nnz != cof.length)
      throw new ExpressionError("Array 'cof' in expression has wrong size");
    // bfix is optional. When it is given, it holds one fixed term per row.
    if (bfix != null && m != bfix.length)
      throw new ExpressionError("Array 'bfix' in expression has wrong length");
    
    // A shape, when present, ties the rows to positions in it. The inst check that follows depends
    // on the shape size.
    if ( shape != null )
      {
        // An inst shorter than shape.size means the rows are sparse. It must then give one shape
        // index per row, so it has length m. If inst is null, or at least as long as shape.size,
        // the rows are dense and shape.size must equal m. A non-null inst with no shape is
        // rejected.
        if ( inst != null && inst.length < shape.size )
	  {
	    if ( inst.length != ptrb.length-1 )
	      throw new ExpressionError("Array 'inst' in expression has wrong length");

	    if ( inst.length > 0 )
	      {
	        // The first index is checked on its own because the loop below compares each entry
	        // with the one before it. An empty inst skips both checks, which only fits m = 0.
	        if ( inst[0] < 0 || inst[0] >= shape.size )
	          throw new ExpressionError("Array 'inst' contains an invalid index");
	  
	        boolean test = true;
	        // Indices must lie in [0, shape.size) and be strictly increasing, so duplicates and
	        // unsorted input fail. With shape.size 5, inst {1,4} passes, while {4,1} or {1,1}
	        // fail. The flag keeps false once set, and the error is raised only after the loop
	        // ends.
	        for (int i = 1; i< inst.length; ++i)
	          {
                    long _bt = shape.size;
	            test = test && inst[i] >= 0 && inst[i] < _bt && inst[i] > inst[i-1];
	          }
	
                if (test == false)
	          throw new ExpressionError("Invalid array 'inst'");
	      }
	  }
        else if ( shape.size != ptrb.length - 1 )
	  throw new ExpressionError("Array 'ptrb' in expression has wrong length");
      }
    else if ( inst != null )
      throw new ExpressionError("Undefined expression shape");


    // Both offsets are zero, so ptrb and subj are read from their first element.
    int pad1 = 0;
    int pad2 = 0;

    /* Check ptrb consistency ... */
    if (ptrb[0] != 0L)
      throw new ExpressionError("Invalid 'ptrb' argument in expression");

    // The same flag is reused for the ptrb and subj checks, so it is reset before each one.
    boolean test = true;
    // ptrb must never decrease, so no row has a negative count. Two equal neighbours mean an empty
    // row.
    for (int i = 0; i < m; ++i)
      test = test && ptrb[i+pad1] <= ptrb[i+1+pad1];
  
    if (test == false)
      throw new ExpressionError("Invalid 'ptrb' argument in expression");

    test = true;
    // Each subj entry is a position in the elements of all of v laid end to end. With sizes 3 and
    // 4, size is 7, so valid entries are 0 to 6.
    for (long i = 0; i < nnz; ++i)
      test = test && subj[(int)i+pad2] >= 0 && subj[(int)i+pad2] < size;

    if (test == false)
      throw new ExpressionError("Invalid 'subj' argument in expression");
  }

    
  /**
   * The model is taken from the first term only. It is null for a null or empty array, and the
   * other terms are not compared.
   */
  private static Model extractModel( Variable [] terms)
  {
    return ( terms == null || terms.length == 0 ) ? null : terms[0].getModel();
  }
} /* class Expr */
