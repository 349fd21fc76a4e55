/*
 * Loads the search URL in an AgentWeb view so the user can pass the site's verification. After
 * each finished page it copies the WebView's cookie for that URL into ImomoeCookieStorageUtils,
 * where ImomoeActivity reads it for its next request. JumpTimes keeps the toast from showing on
 * the first finished page. onDestroy clears all WebView cookies.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.utils.ImomoeCookieStorageUtils;

public class ImomoeCheckActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imomoe_check);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb的父控件。
                .useDefaultIndicator()// 使用默认进度条
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url);
    }

    /**
     * Static, so it keeps its value for the whole process. After one check page has finished a
     * page, later instances show the toast from their first finished page on.
     */
    private static int JumpTimes;
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CookieManager cookieManager = CookieManager.getInstance();
            // Runs on every finished page, so each stored cookie string replaces the one before it
            // and the last page's cookie wins.
            ImomoeCookieStorageUtils.setCookieStorage(cookieManager.getCookie(url), ImomoeCheckActivity.this);
            // The first finish is usually the verification page itself, so the toast only appears
            // on a later finish.
            if (JumpTimes > 0) Toast.makeText(ImomoeCheckActivity.this, "验证通过后您就可以关闭该页面了", Toast.LENGTH_SHORT).show();
            else JumpTimes = 1;
        }
    };

    @Override
    protected void onDestroy() {
        // Clears every WebView cookie when the check closes, so the session cookies last through
        // all of its pages and the WebView keeps none afterwards. flush then writes the cleared
        // state to storage.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        super.onDestroy();
    }
}
