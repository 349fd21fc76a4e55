/*
 * Shows one search result: the name, cover and short info from the Intent extras appear at once,
 * then two independent OkHttp requests are started. One downloads the cover bytes and gives them
 * to WidgetUtils to color the info frame, dark or light variant, and only logs a failure. The
 * other loads the item page, checks it for two markers, and builds a title plus a wrapping row of
 * episode buttons for each playlist that has episodes. Tapping an episode opens YhdmpViewActivity
 * with its link; a long press offers opening it in a browser or adding it to the watch-later list
 * through WaitingWatchUtils. Both callbacks touch views only through runOnUiThread.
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

public class YhdmpDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化布局
        setContentView(R.layout.activity_gimyjumi_details);
        //设置返回按钮
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //获取信息
        final String name = getIntent().getStringExtra("name");
        final String image = getIntent().getStringExtra("image");
        String introduce = getIntent().getStringExtra("introduce");
        final String url = getIntent().getStringExtra("url");
        final String introduct = getIntent().getStringExtra("introduct");
        //设置番剧信息
        TextView bgmtitle = findViewById(R.id.details_bgmtitle);
        bgmtitle.setText(name);
        TextView bgminfo = findViewById(R.id.details_bgminfo);
        bgminfo.setText(introduce);
        ImageView bgmimage = (ImageView) findViewById(R.id.details_bgmimage);
        // The cover is drawn with a 5dp corner radius, converted to pixels for the current screen
        // density.
        x.image().bind(bgmimage, image, new ImageOptions.Builder()
                .setRadius(DensityUtil.dip2px(5))
                .build());
        //联网获取图片信息以适配背景颜色，防止跟字撞色
        OkHttpClient okHttpClient = new OkHttpClient();
        // The same cover URL is fetched again with OkHttp because WidgetUtils needs the raw bytes
        // rather than a bound ImageView; Request.Builder.url throws IllegalArgumentException for a
        // string that is not an http or https URL.
        Request imagerequest = new Request.Builder()
                .url(image)
                .build();
        okHttpClient.newCall(imagerequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed cover fetch is only logged, so the info frame keeps its default
                // background.
                Log.e("image_load", e.toString());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // bytes() blocks, so the whole image is read on the worker thread before the
                // coloring is posted.
                final byte[] data = response.body().bytes();
                YhdmpDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dark or light variant is chosen when the bytes arrive, using the
                        // current mode.
                        if (UIUtils.isDarkMode(YhdmpDetailsActivity.this)){
                            WidgetUtils.setBgmInfoBackgroundDark(data, findViewById(R.id.details_bgminfo_frame));
                        }else {
                            WidgetUtils.setBgmInfoBackground(data, findViewById(R.id.details_bgminfo_frame));
                        }
                    }
                });
            }
        });
        //联网获取信息
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                YhdmpDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView loading_tv = findViewById(R.id.details_loading);
                        loading_tv.setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before posting; the Runnable also reads response to check the
                // status and report its code.
                final String data = response.body().string();
                YhdmpDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView loading_tv = findViewById(R.id.details_loading);
                        // A non-2xx status, or a page missing either the "main0" block or the
                        // DEF_PLAYINDEX script, shows the failure text and leaves every section
                        // hidden; a 200 page without the markers shows "HTTP 200".
                        if (!response.isSuccessful() || !data.contains("<div class=\"main0\" id=\"main0\">") || !data.contains("<script id=\"DEF_PLAYINDEX\">")) {
                            loading_tv.setText("加载失败：HTTP " + response.code());
                            return;
                        }
                        // The info, playlist and description sections become visible only after
                        // the page passes the check above.
                        loading_tv.setVisibility(View.GONE);
                        LinearLayout bgminfo = findViewById(R.id.details_bgminfo_frame);
                        bgminfo.setVisibility(View.VISIBLE);
                        LinearLayout playlistframe = findViewById(R.id.details_playlist_frame);
                        playlistframe.setVisibility(View.VISIBLE);
                        TextView introducet = findViewById(R.id.details_introduce_content);
                        introducet.setText(introduct);
                        LinearLayout introtitle = findViewById(R.id.details_introduce);
                        introtitle.setVisibility(View.VISIBLE);
                        /* 解析每个播放列表的信息 */
                        String[] playlists = data.substring(data.indexOf("<div class=\"main0\" id=\"main0\">"),
                                data.indexOf("<script id=\"DEF_PLAYINDEX\">")).split("<div class=\"movurl\"");
                        // Both markers are checked above; in another order substring throws. j
                        // counts only playlist blocks that contain episodes, so empty blocks leave
                        // no gap: blocks empty, full, full get titles 1 and 2.
                        int j = 1;
                        // Index 0 is the text before the first "movurl" block, so each playlist
                        // starts at index 1.
                        for (int i = 1; i < playlists.length; i++) {
                            String playlist = playlists[i];
                            // Blocks without any "<li>" get neither a title nor a button row.
                            if (playlist.contains("<li>")) {
                                //创建标题
                                String TitleName = "播放列表" + j;
                                j++;
                                TextView TitleNameTextView = new TextView(YhdmpDetailsActivity.this);
                                TitleNameTextView.setText(TitleName);
                                if (UIUtils.isDarkMode(YhdmpDetailsActivity.this)) {
                                    TitleNameTextView.setTextColor(getResources().getColor(R.color.grey_400));
                                }else {
                                    TitleNameTextView.setTextColor(getResources().getColor(R.color.grey_800));}
                                // setTextSize(float) takes scaled pixels, while the padding values
                                // are raw pixels.
                                TitleNameTextView.setTextSize(15);
                                TitleNameTextView.setPadding(0, 0, 0, 15);
                                playlistframe.addView(TitleNameTextView);
                                //创建链接容器
                                FlexboxLayout episodes = new FlexboxLayout(YhdmpDetailsActivity.this);
                                episodes.setPadding(0, 0, 0, 35);
                                // WRAP lets the episode buttons flow onto new lines instead of
                                // overflowing one row.
                                episodes.setFlexWrap(FlexWrap.WRAP);
                                // Index 0 of this split is the playlist header before the first
                                // episode, so episodes start at k = 1.
                                String[] episode_array = playlist.split("<li>");
                                for (int k = 1; k < episode_array.length; k++) {
                                    String episode_item = episode_array[k];
                                    String episode_name = Jsoup.parse(episode_item).getElementsByTag("a").first().text();
                                    String episode_link_tmp;
                                    String episode_link_new;
                                    // The link is tried twice. First it ends at `" title="`; when
                                    // that text is absent, indexOf gives -1, substring throws, and
                                    // the retry ends at the first `">`. For `<a
                                    // href="/x.html">Ep</a>` the first try throws and the second
                                    // yields "/x.html".
                                    try {
                                        episode_link_tmp = episode_item.substring(episode_item.indexOf("<a href=\"") + 9,
                                                episode_item.indexOf("\" title=\""));
                                        episode_link_new = UrlUtils.pathConvert(episode_link_tmp, "www.yhdmp.net", "https");
                                    } catch (StringIndexOutOfBoundsException e) {
                                        try {
                                            episode_link_tmp = episode_item.substring(episode_item.indexOf("<a href=\"") + 9,
                                                    episode_item.indexOf("\">"));
                                            episode_link_new = UrlUtils.pathConvert(episode_link_tmp, "www.yhdmp.net", "https");
                                        } catch (StringIndexOutOfBoundsException e_1) {
                                            // When both tries throw, the button still appears,
                                            // with a fixed fallback link and a failure label as
                                            // its name.
                                            episode_link_new = "http://b.mstat.top/";
                                            episode_name = "加载失败";
                                        }
                                    }
                                    // A final copy is needed so that the anonymous listeners below
                                    // can capture the link.
                                    final String episode_link = episode_link_new;
                                    //创建剧集按钮
                                    Button episodesbutton = new Button(YhdmpDetailsActivity.this);
                                    episodesbutton.setText(episode_name);
                                    if (UIUtils.isDarkMode(YhdmpDetailsActivity.this)) {
                                        episodesbutton.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                        episodesbutton.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    episodesbutton.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            // The dialog's which index points into this array, and
                                            // the branches compare against the same strings, so
                                            // the labels and the checks must stay in step.
                                            final String[] longClickSelection = new String[]{"在浏览器中打开", "添加到稍后再看"};
                                            AlertDialog.Builder builder = new AlertDialog.Builder(YhdmpDetailsActivity.this);
                                            builder.setTitle("选择操作");
                                            builder.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (longClickSelection[which].toString().equals("在浏览器中打开")) {
                                                        IntentUtils.openUrl(episode_link, YhdmpDetailsActivity.this);
                                                    } else if (longClickSelection[which].toString().equals("添加到稍后再看")) {
                                                        // A random double in [0,1) serves as the id passed
                                                        // to createWWCFormat.
                                                        double id = Math.random();//唯一识别码
                                                        // The entry title is the show name, a space and the
                                                        // button text, which is the episode name or the
                                                        // failure label.
                                                        String wwcf = new WaitingWatchUtils().createWWCFormat(id, "Yhdmp", name + " " + episodesbutton.getText(), episode_link);
                                                        new WaitingWatchUtils().insertKeyword(wwcf, YhdmpDetailsActivity.this);
                                                        Toast.makeText(YhdmpDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            builder.create().show();
                                            // Returning true consumes the long press, so the tap
                                            // handler does not also open the episode.
                                            return true;
                                        }
                                    });
                                    episodesbutton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Only the episode link is passed to the player
                                            // screen.
                                            startActivity(new Intent(YhdmpDetailsActivity.this, YhdmpViewActivity.class)
                                                    .putExtra("url", episode_link));
                                        }
                                    });
                                    episodes.addView(episodesbutton);
                                }
                                // This is the same frame as playlistframe; the row goes in after
                                // the title added above, so each title sits directly over its
                                // buttons.
                                LinearLayout playlistframe_1 = findViewById(R.id.details_playlist_frame);
                                playlistframe_1.addView(episodes);
                            }
                        }
                    }
                });
            }
        });
        //设置夜间模式
        if (UIUtils.isDarkMode(YhdmpDetailsActivity.this)) {
            LinearLayout main_frame = findViewById(R.id.main_frame);
            main_frame.setBackgroundColor(getResources().getColor(R.color.grey_900));
            Toolbar toolbar_bar = findViewById(R.id.main_toolbar);
            toolbar_bar.setBackgroundColor(getResources().getColor(R.color.blue_600));
            TextView search_loading = findViewById(R.id.details_loading);
            search_loading.setTextColor(getResources().getColor(R.color.grey_400));
            TextView bgmintro = findViewById(R.id.bgmintro);
            bgmintro.setTextColor(getResources().getColor(R.color.grey_400));
            TextView introducet = findViewById(R.id.details_introduce_content);
            introducet.setTextColor(getResources().getColor(R.color.grey_600));
            bgmtitle.setTextColor(getResources().getColor(R.color.grey_200));
            bgminfo.setTextColor(getResources().getColor(R.color.grey_300));
        }
    }

}
