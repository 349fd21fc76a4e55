/*
 * Shows search results for a keyword from one video site inside an embedded WebView, and rewrites
 * some of the pages that WebView loads. onCreate builds the search URL from the intent's keyword,
 * sets up the toolbar and hands the URL to AgentWeb, which uses mWebViewClient. For search, detail
 * and episode pages, the client fetches the HTML itself with OkHttp on a background thread. It
 * appends CSS and script that hide page parts, and streams the result to the WebView through a
 * pipe. Two named scripts get an empty body instead, and every other request loads normally.
 */
package m20.bgm.downloader.searchlist.bumimi3;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.UIUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Bumimi3Activity extends Activity {

    AgentWeb agentWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a "keyword" extra. URLEncoder uses form encoding, so "a b" becomes
        // "a+b". The result starts with the search prefix checked in shouldInterceptRequest, so
        // the first page is itself rewritten.
        String requestUrl = "http://m.bumimi3.com/search/" + URLEncoder.encode(getIntent().getStringExtra("keyword"));

        setContentView(R.layout.activity_common_webview);

        ((TextView) findViewById(R.id.main_toolbar_title)).setText("布米米影视");

        // This must run after setContentView, because configToolbar looks up the toolbar views in
        // the layout that call inflates.
        configToolbar(this);

        // mWebViewClient is an instance field, so it is already set by the time onCreate runs. The
        // page fills the agentweb container.
        agentWeb = AgentWeb.with(this).setAgentWebParent((LinearLayout) findViewById(R.id.agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)).useDefaultIndicator().setWebViewClient(mWebViewClient).createAgentWeb().ready().go(requestUrl);
    }

    /**
     * Wires the back arrow to finish the activity and picks status bar and toolbar colours from
     * the dark-mode setting.
     */
    private static void configToolbar(Activity activity) {
        ImageView toolbarBack = activity.findViewById(R.id.main_toolbar_back);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        // On the white status bar the icons are switched to dark, so they stay visible.
        if(UIUtils.isDarkMode(activity)) {
            UIUtils.setStatusBarColor(activity, activity.getResources().getColor(R.color.black));
        } else {
            UIUtils.setStatusBarColor(activity, activity.getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(activity);
        }

        // Only dark mode recolours the page container, divider, title, back icon and toolbar, and
        // light mode keeps the layout's own colours.
        if(UIUtils.isDarkMode(activity)) {
            ((LinearLayout)activity.findViewById(R.id.agentweb)).setBackgroundColor(activity.getResources().getColor(R.color.grey_900));
            ((LinearLayout)activity.findViewById(R.id.main_toolbar_hr)).setBackgroundColor(activity.getResources().getColor(R.color.grey_900));
            ((TextView)activity.findViewById(R.id.main_toolbar_title)).setTextColor(activity.getResources().getColor(R.color.white));
            ((ImageView)activity.findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout)activity.findViewById(R.id.main_toolbar)).setBackgroundColor(activity.getResources().getColor(R.color.black));
        }
    }

    /**
     * One empty stream, shared by every blocked script response.
     */
    private final InputStream nullInputStream = new ByteArrayInputStream("".getBytes());
    private final WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            // A new client is built for every intercepted request, including requests that end up
            // passed to super.
            OkHttpClient okHttpClient = new OkHttpClient();

            // These scripts are blocked by answering with an empty body
            if(request.getUrl().toString().contains("huimi-p88-ms.js") || request.getUrl().toString().contains("wap2-jm-ms.js")) {
                return new WebResourceResponse("text/html", "UTF-8", nullInputStream);
            }

            // Page bodies are fetched asynchronously and streamed to the WebView through a pipe, with extra CSS/JS appended
            if(request.getUrl().toString().startsWith("http://m.bumimi3.com/search/")) {
                // The WebView reads pin on its own thread and blocks until the OkHttp callback
                // writes to the pipe or closes it. That lets this method return at once while the
                // download is still running.
                try {
                    PipedOutputStream pout = new PipedOutputStream();
                    PipedInputStream pin = new PipedInputStream(pout);

                    Call call = okHttpClient.newCall(new Request.Builder().url(request.getUrl().toString()).build());
                    // enqueue runs the callbacks on OkHttp's dispatcher thread, not on the
                    // WebView's thread.
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            try {
                                // The failure message becomes the page body. Closing the pipe
                                // afterwards gives the reader end-of-stream, so the page finishes
                                // loading instead of waiting.
                                pout.write(("加载失败啦：" + e.toString() + "，请检查网络连接。").getBytes(StandardCharsets.UTF_8));
                                pout.close();
                            } catch (IOException ignored) {

                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String buffer;
                            // A read that fails midway ends the page with the failure text, so the pipe is closed.
                            try { buffer = response.body().string(); } catch (IOException e) { onFailure(call, e); return; }
                            // The style block goes after the server's closing tags, and the
                            // browser still applies it. It hides the search header and footer and
                            // rounds the list images.
                            buffer = buffer + "<style>.search_top, footer { display: none !important; } li .intro { padding-right: 5px !important; } li img { border-radius: 5px; }</style>";
                            pout.write(buffer.getBytes());
                            pout.close();
                        }
                    });

                    // The response is labelled text/html UTF-8 whatever the server's own
                    // Content-Type was.
                    return new WebResourceResponse("text/html", "UTF-8", pin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning null here makes the WebView load the URL itself, without any
                // rewriting.
                return null;
            } else if(request.getUrl().toString().startsWith("http://100fyy.online/mov/") && (request.getUrl().toString().endsWith("/") || request.getUrl().toString().contains(".html"))) {
                // Matches the second host's /mov/ paths that end with "/" or contain ".html". For
                // example, ".../mov/12.html" and ".../mov/12/" are rewritten, while
                // ".../mov/app.js" falls through to the default load.
                try {
                    PipedOutputStream pout = new PipedOutputStream();
                    PipedInputStream pin = new PipedInputStream(pout);

                    Call call = okHttpClient.newCall(new Request.Builder().url(request.getUrl().toString()).build());
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            try {
                                pout.write(("加载失败啦：" + e.toString() + "，请检查网络连接。").getBytes(StandardCharsets.UTF_8));
                                pout.close();
                            } catch (IOException ignored) {

                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String buffer;
                            // A read that fails midway ends the page with the failure text, so the pipe is closed.
                            try { buffer = response.body().string(); } catch (IOException e) { onFailure(call, e); return; }
                            buffer = buffer + "<style>.topall, .index-tj, .xgxw { display: none !important; } .wrap { padding-top: 0 !important; margin-top: -10px; } .h2 { border-bottom: 0 !important; }</style>";
                            // The script picks elements by index, [0] and [1]. If a page has fewer
                            // elements with those classes, the access throws and the rest of this
                            // script does not run, though the styles above still apply.
                            buffer = buffer + "<script>document.getElementsByClassName('pfrom ncu mb clearfix')[0].style.display = 'none'; document.getElementsByClassName('taba-down mb clearfix')[1].style.display = 'none';</script>";
                            pout.write(buffer.getBytes());
                            pout.close();
                        }
                    });

                    return new WebResourceResponse("text/html", "UTF-8", pin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            } else if((request.getUrl().toString().startsWith("http://m.bumimi3.com/acg/") || request.getUrl().toString().startsWith("http://m.bumimi3.com/tv/")) && (request.getUrl().toString().endsWith("/") || request.getUrl().toString().contains(".html"))) {
                // Handles the main site's /acg/ and /tv/ pages, using the same "/"-or-".html" rule
                // as the branch above.
                try {
                    PipedOutputStream pout = new PipedOutputStream();
                    PipedInputStream pin = new PipedInputStream(pout);

                    Call call = okHttpClient.newCall(new Request.Builder().url(request.getUrl().toString()).build());
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            try {
                                pout.write(("加载失败啦：" + e.toString() + "，请检查网络连接。").getBytes(StandardCharsets.UTF_8));
                                pout.close();
                            } catch (IOException ignored) {
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String buffer;
                            // A read that fails midway ends the page with the failure text, so the pipe is closed.
                            try { buffer = response.body().string(); } catch (IOException e) { onFailure(call, e); return; }
                            buffer = buffer + "<style>.headerbar, .type-title, footer { display: none !important; } .detailPosterIntro { padding-top: 20px; padding-bottom: 20px; } #LastJia { display: none !important; }</style>";
                            // Hides the page's own back arrow, since the toolbar already supplies
                            // one.
                            buffer = buffer + "<script>document.getElementsByClassName('zui-action-back zui-icon iconfont icon-fanhui pull-left')[0].style.display = 'none';</script>";
                            pout.write(buffer.getBytes());
                            pout.close();
                        }
                    });
                    return new WebResourceResponse("text/html", "UTF-8", pin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Requests that match none of the rules above, such as images and other scripts, go
            // through AgentWeb's default handling.
            return super.shouldInterceptRequest(webView, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Returning false keeps every navigation, including link taps, inside this WebView
            // instead of handing it to another app.
            return false;
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If AgentWeb consumes the key, the event stops here. Otherwise the default handling runs,
        // which for back finishes the activity.
        if (agentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
