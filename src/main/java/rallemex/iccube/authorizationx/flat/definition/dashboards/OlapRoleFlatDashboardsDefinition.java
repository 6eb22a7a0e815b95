package rallemex.iccube.authorizationx.flat.definition.dashboards;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Dashboards permissions as flat text: the denied {@link OlapDashboardsFeature} names, one a line
 * ("--" starts a comment).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapRoleFlatDashboardsDefinition {

  @XmlElement(name = "definition", required = true)
  private String definition;

  public OlapRoleFlatDashboardsDefinition() {
  }

  public OlapRoleFlatDashboardsDefinition(String definition) {
    this.definition = definition;
  }

  public String getDefinition() {
    return definition;
  }
}
