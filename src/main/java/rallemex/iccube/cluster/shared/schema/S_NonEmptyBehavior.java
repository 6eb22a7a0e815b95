package rallemex.iccube.cluster.shared.schema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The non-empty behavior of a measure: the measures whose emptiness tells its own.
 */
public class S_NonEmptyBehavior {

  private final List<String> measureUniqueNames;

  public S_NonEmptyBehavior(final List<String> measureUniqueNames_) {
    this.measureUniqueNames = measureUniqueNames_;
  }

  /**
   * As written in MDX: one measure, or a set of them; no value without measures.
   */
  public MdxResult asMdxResult() {
    if (measureUniqueNames.isEmpty()) {
      return new MdxResult(null);
    }
    if (measureUniqueNames.size() == 1) {
      return new MdxResult(measureUniqueNames.get(0));
    }
    return new MdxResult("{" + String.join(",", measureUniqueNames) + "}");
  }

  public record MdxResult(@Nullable String value) {
  }
}
