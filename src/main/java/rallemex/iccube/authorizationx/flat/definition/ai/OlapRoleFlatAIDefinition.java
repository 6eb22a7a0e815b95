/*
 * Holds a role's AI permissions as free text in a JAXB "ai" element, which
 * OlapRoleFlatAIDefinitionParser turns into an OlapRoleFlatAIProfile.
 * setupConstrainedDefaultValues seeds that text from the owning role, and getValidator ties it
 * into role validation. Equality rests on the text alone, so a copy equals its source.
 */
package rallemex.iccube.authorizationx.flat.definition.ai;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.authorization.definition.common.IOlapRoleConstraintDefaultValueDefinition;
import rallemex.iccube.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.authorizationx.definition.ai.IOlapRoleAIDefinition;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ai")
public class OlapRoleFlatAIDefinition
    implements IOlapRoleAIDefinition<OlapRoleFlatAIDefinition>, IOlapRoleConstraintDefaultValueDefinition, IOlapRoleNamedDefinition {

  /**
   * Read-write property key bound to this class's definition field.
   */
  public static final CdProperty DEFINITION = new CdReadWriteProperty(OlapRoleFlatAIDefinition.class, "definition");

  @XmlElement(name = "definition", required = true)
  private String definition;

  /**
   * Transient, so JAXB neither writes nor reads it; only the definition text is persisted.
   */
  @XmlTransient
  @Nullable private OlapRoleFlatAIProfile validatedDefinition;

  public OlapRoleFlatAIDefinition() {}

  public OlapRoleFlatAIDefinition(String definition) {
    this.definition = definition;
  }

  @Override
  public IOlapRoleAIDefinition copy() {
    // Copies only the text; since equals and hashCode use nothing else, the copy is equal to this
    // instance.
    return new OlapRoleFlatAIDefinition(definition);
  }

  @Override
  public String getName() {
    return "AI";
  }

  public String getDefinitionForUX() {
    return definition;
  }

  @Override
  public void setupConstrainedDefaultValues(@Nullable Object owner) {
    // Every header line starts with "--", which the parser skips, so this text alone grants no
    // feature.
    StringBuilder flatDefinition = new StringBuilder(
        "-- --------------------------------------------------------------------------------------------- \n"
        + "-- Please refer to the following page for more details: \n"
        + "--   https://docs.example/?topic=server.user_guide.security.ai_permissions \n"
        + "-- --------------------------------------------------------------------------------------------- \n"
        + " \n");
    // A full-control role gets only the header, which parses to an empty feature set.
    if (owner instanceof OlapRoleDefinition) {
      OlapRoleDefinition role = (OlapRoleDefinition) owner;
      if (role.isFullControl()) {
        definition = flatDefinition.toString();
        return;
      }
    }
    // Every feature is listed but commented out, e.g. "-- Chatbot", so the default still grants
    // nothing; a feature is enabled by removing its "-- " prefix.
    flatDefinition.append("\n-- Allowed Features \n\n");
    for (OlapAIFeature value : OlapAIFeature.values()) {
      flatDefinition.append("-- ").append(value).append("\n");
    }
    this.definition = flatDefinition.toString();
  }

  @Override
  public String getContextVisualId() {
    return "AI";
  }

  @Override
  public String getDefinition() {
    return definition;
  }

  public void setDefinition(String definition) {
    this.definition = definition;
  }

  @Override
  public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinition, OlapRoleFlatAIDefinition> getValidator() {
    // A new validator instance is returned on each call.
    return new OlapRoleFlatAIDefinitionValidator();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    OlapRoleFlatAIDefinition that = (OlapRoleFlatAIDefinition) o;
    // Null-safe comparison of the text; two instances whose definitions are both null are equal,
    // matching hashCode's 0 for null.
    if (definition != null ? !definition.equals(that.definition) : that.definition != null) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return definition != null ? definition.hashCode() : 0;
  }

}
