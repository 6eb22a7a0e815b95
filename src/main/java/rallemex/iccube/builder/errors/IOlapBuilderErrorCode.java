package rallemex.iccube.builder.errors;

/**
 * An error code of the builder (the codes are enums, one per area).
 */
public interface IOlapBuilderErrorCode {

  String name();
}
