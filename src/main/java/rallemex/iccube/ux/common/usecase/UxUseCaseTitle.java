package rallemex.iccube.ux.common.usecase;

import rallemex.iccube.ux.UxSerializable;

/**
 * A title of a use case, below its parent use case (e.g. "Alerts / Limit Check"), and the bookmark
 * that opens it again.
 */
public class UxUseCaseTitle implements UxSerializable {
    private final UxUseCase parent;
    private final String title;
    private final String bookmark;

    public UxUseCaseTitle(UxUseCase parent, String title, String bookmark) {
        this.parent = parent;
        this.title = title;
        this.bookmark = bookmark;
    }
}
