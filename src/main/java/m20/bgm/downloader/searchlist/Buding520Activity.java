/*
 * Runs a keyword search against a remote endpoint and shows each hit as a tappable row. onCreate
 * reads the keyword extra, builds a GET URL with it as the q parameter and enqueues the call with
 * OkHttp. The callback reads the body on the network thread and posts all view work back to the UI
 * thread. The body is parsed with Gson into Buding520JSONUtils records, and each record becomes an
 * inflated row: a tap opens Buding520DetailsActivity, and a long press opens the item URL through
 * IntentUtils.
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

/**
 * Has no fields; all state lives in locals captured by the anonymous callbacks, so each onCreate
 * sends its own request.
 */
public class Buding520Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply main_toolbar, search_loading, search_result and main_frame,
        // because every lookup below casts by these ids.
        setContentView(R.layout.activity_searchlist_buding520);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // getStringExtra gives null when the extra is absent, and that null is put into the map
        // unchanged.
        final String keyword = getIntent().getStringExtra("keyword");
        final Map<String, Object> param = new HashMap<String, Object>();
        param.put("q", keyword);
        OkHttpClient okhttp = new OkHttpClient();
        // enqueue returns at once, so onCreate goes on to the dark-mode block while the request
        // runs on an OkHttp thread.
        okhttp.newCall(new Request.Builder().url(UrlUtils.getParamUrl("http://search-api.example:8856/ssszz.php", param)).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs off the UI thread, so the error text for the loading label is
                // posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载错误：" + e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the network thread, because string() does I/O; only the
                // finished String is passed to the UI runnable.
                final String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a body equal to exactly this text counts as empty; any other body
                        // goes to Gson, and a parsed empty array adds no rows and never reaches
                        // the visibility step in the loop.
                        if (data.equals("    []")) {
                            ((TextView) findViewById(R.id.search_loading)).setText("没有找到相关条目");
                        } else {
                            ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                            try {
                                // Any exception, whether from Gson or from a row inside the loop,
                                // ends in the catch below; rows added before it stay on screen.
                                Buding520JSONUtils[] buding520lists = new Gson().fromJson(data, Buding520JSONUtils[].class);
                                for (int i = 0; i < buding520lists.length; i++) {
                                    // These locals are final because the click listeners capture
                                    // them; each row keeps its own copies.
                                    final String url = UrlUtils.pathConvert(buding520lists[i].getUrl(), "buding3.com", "https");
                                    final String thumb = UrlUtils.pathConvert(buding520lists[i].getThumb(), "buding3.com", "https");
                                    final String title = buding520lists[i].getTitle();
                                    final String time = buding520lists[i].getTime();
                                    final String star = buding520lists[i].getStar();
                                    // With area A, time T and star S, the subtitle reads "地区：A
                                    // 年代：T" on one line and "演员/声优：S" on a second line.
                                    final String item_info_packed = "地区：" + buding520lists[i].getArea() + "  年代：" + time + "\n演员/声优：" + star;
                                    ViewGroup.LayoutParams param_webresult = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // The row is inflated without a parent, which drops the layout
                                    // params of its XML root, so width and height are set
                                    // explicitly on the next lines.
                                    View newitem = LayoutInflater.from(Buding520Activity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                    newitem.setLayoutParams(param_webresult);
                                    ((TextView) newitem.findViewById(R.id.common_itst_list_title)).setText(title);
                                    // Rows are created after onCreate has finished, so the
                                    // activity-level dark-mode block cannot reach them and each
                                    // row is recoloured here.
                                    if (UIUtils.isDarkMode(Buding520Activity.this)) {
                                        ((LinearLayout) newitem.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        ((TextView) newitem.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                        ((TextView) newitem.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                    }
                                    // xUtils fetches the thumbnail and fills the ImageView on its
                                    // own; the row is added without waiting for it.
                                    x.image().bind(((ImageView) newitem.findViewById(R.id.common_itst_list_image)), thumb);
                                    ((TextView) newitem.findViewById(R.id.common_itst_list_subtitle)).setText(item_info_packed);
                                    ((LinearLayout) newitem.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            IntentUtils.openUrl(url, Buding520Activity.this);
                                            // Returning true consumes the long press, so the tap
                                            // listener does not also fire.
                                            return true;
                                        }
                                    });
                                    ((LinearLayout) newitem.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The keys url, name, image and info must match the
                                            // getStringExtra calls in Buding520DetailsActivity.
                                            startActivity(new Intent(Buding520Activity.this, Buding520DetailsActivity.class).putExtra("url", url).putExtra("name", title).putExtra("image", thumb).putExtra("info", item_info_packed));
                                        }
                                    });
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(newitem);
                                    // The container is shown once, when the first row is added;
                                    // with no rows this call is never made.
                                    if (i == 0) {
                                        ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(Buding520Activity.this, "解析列表失败", Toast.LENGTH_SHORT).show();
                                // The parse error is logged but not shown on the loading label,
                                // which has already been hidden.
                                Log.e("buding520_jsonparse", e.toString());
                            }
                        }
                    }
                });
            }
        });
        // This block runs before any callback's UI work: those runnables are posted from a
        // background thread and queue behind onCreate on the main thread.
        if (UIUtils.isDarkMode(Buding520Activity.this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
