/*
 * Builds, for one chunk of fact rows starting at rowOffset, a RoaringBitmap of row numbers for
 * each base-hierarchy member, then extends these bitmaps to linked no-base members and to
 * ancestors. execute fills the task-local bitmaps map in a fixed order: base members from the row
 * indices, then no-base members from a snapshot of those, then base ancestors from their
 * descendants. Only mergeToGlobalBitmaps touches gBitmaps, locking each global bitmap while ORing
 * into it.
 */
package rallemex.iccube.cluster.node.facts.storage;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTask;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.FastAggregation;
import org.roaringbitmap.RoaringBitmap;

public class N_StorageFactIndexCreateBitmapsTask implements IOlapThreadPoolExecutorTask {

  private final OlapBuilderContext context;
  /**
   * Shared with other tasks; each member's bitmap collects rows from every chunk.
   */
  private final Map<OlapMember, RoaringBitmap> gBitmaps;
  private final Map<OlapMember, RoaringBitmap> bitmaps = new HashMap<>();
  private final OlapHierarchy hierarchy;
  private final OlapBuilderDataViewLinksType linkType;
  private final int rowOffset;
  private final int levelDepth;
  private final int[] memberIndices;
  private final int[][] memberIndicesA;

  /**
   * Either memberIndices (one index per row) or memberIndicesA (several per row, or a from-to pair
   * per row for RANGE_FROM_TO) must be set; only execute checks which.
   */
  public N_StorageFactIndexCreateBitmapsTask(OlapBuilderContext context, Map<OlapMember, RoaringBitmap> gBitmaps, OlapHierarchy hierarchy, int rowOffset, OlapBuilderDataViewLinksType linkType, int levelDepth, @Nullable int[] memberIndices, @Nullable int[][] memberIndicesA) {
    this.context = context;
    this.gBitmaps = gBitmaps;
    this.hierarchy = hierarchy;
    if (!hierarchy.isBase()) {
      throw new RuntimeException("internal error: unexpected no-base hierarchy " + hierarchy.getUniqueNameX());
    }
    this.linkType = linkType;
    this.rowOffset = rowOffset;
    this.levelDepth = levelDepth;
    this.memberIndices = memberIndices;
    this.memberIndicesA = memberIndicesA;
  }

  @Override
  public void execute() {
    createBaseHierarchyBitmaps();
    createNoBaseHierarchiesBitmaps();
    createAncestorsBitmaps();

    mergeToGlobalBitmaps();
  }

  /**
   * RANGE_FROM_TO needs pairs in memberIndicesA. Otherwise the one-per-row array wins when both
   * arrays are set, and having neither is an internal error.
   */
  private void createBaseHierarchyBitmaps() {
    N_StorageFactMemberResolver resolver = context.getOrCreateStorageFactMemberResolver(hierarchy, levelDepth);
    if (linkType == OlapBuilderDataViewLinksType.RANGE_FROM_TO) {
      if (memberIndicesA == null) {
        throw new RuntimeException("internal error: unexpected missing member (range) index");
      }
      createBaseHierarchyBitmapsRangeFromTo(resolver);

    } else if (memberIndices != null) {
      createBaseHierarchyBitmaps(resolver);

    } else if (memberIndicesA == null) {
      throw new RuntimeException("internal error: unexpected missing member index");
    } else {
      createBaseHierarchyBitmapsA(resolver);

    }
  }

  private void createBaseHierarchyBitmaps(N_StorageFactMemberResolver resolver) {
    // Consecutive rows with the same index reuse the last resolved bitmap, so a sorted column
    // resolves each member once. Example: rowOffset 1000 and indices [3, 3, unresolved, 5] put
    // rows 1000 and 1001 in member 3's bitmap, skip 1002, and put 1003 in member 5's.
    int prevMemberIndex = Integer.MIN_VALUE;
    RoaringBitmap prevBits = null;
    for (int rowIndex = 0; rowIndex < memberIndices.length; rowIndex++) {
      int memberIndex = memberIndices[rowIndex];
      if (memberIndex != N_StorageFactHierarchyIndex.MEMBER_INDEX_UNRESOLVED_ROW) {
        if (memberIndex != prevMemberIndex) {
          OlapMember member = resolver.resolveMember(memberIndex);
          RoaringBitmap bits = bitmaps.computeIfAbsent(member, this::createIndexingBitmap);
          prevMemberIndex = memberIndex;
          prevBits = bits;
        }
        // prevBits is null here only when the first resolved index equals Integer.MIN_VALUE, the
        // starting value of prevMemberIndex.
        if (prevBits == null) {
          throw new RuntimeException("internal error: unexpected member index " + memberIndex);
        }
        prevBits.add(rowOffset + rowIndex);
      }
    }
  }

