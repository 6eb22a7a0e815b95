package rallemex.iccube.builder.model.def;

/**
 * Data in rows and columns (a table of a data source, or a view over tables).
 */
public interface IOlapBuilderTabularDataDef {
}
