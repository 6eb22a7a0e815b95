/*
 * Parses the flat dashboards text once, at construction, into an EnumSet of denied features.
 * Commas and newlines both separate entries. Blank entries and entries starting with "--" are
 * skipped, and every other entry must be an exact, case-sensitive enum name.
 */
package rallemex.iccube.authorizationx.flat.definition.dashboards;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.EnumSet;
import java.util.Set;

/**
 * Parsed dashboards permissions: the denied features. A line that names no feature denies them
 * all.
 */
public class OlapRoleFlatDashboardsProfile {

  private final OlapRoleFlatDashboardsDefinition definition;
  private final Set<OlapDashboardsFeature> deniedFeatures = EnumSet.noneOf(OlapDashboardsFeature.class);

  public OlapRoleFlatDashboardsProfile(OlapRoleFlatDashboardsDefinition definition) {
    this.definition = definition;
    // Commas act as line breaks, as in the AI definition.
    for (String line : definition.getDefinition().replace(",", "\n").split("\n")) {
      line = line.trim();
      if (line.startsWith("--") || CdStringUtils.isNullOrBlank(line)) {
        continue;
      }
      try {
        deniedFeatures.add(OlapDashboardsFeature.valueOf(line));
      } catch (IllegalArgumentException ex) {
        OlapLoggers.AUTHORIZATION.error("[auth] invalid dashboards authorization definition [" + line + "]", ex);
        // One unknown name, such as "Widget", logs an error and denies every feature, discarding
        // the names parsed before it.
        deniedFeatures.addAll(EnumSet.allOf(OlapDashboardsFeature.class));
        return;
      }
    }
  }

  public String getDefinition() {
    return definition.getDefinition();
  }

  public Set<OlapDashboardsFeature> getDeniedFeatures() {
    return deniedFeatures;
  }
}
