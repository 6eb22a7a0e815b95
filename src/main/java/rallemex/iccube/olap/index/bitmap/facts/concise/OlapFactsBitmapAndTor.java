/*
 * Adapts OlapConciseBitmapAndtor to IFactsBitmapAndTor. add upcasts an OlapFactsBitmap, which may
 * be null, to OlapBitmap and passes it to the superclass. facts_asBitmap casts the superclass's
 * asBitmap result back to OlapFactsBitmap. Both constructors only forward to the superclass.
 */
package rallemex.iccube.olap.index.bitmap.facts.concise;

import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.concise.OlapConciseBitmapAndtor;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import org.jetbrains.annotations.Nullable;

public class OlapFactsBitmapAndTor extends OlapConciseBitmapAndtor implements IFactsBitmapAndTor {

	public OlapFactsBitmapAndTor(int size) {
		super(size);
	}
	public OlapFactsBitmapAndTor() {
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
