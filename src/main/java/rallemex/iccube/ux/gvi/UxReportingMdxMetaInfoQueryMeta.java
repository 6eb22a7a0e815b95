/*
 * Registers the request for the MDX editor's meta info under its query name and turns a request
 * into that query, taking only the request id from the parameters.
 */
package rallemex.iccube.ux.gvi;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;
import rallemex.iccube.ux.console.UxConsoleConstants;
import rallemex.iccube.ux.processor.UxServerRequestParams;

/**
 * The MDX editor's meta info: no parameter.
 */
public class UxReportingMdxMetaInfoQueryMeta extends UxQueryMeta
{
    /**
     * The instance the request processor registers.
     */
    public static final UxReportingMdxMetaInfoQueryMeta ReportingMdxMetaInfo = new UxReportingMdxMetaInfoQueryMeta();

    protected UxReportingMdxMetaInfoQueryMeta()
    {
        super(UxConsoleConstants.QueryName.ReportingMdxMetaInfo);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params)
    {
        // Any parameter the request carries is ignored.
        return new UxReportingMdxMetaInfoQuery(this, params.getRequestId());
    }
}
