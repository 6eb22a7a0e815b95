package rallemex.iccube.olap.service.geocoder;

import org.jetbrains.annotations.Nullable;

/**
 * The locations to geocode (e.g. "Chamonix Mont Blanc") and the language of the answers (blank
 * for "en"); a GVI request sends them as JSON, e.g. {"language":"fr","locations":["Paris"]}.
 */
public class GeoCoderParameters {

	@Nullable public String language;
	@Nullable public String[] locations;
}
