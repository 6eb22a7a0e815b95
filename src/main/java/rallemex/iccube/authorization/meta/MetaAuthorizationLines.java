package rallemex.iccube.authorization.meta;

import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A meta authorization description turned into the lines of a flat schemas definition.
 */
public class MetaAuthorizationLines implements Serializable {

  private final List<String> lines = new ArrayList<>();

  public MetaAuthorizationLines(MetaAuthorizationDescription description) {
    for (MetaAuthorizationDescription.Grant grant : description.getGrants()) {
      if (grant.dimension == null) {
        lines.add(OlapRoleFlatSchemasDefinition.schemaLine(grant.schema));
      } else {
        for (String member : grant.members) {
          lines.add(OlapRoleFlatSchemasDefinition.memberLine(grant.schema, grant.dimension, grant.hierarchy, member));
        }
      }
    }
  }

  /**
   * The flat schemas definition.
   */
  public String getLines() {
    return String.join("", lines);
  }

  /**
   * The lines in a fixed order, so that the same grants give the same role name whatever their
   * order.
   */
  public String getDataForFullRoleName() {
    List<String> sorted = new ArrayList<>(lines);
    Collections.sort(sorted);
    return String.join("", sorted).replace('\n', ';');
  }
}
