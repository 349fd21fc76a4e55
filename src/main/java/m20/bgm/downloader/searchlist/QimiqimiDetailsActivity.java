/*
 * Shows a details page for one Qimiqimi title. The intent supplies the name, cover URL, short
 * description and page URL, and these fill the header at once. Two OkHttp requests then run in the
 * background. One fetches the cover bytes to style the info panel. The other fetches the page
 * HTML, from which a synopsis and grouped episode buttons are cut out with string markers and
 * Jsoup, and both callbacks hand their view work to the UI thread through runOnUiThread. Tapping
 * an episode opens ContentPlayerActivity with the episode URL and a script, and a long press
 * offers opening it in a browser or saving it to the watch-later list.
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
import org.jsoup.select.Elements;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Holds no fields. All state lives in onCreate locals that the anonymous callbacks capture, so
 * each captured value must stay effectively final.
 */
public class QimiqimiDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qimiqimi_details);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The four extras are read once here and captured by the callbacks below. name is reused
        // later as the prefix of saved watch-later titles, and url drives the page request.
        String name = getIntent().getStringExtra("name");
        String imageUrl = getIntent().getStringExtra("image");
        String introduce = getIntent().getStringExtra("introduce");
        String url = getIntent().getStringExtra("url");

        // 标题
        TextView title = findViewById(R.id.details_bgmtitle);
        title.setText(name);

        TextView description = findViewById(R.id.details_bgminfo);
        description.setText(introduce);

        // xUtils 渲染封面
        ImageView imageView = findViewById(R.id.details_bgmimage);
        // The corner radius is 5 dp converted to pixels, so it keeps the same visual size across
        // screen densities.
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setRadius(DensityUtil.dip2px(5))
                .build();
        x.image().bind(imageView, imageUrl, imageOptions);

        // 用封面设置 Bgm 信息版面背景
        new OkHttpClient().newCall(new Request.Builder().url(imageUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed cover download is only logged, and the info panel keeps the background
                // from its layout.
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a byte array here on the OkHttp worker thread because
                // reading it is blocking I/O. Only the finished array is passed into the UI-thread
                // runnable.
                byte[] imageData = response.body().bytes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dark or light variant is chosen when the response arrives, not when
                        // the request was sent.
                        if (UIUtils.isDarkMode(QimiqimiDetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imageData, findViewById(R.id.details_bgminfo_frame));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imageData, findViewById(R.id.details_bgminfo_frame));
                        }
                    }
                });
            }
        });

        // 抓取页面
        OkHttpClient client = new OkHttpClient();
        // This uses a separate client from the cover fetch. The two requests run in parallel, so
        // the page callbacks may arrive before or after the cover callbacks.
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the loading text stays visible and is replaced by the error message,
                // while the info and playlist frames stay hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView text = findViewById(R.id.details_loading);
                        text.setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() consumes the body once on the worker thread. The resulting data is then
                // captured by the runnable that builds the views.
                final String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 去掉加载字样
                        findViewById(R.id.details_loading).setVisibility(View.GONE);
                        // 显示 BGM 信息版面
                        ((LinearLayout) findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);
                        // 显示 Bgm 剧集列表版面
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                        // 抓取 Bgm 简介
                        try {
                            // The synopsis comes from the first element with class tjuqing. If
                            // there is none, first() yields null and the text() call throws. The
                            // catch then leaves the introduce frame hidden, and the playlist
                            // parsing below still runs.
                            Document document = Jsoup.parse(data);
                            Elements elements_introduction = document.getElementsByClass("tjuqing");
                            String introduction = elements_introduction.first().text();
                            TextView introduceContent = findViewById(R.id.details_introduce_content);
                            introduceContent.setText(introduction);
                            LinearLayout introduceFrame = findViewById(R.id.details_introduce);
                            introduceFrame.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.e("qimiqimi_bgminfo", e.toString());
                        }
                        // 抓取剧集列表
                        try {
                            // Only the HTML between the online-play marker comment and the
                            // download marker comment is scanned. If either marker is absent,
                            // indexOf gives -1 and substring throws. The catch logs this and
                            // leaves the playlist frame shown but empty.
                            String list = data.substring(data.indexOf("<!--在线播放地址-->"), data.indexOf("<!--迅雷下载地址-->"));
                            // Splitting on the group container's opening tag leaves the text
                            // before the first group at index 0, which is why the loop starts at
                            // 1. Each later piece holds one group's heading and its links.
                            String[] GroupArray = list.split("<div class=\"ui-box marg\"");
                            for (int i = 1; i < GroupArray.length; i++) {
                                String list_group = GroupArray[i];

                                // The group's label is the text of its first h2. A group without
                                // an h2 throws, and because the catch sits outside the loop the
                                // remaining groups are skipped while views already added stay.
                                String group = Jsoup.parse(list_group).getElementsByTag("h2").first().text();
                                TextView groupSubtitle = new TextView(QimiqimiDetailsActivity.this);
                                groupSubtitle.setText(group);
                                if (UIUtils.isDarkMode(QimiqimiDetailsActivity.this)) {
                                    groupSubtitle.setTextColor(getResources().getColor(R.color.grey_400));
                                } else {
                                    groupSubtitle.setTextColor(getResources().getColor(R.color.grey_800));
                                }
                                groupSubtitle.setTextSize(15);
                                groupSubtitle.setPadding(0, 0, 0, 15);
                                LinearLayout playlistFrame = findViewById(R.id.details_playlist_frame);
                                playlistFrame.addView(groupSubtitle);

                                FlexboxLayout flexFrame = new FlexboxLayout(QimiqimiDetailsActivity.this);
                                flexFrame.setPadding(0, 0, 0, 35);
                                // Wrapping lets the episode buttons flow onto new rows instead of
                                // running past one line.
                                flexFrame.setFlexWrap(FlexWrap.WRAP);
                                // Piece 0 is the group header. The "<a" the split removed is put
                                // back below so Jsoup sees a whole anchor.
                                String[] Episodes = list_group.split("<a");
                                for (int j = 1; j < Episodes.length; j++) {
                                    String episode = Episodes[j];

                                    // The link starts after href=" (6 characters, hence the +6)
                                    // and ends at the quote before target="_blank". It is then
                                    // passed to pathConvert with the site host and the http
                                    // scheme. For an anchor like <a href="/play/1.html"
                                    // target="_blank"> the slice is /play/1.html.
                                    String lisurl = UrlUtils.pathConvert(episode.substring(episode.indexOf("href=\"") + 6, episode.indexOf("\" target=\"_blank\"")), "www.qimiqimi.net", "http");
                                    String liname = Jsoup.parse("<a" + episode).getElementsByTag("a").first().text();

                                    // Light mode keeps the default button look, and only dark mode
                                    // overrides the background and text colour.
                                    Button button = new Button(QimiqimiDetailsActivity.this);
                                    button.setText(liname);
                                    if (UIUtils.isDarkMode(QimiqimiDetailsActivity.this)) {
                                        button.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                        button.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    // 按钮的长按事件
                                    button.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            String[] longClickSelection = {"在浏览器中打开", "添加到稍后再看"};
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(QimiqimiDetailsActivity.this);
                                            alertDialog.setTitle("选择操作");
                                            alertDialog.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The branches compare the chosen label text, so
                                                    // these two strings must match the array entries
                                                    // exactly.
                                                    if (longClickSelection[which].toString().equals("在浏览器中打开")) {
                                                        // 在浏览器中打开
                                                        IntentUtils.openUrl(lisurl, QimiqimiDetailsActivity.this);
                                                    } else if (longClickSelection[which].toString().equals("添加到稍后再看")) {
                                                        // 添加到稍后再看
                                                        double random = Math.random();
                                                        // The title is the show name, a space and the
                                                        // episode caption read from the button at tap time.
                                                        // A fresh random double and the fixed source label
                                                        // are passed alongside the URL, and each utility
                                                        // call creates its own WaitingWatchUtils instance.
                                                        String WWCFormat = new WaitingWatchUtils().createWWCFormat(random, "奇米奇米", name + " " + button.getText(), lisurl);
                                                        new WaitingWatchUtils().insertKeyword(WWCFormat, QimiqimiDetailsActivity.this);
                                                        Toast.makeText(QimiqimiDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            alertDialog.create().show();
                                            // Returning true consumes the long press, so the
                                            // ordinary click handler does not also fire.
                                            return true;
                                        }
                                    });
                                    // 按钮的点击事件
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // 跳转到视频播放页面
                                            Intent intent = new Intent(QimiqimiDetailsActivity.this, ContentPlayerActivity.class);
                                            intent.putExtra("play_url", lisurl);
                                            intent.putExtra("module_name", "qimiqimi");
                                            // module_type carries a script tagged {PARAM_JS_CODE}.
                                            // Every 500 ms it checks whether MacPlayer.PlayUrl is
                                            // defined, and once it is, it navigates to the
                                            // site-relative index.php path with that URL appended
                                            // as the url query value.
                                            intent.putExtra("module_type", "{PARAM_JS_CODE}setInterval(function(){\n" +
                                                                            "    if (typeof MacPlayer.PlayUrl === 'undefined') {} else {" +
                                                                            "window.location.href = '/qimiqimidz/index.php?url=' + MacPlayer.PlayUrl;}" +
                                                                            "}, 500);");
                                            startActivity(intent);
                                        }
                                    });
                                    flexFrame.addView(button);
                                }
                                // Each flex row is appended right after its heading, so headings
                                // and button rows alternate in the playlist frame in page order.
                                LinearLayout playlistFrameLayout = findViewById(R.id.details_playlist_frame);
                                playlistFrameLayout.addView(flexFrame);
                            }
                        } catch (Exception e) {
                            Log.e("qimiqimi_playlist", e.toString());
                        }

                    }
                });
            }
        });

        // 主页面暗色模式判断
        if (UIUtils.isDarkMode(QimiqimiDetailsActivity.this)) {
            // This runs during onCreate on the UI thread, before any runnable posted by the
            // callbacks can execute, so these static views are recoloured before parsed content
            // appears. Views built later check isDarkMode themselves.
            LinearLayout mainFrame = findViewById(R.id.main_frame);
            mainFrame.setBackgroundColor(getResources().getColor(R.color.grey_900));
            Toolbar mainToolbar = findViewById(R.id.main_toolbar);
            mainToolbar.setBackgroundColor(getResources().getColor(R.color.blue_600));
            TextView detailsLoading = findViewById(R.id.details_loading);
            detailsLoading.setTextColor(getResources().getColor(R.color.grey_400));
            TextView detailsBgmintro = findViewById(R.id.bgmintro);
            detailsBgmintro.setTextColor(getResources().getColor(R.color.grey_400));
            TextView detailsIntroduceContent = findViewById(R.id.details_introduce_content);
            detailsIntroduceContent.setTextColor(getResources().getColor(R.color.grey_600));
            TextView detailsBgmtitle = findViewById(R.id.details_bgmtitle);
            detailsBgmtitle.setTextColor(getResources().getColor(R.color.grey_200));
            TextView detailsBgminfo = findViewById(R.id.details_bgminfo);
            detailsBgminfo.setTextColor(getResources().getColor(R.color.grey_300));

        }
    }

}
