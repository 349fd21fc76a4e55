/*
 * Fetches two remote notices and shows them on the given Activity. showNotice downloads JSON in
 * the background, switches to the UI thread, and parses the JSON with Gson into
 * WebNoticeJSONUtils. If that notice is enabled and of the expected version, it shows an
 * AlertDialog, unless the preferences file notice_sp marks its notice_id as read. showBackupNotice
 * downloads a page and toasts its title. Both methods return before any response arrives, and
 * network failures end silently.
 */
package m20.bgm.downloader.utils.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.io.IOException;

import m20.bgm.downloader.utils.IntentUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;

public class WebNoticeUtils
{
    /**
     * A fetched notice is shown only when its json_version equals this value, 1, so a notice in
     * any other format version is skipped.
     */
    public static int Notice_JSON_Version = 1;
    
    /**
     * The Activity supplies the UI thread, the SharedPreferences and the dialog window, and the
     * callbacks hold it until the response arrives.
     */
    public static void showNotice(Activity activity)
    {
        OkHttpClient okHttpClient = new OkHttpClient();
        // The builder holds no User-Agent yet, so removeHeader changes nothing; addHeader gives
        // the request a desktop-browser User-Agent in place of the client's default.
        Request request = new Request.Builder()
                .url("https://notice-host.example/bgm_downloader/notice.json")
                .removeHeader("User-Agent")
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.93 Safari/537.36")
                .build();
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once, and OkHttp then calls onFailure or onResponse on one of its own
        // background threads.
        call.enqueue(new Callback()
        {
            // Connection errors and timeouts are dropped: no log, no retry and no notice.
            @Override
            public void onFailure(Call call, IOException e)
            {}

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    // string() blocks on network I/O, so the body is read here, off the main
                    // thread. The HTTP status is not checked, so an error page is passed to
                    // parsing as well.
                    String data = response.body().string();
                    // The dialog must be built and shown on the main thread, so all work after the
                    // read is posted there.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Gson gson = new Gson();
                                // Gson returns null for an empty body and throws on malformed
                                // JSON; in both cases the empty catch below ends the work without
                                // a dialog.
                                WebNoticeJSONUtils webNoticeJSONUtils = gson.fromJson(data, WebNoticeJSONUtils.class);
                                // Both conditions must hold: for example, notice_enabled true with
                                // json_version 2 is ignored while Notice_JSON_Version is 1.
                                if (webNoticeJSONUtils.getNotice_enabled() && webNoticeJSONUtils.getJson_version() == Notice_JSON_Version)
                                {
                                    // Keys are read_<id> (dismissed for good) and read_once_<id>
                                    // (link pressed once); for notice_id n3 these are read_n3 and
                                    // read_once_n3, and a missing id gives read_null.
                                    SharedPreferences sharedPreferences = activity.getSharedPreferences("notice_sp", Activity.MODE_PRIVATE);
                                    boolean[] isRead = {sharedPreferences.getBoolean("read_" + webNoticeJSONUtils.getNotice_id(), false)};
                                    boolean[] isReadOnce = {sharedPreferences.getBoolean("read_once_" + webNoticeJSONUtils.getNotice_id(), false)};
                                    // Once read_<id> is true the notice never shows again, so a
                                    // new notice needs a different notice_id.
                                    if (!isRead[0])
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(webNoticeJSONUtils.getNotice_title());
                                        // A must-view notice gets a fixed sentence appended that
                                        // tells the user it has to be viewed once.
                                        if (webNoticeJSONUtils.getMust_view_once())
                                        {
                                            builder.setMessage(webNoticeJSONUtils.getNotice_content() + "\n\n该通知要求您必须查看一次。");
                                        }
                                        else
                                        {
                                            builder.setMessage(webNoticeJSONUtils.getNotice_content());
                                        }

                                        // A must-view notice cannot be closed by back or by an
                                        // outside tap. Cancelling any other notice closes it
                                        // without writing read_<id>, so it shows again on the next
                                        // call.
                                        if (webNoticeJSONUtils.getMust_view_once())
                                        {
                                            builder.setCancelable(false);
                                        }
                                        else
                                        {
                                            builder.setCancelable(true);
                                        }

                                        // The link button is added only when notice_enabled_button
                                        // is true, and its text and target come from the JSON.
                                        if (webNoticeJSONUtils.getNotice_enabled_button())
                                        {
                                            builder.setPositiveButton(webNoticeJSONUtils.getNotice_button_text(), new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // For a must-view notice, pressing the link button
                                                    // is what sets read_once_<id>; commit writes it
                                                    // synchronously before the link is opened.
                                                    if (webNoticeJSONUtils.getMust_view_once())
                                                    {
                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                        editor.putBoolean("read_once_" + webNoticeJSONUtils.getNotice_id(), true);
                                                        editor.commit();
                                                        dialog.dismiss();
                                                    }
                                                    IntentUtils.openUrl(webNoticeJSONUtils.getNotice_button_link(), activity);
                                                }
                                            });
                                        }

                                        // A must-view notice can only be dismissed for good after its link was opened once
                                        if (webNoticeJSONUtils.getMust_view_once())
                                        {
                                            // isReadOnce was read when the dialog was built, so
                                            // pressing the link button does not add this button to
                                            // the open dialog. For n3, the first showing has only
                                            // the link button; once it is pressed, the next call
                                            // adds this button, and pressing it sets read_n3.
                                            if (isReadOnce[0])
                                            {
                                                builder.setNegativeButton("知道了", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                        editor.putBoolean("read_" + webNoticeJSONUtils.getNotice_id(), true);
                                                        editor.commit();
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                        else
                                        {
                                            // Ordinary notices always get this button, and it
                                            // marks read_<id> whether or not the link was opened.
                                            builder.setNegativeButton("知道了", new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putBoolean("read_" + webNoticeJSONUtils.getNotice_id(), true);
                                                    editor.commit();
                                                    dialog.dismiss();
                                                }
                                            });
                                        }

                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                }
                            }
                            catch (Exception e){}
                        }
                    });
                }
                catch (Exception e)
                {
                    // Reached when reading the body fails; parsing and dialog errors are swallowed
                    // by the inner catch and never reach this log.
                    Log.e("notice_err", e.toString());
                }
            }
        });
    }

    /**
     * Uses the same request setup and threading as showNotice, but the response is an HTML page
     * whose title is the message. Nothing is stored, so a title is toasted again on every call.
     */
    public static void showBackupNotice(Activity activity)
    {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://backup-notice.example/doc/notice")
                .removeHeader("User-Agent")
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.93 Safari/537.36")
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {}

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    String data = response.body().string();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The slice runs from the first <title>, whose length is 7, to the
                            // first </title>: <title>A &amp; B</title> yields A & B. A missing
                            // </title> gives indexOf -1, so substring throws.
                            try
                            {
                                // The backup notice text is the page title, HTML entities decoded by Jsoup
                                String title = Jsoup.parse("<p>" + data.substring(data.indexOf("<title>") + 7, data.indexOf("</title>")) + "</p>").getElementsByTag("p").first().text();
                                // A title equal to this fixed text means the backup notice is off,
                                // and no Toast appears; any other title, even an empty one, is
                                // shown.
                                if (!title.equals("备用通知关闭中..."))
                                {
                                    Toast.makeText(activity, title, Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception e)
                            {
                                // This tag is shared with the body-read catch below, so the log
                                // alone does not tell the two failures apart.
                                Log.e("bak_notice_err", e.toString());
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // Reached when reading the response body fails.
                    Log.e("bak_notice_err", e.toString());
                }
            }
        });
    }
}
