package rallemex.iccube.olap.util;

/**
 * Set once the server has run out of memory.
 */
public abstract class OlapOOM {

  public static volatile boolean oom;
}
