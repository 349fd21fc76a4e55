/*
 * Read-only holder for a module's search settings: whether paging is on, the request method, a
 * timeout in seconds, the search link and the data parameters, exposed only through getters.
 */
package m20.bgm.downloader.searchlist.module_scriptor.common_onlinevideo.scriptor;

/** 模块的 search_tasker_config.json */
public class SearchTaskerConfigParser {
    private boolean enabled_pages_mode;
    private String search_method;
    private int timeout_seconds;
    private String search_link;
    private String data_params;

    public boolean getEnabled_pages_mode() {
        return enabled_pages_mode;
    }

    public String getSearch_method() {
        return search_method;
    }

    public int getTimeout_seconds() {
        return timeout_seconds;
    }

    public String getSearch_link() {
        return search_link;
    }

    public String getData_params() {
        return data_params;
    }
}
