/*
 * Maps the server's data directory to its named sub-directories. Each getter builds a fresh File
 * from the data directory and one of the name constants, without creating it or checking that it
 * exists. The same constants are used by IcCubeEngineDirectoryHelper and IcCubeLocalMasterEngine,
 * which resolve them against the configuration's data directory.
 */
package rallemex.iccube.directories;

import rallemex.common.fs.CdVFileSystem;

import java.io.File;

/**
 * The directories of the server under its data directory.
 */
public class OlapDirectories {

  /**
   * These names are relative to the data directory, so changing one moves both where these getters
   * point and where the startup set-up creates the directory.
   */
  public static final String TMP = "tmp";
  public static final String SCHEMA_DATA = "schemaData";
  public static final String USERS = "users";
  public static final String ROLES = "roles";
  public static final String WEB_PUB = "web-pub";
  public static final String CUBES = "cubes";
  public static final String MDX_QUERIES = "mdxQueries";
  public static final String TENANTS = "tenants";
  public static final String BUILDER = "builder";
  public static final String SCHEDULER = "scheduler";
  public static final String DOCS = "docs";

  private final CdVFileSystem vfs;
  private final File dataDirectory;

  public OlapDirectories(CdVFileSystem vfs, File dataDirectory) {
    this.vfs = vfs;
    this.dataDirectory = dataDirectory;
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  public File getDataDirectory__() {
    return dataDirectory;
  }

  public File getTmpDirectory__() {
    return new File(dataDirectory, TMP);
  }

  public File getSchemaDataDirectory__() {
    return new File(dataDirectory, SCHEMA_DATA);
  }

  public File getRolesDirectory__() {
    return new File(dataDirectory, ROLES);
  }

  public File getMdxQueriesDirectory__() {
    return new File(dataDirectory, MDX_QUERIES);
  }

  /**
   * The schedulers' job definitions, a sub-directory per kind of job.
   */
  public File getSchedulerDirectory__() {
    return new File(dataDirectory, SCHEDULER);
  }

  public File getDocsDirectory__() {
    return new File(dataDirectory, DOCS);
  }
}
