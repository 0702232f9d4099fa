/*
 * Wraps the app's base info: a nested AndroidVerBean plus two standalone strings. The derived
 * getAndroidApp* and getAppversion* accessors reach into android_version and return null when it
 * is absent, so a missing nested object and a missing field look the same to callers.
 */
package mate.steel.com.t620.bean.app_info;

public class AppBaseInfoBean
{
    /**
     * May be null; each of the four derived getters below checks it before delegating.
     */
    private AndroidVerBean android_version;
    private String api_ggmi_id;
    private String programCodeMD5;

    /**
     * Null-safe pass-through to the nested MD5, null when android_version was never set.
     */
    public String getAndroidAppMd5()
    {
        return android_version == null ? null : android_version.getApp_md5();
    }

    /**
     * 返回app下载网址
     */
    public String getAndroidAppurl()
    {
        return android_version == null ? null : android_version.getApp_url();
    }

    public AndroidVerBean getAndroid_version()
    {
        return android_version;
    }

    public String getApi_ggmi_id()
    {
        return api_ggmi_id;
    }

    /**
     * 返回app版本号
     */
    public String getAppversionAndroid()
    {
        return android_version == null ? null : android_version.getApp_version();
    }

    public String getAppversionUpgradeType()
    {
        return android_version == null ? null : android_version.getApp_upgrade_type();
    }

    public String getProgramCodeMD5()
    {
        return programCodeMD5;
    }

    public void setAndroid_version(AndroidVerBean android_version)
    {
        this.android_version = android_version;
    }

    public void setApi_ggmi_id(String api_ggmi_id)
    {
        this.api_ggmi_id = api_ggmi_id;
    }

    public void setProgramCodeMD5(String programCodeMD5)
    {
        this.programCodeMD5 = programCodeMD5;
    }
}
