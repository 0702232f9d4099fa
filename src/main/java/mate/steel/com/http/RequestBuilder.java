package mate.steel.com.http;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class RequestBuilder {
    public abstract String getUrl();

    private com.zhy.http.okhttp.b.a call;

    Map<String, String> params = new HashMap<>();

    public RequestBuilder build() {
        com.zhy.http.okhttp.b.b_2 builder = com.zhy.http.okhttp.a.f();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String v = entry.getValue();
            builder.c(entry.getKey(), v);
        }
        call = builder;
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public com.zhy.http.okhttp.b.a getCall() {
        return call;
    }

    public RequestBuilder addParam(String name, String value) {
        String v = TextUtils.isEmpty(value) ? "" : value;
        params.put(name, v);
        return this;
    }
}
