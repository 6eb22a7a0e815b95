/*
 * Checks the full-control role permissions: the administrator with every AI feature, the two
 * elevated roles made by factory methods, and the on-the-fly state a role takes from
 * setAsOnTheFly.
 */
package rallemex.iccube.authorization;

import rallemex.iccube.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapAIFeature;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapRolePermissionsTest {

  /**
   * The administrator has every AI feature; the elevated roles have full control and the AI
   * features of their (absent) definitions: none.
   */
  @Test
  void fullControlRoles() {
    OlapRolePermissions admin = new OlapRoleFullControlPermissions("administrator");
    OlapRolePermissions builder = OlapRolePermissions.createElevatedPermissionsForBuilder();
    OlapRolePermissions apply = OlapRolePermissions.createElevatedPermissionsForApplyPermissions();

    assertEquals(Set.of(OlapAIFeature.values()), admin.getAIPermissions().getAllowedFeatures());
    // Both elevated roles have full control and the builder, yet no AI feature and no error.
    for (OlapRolePermissions role : new OlapRolePermissions[]{builder, apply}) {
      assertTrue(role.isFullControl());
      assertTrue(role.getApplicationPermissions().isBuilderEnabled());
      assertTrue(role.getAIPermissions().isEmpty());
      assertFalse(role.getAIPermissions().isOnError());
    }
    assertEquals("builder-elevated", builder.getRoleName());
    assertEquals("full-control (builder)", builder.getSchemaPermsDefinitionForUX());
    // An empty denied set means the apply-permissions role may use every dashboards feature.
    assertTrue(apply.getDashboardsPermissions().getDeniedFeatures().isEmpty());
  }

  /**
   * An on-the-fly role reports its use and expires after its idle period, not before.
   */
  @Test
  void onTheFlyLifeCycle() {
    OlapRolePermissions template = new OlapRoleFullControlPermissions("template");
    OlapRolePermissions role = new OlapRoleFullControlPermissions("user-role");
    // A role not yet on the fly is not reported expired, even with an idle period of zero.
    assertFalse(role.isOnTheFlyIdlePeriodExpired(0));

    long before = System.currentTimeMillis();
    role.setAsOnTheFly(template);
    assertTrue(role.isOnTheFly());
    assertTrue(role.getOnTheFlyUsed() >= before);
    assertFalse(role.isOnTheFlyIdlePeriodExpired(30));
    // With a period of zero the role already counts as expired right after its use was stamped,
    // while a period of 30 keeps it.
    assertTrue(role.isOnTheFlyIdlePeriodExpired(0));
  }
}
