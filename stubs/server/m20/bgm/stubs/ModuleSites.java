// Stand-in for the sites of the 15 module sources (search, details and play pages from the Catalogue, in the shapes the
// modules' search_tasker.js and browse.html read; the search APIs of buding520 and dfys6) and for the Lua source 番剧屋
// (b.mstat.top), used by tests and the start command. Keyword and page decide the results; past the last page is empty.
package m20.bgm.stubs;

import static m20.bgm.stubs.Answer.q;

import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import m20.bgm.stubs.Catalogue.Episode;
import m20.bgm.stubs.Catalogue.Show;

public class ModuleSites implements Site {
  /** One site: its host, what a search page shows per page, and the path patterns of its search, details and play pages. */
  record Mod(String name, String host, int per, String search, String details, String play) {}

  static final String MYUI_SEARCH = "/search/(?<kw>.+)----------(?<page>\\d+)---\\.html", MYUI_DETAILS = "/vod/(\\d+)\\.html", PLAY = "/play/(\\d+)-1-(\\d+)\\.html";
  static final String MAC_DETAILS = "/index.php/vod/detail/id/(\\d+)\\.html", MAC_PLAY = "/index.php/vod/play/id/(\\d+)/sid/1/nid/(\\d+)\\.html";
  static final List<Mod> MODS = List.of(
      new Mod("silisili", "www.silisili.tv", 2, "/vodsearch/(?<kw>[^/]+)/page/(?<page>\\d+)\\.html", "/voddetail/(\\d+)\\.html", "/vodplay/(\\d+)-1-(\\d+)\\.html"),
      new Mod("imomoe", "www.yhdm9.net", 2, "/search.asp", "/v/(\\d+)\\.html", "/p/(\\d+)-0-(\\d+)\\.html"),
      new Mod("agefans", "www.agemys.org", 24, "/search", "/detail/(\\d+)", "/play/(\\d+)"),
      new Mod("buding520", "buding3.com", 100, "", "/v/(\\d+)\\.html", PLAY),
      new Mod("qimiqimi", "www.qimiqimi.net", 2, "/index.php/vod/search/wd/(?<kw>.+)/page/(?<page>\\d+)\\.html", MAC_DETAILS, MAC_PLAY),
      new Mod("mandaotv", "www.mandaowang.com", 2, "/search.php", "/man/(\\d+)\\.html", PLAY),
      new Mod("dmd55", "www.dmd85.com", 2, "/search-pg-(?<page>\\d+)-wd-(?<kw>.+)\\.html", "/view/(\\d+)\\.html", PLAY),
      new Mod("zzzfun", "www.zzzfun.com", 2, MYUI_SEARCH, MYUI_DETAILS, PLAY),
      new Mod("dfys6", "dfys6.com", 100, "", "/v/(\\d+)\\.html", PLAY),
      new Mod("gimytv", "gimys.tv", 2, MYUI_SEARCH, MYUI_DETAILS, PLAY),
      new Mod("ococ", "ococ.me", 8, "/index.php/vod/search/page/(?<page>\\d+)/wd/(?<kw>.+)\\.html", MAC_DETAILS, MAC_PLAY),
      new Mod("cokemv", "cokemv.me", 2, MYUI_SEARCH, MYUI_DETAILS, PLAY),
      new Mod("dmxq", "www.dmxq.cc", 2, MYUI_SEARCH, MYUI_DETAILS, PLAY),
      new Mod("gzb007", "www.52gu.com", 2, MYUI_SEARCH, MYUI_DETAILS, PLAY),
      new Mod("yinghuacd", "www.yinghuavideo.com", 2, "/search/(?<kw>[^/]+)/", "/show/(\\d+)\\.html", "/v/(\\d+)-(\\d+)\\.html"),
      new Mod("animebox", "b.mstat.top", 100, "/search.php", "/anime/(\\d+)\\.html", "/play/(\\d+)-(\\d+)\\.html"));
  /** The JSON search APIs of buding520 and dfys6 (host:port → module). */
  static final Map<String, String> APIS = Map.of("search-api.example:8856", "buding520", "203.0.113.48:12334", "dfys6");