  /**
   * A row may belong to several members; a row with an empty index array goes into no bitmap.
   */
  private void createBaseHierarchyBitmapsA(N_StorageFactMemberResolver resolver) {
    for (int rowIndex = 0; rowIndex < memberIndicesA.length; rowIndex++) {
      int[] rowMemberIndices = memberIndicesA[rowIndex];
      for (int memberIndex : rowMemberIndices) {
        OlapMember member = resolver.resolveMember(memberIndex);
        RoaringBitmap bits = bitmaps.computeIfAbsent(member, this::createIndexingBitmap);
        bits.add(rowOffset + rowIndex);
      }
    }
  }

  private void createBaseHierarchyBitmapsRangeFromTo(N_StorageFactMemberResolver resolver) {
    for (int rowIndex = 0; rowIndex < memberIndicesA.length; rowIndex++) {
      int[] rowMemberIndices = memberIndicesA[rowIndex];
      if (rowMemberIndices.length != 2) {
        throw new RuntimeException("internal error: unexpected member (range) index count " + rowMemberIndices.length);
      }
      int from = rowMemberIndices[0];
      int to = rowMemberIndices[1];

      // The resolver decides which members lie between from and to, and calls back with the
      // absolute row number for each one.
      resolver.forEachInRangeFromTo(from, to, rowOffset + rowIndex, (row, member) -> {
        RoaringBitmap bits = bitmaps.computeIfAbsent(member, this::createIndexingBitmap);
        bits.add(row);
      });
    }
  }

  /**
   * Collects the topmost non-All ancestors of base members whose hierarchy aggregates facts on
   * ancestors, then builds bitmaps down from those roots. The climb stops at the first ancestor
   * already seen, since everything above it was walked before.
   */
  private void createAncestorsBitmaps() {
    Set<OlapMember> roots = new HashSet<>();
    Set<OlapMember> ancestors = new HashSet<>();
    for (OlapMember member : bitmaps.keySet()) {
      OlapHierarchy memberH = member.getHierarchy();
      if (memberH.isBase() && memberH.aggrFactsOnAncestors()) {
        OlapMember ancestor = member.getParent();
        while (ancestor != null && !ancestor.isAll()) {
          if (!ancestors.add(ancestor)) {
            break;
          }
          OlapMember ancestorP = ancestor.getParent();
          if (ancestorP == null || ancestorP.isAll()) {
            roots.add(ancestor);
          }
          ancestor = ancestorP;
        }
      }
    }

    for (OlapMember root : roots) {
      createAncestorBitmaps(root);
    }
  }

  @Nullable
  private RoaringBitmap createAncestorBitmaps(OlapMember ancestor) {
    if (ancestor.isLeaf()) {
      return bitmaps.get(ancestor);

    } else if (ancestor.isFactHollow()) {
      OlapMember factIndexingMember = ancestor.getFactIndexingMember();
      if (!factIndexingMember.getHierarchy().equals(ancestor.getHierarchy())) {
        throw new RuntimeException("internal error: unexpected cross-hierarchy for members [" + factIndexingMember.getUniqueNameX() + "] [" + ancestor.getUniqueNameX() + "]");
      }
      if (factIndexingMember.getLevelDepth() <= ancestor.getLevelDepth()) {
        throw new RuntimeException("internal error: unexpected levels for members [" + factIndexingMember.getUniqueNameX() + "] [" + ancestor.getUniqueNameX() + "]");
      }
      return createAncestorBitmaps(factIndexingMember);

    } else {
      List<RoaringBitmap> cBitmaps = new ArrayList<>();
      RoaringBitmap mySelf = bitmaps.get(ancestor);
      if (mySelf != null) {
        cBitmaps.add(mySelf);
      }
      OlapMember child;
      OlapIterator<OlapMember> children = ancestor.getChildren(null);
      children.reset();
      while ((child = children.next()) != null) {
        RoaringBitmap childB = createAncestorBitmaps(child);
        if (childB != null) {
          cBitmaps.add(childB);
        }
      }
      if (cBitmaps.isEmpty()) {
        return null;
      }
      RoaringBitmap bitmap = FastAggregation.horizontal_or(cBitmaps);
      bitmaps.put(ancestor, bitmap);
      return bitmap;
    }
  }

