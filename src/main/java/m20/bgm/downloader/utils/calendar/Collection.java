/*
 * Plain data holder for one integer field, doing, with a getter and setter.
 */
package m20.bgm.downloader.utils.calendar;

public class Collection {

    private int doing;

    public void setDoing(int doing) {
        this.doing = doing;
    }
    public int getDoing() {
        return doing;
    }

}
