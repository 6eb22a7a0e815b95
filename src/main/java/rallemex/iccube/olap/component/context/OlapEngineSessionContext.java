package rallemex.iccube.olap.component.context;

import rallemex.iccube.pub.principal.OlapPrincipal;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A user's session on the OLAP engine.
 */
public class OlapEngineSessionContext {

  private final OlapEngineApplicationContext applicationContext;
  private final boolean sessionLess;
  private final String sessionId;
  private final OlapPrincipal principal;
  @Nullable
  private final IOlapContextLoggers loggers;
  private final Locale userLocale;

  public OlapEngineSessionContext(OlapEngineApplicationContext applicationContext, boolean sessionLess, String sessionId, OlapPrincipal principal, @Nullable IOlapContextLoggers loggers) {
    this.applicationContext = applicationContext;
    this.sessionLess = sessionLess;
    this.sessionId = sessionId;
    this.principal = principal;
    this.loggers = loggers;
    this.userLocale = applicationContext.getOlapEngineComponent().getLocale();
  }

  public OlapEngineApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public boolean isSessionLess() {
    return sessionLess;
  }

  public String getSessionId() {
    return sessionId;
  }

  public OlapPrincipal getPrincipal() {
    return principal;
  }

  /**
   * The locale of the user: the engine's.
   */
  public Locale getUserLocale() {
    return userLocale;
  }

  @Nullable
  public IOlapContextLoggers getLoggers() {
    return loggers;
  }
}
