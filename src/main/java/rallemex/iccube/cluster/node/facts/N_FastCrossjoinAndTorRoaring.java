/*
 * Picks the Roaring-based non-empty tester: a tuple list of cardinality 1 gets the single-member
 * variant, which ANDs its constant bitmaps once up front, while any other cardinality gets the
 * tuple variant, with the same arguments.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import java.util.List;

public class N_FastCrossjoinAndTorRoaring {
  public static N_FastCrossjoinAndTorAbstract create(N_FactPage factPage, List<OlapScalarEntityFactColumn> measureCols, OlapFactsBitmap globalBitmap, N_FastCj_Cache nFastCjCache, int tupleListCardinality) {
    return tupleListCardinality == 1
        ? new N_FastCrossjoinAndTorMemberRoaring(factPage, measureCols, globalBitmap, nFastCjCache, tupleListCardinality)
        : new N_FastCrossjoinAndTorTupleRoaring(factPage, measureCols, globalBitmap, nFastCjCache, tupleListCardinality);
  }
}
