package rallemex.iccube.olap.entity.dimension;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The measures of a cube.
 */
public class OlapMeasuresDimension extends OlapDimension {

  private final List<OlapMeasureMember> measures = new ArrayList<>();
  private final OlapLevel measuresLevel;

  public OlapMeasuresDimension() {
    super("Measures", 0, false, true);
    OlapHierarchy hierarchy = new OlapHierarchy(this, "Measures", true, 0);
    this.measuresLevel = new OlapLevel(hierarchy, "MeasuresLevel", false, OlapBuilderInputType.STRING);
  }

  /**
   * The level of the measures (their one hierarchy has no all member).
   */
  public OlapLevel getMeasuresLevel() {
    return measuresLevel;
  }

  public List<OlapMeasureMember> getMeasures() {
    return measures;
  }

  /**
   * The measures the filter lets see, in their definition order.
   */
  public List<OlapMeasureMember> getMeasureMembers(@Nullable OlapMemberFilter filter) {
    return CdCollections.filter(measures, measure -> OlapMemberFilter.isVisible(filter, measure));
  }
}
