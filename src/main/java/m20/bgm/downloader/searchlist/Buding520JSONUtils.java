/*
 * Holds one search result's fields in private fields with getters. With no setters or constructor,
 * only reflection, as JSON mappers use, can fill them.
 */
package m20.bgm.downloader.searchlist;

/** 布丁520（及哈哩哈哩）搜索接口返回的一个条目 */
public class Buding520JSONUtils {
    private String url;
    private String thumb;
    private String title;
    private String time;
    private String star;
    private String area;

    public String getUrl() {
        return url;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getStar() {
        return star;
    }

    public String getArea() {
        return area;
    }
}
