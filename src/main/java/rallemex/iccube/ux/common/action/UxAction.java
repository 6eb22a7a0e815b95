package rallemex.iccube.ux.common.action;

import rallemex.iccube.ux.UxSerializable;
import rallemex.iccube.ux.common.url.UxUrl;
import rallemex.iccube.ux.console.UxConsoleConstants;

import org.jetbrains.annotations.Nullable;

/**
 * An action the client offers: the request it sends (its name and URL), its caption and, when
 * the user must confirm it first, the question asked.
 */
public class UxAction implements UxSerializable
{
    private final String name;
    private final String caption;
    private final String url;
    @Nullable
    private final String confirm;

    public UxAction(UxConsoleConstants.QueryName name, String caption, UxUrl url)
    {
        this(name, caption, url, null);
    }

    public UxAction(UxConsoleConstants.QueryName name, String caption, UxUrl url, @Nullable String confirm)
    {
        this.name = name.name();
        this.caption = caption;
        this.url = url.toUrl();
        this.confirm = confirm;
    }
}
