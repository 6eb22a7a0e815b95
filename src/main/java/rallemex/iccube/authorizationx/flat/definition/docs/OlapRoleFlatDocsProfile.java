package rallemex.iccube.authorizationx.flat.definition.docs;

/**
 * The docs permissions of a role, from its flat definition.
 */
public class OlapRoleFlatDocsProfile {

  private final OlapRoleFlatDocsDefinition definition;

  public OlapRoleFlatDocsProfile(OlapRoleFlatDocsDefinition definition) {
    this.definition = definition;
  }

  public String getDefinition() {
    return definition.getDefinition();
  }
}
