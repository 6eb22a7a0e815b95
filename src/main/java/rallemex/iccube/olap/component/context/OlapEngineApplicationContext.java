/*
 * Bundles the services the engine builds once and hands to every session and request. All fields
 * are final and set only by the constructor, so each getter returns the same instance for the
 * context's whole life. The one derived answer, isAccessRightsLicensed, reads through the engine
 * component to its licence content on each call.
 */
package rallemex.iccube.olap.component.context;

import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.notification.OlapNotificationService;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.eval.cache.OlapCacheManager;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.runtime.OlapRuntime;

/**
 * What the OLAP engine shares between all its sessions and requests.
 */
public class OlapEngineApplicationContext {

  private final OlapRuntime runtime;
  private final OlapDirectories directories;
  private final OlapEngineComponent olapEngineComponent;
  private final OlapNotificationService notificationService;
  private final IOlapPermissionsService authorizationService;
  private final OlapMdxExecutorsManager mdxExecutorsManager;
  private final OlapCacheManager cacheManager;

  /**
   * Stores each argument as given, with no null check, so a null service fails only when its
   * getter's result is used.
   */
  public OlapEngineApplicationContext(OlapRuntime runtime, OlapDirectories directories, OlapEngineComponent olapEngineComponent, OlapNotificationService notificationService,
          IOlapPermissionsService authorizationService, OlapMdxExecutorsManager mdxExecutorsManager, OlapCacheManager cacheManager) {
    this.runtime = runtime;
    this.directories = directories;
    this.olapEngineComponent = olapEngineComponent;
    this.notificationService = notificationService;
    this.authorizationService = authorizationService;
    this.mdxExecutorsManager = mdxExecutorsManager;
    this.cacheManager = cacheManager;
  }

  public OlapRuntime getRuntime() {
    return runtime;
  }

  public OlapDirectories getDirectories() {
    return directories;
  }

  public OlapEngineComponent getOlapEngineComponent() {
    return olapEngineComponent;
  }

  public OlapNotificationService getNotificationService() {
    return notificationService;
  }

  public IOlapPermissionsService getAuthorizationService() {
    return authorizationService;
  }

  /**
   * Access rights (roles other than the administrator) are a licensed feature: a paying licence.
   */
  public boolean isAccessRightsLicensed() {
    // Not cached: a reset of the paying key in the licence content shows here at once. With no
    // verified licence the key is absent, so the flag reads false.
    return olapEngineComponent.getLixContent().isPayingLicense();
  }

  public OlapMdxExecutorsManager getMdxExecutorsManager() {
    return mdxExecutorsManager;
  }

  public OlapCacheManager getCacheManager() {
    return cacheManager;
  }
}
