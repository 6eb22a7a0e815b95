package rallemex.iccube.olap.schema.localization;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.cube.OlapCube;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The captions of a schema's entities by locale and unique name (e.g. "[Measures]"); a measure
 * group's is under "[cube].[measure group]".
 */
public class OlapSchemaLocalization {

  private final Map<Locale, Map<String, String>> captions = new HashMap<>();

  public void putCaption(Locale locale, String uniqueName, String caption) {
    captions.computeIfAbsent(locale, key -> new HashMap<>()).put(uniqueName, caption);
  }

  @Nullable
  public String getCaption(Locale locale, String uniqueName) {
    Map<String, String> localeCaptions = captions.get(locale);
    return localeCaptions == null ? null : localeCaptions.get(uniqueName);
  }

  /**
   * The caption, else the default one.
   */
  public String getCaptionEx(Locale locale, String uniqueName, String defaultCaption) {
    String caption = getCaption(locale, uniqueName);
    return caption != null ? caption : defaultCaption;
  }

  @Nullable
  public String getMeasureGroupCaption(Locale locale, OlapCube cube, String measureGroupName) {
    return getCaption(locale, "[" + CdMdxUtils.escape(cube.getNameX()) + "].[" + CdMdxUtils.escape(measureGroupName) + "]");
  }
}
