package rallemex.iccube.olap.service.geocoder;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

/**
 * A geocoded location: its formatted address and coordinates; empty when nothing was found.
 */
public class GeoLocation {

	@Nullable public final String fAddress;
	@Nullable public final BigDecimal lat;
	@Nullable public final BigDecimal lng;

	/**
	 * The empty location (nothing found).
	 */
	public GeoLocation() {
		this(null, null, null);
	}

	public GeoLocation(@Nullable String fAddress, @Nullable BigDecimal lat, @Nullable BigDecimal lng) {
		this.fAddress = fAddress;
		this.lat = lat;
		this.lng = lng;
	}

	public boolean isEmpty() {
		return lat == null || lng == null;
	}
}
