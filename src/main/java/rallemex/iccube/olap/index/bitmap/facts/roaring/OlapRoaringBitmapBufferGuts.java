/*
 * A marker implementation of IOlapBitmapGuts that declares no members of its own.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.guts.IOlapBitmapGuts;

public class OlapRoaringBitmapBufferGuts implements IOlapBitmapGuts {
}
