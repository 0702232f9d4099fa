/*
 * Collects form fields in a map and, on build, copies them into an OkHttpUtils POST form builder
 * that getCall then returns.
 */
package mate.steel.com.http;

import android.text.TextUtils;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.HashMap;
import java.util.Map;

public abstract class RequestBuilder {
    public abstract String getUrl();

    private OkHttpRequestBuilder call;

    Map<String, String> params = new HashMap<>();

    /**
     * Only fields present at this moment are copied. Later addParam calls need another build, and
     * getCall returns null before the first build.
     */
    public RequestBuilder build() {
        PostFormBuilder builder = OkHttpUtils.post();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addParams(entry.getKey(), entry.getValue());
        }
        call = builder;
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public OkHttpRequestBuilder getCall() {
        return call;
    }

    public RequestBuilder addParam(String name, String value) {
        // Null or empty values are stored as an empty string. A repeated name overwrites the
        // earlier value.
        String v = TextUtils.isEmpty(value) ? "" : value;
        params.put(name, v);
        return this;
    }
}
