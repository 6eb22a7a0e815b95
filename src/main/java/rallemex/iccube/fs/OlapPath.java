package rallemex.iccube.fs;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of the docs repository, as its names: from a simple path ("shared:/sales/q1", "shared/sales/q1"
 * or "/shared/sales/q1", a first name ending with ':' naming a root) or from the raw array of its
 * names.
 */
public class OlapPath {

  private final List<String> names;

  private OlapPath(List<String> names) {
    this.names = names;
  }

  /**
   * Empty names are skipped.
   */
  public static OlapPath createFromRawPath(String[] rawPath) {
    List<String> names = new ArrayList<>();
    for (String name : rawPath) {
      if (name != null && !name.isEmpty()) {
        names.add(name);
      }
    }
    return new OlapPath(names);
  }

  public static OlapPath createFromSimplePath(String simplePath) {
    return createFromRawPath(simplePath.replaceFirst("^([^/:]+):", "$1/").split("/"));
  }

  public List<String> getNames() {
    return names;
  }

  /**
   * This path from the base one, e.g. "a/b/c" relative to "a" gives "b/c".
   *
   * @throws IllegalArgumentException when the base does not start this path.
   */
  public OlapPath relativeTo(OlapPath base) {
    if (base.names.size() > names.size() || !names.subList(0, base.names.size()).equals(base.names)) {
      throw new IllegalArgumentException("[" + toSimplePath() + "] is not under [" + base.toSimplePath() + "]");
    }
    return new OlapPath(new ArrayList<>(names.subList(base.names.size(), names.size())));
  }

  /**
   * The names joined by '/', e.g. "shared/sales".
   */
  public String toSimplePath() {
    return String.join("/", names);
  }

  @Override
  public String toString() {
    return toSimplePath();
  }
}
