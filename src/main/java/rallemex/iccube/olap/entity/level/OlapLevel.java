package rallemex.iccube.olap.entity.level;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A level of a hierarchy: its members, their key type and properties.
 */
public class OlapLevel extends OlapEntity {

  private final OlapHierarchy hierarchy;
  private final boolean all;
  private final OlapBuilderInputType keyType;
  private final List<OlapMember> members = new ArrayList<>();

  public OlapLevel(OlapHierarchy hierarchy, String name, boolean all, OlapBuilderInputType keyType) {
    super(name, childUniqueName(hierarchy, name));
    this.hierarchy = hierarchy;
    this.all = all;
    this.keyType = keyType;
    hierarchy.getLevels().add(this);
  }

  public OlapHierarchy getHierarchy() {
    return hierarchy;
  }

  public OlapDimension getDimension() {
    return hierarchy.getDimension();
  }

  public boolean isAll() {
    return all;
  }

  public List<OlapMember> getMembers() {
    return members;
  }

  public int getMemberCount(@Nullable OlapMemberFilter filter) {
    return CdCollections.filter(members, member -> OlapMemberFilter.isVisible(filter, member)).size();
  }

  /**
   * The key of the members as JSON, e.g. {"type":"INTEGER"}.
   */
  public String getKeyForReportingMetaInfo() {
    return "{\"type\":\"" + keyType.name() + "\"}";
  }

  /**
   * True when the string keys are upper-cased: never, the schemas of this build keep them as read.
   */
  public boolean isStringKeyUpperCase() {
    return false;
  }

  /**
   * The kind of the level (e.g. years of a time dimension): none, the schemas of this build define
   * no kinds.
   */
  @Nullable
  public OlapLevelType getLevelType() {
    return null;
  }

  /**
   * The level this one is a hollow copy of: none, the schemas of this build define no hollow
   * levels.
   */
  @Nullable
  public OlapLevel getHollowLevel() {
    return null;
  }

  /**
   * True when each member of this level has one member of the attribute hierarchy: never, the
   * schemas of this build define no attribute hierarchies.
   */
  public boolean hasOneRelationWithBase(OlapHierarchy attributeHierarchy) {
    return false;
  }

  /**
   * The properties of the members: none, the schemas of this build define no member properties.
   */
  public List<OlapUserDefinedMemberProperty> getMemberProperties(@Nullable OlapMemberFilter filter) {
    return List.of();
  }

  /**
   * The names of the member properties as a JSON array.
   */
  public String getMemberPropertiesForReportingMetaInfo() {
    return "[]";
  }
}
