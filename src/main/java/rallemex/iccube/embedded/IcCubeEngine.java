/*
 * Abstract base of the embedded server engine that builds, wires and shuts down the server's
 * services. createAndSetup prepares the data directories, empties the temporary ones, constructs
 * the concrete engine and calls setUpServicesAndComponents once; the builder directory is prepared
 * only if that call left an OLAP engine context. The constructor first checks the license against
 * the server version and exits the JVM on failure, then starts background checkers, each owning
 * one thread that stops through a volatile flag plus an interrupt from shutdown. Internal GWT
 * requests run under a temporary administrator session that is destroyed when the call ends, and
 * onLixChange copies license upgrades onto the license content already in use.
 */
package rallemex.iccube.embedded;

import rallemex.common.exception.CdException;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdSizeUtils;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.iccube.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.iccube.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.iccube.de.schlichtherle.util.ObfuscatedString;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.gwt.base.shared.comm.GwtReply;
import rallemex.iccube.gwt.base.shared.comm.request.GwtQuery;
import rallemex.iccube.gwt.base.shared.model.GwtInfo;
import rallemex.iccube.gwt.shared.portlets.monitoring.command.plugins.GwtLoadAllPluginsQuery;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.info.OlapLixVerifier;
import rallemex.iccube.notification.IOlapNotificationListener;
import rallemex.iccube.notification.OlapNotificationService;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.IOlapContextLoggers;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.util.OlapOOM;
import rallemex.iccube.pub.authentication.IOlapAuthenticationService;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.pub.principal.OlapInternalPrincipal;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.log.OlapChattyRequest;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestInfo;
import rallemex.iccube.request.log.OlapRequestTracker;
import rallemex.iccube.request.log.OlapRequestType;
import rallemex.iccube.request.log.OlapRequestVerbosity;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.IcCubeServerListener;
import rallemex.iccube.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.iccube.server.bigbrother.counters.executor.IcBigBrotherMdxTaskQueueSizeCounter;
import rallemex.iccube.server.bigbrother.counters.executor.IcBigBrotherRequestTaskQueueSizeCounter;
import rallemex.iccube.server.bigbrother.counters.executor.IcBigBrotherTableLoadingTaskQueueSizeCounter;
import rallemex.iccube.server.bigbrother.counters.executor.IcBigBrotherTableProcessingTaskQueueSizeCounter;
import rallemex.iccube.server.bigbrother.counters.request.IcBigBrotherTotalLoadRequestCountCounter;
import rallemex.iccube.server.bigbrother.counters.request.IcBigBrotherTotalLoadRequestTimeCounter;
import rallemex.iccube.server.bigbrother.counters.request.IcBigBrotherTotalMdxRequestCountCounter;
import rallemex.iccube.server.bigbrother.counters.request.IcBigBrotherTotalMdxRequestTimeCounter;
import rallemex.iccube.server.bigbrother.counters.request.IcBigBrotherTotalOtherRequestCountCounter;
import rallemex.iccube.server.bigbrother.counters.request.IcBigBrotherTotalOtherRequestTimeCounter;
import rallemex.iccube.server.bigbrother.counters.session.IcBigBrotherHttpSessionCountCounter;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;
import rallemex.iccube.server.configuration.IcCubeServerProperties;
import rallemex.iccube.server.configuration.ai.IcCubeAIConfiguration;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.http.IcCubeHttpComponent;
import rallemex.iccube.server.loggers.OlapLoggerLevelManager;
import rallemex.iccube.server.request.executor.IcCubeServerTaskExecutor;
import rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestProcessor;
import rallemex.iccube.server.request.processor.gwt.IcCubeGwtRequestProcessor;
import rallemex.iccube.server.request.processor.print.IcCubePrintRequestProcessor;
import rallemex.iccube.server.request.processor.print.IcCubePrintService;
import rallemex.iccube.server.request.processor.xmla.IcCubeXmlaRequestProcessor;
import rallemex.iccube.server.request.request.gwt.IcCubeGwtServerRequest;
import rallemex.iccube.server.request.request.gwt.IcCubeGwtServerRequestContext;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduler;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.server.version.IcCubeServerVersion;
import rallemex.iccube.tenants.OlapTenantManager;
import rallemex.iccube.ux.builder.service.UxBuilderSchemaService;
import rallemex.iccube.ux.common.model.UxModeTypeRepository;
import rallemex.iccube.ux.processor.UxRequestProcessor;
import rallemex.xmla.server.iccube.server.engine.XmlaServerProxy;

import java.awt.SystemTray;
import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The two context fields are never assigned in this class, so the subclass must set them, normally
 * in setUpServicesAndComponents. Most getters below read olapEngineApplicationContext directly and
 * throw NullPointerException while it is still null.
 */
public abstract class IcCubeEngine {

  protected final OlapRuntime runtime;
  protected final IcCubeServerConfiguration configuration;
  protected final OlapDirectories directories;
  /**
   * Called by the license expiry check with code -2 and by the memory checker with code -1 when a
   * fatal license or memory condition is found.
   */
  private final CdFatalErrorHandler fatalErrorHandler;

  // Main application context
  protected IcCubeServerApplicationContext applicationContext;
  /**
   * Source of the authorization service, notification service, MDX executors, cache manager and
   * engine component that the getters and shutdown use.
   */
  protected OlapEngineApplicationContext olapEngineApplicationContext;

