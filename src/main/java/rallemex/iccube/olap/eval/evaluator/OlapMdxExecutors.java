/*
 * Caps the sizes a request may ask of tidy MDX results at fixed maxima: each getter hands its
 * requested value and its own maximum to one helper, which keeps the lower of the two.
 */
package rallemex.iccube.olap.eval.evaluator;

import org.jetbrains.annotations.Nullable;

/**
 * The limits of the MDX results of a session (tidy tables): a request may ask for lower ones.
 */
public class OlapMdxExecutors {

  public static final int TIDY_MATERIALIZED_AXIS_TUPLE_COUNT_MAX = 1_000_000;
  public static final int TIDY_ROW_COUNT_MAX = 1_000_000;
  public static final int TIDY_COLUMN_COUNT_MAX = 1_000;
  public static final int TIDY_CELL_COUNT_MAX = 10_000_000;

  /**
   * A null request gets the maximum; otherwise the smaller value wins, e.g. 5,000 rows requested
   * gives 5,000 and 2,000,000 gives 1,000,000. A zero or negative request comes back unchanged.
   */
  private static int max(@Nullable Integer requested, int max) {
    return requested == null ? max : Math.min(requested, max);
  }

  public int getTidyMaterializedAxisTupleCountMax(@Nullable Integer requested) {
    return max(requested, TIDY_MATERIALIZED_AXIS_TUPLE_COUNT_MAX);
  }

  public int getTidyRowCountMax(@Nullable Integer requested) {
    return max(requested, TIDY_ROW_COUNT_MAX);
  }

  public int getTidyColumnCountMax(@Nullable Integer requested) {
    return max(requested, TIDY_COLUMN_COUNT_MAX);
  }

  public int getTidyCellCountMax(@Nullable Integer requested) {
    return max(requested, TIDY_CELL_COUNT_MAX);
  }
}
