/*
 * Expands placeholders in configuration strings, using Log4j's substitutor with system properties
 * as the default lookup.
 */
package rallemex.iccube.configuration;

import org.apache.logging.log4j.core.lookup.ConfigurationStrSubstitutor;
import org.apache.logging.log4j.core.lookup.Interpolator;
import org.apache.logging.log4j.core.lookup.SystemPropertiesLookup;

public abstract class OlapConfigurationUtils {
	public static String substVars(String value) {
		// A new substitutor is built on each call, so no state is shared between calls.
		ConfigurationStrSubstitutor strSubstitutor = new ConfigurationStrSubstitutor(new Interpolator(new SystemPropertiesLookup()));
		return strSubstitutor.replace(value);
	}
}
