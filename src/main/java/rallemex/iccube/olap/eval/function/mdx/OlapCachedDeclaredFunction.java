/*
 * Holds no state and has no behavior beyond its no-argument constructor.
 */
package rallemex.iccube.olap.eval.function.mdx;

public class OlapCachedDeclaredFunction {

    public OlapCachedDeclaredFunction() {

    }
}
