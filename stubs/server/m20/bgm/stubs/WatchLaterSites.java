// Stand-in for the pages the watch-later jobs reach: a silisili details page (episode lines for SilisiliDetailsActivity)
// and a yinghuacd play page whose iframe holds a video player page, used by tests and the start command.
package m20.bgm.stubs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import m20.bgm.stubs.Catalogue.Episode;
import m20.bgm.stubs.Catalogue.Show;

public class WatchLaterSites implements Site {
  static final Pattern DETAILS = Pattern.compile("/voddetail/(\\d+)\\.html"), PLAY = Pattern.compile("/v/(\\d+)-(\\d+)\\.html"),
      PLAYER = Pattern.compile("/player/([a-z-]+)-(\\d+)\\.html");

  public boolean serves(String host, int port) {
    return host.equals("www.silisili.tv") || host.equals("www.yinghuavideo.com") || host.equals("video.example");
  }

  public Answer answer(Req r) {
    Matcher m = (r.host.equals("www.silisili.tv") ? DETAILS : r.host.equals("video.example") ? PLAYER : PLAY).matcher(r.path);
    if (!m.matches()) return null;
    if (r.host.equals("video.example")) return Answer.html("<html><body><video src=\"https://video.example/" + m.group(1) + "/" + m.group(2) + ".mp4\" autoplay></video></body></html>");
    Show s = Catalogue.byId(Integer.parseInt(m.group(1)));
    if (s == null) return null;
    if (r.host.equals("www.yinghuavideo.com")) {
      int no = Integer.parseInt(m.group(2));
      if (no < 1 || no > s.episodes.size()) return null;
      return Answer.html(String.format("<html><body><h1>%s %s</h1><iframe src=\"https://video.example/player/%s-%02d.html\"></iframe></body></html>",
          s.nameCn, s.episode(no).title, s.slug, no));
    }
    // One line of episodes; the screen skips the last 3 links of a line (here the sort, previous and next links).
    StringBuilder b = new StringBuilder("<html><body><div class=\"play-pannel-box\"><div class=\"play-pannel-head\"><span class=\"nore text-muted pull-right\">线路一</span></div><ul>");
    for (Episode e : s.episodes) b.append("<li ><a href=\"/vodplay/").append(s.id).append("-1-").append(e.no).append(".html\" class=\"vo_al\">").append(e.title).append("</a></li>");
    for (String l : new String[] {"排序", "上一集", "下一集"}) b.append("<li ><a href=\"#\" class=\"vo_al\">").append(l).append("</a></li>");
    return Answer.html(b.append("</ul></div></body></html>").toString());
  }
}
