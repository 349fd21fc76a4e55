/*
 * Shows one title's details from values passed by the search list, then starts two independent
 * requests. One downloads the poster bytes so that WidgetUtils can style the info panel. The other
 * fetches the title's page, which is sliced into route headings, each with a wrapping row of
 * episode buttons. Both OkHttp callbacks run on worker threads and hand their work to the UI
 * thread through runOnUiThread. Tapping an episode opens ContentPlayerActivity with its link and a
 * page script. A long press offers opening the link in the browser or saving the episode through
 * WaitingWatchUtils.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import java.io.IOException;

import m20.bgm.downloader.R;
import m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.ContentPlayerActivity;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;
import m20.bgm.downloader.utils.WaitingWatchUtils;
import m20.bgm.downloader.utils.WidgetUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Like the search list, it keeps no fields; the extras are final locals that the nested listeners
 * capture.
 */
public class AgeFansDetailsActivity extends Activity {

    /**
     * Fills the static parts from the extras first, so the title, info and introduction text
     * appear before either request finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agefans_details);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgeFansDetailsActivity.this.finish();
            }
        });
        
        // All five extras come from a search-list row. name, info and introduce are shown
        // directly, while image and url drive the two requests below.
        final String url = getIntent().getStringExtra("url");
        final String name = getIntent().getStringExtra("name");
        final String image = getIntent().getStringExtra("image");
        final String info = getIntent().getStringExtra("info");
        final String introduce = getIntent().getStringExtra("introduce");
        ((TextView)findViewById(R.id.details_bgmtitle)).setText(name);
        ((TextView)findViewById(R.id.details_bgminfo)).setText(info);
        // xUtils shows the poster with corners of 5dp converted to pixels. The same URL is
        // downloaded again below to get the raw bytes.
        x.image().bind(((ImageView)findViewById(R.id.details_bgmimage)),image,new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());
        
        // This download does not depend on the page request; its failure is only logged, and the
        // info panel keeps its layout background.
        OkHttpClient image_client = new OkHttpClient();
        Request image_request = new Request.Builder().url(image).build();
        
        image_client.newCall(image_request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    Log.e("image_load",e.toString());
                }
                
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // bytes() reads the whole image on the worker thread; only the finished array
                    // crosses to the UI thread.
                    final byte[] imageData = response.body().bytes();
                    AgeFansDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both WidgetUtils helpers receive the raw bytes and the info
                                // frame; dark mode decides which one is called.
                                if (UIUtils.isDarkMode(AgeFansDetailsActivity.this)) {
                                    WidgetUtils.setBgmInfoBackgroundDark(imageData,(LinearLayout)findViewById(R.id.details_bgminfo_frame));
                                } 
                                else {
                                    WidgetUtils.setBgmInfoBackground(imageData,(LinearLayout)findViewById(R.id.details_bgminfo_frame));
                                }
                            }
                        });
                }
            });
        
        ((TextView)findViewById(R.id.details_introduce_content)).setText(introduce);
        
        // This request runs at the same time as the image request and shares no state with it, so
        // either may finish first.
        OkHttpClient mClient = new OkHttpClient();
        Request mRequest = new Request.Builder().url(url).build();
        
        mClient.newCall(mRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    AgeFansDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView)findViewById(R.id.details_loading)).setText("加载失败：" + e.toString());
                            }
                        });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read completely on the worker thread before anything is posted.
                    final String data = response.body().string();
                    AgeFansDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An error status, or any other page without the route list and
                                // episode lists, is reported as a failure instead of being sliced.
                                if (!response.isSuccessful() || !data.contains("<ul class=\"menu0\" id=\"menu0\">")
                                    || !data.contains("<div class=\"main0\" id=\"main0\">") || !data.contains("__set_playtab_on_index(")) {
                                    ((TextView)findViewById(R.id.details_loading)).setText("加载失败：HTTP " + response.code());
                                    // Returning leaves the loading text as the error message and
                                    // adds no playlist views.
                                    return;
                                }
                                ((TextView)findViewById(R.id.details_loading)).setVisibility(View.GONE);
                                // The heading strip runs from the route menu to the episode
                                // container; splitting it on "<li " leaves the menu's opening
                                // markup at index 0.
                                String playlist_title = data.substring(
                                    data.indexOf("<ul class=\"menu0\" id=\"menu0\">"),
                                    data.indexOf("<div class=\"main0\" id=\"main0\">")
                                );
                                String[] playlist_title_arr = playlist_title.split("<li ");
                                // The episode section runs from the container to the script call
                                // after it. Splitting on each movurl div again leaves the leading
                                // markup at index 0, so the loop pairs playlist_arr[i] with
                                // heading i by position.
                                String playlist = data.substring(
                                    data.indexOf("<div class=\"main0\" id=\"main0\">"),
                                    data.indexOf("__set_playtab_on_index(")
                                );
                                String[] playlist_arr = playlist.split("<div class=\"movurl\" style=\"");
                                // The info and introduction panels are made visible inside the
                                // loop, so a page with no route tabs leaves them as the layout
                                // sets them.
                                for (int i = 1;i < playlist_title_arr.length;i++) {
                                    ((LinearLayout)findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);
                                    ((LinearLayout)findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);
                                    // split removed "<li ", so it is added back for Jsoup to read
                                    // the tab's text.
                                    String title = Jsoup.parse(
                                        "<li " + playlist_title_arr[i]
                                    ).getElementsByTag("li").first().text();
                                    if (!playlist_arr[i].contains("<ul></ul>")) { // 剔除空白线路
                                        // Each non-empty route adds a heading TextView and then a
                                        // FlexboxLayout of its episode buttons to the playlist
                                        // frame, in tab order.
                                        TextView mView = new TextView(AgeFansDetailsActivity.this);
                                        mView.setText(title);
                                        if (UIUtils.isDarkMode(AgeFansDetailsActivity.this)) {
                                            mView.setTextColor(
                                                AgeFansDetailsActivity.this.getResources().getColor(R.color.grey_400)
                                            );
                                        } 
                                        else {
                                            mView.setTextColor(
                                                AgeFansDetailsActivity.this.getResources().getColor(R.color.grey_800)
                                            );
                                        }
                                        mView.setTextSize(15f);
                                        mView.setPadding(0,0,0,15);
                                        ((LinearLayout)findViewById(R.id.details_playlist_frame)).addView(mView);
                                        FlexboxLayout mLayout = new FlexboxLayout(AgeFansDetailsActivity.this);
                                        mLayout.setPadding(0,0,0,35);
                                        // WRAP lets the episode buttons flow onto new lines
                                        // instead of squeezing into one row.
                                        mLayout.setFlexWrap(FlexWrap.WRAP);
                                        // Each piece after index 0 is one episode, and "<li>" is
                                        // added back before parsing its label.
                                        String[] playlist_item = playlist_arr[i].split("<li>");
                                        for (int o = 1;o < playlist_item.length;o++) {
                                            String item = playlist_item[o];
                                            final String ipl_name = Jsoup.parse(
                                                "<li>" + item
                                            ).getElementsByTag("li").first().text();
                                            // The offset 9 is the length of the anchor marker, so
                                            // the slice is the raw href up to its target
                                            // attribute. pathConvert receives it with the site
                                            // host and the https scheme.
                                            final String ipl_link = 
                                                UrlUtils.pathConvert(
                                                    item.substring(
                                                        item.indexOf("<a href=\"") + 9, 
                                                        item.indexOf("\" target=\"_self\" ")
                                                    ), 
                                                    "www.agemys.net","https"
                                                );
                                            // The button is final so the long-press dialog can
                                            // read its label when the episode is saved.
                                            final Button mButton = new Button(AgeFansDetailsActivity.this);
                                            mButton.setText(ipl_name);
                                            if (UIUtils.isDarkMode(AgeFansDetailsActivity.this)) {
                                                mButton.setBackgroundColor(
                                                    AgeFansDetailsActivity.this.getResources().getColor(R.color.grey_900)
                                                );
                                                mButton.setTextColor(
                                                    AgeFansDetailsActivity.this.getResources().getColor(R.color.grey_400)
                                                );
                                            }
                                            // Returning true consumes the long press, so the
                                            // button's click handler does not also fire.
                                            mButton.setOnLongClickListener(new View.OnLongClickListener() {
                                                    @Override
                                                    public boolean onLongClick(View v) {
                                                    // The two choices are "open in browser" and "add to
                                                    // watch later". The handler compares the chosen
                                                    // label's text, not its index, so these strings and
                                                    // the comparisons below must match exactly.
                                                    final String[] longClickSelection = {"在浏览器中打开","添加到稍后再看"};
                                                    AlertDialog.Builder mDialog = new AlertDialog.Builder(AgeFansDetailsActivity.this);
                                                    mDialog.setTitle("选择操作");
                                                    mDialog.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (longClickSelection[which].toString().equals("在浏览器中打开")) {
                                                                    IntentUtils.openUrl(ipl_link,AgeFansDetailsActivity.this);
                                                                }
                                                                else if (longClickSelection[which].toString().equals("添加到稍后再看")) {
                                                                    
                                                                    // The entry is built from Math.random(), a fixed
                                                                    // source label, the show name plus the episode
                                                                    // label, and the episode link. insertKeyword then
                                                                    // stores it with this activity as context.
                                                                    String wwc_format = 
                                                                        new WaitingWatchUtils().createWWCFormat(
                                                                            Math.random(),
                                                                            "AGE 动漫",
                                                                            name + " " + mButton.getText(),
                                                                            ipl_link
                                                                        );
                                                                    new WaitingWatchUtils().insertKeyword(
                                                                        wwc_format,AgeFansDetailsActivity.this
                                                                    );
                                                                    // The "added successfully" toast is shown right
                                                                    // after insertKeyword returns.
                                                                    Toast.makeText(AgeFansDetailsActivity.this,"添加到稍后再看成功",Toast.LENGTH_SHORT).show();
                                                                    
                                                                }
                                                            }
                                                        });
                                                        mDialog.create().show();
                                                        return true;
                                                    }
                                                });
                                            mButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // module_type is the "{PARAM_JS_CODE}_bgd_" prefix
                                                        // followed by a script. The script hides the site's
                                                        // header, navigation, tips, playlist, footer and
                                                        // several baseblock elements by fixed ids and class
                                                        // indexes, shows the player frame, widens the root
                                                        // to full width and darkens the body.
                                                        startActivity(new Intent(
                                                            AgeFansDetailsActivity.this,
                                                            ContentPlayerActivity.class
                                                        ).putExtra(
                                                            "play_url",ipl_link
                                                        ).putExtra(
                                                            "module_name","agefans"
                                                        ).putExtra(
                                                            "module_type",
                                                            "{PARAM_JS_CODE}_bgd_" + new StringBuilder().append(
                                                                "function(function(){").append(
                                                                "document.getElementById(\"cpraid\").style.display = 'none';").append(
                                                                "document.getElementById(\"age_playfram\").style.display = 'block';").append(
                                                                "document.getElementById(\"root\").style.width = '100%';").append(
                                                                "document.getElementById(\"top\").style.display = 'none';").append(
                                                                "document.getElementById(\"nav\").style.display = 'none';").append(
                                                                "document.getElementById(\"new_tip1\").style.display = 'none';").append(
                                                                "document.getElementsByClassName(\"app-dl-m\")[0].style.display = 'none';").append(
                                                                "document.getElementById(\"playlist-div\").style.display = 'none';").append(
                                                                "document.getElementsByTagName(\"body\")[0].style.background = '#202020';").append(
                                                                "document.getElementById(\"container\").style.border = '0';").append(
                                                                "document.getElementById(\"footer\").style.display = 'none';").append(
                                                                "document.getElementsByClassName(\"baseblock\")[0].style.display = 'none';").append(
                                                                "document.getElementsByClassName(\"baseblock\")[2].style.display = 'none';").append(
                                                                "document.getElementsByClassName(\"baseblock\")[3].style.display = 'none';").append(
                                                                "document.getElementsByClassName(\"baseblock\")[4].style.display = 'none';").append(
                                                                "document.getElementsByClassName(\"baseblock\")[5].style.display = 'none';").append(
                                                                "document.getElementsByClassName(\"baseblock\")[6].style.display = 'none';").append(
                                                                "document.getElementsByClassName(\"baseblock\")[7].style.display = 'none';").append(
                                                                "document.getElementsByClassName(\"baseblock\")[8].style.display = 'none';").append(
                                                                "});"
                                                            ).toString()
                                                        ));
                                                    }
                                                });
                                            mLayout.addView(mButton);
                                        }
                                        ((LinearLayout)findViewById(R.id.details_playlist_frame)).addView(mLayout);
                                    }
                                    // The frame is shown on the first pass even when the first
                                    // route was skipped as empty.
                                    if (i == 1) {
                                        ((LinearLayout)findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                }
            });
        
        // These screen-level dark colours are applied before either callback's runnable can run,
        // because both are posted behind this still-running onCreate.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout)findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView)findViewById(R.id.details_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView)findViewById(R.id.bgmintro)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView)findViewById(R.id.details_introduce_content)).setTextColor(getResources().getColor(R.color.grey_600));
            ((TextView)findViewById(R.id.details_bgmtitle)).setTextColor(getResources().getColor(R.color.grey_200));
            ((TextView)findViewById(R.id.details_bgminfo)).setTextColor(getResources().getColor(R.color.grey_300));
        }
    }
}
