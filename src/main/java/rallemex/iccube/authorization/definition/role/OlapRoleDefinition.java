/*
 * Binds one role's XML file to a bean through JAXB field access: the name and fullControl
 * attributes, plus optional applications, schemas, dashboards, docs and AI elements. The
 * dashboards, docs and AI parts are set from their flat text, which the setters wrap in definition
 * objects. The getValidated methods never answer null: an absent applications part becomes an
 * empty definition, and an absent AI part becomes a default definition built with this role as
 * owner before being parsed into a profile.
 */
package rallemex.iccube.authorization.definition.role;

import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.iccube.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIDefinition;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIDefinitionParser;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIProfile;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsDefinition;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsDefinition;
import rallemex.iccube.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * A role as written in the roles directory (one XML file a role): its name, whether it has full
 * control, and the definitions of its applications, schemas, dashboards, docs and AI permissions.
 */
@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapRoleDefinition {

  /**
   * The role's name; also given to the AI parser with the role's AI definition.
   */
  @XmlAttribute(required = true)
  private String name;

  /**
   * An absent attribute reads as false.
   */
  @XmlAttribute
  private boolean fullControl;

  @XmlElement(name = "applications")
  @Nullable
  private OlapRoleApplicationsDefinition applications;

  /**
   * The field is typed by the interface, so this mapping tells JAXB to build the flat schemas
   * class for a schemas element.
   */
  @XmlElements(@XmlElement(name = "schemas", type = OlapRoleFlatSchemasDefinition.class))
  @Nullable
  private IOlapRoleSchemasDefinition schemas;

  @XmlElement(name = "dashboards")
  @Nullable
  private OlapRoleFlatDashboardsDefinition dashboards;

  @XmlElement(name = "docs")
  @Nullable
  private OlapRoleFlatDocsDefinition docs;

  @XmlElement(name = "ai")
  @Nullable
  private OlapRoleFlatAIDefinition ai;

  /**
   * Needed by JAXB, which fills the fields itself while unmarshalling.
   */
  public OlapRoleDefinition() {
  }

  /**
   * A role without full control.
   */
  public OlapRoleDefinition(String name) {
    this(name, false);
  }

  public OlapRoleDefinition(String name, boolean fullControl) {
    this.name = name;
    this.fullControl = fullControl;
  }

  public String getName() {
    return name;
  }

  public boolean isFullControl() {
    return fullControl;
  }

  /**
   * An absent applications part denies every application.
   */
  public OlapRoleApplicationsDefinition getValidatedApplicationsPermissions() {
    // The empty definition is created on each call and not stored, so changes made to it are not
    // kept by the role.
    return applications != null ? applications : new OlapRoleApplicationsDefinition();
  }

  public void setApplicationsPermissions(OlapRoleApplicationsDefinition applications) {
    this.applications = applications;
  }

  @Nullable
  public IOlapRoleSchemasDefinition getSchemasPermissions() {
    return schemas;
  }

  public void setSchemasPermissions(IOlapRoleSchemasDefinition schemas) {
    this.schemas = schemas;
  }

  @Nullable
  public OlapRoleFlatDashboardsDefinition getDashboardsPermissions() {
    return dashboards;
  }

  /**
   * The text is wrapped in a new flat definition; null removes the part.
   */
  public void setDashboardsPermissions(@Nullable String dashboards) {
    this.dashboards = dashboards == null ? null : new OlapRoleFlatDashboardsDefinition(dashboards);
  }

  @Nullable
  public OlapRoleFlatDocsDefinition getDocsPermissions() {
    return docs;
  }

  /**
   * The text is wrapped in a new flat definition; null removes the part.
   */
  public void setDocsPermissions(@Nullable String docs) {
    this.docs = docs == null ? null : new OlapRoleFlatDocsDefinition(docs);
  }

  @Nullable
  public OlapRoleFlatAIDefinition getAIPermissions() {
    return ai;
  }

  /**
   * The text is wrapped in a new flat definition; null removes the part.
   */
  public void setAIPermissions(@Nullable String ai) {
    this.ai = ai == null ? null : new OlapRoleFlatAIDefinition(ai);
  }

  /**
   * The AI profile of the role; a role without an AI part gets the default template first.
   */
  public OlapRoleFlatAIProfile getValidatedAIPermissions() {
    OlapRoleFlatAIDefinition definition = ai;
    if (definition == null) {
      // The default is not stored in the field, so each call on a role without an AI part builds
      // and parses it again.
      definition = new OlapRoleFlatAIDefinition();
      // This role is passed as owner so the defaults can depend on it, e.g. on whether it has full
      // control.
      definition.setupConstrainedDefaultValues(this);
    }
    return OlapRoleFlatAIDefinitionParser.parse(name, definition);
  }
}
