// Stand-in for the search sources SearchActivity opens directly: mikanani.me, acg.rip, (www.)miobt.com,
// share.acgnx.se, myself-bbs.com, the HaliHali search API (203.0.113.1:7755) and halihali1.com, edddh3.com,
// m.bumimi3.com with its 100fyy.online play pages, and www.acfun.cn search; pages are built from the Catalogue in the
// shapes the screens parse, used by tests and the start command.
package m20.bgm.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static m20.bgm.stubs.Answer.esc;
import static m20.bgm.stubs.Answer.q;

import java.net.URLEncoder;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import m20.bgm.stubs.Catalogue.Episode;
import m20.bgm.stubs.Catalogue.Show;

/**
 * Lists page by Catalogue.PAGE_SIZE. Where a page states a total that the app divides by the site's own page
 * size (MioBT/ACGNX 50, EDD 10), each stand-in row counts as 25 or 5 results, so the app finds the stand-in's pages.
 * MioBT and ACGNX refuse keywords under 3 bytes (PHP strlen: "之" passes, "no" does not).
 */
public class DirectSites implements Site {
  static final Set<String> HOSTS = Set.of("mikanani.me", "acg.rip", "www.miobt.com", "miobt.com", "share.acgnx.se",
      "myself-bbs.com", "halihali1.com", "edddh3.com", "m.bumimi3.com", "100fyy.online", "www.acfun.cn");
  static final Pattern ID = Pattern.compile("9\\d{5}"), EP = Pattern.compile("/(?:v/9\\d{5}-|play/9\\d{5}-1-|mov/9\\d{5}/)(\\d+)\\.html"), EDD = Pattern.compile("home-search-index-wd-(.*)-sid-1-p-(\\d+)");

  public boolean serves(String host, int port) {
    return host.equals("203.0.113.1") ? port == 7755 : HOSTS.contains(host) && (port == 80 || port == 443);
  }

  public Answer answer(Req r) throws Exception {
    Matcher m = ID.matcher(r.path);
    Show s = m.find() ? Catalogue.byId(Integer.parseInt(m.group())) : null;
    if (s != null && r.path.endsWith(".jpg")) return Answer.png(Catalogue.coverPng(r.path));
    // The torrent is a bencoded dictionary whose info holds only a name (the request path). A real
    // .torrent file also carries piece length and piece hashes.
    if (s != null && r.path.endsWith(".torrent")) return new Answer(200, "application/x-bittorrent", ("d4:infod4:name" + r.path.length() + ":" + r.path + "ee").getBytes(UTF_8));
    switch (r.host) {
      case "mikanani.me": return r.path.equals("/Home/Search") ? mikan(r.query.get("searchstr")) : s == null ? null : show(s, r.host, r.path);
      case "acg.rip": return r.path.startsWith("/page/") ? acgrip(r.query.get("term"), num(r.path.substring(6))) : s == null ? null : show(s, r.host, r.path);
      case "www.miobt.com": case "miobt.com": case "share.acgnx.se":
        return r.path.equals("/search.php") ? bt(r.host, r.query.getOrDefault("keyword", ""), num(r.query.get("page"))) : s == null ? null : show(s, r.host, r.path);
      case "myself-bbs.com": return r.path.equals("/search.php") && r.method.equals("POST") ? myself(r.form.get("srchtxt"), num(r.query.get("page"))) : s == null ? null : show(s, r.host, r.path);
      case "203.0.113.1": return r.path.equals("/ssszz.php") ? halihali(r.query.get("q")) : null;
      case "edddh3.com":
        Matcher e = EDD.matcher(r.query.getOrDefault("s", ""));
        return r.path.equals("/index.php") && e.matches() ? edd(e.group(1), num(e.group(2))) : s == null ? null : r.path.startsWith("/detail/") ? eddDetails(s) : show(s, r.host, r.path);
      case "m.bumimi3.com": return r.path.startsWith("/search/") ? bumimi(r.path.substring(8).replace('+', ' ')) : s == null ? null : show(s, r.host, r.path);
      case "www.acfun.cn": return r.path.equals("/search") ? acfun(r.query.get("keyword")) : s == null ? null : show(s, r.host, r.path);
      default: return s == null ? null : show(s, r.host, r.path);
    }
  }

