// Stand-in for the AgentWeb library (not served by any registry): the members the app calls,
// done with a plain android.webkit.WebView added to the given parent.
package com.just.agentweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AgentWeb {
    private final WebView webView;

    private AgentWeb(WebView webView) {
        this.webView = webView;
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public WebCreator getWebCreator() {
        return () -> webView;
    }

    public UrlLoader getUrlLoader() {
        return url -> onMain(() -> webView.loadUrl(url));
    }

    /** Like the library, calls from other threads are posted to the main thread. */
    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public AgentWebSettings getAgentWebSettings() {
        return webView::getSettings;
    }

    public JsAccessEntrace getJsAccessEntrace() {
        return (method, params) -> {
            StringBuilder call = new StringBuilder(method).append('(');
            for (int i = 0; i < params.length; i++) {
                if (i > 0) call.append(',');
                call.append('"').append(params[i].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
            }
            onMain(() -> webView.evaluateJavascript(call.append(')').toString(), null));
        };
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public interface WebCreator { WebView getWebView(); }

    public interface UrlLoader { void loadUrl(String url); }

    public interface AgentWebSettings { WebSettings getWebSettings(); }

    public interface JsAccessEntrace { void quickCallJs(String method, String... params); }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams params;
        private android.webkit.WebViewClient client;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
            this.parent = parent;
            this.params = params;
            return this;
        }

        /**
         * This adds no progress indicator, unlike the AgentWeb library, which shows one while a
         * page loads.
         */
        public Builder useDefaultIndicator() {
            return this;
        }

        public Builder setWebViewClient(android.webkit.WebViewClient client) {
            this.client = client;
            return this;
        }

        public Builder createAgentWeb() {
            return this;
        }

        public Builder ready() {
            return this;
        }

        @SuppressLint("SetJavaScriptEnabled")
        public AgentWeb go(String url) {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            if (client != null) webView.setWebViewClient(client);
            parent.addView(webView, params);
            if (url != null) webView.loadUrl(url);
            return new AgentWeb(webView);
        }
    }
}
