/*
 * Loads the weekly anime airing calendar over HTTP and builds it into seven day tabs on the given
 * activity. showCalendar first wires the seven week buttons, then fetches JSON asynchronously with
 * OkHttp. The response is parsed with Gson into BgmCalendarJSONUtils entries on the UI thread, and
 * each entry's items become poster cards in a wrapping FlexboxLayout added to that day's
 * container. Finally one day is selected based on the current weekday. Selection is done by
 * BindCalendarWeekButtonAction, which restyles the seven buttons and calls showCalendarBodyContent
 * to hide the other day containers. The activity layout must contain all seven button IDs, the
 * seven container IDs, the week container and the loading text view.
 */
package m20.bgm.downloader.utils.calendar;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;

import m20.bgm.downloader.R;
import m20.bgm.downloader.SearchActivity;
import m20.bgm.downloader.settings.SettingsInfo;
import m20.bgm.downloader.utils.CollectionUtils;
import m20.bgm.downloader.utils.UIUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xutils.x;

/**
 * Holds no fields: all state lives in the activity's views, so calling showCalendar twice appends
 * a second set of cards to each day container.
 */
public class BgmCalendarShower {
    /**
     * Returns as soon as the request is queued; cards appear later, when the response callback
     * posts its work back to the UI thread.
     */
    public static void showCalendar(Activity activity) {
        // Buttons are bound before the request, so the tabs respond even while the calendar is
        // loading or after it fails; tab N always shows container main_calendar_weekN.
        BindCalendarWeekButton((Button) activity.findViewById(R.id.calendar_week_1), 1, activity);
        BindCalendarWeekButton((Button) activity.findViewById(R.id.calendar_week_2), 2, activity);
        BindCalendarWeekButton((Button) activity.findViewById(R.id.calendar_week_3), 3, activity);
        BindCalendarWeekButton((Button) activity.findViewById(R.id.calendar_week_4), 4, activity);
        BindCalendarWeekButton((Button) activity.findViewById(R.id.calendar_week_5), 5, activity);
        BindCalendarWeekButton((Button) activity.findViewById(R.id.calendar_week_6), 6, activity);
        BindCalendarWeekButton((Button) activity.findViewById(R.id.calendar_week_7), 7, activity);

        String url;
        // A channel setting of 0 picks the first URL, and any other value picks the second; both
        // are parsed below as the same JSON array shape.
        if (SettingsInfo.getCalendarChannel(activity) == 0) {
            url = "http://calendar-mirror.example/bgm_downloader/cdn/calendar.json";
        } else {
            url = "http://api.bgm.tv/calendar";
        }
        // Requests go out with a desktop browser User-Agent string in place of OkHttp's default
        // one.
        Request request = new Request.Builder().url(url).removeHeader("User-Agent").addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.93 Safari/537.36").build();
        // A new OkHttpClient is made per call, and enqueue invokes the callback on a background
        // thread, which is why every view change below is wrapped in runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only an exception whose text mentions UnknownHostException, meaning the
                        // host name could not be resolved, gets the "check your network
                        // connection" hint; timeouts, resets and other IO errors get the "unstable
                        // network" hint. Both messages include the exception text.
                        if (e.toString().contains("UnknownHostException")) {
                            ((TextView) activity.findViewById(R.id.main_calendar_loading)).setText("番剧日历加载错误：" + e.toString() + "\n\n请检查网络连接。");
                        } else {
                            ((TextView) activity.findViewById(R.id.main_calendar_loading)).setText("番剧日历加载错误：" + e.toString() + "\n\n网络环境不稳定。");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // string() reads the whole body here on the callback thread, because it blocks
                    // on network IO; only the finished text is handed to the UI thread.
                    final String data = response.body().string();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception while parsing or building the views shows the error
                            // in the loading text, which is made visible again if it was hidden.
                            try {
                                ((LinearLayout) activity.findViewById(R.id.main_calendar_week_container)).setVisibility(View.VISIBLE);
                                // The week container is shown before parsing, so on a parse
                                // failure it stays visible with empty days while the catch shows
                                // the loading text again.
                                Gson gson = new Gson();
                                // The JSON must be a top-level array with one element per day, in
                                // order; index 0 fills the first tab. A JSON object or malformed
                                // text throws here, and the catch below shows the error.
                                BgmCalendarJSONUtils[] bgmCalendarJSONUtils = gson.fromJson(data, BgmCalendarJSONUtils[].class);
                                ((TextView) activity.findViewById(R.id.main_calendar_loading)).setVisibility(View.GONE);
                                // Stored as a string "1" to "7" and compared with string literals
                                // below; the value comes from a calendar in the device's default
                                // time zone.
                                String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                                // An empty array leaves all seven days empty; entries past index 6
                                // are built, but they are attached to no container because only
                                // indexes 0 to 6 are matched below.
                                for (int i = 0; i < bgmCalendarJSONUtils.length; i++) {
                                    // Each day gets one wrapping flex row, so when a line is full
                                    // its cards continue on a new line.
                                    FlexboxLayout flexboxLayout = new FlexboxLayout(activity);
                                    flexboxLayout.setPadding(0, 0, 0, 0);
                                    flexboxLayout.setFlexWrap(FlexWrap.WRAP);
                                    // Each item becomes one card: a vertical LinearLayout holding
                                    // a CardView with the cover image, followed by a title
                                    // TextView.
                                    for (int j = 0; j < bgmCalendarJSONUtils[i].getItems().size(); j++) {
                                        String name = bgmCalendarJSONUtils[i].getItems().get(j).getName();
                                        String name_cn = bgmCalendarJSONUtils[i].getItems().get(j).getName_cn();
                                        // The Chinese title wins when it is non-empty: with name
                                        // "Foo" and name_cn "" the card shows "Foo", and with
                                        // name_cn "Bar" it shows "Bar".
                                        if (name_cn.length() != 0) name = name_cn;
                                        // Copied into a variable that is never reassigned, because
                                        // name is reassigned above and the anonymous listeners can
                                        // only capture effectively final locals; the same text is
                                        // used as the search keyword and as the collection entry.
                                        String search_name = name;

                                        // Display metrics are read again for each card; the pixel
                                        // size picks one of two fixed card sizes below.
                                        DisplayMetrics dm = new DisplayMetrics();
                                        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                                        int screenWidth = dm.widthPixels;
                                        int screenHeight = dm.heightPixels;

                                        LinearLayout linearLayout = new LinearLayout(activity);
                                        linearLayout.setBackground(UIUtils.getSelectableItemBackground(activity));
                                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                                        linearLayout.setPadding(8, 10, 8, 10);

                                        // Built with WRAP_CONTENT and then given a fixed width;
                                        // the height stays wrap, so the card plus its title sets
                                        // each item's height.
                                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                                        // Sizes are raw pixels, not dp. Only an exact 1220 by 2712
                                        // screen gets the 285 px item and the 260 by 350 card; any
                                        // other size, including the same screen rotated to 2712 by
                                        // 1220, gets 255 px and 230 by 320.
                                        if (screenWidth == 1220 && screenHeight == 2712) {
                                            linearParams.width = 285;
                                        } else {
                                            linearParams.width = 255;
                                        }
                                        linearLayout.setLayoutParams(linearParams);

                                        CardView cardView = new CardView(activity);
                                        ViewGroup.LayoutParams cardViewParams = new ViewGroup.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                                        // In both branches the card is 25 px narrower than its
                                        // item (285 vs 260, 255 vs 230), which leaves room inside
                                        // the item's 8 px left and right padding.
                                        if (screenWidth == 1220 && screenHeight == 2712) {
                                            cardViewParams.width = 260;
                                            cardViewParams.height = 350;
                                        } else {
                                            cardViewParams.width = 230;
                                            cardViewParams.height = 320;
                                        }
                                        cardView.setLayoutParams(cardViewParams);
                                        // Compat padding reserves space for the elevation shadow
                                        // inside the card's fixed size, so the visible image area
                                        // is smaller than the card's layout size.
                                        cardView.setUseCompatPadding(true);
                                        cardView.setCardElevation(5);
                                        LinearLayout cardContent = new LinearLayout(activity);
                                        cardContent.setPadding(0, 0, 0, 0);
                                        cardView.addView(cardContent);
                                        linearLayout.addView(cardView);

                                        TextView textView = new TextView(activity);
                                        // Dark mode uses the grey_500 colour resource; light mode
                                        // uses a fixed, opaque mid grey.
                                        if (UIUtils.isDarkMode(activity)) {
                                            textView.setTextColor(activity.getResources().getColor(R.color.grey_500));
                                        } else {
                                            textView.setTextColor(0xff606060);
                                        }
                                        textView.setTextSize(12);
                                        textView.setText(name);
                                        // Titles are capped at two lines with a trailing ellipsis,
                                        // so a long name cannot stretch one item taller than its
                                        // neighbours by more than two lines.
                                        textView.setMaxLines(2);
                                        textView.setEllipsize(TextUtils.TruncateAt.END);
                                        linearLayout.addView(textView);

                                        ImageView imageView = new ImageView(activity);
                                        // In dark mode the image gets a dark grey background,
                                        // which shows while the image loads or if it fails; in
                                        // light mode the background stays transparent.
                                        if (UIUtils.isDarkMode(activity)) {
                                            imageView.setBackgroundColor(activity.getResources().getColor(R.color.grey_800));
                                        }

                                        try {
                                            // An empty common URL falls back to a fixed
                                            // placeholder image. A null images object or a null
                                            // common value makes getCommon or equals throw, and
                                            // the catch binds the same placeholder. The image
                                            // loader fills the view asynchronously.
                                            String image_url = bgmCalendarJSONUtils[i].getItems().get(j).getImages().getCommon();
                                            if (image_url.equals("")) image_url = "https://wx1.sinaimg.cn/mw2000/006BZCh2ly1gq2rlpola5j304g06oq2s.jpg";
                                            x.image().bind(imageView, image_url);
                                        } catch (Exception e) {
                                            x.image().bind(imageView, "https://wx1.sinaimg.cn/mw2000/006BZCh2ly1gq2rlpola5j304g06oq2s.jpg");
                                        }

                                        // MATCH_PARENT inside the card content makes the cover
                                        // fill the card's fixed size.
                                        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                        cardContent.addView(imageView);

                                        // Tapping a card opens SearchActivity with the displayed
                                        // title as the "keyword" extra.
                                        linearLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                activity.startActivity(new Intent(activity, SearchActivity.class).putExtra("keyword", search_name));
                                            }
                                        });
                                        // A long press saves the title through CollectionUtils and
                                        // reports success or failure in a toast; failures are also
                                        // logged under the tag "keyword_collection".
                                        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                try {
                                                    new CollectionUtils().insertKeyword(search_name, activity);
                                                    Toast.makeText(activity, "收藏番剧成功", Toast.LENGTH_SHORT).show();
                                                } catch (Exception e) {
                                                    Toast.makeText(activity, "收藏番剧失败，请联系开发者报告问题：" + e.toString(), Toast.LENGTH_SHORT).show();
                                                    Log.e("keyword_collection", e.toString());
                                                }
                                                // Returning true consumes the long press, so the tap
                                                // handler does not also open a search.
                                                return true;
                                            }
                                        });
                                        // Cards are added in item order, so they appear in the
                                        // order of the day's JSON items.
                                        flexboxLayout.addView(linearLayout);
                                    }
                                    // Day index i goes into container i+1, the same container that
                                    // week button i+1 shows.
                                    if (i == 0) ((LinearLayout) activity.findViewById(R.id.main_calendar_week1)).addView(flexboxLayout);
                                    if (i == 1) ((LinearLayout) activity.findViewById(R.id.main_calendar_week2)).addView(flexboxLayout);
                                    if (i == 2) ((LinearLayout) activity.findViewById(R.id.main_calendar_week3)).addView(flexboxLayout);
                                    if (i == 3) ((LinearLayout) activity.findViewById(R.id.main_calendar_week4)).addView(flexboxLayout);
                                    if (i == 4) ((LinearLayout) activity.findViewById(R.id.main_calendar_week5)).addView(flexboxLayout);
                                    if (i == 5) ((LinearLayout) activity.findViewById(R.id.main_calendar_week6)).addView(flexboxLayout);
                                    if (i == 6) ((LinearLayout) activity.findViewById(R.id.main_calendar_week7)).addView(flexboxLayout);
                                }
                                // DAY_OF_WEEK counts from Sunday (1); week tab 1 is Monday.
                                // With "calendar back" enabled the previous day is selected.
                                if (SettingsInfo.getCalendarBack(activity)) {
                                    // Example: on Wednesday DAY_OF_WEEK is "4", so this branch
                                    // picks tab 2 (Tuesday), while the branch below picks tab 3.
                                    // Monday ("2") wraps back to tab 7.
                                    if ("2".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week7), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_7), 7, activity);
                                    } else if ("3".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week1), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_1), 1, activity);
                                    } else if ("4".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week2), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_2), 2, activity);
                                    } else if ("5".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week3), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_3), 3, activity);
                                    } else if ("6".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week4), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_4), 4, activity);
                                    } else if ("7".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week5), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_5), 5, activity);
                                    } else if ("1".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week6), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_6), 6, activity);
                                    }
                                } else {
                                    // Without the setting, today's tab is chosen, and Sunday ("1")
                                    // maps to tab 7.
                                    if ("1".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week7), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_7), 7, activity);
                                    } else if ("2".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week1), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_1), 1, activity);
                                    } else if ("3".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week2), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_2), 2, activity);
                                    } else if ("4".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week3), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_3), 3, activity);
                                    } else if ("5".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week4), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_4), 4, activity);
                                    } else if ("6".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week5), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_5), 5, activity);
                                    } else if ("7".equals(today)) {
                                        showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week6), activity);
                                        BindCalendarWeekButtonAction((Button) activity.findViewById(R.id.calendar_week_6), 6, activity);
                                    }
                                }
                            } catch (Exception e) {
                                ((TextView) activity.findViewById(R.id.main_calendar_loading)).setVisibility(View.VISIBLE);
                                ((TextView) activity.findViewById(R.id.main_calendar_loading)).setText("番剧日历加载错误：" + e.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    // Failures while reading the body are only logged under the tag
                    // "calendar_err"; the loading text is left as it was.
                    Log.e("calendar_err", e.toString());
                }
            }
        });
    }

    /**
     * Hides all seven day containers and then shows week. The hiding must come first, because week
     * is normally one of the seven; passing any other view leaves all seven hidden.
     */
    public static void showCalendarBodyContent(LinearLayout week, Activity activity) {
        ((LinearLayout) activity.findViewById(R.id.main_calendar_week1)).setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.main_calendar_week2)).setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.main_calendar_week3)).setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.main_calendar_week4)).setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.main_calendar_week5)).setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.main_calendar_week6)).setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.main_calendar_week7)).setVisibility(View.GONE);
        // Only week's own visibility changes here; its parents keep whatever visibility they
        // already have.
        week.setVisibility(View.VISIBLE);
    }

    /**
     * The listener captures button and id, so each tap reruns the selection for that day; binding
     * the same button again replaces its earlier listener.
     */
    public static void BindCalendarWeekButton(Button button, int id, Activity activity) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the same method that the automatic weekday selection calls, so a
                // tap and the initial choice style the buttons the same way.
                BindCalendarWeekButtonAction(button, id, activity);
            }
        });
    }

    /**
     * Selects day id by first resetting all seven buttons to the unselected background and theme
     * text colour, then marking button as selected and showing the matching container. The reset
     * must come first because button is normally one of the seven and would otherwise be restyled
     * as unselected.
     */
    public static void BindCalendarWeekButtonAction(Button button, int id, Activity activity) {
        ((Button) activity.findViewById(R.id.calendar_week_1)).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.calendar_radius_noselected_bg));
        ((Button) activity.findViewById(R.id.calendar_week_2)).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.calendar_radius_noselected_bg));
        ((Button) activity.findViewById(R.id.calendar_week_3)).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.calendar_radius_noselected_bg));
        ((Button) activity.findViewById(R.id.calendar_week_4)).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.calendar_radius_noselected_bg));
        ((Button) activity.findViewById(R.id.calendar_week_5)).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.calendar_radius_noselected_bg));
        ((Button) activity.findViewById(R.id.calendar_week_6)).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.calendar_radius_noselected_bg));
        ((Button) activity.findViewById(R.id.calendar_week_7)).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.calendar_radius_noselected_bg));
        // Unselected text is white in dark mode and black otherwise.
        if (UIUtils.isDarkMode(activity)) {
            ((Button) activity.findViewById(R.id.calendar_week_1)).setTextColor(activity.getResources().getColor(R.color.white));
            ((Button) activity.findViewById(R.id.calendar_week_2)).setTextColor(activity.getResources().getColor(R.color.white));
            ((Button) activity.findViewById(R.id.calendar_week_3)).setTextColor(activity.getResources().getColor(R.color.white));
            ((Button) activity.findViewById(R.id.calendar_week_4)).setTextColor(activity.getResources().getColor(R.color.white));
            ((Button) activity.findViewById(R.id.calendar_week_5)).setTextColor(activity.getResources().getColor(R.color.white));
            ((Button) activity.findViewById(R.id.calendar_week_6)).setTextColor(activity.getResources().getColor(R.color.white));
            ((Button) activity.findViewById(R.id.calendar_week_7)).setTextColor(activity.getResources().getColor(R.color.white));
        } else {
            ((Button) activity.findViewById(R.id.calendar_week_1)).setTextColor(activity.getResources().getColor(R.color.black));
            ((Button) activity.findViewById(R.id.calendar_week_2)).setTextColor(activity.getResources().getColor(R.color.black));
            ((Button) activity.findViewById(R.id.calendar_week_3)).setTextColor(activity.getResources().getColor(R.color.black));
            ((Button) activity.findViewById(R.id.calendar_week_4)).setTextColor(activity.getResources().getColor(R.color.black));
            ((Button) activity.findViewById(R.id.calendar_week_5)).setTextColor(activity.getResources().getColor(R.color.black));
            ((Button) activity.findViewById(R.id.calendar_week_6)).setTextColor(activity.getResources().getColor(R.color.black));
            ((Button) activity.findViewById(R.id.calendar_week_7)).setTextColor(activity.getResources().getColor(R.color.black));
        }
        // The selected button gets white text on the selected background in either theme.
        button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.calendar_radius_bg));
        button.setTextColor(activity.getResources().getColor(R.color.white));
        // Ids 1 to 7 map to containers week1 to week7; any other id still restyles the buttons but
        // leaves the visible day unchanged.
        switch (id) {
            case 1:
                showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week1), activity);
                break;
            case 2:
                showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week2), activity);
                break;
            case 3:
                showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week3), activity);
                break;
            case 4:
                showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week4), activity);
                break;
            case 5:
                showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week5), activity);
                break;
            case 6:
                showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week6), activity);
                break;
            case 7:
                showCalendarBodyContent((LinearLayout) activity.findViewById(R.id.main_calendar_week7), activity);
                break;
        }
    }
}
