/*
 * Shows a detail page for one title from a video site: the name and cover come from the launching
 * Intent, and the page at the "url" extra is fetched and scraped for info text, a synopsis and an
 * episode list. Two OkHttp requests run in parallel from onCreate, one for the cover bytes used as
 * a tinted header background and one for the detail HTML. Their callbacks arrive on a background
 * thread, so each hands its work to runOnUiThread before touching views. Each episode becomes a
 * button that opens MandaoTViewActivity with the episode URL, and a long press offers opening it
 * in a browser or saving it to the watch-later list.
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
import m20.bgm.downloader.settings.MainSettingsActivity;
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
import org.jsoup.nodes.Document;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Activity with no fields; every value a listener needs is captured from onCreate's locals.
 */
public class MandaoTVDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mandaotv_details);

        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.preview_hint)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MandaoTVDetailsActivity.this, "打开“加载播放器时显示原网页”开关即可实时预览。", Toast.LENGTH_SHORT).show();
                // The "highlight" extra passes the preference key show_webpage_player to the
                // settings screen.
                startActivity(new Intent(MandaoTVDetailsActivity.this, MainSettingsActivity.class).putExtra("highlight", "show_webpage_player"));
            }
        });

        // Any of these extras may be null if the caller did not set them; nothing here checks for
        // that.
        String name = getIntent().getStringExtra("name");
        String imageurl = getIntent().getStringExtra("image");
        String detailsurl = getIntent().getStringExtra("url");

        ((TextView) findViewById(R.id.details_bgmtitle)).setText(name);
        // xUtils draws the cover with rounded corners; the same URL is fetched again below because
        // the background helpers need the raw bytes.
        x.image().bind(((ImageView) findViewById(R.id.details_bgmimage)), imageurl, new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());

        Request request = new Request.Builder().url(imageurl).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp worker thread, and only the finished byte array
                // crosses to the UI thread.
                final byte[] imgbyte = response.body().bytes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dark or light helper is picked once, when the bytes arrive.
                        if (UIUtils.isDarkMode(MandaoTVDetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imgbyte, ((LinearLayout) findViewById(R.id.details_bgminfo_frame)));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imgbyte, ((LinearLayout) findViewById(R.id.details_bgminfo_frame)));
                        }
                    }
                });
            }
        });

        Request requestdetails = new Request.Builder().url(detailsurl).build();
        new OkHttpClient().newCall(requestdetails).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure message replaces the loading label, and the info, playlist and hint
                // frames stay hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.details_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as a String here, off the UI thread; parsing and view building
                // then happen on the UI thread.
                final String detailsresponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.details_loading)).setVisibility(View.GONE);
                        // Each scraping block has its own try/catch, so a page that breaks one
                        // section still lets the later sections render.
                        try {
                            // A marker is appended after every closing dd tag before parsing,
                            // because text() flattens markup; replacing the marker with a newline
                            // afterwards puts each dd entry on its own line.
                            Document detailsdocument = Jsoup.parse(detailsresponse.replaceAll("</dd>", "</dd>" + "bgmdown_brtag"));
                            // If no element has class "info", first() yields null and the
                            // exception is caught, leaving the info view with its layout text.
                            String bgminfotext = detailsdocument.getElementsByClass("info").first().text().replaceAll("bgmdown_brtag", "\n");
                            // Everything before the first occurrence of the type label is dropped;
                            // if the label is absent, indexOf returns -1, substring throws, and
                            // the catch logs it.
                            bgminfotext = bgminfotext.substring(bgminfotext.indexOf("类型"));
                            ((TextView) findViewById(R.id.details_bgminfo)).setText(bgminfotext);
                        } catch (Exception e) {
                            Log.e("mandaotv_information", e.toString());
                        }

                        ((LinearLayout) findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.preview_hint)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.preview_hint_hr)).setVisibility(View.VISIBLE);

                        try {
                            // A marker is inserted after each bare "<div>" tag so that, once
                            // flattened to text, the synopsis can be cut where the first such
                            // nested div begins.
                            Document introdocument = Jsoup.parse(detailsresponse.replaceAll("<div>", "<div>" + "bgmdown_hiddentag"));
                            // Only the first occurrence of the synopsis label is removed.
                            String introtext = introdocument.getElementsByClass("des2").first().text().replaceFirst("剧情：", "");
                            // Keeps only the text before the first marker; with no marker, indexOf
                            // is -1 and substring throws, so the intro section stays hidden.
                            introtext = introtext.substring(0, introtext.indexOf("bgmdown_hiddentag"));
                            ((TextView) findViewById(R.id.details_introduce_content)).setText(introtext);
                            ((LinearLayout) findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.e("qimiqimi_bgminfo", e.toString());
                        }

                        try {
                            // Slices the raw HTML between the episode ul and the following source
                            // div; if either marker is missing, substring throws and no playlist
                            // views are added.
                            String epliststring = detailsresponse.substring(detailsresponse.indexOf("<ul class=\"urlli\">"), detailsresponse.indexOf("<div class=\"pfromxgdm\""));
                            // Element 0 holds the text before the first li (the ul tag itself),
                            // which is why the loop below starts at index 1.
                            String[] eplistgroup = epliststring.split("<li>");

                            // Views built here are created after the dark-mode pass at the end of
                            // onCreate has already run, so each picks its own colours.
                            TextView playlisttitle = new TextView(MandaoTVDetailsActivity.this);
                            playlisttitle.setText("在线观看");
                            if (UIUtils.isDarkMode(MandaoTVDetailsActivity.this)) {
                                playlisttitle.setTextColor(getResources().getColor(R.color.grey_400));
                            } else {
                                playlisttitle.setTextColor(getResources().getColor(R.color.grey_800));
                            }
                            playlisttitle.setTextSize(15);
                            playlisttitle.setPadding(0,0,0,5);
                            ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(playlisttitle);
                            TextView playtip = new TextView(MandaoTVDetailsActivity.this);
                            playtip.setText("重复的集数分别代表不同的视频来源");
                            if (UIUtils.isDarkMode(MandaoTVDetailsActivity.this)) {
                                playtip.setTextColor(getResources().getColor(R.color.grey_600));
                            }
                            playtip.setPadding(0,0,0,15);
                            ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(playtip);

                            FlexboxLayout episodeflex = new FlexboxLayout(MandaoTVDetailsActivity.this);
                            episodeflex.setPadding(0,0,0,35);
                            episodeflex.setFlexWrap(FlexWrap.WRAP);
                            // One button per li chunk; with a single chunk the flex box is still
                            // added, just empty.
                            for (int i = 1; i < eplistgroup.length; i++) {
                                String eplist = eplistgroup[i];
                                // The button label is the text of the first anchor in the chunk; a
                                // chunk without an anchor throws and aborts the whole list.
                                String eplisttitle = Jsoup.parse(eplist).getElementsByTag("a").first().text();
                                // The href is taken between "href='" (the +6 skips those six
                                // characters) and the closing "' target=\""; the result goes to
                                // UrlUtils.pathConvert along with the site host and https.
                                String eplink = UrlUtils.pathConvert(
                                        eplist.substring(eplist.indexOf("href='") + 6,eplist.indexOf("' target=\""))
                                        , "www.mandao.tv", "https");

                                Button epbutton = new Button(MandaoTVDetailsActivity.this);
                                epbutton.setText(eplisttitle);
                                if (UIUtils.isDarkMode(MandaoTVDetailsActivity.this)) {
                                    epbutton.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                    epbutton.setTextColor(getResources().getColor(R.color.grey_400));
                                }
                                epbutton.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        // Array order sets the dialog rows, and the click handler
                                        // matches rows by their label text, so the two must stay
                                        // in step.
                                        String[] itemgroup = {
                                                "在浏览器中打开", "添加到稍后再看"
                                        };
                                        AlertDialog.Builder dialoglb = new AlertDialog.Builder(MandaoTVDetailsActivity.this);
                                        dialoglb.setTitle("选择操作");
                                        dialoglb.setItems(itemgroup, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (itemgroup[which].toString().equals("在浏览器中打开")) {
                                                    IntentUtils.openUrl(eplink, MandaoTVDetailsActivity.this);
                                                } else if (itemgroup[which].toString().equals("添加到稍后再看")) {
                                                    // Math.random() gives a value in [0, 1) used as the
                                                    // entry id; nothing here checks for an existing id.
                                                    double uniqueid = Math.random();
                                                    // The saved title is the series name, a space, then
                                                    // the episode label, e.g. name "X" and button "01"
                                                    // give "X 01".
                                                    String wwcformat = new WaitingWatchUtils().createWWCFormat(uniqueid, "漫岛TV", name+" "+epbutton.getText(), eplink);
                                                    new WaitingWatchUtils().insertKeyword(wwcformat, MandaoTVDetailsActivity.this);
                                                    Toast.makeText(MandaoTVDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        dialoglb.create().show();
                                        // Returning true consumes the long press, so the normal
                                        // click does not also fire.
                                        return true;
                                    }
                                });
                                epbutton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // MandaoTViewActivity reads this "url" extra and loads it
                                        // in its web view.
                                        startActivity(new Intent(MandaoTVDetailsActivity.this, MandaoTViewActivity.class).putExtra("url", eplink));
                                    }
                                });
                                episodeflex.addView(epbutton);
                            }
                            ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(episodeflex);
                        } catch (Exception e) {
                            Log.e("mandaotv_epload", e.toString());
                        }
                    }
                });
            }
        });

        // Recolours the static layout synchronously; the network callbacks post their UI work
        // later, so this always runs before the scraped views appear.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.details_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.bgmintro)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.details_introduce_content)).setTextColor(getResources().getColor(R.color.grey_600));
            ((TextView) findViewById(R.id.details_bgmtitle)).setTextColor(getResources().getColor(R.color.grey_200));
            ((TextView) findViewById(R.id.details_bgminfo)).setTextColor(getResources().getColor(R.color.grey_300));
            ((ImageView) findViewById(R.id.preview_hint_img)).setImageDrawable(getResources().getDrawable(R.drawable.error_outline_light));
            ((TextView) findViewById(R.id.preview_hint_title)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.preview_hint_text)).setTextColor(getResources().getColor(R.color.grey_600));
            ((LinearLayout) findViewById(R.id.preview_hint_hr)).setBackgroundColor(getResources().getColor(R.color.grey_700));
        }
    }
}
