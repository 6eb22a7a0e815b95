package rallemex.iccube.builder.model.def;

/**
 * A table of a data source, read through its connections (C).
 */
public interface IOlapBuilderDataTableDef<C extends IOlapBuilderConnection> extends IOlapBuilderTabularDataDef {
}
