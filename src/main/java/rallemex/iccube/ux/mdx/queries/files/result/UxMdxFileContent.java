/*
 * Carries a saved MDX query back to the client as a serializable value whose fields are set once,
 * in the constructor.
 */
package rallemex.iccube.ux.mdx.queries.files.result;

import rallemex.iccube.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * A saved query: its path, caption, schema name and MDX text.
 */
public class UxMdxFileContent implements UxSerializable
{
    private final String path;
    private final String caption;
    /**
     * Unlike path and caption, the schema and the MDX text are marked as possibly null.
     */
    @Nullable
    private final String schema;
    @Nullable
    private final String mdx;

    public UxMdxFileContent(String path, String caption, @Nullable String schema, @Nullable String mdx)
    {
        this.path = path;
        this.caption = caption;
        this.schema = schema;
        this.mdx = mdx;
    }
}
