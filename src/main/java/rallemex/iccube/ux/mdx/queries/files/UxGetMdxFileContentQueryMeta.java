/*
 * Parses a request to read one saved MDX query into its query, taking the request id and the path
 * parameter.
 */
package rallemex.iccube.ux.mdx.queries.files;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

/**
 * Reads one saved query: parameter path.
 */
public class UxGetMdxFileContentQueryMeta extends UxQueryMeta
{
    /**
     * The instance the request processor registers under MdxFileContent.
     */
    public static final UxGetMdxFileContentQueryMeta MdxFileContent = new UxGetMdxFileContentQueryMeta();

    protected UxGetMdxFileContentQueryMeta()
    {
        super(UxConsoleConstants.QueryName.MdxFileContent);
    }

    /**
     * getStringParameter answers null instead of throwing, so this parse cannot fail and declares
     * no parser exception.
     */
    @Override
    public UxQuery parseQuery(UxServerRequestParams params)
    {
        // A missing path is answered when the query executes.
        return new UxGetMdxFileContentQuery(this, params.getRequestId(), params.getStringParameter("path"));
    }
}
