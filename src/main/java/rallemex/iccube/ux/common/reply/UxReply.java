package rallemex.iccube.ux.common.reply;

import rallemex.common.exception.CdError;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.validation.UxValidationResult;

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
        /** The change was refused; the payload is a {@link UxValidationResult}. */
        VALIDATION_ERRORS,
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
        return new UxPayloadReply(Kind.SUCCESS, payload);
    }

    public static UxReply error(UxQueryContext context, CdError error)
    {
        OlapLoggers.UX_REQUEST.debug("[UX] error reply for [" + context.getUserName() + "] " + error);
        return new UxPayloadReply(Kind.ERROR, error);
    }

    public static UxReply validationErrors(UxValidationResult validation)
    {
        return new UxReply(Kind.VALIDATION_ERRORS, validation);
    }
}
