/*
 * Collects the parts of a use case step by step and turns them into a UxUseCase with a translated
 * caption. The id starts as the name of the meta's query name and can be replaced by withId. Each
 * with method changes the builder and returns it, so calls chain, and build reads whatever state
 * the builder holds when it is called.
 */
package rallemex.iccube.ux.common.usecase;

import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.url.UxUrl;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the use case of a request's answer; its caption is the UxBabylon message "useCase.ID".
 */
public class UxUseCaseBuilder {
    private final UxQueryContext context;
    private final UxQueryMeta meta;
    private String id;
    @Nullable
    private UxUrl url;
    private final List<UxUseCaseTitle> titles = new ArrayList<>();
    /**
     * Replaced by withActions rather than appended to, so the builder then holds the list the
     * caller passed.
     */
    private List<UxAction> actions = new ArrayList<>();

    public UxUseCaseBuilder(UxQueryContext context, UxQueryMeta meta) {
        this.context = context;
        this.meta = meta;
        this.id = meta.getName().name();
    }

    public UxUseCaseBuilder withId(Enum<?> id) {
        this.id = id.name();
        return this;
    }

    public UxUseCaseBuilder withUrl(UxUrl url) {
        this.url = url;
        return this;
    }

    public UxUseCaseBuilder withExtraTitle(UxUseCaseTitle title) {
        titles.add(title);
        return this;
    }

    public UxUseCaseBuilder withActions(List<UxAction> actions) {
        this.actions = actions;
        return this;
    }

    /**
     * @param withHelp the use case links the help page of the request.
     */
    public UxUseCase build(boolean withHelp) {
        // The caption key joins "useCase." and the id, e.g. an id of Alert gives the key
        // "useCase.Alert"; the help URL comes from the meta only when withHelp is true, and is
        // otherwise null.
        return new UxUseCase(id, context.getUxBabylonService().translate("useCase." + id), url, withHelp ? meta.helpUrl() : null, titles, actions);
    }
}
