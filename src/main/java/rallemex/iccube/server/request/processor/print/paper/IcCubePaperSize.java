/*
 * Holds an immutable paper size whose width, height and margin are expressed in the unit string.
 * All four margin getters return the single margin passed to the constructor.
 */
package rallemex.iccube.server.request.processor.print.paper;

/**
 * A paper size with its margins, in its unit.
 */
public class IcCubePaperSize {

  private final String name;
  private final double width;
  private final double height;
  private final double margin;
  private final String unit;

  /**
   * The same margin on the four sides.
   */
  public IcCubePaperSize(String name, double width, double height, double margin, String unit) {
    this.name = name;
    this.width = width;
    this.height = height;
    this.margin = margin;
    this.unit = unit;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the width as given, in getUnit(); for example 210 for A4 in millimetres.
   */
  public double getWidthEx() {
    return width;
  }

  public double getHeightEx() {
    return height;
  }

  public double getMarginTopEx() {
    return margin;
  }

  public double getMarginBottomEx() {
    return margin;
  }

  public double getMarginLeftEx() {
    return margin;
  }

  public double getMarginRightEx() {
    return margin;
  }

  public String getUnit() {
    return unit;
  }
}
