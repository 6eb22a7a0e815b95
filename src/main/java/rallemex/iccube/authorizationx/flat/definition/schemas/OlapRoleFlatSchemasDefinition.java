package rallemex.iccube.authorizationx.flat.definition.schemas;

import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Schema permissions as flat text, one grant a line ("--" starts a comment):
 * <pre>
 * schema: Sales
 * schema: Sales ; dimension: Geography ; hierarchy: City ; member: Paris
 * </pre>
 * The first gives the whole schema; the second gives the schema with the hierarchy limited to the
 * members listed (one line a member).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapRoleFlatSchemasDefinition implements IOlapRoleSchemasDefinition {

  @XmlElement(name = "definition", required = true)
  private String definition;

  public OlapRoleFlatSchemasDefinition() {
  }

  public OlapRoleFlatSchemasDefinition(String definition) {
    this.definition = definition;
  }

  public static String schemaLine(String schema) {
    return "schema: " + schema + "\n";
  }

  public static String memberLine(String schema, String dimension, String hierarchy, String member) {
    return "schema: " + schema + " ; dimension: " + dimension + " ; hierarchy: " + hierarchy + " ; member: " + member + "\n";
  }

  @Override
  public String getDefinition() {
    return definition;
  }
}
