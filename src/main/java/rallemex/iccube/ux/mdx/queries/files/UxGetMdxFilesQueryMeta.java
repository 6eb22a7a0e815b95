package rallemex.iccube.ux.mdx.queries.files;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

/**
 * Lists one level of the MDX query tree: parameters treeId and nodeId (the folder, none for the
 * root).
 */
public class UxGetMdxFilesQueryMeta extends UxQueryMeta
{
    public static final UxGetMdxFilesQueryMeta MdxFiles = new UxGetMdxFilesQueryMeta();

    protected UxGetMdxFilesQueryMeta()
    {
        super(UxConsoleConstants.QueryName.MdxFiles);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params)
    {
        return new UxGetMdxFilesQuery(this, params.getRequestId(), params.getStringParameter("treeId"), params.getStringParameter("nodeId"));
    }
}
