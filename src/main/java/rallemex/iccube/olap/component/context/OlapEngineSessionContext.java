/*
 * Holds what stays fixed over one user's session on the engine: the application context, the
 * session id, whether it is session-less, the principal and the locale. It also holds one set of
 * MDX executors created with the session. Request contexts read the application context and locale
 * from here.
 */
package rallemex.iccube.olap.component.context;

import rallemex.iccube.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.schema.OlapSchema;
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
  private final Locale userLocale;
  /**
   * One executor set per session, created with it and shared by every request that reaches it
   * through this context.
   */
  private final OlapMdxExecutors mdxExecutors = new OlapMdxExecutors();

  public OlapEngineSessionContext(OlapEngineApplicationContext applicationContext, boolean sessionLess, String sessionId, OlapPrincipal principal, @Nullable IOlapContextLoggers loggers) {
    this.applicationContext = applicationContext;
    this.sessionLess = sessionLess;
    this.sessionId = sessionId;
    this.principal = principal;
    // The locale is read once from the engine component when the session is built, so a later
    // change of the engine's locale does not reach an existing session.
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

  public OlapMdxExecutors getMdxExecutors() {
    return mdxExecutors;
  }

  /**
   * The calculated members a request of this session looks up: those of the schema or cube.
   */
  public IOlapCalculatedMembers getCalcMemberManagerForLookup(OlapSchema schema, OlapCalculatedMemberManager manager) {
    // The manager passed in is returned unchanged, so a lookup sees exactly that schema's or
    // cube's calculated members.
    return manager;
  }
}
