package rallemex.iccube.olap.entity.dimension;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension: its hierarchies, the index of its hierarchies in the cube's tuples, its row count.
 */
public class OlapDimension extends OlapEntity {

  private final List<OlapHierarchy> hierarchies = new ArrayList<>();
  private final int tupleDimensionalityIndex;
  private final boolean factIndexing;
  private final boolean alwaysVisibleReporting;
  private volatile long rowCount;

  public OlapDimension(String name, int tupleDimensionalityIndex, boolean factIndexing, boolean alwaysVisibleReporting) {
    super(name, "[" + CdMdxUtils.escape(name) + "]");
    this.tupleDimensionalityIndex = tupleDimensionalityIndex;
    this.factIndexing = factIndexing;
    this.alwaysVisibleReporting = alwaysVisibleReporting;
  }

  public List<OlapHierarchy> getHierarchies() {
    return hierarchies;
  }

  public List<OlapHierarchy> getHierarchies(IOlapDimensionPermission permission) {
    return hierarchies;
  }

  public int getTupleDimensionalityIndex() {
    return tupleDimensionalityIndex;
  }

  /**
   * True when the facts are indexed by this dimension (not a dimension of utility members only).
   */
  public boolean isFactIndexing() {
    return factIndexing;
  }

  public boolean isAlwaysVisibleReporting() {
    return alwaysVisibleReporting;
  }

  public void setRowCount(long rowCount) {
    this.rowCount = rowCount;
  }

  public long rowCount() {
    return rowCount;
  }
}
