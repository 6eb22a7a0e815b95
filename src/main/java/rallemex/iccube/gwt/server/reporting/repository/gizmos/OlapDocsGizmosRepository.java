/*
 * Hands out the folders of one kind of document in the docs repository: the kind's tree, its
 * shared folder and its users folder. Each one goes through OlapDocsRepository.createFolder, so
 * asking for a folder also creates it (and its parents) when missing. A failed creation surfaces
 * as an IO_ERROR OlapDocsErrorException.
 */
package rallemex.iccube.gwt.server.reporting.repository.gizmos;

import rallemex.iccube.fs.OlapPath;
import rallemex.iccube.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.iccube.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.iccube.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.iccube.server.repository.Node;

/**
 * The tree of one kind of documents in the docs repository: a shared folder and a folder a user.
 */
public class OlapDocsGizmosRepository {

  private final OlapDocsRepository repository;
  private final OlapDocsGizmoEntityType type;

  public OlapDocsGizmosRepository(OlapDocsRepository repository, OlapDocsGizmoEntityType type) {
    this.repository = repository;
    this.type = type;
  }

  /**
   * The path is the directory alone, e.g. "dashboards" for DASHBOARD.
   */
  public Node gizmosRoot(IOlapDocsRequestContext context) throws OlapDocsErrorException {
    return repository.createFolder(OlapPath.createFromRawPath(new String[]{type.getDirectory()}));
  }

  /**
   * E.g. "applications/shared" for APPLICATION.
   */
  public Node gizmosRootShared(IOlapDocsRequestContext context) throws OlapDocsErrorException {
    return repository.createFolder(OlapPath.createFromRawPath(new String[]{type.getDirectory(), OlapDocsRepository.SHARED}));
  }

  public Node gizmosRootUsers(IOlapDocsRequestContext context) throws OlapDocsErrorException {
    return repository.createFolder(OlapPath.createFromRawPath(new String[]{type.getDirectory(), OlapDocsRepository.USERS}));
  }
}
