/*
 * Loads a video page in an AgentWeb browser, hides the site's surrounding page chrome with a
 * script after each load, and copies the video element's source URL on a toolbar tap. onCreate
 * builds the browser and stores it in agentWeb. The page-load callback, the menu handler and the
 * lifecycle overrides all reach the WebView through that field. The lifecycle methods forward
 * pause, resume and destroy to the WebView so playback and loading follow the activity.
 */
package m20.bgm.downloader.searchlist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import m20.bgm.downloader.R;
import m20.bgm.downloader.settings.SettingsInfo;

public class SilisiliViewActivity extends AppCompatActivity {
    boolean toolBarHint = false;
    /**
     * Assigned only in onCreate. The client and lifecycle methods dereference it, relying on page
     * callbacks arriving after onCreate returns on the main thread.
     */
    AgentWeb agentWeb;
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Each statement indexes into a fixed position. If the site's layout lacks one of
            // these elements, that statement throws and every statement after it is skipped. The
            // script still runs on every page finish, not just the first.
            agentWeb.getWebCreator().getWebView().evaluateJavascript("document.getElementsByTagName(\"header\")[0].style.display = 'none';" +
                    "document.getElementById(\"leo-info-tip\").style.display = 'none';" +
                    "document.getElementsByClassName(\"leo-gonggao-body\")[0].style.display = 'none';" +
                    "document.getElementsByClassName(\"leo-mod-title\")[2].style.display = 'none';" +
                    "document.getElementsByClassName(\"leo-po-re leo-bg-a leo-left leo-col-12\")[0].style.display = 'none';" +
                    "document.getElementsByClassName(\"leo-mod leo-left leo-col-12\")[2].style.display = 'none';" +
                    "document.getElementsByClassName(\"leo-mod  leo-col-12\")[3].style.display = 'none';" +
                    "document.getElementsByClassName(\"leo-foot-txt leo-col-12 leo-mt-30 leo-color-e leo-left leo-fs-s\")[0].style.display = 'none';" +
                    "document.getElementsByClassName(\"leo-foot-wrap leo-bg-a leo-po-fi\")[0].style.display = 'none';"
                    , new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            ((LinearLayout)findViewById(R.id.view_agentweb)).setVisibility(View.VISIBLE);
                        }
                    });
            // Only the hint toast is limited to the first load; hiding elements repeats for each
            // page.
            if(!toolBarHint) {
                Toast.makeText(SilisiliViewActivity.this,"点击页面右上角图标可以复制可供下载的视频链接",Toast.LENGTH_LONG).show();
                toolBarHint = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silisili_view);
        String url = getIntent().getStringExtra("url");
        setSupportActionBar(findViewById(R.id.main_toolbar));
        ((Toolbar)findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Hidden when the setting is off, though the script callback above makes the container
        // visible after each page load.
        if(!SettingsInfo.getShowWebPagePlayer(this)) {
            ((LinearLayout)findViewById(R.id.view_agentweb)).setVisibility(View.GONE);
        }
        Toast.makeText(this,"正在加载中...",Toast.LENGTH_SHORT).show();
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((LinearLayout)findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url);

        ((Toolbar)findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    // The callback receives the src value JSON-encoded, so a string result keeps
                    // its surrounding double quotes.
                    agentWeb.getWebCreator().getWebView().evaluateJavascript("javascript:document.getElementById(\"video\").src", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // The script yields "null" when there is no video element yet
                            if (value == null || value.equals("null")) {
                                Toast.makeText(SilisiliViewActivity.this,"提取视频链接失败，请联系开发者解决问题",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            String url = value.substring(1,value.length()-1);
                            ClipboardManager copy = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE));
                            copy.setPrimaryClip(ClipData.newPlainText("silisili_videourl",url));
                            Toast.makeText(SilisiliViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                catch (Exception e) {
                    Toast.makeText(SilisiliViewActivity.this,"提取视频链接失败，请联系开发者解决问题",Toast.LENGTH_SHORT).show();
                    Log.e("dump_videourl",e.toString());
                }
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        // Pauses the WebView before the activity itself pauses, so page media and timers stop with
        // it.
        agentWeb.getWebCreator().getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumed after super so the WebView restarts only once the activity is active again.
        agentWeb.getWebCreator().getWebView().onResume();
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity tears down. Any later call through agentWeb
        // would use a destroyed view.
        agentWeb.getWebCreator().getWebView().destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.silisili_dump_video, menu);
        return true;
    }
}
