package rallemex.iccube.olap.facts;

import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.ArrayList;
import java.util.List;

/**
 * The facts of a measure group: their rows and partitions, and the dimensions they are indexed
 * by.
 */
public class OlapFactMeasureGroupBaseManager {

  private final String measureGroupName;
  private final List<OlapDimension> indexedDimensions = new ArrayList<>();

  public OlapFactMeasureGroupBaseManager(String measureGroupName) {
    this.measureGroupName = measureGroupName;
  }

  public String getMeasureGroupName() {
    return measureGroupName;
  }

  public List<OlapDimension> getIndexedDimensions() {
    return indexedDimensions;
  }

  /**
   * The rows of facts loaded: none, the facts are not loaded in this build.
   */
  public long sizeInRowsEx() {
    return 0;
  }

  /**
   * The partitions of facts loaded: none, the facts are not loaded in this build.
   */
  public int partitionCount() {
    return 0;
  }
}
