// Stand-in for the search, details and play pages of the other version's site screens G..Z (Gimy 剧迷, 樱花动漫 dm88,
// 漫岛TV, 奇米奇米, 嘶哩嘶哩, OCOC, 鸭奈飞影视, Yhdmp), rendered from the Catalogue in the shapes those screens parse; the module
// sources read the same pages (silisili, qimiqimi, ococ on the same hosts; imomoe, mandaotv and the myui-template sites
// gimytv, zzzfun, cokemv, dmxq, gzb007 on their own hosts, in the shape of their twin). Used by tests and the start command.
// Other paths of these hosts return null (passed on to the next site).
package m20.bgm.stubs;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import m20.bgm.stubs.Catalogue.Episode;
import m20.bgm.stubs.Catalogue.Show;

public class OldSitesGZ implements Site {
  /** Hosts whose next search answers the site's "searching too often" page (cleared by StandIn.reset()). */
  public static final Set<String> BUSY = ConcurrentHashMap.newKeySet();
  /** The cookie the dm88 verification page sets; searches without it get the verification page. */
  public static final String DM88_COOKIE = "dm88_guard=ok";
  /** The module sources' hosts that serve the pages of a site here (host → that site's host). */
  static final Map<String, String> TWINS = Map.of("www.yhdm9.net", "www.dm88.me", "www.mandaowang.com", "www.mandao.tv", "gimys.tv", "gimytv.tv",
      "www.zzzfun.com", "gimytv.tv", "cokemv.me", "gimytv.tv", "www.dmxq.cc", "gimytv.tv", "www.52gu.com", "gimytv.tv");
  static final Set<String> HOSTS = Set.of("gimytv.tv", "www.dm88.me", "www.mandao.tv", "www.qimiqimi.net", "www.silisili.tv",
      "ococ.me", "yanetflix.com", "www.yhdmp.net");
  static final Pattern PLAY = Pattern.compile("/(?:play|vodplay|vp|index\\.php/vod/play/id)/(\\d+)\\D+\\d+\\D+(\\d+)(?:\\.html)?");

  public boolean serves(String host, int port) { return HOSTS.contains(host) || TWINS.containsKey(host); }

