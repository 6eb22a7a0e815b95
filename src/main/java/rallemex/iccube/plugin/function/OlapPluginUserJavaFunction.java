package rallemex.iccube.plugin.function;

/**
 * A Java function a plug-in adds to MDX. The functions of a plug-in are grouped by the class that
 * holds them (their outer class).
 */
public interface OlapPluginUserJavaFunction {
}
