/*
 * Parses a delete request of the MDX query tree into its query, passing on the request id and the
 * treeId and nodeId parameters as they come.
 */
package rallemex.iccube.ux.mdx.queries.files;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

/**
 * Deletes a folder or a query of the MDX query tree: parameters treeId and nodeId.
 */
public class UxDeleteMdxFileQueryMeta extends UxQueryMeta
{
    /**
     * The instance the request processor registers under DeleteMdxFile.
     */
    public static final UxDeleteMdxFileQueryMeta DeleteMdxFile = new UxDeleteMdxFileQueryMeta();

    protected UxDeleteMdxFileQueryMeta()
    {
        super(UxConsoleConstants.QueryName.DeleteMdxFile);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params)
    {
        // A missing treeId or nodeId reaches the query as null; this step does not reject it, and
        // it throws no parser exception.
        return new UxDeleteMdxFileQuery(this, params.getRequestId(), params.getStringParameter("treeId"), params.getStringParameter("nodeId"));
    }
}
