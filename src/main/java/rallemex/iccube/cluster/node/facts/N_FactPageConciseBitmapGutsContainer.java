/*
 * Base for concise-bitmap guts containers: subclasses create guts and store them in hierarchy and
 * member slots, and the static helpers wrap guts either as a builder-side facts bitmap tied back
 * to its container and slot, or as a read-only concise bitmap.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmap;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmap4Facts;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapGuts;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.guts.IOlapBitmapGuts;

import org.jetbrains.annotations.Nullable;

public abstract class N_FactPageConciseBitmapGutsContainer<GUTS extends IOlapBitmapGuts> extends N_FactPageBitmapGutsContainer<GUTS> {
  protected N_FactPageConciseBitmapGutsContainer(S_SchemaDef schemaDef, N_MeasureGroup measureGroup, String nameForStats) {
    super(schemaDef, measureGroup, nameForStats);
  }

  public abstract GUTS createGuts();

  /**
   * Stores guts into the slot addressed by the hierarchy index and member index.
   */
  public abstract void register(int hierarchyIdx, int memberIdx, GUTS guts);

  public static <GUTS extends OlapConciseBitmapGuts> OlapConciseBitmap4Facts<GUTS> facts_createBitmapForBuilder(
      N_FactPageConciseBitmapGutsContainer<GUTS> container,
      int hierarchyIdx,
      int memberIdx,
      @Nullable GUTS guts) {
    // guts is null for an empty slot; the wrapper keeps the container and both indexes so it can
    // reach its slot.
    return new OlapConciseBitmap4Facts<>(container, hierarchyIdx, memberIdx, guts);
  }

  public static OlapFactsBitmap facts_createBitmapReadOnly(OlapConciseBitmapGuts words) {
    return new OlapConciseBitmap(words);
  }
}
