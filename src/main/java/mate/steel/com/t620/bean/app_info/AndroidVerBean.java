/*
 * Holds the Android release record as plain strings (version, download URL, MD5, upgrade type and
 * update notes), each with a getter and setter and no checks, so any field is null until set.
 * AppBaseInfoBean reaches it through its android_version field.
 */
package mate.steel.com.t620.bean.app_info;

public class AndroidVerBean
{
    private String app_version;
    private String app_url;
    private String app_md5;
    /**
     * Kept as a raw string; this class does not interpret its value.
     */
    private String app_upgrade_type;
    //app更新提交提示信息
    private String app_update_notes;

    public String getApp_md5()
    {
        return app_md5;
    }

    public String getApp_update_notes()
    {
        return app_update_notes;
    }

    public String getApp_upgrade_type()
    {
        return app_upgrade_type;
    }

    public String getApp_url()
    {
        return app_url;
    }

    public String getApp_version()
    {
        return app_version;
    }

    public void setApp_md5(String app_md5)
    {
        this.app_md5 = app_md5;
    }

    public void setApp_update_notes(String app_update_notes)
    {
        this.app_update_notes = app_update_notes;
    }

    public void setApp_upgrade_type(String app_upgrade_type)
    {
        this.app_upgrade_type = app_upgrade_type;
    }

    public void setApp_url(String app_url)
    {
        this.app_url = app_url;
    }

    public void setApp_version(String app_version)
    {
        this.app_version = app_version;
    }
}