  /**
   * Created only when the license memory limit is not Integer.MAX_VALUE, so shutdown must
   * null-check it.
   */
  @Nullable
  private MemoryUsageChecker memoryUsageChecker;
  /**
   * Always created by the constructor, but reset and shutdown still null-check it.
   */
  @Nullable
  private UsageChecker usageChecker;
  @Nullable
  private OOMChecker oomChecker;
  /**
   * Created only when GC info is enabled in the server properties.
   */
  @Nullable
  private GcInfoLogger gcInfoLogger;
  /**
   * Null when no log directory is configured; getLogRoot then returns null.
   */
  @Nullable
  private OlapFileSystem logSystem;

  /**
   * Casts lix to OlapLixContent, which throws ClassCastException for any other type. The license
   * and version check runs before any field is assigned, so a failing check ends the process
   * before anything starts.
   */
  public IcCubeEngine(CdFatalErrorHandler fatalErrorHandler, Object lix, OlapNotificationService notificationService, OlapRuntime runtime, IcCubeServerConfiguration configuration, OlapDirectories directories, boolean withMultiTenant) {
    OlapLoggers.GENERAL.info("Creating the icCube Server...");
    OlapLixContent lixContent = (OlapLixContent) lix;
    try {
      // Ends the JVM with status -2 when the license does not cover the running server version;
      // the logged message is a fixed text followed by that version.
      if (!lixContent.isServerVersionAvailable(IcCubeServerVersion.get())) {
        OlapLoggers.GENERAL.error(new ObfuscatedString(new long[]{-2402174678674942310L, -4270542380485830787L,
                2051520693141554525L, 4669785332454042126L, 1396249906329762936L}).toString() + IcCubeServerVersion.get());
        System.exit(-2);
      }
    } catch (RuntimeException unlikely) {
      // A RuntimeException thrown by the check is treated like a failed check: the fixed text, the
      // version and the exception message are logged, then the JVM exits with status -2.
      OlapLoggers.GENERAL.error(new ObfuscatedString(new long[]{-3611075560756755019L, 5285465689351283483L,
              -8143556109290795758L, 2881027521273147789L, 362940020336359907L}).toString() + IcCubeServerVersion.get() + " : " + unlikely.getMessage());
      System.exit(-2);
    }
    IcCubeServerProperties serverProperties = configuration.getProperties();

    this.fatalErrorHandler = fatalErrorHandler;
    // our components...
    this.runtime = runtime;
    this.configuration = configuration;
    this.directories = directories;

    // the log directory is optional
    File logDirectory = IcCubeEngineHelper.getLogDirectory();
    // The log file system exists only when IcCubeEngineHelper finds a log directory.
    logSystem = logDirectory == null ? null : OlapFileSystem.createLogFileSystem(runtime, logDirectory);

    OlapLoggers.GENERAL.debug("[server] creating the icCube engine");
    // Started unconditionally; its thread sends expiry warnings and re-verifies the license expiry
    // date every hour.
    usageChecker = new UsageChecker(notificationService, lixContent);
    usageChecker.start();

    int limit = lixContent.getMemoryLimit();
    // Integer.MAX_VALUE marks an unlimited license, so no memory thread is started in that case.
    if (limit != Integer.MAX_VALUE) {
      memoryUsageChecker = new MemoryUsageChecker(lixContent);
      memoryUsageChecker.start();
    }

    if (serverProperties.isGcInfoActive()) {
      // The logging interval comes from the properties in milliseconds and is used directly as the
      // sleep time.
      gcInfoLogger = new GcInfoLogger(serverProperties.getGcInfoMillis());
      gcInfoLogger.start();
    }

    // Always started; it polls the out-of-memory flag once a minute.
    oomChecker = new OOMChecker(notificationService);
    oomChecker.start();
  }

  /**
   * Builds eleven counters in a fixed order: the HTTP session count, then count and time pairs for
   * load, MDX and other requests, then the queue sizes of the request, MDX, table loading and
   * table processing executors. The method is static and reads no engine state. A null
   * httpComponent is passed through to the session counter unchanged.
   */
  public static List<IcBigBrotherCounter> setupBigBrotherCounters(IcCubeRequestStatusManager requestStatusManager, IcCubeServerTaskExecutor taskExecutor, OlapMdxExecutorsManager mdxExecutorsManager,
          OlapBuilderTableExecutorPool tableExecutorPool, @Nullable IcCubeHttpComponent httpComponent) {
    List<IcBigBrotherCounter> counters = new ArrayList<>();
    // HTTP session
    counters.add(new IcBigBrotherHttpSessionCountCounter(httpComponent));
    // Request counters & timing
    counters.add(new IcBigBrotherTotalLoadRequestCountCounter(requestStatusManager));
    counters.add(new IcBigBrotherTotalLoadRequestTimeCounter(requestStatusManager));
    counters.add(new IcBigBrotherTotalMdxRequestCountCounter(requestStatusManager));
    counters.add(new IcBigBrotherTotalMdxRequestTimeCounter(requestStatusManager));
    counters.add(new IcBigBrotherTotalOtherRequestCountCounter(requestStatusManager));
    counters.add(new IcBigBrotherTotalOtherRequestTimeCounter(requestStatusManager));
    // Executors' queue size
    counters.add(new IcBigBrotherRequestTaskQueueSizeCounter(taskExecutor));
    counters.add(new IcBigBrotherMdxTaskQueueSizeCounter(mdxExecutorsManager));
    counters.add(new IcBigBrotherTableLoadingTaskQueueSizeCounter(tableExecutorPool));
    counters.add(new IcBigBrotherTableProcessingTaskQueueSizeCounter(tableExecutorPool));
    return counters;
  }

