package rallemex.iccube.server.request.executor;

/**
 * The threads that run the server's requests (named in signatures only).
 */
public class IcCubeServerTaskExecutor {
}
