// Stand-in request as the fake web sites see it, used by tests and the start command.
package m20.bgm.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Req {
  static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
  /** method, full url (scheme://host[:port]/path?query; default ports left out), host (lower case), decoded path. */
  public final String method, url, host, path;
  public final int port;
  /** Decoded query parameters (first value wins); headers with lower-case names. */
  public final Map<String, String> query, headers;
  /** Decoded fields of a urlencoded or multipart body; multipart parts as raw bytes. */
  public final Map<String, String> form = new LinkedHashMap<>();
  public final Map<String, byte[]> parts = new LinkedHashMap<>();
  public final byte[] body;

  public Req(String method, String url, Map<String, String> headers, byte[] body) {
    this.method = method; this.headers = headers; this.body = body;
    int s = url.indexOf("://") + 3, p = url.indexOf('/', s), h = url.indexOf('#');
    String scheme = url.substring(0, s - 3).toLowerCase(), auth = p < 0 ? url.substring(s) : url.substring(s, p);
    String rest = p < 0 ? "/" : url.substring(p, h < p ? url.length() : h);
    int c = auth.lastIndexOf(':');
    host = (c < 0 ? auth : auth.substring(0, c)).toLowerCase();
    port = c < 0 ? (scheme.equals("https") ? 443 : 80) : Integer.parseInt(auth.substring(c + 1));
    boolean dflt = port == (scheme.equals("https") ? 443 : 80);
    this.url = scheme + "://" + host + (dflt ? "" : ":" + port) + rest;
    int qm = rest.indexOf('?');
    path = pct(qm < 0 ? rest : rest.substring(0, qm));
    query = decode(qm < 0 ? "" : rest.substring(qm + 1));
    String ct = headers.getOrDefault("content-type", "");
    if (ct.startsWith("application/x-www-form-urlencoded")) form.putAll(decode(text()));
    else if (ct.startsWith("multipart/")) {
      String b = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
      for (String part : new String(body, ISO_8859_1).split(Pattern.quote(b))) {
        int e = part.indexOf("\r\n\r\n");
        Matcher m = NAME.matcher(e < 0 ? "" : part.substring(0, e));
        if (!m.find()) continue;
        byte[] v = part.substring(e + 4, Math.max(e + 4, part.length() - 2)).getBytes(ISO_8859_1);
        parts.put(m.group(1), v);
        form.put(m.group(1), new String(v, UTF_8));
      }
    }
  }

  public String text() { return new String(body, UTF_8); }

  /** Decodes a=b&c=d (UTF-8, '+' as space). */
  public static Map<String, String> decode(String s) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String kv : s.split("&")) {
      if (kv.isEmpty()) continue;
      int e = kv.indexOf('=');
      m.putIfAbsent(form(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : form(kv.substring(e + 1)));
    }
    return m;
  }

  /**
   * A malformed escape such as a lone % leaves the whole string undecoded, whereas URLDecoder on
   * its own throws IllegalArgumentException.
   */
  static String form(String s) { try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; } }
  /**
   * A literal '+' in a path stays a plus, because it is turned into %2B before decoding;
   * URLDecoder by itself would read it as a space.
   */
  static String pct(String s) { return form(s.replace("+", "%2B")); }
}