  public boolean serves(String host, int port) {
    return APIS.containsKey(host + ":" + port) || (port == 80 || port == 443) && MODS.stream().anyMatch(m -> m.host.equals(host));
  }

  public Answer answer(Req r) {
    String api = APIS.get(r.host + ":" + r.port);
    if (api != null) return r.path.equals("/ssszz.php") ? Answer.html(json(mod(api), r.query.getOrDefault("q", ""))) : null;
    Mod m = MODS.stream().filter(x -> x.host.equals(r.host)).findFirst().get();
    Matcher s = Pattern.compile(m.search).matcher(r.path);
    if (!m.search.isEmpty() && s.matches()) {
      boolean named = m.search.contains("?<kw>");
      String kw = named ? s.group("kw") : r.query.getOrDefault(m.name.equals("agefans") ? "query" : "searchword", "");
      String page = named && m.search.contains("?<page>") ? s.group("page") : r.query.getOrDefault("page", "1");
      return Answer.html(search(m, kw, Integer.parseInt(page)));
    }
    Matcher d = Pattern.compile(m.details).matcher(r.path), p = Pattern.compile(m.play).matcher(r.path);
    if (d.matches() && Catalogue.byId(Integer.parseInt(d.group(1))) != null) return Answer.html(details(m, Catalogue.byId(Integer.parseInt(d.group(1)))));
    if (p.matches() && Catalogue.byId(Integer.parseInt(p.group(1))) != null) {
      Show show = Catalogue.byId(Integer.parseInt(p.group(1)));
      int ep = m.name.equals("agefans") ? Integer.parseInt(r.query.getOrDefault("playid", "1_1").substring(2)) : Integer.parseInt(p.group(2));
      return ep < 1 || ep > show.episodes.size() ? null : Answer.html(play(m, show, show.episode(ep)));
    }
    if (r.path.equals("/qimiqimidz/index.php")) return Answer.html("<html><body><video id=\"video\" src=\"" + r.query.get("url") + "\" controls></video></body></html>");
    return null;
  }

  static Mod mod(String name) { return MODS.stream().filter(x -> x.name.equals(name)).findFirst().get(); }

