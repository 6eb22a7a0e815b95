package rallemex.iccube.olap.entity.level;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A level of a hierarchy: its members, their key type and properties.
 */
public class OlapLevel extends OlapEntity {

  private final OlapHierarchy hierarchy;
  private final boolean all;
  private final OlapBuilderInputType keyType;
  private final boolean stringKeyUpperCase;
  @Nullable
  private final OlapLevelType levelType;
  private final List<OlapMember> members = new ArrayList<>();
  private final List<OlapUserDefinedMemberProperty> memberProperties = new ArrayList<>();
  /**
   * The attribute hierarchies each member of this level has one member of.
   */
  private final Set<OlapHierarchy> oneRelations = new HashSet<>();
  @Nullable
  private OlapLevel hollowLevel;

  public OlapLevel(OlapHierarchy hierarchy, String name, boolean all, OlapBuilderInputType keyType, boolean stringKeyUpperCase, @Nullable OlapLevelType levelType) {
    super(name, "[" + hierarchy.getDimension().getNameX() + "].[" + hierarchy.getNameX() + "].[" + name + "]");
    this.hierarchy = hierarchy;
    this.all = all;
    this.keyType = keyType;
    this.stringKeyUpperCase = stringKeyUpperCase;
    this.levelType = levelType;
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
    int count = 0;
    for (OlapMember member : members) {
      if (OlapMemberFilter.isVisible(filter, member)) {
        count++;
      }
    }
    return count;
  }

  /**
   * The key of the members as JSON, e.g. {"type":"INTEGER"}.
   */
  public String getKeyForReportingMetaInfo() {
    return "{\"type\":\"" + keyType.name() + "\"}";
  }

  public boolean isStringKeyUpperCase() {
    return stringKeyUpperCase;
  }

  @Nullable
  public OlapLevelType getLevelType() {
    return levelType;
  }

  /**
   * The level this one is a hollow copy of; null for others.
   */
  @Nullable
  public OlapLevel getHollowLevel() {
    return hollowLevel;
  }

  public void setHollowLevel(@Nullable OlapLevel hollowLevel) {
    this.hollowLevel = hollowLevel;
  }

  public Set<OlapHierarchy> getOneRelations() {
    return oneRelations;
  }

  public boolean hasOneRelationWithBase(OlapHierarchy attributeHierarchy) {
    return oneRelations.contains(attributeHierarchy);
  }

  public List<OlapUserDefinedMemberProperty> getMemberProperties() {
    return memberProperties;
  }

  public List<OlapUserDefinedMemberProperty> getMemberProperties(@Nullable OlapMemberFilter filter) {
    return memberProperties;
  }

  /**
   * The names of the member properties as a JSON array.
   */
  public String getMemberPropertiesForReportingMetaInfo() {
    StringBuilder sb = new StringBuilder("[");
    for (OlapUserDefinedMemberProperty property : memberProperties) {
      sb.append(sb.length() > 1 ? "," : "").append('"').append(property.getName().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }
    return sb.append(']').toString();
  }
}
