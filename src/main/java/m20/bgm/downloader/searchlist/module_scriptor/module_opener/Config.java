/*
 * Read-only holder for a module's site domain, protocol and page count, exposed only through
 * getters.
 */
package m20.bgm.downloader.searchlist.module_scriptor.module_opener;

/** 模块清单中的 config：站点域名、协议和页面数（3 表示有详情页） */
public class Config {
    private String domain;
    private String protocol;
    private int pages;

    public String getDomain() {
        return domain;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getPages() {
        return pages;
    }
}
