package rallemex.iccube.ux.common.url;

/**
 * The URLs of the server's applications and APIs.
 */
public abstract class UxUrlConstants
{
    /**
     * The UX requests: one path a request name.
     */
    public static final String API_URL_UX = "/icCube/api/ux";
}
