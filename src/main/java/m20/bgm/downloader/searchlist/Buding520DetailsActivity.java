/*
 * Shows one title's details and its episode buttons, using the url, name, image and info extras
 * set by Buding520Activity. onCreate fills the header from the extras at once, then starts two
 * separate OkHttp calls: one downloads the poster bytes for WidgetUtils to style the info frame,
 * and the other fetches the details page HTML. That page must contain the first episode tab. Its
 * description is read with Jsoup, and the tab's markup is cut by string search into one button per
 * anchor. A tap opens ContentPlayerActivity with the episode link and a script; a long press
 * offers a browser or the watch-later list through WaitingWatchUtils.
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
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class Buding520DetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buding520_details);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // url is final because the page callback captures it; name_extra is assigned only once, so
        // the dialog listener can capture it as well.
        final String url;
        String name_extra, image, info;
        url = getIntent().getStringExtra("url");
        name_extra = getIntent().getStringExtra("name");
        image = getIntent().getStringExtra("image");
        info = getIntent().getStringExtra("info");
        ((TextView) findViewById(R.id.details_bgmtitle)).setText(name_extra);
        ((TextView) findViewById(R.id.details_bgminfo)).setText(info);
        // The poster is shown with corners rounded by 5 dp converted to pixels; this display load
        // is separate from the byte download below.
        x.image().bind((ImageView) findViewById(R.id.details_bgmimage), image, new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());
        { //加载图片（取色）
            // A second request for the same image URL, so that the raw bytes can be handed to
            // WidgetUtils; the two loads may finish in either order.
            final OkHttpClient okhttp_image = new OkHttpClient();
            okhttp_image.newCall(new Request.Builder().url(image).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed poster download is only logged; the info frame keeps its layout
                    // background and the rest of the page still loads.
                    Log.e("image_load", e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final byte[] data;
                    // bytes() reads the whole body on the network thread, and only the byte array
                    // is passed on to the UI runnable.
                    data = response.body().bytes();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dark-mode check chooses which WidgetUtils variant styles the
                            // frame from the image bytes.
                            if (UIUtils.isDarkMode(Buding520DetailsActivity.this)) {
                                WidgetUtils.setBgmInfoBackgroundDark(data, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                            } else {
                                WidgetUtils.setBgmInfoBackground(data, (LinearLayout) findViewById(R.id.details_bgminfo_frame));
                            }
                        }
                    });
                }
            });
        }
        OkHttpClient okhttp = new OkHttpClient();
        // Requests the details page itself; everything below depends on this HTML.
        okhttp.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure text is posted to the UI thread because OkHttp calls back on its own
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.details_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before hopping threads; response.isSuccessful() and code() are
                // still read inside the runnable.
                final String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error status, or any other page without the episode tab, is reported
                        // as a failure.
                        if (!response.isSuccessful() || !data.contains("<div id=\"stab11\"")) {
                            ((TextView) findViewById(R.id.details_loading)).setText("加载失败：HTTP " + response.code());
                            // For example, a 200 page without the tab shows "加载失败：HTTP 200".
                            // Returning here leaves the info frame, introduction and playlist
                            // sections untouched.
                            return;
                        }
                        ((TextView) findViewById(R.id.details_loading)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);
                        // Only the first element with class des2 is used; if the page has none,
                        // the description is empty.
                        String description = Jsoup.parse(data).getElementsByClass("des2").eq(0).text();
                        ((TextView) findViewById(R.id.details_introduce_content)).setText(description);
                        ((LinearLayout) findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);
                        // 集数列表
                        TextView list_title = new TextView(Buding520DetailsActivity.this);
                        // The heading is built in code rather than in the layout, and it is added
                        // to the playlist frame before the button grid.
                        list_title.setText("剧集列表");
                        if (UIUtils.isDarkMode(Buding520DetailsActivity.this)) {
                            list_title.setTextColor(getResources().getColor(R.color.grey_400));
                        } else {
                            list_title.setTextColor(getResources().getColor(R.color.grey_800));
                        }
                        // The size is in sp, the default unit of setTextSize, while the 15 of
                        // bottom padding on the next line is in pixels.
                        list_title.setTextSize(15);
                        list_title.setPadding(0, 0, 0, 15);
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(list_title);
                        // Cuts out the markup between the stab11 and stab12 divs, the first
                        // episode tab. A page without a stab12 after stab11 (a show with one tab)
                        // ends the tab at the close of its list.
                        int stab11 = data.indexOf("<div id=\"stab11\""), stab12 = data.indexOf("<div id=\"stab12\"", stab11);
                        // For markup like ...<div id="stab11"><ul><li><a
                        // href="/p/1.html">E1</a></li>...<div id="stab12"..., raw_list runs from
                        // the stab11 tag up to, but not including, the stab12 tag.
                        String raw_list = data.substring(stab11, stab12 < 0 ? data.indexOf("</ul>", stab11) : stab12);
                        // Commented-out anchors that start with "<!-- <li><a" become spans first,
                        // so the split on "<a " does not turn them into entries.
                        String[] lists = raw_list.replaceAll("<!-- <li><a", "<span").split("<a ");
                        // FlexWrap.WRAP lets the buttons flow onto new rows when a row is full,
                        // instead of overflowing one line.
                        FlexboxLayout buttons = new FlexboxLayout(Buding520DetailsActivity.this);
                        buttons.setPadding(0, 0, 0, 35);
                        buttons.setFlexWrap(FlexWrap.WRAP);
                        // Starts at 1 because lists[0] holds the markup before the first anchor.
                        for (int i = 1; i < lists.length; i++) {
                            // For the piece href="/p/1.html">E1</a>..., the text after href=" and
                            // up to the first "> is /p/1.html, which pathConvert then gets with a
                            // fixed host and https.
                            final String link = UrlUtils.pathConvert(lists[i].substring(lists[i].indexOf("href=\"") + 6, lists[i].indexOf("\">")), "buding3.com", "https");
                            // 剧集名称
                            String name = Jsoup.parse("<p id=\"name\">" + lists[i].substring(lists[i].indexOf("\">") + 2, lists[i].indexOf("</a>")) + "</p>").getElementById("name").text();
                            final Button buttons_item = new Button(Buding520DetailsActivity.this);
                            buttons_item.setText(name);
                            if (UIUtils.isDarkMode(Buding520DetailsActivity.this)) {
                                buttons_item.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                buttons_item.setTextColor(getResources().getColor(R.color.grey_400));
                            }
                            buttons_item.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    // The dialog's choice index i picks from this array, and the
                                    // branches below compare its text, so the labels must match
                                    // the strings tested.
                                    final String[] longclicklist = {"在浏览器中打开", "添加到稍后再看"};
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Buding520DetailsActivity.this);
                                    builder.setTitle("选择操作");
                                    builder.setItems(longclicklist, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialoginterface, int i) {
                                            if (longclicklist[i].toString().equals("在浏览器中打开")) {
                                                IntentUtils.openUrl(link, Buding520DetailsActivity.this);
                                            } else if (longclicklist[i].toString().equals("添加到稍后再看")) {
                                                //生成随机id
                                                double random_id = Math.random();
                                                // The entry's title is the show name, a space and
                                                // the button label, e.g. "Show E1", with the episode
                                                // link as its address.
                                                String waitingwatch_format = new WaitingWatchUtils().createWWCFormat(random_id, "布丁520", name_extra + " " + buttons_item.getText(), link);
                                                // The formatted entry is stored through
                                                // WaitingWatchUtils, and then the toast confirms it.
                                                new WaitingWatchUtils().insertKeyword(waitingwatch_format, Buding520DetailsActivity.this);
                                                Toast.makeText(Buding520DetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    builder.create().show();
                                    // Consumes the long press so the button's tap listener does
                                    // not also open the player.
                                    return true;
                                }
                            });
                            buttons_item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // module_type carries a script string prefixed with
                                    // {PARAM_JS_CODE}; the script checks every 500 ms for an
                                    // element with id playiframe and, once one is found, points
                                    // the page at its src.
                                    startActivity(new Intent(Buding520DetailsActivity.this, ContentPlayerActivity.class).putExtra("play_url", link).putExtra("module_name", "buding520").putExtra("module_type", "{PARAM_JS_CODE}setInterval(function(){\n" +
                                            "    if (document.getElementById(\"playiframe\") == null) {\n" +
                                            "    } else {\n" +
                                            "        window.location.href = document.getElementById(\"playiframe\").src;\n" +
                                            "    }\n" +
                                            "}, 500);"));
                                }
                            });
                            // Each button joins the flex grid. The grid is attached to the
                            // playlist frame only after the loop, so a page whose tab has no
                            // anchors shows just the heading.
                            buttons.addView(buttons_item);
                        }
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(buttons);
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        // Only the static views are recoloured here; the buttons and heading built in the callback
        // get their dark colours when they are created.
        if (UIUtils.isDarkMode(Buding520DetailsActivity.this)) {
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
