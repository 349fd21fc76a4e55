/*
 * Shows the details of one show, using extras passed by the caller (name, cover image, info text,
 * page URL), and fills in the rest from two asynchronous OkHttp requests. The cover bytes are
 * downloaded a second time only to paint the info frame's background. The page HTML is cut apart
 * with fixed marker strings to get the synopsis and one row of episode buttons per play source.
 * Both callbacks run on OkHttp's background threads and pass every view change back through
 * runOnUiThread. A tap on an episode opens it in DmlaViewActivity, and a long press hands the link
 * to IntentUtils.openUrl.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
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
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;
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

public class DmlaDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmla_details);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The extras are read without defaults, so any extra the caller left out is null here.
        String name = getIntent().getStringExtra("name");
        String image = getIntent().getStringExtra("image");
        String info = getIntent().getStringExtra("info");
        String url = getIntent().getStringExtra("url");
        TextView bgmtitle = findViewById(R.id.details_bgmtitle);
        bgmtitle.setText(name);
        TextView bgminfo = findViewById(R.id.details_bgminfo);
        bgminfo.setText(info);
        ImageView imageView = findViewById(R.id.details_bgmimage);
        // xUtils loads the cover into the view with 5dp rounded corners. This is separate from the
        // raw download below.
        x.image().bind(imageView, image, new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());
        OkHttpClient okHttpClient = new OkHttpClient();
        // Request.Builder.url throws on a null or malformed string, so a missing image extra stops
        // onCreate here.
        Request imageRequest = new Request.Builder().url(image).build();
        okHttpClient.newCall(imageRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //失败
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully on the OkHttp thread. Only the resulting byte array is
                // captured by the UI runnable, because views may only be touched on the main
                // thread.
                byte[] imageData = response.body().bytes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In dark mode, the dark variant of the helper paints the info frame from
                        // the image bytes.
                        if (UIUtils.isDarkMode(DmlaDetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imageData, findViewById(R.id.details_bgminfo_frame));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imageData, findViewById(R.id.details_bgminfo_frame));
                        }
                    }
                });
            }
        });
        // A second request fetches the page itself, and its result drives the loading label, the
        // synopsis and the playlist.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a network failure the loading label stays visible and shows the
                        // exception text, and the frames stay hidden.
                        TextView loading = findViewById(R.id.details_loading);
                        loading.setText("加载失败："+e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() consumes the body, so the HTML is read once here and reused by both
                // parsing blocks below.
                String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView loading = findViewById(R.id.details_loading);
                        // On success the loading label is hidden and the frames are shown before
                        // parsing, so they appear even if parsing fails later.
                        loading.setVisibility(View.GONE);
                        findViewById(R.id.details_bgminfo_frame).setVisibility(View.VISIBLE);
                        findViewById(R.id.details_playlist_frame).setVisibility(View.VISIBLE);
                        // This fallback text is kept when any step of the cut below throws.
                        String desc = "加载剧集简介失败";
                        try {
                            // The start offset 59 is the length of the desc marker, so the block
                            // begins right after it and ends at the synopsis comment. If the
                            // markers are missing or out of order, substring throws and the
                            // fallback stays.
                            String descBlock = data.substring(data.indexOf("<div class=\"stui-pannel stui-pannel-bg clearfix\" id=\"desc\">") + 59, data.indexOf("<!-- 剧情简介-->"));
                            // Inside the block, 28 skips the length of the pannel_bd div tag and
                            // the cut stops at the styled span. The text of the first p element
                            // becomes the synopsis, and if there is no p, first() is null and the
                            // fallback stays.
                            desc = Jsoup.parse(descBlock.substring(descBlock.indexOf("<div class=\"stui-pannel_bd\">") + 28, descBlock.indexOf("<span style=\"color:#AAAAAA;font-family:&quot;background-color:#FFFFFF;\">"))).getElementsByTag("p").first().text();
                        } catch (Exception ignored) {
                        }
                        ((TextView)findViewById(R.id.details_introduce_content)).setText(desc);
                        ((LinearLayout)findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);
                        try {
                            // The tab headers and the pane contents are taken as two separate
                            // slices of the same HTML, each bounded by its own pair of markers.
                            String listText = data.substring(data.indexOf("<ul class=\"nav nav-tabs  pull-right\">"), data.indexOf("<div class=\"tab-content stui-pannel_bd col-pd clearfix\">"));
                            // Splitting on "<li >" gives one piece per tab header, with whatever
                            // comes before the first item as piece 0.
                            String[] lists = listText.split("<li >");
                            listText = data.substring(data.indexOf("<div class=\"tab-content stui-pannel_bd col-pd clearfix\">"), data.indexOf("<!-- 播放地址-->"));
                            // Splitting on the pane's class attribute ends each piece where the
                            // next pane starts, and links[l] is paired with lists[l] by index.
                            String[] links = listText.split("\" class=\"tab-pane fade in clearfix\">");
                            // Each tab adds a title TextView and a wrapping Flexbox row of buttons
                            // to the playlist frame. If links has fewer pieces than lists, or a
                            // piece has no a tag, the exception ends the loop and the toast below
                            // is shown, while rows already added stay.
                            for (int l = 0; l < lists.length; l++) {
                                FlexboxLayout layout = new FlexboxLayout(DmlaDetailsActivity.this);
                                layout.setPadding(0, 0, 0, 35);
                                layout.setFlexWrap(FlexWrap.WRAP);
                                String[] linklist = links[l].split("<li >");
                                String title = Jsoup.parse(lists[l]).getElementsByTag("a").first().text();
                                TextView tabTitle = new TextView(DmlaDetailsActivity.this);
                                tabTitle.setText(title);
                                if (UIUtils.isDarkMode(DmlaDetailsActivity.this)) {
                                    tabTitle.setTextColor(getResources().getColor(R.color.grey_400));
                                } else {
                                    tabTitle.setTextColor(getResources().getColor(R.color.grey_800));
                                }
                                tabTitle.setTextSize(15);
                                tabTitle.setPadding(0, 0, 0, 15);
                                ((LinearLayout)findViewById(R.id.details_playlist_frame)).addView(tabTitle);
                                // k starts at 1 because piece 0 is the text before the first list
                                // item in the pane.
                                for (int k = 1; k < linklist.length; k++) {
                                    String link = linklist[k];
                                    String link_name = Jsoup.parse(link).getElementsByTag("a").first().text();
                                    // The offset 9 is the length of `<a href="`, so the href runs
                                    // from there to the first `">` in the item; for example, `<a
                                    // href="/play/1.html">` yields /play/1.html.
                                    String link_href = link.substring(link.indexOf("<a href=\"") + 9, link.indexOf("\">"));
                                    final String eplink = UrlUtils.pathConvert(link_href, "www.dmla.cc", "http");
                                    final Button epbutton = new Button(DmlaDetailsActivity.this);
                                    epbutton.setText(link_name);
                                    if (UIUtils.isDarkMode(DmlaDetailsActivity.this)) {
                                        epbutton.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                        epbutton.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    // The long press returns true, which consumes it so the click
                                    // listener does not also fire.
                                    epbutton.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            IntentUtils.openUrl(eplink, DmlaDetailsActivity.this);
                                            return true;
                                        }
                                    });
                                    epbutton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A normal tap opens the in-app player page with the
                                            // absolute link as the url extra.
                                            startActivity(new Intent(DmlaDetailsActivity.this, DmlaViewActivity.class).putExtra("url", eplink));
                                        }
                                    });
                                    layout.addView(epbutton);
                                }
                                ((LinearLayout)findViewById(R.id.details_playlist_frame)).addView(layout);
                            }
                        } catch (Exception e) {
                            // Every parsing exception in the playlist ends in this one toast.
                            Toast.makeText(DmlaDetailsActivity.this, "加载剧集列表失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // Dark-mode colours for the static views are set at the end of onCreate. The titles and
        // buttons added later check dark mode themselves when they are created.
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
