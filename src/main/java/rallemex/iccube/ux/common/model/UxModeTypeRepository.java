package rallemex.iccube.ux.common.model;

/**
 * The UX model types of the plug-ins (named in signatures only).
 */
public class UxModeTypeRepository {
}
