package rallemex.iccube.ux;

/**
 * Marks the types that the UX requests send to and read from the client.
 */
public interface UxSerializable {
}
