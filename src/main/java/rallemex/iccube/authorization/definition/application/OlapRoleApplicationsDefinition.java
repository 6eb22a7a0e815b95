/*
 * Holds a role's list of per-application access entries, bound to XML by JAXB through its fields.
 * Entries are added fluently by with, looked up by getAccess and duplicated by copy.
 */
package rallemex.iccube.authorization.definition.application;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The applications a role may use, each with its access ("viewer" or "editor"); an application not
 * listed is denied.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapRoleApplicationsDefinition {

  public static final String NONE = "none";
  public static final String VIEWER = "viewer";
  public static final String EDITOR = "editor";

  @XmlElement(name = "application")
  private List<Application> applications = new ArrayList<>();

  /**
   * Appends without looking for an entry of the same name; getAccess then answers the first one
   * added.
   */
  public OlapRoleApplicationsDefinition with(String application, String access) {
    Application app = new Application();
    app.name = application;
    app.access = access;
    applications.add(app);
    return this;
  }

  /**
   * Scans in list order with a case-sensitive name match and answers NONE when no entry matches.
   */
  public String getAccess(String application) {
    for (Application app : applications) {
      if (application.equals(app.name)) {
        return app.access;
      }
    }
    return NONE;
  }

  /**
   * Rebuilds each entry through with, so the copy's list and entries are separate from this one
   * while the strings are shared.
   */
  public OlapRoleApplicationsDefinition copy() {
    OlapRoleApplicationsDefinition copy = new OlapRoleApplicationsDefinition();
    for (Application app : applications) {
      copy.with(app.name, app.access);
    }
    return copy;
  }

  /**
   * One application element, with its name and access as required attributes.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  static class Application {
    @XmlAttribute(required = true)
    String name;
    @XmlAttribute(required = true)
    String access;
  }
}
