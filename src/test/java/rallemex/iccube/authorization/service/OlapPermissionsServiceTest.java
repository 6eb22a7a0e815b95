/*
 * Exercises the permissions service that builds on-the-fly roles from descriptions, using role XML
 * files written to a temporary directory before each test. Each description names a template role
 * plus its schema grants and its dashboards, docs and AI texts; the resulting role takes the
 * template's application access together with these, and an equal description gets the same role
 * object back. Roles idle for the period given to the constructor are dropped, and each test shuts
 * its service down so its "on-the-fly-roles" expiry thread ends.
 */
package rallemex.iccube.authorization.service;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.meta.MetaAuthorizationDescription;
import rallemex.iccube.authorization.meta.MetaOnTheFlyRoleDescription;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapAIFeature;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapDashboardsFeature;
import rallemex.iccube.pub.principal.OlapInternalPrincipal;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.role.OlapOnTheFlyRoleDescriptionException;
import rallemex.iccube.pub.role.OlapSimpleOnTheFlyRoleDescription;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapPermissionsServiceTest {

  @TempDir
  Path roles;

  /**
   * A plain user whose own role is restricted; unlike the administrator principal, it gets the
   * role built from each description.
   */
  private final OlapPrincipal user = new OlapInternalPrincipal(null, "jdoe", "restricted", null);

  @BeforeEach
  void roles() throws Exception {
    // Rewritten before each test: restricted allows the dashboard application as viewer only, and
    // fc is a full-control template.
    Files.writeString(roles.resolve("restricted.xml"),
            "<role name='restricted'><applications><application name='dashboard' access='viewer'/></applications></role>");
    Files.writeString(roles.resolve("fc.xml"), "<role name='fc' fullControl='true'/>");
  }

  private static MetaOnTheFlyRoleDescription meta(String template, String schema) throws OlapOnTheFlyRoleDescriptionException {
    // Grants Paris and London of the Geo dimension's City hierarchy in the given schema, then the
    // whole Budget schema; the assertions expect them back in that order.
    MetaAuthorizationDescription grants = new MetaAuthorizationDescription().addMembers(schema, "Geo", "City", "Paris", "London").addSchema("Budget");
    // Besides the template, the positions checked below are the grants, "Themes" as the denied
    // dashboards feature, "docs-perms" as the docs text and "Chatbot" as the allowed AI feature.
    return new MetaOnTheFlyRoleDescription(null, "jdoe", template, "profile", "docs", grants, "Themes", "docs-perms", "Chatbot");
  }

  /**
   * A meta description gives, through its builder and the service, the restricted role its
   * fields say; the same description gives the same role, another description another role.
   */
  @Test
  void metaDescriptionWithRestrictedTemplate() throws Exception {
    // The 30 is the idle period of on-the-fly roles; a service made with 0 drops them at the first
    // sweep.
    OlapPermissionsService service = new OlapPermissionsService(roles.toFile(), 30);
    MetaOnTheFlyRoleDescription description = meta("restricted", "Sales");
    OlapRolePermissions role = service.getOnTheFlyRolePermissions(user, description);

    OlapRoleDefinition definition = role.getDefinition();
    assertTrue(role.isOnTheFly() && !role.isFullControl());
    assertEquals(description.getRoleName(), role.getRoleName());
    // Each granted member becomes its own line naming schema, dimension, hierarchy and member, and
    // a whole schema a line of its own, each ending in a line break.
    assertEquals("schema: Sales ; dimension: Geo ; hierarchy: City ; member: Paris\n"
            + "schema: Sales ; dimension: Geo ; hierarchy: City ; member: London\nschema: Budget\n", definition.getSchemasPermissions().getDefinition());
    // Viewer access comes from the restricted template's XML, not from the description.
    assertEquals("viewer", role.getApplicationPermissions().getDashboardJavascriptInfo());
    assertFalse(role.getApplicationPermissions().isBuilderEnabled());
    assertEquals(Set.of(OlapDashboardsFeature.Themes), role.getDashboardsPermissions().getDeniedFeatures());
    assertEquals("docs-perms", role.getDocsPermissions().getDefinition());
    assertEquals(Set.of(OlapAIFeature.Chatbot), role.getAIPermissions().getAllowedFeatures());

    MetaOnTheFlyRoleDescription same = meta("restricted", "Sales");
    assertEquals(description.getRoleName(), same.getRoleName());
    // An equal description yields the very same role object, not a rebuilt copy.
    assertSame(role, service.getOnTheFlyRolePermissions(user, same));
    assertNotEquals(description.getRoleName(), meta("restricted", "Budget").getRoleName());
    MetaAuthorizationDescription sales = new MetaAuthorizationDescription().addSchema("Sales");
    // These two differ only in which of the last two positions holds "Themes", so the name depends
    // on the field each value is in, not on the values alone.
    assertNotEquals(new MetaOnTheFlyRoleDescription("jdoe", "restricted", "profile", "docs", sales, "Themes", null).getRoleName(),
            new MetaOnTheFlyRoleDescription("jdoe", "restricted", "profile", "docs", sales, null, "Themes").getRoleName());

    service.shutdownNow();
  }

  /**
   * An administrator gets the administrator role; a full-control template gives a full-control
   * role under the description's name.
   */
  @Test
  void administratorAndFullControlTemplate() throws Exception {
    OlapPermissionsService service = new OlapPermissionsService(roles.toFile(), 30);
    OlapPrincipal admin = new OlapInternalPrincipal(null, "admin", "administrator", null);
    OlapRolePermissions adminRole = service.getOnTheFlyRolePermissions(admin, meta("restricted", "Sales"));
    // The administrator principal keeps its own role whatever the description says.
    assertEquals("administrator", adminRole.getRoleName());
    assertEquals(Set.of(OlapAIFeature.values()), adminRole.getAIPermissions().getAllowedFeatures());

    // The fc template gives full control, while the allowed AI features still come from the
    // description, here MDX_IDE alone.
    OlapSimpleOnTheFlyRoleDescription simple = OlapSimpleOnTheFlyRoleDescription.createForSchema(null, "jdoe", "fc", "p", "d", new String[]{" Sales "}, null, null, "MDX_IDE");
    OlapRolePermissions fullControl = service.getOnTheFlyRolePermissions(user, simple);
    assertTrue(fullControl.isFullControl());
    assertEquals(simple.getRoleName(), fullControl.getRoleName());
    assertEquals(Set.of(OlapAIFeature.MDX_IDE), fullControl.getAIPermissions().getAllowedFeatures());
    service.shutdownNow();
  }

  /**
   * A description without template, or with an unknown one, is refused.
   */
  @Test
  void missingOrUnknownTemplate() {
    OlapPermissionsService service = new OlapPermissionsService(roles.toFile(), 30);
    // A null template is refused when the description is built, before the service sees it.
    assertThrows(OlapOnTheFlyRoleDescriptionException.class, () -> meta(null, "Sales"));
    assertThrows(OlapOnTheFlyRoleDescriptionException.class,
            () -> OlapSimpleOnTheFlyRoleDescription.createForMembers(null, "jdoe", "fc", "p", "d", "Sales", "Geo", null, new String[]{"Paris"}, null, null, null));
    // No unknown.xml exists among the role files, so a description naming that template is
    // refused.
    assertThrows(OlapOnTheFlyRoleDescriptionException.class, () -> service.getOnTheFlyRolePermissions(user, meta("unknown", "Sales")));
    service.shutdownNow();
  }

  /**
   * The service drops an on-the-fly role once idle for its idle period; shutting the service down
   * ends its expiry thread.
   */
  @Test
  void idleOnTheFlyRolesAreDropped() throws Exception {
    // Expiry threads of services made by other tests may still be ending: only new ones count.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    OlapPermissionsService keeping = new OlapPermissionsService(roles.toFile(), 30);
    OlapRolePermissions kept = keeping.getOnTheFlyRolePermissions(user, meta("restricted", "Sales"));
    keeping.dropExpiredOnTheFlyRoles();
    assertSame(kept, keeping.getOnTheFlyRolePermissions(user, meta("restricted", "Sales")));

    // With an idle period of 0 the role is already expired when the sweep runs, so the next call
    // builds a new one.
    OlapPermissionsService dropping = new OlapPermissionsService(roles.toFile(), 0);
    OlapRolePermissions dropped = dropping.getOnTheFlyRolePermissions(user, meta("restricted", "Sales"));
    dropping.dropExpiredOnTheFlyRoles();
    assertNotSame(dropped, dropping.getOnTheFlyRolePermissions(user, meta("restricted", "Sales")));
    // Exactly two new expiry threads, one for each service made in this test.
    assertEquals(2, expiryThreads(before));

    keeping.shutdownNow();
    dropping.shutdownNow();
    // The threads may still be alive just after shutdownNow, so this waits up to 100 times 50 ms,
    // about five seconds, for them to end.
    for (int i = 0; i < 100 && expiryThreads(before) > 0; i++) {
      Thread.sleep(50);
    }
    assertEquals(0, expiryThreads(before));
  }

  private static long expiryThreads(Set<Thread> before) {
    // Counts only live threads named on-the-fly-roles that did not exist when the test started.
    return Thread.getAllStackTraces().keySet().stream().filter(thread -> !before.contains(thread) && "on-the-fly-roles".equals(thread.getName()) && thread.isAlive()).count();
  }
}
