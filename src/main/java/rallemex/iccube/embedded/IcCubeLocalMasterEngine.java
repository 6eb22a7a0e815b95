/*
 * Builds and serves the parts of a single local server. The HTTP component, the tenant and backup
 * holders, the GWT, print and XMLA processors and the XMLA proxy are made with the object. The
 * application contexts, the UX and GVI processors and the GVI services are made only in
 * setUpServicesAndComponents, and the authentication, print, request status and scheduler getters
 * read the context that call assigns. start then only prepares the docs repository and logs. GWT
 * requests are refused with UnsupportedOperationException, and shutdown stops the GVI services
 * after the base engine.
 */
package rallemex.iccube.embedded;

import rallemex.common.exception.CdException;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.iccube.authorization.service.OlapPermissionsService;
import rallemex.iccube.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.gwt.base.shared.comm.GwtReply;
import rallemex.iccube.gwt.base.shared.comm.request.GwtQuery;
import rallemex.iccube.gwt.base.shared.model.GwtInfo;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.notification.OlapNotificationService;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.service.GviService;
import rallemex.iccube.olap.service.geocoder.GeoService;
import rallemex.iccube.pub.authentication.IOlapAuthenticationService;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.IcCubeServerListener;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;
import rallemex.iccube.server.configuration.IcCubeServerProperties;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.http.IcCubeHttpComponent;
import rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestProcessor;
import rallemex.iccube.server.request.processor.gwt.IcCubeGwtRequestProcessor;
import rallemex.iccube.server.request.processor.print.IcCubePrintRequestProcessor;
import rallemex.iccube.server.request.processor.print.IcCubePrintService;
import rallemex.iccube.server.request.processor.xmla.IcCubeXmlaRequestProcessor;
import rallemex.iccube.server.request.request.gwt.IcCubeGwtServerRequest;
import rallemex.iccube.server.request.request.gwt.IcCubeGwtServerRequestContext;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduler;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.tenants.OlapTenantManager;
import rallemex.iccube.ux.common.model.UxModeTypeRepository;
import rallemex.iccube.ux.processor.UxRequestProcessor;
import rallemex.xmla.server.iccube.server.engine.XmlaServerProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The engine of a single server, master of its own data: it creates the application contexts, the
 * permissions service, the request processors and the services.
 */
public class IcCubeLocalMasterEngine extends IcCubeEngine {

  /**
   * Minutes an on-the-fly role is kept unused.
   */
  public static final int ON_THE_FLY_ROLE_IDLE_PERIOD_MIN = 30;
  /**
   * 10 * 1024 * 1024 = 10485760. It is passed to the HTTP component, which
   * getHttpMaxFormContentSize reads it back from.
   */
  public static final int HTTP_MAX_FORM_CONTENT_SIZE = 10 * 1024 * 1024;

  /**
   * These are kept here as well as in the base class because createApplicationContext needs them
   * again at set-up.
   */
  private final OlapLixContent lixContent;
  private final OlapNotificationService notificationService;

  /**
   * These final components exist from construction, so their getters work before set-up.
   */
  private final IcCubeHttpComponent httpComponent = new IcCubeHttpComponent(HTTP_MAX_FORM_CONTENT_SIZE);
  private final OlapTenantManager tenantManager = new OlapTenantManager();
  private final M_BackupManagerContainer backupManager = new M_BackupManagerContainer();
  private final UxModeTypeRepository uxModelTypeRepository = new UxModeTypeRepository();
  private final IcCubeGwtRequestProcessor gwtRequestProcessor = new IcCubeGwtRequestProcessor();
  private final IcCubePrintRequestProcessor printRequestProcessor = new IcCubePrintRequestProcessor();
  private final IcCubeXmlaRequestProcessor xmlaRequestProcessor = new IcCubeXmlaRequestProcessor();
  private final XmlaServerProxy xmlaServerProxy = new XmlaServerProxy();

  /**
   * Assigned only in setUpServicesAndComponents.
   */
  private UxRequestProcessor uxRequestProcessor;
  private IcCubeGviRequestProcessor gviRequestProcessor;
  /**
   * Filled at set-up, where each service is registered with the GVI processor; shutdown calls
   * shutdownNow on each.
   */
  private final List<GviService<?, ?>> services = new ArrayList<>();

