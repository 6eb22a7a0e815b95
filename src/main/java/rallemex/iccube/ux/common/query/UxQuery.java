package rallemex.iccube.ux.common.query;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.reply.UxPayloadReply;
import rallemex.iccube.ux.common.reply.UxReply;

/**
 * A UX request once parsed by its meta: runs and answers its reply.
 */
public abstract class UxQuery
{
    private final UxQueryMeta meta;
    private final OlapRequestId requestId;

    protected UxQuery(UxQueryMeta meta, OlapRequestId requestId)
    {
        this.meta = meta;
        this.requestId = requestId;
    }

    public UxReply execute(UxQueryContext queryContext)
    {
        OlapLoggers.UX_REQUEST.debug("[UX] " + requestId + " " + meta.getName() + " for [" + queryContext.getUserName() + "]");
        UxReply reply = executeQuery(queryContext);
        if (reply instanceof UxPayloadReply payloadReply)
            attachUseCase(queryContext, payloadReply);
        return reply;
    }

    /**
     * Attaches to a reply with a payload (data or error) the use case the client shows it in; none
     * by default.
     */
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply)
    {
    }

    protected abstract UxReply executeQuery(UxQueryContext queryContext);
}
