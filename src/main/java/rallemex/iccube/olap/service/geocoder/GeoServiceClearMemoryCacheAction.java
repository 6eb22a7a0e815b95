package rallemex.iccube.olap.service.geocoder;

import rallemex.iccube.olap.service.GviService;
import rallemex.iccube.olap.service.GviServiceAction;

/**
 * Forgets the locations held in memory; the cache files stay.
 */
public class GeoServiceClearMemoryCacheAction implements GviServiceAction {

	@Override
	public String getName() {
		return "clearMemoryCache";
	}

	@Override
	public void execute(GviService<?, ?> service) {
		((GeoService) service).clearMemoryCache();
	}
}
