package rallemex.iccube.server.request.processor.print;

/**
 * Processes the print requests (named in signatures only).
 */
public class IcCubePrintRequestProcessor {
}
