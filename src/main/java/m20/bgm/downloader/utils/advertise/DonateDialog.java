/*
 * Shows a donation prompt that can't be cancelled. Its positive button hands a fixed URL to
 * IntentUtils.openUrl with the current activity, and its negative button only closes the dialog.
 */
package m20.bgm.downloader.utils.advertise;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.IntentUtils;
import m20.bgm.downloader.utils.UIUtils;

public class DonateDialog {

    /**
     * 显示捐赠对话框
     * @param activity 当前Activity
     */
    public static void showDonateDialog(Activity activity){

        AlertDialog.Builder builder;
        // In dark mode a DayNight alert theme is passed explicitly; otherwise the builder uses the
        // activity's default dialog theme.
        if( UIUtils.isDarkMode(activity) ){
            builder = new AlertDialog.Builder(activity, R.style.Theme_MaterialComponents_DayNight_Dialog_Alert);
        }else{
            builder = new AlertDialog.Builder(activity);
        }

        builder.setTitle("捐赠阿青");
        builder.setMessage("自2021年开始，番剧下载已经维护了两年多的时间，期间阿青一直没有加入广告元素，保持了稳定的更新和优质的体验。\n" +
                "由于服务器、资源维护等的需要，阿青准备开通捐赠渠道。\n\n" +
                "如果您觉得本软件好用或者有帮助到你，您可以选择捐赠一杯咖啡来支持阿青！阿青也将一如既往的维护和加入新功能！\n");
        // Back presses and outside taps don't close the dialog, so the user must pick one of the
        // two buttons.
        builder.setCancelable(false);

        builder.setPositiveButton("捐赠阿青", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentUtils.openUrl("http://blog.example/index.php/archives/731/", activity);
            }
        });

        // The empty listener still closes the dialog, because AlertDialog dismisses itself after
        // any button click.
        builder.setNegativeButton("暂时不了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Call this on the UI thread while the activity is alive, because show() attaches a window
        // to it.
        builder.create().show();
    }
}
