/*
 * Shows the about screen. It picks dark or light colors for the toolbar, frame and texts, sets the
 * version label, and opens the update log when tapped. All work happens in onCreate, and the back
 * arrow only finishes the activity.
 */
package m20.bgm.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import m20.bgm.downloader.activities.UpdateLogActivity;
import m20.bgm.downloader.utils.UIUtils;

/** 关于软件：软件名称、版本，以及更新日志的入口 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Dark mode repaints each view by id after setContentView, so every id used here must
        // exist in activity_about or the cast or call throws.
        if (UIUtils.isDarkMode(this)) {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
            ((LinearLayout) findViewById(R.id.about_frame)).setBackgroundColor(getResources().getColor(R.color.black));
            ((LinearLayout) findViewById(R.id.main_toolbar_hr)).setBackgroundColor(getResources().getColor(R.color.grey_900));
            ((TextView) findViewById(R.id.main_toolbar_title)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) findViewById(R.id.main_toolbar_back)).setImageResource(R.drawable.baseline_arrow_back_ios_24_light);
            ((RelativeLayout) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.black));
            ((TextView) findViewById(R.id.about_app_ver)).setTextColor(getResources().getColor(R.color.grey_500));
            ((LinearLayout) findViewById(R.id.about_hr)).setBackgroundColor(getResources().getColor(R.color.grey_800));
            ((TextView) findViewById(R.id.about_update_log_text)).setTextColor(getResources().getColor(R.color.grey_400));
        } else {
            // A white status bar needs dark icons, otherwise the clock and status icons would be
            // white on white.
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            UIUtils.setStatusBarFontIconDark(this);
        }
        findViewById(R.id.main_toolbar_back).setOnClickListener(view -> finish());

        ((TextView) findViewById(R.id.about_app_ver)).setText("版本 3.1.2");
        // Tapping the update-log row starts UpdateLogActivity on top, and this screen stays in the
        // back stack beneath it.
        findViewById(R.id.about_update_log).setOnClickListener(view -> startActivity(new Intent(this, UpdateLogActivity.class)));
    }
}
