// Stand-in for the other version's search sources, part 1 (AGE www.agemys.net, 布丁520 buding3.com and its search API
// search-api.example:8856, Dfys6 dfys6.com and its search API 203.0.113.48:12334, 233动漫网 www.dm233.cc, 动漫岛
// www.dmd85.com, www.dmla.cc, EnliEnli enlienli.com, 风车动漫 fengchedm.tv): search, details and episode pages from the
// Catalogue, used by tests and the start command. The module sources agefans (on www.agemys.org), buding520, dfys6 and
// dmd55 read the same pages. Lists hold Catalogue.PAGE_SIZE shows a page; where a site states a hit count that the app
// divides by its own page size (AGE, 233: 24; EnliEnli: 16), the count is stated so the app gets the catalogue's page
// count. 布丁520 and Dfys6 show pages have a second, empty tab (stab12) for shows of more than two episodes, none for shorter
// ones. Posters are /pic/<id>.jpg on each host. player() is the episode page of every site that plays in a frame.
package m20.bgm.stubs;

import static m20.bgm.stubs.Answer.esc;
import static m20.bgm.stubs.Answer.q;

import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import m20.bgm.stubs.Catalogue.Episode;
import m20.bgm.stubs.Catalogue.Show;

public class OldSitesAF implements Site {
  static final Set<String> HOSTS = Set.of("www.agemys.net:443", "www.agemys.org:443", "www.agemys.org:80", "search-api.example:8856",
      "buding3.com:443", "buding3.com:80", "203.0.113.48:12334",
      "dfys6.com:80", "www.dm233.cc:443", "www.dmd85.com:80", "www.dmla.cc:80", "enlienli.com:443", "fengchedm.tv:443", "www.fengchedm.tv:443");
  static final Pattern IDS = Pattern.compile("(\\d{6})(?:-(\\d+)-(\\d+))?"), KW_PAGE = Pattern.compile("/(?:search|vodsearch)/(.*)----------(\\d+)---\\.html"),
      DMD = Pattern.compile("/search-pg-(\\d+)-wd-(.*)\\.html");

  public boolean serves(String host, int port) { return HOSTS.contains(host + ":" + port); }

