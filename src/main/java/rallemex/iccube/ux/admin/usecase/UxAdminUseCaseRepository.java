package rallemex.iccube.ux.admin.usecase;

import rallemex.iccube.ux.common.meta.UxQueryMeta;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.url.UxUrl;
import rallemex.iccube.ux.common.url.UxUrlConstants;
import rallemex.iccube.ux.common.usecase.UxUseCase;

import java.util.ArrayList;

/**
 * The use cases of the admin console.
 */
public abstract class UxAdminUseCaseRepository {
    /**
     * A bookmark is the page of the admin application with the request in its fragment.
     */
    public static String asBookmark(UxUrl url) {
        return UxUrlConstants.APP_URL_ADMIN.toUrl() + "#" + url.toUrl();
    }

    /**
     * The use case opened by its request (caption: the UxBabylon message "useCase.NAME").
     */
    public static UxUseCase getUseCase(UxQueryContext context, UxAdminUseCaseName name) {
        return new UxUseCase(name.name(), context.getUxBabylonService().translate("useCase." + name.name()), UxQueryMeta.createQueryUrl(name.getQuery()),
                null, new ArrayList<>(), new ArrayList<>());
    }
}
