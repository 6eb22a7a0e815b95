package rallemex.iccube.olap.entity.dimension;

import java.util.List;

/**
 * A dimension of a cube with the measure groups that index it (names, and captions in the same
 * order).
 */
public class OlapDimensionMeta {

  public final OlapDimension dimension;
  public final List<String> measureGroupNames;
  public final List<String> measureGroupCaptions;

  public OlapDimensionMeta(OlapDimension dimension, List<String> measureGroupNames, List<String> measureGroupCaptions) {
    this.dimension = dimension;
    this.measureGroupNames = measureGroupNames;
    this.measureGroupCaptions = measureGroupCaptions;
  }
}