  public IcCubeLocalMasterEngine(CdFatalErrorHandler fatalErrorHandler, OlapLixContent lixContent, OlapNotificationService notificationService, OlapRuntime runtime,
          IcCubeServerConfiguration configuration, OlapDirectories directories, boolean withMultiTenant) {
    super(fatalErrorHandler, lixContent, notificationService, runtime, configuration, directories, withMultiTenant);
    this.lixContent = lixContent;
    this.notificationService = notificationService;
  }

  /**
   * The server's application context, around the OLAP engine's, as the engine sets it up.
   */
  public static IcCubeServerApplicationContext createApplicationContext(OlapRuntime runtime, IcCubeServerConfiguration configuration, OlapDirectories directories,
          OlapLixContent lixContent, OlapNotificationService notificationService) {
    // The engine component takes the JVM default locale at the time of this call.
    OlapEngineComponent component = new OlapEngineComponent(lixContent, Locale.getDefault());
    OlapPermissionsService permissions = new OlapPermissionsService(directories.getRolesDirectory__(), ON_THE_FLY_ROLE_IDLE_PERIOD_MIN);
    // Each call makes new executors and cache managers, so two calls give two independent
    // contexts.
    OlapEngineApplicationContext engineContext = new OlapEngineApplicationContext(runtime, directories, component, notificationService, permissions,
            new OlapMdxExecutorsManager(), new OlapCacheManager());
    IcCubeServerApplicationContext context = new IcCubeServerApplicationContext(configuration, engineContext);
    // getScheduler delegates to the context that holds these schedulers.
    context.setSchedulers(IcCubeScheduler.createSchedulers(directories));
    return context;
  }

  @Override
  public void setUpServicesAndComponents() throws CdException {
    // Order matters: the context is built before anything that reads it, and the GVI processor
    // exists before the services are registered with it. applicationContext and
    // olapEngineApplicationContext are fields of the base engine.
    applicationContext = createApplicationContext(runtime, configuration, directories, lixContent, notificationService);
    olapEngineApplicationContext = applicationContext.getOlapEngineApplicationContext();
    uxRequestProcessor = UxRequestProcessor.create();
    gviRequestProcessor = IcCubeGviRequestProcessor.create();
    // If createServices throws, the contexts and processors are already set but no GVI service is
    // registered.
    services.addAll(createServices(configuration));
    services.forEach(gviRequestProcessor::registerService);
  }

  @Override
  public void start(@Nullable IcCubeServerListener listener, boolean withMultiTenant) throws Exception {
    // Calls the base engine's docs repository set-up before logging the started line.
    setupDocsRepositoryNow();
    OlapLoggers.GENERAL.info("[startup] " + getShortName() + " started");
  }

  @Override
  public int getHttpSessionCount() {
    return httpComponent.getSessionCount();
  }

  @Override
  public int getHttpMaxFormContentSize() {
    return httpComponent.getMaxFormContentSize();
  }

  /**
   * No XMLA server runs in this build.
   */
  @Override
  public int getXmlaSessionCount() {
    return 0;
  }

  @Override
  public OlapTenantManager getTenantManager() {
    return tenantManager;
  }

  @Override
  public IOlapAuthenticationService getAuthenticationService() {
    // Goes through the application context that setUpServicesAndComponents builds, as do the print
    // service, request status and scheduler getters.
    return applicationContext.getAuthenticationService();
  }

  @Override
  public void setAuthenticationService(IOlapAuthenticationService authenticationService) {
    applicationContext.setAuthenticationService(authenticationService);
  }

  @Nullable
  @Override
  public IcCubePrintService getPrintService() {
    return applicationContext.getPrintService();
  }

  @Override
  public boolean isPrintServiceSetupOnError() {
    // The print service comes from the application context, and this engine reports no set-up
    // error for it.
    return false;
  }

  @Override
  public IcCubeRequestStatusManager getRequestStatusManager() {
    return applicationContext.getRequestStatusManager();
  }

  @Override
  public IcCubeGwtRequestProcessor getGwtRequestProcessor() {
    return gwtRequestProcessor;
  }

  @Override
  public UxRequestProcessor getUxRequestProcessor() {
    return uxRequestProcessor;
  }

  @Override
  public IcCubeGviRequestProcessor getGviRequestProcessor() {
    return gviRequestProcessor;
  }

