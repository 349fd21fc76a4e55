package m20.bgm.downloader.searchlist.halihali;

import m20.bgm.downloader.searchlist.Buding520JSONUtils;

/** 哈哩哈哩搜索接口返回的一个条目，与布丁520接口的条目相同 */
public class HaliHaliJSONUtils extends Buding520JSONUtils {
}
