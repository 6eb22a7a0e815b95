package rallemex.iccube.ux.builder.service;

/**
 * The builder's service on the persisted schemas (named in signatures only).
 */
public class UxBuilderSchemaService {
}
