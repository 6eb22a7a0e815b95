package rallemex.iccube.server.repository;

import rallemex.iccube.fs.OlapPath;

/**
 * A folder or document of a repository, at its path from the repository's root.
 */
public class Node {

  private final OlapPath path;

  public Node(OlapPath path) {
    this.path = path;
  }

  public OlapPath getPath() {
    return path;
  }
}
