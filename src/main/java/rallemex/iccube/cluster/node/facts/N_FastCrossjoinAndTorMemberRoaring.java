/*
 * Tests non-emptiness with Roaring bitmaps when each tuple holds a single member. The constructor
 * ANDs the standard filter member bitmaps and the global bitmap, unless that is all ones, into
 * constantBitmap, and wraps it in a QuickForCjNonEmpty. For each tuple, addAndClear points mutable
 * at the member's bitmap or at the shared zero or one instance. isNoEmpty combines mutable with
 * constantBitmap, then sets mutable to null, so unless isZero each isNoEmpty call needs a fresh
 * addAndClear before it.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferOne;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferZero;
import rallemex.iccube.olap.index.bitmap.tor.OlapAbstractAndtor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.RoaringBufferFastAggregation;

public class N_FastCrossjoinAndTorMemberRoaring implements N_FastCrossjoinAndTorAbstract {
  @Nullable
  private final OlapFactsBitmapRoaringBuffer constantBitmap;
  /**
   * Built once and reused for every tuple; its flag is reset before each test.
   */
  private final OlapAbstractAndtor.BaseNoEmptyCallBack noEmptyCallBack;
  /**
   * Only set when constantBitmap is non-null.
   */
  private RoaringBufferFastAggregation.QuickForCjNonEmpty fastAndtor;
  /**
   * Bitmap of the current tuple's member, set by addAndClear and cleared by isNoEmpty.
   */
  private OlapFactsBitmapRoaringBuffer mutable;
  private boolean isZero = false;

  N_FastCrossjoinAndTorMemberRoaring(N_FactPage factPage, List<OlapScalarEntityFactColumn> measureColumns, OlapFactsBitmap globalBitmap, @Nullable N_FastCj_Cache tuple, int tupleSize) {
    var constantBitmaps = new ArrayList<OlapFactsBitmapRoaringBuffer>();
    if (tuple != null) {
      tuple.getFilterMembers().forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
        if (memberType.isStandard()) {
          var bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
          if (bitmap != null) {
            if (bitmap.isEmpty()) {
              isZero = true;
            } else {
              constantBitmaps.add((OlapFactsBitmapRoaringBuffer) bitmap);
            }
          }
        }
      });
    }

    if (isZero) {
      constantBitmap = null;
      noEmptyCallBack = null;
    } else {
      // An all-ones global bitmap would not narrow the AND, so it is left out.
      if (!globalBitmap.isOne()) {
        constantBitmaps.add((OlapFactsBitmapRoaringBuffer) globalBitmap);
      }

      // The constant bitmaps are intersected once here, so each tuple needs just one AND with its
      // member bitmap.
      if (!constantBitmaps.isEmpty()) {
        var andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
        constantBitmaps.forEach(andTor::add);

        var bitmap = (OlapFactsBitmapRoaringBuffer) andTor.facts_asBitmap();
        // An empty constant intersection makes every tuple empty, so isZero is set and nothing is
        // kept.
        if (bitmap.isEmpty()) {
          constantBitmap = null;
          isZero = true;
        } else {
          constantBitmap = bitmap;
          fastAndtor = new RoaringBufferFastAggregation.QuickForCjNonEmpty(constantBitmap.asRoaring());
        }
      } else {
        // With nothing constant, mutable alone decides the result.
        constantBitmap = null;
      }

      noEmptyCallBack = measureColumns.isEmpty() ? new OlapAbstractAndtor.NoEmptyCallBack() : new N_FastCrossjoinAndTorAbstract.NoEmptyCallBackWithMeasures(measureColumns);
    }
  }

  @Override
  public boolean isAlwaysZero() {
    return isZero;
  }

  @Override
  public boolean isEmpty() {
    return !isNoEmpty();
  }

  @Override
  public boolean isNoEmpty() {
    // A zero member bitmap, or an empty constant part, rules out any common fact.
    if (isZero || mutable.isZero()) {
      return false;
    }

    // An all-ones member with no constant bitmap counts as non-empty without scanning.
    if (mutable.isOne() && constantBitmap == null) {
      return true;
    }

    //noinspection ConstantConditions
    noEmptyCallBack.isNoEmpty = false;
    // Without a constant bitmap the member bitmap is scanned alone; an all-ones member leaves only
    // the constant bitmap; otherwise both are ANDed.
    if (constantBitmap == null) {
      mutable.apply(noEmptyCallBack);
    } else {
      if (mutable.isOne()) {
        constantBitmap.apply(noEmptyCallBack);
      } else {
        // The fast AND intersects the member bitmap with the prepared constant bitmap and feeds
        // the result to the callback.
        fastAndtor.and(mutable.asRoaring(), noEmptyCallBack);
      }
    }
    // Dropping the member bitmap means the next tuple's addAndClear must set it again.
    mutable = null;

    return noEmptyCallBack.isNoEmpty;
  }

  @Override
  public void addAndClear(N_FactPage factPage, S_FactTupleDef sFactTupleDef) {
    if (isZero) {
      return;
    }

    // mutable ends up with the bitmap of the last member visited; the factory uses this class only
    // for tuple lists of cardinality 1.
    sFactTupleDef.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
      if (memberType.isStandard()) {
        var bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
        if (bitmap != null) {
          if (bitmap.isZero()) {
            mutable = OlapFactsBitmapRoaringBufferZero.INSTANCE;
          } else {
            mutable = (OlapFactsBitmapRoaringBuffer) bitmap;
          }
        } else {
          // A standard member without a bitmap on this page, like a non-standard member, does not
          // narrow the AND.
          mutable = OlapFactsBitmapRoaringBufferOne.INSTANCE;
        }
      } else {
        mutable = OlapFactsBitmapRoaringBufferOne.INSTANCE;
      }
    });
  }
}
