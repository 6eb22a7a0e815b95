package rallemex.iccube.ux.mdx.queries.files;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.common.query.UxQueryParserException;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

/**
 * Renames a folder of the MDX query tree: parameters treeId, nodeId (the parent folder, none for
 * the root), oldName, newName and directory (mandatory).
 */
public class UxMoveMdxFileQueryMeta extends UxQueryMeta
{
    public static final UxMoveMdxFileQueryMeta MoveMdxFile = new UxMoveMdxFileQueryMeta();

    protected UxMoveMdxFileQueryMeta()
    {
        super(UxConsoleConstants.QueryName.MoveMdxFile);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException
    {
        return new UxMoveMdxFileQuery(this, params.getRequestId(), params.getStringParameter("treeId"), params.getStringParameter("nodeId"),
            params.getStringParameter("oldName"), params.getStringParameter("newName"), params.getBooleanParameter("directory"));
    }
}
