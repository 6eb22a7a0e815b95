/*
 * Turns a flat AI definition's text into an OlapRoleFlatAIProfile of allowed features, or into an
 * error profile. Commas count as line breaks, so "Chatbot, Dashboard" yields two features. Trimmed
 * lines that are blank or start with "--" are skipped, and any other line must match an
 * OlapAIFeature constant exactly, case included.
 */
package rallemex.iccube.authorizationx.flat.definition.ai;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorizationx.definition.ai.IOlapRoleAIDefinition;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

public abstract class OlapRoleFlatAIDefinitionParser {

  public static OlapRoleFlatAIProfile parse(String role, IOlapRoleAIDefinition definition) {
    try {
      MutableBoolean onError = new MutableBoolean(false);
      Set<OlapAIFeature> features = new HashSet<>();
      final String raw = definition.getDefinition().replace(",", "\n");
      new BufferedReader(new StringReader(raw)).lines().forEach(line -> {
        line = line.trim();
        if (line.startsWith("--")) return; // comments
        if (CdStringUtils.isNullOrBlank(line)) return; // blank lines
        try {
          features.add(OlapAIFeature.valueOf(line));
        } catch (IllegalArgumentException ex) {
          OlapLoggers.AUTHORIZATION.error("[auth] invalid AI authorization definition [" + line + "] in role [" + role + "]", ex);
          onError.setValue(true);
        }
      });

      // One unknown name voids the whole result: the error profile carries no features, not even
      // the valid ones.
      if (onError.isTrue()) {
        return new OlapRoleFlatAIProfile(definition, true);
      }
      return new OlapRoleFlatAIProfile(definition, features);
    } catch (RuntimeException ex) {
      // Reached, for example, when the definition text is null and replace throws; the result is
      // again an empty error profile.
      OlapLoggers.AUTHORIZATION.error("[auth] invalid AI authorization definition in role [" + role + "]", ex);
      return new OlapRoleFlatAIProfile(definition, true);
    }
  }
}