  @Override
  public IcCubePrintRequestProcessor getPrintRequestProcessor() {
    return printRequestProcessor;
  }

  @Override
  public IcCubeXmlaRequestProcessor getXmlaRequestProcessor() {
    return xmlaRequestProcessor;
  }

  @Override
  public XmlaServerProxy getXmlaServerProxy() {
    return xmlaServerProxy;
  }

  @Override
  public IcCubeScheduler getScheduler(IcCubeSchedulerKind kind) {
    return applicationContext.getScheduler(kind);
  }

  @Override
  public M_BackupManagerContainer getBackupManager() {
    return backupManager;
  }

  /**
   * No plug-ins in this build.
   */
  @Nullable
  @Override
  public OlapConfPluginClassProcessor createUiModelConverterPluginClassProcessor(boolean reload) {
    return null;
  }

  @Nullable
  @Override
  public OlapConfPluginClassProcessor createUxModelPluginClassProcessor(boolean reload) {
    return null;
  }

  @Override
  public UxModeTypeRepository getUxModelTypeRepository() {
    return uxModelTypeRepository;
  }

  /**
   * The users known from the users directory (a file a user, named after it).
   */
  @Override
  public List<String> getKnownUserNames() {
    // Reads the users directory straight from the configuration's data directory. listFiles gives
    // null when the directory is missing or unreadable, and the list is then empty; the isFile
    // filter leaves out sub-directories.
    List<String> names = new ArrayList<>();
    File[] files = new File(configuration.getDataDirectory(), OlapDirectories.USERS).listFiles(File::isFile);
    if (files != null) {
      for (File file : files) {
        String name = file.getName();
        // Drops the last extension: 'admin.xml' gives 'admin' and 'a.b.json' gives 'a.b'. A name
        // whose only dot leads, such as '.profile', is kept whole because dot is 0. 'x.xml' and
        // 'x.json' both give 'x', and the order is that of listFiles.
        int dot = name.lastIndexOf('.');
        names.add(dot > 0 ? name.substring(0, dot) : name);
      }
    }
    return names;
  }

  @Override
  public GwtInfo submitAndWaitGwtRequestEx(GwtQuery query, IcCubeEngineUserHelper sessionHelper) {
    // All three GWT entry points throw UnsupportedOperationException, so callers must not route
    // admin console requests to this engine.
    throw new UnsupportedOperationException("the GWT (admin console) requests are not processed by this build");
  }

  @Override
  public GwtReply<? extends GwtInfo> submitAndWaitGwtRequest(IcCubeGwtServerRequest request, IcCubeGwtServerRequestContext requestContext) {
    throw new UnsupportedOperationException("the GWT (admin console) requests are not processed by this build");
  }

  @Override
  public void fireGwtRequest(GwtQuery query, IcCubeEngineUserHelper sessionHelper) {
    throw new UnsupportedOperationException("the GWT (admin console) requests are not processed by this build");
  }

  @Override
  public String getShortName() {
    // Used in the startup log line of start.
    return "local-master";
  }

  @Override
  public void shutdown() {
    // The base engine shuts down first, then each GVI service; the list is empty if set-up never
    // ran.
    super.shutdown();
    services.forEach(GviService::shutdownNow);
  }

  /**
   * The services the GVI requests reach, configured from the server settings: the geocoder (its
   * settings are the "geocoder." ones, e.g. geocoder.CACHE_DIRECTORY) when any is given.
   */
  public static List<GviService<?, ?>> createServices(IcCubeServerConfiguration configuration) throws OlapConfigurationException {
    IcCubeServerProperties properties = configuration.getProperties();
    List<GviService<?, ?>> services = new ArrayList<>();
    // A geocoder is made only when at least one property starts with 'geocoder.'; with none, the
    // list stays empty.
    if (!properties.getPropertiesStartingWith("geocoder.").isEmpty()) {
      GeoService geocoder = new GeoService();
      // The geocoder asks for names without the prefix, and each lookup adds it back:
      // 'CACHE_DIRECTORY' reads 'geocoder.CACHE_DIRECTORY', which is null when unset.
      geocoder.configure(name -> properties.getNullableProperty("geocoder." + name));
      services.add(geocoder);
    }
    return services;
  }
}
