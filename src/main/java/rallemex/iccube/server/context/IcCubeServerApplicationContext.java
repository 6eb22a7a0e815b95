package rallemex.iccube.server.context;

import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;
import rallemex.iccube.server.loggers.OlapLoggerLevelManager;
import rallemex.iccube.server.print.IcCubePrintComponentConfiguration;
import rallemex.iccube.server.request.processor.print.IcCubePrintService;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;
import rallemex.iccube.server.scheduler.runtime.IcCubeScheduler;
import rallemex.iccube.server.scheduler.runtime.IcCubeSchedulerKind;
import rallemex.iccube.ux.builder.service.UxBuilderSchemaService;

import java.util.EnumMap;
import java.util.Map;

/**
 * What the server shares between all its sessions and requests, around the OLAP engine's own
 * application context.
 */
public class IcCubeServerApplicationContext {

  private final IcCubeServerConfiguration configuration;
  private final OlapEngineApplicationContext olapEngineApplicationContext;
  private final OlapLoggerLevelManager loggerLevelManager;
  private final IcCubePrintService printService;

  public IcCubeServerApplicationContext(IcCubeServerConfiguration configuration, OlapEngineApplicationContext olapEngineApplicationContext) {
    this.configuration = configuration;
    this.olapEngineApplicationContext = olapEngineApplicationContext;
    this.loggerLevelManager = new OlapLoggerLevelManager(configuration.getProperties());
    this.printService = new IcCubePrintService(IcCubePrintComponentConfiguration.create(configuration.getProperties()));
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

  public UxBuilderSchemaService getPersistentSchemaService(OlapRuntimeContext context) {
    return new UxBuilderSchemaService();
  }

  public void createReportRepository() {
  }

  public void shutdownReportRepository() {
  }

  public void onGarbageCollectorActivity(String name, long updateMS, long freeMemory, long totalMemory, long maxMemory) {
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
    this.schedulers.putAll(schedulers);
  }

  public IcCubeScheduler getScheduler(IcCubeSchedulerKind kind) {
    return schedulers.get(kind);
  }
}
