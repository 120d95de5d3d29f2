/*
 * Sends one HTTP request built from an endpoint and encoded data, returns the body as UTF-8 text,
 * and records the status for getStatusCode.
 */
package velverix.net.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;

/**
 * One request to the analytics server. When the system property velverix.api.server is set (say
 * http://127.0.0.1:8080), it takes the place of the endpoint's origin.
 */
public class ApiRequest {
  private int statusCode = -1;

  public ApiRequest(Context context) {}

  /**
   * Returns the response body. Every caller passes false for usePost, and the request is a GET of
   * endpoint + data. A request that fails leaves the status code at -1.
   */
  public String send(String endpoint, String data, boolean usePost) throws IOException {
    String url = endpoint + data;
    String server = System.getProperty("velverix.api.server");
    if (server != null) {
      // The pattern replaces the scheme and host, including any port, up to the first slash or
      // question mark, and keeps the path and query. quoteReplacement stops a $ or \ in the value
      // from being read as a group reference.
      url = url.replaceFirst("^https?://[^/?]+", Matcher.quoteReplacement(server));
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      int status = connection.getResponseCode();
      // Codes of 400 and above read the error stream, which may be null; the loop then reads
      // nothing and the body is empty.
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; in != null && (n = in.read(buffer)) != -1; ) {
        body.write(buffer, 0, n);
      }
      this.statusCode = status;
      return body.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  public int getStatusCode() {
    return this.statusCode;
  }
}