  /**
   * Sets up the directories, creates the engine and its services and components, and creates the builder directory.
   *
   * @param fatalErrorHandler   the handler of fatal errors.
   * @param lix                 the license content.
   * @param notificationService the notification service.
   * @param runtime             the runtime object to use throughout the application.
   * @param configuration       the application properties.
   * @param directories         the application directories manager.
   * @param withMultiTenant     whether the tenants directory has to be set up.
   * @return a ready to use icCube engine.
   * @throws CdException in case of unrecoverable error during creation/startup.
   */
  public static IcCubeEngine createAndSetup(CdFatalErrorHandler fatalErrorHandler, Object lix, OlapNotificationService notificationService, OlapRuntime runtime, IcCubeServerConfiguration configuration,
          OlapDirectories directories, boolean withMultiTenant) throws CdException {

    // Same cast as in the constructor, so a non-license object fails here before any directory is
    // touched.
    OlapLixContent lixContent = (OlapLixContent) lix;

    // The tenants directory is prepared only in multi-tenant mode; all the other directories below
    // are always prepared.
    if (withMultiTenant) {
      IcCubeEngineDirectoryHelper.setUpTenantsDirectory(runtime, configuration);
    }
    IcCubeEngineDirectoryHelper.setUpUsersDirectory(runtime, configuration);
    IcCubeEngineDirectoryHelper.setUpRolesDirectory(runtime, configuration);
    IcCubeEngineDirectoryHelper.setUpWebPubDirectory(runtime, configuration);
    IcCubeEngineDirectoryHelper.setUpCubesDirectory(runtime, configuration);
    IcCubeEngineDirectoryHelper.setUpMdxQueriesDirectory(runtime, configuration);
    // Emptied before the engine is constructed, so no file left in tmp or schemaData by an earlier
    // run is seen by the new engine.
    cleanupTmpDirectories(directories);
    // The concrete engine is always a local master engine, and its constructor may end the JVM if
    // the license check fails.
    IcCubeEngine engine = new IcCubeLocalMasterEngine(fatalErrorHandler, lixContent, notificationService, runtime, configuration, directories, withMultiTenant);

    // Must run before the builder directory step, because that step reads the contexts this call
    // assigns.
    engine.setUpServicesAndComponents();

    // When setup leaves the OLAP engine context null, the builder directory is skipped and the
    // engine is still returned.
    if (engine.olapEngineApplicationContext != null) {
      OlapEngineApplicationContext engineAppContext = engine.olapEngineApplicationContext;
      IcCubeServerApplicationContext appContext = engine.getApplicationContext();
      // A runtime context built from the engine context is needed to obtain the persistent schema
      // service that the builder directory setup uses.
      OlapRuntimeContext rContext = OlapRuntimeContext.create(engineAppContext);
      UxBuilderSchemaService service = appContext.getPersistentSchemaService(rContext);
      IcCubeEngineDirectoryHelper.setUpBuilderDirectory(runtime.getVfs(), configuration, engine.getOlapEngineComponent(), service);
    }
    return engine;
  }

  /**
   * Logs the absolute path of each directory, then calls the virtual file system's empty on tmp
   * first and on schemaData second.
   */
  private static void cleanupTmpDirectories(OlapDirectories directories) {
    CdVFileSystem vfs = directories.getVfs();
    File tmp = directories.getTmpDirectory__();
    OlapLoggers.GENERAL.info("[startup] cleanup /tmp directory content [" + tmp.getAbsolutePath() + "]");
    vfs.empty(tmp);
    File schemaData = directories.getSchemaDataDirectory__();
    OlapLoggers.GENERAL.info("[startup] cleanup /schemaData directory content [" + schemaData.getAbsolutePath() + "]");
    vfs.empty(schemaData);
  }

  /**
   * Delegates to the engine component, so it needs olapEngineApplicationContext to be set.
   */
  public Locale getLocale() {
    return getOlapEngineComponent().getLocale();
  }

  public OlapRuntime getRuntime() {
    return runtime;
  }

  public IcCubeServerConfiguration getConfiguration() {
    return configuration;
  }

  public boolean isFileSystemRootVisibleInDocs() {
    // Reads the configuration properties on each call instead of caching the value.
    IcCubeServerProperties serverProperties = configuration.getProperties();
    return serverProperties.isFileSystemRootVisibleInDocs();
  }

  @Nullable
  public OlapFileSystem getLogRoot() {
    return logSystem;
  }

  public OlapDirectories getDirectories__() {
    return directories;
  }

  public abstract int getHttpSessionCount();

  public abstract int getXmlaSessionCount();

  public IcCubeServerApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public OlapEngineApplicationContext getOlapEngineApplicationContext() {
    return olapEngineApplicationContext;
  }

  public abstract OlapTenantManager getTenantManager();

  /**
   * Retreive the servlet context attribute for the given name.
   *
   * @param name the name of the attribute from the servlet context.
   * @param <T> the returned type of the attribute.
   * @return the attributes stored in the servlet context or {@code null} if it does not exist.
   */
  @Nullable
  public <T> T getServletContextAttribute(String name) {
    // The base engine has no servlet context and always returns null; a subclass can override this
    // to supply attributes.
    return null;
  }

