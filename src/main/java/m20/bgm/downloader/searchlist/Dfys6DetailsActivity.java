/*
 * Shows the details page for one show from the dfys6.com site, using the name, info text, cover
 * image and page URL passed in the starting Intent. onCreate fills the header at once and starts
 * two OkHttp requests: one fetches the cover bytes to tint the info panel, the other fetches the
 * page HTML. When the page arrives, the synopsis is read with Jsoup and the episode list is cut
 * out of the raw HTML by string search. Each episode becomes a button. A tap opens
 * Dfys6ViewActivity on the episode link, and a long press offers opening the link in a browser or
 * saving it to the watch-later list through WaitingWatchUtils.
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

public class Dfys6DetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfys6_details);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dfys6DetailsActivity.this.finish();
            }
        });
        // Only "url" is fetched as a page; "image" is loaded twice below, and "name" is also used
        // as the prefix of watch-later titles.
        String url = getIntent().getStringExtra("url");
        String name = getIntent().getStringExtra("name");
        String image = getIntent().getStringExtra("image");
        String info = getIntent().getStringExtra("info");

        ((TextView) findViewById(R.id.details_bgmtitle)).setText(name);
        ((TextView) findViewById(R.id.details_bgminfo)).setText(info);


        // xUtils draws the cover into the ImageView with corners rounded by 5dp.
        x.image().bind((ImageView) findViewById(R.id.details_bgmimage), image, new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());
        // A separate download of the same image supplies raw bytes that WidgetUtils turns into the
        // info panel background. The bytes are read whatever the HTTP status, and a failed
        // download is only logged.
        new OkHttpClient().newCall(new Request.Builder().url(image).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on OkHttp's worker thread; only the view update is posted to
                // the UI thread.
                final byte[] imageData = response.body().bytes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (UIUtils.isDarkMode(Dfys6DetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        }
                    }
                });

            }
        });

        // Fetches the details page. Both callbacks run off the UI thread, so every view change is
        // posted with runOnUiThread.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.details_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read here, before the success check, so the check and the
                // parsing both work on this one string.
                final String data = response.body().string();


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error status, or any other page without the episode tab, is reported
                        // as a failure.
                        if (!response.isSuccessful() || !data.contains("<div id=\"stab11\"")) {
                            ((TextView) findViewById(R.id.details_loading)).setText("加载失败：HTTP " + response.code());
                            return;
                        }
                        ((TextView) findViewById(R.id.details_loading)).setVisibility(View.GONE);


                        ((LinearLayout) findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);

                        // The text of the first element with class des2 is used as the synopsis,
                        // empty if the page has none.
                        String intro = Jsoup.parse(data).getElementsByClass("des2").eq(0).text();


                        ((TextView) findViewById(R.id.details_introduce_content)).setText(intro);
                        ((LinearLayout) findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);


                        // Adds a heading above the episode buttons, grey 400 in dark mode and grey
                        // 800 otherwise.
                        TextView playlist_top = new TextView(Dfys6DetailsActivity.this);
                        playlist_top.setText("剧集列表");
                        if (UIUtils.isDarkMode(Dfys6DetailsActivity.this))
                            playlist_top.setTextColor(getResources().getColor(R.color.grey_400));
                        else
                            playlist_top.setTextColor(getResources().getColor(R.color.grey_800));
                        playlist_top.setTextSize(15);
                        playlist_top.setPadding(0, 0, 0, 15);
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(playlist_top);


                        // Keeps only the HTML between the stab11 and stab12 blocks. A page without
                        // a stab12 after stab11 (a show with one tab) ends the block at the close of
                        // its list.
                        int stab11 = data.indexOf("<div id=\"stab11\""), stab12 = data.indexOf("<div id=\"stab12\"", stab11);
                        // The guard above ensures stab11 is not negative, so the search for stab12
                        // and the fallback search for the closing tag start inside the page.
                        String playlist_html = data.substring(stab11, stab12 < 0 ? data.indexOf("</ul>", stab11) : stab12);
                        // Rewrites commented-out entries of the form "<!-- <li><a" into "<span" so
                        // that they no longer match the "<a " split below and yield no button.
                        playlist_html = playlist_html.replaceAll("<!-- <li><a", "<span");
                        // Piece 0 is the text before the first link, so the loop below starts at 1
                        // and each later piece begins with one link's attributes.
                        String[] playlists = playlist_html.split("<a ");


                        FlexboxLayout flow = new FlexboxLayout(Dfys6DetailsActivity.this);
                        flow.setPadding(0, 0, 0, 35);
                        flow.setFlexWrap(FlexWrap.WRAP);
                        // One button per link, in page order, inside a wrapping flex row.
                        for (int j = 1; j < playlists.length; j++) {
                            final String video = playlists[j];

                            // Takes the text between the first href=" and the first
                            // quote-and-bracket that follows it. For a piece such as
                            // href="/v/12-1.html">EP1</a>, that gives /v/12-1.html, which is
                            // passed to UrlUtils.pathConvert with the site host and "http".
                            final String link = UrlUtils.pathConvert(video.substring(video.indexOf("href=\"") + 6, video.indexOf("\">")), "dfys6.com", "http");

                            // Wraps the link's inner HTML in a paragraph and reads it back with
                            // Jsoup, so tags are dropped and entities decoded. In the example
                            // above, the button text is "EP1".
                            final String text = Jsoup.parse("<p id=\"name\">" + video.substring(video.indexOf("\">") + 2, video.indexOf("</a>")) + "</p>").getElementById("name").text();


                            final Button btn = new Button(Dfys6DetailsActivity.this);


                            btn.setText(text);
                            // Buttons keep their default look in light mode and are recoloured
                            // only in dark mode.
                            if (UIUtils.isDarkMode(Dfys6DetailsActivity.this)) {
                                btn.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                btn.setTextColor(getResources().getColor(R.color.grey_400));
                            }


                            // Long press shows a two-item dialog. The tapped item is found by
                            // comparing its label, so the labels in the array and in the
                            // comparisons must match.
                            btn.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    final CharSequence[] longClickSelection = {"在浏览器中打开", "添加到稍后再看"};
                                    AlertDialog.Builder bld = new AlertDialog.Builder(Dfys6DetailsActivity.this);
                                    bld.setTitle("选择操作");
                                    bld.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (longClickSelection[i].toString().equals("在浏览器中打开")) {
                                                IntentUtils.openUrl(link, Dfys6DetailsActivity.this);
                                            } else if (longClickSelection[i].toString().equals("添加到稍后再看")) {
                                                // Math.random gives an id in [0, 1) for the new
                                                // watch-later entry; the title is the show name, a
                                                // space, then the button text.
                                                double keyword_id = Math.random();
                                                String wwcFormat = new WaitingWatchUtils().createWWCFormat(keyword_id, "Dfys6", name + " " + btn.getText(), link);
                                                new WaitingWatchUtils().insertKeyword(wwcFormat, Dfys6DetailsActivity.this);
                                                Toast.makeText(Dfys6DetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    bld.create().show();
                                    // Returning true consumes the long press, so the tap listener
                                    // does not also fire.
                                    return true;
                                }
                            });
                            // A tap passes the converted link as "url", which Dfys6ViewActivity
                            // loads in its web view.
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(new Intent(Dfys6DetailsActivity.this, Dfys6ViewActivity.class)
                                            .putExtra("url", link)
                                    );
                                }
                            });
                            flow.addView(btn);
                        }
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(flow);


                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                    }
                });


            }
        });


        // Runs during onCreate, before any callback posted to the UI thread can execute, so the
        // dark colours are in place before the page content is shown.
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
