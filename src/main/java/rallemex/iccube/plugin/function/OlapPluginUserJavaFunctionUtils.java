package rallemex.iccube.plugin.function;

/**
 * Helpers for the plug-ins' Java functions.
 */
public abstract class OlapPluginUserJavaFunctionUtils {

  /**
   * @return the documentation link fragment of the group of Java functions held by the class, e.g.
   * "server.mdx.Java%20Functions#MyFunctions" for "com.acme.MyFunctions".
   */
  public static String getGroupLink(String className) {
    return "server.mdx.Java%20Functions#" + className.substring(className.lastIndexOf('.') + 1);
  }
}
