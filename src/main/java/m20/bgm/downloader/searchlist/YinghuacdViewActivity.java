/*
 * Loads a page in an AgentWeb-backed WebView and records each request whose path ends in a known
 * video extension. The client's shouldInterceptRequest appends every match to the static
 * videoRecord string, with fields joined by the {bgd_...} markers, and the toolbar menu passes
 * that string to ResourceTrackerActivity. On pages whose URL contains "yinghua", the client
 * navigates to the first iframe's src once loading finishes. Lifecycle callbacks forward pause,
 * resume and destroy to the WebView.
 */
package m20.bgm.downloader.searchlist;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import java.util.Date;

import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ResourceTrackerActivity;

public class YinghuacdViewActivity extends AppCompatActivity {

    /**
     * Static, so the values outlive each activity instance; videoRecord is only appended to here,
     * so entries captured in earlier instances in the same process stay in it.
     */
    private static String url;
    private static String videoRecord = "";
    /**
     * Set to true once the capture toast has been shown and never cleared here, so the hint
     * appears once per process.
     */
    public static boolean trackerHint = false;
    AgentWeb agentWeb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        setContentView(R.layout.activity_yinghuacd_view);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YinghuacdViewActivity.this.finish();
            }
        });
        // 加载url
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator().setWebViewClient(mWebViewClient).createAgentWeb()
                .ready().go(url);
        agentWeb.getWebCreator().getWebView();
        // Remote WebView debugging is enabled only when the app is built with the debuggable flag.
        WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // 右上角菜单项
        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // An empty record means no request has matched a video extension yet.
                if (videoRecord.equals("")) {
                    Toast.makeText(YinghuacdViewActivity.this, "暂未抓取到视频资源", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(YinghuacdViewActivity.this, ResourceTrackerActivity.class).putExtra("tracker_data", videoRecord));
                }
                return true;
            }
        });

    }

    /**
     * Field initializers run before onCreate, so this client already exists when it is handed to
     * AgentWeb.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 如果链接包含yinghua，就提取iframe的src，并加载过去
            if (url.contains("yinghua")) {
                // Replaces the page with its first iframe's source; if that URL also contains
                // "yinghua", the redirect runs again when it finishes loading.
                view.loadUrl("javascript:window.location.href = document.getElementsByTagName('iframe')[0].src;");
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The extension test uses the URL without query or fragment, so "…/a.m3u8?t=1" matches
            // "m3u8", while the record keeps the full URL.
            String tracker = taskURL(request.getUrl().toString());
            String[] formats = "mp4,flv,f4v,webm,m4v,mov,rmvb,wmv,avi,mpeg,ts,mkv,flc,m3u8".split(",");
            for (int i=0; i < formats.length; i++) {
                if (tracker.endsWith("." + formats[i])) {
                    videoRecord = videoRecord + request.getUrl().toString() + "{bgd_mime_type}" + formats[i] + "{bgd_res_time}" + new Date() + "{bgd_tracker_split}";
                    if (!trackerHint) {
                        // shouldInterceptRequest is not called on the UI thread, so the toast is
                        // posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(YinghuacdViewActivity.this, "截取到视频资源，点击右上角箭头图标查看详细链接", Toast.LENGTH_LONG).show();
                            }
                        });
                        trackerHint = true;
                    }
                }
            }
            // Returning the default response lets every request load normally; capture only
            // observes.
            return super.shouldInterceptRequest(view, request);
        }
    };

    /**
     * Cuts at the first "#", then at the first "?": "x.mp4?a=1#t" becomes "x.mp4".
     */
    private static String taskURL(String task) {
        if (task.contains("#")) {
            String[] temp = task.split("#");
            task = temp[0];
        }
        if (task.contains("?")) {
            String[] temp = task.split("\\?"); // 引入正则
            task = temp[0];
        }
        return task;
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity's own pause and resumed after its resume.
        agentWeb.getWebCreator().getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        agentWeb.getWebCreator().getWebView().onResume();
    }

    @Override
    protected void onDestroy() {
        agentWeb.getWebCreator().getWebView().destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yinghuacd_view_menu, menu);
        return true;
    }
}
