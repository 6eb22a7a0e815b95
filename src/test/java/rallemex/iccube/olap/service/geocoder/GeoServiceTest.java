/*
 * Builds the geocoder from geocoder.* server properties with
 * IcCubeLocalMasterEngine.createServices and registers it with one GVI request processor. Each
 * test then sends "Service" requests named Geocoding as admin against a GeocodingStandIn that
 * knows two places. The standIn's request count shows which lookups reached it and which were
 * answered from the memory cache or the cache files. The cache actions, the status reply with no
 * parameters and the configuration errors are checked as well.
 */
package rallemex.iccube.olap.service.geocoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import rallemex.iccube.TestServer;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.embedded.IcCubeLocalMasterEngine;
import rallemex.iccube.olap.service.GviService;
import rallemex.iccube.server.configuration.IcCubeServerConfiguration;
import rallemex.iccube.server.configuration.IcCubeServerProperties;
import rallemex.iccube.server.request.processor.gvi.IcCubeGviRequestProcessor;
import rallemex.iccube.stubs.geo.GeocodingStandIn;
import rallemex.iccube.stubs.geo.GeocodingStandIn.Place;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Geocodes through the GVI "Service" request, with the geocoder the engine configures from the
 * server settings, against the geocoding stand-in.
 */
class GeoServiceTest {

  /**
   * Three French-language locations; the standIn knows only the first two.
   */
  static final String PARIS_CHAMONIX_ATLANTIS = "{\"language\":\"fr\",\"locations\":[\"paris france\",\"Chamonix Mont Blanc\",\"Atlantis\"]}";
  /**
   * Answers keep the order of the request, and the location nobody knows comes back as an empty
   * object.
   */
  static final String ANSWER = "[{\"fAddress\":\"Paris, France\",\"lat\":48.8566,\"lng\":2.3522},"
      + "{\"fAddress\":\"Chamonix-Mont-Blanc, Haute-Savoie, France\",\"lat\":45.9237,\"lng\":6.8694},{}]";

  /**
   * A new temporary directory for each test; it holds the server data and every cache directory
   * used.
   */
  @TempDir
  File data;
  GeocodingStandIn standIn;
  TestServer server;
  /**
   * All sends of a test go through this one processor, which answers with the geocoder registered
   * last by geocoder().
   */
  IcCubeGviRequestProcessor processor = IcCubeGviRequestProcessor.create();

  @BeforeEach
  void setUp() throws Exception {
    standIn = new GeocodingStandIn(List.of(new Place("Paris, France", 48.8566, 2.3522), new Place("Chamonix-Mont-Blanc, Haute-Savoie, France", 45.9237, 6.8694)));
    // The test server only provides the admin GVI requests; the geocoder is attached to the
    // processor.
    server = new TestServer(data);
  }

  @AfterEach
  void tearDown() {
    standIn.close();
  }

  /**
   * Settings are name/value pairs; each name is prefixed with "geocoder.". For example,
   * ("CACHE_DIRECTORY", path) becomes geocoder.CACHE_DIRECTORY=path. An odd count fails on
   * settings[i + 1].
   */
  IcCubeServerConfiguration configuration(String... settings) {
    Properties properties = new Properties();
    for (int i = 0; i < settings.length; i += 2) {
      properties.setProperty("geocoder." + settings[i], settings[i + 1]);
    }
    return new IcCubeServerConfiguration(data, new IcCubeServerProperties(properties));
  }

  /** The geocoder as the engine creates it from these settings, registered with the processor. */
  GviService<?, ?> geocoder(String... settings) throws Exception {
    // Takes the first service that createServices returns as the geocoder.
    GviService<?, ?> geocoder = IcCubeLocalMasterEngine.createServices(configuration(settings)).get(0);
    processor.registerService(geocoder);
    return geocoder;
  }

  String send(String... keyValues) {
    // The service name always comes first, so send() with no pairs asks for the service status, as
    // the tests do.
    String[] params = Stream.concat(Stream.of("service", "Geocoding"), Stream.of(keyValues)).toArray(String[]::new);
    return new String(processor.process(server.gvi("admin", "administrator", "Service", params)).getContent(), StandardCharsets.UTF_8);
  }

