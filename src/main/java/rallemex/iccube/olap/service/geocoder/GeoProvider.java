package rallemex.iccube.olap.service.geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Geocodes locations through an outside geocoding API; a location the API does not find gives an
 * empty GeoLocation.
 */
public abstract class GeoProvider {

	private static final String USER_AGENT = "olap-server-geocoder/1.0";

	public abstract void init(IOlapServiceConfiguration configuration) throws OlapConfigurationException;

	public abstract GeoLocation requestSingle(String lang, String location) throws Exception;

	/**
	 * The locations one after the other, in their order.
	 */
	public List<GeoLocation> request(String lang, List<String> locations) throws Exception {
		List<GeoLocation> geoLocations = new ArrayList<>();
		for (String location : locations) {
			geoLocations.add(requestSingle(lang, location));
		}
		return geoLocations;
	}

	/**
	 * The base URL of the API: the setting (without trailing '/'), else the default.
	 */
	protected static String baseUrl(IOlapServiceConfiguration configuration, String property, String defaultUrl) {
		String url = configuration.getConfigurationStringProperty(property);
		url = url == null || url.isBlank() ? defaultUrl : url.trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * The JSON answer of a GET of that URL; an HTTP error status throws an IOException.
	 */
	protected static JsonElement getJson(String url) throws IOException {
		URLConnection connection = URI.create(url).toURL().openConnection();
		// The public APIs refuse the library's default user agent.
		connection.setRequestProperty("User-Agent", USER_AGENT);
		try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader);
		}
	}

	protected static String encode(@Nullable String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
