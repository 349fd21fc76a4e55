/*
 * Plays an episode page in an AgentWeb view, follows that page's player frame, and lets the
 * toolbar menu copy the player's video address. The WebView first loads about:blank so its
 * settings can be changed before the real page, and then loads the Intent's url. The first real
 * page finish reads the third iframe's src and navigates to it; later page finishes show the view
 * and clear one element on the player page. toolbarHint switches onPageFinished between these two
 * phases, and the lifecycle methods forward pause, resume and destroy to the same WebView.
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

public class ImomoeViewActivity extends AppCompatActivity {
    AgentWeb mAgentWeb;
    boolean toolbarHint = false;

    /**
     * 搜索列表 - 播放器
     * @param savedInstanceState 应用状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imomoe_view);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 获取上一页面传递的消息
        String url = getIntent().getStringExtra("url");

        // 基础设置
        // With the web player setting off, the view stays hidden until a later page finish makes
        // it visible.
        if(SettingsInfo.getShowWebPagePlayer(this) == false){
            ((LinearLayout) this.findViewById(R.id.view_agentweb)).setVisibility(View.GONE);
        }

        // 创建Agent对象
        Toast.makeText(this, "正在加载中...", Toast.LENGTH_SHORT).show();
        // Loading about:blank first creates the WebView, so the user agent can be set below before
        // the episode page is requested.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) this.findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go("about:blank");

        // 获取WebView与设置 User-Agent 反反爬
        WebView webView = mAgentWeb.getWebCreator().getWebView();
        // The WebView sends this desktop Chrome user agent for the episode page and every page
        // loaded after it.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.212 Safari/537.36");

        // The onPageFinished call for this page is the first one that is not skipped, so it takes
        // the iframe-extraction branch.
        mAgentWeb.getUrlLoader().loadUrl(url);

        // 设置顶部选项卡
        ((Toolbar) findViewById(R.id.main_toolbar)).setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    // This evaluates the page's global expression video, and the callback gets the
                    // value as JSON text. A string therefore arrives in quotes, and anything else,
                    // such as null or undefined, fails the quote check.
                    mAgentWeb.getWebCreator().getWebView().evaluateJavascript("video", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (!value.startsWith("\"")) {
                                Toast.makeText(ImomoeViewActivity.this, "提取视频链接失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // This removes the surrounding JSON quotes. For example, the
                            // 5-character result "abc", quotes included, becomes the 3 characters
                            // abc.
                            String videoUrl = value.substring(1, value.length() - 1);
                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData mClipData = ClipData.newPlainText("imomoe_videourl", videoUrl);
                            clipboardManager.setPrimaryClip(mClipData);
                            Toast.makeText(ImomoeViewActivity.this, "已复制视频链接到剪贴板", Toast.LENGTH_SHORT).show();
                        }
                    });
                }catch (Exception e){
                    // This catches exceptions thrown while starting the evaluation. Failures
                    // inside the page reach the callback only as a non-string value.
                    Toast.makeText(ImomoeViewActivity.this, "提取视频链接失败", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        // Pause, resume and destroy are forwarded to the WebView so that it follows the activity's
        // lifecycle.
        mAgentWeb.getWebCreator().getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAgentWeb.getWebCreator().getWebView().onResume();
    }

    @Override
    protected void onDestroy() {
        mAgentWeb.getWebCreator().getWebView().destroy();
        super.onDestroy();
    }

    /**
     * 设置顶部选项卡
     * @param menu 选项卡的定义
     * @return 是否创建成功
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.imomoe_dump_video, menu);
        return true;
    }

    /**
     * 网页加载之后执行操作
     */
    private WebViewClient mWebViewClient = new WebViewClient(){
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The view starts on about:blank, which is neither the episode page nor the player.
            if (url.equals("about:blank")) return;
            // toolbarHint is false only for the first real page, the episode page. It is set to
            // true right after the script is started and before its callback runs, so the next
            // page finish, normally the player loaded from the iframe, takes the else branch.
            if(toolbarHint == false){
                Toast.makeText(ImomoeViewActivity.this, "点击页面右上角图标可以复制可供下载的视频链接", Toast.LENGTH_LONG).show();

                // 提取播放器链接
                try {
                    // Index 2 picks the third iframe in document order. A "null" result is
                    // reported as a failed extraction instead of being loaded.
                    mAgentWeb.getWebCreator().getWebView().evaluateJavascript("document.getElementsByTagName(\"iframe\")[2].src;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if (s.equals("null")) {
                                Toast.makeText(ImomoeViewActivity.this, "提取播放器失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Removing the JSON quotes leaves the raw src. It is loaded in the
                            // same WebView, which fires onPageFinished again, this time for the
                            // player page.
                            s = s.substring(1, s.length() - 1);
                            // 播放器链接
                            String playerUrl = s;
                            // 前往播放器链接
                            mAgentWeb.getUrlLoader().loadUrl(playerUrl);
                        }
                    });
                }catch (Exception e){
                    Toast.makeText(ImomoeViewActivity.this, "提取播放器失败", Toast.LENGTH_SHORT).show();
                    Log.e("imomoe_dump_player", e.toString());
                }

                // 重新设置 toolbarHint
                toolbarHint = true;
            }else{
                // 显示播放器
                ((LinearLayout) findViewById(R.id.view_agentweb)).setVisibility(View.VISIBLE);

                // 清除弹窗
                try {
                    // The view was made visible just above, even when the web player setting hid
                    // it at start. This script waits 1000 ms, then empties the element with id
                    // adv_wrap_hh and sets its width and height to 0px. Its result is ignored.
                    String removeAdJavascriptCode = "javascript:setTimeout(\"document.getElementById('adv_wrap_hh').innerHTML = '';document.getElementById('adv_wrap_hh').style.width = '0px';document.getElementById('adv_wrap_hh').style.height = '0px';\", 1000);";
                    mAgentWeb.getWebCreator().getWebView().evaluateJavascript(removeAdJavascriptCode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                }catch (Exception e){
                    Log.e("imomoe_player_pauseAd", e.toString());
                }
            }
        }
    };
}
