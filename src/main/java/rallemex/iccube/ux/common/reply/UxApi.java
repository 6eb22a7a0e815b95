package rallemex.iccube.ux.common.reply;

/**
 * The API a UX reply is made for.
 */
public enum UxApi
{
    REST,
}
