/*
 * Plain holder for five image URL strings; Gson fills such fields by matching JSON keys to field
 * names and leaves missing keys null. BgmCalendarShower reads getCommon for each card's cover and
 * uses a placeholder when that value is empty or its lookup throws.
 */
package m20.bgm.downloader.utils.calendar;

public class Images {

    private String large;

    private String common;

    private String medium;

    private String small;

    private String grid;

    public void setLarge(String large) {
        this.large = large;
    }
    public String getLarge() {
        return large;
    }

    public void setCommon(String common) {
        this.common = common;
    }
    public String getCommon() {
        return common;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }
    public String getMedium() {
        return medium;
    }

    public void setSmall(String small) {
        this.small = small;
    }
    public String getSmall() {
        return small;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }
    public String getGrid() {
        return grid;
    }

}
