/*
 * Shows the detail page for one show: the title, info text, cover image and introduction arrive as
 * intent extras, and the episode lists are scraped from the page at the "url" extra. onCreate
 * fills the static views at once, then starts two independent OkHttp requests: one for the cover
 * bytes, used as the info-frame background, and one for the page HTML. Each callback runs on an
 * OkHttp thread and hands its view work back with runOnUiThread. The HTML is cut into playlist
 * boxes and episode links by plain string splitting, and Jsoup is used only to turn small HTML
 * fragments into plain text. Each episode becomes a button that opens the player on tap and offers
 * a browser or later-watch choice on long press.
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
import org.jsoup.nodes.Element;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Activity with no fields; all state lives in onCreate's locals, which the callbacks and listeners
 * capture.
 */
public class SilisiliDetailsActivity extends Activity {

    /**
     * Sets up the screen synchronously and returns while both network calls are still pending. The
     * posted runnables can only run after this method ends, so the dark-mode colors at its end are
     * always applied before any callback adds views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silisili_details);

        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Every value comes from the launching intent; a missing extra yields null, which setText
        // shows as empty text.
        String bgm_name = getIntent().getStringExtra("name");
        String bgm_image = getIntent().getStringExtra("image");
        String bgm_info = getIntent().getStringExtra("info");
        String bgm_url = getIntent().getStringExtra("url");
        String bgm_introduce = getIntent().getStringExtra("introduce");
        ((TextView) findViewById(R.id.details_bgmtitle)).setText(bgm_name);
        ((TextView) findViewById(R.id.details_bgminfo)).setText(bgm_info);

        // xUtils binds the cover into the image view with corners rounded by 5 dp converted to
        // pixels; this binding is independent of the byte download that follows.
        x.image().bind(((ImageView) findViewById(R.id.details_bgmimage)), bgm_image,
                new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());
        //正文背景处理
        OkHttpClient client_image = new OkHttpClient();
        Request request_image = new Request.Builder()
                .url(bgm_image)
                .build();
        // Runs asynchronously; a failure is only logged, so the info frame keeps the background
        // defined in its layout.
        client_image.newCall(request_image).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully here on the OkHttp thread because it is blocking I/O, and
                // only the resulting byte array is handed to the UI runnable; no status check is
                // made before the bytes are passed on.
                byte[] imageData = response.body().bytes();
                SilisiliDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Picks the dark or light background helper from the current theme; both
                        // receive the raw image bytes and the info frame.
                        if (UIUtils.isDarkMode(SilisiliDetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imageData, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                        }
                    }
                });
            }
        });

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(bgm_url)
                .build();
        // Second, independent request for the detail page; its result decides whether the loading
        // text is replaced by an error or by the content.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure message goes into the loading view, which stays visible, so the info
                // frame and playlists remain hidden.
                SilisiliDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.details_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read as a string off the UI thread and before the status check, so the runnable
                // below only works with in-memory data.
                final String data = response.body().string();
                SilisiliDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Non-2xx responses show the HTTP code after the failure prefix and stop
                        // here, so nothing from the body is rendered; for example, a 404 shows
                        // 404.
                        if (!response.isSuccessful()) {
                            ((TextView) findViewById(R.id.details_loading)).setText("加载失败：HTTP " + response.code());
                            return;
                        }
                        ((TextView) findViewById(R.id.details_loading)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);

                        // The introduction comes from the intent rather than the page, so it is
                        // shown even if the playlist parsing below fails; errors here are only
                        // logged.
                        try {
                            ((TextView) findViewById(R.id.details_introduce_content)).setText(bgm_introduce);
                            ((LinearLayout) findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.e("silisili_introduce", e.toString());
                        }
                        try {
                            // Splitting on the playlist container's opening tag leaves everything
                            // before the first container in piece 0, which is why the loop starts
                            // at 1. A page with two containers gives three pieces and two
                            // iterations.
                            String[] playlist_list = data.split("<div class=\"play-pannel-box\">");
                            for (int i = 1; i < playlist_list.length; ++i) {
                                String playlist_box = playlist_list[i];
                                // The name runs from just past the right-aligned span's opening
                                // tag, whose 41 characters the offset skips, to the first closing
                                // span in the box. If the marker is absent, indexOf gives -1 and
                                // the start becomes 40; a range that runs backwards or past the
                                // end throws into the catch below, which stops all later
                                // playlists.
                                String playlist_name_html = playlist_box.substring(
                                        playlist_box.indexOf("<span class=\"nore text-muted pull-right\">") + 41,
                                        playlist_box.indexOf("</span>")
                                );
                                // Wrapping the fragment in a paragraph with a known id lets Jsoup
                                // decode entities and drop tags, so text() returns the plain name.
                                Element playlist_name_element = Jsoup.parse("<p id=\"name\">" + playlist_name_html + "</p>").getElementById("name");

                                //播放列表名称创建
                                TextView playlist_name = new TextView(SilisiliDetailsActivity.this);
                                playlist_name.setText(playlist_name_element.text());
                                // Right and bottom padding, in pixels, separate the name from the
                                // episode grid that follows.
                                playlist_name.setPadding(0, 0, 20, 20);
                                //暗色模式处理
                                if (UIUtils.isDarkMode(SilisiliDetailsActivity.this)) {
                                    playlist_name.setTextColor(getResources().getColor(R.color.grey_400));
                                } else {
                                    playlist_name.setTextColor(getResources().getColor(R.color.grey_800));
                                }
                                ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(playlist_name);

                                //主要内容
                                FlexboxLayout playlist = new FlexboxLayout(SilisiliDetailsActivity.this);
                                // A wrapping flexbox lets the episode buttons flow onto as many
                                // rows as needed, and the bottom padding spaces it from the next
                                // playlist's name.
                                playlist.setPadding(0, 0, 0, 35);
                                playlist.setFlexWrap(FlexWrap.WRAP);
                                // Each piece after the first begins right after an episode link's
                                // href quote, so the link target is the text up to the vo_al class
                                // attribute.
                                String[] episodes = playlist_box.split("<li ><a href=\"");
                                // The loop skips piece 0 and also the last three pieces. With ten
                                // pieces, j runs from 1 to 6 and gives six buttons; a box that
                                // splits into four or fewer pieces gives none.
                                for (int j = 1; j < episodes.length - 3; j++) {
                                    String episode = episodes[j];
                                    // The label starts 14 characters after the vo_al class marker,
                                    // which is the marker's length, and ends before the closing
                                    // anchor and list-item tags. It is then decoded through Jsoup
                                    // the same way as the playlist name.
                                    String episode_name_html = episode.substring(episode.indexOf("class=\"vo_al\">") + 14, episode.indexOf("</a></li>"));
                                    Element episode_name_element = Jsoup.parse("<p id=\"name\">" + episode_name_html + "</p>").getElementById("name");
                                    // The raw href goes to UrlUtils.pathConvert along with the
                                    // site host and the http scheme, and the result is the link
                                    // every listener below uses.
                                    String playLink = UrlUtils.pathConvert(
                                            episode.substring(0, episode.indexOf("\" class=\"vo_al\"")),
                                            "www.silisili.tv",
                                            "http"
                                    );

                                    //标签创建
                                    Button link_tag = new Button(SilisiliDetailsActivity.this);
                                    //暗色模式处理
                                    if (UIUtils.isDarkMode(SilisiliDetailsActivity.this)) {
                                        // Only dark mode gets explicit colors; in light mode the
                                        // button keeps the platform default look.
                                        link_tag.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                        link_tag.setTextColor(getResources().getColor(R.color.grey_400));
                                    }

                                    link_tag.setText(episode_name_element.text());
                                    // Long press offers two actions in a dialog, and returning
                                    // true consumes the press so the normal click does not also
                                    // start the player.
                                    link_tag.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            String[] long_click_selection = {"在浏览器中打开", "添加到稍后再看"};
                                            AlertDialog.Builder long_click_dialog = new AlertDialog.Builder(SilisiliDetailsActivity.this);
                                            long_click_dialog.setTitle("选择操作");
                                            //操作选择弹窗列表创建
                                            long_click_dialog.setItems(long_click_selection, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The chosen action is found by comparing the tapped
                                                    // label with the literals in the array, so renaming
                                                    // an option means changing both places.
                                                    if (long_click_selection[which].toString().equals("在浏览器中打开")) {
                                                        IntentUtils.openUrl(playLink, SilisiliDetailsActivity.this);
                                                    } else if (long_click_selection[which].toString().equals("添加到稍后再看")) {
                                                        // Each entry gets a fresh random double, the source
                                                        // label, the show name joined to the episode label
                                                        // by a space, and the link. The formatted entry is
                                                        // then stored through insertKeyword.
                                                        double random = Math.random();
                                                        String format = new WaitingWatchUtils().createWWCFormat(
                                                                random,
                                                                "嘶哩嘶哩",
                                                                bgm_name + " " + link_tag.getText(),
                                                                playLink
                                                        );
                                                        new WaitingWatchUtils().insertKeyword(format, SilisiliDetailsActivity.this);
                                                        // The toast appears right after insertKeyword
                                                        // returns; no result from it is checked.
                                                        Toast.makeText(SilisiliDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            AlertDialog alertDialog = long_click_dialog.create();
                                            alertDialog.show();
                                            return true;
                                        }
                                    });
                                    // A plain tap opens the player activity with the episode link,
                                    // a module name, and a module_type extra. That extra holds a
                                    // script that hides the site's header, footer, notices and
                                    // side panels by class name or id.
                                    link_tag.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(
                                                    new Intent(SilisiliDetailsActivity.this, ContentPlayerActivity.class)
                                                            .putExtra("play_url", playLink)
                                                            .putExtra("module_name", "silisili")
                                                            .putExtra("module_type",
                                                                    "{PARAM_JS_CODE}_bgd_function(function(){" +
                                                                            "document.getElementsByClassName('conch-headwrap conch-hasconch hl-hide-sm')[0].style.display = 'none';" +
                                                                            "document.getElementsByClassName('hl-player-notice hl-this-box hl-text-white')[0].style.display = 'none';" +
                                                                            "document.getElementsByClassName('hl-setups-op')[0].style.display = 'none';" +
                                                                            "document.getElementsByClassName('hl-col-xs-12 hl-playinfo-wrap')[0].style.display = 'none';" +
                                                                            "document.getElementsByClassName('hl-col-xs-12 hl-col-md-30w hl-col-lg-3 hl-playside-wrap')[0].style.display = 'none';" +
                                                                            "document.getElementsByClassName('conch-ctwrap hl-pa0')[0].style.display = 'none';" +
                                                                            "document.getElementById('conch-footer').style.display = 'none';" +
                                                                            "document.getElementById('conch-header').style.display = 'none';" +
                                                                            "});")
                                            );
                                        }
                                    });
                                    playlist.addView(link_tag);
                                }

                                // The playlist frame is revealed on the first playlist only. If
                                // the page has no playlist container, the loop never runs and the
                                // frame stays hidden even though the loading text is already gone.
                                if (i == 1) {
                                    ((LinearLayout) findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                                }

                                ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(playlist);
                            }
                        } catch (Exception e) {
                            // Any parse or view error ends playlist building; playlists and
                            // buttons that were already added stay on screen.
                            Log.e("silisili_playlist", e.toString());
                        }
                    }
                });
            }
        });

        //暗色模式处理
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) (findViewById(R.id.main_frame))).setBackgroundColor(getResources().getColor(R.color.grey_900));
            //toolbar容器设置
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            //加载
            ((TextView) findViewById(R.id.details_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            //简介标题
            ((TextView) findViewById(R.id.bgmintro)).setTextColor(getResources().getColor(R.color.grey_400));
            //简介内容
            ((TextView) findViewById(R.id.details_introduce_content)).setTextColor(getResources().getColor(R.color.grey_600));
            //动漫标题
            ((TextView) findViewById(R.id.details_bgmtitle)).setTextColor(getResources().getColor(R.color.grey_200));
            //动漫信息
            ((TextView) findViewById(R.id.details_bgminfo)).setTextColor(getResources().getColor(R.color.grey_300));
        }
    }

    /**
     * Returns the text between the first iframe src opening, whose 13 characters the offset skips,
     * and the last occurrence of the frameborder, border and marginwidth attribute run. For input
     * beginning with iframe src="A" followed by that run, it returns A; if either marker is
     * missing, the substring call can throw.
     */
    public static String parseSilisiliPlayerLink(String iframe_url_code) {
        return iframe_url_code.substring(
                iframe_url_code.indexOf("<iframe src=\"") + 13,
                iframe_url_code.lastIndexOf("\" frameborder=\"0\" border=\"0\" marginwidth=\"0\"")
        );
    }
}