  public Answer answer(Req r) throws Exception {
    Matcher m;
    String site = TWINS.getOrDefault(r.host, r.host);
    if ((m = PLAY.matcher(r.path)).matches()) {
      Show s = Catalogue.byId(Integer.parseInt(m.group(1)));
      Episode e = s.episode(Integer.parseInt(m.group(2)));
      // dm88 has an ad frame first, so the player is its third frame (which ImomoeViewActivity opens): the player page below
      return site.equals("www.dm88.me") ? OldSitesAF.page(s.nameCn, "<iframe class=\"ad\" src=\"about:blank\"></iframe>" + OldSitesAF.video(e, "/player/" + s.id + "-" + e.no + ".html"))
          : OldSitesAF.player(s, e);
    }
    // dm88's player page: the episode's video as the global `video` (which ImomoeViewActivity's copy item reads) and an ad box
    if (site.equals("www.dm88.me") && (m = Pattern.compile("/player/(\\d+)-(\\d+)\\.html").matcher(r.path)).matches()) {
      Episode e = Catalogue.byId(Integer.parseInt(m.group(1))).episode(Integer.parseInt(m.group(2)));
      return OldSitesAF.page(e.title, "<div id=\"adv_wrap_hh\">广告</div><video src=\"" + e.video + "\" controls></video><script>var video = \"" + e.video + "\";</script>");
    }
    if (r.path.equals("/qimiqimidz/index.php")) return html("<video id=\"video\" src=\"" + r.query.get("url") + "\" controls></video>");
    if ((m = Pattern.compile("/(?:vod|view|man|showp|voddetail|index\\.php/vod/detail/id)/(\\d+)\\.html").matcher(r.path)).matches())
      return details(site, Catalogue.byId(Integer.parseInt(m.group(1))));
    switch (site) {
      case "gimytv.tv":
        if (!(m = Pattern.compile("/search/(.*)----------(\\d+)---\\.html").matcher(r.path)).matches()) return null;
        return gimy(m.group(1), Integer.parseInt(m.group(2)), BUSY.remove(r.host));
      case "www.dm88.me":
        if (!r.path.equals("/search.asp")) return null;
        boolean dm88 = r.host.equals("www.dm88.me");
        if (dm88 && !r.headers.getOrDefault("cookie", "").contains(DM88_COOKIE))
          return Answer.html("<html><head><title>系统安全验证</title></head><body><p>请稍候，正在进行安全验证……</p></body></html>").header("Set-Cookie", DM88_COOKIE + "; Path=/");
        String w = r.url.replaceAll(".*[?&]searchword=([^&]*).*", "$1");
        return imomoe(URLDecoder.decode(w, dm88 ? "GB2312" : "UTF-8"), Integer.parseInt(r.query.get("page")), BUSY.remove(r.host));
      case "www.mandao.tv":
        return r.path.equals("/search.php") ? mandao(r.query.get("searchword"), Integer.parseInt(r.query.get("page")), BUSY.remove(r.host)) : null;
      case "www.qimiqimi.net":
        if (!(m = Pattern.compile("/index\\.php/vod/search/wd/(.*)/page/(\\d+)\\.html").matcher(r.path)).matches()) return null;
        return qimi(m.group(1), Integer.parseInt(m.group(2)), BUSY.remove(r.host));
      case "www.silisili.tv":
        if (!(m = Pattern.compile("/vodsearch/?(.*)/page/(\\d+)\\.html").matcher(r.path)).matches()) return null;
        return sili(m.group(1), Integer.parseInt(m.group(2)), BUSY.remove(r.host));
      case "ococ.me":
        if (!(m = Pattern.compile("/index\\.php/vod/search/page/(\\d+)/wd/(.*)\\.html").matcher(r.path)).matches()) return null;
        return ococ(m.group(2), Integer.parseInt(m.group(1)));
      case "yanetflix.com":
        if (!(m = Pattern.compile("/vodsearch/(.*)----------(\\d+)---\\.html").matcher(r.path)).matches()) return null;
        return yane(m.group(1), Integer.parseInt(m.group(2)));
      case "www.yhdmp.net":
        return r.path.equals("/s_all") ? yhdmp(r.query.get("kw"), Integer.parseInt(r.query.get("pageindex")) + 1) : null;
    }
    return null;
  }

