/*
 * Resolves location names to GeoLocations per language through three layers. It checks an
 * in-memory map first, then a per-language cache file in the configured directory, and asks the
 * configured provider only for what both miss. configure must run first, since it sets the
 * directory and builds the provider. Provider answers are stored in memory and appended to the
 * language's file through a writer kept open per file, then flushed before service returns. File
 * reads, appends, flushes, deletes and the writer map are serialized on one static lock; two
 * actions clear the memory cache or delete the files.
 */
package rallemex.iccube.olap.service.geocoder;

import rallemex.common.collection.CdArrayList;
import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.service.GviService;
import rallemex.iccube.olap.service.GviServiceAction;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.Nullable;

public class GeoService implements GviService<List<GeoLocation>, GeoCoderParameters> {

	public static final String NAME = "Geocoding";
	// PROPERTIES
	private static final String PROP_CACHE_DIRECTORY = "CACHE_DIRECTORY";
	private static final String PROP_PRELOAD_CACHE_FILE = "PRELOAD_CACHE_FILE";
	//
	private static final Object LOCK = new Object();
	/**
	 * Column separator in the cache files; it also ends the lookup prefix and is the marker value
	 * stored in loadedFiles.
	 */
	private static final String SEPARATOR = "	";

	@Nullable private String cacheDirectoryName;
	/**
	 * When true, the first file lookup for a language reads its whole file into localCache instead
	 * of scanning the file per location.
	 */
	private boolean loadFullFile;

	/**
	 * Maps language to location to GeoLocation; an empty GeoLocation is a cached miss and is still
	 * returned as found.
	 */
	private Map<String, Map<String, GeoLocation>> localCache = new ConcurrentHashMap<>();
	/**
	 * Languages whose file has been preloaded; only the keys matter.
	 */
	private Map<String, Object> loadedFiles = new ConcurrentHashMap<>();
	/**
	 * Maps each language to its validated cache file path, memoized by getFile.
	 */
	private Map<String, Path> cacheFiles = new ConcurrentHashMap<>();

	/**
	 * Holds one open appending writer per cache file; it is a plain HashMap, so it is changed only
	 * under LOCK.
	 */
	private Map<Path, Writer> fileWriters = new HashMap<>();
	private GeoProvider geoProvider;

	//--------------------------------------------------------------------------------------------
	public GeoService() {
	}

	//--------------------------------------------------------------------------------------------
	private static class FileLine {
		String location;
		GeoLocation geoLoc;

		public FileLine(String location, GeoLocation geoLoc) {
			this.location = location;
			this.geoLoc = geoLoc;
		}

		/**
		 * Fewer than four fields means a cached miss: toLine writes such a location followed by
		 * one separator, and split drops trailing empty strings, which leaves one field. A hit
		 * such as location, address, 48.85, 2.35 gives four fields; non-numeric coordinates throw
		 * NumberFormatException.
		 */
		static FileLine parse(String line) {
			String matches[] = line.split(SEPARATOR);
			String loc = matches[0];
			GeoLocation geoLocation;
			if (matches.length < 4 /* empty case */) {
				geoLocation = new GeoLocation();
			} else {
				String fAddress = matches[1];
				BigDecimal lat = new BigDecimal(matches[2]);
				BigDecimal lng = new BigDecimal(matches[3]);
				geoLocation = new GeoLocation(fAddress, lat, lng);
			}
			return new FileLine(loc, geoLocation);
		}

		/**
		 * Written once, when a file is created; getFileStream skips it on read.
		 */
		static String header() {
			return "Location" + SEPARATOR + "formattedAddress" + SEPARATOR + "Latitude" + SEPARATOR + "Longitude" + System.lineSeparator();
		}

		/**
		 * An empty location is written as the name and a lone separator, so it still matches the
		 * lookup prefix in getFromFileCache.
		 */
		static String toLine(String location, GeoLocation geoLoc) {
			return location + SEPARATOR
					+ (geoLoc.isEmpty() ? "" : geoLoc.fAddress + SEPARATOR + geoLoc.lat + SEPARATOR + geoLoc.lng)
					+ System.lineSeparator();
		}
	}

