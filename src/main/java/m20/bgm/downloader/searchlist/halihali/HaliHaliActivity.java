/*
 * Queries a JSON search endpoint with the keyword from the launching Intent and lists each result
 * as a tappable row. onCreate styles the screen and enqueues an OkHttp GET; the callback reads the
 * body off the UI thread and hands it to runOnUiThread. There Gson maps the body to
 * HaliHaliJSONUtils entries, and each entry yields a title, converted page and thumbnail URLs and
 * a two-line info string. Tapping a row opens HaliHaliDetailsActivity with those four values, and
 * long-pressing opens the page URL; one request fills the whole list, with no paging.
 */
package m20.bgm.downloader.searchlist.halihali;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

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
 * Holds no fields; the keyword is a local in onCreate that the request captures.
 */
public class HaliHaliActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_halihali);

        if (UIUtils.isDarkMode(this)) {
            // UI设置
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        } else {
            // On a white status bar the icons are switched to dark so they stay visible.
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }
        ((ImageView) findViewById(R.id.main_toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back button simply closes this screen.
                finish();
            }
        });

        // 获取关键字 {q}
        String keyword = getIntent().getStringExtra("keyword");

        // 列表页面
        OkHttpClient client = new OkHttpClient();

        // The query has one parameter, "q", which carries the keyword.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("q", keyword);
        // UrlUtils.getParamUrl builds the request URL from the endpoint and this parameter map.
        String url = UrlUtils.getParamUrl("http://203.0.113.1:7755/ssszz.php", paramMap);

        // A plain GET with no extra headers.
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue returns at once and runs both callbacks on OkHttp's threads, so their view
        // changes go through runOnUiThread.
        client.newCall(request).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On a network failure the loading text is replaced by the exception text.
                        HaliHaliActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.search_loading)).setText("加载错误："+e.toString());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The full body is read on the background thread; only the resulting
                        // String is used on the UI thread.
                        final String data = response.body().string();
                        HaliHaliActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a body of exactly four spaces followed by [] counts as no
                                // matches; any other body goes on to Gson.
                                if (data.equals("    []")) {
                                    ((TextView) findViewById(R.id.search_loading)).setText("没有找到相关条目");
                                } else {
                                    ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                                    //加载内容
                                    try {
                                        //使用谷歌Gson转换到实体
                                        Gson gson = new Gson();
                                        // Gson maps each array element to a HaliHaliJSONUtils by
                                        // its fields; a body that is not a JSON array throws into
                                        // the catch below.
                                        HaliHaliJSONUtils[] list = gson.fromJson(data, HaliHaliJSONUtils[].class);
                                        //判断列表
                                        for (int i=0; i<list.length; i++) {
                                            HaliHaliJSONUtils info = list[i];
                                            // 链接获取、转换
                                            String itemOriUrl = UrlUtils.pathConvert(info.getUrl(), "halihali1.com", "http");
                                            // The page URL and the thumbnail URL are each passed
                                            // to UrlUtils.pathConvert with their own host and
                                            // scheme, because the two come from different hosts.
                                            String itemImageUrl = UrlUtils.pathConvert(info.getThumb(), "buding3.com", "https");
                                            String itemTitle = info.getTitle();
                                            String itemTime = info.getTime();
                                            String itemStar = info.getStar();
                                            // The info string takes two lines: area and year
                                            // separated by two spaces, then the cast.
                                            String packedInfo = "地区：" + info.getArea() + "  " +
                                                    "年代：" + itemTime + "\n" +
                                                    "演员/声优：" + itemStar;
                                            // 动态生成Android元素
                                            ViewGroup.LayoutParams DefaultLayoutParams = new ViewGroup.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                            );
                                            // Inflating with a null parent drops the root's XML
                                            // layout params, so full-width, wrap-height params are
                                            // set right after.
                                            View entriesWidget = LayoutInflater.from(HaliHaliActivity.this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                            entriesWidget.setLayoutParams(DefaultLayoutParams);
                                            ((TextView) entriesWidget.findViewById(R.id.common_itst_list_title)).setText(itemTitle);
                                            if (UIUtils.isDarkMode(HaliHaliActivity.this)) {
                                                ((LinearLayout) entriesWidget.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                                ((TextView) entriesWidget.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                                ((TextView) entriesWidget.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                            }
                                            // xUtils loads the thumbnail asynchronously into this
                                            // row's ImageView.
                                            x.image().bind(((ImageView)entriesWidget.findViewById(R.id.common_itst_list_image)), itemImageUrl);
                                            ((TextView) entriesWidget.findViewById(R.id.common_itst_list_subtitle)).setText(packedInfo);
                                            // 传递信息，长摁打开链接，点击进入详情页
                                            ((LinearLayout)entriesWidget.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View view) {
                                                    // A long press opens the result page outside the app
                                                    // through IntentUtils.
                                                    IntentUtils.openUrl(itemOriUrl, HaliHaliActivity.this);
                                                    // Returning true consumes the long press, so the tap
                                                    // listener does not fire as well.
                                                    return true;
                                                }
                                            });
                                            ((LinearLayout)entriesWidget.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // A tap opens HaliHaliDetailsActivity with the page
                                                    // URL, title, thumbnail and info string; once the
                                                    // first row has been added, the result list is made
                                                    // visible.
                                                    startActivity(
                                                            new Intent(HaliHaliActivity.this, HaliHaliDetailsActivity.class)
                                                                    .putExtra("url", itemOriUrl)
                                                                    .putExtra("name", itemTitle)
                                                                    .putExtra("image", itemImageUrl)
                                                                    .putExtra("info", packedInfo)
                                                    );
                                                }
                                            });
                                            // 加入列表
                                            ((LinearLayout)findViewById(R.id.search_result)).addView(entriesWidget);
                                            // 第一次显示的时候加入
                                            if (i==0)
                                                ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        // Any exception thrown while parsing or building rows ends
                                        // the loop with a short toast; rows added before the
                                        // failure stay on screen.
                                        Toast.makeText(HaliHaliActivity.this, "解析列表失败", Toast.LENGTH_SHORT).show();
                                        // The exception text is logged under a fixed tag for this
                                        // source.
                                        Log.e("halihali1_jsonparse", e.toString());
                                    }
                                }
                            }
                        });
                    }
                }
        );

        // 工具栏UI设置
        if (UIUtils.isDarkMode(HaliHaliActivity.this)) {
            // 主框架
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            // 正在加载
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
            // 分隔线
            ((LinearLayout) findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            // 标题
            ((TextView) findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            // 回退按钮
            ((ImageView) findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            // 工具栏背景
            ((RelativeLayout) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
        }
    }
}
