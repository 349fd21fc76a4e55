/*
 * Holds the fields of the fetched notice JSON. Gson, as WebNoticeUtils calls it, fills each field
 * by reflection from the JSON key with the same name, so these snake_case names are the wire keys.
 * Renaming a field leaves it at its default without any error.
 */
package m20.bgm.downloader.utils.notice;

public class WebNoticeJSONUtils
{
    /**
     * A key missing from the JSON leaves this false, so a notice without notice_enabled is never
     * shown.
     */
    private boolean notice_enabled;
    private String notice_id;
    private String notice_title;
    private String notice_content;
    private boolean notice_enabled_button;
    private String notice_button_text;
    private String notice_button_link;
    /**
     * When true, the dialog cannot be cancelled, and its dismiss button is offered only after the
     * link button was pressed once.
     */
    private boolean must_view_once;
    /**
     * Compared with WebNoticeUtils.Notice_JSON_Version; if the key is absent this stays 0 and the
     * notice is skipped.
     */
    private int json_version;

    public void setNotice_enabled(boolean notice_enabled)
    {
        this.notice_enabled = notice_enabled;
    }

    public boolean getNotice_enabled()
    {
        return notice_enabled;
    }

    public void setNotice_id(String notice_id)
    {
        this.notice_id = notice_id;
    }

    public String getNotice_id()
    {
        return notice_id;
    }

    public void setNotice_title(String notice_title)
    {
        this.notice_title = notice_title;
    }

    public String getNotice_title()
    {
        return notice_title;
    }

    public void setNotice_content(String notice_content)
    {
        this.notice_content = notice_content;
    }

    public String getNotice_content()
    {
        return notice_content;
    }

    public void setNotice_enabled_button(boolean notice_enabled_button)
    {
        this.notice_enabled_button = notice_enabled_button;
    }

    public boolean getNotice_enabled_button()
    {
        return notice_enabled_button;
    }

    public void setNotice_button_text(String notice_button_text)
    {
        this.notice_button_text = notice_button_text;
    }

    public String getNotice_button_text()
    {
        return notice_button_text;
    }

    public void setNotice_button_link(String notice_button_link)
    {
        this.notice_button_link = notice_button_link;
    }

    public String getNotice_button_link()
    {
        return notice_button_link;
    }

    public void setMust_view_once(boolean must_view_once)
    {
        this.must_view_once = must_view_once;
    }

    public boolean getMust_view_once()
    {
        return must_view_once;
    }

    public void setJson_version(int json_version)
    {
        this.json_version = json_version;
    }

    public int getJson_version()
    {
        return json_version;
    }
}