  public Answer answer(Req r) {
    if (r.path.matches("/pic/\\d+\\.jpg")) return Answer.png(Catalogue.coverPng(r.path));
    Matcher id = IDS.matcher(r.path), kp = KW_PAGE.matcher(r.path), dmd = DMD.matcher(r.path);
    Show s = id.find() ? Catalogue.byId(Integer.parseInt(id.group(1))) : null;
    Episode ep = s != null && id.group(3) != null ? s.episode(Integer.parseInt(id.group(3))) : null;
    String k = r.query.get("q");
    switch (r.host) {
      case "search-api.example": return Answer.json(api(k));
      case "203.0.113.48": return Answer.json(api(k));
      case "www.agemys.net": case "www.agemys.org":
        if (r.path.equals("/search")) return age(r.query.get("query"), num(r.query.get("page")));
        if (s != null && r.path.startsWith("/play/")) return player(s, s.episode(num(r.query.get("playid").replaceAll(".*_", ""))));
        return s == null ? null : ageDetails(s);
      case "www.dm233.cc":
        if (r.path.equals("/search")) return dm233(r.query.get("keyword"), num(r.query.get("pageindex")) + 1);
        return s == null ? null : ep != null ? player(s, ep) : page(s.nameCn, "<div class=\"dhxx\"><h1>" + esc(s.nameCn) + "</h1><div class=\"intro\"><p>"
            + esc(s.intro) + "</p></div></div>" + lines(2, l -> "<div class=\"playlist\"><h3>线路" + l + "</h3><ul>"
            + eps(s, e -> "<li><a href=\"/play/" + s.id + "-" + l + "-" + e.no + ".html\" target=\"_blank\">" + e.title + "</a></li>") + "</ul></div>"));
      case "www.dmd85.com":
        if (dmd.matches()) return dmd55(dmd.group(2).replace('+', ' '), num(dmd.group(1)));
        return s == null ? null : ep != null ? player(s, ep) : page(s.nameCn, "<h1 class=\"info-title\">" + esc(s.nameCn) + "</h1><div class=\"des\">"
            + esc(s.intro) + "</div><div class=\"tabs from-tabs\">" + lines(2, l -> "<label>线路" + l + "</label>") + "</div>"
            + lines(2, l -> "<div class=\"tabs-list" + (l == 1 ? " current-tab" : "") + "\"><ul>"
                + eps(s, e -> "<li><a href=\"/play/" + s.id + "-" + l + "-" + e.no + ".html\" target=\"_blank\">" + e.title + "</a></li>") + "</ul></div>")
            + "<div class=\"list0\"></div><div class=\"a960_index\"></div><div class=\"des_box\"></div>");
      case "www.dmla.cc":
        if (kp.matches()) return dmla(kp.group(1).replace('+', ' '), num(kp.group(2)));
        return ep == null ? null : page(s.nameCn + " " + ep.title, "<div class=\"stui-pannel stui-pannel-bg clearfix\" id=\"desc\"><div class=\"stui-pannel_bd\"><p>"
            + esc(s.intro) + "</p><span style=\"color:#AAAAAA;font-family:&quot;background-color:#FFFFFF;\">本站</span></div></div><!-- 剧情简介-->"
            + "<ul class=\"nav nav-tabs  pull-right\">" + lines(2, l -> "<li " + (l == 1 ? "class=\"active\"" : "") + "><a href=\"#playlist" + l + "\">线路" + "一二".charAt(l - 1) + "</a></li>")
            + "</ul><div class=\"tab-content stui-pannel_bd col-pd clearfix\">" + lines(2, l -> "<div id=\"playlist" + l + "\" class=\"tab-pane fade in "
                + (l == 1 ? "active " : "") + "clearfix\"><ul>" + eps(s, e -> "<li ><a href=\"/play/" + s.id + "-" + l + "-" + e.no + ".html\">" + e.title + "</a></li>") + "</ul></div>")
            + "</div><!-- 播放地址-->" + video(ep));
      case "enlienli.com":
        if (kp.matches()) return enli(kp.group(1).replace('+', ' '), num(kp.group(2)));
        return ep == null ? null : player(s, ep);
      case "fengchedm.tv":
        if (r.path.equals("/search.php")) return fengche(r.query.get("searchword"), num(r.query.get("page")));
        return s == null ? null : page(fcTitle(s), "<span class=\"data\" style=\"display: none;\">" + esc(s.intro) + "</span><!-- 剧情简介 --><div class=\"myui-panel_hd\">"
            + "<a class=\"more sort-button pull-right\" href=\"javascript:;\"><i class=\"fa fa-sort-amount-asc\"></i></a><ul class=\"nav nav-tabs\">"
            + lines(2, l -> "<li><a href=\"#playlist" + l + "\" data-toggle=\"tab\">线路" + l + "</a></li>") + "</ul></div><div class=\"tab-content myui-panel_bd\">"
            + lines(2, l -> "<div id=\"playlist" + l + "\" class=\"tab-pane fade in clearfix\"><ul class=\"myui-content__list\">"
                + eps(s, e -> "<li><a href='/play/" + s.id + "-" + l + "-" + e.no + ".html' target=\"_self\">" + e.title + "</a></li>") + "</ul></div>") + "</div><!--播放列表 -->");
      case "buding3.com": case "dfys6.com": case "www.fengchedm.tv":
        if (ep != null) return player(s, ep);
        return s == null || r.host.startsWith("www") ? null : page(s.nameCn, "<div class=\"des2\"><b>剧情：</b>" + esc(s.intro) + "</div><div id=\"stab11\"><ul>"
            + eps(s, e -> "<li><a href=\"/v/" + s.id + "-1-" + e.no + ".html\">" + e.title + "</a></li>") + "<!-- <li><a href=\"/v/" + s.id + "-0-1.html\">预告</a></li> -->"
            + "</ul></div>" + (s.episodes.size() > 2 ? "<div id=\"stab12\"><ul></ul></div>" : ""));
    }
    return null;
  }

  /** 布丁520 / Dfys6 search API: every match at once; none is exactly four spaces and []. */
  static String api(String k) {
    List<Show> all = Catalogue.search(k);
    if (all.isEmpty()) return "    []";
    StringJoiner j = new StringJoiner(",", "[", "]");
    for (Show s : all) j.add("{\"title\":" + q(s.nameCn) + ",\"url\":\"/v/" + s.id + ".html\",\"thumb\":\"/pic/" + s.id + ".jpg\",\"area\":\"日本\",\"time\":\"2023\",\"star\":" + q(s.name) + "}");
    return j.toString();
  }

