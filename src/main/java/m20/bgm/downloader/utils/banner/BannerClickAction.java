/*
 * Maps a banner's click action name to a toast: "hintTest" shows a test message, and any other
 * name asks the user to update.
 */
package m20.bgm.downloader.utils.banner;

import android.app.Activity;
import android.widget.Toast;

public class BannerClickAction {

    /**
     * Banner点击事件的处理
     * onClickAction:任务名
     * activity:当前Activity
     */
    public void taskAction(Activity activity, String onClickAction){
        // equals is called on onClickAction, so a null action throws NullPointerException.
        if(onClickAction.equals("hintTest")){
            Toast.makeText(activity, "测试成功",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(activity, "当前版本不支持打开此Banner，请更新版本",Toast.LENGTH_SHORT).show();
        }
    }
}
