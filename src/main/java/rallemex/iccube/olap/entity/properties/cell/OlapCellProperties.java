package rallemex.iccube.olap.entity.properties.cell;

import org.jetbrains.annotations.Nullable;

/**
 * The cell properties defined on a measure: whether an empty cell reads as zero (when defined) and
 * whether its cells are cached (null when not defined).
 */
public class OlapCellProperties {

  @Nullable
  private final Boolean emptyIsZero;
  @Nullable
  private final Boolean cached;

  public OlapCellProperties(@Nullable Boolean emptyIsZero, @Nullable Boolean cached) {
    this.emptyIsZero = emptyIsZero;
    this.cached = cached;
  }

  public boolean isEmptyIsZeroDefined() {
    return emptyIsZero != null;
  }

  public boolean isEmptyIsZero() {
    return Boolean.TRUE.equals(emptyIsZero);
  }

  @Nullable
  public Boolean isCached() {
    return cached;
  }
}
