/*
 * Checks how the flat texts of a role's AI and dashboards permissions become profiles: the AI
 * parser turns a text into allowed features, a role with no AI text gets a commented-out template,
 * and a dashboards text becomes a set of denied features.
 */
package rallemex.iccube.authorization;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapAIFeature;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIDefinition;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIDefinitionParser;
import rallemex.iccube.authorizationx.flat.definition.ai.OlapRoleFlatAIProfile;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapDashboardsFeature;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsDefinition;
import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapRoleFlatDefinitionsTest {

  /**
   * A flat AI text becomes the profile of its features (comments and blank lines skipped,
   * commas as line breaks).
   */
  @Test
  void aiDefinitionToProfile() {
    // The header comment and the blank line are skipped, the comma splits "Chatbot, MDX_IDE" into
    // two features despite the space, and "-- Dashboard" stays commented, so only Chatbot and
    // MDX_IDE are allowed.
    OlapRoleFlatAIProfile profile = OlapRoleFlatAIDefinitionParser.parse("r", new OlapRoleFlatAIDefinition("-- header\n\nChatbot, MDX_IDE\n-- Dashboard\n"));
    assertEquals(Set.of(OlapAIFeature.Chatbot, OlapAIFeature.MDX_IDE), profile.getAllowedFeatures());

    // For this text the profile reports an error and allows nothing at all, not even the Chatbot
    // of its first line.
    OlapRoleFlatAIProfile onError = OlapRoleFlatAIDefinitionParser.parse("r", new OlapRoleFlatAIDefinition("Chatbot\nChatbot -- x"));
    assertTrue(onError.isOnError());
    assertTrue(onError.isEmpty());
  }

  /**
   * A role without AI part gets the default template: every feature listed commented out, so
   * none is allowed until uncommented.
   */
  @Test
  void missingAIDefinitionGetsTheDefaultTemplate() {
    OlapRoleDefinition role = new OlapRoleDefinition("restricted");
    OlapRoleFlatAIProfile profile = role.getValidatedAIPermissions();
    assertTrue(profile.isEmpty() && !profile.isOnError());
    assertTrue(profile.getDefinition().contains("-- DashboardEditor"));

    // The replaced text ends with the line break, so "-- DashboardEditor" stays commented and only
    // Dashboard becomes allowed.
    String uncommented = profile.getDefinition().replace("-- Dashboard\n", "Dashboard\n");
    role.setAIPermissions(uncommented);
    assertEquals(Set.of(OlapAIFeature.Dashboard), role.getValidatedAIPermissions().getAllowedFeatures());
  }

  @Test
  void dashboardsDeniedFeatures() {
    assertEquals(EnumSet.of(OlapDashboardsFeature.Themes, OlapDashboardsFeature.Widgets),
            new OlapRoleFlatDashboardsProfile(new OlapRoleFlatDashboardsDefinition("-- denied\nThemes,Widgets")).getDeniedFeatures());
    // One unknown name makes the profile deny every feature, not just Themes.
    assertEquals(EnumSet.allOf(OlapDashboardsFeature.class),
            new OlapRoleFlatDashboardsProfile(new OlapRoleFlatDashboardsDefinition("Themes\nunknown")).getDeniedFeatures());
  }
}
