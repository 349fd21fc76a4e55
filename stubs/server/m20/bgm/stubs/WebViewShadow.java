// Stand-in for the WebView engine under Robolectric (tests and the start command; registered in robolectric.properties):
// loadUrl/loadData* fetch the page (file://, file:///android_asset/, http(s) through the JVM proxy = StandIn), call the
// WebViewClient's onPageStarted, shouldInterceptRequest (page and its src/href resources), onReceivedError/HttpError and
// onPageFinished, and run the page's scripts with Rhino over a small jsoup-backed DOM; evaluateJavascript runs on the loaded
// page and hands the callback the JSON-quoted result, as a WebView does. Everything runs on the main looper.
package m20.bgm.stubs;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.*;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.mozilla.javascript.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Imitates a WebView under Robolectric by loading pages itself on the main looper. Each load bumps
 * generation and posts open, which gives up once a newer load has begun. open fetches the page or
 * takes the given HTML, calls the client's callbacks, builds a Page and runs its scripts with
 * Rhino over the jsoup tree through PRELUDE, then fires DOMContentLoaded and load.
 * evaluateJavascript, timers and script navigation all act on the current Page and check the same
 * generation.
 */
@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {
  @RealObject WebView real;
  Page page;
  int generation;
  final Handler main = new Handler(Looper.getMainLooper());

  @Implementation
  protected void loadUrl(String url) {
    loadUrl(url, null);
  }

  @Implementation
  protected void loadUrl(String url, Map<String, String> headers) {
    checkThread();
    if (url.startsWith("javascript:")) { evaluateJavascript(url.substring(11), null); return; }
    super.loadUrl(url, headers);
    int g = ++generation;
    main.post(() -> { if (g == generation) open(url, null, headers); });
  }

  @Implementation
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    checkThread();
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    int g = ++generation;
    main.post(() -> { if (g == generation) open(baseUrl == null ? "about:blank" : baseUrl, data, null); });
  }

  @Implementation
  protected void loadData(String data, String mimeType, String encoding) {
    checkThread();
    super.loadData(data, mimeType, encoding);
    String html = "base64".equals(encoding) ? new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8) : Uri.decode(data);
    int g = ++generation;
    main.post(() -> { if (g == generation) open("about:blank", html, null); });
  }

  @Implementation
  protected void reload() {
    super.reload();
    // For a page from loadData or loadDataWithBaseURL, page.url is about:blank or the base URL, so
    // this fetches that URL rather than showing the given HTML again, unlike a WebView reload.
    if (page != null) loadUrl(page.url, null);
  }

  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    checkThread();
    super.evaluateJavascript(script, callback);
    main.post(() -> {
      if (page == null) page = new Page("about:blank", Jsoup.parse(""));
      String result = page.evaluate(script);
      if (callback != null) callback.onReceiveValue(result);
    });
  }

  /** A WebView throws when used off its own (the main) thread. */
  static void checkThread() {
    if (Looper.myLooper() != Looper.getMainLooper())
      throw new RuntimeException(new Throwable("A WebView method was called on thread '" + Thread.currentThread().getName()
          + "'. All WebView methods must be called on the same thread."));
  }

  WebViewClient client() { WebViewClient c = getWebViewClient(); return c != null ? c : new WebViewClient(); }

  /** Loads a page (content given or fetched), runs its scripts and calls the client's page callbacks. */
  void open(String url, String content, Map<String, String> headers) {
    int g = generation;
    WebViewClient c = client();
    c.onPageStarted(real, url, (Bitmap) null);
    byte[] body = null;
    String finalUrl = url;
    if (content != null) body = content.getBytes(StandardCharsets.UTF_8);
    else {
      // Here shouldInterceptRequest runs on the main looper, while a WebView calls it on a
      // background thread, so client code that depends on its thread behaves differently.
      WebResourceResponse intercepted = c.shouldInterceptRequest(real, request(url, true));
      try {
        if (intercepted != null && intercepted.getData() != null) body = intercepted.getData().readAllBytes();
        else {
          Fetched f = fetch(url, headers);
          body = f.body;
          finalUrl = f.url;
          if (f.status >= 400)
            c.onReceivedHttpError(real, request(url, true), new WebResourceResponse("text/html", "utf-8", f.status, "Error", new HashMap<>(), new ByteArrayInputStream(f.body)));
        }
      } catch (IOException e) {
        body = "<html><body>Webpage not available</body></html>".getBytes(StandardCharsets.UTF_8);
        c.onReceivedError(real, request(url, true), new WebResourceError() {
          @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
          @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_FAILED " + e; }
        });
      }
    }
    if (g != generation) return;
    Document doc;
    try { doc = Jsoup.parse(new ByteArrayInputStream(body), null, finalUrl); } catch (IOException e) { throw new IllegalStateException(e); }
    page = new Page(finalUrl, doc);
    Map<Element, String> fetched = new HashMap<>();
    // Resources other than scripts are only offered to shouldInterceptRequest and are never
    // loaded, whereas a WebView would fetch them.
    for (Element e : doc.select("[src], link[href]")) {
      String src = norm(e.absUrl(e.hasAttr("src") ? "src" : "href"));
      if (src.isEmpty()) continue;
      WebResourceResponse r = c.shouldInterceptRequest(real, request(src, false));
      if (e.tagName().equals("script")) fetched.put(e, script(src, r));
    }
    for (Element e : doc.select("script")) {
      String type = e.attr("type");
      // Only scripts with no type, or a type containing "javascript", are run here, so
      // type="module" scripts are skipped, whereas a WebView runs them.
      if (type.isEmpty() || type.contains("javascript")) page.run(fetched.getOrDefault(e, e.data()), e.hasAttr("src") ? norm(e.absUrl("src")) : url);
      if (g != generation) return;
    }
    page.fire("DOMContentLoaded");
    page.fire("load");
    if (g == generation) c.onPageFinished(real, finalUrl);
  }

  String script(String src, WebResourceResponse r) {
    try {
      if (r != null && r.getData() != null) return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
      return new String(fetch(src, null).body, StandardCharsets.UTF_8);
    } catch (IOException e) { return ""; }
  }

  static final class Fetched {
    int status; byte[] body; String url;
  }

  /** The bytes of a URL: assets, files, or http(s) through the JVM proxy (the stand-in). */
  Fetched fetch(String url, Map<String, String> headers) throws IOException {
    url = norm(url);
    Fetched f = new Fetched();
    f.url = url;
    f.status = 200;
    if (url.startsWith("about:")) { f.body = new byte[0]; return f; }
    if (url.startsWith("file:///android_asset/")) {
      String path = Uri.decode(url.substring(22).replaceAll("[?#].*", ""));
      try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) { f.body = in.readAllBytes(); }
      return f;
    }
    if (url.startsWith("file:")) {
      try (InputStream in = new FileInputStream(Uri.parse(url).getPath())) { f.body = in.readAllBytes(); }
      return f;
    }
    if (!url.startsWith("http")) throw new IOException("net::ERR_UNKNOWN_URL_SCHEME " + url);
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(10000);
    con.setReadTimeout(10000);
    String ua = real.getSettings().getUserAgentString();
    if (ua != null) con.setRequestProperty("User-Agent", ua);
    if (headers != null) headers.forEach(con::setRequestProperty);
    f.status = con.getResponseCode();
    try (InputStream in = f.status >= 400 ? con.getErrorStream() : con.getInputStream()) { f.body = in == null ? new byte[0] : in.readAllBytes(); }
    f.url = con.getURL().toString();
    return f;
  }

  /** java.net.URL writes file:/x; a WebView file:///x. */
  static String norm(String url) { return url.replaceFirst("^file:/+", "file:///"); }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  static Context enter() {
    Context cx = Context.enter();
    cx.setOptimizationLevel(-1);
    cx.setLanguageVersion(Context.VERSION_ES6);
    cx.getWrapFactory().setJavaPrimitiveWrap(false);
    return cx;
  }

  /** One loaded document: its jsoup tree and the script scope (window) over it. Public for the scripts' calls. */
  public final class Page {
    public final String url;
    public final Document doc;
    final ScriptableObject scope;
    final int gen = generation;
    int timers;
    final Set<Integer> cleared = new HashSet<>();
    public String cookie = "";

    Page(String url, Document doc) {
      this.url = url;
      this.doc = doc;
      Context cx = enter();
      try {
        scope = cx.initStandardObjects();
        ScriptableObject.putProperty(scope, "_page", Context.javaToJS(this, scope));
        // PRELUDE's DOM does less than a browser's. Element addEventListener does nothing, and
        // childNodes holds only elements. document.readyState is always 'complete', and
        // document.write appends to the body. navigator.userAgent is a fixed string rather than
        // the settings' user agent, and console output is discarded. sessionStorage is the same
        // object as localStorage, and setting document.cookie appends even when that name is
        // already set.
        cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
      } finally { Context.exit(); }
    }

    /** Runs a script of the page; an error stops that script only, as in a browser. */
    void run(String code, String source) {
      Context cx = enter();
      try { cx.evaluateString(scope, code, source, 1, null); } catch (RhinoException e) { log(e); } finally { Context.exit(); }
    }

    /** evaluateJavascript: the completion value as JSON ("null" for undefined, functions and errors). */
    String evaluate(String code) {
      Context cx = enter();
      try {
        Object v = cx.evaluateString(scope, code, "evaluateJavascript", 1, null);
        if (v instanceof Function || v == Undefined.instance || v == null) return "null";
        Object json = NativeJSON.stringify(cx, scope, v, null, null);
        return json instanceof String ? ((String) json).replace("<", "\\u003C").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") : "null";
      } catch (RuntimeException e) {
        if (e instanceof RhinoException) log((RhinoException) e);
        return "null";
      } finally { Context.exit(); }
    }

    void fire(String event) {
      Context cx = enter();
      try { ((Function) scope.get("_fire", scope)).call(cx, scope, scope, new Object[] {event}); } catch (RhinoException e) { log(e); } finally { Context.exit(); }
    }

    void log(RhinoException e) {
      if (Boolean.getBoolean("webview.log")) System.err.println("[webview] " + url + ": " + e.details() + " (" + e.sourceName() + ":" + e.lineNumber() + ")");
    }

    public String resolve(String href) {
      try { return norm(new URL(new URL(url), href).toString()); } catch (Exception e) { return href; }
    }

    /** A script navigates (location.href = …, a link click): the client may take it over, else the view loads it. */
    public void navigate(String href) {
      String to = href.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") ? href : resolve(href);
      main.post(() -> {
        if (gen != generation) return;
        if (!client().shouldOverrideUrlLoading(real, request(to, true))) real.loadUrl(to);
      });
    }

    /** A script set a src: the view requests it. */
    public void requested(String src) {
      if (!src.isEmpty()) client().shouldInterceptRequest(real, request(resolve(src), false));
    }

    public int timer(Object fn, double ms, boolean repeat) {
      int id = ++timers;
      Runnable[] tick = {null};
      tick[0] = () -> {
        if (gen != generation || page != this || cleared.contains(id)) return;
        Context cx = enter();
        try {
          if (fn instanceof Function) ((Function) fn).call(cx, scope, scope, new Object[0]);
          else cx.evaluateString(scope, String.valueOf(fn), "timer", 1, null);
        } catch (RhinoException e) { log(e); } finally { Context.exit(); }
        if (repeat && !cleared.contains(id)) main.postDelayed(tick[0], Math.max(10, (long) ms));
      };
      main.postDelayed(tick[0], Math.max(repeat ? 10 : 0, (long) ms));
      return id;
    }

    public void clear(double id) { cleared.add((int) id); }
  }

  /** window/document/element over jsoup: what the pages', modules' and screens' scripts use. */
  static final String PRELUDE = """
      var window = this, self = this, top = this, parent = this, frames = this;
      var _wraps = new java.util.IdentityHashMap(), _listeners = {};
      function _w(e) { if (e == null) return null; var o = _wraps.get(e); if (o == null) { o = new _El(e); _wraps.put(e, o); } return o; }
      function _list(els) { var a = []; for (var i = 0; i < els.size(); i++) a.push(_w(els.get(i))); return a; }
      function _El(e) { this._e = e; this.style = {}; }
      var _P = _El.prototype;
      function _prop(n, get, set) { Object.defineProperty(_P, n, {get: get, set: set || function(v) {}}); }
      _prop('tagName', function() { return String(this._e.tagName()).toUpperCase(); });
      _prop('nodeName', function() { return this.tagName; });
      _prop('nodeType', function() { return 1; });
      _prop('id', function() { return this._e.id(); }, function(v) { this._e.attr('id', String(v)); });
      _prop('className', function() { return this._e.className(); }, function(v) { this._e.attr('class', String(v)); });
      ['src', 'href', 'value', 'type', 'name', 'title', 'alt', 'content', 'action'].forEach(function(a) {
        _prop(a, function() { var v = this._e.attr(a); return (a == 'src' || a == 'href') && v != '' ? _page.resolve(v) : v; },
              function(v) { this._e.attr(a, String(v)); if (a == 'src') _page.requested(String(v)); });
      });
      _prop('innerHTML', function() { return this._e.html(); }, function(v) { this._e.html(String(v)); });
      _prop('outerHTML', function() { return this._e.outerHtml(); });
      _prop('innerText', function() { return this._e.text(); }, function(v) { this._e.text(String(v)); });
      _prop('textContent', function() { return this._e.text(); }, function(v) { this._e.text(String(v)); });
      _prop('children', function() { return _list(this._e.children()); });
      _prop('childNodes', function() { return _list(this._e.children()); });
      _prop('firstElementChild', function() { return _w(this._e.firstElementChild()); });
      _prop('parentNode', function() { return _w(this._e.parent()); });
      _prop('parentElement', function() { return _w(this._e.parent()); });
      _P.getAttribute = function(n) { return this._e.hasAttr(n) ? this._e.attr(n) : null; };
      _P.setAttribute = function(n, v) { if (n == 'src') this.src = v; else this._e.attr(n, String(v)); };
      _P.removeAttribute = function(n) { this._e.removeAttr(n); };
      _P.hasAttribute = function(n) { return this._e.hasAttr(n); };
      _P._sel = function(css) { var me = this._e; return _list(me.select(css)).filter(function(x) { return x._e !== me; }); };
      _P.getElementsByTagName = function(t) { var me = this._e;
        return _list(t == '*' ? me.getAllElements() : me.getElementsByTag(String(t))).filter(function(x) { return x._e !== me; }); };
      _P.getElementsByClassName = function(c) { var cs = String(c).trim().split(/\\s+/), me = this._e;
        return _list(me.getElementsByClass(cs[0])).filter(function(x) { return x._e !== me && cs.every(function(k) { return x._e.hasClass(k); }); }); };
      _P.querySelectorAll = function(css) { return this._sel(css); };
      _P.querySelector = function(css) { return this._sel(css)[0] || null; };
      _P.appendChild = function(c) { this._e.appendChild(c._e); return c; };
      _P.insertBefore = function(c, ref) { if (ref) ref._e.before(c._e); else this._e.appendChild(c._e); return c; };
      _P.removeChild = function(c) { c._e.remove(); return c; };
      _P.remove = function() { this._e.remove(); };
      _P.addEventListener = _P.removeEventListener = _P.focus = _P.blur = _P.play = _P.pause = function() {};
      _P.click = function() {
        if (typeof this.onclick == 'function') this.onclick({target: this, preventDefault: function() {}});
        else if (this._e.hasAttr('onclick')) (new Function(this._e.attr('onclick'))).call(this);
        else if (this.tagName == 'A' && this._e.hasAttr('href')) _page.navigate(this._e.attr('href'));
      };
      var document = _w(_page.doc);
      document.getElementById = function(id) { return _w(_page.doc.getElementById(String(id))); };
      document.createElement = function(t) { return _w(_page.doc.createElement(String(t))); };
      document.write = document.writeln = function(s) { _page.doc.body().append(String(s)); };
      document.readyState = 'complete';
      ['body', 'head'].forEach(function(n) { Object.defineProperty(document, n, {get: function() { return _w(_page.doc[n]()); }}); });
      Object.defineProperty(document, 'documentElement', {get: function() { return _w(_page.doc.child(0)); }});
      Object.defineProperty(document, 'title', {get: function() { return _page.doc.title(); }, set: function(v) { _page.doc.title(String(v)); }});
      Object.defineProperty(document, 'cookie', {get: function() { return _page.cookie; }, set: function(v) { _page.cookie = (_page.cookie ? _page.cookie + '; ' : '') + String(v).split(';')[0]; }});
      var _loc = {assign: function(u) { _page.navigate(String(u)); }, replace: function(u) { _page.navigate(String(u)); }, reload: function() { _page.navigate(_page.url); },
                  toString: function() { return _page.url; }};
      Object.defineProperty(_loc, 'href', {get: function() { return _page.url; }, set: function(u) { _page.navigate(String(u)); }, enumerable: true});
      ['protocol', 'host', 'hostname', 'pathname', 'search', 'hash'].forEach(function(n) {
        Object.defineProperty(_loc, n, {get: function() { var u = new java.net.URI(_page.url);
          return n == 'protocol' ? u.getScheme() + ':' : n == 'host' ? (u.getPort() < 0 ? u.getHost() : u.getHost() + ':' + u.getPort())
            : n == 'hostname' ? u.getHost() : n == 'pathname' ? (u.getRawPath() || '/') : n == 'search' ? (u.getRawQuery() ? '?' + u.getRawQuery() : '')
            : (u.getRawFragment() ? '#' + u.getRawFragment() : ''); }});
      });
      Object.defineProperty(this, 'location', {get: function() { return _loc; }, set: function(u) { _page.navigate(String(u)); }});
      Object.defineProperty(document, 'location', {get: function() { return _loc; }, set: function(u) { _page.navigate(String(u)); }});
      Object.defineProperty(document, 'URL', {get: function() { return _page.url; }});
      var navigator = {userAgent: 'Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0 Mobile Safari/537.36', language: 'zh-CN'};
      var console = {log: function() {}, warn: function() {}, error: function() {}, info: function() {}, debug: function() {}};
      var _store = {}, localStorage = {getItem: function(k) { return k in _store ? _store[k] : null; }, setItem: function(k, v) { _store[k] = String(v); },
                    removeItem: function(k) { delete _store[k]; }};
      var sessionStorage = localStorage;
      function alert() {} function confirm() { return false; } function prompt() { return null; }
      function setTimeout(f, ms) { return _page.timer(f, ms || 0, false); }
      function setInterval(f, ms) { return _page.timer(f, ms || 0, true); }
      function clearTimeout(id) { if (id) _page.clear(id); }
      var clearInterval = clearTimeout;
      function addEventListener(t, f) { (_listeners[t] = _listeners[t] || []).push(f); }
      function removeEventListener() {}
      document.addEventListener = addEventListener;
      function _fire(t) {
        (_listeners[t] || []).forEach(function(f) { try { f({type: t}); } catch (e) {} });
        if (t == 'load' && typeof window.onload == 'function') window.onload({type: t});
      }
      """;
}
