package rallemex.iccube.builder;

import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.embedded.IcCubeLocalMasterEngine;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.notification.OlapNotificationService;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.runtime.OlapIdeaRuntime;
import rallemex.iccube.runtime.OlapRuntime;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;

import jakarta.xml.bind.JAXB;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The builder tests' engine context, made as the program makes it, over an install in a temporary
 * directory (data directory: data, with its cubes directory); definitions read from XML.
 */
public final class BuilderTestContext {

  public static OlapRuntimeContext create(Path install) throws Exception {
    Files.createDirectories(install.resolve("etc/olap/bin"));
    Files.createDirectories(install.resolve("data").resolve(OlapDirectories.CUBES));
    Files.writeString(install.resolve("etc/olap/bin").resolve(IcCubeServerConfiguration.FILE_NAME), "dataDirectory=data\n");
    OlapRuntime runtime = new OlapIdeaRuntime() {
      @Override
      public File getInstallDirectory() {
        return install.toFile();
      }
    };
    IcCubeServerConfiguration configuration = IcCubeServerConfiguration.load(runtime);
    OlapDirectories directories = new OlapDirectories(runtime.getVfs(), configuration.getDataDirectory());
    return OlapRuntimeContext.create(IcCubeLocalMasterEngine.createApplicationContext(runtime, configuration, directories,
        new OlapLixContent(), new OlapNotificationService()).getOlapEngineApplicationContext());
  }

  public static <T> T xml(Class<T> type, String xml) {
    return JAXB.unmarshal(new StringReader(xml), type);
  }
}
