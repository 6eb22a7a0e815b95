/*
 * JAXB maps the docs text to a required definition element, read through the field. The
 * no-argument constructor serves unmarshalling, and the other builds a definition in code.
 */
package rallemex.iccube.authorizationx.flat.definition.docs;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Docs (documents repository) permissions as flat text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapRoleFlatDocsDefinition {

  @XmlElement(name = "definition", required = true)
  private String definition;

  public OlapRoleFlatDocsDefinition() {
  }

  public OlapRoleFlatDocsDefinition(String definition) {
    this.definition = definition;
  }

  public String getDefinition() {
    return definition;
  }
}
