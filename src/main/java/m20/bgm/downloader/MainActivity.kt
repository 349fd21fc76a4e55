/*
 * Builds and wires the app's home screen: onCreate sizes the header and scroll content around the
 * status bar, applies dark-mode colors, attaches click handlers, and passes the activity to helper
 * objects that fill in the banner, hot search list, notices, anime info and calendar. The
 * companion holds startTimes, which is filled from StartTimesCounter at the start of onCreate and
 * later compared with fixed counts to decide whether the donate dialog pops up. onRestart watches
 * a flag in the settings preferences and recreates the screen once after the dark-mode setting
 * changes, so the mode-dependent colors chosen in onCreate are applied again.
 */
package m20.bgm.downloader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.github.mmin18.widget.RealtimeBlurView
import com.google.android.material.navigation.NavigationView

import m20.bgm.downloader.activities.HistorySearchActivity
import m20.bgm.downloader.activities.LaterSeeActivity
import m20.bgm.downloader.activities.PicBgmFinderActivity
import m20.bgm.downloader.settings.MainSettingsActivity
import m20.bgm.downloader.utils.AnimeInfoUtils
import m20.bgm.downloader.utils.ApplicationCheck
import m20.bgm.downloader.utils.IntentUtils
import m20.bgm.downloader.utils.MainSearchlistUtils
import m20.bgm.downloader.utils.MainUserGuidelineShower
import m20.bgm.downloader.utils.UIUtils
import m20.bgm.downloader.utils.advertise.DonateDialog
import m20.bgm.downloader.utils.advertise.StartTimesCounter
import m20.bgm.downloader.utils.banner.MainBannerShower
import m20.bgm.downloader.utils.calendar.BgmCalendarShower
import m20.bgm.downloader.utils.mainpage_top_hint.MainpageTopHintInfoGet
import m20.bgm.downloader.utils.notice.WebNoticeUtils

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // This is read first because the donate check further down compares against it; it lives
        // in the companion, so it stays set across instances in the same process.
        startTimes=StartTimesCounter.getStartTimes(this@MainActivity)// 获取启动次数

        UIUtils.setTranslucentStatus(this@MainActivity)// 全面屏适配

        with(findViewById<RelativeLayout>(R.id.main_headerbar)){
            // The top padding adds the status bar height because the translucent status bar lets
            // the layout draw underneath it; for example, a 60 px status bar plus a 30 px dp10
            // gives 90 px of top padding.
            setPadding(resources.getDimensionPixelSize(R.dimen.dp10),UIUtils.getStatusBarHeight()+resources.getDimensionPixelSize(R.dimen.dp10),resources.getDimensionPixelSize(R.dimen.dp10),resources.getDimensionPixelSize(R.dimen.dp8))
            // The header sits over the scrolling content, so this empty listener consumes the tap
            // and stops it from reaching whatever lies below.
            setOnClickListener {}// 禁止穿透点击
        }
        // The blur height is the status bar height plus dp55, so it covers both the status bar
        // strip and the header bar.
        findViewById<RealtimeBlurView>(R.id.main_headerbar_blur).layoutParams.height=UIUtils.getStatusBarHeight()+resources.getDimensionPixelSize(R.dimen.dp55) // 动态调整模糊Bar高度
        if(UIUtils.isDarkMode(this@MainActivity)){
            // The Long ARGB literal needs toInt because 0xCC000000 is beyond the positive Int
            // range; alpha CC is 204 of 255, which makes it about 80 percent opaque black.
            findViewById<RealtimeBlurView>(R.id.main_headerbar_blur).setOverlayColor(0xCC000000.toInt())
            findViewById<TextView>(R.id.main_headerbar_title).setTextColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.main_toolbar_menu).setImageResource(R.drawable.menu_icon_light)
            findViewById<ImageView>(R.id.main_toolbar_donate).setImageResource(R.drawable.ic_baseline_card_giftcard_24)
            findViewById<ImageView>(R.id.main_toolbar_search).setImageResource(R.drawable.search_icon_light)
        }

        with(findViewById<LinearLayout>(R.id.main_scrollview_topfull)){
            // Status bar plus dp55 matches the blur bar height, and the extra dp8 leaves a gap so
            // the first content starts just below the header.
            setPadding(0,UIUtils.getStatusBarHeight()+resources.getDimensionPixelSize(R.dimen.dp55)+resources.getDimensionPixelSize(R.dimen.dp8),0,0)
        }

        // Dark icons are set only in light mode; in dark mode the light status bar icons are left
        // unchanged.
        if(!UIUtils.isDarkMode(this@MainActivity)){
            UIUtils.setStatusBarFontIconDark(this@MainActivity) // 日间模式状态栏图标改成深色
        }

        findViewById<ImageView>(R.id.main_toolbar_search).setOnClickListener {
            startActivity(
                Intent(this@MainActivity,SearchActivity::class.java).putExtra("keyword","")
            )
        } // 搜索栏
        findViewById<ImageView>(R.id.main_toolbar_donate).setOnClickListener {
            DonateDialog.showDonateDialog(this@MainActivity)
        } // 捐赠按钮

        findViewById<ImageView>(R.id.main_toolbar_menu).setOnClickListener {
            findViewById<DrawerLayout>(R.id.main_drawer).openDrawer(Gravity.LEFT) // 菜单按钮
            // The icons switch to light as soon as the button is tapped, without waiting for
            // onDrawerOpened, which also covers drawers opened by a swipe.
            UIUtils.setStatusBarFontIconLight(this@MainActivity)
        }
        // This keeps the status bar icons in step with the drawer; on close, dark icons come back
        // only in light mode, which mirrors the choice made earlier in onCreate.
        findViewById<DrawerLayout>(R.id.main_drawer).setDrawerListener(object :DrawerLayout.DrawerListener{
            override fun onDrawerSlide(drawerView: View,slideOffset: Float) {

            }
            override fun onDrawerOpened(drawerView: View) {
                UIUtils.setStatusBarFontIconLight(this@MainActivity)
            }

            override fun onDrawerClosed(drawerView: View) {
                if(!UIUtils.isDarkMode(this@MainActivity)) UIUtils.setStatusBarFontIconDark(this@MainActivity)
            }

            override fun onDrawerStateChanged(newState: Int) {

            }
        }) // 抽屉开关时切换状态栏图标颜色

        // All four follow views open the same page through openBilibiliAccount; main_bili_follow_2
        // is an ImageView, so the dark-mode recoloring below leaves it out.
        with(findViewById<TextView>(R.id.main_bili_follow_1)){
            setOnClickListener {
                openBilibiliAccount(this@MainActivity)
            }
        }
        with(findViewById<ImageView>(R.id.main_bili_follow_2)){
            setOnClickListener {
                openBilibiliAccount(this@MainActivity)
            }
        }
        with(findViewById<TextView>(R.id.main_bili_follow_3)){
            setOnClickListener {
                openBilibiliAccount(this@MainActivity)
            }
        }
        with(findViewById<TextView>(R.id.main_bili_follow_4)){
            setOnClickListener {
                openBilibiliAccount(this@MainActivity)
            }
        }
        if(UIUtils.isDarkMode(this@MainActivity)){
            findViewById<TextView>(R.id.main_bili_follow_1).setTextColor(resources.getColor(R.color.grey_600))
            findViewById<TextView>(R.id.main_bili_follow_3).setTextColor(resources.getColor(R.color.grey_600))
            findViewById<TextView>(R.id.main_bili_follow_4).setTextColor(resources.getColor(R.color.grey_600))
        } // 主页-关注我们-夜间模式调整

        MainBannerShower.showBanner(this@MainActivity,this@MainActivity) // 展示横向Banner轮播图

        ApplicationCheck.check(this@MainActivity) // 检查应用

        with(findViewById<TextView>(R.id.main_appver)){
            text="版本 3.1.2"
        }

        MainUserGuidelineShower.showUserGuideline(this@MainActivity) // 展示用户历程指南

        // The dialog appears only when the count equals one of these four values exactly, so a
        // count of 25 shows it and 26 does not.
        if(startTimes==25 || startTimes==50|| startTimes==100 || startTimes==200) DonateDialog.showDonateDialog(this@MainActivity) // 规定启动次数时弹出捐赠窗口

        // 获取主页顶部提示信息
        MainpageTopHintInfoGet.getInfo(this@MainActivity)
        // Closing the hint records the dismissal through setCancelInfo and also hides the frame
        // immediately, without waiting for anything else.
        findViewById<View>(R.id.close_mainpage_top_hint_msg).setOnClickListener {
            MainpageTopHintInfoGet.setCancelInfo(this@MainActivity)
            findViewById<View>(R.id.mainpage_top_hint_msg_frame).visibility=View.GONE
        }

        MainSearchlistUtils.configSearchlist(this@MainActivity)// 配置热搜榜

        // Each helper call binds a single Intent instance that is reused on every click; this one
        // carries title and url extras for BrowserActivity.
        setViewClickStartActivity(findViewById(R.id.main_tutorials),Intent(this@MainActivity,BrowserActivity::class.java).putExtra("title","使用教程").putExtra("url","http://forum.example/forum/?tid=12"),this@MainActivity)
        setViewClickStartActivity(findViewById(R.id.main_wating_watch),Intent(this@MainActivity,LaterSeeActivity::class.java),this@MainActivity)
        setViewClickStartActivity(findViewById(R.id.main_about_app),Intent(this@MainActivity,AboutActivity::class.java),this@MainActivity)
        setViewClickStartActivity(findViewById(R.id.main_picture_search_bangumi),Intent(this@MainActivity,PicBgmFinderActivity::class.java),this@MainActivity)
        setViewClickStartActivity(findViewById(R.id.main_collection),Intent(this@MainActivity,CollectionActivity::class.java),this@MainActivity)
        setViewClickStartActivity(findViewById(R.id.main_search_history),Intent(this@MainActivity,HistorySearchActivity::class.java),this@MainActivity)
        setViewClickStartActivity(findViewById(R.id.main_settings),Intent(this@MainActivity,MainSettingsActivity::class.java),this@MainActivity)

        AnimeInfoUtils.showAnimeInfo(this@MainActivity)// 展示动漫信息
        WebNoticeUtils.showBackupNotice(this@MainActivity)// 展示网络备用公告
        WebNoticeUtils.showNotice(this@MainActivity)// 展示网络公告
        BgmCalendarShower.showCalendar(this@MainActivity)// 展示番剧日历

        // This second dark-mode pass recolors static views in the content frame and the navigation
        // drawer; it runs after the helper objects have been started.
        if(UIUtils.isDarkMode(this@MainActivity)){
            // 夜间模式
            findViewById<FrameLayout>(R.id.main_content_frame).setBackgroundColor(resources.getColor(R.color.black))
            findViewById<TextView>(R.id.main_calendar_loading).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<LinearLayout>(R.id.main_nav_hr_0).setBackgroundColor(resources.getColor(R.color.grey_800))
            findViewById<NavigationView>(R.id.main_navigation).setBackgroundColor(resources.getColor(R.color.grey_900))
            findViewById<TextView>(R.id.main_nav_sihint).setTextColor(resources.getColor(R.color.grey_600))
            findViewById<LinearLayout>(R.id.main_nav_hr_1).setBackgroundColor(resources.getColor(R.color.grey_800))
            findViewById<TextView>(R.id.main_search_history_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.main_settings_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<LinearLayout>(R.id.main_nav_hr_2).setBackgroundColor(resources.getColor(R.color.grey_800))
            findViewById<TextView>(R.id.main_tutorials_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.main_appver).setTextColor(resources.getColor(R.color.grey_600))
            findViewById<TextView>(R.id.main_about_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.main_ytsf_text).setTextColor(resources.getColor(R.color.grey_500))
            findViewById<TextView>(R.id.main_wdsc_text).setTextColor(resources.getColor(R.color.grey_500))
            findViewById<TextView>(R.id.main_shzk_text).setTextColor(resources.getColor(R.color.grey_500))
            findViewById<LinearLayout>(R.id.mainpage_top_hint_msg_style).setBackgroundResource(R.drawable.mainpage_top_hint_black)
            findViewById<TextView>(R.id.mainpage_top_hint_msg).setTextColor(resources.getColor(R.color.grey_300))
            findViewById<ImageView>(R.id.close_mainpage_top_hint_msg).setImageDrawable(resources.getDrawable(R.drawable.ic_baseline_close_white))
            findViewById<TextView>(R.id.main_anime_info_title).setTextColor(resources.getColor(R.color.grey_400))
        }
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart runs when the activity comes back from the stopped state, for example on
        // returning from MainSettingsActivity; the flag is read from the same preference file and
        // key that the settings screen uses.
        val settings=getSharedPreferences(MainSettingsActivity.settings_sharedPreferences,
            Context.MODE_PRIVATE)
        if(settings.getBoolean(MainSettingsActivity.settings_darkmode_changed,false)){
            val settingsEditor=settings.edit()
            settingsEditor.putBoolean(MainSettingsActivity.settings_darkmode_changed,false)
            // The flag is cleared with a synchronous commit before recreate, so later restarts do
            // not recreate the screen again until the setting changes once more.
            settingsEditor.commit()
            recreate()
        }
    }
    companion object{
        /**
         * This value is shared by the whole process and stays 0 until onCreate stores the count
         * from StartTimesCounter.
         */
        var startTimes=0
        /**
         * The listener passes the captured intent straight to startActivity on every click, so
         * later changes to that Intent object show up in later launches.
         */
        fun setViewClickStartActivity(view: View, intent: Intent?, activity: Activity){
            view.setOnClickListener { activity.startActivity(intent) }
        }// 应用到视图以启动新活动

        /**
         * This opens a fixed external profile URL through IntentUtils.openUrl, and it is shared by
         * the four follow views on the home page.
         */
        fun openBilibiliAccount(activity: Activity) {
            IntentUtils.openUrl("https://space.bilibili.com/10000000?spm_id_from=444.41.0.0",activity)
        }
    }
}
