/*
 * Turns a role's applications definition into per-application switches and access strings. Each
 * getter passes one fixed application key to access. That method answers EDITOR when no definition
 * is held and otherwise asks the definition. The is...Enabled checks are true for any access other
 * than NONE, so viewer and editor both enable an application. The ...JavascriptInfo getters return
 * the access string unchanged.
 */
package rallemex.iccube.authorization.permissions.applications;

import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * What a role may do with each application. The "JavascriptInfo" values are the access sent to
 * the web client: "none", "viewer" or "editor".
 */
public class OlapRoleApplicationPermissions {

  /**
   * Shared instance with no definition, so every lookup answers EDITOR and every is...Enabled
   * check returns true.
   */
  public static final OlapRoleApplicationPermissions FULL_CONTROL = new OlapRoleApplicationPermissions(null);

  /**
   * Null for full control: every application as editor.
   */
  @Nullable
  private final OlapRoleApplicationsDefinition definition;

  public OlapRoleApplicationPermissions(@Nullable OlapRoleApplicationsDefinition definition) {
    this.definition = definition;
  }

  private String access(String application) {
    // A null definition stops here with EDITOR; otherwise the answer is whatever getAccess returns
    // for the key.
    return definition == null ? OlapRoleApplicationsDefinition.EDITOR : definition.getAccess(application);
  }

  private boolean enabled(String application) {
    // Calling equals on the NONE constant keeps a null access from throwing; a null access then
    // counts as enabled.
    return !OlapRoleApplicationsDefinition.NONE.equals(access(application));
  }

  public boolean isMonitoringEnabled() {
    return enabled("monitoring");
  }

  public boolean isAlertEnabled() {
    return enabled("alerts");
  }

  public boolean isReportDocManagementEnabled() {
    return enabled("docsManagement");
  }

  public boolean isBuilderEnabled() {
    return enabled("builder");
  }

  public boolean isMdxIdeEnabled() {
    return enabled("mdxIde");
  }

  public boolean isReportingEnabled() {
    return enabled("reporting");
  }

  /**
   * The dashboard and gadget getters below pass the raw access string through, so callers also
   * receive "none" and must compare it themselves.
   */
  public String getDashboardJavascriptInfo() {
    return access("dashboard");
  }

  public String getDashboardNoteJavascriptInfo() {
    return access("dashboardNote");
  }

  public String getDashboardSnapshotJavascriptInfo() {
    return access("dashboardSnapshot");
  }

  public String getDashboardPageComponentsJavascriptInfo() {
    return access("dashboardPageComponents");
  }

  public String getDashboardApplicationJavascriptInfo() {
    return access("dashboardApplication");
  }

  public String getDashboardThemesJavascriptInfo() {
    return access("dashboardThemes");
  }

  public String getDashboardWidgetTemplatesJavascriptInfo() {
    return access("dashboardWidgetTemplates");
  }

  public String getDashboardLocalizationsJavascriptInfo() {
    return access("dashboardLocalizations");
  }

  public String getDashboardDataSourcesJavascriptInfo() {
    return access("dashboardDataSources");
  }

  public String getDashboardDiscussionJavascriptInfo() {
    return access("dashboardDiscussion");
  }

  public String getGadgetJavascriptInfo() {
    return access("gadget");
  }
}