  public abstract IOlapAuthenticationService getAuthenticationService();

  public abstract void setAuthenticationService(IOlapAuthenticationService authenticationService);

  public IOlapPermissionsService getAuthorizationService() {
    // Like the other delegating getters, this dereferences olapEngineApplicationContext without a
    // null check.
    return olapEngineApplicationContext.getAuthorizationService();
  }

  @Nullable
  public abstract IcCubePrintService getPrintService();

  public abstract boolean isPrintServiceSetupOnError();

  public OlapNotificationService getNotificationService() {
    return olapEngineApplicationContext.getNotificationService();
  }

  public boolean isUxActive() {
    // The base engine reports the UX part as inactive; a subclass may override this.
    return false;
  }

  public boolean isAuthorizationLicensed() {
    return olapEngineApplicationContext.isAccessRightsLicensed();
  }

  public OlapMdxExecutorsManager getMdxExecutorsManager() {
    return olapEngineApplicationContext.getMdxExecutorsManager();
  }

  public OlapCacheManager getCacheManager() {
    return olapEngineApplicationContext.getCacheManager();
  }

  public abstract IcCubeRequestStatusManager getRequestStatusManager();

  public abstract IcCubeGwtRequestProcessor getGwtRequestProcessor();

  public abstract UxRequestProcessor getUxRequestProcessor();

  public abstract IcCubeGviRequestProcessor getGviRequestProcessor();

  public abstract IcCubePrintRequestProcessor getPrintRequestProcessor();

  public abstract IcCubeXmlaRequestProcessor getXmlaRequestProcessor();

  public abstract XmlaServerProxy getXmlaServerProxy();

  public OlapEngineComponent getOlapEngineComponent() {
    return olapEngineApplicationContext.getOlapEngineComponent();
  }

  public abstract IcCubeScheduler getScheduler(IcCubeSchedulerKind kind);

  public abstract M_BackupManagerContainer getBackupManager();

  @Nullable
  public abstract OlapConfPluginClassProcessor createUiModelConverterPluginClassProcessor(boolean reload);

  @Nullable
  public abstract OlapConfPluginClassProcessor createUxModelPluginClassProcessor(boolean reload);

  public abstract UxModeTypeRepository getUxModelTypeRepository();

  // called once from createAndSetup
  public abstract void setUpServicesAndComponents() throws CdException;

  /**
   * Loads every plugin through an internal GWT query run under a temporary administrator session.
   * Any exception is logged as a warning and swallowed, so a broken plugin does not stop startup.
   */
  protected void setUpPlugins() {
    try {
      GwtLoadAllPluginsQuery loadAllPlugins = new GwtLoadAllPluginsQuery();
      submitAndWaitGwtRequestEx(loadAllPlugins);
    } catch (Exception ex) {
      OlapLoggers.GENERAL.warn("Could not setup the plugins properly!", ex);
    }
  }

  public abstract List<String> getKnownUserNames();

  public abstract void start(@Nullable IcCubeServerListener listener, boolean withMultiTenant) throws Exception;

  /**
   * Creates the report repository first, then applies the logger level overrides through the
   * application context's logger level manager.
   */
  public void setupDocsRepositoryNow() {
    applicationContext.createReportRepository();
    OlapLoggerLevelManager loggers = applicationContext.getLoggerLevelManager();
    loggers.applyOverrides();
  }

  public GwtReply<? extends GwtInfo> submitAndWaitGwtRequest(GwtQuery query) {
    // The null tenant is cast so that the call picks the OlapTenant overload rather than another
    // two-argument one.
    return submitAndWaitGwtRequest(query, (OlapTenant) null);
  }

  /**
   * Wraps an internal GWT query in a tracked request. The request id is built from the GWT request
   * type and the query's client UUID, and chattiness and verbosity come from the query.
   */
  public GwtReply<? extends GwtInfo> submitAndWaitGwtRequest(GwtQuery query, @Nullable OlapTenant tenant) {
    OlapRequestId requestId = OlapRequestId.next(OlapRequestType.GWT, query.getClientUUID());
    OlapChattyRequest chattyRequest = IcCubeGwtServerRequest.isChattyRequest(query);
    OlapRequestVerbosity verbosity = IcCubeGwtServerRequest.getVerbosity(query);
    OlapRequestInfo requestInfo = new OlapRequestInfo(requestId, chattyRequest, verbosity);
    // The tracker is told the request started before the session exists, and the outer finally
    // reports it done even if session creation or the request throws.
    OlapRequestTracker.onInternalSubmitStarted(requestInfo);
    try {
      IcCubeEngineUserHelper sessionHelper = createIcCubeUserSessionContext(null, tenant);
      try {
        IcCubeGwtServerRequest request = new IcCubeGwtServerRequest(requestId, query);
        IcCubeGwtServerRequestContext requestContext = createIcCubeUserRequestContext(sessionHelper, request);
        // The session is used for this one request only; the inner finally destroys it whether the
        // request succeeds or fails.
        return submitAndWaitGwtRequest(request, requestContext);
      } finally {
        sessionHelper.onSessionDestroyed();
      }
    } finally {
      OlapRequestTracker.onInternalSubmitDone(requestInfo);
    }
  }

