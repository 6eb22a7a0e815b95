/*
 * Callback given a dimension name, its dimMax value and a facts bitmap; it returns a boolean.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

@FunctionalInterface
public interface OlapSchemaDumpIndexCallback {
	boolean onIndex(String dimName, int dimMax, OlapFactsBitmap bitmap);
}
