/*
 * Shows one search result's details and its episode lists. The title, subtitle and thumbnail from
 * the intent are shown at once. Two independent background requests follow: one downloads the
 * thumbnail bytes to set the info frame's background, and one fetches the details page HTML. That
 * page fills in the title and description, then builds one labelled section of episode buttons per
 * playlist tab. A tap on a button opens Dmd55ViewActivity with the episode link, and a long press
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
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;
import m20.bgm.downloader.utils.WaitingWatchUtils;
import m20.bgm.downloader.utils.WidgetUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class Dmd55DetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmd55_details);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view){
                finish();
            }
        });

        // These extras come from the search list row. They fill the header while the network
        // requests are still pending.
        Intent intent = getIntent();
        final String name = intent.getStringExtra("name");
        final String image = intent.getStringExtra("image");
        final String introduce = intent.getStringExtra("introduce");
        final String url = intent.getStringExtra("url");

        ((TextView)findViewById(R.id.details_bgmtitle)).setText(name);
        ((TextView)findViewById(R.id.details_bgminfo)).setText(introduce);
        // The corner radius is 5 dp, turned into pixels for the current screen density.
        x.image().bind((ImageView)findViewById(R.id.details_bgmimage),
                image, new ImageOptions.Builder().setRadius(DensityUtil.dip2px(5)).build());

        // The thumbnail is downloaded a second time, apart from the xUtils binding, because
        // WidgetUtils needs the raw bytes to style the background. A failure is only logged, and
        // the frame keeps its layout background.
        OkHttpClient imageloadclient = new OkHttpClient();
        Request imageloadrequest = new Request.Builder().url(image).build();
        imageloadclient.newCall(imageloadrequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("image_load", e.toString());
            }
            @Override
            public void onResponse(Call call, Response responce) throws IOException {
                // The bytes are read on the callback thread, and only the view update is posted to
                // the UI thread.
                byte[] imageData = responce.body().bytes();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dark or light background variant is picked from the current theme
                        // mode when the bytes arrive.
                        if (UIUtils.isDarkMode(Dmd55DetailsActivity.this)) {
                            WidgetUtils.setBgmInfoBackgroundDark(imageData,
                                    ((LinearLayout) findViewById(R.id.details_bgminfo_frame)));
                        } else {
                            WidgetUtils.setBgmInfoBackground(imageData,
                                    ((LinearLayout) findViewById(R.id.details_bgminfo_frame)));
                        }
                    }
                });
            }
        });

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.details_loading)).setText("加载失败："  + e.toString());
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response responce) throws IOException {
                // As with the image, the whole body is read off the main thread before the UI
                // runnable captures it.
                String data = responce.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error status is reported as a failure instead of an empty details page.
                        if (!responce.isSuccessful()) {
                            ((TextView) findViewById(R.id.details_loading)).setText("加载失败：HTTP " + responce.code());
                            return;
                        }
                        ((TextView) findViewById(R.id.details_loading)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.details_bgminfo_frame)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.details_playlist_frame)).setVisibility(View.VISIBLE);

                        // The page title replaces the extra's title in the header only. The name
                        // captured for watch-later entries stays the value from the intent.
                        try {
                            ((TextView) findViewById(R.id.details_bgmtitle)).setText(
                                    Jsoup.parse(data).getElementsByClass("info-title").first().text());
                            String orig_introduce = Jsoup.parse(data).getElementsByClass("des").first().text();
                            ((TextView) findViewById(R.id.details_introduce_content)).setText(orig_introduce);
                            ((LinearLayout) findViewById(R.id.details_introduce)).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            // Any failure in this block, such as a missing class where first()
                            // yields nothing, is only logged, and the introduction section stays
                            // hidden. The playlist block below still runs.
                            Log.e("dmd55_bgminfo", e.toString());
                        }

                        try {
                            // div-tabs from-tabs 字串
                            String tabbar_detects = data.substring(data.indexOf("<div class=\"tabs from-tabs\">"), data.indexOf("<div class=\"tabs-list current-tab\">"));
                            String[] tabbar_detect = tabbar_detects.split("<label");

                            // tab-list 字串
                            String epListsText = data.substring(data.indexOf("<div class=\"tabs-list current-tab\">"), data.indexOf("<div class=\"list0\"></div><div class=\"a960_index\"></div><div class=\"des_box\">"));
                            // Element 0 of each split is the text before the first match, so
                            // epLists[n] is the episode list for label n. The page must have at
                            // least as many lists as labels. Otherwise the index below throws and
                            // the catch ends the build.
                            String[] epLists = epListsText.split("<div class=\"tabs-list");

                            for (int listNum = 1; listNum < tabbar_detect.length; listNum++) {
                                // Sections are named by their index, "线路1", "线路2" and so on, not
                                // by the tab's own label text.
                                String line = "线路" + listNum;

                                // 每一个播放列表的文本说明
                                TextView lineNumberView = new TextView(Dmd55DetailsActivity.this);
                                lineNumberView.setText(line);
                                if (UIUtils.isDarkMode(Dmd55DetailsActivity.this)) {
                                    lineNumberView.setTextColor(getResources().getColor(R.color.grey_400));
                                } else {
                                    lineNumberView.setTextColor(getResources().getColor(R.color.grey_800));
                                }
                                // setTextSize with a plain number uses scaled pixels, so this is
                                // 15sp.
                                lineNumberView.setTextSize(15);
                                lineNumberView.setPadding(0, 0, 0, 15);
                                ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(lineNumberView);

                                // 每一个播放列表
                                FlexboxLayout epListFrame = new FlexboxLayout(Dmd55DetailsActivity.this);
                                epListFrame.setPadding(0, 0, 0, 35);
                                // Wrapping lets episode buttons flow onto further rows instead of
                                // overflowing one line.
                                epListFrame.setFlexWrap(FlexWrap.WRAP);

                                // Element 0 is the list's opening markup before the first item, so
                                // episodes start at index 1.
                                String[] tableResults = epLists[listNum].split("<li>");
                                for (int resNum = 1; resNum < tableResults.length; resNum++) {
                                    // 9 is the length of the href prefix, so the cut takes the
                                    // link up to its target attribute and passes it to
                                    // UrlUtils.pathConvert.
                                    String epLink = UrlUtils.pathConvert(
                                            tableResults[resNum].substring(
                                                    tableResults[resNum].indexOf("<a href=\"") + 9,
                                                    tableResults[resNum].indexOf("\" target=\"_blank\">")), "www.dmd85.com", "http");
                                    // The button label is the text of the item's first anchor.
                                    String epNameString = Jsoup.parse(tableResults[resNum])
                                                    .getElementsByTag("a").first().text();

                                    Button button = new Button(Dmd55DetailsActivity.this);
                                    button.setText(epNameString);

                                    if (UIUtils.isDarkMode(Dmd55DetailsActivity.this)) {
                                        button.setBackgroundColor(getResources().getColor(R.color.grey_900));
                                        button.setTextColor(getResources().getColor(R.color.grey_400));
                                    }

                                    button.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            // The dialog dispatches on the chosen label text, so
                                            // the strings in this array and in the checks below
                                            // must match exactly.
                                            final String[] selectActivator = {"在浏览器中打开", "添加到稍后再看"};
                                            AlertDialog.Builder builder =
                                                    new AlertDialog.Builder(Dmd55DetailsActivity.this);
                                            builder.setTitle("选择操作");
                                            builder.setItems(selectActivator, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int select_number) {
                                                    if (selectActivator[select_number].toString().equals("在浏览器中打开")) {
                                                        IntentUtils.openUrl(epLink, Dmd55DetailsActivity.this);
                                                    } else if (selectActivator[select_number].toString().equals("添加到稍后再看")) {
                                                        // seed 随机生成
                                                        double rand_num = Math.random();
                                                        String itemData = new WaitingWatchUtils().createWWCFormat(
                                                                rand_num, "动漫岛", name +" "+ button.getText(), epLink);
                                                        // The entry string from createWWCFormat is handed to
                                                        // insertKeyword, and the toast is shown right after
                                                        // that call returns.
                                                        new WaitingWatchUtils().insertKeyword(
                                                                itemData, Dmd55DetailsActivity.this);
                                                        Toast.makeText(Dmd55DetailsActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            builder.create().show();
                                            return true;
                                        }
                                    });

                                    button.setOnClickListener(new View.OnClickListener () {
                                        @Override
                                        public void onClick(View view) {
                                            // A plain tap passes only the episode link to the
                                            // player activity.
                                            startActivity(new Intent(Dmd55DetailsActivity.this, Dmd55ViewActivity.class)
                                                    .putExtra("url", epLink));
                                        }
                                    });
                                    epListFrame.addView(button);
                                }
                                ((LinearLayout) findViewById(R.id.details_playlist_frame)).addView(epListFrame);
                            }

                        } catch (Exception e) {
                            // An exception here stops the build, but sections already added stay
                            // on screen.
                            Log.e("dmd55_loadep", e.toString());
                        }

                    }
                });
            }
        });

        // These colors are set before either response is handled, since posted UI runnables wait
        // for onCreate to return.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(
                    getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.details_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.bgmintro)).setTextColor(getResources().getColor(R.color.grey_400));
            ((TextView) findViewById(R.id.details_introduce_content)).setTextColor(getResources().getColor(R.color.grey_600));
            ((TextView) findViewById(R.id.details_bgmtitle)).setTextColor(getResources().getColor(R.color.grey_200));
            ((TextView) findViewById(R.id.details_bgminfo)).setTextColor(getResources().getColor(R.color.grey_300));
        }

    }

}
