package rallemex.iccube.ux.common.usecase;

import rallemex.iccube.ux.UxSerializable;
import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.url.UxUrl;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Where the client shows an answer: the use case's id and caption, the request that opens it, its
 * help page, its titles (e.g. the parent use case and the item's name) and its actions.
 */
public class UxUseCase implements UxSerializable {
    private final String id;
    private final String caption;
    @Nullable
    private final String url;
    @Nullable
    private final String helpUrl;
    private final List<UxUseCaseTitle> titles;
    private final List<UxAction> actions;

    public UxUseCase(String id, String caption, @Nullable UxUrl url, @Nullable UxUrl helpUrl, List<UxUseCaseTitle> titles, List<UxAction> actions) {
        this.id = id;
        this.caption = caption;
        this.url = url != null ? url.toUrl() : null;
        this.helpUrl = helpUrl != null ? helpUrl.toUrl() : null;
        this.titles = titles;
        this.actions = actions;
    }
}
