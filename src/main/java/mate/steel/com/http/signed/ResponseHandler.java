/*
 * Handles a response envelope. Top-level fields type, status, errorCode, msg and data are read,
 * with each field parsed from the full text separately. With status True, the subclass supplies
 * the data text, quotes are unescaped, parser builds data, onDataParsed runs, then
 * callback.onSuccess is posted to the main thread. With status False, or on a transport error,
 * callback.onFail is posted instead. Error codes 9001/9002 first reset the stored user info, and
 * 107 fails only after a time sync completes.
 */
package mate.steel.com.http.signed;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.UnknownHostException;

import mate.steel.com.t620.report.AppInfoReporter;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.http.ResponseParser;
import mate.steel.com.http.ResultListener;
import mate.steel.com.http.TextCodec;
import mate.steel.com.t620.http.bean.UserInfoBean;
import mate.steel.com.t620.utils.AppPrefs;

public abstract class ResponseHandler<T> implements ResultListener {

    /**
     * Kept as Object because msg and data may be any JSON value; subclasses cast them.
     */
    protected Object rawData;
    protected T data;
    private String status;
    protected Object rawMessage;
    protected String message;
    private String errorCode;
    private String type;

    protected ResponseParser<T> parser;
    protected ResultCallback<T> callback;
    private boolean showToast = true;

    /**
     * A missing field gives null, because Gson returns null for a null JsonElement. A response
     * whose root is not a JSON object throws IllegalStateException.
     */
    public static <T> T extractField(String json, String fieldName, Class<T> clazz) {
        JsonParser parser = new JsonParser();
        JsonObject root = parser.parse(json).getAsJsonObject();
        JsonElement field = root.get(fieldName);
        Gson gson = new Gson();
        return gson.fromJson(field, clazz);
    }

    private void showMessageToast() {
        if (showToast) {
            try {
                // rawMessage is cast to String, so a non-string msg throws ClassCastException,
                // which is caught here.
                AppPrefs.isTextEmpty((String) rawMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(String response, int id) {
        LogUtils.d("response------------>" + response);
        handleResponse(response);
    }

    @Override
    public void onError(Exception e, int id) {
        // An unknown host gets a fixed network-failure message; any other error uses the
        // exception's own message.
        if (e instanceof UnknownHostException) {
            message = "网络链接失败，请检查网络后重试";
        } else {
            message = e.getMessage();
        }

        if (showToast) {
            AppPrefs.isTextEmpty(this.message);
        }
        LogUtils.d("type=" + type + "-------onError------------>" + e.getMessage());

        postFail();
    }

    /** Tells the callback, on the main thread, that the request failed. */
    private void postFail() {
        AppPrefs.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFail(ResponseHandler.this);
                }
            }
        });
    }

    public T getData() {
        return data;
    }

    /**
     * A null status makes both isFalse and isSuccess return false.
     */
    public boolean isFalse() {
        return TextUtils.equals(status, "False");
    }

    public boolean isSuccess() {
        return TextUtils.equals(status, "True");
    }

    protected abstract String getRawData();

    protected void parseData() {
        // The local data shadows the field, which is only set once parsing succeeds.
        String data = getRawData();
        data = TextCodec.unescapeQuotes(data);
        LogUtils.d("type=" + type + "data------------>" + data);
        // parser must be set by the subclass constructor before a response arrives.
        this.data = parser.parse(data);
        onDataParsed();
    }

    protected void handleResponse(String response) {
        type = extractField(response, "type", String.class);
        LogUtils.d("type=" + type);
        status = extractField(response, "status", String.class);
        errorCode = extractField(response, "errorCode", String.class);
        rawMessage = extractField(response, "msg", Object.class);
        rawData = extractField(response, "data", Object.class);
        String tip = extractField(response, "return", String.class);

        // Statuses other than True and False, including a missing one, post no callback at all.
        if (TextUtils.equals(status, "True")) {
            // Parsing runs before onSuccess is posted, so the callback sees data already set.
            parseData();

            showMessageToast();

            AppPrefs.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(ResponseHandler.this);
                    }
                }
            });
        } else if (TextUtils.equals(status, "False")) {
            message = (String) rawMessage;
            showErrorMessage();
            if (TextUtils.equals("9001", errorCode) ||
                    TextUtils.equals("9002", errorCode)) {
                // Reset the stored user info
                AppSettings.saveUserInfo(new UserInfoBean());
                postFail();
            } else if (TextUtils.equals(errorCode, "107")) {
                // onFail is posted only when syncTime calls accept back, so the caller hears
                // nothing before that.
                AppInfoReporter.syncTime(new mate.steel.com.t620.queue.ResultCallback<PlainResponseHandler<String>>() {
                    @Override
                    public void accept(PlainResponseHandler<String> handler) {
                        // The time is synced; the caller learns that this request failed.
                        postFail();
                    }
                });
            } else {
                postFail();
            }
        }
    }

    protected void onDataParsed() {

    }

    public void showErrorMessage() {
        // Only shown when the status was False; success messages go through showMessageToast.
        if (showToast && isFalse()) {
            AppPrefs.isTextEmpty(this.message);
        }
    }
}
