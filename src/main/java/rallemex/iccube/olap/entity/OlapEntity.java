package rallemex.iccube.olap.entity;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.component.naming.OlapNameContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * An entity of a schema (cube, dimension, hierarchy, level, member): its name, unique name, and
 * captions and descriptions by locale. A caption not given for a locale is the name.
 */
public abstract class OlapEntity {

  private final String name;
  private final String uniqueName;
  private final Map<Locale, String> captions = new HashMap<>();
  private final Map<Locale, String> descriptions = new HashMap<>();

  protected OlapEntity(String name, String uniqueName) {
    this.name = name;
    this.uniqueName = uniqueName;
  }

  /**
   * The unique name of an entity under the parent, e.g. "[Time].[Calendar]" for the hierarchy
   * Calendar of the dimension Time.
   */
  protected static String childUniqueName(OlapEntity parent, String name) {
    return parent.uniqueName + ".[" + CdMdxUtils.escape(name) + "]";
  }

  /**
   * The name, as written in the logs.
   */
  public String getNameX() {
    return name;
  }

  public String getName(OlapNameContext nameContext) {
    return name;
  }

  public String getUniqueName(OlapNameContext nameContext) {
    return uniqueName;
  }

  public String getCaption(Locale locale, OlapNameContext nameContext) {
    return captions.getOrDefault(locale, name);
  }

  @Nullable
  public String getDescription(Locale locale) {
    return descriptions.get(locale);
  }

  public Map<Locale, String> getCaptions() {
    return captions;
  }

  public Map<Locale, String> getDescriptions() {
    return descriptions;
  }
}
