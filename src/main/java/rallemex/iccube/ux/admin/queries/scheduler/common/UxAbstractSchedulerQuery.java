package rallemex.iccube.ux.admin.queries.scheduler.common;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQuery;

/**
 * Base of the queries on the jobs of a scheduler.
 */
public abstract class UxAbstractSchedulerQuery extends UxQuery {

    protected UxAbstractSchedulerQuery(UxQueryMeta meta, OlapRequestId requestId) {
        super(meta, requestId);
    }
}
