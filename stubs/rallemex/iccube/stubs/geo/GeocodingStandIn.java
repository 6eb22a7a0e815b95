/*
 * STAND-IN for the geocoding APIs (Google Geocoding, OpenStreetMap Nominatim, Photon), which cannot
 * be reached here. A JDK HTTP server on a loopback port answers the three request forms from the
 * places it is given: a place matches an address when each word of the address is a word of the
 * place's name (any case); the first match is the answer. Google's form is also answered as a
 * proxy request (absolute URL http://maps.googleapis.com/...), the way the geocoder-java library
 * reaches it when the JDK's http.proxyHost / http.proxyPort name this server.
 */
package rallemex.iccube.stubs.geo;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class GeocodingStandIn implements AutoCloseable {

  public record Place(String name, double lat, double lng) {
  }

  private static final Gson JSON = new Gson();

  private final List<Place> places;
  private final HttpServer server;
  private final AtomicInteger requestCount = new AtomicInteger();

  public GeocodingStandIn(List<Place> places) throws IOException {
    this.places = places;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/maps/api/geocode/json", exchange -> answer(exchange, "address", this::google));
    server.createContext("/search", exchange -> answer(exchange, "q", this::nominatim));
    server.createContext("/api", exchange -> answer(exchange, "q", this::photon));
    server.start();
  }

  /**
   * The base URL of the Nominatim and Photon forms.
   */
  public String getUrl() {
    return "http://" + getHost() + ":" + getPort();
  }

  public String getHost() {
    return server.getAddress().getAddress().getHostAddress();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * The number of requests answered so far.
   */
  public int getRequestCount() {
    return requestCount.get();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private Object google(Optional<Place> place) {
    return place.map(p -> Map.of("status", "OK", "results", List.of(Map.of("formatted_address", p.name(), "partial_match", false,
        "geometry", Map.of("location", Map.of("lat", p.lat(), "lng", p.lng())))))).orElse(Map.of("status", "ZERO_RESULTS", "results", List.of()));
  }

  private Object nominatim(Optional<Place> place) {
    // Nominatim writes the coordinates as strings.
    return place.map(p -> List.of(Map.of("display_name", p.name(), "lat", String.valueOf(p.lat()), "lon", String.valueOf(p.lng())))).orElse(List.of());
  }

  private Object photon(Optional<Place> place) {
    return Map.of("type", "FeatureCollection", "features", place.map(p -> List.of(Map.of("type", "Feature",
        "geometry", Map.of("type", "Point", "coordinates", List.of(p.lng(), p.lat())), "properties", Map.of("name", p.name())))).orElse(List.of()));
  }

  private Optional<Place> find(String address) {
    List<String> words = words(address);
    return places.stream().filter(place -> !words.isEmpty() && words(place.name()).containsAll(words)).findFirst();
  }

  private static List<String> words(String text) {
    return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(word -> !word.isEmpty()).toList();
  }

  private void answer(HttpExchange exchange, String addressParameter, Function<Optional<Place>, Object> form) throws IOException {
    requestCount.incrementAndGet();
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] nameValue = pair.split("=", 2);
      query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
    }
    String address = query.get(addressParameter);
    byte[] bytes = (address == null ? "{\"error\":\"missing " + addressParameter + "\"}" : JSON.toJson(form.apply(find(address)))).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(address == null ? 400 : 200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