  /** The search page: items of the page, or the site's no-result page; with the site's pager. */
  static String search(Mod m, String kw, int page) {
    List<Show> all = Catalogue.search(kw);
    int pages = Math.max(1, (all.size() + m.per - 1) / m.per), from = (page - 1) * m.per;
    List<Show> shows = from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + m.per));
    StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Answer.esc(kw) + " - 搜索</title></head><body>\n");
    String e = Answer.esc(kw);
    switch (m.name) {
      case "silisili" -> {
        if (shows.isEmpty()) return b.append("<div class=\"main\"><div class=\"text\">没有找到相关内容</div></div></body></html>").toString();
        b.append("<div class=\"main\">\n");
        for (Show s : shows) b.append(f("<article class=\"post-list\"><div class=\"entry-thumb\"><img srcset=\"%s\" referrerpolicy=\"no-referrer\" alt=\"\"></div><div class=\"entry-title\"><a href=\"/voddetail/%d.html\">%s</a></div><div class=\"entry-meta\">日本 全%d话</div><div class=\"entry-summary\">%s</div></article>\n", s.cover('c'), s.id, s.nameCn, s.episodes.size(), s.intro));
        b.append("</div>");
        if (pages > 1) {
          b.append("<ul class=\"list-page\"><li><a href=\"/vodsearch/").append(e).append("/page/1.html\">首页</a></li>");
          for (int i = 1; i <= pages; i++) b.append(f("<li class=\"hidden-xs%s\"><a href=\"/vodsearch/%s/page/%d.html\">%d</a></li>", i == page ? " active" : "", e, i, i));
          b.append("</ul><div class=\"col-md-3 widget-area\" id=\"secondary\"></div>");
        }
      }
      case "imomoe", "zzzfun", "gimytv", "cokemv", "dmxq", "gzb007" -> {
        if (shows.isEmpty()) return b.append("<div class=\"myui-panel myui-panel-bg clearfix\"><h4>没有找到您想要的结果哦！您可以 <a class=\"text-color\" href=\"/gbook.html\">“留言反馈”</a> 给我们</h4></div></body></html>").toString();
        boolean imomoe = m.name.equals("imomoe");
        String detail = m.name.equals("gimytv") ? "查看詳情" : "查看详情", link = imomoe ? "/v/%d.html" : "/vod/%d.html";
        b.append("<div class=\"myui-panel_bd col-pd clearfix\"><ul id=\"searchList\">\n");
        for (Show s : shows) b.append(f(("<li class=\"clearfix\"><div class=\"thumb\"><a class=\"myui-vodlist__thumb\" href=\"" + link + "\" title=\"%s\" data-original=\"%s\"><span class=\"play hidden-xs\"></span></a></div>"
            + "<div class=\"detail\"><h4 class=\"title\"><a href=\"" + link + "\">%s</a></h4><p><span>别名：</span>%s</p><p><span>地区：</span>日本<span>集数：</span>全%d话</p><p class=\"hidden-xs\"><span>简介：</span>%s</p>"
            + "<p class=\"margin-0\"><a class=\"btn btn-sm btn-default hidden-xs\" href=\"" + link + "\">%s <i class=\"fa fa-angle-right\"></i></a></p></div></li>\n"),
            s.id, s.nameCn, s.cover('c'), s.id, s.nameCn, s.name, s.episodes.size(), s.intro, s.id, detail));
        b.append("</ul></div>\n");
        if (imomoe) b.append(f("<ul class=\"myui-page\"><li><a class=\"btn btn-default\" href=\"/search.asp?searchword=%s&page=1\">首页</a></li><li class=\"visible-xs\"><a class=\"btn btn-warm\">%d/%d</a></li></ul>\n<!-- 翻页 -->", e, page, pages));
        else b.append(f("<div class=\"col-pd text-center\"><ul class=\"myui-page text-center clearfix\"><li><a class=\"btn btn-default\" href=\"/search/%s----------1---.html\">首页</a></li><li><a class=\"btn btn-default\" href=\"/search/%s----------%d---.html\">尾页</a></li></ul></div>", e, e, pages));
      }
      case "agefans" -> {
        b.append("<div class=\"blockcontent1\">");
        for (Show s : shows) b.append(f("<div class=\"cell blockdiff2\"><a href=\"/detail/%d\" class=\"cell_poster\"><img width=\"150\" src=\"%s\" alt=\"%s\"></a><a href=\"/detail/%d\" class=\"cell_imform_name\">%s</a><div class=\"cell_imform_kvs\">"
            + "<div class=\"cell_imform_kv\"><span class=\"cell_imform_tag\">原版名称：</span><span class=\"cell_imform_value\">%s</span></div><div class=\"cell_imform_kv\"><span class=\"cell_imform_tag\">集数：</span><span class=\"cell_imform_value\">%d</span></div>"
            + "<div class=\"cell_imform_desc\">%s</div></div><div class=\"cell_imform_btns\"></div></div>\n", s.id, s.cover('c'), s.nameCn, s.id, s.nameCn, s.name, s.episodes.size(), s.intro));
        b.append(f("</div><div class=\"blockcontent\"><span id=\"result_count\">%d纪录</span><div style=\"text-align: center; line-height: 36px;\"></div></div>", all.size()));
      }
      case "qimiqimi" -> {
        if (all.isEmpty()) return b.append("<div class=\"msg\"><h1>没有找到匹配数据</h1></div></body></html>").toString();
        b.append("<!--搜索结果--><ul>\n");
        for (Show s : shows) b.append(f("<li><a class=\"play-img\" href=\"/index.php/vod/detail/id/%d.html\"><img src=\"%s\" alt=\"%s\" /></a><div class=\"play-txt\"><h2><a href=\"/index.php/vod/detail/id/%d.html\">%s</a></h2>"
            + "<dl><dt>别名：</dt><dd>%s</dd></dl><dl><dt>集数：</dt><dd>全%d话</dd></dl><dl><dt>剧情：</dt><dd><a href=\"/index.php/vod/detail/id/%d.html\">详细剧情</a></dd></dl></div></li>\n", s.id, s.cover('c'), s.nameCn, s.id, s.nameCn, s.name, s.episodes.size(), s.id));
        b.append(f("</ul><div class=\"page_tip\">共%d条数据,当前%d/%d页</div><!--猜你喜欢-->", all.size(), page, pages));
      }
      case "mandaotv" -> {
        if (all.isEmpty()) return b.append("<div class=\"msg\">对不起，没有找到任何记录,<a target='_blank' href='gbook.php'>请在此留言</a></div></body></html>").toString();
        b.append("<div class=\"index-tj mb clearfix\"><ul>\n");
        for (Show s : shows) b.append(f("<li class=\"mb\"><a class=\"li-hv\" href=\"/man/%d.html\" title=\"%s\"><div class=\"img\"><img class=\"lazy\" data-original=\"%s\" src=\"/load.gif\"></div><p class=\"name\">%s</p><p class=\"bz\">全%d话</p></a></li>\n", s.id, s.nameCn, s.cover('c'), s.nameCn, s.episodes.size()));
        b.append("</ul></div><div class=\"page mb clearfix\">");
        for (int i = 1; pages > 1 && i <= pages; i++) b.append(i == page ? f("<span>%d</span>", i) : f("<a href=\"/search.php?searchword=%s&page=%d\">%d</a>", e, i, i));
        if (pages > 1) b.append(f("<a href=\"/search.php?searchword=%s&page=%d\">..%d</a>", e, pages, pages));
        b.append("</div><div class=\"footer clearfix\">漫岛TV</div>");
      }
      case "dmd55" -> {
        if (all.isEmpty()) return b.append(f("<div class=\"msg\"><b>找到 0 条符合搜索条件&quot;%s&quot;</b></div></body></html>", e)).toString();
        b.append("<div class=\"search\"><input type=\"submit\" value=\"go\" class=\"pagebtn\" /> </div><ul>");
        for (Show s : shows) b.append(f("<div class=\"cn_box2\"><a href=\"/view/%d.html\" title=\"%s\"><img class=\"list_pic\" src=\"%s\" border=\"0\" alt=\"%s\"></a><span class=\"font_16\">%s</span><div class=\"list_20\">%s 全%d话 %s</div></div>\n", s.id, s.nameCn, s.cover('c'), s.nameCn, s.nameCn, s.nameCn, s.episodes.size(), s.intro));
        b.append(f("</ul></div><div class=\"list2\"></div><div class=\"page\">共%d条数据&nbsp;当前:%d/%d页&nbsp;</div>", all.size(), page, pages));
      }
      case "ococ" -> {
        b.append("<ul>\n");
        for (Show s : shows) b.append(f("<li class=\"search list\"><div class=\"pic\"><a href=\"/index.php/vod/detail/id/%d.html\" target=\"_blank\"><img data-echo=\"%s\" alt=\"%s\"></a></div><div class=\"title\">%s</div><div class=\"type hide\">TV动画</div>"
            + "<div class=\"tags\"><span title=\"更新时间\">2024-01-0%d</span><span title=\"观看\">%d</span><span title=\"年代\">2024</span><span title=\"演员\">%s</span></div></li>\n", s.id, s.cover('c'), s.nameCn, s.nameCn, s.weekday, 100 * s.episodes.size(), s.name));
        b.append(f("</ul><script>$('.total').html('%d');</script>", all.size()));
      }
      case "yinghuacd" -> {
        if (all.isEmpty()) return b.append(f("<div class=\"lpic\"><h1>“%s” 搜索结果, 共0个</h1></div></body></html>", e)).toString();
        b.append("<div class=\"fire l\"><div class=\"lpic\"><ul>\n");
        for (Show s : shows) b.append(f("<li><a href=\"/show/%d.html\"><img referrerpolicy=\"no-referrer\" src=\"%s\" alt=\"%s\"></a><h2><a href=\"/show/%d.html\" title=\"%s\">%s</a></h2><span><label>别名：</label>%s</span><span><label>集数：</label>全%d话</span><p>%s</p></li>\n", s.id, s.cover('c'), s.nameCn, s.id, s.nameCn, s.nameCn, s.name, s.episodes.size(), s.intro));
        b.append("</ul></div></div>\n<div class=\"pages\">");
        for (int i = 1; i <= pages; i++) b.append(i == page ? f("<span>%d</span>", i) : f("<a href=\"/search/%s/?page=%d\">%d</a>", e, i, i));
        b.append(page == pages ? "<span style=\"color:#FA3D8D;border-color:#FA3D8D;\">尾页</span>" : f("<a href=\"/search/%s/?page=%d\">尾页</a>", e, pages)).append("</div><div class=\"sido r\"></div>");
      }
      case "animebox" -> {
        b.append("<div class=\"search-result\"><p>共找到 ").append(all.size()).append(" 部番剧</p><ul>\n");
        for (Show s : all) b.append(f("<li><a class=\"anime-item\" href=\"/anime/%d.html\" title=\"%s\"><img src=\"%s\"></a><span>全%d话</span></li>\n", s.id, s.nameCn, s.cover('m'), s.episodes.size()));
        b.append("</ul></div>");
      }
    }
    return b.append("</body></html>").toString();
  }

  /** The JSON search API of buding520 / dfys6: "    []" when nothing matches. */
  static String json(Mod m, String kw) {
    List<Show> all = Catalogue.search(kw);
    if (all.isEmpty()) return "    []";
    StringJoiner j = new StringJoiner(",", "[", "]");
    for (Show s : all) j.add(f("{\"title\":%s,\"url\":\"/v/%d.html\",\"thumb\":%s,\"area\":\"日本\",\"time\":\"2024\",\"star\":%s}", q(s.nameCn), s.id, q(s.cover('c')), q(s.name)));
    return j.toString();
  }

  /** The details page: intro and the episode list(s) in the site's markup. */
  static String details(Mod m, Show s) {
    Function<Function<Episode, String>, String> eps = fn -> { StringBuilder b = new StringBuilder(); s.episodes.forEach(ep -> b.append(fn.apply(ep))); return b.toString(); };
    String body = switch (m.name) {
      case "silisili" -> "<div class=\"play-pannel-box\"><div class=\"play-pannel-head\"><span class=\"nore text-muted pull-right\">线路一</span></div><ul>"
          + eps.apply(ep -> f("<li ><a href=\"/vodplay/%d-1-%d.html\" class=\"vo_al\">%s</a></li>", s.id, ep.no, ep.title)) + "</ul></div>";
      case "imomoe" -> f("<div class=\"col-pd text-collapse content\"><span class=\"data\">%s</span></div><!-- 剧情简介-->", s.intro)
          + "<div class=\"myui-panel_hd\"><a class=\"more sort-button pull-right\" href=\"javascript:;\"><i class=\"fa fa-sort-amount-asc\"></i></a><ul class=\"nav nav-tabs\"><li class=\"active\"><a href=\"#playlist1\" data-toggle=\"tab\">线路一</a></li></ul></div>"
          + "<div class=\"tab-content\"><div id=\"playlist1\" class=\"tab-pane\"><ul>" + eps.apply(ep -> f("<li class=\"col-lg-10 col-md-8 col-sm-6 col-xs-4\"><a class=\"btn btn-default\" href=\"/p/%d-0-%d.html\">%s</a></li>", s.id, ep.no, ep.title)) + "</ul></div></div>";
      case "agefans" -> "<ul class=\"menu0\" id=\"menu0\"><li class=\"on\">线路1</li></ul><div class=\"main0\" id=\"main0\"><div class=\"movurl\" style=\"display:block\"><ul>"
          + eps.apply(ep -> f("<li><a href=\"/play/%d?playid=1_%d\" target=\"_self\" title=\"%s\">%s</a></li>", s.id, ep.no, ep.title, ep.title)) + "</ul></div></div><script>__set_playtab_on_index(0)</script>";
      case "buding520", "dfys6" -> f("<div class=\"des2\"><b>剧情：</b>%s</div><div id=\"stab11\"><ul>", s.intro)
          + eps.apply(ep -> f("<li><a href=\"/play/%d-1-%d.html\">%s</a></li>", s.id, ep.no, ep.title)) + "</ul></div><div id=\"stab12\"></div>";
      case "qimiqimi" -> f("<div class=\"tjuqing\">%s</div>\n<!--在线播放地址-->\n<div class=\"ui-box marg\" id=\"p1\"><h2>线路一</h2><ul>", s.intro)
          + eps.apply(ep -> f("<li><a href=\"/index.php/vod/play/id/%d/sid/1/nid/%d.html\" target=\"_blank\">%s</a></li>", s.id, ep.no, ep.title)) + "</ul></div>\n<!--迅雷下载地址-->";
      case "mandaotv" -> f("<div class=\"info\"><dl><dd>片名：%s</dd><dd>类型：TV</dd><dd>地区：日本</dd></dl></div><div class=\"des2\">剧情：%s<div>更多</div></div><ul class=\"urlli\">", s.nameCn, s.intro)
          + eps.apply(ep -> f("<li><a href='/play/%d-1-%d.html' target=\"_self\">%s</a></li>", s.id, ep.no, ep.title)) + "</ul><div class=\"pfromxgdm\">迅雷下载</div>";
      case "dmd55" -> f("<h1 class=\"info-title\">%s</h1><div class=\"des\">%s</div><div class=\"tabs from-tabs\"><label>线路1</label></div><div class=\"tabs-list current-tab\"><ul>", s.nameCn, s.intro)
          + eps.apply(ep -> f("<li><a href=\"/play/%d-1-%d.html\" target=\"_blank\">%s</a></li>", s.id, ep.no, ep.title)) + "</ul></div><div class=\"list0\"></div><div class=\"a960_index\"></div><div class=\"des_box\"></div>";
      case "ococ" -> "<div class=\"column-lft\"><div class=\"playbox playlist clearfix\" id=\"s1\"><ul>"
          + eps.apply(ep -> f("<li><a title='%s' href='/index.php/vod/play/id/%d/sid/1/nid/%d.html'>%s</a></li>", ep.title, s.id, ep.no, ep.title)) + "</ul></div></div><div class=\"column-lft\">相关推荐</div>";
      case "yinghuacd" -> f("<div class=\"info\">%s</div><div class=\"main0\" id=\"main0\"><div class=\"movurl\" style=\"display:block\"><ul>", s.intro)
          + eps.apply(ep -> f("<li><a href=\"/v/%d-%d.html\" title=\"%s\" target=\"_self\">%s</a></li>", s.id, ep.no, ep.title, ep.title)) + "</ul></div></div><script id=\"DEF_PLAYINDEX\">0</script>";
      case "animebox" -> f("<h1>%s</h1><p class=\"intro\">%s</p><ul class=\"episodes\">", s.nameCn, s.intro)
          + eps.apply(ep -> f("<li><a href=\"/play/%d-%d.html\">%s</a></li>", s.id, ep.no, ep.title)) + "</ul>";
      default -> "<div class=\"col-md-wide-7 col-xs-1 padding-0\"><div class=\"myui-panel myui-panel-bg clearfix\"><h3 class=\"title\">线路一</h3><ul>"
          + eps.apply(ep -> f("<li class=\"col-lg-8 col-md-7 col-sm-6 col-xs-4\"><a class=\"btn btn-default\" href=\"/play/%d-1-%d.html\">%s</a></li>", s.id, ep.no, ep.title))
          + f("</ul></div></div>\n<!-- 下載地址-->\n<div class=\"col-pd text-collapse content\">%s</div>", s.intro);
    };
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + s.nameCn + "</title></head><body>\n" + body + "\n</body></html>";
  }

  /** The play page: the player frame with the episode's video and the MacPlayer values (dmd55: an ad frame first). */
  static String play(Mod m, Show s, Episode ep) {
    return f("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s %s</title></head><body><div class=\"header\">%s</div>%s<div class=\"player\" id=\"player\">"
        + "<iframe id=\"playiframe\" src=\"%s\" frameborder=\"0\" border=\"0\" marginwidth=\"0\" allowfullscreen></iframe></div>"
        + "<script>var MacPlayer = {Parse: '', PlayUrl: '%s'};</script></body></html>",
        s.nameCn, ep.title, m.host, m.name.equals("dmd55") ? "<iframe class=\"ad\" src=\"/static/ad.html\" width=\"0\" height=\"0\"></iframe>" : "", ep.video, ep.video);
  }

  static String f(String format, Object... args) { return String.format(Locale.ROOT, format, args); }
}
