/*
 * Initializes the xUtils library with this Application when the process starts.
 */
package m20.bgm.downloader;

import android.app.Application;

import org.xutils.x;

public class BgmApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
