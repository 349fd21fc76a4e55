/*
 * Runs a user-defined search source. CustomSIParser.genericSIData packs a name, a base URL and a
 * script into the "data" extra, which CustomSearchIndexViewActivity takes together with "keyword".
 * The screen loads the page and runs the script on it, and its toolbar action copies the video
 * link the page then requests.
 */
package m20.bgm.downloader.customsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import m20.bgm.downloader.AppHost;
import m20.bgm.downloader.R;
import m20.bgm.downloader.utils.CustomSIParser;
import m20.bgm.stubs.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CustomSourceScriptTest {
  @Before public void standIn() {
    StandIn.start();
    StandIn.reset();
  }

  /** The source's script runs on the loaded page with the keyword; the video it requests is what "copy" copies. */
  @Test public void scriptRunsOnPageAndVideoLinkIsCopied() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    // The script reads the keyword through bgmdown_cusi_search_keyword, so "tabibito" gives the
    // relative src /media/tabibito.mp4. That src resolves against the source's base URL to the
    // address asserted at the end.
    String script = "var v = document.createElement('video'); document.body.appendChild(v); v.src = '/media/' + bgmdown_cusi_search_keyword + '.mp4';";
    Intent i = new Intent(a, CustomSearchIndexViewActivity.class)
        .putExtra("data", CustomSIParser.genericSIData("测试源", "https://www.silisili.tv/", script, a)).putExtra("keyword", "tabibito");
    CustomSearchIndexViewActivity view = Robolectric.buildActivity(CustomSearchIndexViewActivity.class, i).setup().get();
    assertTrue(AppHost.waitFor(() -> AppHost.text(view).contains("播放视频后立即点击页面右上角可复制视频链接"), 10000));
    Toolbar toolbar = view.findViewById(R.id.main_toolbar);
    // The menu item may only appear after the page loads. The wait's result is ignored, and the
    // action is tried regardless.
    AppHost.waitFor(() -> toolbar.getMenu().findItem(R.id.run_cusi_video) != null, 3000);
    toolbar.getMenu().performIdentifierAction(R.id.run_cusi_video, 0);
    ClipboardManager cm = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("https://www.silisili.tv/media/tabibito.mp4", cm.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
