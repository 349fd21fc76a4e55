// Stand-in for the web sites the app names, used by tests and the start command: a proxy on 127.0.0.1
// (plain absolute-URI requests and CONNECT, TLS ended here with its own CA) that answers from the Site classes.
package m20.bgm.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandIn {
  /** Sites in the order they are asked: specific sites first, CoreSites (generic root and 404 pages) last. */
  static final List<Site> SITES = List.of(new DirectSites(), new OldSitesGZ(), new OldSitesAF(), new ModuleSites(), new CoreSites());
  static final Set<String> DOWN = ConcurrentHashMap.newKeySet(), BROKEN = ConcurrentHashMap.newKeySet();
  static final Map<String, SSLSocketFactory> TLS = new ConcurrentHashMap<>();
  static HeldCertificate ca;
  static ServerSocket server;

  /**
   * Starts the proxy once, points the JVM at it (proxy and trust-store properties) and returns its port. Call it
   * before anything uses TLS. The CA is kept in a system property, so another class loader (Robolectric sandbox) reuses it.
   */
  public static synchronized int start() {
    try {
      if (server == null) {
        String pem = System.getProperty("standin.ca");
        ca = pem != null ? HeldCertificate.decode(pem) : new HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build();
        if (pem == null) {
          KeyStore ks = KeyStore.getInstance("PKCS12");
          ks.load(null, null);
          ks.setCertificateEntry("standin-ca", ca.certificate());
          File f = File.createTempFile("standin-ca", ".p12");
          f.deleteOnExit();
          try (OutputStream o = new FileOutputStream(f)) { ks.store(o, "changeit".toCharArray()); }
          System.setProperty("standin.ca", ca.certificatePem() + ca.privateKeyPkcs8Pem());
          System.setProperty("javax.net.ssl.trustStore", f.getPath());
          System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
          System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
          SSLContext ctx = new HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate()).build().sslContext();
          SSLContext.setDefault(ctx);
          HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> { while (true) { try { Socket s = server.accept(); daemon(() -> serve(s)); } catch (IOException e) { return; } } });
      }
      for (String s : new String[] {"http", "https"}) {
        System.setProperty(s + ".proxyHost", "127.0.0.1");
        System.setProperty(s + ".proxyPort", "" + server.getLocalPort());
      }
      return server.getLocalPort();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The host gets no answer (the connection is closed) until up(host) or reset(). */
  public static void down(String host) { DOWN.add(host.toLowerCase()); }
  public static void up(String host) { DOWN.remove(host.toLowerCase()); }
  /** The host answers every request with a 503 error page (an outage) until reset(). */
  public static void broken(String host) { BROKEN.add(host.toLowerCase()); }
  /** Clears downs and broken hosts and puts the sites' switches back to their defaults. */
  public static void reset() { DOWN.clear(); BROKEN.clear(); CoreSites.reset(); OldSitesGZ.BUSY.clear(); }

  /** What the stand-in would answer for a GET of url (null: no answer), without the network. */
  public static Answer fetch(String url) throws Exception {
    Req r = new Req("GET", url, new HashMap<>(), new byte[0]);
    return known(r.host, r.port) ? route(r) : null;
  }

  static boolean known(String host, int port) {
    if (DOWN.contains(host.toLowerCase())) return false;
    for (Site s : SITES) if (s.serves(host.toLowerCase(), port)) return true;
    return false;
  }

  static Answer route(Req r) {
    try {
      if (BROKEN.contains(r.host)) return Answer.html(503, "<html><head><title>503 Service Unavailable</title></head><body>服务暂时不可用，请稍后再试</body></html>");
      for (Site s : SITES) if (s.serves(r.host, r.port)) { Answer a = s.answer(r); if (a != null) return a; }
      return Answer.html(404, "<html><head><title>404 Not Found</title></head><body>404 " + Answer.esc(r.url) + "</body></html>");
    } catch (Exception e) {
      e.printStackTrace();
      return Answer.html(500, "<html><body>stand-in error: " + Answer.esc(e.toString()) + "</body></html>");
    }
  }

  static void daemon(Runnable r) { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); t.start(); }

  static void serve(Socket s) {
    try (s) {
      InputStream in = new BufferedInputStream(s.getInputStream());
      String[] first = line(in).split(" ");
      Map<String, String> h = headers(in);
      if (!first[0].equals("CONNECT")) { exchange(first, h, in, s.getOutputStream(), "http://" + h.getOrDefault("host", "")); return; }
      int c = first[1].lastIndexOf(':');
      String host = c < 0 ? first[1] : first[1].substring(0, c);
      int port = c < 0 ? 443 : Integer.parseInt(first[1].substring(c + 1));
      if (!known(host, port)) return;
      s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
      s.getOutputStream().flush();
      try (SSLSocket ssl = (SSLSocket) tls(host).createSocket(s, host, port, true)) {
        ssl.setUseClientMode(false);
        InputStream sin = new BufferedInputStream(ssl.getInputStream());
        exchange(line(sin).split(" "), headers(sin), sin, ssl.getOutputStream(), "https://" + host + (port == 443 ? "" : ":" + port));
      }
    } catch (Exception e) { /* the client went away */ }
  }

  static SSLSocketFactory tls(String host) {
    return TLS.computeIfAbsent(host, h -> new HandshakeCertificates.Builder()
        .heldCertificate(new HeldCertificate.Builder().signedBy(ca).commonName(h).addSubjectAlternativeName(h).build(), ca.certificate())
        .build().sslSocketFactory());
  }

  /** One request, one answer, then the connection closes; unknown or down hosts get no answer at all. */
  static void exchange(String[] first, Map<String, String> h, InputStream in, OutputStream out, String origin) throws IOException {
    Req r = new Req(first[0], first[1].startsWith("/") ? origin + first[1] : first[1], h, body(in, h));
    if (!known(r.host, r.port)) return;
    Answer a = route(r);
    StringBuilder b = new StringBuilder("HTTP/1.1 " + a.status + (a.status == 200 ? " OK" : a.status == 404 ? " Not Found" : " Status"))
        .append("\r\nContent-Type: ").append(a.type).append("\r\nContent-Length: ").append(a.body.length).append("\r\nConnection: close\r\n");
    a.headers.forEach((k, v) -> b.append(k).append(": ").append(v).append("\r\n"));
    out.write(b.append("\r\n").toString().getBytes(UTF_8));
    if (!r.method.equals("HEAD")) out.write(a.body);
    out.flush();
  }

  static byte[] body(InputStream in, Map<String, String> h) throws IOException {
    if (!"chunked".equalsIgnoreCase(h.get("transfer-encoding"))) return in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0").trim()));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
    while (!line(in).isEmpty()) {}
    return b.toByteArray();
  }

  static Map<String, String> headers(InputStream in) throws IOException {
    Map<String, String> h = new LinkedHashMap<>();
    for (String l; !(l = line(in)).isEmpty(); ) { int c = l.indexOf(':'); if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim()); }
    return h;
  }

  static String line(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
    return b.toString(UTF_8);
  }
}
