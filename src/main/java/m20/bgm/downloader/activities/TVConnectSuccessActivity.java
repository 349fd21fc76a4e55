/*
 * Shows a fixed connection-success screen. The toolbar's navigation button finishes it, and in
 * dark mode the frame, toolbar and hint text are recolored. Unlike the other screens here, it
 * leaves the status bar unchanged.
 */
package m20.bgm.downloader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.UIUtils;

/** 电视连接成功的提示页 */
public class TVConnectSuccessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_connect_success);
        ((Toolbar) findViewById(R.id.main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // In dark mode the toolbar becomes blue_600 rather than black, so it keeps a color against
        // the black frame.
        if (UIUtils.isDarkMode(this)) {
            ((LinearLayout) findViewById(R.id.main_content_frame)).setBackgroundColor(getResources().getColor(R.color.black));
            ((Toolbar) findViewById(R.id.main_toolbar)).setBackgroundColor(getResources().getColor(R.color.blue_600));
            ((TextView) findViewById(R.id.connect_success_hint)).setTextColor(getResources().getColor(R.color.grey_600));
        }
    }
}
