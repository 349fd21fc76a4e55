/*
 * Runs a keyword search against the site's search page and shows each hit as a list row, built
 * from fixed-marker slices of the returned HTML. onCreate reads the "keyword" and "page" extras,
 * builds the query URL and enqueues one OkHttp call. The callback runs on a worker thread, so
 * every view change is posted back through runOnUiThread. The result HTML is cut into one piece
 * per result cell, and each cell's title, key/value info, description, poster and link are bound
 * into an inflated row. Tapping a row opens AgeFansDetailsActivity with those values. Below the
 * rows, a footer either marks the end of the list or offers a button that relaunches this activity
 * for the next page.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.xutils.x;

/**
 * Holds no fields; all state lives in final locals that onCreate's anonymous listeners capture, so
 * each launch is one page of one query.
 */
public class AgeFansActivity extends Activity {

    /**
     * Styles the screen, starts the request and returns at once; the results are added later by
     * the callback, which runs only after onCreate has finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_agefans);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgeFansActivity.this.finish();
            }
        });
        
        // page arrives as a string, is sent unchanged as a query parameter, and is parsed to an
        // int only after the rows are built.
        final String keyword = getIntent().getStringExtra("keyword");
        final String page = getIntent().getStringExtra("page");
        
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("query",keyword);
        params.put("page",page);
        // UrlUtils.getParamUrl turns the map into the query string; a HashMap gives no fixed order
        // for the two parameters.
        String url = UrlUtils.getParamUrl("https://www.agemys.net/search",params);
        
        // Each launch uses a new client, and enqueue runs the request off the main thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        
        client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // On a network failure the loading TextView stays visible and shows the
                    // exception text after the "加载失败" (load failed) prefix.
                    AgeFansActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView mView = findViewById(R.id.search_loading);
                                mView.setText("加载失败：" + e.toString());
                            }
                        });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // string() reads the whole body on the worker thread, where blocking I/O is
                    // allowed; only the finished String is handed to the UI thread.
                    final String data = response.body().string();
                    AgeFansActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A zero result counter is checked first; it shows "no related
                                // results" and returns before any slicing, so an empty search
                                // never reaches the substring calls.
                                if (data.contains("<span id=\"result_count\">0纪录</span>")) {
                                    TextView mView = findViewById(R.id.search_loading);
                                    mView.setText("没有找到相关结果");
                                    return;
                                }
                                // The rate-limit case matches only when the whole body equals that
                                // text; the user then sees the message without its prefix.
                                if (data.equals("ipchk:操作太频繁 请稍后再试")) {
                                    TextView mView = findViewById(R.id.search_loading);
                                    mView.setText("操作太频繁 请稍后再试");
                                }
                                // An error status, or any other page without the result block,
                                // is reported as a failure instead of being sliced.
                                else if (!response.isSuccessful() || !data.contains("<div class=\"blockcontent1\">") || !data.contains("<div class=\"blockcontent\">")) {
                                    TextView mView = findViewById(R.id.search_loading);
                                    mView.setText("加载失败：HTTP " + response.code());
                                }
                                else {
                                    ((TextView)findViewById(R.id.search_loading)).setVisibility(View.GONE);
                                    // Both markers were checked for presence just above, so
                                    // neither indexOf call returns -1 here; the slice starts at
                                    // the first results block and ends at the last block marker.
                                    String tree = data.substring(
                                        data.indexOf("<div class=\"blockcontent1\">"),
                                        data.lastIndexOf("<div class=\"blockcontent\">")
                                    );
                                    // The text before the first cell ends up in element 0, so the
                                    // loop starts at 1; for example, three cells give an array of
                                    // length 4.
                                    String[] tree_arr = tree.split("<div class=\"cell blockdiff");
                                    for (int i = 1;i < tree_arr.length;i++) {
                                        String tree_temp = tree_arr[i];
                                        // The offset 25 is the length of the name marker, so the
                                        // slice starts right after it and runs to the kvs block.
                                        // It is wrapped in a div with id "name" so that Jsoup can
                                        // parse the partial markup, and text() then drops the tags
                                        // and entities.
                                        final String item_name = Jsoup.parse(
                                            "<div id=\"name\"><a href=\"#\">" +
                                            tree_temp.substring(
                                                tree_temp.indexOf("class=\"cell_imform_name\">") + 25,
                                                tree_temp.lastIndexOf("<div class=\"cell_imform_kvs\">")
                                            )
                                        ).getElementById("name").text();
                                        // The offset 29 is the length of the kvs marker. Splitting
                                        // on each row's opening div again puts the leading text in
                                        // element 0.
                                        String[] item_info_arr = tree_temp.substring(
                                            tree_temp.indexOf("<div class=\"cell_imform_kvs\">") + 29,
                                            tree_temp.indexOf("<div class=\"cell_imform_btns\">")
                                        ).split("<div class=\"cell_imform_kv\">");
                                        // Builds one line per info row, with tag and value joined
                                        // directly; for example, two rows give
                                        // "tagAvalueA\ntagBvalueB\n", ending in a newline.
                                        final StringBuilder item_info_packed = new StringBuilder();
                                        // Each row is parsed once for its tag and once for its
                                        // value, and first() takes the first match of each class.
                                        for (int o = 1;o < item_info_arr.length;o++) {
                                            String item_info_tag = Jsoup.parse(
                                                item_info_arr[o]
                                            ).getElementsByClass("cell_imform_tag").first().text();
                                            String item_info_value = Jsoup.parse(
                                                item_info_arr[o]
                                            ).getElementsByClass("cell_imform_value").first().text();
                                            item_info_packed.append(item_info_tag).append(item_info_value).append("\n");
                                        }
                                        // The description comes from parsing the whole cell, not
                                        // from a substring.
                                        final String item_introduce = Jsoup.parse(
                                            tree_temp
                                        ).getElementsByClass("cell_imform_desc").first().text();
                                        // The offset 7 is the length of the quoted src marker, so
                                        // the raw path runs from there to the alt attribute.
                                        // pathConvert receives it with the site host and the https
                                        // scheme.
                                        final String item_image = UrlUtils.pathConvert(
                                            tree_temp.substring(
                                                tree_temp.indexOf("\" src=\"") + 7,
                                                tree_temp.indexOf("\" alt=\"")
                                            ),
                                            "www.agemys.net","https"
                                        );
                                        // The offset 9 is the length of the anchor marker, so the
                                        // link is the href that ends at the poster anchor's class
                                        // attribute. It becomes both the details URL and the
                                        // long-press target.
                                        final String item_link = UrlUtils.pathConvert(
                                            tree_temp.substring(
                                                tree_temp.indexOf("<a href=\"") + 9,
                                                tree_temp.indexOf("\" class=\"cell_poster\">")
                                            ),
                                            "www.agemys.net","https"
                                        );
                                        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                        );
                                        // The row is inflated with a null parent, which drops the
                                        // layout's own root params, so full-width params are set
                                        // on it explicitly.
                                        View mView = LayoutInflater.from(
                                            AgeFansActivity.this
                                        ).inflate(
                                            R.layout.common_image_title_subtitle_list_widget, null
                                        );
                                        mView.setLayoutParams(mParams);
                                        ((TextView)mView.findViewById(R.id.common_itst_list_title)).setText(
                                            item_name
                                        );
                                        // In dark mode the divider and both text colours are
                                        // overridden per row, because the rows are created after
                                        // the screen-level styling at the end of onCreate.
                                        if (UIUtils.isDarkMode(AgeFansActivity.this)) {
                                            ((LinearLayout)mView.findViewById(R.id.main_hr_1)).setBackgroundColor(
                                                AgeFansActivity.this.getResources().getColor(R.color.grey_800)
                                            );
                                            ((TextView)mView.findViewById(R.id.common_itst_list_title)).setTextColor(
                                                AgeFansActivity.this.getResources().getColor(R.color.grey_400)
                                            );
                                            ((TextView)mView.findViewById(R.id.common_itst_list_subtitle)).setTextColor(
                                                AgeFansActivity.this.getResources().getColor(R.color.grey_600)
                                            );
                                        }
                                        // xUtils loads the poster into the row's ImageView on its
                                        // own, without holding up this loop.
                                        x.image().bind(
                                            ((ImageView)mView.findViewById(R.id.common_itst_list_image)), 
                                            item_image
                                        );
                                        ((TextView)mView.findViewById(R.id.common_itst_list_subtitle)).setText(
                                            item_info_packed.toString()
                                        );
                                        ((LinearLayout)mView.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View v) {
                                                    // Returning true consumes the long press, so the
                                                    // click handler below does not also fire.
                                                    IntentUtils.openUrl(item_link,AgeFansActivity.this);
                                                    return true;
                                                }
                                            });
                                        ((LinearLayout)mView.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Passes everything already scraped, so the details
                                                    // screen can show the title, poster, info and
                                                    // description at once; only the url is fetched again
                                                    // there.
                                                    startActivity(new Intent(
                                                        AgeFansActivity.this,
                                                        AgeFansDetailsActivity.class
                                                    ).putExtra(
                                                        "url",item_link
                                                    ).putExtra(
                                                        "name",item_name
                                                    ).putExtra(
                                                        "image",item_image
                                                    ).putExtra(
                                                        "info",item_info_packed.toString()
                                                    ).putExtra(
                                                        "introduce",item_introduce
                                                    ));
                                                }
                                            });
                                        ((LinearLayout)findViewById(R.id.search_result)).addView(mView);
                                        // The result container is shown once, when the first row
                                        // has been added.
                                        if (i == 1) {
                                            ((LinearLayout)findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                                        }
                                    }
                                    // The pager area runs from the first block marker to the
                                    // centred footer div; the total result count is read from
                                    // inside it.
                                    String total = data.substring(
                                        data.indexOf("<div class=\"blockcontent\">"),
                                        data.indexOf("<div style=\"text-align: center; line-height: 36px;\">")
                                    );
                                    // The offset 24 skips the count span's marker. The page count
                                    // is the result count divided by 24, rounded up: 50 results
                                    // give ceil(50/24d) = 3 pages and 48 give 2. The d suffix
                                    // forces floating-point division, since integer division would
                                    // truncate before ceil.
                                    int total_count = (int)Math.ceil(
                                        Integer.parseInt(
                                            total.substring(
                                                total.indexOf("<span id=\"result_count\">") + 24,
                                                total.indexOf("纪录</span>")
                                            )
                                        ) / 24d
                                    );
                                    // The current page number is needed both to compare against
                                    // total_count and to build the next page's extra.
                                    int page_current = Integer.parseInt(page);
                                    // An end-of-list label ("已经到底啦~", reached the bottom) is
                                    // prepared for the two cases that end the list.
                                    TextView mView = new TextView(AgeFansActivity.this);
                                    mView.setText("已经到底啦~");
                                    if (UIUtils.isDarkMode(AgeFansActivity.this)) {
                                        mView.setTextColor(
                                            AgeFansActivity.this.getResources().getColor(R.color.grey_500)
                                        );
                                    }
                                    mView.setPadding(40,40,40,40);
                                    mView.setGravity(Gravity.CENTER);
                                    // A single page of results gets only the end label, whatever
                                    // page was requested.
                                    if (total_count == 1) {
                                        ((LinearLayout)findViewById(R.id.search_result)).addView(mView);
                                    }
                                    else {
                                        // On the last page of several, only the end label is
                                        // added; on any other page the counter and the next button
                                        // are added instead.
                                        if (page_current == total_count) {
                                            ((LinearLayout)findViewById(R.id.search_result)).addView(mView);
                                        }
                                        else {
                                            // Shows "page: current / total" above the button, for
                                            // example "页数：1 / 3 页".
                                            TextView mView2 = new TextView(AgeFansActivity.this);
                                            mView2.setPadding(40,40,40,0);
                                            mView2.setText("页数：" + page_current + " / " + total_count + " 页");
                                            if (UIUtils.isDarkMode(AgeFansActivity.this)) {
                                                mView2.setTextColor(
                                                    AgeFansActivity.this.getResources().getColor(R.color.grey_500)
                                                );
                                            }
                                            mView2.setGravity(Gravity.CENTER);
                                            // The wrapper LinearLayout centres the button and adds
                                            // bottom spacing.
                                            LinearLayout mLinear = new LinearLayout(AgeFansActivity.this);
                                            mLinear.setPadding(40,10,40,60);
                                            mLinear.setGravity(Gravity.CENTER);
                                            Button mButton = new Button(AgeFansActivity.this);
                                            mButton.setText("下一页");
                                            if (UIUtils.isDarkMode(AgeFansActivity.this)) {
                                                mButton.setBackgroundColor(
                                                    AgeFansActivity.this.getResources().getColor(R.color.grey_800)
                                                );
                                                mButton.setTextColor(
                                                    AgeFansActivity.this.getResources().getColor(R.color.grey_400)
                                                );
                                            }
                                            mButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Opens a new instance with the same keyword and
                                                        // page+1, so page "2" launches page "3". The current
                                                        // one is finished, so Back does not return through
                                                        // earlier pages.
                                                        startActivity(new Intent(
                                                            AgeFansActivity.this,
                                                            AgeFansActivity.class
                                                        ).putExtra(
                                                            "keyword",keyword
                                                        ).putExtra(
                                                            "page",""+(page_current + 1)
                                                        ));
                                                        AgeFansActivity.this.finish();
                                                    }
                                                });
                                            mLinear.addView(mButton);
                                            ((LinearLayout)findViewById(R.id.search_result)).addView(mView2);
                                            ((LinearLayout)findViewById(R.id.search_result)).addView(mLinear);
                                        }
                                    }
                                }
                            }
                        });
                }
            });
        
        // These screen-level dark colours are always applied before any result view appears,
        // because the callback's runnable is posted behind this still-running onCreate.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout)findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar)findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView)findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
