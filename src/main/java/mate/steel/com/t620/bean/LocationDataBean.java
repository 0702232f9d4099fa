/*
 * Holds one location record, keyed by an id and tied to a device serial number, with its GPS and
 * cell data kept as plain strings. The bean has only getters, setters and two constructors.
 */
package mate.steel.com.t620.bean;

/**
 * 当前的软件与设备之间存储GPS\Cell的处理<p/>
 * <p>
 * Term(术语): 位置信息
 */
public class LocationDataBean {
    /**
     * Boxed, so it can be null; the no-argument constructor leaves it null.
     */
    private Long id;
    private String sn;//绑定关系
    /**
     * The bean does not check the format of either string.
     */
    private String gpsInfoBean;
    private String cellInfoBean;

    public LocationDataBean() {
    }

    public LocationDataBean(Long id, String sn, String gpsInfoBean,
                            String cellInfoBean) {
        this.id = id;
        this.sn = sn;
        this.gpsInfoBean = gpsInfoBean;
        this.cellInfoBean = cellInfoBean;
    }

    public String getCellInfoBean() {
        return cellInfoBean;
    }

    public String getGpsInfoBean() {
        return gpsInfoBean;
    }

    public Long getId() {
        return id;
    }

    public String getSn() {
        return sn;
    }

    public void setCellInfoBean(String cellInfoBean) {
        this.cellInfoBean = cellInfoBean;
    }

    public void setGpsInfoBean(String gpsInfoBean) {
        this.gpsInfoBean = gpsInfoBean;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