  private void createNoBaseHierarchiesBitmaps() {
    // Iterates over a copy because computeIfAbsent below adds keys to bitmaps, which would break
    // iteration over the live HashMap key set.
    Set<OlapMember> baseMembers = new HashSet<>(bitmaps.keySet());
    for (OlapMember baseMember : baseMembers) {
      RoaringBitmap baseMemberB = bitmaps.get(baseMember);
      if (baseMemberB == null) {
        throw new RuntimeException("internal error: unexpected missing index for base member " + baseMember.getUniqueNameX());
      }
      OlapHierarchy baseMemberH = baseMember.getHierarchy();
      if (!baseMemberH.isBase()) {
        throw new RuntimeException("internal error: unexpected hierarchy for base member " + baseMember.getUniqueNameX());
      }

      // Each linked no-base member that is neither fact-hollow nor All gets the base rows ORed in.
      // When its hierarchy aggregates on ancestors, each non-hollow ancestor below All gets them
      // too.
      context.forEachNoBaseMembers(baseMember, noBaseMember -> {
        OlapHierarchy noBaseMemberH = noBaseMember.getHierarchy();
        if (noBaseMemberH.isBase()) {
          throw new RuntimeException("internal error: unexpected base member " + noBaseMemberH.getUniqueNameX() + " as no-base member for " + baseMember.getUniqueNameX());
        }
        if (!noBaseMember.isFactHollow() && !noBaseMember.isAll()) {
          RoaringBitmap noBaseMemberB = bitmaps.computeIfAbsent(noBaseMember, this::createIndexingBitmap);
          noBaseMemberB.or(baseMemberB);
        }

        if (noBaseMemberH.aggrFactsOnAncestors()) {
          OlapMember noBaseMemberA = noBaseMember.getParent();
          while (noBaseMemberA != null && !noBaseMemberA.isAll()) {
            if (!noBaseMemberA.isFactHollow() && !noBaseMemberA.isAll()) {
              // Ancestors get a plain bitmap, so unlike createIndexingBitmap this never marks the
              // hierarchy.
              RoaringBitmap noBaseMemberAB = bitmaps.computeIfAbsent(noBaseMemberA, m -> new RoaringBitmap());
              noBaseMemberAB.or(baseMemberB);
            }
            noBaseMemberA = noBaseMemberA.getParent();
          }
        }
      });
    }
  }

  /**
   * A member that is not a leaf but receives rows directly marks its hierarchy with
   * setNotStandardRollupBroken before getting an empty bitmap.
   */
  private RoaringBitmap createIndexingBitmap(OlapMember member) {
    if (!member.isLeaf()) {
      OlapHierarchy mHierarchy = member.getHierarchy();
      mHierarchy.setNotStandardRollupBroken();
    }
    return new RoaringBitmap();
  }

  /**
   * Every local entry must hold at least one row. Each bitmap is run-optimized, then ORed into the
   * member's global bitmap while holding that bitmap's lock, so concurrent tasks never update it
   * at the same time.
   */
  private void mergeToGlobalBitmaps() {
    for (Map.Entry<OlapMember, RoaringBitmap> entry : bitmaps.entrySet()) {
      OlapMember member = entry.getKey();
      RoaringBitmap bitmap = entry.getValue();
      if (bitmap.isEmpty()) {
        throw new RuntimeException("internal error: unexpected missing index for " + (member.getHierarchy().isBase() ? "base" : "no-base") + " member " + member.getUniqueNameX());
      }
      bitmap.runOptimize();
      RoaringBitmap gBitmap = gBitmaps.computeIfAbsent(member, m -> new RoaringBitmap());
      synchronized (gBitmap) {
        gBitmap.or(bitmap);
      }
    }
  }

}
