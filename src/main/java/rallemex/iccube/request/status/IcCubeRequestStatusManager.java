package rallemex.iccube.request.status;

/**
 * The status of the server's requests (named in signatures only).
 */
public class IcCubeRequestStatusManager {
}
