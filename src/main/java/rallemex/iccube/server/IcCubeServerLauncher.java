/*
 * Wires up a server in order: the runtime, the configuration it loads, the data directories on the
 * runtime's file system, and the notification service and fatal error handler. It then reads the
 * licence from the bin directory, and the engine is created from all of these and started.
 */
package rallemex.iccube.server;

import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.embedded.IcCubeEngine;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.info.OlapLixVerifier;
import rallemex.iccube.notification.OlapNotificationService;
import rallemex.iccube.runtime.OlapIdeaRuntime;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;

import java.io.File;

/**
 * Starts the server from its install directory (the {@code icCube.dev.install} system property, or
 * the working directory): configuration, directories, licence, engine.
 */
public class IcCubeServerLauncher {

  public static final String LICENSE_FILE = "server.lic";

  /**
   * The command-line arguments are not read.
   */
  public static void main(String[] args) throws Exception {
    OlapRuntime runtime = new OlapIdeaRuntime();
    IcCubeServerConfiguration configuration = IcCubeServerConfiguration.load(runtime);
    OlapDirectories directories = new OlapDirectories(runtime.getVfs(), configuration.getDataDirectory());
    OlapNotificationService notificationService = new OlapNotificationService();
    CdFatalErrorHandler fatalErrorHandler = new CdFatalErrorHandler();

    // The licence is read from the install bin directory before the engine exists, so it can be
    // handed to createAndSetup.
    OlapLixContent lix = OlapLixVerifier.read(new File(runtime.getInstallBinDirectory(), LICENSE_FILE));

    IcCubeEngine engine = IcCubeEngine.createAndSetup(fatalErrorHandler, lix, notificationService, runtime, configuration, directories, false);
    engine.start(null, false);
  }
}
