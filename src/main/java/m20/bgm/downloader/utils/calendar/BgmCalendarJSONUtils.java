/*
 * One day of calendar data: items lists the subjects, each with its original name, name_cn and an
 * Images object.
 */
package m20.bgm.downloader.utils.calendar;

import java.util.List;

/** 番剧日历中的一天（bgm.tv calendar 格式）：当天播出的条目 */
public class BgmCalendarJSONUtils {
    /**
     * Stays null unless filled from outside, as no constructor or setter assigns it.
     */
    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        private String name;
        private String name_cn;
        private Images images;
        private Collection collection;

        public String getName() {
            return name;
        }

        public String getName_cn() {
            return name_cn;
        }

        public Images getImages() {
            return images;
        }
    }
}
