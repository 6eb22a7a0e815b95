package rallemex.iccube.olap.loggers;

import org.apache.log4j.Logger;

/**
 * The loggers of the server, one per area.
 */
public abstract class OlapLoggers {

  public static final Logger GENERAL = Logger.getLogger("icCube.general");
  public static final Logger SERVER = Logger.getLogger("icCube.server");
  public static final Logger AUTHORIZATION = Logger.getLogger("icCube.authorization");
  public static final Logger BUILDER = Logger.getLogger("icCube.builder");
  public static final Logger JDBC = Logger.getLogger("icCube.jdbc");
  public static final Logger GVI_REQUEST = Logger.getLogger("icCube.gvi.request");
  public static final Logger GVI_REQUEST_META = Logger.getLogger("icCube.gvi.request.meta");
  public static final Logger UX_REQUEST = Logger.getLogger("icCube.ux.request");
  public static final Logger UX_REQUEST_BUILDER = Logger.getLogger("icCube.ux.request.builder");
  public static final Logger PRINT = Logger.getLogger("icCube.print");
  public static final Logger SCHEDULER = Logger.getLogger("icCube.scheduler");
  public static final Logger DOC_REPOSITORY = Logger.getLogger("icCube.docRepository");
  public static final Logger SERVICE = Logger.getLogger("icCube.service");
}
