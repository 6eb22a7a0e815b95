package rallemex.iccube.olap.component.context;

import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.fs.OlapFileSystem;

/**
 * The context of work done outside of a user request (e.g. the builder's): the engine and the
 * server's root file system, the data directory.
 */
public class OlapRuntimeContext {

  private final OlapEngineApplicationContext applicationContext;

  protected OlapRuntimeContext(OlapEngineApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public static OlapRuntimeContext create(OlapEngineApplicationContext applicationContext) {
    return new OlapRuntimeContext(applicationContext);
  }

  public OlapEngineApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public OlapFileSystem getRootFileSystem() {
    OlapDirectories directories = applicationContext.getDirectories();
    return OlapFileSystem.createFileSystem(directories.getVfs(), directories.getDataDirectory__());
  }
}
