package rallemex.iccube.olap.schema;

/**
 * A loaded schema.
 */
public class OlapSchema {
}
