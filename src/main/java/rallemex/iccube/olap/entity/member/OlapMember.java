package rallemex.iccube.olap.entity.member;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A member of a level (a measure is a member of the measures dimension).
 */
public class OlapMember extends OlapEntity {

  private final OlapLevel level;

  public OlapMember(OlapLevel level, String name, String uniqueName) {
    super(name, uniqueName);
    this.level = level;
  }

  public static boolean equal(@Nullable OlapMember member, @Nullable OlapMember other) {
    return Objects.equals(member, other);
  }

  public OlapLevel getLevel() {
    return level;
  }

  public boolean isMeasure() {
    return level.getDimension() instanceof OlapMeasuresDimension;
  }

  /**
   * The measure group of a measure ("" for a member that has none).
   */
  public String getMeasureGroupName() {
    return "";
  }

  /**
   * The measure group a calculated measure is associated with: none, the schemas of this build
   * declare no calculated members.
   */
  @Nullable
  public String getAssociatedMeasureGroup() {
    return null;
  }

  /**
   * The folder a measure is shown in: none, the schemas of this build define no folders.
   */
  @Nullable
  public String getDisplayFolder(Locale locale, OlapNameContext nameContext) {
    return null;
  }

  /**
   * The non-empty behavior of a measure: none, the schemas of this build define none.
   */
  @Nullable
  public S_NonEmptyBehavior getDefinedNonEmptyBehavior() {
    return null;
  }

  /**
   * The cell properties of a measure: none, the schemas of this build define none.
   */
  @Nullable
  public OlapCellProperties getCellProperties() {
    return null;
  }
}
