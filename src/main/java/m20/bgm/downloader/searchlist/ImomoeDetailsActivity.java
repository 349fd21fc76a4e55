/*
 * Shows the detail page of one show, taking the page url, name, poster image URL and info line
 * from the launching Intent and filling the title, info and poster at once. Two OkHttp requests
 * then run independently. The first downloads the poster bytes so WidgetUtils can colour the info
 * frame background. The second fetches the detail page HTML and, on the UI thread, cuts out the
 * intro text and one playlist per source by fixed string markers, then builds a label and a
 * wrapping row of episode buttons for each source. The dark-mode colours at the end of onCreate
 * are applied before either callback's UI work, because runOnUiThread from a worker thread only
 * queues the Runnable behind the running onCreate.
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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ImomoeDetailsActivity extends Activity {
    /**
     * Both requests are started here and never cancelled, so their callbacks may still run after
     * finish() is called from the toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imomoe_details);

        // 返回按钮
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Every extra is expected from the caller; url and image go straight into
        // Request.Builder.url, which throws on a null or malformed URL.
        final String url = getIntent().getStringExtra("url");
        final String bgm_name = getIntent().getStringExtra("name");
        final String image = getIntent().getStringExtra("image");
        final String info = getIntent().getStringExtra("info");

        // 初始化标题，简介部件
        TextView bgmtitle_view = findViewById(R.id.details_bgmtitle);
        bgmtitle_view.setText(bgm_name);

        TextView bgminfo_view = findViewById(R.id.details_bgminfo);
        bgminfo_view.setText(info);

        // 设置Bgm图片
        ImageView bgm_imageview = findViewById(R.id.details_bgmimage);

        // The 5 dp corner radius is converted to pixels for the current screen density before
        // xUtils loads the poster into the view.
        ImageOptions imageOptions = new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build();
        x.image().bind(bgm_imageview, image, imageOptions);

        // 获取图片主题色
        OkHttpClient okHttpClient_image = new OkHttpClient();
        Request request_image = new Request.Builder().url(image).build();
        // Fetches the poster again as raw bytes, apart from the xUtils bind above, because both
        // WidgetUtils background helpers take a byte array.
        okHttpClient_image.newCall(request_image).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed poster download is only logged; the info frame keeps whatever
                // background the layout gives it.
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp worker thread; only the view update is posted to
                // the main thread, where Android views must be touched.
                final byte[] imageData = response.body().bytes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dark mode is checked when the response arrives, picking the dark or
                        // light background variant for the same bytes.
                        if (UIUtils.isDarkMode(ImomoeDetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        }
                    }
                });
            }
        });


    /*
    获取Bgm详情
      */
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure only the loading text changes, to the exception message; nothing else
                // is revealed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView text_loading = findViewById(R.id.details_loading);
                        text_loading.setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole page into memory on the worker thread, before the
                // parsing is handed to the UI thread.
                final String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView text_loading = findViewById(R.id.details_loading);
                        // The loading text is hidden for any response, since the HTTP status code
                        // is not checked.
                        text_loading.setVisibility(View.GONE);



                        // bgm简介
                        try {
                            // The intro starts right after the opening div marker, whose length is
                            // 42 characters, and runs to the last intro comment marker in the
                            // page.
                            String bgm_detail = data.substring(data.indexOf("<div class=\"col-pd text-collapse content\">") + 42, data.lastIndexOf("<!-- 剧情简介-->"));
                            // Wrapping the fragment in a div lets Jsoup build an element tree; the
                            // text of the first element with class "data" becomes the intro, and
                            // if there is none first() returns null and the exception lands in the
                            // catch below.
                            Document doc = Jsoup.parse("<div id=\"intro_text\">" + bgm_detail);
                            Elements data_elements = doc.getElementsByClass("data");
                            String bgm_intro = data_elements.first().text();

                            TextView details_introduce_content = findViewById(R.id.details_introduce_content);
                            details_introduce_content.setText(bgm_intro);

                            LinearLayout details_introduce = findViewById(R.id.details_introduce);
                            details_introduce.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            // A failed intro parse is only logged, and parsing goes on to the
                            // playlist with the intro section left hidden.
                            try {
                                Log.e("imomoe_bgmintroduce", e.toString());
                            } catch (Exception e2) {
                                Log.e("imomoe_parse_error", e2.toString());
                                return;
                            }
                        }

                        // bgm列表
                        try {
                            // The playlist tabs sit between the sort button anchor and the first
                            // playlist div; splitting on "<li" gives one chunk per source tab,
                            // with the text before the first tab at index 0, which the loop skips
                            // by starting at 1.
                            String bgm_playlist = data.substring(data.indexOf("<a class=\"more sort-button pull-right\" href=\"javascript:;\"><i class=\"fa fa-sort-amount-asc\"></i>"), data.indexOf("<div id=\"playlist"));
                            String[] bgm_playlist_lines = bgm_playlist.split("<li");
                            for (int i = 1; i < bgm_playlist_lines.length; i++) {
                                String line = bgm_playlist_lines[i];
                                // The tab label starts after the 18-character marker
                                // data-toggle="tab"> and ends at the last "</li>"; it is passed
                                // through Jsoup so tags and entities become plain text.
                                String title = line.substring(line.indexOf("data-toggle=\"tab\">") + 18, line.lastIndexOf("</li>"));
                                Document doc_title = Jsoup.parse("<p id=\"playinfo\">" + title + "</p>");
                                Element doc_element_title = doc_title.getElementById("playinfo");
                                String playlist_title = doc_element_title.text();

                                // 标签
                                TextView textView_title = new TextView(ImomoeDetailsActivity.this);
                                textView_title.setText(playlist_title);
                                textView_title.setPadding(0, 0, 20, 20);
                                if (UIUtils.isDarkMode(ImomoeDetailsActivity.this)) {
                                    textView_title.setTextColor(getResources().getColor(R.color.grey_400));
                                } else {
                                    textView_title.setTextColor(getResources().getColor(R.color.grey_800));
                                }
                                LinearLayout details_playlist_frame = findViewById(R.id.details_playlist_frame);
                                details_playlist_frame.addView(textView_title);

                                // 列表按钮
                                FlexboxLayout flexboxLayout = new FlexboxLayout(ImomoeDetailsActivity.this);
                                flexboxLayout.setPadding(0, 0, 0, 35);
                                flexboxLayout.setFlexWrap(FlexWrap.WRAP);
                                // The playlist frame is made visible only when the first source is
                                // reached, so a page with no tabs leaves it as the layout sets it.
                                if (i == 1) {
                                    details_playlist_frame = findViewById(R.id.details_playlist_frame);
                                    details_playlist_frame.setVisibility(View.VISIBLE);
                                }
                                // Tab i is paired with the i-th playlist block: splitting the
                                // whole page on the playlist div marker puts the text before the
                                // first block at index 0, so for two tabs the split gives [prefix,
                                // block 1, block 2].
                                String playlist_title_replace = data.split("<div id=\"playlist")[i];
                                // Each episode entry begins with that list-item class; index 0 is
                                // the text before the first entry and is skipped.
                                String[] playlist_title_replace_lines = playlist_title_replace.split("<li class=\"col-lg-10 col-md-8 col-sm-6 col-xs-4\">");
                                for (int j = 1; j < playlist_title_replace_lines.length; j++) {
                                    String line_play_url = playlist_title_replace_lines[j];
                                    // The link lies between the 8-character marker " href=" and
                                    // the last "> in the entry, and pathConvert turns it into an
                                    // http URL on the source site's host.
                                    String list_link_raw = line_play_url.substring(line_play_url.indexOf("\" href=\"") + 8, line_play_url.lastIndexOf("\">"));
                                    final String list_link = UrlUtils.pathConvert(list_link_raw, "www.dm88.me", "http");

                                    // The episode name runs from the first "> to the last
                                    // </a></li> and is reduced to plain text through Jsoup.
                                    String playlist_name_replace = line_play_url.substring(line_play_url.indexOf("\">") + 2, line_play_url.lastIndexOf("</a></li>"));
                                    Document doc_name = Jsoup.parse("<p id=\"name\">" + playlist_name_replace + "</p>");
                                    Element doc_element_name = doc_name.getElementById("name");
                                    String list_name = doc_element_name.text();

                                    // 设置单线路各剧集按钮
                                    final Button button = new Button(ImomoeDetailsActivity.this);
                                    button.setText(list_name);
                                    if (UIUtils.isDarkMode(ImomoeDetailsActivity.this)) {
                                        button.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                        button.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    // Returning true consumes the long press, so the normal click
                                    // that opens the player does not also fire.
                                    button.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            final String[] longClickSelection = {"在浏览器中打开", "添加到稍后再看"};
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ImomoeDetailsActivity.this);
                                            builder.setTitle("选择操作");
                                            builder.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    if (longClickSelection[which].toString().equals("在浏览器中打开")) {
                                                        IntentUtils.openUrl(list_link, ImomoeDetailsActivity.this);
                                                    } else if (longClickSelection[which].toString().equals("添加到稍后再看")) {
                                                        // Math.random gives a value in [0, 1) as the id;
                                                        // nothing stops two entries from getting the same
                                                        // value.
                                                        double id = Math.random();
                                                        // The saved title is the show name, a space and the
                                                        // episode label, stored with the episode page URL.
                                                        String wwc_item = new WaitingWatchUtils().createWWCFormat(id, "樱花动漫", bgm_name + " " + button.getText(), list_link);
                                                        new WaitingWatchUtils().insertKeyword(wwc_item, ImomoeDetailsActivity.this);
                                                        Toast.makeText(ImomoeDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            builder.create().show();
                                            return true;
                                        }
                                    });
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                                // The player gets the episode page URL and a script
                                                // tagged with {PARAM_JS_CODE}; the script checks
                                                // every 500 ms and, once MacPlayer.Parse and
                                                // MacPlayer.PlayUrl are both defined, navigates to
                                                // their concatenation.
                                                startActivity(new Intent(ImomoeDetailsActivity.this, ContentPlayerActivity.class)
                                                        .putExtra("play_url", list_link).putExtra("module_name", "imomoe")
                                                        .putExtra("module_type",
                                                                "{PARAM_JS_CODE}setInterval(function(){\n" +
                                                                        "    if ((typeof MacPlayer.Parse === 'undefined') || (typeof MacPlayer.PlayUrl === 'undefined')) {\n" +
                                                                        "    } else {\n" +
                                                                        "        window.location.href = MacPlayer.Parse + MacPlayer.PlayUrl;\n" +
                                                                        "    }\n" +
                                                                        "}, 500);"));
                                        }
                                    });
                                    flexboxLayout.addView(button);
                                }
                                // Each source's button row goes in right after its label, giving
                                // label and buttons in alternating pairs in the frame.
                                details_playlist_frame = findViewById(R.id.details_playlist_frame);
                                details_playlist_frame.addView(flexboxLayout);
                            }
                        } catch (Exception e) {
                            // An exception here ends the loop, so later sources are skipped while
                            // views already added stay on screen.
                            Log.e("imomoe_bgmplaylist", e.toString());
                        }

                        try {
                            // The info frame is revealed last, even if the intro or playlist
                            // parsing failed above.
                            LinearLayout details_bgminfo_frame = findViewById(R.id.details_bgminfo_frame);
                            details_bgminfo_frame.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.e("imomoe_parse_error", e.toString());
                        }
                    }
                });
            }
        });

        // 设置夜间模式部件颜色
        if (UIUtils.isDarkMode(this)) {
            // 设置背景色
            LinearLayout main_frame = findViewById(R.id.main_frame);
            // This runs synchronously in onCreate, so these colours are in place before any
            // response handler changes these views.
            main_frame.setBackgroundColor(getResources().getColor(R.color.grey_900));

            // 设置标题栏颜色
            Toolbar main_toolbar = findViewById(R.id.main_toolbar);
            main_toolbar.setBackgroundColor(getResources().getColor(R.color.blue_600));

            // 设置文本颜色
            TextView details_loading = findViewById(R.id.details_loading);
            details_loading.setTextColor(getResources().getColor(R.color.grey_400));
            TextView bgmintro = findViewById(R.id.bgmintro);
            bgmintro.setTextColor(getResources().getColor(R.color.grey_400));
            TextView details_introduce_content = findViewById(R.id.details_introduce_content);
            details_introduce_content.setTextColor(getResources().getColor(R.color.grey_600));
            TextView details_bgmtitle = findViewById(R.id.details_bgmtitle);
            details_bgmtitle.setTextColor(getResources().getColor(R.color.grey_200));
            TextView details_bgminfo = findViewById(R.id.details_bgminfo);
            details_bgminfo.setTextColor(getResources().getColor(R.color.grey_300));
        }
    }
}
