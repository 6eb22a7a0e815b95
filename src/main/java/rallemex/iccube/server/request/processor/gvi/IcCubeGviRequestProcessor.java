package rallemex.iccube.server.request.processor.gvi;

/**
 * Processes the GVI requests.
 */
public class IcCubeGviRequestProcessor {
}
