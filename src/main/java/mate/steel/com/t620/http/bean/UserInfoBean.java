/*
 * Holds one token with no setter; a new instance has a null token, and Gson fills it when parsing
 * stored JSON.
 */
package mate.steel.com.t620.http.bean;

/**
 * 登录用户信息；新建的空对象用于清除本地保存的用户信息（token为空）
 */
public class UserInfoBean {
    private String token;

    public String getToken() {
        return token;
    }
}
