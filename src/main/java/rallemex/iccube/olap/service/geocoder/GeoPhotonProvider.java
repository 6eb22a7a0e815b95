/*
 * Geocodes one location at a time through Photon, which answers with a GeoJSON object. The first
 * feature's point gives the coordinates, and its text properties are joined into an address.
 */
package rallemex.iccube.olap.service.geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import rallemex.iccube.pub.common.IOlapServiceConfiguration;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The Photon search API (GeoJSON answers); PHOTON_URL sets its base URL.
 */
public class GeoPhotonProvider extends GeoProvider {
	// PROPERTIES
	private static final String PROP_PHOTON_URL = "PHOTON_URL";
	//
	private String url;

	@Override
	public void init(IOlapServiceConfiguration configuration) {
		url = baseUrl(configuration, PROP_PHOTON_URL, "https://photon.komoot.io");
	}

	@Override
	public GeoLocation requestSingle(String lang, String location) throws Exception {
		// limit=1 asks for one feature, and the matches sit in the features array of the answer
		// object rather than at its top level.
		JsonArray features = getJson(url + "/api/?limit=1&lang=" + encode(lang) + "&q=" + encode(location)).getAsJsonObject().getAsJsonArray("features");
		if (features.isEmpty()) {
			return new GeoLocation();
		}
		JsonObject feature = features.get(0).getAsJsonObject();
		// GeoJSON points are [longitude, latitude].
		JsonArray coordinates = feature.getAsJsonObject("geometry").getAsJsonArray("coordinates");
		JsonObject properties = feature.getAsJsonObject("properties");
		// Joins the properties that are present, in this fixed order, and drops repeats; e.g. name
		// Paris, city Paris and country France give "Paris, France".
		String address = Stream.of("name", "street", "city", "state", "country").map(properties::get).filter(Objects::nonNull)
				.map(JsonElement::getAsString).distinct().collect(Collectors.joining(", "));
		// Swaps the pair into GeoLocation's latitude-first argument order.
		return new GeoLocation(address, coordinates.get(1).getAsBigDecimal(), coordinates.get(0).getAsBigDecimal());
	}
}