  static Answer age(String k, int p) {
    if (Catalogue.search(k).isEmpty()) return page("搜索", "<div class=\"blockcontent\"><span id=\"result_count\">0纪录</span></div>");
    return page("搜索", "<div class=\"blockcontent1\">" + each(k, p, s -> "<div class=\"cell blockdiff2\"><a href=\"/detail/" + s.id + "\" class=\"cell_poster\"><img width=\"150\" src=\"/pic/"
        + s.id + ".jpg\" alt=\"" + esc(s.nameCn) + "\"></a><a href=\"/detail/" + s.id + "\" class=\"cell_imform_name\">" + esc(s.nameCn) + "</a><div class=\"cell_imform_kvs\">"
        + "<div class=\"cell_imform_kv\"><span class=\"cell_imform_tag\">原版名称：</span><span class=\"cell_imform_value\">" + esc(s.name) + "</span></div>"
        + "<div class=\"cell_imform_kv\"><span class=\"cell_imform_tag\">地区：</span><span class=\"cell_imform_value\">日本</span></div><div class=\"cell_imform_desc\">"
        + esc(s.intro) + "</div></div><div class=\"cell_imform_btns\"></div></div>") + "</div><div class=\"blockcontent\"><span id=\"result_count\">" + hits(k, 24)
        + "纪录</span><div style=\"text-align: center; line-height: 36px;\"></div></div>");
  }

  static Answer ageDetails(Show s) {
    return page(s.nameCn, "<ul class=\"menu0\" id=\"menu0\"><li class=\"on\">线路1</li><li >线路2</li></ul><div class=\"main0\" id=\"main0\"><div class=\"movurl\" style=\"display:block\"><ul>"
        + eps(s, e -> "<li><a href=\"/play/" + s.id + "?playid=1_" + e.no + "\" target=\"_self\" title=\"" + e.title + "\">" + e.title + "</a></li>")
        + "</ul></div><div class=\"movurl\" style=\"display:none\"><ul></ul></div></div><script>__set_playtab_on_index(0)</script>");
  }

  static Answer dm233(String k, int p) {
    return page("搜索", "<span class=\"pageinfo\">搜索到<strong>" + hits(k, 24) + "</strong>部动画</span><div class=\"dhnew adj1\"><ul>" + each(k, p, s -> "<li><a title=\""
        + esc(s.nameCn) + "\" href=\"/a/" + s.id + ".html\" target=\"_self\"><img referrerpolicy=\"no-referrer\" src=\"/pic/" + s.id + ".jpg\"></a><p>更新至：第"
        + s.episodes.size() + "集</p><p>日期：<font color=\"red\">2023-0" + s.weekday + "-01</font></p></li>") + "</ul></div><div class=\"pagelist\"></div>");
  }

  static Answer dmd55(String k, int p) {
    if (Catalogue.search(k).isEmpty()) return page("搜索", "<b>找到 0 条符合搜索条件&quot;" + esc(k) + "&quot;的结果</b>");
    if (p > Catalogue.pages(k)) return page("404", "<h1>404</h1>");
    return page("搜索", "<form><input type=\"submit\" value=\"go\" class=\"pagebtn\" /> </div>" + each(k, p, s -> "<div class=\"cn_box2\"><a href=\"/view/" + s.id
        + ".html\" title=\"" + esc(s.nameCn) + "\"><img class=\"list_pic\" src=\"/pic/" + s.id + ".jpg\" border=\"0\" alt=\"" + esc(s.nameCn) + "\"></a><span class=\"font_16\">"
        + esc(s.nameCn) + "</span><div class=\"list_20\">" + esc(s.nameCn) + " " + esc(s.intro) + "</div></div>") + "</ul></div><div class=\"list2\"></div><div class=\"page\">共"
        + Catalogue.search(k).size() + "条数据&nbsp;当前:" + p + "/" + Catalogue.pages(k) + "页&nbsp;</div>");
  }

  static Answer dmla(String k, int p) {
    if (!Catalogue.search(k).isEmpty() && p > Catalogue.pages(k)) return page("页面不存在", "<div class=\"info\"><h1>页面不存在</h1></div>");
    return page("搜索", "<div class=\"stui-pannel_bd\"><ul class=\"stui-vodlist__media\">" + each(k, p, s -> "<li class=\"active clearfix\"><a class=\"v-thumb\" href=\"/detail/"
        + s.id + ".html\" title=\"" + esc(s.nameCn) + "\" data-original=\"/pic/" + s.id + ".jpg\"><span class=\"play hidden-xs\"></span></a><div class=\"detail\"><h3 class=\"title\"><a>"
        + esc(s.nameCn) + "</a></h3><p><span>地区：</span>日本</p><p><span>年份：</span>2023</p><p><a class=\"btn btn-min btn-primary\" href=\"/play/" + s.id
        + "-1-1.html\">立即播放</a></p></div></li>") + "</ul>" + (Catalogue.search(k).isEmpty() ? "" : "<ul class=\"stui-page text-center clearfix\"><li class=\"active visible-xs\">"
        + "<span class=\"num\">" + p + "/" + Catalogue.pages(k) + "</span></li></ul>") + "</div><div class=\"col-lg-wide-25 stui-pannel-side hidden-md hidden-sm hidden-xs\"></div>");
  }

