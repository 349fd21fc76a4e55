/*
 * Read-only holder for a module's name, exposed through one getter.
 */
package m20.bgm.downloader.searchlist.module_scriptor.module_opener;

/** 模块清单中的 info：名称 */
public class Info {
    private String name;

    public String getName() {
        return name;
    }
}
