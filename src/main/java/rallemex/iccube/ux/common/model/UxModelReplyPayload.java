package rallemex.iccube.ux.common.model;

import rallemex.iccube.ux.UxSerializable;
import rallemex.iccube.ux.common.action.UxAction;

import org.jetbrains.annotations.Nullable;

/**
 * The answer of a request for a model: the model and the action that saves it.
 */
public class UxModelReplyPayload implements UxSerializable {
    private final UxModel model;
    @Nullable
    private final UxAction action;

    public UxModelReplyPayload(UxModel model, @Nullable UxAction action) {
        this.model = model;
        this.action = action;
    }
}