  public GwtInfo submitAndWaitGwtRequestEx(GwtQuery query) {
    return submitAndWaitGwtRequestEx(query, (OlapTenant) null);
  }

  /**
   * Creates a fresh administrator session for this call alone and always destroys it in the
   * finally block after the abstract overload returns or throws.
   */
  public GwtInfo submitAndWaitGwtRequestEx(GwtQuery query, @Nullable OlapTenant tenant) {
    IcCubeEngineUserHelper sessionHelper = createIcCubeUserSessionContext(null, tenant);
    try {
      return submitAndWaitGwtRequestEx(query, sessionHelper);
    } finally {
      sessionHelper.onSessionDestroyed();
    }
  }

  /**
   * Unlike the overloads above, the caller owns sessionHelper and must destroy it.
   */
  public abstract GwtInfo submitAndWaitGwtRequestEx(GwtQuery query, IcCubeEngineUserHelper sessionHelper);

  public abstract GwtReply<? extends GwtInfo> submitAndWaitGwtRequest(IcCubeGwtServerRequest request, IcCubeGwtServerRequestContext requestContext);

  public abstract void fireGwtRequest(GwtQuery query, IcCubeEngineUserHelper sessionHelper);

  public IcCubeEngineUserHelper createIcCubeUserSessionContext(@Nullable IOlapContextLoggers loggers) {
    return createIcCubeUserSessionContext(loggers, null);
  }

  /**
   * Builds a session-aware administrator session with no HTTP session. The principal has a fixed
   * internal user name and the administrator role name from the authorization service. Each call
   * gets a new random UUID as its session id, so callers must call onSessionDestroyed on the
   * returned helper, as both submit methods do.
   */
  public IcCubeEngineUserHelper createIcCubeUserSessionContext(@Nullable IOlapContextLoggers loggers, @Nullable OlapTenant tenant) {
    // we always use icCube as user with the administrator role
    IOlapPermissionsService authorizationServiceWrapper = olapEngineApplicationContext.getAuthorizationService();
    OlapRolePermissions permissions = authorizationServiceWrapper.getAdministratorRolePermissions();
    OlapPrincipal principal = new OlapInternalPrincipal(tenant, "icCube", permissions.getRoleName(), null);
    String sessionId = UUID.randomUUID().toString();

    // must be session aware
    boolean sessionLess = false;
    OlapEngineSessionContext engineSessionContext = new OlapEngineSessionContext(applicationContext.getOlapEngineApplicationContext(), sessionLess, sessionId, principal, loggers);
    // The null argument means no HTTP session backs this internal session.
    IcCubeServerSessionContext sessionContext = new IcCubeServerSessionContext(applicationContext, null, sessionId, engineSessionContext);
    return new IcCubeEngineUserHelper(principal, permissions, sessionContext);
  }

  public abstract String getShortName();

  /**
   * Attaches the helper's administrator permissions to the request, so internal GWT requests run
   * with administrator rights.
   */
  protected IcCubeGwtServerRequestContext createIcCubeUserRequestContext(IcCubeEngineUserHelper sessionHelper, IcCubeGwtServerRequest request) {
    return new IcCubeGwtServerRequestContext(sessionHelper.getSessionContext(), request, sessionHelper.getPermissions());
  }

  /**
   * Stops the shared ping scheduler and the background checker threads first; their stop methods
   * only set a flag and interrupt, without waiting. It then shuts down the MDX executors, the
   * engine component, the authorization service and the report repository. The notification
   * service stops last, after the checkers that call it have been told to stop.
   */
  public void shutdown() {
    // dont' forget to close ourselves
    if (IcCubeEnginePingHelper.scheduler != null) {
      IcCubeEnginePingHelper.scheduler.shutdownNow();
    }
    if (gcInfoLogger != null) {
      gcInfoLogger.stop();
    }
    if (usageChecker != null) {
      usageChecker.stop();
    }
    if (memoryUsageChecker != null) {
      memoryUsageChecker.stop();
    }
    if (oomChecker != null) {
      oomChecker.stop();
    }
    // Executors and engine component are null-checked, but the context itself is not, so shutdown
    // needs olapEngineApplicationContext to be set.
    OlapMdxExecutorsManager mdxExecutors = olapEngineApplicationContext.getMdxExecutorsManager();
    if (mdxExecutors != null) {
      mdxExecutors.shutdownNow();
    }
    OlapEngineComponent olapEngineComponent = getOlapEngineComponent();
    if (olapEngineComponent != null) {
      olapEngineComponent.shutdownNow(true);
    }
    IOlapPermissionsService perms = olapEngineApplicationContext.getAuthorizationService();
    perms.shutdownNow();
    applicationContext.shutdownReportRepository();

    OlapNotificationService notificationService = olapEngineApplicationContext.getNotificationService();
    notificationService.stop();
  }

  public boolean supportSystemTray() {
    // Any Throwable, including errors from loading the AWT classes, is logged as a warning and
    // reported as no tray support.
    try {
      return SystemTray.isSupported();
    } catch (Throwable ex) {
      OlapLoggers.SERVER.warn("[awt] could not determine System tray support", ex);
      return false;
    }
  }

