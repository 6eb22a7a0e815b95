package rallemex.iccube.olap.entity.member;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A member of a level (a measure is a member of the measures dimension). A calculated member
 * carries its measure group, display folder, non-empty behavior and cell properties.
 */
public class OlapMember extends OlapEntity {

  private final OlapLevel level;
  private final boolean measure;
  @Nullable
  private final String measureGroupName;
  @Nullable
  private final String displayFolder;
  @Nullable
  private final S_NonEmptyBehavior nonEmptyBehavior;
  @Nullable
  private final OlapCellProperties cellProperties;

  public OlapMember(OlapLevel level, String name, String uniqueName, boolean measure, @Nullable String measureGroupName, @Nullable String displayFolder,
          @Nullable S_NonEmptyBehavior nonEmptyBehavior, @Nullable OlapCellProperties cellProperties) {
    super(name, uniqueName);
    this.level = level;
    this.measure = measure;
    this.measureGroupName = measureGroupName;
    this.displayFolder = displayFolder;
    this.nonEmptyBehavior = nonEmptyBehavior;
    this.cellProperties = cellProperties;
  }

  public static boolean equal(@Nullable OlapMember member, @Nullable OlapMember other) {
    return Objects.equals(member, other);
  }

  public OlapLevel getLevel() {
    return level;
  }

  public boolean isMeasure() {
    return measure;
  }

  /**
   * The measure group of a measure ("" for a calculated measure that has none).
   */
  public String getMeasureGroupName() {
    return measureGroupName != null ? measureGroupName : "";
  }

  /**
   * The measure group a calculated measure is associated with; null when none.
   */
  @Nullable
  public String getAssociatedMeasureGroup() {
    return measureGroupName;
  }

  @Nullable
  public String getDisplayFolder(Locale locale, OlapNameContext nameContext) {
    return displayFolder;
  }

  @Nullable
  public S_NonEmptyBehavior getDefinedNonEmptyBehavior() {
    return nonEmptyBehavior;
  }

  @Nullable
  public OlapCellProperties getCellProperties() {
    return cellProperties;
  }
}