	/**
	 * The cache directory must be present or PROPERTY_IS_MISSING is thrown. Its variables are
	 * substituted and the directory is created before the provider is chosen and initialized with
	 * the same configuration.
	 */
	@Override
	public void configure(IOlapServiceConfiguration configuration) throws OlapConfigurationException {
		//
		String serviceProvider = configuration.getConfigurationStringProperty("PROVIDER");
		this.loadFullFile = configuration.getConfigurationBooleanProperty(GeoService.PROP_PRELOAD_CACHE_FILE, false);
		//
		this.cacheDirectoryName = configuration.getConfigurationStringProperty(GeoService.PROP_CACHE_DIRECTORY);
		if (CdStringUtils.isNullOrBlank(cacheDirectoryName)) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_IS_MISSING, GeoService.PROP_CACHE_DIRECTORY);
		}
		this.cacheDirectoryName = CdConfigurationUtils.substVars(cacheDirectoryName);
		File cacheDirectory = new File(cacheDirectoryName);
		cacheDirectory.mkdirs();
		//
		this.geoProvider = toProvider(serviceProvider);
		geoProvider.init(configuration);
		LOGGER.info("GeoService Initialized - cache directory : " + cacheDirectoryName);
	}

	/**
	 * Blank, Nominatim, Google and Photon are matched ignoring case. Any other value is loaded as
	 * a class name and built with its no-argument constructor; lookup or construction failures are
	 * reported as a PROVIDER configuration error.
	 */
	private GeoProvider toProvider(String provider) throws OlapConfigurationException {
		if (CdStringUtils.isNullOrBlank(provider) || "Nominatim".equalsIgnoreCase(provider)) {
			return new GeoNominatimProvider();
		}
		if ("Google".equalsIgnoreCase(provider)) {
			return new GeoGoogleProvider();
		}
		if ("Photon".equalsIgnoreCase(provider)) {
			return new GeoPhotonProvider();
		}
		try {
			return (GeoProvider) Class.forName(provider).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_ON_ERROR,
					"PROVIDER", provider, ex.getLocalizedMessage());
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void shutdownNow() {
		// Closes every open writer, ignoring any close error.
		fileWriters.values().forEach(IOUtils::closeQuietly);
	}

	//--------------------------------------------------------------------------------------------- ACTIONS
	@Override
	public List<GviServiceAction> getActions() {
		return Arrays.asList(
				new GeoServiceClearMemoryCacheAction(),
				new GeoServiceDeleteCacheFilesAction()
		);
	}

	//--------------------------------------------------------------------------------------------
	@Override
	@Nullable
	public GviServiceAction lookupAction(String actionName) {
		// The name must match exactly, case included; the method returns null when no action has
		// that name.
		for (GviServiceAction action : getActions()) {
			if (action.getName().equals(actionName)) {
				return action;
			}
		}
		return null;
	}

	//--------------------------------------------------------------------------------------------
	public void flushAll() {
		// Under the lock that guards the writers: another request may add one, or delete close them.
		synchronized (LOCK) {
			fileWriters.values().forEach(writer -> {
				try {
					writer.flush();
				} catch (IOException e) {
					// Wrapped so the IOException can leave the lambda; it ends the loop, so
					// writers after the failing one are not flushed.
					throw new RuntimeException(e);
				}
			});
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public String getName() {
		return NAME;
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public Class<GeoCoderParameters> getParameterClass() {
		return GeoCoderParameters.class;
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public Map<String, String> getMonitoringProperties() {
		// Counts memory entries over all languages; entries held only on disk are not included.
		Map<String, String> properties = new LinkedHashMap<>();
		if (cacheDirectoryName != null) {
			properties.put("Cache Directory", cacheDirectoryName);
		}
		int cacheLocationCount = 0;
		for (Map<String, GeoLocation> cache : localCache.values()) {
			cacheLocationCount += cache.size();
		}
		properties.put("Memory Cached Location Count", CdStringUtils.formatNice(cacheLocationCount));
		return properties;
	}

	//--------------------------------------------------------------------------------------------
	/**
	 * data example : [(Scourmont), (Plateau d'Assy), (Chamonix Mont Blanc), (Haute Savoie) ]
	 *
	 * @param parameters
	 */
	@Override
	@Nullable
	public List<GeoLocation> service(GeoCoderParameters parameters) throws Exception {
		// Null or empty input returns null, not an empty list.
		if (parameters.locations == null || parameters.locations.length == 0) {
			return null;
		}
		// A blank language defaults to en. The language also names the cache file, so each
		// language has its own file.
		String language = CdStringUtils.isNullOrBlank(parameters.language) ? "en" : parameters.language;
		//
		CdArrayList<GeoLocation> locations = new CdArrayList<>();
		List<Integer> locationsToSolve = new ArrayList<>();
		// locations keeps one slot per input, null for misses, and locationsToSolve holds the
		// indexes of those misses; e.g. inputs [A, B, C] with only B cached give slots [null, B,
		// null] and indexes [0, 2].
		for (int i = 0; i < parameters.locations.length; i++) {
			String location = parameters.locations[i];
			GeoLocation geoLocation = this.getLocationFromCache(language, location);
			if (geoLocation == null) {
				// means we have to ask the provider for this location
				locationsToSolve.add(i);
			}
			locations.add(geoLocation);
		}
		if (!locationsToSolve.isEmpty()) {
			List<String> locNames = locationsToSolve.stream().map(index -> parameters.locations[index]).collect(Collectors.toList());
			List<GeoLocation> geoLocations = geoProvider.request(language, locNames);
			// Provider results are matched by position, so result 1 for [A, C] goes to slot 2.
			// Slots past the provider's result count stay null. A name that appears twice and
			// misses is sent twice, but addToCache keeps only the first answer.
			for (int i = 0; i < geoLocations.size(); i++) {
				GeoLocation geoLocation = geoLocations.get(i);
				locations.set(locationsToSolve.get(i), geoLocation);
				addToCache(language, locNames.get(i), geoLocation);
			}
			// The writers buffer appends, so the lines reach the files here, before the result is
			// returned.
			flushAll();
		}
		return locations;
	}

	//--------------------------------------------------------------------------------------------
	@Nullable
	private GeoLocation getLocationFromCache(String language, String location) {
		// Any runtime failure, such as a bad line or a rejected language, is logged and treated as
		// a miss, so the provider is asked instead.
		try {
			GeoLocation geoLoc = getFromMemCache(language, location);
			if (geoLoc == null) {
				geoLoc = getFromFileCache(language, location);
			}
			return geoLoc;
		} catch (RuntimeException ex) {
			OlapLoggers.BUILDER.error("[GeoService] could not retrieve the location from the cache", ex);
			return null;
		}
	}

	@Nullable
	public GeoLocation getFromMemCache(String language, String location) {
		// Creates an empty map the first time a language is looked up.
		Map<String, GeoLocation> locationMap = localCache.computeIfAbsent(language, s -> new ConcurrentHashMap<>());
		return locationMap.get(location);
	}

	@Nullable
	public GeoLocation getFromFileCache(String language, String location) {
		Path file = getFile(language);
		// Held during the scan so it cannot interleave with appends or deletion on other threads.
		synchronized (LOCK) {
			if (loadFullFile) {
				return preloadFileCache(language, location);
			} else if (!file.toFile().exists()) {
				return null;
			}
			try (BufferedReader br = Files.newBufferedReader(file)) {
				// The trailing separator keeps a name from matching a longer one that starts with
				// it, e.g. Bern against Berne; only the first matching line is used.
				String lookupLocation = location + SEPARATOR;
				Optional<String> matchingLine = getFileStream(br).filter(s -> s.startsWith(lookupLocation)).findFirst();
				if (matchingLine.isPresent() && !matchingLine.get().isEmpty()) {
					// May be an empty GeoLocation for a cached miss, which the caller treats as
					// found.
					return FileLine.parse(matchingLine.get()).geoLoc;
				}
				return null;
			} catch (IOException | NumberFormatException ex) {
				throw new CdRuntimeException(ex, "GeoService Error : " + ex.getLocalizedMessage());
			}
		}
	}

	@Nullable
	private GeoLocation preloadFileCache(String language, String location) {
		// computeIfAbsent runs the loader once per language. Every line goes into localCache, and
		// the requested location is captured when seen; if the location appears twice, the last
		// line wins. Later calls skip the loader and return null, because the file's entries are
		// by then in memory and found first. A missing file is still marked as loaded, while a
		// failing load leaves no mark, so the next lookup tries again.
		MutableObject matchingGeo = new MutableObject();
		loadedFiles.computeIfAbsent(language, s -> {
			Path file = getFile(language);
			if (Files.exists(file)) {
				try (BufferedReader br = Files.newBufferedReader(file)) {
					getFileStream(br).forEach(line -> {
						FileLine parsedLine = FileLine.parse(line);
						String loc = parsedLine.location;
						GeoLocation geoLocation = parsedLine.geoLoc;
						if (location.equals(loc)) {
							matchingGeo.setValue(geoLocation);
						}
						localCache.computeIfAbsent(language, l -> new ConcurrentHashMap<>()).put(loc, geoLocation);
					});
				} catch (IOException | NumberFormatException ex) {
					throw new CdRuntimeException(ex, "GeoService Error : " + ex.getLocalizedMessage());
				}
			}
			return SEPARATOR;
		});
		return (GeoLocation) matchingGeo.getValue();
	}

	private void addToCache(String language, String location, GeoLocation geoLocation) {
		// The memory cache may have been cleared since the lookup.
		Map<String, GeoLocation> locationMap = localCache.computeIfAbsent(language, s -> new ConcurrentHashMap<>());
		// Only the first answer for a location reaches the file, so duplicate names in one
		// request, or racing requests, append one line.
		if (locationMap.putIfAbsent(location, geoLocation) == null) {
			addToFile(language, location, geoLocation);
		}
	}

	private void addToFile(String language, String location, GeoLocation geoLocation) {
		Path path = getFile(language);
		// The writer map and the shared writer need LOCK. The line is only buffered here; flushAll
		// writes it out later.
		synchronized (LOCK) {
			try {
				Writer writer = getNotThreadSafeFileWriter(path);
				String newLine = FileLine.toLine(location, geoLocation);
				writer.append(newLine);
			} catch (IOException ex) {
				throw new CdRuntimeException(ex, "GeoService File Error : " + ex.getLocalizedMessage());
			}
		}
	}

	private Path getFile(String language) {
		// The path is built once per language. Its normalized parent must be the cache directory,
		// so a language that adds path levels is rejected. For example, fr gives geoCache-fr.txt
		// in the directory, while a/b resolves under geoCache-a and throws. A rejected language is
		// not stored, so it fails again on every call.
		return cacheFiles.computeIfAbsent(language, lang -> {
			Path file = Paths.get(cacheDirectoryName, "geoCache-" + lang + ".txt");
			Path base = Paths.get(cacheDirectoryName).toAbsolutePath().normalize();
			if (!base.equals(file.toAbsolutePath().normalize().getParent())) {
				throw new IllegalArgumentException("GeoService Error : invalid language '" + lang + "'");
			}
			return file;
		});
	}

	private Writer getNotThreadSafeFileWriter(Path path) throws IOException {
		// The caller must hold LOCK. The file is opened in UTF-8 append mode, and the header is
		// written and flushed only when the file did not exist before. The writer stays in
		// fileWriters until deleteCacheFiles or shutdownNow.
		Writer writer = fileWriters.get(path);
		if (writer == null) {
			File file = path.toFile();
			boolean addHeader = !file.exists();
			writer = new FileWriter(file, StandardCharsets.UTF_8, true);
			if (addHeader) {
				writer.write(FileLine.header());
				writer.flush();
			}
			fileWriters.put(path, writer);
		}
		return writer;
	}

	private Stream<String> getFileStream(BufferedReader br) {
		// The stream is lazy, so it must be consumed while the reader is open; both callers do so
		// inside their try block.
		return br.lines().skip(1); // skip header
	}

	public void deleteCacheFiles() {
		// Drops preload marks, paths and writers before deleting, so later appends reopen the
		// files and write a new header. The memory cache is kept, so locations still in it are
		// neither requested nor written again.
		synchronized (LOCK) {
			loadedFiles.clear();
			cacheFiles.clear();
			fileWriters.values().forEach(IOUtils::closeQuietly);
			fileWriters.clear();
			// Only files whose names start with geoCache- are removed; a missing directory gives
			// null, and nothing is deleted.
			File[] files = new File(cacheDirectoryName).listFiles();
			if (files != null) {
				Arrays.stream(files).filter(file -> file.getName().startsWith("geoCache-")).forEach(File::delete);
			}
		}
	}

	public void clearMemoryCache() {
		// The files are kept, so later lookups read their entries back from disk.
		localCache.clear();
		// In preload mode the files are read into memory again at the next lookup.
		loadedFiles.clear();
	}
}
