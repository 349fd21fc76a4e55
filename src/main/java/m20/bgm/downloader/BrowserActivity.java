/*
 * Displays a web page inside the app. The caller passes the address as the "url" extra and the
 * toolbar text as "title". After the toolbar is themed for dark or light mode, an AgentWeb view is
 * built into the agentweb container and starts loading that address.
 */
package m20.bgm.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import m20.bgm.downloader.utils.UIUtils;

/** 应用内浏览器：显示 title，加载 url */
public class BrowserActivity extends Activity {

    /**
     * Holds the AgentWeb instance built in onCreate for the life of the activity.
     */
    AgentWeb agentWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_container);

        if (UIUtils.isDarkMode(this)) {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
            ((LinearLayout) findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView) findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
            ((LinearLayout) findViewById(R.id.agentweb)).setBackgroundColor(getResources().getColor(R.color.grey_900));
        } else {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }
        // The back arrow closes the whole screen and does not step back through web history.
        findViewById(R.id.main_toolbar_back).setOnClickListener(view -> finish());
        ((TextView) findViewById(R.id.main_toolbar_title)).setText(getIntent().getStringExtra("title"));

        // AgentWeb fills the agentweb LinearLayout with MATCH_PARENT in both directions and shows
        // its default progress indicator. go() starts loading the url extra once the view is
        // ready.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(new WebViewClient())
                .createAgentWeb()
                .ready()
                .go(getIntent().getStringExtra("url"));
    }
}
