// Stand-in for AgentWeb's WebViewClient (the AgentWeb library is not served by any registry).
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
