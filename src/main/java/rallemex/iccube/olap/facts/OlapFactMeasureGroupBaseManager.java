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
  private volatile long rowCount;
  private volatile int partitionCount;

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
   * Called once the facts have been (re)loaded.
   */
  public void setLoaded(long rowCount, int partitionCount) {
    this.rowCount = rowCount;
    this.partitionCount = partitionCount;
  }

  public long sizeInRowsEx() {
    return rowCount;
  }

  public int partitionCount() {
    return partitionCount;
  }
}
