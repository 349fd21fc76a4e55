/*
 * Shows the page named by the "url" intent extra in an AgentWeb view and, after the first page
 * finish, injects JavaScript that reduces the page to its video player. The script hides body's
 * direct children, shows the first "myui-player" element again, and pins the first
 * "embed-responsive" element to the top at full width. Beneath it, a white full-size backdrop is
 * appended. The toolbar's navigation button closes the activity.
 */
package m20.bgm.downloader.searchlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import m20.bgm.downloader.R;

public class FengchedmViewActivity extends AppCompatActivity {
    /**
     * Becomes true after the first injection and is never reset, so later page loads in this
     * activity keep their own layout.
     */
    boolean toolbarHint = false;
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // hidden_element recurses once per child of body. Nodes without a style, such as text
            // nodes, throw, and the catch logs and moves on to the next index.
            if (!toolbarHint) {
                // “隐藏div”
                view.evaluateJavascript("hidden_element(0,document.getElementsByTagName(\"body\")[0].childNodes.length);function hidden_element(numb,totaln){if(totaln==numb){}else{try{document.getElementsByTagName(\"body\")[0].childNodes[numb].style.display='none';hidden_element((numb+1),totaln)}catch(exp){console.log(\"err_hidden_element_task, NUMB=\"+numb+\";TOTALN=\"+totaln);hidden_element((numb+1),totaln)}}}" +
                        "document.getElementsByClassName(\"myui-player\")[0].style.display = '';" +
                        "document.getElementsByClassName(\"embed-responsive\")[0].style.position = 'absolute';" +
                        "document.getElementsByClassName(\"embed-responsive\")[0].style.width = '100%';" +
                        "document.getElementsByClassName(\"embed-responsive\")[0].style.zIndex = '9999';" +
                        "document.getElementsByClassName(\"embed-responsive\")[0].style.top = '0';" +
                        "document.getElementsByTagName(\"body\")[0].style.padding = '0';" +
                        "document.getElementsByTagName('body')[0].innerHTML+=\"<div style=\\\"position: absolute; width: 100%; height: 100%; background: #fff; top:0; left:0; z-index: 9998\\\"></div>\";",
                        new ValueCallback<String>() {
                            // The script's result is not used.
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
                // Set as soon as the script is queued, since evaluateJavascript does not wait for
                // the script to run.
                toolbarHint = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fengchedm_view);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // The web view fills the view_agentweb layout and reports page events to mWebViewClient,
        // which triggers the injection.
        AgentWeb.with(this)
                .setAgentWebParent((LinearLayout) findViewById(R.id.view_agentweb), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(mWebViewClient)
                .createAgentWeb()
                .ready()
                .go(url);
    }
}
