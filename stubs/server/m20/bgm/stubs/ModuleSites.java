// Stand-in for the sites that only the module sources read, from the Catalogue: 樱花 CD www.yinghuavideo.com (search,
// details, and the play page whose frame holds a video.example player page; the watch-later player YinghuacdViewActivity
// opens the same play page) and the Lua source 番剧屋 b.mstat.top. Used by tests and the start command. The other module
// sources read the pages of their old-version twins (OldSitesAF, OldSitesGZ). Keyword and page decide the results.
package m20.bgm.stubs;

import static m20.bgm.stubs.OldSitesAF.eps;
import static m20.bgm.stubs.OldSitesAF.page;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import m20.bgm.stubs.Catalogue.Show;

public class ModuleSites implements Site {
  static final Pattern SEARCH = Pattern.compile("/search/([^/]+)/"), DETAILS = Pattern.compile("/(?:show|anime)/(\\d+)\\.html"),
      PLAY = Pattern.compile("/(?:v|play)/(\\d+)-(\\d+)\\.html"), PLAYER = Pattern.compile("/player/([a-z-]+)-(\\d+)\\.html");

  public boolean serves(String host, int port) { return Set.of("www.yinghuavideo.com", "b.mstat.top", "video.example").contains(host); }

  public Answer answer(Req r) {
    Matcher m;
    if (r.host.equals("video.example"))
      return (m = PLAYER.matcher(r.path)).matches() ? page("播放器", "<video src=\"https://video.example/" + m.group(1) + "/" + m.group(2) + ".mp4\" autoplay></video>") : null;
    boolean yh = r.host.equals("www.yinghuavideo.com");
    if (yh && (m = SEARCH.matcher(r.path)).matches()) return yinghua(m.group(1), OldSitesAF.num(r.query.get("page")));
    if (!yh && r.path.equals("/search.php")) return page("搜索", "<div class=\"search-result\"><p>共找到 " + Catalogue.search(r.query.get("searchword")).size() + " 部番剧</p><ul>"
        + Catalogue.search(r.query.get("searchword")).stream().map(s -> "<li><a class=\"anime-item\" href=\"/anime/" + s.id + ".html\" title=\"" + s.nameCn + "\"><img src=\""
            + s.cover('m') + "\"></a><span>全" + s.episodes.size() + "话</span></li>").collect(Collectors.joining()) + "</ul></div>");
    Show s = (m = DETAILS.matcher(r.path)).matches() || (m = PLAY.matcher(r.path)).matches() ? Catalogue.byId(Integer.parseInt(m.group(1))) : null;
    if (s == null) return null;
    if (m.pattern() == DETAILS) return page(s.nameCn, yh
        ? "<div class=\"info\">" + s.intro + "</div><div class=\"main0\" id=\"main0\"><div class=\"movurl\" style=\"display:block\"><ul>" + eps(s, e -> "<li><a href=\"/v/" + s.id
            + "-" + e.no + ".html\" title=\"" + e.title + "\" target=\"_self\">" + e.title + "</a></li>") + "</ul></div></div><script id=\"DEF_PLAYINDEX\">0</script>"
        : "<h1>" + s.nameCn + "</h1><p class=\"intro\">" + s.intro + "</p><ul class=\"episodes\">" + eps(s, e -> "<li><a href=\"/play/" + s.id + "-" + e.no + ".html\">" + e.title + "</a></li>") + "</ul>");
    int no = Integer.parseInt(m.group(2));
    if (no < 1 || no > s.episodes.size()) return null;
    return !yh ? OldSitesAF.player(s, s.episode(no))
        : page(s.nameCn, String.format("<h1>%s %s</h1><iframe src=\"https://video.example/player/%s-%02d.html\"></iframe>", s.nameCn, s.episode(no).title, s.slug, no));
  }

  /** 樱花 CD's search page: the page's shows, numbered page links and the last-page link, or its no-result heading. */
  static Answer yinghua(String kw, int p) {
    String e = Answer.esc(kw), pager = "";
    if (Catalogue.search(kw).isEmpty()) return page("搜索", "<div class=\"lpic\"><h1>“" + e + "” 搜索结果, 共0个</h1></div>");
    int n = Catalogue.pages(kw);
    for (int i = 1; i <= n; i++) pager += i == p ? "<span>" + i + "</span>" : "<a href=\"/search/" + e + "/?page=" + i + "\">" + i + "</a>";
    return page("搜索", "<div class=\"fire l\"><div class=\"lpic\"><ul>" + OldSitesAF.each(kw, p, s -> "<li><a href=\"/show/" + s.id + ".html\"><img referrerpolicy=\"no-referrer\" src=\""
        + s.cover('c') + "\" alt=\"" + s.nameCn + "\"></a><h2><a href=\"/show/" + s.id + ".html\" title=\"" + s.nameCn + "\">" + s.nameCn + "</a></h2><span><label>别名：</label>"
        + s.name + "</span><span><label>集数：</label>全" + s.episodes.size() + "话</span><p>" + s.intro + "</p></li>") + "</ul></div></div><div class=\"pages\">" + pager
        + (p >= n ? "<span style=\"color:#FA3D8D;border-color:#FA3D8D;\">尾页</span>" : "<a href=\"/search/" + e + "/?page=" + n + "\">尾页</a>") + "</div><div class=\"sido r\"></div>");
  }
}
