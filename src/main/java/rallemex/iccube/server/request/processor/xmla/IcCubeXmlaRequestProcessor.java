package rallemex.iccube.server.request.processor.xmla;

/**
 * Processes the XMLA requests (named in signatures only).
 */
public class IcCubeXmlaRequestProcessor {
}
