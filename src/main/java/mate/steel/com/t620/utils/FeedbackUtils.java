/*
 * Sends a feedback report as one multipart POST to the configured base URL plus "feedback",
 * carrying subject, message, device identifier, maker and model, app version and optional files.
 * upload calls onUploadStart on the calling thread, runs post on RxJava's io scheduler, and hands
 * its boolean, or false for any thrown error, to onUploadResult on the Android main thread. One
 * shared instance is created on the first getInstance call.
 */
package mate.steel.com.t620.utils;

import android.os.Build;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.ZipUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.io.File;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Response;

/**
 * 日志反馈：把日志文件和设备信息以multipart表单上传到服务器的 feedback 接口
 */
public class FeedbackUtils {

    public interface FeedbackCallback {
        void onUploadStart();

        void onUploadResult(boolean result);
    }

    private static FeedbackUtils instance;

    /**
     * Synchronized so that two threads racing on first use still get a single instance.
     */
    public static synchronized FeedbackUtils getInstance() {
        if (instance == null) {
            instance = new FeedbackUtils();
        }
        return instance;
    }

    /**
     * @param subject        标题
     * @param message        正文（含设备信息）
     * @param files          附件
     * @param zip            附件是否打包成一个zip
     * @param attachmentName zip附件的文件名（不含扩展名）
     * @param callback       开始与结果都在主线程回调
     */
    public Disposable upload(final String subject, final String message, final List<File> files, final boolean zip,
                             final String attachmentName, final FeedbackCallback callback) {
        // Runs before the work is scheduled, on whichever thread called upload, so the start
        // callback always comes before the result.
        callback.onUploadStart();
        // Disposing the returned Disposable before the request ends keeps either result callback
        // from firing.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // Emits one value and then completes; an exception from post goes to the error
                // consumer instead.
                emitter.onNext(post(subject, message, files, zip, attachmentName));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {
                        callback.onUploadResult(result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        LogUtils.e("feedback upload failed", throwable);
                        callback.onUploadResult(false);
                    }
                });
    }

    private boolean post(String subject, String message, List<File> files, boolean zip, String attachmentName) throws Exception {
        PostFormBuilder builder = OkHttpUtils.post()
                .url(AppPrefs.getBaseUrl() + "feedback")
                .addParams("subject", subject)
                .addParams("message", message)
                .addParams("imei", DeviceUtils2.getImei(Utils.getApp()))
                .addParams("model", Build.MANUFACTURER + " " + Build.MODEL)
                .addParams("appversion", AppInfo.getVersionTag());
        File zipFile = null;
        if (files != null && !files.isEmpty()) {
            if (zip) {
                // Zipped attachments go to one temporary file in the cache directory and are sent
                // as a single "file" part; without zip each file becomes its own "file" part.
                zipFile = new File(AppPaths.cacheDir, attachmentName + ".zip");
                ZipUtils.zipFiles(files, zipFile);
                builder.addFile("file", zipFile.getName(), zipFile);
            } else {
                for (File file : files) {
                    builder.addFile("file", file.getName(), file);
                }
            }
        }
        // execute blocks until the reply arrives, which is why upload runs this on the io thread.
        Response response = builder.build().execute();
        try {
            LogUtils.d("feedback upload response code=" + response.code());
            // An HTTP status outside 200-299 gives false rather than an exception.
            return response.isSuccessful();
        } finally {
            // Once a response has come back, it is closed and the temporary zip removed whatever
            // the outcome.
            response.close();
            if (zipFile != null) {
                zipFile.delete();
            }
        }
    }
}
