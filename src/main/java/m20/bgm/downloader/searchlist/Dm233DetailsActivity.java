/*
 * After the header is filled, two independent OkHttp requests run. One downloads the cover bytes
 * so WidgetUtils can color the info frame. The other fetches the details page, which Jsoup turns
 * into the synopsis and the episode buttons. Both callbacks arrive on OkHttp's thread and move
 * view work onto the UI thread, and their order is not fixed. A tap on an episode opens it in
 * BrowserActivity, and a long press offers the choices in longClickSelection, one of which saves
 * it through WaitingWatchUtils.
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

import m20.bgm.downloader.BrowserActivity;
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
import org.jsoup.nodes.Element;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Details of one 233动漫网 result: header from the extras "url", "name" and "image" of Dm233Activity, then the
 * synopsis (first .intro) and one button group per .playlist block (its h3 label, its links) from the page.
 */
public class Dm233DetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dm233_details);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // All three extras are read once and captured as finals by the callbacks and listeners
        // below. name also goes into watch-later entries.
        final String url = getIntent().getStringExtra("url");
        final String name = getIntent().getStringExtra("name");
        final String image = getIntent().getStringExtra("image");
        ((TextView) findViewById(R.id.details_bgmtitle)).setText(name);
        // xUtils shows the cover with corners rounded by 5 dp converted to pixels. The same image
        // is fetched again below as raw bytes.
        x.image().bind((ImageView) findViewById(R.id.details_bgmimage), image, new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());

        // 加载图片（取色）
        new OkHttpClient().newCall(new Request.Builder().url(image).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed cover download is only logged, and the info frame keeps its layout
                // background.
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The bytes are read on OkHttp's thread. The UI thread then passes them to the
                // dark or light WidgetUtils variant, which sets the info frame's background.
                final byte[] imageData = response.body().bytes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (UIUtils.isDarkMode(Dm233DetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        }
                    }
                });
            }
        });

        // The details request carries no custom headers. On failure the exception text replaces
        // the loading label, which stays visible.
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
                // The body is read before the status check, on OkHttp's thread, because string()
                // does I/O.
                final String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error status is reported as a failure instead of an empty details page.
                        if (!response.isSuccessful()) {
                            ((TextView) findViewById(R.id.details_loading)).setText("加载失败：HTTP " + response.code());
                            return;
                        }
                        ((TextView) findViewById(R.id.details_loading)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);
                        // Jsoup parses the page once, and both the synopsis and the playlists are
                        // read from this Document.
                        Document document = Jsoup.parse(data);
                        // If no .intro element exists, first() returns null and the call throws.
                        // The error is logged, the synopsis block stays hidden, and the playlists
                        // still render.
                        try {
                            ((TextView) findViewById(R.id.details_introduce_content)).setText(document.getElementsByClass("intro").first().text());
                            ((LinearLayout) findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.e("dm233_bgminfo", e.toString());
                        }
                        // 剧集列表
                        for (Element playlist : document.getElementsByClass("playlist")) {
                            // Each .playlist block yields a label built from its h3 text, which
                            // Jsoup joins with spaces when there are several. A wrapping
                            // FlexboxLayout of its links follows the label.
                            TextView label = new TextView(Dm233DetailsActivity.this);
                            label.setText(playlist.getElementsByTag("h3").text());
                            if (UIUtils.isDarkMode(Dm233DetailsActivity.this)) {
                                label.setTextColor(getResources().getColor(R.color.grey_400));
                            } else {
                                label.setTextColor(getResources().getColor(R.color.grey_800));
                            }
                            // Text size is in sp and padding in pixels: 15 below the label and 35
                            // below each button group.
                            label.setTextSize(15);
                            label.setPadding(0, 0, 0, 15);
                            ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(label);
                            FlexboxLayout buttons = new FlexboxLayout(Dm233DetailsActivity.this);
                            buttons.setPadding(0, 0, 0, 35);
                            // Wrapping lets the buttons flow onto new rows instead of running past
                            // the edge on one line.
                            buttons.setFlexWrap(FlexWrap.WRAP);
                            for (Element a : playlist.getElementsByTag("a")) {
                                // Each link's href goes through UrlUtils.pathConvert with the site
                                // host and https before use.
                                final String link = UrlUtils.pathConvert(a.attr("href"), "www.dm233.cc", "https");
                                // button is final so the dialog listener can read its text when it
                                // builds the watch-later title.
                                final Button button = new Button(Dm233DetailsActivity.this);
                                button.setText(a.text());
                                if (UIUtils.isDarkMode(Dm233DetailsActivity.this)) {
                                    button.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                    button.setTextColor(getResources().getColor(R.color.grey_400));
                                }
                                button.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        final String[] longClickSelection = {"在浏览器中打开", "添加到稍后再看"};
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Dm233DetailsActivity.this);
                                        builder.setTitle("选择操作");
                                        builder.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The choice is matched by its label text, so these
                                                // strings must stay equal to the entries of
                                                // longClickSelection.
                                                if (longClickSelection[which].equals("在浏览器中打开")) {
                                                    IntentUtils.openUrl(link, Dm233DetailsActivity.this);
                                                } else if (longClickSelection[which].equals("添加到稍后再看")) {
                                                    // createWWCFormat receives, in order: a random
                                                    // double from Math.random(), the source name, the
                                                    // show name plus the episode label, and the link.
                                                    // The result is stored with insertKeyword.
                                                    String wwcFormat = new WaitingWatchUtils().createWWCFormat(Math.random(), "233动漫网", name + " " + button.getText(), link);
                                                    new WaitingWatchUtils().insertKeyword(wwcFormat, Dm233DetailsActivity.this);
                                                    Toast.makeText(Dm233DetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        builder.create().show();
                                        // Returning true consumes the long press, so the tap
                                        // listener does not also open the episode.
                                        return true;
                                    }
                                });
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A tap plays the episode in BrowserActivity titled 在线观看.
                                        startActivity(new Intent(Dm233DetailsActivity.this, BrowserActivity.class).putExtra("url", link).putExtra("title", "在线观看"));
                                    }
                                });
                                buttons.addView(button);
                            }
                            ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(buttons);
                        }
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // These views are recolored synchronously in onCreate, before either callback can run. The
        // playlist labels and buttons pick their dark colors when they are created.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.details_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.bgmintro)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.details_introduce_content)).setTextColor(getResources().getColor(R.color.grey_600));
            ((TextView) findViewById(R.id.details_bgmtitle)).setTextColor(getResources().getColor(R.color.grey_200));
        }
    }
}
