package rallemex.iccube.olap.entity.special.time;

import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A time dimension; its members may be named in a locale of their own.
 */
public class OlapTimeDimension extends OlapDimension {

  @Nullable
  private final Locale locale;

  public OlapTimeDimension(String name, int tupleDimensionalityIndex, boolean factIndexing, boolean alwaysVisibleReporting, @Nullable Locale locale) {
    super(name, tupleDimensionalityIndex, factIndexing, alwaysVisibleReporting);
    this.locale = locale;
  }

  @Nullable
  public Locale getLocale() {
    return locale;
  }
}
