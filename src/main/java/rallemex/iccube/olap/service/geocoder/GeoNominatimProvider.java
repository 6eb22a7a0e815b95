/*
 * Geocodes one location at a time through the Nominatim search endpoint: init reads the base URL
 * once, then each requestSingle call asks for at most one match in the given language and turns it
 * into a GeoLocation.
 */
package rallemex.iccube.olap.service.geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import rallemex.iccube.pub.common.IOlapServiceConfiguration;

/**
 * The OpenStreetMap Nominatim search API (the default provider); NOMINATIM_URL sets its base URL.
 */
public class GeoNominatimProvider extends GeoProvider {
	// PROPERTIES
	private static final String PROP_NOMINATIM_URL = "NOMINATIM_URL";
	//
	private String url;

	@Override
	public void init(IOlapServiceConfiguration configuration) {
		url = baseUrl(configuration, PROP_NOMINATIM_URL, "https://nominatim.openstreetmap.org");
	}

	@Override
	public GeoLocation requestSingle(String lang, String location) throws Exception {
		// limit=1 keeps only the first match, and a null language encodes to an empty
		// accept-language value.
		JsonArray places = getJson(url + "/search?format=json&limit=1&accept-language=" + encode(lang) + "&q=" + encode(location)).getAsJsonArray();
		if (places.isEmpty()) {
			return new GeoLocation();
		}
		JsonObject place = places.get(0).getAsJsonObject();
		// Nominatim names the longitude lon; both coordinates are read as BigDecimal, keeping
		// every digit of the answer.
		return new GeoLocation(place.get("display_name").getAsString(), place.get("lat").getAsBigDecimal(), place.get("lon").getAsBigDecimal());
	}
}
