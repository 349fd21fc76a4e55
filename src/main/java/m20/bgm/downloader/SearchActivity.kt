/*
 * Builds a search screen with a keyword field, a fixed set of source buttons, a collect button and
 * a list of user-defined search sources read from a local store. Each fixed button gets a click
 * listener from runSearchlistCode, which passes the current keyword text and the button's launch
 * code to startListActivity. startListActivity then starts a result activity, a bundled script
 * module or a Lua module, and usually records the search through addSearchHistory. At the same
 * time, configSearchlistStatus colours each button's label by probing its site with OkHttp and
 * caching the outcome in the companion's searchlistStatus array, so a site that answered or failed
 * is not probed again while the process lives. onCreate must create that array before any
 * configSearchlistStatus call, and onRestart rebuilds the screen when a flag says the custom
 * source list changed.
 */
package m20.bgm.downloader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import m20.bgm.downloader.customsi.AddCustomSearchIndexActivity
import m20.bgm.downloader.customsi.CustomSearchIndexViewActivity
import m20.bgm.downloader.searchlist.AcgRipActivity
import m20.bgm.downloader.searchlist.AcgnxActivity
import m20.bgm.downloader.searchlist.MikanActivity
import m20.bgm.downloader.searchlist.MioBTActivity
import m20.bgm.downloader.searchlist.MyselfActivity
import m20.bgm.downloader.searchlist.bumimi3.Bumimi3Activity
import m20.bgm.downloader.searchlist.edd_anime.EddSearchActivity
import m20.bgm.downloader.searchlist.halihali.HaliHaliActivity
import m20.bgm.downloader.searchlist.module_scriptor.ModuleOpener
import m20.bgm.downloader.settings.MainSettingsActivity
import m20.bgm.downloader.utils.CollectionUtils
import m20.bgm.downloader.utils.CustomSIParser
import m20.bgm.downloader.utils.CustomSIUtils
import m20.bgm.downloader.utils.JavaLuaModuleExchangeUtils
import m20.bgm.downloader.utils.MainUserGuidelineShower
import m20.bgm.downloader.utils.SearchHistoryUtils
import m20.bgm.downloader.utils.UIUtils
import m20.bgm.downloader.utils.UrlUtils

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SearchActivity : Activity() {
    /**
     * Companion members are shared by every SearchActivity instance in the process, so probe
     * results and the keyword field reference carry over when the screen is recreated or opened
     * again.
     */
    companion object {
        // 初始化搜索列表状态
        lateinit var searchlistStatus: IntArray
        /**
         * Guards the one-time creation of searchlistStatus in onCreate; once true, later screens
         * reuse the stored statuses instead of resetting them. In searchlistStatus, 0 means not
         * yet known, 1 means the probe failed and 2 means the site answered, as written by
         * requestSearchlistStatus and read by configSearchlistStatus.
         */
        private var isInitSearchlistStatus = false
        /**
         * Points at the keyword field of the most recently created screen; listeners from
         * runSearchlistCode read it only when tapped, so they see the text typed at that moment.
         */
        var searchEditText: EditText? = null
        private const val searchAvailableCount: Int = 0

        // 搜索列表跳转启动器
        fun runSearchlistCode(activity: Activity, view: View, code: Int) {
            // The listener reads searchEditText at click time and dereferences it with !!, so
            // onCreate must assign it before any button can be tapped. The code here is the launch
            // code understood by startListActivity, not the status index.
            view.setOnClickListener {
                startListActivity(code, searchEditText!!.text.toString(), activity)
            }
        }

        // 配置可用状态
        private fun configSearchlistStatus(searchlistCode: Int, url: String, searchlistBtn: TextView, activity: Activity) {
            // Status 0 starts a network probe; 1 and 2 repaint the label at once from the cached
            // result without any request. Any other value leaves the label untouched.
            when (searchlistStatus[searchlistCode]) {
                0 -> {
                    requestSearchlistStatus(url, searchlistBtn, activity, searchlistCode)
                }
                1 -> {
                    setSearchlistStatusFailed(searchlistBtn, activity)
                }
                2 -> {
                    setSearchlistStatusSuccess(searchlistBtn, activity)
                }
            }
        }

        // 请求可用状态
        private fun requestSearchlistStatus(url: String, searchlistBtn: TextView, activity: Activity, searchlistCode: Int) {
            // A new OkHttpClient is built for each probe and the request is enqueued, so this call
            // returns at once and the outcome arrives later on an OkHttp background thread. The
            // default User-Agent header is replaced with a desktop browser string.
            OkHttpClient().newCall(
                Request.Builder().url(url).removeHeader("User-Agent").addHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.93 Safari/537.36"
                ).build()
            ).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // OkHttp callbacks run off the main thread, so the colour change and the
                    // status write are posted to the UI thread, which also keeps every write to
                    // searchlistStatus on that one thread.
                    activity.runOnUiThread {
                        // When the failure text contains UnknownHostException, nothing changes:
                        // the status stays 0, the label keeps its neutral colour, and the next
                        // onCreate probes again. Other failures, such as timeouts or refused
                        // connections, mark the source as failed for the rest of the process.
                        if (!e.toString().contains("UnknownHostException")) {
                            setSearchlistStatusFailed(searchlistBtn, activity)
                            searchlistStatus[searchlistCode] = 1
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Any HTTP response counts as reachable, whatever its status code; a 404 or
                    // 500 reply still turns the label green. The body is closed unread so the
                    // connection is released.
                    response.close()
                    activity.runOnUiThread {
                        setSearchlistStatusSuccess(searchlistBtn, activity)
                        searchlistStatus[searchlistCode] = 2
                    }
                }
            })
        }

        // 配置搜索列表可用指示颜色，可用
        private fun setSearchlistStatusSuccess(btnText: TextView, activity: Activity) {
            // Dark mode uses the darker green shade and light mode the brighter accent shade, so
            // the label contrasts with either background.
            if (UIUtils.isDarkMode(activity)) {
                btnText.setTextColor(activity.resources.getColor(R.color.green_700))
            } else {
                btnText.setTextColor(activity.resources.getColor(R.color.green_A700))
            }
        }

        // 配置搜索列表可用指示颜色，不可用
        private fun setSearchlistStatusFailed(btnText: TextView, activity: Activity) {
            // Same dark and light split as the success colour, using red shades.
            if (UIUtils.isDarkMode(activity)) {
                btnText.setTextColor(activity.resources.getColor(R.color.red_A700))
            } else {
                btnText.setTextColor(activity.resources.getColor(R.color.red_A400))
            }
        }

        // 搜索列表跳转
        fun startListActivity(searchCode: Int, keyword: String, activity: Activity) {
            // An empty keyword only shows a toast; nothing is launched and no history is written.
            if (TextUtils.isEmpty(keyword) == true) {
                Toast.makeText(activity, "您当前没有输入内容", Toast.LENGTH_SHORT).show()
            } else {
                // While MainUserGuidelineShower.isFirstActionSearch reports true, the tap only
                // shows the network hint and launches nothing, so the user has to tap the source
                // again to run the search.
                if (MainUserGuidelineShower.isFirstActionSearch(activity) == true) {
                    MainUserGuidelineShower.showSearchNetworkHint(activity)
                } else {
                    // searchCode picks one of four paths: a dedicated result activity with a
                    // keyword extra, a bundled module opened by ModuleOpener whose result goes to
                    // showTaskSearchlistModuleResult, the in-app browser, or a Lua module. A code
                    // with no branch here, for example 8 or 12, does nothing and records no
                    // history. The display name passed to addSearchHistory is what the history
                    // entry stores, separate from the module name.
                    when (searchCode) {
                        1 -> {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    MikanActivity::class.java
                                ).putExtra("keyword", keyword)
                            )
                            addSearchHistory(keyword, "蜜柑计划", activity)
                        }
                        26 -> {
                            // Example: code 26 opens the bundled module named cokemv with the
                            // keyword and then records history under the name cokemv.
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "cokemv", keyword))
                            addSearchHistory(keyword, "cokemv", activity)
                        }
                        2 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "silisili", keyword))
                            addSearchHistory(keyword, "嘶哩嘶哩", activity)
                        }
                        23 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "ococ", keyword))
                            addSearchHistory(keyword, "OCOC", activity)
                        }
                        3 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "imomoe", keyword))
                            addSearchHistory(keyword, "樱花动漫", activity)
                        }
                        4 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "agefans", keyword))
                            addSearchHistory(keyword, "AGE 动漫", activity)
                        }
                        5 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "buding520", keyword))
                            addSearchHistory(keyword, "布丁520", activity)
                        }
                        6 -> {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    AcgRipActivity::class.java
                                ).putExtra("keyword", keyword).putExtra("page", "1")
                            )
                            addSearchHistory(keyword, "ACG.RIP", activity)
                        }
                        7 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "qimiqimi", keyword))
                            addSearchHistory(keyword, "奇米奇米", activity)
                        }
                        9 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "mandaotv", keyword))
                            addSearchHistory(keyword, "漫岛TV", activity)
                        }
                        10 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "dmd55", keyword))
                            addSearchHistory(keyword, "动漫岛", activity)
                        }
                        11 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "zzzfun", keyword))
                            addSearchHistory(keyword, "ZzzFun", activity)
                        }
                        13 -> {
                            // The map gives the search address two query parameters, type=bgm and
                            // the keyword. UrlUtils.getParamUrl builds the final address, which
                            // BrowserActivity loads under the fixed title.
                            val map: MutableMap<String, Any> = HashMap()
                            map["type"] = "bgm"
                            map["keyword"] = keyword
                            activity.startActivity(
                                Intent(
                                    activity,
                                    BrowserActivity::class.java
                                ).putExtra("title", "AcFun")
                                    .putExtra("url", UrlUtils.getParamUrl("https://www.acfun.cn/search", map))
                            )
                            addSearchHistory(keyword, "AcFun", activity)
                        }
                        14 -> {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    MioBTActivity::class.java
                                ).putExtra("keyword", keyword).putExtra("page", "1")
                            )
                            addSearchHistory(keyword, "MioBT", activity)
                        }
                        15 -> {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    HaliHaliActivity::class.java
                                ).putExtra("keyword", keyword)
                            )
                            addSearchHistory(keyword, "哈哩哈哩", activity)
                        }
                        16 -> {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    AcgnxActivity::class.java
                                ).putExtra("keyword", keyword).putExtra("page", "1")
                            )
                            addSearchHistory(keyword, "末日动漫库", activity)
                        }
                        17 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "dfys6", keyword))
                            addSearchHistory(keyword, "Dfys6", activity)
                        }
                        19 -> {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    MyselfActivity::class.java
                                ).putExtra("keyword", keyword).putExtra("page", "1").putExtra("requrl", "https://myself-bbs.com/search.php?searchsubmit=yes")
                            )
                            addSearchHistory(keyword, "Myself动漫", activity)
                        }
                        21 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "gimytv", keyword))
                            addSearchHistory(keyword, "Gimy 剧迷", activity)
                        }
                        27 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "dmxq", keyword))
                            addSearchHistory(keyword, "大米星球", activity)
                        }
                        28 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "gzb007", keyword))
                            addSearchHistory(keyword, "gzb007", activity)
                        }
                        29 -> {
                            showTaskSearchlistModuleResult(activity, ModuleOpener.openAssetsModule(activity, "yinghuacd", keyword))
                            addSearchHistory(keyword, "樱花 CD", activity)
                        }
                        30 -> {
                            // The Lua module receives a single tagged string made of the module
                            // id, then the raw keyword, then the dark-mode flag. For keyword abc
                            // in dark mode it is <id>anime_box_search</id>abc<dark>true</dark>.
                            if (UIUtils.isDarkMode(activity)) {
                                JavaLuaModuleExchangeUtils.runLuaModule(
                                    activity,
                                    "<id>anime_box_search</id>$keyword<dark>true</dark>"
                                )
                            } else {
                                JavaLuaModuleExchangeUtils.runLuaModule(
                                    activity,
                                    "<id>anime_box_search</id>$keyword<dark>false</dark>"
                                )
                            }
                            addSearchHistory(keyword, "番剧屋", activity)
                        }
                        31 -> {
                            // Codes 31 and 32 start their activities without calling
                            // addSearchHistory, so these searches leave no history entry.
                            activity.startActivity(
                                Intent(
                                    activity,
                                    EddSearchActivity::class.java
                                ).putExtra("keyword", keyword)
                            )
                        }
                        32 -> {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    Bumimi3Activity::class.java
                                ).putExtra("keyword", keyword)
                            )
                        }
                    }
                }
            }
        }

        // 从模块运行时获取并显示结果
        private fun showTaskSearchlistModuleResult(activity: Activity, resultCode: Int) {
            // Only this one return value from ModuleOpener produces feedback, a long toast asking
            // for an update; every other value is ignored here.
            if (resultCode == 65537) {
                Toast.makeText(
                    activity,
                    "模块打开失败：当前模块不兼容此解析器，请将本软件更新到最新版本后重试。",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // 添加搜索历史记录
        fun addSearchHistory(keyword: String, searchindex: String, context: Context) {
            // History is written only while the search-history setting is on; the setting defaults
            // to true when it has never been saved.
            if (context.getSharedPreferences(MainSettingsActivity.settings_sharedPreferences, Context.MODE_PRIVATE).getBoolean(MainSettingsActivity.settings_search_history, true)) {
                var time: String
                try {
                    // The time uses the default locale and holds month, day, hour, minute and
                    // second but no year. If formatting throws, a fixed placeholder time is stored
                    // instead so the entry is still written.
                    time = SimpleDateFormat("MM月dd日 HH时mm分ss秒").format(Date())
                } catch (e: Exception) {
                    time = "01月01日 00时00分00秒"
                }
                try {
                    // The entry is one string: the keyword, then the marker m20bdown_sinde, the
                    // source name, the marker m20bdown_stime and the time. For example, keyword
                    // abc with source X becomes abcm20bdown_sindeXm20bdown_stime followed by the
                    // time text. Insert errors are logged and swallowed, so they never reach the
                    // caller.
                    SearchHistoryUtils().insertKeyword("${keyword}m20bdown_sinde${searchindex}m20bdown_stime${time}", context)
                } catch (e: Exception) {
                    Log.e("keyword_search_history", e.toString())
                }
            }
        }
    }

    /**
     * Order matters here: searchEditText and the status array must be set before the buttons are
     * wired, and the status-based dark recolouring must run after configSearchlistStatus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // The field is kept both as a local, which this screen's own listeners capture, and in the
        // companion searchEditText, which runSearchlistCode reads.
        val keywordEditText: EditText? = findViewById(R.id.search_keyword)
        searchEditText = keywordEditText
        // The keyword extra may be absent; setText with null leaves the field empty.
        val keyword = intent.getStringExtra("keyword")
        findViewById<EditText>(R.id.search_keyword).setText(keyword)
        findViewById<ImageView>(R.id.main_toolbar_back).setOnClickListener {
            finish()
        }
        // Dark mode gets a black status bar; light mode gets a white one with dark icons so they
        // stay visible.
        if (UIUtils.isDarkMode(this) == true) {
            UIUtils.setStatusBarColor(this, resources.getColor(R.color.black))
        } else {
            UIUtils.setStatusBarColor(this, resources.getColor(R.color.white))
            UIUtils.setStatusBarFontIconDark(this)
        }
        // 获取状态
        if (!isInitSearchlistStatus) {
            isInitSearchlistStatus = true
            searchlistStatus = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        }
        // Entry i is the address probed for status index i. Indexes 16 and 18 are never passed to
        // configSearchlistStatus, so their slots stay 0.
        val searchlistUrl = arrayOf(
            "https://mikanani.me/",
            "https://www.silisili.tv/",
            "http://www.yhdm9.net/",
            "https://www.agemys.org/",
            "http://buding3.com/",
            "https://acg.rip/",
            "http://www.qimiqimi.net/",
            "https://www.mandaowang.com/",
            "http://www.dmd85.com/",
            "http://www.zzzfun.com/",
            "https://www.acfun.cn/",
            "https://miobt.com/",
            "http://halihali1.com/",
            "https://share.acgnx.se/",
            "http://dfys6.com/",
            "https://myself-bbs.com/portal.php",
            "",
            "https://gimys.tv/",
            "",
            "https://ococ.me/",
            "http://cokemv.me/",
            "https://www.dmxq.cc/",
            "https://www.52gu.com/",
            "http://www.yinghuavideo.com/",
            "http://b.mstat.top/",
            "http://edddh3.com/", // EDD 动漫 开始
            "http://m.bumimi3.com/"
        )
        val activity: Activity = this
        // Each pair wires a button's launch code and its status index, and the two numbers differ:
        // launch code 9 uses status and URL index 7, and launch code 21 uses index 17. Reordering
        // searchlistUrl means updating every index here and in the dark-mode block below.
        runSearchlistCode(activity, findViewById(R.id.search_mikan), 1)
        configSearchlistStatus(0, searchlistUrl[0], findViewById(R.id.search_mikan_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_silisili), 2)
        configSearchlistStatus(1, searchlistUrl[1], findViewById(R.id.search_silisili_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_imomoe), 3)
        configSearchlistStatus(2, searchlistUrl[2], findViewById(R.id.search_imomoe_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_agefans), 4)
        configSearchlistStatus(3, searchlistUrl[3], findViewById(R.id.search_agefans_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_buding520), 5)
        configSearchlistStatus(4, searchlistUrl[4], findViewById(R.id.search_buding520_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_acgrip), 6)
        configSearchlistStatus(5, searchlistUrl[5], findViewById(R.id.search_acgrip_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_qimiqimi), 7)
        configSearchlistStatus(6, searchlistUrl[6], findViewById(R.id.search_qimiqimi_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_mandaotv), 9)
        configSearchlistStatus(7, searchlistUrl[7], findViewById(R.id.search_mandaotv_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_dmd55), 10)
        configSearchlistStatus(8, searchlistUrl[8], findViewById(R.id.search_dmd55_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_zzzfun), 11)
        configSearchlistStatus(9, searchlistUrl[9], findViewById(R.id.search_zzzfun_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_acfun), 13)
        configSearchlistStatus(10, searchlistUrl[10], findViewById(R.id.search_acfun_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_miobt), 14)
        configSearchlistStatus(11, searchlistUrl[11], findViewById(R.id.search_miobt_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_halihali), 15)
        configSearchlistStatus(12, searchlistUrl[12], findViewById(R.id.search_halihali_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_acgnx), 16)
        configSearchlistStatus(13, searchlistUrl[13], findViewById(R.id.search_acgnx_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_dfys6), 17)
        configSearchlistStatus(14, searchlistUrl[14], findViewById(R.id.search_dfys6_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_myself), 19)
        configSearchlistStatus(15, searchlistUrl[15], findViewById(R.id.search_myself_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_gimyjumi), 21)
        configSearchlistStatus(17, searchlistUrl[17], findViewById(R.id.search_gimyjumi_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_ococ), 23)
        configSearchlistStatus(19, searchlistUrl[19], findViewById(R.id.search_ococ_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_cokemv), 26)
        configSearchlistStatus(20, searchlistUrl[20], findViewById(R.id.search_cokemv_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_dmxq), 27)
        configSearchlistStatus(21, searchlistUrl[21], findViewById(R.id.search_dmxq_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_gzb007), 28)
        configSearchlistStatus(22, searchlistUrl[22], findViewById(R.id.search_gzb007_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_yinghuacd), 29)
        configSearchlistStatus(23, searchlistUrl[23], findViewById(R.id.search_yinghuacd_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_animebox), 30)
        configSearchlistStatus(24, searchlistUrl[24], findViewById(R.id.search_animebox_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_edd_anime), 31)
        configSearchlistStatus(25, searchlistUrl[25], findViewById(R.id.search_edd_anime_text), activity)
        runSearchlistCode(activity, findViewById(R.id.search_bumimi_anime), 32)
        configSearchlistStatus(26, searchlistUrl[26], findViewById(R.id.search_bumimi_anime_text), activity)

        // 收藏搜索关键字和自订搜索列表 开始
        // 收藏
        findViewById<LinearLayout>(R.id.search_addcollection).setOnClickListener {
            // The listener uses the captured local field; if the layout had no such view, taps do
            // nothing.
            if (keywordEditText == null) return@setOnClickListener
            if (TextUtils.isEmpty(keywordEditText.text) == true) {
                Toast.makeText(this, "您当前没有输入内容", Toast.LENGTH_SHORT).show()
            } else {
                // The raw text is stored through CollectionUtils, and the success toast is shown
                // right after the call returns.
                CollectionUtils().insertKeyword(keywordEditText.text.toString(), this)
                Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show()
            }
        }
        // 打开自订搜索列表
        val cur: Cursor = CustomSIUtils().queryKeyword(this)
        // Each row from the custom source store becomes one clickable row. The placeholder text is
        // hidden only when there is at least one row.
        if (cur.count != 0) {
            findViewById<TextView>(R.id.current_no_si).visibility = View.GONE
            while (cur.moveToNext()) {
                // siInfo is the stored definition string. Because it is a new val on each loop
                // pass, each row's listeners keep their own entry. The name shown, and used in
                // history, comes from CustomSIParser.getSIName.
                val siInfo = cur.getString(cur.getColumnIndex("SI_INFO"))
                val view = LinearLayout(this)
                // Padding values are raw pixels, not dp.
                view.setPadding(45, 35, 45, 35)
                view.orientation = LinearLayout.HORIZONTAL
                view.background = UIUtils.getSelectableItemBackground(this)
                val text = TextView(this)
                text.text = CustomSIParser.getSIName(siInfo)
                text.textSize = 15f
                if (UIUtils.isDarkMode(this) == true) {
                    text.setTextColor(resources.getColor(R.color.grey_400))
                } else {
                    text.setTextColor(Color.BLACK)
                }
                text.setPadding(0, 3, 25, 0)
                val openIcon = ImageView(this)
                openIcon.setImageDrawable(resources.getDrawable(R.drawable.open_in_new_icon))
                openIcon.setColorFilter(resources.getColor(R.color.grey_600))
                view.addView(text)
                view.addView(openIcon)
                // A tap checks the keyword, records history under a label prefixed for custom
                // sources, then opens the viewer with the whole definition as data and the current
                // keyword.
                view.setOnClickListener {
                    if (keywordEditText == null) return@setOnClickListener
                    if (TextUtils.isEmpty(keywordEditText.text.toString()) == true) {
                        Toast.makeText(this, "您当前没有输入内容", Toast.LENGTH_SHORT).show()
                    } else {
                        // 添加搜索历史记录
                        addSearchHistory(keywordEditText.text.toString(), "自定义搜索源："+CustomSIParser.getSIName(siInfo), this)
                        startActivity(
                            Intent(
                                this,
                                CustomSearchIndexViewActivity::class.java
                            ).putExtra("data", siInfo).putExtra("keyword", keywordEditText.text.toString())
                        )
                    }
                }
                // A long press deletes the entry and calls recreate() so onCreate rebuilds the
                // list without it. Returning true consumes the press so the click listener does
                // not also fire. If removal throws, the error is shown and logged, and the row
                // stays.
                view.setOnLongClickListener {
                    try {
                        CustomSIUtils().removeKeyword(siInfo, this)
                        Toast.makeText(this, "删除自定义条目成功", Toast.LENGTH_SHORT).show()
                        recreate()
                    } catch (e: Exception) {
                        Toast.makeText(this, "删除自定义条目失败，请联系开发者报告问题：$e", Toast.LENGTH_SHORT).show()
                        Log.e("keyword_customsi", e.toString())
                    }
                    true
                }
                findViewById<LinearLayout>(R.id.search_customsi_area).addView(view)
            }
        }
        // The cursor is closed after all rows are built, whether or not it had any rows.
        cur.close()
        // 自订搜索列表的添加
        findViewById<ImageButton>(R.id.add_custom_searchindex).setOnClickListener {
            startActivity(
                Intent(
                    activity,
                    AddCustomSearchIndexActivity::class.java
                )
            )
        }
        // 收藏搜索关键字和自订搜索列表 结束
        if (UIUtils.isDarkMode(this)) {
            findViewById<LinearLayout>(R.id.main_frame).setBackgroundColor(resources.getColor(R.color.black))
            findViewById<LinearLayout>(R.id.main_toolbar_hr).setBackgroundColor(resources.getColor(R.color.grey_900))
            findViewById<TextView>(R.id.main_toolbar_title).setTextColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.main_toolbar_back).setImageResource(R.drawable.baseline_arrow_back_ios_24_light)
            findViewById<RelativeLayout>(R.id.main_toolbar).setBackgroundColor(resources.getColor(R.color.black))
            findViewById<ImageView>(R.id.searchicon).setImageDrawable(resources.getDrawable(R.drawable.search_icon_light))
            findViewById<EditText>(R.id.search_keyword).setTextColor(resources.getColor(R.color.grey_300))
            findViewById<EditText>(R.id.search_keyword).setHintTextColor(resources.getColor(R.color.grey_600))
            findViewById<TextView>(R.id.addcollection).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.addcollection_sub).setTextColor(resources.getColor(R.color.grey_600))
            findViewById<TextView>(R.id.ysssy).setTextColor(resources.getColor(R.color.grey_600))
            // Source labels are greyed only while their status is still 0. For a cached status of
            // 1 or 2, configSearchlistStatus already set red or green earlier in onCreate, and
            // this guard keeps that colour. For status 0, the probe callback comes later and
            // replaces the grey once it finishes.
            if (searchlistStatus[0] == 0) findViewById<TextView>(R.id.search_mikan_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.search_mikan_sub).setTextColor(resources.getColor(R.color.grey_600))
            if (searchlistStatus[1] == 0) findViewById<TextView>(R.id.search_silisili_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[2] == 0) findViewById<TextView>(R.id.search_imomoe_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[3] == 0) findViewById<TextView>(R.id.search_agefans_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[4] == 0) findViewById<TextView>(R.id.search_buding520_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.search_buding520_sub).setTextColor(resources.getColor(R.color.grey_600))
            if (searchlistStatus[5] == 0) findViewById<TextView>(R.id.search_acgrip_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.search_acgrip_sub).setTextColor(resources.getColor(R.color.grey_600))
            if (searchlistStatus[6] == 0) findViewById<TextView>(R.id.search_qimiqimi_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[7] == 0) findViewById<TextView>(R.id.search_mandaotv_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[8] == 0) findViewById<TextView>(R.id.search_dmd55_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[9] == 0) findViewById<TextView>(R.id.search_zzzfun_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.search_miobt_sub).setTextColor(resources.getColor(R.color.grey_600))
            if (searchlistStatus[11] == 0) findViewById<TextView>(R.id.search_miobt_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[12] == 0) findViewById<TextView>(R.id.search_halihali_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[13] == 0) findViewById<TextView>(R.id.search_acgnx_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.search_acgnx_sub).setTextColor(resources.getColor(R.color.grey_600))
            if (searchlistStatus[10] == 0) findViewById<TextView>(R.id.search_acfun_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.search_acfun_sub).setTextColor(resources.getColor(R.color.grey_600))
            if (searchlistStatus[14] == 0) findViewById<TextView>(R.id.search_dfys6_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[15] == 0) findViewById<TextView>(R.id.search_myself_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[19] == 0) findViewById<TextView>(R.id.search_ococ_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[20] == 0) findViewById<TextView>(R.id.search_cokemv_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[17] == 0) findViewById<TextView>(R.id.search_gimyjumi_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[21] == 0) findViewById<TextView>(R.id.search_dmxq_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[22] == 0) findViewById<TextView>(R.id.search_gzb007_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[23] == 0) findViewById<TextView>(R.id.search_yinghuacd_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[24] == 0) findViewById<TextView>(R.id.search_animebox_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[25] == 0) findViewById<TextView>(R.id.search_edd_anime_text).setTextColor(resources.getColor(R.color.grey_400))
            if (searchlistStatus[26] == 0) findViewById<TextView>(R.id.search_bumimi_anime_text).setTextColor(resources.getColor(R.color.grey_400))
            findViewById<TextView>(R.id.search_animebox_sub).setTextColor(resources.getColor(R.color.grey_600))
            findViewById<TextView>(R.id.search_gimyjumi_sub).setTextColor(resources.getColor(R.color.grey_600))
            findViewById<TextView>(R.id.moresi_hint).setTextColor(resources.getColor(R.color.grey_600))
            findViewById<TextView>(R.id.customsi_titletext).setTextColor(resources.getColor(R.color.grey_600))
            findViewById<TextView>(R.id.current_no_si).setTextColor(resources.getColor(R.color.grey_700))
            findViewById<LinearLayout>(R.id.main_hr_1).setBackgroundColor(resources.getColor(R.color.grey_800))
            findViewById<LinearLayout>(R.id.main_hr_2).setBackgroundColor(resources.getColor(R.color.grey_800))
            findViewById<ImageButton>(R.id.add_custom_searchindex).setBackgroundColor(resources.getColor(R.color.grey_900))
            findViewById<ImageButton>(R.id.add_custom_searchindex).setImageDrawable(resources.getDrawable(R.drawable.add_icon_light))
        }
    }

    /**
     * Runs when the stopped screen comes back, for example after returning from the add-source
     * activity.
     */
    override fun onRestart() {
        super.onRestart()
        val sharePref: SharedPreferences = getSharedPreferences("customsi", Context.MODE_PRIVATE)
        // When the have_si_edit flag in the customsi preferences is true, it is first cleared with
        // a synchronous commit so the next restart does not rebuild again. recreate() then reruns
        // onCreate, which reads the custom source rows again.
        if (sharePref.getBoolean("have_si_edit", false) == true) {
            sharePref.edit().putBoolean("have_si_edit", false).commit()
            recreate()
        }
    }
}
