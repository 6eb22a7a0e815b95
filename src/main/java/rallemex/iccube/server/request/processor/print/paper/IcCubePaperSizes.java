/*
 * Lists the paper sizes on offer and derives their names and height-to-width ratios in list order.
 * DEFAULT holds four portrait sizes.
 */
package rallemex.iccube.server.request.processor.print.paper;

import java.util.ArrayList;
import java.util.List;

/**
 * The paper sizes the print service offers.
 */
public class IcCubePaperSizes {

  /**
   * The standard sizes, in millimetres, with 10 mm margins.
   */
  public static final IcCubePaperSizes DEFAULT = new IcCubePaperSizes(List.of(
          new IcCubePaperSize("A4", 210, 297, 10, "mm"),
          new IcCubePaperSize("A3", 297, 420, 10, "mm"),
          new IcCubePaperSize("Letter", 215.9, 279.4, 10, "mm"),
          new IcCubePaperSize("Legal", 215.9, 355.6, 10, "mm")));

  private final List<IcCubePaperSize> paperSizes;

  public IcCubePaperSizes(List<IcCubePaperSize> paperSizes) {
    // The list is kept as given, not copied.
    this.paperSizes = paperSizes;
  }

  public List<IcCubePaperSize> getPaperSizes() {
    return paperSizes;
  }

  public List<String> getNames() {
    List<String> names = new ArrayList<>();
    for (IcCubePaperSize paperSize : paperSizes) {
      names.add(paperSize.getName());
    }
    return names;
  }

  public List<IcCubePaperRatio> getRatios() {
    List<IcCubePaperRatio> ratios = new ArrayList<>();
    for (IcCubePaperSize paperSize : paperSizes) {
      // The ratio is height over width, for example A4 gives 297 / 210 ≈ 1.414; a zero width gives
      // an infinite or NaN double.
      ratios.add(new IcCubePaperRatio(paperSize.getName(), paperSize.getHeightEx() / paperSize.getWidthEx()));
    }
    return ratios;
  }
}
