package rallemex.iccube.ux.common.field;

import rallemex.iccube.ux.UxSerializable;

/**
 * How the client edits a field beyond its type (e.g. a text shown as a preview of some rows).
 */
public class UxFieldEditorMeta implements UxSerializable {
    private final boolean preview;
    private final int rows;

    private UxFieldEditorMeta(boolean preview, int rows) {
        this.preview = preview;
        this.rows = rows;
    }

    /**
     * The text is shown as a preview of its first rows; the editor opens on a click.
     */
    public static UxFieldEditorMeta createForPreview(int rows) {
        return new UxFieldEditorMeta(true, rows);
    }
}