  static Answer html(String body) { return Answer.html("<html><head><meta charset=\"utf-8\"><title>stand-in</title></head><body>" + body + "</body></html>"); }
  static String enc(String s) { return URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8); }

  /** The template once per show: {id} {cn} (name_cn) {name} {cover} {intro} {eps} (episode count). */
  static String each(List<Show> shows, String t) {
    StringBuilder b = new StringBuilder();
    for (Show s : shows)
      b.append(t.replace("{id}", "" + s.id).replace("{cn}", s.nameCn).replace("{name}", s.name).replace("{cover}", s.cover())
          .replace("{intro}", s.intro).replace("{eps}", "" + s.episodes.size()));
    return b.toString();
  }

  /** The template once per episode: {id} {n} {t} (its title). */
  static String eps(Show s, String t) {
    StringBuilder b = new StringBuilder();
    for (Episode e : s.episodes) b.append(t.replace("{id}", "" + s.id).replace("{t}", e.title).replace("{n}", "" + e.no));
    return b.toString();
  }

  static Answer gimy(String kw, int p, boolean busy) {
    if (busy) return html("<h3>你似乎來到了沒有視頻存在的荒原<b id=\"wait\">3</b>秒后返回</h3>");
    List<Show> l = Catalogue.page(kw, p);
    int n = Catalogue.pages(kw);
    if (l.isEmpty()) return html("<h4>没有找到您想要的结果哦！您可以 <a class=\"text-color\" href=\"/gbook.html\">“留言反馈”</a> 给我们</h4>");
    String a = "<li><a class=\"btn btn-default\" href=\"/search/" + enc(kw) + "----------";
    return html("<div class=\"myui-panel_bd col-pd clearfix\"><ul id=\"searchList\">" + each(l, "<li class=\"clearfix\"><div class=\"thumb\">"
        + "<a class=\"myui-vodlist__thumb\" href=\"/vod/{id}.html\" title=\"{cn}\" data-original=\"{cover}\">\n<span class=\"play hidden-xs\"></span></a></div>"
        + "<div class=\"detail\"><h4 class=\"title\"><a href=\"/vod/{id}.html\">{cn}</a></h4><p>地区：日本</p><p>集数：{eps}</p><p>状态：完结</p>"
        + "<p class=\"hidden-xs\">简介：{intro}</p><p class=\"margin-0\"><a class=\"btn btn-sm btn-default hidden-xs\" href=\"/vod/{id}.html\">查看詳情 "
        + "<i class=\"fa fa-angle-right\"></i></a></p></div></li>") + "</ul></div><div class=\"col-pd text-center\">"
        + (n < 2 ? "" : "<ul class=\"myui-page text-center clearfix\">" + a + "1---.html\">首頁</a></li>" + a + n + "---.html\">尾頁</a></li></ul>") + "</div>");
  }

  static Answer imomoe(String kw, int p, boolean busy) {
    if (busy) return html("<h4>请不要频繁操作，搜索时间间隔为5秒</h4>");
    List<Show> l = Catalogue.page(kw, p);
    int n = Catalogue.pages(kw);
    if (l.isEmpty()) return html("<h4>没有找到您想要的结果哦！您可以 <a class=\"text-color\" href=\"/gbook.html\">“留言反馈”</a> 给我们</h4>");
    StringBuilder items = new StringBuilder();
    // a show of two episodes or fewer has no synopsis here: its item has no 简介 paragraph
    for (Show s : l) items.append(each(List.of(s), "<li class=\"clearfix\"><div class=\"thumb\"><a class=\"myui-vodlist__thumb\" "
        + "href=\"/view/{id}.html\" data-original=\"{cover}\"><span class=\"play hidden-xs\"></span></a></div><div class=\"detail\">"
        + "<h4 class=\"title\"><a href=\"/view/{id}.html\">{cn} ({name})</a></h4><p><span>地区：</span>日本<span>年份：</span>2024</p>"
        + (s.episodes.size() > 2 ? "<p class=\"hidden-xs\"><span>简介：</span>{intro}</p>" : "") + "<p class=\"margin-0\"><a class=\"btn btn-sm btn-default hidden-xs\" "
        + "href=\"/view/{id}.html\">查看详情 <i class=\"fa fa-angle-right\"></i></a></p></div></li>"));
    return html("<div class=\"myui-panel_bd col-pd clearfix\"><ul>" + items + "</ul></div>"
        + (n < 2 ? "" : "<ul class=\"myui-page text-center clearfix\"><li><a class=\"btn btn-default\" href=\"/search.asp?page=1\">首页</a></li>"
        + "<li class=\"visible-xs\"><a class=\"btn btn-warm\">" + p + "/" + n + "</a></li><li><a class=\"btn btn-default\" href=\"/search.asp?page="
        + Math.min(p + 1, n) + "\">下一页</a></li></ul>") + "<!-- 翻页 -->");
  }

  static Answer mandao(String kw, int p, boolean busy) {
    if (busy) return html("<script>document.write(\"搜索限制为3秒一次\");</script>");
    if (kw.isEmpty()) return html("<script>document.write(\"关键字不能为空！\");</script>");
    if (kw.matches(".*\\p{Punct}.*"))
      return Answer.html("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
          + "<html><body><p>参数错误</p></body></html>");
    List<Show> l = Catalogue.page(kw, p);
    int n = Catalogue.pages(kw);
    if (l.isEmpty()) return html("<p>对不起，没有找到任何记录,<a target='_blank' href='gbook.php'>请在此提交留言</a></p>");
    StringBuilder pager = new StringBuilder();
    for (int i = 1; n > 1 && i <= n; i++) pager.append(i == p ? "<span>" + i + "</span>" : "<a href=\"/search.php?page=" + i + "\">" + i + "</a>");
    return html("<div class=\"index-tj mb clearfix\"><ul>" + each(l, "<li class=\"mb\"><a class=\"li-hv\" href=\"/man/{id}.html\" title=\"{cn}\">"
        + "<div class=\"img\"><img class=\"lazy\" data-original=\"{cover}\" src=\"/load.gif\"></div><p class=\"name\">{cn}</p><p class=\"bz\">全{eps}集</p></a></li>")
        + "</ul></div><div class=\"page mb clearfix\">" + pager + (n > 1 ? "<a href=\"/search.php?page=" + n + "\">.." + n + "</a>" : "")
        + "</div><div class=\"footer clearfix\">漫岛TV</div>");
  }

  static Answer qimi(String kw, int p, boolean busy) {
    if (busy) return html("<p>操作过于频繁</p>页面自动 <a id=\"href\" href=\"javascript:history.back(-1);\">跳转</a> 等待时间：<b id=\"wait\">3</b>");
    List<Show> l = Catalogue.page(kw, p);
    if (l.isEmpty()) return html("<h1>没有找到匹配数据</h1>");
    return html("<!--搜索结果--><ul>" + each(l, "<li><a class=\"play-img\" href=\"/index.php/vod/detail/id/{id}.html\"><img src=\"{cover}\" alt=\"{cn}\" />"
        + "</a><div class=\"play-txt\"><h2><a href=\"/index.php/vod/detail/id/{id}.html\">{cn}</a></h2><dl><dt>类型：</dt><dd>TV动画</dd></dl>"
        + "<dl><dt>集数：</dt><dd>{eps}</dd></dl><dl><dt>剧情：</dt><dd><a href=\"/index.php/vod/detail/id/{id}.html\">详细剧情</a></dd></dl></div></li>")
        + "</ul><div class=\"page_tip\">共" + Catalogue.search(kw).size() + "条数据,当前" + p + "/" + Catalogue.pages(kw) + "页</div><!--猜你喜欢-->");
  }

  static Answer sili(String kw, int p, boolean busy) {
    if (busy) return html("<div class=\"text\">请不要频繁操作，搜索时间间隔为3秒</div>");
    List<Show> l = Catalogue.page(kw, p);
    int n = Catalogue.pages(kw);
    String a = "<li><a href=\"/vodsearch" + enc(kw) + "/page/", pager = "";
    if (n > 1) {
      pager = "<ul class=\"list-page\">" + a + "1.html\">首页</a></li>" + (p > 1 ? a + (p - 1) + ".html\">上一页</a></li>" : "");
      for (int i = 1; i <= n; i++) pager += a.replace("<li>", "<li class=\"hidden-xs" + (i == p ? " active" : "") + "\">") + i + ".html\">" + i + "</a></li>";
      pager += (p < n ? a + (p + 1) + ".html\">下一页</a></li>" : "") + a + n + ".html\">尾页</a></li></ul>";
    }
    return html("<div class=\"main\">" + (l.isEmpty() ? "<p>没有找到相关内容</p>" : each(l, "<article class=\"post-list\"><div class=\"entry-thumb\">"
        + "<img srcset=\"{cover}\" referrerpolicy=\"no-referrer\" alt=\"\"></div><div class=\"entry-title\"><a href=\"/voddetail/{id}.html\">{cn}</a></div>"
        + "<div class=\"entry-meta\">日本 2024</div><div class=\"entry-summary\">{intro}</div></article>")) + "</div>" + pager
        + "<div class=\"col-md-3 widget-area\" id=\"secondary\"></div>");
  }

  static Answer ococ(String kw, int p) {
    List<Show> all = Catalogue.search(kw);
    List<Show> l = all.subList(Math.min(all.size(), 8 * p - 8), Math.min(all.size(), 8 * p));
    return html("<ul>" + each(l, "<li class=\"search list\"><div class=\"pic\"><a href=\"/index.php/vod/detail/id/{id}.html\" target=\"_blank\">"
        + "<img data-echo=\"{cover}\" alt=\"{cn}\"></a></div><div class=\"title\">{cn}</div><div class=\"type hide\">{intro}</div><div class=\"tags\">"
        + "<span title=\"更新时间\">2024-01-01</span><span title=\"观看\">{eps}00</span><span title=\"年代\">2024</span><span title=\"演员\">{name}</span></div></li>")
        + "</ul><script>$('.total').html('" + all.size() + "');</script>");
  }

  static Answer yane(String kw, int p) {
    List<Show> all = Catalogue.search(kw);
    if (all.isEmpty()) return html("<div class=\"nofound\">没有找到与 \"" + Answer.esc(kw) + "\" 相关的结果</div>");
    List<Show> l = all.subList(Math.min(all.size(), 16 * p - 16), Math.min(all.size(), 16 * p));
    return html("<div class=\"module-items\">" + each(l, "<div class=\"module-card-item module-item\"><a href=\"/voddetail/{id}.html\" "
        + "class=\"module-card-item-poster\"><div class=\"module-item-pic\"><img class=\"lazy lazyload\" data-original=\"{cover}\" alt=\"{cn}\"></div></a>"
        + "<div class=\"module-card-item-info\"><div class=\"module-card-item-title\"><a href=\"/voddetail/{id}.html\"><strong>{cn}</strong></a></div>"
        + "<div class=\"module-info-item\"><div class=\"module-info-item-content\">2024 / 日本 / 动画</div></div><div class=\"module-info-item\">"
        + "<div class=\"module-info-item-content\">{name}</div></div></div></div>") + "</div><script>$('.mac_total').html('" + all.size() + "');</script>");
  }

  static Answer yhdmp(String kw, int p) {
    List<Show> l = Catalogue.page(kw, p);
    int n = Catalogue.pages(kw);
    String a = "<a href=\"/s_all?kw=" + enc(kw) + "&pagesize=24&pageindex=";
    return html("<div class=\"fire l\"><div class=\"lpic\"><h1>\"\" 搜索结果, 共" + Catalogue.search(kw).size() + "个</h1></div>" + (l.isEmpty() ? "</div>"
        : "<ul>" + each(l, "<li><a href=\"/showp/{id}.html\"><img referrerpolicy=\"no-referrer\" src=\"{cover}\" alt=\"{cn}\"></a><h2><a href=\"/showp/{id}.html\" "
        + "title=\"{cn}\">{cn}</a></h2><span><label>别名：</label>{name}</span><span><label>类型：</label>TV</span><p>{intro}</p></li>") + "</ul></div>"
        + "<div class=\"pages\">" + (p >= n ? "<span style=\"color:#FA3D8D;border-color:#FA3D8D;\">尾页</span>" : a + p + "\">下一页</a>" + a + (n - 1)
        + "\">尾页</a>") + "</div><div class=\"sido r\"></div>"));
  }

  static Answer details(String host, Show s) {
    if (s == null) return null;
    switch (host) {
      case "gimytv.tv":
        return html("<div class=\"col-md-wide-7 col-xs-1 padding-0\"><div class=\"myui-panel myui-panel-bg clearfix\"><h3 class=\"title\">线路一</h3><ul>"
            + eps(s, "<li class=\"col-lg-8 col-md-7 col-sm-6 col-xs-4\"><a class=\"btn btn-default\" href=\"/play/{id}-1-{n}.html\">{t}</a></li>")
            + "</ul></div></div><!-- 下載地址--><div class=\"col-pd text-collapse content\">" + s.intro + "</div>");
      case "www.dm88.me":
        return html("<div class=\"col-pd text-collapse content\"><span class=\"data\">" + s.intro + "</span></div><!-- 剧情简介--><div class=\"myui-panel_hd\">"
            + "<a class=\"more sort-button pull-right\" href=\"javascript:;\"><i class=\"fa fa-sort-amount-asc\"></i></a><ul class=\"nav nav-tabs\">"
            + "<li class=\"active\"><a href=\"#playlist1\" data-toggle=\"tab\">线路一</a></li></ul></div><div class=\"tab-content\">"
            + "<div id=\"playlist1\" class=\"tab-pane\"><ul>" + eps(s, "<li class=\"col-lg-10 col-md-8 col-sm-6 col-xs-4\"><a class=\"btn btn-default\" "
            + "href=\"/play/{id}-1-{n}.html\">{t}</a></li>") + "</ul></div></div>");
      case "www.mandao.tv":
        return html("<div class=\"info\"><dl><dd>片名：" + s.nameCn + "</dd><dd>类型：TV动画</dd><dd>地区：日本</dd></dl></div><div class=\"des2\">剧情："
            + s.intro + "<div>展开</div></div><ul class=\"urlli\">" + eps(s, "<li><a href='/play/{id}-1-{n}.html' target=\"_self\">{t}</a></li>")
            + "</ul><div class=\"pfromxgdm\">猜你喜欢</div>");
      case "www.qimiqimi.net":
        return html("<div class=\"tjuqing\">" + s.intro + "</div><!--在线播放地址--><div class=\"ui-box marg\" id=\"playlist1\"><h2>在线播放</h2><ul>"
            + eps(s, "<li><a href=\"/index.php/vod/play/id/{id}/sid/1/nid/{n}.html\" target=\"_blank\">{t}</a></li>") + "</ul></div><!--迅雷下载地址-->");
      case "www.silisili.tv":
        return html("<div class=\"play-pannel-box\"><div class=\"play-pannel-head\"><span class=\"nore text-muted pull-right\">线路一</span></div><ul>"
            + eps(s, "<li ><a href=\"/vodplay/{id}-1-{n}.html\" class=\"vo_al\">{t}</a></li>") + "<li ><a href=\"javascript:;\" class=\"vo_al\">正序</a></li>"
            + "<li ><a href=\"javascript:;\" class=\"vo_al\">倒序</a></li><li ><a href=\"/voddown/" + s.id + ".html\" class=\"vo_al\">下载</a></li></ul></div>");
      case "ococ.me":
        return html("<div class=\"column-lft\"><div class=\"playbox playlist clearfix\" id=\"s1\"><ul>"
            + eps(s, "<li><a title='{t}' href='/index.php/vod/play/id/{id}/sid/1/nid/{n}.html'>{t}</a></li>") + "</ul></div></div>"
            + "<div class=\"column-lft\">猜你喜欢</div>");
      case "yanetflix.com":
        return html("<div class=\"module-tab-items\"><div class=\"module-tab-item tab-item\" data-dropdown-value=\"线路一\"><span>线路一</span><small>"
            + s.episodes.size() + "</small></div></div><div class=\"module-list sort-list tab-list his-tab-list\" id=\"panel1\"><div class=\"module-blocklist "
            + "scroll-box scroll-box-y module-player-list\"><div class=\"scroll-content\">" + eps(s, "<a class=\"module-play-list-link\" "
            + "href=\"/vodplay/{id}-1-{n}.html\" title=\"播放{t}\"><span>{t}</span></a>") + "</div></div></div>");
      case "www.yhdmp.net":
        return html("<div class=\"main0\" id=\"main0\"><div class=\"movurl\" style=\"display:block\"><ul>" + eps(s, "<li><a href=\"/vp/{id}-1-{n}.html\" "
            + "title=\"{t}\" target=\"_self\">{t}</a></li>") + "</ul></div><div class=\"movurl\"><ul></ul></div></div><script id=\"DEF_PLAYINDEX\">0</script>");
    }
    return null;
  }
}
