package rallemex.iccube.server.request.processor.gwt;

/**
 * Processes the GWT (admin console) requests (named in signatures only).
 */
public class IcCubeGwtRequestProcessor {
}
