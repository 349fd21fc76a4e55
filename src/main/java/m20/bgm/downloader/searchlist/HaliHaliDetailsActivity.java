/*
 * Shows one title's details page. The name, info and cover come from the intent extras, and an
 * introduction and episode buttons are scraped from the title's web page. Two independent OkHttp
 * calls start in onCreate: one downloads the cover bytes so WidgetUtils can paint the info frame's
 * background, and the other downloads the page HTML. The page is accepted only when the request
 * succeeds and the HTML holds the stab11 block. Jsoup supplies the introduction, while the episode
 * list is cut out of the raw HTML by string search. Each episode button opens
 * HaliHaliViewActivity, and a long press offers opening in a browser or saving to the watch-later
 * list through WaitingWatchUtils.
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
import org.jsoup.nodes.Document;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class HaliHaliDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_halihali_details);

        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // These are the extras HaliHaliActivity puts on a row click. url, name and image are final
        // because the callbacks and listeners below capture them.
        final String url = getIntent().getStringExtra("url");
        final String name = getIntent().getStringExtra("name");
        final String image = getIntent().getStringExtra("image");
        String info = getIntent().getStringExtra("info");

        ((TextView) findViewById(R.id.details_bgmtitle)).setText(name);
        ((TextView) findViewById(R.id.details_bgminfo)).setText(info);
        // The cover is shown with corners rounded by 5 dp, converted to pixels for the screen
        // density.
        x.image().bind((ImageView) findViewById(R.id.details_bgmimage), image, new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());

        // The cover URL is fetched a second time to get raw bytes for the background. A failure is
        // only logged, which leaves the info frame's background as the layout set it.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(image)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Bytes are read on the worker thread, and only the view update is posted to the
                // UI thread, which picks the dark or light background helper by the current theme.
                final byte[] imageData = response.body().bytes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (UIUtils.isDarkMode(HaliHaliDetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        }
                    }
                });
            }
        });

        OkHttpClient client2 = new OkHttpClient();
        Request request2 = new Request.Builder()
                .url(url)
                .build();
        client2.newCall(request2).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the exception text in the loading view instead of the
                // details.
                HaliHaliDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.details_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String data = response.body().string();
                HaliHaliDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both checks guard the parsing below. A non-2xx status, or a page without
                        // the stab11 block, shows the status code and stops, so stab11 is never -1
                        // further down.
                        if (!response.isSuccessful() || !data.contains("<div id=\"stab11\"")) {
                            ((TextView) findViewById(R.id.details_loading)).setText("加载失败：HTTP " + response.code());
                            return;
                        }
                        ((TextView) findViewById(R.id.details_loading)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);

                        Document doc = Jsoup.parse(data);
                        // The introduction is the text of the first element with class des2, with
                        // its markup stripped by Jsoup.
                        String intro = doc.getElementsByClass("des2").first().text();
                        ((TextView) findViewById(R.id.details_introduce_content)).setText(intro);
                        ((LinearLayout) findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);

                        // The heading is built in code, so its colour is picked here by theme. The
                        // size 15 is in sp and the 15 bottom padding is in pixels.
                        TextView epslist_title = new TextView(HaliHaliDetailsActivity.this);
                        epslist_title.setText("剧集列表");
                        if (UIUtils.isDarkMode(HaliHaliDetailsActivity.this)) {
                            epslist_title.setTextColor(getResources().getColor(R.color.grey_400));
                        } else {
                            epslist_title.setTextColor(getResources().getColor(R.color.grey_800));
                        }
                        epslist_title.setTextSize(15);
                        epslist_title.setPadding(0, 0, 0, 15);
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(epslist_title);
                        // Episode links of the first source, between the stab11 and stab12 blocks;
                        // a show with one source has no stab12 block, and its list ends at </ul>
                        int stab11 = data.indexOf("<div id=\"stab11\""), stab12 = data.indexOf("<div id=\"stab12\"", stab11);
                        String playlist_raw = data.substring(stab11, stab12 < 0 ? data.indexOf("</ul>", stab11) : stab12);
                        // Commented-out entries begin with "<!-- <li><a", and rewriting them to
                        // "<span" removes their "<a " marker, so the split below gives them no
                        // button. The pattern has no regex metacharacters, so replaceAll matches
                        // it literally.
                        playlist_raw = playlist_raw.replaceAll("<!-- <li><a", "<span");
                        // Splitting on "<a " leaves the text before the first link at index 0,
                        // which the loop skips by starting at 1.
                        String[] playlist = playlist_raw.split("<a ");
                        FlexboxLayout playlist_fb = new FlexboxLayout(HaliHaliDetailsActivity.this);
                        playlist_fb.setPadding(0, 0, 0, 35);
                        playlist_fb.setFlexWrap(FlexWrap.WRAP);

                        for (int i = 1; i < playlist.length; i++) {
                            String epsplaylink = playlist[i];
                            // For a piece starting href="/p/2.html">02</a></li>, the link is the
                            // text from six characters past href=" up to the first "> (here
                            // /p/2.html). It is then converted by UrlUtils.pathConvert in the same
                            // way as the list page's links.
                            final String link = UrlUtils.pathConvert(epsplaylink.substring(epsplaylink.indexOf("href=\"") + 6, epsplaylink.indexOf("\">")), "halihali1.com", "http");
                            // The label is the text between that "> and </a>, here 02. Wrapping it
                            // in a p element and reading it back through Jsoup turns HTML entities
                            // and inner tags into plain text.
                            String epsplayname_html = "<p id=\"name\">" + epsplaylink.substring(epsplaylink.indexOf("\">") + 2, epsplaylink.indexOf("</a>")) + "</p>";
                            org.jsoup.nodes.Document name_doc = Jsoup.parse(epsplayname_html);
                            String playnum = name_doc.getElementById("name").text();
                            final Button playbutton = new Button(HaliHaliDetailsActivity.this);
                            playbutton.setText(playnum);

                            if (UIUtils.isDarkMode(HaliHaliDetailsActivity.this)) {
                                playbutton.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                playbutton.setTextColor(getResources().getColor(R.color.grey_400));
                            }

                            playbutton.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // The chosen action is matched by its label from this array,
                                    // so renaming a label means changing the comparisons below as
                                    // well.
                                    String[] longClickSelection = {"在浏览器中打开", "添加到稍后再看"};
                                    AlertDialog.Builder builder = new AlertDialog.Builder(HaliHaliDetailsActivity.this);
                                    builder.setTitle("选择操作");
                                    builder.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (longClickSelection[which].toString().equals("在浏览器中打开")) {
                                                IntentUtils.openUrl(link, HaliHaliDetailsActivity.this);
                                            } else if (longClickSelection[which].toString().equals("添加到稍后再看")) {
                                                // Math.random gives a value in [0, 1) that serves as
                                                // the entry's id. The entry also carries the source
                                                // name, the title followed by the episode label, and
                                                // the episode link.
                                                double id = Math.random();
                                                String wwc_info = new WaitingWatchUtils().createWWCFormat(id, "哈哩哈哩", name + " " + playbutton.getText(), link);
                                                new WaitingWatchUtils().insertKeyword(wwc_info, HaliHaliDetailsActivity.this);
                                                Toast.makeText(HaliHaliDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    builder.create().show();
                                    return true;
                                }
                            });

                            playbutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap passes only the episode link, as the url extra, to
                                    // HaliHaliViewActivity.
                                    startActivity(new Intent(HaliHaliDetailsActivity.this, HaliHaliViewActivity.class).putExtra("url", link));
                                }
                            });
                            // Buttons flow left to right and wrap onto new lines because the box
                            // uses FlexWrap.WRAP. The whole box is added to the frame after the
                            // loop, and only then is the frame shown.
                            playlist_fb.addView(playbutton);
                        }
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(playlist_fb);
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // Dark-mode colours for the static views are set while onCreate runs, before either
        // network callback can post to the UI thread.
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
