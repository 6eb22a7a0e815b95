package rallemex.iccube.ux.common.app;

import rallemex.iccube.ux.common.url.UxUrl;

/**
 * A web application of the server as the clients list it: its id, caption, URL and whether the
 * user's role may use it.
 */
public class UxApp
{
    public final String id;
    public final String caption;
    public final UxUrl url;
    public final boolean enabled;

    public UxApp(String id, String caption, UxUrl url, boolean enabled)
    {
        this.id = id;
        this.caption = caption;
        this.url = url;
        this.enabled = enabled;
    }
}