  static Answer enli(String k, int p) {
    if (Catalogue.search(k).isEmpty()) return page("搜索", "<div class=\"module-items\"><img src=\"/mxtheme/images/nofound.svg\"></div>");
    return page("搜索", "<div class=\"module-items module-card-items\">" + each(k, p, s -> "<div class=\"module-card-item module-item\"><a href=\"/vodplay/" + s.id
        + "-1-1.html\" class=\"module-card-item-poster\"><img class=\"lazy lazyload\" data-original=\"/pic/" + s.id + ".jpg\" alt=\"" + esc(s.nameCn) + "\"></a><a href=\"/vodplay/"
        + s.id + "-1-1.html\"><strong>" + esc(s.nameCn) + "</strong></a><div class=\"module-info-item-content\">2023 / 日本</div><div class=\"module-info-item-content\">"
        + esc(s.name) + "</div></div>") + "</div><div class=\"fixedGroup\"></div>" + (Catalogue.pages(k) < 2 ? "" : "<a class=\"page-link page-next\" title=\"尾页\">尾页</a>"
        + "<script>$('.mac_total').html('" + hits(k, 16) + "');</script>"));
  }

  static Answer fengche(String k, int p) {
    if (Catalogue.search(k).isEmpty()) return page("搜索", "<p>对不起，没有找到任何记录,您可以<a target=\"_self\" href=\"/\">返回首页</a></p>");
    return page("搜索", "<div class=\"myui-panel_bd col-pd clearfix\"><ul class=\"myui-vodlist__media clearfix\">" + each(k, p, s -> "<li class=\"active  clearfix\">"
        + "<a class=\"myui-vodlist__thumb\" href=\"/detail/" + s.id + ".html\" title=\"" + esc(fcTitle(s)) + "\" data-original=\"/pic/" + s.id + ".jpg\"><span class=\"play hidden-xs\">"
        + "</span></a><div class=\"detail\"><h4 class=\"title\"><a href=\"/detail/" + s.id + ".html\">" + esc(fcTitle(s)) + "</a></h4><p><span>导演：</span>未知</p><p><span>地区：</span>日本"
        + "</p><p><a class=\"btn btn-sm btn-default hidden-xs\" href=\"/detail/" + s.id + ".html\">查看详情 <i class=\"fa fa-angle-right\"></i></a></p></div></li>")
        + "</ul></div><ul class=\"myui-page text-center clearfix\"><li class=\"visible-xs\"><a>" + p + "/" + Catalogue.pages(k) + "</a></li></ul>"
        + "<div class=\"col-lg-wide-3 col-xs-1 myui-sidebar hidden-sm hidden-xs\"></div>");
  }

  /** 风车动漫 titles carry the format in brackets, e.g. "星之旅人 (TV)". */
  static String fcTitle(Show s) { return s.nameCn + " (TV)"; }

  /**
   * An episode page: two frames, the second (#playiframe) the video, .myui-player/.embed-responsive as 风车动漫 has them;
   * then the #video element and the MacPlayer values that other sites' players read.
   */
  static Answer player(Show s, Episode e) { return page(s.nameCn + " " + e.title, video(e)); }

  static String video(Episode e) { return video(e, e.video); }

  /** The same, with another page in the player frame. */
  static String video(Episode e, String frame) {
    return "<div id=\"player\" class=\"myui-player\"><div class=\"embed-responsive\"><iframe src=\"about:blank\"></iframe><iframe id=\"playiframe\" src=\"" + frame
        + "\"></iframe></div></div><video id=\"video\" src=\"" + e.video + "\" controls></video><script>var MacPlayer = {Parse: '', PlayUrl: '" + e.video + "'};</script>";
  }

  /** Hits as the site states them, for an app that divides by per: the catalogue's pages, the last one partly filled. */
  static int hits(String k, int per) {
    int pages = Catalogue.pages(k);
    return pages == 0 ? 0 : per * (pages - 1) + Catalogue.page(k, pages).size();
  }

  static String each(String k, int p, Function<Show, String> f) {
    StringBuilder b = new StringBuilder();
    for (Show s : Catalogue.page(k, p)) b.append(f.apply(s));
    return b.toString();
  }

  static String eps(Show s, Function<Episode, String> f) {
    StringBuilder b = new StringBuilder();
    for (Episode e : s.episodes) b.append(f.apply(e));
    return b.toString();
  }

  static String lines(int n, Function<Integer, String> f) {
    StringBuilder b = new StringBuilder();
    for (int l = 1; l <= n; l++) b.append(f.apply(l));
    return b.toString();
  }

  static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 1; } }

  static Answer page(String title, String body) {
    return Answer.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>");
  }
}
