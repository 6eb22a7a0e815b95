/*
 * Declares one log4j logger per server area as shared constants, each fetched once when the class
 * is initialized. Log4j returns the same logger for the same name, so configuration set on a name
 * such as "olap.builder" applies to the matching constant.
 */
package rallemex.iccube.olap.loggers;

import org.apache.log4j.Logger;

/**
 * The loggers of the server, one per area.
 */
public abstract class OlapLoggers {

  public static final Logger GENERAL = Logger.getLogger("olap.general");
  public static final Logger SERVER = Logger.getLogger("olap.server");
  public static final Logger AUTHORIZATION = Logger.getLogger("olap.authorization");
  public static final Logger BUILDER = Logger.getLogger("olap.builder");
  public static final Logger JDBC = Logger.getLogger("olap.jdbc");
  /**
   * Dotted names form a log4j hierarchy: "olap.gvi.request.meta" inherits the level and appenders
   * of "olap.gvi.request" unless it is configured on its own.
   */
  public static final Logger GVI_REQUEST = Logger.getLogger("olap.gvi.request");
  public static final Logger GVI_REQUEST_META = Logger.getLogger("olap.gvi.request.meta");
  public static final Logger UX_REQUEST = Logger.getLogger("olap.ux.request");
  public static final Logger UX_REQUEST_BUILDER = Logger.getLogger("olap.ux.request.builder");
  public static final Logger PRINT = Logger.getLogger("olap.print");
  public static final Logger SCHEDULER = Logger.getLogger("olap.scheduler");
  public static final Logger DOC_REPOSITORY = Logger.getLogger("olap.docRepository");
  public static final Logger SERVICE = Logger.getLogger("olap.service");
}
