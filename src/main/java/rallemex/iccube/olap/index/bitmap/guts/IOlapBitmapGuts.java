package rallemex.iccube.olap.index.bitmap.guts;

/**
 * Marks the inner representation of a bitmap index.
 */
public interface IOlapBitmapGuts {
}
