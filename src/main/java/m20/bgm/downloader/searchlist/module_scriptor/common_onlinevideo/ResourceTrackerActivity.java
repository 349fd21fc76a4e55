/*
 * Lists the resource records passed in tracker_data, one tappable row per record. Each row shows
 * the link and a line giving its type and time. A tap copies the link to the clipboard, and a long
 * press opens it through IntentUtils. Dark mode changes the text, background and toolbar colours.
 */
package m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;

/**
 * 资源列表：tracker_data 中每条记录为 url{bgd_mime_type}类型{bgd_res_time}时间{bgd_tracker_split}；
 * 点击复制链接，长按在浏览器中打开
 */
public class ResourceTrackerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_tracker);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout list = findViewById(R.id.resource_tracker_list);
        // tracker_data must be present. The separator's braces are escaped for the regex, and an
        // empty piece between or after separators is skipped below.
        for (String record : getIntent().getStringExtra("tracker_data").split("\\{bgd_tracker_split\\}")) {
            if (record.isEmpty()) continue;
            // Each record must contain {bgd_mime_type} before {bgd_res_time}, or substring throws.
            // The offsets 15 and 14 are the lengths of those markers. For example,
            // u{bgd_mime_type}video/mp4{bgd_res_time}5s gives link u, type video/mp4 and time 5s.
            String link = record.substring(0, record.indexOf("{bgd_mime_type}"));
            String type = record.substring(record.indexOf("{bgd_mime_type}") + 15, record.indexOf("{bgd_res_time}"));
            String time = record.substring(record.indexOf("{bgd_res_time}") + 14);
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            // These padding values are raw pixels, not dp.
            item.setPadding(45, 35, 45, 35);
            item.setBackground(UIUtils.getSelectableItemBackground(this));
            TextView linkText = new TextView(this);
            linkText.setText(link);
            linkText.setTextSize(15);
            TextView infoText = new TextView(this);
            infoText.setText("类型：" + type + "  时间：" + time);
            infoText.setTextSize(13);
            if (UIUtils.isDarkMode(this)) {
                linkText.setTextColor(getResources().getColor(R.color.grey_400));
                infoText.setTextColor(getResources().getColor(R.color.grey_600));
            } else {
                linkText.setTextColor(Color.BLACK);
                infoText.setTextColor(Color.parseColor("#555555"));
            }
            item.addView(linkText);
            item.addView(infoText);
            // link is a new variable on each pass, so each row's listeners use that row's own
            // address.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("resource_url", link));
                    Toast.makeText(ResourceTrackerActivity.this, "已复制链接到剪贴板", Toast.LENGTH_SHORT).show();
                }
            });
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    IntentUtils.openUrl(link, ResourceTrackerActivity.this);
                    return true;
                }
            });
            list.addView(item);
        }
        // In dark mode only the frame and toolbar colours change here; the row text colours were
        // set in the loop.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_frame)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
        }
    }
}
