/*
 * Geocodes one location per call through the Google geocoder client. init must run first: it reads
 * the client id, key and sleep seconds from the service configuration and builds the geocoder.
 * requestSingle builds a request from language and address, sleeps and retries once when over the
 * query limit, and maps an OK answer to a GeoLocation.
 */
package rallemex.iccube.olap.service.geocoder;

import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderRequest;
import com.google.code.geocoder.model.GeocoderResult;
import com.google.code.geocoder.model.GeocoderStatus;
import com.google.code.geocoder.model.LatLng;

import rallemex.common.exception.CdException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;

import java.security.InvalidKeyException;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class GeoGoogleProvider extends GeoProvider {
	// PROPERTIES
	private static final String PROP_GOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID";
	private static final String PROP_GOOGLE_CLIENT_KEY = "GOOGLE_CLIENT_KEY";
	private static final String PROP_GOOGLE_SLEEP_SECONDS = "GOOGLE_SLEEP_SECONDS";
	//
	private Geocoder geocoder;
	/**
	 * Wait before the single retry, in milliseconds; e.g. GOOGLE_SLEEP_SECONDS set to 3 gives
	 * 3000.
	 */
	private long googleSleepMSOnLimit;

	@Override
	public void init(IOlapServiceConfiguration configuration) throws OlapConfigurationException {
		String googleClientId = configuration.getConfigurationStringProperty(PROP_GOOGLE_CLIENT_ID);
		String googleClientKey = configuration.getConfigurationStringProperty(PROP_GOOGLE_CLIENT_KEY);
		String sleep = configuration.getConfigurationStringProperty(PROP_GOOGLE_SLEEP_SECONDS);
		// The value is in seconds. Blank gives 1, and anything below 1 becomes 1, so after init it is
		// always positive. Non-numeric text throws NumberFormatException.
		googleSleepMSOnLimit = 1000L * Math.max(1, CdStringUtils.isNullOrBlank(sleep) ? 1 : Integer.parseInt(sleep));
		try {
			// The credentialed geocoder is used only when both id and key are set; if either is
			// blank, the plain client is used.
			if(CdStringUtils.isNullOrBlank(googleClientId) || CdStringUtils.isNullOrBlank(googleClientKey)) {
				geocoder = new Geocoder();
			} else {
				geocoder = new Geocoder(googleClientId, googleClientKey);
			}
		} catch (InvalidKeyException e) {
			// An InvalidKeyException from building the geocoder becomes a configuration error on
			// the client key property.
			throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_ON_ERROR, "PROP_GOOGLE_CLIENT_KEY", "--", e.getMessage());
		}
	}

	@Override
	public GeoLocation requestSingle(String lang, String location) throws Exception {
		GeocoderRequest geocoderRequest = new GeocoderRequestBuilder().setLanguage(lang).setAddress(location).getGeocoderRequest();
		GeocodeResponse geocoderResponse = geocoder.geocode(geocoderRequest);
		// Trace: the first answer is OVER_QUERY_LIMIT, so it sleeps and makes a second call; if
		// that is still over the limit, it reaches the throw below.
		if (geocoderResponse.getStatus() == GeocoderStatus.OVER_QUERY_LIMIT) { // wait a bit before retrying
			if (googleSleepMSOnLimit > 0) {
				Thread.sleep(googleSleepMSOnLimit);
				geocoderResponse = geocoder.geocode(geocoderRequest); // retry once
			}
		}
		// An OK answer with an empty result list yields null from getLatLng rather than an empty
		// GeoLocation.
		if (geocoderResponse.getStatus() == GeocoderStatus.OK) {
			return getLatLng(geocoderResponse);
		}
		// Any other status than OK and ZERO_RESULTS (denied, invalid, over the limit) throws; only
		// ZERO_RESULTS gives an empty GeoLocation, the known miss.
		if (geocoderResponse.getStatus() != GeocoderStatus.ZERO_RESULTS) {
			throw new CdException(" GeoService Error : " + geocoderResponse.getStatus().toString());
		}
		return new GeoLocation();
	}

	/**
	 * Picks the first result that is not a partial match; e.g. [partial A, full B, full C] gives
	 * B's formatted address and coordinates. If every result is partial, an empty GeoLocation is
	 * returned.
	 */
	@Nullable
	private GeoLocation getLatLng(GeocodeResponse geocoderResponse) {
		List<GeocoderResult> results = geocoderResponse.getResults();
		if (results.isEmpty()) {
			return null;
		}
		Optional<GeocoderResult> latLong = results.stream().filter(geo -> !geo.isPartialMatch()).findFirst();
		if (latLong.isPresent()) {
			LatLng loc = latLong.get().getGeometry().getLocation();
			String formattedAddress = latLong.get().getFormattedAddress();
			return new GeoLocation(formattedAddress, loc.getLat(), loc.getLng());
		}
		return new GeoLocation();
	}
}
