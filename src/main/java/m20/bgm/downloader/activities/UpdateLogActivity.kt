/*
 * Shows a static screen with the app's version line and a hard-coded list of changes, themed for
 * light or dark mode. onCreate inflates the layout and colours the status bar. It then wires the
 * toolbar back arrow to close the screen and the history text to open BrowserActivity, and fills
 * the text views. In dark mode it finally recolours the frame, texts, divider and toolbar.
 */
package m20.bgm.downloader.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import m20.bgm.downloader.BrowserActivity
import m20.bgm.downloader.R
import m20.bgm.downloader.utils.UIUtils

class UpdateLogActivity:Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, or those lookups return null and
        // the later calls on them throw.
        setContentView(R.layout.activity_update_log)

        //状态栏
        if (UIUtils.isDarkMode(this)) {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        } else {
            UIUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
            // Only the light branch darkens the status bar icons, so they stay readable on the
            // white bar.
            UIUtils.setStatusBarFontIconDark(this)
        }
        val back = findViewById<ImageView>(R.id.main_toolbar_back)
        // Keeps a reference to the Activity so the click lambdas can call finish and startActivity
        // on it.
        val activity = this
        back.setOnClickListener() {
            activity.finish()
        }

        val frame = findViewById<LinearLayout>(R.id.activity_frame)
        val ver = findViewById<TextView>(R.id.app_ver)
        val log = findViewById<TextView>(R.id.update_log)
        val title = findViewById<TextView>(R.id.updlog_title)
        val hr = findViewById<LinearLayout>(R.id.updhr)

        val history = findViewById<TextView>(R.id.update_history)
        history.setOnClickListener{
            // Passes the page title and address as the "title" and "url" extras of the Intent.
            activity.startActivity(
                Intent(activity, BrowserActivity::class.java)
                    .putExtra("title", "版本发布记录")
                    .putExtra("url", "http://blog.example/index.php/archives/354/")
            )
        }

        // These texts are set in code, replacing whatever the layout holds.
        ver.text = "版本：3.1.2；平台：Android"

        log.text = "1. 新版纯白样式适配更多页面；\n" +
                "2. 新增 布米米影视 搜索源；\n" +
                "3. 修复部分搜索源的卡顿问题；\n" +
                "4. 优化 1.5K 屏幕的番剧日历排列。"

        // Light mode keeps the layout's own colours, so the toolbar views are only looked up in
        // this branch.
        if(UIUtils.isDarkMode(this)){
            frame.setBackgroundColor(resources.getColor(R.color.black))
            title.setTextColor(resources.getColor(R.color.grey_400))
            log.setTextColor(resources.getColor(R.color.grey_500))
            ver.setTextColor(resources.getColor(R.color.grey_500))
            hr.setBackgroundColor(resources.getColor(R.color.grey_700))

            val bar = findViewById<LinearLayout>(R.id.main_toolbar_hr)
            bar.setBackgroundColor(resources.getColor(R.color.grey_900))
            val bar_title = findViewById<TextView>(R.id.main_toolbar_title)
            bar_title.setTextColor(resources.getColor(R.color.white))
            val bar_back = findViewById<ImageView>(R.id.main_toolbar_back)
            // Swaps in the light arrow drawable so the back icon shows against the black toolbar.
            bar_back.setImageResource(R.drawable.baseline_arrow_back_ios_24_light)
            val toolbar = findViewById<RelativeLayout>(R.id.main_toolbar)
            toolbar.setBackgroundColor(resources.getColor(R.color.black))
        }
    }
}
