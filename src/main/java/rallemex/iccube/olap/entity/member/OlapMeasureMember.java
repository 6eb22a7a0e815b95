package rallemex.iccube.olap.entity.member;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapCubeDataType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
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

  public OlapMeasureMember(OlapCube cube, OlapFactMeasureGroupBaseManager factManager, String name, OlapCubeDataType cubeDataType, OlapAggregationType aggregationType) {
    super(cube.getMeasuresDimension().getMeasuresLevel(), name, childUniqueName(cube.getMeasuresDimension(), name));
    this.cube = cube;
    this.factManager = factManager;
    this.cubeDataType = cubeDataType;
    this.aggregationType = aggregationType;
    cube.getMeasuresDimension().getMeasures().add(this);
  }

  public OlapFactMeasureGroupBaseManager getFactManager() {
    return factManager;
  }

  @Override
  public String getMeasureGroupName() {
    return factManager.getMeasureGroupName();
  }

  public OlapCubeDataType getCubeDataType() {
    return cubeDataType;
  }

  public OlapAggregationType getHierarchyAggregationType() {
    return aggregationType;
  }

  /**
   * The hierarchy the measure rolls up along (e.g. a last-child over time): none, the schemas of
   * this build define no roll-up.
   */
  @Nullable
  public OlapHierarchy getRollupHierarchy() {
    return null;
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
