package rallemex.iccube.gwt.server.reporting.repository;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.fs.OlapPath;
import rallemex.iccube.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.iccube.gwt.server.reporting.errors.OlapDocsErrorException.Code;
import rallemex.iccube.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.iccube.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.iccube.gwt.server.reporting.repository.gizmos.OlapDocsGizmosRepository;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.server.repository.Node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The documents of the reporting (dashboards, applications, gadgets, queries and the documents of
 * the applications), stored as files under the docs directory: one tree a kind of document
 * ("applications", ...), each with a "shared" folder and a folder a user under "users".
 * <p>
 * The paths the clients give start with their root: "shared", "myDrive" (the user's own folder)
 * or "users" (every user's folder, for the documents administrators only), e.g.
 * "shared:/sales/dark" for the theme stored as "applications/shared/sales/dark.icc-theme".
 */
public class OlapDocsRepository {

  public static final String SHARED = "shared";
  public static final String USERS = "users";
  public static final String MY_DRIVE = "myDrive";

  private final OlapFileSystem fileSystem;

  public OlapDocsRepository(CdVFileSystem vfs, File docsDirectory) {
    this.fileSystem = OlapFileSystem.createFileSystem(vfs, docsDirectory);
  }

  public OlapDocsGizmosRepository asGizmosRepository(OlapDocsGizmoEntityType type) {
    return new OlapDocsGizmosRepository(this, type);
  }

  /**
   * The folder at the path from the docs directory, created when missing.
   */
  public Node createFolder(OlapPath path) throws OlapDocsErrorException {
    File folder = file(path.toSimplePath());
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new OlapDocsErrorException(Code.IO_ERROR, "Could not create the folder [" + path + "]");
    }
    return new Node(path);
  }

  /**
   * The path as the clients see it, its first name as root: "shared/sales" gives "shared:/sales".
   *
   * @param myDrive ignored (the callers pass false): a user's own folder keeps its path under "users".
   */
  public String toLogicalSimplePath(IOlapDocsRequestContext context, boolean myDrive, String simplePath) {
    List<String> names = OlapPath.createFromSimplePath(simplePath).getNames();
    if (names.isEmpty()) {
      return "";
    }
    String rest = String.join("/", names.subList(1, names.size()));
    return names.get(0) + ":" + (rest.isEmpty() ? "" : "/" + rest);
  }

  /**
   * The text of the document.
   */
  public String getAppLocalEntity(IOlapDocsRequestContext context, OlapDocsAppLocalEntityType type, OlapPath path) throws OlapDocsErrorException {
    File file = existingAppLocalEntity(context, type, path);
    try {
      return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new OlapDocsErrorException(Code.IO_ERROR, "Could not read the " + type.caption() + " [" + path + "]", ex);
    }
  }

  /**
   * Copies the document to the other path (replacing the one there), creating its folders.
   */
  public void copyAppLocalEntity(IOlapDocsRequestContext context, OlapDocsAppLocalEntityType type, OlapPath from, OlapPath to) throws OlapDocsErrorException {
    File source = existingAppLocalEntity(context, type, from);
    File target = appLocalEntity(context, type, to);
    try {
      Files.createDirectories(target.toPath().getParent());
      Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException ex) {
      throw new OlapDocsErrorException(Code.IO_ERROR, "Could not copy the " + type.caption() + " [" + from + "] to [" + to + "]", ex);
    }
    OlapLoggers.DOC_REPOSITORY.info("[docs] " + context.getUserName() + " copied the " + type.caption() + " [" + from + "] to [" + to + "]");
  }

  public void deleteAppLocalEntity(IOlapDocsRequestContext context, OlapDocsAppLocalEntityType type, OlapPath path) throws OlapDocsErrorException {
    File file = existingAppLocalEntity(context, type, path);
    if (!file.delete()) {
      throw new OlapDocsErrorException(Code.IO_ERROR, "Could not delete the " + type.caption() + " [" + path + "]");
    }
    OlapLoggers.DOC_REPOSITORY.info("[docs] " + context.getUserName() + " deleted the " + type.caption() + " [" + path + "]");
  }

  private File existingAppLocalEntity(IOlapDocsRequestContext context, OlapDocsAppLocalEntityType type, OlapPath path) throws OlapDocsErrorException {
    File file = appLocalEntity(context, type, path);
    if (!file.isFile()) {
      throw new OlapDocsErrorException(Code.NOT_FOUND, "The " + type.caption() + " [" + path + "] does not exist");
    }
    return file;
  }

  /**
   * The file of the document at the client's path in the applications tree; the path stays inside
   * the folder its root names ("shared", or a user's folder).
   */
  private File appLocalEntity(IOlapDocsRequestContext context, OlapDocsAppLocalEntityType type, OlapPath path) throws OlapDocsErrorException {
    List<String> names = new ArrayList<>(path.getNames());
    if (names.size() < 2) {
      throw new OlapDocsErrorException(Code.INVALID_PATH, "The path [" + path + "] names no " + type.caption());
    }
    switch (names.get(0)) {
      case SHARED:
        break;
      case MY_DRIVE:
        names.set(0, context.getUserName());
        names.add(0, USERS);
        break;
      case USERS:
        if (!context.isDocAdministrator() && !names.get(1).equals(context.getUserName())) {
          throw new OlapDocsErrorException(Code.ACCESS_DENIED, "The path [" + path + "] is in the folder of another user");
        }
        break;
      default:
        throw new OlapDocsErrorException(Code.INVALID_PATH, "The path [" + path + "] starts with no root (shared, myDrive, users)");
    }
    names.add(0, OlapDocsGizmoEntityType.APPLICATION.getDirectory());
    File file = file(String.join("/", names) + ".icc-" + type.id());
    File folder = file(String.join("/", names.subList(0, names.get(1).equals(SHARED) ? 2 : 3)));
    if (!file.toPath().startsWith(folder.toPath())) {
      throw new OlapDocsErrorException(Code.INVALID_PATH, "The path [" + path + "] leads outside of its folder");
    }
    return file;
  }

  private File file(String path) throws OlapDocsErrorException {
    try {
      return fileSystem.create(path).__getUnderlying();
    } catch (CdRuntimeException ex) {
      throw new OlapDocsErrorException(Code.INVALID_PATH, ex.getMessage(), ex);
    }
  }
}
