package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

/**
 * A function of the registry that a plug-in's Java function stands behind.
 */
public class OlapJavaFunction extends OlapFunction {

  private final OlapPluginUserJavaFunction function;

  public OlapJavaFunction(String name, OlapPluginUserJavaFunction function) {
    super(name);
    this.function = function;
  }

  public OlapPluginUserJavaFunction getFunction() {
    return function;
  }
}
