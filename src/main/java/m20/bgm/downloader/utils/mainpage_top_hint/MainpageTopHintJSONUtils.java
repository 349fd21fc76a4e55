/*
 * Plain mutable holder for a hint's id and its message text, each read and written only through
 * its getter and setter.
 */
package m20.bgm.downloader.utils.mainpage_top_hint;

public class MainpageTopHintJSONUtils
{
    private String hint_id;
    private String hint_msg;

    public void setHint_id(String hint_id)
    {
        this.hint_id = hint_id;
    }

    public String getHint_id()
    {
        return hint_id;
    }

    public void setHint_msg(String hint_msg)
    {
        this.hint_msg = hint_msg;
    }

    public String getHint_msg()
    {
        return hint_msg;
    }

}
