package rallemex.iccube.ux.mdx;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;

/**
 * Base of the queries of the MDX console.
 */
public abstract class UxMdxConsoleQuery extends UxQuery
{
    protected UxMdxConsoleQuery(UxQueryMeta meta, OlapRequestId requestId)
    {
        super(meta, requestId);
    }
}
