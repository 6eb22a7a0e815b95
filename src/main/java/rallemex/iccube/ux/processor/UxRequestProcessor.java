package rallemex.iccube.ux.processor;

/**
 * Processes the UX requests.
 */
public class UxRequestProcessor {
}