  /**
   * Copies only upgrades from a newly deployed license onto the license object held by the engine
   * component, changing that object in place. Nothing happens unless both the new and the current
   * license are paying ones, and every comparison sits inside the check that both expiry dates are
   * non-null. Example: a current user limit of 10 and a new one of 25 sets 25, while a new limit
   * of 5 keeps 10.
   */
  public void onLixChange(File file, OlapLixContent lixContent) {
    // install
    // upgrade
    // downgrade is ignored
    OlapLoggers.SERVER.info("[license] hot deployment");
    if (!lixContent.isPayingLicense()) {
      return;
    }
    // Cannot un-install..
    OlapLixContent prevLixContent = getOlapEngineComponent().getLixContent();
    if (!prevLixContent.isPayingLicense()) {
      return;
    }
    boolean diSomething = false;
    Date prevNotAfter = prevLixContent.getNotAfter();
    Date notAfter = lixContent.getNotAfter();
    if (prevNotAfter != null && notAfter != null) {
      // Only a later expiry date replaces the current one; an earlier or equal date is ignored.
      if (notAfter.compareTo(prevNotAfter) > 0) {
        OlapLoggers.SERVER.info("[license] upgraded expiry date: " + notAfter);
        prevLixContent.reset(OlapLixContent.notAfter, notAfter);
        if (usageChecker != null) {
          // Resetting the usage checker clears its sent-warning flags, so the 30, 7 and 1 day
          // warnings can fire again for the new expiry date.
          usageChecker.reset();
        }
        diSomething = true;
      }
      int prevUserLimit = prevLixContent.getUserLimit();
      int userLimit = lixContent.getUserLimit();
      if (userLimit > prevUserLimit) {
        OlapLoggers.SERVER.info("[license] upgraded user limit: " + userLimit);
        prevLixContent.reset(OlapLixContent.userLimit, userLimit);
        diSomething = true;
      }
      int prevMemoryLimit = prevLixContent.getMemoryLimit();
      int memoryLimit = lixContent.getMemoryLimit();
      // The memory thread exists only if the limit was not unlimited at construction; an upgrade
      // does not start one.
      if (memoryLimit > prevMemoryLimit) {
        OlapLoggers.SERVER.info("[license] upgraded memory limit: " + memoryLimit);
        prevLixContent.reset(OlapLixContent.memoryLimit, memoryLimit);
        diSomething = true;
      }
      boolean prevRealTime = prevLixContent.isRealTimeAvailable();
      boolean realTime = lixContent.isRealTimeAvailable();
      // Moving to real time also turns on incremental load with an unlimited load count, and the
      // engine component is upgraded to real time at once.
      if (!prevRealTime && realTime) {
        OlapLoggers.SERVER.info("[license] upgraded to real time");
        prevLixContent.reset(OlapLixContent.realTime, true);
        // also enable incremental load
        prevLixContent.reset(OlapLixContent.incrLoad, true);
        prevLixContent.reset(OlapLixContent.incrLoadCount, Integer.MAX_VALUE);
        getOlapEngineComponent().upgradeToRealTime();
        diSomething = true;
      }
      // The remaining features follow one rule: a feature is switched on only when the new license
      // has it and the current one does not, and no feature is ever switched off.
      if (!prevLixContent.isAsyncLoadReadAvailable() && lixContent.isAsyncLoadReadAvailable()) {
        OlapLoggers.SERVER.info("[license] upgraded to async. load");
        prevLixContent.reset(OlapLixContent.asyncLoad, true);
        diSomething = true;
      }
      if (!prevLixContent.isTablePartitioningAvailable() && lixContent.isTablePartitioningAvailable()) {
        OlapLoggers.SERVER.info("[license] upgraded to table partitioning");
        prevLixContent.reset(OlapLixContent.tablePartitioning, true);
        diSomething = true;
      }
      if (!prevLixContent.isFactsPartitioningAvailable() && lixContent.isFactsPartitioningAvailable()) {
        OlapLoggers.SERVER.info("[license] upgraded to facts partitioning");
        prevLixContent.reset(OlapLixContent.factsPartitioning, true);
        diSomething = true;
      }
      if (!prevLixContent.isIndexPartitioningAvailable() && lixContent.isIndexPartitioningAvailable()) {
        OlapLoggers.SERVER.info("[license] upgraded to index partitioning");
        prevLixContent.reset(OlapLixContent.indexPartitioning, true);
        diSomething = true;
      }
      if (!prevLixContent.isMmapFactsAvailable() && lixContent.isMmapFactsAvailable()) {
        OlapLoggers.SERVER.info("[license] upgraded to facts in files");
        prevLixContent.reset(OlapLixContent.mmapFacts, true);
        diSomething = true;
      }
      // version is updated after all the rest
      if (diSomething) {
        prevLixContent.reset(OlapLixContent.issued, lixContent.getIssued());
        prevLixContent.reset(OlapLixContent.major, lixContent.getMajor());
        prevLixContent.reset(OlapLixContent.minor, lixContent.getMinor());
        prevLixContent.reset(OlapLixContent.patch, lixContent.getPatch());
      }
    }
  }

  public boolean isReportVizEnabled() {
    // The three report flags below read the server properties on every call.
    IcCubeServerProperties props = getConfiguration().getProperties();
    return props.isReportVizEnabled();
  }

  public boolean isReportV8Enabled() {
    IcCubeServerProperties props = getConfiguration().getProperties();
    return props.isReportV8Enabled();
  }

  public boolean hasReportingAndDashboards() {
    IcCubeServerProperties props = getConfiguration().getProperties();
    return props.hasReportingAndDashboards();
  }

