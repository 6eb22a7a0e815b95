package rallemex.iccube.server;

/**
 * Told of the server's start (named in signatures only).
 */
public interface IcCubeServerListener {
}
