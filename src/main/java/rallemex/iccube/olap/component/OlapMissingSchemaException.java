package rallemex.iccube.olap.component;

import rallemex.common.exception.CdException;

/**
 * A request names a schema that is not loaded (or that the user's role may not see).
 */
public class OlapMissingSchemaException extends CdException {

  private final String schemaName;

  public OlapMissingSchemaException(String schemaName) {
    super("The schema [" + schemaName + "] is not loaded");
    this.schemaName = schemaName;
  }

  public String getSchemaName() {
    return schemaName;
  }
}
