/*
 * Uploads app and device information as two chained requests. syncTime first sends a time request
 * whose handler stores the offset between server and local clocks. The app-info request is then
 * built inside that request's callback, signed with the stored token, and paired with a response
 * handler that is built from the request's sign key and saves the parsed AppBaseInfoBean.
 * uploadAppInfo passes that pair to AppPrefs.request together with the caller's callback.
 */
package mate.steel.com.t620.report;

import android.location.Location;

import com.blankj.utilcode.util.DeviceUtils;

import java.util.Locale;

import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.http.GsonParser;
import mate.steel.com.http.signed.EncryptedResponseHandler;
import mate.steel.com.http.signed.ParamsBuilder;
import mate.steel.com.http.signed.PlainResponseHandler;
import mate.steel.com.http.signed.SignBuilder;
import mate.steel.com.http.signed.SignedRequest;
import mate.steel.com.t620.model.Pair;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.utils.AppInfo;
import mate.steel.com.t620.utils.AppPrefs;
import mate.steel.com.t620.utils.LocationUtils;

public class AppInfoReporter {
    /**
     * The caller's callback is passed unchanged to AppPrefs.request for the app-info request, not
     * for the time request.
     */
    public static void uploadAppInfo(final ResultCallback<EncryptedResponseHandler> callback) {
        buildAppInfoRequest(new ResultCallback<Pair<SignedRequest, EncryptedResponseHandler<AppBaseInfoBean>>>() {
            @Override
            public void accept(Pair<SignedRequest, EncryptedResponseHandler<AppBaseInfoBean>> pair) {
                AppPrefs.request(pair.getFirst(), pair.getSecond(), callback);
            }
        });
    }

    /**
     * Delivers its result through a callback instead of returning it, because the request is built
     * only when syncTime's callback runs.
     */
    private static void buildAppInfoRequest(ResultCallback<Pair<SignedRequest, EncryptedResponseHandler<AppBaseInfoBean>>> callback) {
        syncTime(new ResultCallback<PlainResponseHandler<String>>() {
            @Override
            public void accept(PlainResponseHandler<String> timeHandler) {
                // The token is read once and captured, so the sign parameters and the tp parameter
                // always use the same value.
                final String token = AppSettings.getToken();
                SignedRequest request = new SignedRequest("15") {
                    @Override
                    protected void fillSignParams(SignBuilder signBuilder) {
                        signBuilder.append("YOUR_SIGN_KEY");
                        signBuilder.append(token);
                    }

                    @Override
                    protected void fillParams(SignBuilder signBuilder, ParamsBuilder paramsBuilder) {
                        // Coordinates stay "0" when no location is available or the lookup throws,
                        // so the parameters are still filled.
                        String longitude = "0";
                        String latitude = "0";
                        try {
                            Location location = LocationUtils.getLocation();
                            if (location != null) {
                                // Locale.ENGLISH forces a '.' decimal separator whatever the
                                // device locale is; for example, 113.9 becomes 113.900000.
                                longitude = String.format(Locale.ENGLISH, "%.6f", location.getLongitude());
                                latitude = String.format(Locale.ENGLISH, "%.6f", location.getLatitude());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // checkKey receives signBuilder's signature before any other parameter is
                        // added.
                        paramsBuilder.checkKey(signBuilder.sign());
                        paramsBuilder.addSystemType();
                        paramsBuilder.addTp(token);
                        paramsBuilder.addImei();
                        paramsBuilder.put("longitude", longitude);
                        paramsBuilder.put("latitude", latitude);
                        // Both version values get the "aP." prefix ahead of the version text.
                        paramsBuilder.put("appversion", "aP." + AppInfo.getVersionTag());
                        paramsBuilder.put("systemversion", "aP." + DeviceUtils.getSDKVersionName());
                        paramsBuilder.put("devsn", TyreService.getDevSn());
                    }

                    @Override
                    protected String getVersion() {
                        return "2";
                    }
                };

                EncryptedResponseHandler<AppBaseInfoBean> responseHandler =
                        new EncryptedResponseHandler<AppBaseInfoBean>(request.getSignKey(), GsonParser.of(AppBaseInfoBean.class)) {
                            @Override
                            protected void onDataParsed() {
                                AppSettings.saveAppInfo(getData());
                            }
                        };

                // The pair keeps the request and its handler together, so the caller can send them
                // as one unit.
                callback.accept(new Pair<>(request, responseHandler));
            }
        });
    }

    public static void syncTime(ResultCallback<PlainResponseHandler<String>> callback) {
        PlainResponseHandler<String> timeHandler = createTimeHandler();
        // The caller's callback goes to AppPrefs.request together with the time handler, so what
        // it is given there is that handler.
        AppPrefs.request(createTimeRequest(), timeHandler, callback);
    }

    private static SignedRequest createTimeRequest() {
        // The sign and parameter overrides are empty, so this request carries no token and no
        // location or version fields.
        return new SignedRequest("10") {
            @Override
            protected String getWord() {
                return "";
            }

            @Override
            protected void fillSignParams(SignBuilder signBuilder) {

            }

            @Override
            protected void fillParams(SignBuilder signBuilder, ParamsBuilder paramsBuilder) {

            }
        };
    }

    private static PlainResponseHandler<String> createTimeHandler() {
        return new PlainResponseHandler<String>(GsonParser.of(String.class)) {
            @Override
            protected void onDataParsed() {
                // Stores server time minus local time: a reply of "1005000" read when the clock
                // shows 1000000 gives 5000. A non-numeric reply makes Long.parseLong throw
                // NumberFormatException.
                AppSettings.saveTimeOffset(Long.parseLong(getData()) - System.currentTimeMillis());
            }
        };
    }
}
