/*
 * STAND-IN for the Google Search Console API and its OAuth token endpoint, which cannot be reached
 * here. A JDK HTTP server on a loopback port: the token endpoint checks the service account's
 * signed JWT and hands out access tokens; the search-analytics query (with such a token) groups the
 * rows it was given by the requested dimensions over the requested dates and sums them up.
 */
package rallemex.iccube.stubs.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Serves one site; its root URL is what the client is pointed at, its token URI what the service
 * account's JSON names.
 */
public class GoogleSearchConsoleStandIn implements AutoCloseable {

  private static final String SITES = "/webmasters/v3/sites/";
  private static final String QUERY = "/searchAnalytics/query";

  /**
   * A day of data for one query, page, country and device; position is the average position.
   */
  public record Row(String date, String query, String page, String country, String device, long clicks, long impressions, double position) {
    String key(String dimension) {
      return switch (dimension) {
        case "date" -> date;
        case "query" -> query;
        case "page" -> page;
        case "country" -> country;
        case "device" -> device;
        default -> throw new IllegalArgumentException("unknown dimension [" + dimension + "]");
      };
    }
  }

  private final PublicKey serviceAccountKey;
  private final String site;
  private final List<Row> rows;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final HttpServer server;

  public GoogleSearchConsoleStandIn(PublicKey serviceAccountKey, String site, List<Row> rows) throws IOException {
    this.serviceAccountKey = serviceAccountKey;
    this.site = site;
    this.rows = rows;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/token", exchange -> answer(exchange, this::token));
    server.createContext(SITES, exchange -> answer(exchange, this::query));
    server.start();
  }

  public String getRootUrl() {
    return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
  }

  public String getTokenUri() {
    return getRootUrl() + "token";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private interface Handler {
    JsonObject handle(HttpExchange exchange, String body) throws Failure, GeneralSecurityException;
  }

  private static class Failure extends Exception {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private void answer(HttpExchange exchange, Handler handler) throws IOException {
    int status = 200;
    JsonObject reply;
    try (InputStream raw = exchange.getRequestBody()) {
      boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
      String body = new String((gzip ? new GZIPInputStream(raw) : raw).readAllBytes(), StandardCharsets.UTF_8);
      reply = handler.handle(exchange, body);
    } catch (Failure | GeneralSecurityException | RuntimeException ex) {
      status = ex instanceof Failure failure ? failure.status : 400;
      reply = new JsonObject();
      JsonObject error = new JsonObject();
      error.addProperty("code", status);
      error.addProperty("message", String.valueOf(ex.getMessage()));
      reply.add("error", error);
    }
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * OAuth 2 JWT bearer grant: the assertion must be signed by the service account's key.
   */
  private JsonObject token(HttpExchange exchange, String body) throws Failure, GeneralSecurityException {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] nameValue = pair.split("=", 2);
      form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
    }
    String[] jwt = form.getOrDefault("assertion", "").split("\\.");
    if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || jwt.length != 3) {
      throw new Failure(400, "invalid_grant");
    }
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(serviceAccountKey);
    signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
    if (!signature.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
      throw new Failure(400, "invalid_grant: bad signature");
    }
    String token = UUID.randomUUID().toString();
    tokens.add(token);
    JsonObject reply = new JsonObject();
    reply.addProperty("access_token", token);
    reply.addProperty("token_type", "Bearer");
    reply.addProperty("expires_in", 3600);
    return reply;
  }

  /**
   * POST .../sites/{site}/searchAnalytics/query: startDate, endDate, dimensions, rowLimit (1000
   * when not given); rows sorted by clicks, most first; no "rows" when none.
   */
  private JsonObject query(HttpExchange exchange, String body) throws Failure {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
      throw new Failure(401, "Request is missing valid authentication credentials");
    }
    String path = exchange.getRequestURI().getRawPath();
    if (!path.startsWith(SITES) || !path.endsWith(QUERY)) {
      throw new Failure(404, "no such method [" + path + "]");
    }
    String requestedSite = URLDecoder.decode(path.substring(SITES.length(), path.length() - QUERY.length()), StandardCharsets.UTF_8);
    if (!site.equals(requestedSite)) {
      throw new Failure(403, "User does not have sufficient permission for site [" + requestedSite + "]");
    }
    JsonObject request = JsonParser.parseString(body).getAsJsonObject();
    LocalDate start = LocalDate.parse(request.get("startDate").getAsString());
    LocalDate end = LocalDate.parse(request.get("endDate").getAsString());
    List<String> dimensions = new ArrayList<>();
    if (request.has("dimensions")) {
      request.getAsJsonArray("dimensions").forEach(dimension -> dimensions.add(dimension.getAsString()));
    }
    int rowLimit = request.has("rowLimit") ? request.get("rowLimit").getAsInt() : 1000;

    // clicks, impressions, position x impressions
    Map<List<String>, double[]> groups = new LinkedHashMap<>();
    for (Row row : rows) {
      LocalDate date = LocalDate.parse(row.date());
      if (date.isBefore(start) || date.isAfter(end)) {
        continue;
      }
      double[] sums = groups.computeIfAbsent(dimensions.stream().map(row::key).toList(), keys -> new double[3]);
      sums[0] += row.clicks();
      sums[1] += row.impressions();
      sums[2] += row.position() * row.impressions();
    }
    JsonArray replyRows = new JsonArray();
    groups.entrySet().stream()
        .sorted(Comparator.comparingDouble((Map.Entry<List<String>, double[]> group) -> group.getValue()[0]).reversed())
        .limit(rowLimit)
        .forEach(group -> {
          double[] sums = group.getValue();
          JsonObject row = new JsonObject();
          JsonArray keys = new JsonArray();
          group.getKey().forEach(keys::add);
          row.add("keys", keys);
          row.addProperty("clicks", sums[0]);
          row.addProperty("impressions", sums[1]);
          row.addProperty("ctr", sums[1] == 0 ? 0 : sums[0] / sums[1]);
          row.addProperty("position", sums[1] == 0 ? 0 : sums[2] / sums[1]);
          replyRows.add(row);
        });
    JsonObject reply = new JsonObject();
    if (!replyRows.isEmpty()) {
      reply.add("rows", replyRows);
    }
    reply.addProperty("responseAggregationType", "byProperty");
    return reply;
  }
}
