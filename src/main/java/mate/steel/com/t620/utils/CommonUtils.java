/*
 * Static helpers for the app: comparing version strings with the installed version, building and
 * enqueuing download tasks, hex-encoding bytes, running work on a shared cached thread pool,
 * formatting decimals, reading a remote file's modification time, screen size, RecyclerView list
 * setup, APK install intents, lifecycle checks and view layout changes. Most helpers stand alone;
 * shared state is limited to the lazily created thread pool and the single DecimalFormat that
 * formatDecimal re-patterns on each call.
 */
package mate.steel.com.t620.utils;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.Utils;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;

import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mate.steel.com.t620.common.recyclerview.RecyclerVItemDecoration;

public class CommonUtils {

    public static boolean isNewerThanAppVersion(String version) {
        if (version == null) {
            return false;
        }

        // Removes spaces and every v after lowercasing, so " V1.2.3 " becomes 1.2.3.
        version = version.replaceAll(" ", "").toLowerCase().replaceAll("v", "");
        // Only dot-separated digit groups pass, such as 1, 1.2 or 10.0.3; anything else returns
        // false without comparing.
        if (version.matches("\\d+(\\.\\d+)*?")) {
            return isVersionGreater(version, AppUtils.getAppVersionName());
        }

        return false;
    }

    // 考虑版本 (任意数字).(任意版本整数)
    public static boolean isVersionGreater(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return false;
        }

        // Both strings are split on literal dots; parseInt below throws NumberFormatException for
        // any part that is not a whole number.
        String versionArr1[] = version1.trim().split("\\.");
        String versionArr2[] = version2.trim().split("\\.");

        boolean result = false;
        // Compares part by part only over the shared length; the first part that differs decides
        // the result.
        for (int n = 0; n < versionArr1.length && n < versionArr2.length; n++) {
            int v1 = Integer.parseInt(versionArr1[n]);
            int v2 = Integer.parseInt(versionArr2[n]);

            if (v1 < v2) {
                return false;
            }

            if (v1 > v2) {
                result = true;
                break;
            }
        }

