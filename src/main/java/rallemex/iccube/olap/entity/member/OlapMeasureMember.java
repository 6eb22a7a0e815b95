package rallemex.iccube.olap.entity.member;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapCubeDataType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A measure of a cube, aggregated from the facts of its measure group.
 */
public class OlapMeasureMember extends OlapMember {

  private final OlapCube cube;
  private final OlapFactMeasureGroupBaseManager factManager;
  private final OlapCubeDataType cubeDataType;
  private final OlapAggregationType aggregationType;
  @Nullable
  private final OlapHierarchy rollupHierarchy;

  public OlapMeasureMember(OlapCube cube, OlapFactMeasureGroupBaseManager factManager, String name, OlapCubeDataType cubeDataType, OlapAggregationType aggregationType,
          @Nullable OlapHierarchy rollupHierarchy, @Nullable String displayFolder, @Nullable S_NonEmptyBehavior nonEmptyBehavior, @Nullable OlapCellProperties cellProperties) {
    super(cube.getMeasuresDimension().getMeasuresLevel(), name, "[Measures].[" + CdMdxUtils.escape(name) + "]", true, factManager.getMeasureGroupName(), displayFolder, nonEmptyBehavior, cellProperties);
    this.cube = cube;
    this.factManager = factManager;
    this.cubeDataType = cubeDataType;
    this.aggregationType = aggregationType;
    this.rollupHierarchy = rollupHierarchy;
    cube.getMeasuresDimension().getMeasures().add(this);
  }

  public OlapFactMeasureGroupBaseManager getFactManager() {
    return factManager;
  }

  public OlapCubeDataType getCubeDataType() {
    return cubeDataType;
  }

  public OlapAggregationType getHierarchyAggregationType() {
    return aggregationType;
  }

  /**
   * The hierarchy the measure rolls up along (e.g. a last-child over time); null when none.
   */
  @Nullable
  public OlapHierarchy getRollupHierarchy() {
    return rollupHierarchy;
  }

  /**
   * True when a fact column of the measure holds nulls: not known, the facts are not loaded in this
   * build.
   */
  public boolean measureHasNullsInFactColumns() {
    return false;
  }

  public String getMeasureGroupCaption(Locale locale, OlapNameContext nameContext) {
    String caption = cube.getSchema().getLocalization().getMeasureGroupCaption(locale, cube, getMeasureGroupName());
    return caption != null ? caption : getMeasureGroupName();
  }
}
