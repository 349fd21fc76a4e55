// Stand-in for the app's own servers (notices, calendar), bgm.tv covers, trace.moe and the search sources'
// reachability probes, used by tests and the start command.
package m20.bgm.stubs;

import static m20.bgm.stubs.Answer.q;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.*;
import javax.imageio.ImageIO;
import m20.bgm.stubs.Catalogue.Show;

public class CoreSites implements Site {
  public static final String NOTICE = "{\"json_version\":1,\"notice_enabled\":true,\"notice_id\":\"standin-1\",\"notice_title\":\"站点公告\","
      + "\"notice_content\":\"这是一条测试公告。\",\"notice_enabled_button\":true,\"notice_button_text\":\"查看详情\","
      + "\"notice_button_link\":\"https://notice-host.example/\",\"must_view_once\":false}";
  public static final String BACKUP_OFF = "备用通知关闭中...";
  /** Switches for tests; StandIn.reset() puts them back. calendarJson null: built from the catalogue. */
  public static volatile String noticeJson = NOTICE, backupNoticeTitle = BACKUP_OFF, calendarJson;

  /** Reachability probes of SearchActivity; "/" (and these paths) answer 200, other paths 404. */
  static final List<String> PROBES = List.of("https://mikanani.me/", "https://www.silisili.tv/", "http://www.yhdm9.net/",
      "https://www.agemys.org/", "http://buding3.com/", "https://acg.rip/", "http://www.qimiqimi.net/", "https://www.mandaowang.com/",
      "http://www.dmd85.com/", "http://www.zzzfun.com/", "https://www.acfun.cn/", "https://miobt.com/", "http://halihali1.com/",
      "https://share.acgnx.se/", "http://dfys6.com/", "https://myself-bbs.com/portal.php", "https://gimys.tv/", "https://ococ.me/",
      "http://cokemv.me/", "https://www.dmxq.cc/", "https://www.52gu.com/", "http://www.yinghuavideo.com/", "http://b.mstat.top/",
      "http://edddh3.com/", "http://m.bumimi3.com/");
  static final Set<String> IMAGE_HOSTS = Set.of("lain.bgm.tv", "wx1.sinaimg.cn");
  static final Set<String> HOSTS = new HashSet<>(List.of("notice-host.example", "backup-notice.example", "calendar-mirror.example",
      "api.bgm.tv", "api.trace.moe", "video.example"));
  static {
    HOSTS.addAll(IMAGE_HOSTS);
    for (String p : PROBES) HOSTS.add(URI.create(p).getHost());
  }

  public static void reset() { noticeJson = NOTICE; backupNoticeTitle = BACKUP_OFF; calendarJson = null; }

  public boolean serves(String host, int port) { return HOSTS.contains(host) && (port == 80 || port == 443); }

  public Answer answer(Req r) throws Exception {
    switch (r.host + r.path) {
      case "notice-host.example/bgm_downloader/notice.json": return Answer.json(noticeJson);
      case "backup-notice.example/doc/notice": return page(backupNoticeTitle, "");
      case "calendar-mirror.example/bgm_downloader/cdn/calendar.json":
      case "api.bgm.tv/calendar": return Answer.json(calendarJson != null ? calendarJson : calendar());
      case "api.trace.moe/search": return trace(r);
    }
    // Real trace.moe matches an image against anime video frames; here only the average colour
    // decides. An uploaded solid cover averages to its own colour, at distance 0, so it always
    // finds its show.
    if (r.host.equals("video.example")) return new Answer(200, "video/mp4", new byte[64]);
    if (IMAGE_HOSTS.contains(r.host) && r.path.matches(".*\\.(jpg|png|webp)")) return Answer.png(Catalogue.coverPng(r.path));
    if (r.path.equals("/") || PROBES.contains(r.url)) return page(r.host, "stand-in " + r.host);
    return null;
  }

  static Answer page(String title, String text) {
    return Answer.html("<html><head><meta charset=\"utf-8\"><title>" + Answer.esc(title) + "</title></head><body><p>" + Answer.esc(text) + "</p></body></html>");
  }

  /** bgm.tv's calendar: 7 days, Monday first, each show on its weekday. */
  public static String calendar() {
    StringBuilder b = new StringBuilder("[");
    for (int d = 1; d <= 7; d++) {
      b.append(d > 1 ? "," : "").append(String.format("{\"weekday\":{\"en\":\"%s\",\"cn\":\"星期%s\",\"ja\":\"%s耀日\",\"id\":%d},\"items\":[",
          "MonTueWedThuFriSatSun".substring(3 * d - 3, 3 * d), "一二三四五六日".charAt(d - 1), "月火水木金土日".charAt(d - 1), d));
      String sep = "";
      for (Show s : Catalogue.onWeekday(d)) {
        int i = Catalogue.SHOWS.indexOf(s);
        // Rating, score, rank and collection counts come from the show's catalogue position i,
        // where bgm.tv reports collected user data. For example, the third show (i = 2) gets score
        // 7.8 - 0.6 = 7.2 and rank 500.
        b.append(sep).append(String.format(Locale.ROOT, "{\"id\":%d,\"url\":\"http://bgm.tv/subject/%d\",\"type\":2,\"name\":%s,\"name_cn\":%s,"
            + "\"summary\":\"\",\"air_date\":\"\",\"air_weekday\":%d,\"rating\":{\"total\":%d,\"score\":%.1f},\"rank\":%d,"
            + "\"images\":{\"large\":%s,\"common\":%s,\"medium\":%s,\"small\":%s,\"grid\":%s},\"collection\":{\"doing\":%d}}",
            s.id, s.id, q(s.name), q(s.nameCn), d, 500 - 100 * i, 7.8 - 0.3 * i, 300 + 100 * i,
            q(s.cover('l')), q(s.cover('c')), q(s.cover('m')), q(s.cover('s')), q(s.cover('g')), 1200 - 200 * i));
        sep = ",";
      }
      b.append("]}");
    }
    return b.append("]").toString();
  }

  /** trace.moe search: the posted image (raw body or multipart "image", or GET ?url=) matched by average colour. */
  static Answer trace(Req r) throws Exception {
    byte[] img = r.parts.get("image");
    if (img == null && r.query.containsKey("url")) { Answer a = StandIn.fetch(r.query.get("url")); img = a == null ? null : a.body; }
    if (img == null && r.method.equals("POST")) img = r.body;
    BufferedImage bi = img == null ? null : ImageIO.read(new ByteArrayInputStream(img));
    if (bi == null) return Answer.json(400, "{\"frameCount\":0,\"error\":\"Failed to process image\",\"result\":[]}");
    int avg = Catalogue.average(bi);
    Show s = Catalogue.match(avg);
    // Episode 1 and the times 100.5 to 103.25 are the same for every hit, whereas trace.moe
    // reports the scene it matched.
    String hit = s == null ? "" : String.format(Locale.ROOT, "{\"anilist\":{\"id\":%d,\"idMal\":%d,\"title\":{\"native\":%s,\"romaji\":%s,"
        + "\"english\":%s},\"synonyms\":[],\"isAdult\":false},\"filename\":%s,\"episode\":1,\"from\":100.5,\"to\":103.25,"
        + "\"similarity\":%.4f,\"video\":%s,\"image\":%s}", s.anilist, s.anilist, q(s.nameCn), q(s.name), q(s.english),
        q(s.name + " - 01.mp4"), 1 - Catalogue.distance(s.color, avg) / 442, q(s.episode(1).video), q(s.cover()));
    return Answer.json("{\"frameCount\":745506,\"error\":\"\",\"result\":[" + hit + "]}");
  }
}
