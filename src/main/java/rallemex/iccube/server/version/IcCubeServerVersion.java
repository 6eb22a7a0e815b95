/*
 * Holds the server's version as one constant, returned unchanged by get.
 */
package rallemex.iccube.server.version;

import rallemex.common.version.CdVersion;

/**
 * The version of this server.
 */
public abstract class IcCubeServerVersion {

  private static final CdVersion VERSION = new CdVersion(8, 4, 6);

  public static CdVersion get() {
    return VERSION;
  }
}