  @Test
  void nominatimByDefaultWithMemoryAndFileCachesAndTheirActions() throws Exception {
    String cache = new File(data, "geo").getPath();
    GviService<?, ?> geocoder = geocoder("CACHE_DIRECTORY", cache, "NOMINATIM_URL", standIn.getUrl());
    // One standIn request per location, Atlantis included, even though it is not found.
    assertEquals(ANSWER, send("params", PARIS_CHAMONIX_ATLANTIS));
    assertEquals(3, standIn.getRequestCount());
    // The repeat is answered from memory: the count stays at 3.
    assertEquals(ANSWER, send("params", PARIS_CHAMONIX_ATLANTIS));
    // The status lists the cache directory and 3 cached locations, so the unfound location is
    // cached too.
    assertEquals("{\"Cache Directory\":\"" + cache + "\",\"Memory Cached Location Count\":\"3\"}", send());
    assertEquals(3, standIn.getRequestCount());

    // A new geocoder over the same cache directory starts with an empty memory cache. It still
    // makes no request, so the answer comes from the cache file.
    geocoder.shutdownNow();
    geocoder("CACHE_DIRECTORY", cache, "NOMINATIM_URL", standIn.getUrl());
    assertEquals(ANSWER, send("params", PARIS_CHAMONIX_ATLANTIS));
    assertEquals(3, standIn.getRequestCount());

    // The cache file is named after the request language: "fr" gives geoCache-fr.txt.
    assertTrue(new File(cache, "geoCache-fr.txt").isFile());
    send("action", "deleteCacheFiles");
    assertFalse(new File(cache, "geoCache-fr.txt").exists());
    assertEquals(ANSWER, send("params", PARIS_CHAMONIX_ATLANTIS));
    // After the files are deleted, all three locations are asked again: 3 + 3 = 6.
    assertEquals(6, standIn.getRequestCount());
    assertTrue(send("action", "clearMemoryCache").contains("\"Memory Cached Location Count\":\"0\""));
    // With the memory cache empty, this answer still costs no request, so it is read from the
    // cache file.
    assertEquals(ANSWER, send("params", PARIS_CHAMONIX_ATLANTIS));
    assertEquals(6, standIn.getRequestCount());
    // An unknown action is answered with an error that names the action and the service.
    assertTrue(send("action", "nope").contains("Unknown action [nope] of the service [Geocoding]"));
  }

  /** With PRELOAD_CACHE_FILE, the cache file is read again once the memory cache is cleared. */
  @Test
  void preloadedCacheFileIsReadAgainAfterClearingTheMemoryCache() throws Exception {
    geocoder("CACHE_DIRECTORY", new File(data, "geo").getPath(), "PRELOAD_CACHE_FILE", "true", "NOMINATIM_URL", standIn.getUrl());
    assertEquals(ANSWER, send("params", PARIS_CHAMONIX_ATLANTIS));
    send("action", "clearMemoryCache");
    assertEquals(ANSWER, send("params", PARIS_CHAMONIX_ATLANTIS));
    // A count of 3 means the send after clearing made no request.
    assertEquals(3, standIn.getRequestCount());
  }

  @Test
  void photonAndGoogleGiveTheStandInsCoordinates() throws Exception {
    // Photon gets its own cache directory and URL, so its three lookups reach the standIn.
    geocoder("PROVIDER", "Photon", "CACHE_DIRECTORY", new File(data, "photon").getPath(), "PHOTON_URL", standIn.getUrl());
    assertEquals(ANSWER, send("params", PARIS_CHAMONIX_ATLANTIS));
    // geocoder-java calls the fixed http://maps.googleapis.com: the JDK's HTTP proxy settings lead it to the stand-in.
    System.setProperty("http.proxyHost", standIn.getHost());
    System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
    try {
      // Google has no URL setting and its own cache directory, so it does not reuse Photon's
      // answers.
      geocoder("PROVIDER", "Google", "CACHE_DIRECTORY", new File(data, "google").getPath());
      assertEquals(ANSWER, send("params", PARIS_CHAMONIX_ATLANTIS));
    } finally {
      // The proxy properties are JVM-wide; clearing them in finally keeps later tests from being
      // routed to the standIn.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
    // Three requests per provider: 6.
    assertEquals(6, standIn.getRequestCount());
  }

  @Test
  void missingCacheDirectoryAndUnknownProviderAreConfigurationErrors() {
    // Nominatim without CACHE_DIRECTORY fails while the service is created, and the message starts
    // with the error code.
    assertTrue(assertThrows(OlapConfigurationException.class, () -> geocoder("PROVIDER", "Nominatim")).getMessage()
        .startsWith("PROPERTY_IS_MISSING : The property [CACHE_DIRECTORY] is missing"));
    // An unknown provider name fails even when the cache directory is set.
    assertTrue(assertThrows(OlapConfigurationException.class, () -> geocoder("PROVIDER", "Bing", "CACHE_DIRECTORY", data.getPath())).getMessage()
        .startsWith("PROPERTY_ON_ERROR : The property [PROVIDER] with the value [Bing] is on error"));
  }
}