  static int num(String s) { return s == null || !s.matches("\\d+") ? 1 : Integer.parseInt(s); }
  static String f(String format, Object... args) { return String.format(Locale.ROOT, format, args); }
  static String title(Show s) { return f("[StandIn] %s %s [01-%02d]", s.nameCn, s.name, s.episodes.size()); }
  static String size(Show s) { return f("%.1f GB", s.episodes.size() * 0.35); }
  static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, UTF_8); }

  static Answer page(String title, CharSequence body) {
    return Answer.html("<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>");
  }

  /** A show's own page on these hosts (details, torrent page, thread): intro and episode links; or an episode's play page. */
  static Answer show(Show s, String host, String path) {
    Matcher m = EP.matcher(path);
    if (m.find()) {
      Episode e = s.episode(Math.min(Integer.parseInt(m.group(1)), s.episodes.size()));
      return page(s.nameCn + " " + e.title, "<div class=\"topall\"></div><div class=\"wrap\"><h2 class=\"h2\">" + esc(s.nameCn + " " + e.title)
          + "</h2><video src=\"" + e.video + "\" controls></video><div class=\"pfrom ncu mb clearfix\">线路一</div>"
          + "<div class=\"taba-down mb clearfix\">下载</div><div class=\"taba-down mb clearfix\">下载</div></div>");
    }
    StringBuilder b = new StringBuilder("<div class=\"headerbar\" id=\"sk-mobile-header\"><a class=\"zui-action-back zui-icon iconfont icon-fanhui pull-left\">返回</a></div>"
        + "<h1 class=\"m-detail-title\">" + esc(s.nameCn) + "</h1><div class=\"m-bangumi-header1\"><div class=\"item\">" + esc(s.name) + "</div></div><img src=\"" + s.cover()
        + "\"><div class=\"m-bangumi-header2\"><div class=\"des2\">" + esc(s.intro) + "</div></div><div id=\"stab11\"><ul>");
    for (Episode e : s.episodes)
      b.append(f("<li><a href=\"%s\">%s</a></li>", host.equals("halihali1.com") ? f("/v/%d-%d.html", s.id, e.no) : host.equals("m.bumimi3.com") ? f("http://100fyy.online/mov/%d/%d.html", s.id, e.no) : e.video, esc(e.title)));
    // a show of two episodes or fewer has one play source: no second (stab12) block
    return page(s.nameCn, b.append("</ul></div>" + (s.episodes.size() > 2 ? "<div id=\"stab12\"></div>" : "") + "<div id=\"LastJia\"></div><footer>stand-in</footer>"));
  }

  static Answer mikan(String kw) {
    List<Show> all = Catalogue.search(kw);
    if (all.isEmpty()) return page("蜜柑计划", "<div class=\"central-container\"><div class=\"text-center\">找不到对应结果 &gt;_&lt; 试试别的关键词吧。</div></div>");
    StringBuilder b = new StringBuilder("<div class=\"central-container\"><span class=\"header2-text\">相关推荐</span><ul class=\"list-inline an-ul\">");
    for (Show s : all) b.append(f("<li><a href=\"/Home/Bangumi/%d\" target=\"_blank\"><span data-src=\"/images/Bangumi/%d.jpg\" class=\"b-lazy\"></span>"
        + "<div class=\"an-info\"><div class=\"an-text\" title=\"%s\" style=\"white-space:nowrap\">%3$s</div></div></a></li>", s.id, s.id, esc(s.nameCn)));
    b.append("</ul><span class=\"header2-text\">搜索结果</span><table><tbody>");
    // The magnet links use the show id and episode number as their btih value, e.g. 90010101, not
    // the 40-hex-digit info hash a real magnet link carries.
    for (Show s : all)
      for (Episode e : s.episodes)
        b.append(f("<tr class=\"js-search-results-row\" data-itemindex=\"%d\"><td><a href=\"/Home/Episode/%d-%02d\" target=\"_blank\" class=\"magnet-link-wrap\">[StandIn] %s - %02d</a>"
            + " <a data-clipboard-text=\"magnet:?xt=urn:btih:%d%02d\" class=\"js-magnet\">[复制]</a></td><td>350MB</td><td>2024/01/%02d 10:00</td>"
            + "<td><a href=\"/Download/%d-%02d.torrent\"><img src=\"/images/download.png\"></a></td></tr>", e.no, s.id, e.no, esc(s.nameCn), e.no, s.id, e.no, e.no, s.id, e.no));
    return page("蜜柑计划", b.append("</tbody></table><div class=\"search-results-pagination pull-right\"></div></div>"));
  }

  static Answer acgrip(String kw, int p) {
    StringBuilder b = new StringBuilder("<table class=\"table table-hover table-condensed post-index\"><tbody>");
    for (Show s : Catalogue.page(kw, p))
      b.append(f("<tr><td class=\"date hidden-xs hidden-sm\"><time>%d 天</time></td><td><a href=\"/team/1\">StandIn字幕组</a> <span class=\"title\"><a href=\"/t/%d\">%s</a></span></td>"
          + "<td class=\"action\"><a href=\"/t/%2$d.torrent\"><i class=\"fa fa-download\"></i></a></td><td class=\"size\">%s</td><td class=\"peers\">5</td></tr>", s.weekday, s.id, esc(title(s)), size(s)));
    b.append("</tbody></table>");
    int pages = Catalogue.pages(kw);
    if (pages > 1) {
      b.append("<ul class=\"pagination pull-right\">");
      for (int i = 1; i <= pages; i++) b.append(f("<li%s><a href=\"/page/%d?term=%s\">%2$d</a></li>", i == p ? " class=\"active\"" : "", i, enc(kw)));
      b.append(p < pages ? f("<li class=\"next\"><a rel=\"next\" href=\"/page/%d?term=%s\">下一页</a></li>", p + 1, enc(kw)) : "<li class=\"next disabled\"><span>下一页</span></li>").append("</ul>");
    }
    return page("ACG.RIP", b.append("<div class=\"footer\">ACG.RIP stand-in</div>"));
  }

  /** MioBT and ACGNX run the same torrent list. */
  static Answer bt(String host, String kw, int p) {
    if (kw.getBytes(UTF_8).length < 3) return page(host, "<div class=\"content\">搜索关键字长度不能少于 3 个字符！<br /><a href=\"javascript:history.back()\">返回</a></div><div class=\"footer\">" + host + "</div>");
    List<Show> rows = Catalogue.page(kw, p);
    StringBuilder b = new StringBuilder("<table class=\"listTable\"><tbody class=\"tbody\" id=\"data_list\">");
    if (rows.isEmpty()) b.append("<tr><td colspan=\"8\">没有可显示资源</td></tr>");
    for (int i = 0; i < rows.size(); i++) {
      Show s = rows.get(i);
      b.append(f("<tr class=\"alt%d\"><td nowrap=\"nowrap\">2024/01/%02d 10:00</td><td><a href=\"sort-1-1.html\">动画</a></td><td style=\"text-align:left;\"><a href=\"show-%d.html\" target=\"_blank\">%s</a></td>"
          + "<td>%s</td><td>5</td><td>2</td><td>30</td><td><a href=\"user-1.html\">StandIn字幕组</a></td></tr>", i % 2 + 1, s.weekday, s.id, esc(title(s)), size(s)));
    }
    b.append("</tbody></table>");
    if (!rows.isEmpty()) b.append(f("<div class=\"pages clear\"><span>- &nbsp;共找到%d条匹配资源</span>&nbsp;&nbsp;</div>", Catalogue.search(kw).size() * 25));
    return page(host, b.append("<div class=\"footer\">").append(host).append("</div>"));
  }

  static Answer myself(String kw, int p) {
    List<Show> all = Catalogue.search(kw);
    String foot = "</div><div id=\"ft\" class=\"w cl\">Myself stand-in</div>";
    if (all.isEmpty()) return page("Myself", "<div id=\"ct\"><p class=\"emp xs2 xg2\"><font size=\"3\">搜尋結果可能因版權因素已下架，未予顯示</font></p>" + foot);
    StringBuilder b = new StringBuilder("<div id=\"ct\"><p class=\"bbda\">結果: 找到 “" + esc(kw) + "” 相關內容 " + all.size() + " 個</p><br><ul>");
    for (Show s : Catalogue.page(kw, p))
      b.append(f("\n<li class=\"pbw\" id=\"%d\">\n<h3 class=\"xs3\"><a href=\"thread-%1$d-1-1.html\" target=\"_blank\" >%s</a></h3>\n<p class=\"xg1\">%d 個回復 - %d 次查看</p>\n<p>%s</p>\n</li>",
          s.id, esc(s.nameCn + " " + s.name + " [" + s.episodes.size() + "]"), s.episodes.size(), 100 * s.episodes.size(), esc(s.intro)));
    b.append("\n</ul>");
    int pages = Catalogue.pages(kw), sid = Math.floorMod(kw.hashCode(), 9000) + 1000;
    if (pages > 1) {
      b.append("<div class=\"pg\">");
      for (int i = 1; i <= pages; i++) b.append(i == p ? "<strong>" + i + "</strong>" : f("<a href=\"search.php?mod=forum&amp;searchid=%d&amp;page=%d\">%2$d</a>", sid, i));
      b.append(f("<label><span title=\"共 %d 頁\"> / %1$d 頁</span></label></div>", pages));
    }
    return page("Myself", b.append(foot));
  }

  static Answer halihali(String kw) {
    List<Show> all = Catalogue.search(kw);
    if (all.isEmpty()) return Answer.json("    []");
    StringJoiner j = new StringJoiner(",", "[", "]");
    for (Show s : all)
      j.add(f("{\"url\":\"/v/%d.html\",\"thumb\":\"//lain.bgm.tv/pic/cover/m/%1$d.jpg\",\"title\":%s,\"time\":\"2024\",\"star\":%s,\"area\":\"日本\"}",
          s.id, q(s.nameCn), q("StandIn 声优 " + s.weekday)));
    return Answer.json(j.toString());
  }

  /** EDD answers its search as JSON whose "html" holds the page fragment with "/" escaped as "\/". */
  static Answer edd(String kw, int p) {
    StringBuilder h = new StringBuilder("<div class=\"more pull-right\" id=\"count\">共找到<span class=\"text-color\">“" + Catalogue.search(kw).size() * 5 + "”</span>部</div><ul>");
    for (Show s : Catalogue.page(kw, p))
      h.append(f("<li class=\"details-info-min col-md-12 col-sm-12 col-xs-12 clearfix news-box-txt p-0\"><div class=\"col-md-2\"><a class=\"video-pic loading\" href=\"/detail/%d.html\" title=\"%s\" "
          + "data-original=\"%s\" style=\"padding-top:150%%;\"></a></div><div class=\"details-info\"><ul class=\"info\"><li class=\"col-md-12 col-sm-12 col-xs-12 hidden-xs\"><span>状态：</span>全%d集</li>"
          + "<li class=\"col-md-12 col-sm-12 col-xs-12 hidden-xs\"><span>类型：</span><a href=\"/t/1\">TV</a><a href=\"/t/2\">原创</a></li>"
          + "<li class=\"col-md-12 col-sm-12 col-xs-12 hidden-xs\"><span>详细介绍：</span><span>%s</span></li></ul></div></div></div></li>", s.id, esc(s.nameCn), s.cover(), s.episodes.size(), esc(s.intro)));
    return Answer.json("{\"code\":1,\"html\":" + q(h.append("</ul>").toString()).replace("/", "\\/") + "}");
  }

  /** EDD's details page (the eddanime module's browse.html reads it): intro, then per line its name and episode links. */
  static Answer eddDetails(Show s) {
    StringBuilder b = new StringBuilder(f("<div class=\"details-info\"><h1 class=\"title\">%s</h1><div class=\"details-content\"><span>详细介绍：</span>"
        + "<span class=\"details-content-default\">%s</span></div></div><div class=\"playlist\"><h3>线路一</h3><ul class=\"content-playlist\">", esc(s.nameCn), esc(s.intro)));
    for (Episode e : s.episodes) b.append(f("<li><a href=\"/play/%d-1-%d.html\">%s</a></li>", s.id, e.no, esc(e.title)));
    return page(s.nameCn, b.append("</ul></div><div class=\"playlist\"><h3>线路二</h3><ul class=\"content-playlist\"></ul></div><footer>EDD stand-in</footer>"));
  }

  static Answer bumimi(String kw) {
    List<Show> all = Catalogue.search(kw);
    StringBuilder b = new StringBuilder("<div class=\"search_top\">搜索：" + esc(kw) + "</div><ul class=\"search-list\">");
    for (Show s : all) b.append(f("<li><a href=\"/acg/%d/\"><img src=\"%s\"><div class=\"intro\"><h3>%s</h3><p>%s</p><p>全%d集</p></div></a></li>", s.id, s.cover('m'), esc(s.nameCn), esc(s.name), s.episodes.size()));
    if (all.isEmpty()) b.append("<li class=\"none\">没有找到相关影片</li>");
    return page("布米米", b.append("</ul><footer>布米米 stand-in</footer>"));
  }

  static Answer acfun(String kw) {
    List<Show> all = Catalogue.search(kw);
    StringBuilder b = new StringBuilder("<div class=\"search-bangumi\">");
    for (Show s : all) b.append(f("<a class=\"bangumi-item\" href=\"/bangumi/aa%d\"><img src=\"%s\"><h3>%s</h3><p>%s</p></a>", s.id, s.cover('m'), esc(s.nameCn), esc(s.intro)));
    if (all.isEmpty()) b.append("<p class=\"no-result\">没有找到相关番剧</p>");
    return page("AcFun 搜索", b.append("</div>"));
  }
}
