package rallemex.iccube.ux.common.reply;

import rallemex.iccube.ux.common.usecase.UxUseCase;

import org.jetbrains.annotations.Nullable;

/**
 * A reply with a payload (data or error), and the use case the client shows it in.
 */
public class UxPayloadReply extends UxReply
{
    @Nullable
    private UxUseCase useCase;

    protected UxPayloadReply(Kind kind, Object payload)
    {
        super(kind, payload);
    }

    public UxPayloadReply withUseCase(UxUseCase useCase)
    {
        this.useCase = useCase;
        return this;
    }
}
