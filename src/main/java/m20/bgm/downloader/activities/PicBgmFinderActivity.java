/*
 * Finds which anime a screenshot comes from. The choose button starts a picker for any image.
 * onActivityResult reads the chosen image into memory and posts its bytes to the trace.moe search
 * API through OkHttp. The response body is read on OkHttp's thread and handed to showResult on the
 * UI thread, which turns each match into a row that opens SearchActivity with the show's title.
 * The status TextView reports progress and failures along the way.
 */
package m20.bgm.downloader.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import m20.bgm.downloader.R;
import m20.bgm.downloader.SearchActivity;
import m20.bgm.downloader.utils.UIUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xutils.x;

/** 以图搜番：选择一张截图，由 trace.moe（https://api.trace.moe/search）识别出自哪部番剧，点击结果在搜索页搜索 */
public class PicBgmFinderActivity extends Activity {
    /**
     * Request code that ties onActivityResult to the picker started by the choose button.
     */
    static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_bgm_finder);

        if (UIUtils.isDarkMode(this)) {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
            ((LinearLayout) findViewById(R.id.pic_finder_frame)).setBackgroundColor(getResources().getColor(R.color.black));
            ((LinearLayout) findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView) findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
            ((TextView) findViewById(R.id.pic_finder_hint)).setTextColor(getResources().getColor(R.color.grey_500));
            ((TextView) findViewById(R.id.pic_finder_status)).setTextColor(getResources().getColor(R.color.grey_400));
        } else {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }
        findViewById(R.id.main_toolbar_back).setOnClickListener(view -> finish());

        findViewById(R.id.pic_finder_choose).setOnClickListener(view ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results from other requests, a cancelled picker, and results that carry no Uri.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        TextView status = findViewById(R.id.pic_finder_status);
        ((LinearLayout) findViewById(R.id.pic_finder_result)).removeAllViews();
        byte[] image;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in 8 KB chunks until read returns -1. The whole image is in memory
            // before the upload.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            image = out.toByteArray();
        } catch (Exception e) {
            status.setText("读取图片失败：" + e);
            return;
        }
        status.setText("正在识别...");

        // The resolver's MIME type becomes the upload's content type, falling back to image/jpeg
        // when the resolver reports none.
        String type = getContentResolver().getType(uri);
        // anilistInfo: the results carry the show's titles, not only its AniList id
        Request request = new Request.Builder().url("https://api.trace.moe/search?anilistInfo")
                .post(RequestBody.create(image, MediaType.parse(type != null ? type : "image/jpeg"))).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so views are touched only inside
                // runOnUiThread.
                runOnUiThread(() -> status.setText("识别失败：" + e + "\n\n请检查网络连接。"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on OkHttp's thread, because string() performs I/O.
                // showResult then runs on the UI thread with the text.
                String body = response.body().string();
                runOnUiThread(() -> showResult(body));
            }
        });
    }

    /** trace.moe's answer: {error, result:[{anilist:{title:{native,romaji,english}}, episode, from, similarity, image}]} */
    void showResult(String data) {
        // Runs on the UI thread with the raw response body. Any parse or member-access exception
        // is caught at the end and shown in the status line.
        TextView status = findViewById(R.id.pic_finder_status);
        LinearLayout container = findViewById(R.id.pic_finder_result);
        try {
            JsonObject json = JsonParser.parseString(data).getAsJsonObject();
            // A missing error member counts as no error, and a non-empty error is shown instead of
            // any results.
            String error = json.has("error") ? json.get("error").getAsString() : "";
            JsonArray results = json.getAsJsonArray("result");
            if (!error.isEmpty()) {
                status.setText("识别失败：" + error);
                return;
            }
            if (results == null || results.size() == 0) {
                status.setText("没有找到这张图片出自的番剧。");
                return;
            }
            status.setText("识别结果：");
            for (JsonElement element : results) {
                JsonObject result = element.getAsJsonObject();
                // A result without anilist or title throws here and lands in the catch, which
                // prints the exception in the status line.
                JsonObject title = result.getAsJsonObject("anilist").getAsJsonObject("title");
                // The row title prefers the native title, then romaji, then English. If all three
                // are empty, both the title and the search keyword are empty.
                String name = text(title, "native");
                if (name.isEmpty()) name = text(title, "romaji");
                if (name.isEmpty()) name = text(title, "english");
                // An effectively final copy of name, so the click lambda can capture it.
                String keyword = name;
                // from is the match position in seconds, and the cast applies before / and %.
                // Example: from 754.3 gives 754 / 60 = 12 and 754 % 60 = 34, so "12:34";
                // similarity 0.9123 gives "91.2%". Locale.ROOT keeps the decimal point a dot on
                // every device.
                double from = result.get("from").getAsDouble();
                // The episode part is left out when episode is missing or null. A non-primitive
                // episode, such as an array, appears as its JSON text.
                String subtitle = text(title, "romaji") + "\n" + (text(result, "episode").isEmpty() ? "" : "第 " + text(result, "episode") + " 集  ")
                        + String.format(Locale.ROOT, "%02d:%02d  相似度 %.1f%%", (int) from / 60, (int) from % 60, result.get("similarity").getAsDouble() * 100);

                View view = LayoutInflater.from(this).inflate(R.layout.common_image_title_subtitle_list_widget, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((TextView) view.findViewById(R.id.common_itst_list_title)).setText(name);
                ((TextView) view.findViewById(R.id.common_itst_list_subtitle)).setText(subtitle);
                if (UIUtils.isDarkMode(this)) {
                    ((LinearLayout) view.findViewById(R.id.main_hr_1)).setBackgroundColor(getResources().getColor(R.color.grey_800));
                    ((TextView) view.findViewById(R.id.common_itst_list_title)).setTextColor(getResources().getColor(R.color.grey_400));
                    ((TextView) view.findViewById(R.id.common_itst_list_subtitle)).setTextColor(getResources().getColor(R.color.grey_600));
                }
                // xUtils loads the match's preview image into the row's ImageView. A missing image
                // member passes an empty string.
                x.image().bind((ImageView) view.findViewById(R.id.common_itst_list_image), text(result, "image"));
                view.setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class).putExtra("keyword", keyword)));
                container.addView(view);
            }
        } catch (Exception e) {
            status.setText("识别失败：" + e);
        }
    }

    /** A member's text, or "" when it is missing or null. */
    static String text(JsonObject object, String member) {
        // Primitives come back as their string value, while objects and arrays come back as JSON
        // text. Example: episode 5 gives "5", and episode [1,2] gives "[1,2]".
        JsonElement e = object.get(member);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
