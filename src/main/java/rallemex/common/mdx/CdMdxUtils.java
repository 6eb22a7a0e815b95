package rallemex.common.mdx;

public abstract class CdMdxUtils {

  /**
   * A name as written between MDX brackets: each "]" doubled, e.g. "a]b" gives "a]]b".
   */
  public static String escape(String name) {
    return name.replace("]", "]]");
  }
}
