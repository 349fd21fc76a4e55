// Stand-in answer (status, content type, body) of the fake web sites, used by tests and the start command.
package m20.bgm.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Answer {
  public final int status;
  public final String type;
  public final byte[] body;
  public final Map<String, String> headers = new LinkedHashMap<>();

  public Answer(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

  public static Answer html(String s) { return html(200, s); }
  public static Answer html(int status, String s) { return new Answer(status, "text/html; charset=utf-8", s.getBytes(UTF_8)); }
  public static Answer json(String s) { return json(200, s); }
  public static Answer json(int status, String s) { return new Answer(status, "application/json; charset=utf-8", s.getBytes(UTF_8)); }
  public static Answer png(byte[] b) { return new Answer(200, "image/png", b); }

  /** Adds a response header (e.g. Location, Set-Cookie). */
  public Answer header(String name, String value) { headers.put(name, value); return this; }

  public String text() { return new String(body, UTF_8); }

  /** A JSON string literal. */
  public static String q(String s) {
    return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
  }

  /** Text escaped for HTML. */
  public static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
