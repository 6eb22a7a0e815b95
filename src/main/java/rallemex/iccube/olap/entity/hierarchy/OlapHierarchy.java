package rallemex.iccube.olap.entity.hierarchy;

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
  private OlapMember allMember;
  @Nullable
  private OlapMember defaultMember;

  public OlapHierarchy(OlapDimension dimension, String name, boolean base, int tupleDimensionalityIndex) {
    super(name, childUniqueName(dimension, name));
    this.dimension = dimension;
    this.base = base;
    this.tupleDimensionalityIndex = tupleDimensionalityIndex;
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

  /**
   * The folder the hierarchy is shown in: none, the schemas of this build define no folders.
   */
  @Nullable
  public String getFolderName() {
    return null;
  }

  /**
   * The locale the members are named in: none, the schemas of this build define none.
   */
  @Nullable
  public Locale getLocale() {
    return null;
  }

  /**
   * True when the facts of a member are aggregated on its ancestors: always, the schemas of this
   * build define no other aggregation.
   */
  public boolean aggrFactsOnAncestors() {
    return true;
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
