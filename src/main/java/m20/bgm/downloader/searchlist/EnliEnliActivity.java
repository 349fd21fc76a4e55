/*
 * Searches one site for the keyword and page number passed in the launching Intent, fetching the
 * result page with OkHttp and building a list of cards by cutting the HTML between fixed text
 * markers. The network callback runs off the main thread, so each view change is posted back with
 * runOnUiThread. The dark-mode colors at the end of onCreate are applied before that posted work
 * can run, because onCreate still holds the main thread. Each card opens EnliEnliDetailsActivity
 * on tap and offers browser or watch-later actions on long press. Paging starts a fresh copy of
 * this activity with the next page number and finishes the current one.
 */
package m20.bgm.downloader.searchlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.net.URLEncoder;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;
import m20.bgm.downloader.utils.UrlUtils;
import m20.bgm.downloader.utils.WaitingWatchUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.xutils.x;

public class EnliEnliActivity extends Activity {
    /**
     * 搜索列表 - EnliEnli：搜索结果
     * @param savedInstanceState 应用状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist_enlienli);

        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 获取上一页面所传递的Intent内容
        Intent intent = getIntent();
        // Both extras are read as strings. The page stays a string because it is pasted into the
        // request path as is, and it is only parsed to an int when the pager needs it, for example
        // "2" becomes 2.
        final String keyword = intent.getStringExtra("keyword");
        final String page = intent.getStringExtra("page");

        // 执行 OkHttp3 请求搜索
        OkHttpClient client = new OkHttpClient();
        // The keyword is URL-encoded before it goes into the search path, and the page number sits
        // between the fixed runs of dashes in the site's search path pattern.
        Request request = new Request.Builder().url("https://enlienli.com/vodsearch/" + URLEncoder.encode(keyword) +
                "----------" + page + "---.html").build();
        // enqueue runs the request asynchronously, so onCreate returns at once and the loading
        // text stays on screen until one of the callbacks below replaces it.
        client.newCall(request).enqueue(new Callback() {
            /**
             * 回调 - 加载失败
             * @param call 请求
             * @param e Exception 错误信息
             */
            @Override
            public void onFailure(Call call, final IOException e) {
                // A failure is reported only by replacing the loading text with the exception
                // text; nothing retries the request.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.search_loading)).setText("加载失败：" + e.toString());
                    }
                });
            }

            /**
             * 回调 - 加载成功
             * @param call 请求
             * @param response 获取到的数据
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string here, on the callback thread, and the final copy is
                // what the UI runnable captures.
                final String data = response.body().string();

                // 判断是否存在搜索结果
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When this image marker for an empty result appears, the page is not
                        // parsed and only the no-match message is shown.
                        if(data.contains("<img src=\"/mxtheme/images/nofound.svg\">")){
                            ((TextView) findViewById(R.id.search_loading)).setText("没有找到匹配数据");
                        }else {
                            // Any exception in this block lands in the catch at its end, which
                            // shows the loading text again with a parse-failure message. A typical
                            // case is a substring call whose marker was not found and so got index
                            // -1. Cards already added before the failure stay in the list.
                            try {
                                // 取出数据节点
                                String[] webElements = data.substring(data.indexOf("<div class=\"module-items module-card-items\">"), data.indexOf("<div class=\"fixedGroup\">")).split("<div class=\"module-card-item module-item\">");

                                // 隐藏加载
                                ((TextView) findViewById(R.id.search_loading)).setVisibility(View.GONE);
                                // 展示搜索结果
                                ((LinearLayout) findViewById(R.id.search_result)).setVisibility(View.VISIBLE);

                                // 循环加载卡片
                                for(int count = 1; count < webElements.length; count ++){
                                    // Index 0 of the split is the text before the first card
                                    // marker, so the loop starts at 1. A page with 3 cards splits
                                    // into 4 pieces, and count runs from 1 to 3. Each field below
                                    // starts empty and is cut from that card's piece.
                                    String name = "";
                                    String pic_url = "";
                                    String details = "";
                                    String url = "";

                                    // 开始提取
                                    // 取出名称
                                    name = "<h3>" + webElements[count].substring(webElements[count].indexOf("<strong>") + 8, webElements[count].indexOf("</strong></a>")) + "<h3>";
                                    // The 8 added above skips the length of "<strong>". The cut
                                    // title is wrapped in h3 tags so Jsoup can return it as plain
                                    // text, dropping inner tags and decoding entities such as
                                    // &amp; into &.
                                    name = Jsoup.parse(name).getElementsByTag("h3").first().text();
                                    // 取出图片链接
                                    pic_url = webElements[count].substring(webElements[count].indexOf("<img class=\"lazy lazyload\" data-original=\"") + 42, webElements[count].indexOf("\" alt=\""));
                                    // The 42 skipped above is the length of the lazy-load img
                                    // prefix up to the opening quote of data-original, so the cut
                                    // yields only that attribute's value. It then goes through
                                    // UrlUtils.pathConvert with the site host and "https", the
                                    // same call used for the card link below.
                                    pic_url = UrlUtils.pathConvert(pic_url, "enlienli.com", "https");
                                    // 取出详细信息
                                    try {
                                        // Details are optional. A failure here is only logged, and
                                        // the card keeps whatever lines were already collected.
                                        // Failures in the name, image or link cuts instead abort
                                        // the rest of the list through the outer catch.
                                        String[] details_webElements = webElements[count].split("<div class=\"module-info-item-content\">");
                                        for (int count2 = 1; count2 < details_webElements.length; count2++) {
                                            // Each piece after a content marker is cut at its
                                            // first closing div and wrapped in a p with id details
                                            // so Jsoup can return its text. Lines are joined with
                                            // newlines, so two info blocks give "first\nsecond\n",
                                            // including a trailing newline.
                                            String details_text = "<p id=\"details\">" + details_webElements[count2].substring(0, details_webElements[count2].indexOf("</div>")) + "</p>";
                                            details = details + Jsoup.parse(details_text).getElementById("details").text() + "\n";
                                        }
                                    } catch (Exception e) {
                                        Log.e("enlienli_details_error", e.toString());
                                    }
                                    // 取出链接
                                    url = webElements[count].substring(webElements[count].indexOf("<a href=\"") + 9, webElements[count].indexOf("\" class=\"module-card-item-poster\">"));
                                    // The 9 skipped above is the length of the a href prefix. This
                                    // converted link is what both the browser action and the
                                    // details page receive.
                                    url = UrlUtils.pathConvert(url, "enlienli.com", "https");

                                    // 其他初始化
                                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    LayoutInflater inflater = LayoutInflater.from(EnliEnliActivity.this);
                                    // Inflating with no parent means the layout's own root params
                                    // are not applied, so the MATCH_PARENT width and WRAP_CONTENT
                                    // height are set by hand on the next line.
                                    View posting = inflater.inflate(R.layout.common_image_title_subtitle_list_widget, null);
                                    posting.setLayoutParams(params);

                                    // 创建变量
                                    final String final_url = url;
                                    // The anonymous listeners below can only capture final locals,
                                    // so the card's link and name are copied into final variables
                                    // here.
                                    final String final_name = name;

                                    // 设置信息
                                    // 设置名称
                                    ((TextView) posting.findViewById(R.id.common_itst_list_title)).setText(name);
                                    // 加载封面
                                    x.image().bind(((ImageView) posting.findViewById(R.id.common_itst_list_image)), pic_url);
                                    // 深色模式颜色设置
                                    if (UIUtils.isDarkMode(EnliEnliActivity.this)) {
                                        ((LinearLayout) posting.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                                        ((TextView) posting.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                                        ((TextView) posting.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                                    }
                                    // 设置附加消息
                                    ((TextView) posting.findViewById(R.id.common_itst_list_subtitle)).setText(details);
                                    // 设置长时间点击事件
                                    ((LinearLayout) posting.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            // The chosen item is matched by its label text, so
                                            // changing a label in this array requires the same
                                            // change in the comparisons below.
                                            final String[] longClickSelection = {"在浏览器中打开", "添加到稍后再看"};
                                            AlertDialog.Builder builder = new AlertDialog.Builder(EnliEnliActivity.this);
                                            builder.setTitle("选择操作");
                                            builder.setItems(longClickSelection, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    if(longClickSelection[i].toString().equals("在浏览器中打开")){
                                                        // 通过浏览器打开
                                                        IntentUtils.openUrl(final_url, EnliEnliActivity.this);
                                                    }else if(longClickSelection[i].toString().equals("添加到稍后再看")){
                                                        // 生成随机ID
                                                        double randomId = Math.random();
                                                        // 添加到稍后再看
                                                        String wwcFormat = new WaitingWatchUtils().createWWCFormat(randomId, "EnliEnli", final_name, final_url);
                                                        // The watch-later entry is built from a Math.random
                                                        // id in the range [0, 1), the source label, the card
                                                        // name and the card link, and is then stored by
                                                        // WaitingWatchUtils. The success toast is shown
                                                        // without checking any result.
                                                        new WaitingWatchUtils().insertKeyword(wwcFormat, EnliEnliActivity.this);
                                                        Toast.makeText(EnliEnliActivity.this, "添加到稍后再看成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            builder.create().show();
                                            // Returning true consumes the long press, so the plain
                                            // click handler below does not also open the details
                                            // page.
                                            return true;
                                        }
                                    });
                                    // 设置点击转到查询页面
                                    ((LinearLayout) posting.findViewById(R.id.common_image_title_subtitle_list_widget)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Only the card link is passed to the details page;
                                            // the name is not.
                                            startActivity(new Intent(EnliEnliActivity.this, EnliEnliDetailsActivity.class).putExtra("url", final_url));
                                        }
                                    });

                                    // 添加到主体
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(posting);
                                }
                                // 列表添加底部文字
                                TextView end = new TextView(EnliEnliActivity.this);
                                // The end-of-list text is built up front and added wherever no
                                // further page exists. That covers pages without a last-page link,
                                // whose results fit on one page, and the last page itself.
                                end.setText("已经到底啦~");
                                if (UIUtils.isDarkMode(EnliEnliActivity.this)) {
                                    end.setTextColor(getResources().getColor(R.color.grey_500));
                                }
                                end.setPadding(40, 40, 40, 40);
                                end.setGravity(Gravity.CENTER);

                                // 判断到底时添加
                                if(!data.contains("class=\"page-link page-next\" title=\"尾页\">尾页</a>")){
                                    ((LinearLayout) findViewById(R.id.search_result)).addView(end);
                                }else{
                                    // 获取总有多少条数据，一页只播放16条数据
                                    String text = data.substring(data.indexOf("$('.mac_total').html('") + 22);
                                    // The total result count is read from a script call that sets
                                    // mac_total, where 22 is the length of that call's prefix, and
                                    // is divided by 16 results per page, rounding up. For example,
                                    // 35 results give ceil(2.1875) = 3 pages.
                                    int totalPages = (int) Math.ceil(Integer.parseInt(text.substring(0, text.indexOf("');"))) / 16d);

                                    // 如果已经到了尾巴
                                    if(totalPages == Integer.parseInt(page)){
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(end);
                                    // 没有到底，添加下一页
                                    }else {
                                        // This branch is reached whenever the current page number
                                        // differs from totalPages. The label then reads, for
                                        // example, "页数：2 / 3 页", and a next-page button follows.
                                        TextView pageInfo = new TextView(EnliEnliActivity.this);
                                        pageInfo.setPadding(40, 40, 40, 0);
                                        pageInfo.setText("页数：" + page + " / " + totalPages + " 页");
                                        if (UIUtils.isDarkMode(EnliEnliActivity.this)) {
                                            pageInfo.setTextColor(getResources().getColor(R.color.grey_500));
                                        }
                                        pageInfo.setGravity(Gravity.CENTER);

                                        LinearLayout buttonFrame = new LinearLayout(EnliEnliActivity.this);
                                        buttonFrame.setPadding(40, 10, 40, 60);
                                        buttonFrame.setGravity(Gravity.CENTER);

                                        Button next = new Button(EnliEnliActivity.this);
                                        next.setText("下一页");
                                        if (UIUtils.isDarkMode(EnliEnliActivity.this)) {
                                            next.setBackgroundColor(getResources().getColor(R.color.grey_800));
                                            next.setTextColor(getResources().getColor(R.color.grey_400));
                                        }
                                        next.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The next page is a new instance of this activity
                                                // with page + 1, so "2" becomes "3". The current
                                                // instance finishes, so going back skips earlier
                                                // result pages.
                                                startActivity(new Intent(EnliEnliActivity.this, EnliEnliActivity.class).putExtra("keyword", keyword).putExtra("page", "" + (Integer.parseInt(page) + 1)));
                                                finish();
                                            }
                                        });
                                        buttonFrame.addView(next);

                                        ((LinearLayout) findViewById(R.id.search_result)).addView(pageInfo);
                                        ((LinearLayout) findViewById(R.id.search_result)).addView(buttonFrame);
                                    }
                                }
                            }catch (Exception e){
                                ((TextView) findViewById(R.id.search_loading)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.search_loading)).setText("解析数据失败");
                            }
                        }
                    }
                });
            }
        });
        // 判断开启深色模式
        if(UIUtils.isDarkMode(EnliEnliActivity.this)){
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.search_loading)).setTextColor(getResources().getColor(R.color.grey_400));
        }
    }
}
