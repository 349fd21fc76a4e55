/*
 * Decodes cover image bytes into a bitmap and sets it as a LinearLayout background, tinted by a
 * colour filter: white for the light theme, black for the dark one.
 */
package m20.bgm.downloader.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;

public class WidgetUtils {

    /** 以封面图作为番剧信息区的背景，蒙上一层白色以便阅读文字 */
    public static void setBgmInfoBackground(byte[] image, LinearLayout frame) {
        // With alpha 200 of 255 under SRC_ATOP, each pixel becomes about 78% overlay colour, so
        // the cover shows only faintly behind the text.
        setBackground(image, frame, Color.argb(200, 255, 255, 255));
    }

    /** 夜间模式：以封面图作为背景，蒙上一层黑色 */
    public static void setBgmInfoBackgroundDark(byte[] image, LinearLayout frame) {
        setBackground(image, frame, Color.argb(200, 0, 0, 0));
    }

    private static void setBackground(byte[] image, LinearLayout frame, int overlay) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        // Undecodable bytes give a null bitmap and leave the current background unchanged.
        if (bitmap == null) return;
        BitmapDrawable drawable = new BitmapDrawable(frame.getResources(), bitmap);
        drawable.setColorFilter(overlay, PorterDuff.Mode.SRC_ATOP);
        frame.setBackground(drawable);
    }
}