  public abstract int getHttpMaxFormContentSize();

  public IcCubeAIConfiguration getAIConfiguration() {
    return configuration.getAIConfiguration();
  }

  /**
   * Holds one garbage collector bean and the cumulative collection time last seen for it, read
   * once in the constructor.
   */
  static class GcInfo {

    private final GarbageCollectorMXBean bean;
    private long latestTime;

    public GcInfo(GarbageCollectorMXBean bean) {
      this.bean = bean;
      this.latestTime = bean.getCollectionTime();
    }

    /**
     * Returns the milliseconds spent collecting since the previous call, or -1 if the total did
     * not grow. Example: last seen 120 and now 150 returns 30 and stores 150; a second call at 150
     * returns -1.
     */
    public long update() {
      long time = bean.getCollectionTime();
      if (time > latestTime) {
        long update = time - latestTime;
        latestTime = time;
        return update;
      }
      return -1;
    }
  }

  /**
   * One flag per warning threshold; reset replaces the whole object instead of clearing the flags.
   */
  class UsageCheckerNotification {

    boolean notified30;
    boolean notified7;
    boolean notified1;
  }

  /**
   * Holds the license data and does the two periodic tasks: sending expiry warnings and verifying
   * the expiry date.
   */
  class UsageCheckerLogic {

    final OlapLixContent licenseData;
    final OlapNotificationService notificationService;
    /**
     * Volatile because reset can run on the thread that deploys a new license while the checker
     * thread reads the field.
     */
    volatile UsageCheckerNotification notification;

    UsageCheckerLogic(OlapNotificationService notificationService, Object lix) {
      this.notificationService = notificationService;
      licenseData = (OlapLixContent) lix;
      this.notification = new UsageCheckerNotification();
    }

    void reset() {
      this.notification = new UsageCheckerNotification();
    }

    /**
     * Any exception from the expiry verification, security exceptions included, goes to the fatal
     * error handler with code -2 and a fixed message.
     */
    void check() {
      try {
        OlapLixVerifier.verifyExpiryDate(fatalErrorHandler, licenseData);
      } catch (Exception ex) { // including SecurityExceptions..
        fatalErrorHandler.handle(new ObfuscatedString(new long[]{3197561416441482040L,
                -3890094734801402401L, -982492658566057926L}).toString(), -2);
      }
    }

    /**
     * Sends at most one warning per call, testing the smallest threshold first. Example: with 5
     * days left and notified7 false, the 7-day warning is sent, and its callback also sets
     * notified30, so the 30-day warning never follows. No warning is sent when there is no expiry
     * date or it has passed, and any exception is swallowed.
     */
    void notifyExpiry() {
      try {
        Date expiryDate = licenseData.getNotAfter();
        if (expiryDate == null) {
          return;
        }
        int remaining = OlapLixContent.getRemainingDays(expiryDate);
        if (remaining <= 0) { // passed
          return;
        }
        // The object is captured in a local so that a callback arriving after a reset marks the
        // old object and leaves the fresh flags untouched.
        final UsageCheckerNotification current = this.notification;
        // Flags are set only in onNotified, so if the service never reports the warning as
        // delivered, the next hourly call sends it again.
        if (remaining <= 1 && !current.notified1) {
          notificationService.onLicenseExpiryWarning(new IOlapNotificationListener() {
            public void onNotified() {
              current.notified1 = current.notified30 = current.notified7 = true;
            }

            public void onFinally() {
            }
          }, expiryDate);
        } else if (remaining <= 7 && !current.notified7) {
          notificationService.onLicenseExpiryWarning(new IOlapNotificationListener() {
            public void onNotified() {
              current.notified7 = current.notified30 = true;
            }

            public void onFinally() {
            }
          }, expiryDate);
        } else if (remaining <= 30 && !current.notified30) {
          notificationService.onLicenseExpiryWarning(new IOlapNotificationListener() {
            public void onNotified() {
              current.notified30 = true;
            }

            public void onFinally() {
            }
          }, expiryDate);
        }
      } catch (Exception ex) { // do nothing
      }
    }
  }

  /**
   * Runs a thread named gc that wakes every given number of milliseconds and, for each collector
   * whose collection time grew, logs a warning with the elapsed time and the free, total and max
   * heap. The map of collector state is used only by that thread.
   */
  class GcInfoLogger {

    private final Map<GarbageCollectorMXBean, GcInfo> gcInfos = new IdentityHashMap<>();
    private final Thread thread;
    private volatile boolean requestToStop;

