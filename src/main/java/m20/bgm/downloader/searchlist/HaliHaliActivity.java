/*
 * Runs a keyword search against a remote endpoint and lists the results as tappable rows. onCreate
 * sends the "keyword" extra as the q query parameter through OkHttp, and the callback reads the
 * body on the worker thread before handing it to the UI thread. There the body is either reported
 * as no results or parsed with Gson into Buding520JSONUtils entries. Each entry is inflated into a
 * row with a title, a thumbnail and an area, year and cast subtitle. A tap opens
 * HaliHaliDetailsActivity with the row's data, and a long press opens the row's link in a browser.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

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

import org.xutils.x;

public class HaliHaliActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_halihali);

        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // The search text arrives as the "keyword" extra from the caller and is sent unchanged as
        // the q parameter.
        String keyword = intent.getStringExtra("keyword");

        Map<String, Object> data = new HashMap<>();
        data.put("q", keyword);
        // A new client is made for this one request. The call is enqueued, so onCreate returns
        // before any result arrives and the callbacks run on an OkHttp worker thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(UrlUtils.getParamUrl("http://203.0.113.1:7755/ssszz.php", data))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures such as no connection or a timeout replace the loading text with the
                // exception text, and the result list stays hidden.
                HaliHaliActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载错误：" + e.toString());
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the UI thread, because string() performs the network
                // read and an OkHttp body can be consumed only once. Any status code reaches this
                // point, and only the body text decides what happens next.
                String data = response.body().string();
                HaliHaliActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty array, "[]" with any whitespace around it, counts as no
                        // results. Any other body hides the loading text and goes to the parser.
                        if (data.trim().equals("[]")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("没有找到相关条目");
                        } else {
                            ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                            try {
                                // Gson maps the JSON array onto Buding520JSONUtils. A body that is
                                // not a JSON array throws and lands in the catch below.
                                Buding520JSONUtils[] result = new Gson().fromJson(data, Buding520JSONUtils[].class);
                                for (int i = 0; i < result.length; i++) {
                                    final Buding520JSONUtils info = result[i];
                                    // Both links go through UrlUtils.pathConvert with a fixed host
                                    // and scheme, so the details page and the thumbnail loader get
                                    // the converted form.
                                    final String url = UrlUtils.pathConvert(info.getUrl(), "halihali1.com", "http");
                                    final String thumb = UrlUtils.pathConvert(info.getThumb(), "buding3.com", "https");
                                    final String title = info.getTitle();
                                    final String time = info.getTime();
                                    final String star = info.getStar();

                                    // Example: area JP, time 2020 and star A, B give "地区：JP
                                    // 年代：2020" and then "演员/声优：A, B" after a line break. The same
                                    // string becomes the row's subtitle and the details page's
                                    // info extra.
                                    String item_info_packed = "地区：" + info.getArea() + "  年代：" + time + "\n演员/声优：" + star;
                                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Inflating with no parent drops the root's layout_
                                    // attributes, so full width and wrap-content height are set by
                                    // hand on the next line.
                                    View item = LayoutInflater.from(HaliHaliActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                    item.setLayoutParams(layoutParams);
                                    ((TextView) item.findViewById(R.id.common_itst_list_title)).setText(title);
                                    // Dark mode recolours each row's divider, title and subtitle,
                                    // while the light colours come from the layout.
                                    if (UIUtils.isDarkMode(HaliHaliActivity.this)) {
                                        ((LinearLayout) item.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        ((TextView) item.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                        ((TextView) item.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                    }
                                    // xUtils loads the thumbnail into the row's image view
                                    // asynchronously.
                                    x.image().bind((ImageView) item.findViewById(R.id.common_itst_list_image), thumb);
                                    ((TextView) item.findViewById(R.id.common_itst_list_subtitle)).setText(item_info_packed);
                                    ((LinearLayout) item.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            IntentUtils.openUrl(url, HaliHaliActivity.this);
                                            return true;
                                        }
                                    });
                                    ((LinearLayout) item.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // These four extras are exactly the ones
                                            // HaliHaliDetailsActivity reads in its onCreate.
                                            startActivity(new Intent(HaliHaliActivity.this, HaliHaliDetailsActivity.class)
                                                    .putExtra("url", url)
                                                    .putExtra("name", title)
                                                    .putExtra("image", thumb)
                                                    .putExtra("info", item_info_packed));
                                        }
                                    });
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(item);
                                    // The result container is shown once, when the first row is
                                    // added. A parsed array with no elements, such as "[ ]",
                                    // leaves both the list and the loading text hidden.
                                    if (i == 0) {
                                        ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                                    }
                                }

                            } catch (Exception e) {
                                // Any exception while parsing or building rows ends the loop, and
                                // rows already added stay on screen.
                                Toast.makeText(HaliHaliActivity.this, "解析列表失败", Toast.LENGTH_SHORT).show();
                                Log.e("halihali1_jsonparse", e.toString());
                            }
                        }
                    }
                });
            }
        });

        // Dark-mode colours for the frame, toolbar and loading text are set after the request is
        // enqueued. They still land before any callback, because those callbacks post to the UI
        // thread, which is still busy with onCreate.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
