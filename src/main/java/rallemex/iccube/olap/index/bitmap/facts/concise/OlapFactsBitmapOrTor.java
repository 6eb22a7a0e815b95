/*
 * Adapts OlapConciseBitmapOrtor to IFactsBitmapOrTor with the same two casts. add hands an
 * OlapFactsBitmap, possibly null, to the superclass as an OlapBitmap. facts_asBitmap returns the
 * superclass's asBitmap result cast to OlapFactsBitmap.
 */
package rallemex.iccube.olap.index.bitmap.facts.concise;

import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapOrtor;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import org.jetbrains.annotations.Nullable;

public class OlapFactsBitmapOrTor extends OlapConciseBitmapOrtor implements IFactsBitmapOrTor {

	public OlapFactsBitmapOrTor() {
		super();
	}
	
	@Override
	public void add(@Nullable OlapFactsBitmap bitmap) {
		super.add((OlapBitmap) bitmap);
	}

	@Override
	public OlapFactsBitmap facts_asBitmap() {
		return (OlapFactsBitmap) super.asBitmap();
	}
}
