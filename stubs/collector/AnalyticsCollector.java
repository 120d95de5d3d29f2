/*
 * Stand-in for the analytics collector that the SDK uploads to, which can't be had here. It listens
 * on a free port of 127.0.0.1 (point the SDK at origin() through the system property
 * velverix.api.server), decodes each request's parameters and keeps them in received. It answers
 * {"result":"success"} to a record that carries an app_key and an events value that parses as a
 * JSON array, and {"result":"error"} with status 400 to any other.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class AnalyticsCollector {
  public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public AnalyticsCollector() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> params = new LinkedHashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] keyValue = pair.split("=", 2);
      params.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
    }
    received.add(params);
    boolean accepted = !params.getOrDefault("app_key", "").isEmpty() && isJsonArray(params.get("events"));
    byte[] body = (accepted ? "{\"result\":\"success\"}" : "{\"result\":\"error\"}").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(accepted ? 200 : 400, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  private static boolean isJsonArray(String text) {
    try {
      new JSONArray(text);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
