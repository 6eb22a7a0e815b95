/*
 * Turns one hierarchy's stored index into member bitmaps for a fact page container. createBitmaps
 * runs two executor phases that share a concurrent map from member to RoaringBitmap. The first
 * phase is built from the hierarchy and the decompressor; the second from the same map and the
 * container. After both phases, the hierarchy's storage member resolver is removed from the
 * context and the map is registered with the container.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_FactPageConciseBitmapArrayGutsContainer;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.roaringbitmap.RoaringBitmap;

public class N_StorageFactIndexBitmapHelper {
  private final N_FactPage page;
  private final N_FactPageConciseBitmapArrayGutsContainer container;
  private final OlapHierarchy hierarchy;
  private final N_StorageFactIndexDecompressor decompressor;
  /**
   * This map is filled and read by tasks that run through the executor, so it is a
   * ConcurrentHashMap keyed by member.
   */
  private final Map<OlapMember, RoaringBitmap> gBitmaps;

  public N_StorageFactIndexBitmapHelper(N_FactPage page, N_FactPageConciseBitmapArrayGutsContainer container, OlapHierarchy hierarchy, N_StorageFactIndexDecompressor decompressor) {
    this.page = page;
    this.container = container;
    this.hierarchy = hierarchy;
    this.decompressor = decompressor;

    if(hierarchy.isBase() == false) {
      throw new RuntimeException("internal error: unexpected no-base hierarchy " + hierarchy.getUniqueNameX());
    }
    this.gBitmaps = new ConcurrentHashMap<>();
  }

  public void createBitmaps(OlapBuilderContext context) {
    var executor = context.getBuilderProcessingExecutor();
    executor.processAsyncForBitmaps(context, new N_StorageFactIndexCreateBitmapsTaskFactory(context, gBitmaps, hierarchy, decompressor));
    executor.processAsyncForBitmaps(context, new N_StorageFactIndexCreateConcisesTaskFactory(context, gBitmaps, container));

    // The resolver is removed and the map registered only after both executor calls have returned.
    context.removeStorageFactMemberResolver(hierarchy);
    container.registerRoaringBitmaps(gBitmaps);
  }
}
