package rallemex.iccube.ux.common.reply;

import rallemex.common.exception.CdError;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.ux.common.query.UxQueryContext;

import org.jetbrains.annotations.Nullable;

/**
 * The answer to a UX request: its kind and its payload, sent to the client as JSON.
 */
public class UxReply
{
    public enum Kind
    {
        /** An action ran; the payload (if any) tells what it did. */
        ACTION_SUCCESS,
        /** The payload is the data asked for. */
        SUCCESS,
        /** The payload is a {@link CdError}. */
        ERROR,
    }

    private final Kind kind;
    @Nullable
    private final Object payload;

    protected UxReply(Kind kind, @Nullable Object payload)
    {
        this.kind = kind;
        this.payload = payload;
    }

    public static UxReply actionSuccess()
    {
        return new UxReply(Kind.ACTION_SUCCESS, null);
    }

    public static UxReply actionSuccess(Object payload)
    {
        return new UxReply(Kind.ACTION_SUCCESS, payload);
    }

    public static UxReply success(Object payload)
    {
        return new UxReply(Kind.SUCCESS, payload);
    }

    public static UxReply error(UxQueryContext context, CdError error)
    {
        OlapLoggers.UX_REQUEST.debug("[UX] error reply for [" + context.getUserName() + "] " + error);
        return new UxReply(Kind.ERROR, error);
    }

    public Kind getKind()
    {
        return kind;
    }

    @Nullable
    public Object getPayload()
    {
        return payload;
    }
}
