package rallemex.iccube.ux.mdx.queries.files;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

/**
 * Creates a folder of the MDX query tree: parameters treeId, nodeId (the parent folder, none for
 * the root) and name.
 */
public class UxCreateMdxFileDirectoryQueryMeta extends UxQueryMeta
{
    public static final UxCreateMdxFileDirectoryQueryMeta CreateMdxFileDirectory = new UxCreateMdxFileDirectoryQueryMeta();

    protected UxCreateMdxFileDirectoryQueryMeta()
    {
        super(UxConsoleConstants.QueryName.CreateMdxFileDirectory);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params)
    {
        return new UxCreateMdxFileDirectoryQuery(this, params.getRequestId(), params.getStringParameter("treeId"),
            params.getStringParameter("nodeId"), params.getStringParameter("name"));
    }
}
