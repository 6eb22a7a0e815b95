package rallemex.iccube.olap.cube;

/**
 * A cube as listed to the clients: its name and caption.
 */
public class OlapCubeInfo {

  private final String name;
  private final String caption;

  public OlapCubeInfo(String name, String caption) {
    this.name = name;
    this.caption = caption;
  }

  public String getName() {
    return name;
  }

  public String getCaption() {
    return caption;
  }
}
