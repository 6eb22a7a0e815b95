package rallemex.iccube.builder.model.def;

/**
 * A part of a definition that owns validated parts (e.g. the schema owning its data sources).
 */
public interface IOlapBuilderValidationEnabled {
}
