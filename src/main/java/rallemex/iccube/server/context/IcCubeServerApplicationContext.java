/*
 * Holds the state that all sessions and requests share: the configuration, the engine's
 * application context, and the logger-level manager, print service and authentication service that
 * the constructor builds from the configuration's properties. The docs repository exists only
 * between createReportRepository and shutdownReportRepository; getDocsRepository throws outside
 * that window, so callers must run after creation. Schedulers are copied in by setSchedulers and
 * then looked up by kind. The authentication service and the docs repository are volatile, so a
 * replacement or shutdown done on one thread is seen by request threads without locking.
 */
package rallemex.iccube.server.context;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.embedded.IcCubeLocalMasterEngine;
import rallemex.iccube.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.iccube.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.authentication.IOlapAuthenticationService;
import rallemex.iccube.server.authentication.IcCubeServerAuthenticationService;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;
import rallemex.iccube.server.loggers.OlapLoggerLevelManager;
import rallemex.iccube.server.print.IcCubePrintComponentConfiguration;
import rallemex.iccube.server.request.processor.print.IcCubePrintService;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduler;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.ux.builder.service.UxBuilderSchemaService;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What the server shares between all its sessions and requests, around the OLAP engine's own
 * application context.
 */
public class IcCubeServerApplicationContext {

  private final IcCubeServerConfiguration configuration;
  private final OlapEngineApplicationContext olapEngineApplicationContext;
  private final OlapLoggerLevelManager loggerLevelManager;
  private final IcCubePrintService printService;
  private volatile IOlapAuthenticationService authenticationService;
  /**
   * The current time in milliseconds, written in base 36 with the digits 0-9 and a-z (a value of
   * 36 would read 10), and fixed for the life of this object.
   */
  private final String userRevision = Long.toString(System.currentTimeMillis(), 36);
  @Nullable
  private volatile OlapDocsRepository docsRepository;

  public IcCubeServerApplicationContext(IcCubeServerConfiguration configuration, OlapEngineApplicationContext olapEngineApplicationContext) {
    this.configuration = configuration;
    this.olapEngineApplicationContext = olapEngineApplicationContext;
    this.loggerLevelManager = new OlapLoggerLevelManager(configuration.getProperties());
    this.printService = new IcCubePrintService(IcCubePrintComponentConfiguration.create(configuration.getProperties()));
    // The initial service, built from the properties; setAuthenticationService may replace it at
    // any later time.
    this.authenticationService = new IcCubeServerAuthenticationService(configuration.getProperties());
  }

  public IcCubeServerConfiguration getConfiguration() {
    return configuration;
  }

  public OlapEngineApplicationContext getOlapEngineApplicationContext() {
    return olapEngineApplicationContext;
  }

  public IcCubePrintService getPrintService() {
    return printService;
  }

  public OlapLoggerLevelManager getLoggerLevelManager() {
    return loggerLevelManager;
  }

  /**
   * Builds a new service on each call, without reading the context argument.
   */
  public UxBuilderSchemaService getPersistentSchemaService(OlapRuntimeContext context) {
    return new UxBuilderSchemaService();
  }

  /**
   * Creates the docs repository on the docs directory (created when missing).
   */
  public void createReportRepository() {
    OlapDirectories directories = olapEngineApplicationContext.getDirectories();
    File docs = directories.getDocsDirectory__();
    // mkdirs runs only when the path is not already a directory and also creates missing parents;
    // a false result, for example when the path is an existing file, throws before the repository
    // is assigned.
    if (!docs.isDirectory() && !docs.mkdirs()) {
      throw new CdRuntimeException("Could not create the docs directory [" + docs.getAbsolutePath() + "]");
    }
    OlapDocsWebReportingHelper.setup(configuration.getProperties());
    docsRepository = new OlapDocsRepository(directories.getVfs(), docs);
    OlapLoggers.DOC_REPOSITORY.info("[docs] repository [" + docs.getAbsolutePath() + "]");
  }

  public void shutdownReportRepository() {
    // From here on getDocsRepository throws until createReportRepository runs again.
    docsRepository = null;
  }

  public void onGarbageCollectorActivity(String name, long updateMS, long freeMemory, long totalMemory, long maxMemory) {
    // Only writes a debug line to the server logger; the numbers are logged as the caller passes
    // them.
    OlapLoggers.SERVER.debug("[GC] " + name + " " + updateMS + "ms (free:" + freeMemory + " total:" + totalMemory + " max:" + maxMemory + ")");
  }

  private final IcCubeRequestStatusManager requestStatusManager = new IcCubeRequestStatusManager();
  private final Map<IcCubeSchedulerKind, IcCubeScheduler> schedulers = new EnumMap<>(IcCubeSchedulerKind.class);

  public IcCubeRequestStatusManager getRequestStatusManager() {
    return requestStatusManager;
  }

  /**
   * Set up by the engine (see IcCubeLocalMasterEngine.createApplicationContext): one a kind.
   */
  public void setSchedulers(Map<IcCubeSchedulerKind, IcCubeScheduler> schedulers) {
    // putAll adds to the existing map, so a later call replaces entries of the same kind and keeps
    // the others; an EnumMap rejects a null key.
    this.schedulers.putAll(schedulers);
  }

  public IcCubeScheduler getScheduler(IcCubeSchedulerKind kind) {
    // Null for a kind that was never set.
    return schedulers.get(kind);
  }

  /**
   * @throws CdRuntimeException when the repository is not created (or shut down).
   */
  public OlapDocsRepository getDocsRepository(OlapRuntimeContext context) {
    // The volatile field is read once into a local, so a concurrent shutdown cannot null it
    // between the check and the return.
    OlapDocsRepository repository = docsRepository;
    if (repository == null) {
      throw new CdRuntimeException("The docs repository is not available");
    }
    return repository;
  }

  public IOlapAuthenticationService getAuthenticationService() {
    return authenticationService;
  }

  /**
   * Replaces the authentication of the settings (e.g. by an authentication plug-in's).
   */
  public void setAuthenticationService(IOlapAuthenticationService authenticationService) {
    this.authenticationService = authenticationService;
  }

  public int getHttpMaxFormContentSize() {
    // The engine's constant, not a value read from server.properties.
    return IcCubeLocalMasterEngine.HTTP_MAX_FORM_CONTENT_SIZE;
  }

  /**
   * Changes at each start of the server, so the web clients reload what they cache of the users
   * (e.g. their photos).
   */
  public String getUserRevision() {
    return userRevision;
  }
}
