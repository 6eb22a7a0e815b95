package rallemex.iccube.server.request.processor.print;

/**
 * The print service.
 */
public class IcCubePrintService {
}
