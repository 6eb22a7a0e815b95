/*
 * Builds a server application context over a given data directory the way the engine does at
 * start, then hands out per-user request contexts for UX and GVI tests. The constructor sets up
 * the users, roles, WebPub, cubes and MDX queries directories before it creates the application
 * context, and it creates the report repository last. Every request context shares one session id
 * and takes its permissions from the engine's authorization service for its role. Static helpers
 * build parameter maps from key/value pairs and read definitions from XML.
 */
package rallemex.iccube;

import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.embedded.IcCubeEngineDirectoryHelper;
import rallemex.iccube.embedded.IcCubeLocalMasterEngine;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.notification.OlapNotificationService;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.pub.principal.OlapInternalPrincipal;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.runtime.OlapIdeaRuntime;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;
import rallemex.iccube.server.configuration.IcCubeServerProperties;
import rallemex.iccube.server.context.IcCubeServerApplicationContext;
import rallemex.iccube.server.context.IcCubeServerSessionContext;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequest;
import rallemex.iccube.server.request.request.gvi.IcCubeGviServerRequestContext;
import rallemex.iccube.ux.processor.UxServerRequestContext;

import jakarta.xml.bind.JAXB;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The server's contexts over a data directory, made as the engine makes them at start (its
 * directories, application context and docs repository), and the request contexts of a user.
 */
public final class TestServer {

  public final IcCubeServerApplicationContext app;
  public final OlapEngineApplicationContext engine;

  /**
   * @param settings the server properties: key, value, ...
   */
  public TestServer(File data, String... settings) throws Exception {
    OlapIdeaRuntime runtime = new OlapIdeaRuntime();
    Properties properties = new Properties();
    // The settings come as key/value pairs, e.g. ("a", "1") sets property a to 1.
    properties.putAll(params(settings));
    IcCubeServerConfiguration configuration = new IcCubeServerConfiguration(data, new IcCubeServerProperties(properties));
    IcCubeEngineDirectoryHelper.setUpUsersDirectory(runtime, configuration);
    IcCubeEngineDirectoryHelper.setUpRolesDirectory(runtime, configuration);
    IcCubeEngineDirectoryHelper.setUpWebPubDirectory(runtime, configuration);
    IcCubeEngineDirectoryHelper.setUpCubesDirectory(runtime, configuration);
    // UX tests need this directory: getStringsRepository answers null when the MDX queries
    // directory is not a directory.
    IcCubeEngineDirectoryHelper.setUpMdxQueriesDirectory(runtime, configuration);
    // The directories object is built over the runtime's virtual file system and the same data
    // directory.
    app = IcCubeLocalMasterEngine.createApplicationContext(runtime, configuration, new OlapDirectories(runtime.getVfs(), data), new OlapLixContent(),
        new OlapNotificationService());
    engine = app.getOlapEngineApplicationContext();
    app.createReportRepository();
  }

  public OlapRuntimeContext runtime() {
    // Each call creates a new runtime context for the engine.
    return OlapRuntimeContext.create(engine);
  }

  private IcCubeServerSessionContext session(String user, String role) {
    // Every session uses the id s1 and an internal principal for the given user and role.
    OlapEngineSessionContext session = new OlapEngineSessionContext(engine, false, "s1", new OlapInternalPrincipal(null, user, role, null), null);
    return new IcCubeServerSessionContext(app, null, "s1", session);
  }

  private OlapRolePermissions permissions(String role) {
    // The administrator role has its own permissions accessor; any other role is looked up by
    // name.
    return OlapPrincipal.ADMINISTRATOR_ROLE.equals(role) ? engine.getAuthorizationService().getAdministratorRolePermissions()
        : engine.getAuthorizationService().getRolePermissions(role);
  }

  /**
   * A UX request context of the administrator.
   */
  public UxServerRequestContext ux() {
    return new UxServerRequestContext(session("admin", OlapPrincipal.ADMINISTRATOR_ROLE), permissions(OlapPrincipal.ADMINISTRATOR_ROLE));
  }

  /**
   * A GVI request context of the user with that role; its parameters (key, value, ...) get tqx=reqId:7.
   */
  public IcCubeGviServerRequestContext gvi(String user, String role, String name, String... keyValues) {
    // tqx is put first, so keyValues can replace it with their own tqx.
    Map<String, String> params = params("tqx", "reqId:7");
    params.putAll(params(keyValues));
    return new IcCubeGviServerRequestContext(session(user, role), new IcCubeGviServerRequest(name, params), permissions(role));
  }

  public static Map<String, String> params(String... keyValues) {
    Map<String, String> params = new HashMap<>();
    // Pairs are read two at a time: an odd count fails on the last key with an index out of
    // bounds, and a repeated key keeps its last value.
    for (int i = 0; i < keyValues.length; i += 2) {
      params.put(keyValues[i], keyValues[i + 1]);
    }
    return params;
  }

  /**
   * A definition (data source, table...) read from its XML.
   */
  public static <T> T xml(Class<T> type, String xml) {
    // JAXB's static unmarshal reads the whole string, so the type must be a class that JAXB can
    // map.
    return JAXB.unmarshal(new StringReader(xml), type);
  }
}
