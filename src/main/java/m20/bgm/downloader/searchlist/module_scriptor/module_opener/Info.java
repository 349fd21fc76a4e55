package m20.bgm.downloader.searchlist.module_scriptor.module_opener;

/** 模块清单中的 info：名称与编号 */
public class Info {
    private String name;
    private String id;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
