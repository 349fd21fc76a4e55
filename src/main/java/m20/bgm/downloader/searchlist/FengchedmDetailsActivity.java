/*
 * Shows the show picked in the search list, starting from the name, cover, info and detail address
 * passed as Intent extras, then fills in more through two independent OkHttp requests. One
 * downloads the cover bytes so WidgetUtils can set the info panel's background, choosing a dark or
 * light variant. The other fetches the detail page, whose introduction and episode lists are cut
 * out with string markers and Jsoup on the UI thread. Each episode becomes a button that opens
 * FengchedmViewActivity, and a long press offers opening it in a browser or saving it through
 * WaitingWatchUtils. The two requests may finish in either order.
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

public class FengchedmDetailsActivity extends Activity {
    /**
     * 启动Activity
     * @param savedInstanceState Bundle实例
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fengchedm_details);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // All four extras come from FengchedmActivity. image and url go to Request.Builder
        // unchanged, and OkHttp rejects a string it cannot parse as an http or https URL.
        String name = getIntent().getStringExtra("name");
        String imageurl = getIntent().getStringExtra("image");
        String info = getIntent().getStringExtra("info");
        String url = getIntent().getStringExtra("url");
        ((TextView) FengchedmDetailsActivity.this.findViewById(R.id.details_bgmtitle)).setText(name);
        ((TextView) FengchedmDetailsActivity.this.findViewById(R.id.details_bgminfo)).setText(info);
        // The cover is displayed through xUtils with corners rounded by 5 dp converted to pixels;
        // the separate OkHttp download below is used only for the panel background.
        x.image().bind((ImageView) FengchedmDetailsActivity.this.findViewById(R.id.details_bgmimage), imageurl, new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());
        OkHttpClient okHttpImageClient = new OkHttpClient();
        Request imgreq = new Request.Builder()
                .url(imageurl)
                .build();
        okHttpImageClient.newCall(imgreq).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed cover download is only logged, and no view is changed.
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // bytes() reads the whole body on the worker thread, and the array is captured by
                // the Runnable that updates the panel background.
                byte[] imageData = response.body().bytes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (UIUtils.isDarkMode(FengchedmDetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imageData, (LinearLayout) FengchedmDetailsActivity.this.findViewById(R.id.details_bgminfo_frame));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imageData, (LinearLayout) FengchedmDetailsActivity.this.findViewById(R.id.details_bgminfo_frame));
                        }
                    }
                });
            }
        });
        // A separate client and call fetch the detail page. Like the image callbacks, these switch
        // to the UI thread before touching views.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) FengchedmDetailsActivity.this.findViewById(R.id.details_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error status is reported as a failure instead of an empty details page.
                        if (!response.isSuccessful()) {
                            ((TextView) FengchedmDetailsActivity.this.findViewById(R.id.details_loading)).setText("加载失败：HTTP " + response.code());
                            return;
                        }
                        ((TextView) FengchedmDetailsActivity.this.findViewById(R.id.details_loading)).setVisibility(View.GONE);
                        ((LinearLayout) FengchedmDetailsActivity.this.findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);
                        ((LinearLayout) FengchedmDetailsActivity.this.findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                        // Introduction and episode parsing sit in separate try blocks, so a page
                        // missing the introduction marker still gets its episode list, and the
                        // reverse.
                        try {
                            // The search starts at the hidden data span. If that marker is absent,
                            // indexOf gives -1, substring throws, and the catch logs it.
                            String details_introduce = Jsoup.parse(data.substring(data.indexOf("<span class=\"data\" style=\"display: none;\">"))).getElementsByClass("data").first().text();
                            ((TextView) FengchedmDetailsActivity.this.findViewById(R.id.details_introduce_content)).setText(details_introduce);
                            ((LinearLayout) FengchedmDetailsActivity.this.findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);
                        } catch (Exception e1) {
                            Log.e("fengchedm_bgminfo", e1.toString());
                        }
                        try {
                            // Tab names come from the section between the sort button and the
                            // tab-content div, split on list items. Playlists come from the
                            // section between the two HTML comments, split on the playlist div
                            // prefix. In both arrays element 0 is the text before the first piece,
                            // so group i pairs the i-th tab with the i-th playlist by position.
                            String[] eplistTemp = data.substring(data.indexOf("<a class=\"more sort-button pull-right\" href=\"javascript:;\"><i class=\"fa fa-sort-amount-asc\"></i>"), data.indexOf("<div class=\"tab-content myui-panel_bd\">")).split("<li>");
                            String[] epTemp = data.substring(data.indexOf("<!-- 剧情简介 -->"), data.indexOf("<!--播放列表 -->")).split("<div id=\"playlist");
                            for (int loadeptimes = 1; loadeptimes < eplistTemp.length; loadeptimes++) {
                                String epgroupname = eplistTemp[loadeptimes];
                                // If there are more tabs than playlists, this index throws and the
                                // catch ends the loop; groups already added stay on screen.
                                String episodegrouptemp = epTemp[loadeptimes];
                                FlexboxLayout eplist = new FlexboxLayout(FengchedmDetailsActivity.this);
                                eplist.setPadding(0, 0, 0, 35);
                                eplist.setFlexWrap(FlexWrap.WRAP);
                                TextView eplabel = new TextView(FengchedmDetailsActivity.this);
                                eplabel.setText(Jsoup.parse(epgroupname).getElementsByTag("a").first().text());
                                if (UIUtils.isDarkMode(FengchedmDetailsActivity.this)) {
                                    eplabel.setTextColor(getResources().getColor(R.color.grey_400));
                                } else {
                                    eplabel.setTextColor(getResources().getColor(R.color.grey_800));
                                }
                                eplabel.setTextSize(15);
                                eplabel.setPadding(0, 0, 0, 15);
                                ((LinearLayout) FengchedmDetailsActivity.this.findViewById(R.id.details_playlist_frame)).addView(eplabel);
                                // Each episode is one list item after the split. Element 0 is the
                                // playlist's opening markup and is skipped.
                                String[] episodegroup = episodegrouptemp.split("<li>");
                                for (int loadindex = 1; loadindex < episodegroup.length; loadindex++) {
                                    String epname = Jsoup.parse(episodegroup[loadindex]).getElementsByTag("a").first().text();
                                    // 7 is the length of the space-href-quote marker, so the link
                                    // runs from just after it to the single quote before target.
                                    // pathConvert then receives it with the www host and https.
                                    String eplink = UrlUtils.pathConvert(episodegroup[loadindex].substring(episodegroup[loadindex].indexOf(" href='") + 7, episodegroup[loadindex].indexOf("' target=\"")), "www.fengchedm.tv", "https");
                                    Button epbutton = new Button(FengchedmDetailsActivity.this);
                                    epbutton.setText(epname);
                                    if (UIUtils.isDarkMode(FengchedmDetailsActivity.this)) {
                                        epbutton.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                        epbutton.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    epbutton.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            final String[] longClickSelection = new String[]{"在浏览器中打开", "添加到稍后再看"};
                                            AlertDialog.Builder builder = new AlertDialog.Builder(FengchedmDetailsActivity.this);
                                            builder.setTitle("选择操作");
                                            builder.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The choice is identified by comparing the label at
                                                    // the chosen index, so these strings must match the
                                                    // array above.
                                                    if (longClickSelection[which].toString().equals("在浏览器中打开")) {
                                                        IntentUtils.openUrl(eplink, FengchedmDetailsActivity.this);
                                                    } else if (longClickSelection[which].toString().equals("添加到稍后再看")) {
                                                        // The watch-later entry gets a Math.random id, the
                                                        // source label, the show name plus the button's
                                                        // episode text, and the episode link.
                                                        // createWWCFormat builds the record and
                                                        // insertKeyword stores it.
                                                        double randomId = Math.random();
                                                        String readyToInsert = new WaitingWatchUtils().createWWCFormat(randomId, "风车动漫", name + " " + epbutton.getText(), eplink);
                                                        new WaitingWatchUtils().insertKeyword(readyToInsert, FengchedmDetailsActivity.this);
                                                        Toast.makeText(FengchedmDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            builder.create().show();
                                            return true;
                                        }
                                    });
                                    epbutton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A short tap opens the episode's resolved link in
                                            // FengchedmViewActivity.
                                            startActivity(new Intent(FengchedmDetailsActivity.this, FengchedmViewActivity.class).putExtra("url", eplink));
                                        }
                                    });
                                    eplist.addView(epbutton);
                                }
                                ((LinearLayout) FengchedmDetailsActivity.this.findViewById(R.id.details_playlist_frame)).addView(eplist);
                            }
                            ((LinearLayout) FengchedmDetailsActivity.this.findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                        } catch (Exception e1) {
                            Log.e("fengchedm_loadep", e1.toString());
                        }
                    }
                });
            }
        });
        // This runs right after both requests are enqueued, before either callback has updated the
        // views.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.details_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.bgmintro)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.details_introduce_content)).setTextColor(getResources().getColor(R.color.grey_600));
            ((TextView) findViewById(R.id.details_bgmtitle)).setTextColor(getResources().getColor(R.color.grey_200));
            ((TextView) findViewById(R.id.details_bgminfo)).setTextColor(getResources().getColor(R.color.grey_300));
        }
    }
}
