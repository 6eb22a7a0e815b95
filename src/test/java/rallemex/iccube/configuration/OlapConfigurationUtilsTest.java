/*
 * Checks substVars against a system property, the sys: and env: lookups, a ":-" default, and an
 * unresolvable reference, which is left as written.
 */
package rallemex.iccube.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OlapConfigurationUtilsTest {

	@Test
	void substitutesThroughLookups() {
		System.setProperty("olap.test.dir", "/data");

		assertEquals("/data/geo", OlapConfigurationUtils.substVars("${olap.test.dir}/geo"));
		assertEquals("/data", OlapConfigurationUtils.substVars("${sys:olap.test.dir}"));
		assertEquals(System.getenv("PATH"), OlapConfigurationUtils.substVars("${env:PATH}"));
		// olap.test.none is not set, so the text after ":-" is used.
		assertEquals("cache", OlapConfigurationUtils.substVars("${olap.test.none:-cache}"));
		assertEquals("a ${olap.test.none} b", OlapConfigurationUtils.substVars("a ${olap.test.none} b"));
	}
}