        // When all shared parts are equal, the longer version counts as greater: 1.2.1 against 1.2
        // is true, 1.2 against 1.2.0 is false, and equal versions are false.
        if (!result) {
            if (versionArr1.length > versionArr2.length) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Progress callbacks come at most every 30 ms, a file that is already complete counts as done
     * without downloading again, and callbacks are not posted to the UI thread.
     */
    public static DownloadTask buildDownloadTask(String url, File parentFile, String fileName) {
        return new DownloadTask.Builder(url, parentFile)
                .setFilename(fileName)
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(true)
                .setAutoCallbackToUIThread(false)
                .build();
    }

    // bytesToHex(byte[] hash)的单字节版本
    public static String byteToHex(byte b, boolean doubleHex) {
        // & 0xFF maps the byte to 0-255 first, so (byte) -1 gives FF rather than FFFFFFFF;
        // doubleHex pads a value like 0x0A to 0A instead of A.
        String hex = Integer.toHexString(b & 0xFF).toUpperCase();
        if (doubleHex && hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }

    // 将一个字节数组转换成至16进制的字符串形式
    public static String bytesToHex(byte[] bytes, boolean hasSpace) {
        return bytesToString(bytes, hasSpace , false);
    }

    // lowerCase为true时使用小写十六进制字符
    public static String bytesToString(byte[] bytes, boolean hasSpace, boolean lowerCase) {
        byte[] result = encodeHex(bytes, hasSpace, lowerCase);
        // Null for null or empty input, since encodeHex returns null in both cases.
        if (result == null) {
            return null;
        }
        return new String(result);
    }

    public static byte[] bytesToHexLower(byte[] bytes, boolean lowerCase) {
        return encodeHex(bytes, false, lowerCase);
    }

    private static final byte[] hexUpperDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final byte[] hexLowerDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static byte[] encodeHex(byte[] bytes, boolean hasSpace, boolean lowerCase) {
        if (bytes == null) {
            return null;
        }

        int len = bytes.length;
        if (len <= 0) {
            return null;
        }

        // Two characters per byte, plus len - 1 separators when spaced: 3 bytes give 6 characters,
        // or 8 with spaces.
        int outputLen = len << 1;
        if (hasSpace) {
            outputLen = outputLen + (len - 1);
        }

        byte[] result = new byte[outputLen];
        byte[] hexDigits;
        if (lowerCase) {
            hexDigits = hexLowerDigits;
        } else {
            hexDigits = hexUpperDigits;
        }

        int j = 0;
        for (int i = 0; i < len; i++) {
            // The byte is sign-extended before >>> 4, so & 0x0f is what keeps only the high nibble
            // for negative bytes.
            result[j++] = hexDigits[(bytes[i] >>> 4) & 0x0f];
            result[j++] = hexDigits[bytes[i] & 0x0f];
            if (hasSpace) {
                // A space is added only when another byte follows, so there is no trailing space:
                // after the last byte j already equals outputLen.
                if (j + 1 < outputLen) {
                    result[j++] = (byte) ' ';
                }
            }
        }

        return result;
    }

    /**
     * Created lazily under the class lock by runInNamedThread with core size 0, no practical
     * maximum and a SynchronousQueue, so a task that no idle thread takes gets a new thread, and
     * idle threads end after 60 seconds.
     */
    private static ThreadPoolExecutor threadPool;

    public static void runInBackground(final Runnable runnable) {
        runInNamedThread(runnable, "app background work thread");
    }

    public static synchronized void runInNamedThread(final Runnable runnable, final String threadName) {
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, threadName);
            }
        };
        if (threadPool == null) {
            threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
        }
        // The factory is replaced on every call, so a new thread takes the name passed by the call
        // that created it, while a reused idle thread keeps its earlier name.
        threadPool.setThreadFactory(threadFactory);
        threadPool.execute(runnable);
    }

    public static void runDownloadTask(DownloadTask downloadTask, DownloadListener downloadListener) {
        // enqueue starts the download asynchronously and reports progress and completion to the
        // listener.
        downloadTask.enqueue(downloadListener);
    }

    // dp*设备分辨率
    public static int dpToPx(float value) {
        return ConvertUtils.dp2px(value);
    }

    /**
     * One shared instance; formatDecimal applies a new pattern to it on every call before
     * formatting.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    // 调用例子:formatDecimal(9.89999 , 2);
    public static String formatDecimal(double value, int precision) {
        // Precision outside 0 to 4 falls back to 0. With precision 2 the pattern is #.##, so
        // 9.89999 gives 9.9 (trailing zero dropped) and 3.0 gives 3.
        if (precision < 0 || precision > 4) {
            precision = 0;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        if (precision > 0) {
            sb.append(".");
        }
        for (int i = 0; i < precision; i++) {
            sb.append("#");
        }
        decimalFormat.applyPattern(sb.toString());
        return decimalFormat.format(value);
    }

    public static String formatDecimalPadded(double value, int precision, boolean padZeros) {
        String formatted = formatDecimal(value, precision);
        // Padding applies only when asked and precision is positive, so precision 0 returns the
        // plain formatDecimal result.
        if (padZeros && precision > 0) {
            StringBuilder tempSb = new StringBuilder();
            tempSb.append(formatted);
            if (formatted != null) {
                if (!formatted.contains(".")) {
                    tempSb.append(".");
                }
                // Zeros needed to reach precision digits after the point: 9.9 with precision 2
                // gives (1 + 1 + 2) - 3 = 1, so 9.90; 3 becomes 3. and then (1 + 1 + 2) - 2 = 2,
                // so 3.00.
                int addLength = (tempSb.indexOf(".") + 1 + precision) - tempSb.toString().length();
                for (int n = 0; n < addLength; n++) {
                    tempSb.append("0");
                }
            }
            formatted = tempSb.toString();
        }
        return formatted;
    }

    // 获取远程文件的最后修改时间
    public static long getRemoteLastModified(String remoteUrl) {
        // Stays 0 when the response is not 200 or any exception occurs; otherwise it is the
        // Last-Modified header in epoch milliseconds, which is also 0 when the header is absent.
        // The network call blocks the calling thread.
        long lastModified = 0;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(remoteUrl);
            conn = (HttpURLConnection) url.openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                lastModified = conn.getLastModified();
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return lastModified;
    }

    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Height in pixels from the default display's metrics; getScreenWidth reads the width the
        // same way.
        return dm.heightPixels;
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static RecyclerVItemDecoration addListDecoration(
            final RecyclerView recyclerView,
            final int orientation,
            final float dividerSizeDp,
            final int dividerColorId) {
        // Replaces any existing layout manager with a LinearLayoutManager in the same orientation
        // before the divider is added.
        setLinearLayout(recyclerView, orientation);
        RecyclerVItemDecoration itemDecoration = new RecyclerVItemDecoration(
                recyclerView.getContext(), orientation);

        PaintDrawable drawable = new PaintDrawable();
        // A color id of 0 skips setting a color, so the paint keeps its default.
        if (dividerColorId != 0) {
            drawable.getPaint().setColor(ContextCompat.getColor(recyclerView
                    .getContext(), dividerColorId));
        }
        // The divider size becomes the drawable's intrinsic height for vertical lists or its width
        // for horizontal ones; any other orientation value sets neither.
        int px = CommonUtils.dpToPx(dividerSizeDp);
        if (orientation == RecyclerView.VERTICAL) {
            drawable.setIntrinsicHeight(px);
            recyclerView.setVerticalScrollBarEnabled(false);
        }
        if (orientation == RecyclerView.HORIZONTAL) {
            drawable.setIntrinsicWidth(px);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }
        itemDecoration.setDivider(drawable);
        recyclerView.addItemDecoration(itemDecoration);
        // Turns off the overscroll glow or stretch effect for the list.
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        return itemDecoration;
    }

    public static void setLinearLayout(RecyclerView recyclerView, int orientation) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(orientation);
        recyclerView.setLayoutManager(layoutManager);
    }

    // 打开新版本下载的apk文件，并安装
    public static void installApk(Context context, File apkFile) {
        // 打开文件
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 7.0+以上版本
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK); //添加这一句表示对目标应用临时授权该Uri所代表的文件
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // NEW_TASK lets the install screen start even when the context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isDestroyed(final LifecycleOwner lifecycleOwner) {
        // A null owner counts as destroyed, so callers can skip work without a separate null
        // check.
        return lifecycleOwner == null
               || lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }

    // 对这个数截取N位小数。RoundingMode.DOWN 表示不需要四舍五入
    public strictfp static String formatBigDecimal(String value, int scale) {
        // ROUND_DOWN truncates toward zero: "2.789" with scale 2 gives 2.78 and "-2.789" gives
        // -2.78; a string that is not a number throws NumberFormatException.
        return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_DOWN).toString();
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // The view must already have MarginLayoutParams from its parent; other params or null make
        // this line fail.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.rightMargin = right;
        params.bottomMargin = bottom;
        // Setting the params again asks the view to lay out with the new margins; the height and
        // width setters below do the same.
        view.setLayoutParams(params);
    }

    // 设置Height 是px(代码里的数字) 不是dp
    public static void setViewHeight(View view, int newHeight) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = newHeight;
        view.setLayoutParams(params);
    }

    public static void setViewWidth(View view, int newWidth) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = newWidth;
        view.setLayoutParams(params);
    }

    public static void setTextSizePx(TextView view, int sizePx) {
        // COMPLEX_UNIT_PX takes the size as raw pixels, not scaled sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }
}
