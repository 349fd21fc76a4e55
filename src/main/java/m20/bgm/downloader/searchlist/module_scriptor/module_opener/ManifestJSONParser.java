/*
 * Plain holder for a manifest's info section, config section and minimum version, each with its
 * own setter and getter; nothing here parses JSON, and min_version reads 0 until it is set.
 */
package m20.bgm.downloader.searchlist.module_scriptor.module_opener;

public class ManifestJSONParser {
    private Info info;
    private Config config;
    private int min_version;

    public void setInfo(Info info) {
        this.info = info;
    }
    public Info getInfo() {
        return info;
    }

    public void setConfig(Config config) {
        this.config = config;
    }
    public Config getConfig() {
        return config;
    }

    public void setMin_version(int min_version) {
        this.min_version = min_version;
    }
    public int getMin_version() {
        return min_version;
    }
}
