// A small working replacement of the IDW API for local runs and tests, not the real service.
package com.teltatec.stubs.idwapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IdwApiServer {
  private static final long TOKEN_SECONDS = 3600;
  private static final String JSON = "application/json";

  private final ObjectMapper mapper = new ObjectMapper();
  private final String clientId;
  private final String clientSecret;
  private final String apiKey;
  private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
  private final Map<String, String> profiles = new ConcurrentHashMap<>();
  private final Map<String, String> transactions = new ConcurrentHashMap<>();
  private final Set<String> trustedDevices = ConcurrentHashMap.newKeySet();
  private HttpServer server;
  private ExecutorService executor;

  public IdwApiServer(String clientId, String clientSecret, String apiKey) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.apiKey = apiKey;
  }

  public int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    if (server != null) {
      server.stop(0);
      executor.shutdownNow();
      server = null;
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    try (ex) {
      String path = ex.getRequestURI().getPath();
      String method = ex.getRequestMethod();
      if (path.startsWith("/token") && method.equals("POST")) {
        token(ex);
      } else if (path.contains("trust") && method.equals("POST")) {
        if (authorized(ex)) {
          trust(ex);
        }
      } else if (path.contains("verify") && method.equals("POST")) {
        if (authorized(ex)) {
          verify(ex, path.contains("flat"));
        }
      } else if (path.contains("profile") && method.equals("GET")) {
        profile(ex);
      } else {
        json(ex, 404, error("INVALID_SERVICE", "unknown service " + method + " " + path));
      }
    }
  }

  private void token(HttpExchange ex) throws IOException {
    if (!"client_credentials".equals(query(ex).get("grant_type"))) {
      json(ex, 400, error("INVALID_INPUTS", "grant_type must be client_credentials"));
      return;
    }
    String header = header(ex, "Authorization");
    String given = "";
    if (header.regionMatches(true, 0, "Basic ", 0, 6)) {
      try {
        given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        given = "";
      }
    }
    if (!given.equals(clientId + ":" + clientSecret)) {
      json(ex, 401, error("AUTHORIZATION_FAILURE", "bad client credentials"));
      return;
    }
    String token = UUID.randomUUID().toString();
    tokens.put(token, Instant.now().plusSeconds(TOKEN_SECONDS));
    json(ex, 200, mapper.createObjectNode().put("access_token", token).put("token_type", "Bearer")
        .put("expires_in", TOKEN_SECONDS));
  }

  private boolean authorized(HttpExchange ex) throws IOException {
    String header = header(ex, "Authorization");
    if (header.regionMatches(true, 0, "Bearer ", 0, 7)) {
      Instant expiry = tokens.get(header.substring(7).trim());
      if (expiry != null && Instant.now().isBefore(expiry)) {
        return true;
      }
    }
    json(ex, 401, error("AUTHORIZATION_FAILURE", "missing, unknown or expired bearer token"));
    return false;
  }

  private void trust(HttpExchange ex) throws IOException {
    JsonNode body = body(ex);
    if (body == null) {
      json(ex, 200, error("INVALID_INPUTS", "body is not JSON"));
      return;
    }
    String asi = body.path("asi").asText("");
    String credential = body.path("credential").asText("");
    String fuzzy = attribute(body, "FuzzyDeviceID", "fuzzyDeviceID");
    boolean ok = apiKey.equals(body.path("apikey").asText(null))
        && !credential.isEmpty() && credential.equals(transactions.get(asi)) && !fuzzy.isBlank();
    if (ok) {
      trustedDevices.add(credential + "|" + fuzzy);
    }
    json(ex, 200, mapper.createObjectNode().put("asi", asi).put("status", ok ? "SUCCESS" : "FAILURE"));
  }

  private void verify(HttpExchange ex, boolean flat) throws IOException {
    JsonNode body = body(ex);
    String credential = body == null ? "" : body.path("credential").asText("");
    String sessionId = body == null ? "" : attribute(body, "APSessionID", "apSessionID");
    if (credential.isBlank() || sessionId.isBlank()) {
      json(ex, 200, error("INVALID_INPUTS", "credential and APSessionID are required"));
      return;
    }
    String traits = profiles.get(sessionId);
    if (traits == null) {
      json(ex, 200, error("INVALID_INPUTS", "no device profile for " + sessionId));
      return;
    }
    String fuzzy = sha256Hex(traits).substring(0, 32);
    String decision = trustedDevices.contains(credential + "|" + fuzzy) ? "approve" : "obligation";
    String txn = UUID.randomUUID().toString();
    transactions.put(txn, credential);
    ObjectNode out = mapper.createObjectNode();
    if (flat) {
      out.put("endpoint$transaction$transaction_id", txn);
      out.put("endpoint$transaction$policyDecision", decision);
      out.put("acquiredAttributes$FuzzyDeviceID$fuzzyDeviceID", fuzzy);
      for (JsonNode attribute : body.path("userAttributes")) {
        String type = attribute.path("attributeType").asText();
        Iterator<Map.Entry<String, JsonNode>> values = attribute.path("values").fields();
        while (values.hasNext()) {
          Map.Entry<String, JsonNode> value = values.next();
          out.set("acquiredAttributes$" + type + "$" + value.getKey(), value.getValue());
        }
      }
    } else {
      out.put("transaction_id", txn).put("policyDecision", decision);
      ArrayNode acquired = out.putArray("acquiredAttributes");
      ObjectNode device = acquired.addObject().put("attributeType", "FuzzyDeviceID");
      device.putObject("values").put("fuzzyDeviceID", fuzzy);
      body.path("userAttributes").forEach(acquired::add);
    }
    json(ex, 200, out);
  }

  private void profile(HttpExchange ex) throws IOException {
    String sessionId = query(ex).get("sessionId");
    if (sessionId == null || sessionId.isBlank()) {
      json(ex, 400, error("INVALID_INPUTS", "sessionId is required"));
      return;
    }
    profiles.put(sessionId, header(ex, "User-Agent") + "|" + header(ex, "Accept-Language"));
    String script = "window.idwDeviceProfiled = " + mapper.writeValueAsString(sessionId) + ";\n";
    send(ex, 200, "application/javascript", script);
  }

  private ObjectNode error(String code, String text) {
    return mapper.createObjectNode().put("errorCode", code).put("errorDescription", text);
  }

  private static String attribute(JsonNode body, String type, String sub) {
    for (JsonNode attribute : body.path("userAttributes")) {
      if (type.equals(attribute.path("attributeType").asText())) {
        return attribute.path("values").path(sub).asText("");
      }
    }
    return "";
  }

  private static String header(HttpExchange ex, String name) {
    String value = ex.getRequestHeaders().getFirst(name);
    return value == null ? "" : value;
  }

  private JsonNode body(HttpExchange ex) {
    try {
      JsonNode node = mapper.readTree(ex.getRequestBody());
      return node != null && node.isObject() ? node : null;
    } catch (IOException e) {
      return null;
    }
  }

  private static Map<String, String> query(HttpExchange ex) {
    Map<String, String> params = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        params.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return params;
  }

  private static String sha256Hex(String text) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private void json(HttpExchange ex, int status, JsonNode node) throws IOException {
    send(ex, status, JSON, mapper.writeValueAsString(node));
  }

  private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
