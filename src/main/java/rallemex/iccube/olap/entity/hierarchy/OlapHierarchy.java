package rallemex.iccube.olap.entity.hierarchy;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A hierarchy of a dimension: its levels, its all and default members. A base hierarchy is the
 * dimension's main one; an attribute hierarchy belongs to another hierarchy.
 */
public class OlapHierarchy extends OlapEntity {

  private final OlapDimension dimension;
  private final boolean base;
  private final int tupleDimensionalityIndex;
  private final List<OlapLevel> levels = new ArrayList<>();
  @Nullable
  private final String folderName;
  @Nullable
  private final Locale locale;
  private final boolean aggrFactsOnAncestors;
  @Nullable
  private OlapMember allMember;
  @Nullable
  private OlapMember defaultMember;

  public OlapHierarchy(OlapDimension dimension, String name, boolean base, int tupleDimensionalityIndex, @Nullable String folderName, @Nullable Locale locale, boolean aggrFactsOnAncestors) {
    super(name, "[" + CdMdxUtils.escape(dimension.getNameX()) + "].[" + CdMdxUtils.escape(name) + "]");
    this.dimension = dimension;
    this.base = base;
    this.tupleDimensionalityIndex = tupleDimensionalityIndex;
    this.folderName = folderName;
    this.locale = locale;
    this.aggrFactsOnAncestors = aggrFactsOnAncestors;
    dimension.getHierarchies().add(this);
  }

  public OlapDimension getDimension() {
    return dimension;
  }

  public boolean isBase() {
    return base;
  }

  public int getTupleDimensionalityIndex() {
    return tupleDimensionalityIndex;
  }

  public List<OlapLevel> getLevels() {
    return levels;
  }

  public List<OlapLevel> getLevels(IOlapHierarchyPermission permission) {
    return levels;
  }

  @Nullable
  public String getFolderName() {
    return folderName;
  }

  @Nullable
  public Locale getLocale() {
    return locale;
  }

  /**
   * True when the facts of a member are aggregated on its ancestors.
   */
  public boolean aggrFactsOnAncestors() {
    return aggrFactsOnAncestors;
  }

  /**
   * The hierarchy this attribute hierarchy belongs to: none, the schemas of this build define no
   * attribute hierarchies.
   */
  @Nullable
  public OlapHierarchy isAttributeOfHierarchy() {
    return null;
  }

  @Nullable
  public OlapMember getAllMember() {
    return allMember;
  }

  /**
   * Sets the all member (null for none) and the default member (null for the all member).
   */
  public void setAllAndDefaultMembers(@Nullable OlapMember allMember, @Nullable OlapMember defaultMember) {
    this.allMember = allMember;
    this.defaultMember = defaultMember;
  }

  /**
   * The default member, else the all member, when the filter lets see it; else null.
   */
  @Nullable
  public OlapMember getNullableDefaultMember(@Nullable OlapMemberFilter filter) {
    OlapMember member = defaultMember != null ? defaultMember : allMember;
    return member != null && OlapMemberFilter.isVisible(filter, member) ? member : null;
  }
}