    GcInfoLogger(final int millis) {
      this.thread = new Thread(new Runnable() {

        public void run() {
          // An interrupt from stop ends the sleep early; the body still runs once more before the
          // flag ends the loop.
          while (!requestToStop) {
            try {
              Thread.sleep(millis);
            } catch (InterruptedException ex) {
            }
            try {
              List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
              int size = beans.size();
              for (int i = 0; i < size; i++) {
                GarbageCollectorMXBean bean = beans.get(i);
                GcInfo gcInfo = gcInfos.get(bean);
                if (gcInfo == null) {
                  // A collector met for the first time starts from its current total, so its first
                  // tick reports only later growth.
                  gcInfos.put(bean, gcInfo = new GcInfo(bean));
                }
                long updateMS = gcInfo.update();
                if (updateMS != -1) {
                  long maxM = Runtime.getRuntime().maxMemory();
                  long totalM = Runtime.getRuntime().totalMemory();
                  long freeM = Runtime.getRuntime().freeMemory();

                  String max = CdSizeUtils.format(maxM);
                  String total = CdSizeUtils.format(totalM);
                  String free = CdSizeUtils.format(freeM);
                  String info = " ( free:" + free + " / total:" + total + " / max:" + max + " )";

                  String name = gcInfo.bean.getName();
                  String update = updateMS + "ms";
                  OlapLoggers.GENERAL.warn("[GC] (" + name + ") : " + update + info);
                  // Activity is forwarded only once the subclass has set the application context.
                  if (applicationContext != null) {
                    applicationContext.onGarbageCollectorActivity(name, updateMS, freeM, totalM, maxM);
                  }
                }
              }
            } catch (Exception ex) {
              // Any exception ends the thread for good, so GC logging stops until the next
              // restart.
              OlapLoggers.GENERAL.fatal("[GC] error : ", ex);
              break;
            }
          }
        }

      }, "gc");
    }

    public void start() {
      thread.start();
    }

    /**
     * Notify this GC logging so that it exits. Note that this method is allowed to return without blocking until the thread has ended.
     */
    public void stop() {
      requestToStop = true;
      thread.interrupt();
    }

  }


  /**
   * Runs a thread that every five seconds compares used heap, total minus free, with the license
   * memory limit in megabytes. The limit is read again on each pass, so a raised limit applies at
   * the next check.
   */
  class MemoryUsageChecker {

    private final Thread thread;
    private volatile boolean requestToStop;

    MemoryUsageChecker(final OlapLixContent lixContent) {
      this.thread = new Thread(new Runnable() {

        public void run() {
          while (!requestToStop) {
            int limit = lixContent.getMemoryLimit();
            if (limit == Integer.MAX_VALUE) { // unlimited..do nothing
              continue;
            }
            // The long factors keep the product from overflowing int. Example: a limit of 2048
            // gives 2048 * 1024 * 1024 = 2147483648 bytes.
            long maxAmount = limit * 1024L * 1024L;
            Runtime.getRuntime().maxMemory();//We do NOT care about -Xmx !
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();
            long usedMemory = totalMemory - freeMemory;

            //actual usage is beyond..
            if (usedMemory > maxAmount) {
              OlapLoggers.GENERAL.error("authorized memory usage exceeded [" + usedMemory + "/" + maxAmount + "]");
              fatalErrorHandler.handle("authorized memory usage exceeded", -1);
            }
            try {
              Thread.sleep(5000);
            } catch (InterruptedException ex) {
              // do not handle interruption
            }
          }
        }
      });
    }

    public void start() {
      thread.start();
    }

    /**
     * Notify this checker so that it exits. Note that this method is allowed to return without blocking until the thread has ended.
     */
    public void stop() {
      requestToStop = true;
      thread.interrupt();
    }
  }

  /**
   * Runs a thread named uc that sends any due expiry warning, sleeps one hour and then verifies
   * the expiry date. The first verification therefore comes an hour after start, and a stop
   * request during the sleep skips it.
   */
  class UsageChecker {

    final UsageCheckerLogic logic;
    final Thread thread;
    volatile boolean requestToStop;

    UsageChecker(OlapNotificationService notificationService, OlapLixContent lix) {
      this.logic = new UsageCheckerLogic(notificationService, lix);
      this.thread = new Thread(new Runnable() {

        public void run() {
          while (!requestToStop) {
            logic.notifyExpiry();
            try {
              Thread.sleep(3600000); // 60min
            } catch (InterruptedException ex) {
              // do not handle interruption
            }
            if (!requestToStop) {
              logic.check();
            }
          }
        }
      }, "uc");
    }

    /**
     * Ignored once stop has been requested, so a stopped checker keeps its flags.
     */
    public void reset() {
      if (!requestToStop) {
        logic.reset();
      }
    }

    public void start() {
      thread.start();
    }

    /**
     * Notify this checker so that it exits. Note that this method is allowed to return without blocking until the thread has ended.
     */
    public void stop() {
      requestToStop = true;
      thread.interrupt();
    }
  }

  /**
   * Runs a thread named oom that every 60 seconds reads the global out-of-memory flag. Once the
   * flag is set, it logs an error on every pass but sends the internal-error notification only on
   * the first.
   */
  class OOMChecker {

    final Thread thread;
    /**
     * Not volatile because only the checker thread reads and writes it.
     */
    boolean notified = false;
    volatile boolean requestToStop;

    OOMChecker(OlapNotificationService notificationService) {
      this.thread = new Thread(new Runnable() {

        public void run() {
          while (!requestToStop) {
            try {
              Thread.sleep(60000);
            } catch (InterruptedException ex) {
              // do not handle interruption
            }
            if (OlapOOM.oom) {
              try {
                // one shot (notification)
                if (!notified) {
                  notified = true;
                  // Any Throwable from notifying or logging is swallowed so the thread keeps
                  // running.
                  notificationService.onInternalError("out-of-memory : restart icCube as soon as possible");
                }
                OlapLoggers.SERVER.error("out-of-memory : restart icCube as soon as possible");
              } catch (Throwable t) {
                // do nothing
              }
            }
          }
        }
      }, "oom");
    }

    public void start() {
      thread.start();
    }

    public void stop() {
      requestToStop = true;
      thread.interrupt();
    }
  }
}
