package rallemex.iccube.server.request.processor.print.paper;

/**
 * The height to width ratio of a paper size (portrait).
 */
public class IcCubePaperRatio {

  private final String name;
  private final double ratio;

  public IcCubePaperRatio(String name, double ratio) {
    this.name = name;
    this.ratio = ratio;
  }

  public String getName() {
    return name;
  }

  public double getRatio() {
    return ratio;
  }
}
