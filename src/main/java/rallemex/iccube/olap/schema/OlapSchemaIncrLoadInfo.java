package rallemex.iccube.olap.schema;

/**
 * Event information passed to the schema permissions (named in their signatures only).
 */
public class OlapSchemaIncrLoadInfo {
}
