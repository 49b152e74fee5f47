/*
 * Builds and opens HttpURLConnection requests with fixed 5-second connect and read timeouts, plus
 * a sleep helper. get appends a URL-encoded query string to the URL. post turns the same kind of
 * parameter list into a request body and hands it to request, which writes that body before
 * returning. Callers get back the connection unread and must fetch the response code or streams
 * themselves.
 */
package ru.brisarex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import ru.melvono.common.logs.Logs;

public final class HttpTools {

  /**
   * Any failure during the sleep, including an interrupt, is rethrown unchecked.
   */
  public static void sleep(long time) {
    try {
      Thread.sleep(time);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only values are percent-encoded and keys are appended as given; e.g. [(a,"x y"),(b,"1")] gives
   * a=x+y&b=1, while a null or empty list gives an empty string.
   */
  public static String queryString(List<KeyValue<String, String>> params) throws UnsupportedEncodingException {
    if (params == null) return "";
    final StringBuilder b = new StringBuilder();
    boolean first = true;
    for (KeyValue<String, String> p : params) {
      if (first) {
        b.append(p.key).append("=").append(URLEncoder.encode(p.value, "UTF-8"));
      } else {
        b.append("&").append(p.key).append("=").append(URLEncoder.encode(p.value, "UTF-8"));
      }
      first = false;
    }
    return b.toString();
  }

  public static HttpURLConnection get(String url, List<KeyValue<String, String>> params,
      Map<String, String> headers) throws IOException {
    String qs = queryString(params);
    // The "?" is added only when parameters exist, so a bare URL stays unchanged.
    if (qs.length() != 0) {
      qs = "?" + qs;
    }
    qs = url + qs;

    if (Logs.enabled) {
      Logs.d("HTTP", "GET " + qs);
    }
    final URL sourceUrl = new URL(qs);
    URLConnection result;

    result = sourceUrl.openConnection();

    if (headers != null) {
      for (String s : headers.keySet()) {
        result.setRequestProperty(s, headers.get(s));
      }
    }

    // Set after the caller's headers, so it replaces any User-Agent the map supplied.
    result.setRequestProperty("User-Agent", "ValraZo gzip client");
    result.setReadTimeout(5000);
    result.setConnectTimeout(5000);

    return (HttpURLConnection) result;
  }

  public static HttpURLConnection post(String url, List<KeyValue<String, String>> params, Map<String, String> headers) throws IOException {
    final String query = queryString(params);
    return request(url, headers, query, "POST");
  }

  public static HttpURLConnection request(String url, Map<String, String> headers, String data, String method) throws IOException {
    final URL sourceUrl = new URL(url);

    final HttpURLConnection con = (HttpURLConnection) sourceUrl.openConnection();

    con.setReadTimeout(5000);
    con.setConnectTimeout(5000);

    if (headers != null) {
      for (String s : headers.keySet()) {
        con.setRequestProperty(s, headers.get(s));
      }
    }

    // Output must be enabled before the body stream is requested; with null data no body is sent.
    if (data!= null) con.setDoOutput(true);
    con.setRequestMethod(method);
    OutputStream output = null;
    try {
    if (data != null) {
    output = con.getOutputStream();
    output.write(data.getBytes());
    }
    } finally {
    // Closing here finishes writing the body before the caller reads the response.
    StreamTools.close(output);
    }
    return con;
  }
}
