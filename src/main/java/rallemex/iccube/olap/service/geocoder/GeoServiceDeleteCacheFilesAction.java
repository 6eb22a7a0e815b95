package rallemex.iccube.olap.service.geocoder;

import rallemex.iccube.olap.service.GviService;
import rallemex.iccube.olap.service.GviServiceAction;

/**
 * Deletes the cache files (geoCache-LANGUAGE.txt) of the cache directory; the memory cache stays.
 */
public class GeoServiceDeleteCacheFilesAction implements GviServiceAction {

	@Override
	public String getName() {
		return "deleteCacheFiles";
	}

	@Override
	public void execute(GviService<?, ?> service) {
		((GeoService) service).deleteCacheFiles();
	}
}
