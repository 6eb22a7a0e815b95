/*
 * Result of parsing a flat AI definition: the source definition, the set of allowed features and
 * an error flag. The one-argument and error constructors start with an empty set, so an error
 * profile reports isEmpty true and size 0. The set-taking constructor keeps the caller's set
 * itself, and getAllowedFeatures hands back that same instance.
 */
package rallemex.iccube.authorizationx.flat.definition.ai;

import rallemex.iccube.authorizationx.definition.ai.IOlapRoleAIDefinition;

import java.util.HashSet;
import java.util.Set;

public class OlapRoleFlatAIProfile {

  private final IOlapRoleAIDefinition definition;
  private final Set<OlapAIFeature> allowedFeatures;
  private final boolean onError;

  public OlapRoleFlatAIProfile(IOlapRoleAIDefinition definition) {
    this(definition, false);
  }

  public OlapRoleFlatAIProfile(IOlapRoleAIDefinition definition, boolean onError) {
    this.definition = definition;
    this.onError = onError;

    this.allowedFeatures = new HashSet<>();
  }

  public OlapRoleFlatAIProfile(IOlapRoleAIDefinition definition, Set<OlapAIFeature> allowedFeatures) {
    this.definition = definition;
    this.allowedFeatures = allowedFeatures;
    this.onError = false;
  }

  public String getDefinition() {
    return definition.getDefinition();
  }

  public boolean isEmpty() {
    return allowedFeatures.isEmpty();
  }

  public boolean isOnError() {
    return onError;
  }

  public int size() {
    return allowedFeatures.size();
  }

  public Set<OlapAIFeature> getAllowedFeatures() {
    return allowedFeatures;
  }

}
