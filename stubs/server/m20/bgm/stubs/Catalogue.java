// Stand-in catalogue of shows (names, weekday, episodes, cover colours) that the fake sites serve, used by tests and the start command.
package m20.bgm.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Keywords: "之" matches 3 shows (2 pages: 2 + 1), "no" matches 4 original names (2 full pages),
 * "旅人" or "tabibito" matches one, "不存在" matches none. One show airs on each weekday (1 Mon … 7 Sun).
 */
public final class Catalogue {
  public static final int PAGE_SIZE = 2;
  static final String[] WORDS = {"启程", "相遇", "雨夜", "灯塔", "约定", "远方", "回声", "晨光", "迷途", "归来", "星火", "终章"};
  static final Map<Integer, byte[]> PNGS = new HashMap<>();

  public static final class Episode {
    public final int no;
    public final String title, video;
    Episode(int no, String title, String video) { this.no = no; this.title = title; this.video = video; }
  }

  public static final class Show {
    public final int id, anilist, weekday, color;
    public final String nameCn, name, english, intro, slug;
    public final List<Episode> episodes = new ArrayList<>();

    Show(int id, int weekday, String nameCn, String name, String english, int color, int episodes, String intro) {
      this.id = id; this.anilist = id - 800000; this.weekday = weekday; this.nameCn = nameCn; this.name = name;
      this.english = english; this.color = color; this.intro = intro; this.slug = name.toLowerCase().replace(' ', '-');
      for (int i = 1; i <= episodes; i++)
        this.episodes.add(new Episode(i, "第" + i + "话 " + WORDS[i - 1], String.format("https://video.example/%s/%02d.mp4", slug, i)));
    }

    /** Cover URL, size l (large), c (common), m, s or g; every size answers the show's PNG. */
    public String cover(char size) { return "https://lain.bgm.tv/pic/cover/" + size + "/" + id + ".jpg"; }
    public String cover() { return cover('l'); }
    public Episode episode(int no) { return episodes.get(no - 1); }
  }

  public static final List<Show> SHOWS = List.of(
      new Show(900101, 1, "星之旅人", "Hoshi no Tabibito", "Star Traveler", 0x3F51B5, 12, "少女驾驶旧货船在星间送信。"),
      new Show(900102, 3, "海之歌", "Umi no Uta", "Song of the Sea", 0x00ACC1, 3, "海边合唱团寻找一首失传的歌。"),
      new Show(900103, 5, "风之街", "Kaze no Machi", "Town of Wind", 0x8BC34A, 6, "风车小镇的邮差少年与会说话的风筝。"),
      new Show(900104, 7, "守林人", "Mori no Mamorite", "Keeper of the Forest", 0xE65100, 4, "守林人与迷路的孩子们度过秋天。"),
      new Show(900105, 2, "月光曲", "Gekkou Kyoku", "Moonlight Tune", 0x7B1FA2, 5, "钢琴少年在月夜的屋顶上作曲。"),
      new Show(900106, 4, "红叶町", "Momiji Machi", "Maple Town", 0xC62828, 3, "红叶町的小书店里住着会说话的猫。"),
      new Show(900107, 6, "雪原", "Yukihara", "Snowfield", 0xFFC107, 2, "雪原上的驿站迎来一位迟到的旅客。"));

  /** Shows whose name_cn or name contains the keyword (case-insensitive); blank or no match gives an empty list. */
  public static List<Show> search(String keyword) {
    String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
    if (k.isEmpty()) return List.of();
    return SHOWS.stream().filter(s -> s.nameCn.toLowerCase(Locale.ROOT).contains(k) || s.name.toLowerCase(Locale.ROOT).contains(k)).collect(Collectors.toList());
  }

  public static int pages(String keyword) { return (search(keyword).size() + PAGE_SIZE - 1) / PAGE_SIZE; }

  /** Page 1.. of the search; empty past the last page. */
  public static List<Show> page(String keyword, int page) {
    List<Show> all = search(keyword);
    int from = (page - 1) * PAGE_SIZE;
    return from < 0 || from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
  }

  public static Show byId(int id) { return SHOWS.stream().filter(s -> s.id == id).findFirst().orElse(null); }
  public static Show byName(String n) { return SHOWS.stream().filter(s -> s.nameCn.equals(n) || s.name.equalsIgnoreCase(n)).findFirst().orElse(null); }
  public static List<Show> onWeekday(int day) { return SHOWS.stream().filter(s -> s.weekday == day).collect(Collectors.toList()); }

  /** A solid 48x64 PNG: the colour of the show whose id is in the URL's file name, else grey. */
  public static byte[] coverPng(String url) {
    String file = url.substring(url.lastIndexOf('/') + 1);
    return png(SHOWS.stream().filter(s -> file.contains("" + s.id)).map(s -> s.color).findFirst().orElse(0x9E9E9E));
  }

  public static synchronized byte[] png(int rgb) {
    return PNGS.computeIfAbsent(rgb, c -> {
      BufferedImage img = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 48; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try { ImageIO.write(img, "png", out); } catch (Exception e) { throw new IllegalStateException(e); }
      return out.toByteArray();
    });
  }

  public static int average(BufferedImage img) {
    long r = 0, g = 0, b = 0, n = 0;
    for (int x = 0; x < img.getWidth(); x++)
      for (int y = 0; y < img.getHeight(); y++) { int c = img.getRGB(x, y); r += c >> 16 & 255; g += c >> 8 & 255; b += c & 255; n++; }
    return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
  }

  public static double distance(int a, int b) {
    int dr = (a >> 16 & 255) - (b >> 16 & 255), dg = (a >> 8 & 255) - (b >> 8 & 255), db = (a & 255) - (b & 255);
    return Math.sqrt(dr * dr + dg * dg + db * db);
  }

  /** The show whose cover colour is nearest to rgb, if nearer than 48; else null. */
  public static Show match(int rgb) {
    Show best = SHOWS.stream().min(Comparator.comparingDouble(s -> distance(s.color, rgb))).get();
    return distance(best.color, rgb) < 48 ? best : null;
  }
}
