/*
 * Tests whether the intersection of a fact page's bitmaps is non-empty, one tuple at a time, using
 * Concise bitmap iterators. The constructor builds iterators once for the standard filter members
 * of the cache and for the global bitmap, and keeps them at the front of arr. For each tuple,
 * addAndClear resets those constant iterators and fills the slots after startTuplePos with one
 * iterator per tuple member. isNoEmpty then ANDs every iterator in arr through a callback that
 * also checks measures when measure columns are given. An empty filter bitmap sets isZero, which
 * makes both later calls return at once.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.utils.CdMutableBoolean;
import rallemex.common.utils.CdMutableInt;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmap;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapAndtor;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapIterator4And;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_FastCrossjoinAndTorConcise implements N_FastCrossjoinAndTorAbstract {
  private List<OlapScalarEntityFactColumn> measureColumns;
  /**
   * Constant iterators sit in [0, startTuplePos) and tuple iterators after them; null when isZero.
   */
  private final OlapConciseBitmapIterator4And[] arr;
  /**
   * Index of the first tuple slot, equal to the number of constant iterators; with two filter
   * bitmaps, a global bitmap that is not all ones and tupleSize 3, arr has length 6 and this is 3.
   */
  private final int startTuplePos;
  /**
   * True when the global bitmap is all ones and was left out of arr, since it cannot narrow the
   * AND.
   */
  private final boolean hasOneBitmap;
  /**
   * Set when a standard filter member's bitmap is empty, which makes the AND empty for every
   * tuple.
   */
  private boolean isZero = false;
  private boolean addAndClearCalled = false;
  /**
   * Set by addAndClear when the current tuple has a member whose bitmap is zero.
   */
  private boolean addAndClearIsZero = false;

  N_FastCrossjoinAndTorConcise(N_FactPage factPage, List<OlapScalarEntityFactColumn> measureColumns, OlapFactsBitmap globalBitmap, @Nullable N_FastCj_Cache tuple, int tupleSize) {
    this.measureColumns = measureColumns;
    var hasBitmaps = new CdMutableBoolean(false);
    var list = new ArrayList<OlapConciseBitmapIterator4And>();
    if (tuple != null) {
      // Only standard members that have a bitmap on this page add a constant iterator; the others
      // leave the AND unchanged.
      tuple.getFilterMembers().forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
        if (memberType.isStandard()) {
          var bitmap = factPage.getForRead(hierarchyIndex, memberIndex);

          if (bitmap != null) {
            if (bitmap.isEmpty()) {
              isZero = true;
            } else {
              //noinspection ConstantConditions
              list.add(((OlapConciseBitmap) bitmap).createIterator4AndTor());
            }

          }
        }

        hasBitmaps.value = true;
      });
    }

    // With an empty filter no array is built, and isNoEmpty and addAndClear both return before
    // touching arr.
    if (isZero) {
      arr = null;
      hasOneBitmap = false;
      startTuplePos = 0;
    } else {
      if (globalBitmap.isOne()) {
        hasOneBitmap = true;
      } else {
        hasOneBitmap = false;
        //noinspection ConstantConditions
        list.add(((OlapConciseBitmap) globalBitmap).createIterator4AndTor());
      }

      // constant iterators first, followed by one slot per tuple member
      arr = new OlapConciseBitmapIterator4And[list.size() + tupleSize];

      // The tuple slots beyond list.size() stay null until addAndClear fills them.
      for (int i = 0; i < list.size(); i++) {
        arr[i] = list.get(i);
      }

      startTuplePos = list.size();
    }
  }

  @Override
  public boolean isEmpty() {
    return !isNoEmpty();
  }

  @Override
  public boolean isNoEmpty() {
    // A zero bitmap anywhere makes the intersection empty, so the AND is skipped.
    if (isZero || addAndClearIsZero) {
      return false;
    }

    // Before any tuple is added, an all-ones global bitmap with no filter bitmap counts as non-empty
    // without running the AND.
    if (!addAndClearCalled && hasOneBitmap && startTuplePos == 0) {
      return true;
    }

    // Without measure columns any common fact is enough; otherwise the callback also looks at the
    // measure columns.
    var noEmptyCallBack = measureColumns.isEmpty() ? new OlapAbstractAndtor.NoEmptyCallBack() : new N_FastCrossjoinAndTorAbstract.NoEmptyCallBackWithMeasures(measureColumns);
    // Runs the AND across all iterators in arr and reports through the callback.
    OlapConciseBitmapAndtor.doApply(noEmptyCallBack, arr);
    return noEmptyCallBack.isNoEmpty;
  }

  @Override
  public void addAndClear(N_FactPage factPage, S_FactTupleDef sFactTupleDef) {
    if (isZero) {
      return;
    }

    // The constant iterators were consumed by the previous AND, so they restart from the beginning
    // for each tuple.
    for (int i = 0; i < startTuplePos; i++) {
      arr[i].reset();
    }

    // Clears the flag left by the previous tuple.
    addAndClearIsZero = false;
    var pos = new CdMutableInt(startTuplePos);
    sFactTupleDef.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
      // A zero member bitmap leaves this slot null; isNoEmpty then returns false through
      // addAndClearIsZero before reading arr.
      arr[pos.value] = null;
      boolean added = false;

      if (memberType.isStandard()) {
        var bitmap = factPage.getForRead(hierarchyIndex, memberIndex);

        if (bitmap != null) {
          if (bitmap.isZero()) {
            addAndClearIsZero = true;
          } else {
            //noinspection ConstantConditions
            arr[pos.value] = ((OlapConciseBitmap) bitmap).createIterator4AndTor();
          }

          added = true;
        }
      }

      // Non-standard members, or members without a bitmap on this page, use the page's all bitmap
      // so the slot keeps the AND limited to the page's facts.
      if (!added) {
        //noinspection ConstantConditions
        arr[pos.value] = ((OlapConciseBitmap) factPage.getAllBitmap()).createIterator4AndTor();
      }

      // One slot per member in order, so a tuple may have at most tupleSize members.
      pos.value++;
    });

    addAndClearCalled = true;
  }
}
