package rallemex.iccube.ux.admin.queries.users;

import rallemex.iccube.ux.common.url.UxUrl;
import rallemex.iccube.ux.common.url.UxUrlConstants;

/**
 * The UX request of a user's photo: its URL (the request itself is not served by this build).
 */
public class UxUserPhotoQueryMeta
{
    public static final UxUserPhotoQueryMeta UserPhoto = new UxUserPhotoQueryMeta();

    /**
     * The URL of the user's photo; the revision changes the URL when the photos may have changed.
     */
    public UxUrl createQueryUrl(String userName, String revision)
    {
        return new UxUrl(UxUrlConstants.API_URL_UX + "/UserPhoto").addParam("user", userName).addParam("revision", revision);
    }
}
