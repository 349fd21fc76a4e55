/*
 * Shows one search result's details and its episode lists. The title, cover, info lines and
 * introduction arrive as intent extras from the search list. Two independent requests run in the
 * background: one fetches the cover bytes to build the info block's background, and the other
 * fetches the detail page, whose HTML is sliced into play sources and episode buttons. The two
 * callbacks can finish in either order and post their view work to the UI thread. Tapping an
 * episode opens OCOCViewActivity, and a long press offers opening it in a browser or saving it to
 * the watch-later list through WaitingWatchUtils.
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

/**
 * Keeps no fields; every listener captures the extras and parsed values as locals.
 */
public class OCOCDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ococ_details);

        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OCOCDetailsActivity.this.finish();
            }
        });

        // These extras are the ones OCOCActivity puts: name is the title, introduce1 the joined
        // details, introduce2 the actor line and introduce3 the type text.
        String bgmtitle = getIntent().getStringExtra("name");
        String bgmimage = getIntent().getStringExtra("image");
        String bgminfo1 = getIntent().getStringExtra("introduce1");
        String bgminfo2 = getIntent().getStringExtra("introduce2");
        String bgminfo3 = getIntent().getStringExtra("introduce3");
        String url = getIntent().getStringExtra("url");

        ((TextView) OCOCDetailsActivity.this.findViewById(R.id.details_bgmtitle)).setText(bgmtitle);
        ((TextView) OCOCDetailsActivity.this.findViewById(R.id.details_bgminfo)).setText(bgminfo1 + "\n" + bgminfo2);
        // xUtils loads the cover into the header image with corners rounded by 5 dp, converted to
        // pixels for the current screen density.
        x.image().bind(
                (ImageView) OCOCDetailsActivity.this.findViewById(R.id.details_bgmimage),
                bgmimage,
                new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build()
        );

        // The cover image is also fetched as bytes to build the info background
        OkHttpClient image_client = new OkHttpClient();
        // The same cover URL is requested a second time, independently of the xUtils load above.
        Request image_request = new Request.Builder().url(bgmimage).build();
        Call image_get = image_client.newCall(image_request);
        image_get.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed cover download is only logged, so the info frame keeps the background
                // from its layout.
                Log.e("image_load", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The bytes are read on the worker thread, and only the view update is posted to
                // the UI thread.
                byte[] data = response.body().bytes();
                OCOCDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The raw bytes and the info frame are passed to the dark or light variant
                        // of WidgetUtils, chosen by the current theme.
                        if (UIUtils.isDarkMode(OCOCDetailsActivity.this))
                            WidgetUtils.setBgmInfoBackgroundDark(
                                    data,
                                    (LinearLayout)OCOCDetailsActivity.this.findViewById(R.id.details_bgminfo_frame)
                            );
                        else
                            WidgetUtils.setBgmInfoBackground(
                                    data,
                                    (LinearLayout)OCOCDetailsActivity.this.findViewById(R.id.details_bgminfo_frame)
                            );
                    }
                });
            }
        });

        OkHttpClient okHttpClient;
        Request request;
        okHttpClient = new OkHttpClient();
        // The page URL is the one the search list built with UrlUtils.pathConvert.
        request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the loading text shows the exception, and the info,
                // playlist and introduction sections stay hidden.
                OCOCDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) OCOCDetailsActivity.this.findViewById(R.id.details_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // The body is consumed here on the worker thread, before the UI work is posted.
                final String data = response.body().string();
                OCOCDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) OCOCDetailsActivity.this.findViewById(R.id.details_loading)).setVisibility(View.GONE);
                        ((LinearLayout) OCOCDetailsActivity.this.findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);
                        ((LinearLayout) OCOCDetailsActivity.this.findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                        ((TextView) OCOCDetailsActivity.this.findViewById(R.id.details_introduce_content)).setText(bgminfo3);
                        ((LinearLayout) OCOCDetailsActivity.this.findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);

                        try {
                            // Episode lists sit between the first and last column-lft divs. If the
                            // marker appears only once the slice is empty and no sources are
                            // added. If it is missing, substring(-1, -1) throws and the catch
                            // below logs it.
                            String sources_html = data.substring(
                                    data.indexOf("<div class=\"column-lft\">"),
                                    data.lastIndexOf("<div class=\"column-lft\">")
                            );
                            // Element 0 of the split is text before the first play source and is
                            // skipped.
                            String[] sources = sources_html.split("<div class=\"playbox playlist clearfix\"");
                            for (int i = 1; i < sources.length; i++) {
                                String play_source = sources[i];
                                // Sources are labelled by their 1-based position, so the second
                                // source block is labelled with 2.
                                String source_title = "播放源 "+i;

                                TextView sttv = new TextView(OCOCDetailsActivity.this);
                                sttv.setText(source_title);
                                if (UIUtils.isDarkMode(OCOCDetailsActivity.this))
                                    sttv.setTextColor(getResources().getColor(R.color.grey_400));
                                else
                                    sttv.setTextColor(getResources().getColor(R.color.grey_800));
                                // The size is 15 sp, while the 15 of bottom padding is in pixels.
                                sttv.setTextSize(15);
                                sttv.setPadding(0, 0, 0, 15);
                                ((LinearLayout) OCOCDetailsActivity.this.findViewById(R.id.details_playlist_frame)).addView(sttv);

                                // Wrapping lets episode buttons flow onto new lines instead of
                                // overflowing the screen width.
                                FlexboxLayout flexboxLayout = new FlexboxLayout(OCOCDetailsActivity.this);
                                flexboxLayout.setPadding(0, 0, 0, 35);
                                flexboxLayout.setFlexWrap(FlexWrap.WRAP);

                                // Each <li> after the first split element holds one episode link.
                                String[] playlist = play_source.split("<li>");
                                for (int j = 1; j < playlist.length; j++) {
                                    final String episode = playlist[j];
                                    // The episode path runs between ' href=' and the first '>. In
                                    // ' href='/play/1-1-1.html'>EP1, that gives /play/1-1-1.html,
                                    // which then goes through pathConvert with the ococ.me host
                                    // and https scheme.
                                    final String lisurl = UrlUtils.pathConvert(
                                            episode.substring(
                                                    episode.indexOf("' href='")+"' href='".length(),
                                                    episode.indexOf("'>")
                                            ),
                                            "ococ.me",
                                            "https"
                                    );
                                    // The button label is the text of the episode's first anchor.
                                    final String lisname = Jsoup.parse(episode).getElementsByTag("a").first().text();

                                    Button button = new Button(OCOCDetailsActivity.this);
                                    button.setText(lisname);
                                    if (UIUtils.isDarkMode(OCOCDetailsActivity.this)) {
                                        button.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                        button.setTextColor(getResources().getColor(R.color.grey_400));
                                    }
                                    button.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            // The chosen item is matched by its label text, so
                                            // renaming an option here also requires changing the
                                            // comparisons below.
                                            final String[] longClickSelection = {"在浏览器中打开", "添加到稍后再看"};
                                            AlertDialog.Builder builder=new AlertDialog.Builder(OCOCDetailsActivity.this);
                                            builder.setTitle("选择操作");
                                            builder.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if(longClickSelection[which].toString().equals("在浏览器中打开")) {
                                                        IntentUtils.openUrl(lisurl, OCOCDetailsActivity.this);
                                                    } else if (longClickSelection[which].toString().equals("添加到稍后再看")) {
                                                        // A random double in [0, 1) serves as the entry's id
                                                        // passed to createWWCFormat.
                                                        double id = Math.random();

                                                        // The saved entry is labelled with the show title
                                                        // and the episode's button text, tagged OCOC, and
                                                        // points at the episode URL.
                                                        String wwc_format = (new WaitingWatchUtils()).createWWCFormat(id, "OCOC", ""+bgmtitle+" "+button.getText(), lisurl);
                                                        (new WaitingWatchUtils()).insertKeyword(wwc_format, OCOCDetailsActivity.this);
                                                        Toast.makeText(OCOCDetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            builder.create().show();
                                            // Returning true consumes the long press, so the tap
                                            // handler does not also open the player.
                                            return true;
                                        }
                                    });
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Only the episode URL is passed to the player screen.
                                            OCOCDetailsActivity.this.startActivity(
                                                    new Intent(OCOCDetailsActivity.this, OCOCViewActivity.class)
                                                            .putExtra("url", lisurl)
                                            );
                                        }
                                    });
                                    flexboxLayout.addView(button);
                                }
                                ((LinearLayout) OCOCDetailsActivity.this.findViewById(R.id.details_playlist_frame)).addView(flexboxLayout);
                            }
                        } catch (Exception e) {
                            // Any exception while parsing or building stops further sources from
                            // being added, but sources already added stay on screen.
                            Log.e("qimiqimi_playlist", e.toString());
                        }
                    }
                });
            }
        });

        // Dark-mode colours are set during onCreate, before either request has answered, so they
        // also cover sections that become visible later.
        if (UIUtils.isDarkMode(OCOCDetailsActivity.this)) {
            ((LinearLayout)OCOCDetailsActivity.this.findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView)findViewById(R.id.details_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView)findViewById(R.id.bgmintro)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView)findViewById(R.id.details_introduce_content)).setTextColor(getResources().getColor(R.color.grey_600));
            ((TextView)findViewById(R.id.details_bgmtitle)).setTextColor(getResources().getColor(R.color.grey_200));
            ((TextView)findViewById(R.id.details_bgminfo)).setTextColor(getResources().getColor(R.color.grey_300));
        }
    }
}
