/*
 * Singleton driving a tyre-pressure monitoring device over a DeviceLink: commands are framed by
 * ByteUtils.buildPacket and sent as requests whose validator picks reply frames and whose callback
 * parses them into beans. Frames reaching onResponse are routed by command byte; handleTyreFrame
 * screens readings with checkDistortion, stores accepted ones in the tyres collection, posts
 * EventBus events and fires the ready callback. Per-position reads are chained and retried with
 * RxJava. collectTyres and requestTyreById park their long request in pendingRequest, which later
 * collect, single-tyre, cancel and retry calls cancel first. connect must run first, since until
 * then every send helper returns null or does nothing.
 */
package mate.steel.com.t620.service2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import mate.steel.com.t620.bean.DeviceInfo;
import mate.steel.com.t620.bean.SettingBean;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.TyreInfoCollection;
import mate.steel.com.t620.presenter.Callback;
import mate.steel.com.t620.presenter.ForwardingCallback;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.flags.NewTyresEvent;
import mate.steel.com.t620.flags.ResetEvent;
import mate.steel.com.t620.flags.SettingInfoEvent;
import mate.steel.com.t620.flags.UnitChangeEvent;
import mate.steel.com.t620.packet.PacketCallback;
import mate.steel.com.t620.packet.PacketValidator;
import mate.steel.com.t620.queue.OpenResultListener;
import mate.steel.com.t620.queue.ReadRequest;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.queue.WriteRequest;
import mate.steel.com.t620.utils.AppConstants;
import mate.steel.com.t620.utils.AppPrefs;
import mate.steel.com.t620.utils.ByteUtils;
import mate.steel.com.t620.utils.CommandCodes;
import mate.steel.com.t620.utils.CommonUtils;
import mate.steel.com.t620.utils.LogUtils2;
import mate.steel.com.t620.utils.UnitConverter;

import org.greenrobot.eventbus.EventBus;

/**
 * 轮胎数据服务类
 */

public class TyreService implements PacketCallback {
    /**
     * Tag for the log line written by updateTyre.
     */
    private static final String logTag = "a";

    /**
     * Returned by getCommandType in place of byte 4 when a frame is null or shorter than 6 bytes.
     */
    private static byte invalidCommand = -17;

    /**
     * Only setSettingBean writes this; readSettings hands its parsed result to the caller without
     * storing it here.
     */
    private SettingBean settingBean;
    /** 轮胎信息对象 */
    private TyreInfoCollection<Integer, TyreInfoBean> tyres = new TyreInfoCollection<>();

    private DeviceInfo deviceInfo;

    /**
     * The long collect or single-tyre request, kept so cancelPendingRequest can stop it; cleared
     * when its validator sees the last frame or when it fails, and set only if send succeeded.
     */
    private WriteRequest pendingRequest;
    /**
     * 设备连接通道
     */
    private DeviceLink connection;

    /**
     * Set when the device acknowledges (0xAA at byte 5) a collect or single-tyre request; the next
     * count frame in handleTyreFrame then clears the stored tyres and resets the flag.
     */
    boolean resetAcked = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starting at -1 makes the first elapsed time equal the uptime plus one millisecond, so the
     * first run sends at once.
     */
    private long lastPostTime = -1;

    /**
     * Throttled poll that sends cmdH at most once per 500 ms and keeps rescheduling itself while
     * faulty positions exist or tyres.onlyHasSlowLeak() holds, as long as the link is up. Example:
     * run 200 ms after the last send, it skips sending and re-posts in 300 ms; run 700 ms after,
     * it sends and re-posts in 500 ms.
     */
    private Runnable postTyresRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropping any queued copy first stops direct calls from handleTyreFrame and the
            // delayed post from stacking into several loops.
            handler.removeCallbacks(this);

            long elapsed = SystemClock.elapsedRealtime() - lastPostTime;
            if (elapsed >= 500) {
                lastPostTime = SystemClock.elapsedRealtime();
                sendRawToChannel(CommandCodes.cmdH);
            }
            if (faultyPositions.size() > 0 || tyres.onlyHasSlowLeak()) {
                if (isLinkReady()) {
                    handler.postDelayed(this, elapsed < 500 ? 500 - elapsed : 500);
                }
            }
        }
    };

    /**
     * Set from the send result in swapTyres; while true, the next per-position tyre frame in
     * handleTyreFrame is skipped and the flag cleared. Swap acknowledgement, swap failure and
     * disconnect also clear it.
     */
    private boolean ignoreNextUpdate = false;

    /** 期望的轮胎个数 */
    private int expectedTyreCount = 0;

    /**
     * Held strongly and replaced by setReadyCallback; the serial-number and connect listeners
     * below sit behind WeakReference, so the singleton does not keep them reachable.
     */
    private ResultCallback<Boolean> readyCallback;
    /** 获得设备序列号后的回调 */
    private WeakReference<ResultCallback<String>> devSnCallback;
    /** 连接后的回调 */
    private WeakReference<ResultCallback<Boolean>> connectCallback;

    /**
     * Posted 1200 ms after a count frame reporting tyres, or after a tyre frame that leaves the
     * total short; if no further tyre frame cancels it, ready is signalled with whatever is
     * stored.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            notifyReady();
        }
    };

    /**
     * Positions whose latest reading checkDistortion rejected; any entry keeps the poll running,
     * and an accepted reading for that position removes it.
     */
    private HashSet<Integer> faultyPositions = new HashSet<>();

    private TyreService() {
    }

    /**
     * The holder class loads on the first getInstance call, and JVM class initialization creates
     * the single instance exactly once without explicit locking.
     */
    private static class Holder {
        private final static TyreService instance = new TyreService();
    }

    public static TyreService getInstance() {
        return Holder.instance;
    }

    /**
     * Package-visible so RetryRunnable can stop the collect request before querying missing
     * positions.
     */
    final void cancelPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    /**
     * Returns an unsent ReadRequest with no validator or callback; callers submit it as a
     * fire-and-forget write.
     */
    private ReadRequest sendEncoded(byte[] command) {
        return sendViaChannel(ByteUtils.buildPacket(command));
    }

    private WriteRequest sendCommand(byte[] command, PacketValidator validator, PacketCallback callback) {
        return sendToConnection(ByteUtils.buildPacket(command), validator, callback);
    }

    /**
     * On a failure reported as true, resultCallback receives t; callers pass null, so a timeout
     * reaches them as a null result. The hook is attached only when the link is ready.
     */
    private <T> WriteRequest sendWithCallback(byte[] command, PacketValidator validator, PacketCallback callback, final ResultCallback<T> resultCallback, final T t) {
        WriteRequest writeRequest = sendCommand(command, validator, callback);
        if (writeRequest != null && isLinkReady() && resultCallback != null) {
            writeRequest.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if (aBoolean) {
                        if (resultCallback != null) {
                            resultCallback.accept(t);
                        }
                    }
                }
            });
        }
        return writeRequest;
    }

    private void clearDeviceInfo() {
        deviceInfo = null;
        LogUtils2.setDeviceInfo(null);
    }

    /**
     * 返回单位
     * @return bar or psi
     */
    public static String getAirUnit() {
        // Falls back to "Bar" when no unit has been saved.
        return SPUtils.getInstance("preference").getString("PER_KEY_AP_UNIT", "Bar");
    }

    public static String getDevSn() {
        return AppPrefs.getStringPref("PER_KEY_DEV_SN", "");
    }

    /**
     * With no connection yet there is nothing to drop, so this reports true.
     */
    public boolean disconnectDevice() {
        return connection == null ? true : connection.disconnect(null);
    }

    /**
     * 连接设备,已连接时不再连接,不保证连接成功
     */
    public boolean ensureConnected() {
        return connection == null ? false : connection.ensureConnected();
    }

    /**
     * With a null callback the command goes out untracked and null is returned. Otherwise any
     * cmdSeventeen reply reports true, a failure reports false, and an unready link reports false
     * at once without sending, though the created request is still returned.
     */
    public WriteRequest requestStatus(final ResultCallback<Boolean> callback, int timeout, ResultCallback<Boolean> timeoutCallback) {
        if (callback == null) {
            ReadRequest request = sendEncoded(CommandCodes.cmdSeventeen);
            if (request != null) {
                request.submit();
            }
            return null;
        }
        WriteRequest request = sendCommand(CommandCodes.cmdSeventeen, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == CommandCodes.cmdSeventeen[0];
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                if (response != null && callback != null) {
                    callback.accept(true);
                }
            }
        });
        if (request != null && isLinkReady()) {
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if (aBoolean && callback != null) {
                        callback.accept(false);
                    }
                }
            });
            request.setTimeoutCallback(timeoutCallback);
            request.send(timeout);
        } else {
            if (callback != null) {
                callback.accept(false);
            }
        }
        return request;
    }

    public void requestStatusDefault(ResultCallback<Boolean> callback) {
        requestStatus(callback, 1000, null);
    }

    /**
     * Cancels any pending long request first; only a cmdFMinus reply with 0xFF at byte 5 counts as
     * confirmation. This request is sent without checking the link state.
     */
    public WriteRequest requestCancel(final ResultCallback<Boolean> callback) {
        cancelPendingRequest();

        WriteRequest request = sendCommand(CommandCodes.cmdFMinus, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == CommandCodes.cmdFMinus[0]
                        && response[5] == ((byte) 0xFF);
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                if (callback != null) {
                    callback.accept(true);
                }
            }
        });

        if (request != null) {
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if (aBoolean) {
                        if (callback != null) {
                            callback.accept(false);
                        }
                    }
                }
            });
            request.send(1000);
        }
        return request;
    }

    /**
     * 按当前单位格式化胎压值
     */
    public String formatPressure(float p) {
        String airUnit = getAirUnit();
        // Any unit other than exactly "Psi" leaves the value in bar. Example: 2.3 bar becomes
        // 33.35 before rounding to one decimal.
        if ("Psi".equals(airUnit)) {
            p = (float) UnitConverter.multiply(p, 14.5);
        }

        return CommonUtils.formatBigDecimal(p + "", 1);
    }

    /**
     * 格式化传入轮胎信息对象的气压值
     */
    public String formatAirValue(TyreInfoBean tyreInfoBean) {
        return formatPressure(tyreInfoBean.getAirValue());
    }

    /**
     * 查询所有轮胎相关参数，每个位置最多重试3次
     */
    public Disposable queryAllTyres(final HashMap<Integer, TyreInfoBean> map, final Consumer<HashMap<Integer, TyreInfoBean>> callback) {
        return queryTyresWithRetry(map, callback, 3);
    }

    /**
     * 查询1至4号位中缺失的轮胎
     * @param count 重试次数
     */
    public Disposable queryTyresWithRetry(final HashMap<Integer, TyreInfoBean> map, final Consumer<HashMap<Integer, TyreInfoBean>> callback, int count) {
        // A null or empty map queries all of 1 to 4; otherwise only the absent keys among 1 to 4.
        // Example: a map holding 1 and 3 yields {2, 4}. When nothing is missing the callback runs
        // at once with the map and null is returned.
        int[] positions;
        if (map != null && map.size() > 0) {
            ArrayList<Integer> numberArray = new ArrayList<>();
            for (int i = 1; i <= 4; i++) {
                if ((map.get(i) == null)) {
                    numberArray.add(i);
                }
            }
            if (numberArray.size() <= 0) {
                if (callback != null) {
                    try {
                        callback.accept(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            positions = new int[numberArray.size()];
            for (int i = 0; i < numberArray.size(); i++) {
                positions[i] = numberArray.get(i);
            }
        } else {
            positions = new int[4];
            for (int i = 0; i < 4; i++) {
                positions[i] = i + 1;
            }
        }
        if (positions.length < 1) {
            return null;
        }

        // Results overwrite same-position entries in the caller's map, and the callback receives
        // that map, or the fresh result when no map was given. Distortion screening applies only
        // when the map is this service's own tyres collection, compared by identity.
        return queryPositions(positions, count, new Consumer<HashMap<Integer, TyreInfoBean>>() {
            @Override
            public void accept(HashMap<Integer, TyreInfoBean> result) throws Exception {
                if (map != null && result != null && result.size() > 0) {
                    map.putAll(result);
                }
                if (callback != null) {
                    callback.accept(map != null ? map : result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On error only the trace is printed; the callback is not invoked.
                throwable.printStackTrace();
            }
        }, map == tyres);
    }

    /**
     * 依次查询各位置的轮胎，最多5个
     */
    private Disposable queryPositions(final int[] positions, final int retryCount, final Consumer<HashMap<Integer, TyreInfoBean>> callback, final Consumer<Throwable> onError, final boolean ignoreFaultyTire) {
        // Returns null without invoking any callback when the link is down.
        if (positions == null || !isLinkReady() || positions.length < 1) return null;
        final int count = positions.length;

        // Accumulator shared by every stage. Each flatMap stores the tyre from the previous
        // request and then requests the next position, so reads are strictly sequential; a stage
        // past the array length passes the item through, and doOnNext stores the last one. Example
        // with two positions: the first flatMap stores the tyre for positions[0] and fetches
        // positions[1], the next three pass it through, and doOnNext stores it. Entries after the
        // fifth are never read, and placeholders with position -1 are never stored.
        final HashMap<Integer, TyreInfoBean> hashMap = new HashMap<>();

        Observable<TyreInfoBean> observable = requestTyreWithRetry(positions[0], retryCount)
                .flatMap(new Function<TyreInfoBean, Observable<TyreInfoBean>>() {
                    @Override
                    public Observable<TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        if (count >= 2) {
                            if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                                if (ignoreFaultyTire) {
                                    // checkDistortion also bumps the stored bean's jump counters,
                                    // so screening here counts toward later acceptance of the same
                                    // jump.
                                    if (checkDistortion(tyreInfoBean) >= 0) {
                                        hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                    }
                                } else {
                                    hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            }
                            return requestTyreWithRetry(positions[1], retryCount);
                        } else {
                            return Observable.just(tyreInfoBean);
                        }
                    }
                })
                .flatMap(new Function<TyreInfoBean, Observable<TyreInfoBean>>() {
                    @Override
                    public Observable<TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        if (count >= 3) {
                            if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                                if (ignoreFaultyTire) {
                                    if (checkDistortion(tyreInfoBean) >= 0) {
                                        hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                    }
                                } else {
                                    hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            }
                            return requestTyreWithRetry(positions[2], retryCount);
                        } else {
                            return Observable.just(tyreInfoBean);
                        }
                    }
                })
                .flatMap(new Function<TyreInfoBean, Observable<TyreInfoBean>>() {
                    @Override
                    public Observable<TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        if (count >= 4) {
                            if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                                if (ignoreFaultyTire) {
                                    if (checkDistortion(tyreInfoBean) >= 0) {
                                        hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                    }
                                } else {
                                    hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            }
                            return requestTyreWithRetry(positions[3], retryCount);
                        } else {
                            return Observable.just(tyreInfoBean);
                        }
                    }
                })
                .flatMap(new Function<TyreInfoBean, Observable<TyreInfoBean>>() {
                    @Override
                    public Observable<TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        if (count >= 5) {
                            if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                                if (ignoreFaultyTire) {
                                    if (checkDistortion(tyreInfoBean) >= 0) {
                                        hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                    }
                                } else {
                                    hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            }
                            return requestTyreWithRetry(positions[4], retryCount);
                        } else {
                            return Observable.just(tyreInfoBean);
                        }
                    }
                })
                .doOnNext(new Consumer<TyreInfoBean>() {
                    @Override
                    public void accept(TyreInfoBean tyreInfoBean) throws Exception {
                        if (tyreInfoBean != null && tyreInfoBean.getPosition() != -1) {
                            if (ignoreFaultyTire) {
                                if (checkDistortion(tyreInfoBean) >= 0) {
                                    hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                                }
                            } else {
                                hashMap.put(tyreInfoBean.getPosition(), tyreInfoBean);
                            }
                        }
                    }
                });

        // Each per-position observable emits at most one item, so the callback runs once, on the
        // main thread, with the accumulator rather than the last tyre.
        return observable.observeOn(AndroidSchedulers.mainThread())
                .map(new Function<TyreInfoBean, HashMap<Integer, TyreInfoBean>>() {
                    @Override
                    public HashMap<Integer, TyreInfoBean> apply(TyreInfoBean tyreInfoBean) throws Exception {
                        return hashMap;
                    }
                })
                .subscribe(callback, onError);
    }

    /**
     * Wraps one requestTyreInfo call per subscription; index lives in the source object, so it
     * survives the resubscriptions made by retry. A null tyre, which includes a timed-out request,
     * raises NullPointerException and increments index while index is below retryCount, and retry
     * resubscribes; at retryCount a placeholder with position -1 is emitted instead. Example with
     * retryCount 3: null, null, null gives three requests and then the placeholder. onFail (end
     * marker, short frame or unready link) emits the placeholder at once with no retry.
     */
    private Observable<TyreInfoBean> requestTyreWithRetry(final int position, final int retryCount) {
        return Observable.create(new ObservableOnSubscribe<TyreInfoBean>() {
            int index;

            {
                index = 1;
            }

            @Override
            public synchronized void subscribe(final ObservableEmitter<TyreInfoBean> observableEmitter) throws Exception {
                if (observableEmitter.isDisposed()) return;

                requestTyreInfo(position, new ResultCallback<TyreInfoBean>() {
                    @Override
                    public synchronized void accept(TyreInfoBean tyreInfoBean) {
                        // Replies arriving after the subscriber is gone are dropped.
                        if (observableEmitter.isDisposed()) return;

                        if (tyreInfoBean != null) {
                            observableEmitter.onNext(tyreInfoBean);
                            observableEmitter.onComplete();
                        } else {
                            if (index >= retryCount) {
                                TyreInfoBean placeholder = new TyreInfoBean();
                                placeholder.setPosition(-1);
                                observableEmitter.onNext(placeholder);
                                observableEmitter.onComplete();
                            } else {
                                observableEmitter.tryOnError(new NullPointerException());
                                index++;
                            }
                        }
                    }
                }, new ResultCallback<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        TyreInfoBean placeholder = new TyreInfoBean();
                        placeholder.setPosition(-1);
                        observableEmitter.onNext(placeholder);
                        observableEmitter.onComplete();
                    }
                });
            }
        }).observeOn(Schedulers.io()).retry(new BiPredicate<Integer, Throwable>() {
            @Override
            public boolean test(Integer integer, Throwable throwable) throws Exception {
                // The retry number must stay within retryCount + 1, and only the
                // NullPointerException raised above is retried; any other error ends the chain.
                return integer < retryCount + 1 && throwable instanceof NullPointerException;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * A null callback sends cmdB untracked. Otherwise a reply whose byte 5 repeats cmdB[1] is
     * parsed, and a failure delivers null.
     */
    public void readSettings(final ResultCallback<SettingBean> callback) {
        if (callback == null) {
            ReadRequest request = sendEncoded(CommandCodes.cmdB);
            if (request != null) {
                request.submit();
            }
            return;
        }
        WriteRequest request = sendCommand(CommandCodes.cmdB, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == CommandCodes.cmdB[0]
                        && response[5] == CommandCodes.cmdB[1];
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                if (callback != null) {
                    callback.accept(parseSettings(response));
                }
            }
        });
        if (request != null) {
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if (aBoolean) {
                        if (callback != null) {
                            callback.accept(null);
                        }
                    }
                }
            });
            request.send(1000);
        }
    }

    public SettingBean getSettingBean() {
        return settingBean;
    }

    /**
     * 获取单位
     * @return ℃ or ℉
     */
    public static String getTempUnit() {
        return SPUtils.getInstance("preference").getString("PER_KEY_TP_UNIT", "℃");
    }

    /**
     * 格式化温度
     */
    public String formatTemperature(int tp) {
        // Fahrenheit is C × 1.8 + 32, truncated by the int cast: 25 gives 77, while 21 gives 69.8
        // and then 69.
        String unit = getTempUnit();
        if ("℉".equals(unit)) {
            tp = (int) (UnitConverter.multiply(tp, 1.8) + 32);
        }
        return CommonUtils.formatDecimalPadded(tp, 0, true);
    }

    /**
     * 格式化传入轮胎信息对象的温度值
     */
    public String formatTemperatureOf(TyreInfoBean tyreInfoBean) {
        String temperature = tyreInfoBean.getTemperature();
        if (temperature != null) {
            // parseTyre stores the temperature as a decimal integer string, so it parses back;
            // other text would throw NumberFormatException.
            int tp = Integer.parseInt(temperature);
            return formatTemperature(tp);
        }
        return null;
    }

    @Override
    public void onResponse(byte[] response) {
        // Frames are dispatched by byte 4: 0x11 fires the connect listener once and drops it, 103
        // refreshes device info, 99 goes to handleTyreFrame, and other codes are ignored.
        switch (getCommandType(response)) {
            case 0x11:
                if (connectCallback != null && connectCallback.get() != null) {
                    connectCallback.get().accept(true);
                    connectCallback = null;
                }
                break;
            case 103:
                // devSn stays empty unless the new info carries a serial, which is also saved to
                // preferences. Listeners hear about it on the first info or whenever the serial
                // differs from the previous one; a frame yielding no DeviceInfo after earlier info
                // with a serial reports an empty serial while deviceInfo keeps its old value.
                String devSn = "";
                DeviceInfo newInfo = DeviceInfo.getDeviceInfo(response);
                DeviceInfo oldInfo = deviceInfo;

                if (newInfo != null) {
                    deviceInfo = newInfo;
                    LogUtils2.setDeviceInfo(newInfo);
                    if (!TextUtils.isEmpty(deviceInfo.devSn)) {
                        devSn = deviceInfo.devSn;
                        AppPrefs.putStringPref("PER_KEY_DEV_SN", devSn);
                    }
                }
                if (oldInfo == null || !devSn.equals(oldInfo.devSn)) {
                    notifyDevSn(devSn);
                }
                break;
            case 99:
                handleTyreFrame(response);
                break;
        }
    }

    /**
     * The weak reference may have been cleared, in which case nothing is called.
     */
    private void notifyDevSn(String sn) {
        if (devSnCallback != null && devSnCallback.get() != null) {
            devSnCallback.get().accept(sn);
        }
    }

    public TyreInfoCollection<Integer, TyreInfoBean> getTyres() {
        return tyres;
    }

    /**
     * A null callback writes cmdQ untracked. Otherwise the callback gets true only when byte 5 of
     * the reply is 0xAA, and false on failure or when the link is down.
     */
    public void queryFlag(final ResultCallback<Boolean> callback) {
        if (callback == null) {
            sendRawToChannel(CommandCodes.cmdQ);
            return;
        }
        WriteRequest request = sendCommand(CommandCodes.cmdQ, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == CommandCodes.cmdQ[0];
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                if (response != null && callback != null) {
                    callback.accept(response[5] == ((byte) 0xAA));
                }
            }
        });
        if (request != null && isLinkReady()) {
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if (aBoolean) {
                        if (callback != null) {
                            callback.accept(false);
                        }
                    }
                }
            });
            request.send(1000);
        } else if (callback != null) {
            callback.accept(false);
        }
    }

    /**
     * Sends cmdC with no callback; replies are only counted. A count frame of 8 bytes sets
     * expected from byte 6, each frame of 15 or more bytes adds one, and shouldContinue reports
     * true once received reaches expected or no positive count has arrived. Example: a count of 4
     * followed by four tyre frames gives 4 >= 4.
     */
    public void requestAllTyres() {
        WriteRequest request = sendCommand(CommandCodes.cmdC, new PacketValidator() {
            private int expected = 0;
            private int received = 0;

            @Override
            public boolean shouldContinue() {
                return received >= expected || expected <= 0;
            }

            @Override
            public boolean validate(byte[] response) {
                if (!(getCommandType(response) == CommandCodes.cmdC[0]
                        && response[5] == CommandCodes.cmdC[1])) return false;
                if (response.length == 8) {
                    expected = response[6] & 0xFF;
                } else if (response.length >= 15) {
                    received += 1;
                }
                return true;
            }
        }, null);
        if (request != null) {
            request.send(1000);
        }
    }

    /**
     * Stores the tyre under its own position and returns whether its state byte is non-zero. With
     * notifyListeners set, listeners get a snapshot copy so later changes to the collection do not reach
     * them.
     */
    private boolean updateTyre(TyreInfoBean tyre, boolean notifyListeners) {
        boolean hasSlowLeak = false;
        if (tyre != null) {
            synchronized (this) {
                if (tyre != null) {
                    tyres.put(tyre.getPosition(), tyre);
                    hasSlowLeak = (tyre.getState() != 0);

                    if (notifyListeners) {
                        TyreInfoCollection<Integer, TyreInfoBean> map = new TyreInfoCollection<>();
                        map.putAll(tyres);
                        EventBus.getDefault().post(new SettingInfoEvent(map));
                        notifyReady();
                    }
                    LogUtils2.log(TyreService.logTag, ">>>>>>>>>>>>>>>>>== aredy post tyres info ==<<<<<<<<<<<<<<<<<<<");
                }
            }
        }
        return hasSlowLeak;
    }

    /**
     * Returns -1 for null; 0 for a normal reading (no stored tyre, either leak flag, a changed
     * sensor id, or changes within limits); -2 for a jump that is rejected; and 1 for a jump
     * accepted because one counter reached 2. Limits: pressure more than 1 apart or temperature
     * more than 20 apart.
     */
    private int checkDistortion(TyreInfoBean tyreInfoBean) {
        if (tyreInfoBean == null) return -1;
        TyreInfoBean stored = tyres.get(tyreInfoBean.getPosition());
        if (stored == null || tyreInfoBean.isFastLeak() || tyreInfoBean.isSlowLeak() || !tyreInfoBean.getSensorId().equals(stored.getSensorId()))
            return 0;
        boolean airDistortion = false;
        boolean tempDistortion = false;
        // Counters are kept on the stored bean, which is replaced whenever an accepted reading is
        // stored. Example: stored 2.3 and incoming 3.5 differ by 1.2; a counter at 0 becomes 1 and
        // the reading is rejected, and a second such jump makes it 2, so the reading is accepted.
        if (Math.abs(stored.getAirValue() - tyreInfoBean.getAirValue()) > 1) {
            stored.setAirValueDistortCount(stored.getAirValueDistortCount() + 1);
            airDistortion = true;
        }
        if (Math.abs(stored.getTemperatureValue() - tyreInfoBean.getTemperatureValue()) > 20) {
            stored.setTemperatureValueDistortCount(stored.getTemperatureValueDistortCount() + 1);
            tempDistortion = true;
        }
        if (airDistortion || tempDistortion) {
            if (stored.getAirValueDistortCount() >= 2
                    || stored.getTemperatureValueDistortCount() >= 2) {
                LogUtils.a("接受误报数据 ："+ tyreInfoBean);
                return 1;
            }
            LogUtils.w("误报数据 ："+ tyreInfoBean);
            return -2;
        }
        return 0;
    }

    /**
     * Builds an unsent request through createWriteRequest; returns null while there is no
     * connection.
     */
    private ReadRequest sendViaChannel(byte[] command) {
        if (connection != null) {
            return connection.createWriteRequest(command);
        }
        return null;
    }

    /**
     * After a swap, reads back the first valid tyre's raw frame, swaps bytes 1 and 2, and writes
     * the frame back. The write is acknowledged with 0xAA at byte 5. requestAllTyres always runs, even
     * when nothing is written.
     */
    private void persistPositions(boolean flag) {
        if (flag) {
            int position = findFirstValidPosition();
            if (position != -1) {
                // requestTyreRaw hands over the full reply frame, or null on failure or when byte
                // 5 is not the requested position.
                requestTyreRaw(position, new ResultCallback<byte[]>() {
                    public void accept(byte[] tyre) {
                        if (tyre != null) {
                            byte tmp = tyre[1];
                            tyre[1] = tyre[2];
                            tyre[2] = tmp;
                            // The edited frame goes out as-is through sendToConnection, not
                            // through buildPacket as in sendCommand. Its validator reads byte 4
                            // directly, so it checks for at least 7 bytes itself.
                            WriteRequest request = sendToConnection(tyre, new PacketValidator() {

                                @Override
                                public boolean validate(byte[] response) {
                                    return response != null && response.length >= 7
                                            && response[4] == CommandCodes.cmdC[0]
                                            && response[5] == ((byte) 0xAA);
                                }
                            }, new PacketCallback() {
                                @Override
                                public void onResponse(byte[] response) {
                                    LogUtils.i(">>>>>>>>保存成功");
                                }
                            });
                            if (request != null && isLinkReady()) {
                                request.setOnFailure(new ResultCallback<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) {
                                        LogUtils.w(">>>>>>>>保存失败");
                                    }
                                });
                                request.send(1000);
                            }
                        }
                    }
                });
            }
        }
        // Issued immediately, while the raw read and write above may still be in flight.
        requestAllTyres();
    }

    /**
     * Scans keys 1 to 5 for a bean with a non-empty sensor id and a position in 1 to 5, returning
     * that bean's position, or -1 when nothing qualifies.
     */
    private int findFirstValidPosition() {
        if (tyres == null || tyres.size() == 0) return -1;
        for (int position = 1; position <= 5; position++) {
            TyreInfoBean tyreInfoBean = tyres.get(position);
            if (tyreInfoBean != null && !TextUtils.isEmpty(tyreInfoBean.getSensorId()) && tyreInfoBean.getPosition() > 0 && tyreInfoBean.getPosition() < 6)
                return tyreInfoBean.getPosition();
        }
        return -1;
    }

    /**
     * Accepts a cmdC reply whose byte 5 is the position or 0xFF. For frames of at least 14 bytes
     * the callback gets the frame when byte 5 matches and null for the end marker; shorter frames
     * produce nothing, and a failure also yields null through sendWithCallback.
     */
    private WriteRequest requestTyreRaw(final int position, final ResultCallback<byte[]> rawCallback) {
        WriteRequest request = sendWithCallback(new byte[]{CommandCodes.cmdC[0], (byte) position}, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == CommandCodes.cmdC[0]
                        && (response[5] == ((byte) position) || response[5] == -1);
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                if (response.length >= 14 && rawCallback != null) {
                    rawCallback.accept((response[5] != position) ? null : response);
                }
            }
        }, rawCallback, null);

        if (request != null && isLinkReady()) {
            request.send(1000);
        }
        return request;
    }

    /**
     * Results come back through three paths: a parsed tyre, null on request failure via
     * sendWithCallback, and onFail for end markers, short frames or an unready link.
     * requestTyreWithRetry retries only the null case.
     */
    private WriteRequest requestTyreInfo(final int position, final ResultCallback<TyreInfoBean> callback, final ResultCallback<Boolean> onFail) {
        WriteRequest request = sendWithCallback(new byte[]{CommandCodes.cmdC[0], (byte) position}, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == CommandCodes.cmdC[0]
                        && (response[5] == ((byte) position) || response[5] == -1);
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                // Bytes 5 to 12 hold the record parseTyre expects: position, 3-byte sensor id, 2
                // pressure bytes, temperature, state. An end marker or a short frame goes to
                // onFail instead.
                if (response.length >= 14 && response[5] != ((byte) 0xFF) && callback != null) {
                    byte[] tyre = new byte[8];
                    System.arraycopy(response, 5, tyre, 0, 8);
                    callback.accept(parseTyre(tyre));
                } else {
                    if (onFail != null) {
                        onFail.accept(true);
                    }
                }
            }
        }, callback, null);
        if (request != null && isLinkReady()) {
            request.send(1000);
        } else {
            if (onFail != null) {
                onFail.accept(true);
            }
        }
        return request;
    }

    /**
     * Expects exactly 8 bytes, otherwise returns null. Pressure uses the low two bits of byte 4
     * and all of byte 5, giving 0 to 1023 steps of 0.025; for example, 0x00, 0x5C is 92, which
     * gives 2.3. Temperature is byte 6 minus 50, so 0x4B gives 25 and the range is -50 to 205.
     */
    final TyreInfoBean parseTyre(byte[] tyre) {
        if (tyre != null && tyre.length == 8) {
            TyreInfoBean tyreInfoBean = new TyreInfoBean();
            tyreInfoBean.setPosition(tyre[0] & 255);
            tyreInfoBean.setSensorId("0x" + CommonUtils.byteToHex(tyre[1], true) + CommonUtils.byteToHex(tyre[2], true) + CommonUtils.byteToHex(tyre[3], true));

            // The 768 mask keeps bits 8 and 9 only, and the & 255 stops byte 5's sign from
            // spilling into the high bits.
            int val = tyre[4] << 8 & 768 | tyre[5] & 255;
            float air = (float) UnitConverter.multiply(val, 0.025);
            // Rounded to one decimal through text and parsed back, so airValue and airPressure
            // agree.
            air = Float.parseFloat(CommonUtils.formatBigDecimal(air + "", 1));

            tyreInfoBean.setAirValue(air);
            tyreInfoBean.setAirPressure(CommonUtils.formatBigDecimal(air + "", 1));
            int temperature = tyre[6] & 255;
            temperature -= 50;
            tyreInfoBean.setTemperature(temperature + "");
            tyreInfoBean.setTemperatureValue(temperature);
            // Byte 7 is stored raw; in handleTyreFrame any non-zero value can lead to an untracked
            // cmdQ query.
            tyreInfoBean.setState(tyre[7]);
            return tyreInfoBean;
        }
        return null;
    }

    private void notifyReady() {
        if (readyCallback != null) {
            readyCallback.accept(true);
        }
    }

    public void setReadyCallback(ResultCallback<Boolean> readyCallback) {
        this.readyCallback = readyCallback;
    }

    /**
     * A null callback sends untracked and returns whether a request existed. Otherwise only a cmdB
     * reply with 0xAA at byte 5 counts as acknowledgement, whatever command was passed; the return
     * value still only says that a request was created.
     */
    private boolean sendWithAck(byte[] command, final ResultCallback<Boolean> callback) {
        if (callback == null) {
            ReadRequest request = sendEncoded(command);
            if (request != null) {
                request.submit();
            }
            return request != null;
        }
        WriteRequest request = sendCommand(command, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == CommandCodes.cmdB[0]
                        && response[5] == ((byte) 0xAA);
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                if (callback != null) {
                    callback.accept(true);
                }
            }
        });

        if (request != null) {
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if (aBoolean) {
                        if (callback != null) {
                            callback.accept(false);
                        }
                    }
                }
            });
            request.send(1000);
        }
        return request != null;
    }

    /**
     * 更改胎压单位
     */
    public void setAirUnit(String airUnit) {
        // Only the exact strings "Bar" and "Psi" are saved; anything else is ignored without
        // events.
        if (("Bar".equals(airUnit) || "Psi".equals(airUnit))) {
            SPUtils.getInstance("preference").put("PER_KEY_AP_UNIT", airUnit);
            EventBus.getDefault().post(new UnitChangeEvent());
            notifyReady();
        }
    }

    /**
     * Frame layout: cmdB's two bytes, max and min pressure twice, six zeros, then temperature plus
     * 50, the same offset that parseSettings and parseTyre subtract. Example: 33, 17, 80 gives 33,
     * 17, 33, 17, six zeros, 130. Each value is cast to a byte, so only its low 8 bits are sent.
     */
    private boolean sendTpmsConfig(int maxAir, int minAir, int temperature, ResultCallback<Boolean> callback) {
        int temperatureByte = temperature + 50;
        byte[] b = new byte[]{CommandCodes.cmdB[0], CommandCodes.cmdB[1],
                (byte)maxAir, (byte)minAir, (byte)maxAir, (byte)minAir,
                0, 0, 0, 0, 0, 0,
                (byte)temperatureByte
        };
        return sendWithAck(b, callback);
    }

    /**
     * 设置TPMS设备参数，第三个参数为温度值
     */
    public void configureTpms(int maxAir, int minAir, int temperature, ResultCallback<Boolean> callback) {
        sendTpmsConfig(maxAir, minAir, temperature, callback);
    }

    public void setSettingBean(SettingBean settingBean) {
        this.settingBean = settingBean;
    }

    private WriteRequest sendToConnection(byte[] data, PacketValidator validator, PacketCallback callback) {
        if (connection != null) {
            return connection.sendPacket(data, validator, callback);
        }
        return null;
    }

    public boolean isLinkReady() {
        return connection == null ? false : connection.isConnected(null);
    }

    /**
     * Untracked asynchronous write with no validator, callback or failure report; skipped when
     * there is no connection or no command.
     */
    private void sendRawToChannel(byte[] command) {
        if (connection != null && command != null) {
            connection.writeAsync(ByteUtils.buildPacket(command));
        }
    }

    /**
     * 建立设备连接
     * @param context 上下文对象
     * @param mac 设备地址
     * @param connectCallback 连接回调
     * @param openResultListener 打开结果回调
     * @param activeRequest 是否是主动请求
     */
    public void connect(final Context context, final String mac, final Callback connectCallback, final OpenResultListener openResultListener, final boolean activeRequest) {
        // Each call replaces the connection. The wrapper clears device info when connecting starts
        // and wipes tyre state on disconnect before passing each event on.
        connection = new DeviceLink(context, mac, new ForwardingCallback(connectCallback) {
                    @Override
                    public void onStartConnect() {
                        clearDeviceInfo();
                        super.onStartConnect();
                    }

                    @Override
                    public void onDisconnect() {
                        // Clearing faultyPositions and tyres before stopPostingIfIdle makes both
                        // of its early returns fail, so the poll is always removed.
                        faultyPositions.clear();
                        tyres.clear();
                        stopPostingIfIdle();
                        expectedTyreCount = 0;
                        ignoreNextUpdate = false;
                        super.onDisconnect();
                    }
        }, openResultListener, activeRequest);
    }

    public void disconnect() {
        // Does nothing when connect was never called.
        if (connection == null) return;
        connection.destroy();
    }

    /**
     * 收集所有轮胎信息
     * @param complete 返回收集到的轮胎信息
     * @param ackCallback 收到确认回复时回调 true
     * @param failCancel 收到结束回复、取消或超时时回调 true
     * @param statusCallback 收到轮胎数据时回调 true，收到条目个数时回调个数是否大于0
     * @return 请求回执
     */
    public WriteRequest collectTyres(final ResultCallback<HashMap<Integer, TyreInfoBean>> complete, final ResultCallback<Boolean> ackCallback, final ResultCallback<Boolean> failCancel, final ResultCallback<Boolean> statusCallback) {
        // Cancels any earlier long request, then tracks the collect through a validator and a
        // TyreInfoCollector, which share the collected map with the failure handler.
        cancelPendingRequest();
        final HashMap<Integer, TyreInfoBean> collected = new HashMap<>();

        WriteRequest request = sendCommand(CommandCodes.cmdF, new PacketValidator() {
            // expectedCount starts at -1, so received, which starts at 0, cannot match it before a
            // count frame arrives.
            private int expectedCount = -1;
            private boolean finished = false;
            int received = 0;

            @Override
            public boolean shouldContinue() {
                return finished;
            }

            @Override
            public boolean validate(byte[] response) {
                if (getCommandType(response) == CommandCodes.cmdF[0]
                        && (response[5] == CommandCodes.cmdF[1]
                        || response[5] == ((byte) 0xFF)
                        || response[5] == ((byte) 0xAA))) {
                    if (response[5] == ((byte) 0xFF)) {//表结束 退出
                        finished = true;
                    } else if (response.length == 8) {//条目个数
                        expectedCount = response[6] & 0xFF;
                        if (expectedCount <= 0) {//无轮胎数据
                            finished = true;
                        }
                    } else if (response.length == 15) {//轮胎数据
                        received += 1;
                    }
                    // Example: a count frame of 2 followed by two 15-byte frames makes received 2
                    // == 2 and ends the request; a count of 0 ends it at once.
                    if (received == expectedCount) {
                        finished = true;
                    }
                    if (finished) {
                        // Clearing pendingRequest here keeps a later cancelPendingRequest from
                        // cancelling a finished request.
                        pendingRequest = null;
                    }
                    return true;
                }
                return false;
            }
        }, new TyreInfoCollector(this, collected, complete, ackCallback, failCancel, statusCallback));

        // When the link is down nothing is sent and no callback fires; the request is still
        // returned.
        if (request != null && isLinkReady()) {
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    // resetAcked is dropped on any failure report; only a true report ends the
                    // collect and delivers what was gathered so far.
                    resetAcked = false;
                    if (aBoolean) {
                        pendingRequest = null;
                        if (failCancel != null) {
                            failCancel.accept(Boolean.TRUE);
                        }
                        //返回收集到的
                        if (complete != null) {
                            complete.accept(collected);
                        }
                    }
                }
            });
            // Only a request that send accepted is stored as pendingRequest for later
            // cancellation.
            if (request.send(180000)) {
                pendingRequest = request;
            }
        }

        return request;
    }


    /**
     * 查看指定轮胎信息
     * @param tyreId 轮胎位置
     * @param complete 返回轮胎信息
     * @param received 收到确认回复时回调 true
     * @param failCancel 收到结束回复、取消或超时时回调 true
     * @return 请求回执，可调用其 cancel 取消
     */
    public WriteRequest requestTyreById(final int tyreId, final ResultCallback<TyreInfoBean> complete, final ResultCallback<Boolean> received, final ResultCallback<Boolean> failCancel) {
        // Follows the collectTyres pattern for one position, but is sent without checking the
        // link. The request ends on the tyre's own frame or the 0xFF end marker; 0xAA only
        // acknowledges.
        cancelPendingRequest();

        WriteRequest request = sendCommand(new byte[] {CommandCodes.cmdF[0], (byte) tyreId}, new PacketValidator() {
            private boolean finished = false;
            @Override
            public boolean shouldContinue() {
                return finished;
            }

            @Override
            public boolean validate(byte[] response) {
                if (getCommandType(response) == CommandCodes.cmdF[0]
                        && (response[5] == ((byte) tyreId)
                        || response[5] == ((byte) 0xFF)
                        || response[5] == ((byte) 0xAA))) {
                    if (response[5] == ((byte) tyreId) || response[5] == ((byte) 0xFF)) {
                        finished = true;
                        pendingRequest = null;
                    }
                    return true;
                }
                return false;
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                // A frame whose byte 5 matches but is shorter than 14 bytes falls to the checks
                // below.
                if (response.length >= 14 && response[5] == ((byte) tyreId)) {
                    byte[] tyre = new byte[8];
                    System.arraycopy(response, 5, tyre, 0, 8);
                    TyreInfoBean tyreInfoBean = parseTyre(tyre);

                    if (complete != null) {
                        complete.accept(tyreInfoBean);
                    }
                } else if (response[5] == ((byte) 0xAA)) {
                    resetAcked = true;
                    if (received != null) {
                        received.accept(true);
                    }
                } else if (response[5] == ((byte) 0xFF)) {
                    if (failCancel != null) {
                        failCancel.accept(true);
                    }
                    if (complete != null) {
                        complete.accept(null);
                    }
                }
            }
        });

        if (request != null) {
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if (aBoolean) {
                        pendingRequest = null;
                        resetAcked = false;
                        if (failCancel != null) {
                            failCancel.accept(true);
                        }
                        if (complete != null) {
                            complete.accept(null);
                        }
                    }
                }
            });
            if (request.send(180000)) {
                pendingRequest = request;
            }
        }


        return request;
    }

    /**
     * Needs at least 18 bytes, otherwise returns null. Limits come from bytes 6 and 7; temperature
     * is the second-to-last byte minus 50, so 130 gives 80.
     */
    private SettingBean parseSettings(byte[] value) {
        SettingBean settingBean = null;
        if (value != null && value.length >= 18) {
            settingBean = new SettingBean();
            settingBean.setMaxAirValue(value[6] & 255);//最大胎压
            settingBean.setMinAirValue(value[7] & 255);//最小胎压

            int tp = value[value.length - 2] & 255;
            tp -= 50;
            settingBean.setTpValue(tp);
        }
        return settingBean;
    }

    /**
     * 获取设备信息
     */
    public void readDeviceInfo(final ResultCallback<DeviceInfo> callback) {
        // Returns the parsed DeviceInfo, or null on failure; unlike frames with code 103 in
        // onResponse, this does not update the cached deviceInfo or the stored serial.
        WriteRequest request = sendCommand(CommandCodes.cmdG, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == CommandCodes.cmdG[0];
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                if (callback != null) {
                    callback.accept(DeviceInfo.getDeviceInfo(response));
                }
            }
        });
        if (request != null) {
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if (aBoolean) {
                        if (callback != null) {
                            callback.accept(null);
                        }
                    }
                }
            });
            request.send(1000);
        }
    }

    /**
     * 一键恢复默认设置
     */
    public void resetSystem(ResultCallback<Boolean> callback) {
        // setAirUnit posts UnitChangeEvent and signals ready before the device is contacted.
        setAirUnit("Bar");

        AppSettings.setLevel(AppConstants.levelNames[2]);
        AppSettings.setEnabled(true);

        // Local tyre state is cleared and ResetEvent posted as soon as a request exists, without
        // waiting for the device's acknowledgement, which reaches callback separately.
        if (sendTpmsConfig(33, 17, 80, callback)) {
            faultyPositions.clear();
            tyres.clear();
            stopPostingIfIdle();
            EventBus.getDefault().post(new ResetEvent());
        }
    }

    /**
     * Sends command 0x69 with both positions. An acknowledgement swaps the local entries, then
     * gives callback true and runs persistPositions; a true failure gives callback false and also
     * runs persistPositions.
     */
    public WriteRequest swapTyres(final int index, final int targetIndex, final ResultCallback<Boolean> callback) {
        LogUtils.i(">>>>" + index + ":"
                + (tyres.get(index) != null) + "; "
                + targetIndex + ":"
                + (tyres.get(targetIndex) != null)
        );
        WriteRequest request = sendCommand(new byte[] {0x69, (byte)index, (byte)targetIndex}, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == 0x69
                        && response[5] == ((byte) 0xAA);
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                // Swaps the stored entries and their positions on ack. Either side may be absent,
                // in which case the other position ends up with no entry.
                TyreInfoBean t1 = tyres.get(index);
                if (t1 != null) t1.setPosition(targetIndex);
                TyreInfoBean t2 = tyres.get(targetIndex);
                if (t2 != null) t2.setPosition(index);
                if (t1 != null) tyres.put(targetIndex, t1); else tyres.remove(targetIndex);
                if (t2 != null) tyres.put(index, t2); else tyres.remove(index);

                ignoreNextUpdate = false;
                if (callback != null) {
                    callback.accept(true);
                }
                persistPositions(true);
            }
        });
        if (request != null) {
            LogUtils2.record(String.format(Locale.ENGLISH, "switchTyre:%d<=>%d", index, targetIndex));
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean failed) {
                    // Cleared on any failure report, true or false.
                    ignoreNextUpdate = false;
                    if (failed) {
                        if (callback != null) {
                            callback.accept(false);
                        }
                        persistPositions(true);
                    }
                }
            });
            // True only when the request went out, so the next per-position tyre frame is skipped
            // until the swap is acknowledged or fails.
            ignoreNextUpdate = request.send(1000);
        }
        return request;
    }

    /**
     * Succeeds on a cmdHFifteen reply with 0xAA at byte 5; failure reports false.
     */
    public void requestRestart(final ResultCallback<Boolean> callback) {
        WriteRequest request = sendCommand(CommandCodes.cmdHFifteen, new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return getCommandType(response) == CommandCodes.cmdHFifteen[0]
                        && response[5] == ((byte) 0xAA);
            }
        }, new PacketCallback() {
            @Override
            public void onResponse(byte[] response) {
                if (callback != null) {
                    callback.accept(true);
                }
            }
        });

        if (request != null) {
            request.setOnFailure(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if (aBoolean) {
                        if (callback != null) {
                            callback.accept(false);
                        }
                    }
                }
            });
            request.send(1000);
        }
    }

    /**
     * Keeps the poll alive while any position is faulty, or while tyres is non-empty and
     * onlyHasSlowLeak holds; otherwise removes it.
     */
    private void stopPostingIfIdle() {
        if (faultyPositions.size() > 0) return;
        if (tyres.size() > 0 && tyres.onlyHasSlowLeak()) return;

        handler.removeCallbacks(postTyresRunnable);
    }

    /**
     * Byte 4 carries the command code; null frames or frames under 6 bytes give invalidCommand
     * instead of throwing.
     */
    private byte getCommandType(byte[] command) {
        return command == null || command.length < 6
               ? invalidCommand
               : command[4];
    }

    /**
     * Handles two frame shapes. Byte 5 equal to 0 marks collect output: either a frame of 15 or
     * more bytes with tyre data at bytes 6 to 13, or an 8-byte count frame. Any other byte 5
     * except 0xFF and 0xAA is a single-position frame of at least 14 bytes with data at bytes 5 to
     * 12.
     */
    public void handleTyreFrame(byte[] tyreData) {
        final byte[] realData = new byte[8];

        if (tyreData==null) return;
        if (tyreData[4] != CommandCodes.cmdC[0]) return;
        if (tyreData.length < 7) return;

        if (tyreData[5] == 0x00) {
            if (tyreData.length >= 15) {//处理正常的返回数据
                // A tyre arriving cancels the pending ready timeout; it is re-posted below if the
                // total is still short.
                handler.removeCallbacks(timeoutRunnable);
                System.arraycopy(tyreData, 6, realData, 0, 8);
                TyreInfoBean tyreInfoBean = parseTyre(realData);

                // parseTyre always returns a bean here because realData is 8 bytes, so -1 cannot
                // occur; accepted readings are stored silently, and rejected ones mark the
                // position faulty and run the poll.
                int distortResult = checkDistortion(tyreInfoBean);
                if (distortResult >= 0) {//返回结果是正常的
                    faultyPositions.remove(tyreInfoBean.getPosition());
                    updateTyre(tyreInfoBean, false);
                    if (tyres.size() > 0 && tyres.onlyHasSlowLeak()) {
                        postTyresRunnable.run();
                    }
                    stopPostingIfIdle();
                } else if (distortResult == -2) {//返回结果是误报数据
                    faultyPositions.add(tyreInfoBean.getPosition());
                    postTyresRunnable.run();
                }
                //e.g 没有4号轮数据 就不要发送
                boolean finishCallback = tyres.size() >= expectedTyreCount;
                // Example: a count of 4 with three tyres stored waits up to 1200 ms for the fourth
                // before signalling ready anyway; with no count frame yet the count is 0, so every
                // tyre frame publishes immediately. Rejected readings reach this check too.
                if (finishCallback) {
                    // A copy is posted so subscribers are not affected by later changes to tyres.
                    HashMap<Integer, TyreInfoBean> tyreHashMap = new TyreInfoCollection<>();
                    tyreHashMap.putAll(tyres);

                    try {
                        Iterator<TyreInfoBean> iterator = tyreHashMap.values().iterator();
                        boolean hasFlag = false;
                        while (iterator.hasNext()) {
                            TyreInfoBean item = iterator.next();
                            if (item != null && item.getState() != 0) {
                                hasFlag = true;
                                break;
                            }
                        }
                        // Any stored tyre with a non-zero state byte triggers an untracked cmdQ
                        // query.
                        if (hasFlag) {
                            queryFlag(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new SettingInfoEvent(tyreHashMap));
                    notifyReady();
                } else {//轮胎个数不够，再次查询
                    handler.postDelayed(timeoutRunnable, 1200);
                }

            } else if (tyreData.length == 8) {
                //胎压数量
                expectedTyreCount = tyreData[6] & 0xFF;
                // The count is read unsigned, 0 to 255, so the check below triggers only on
                // exactly 0.
                EventBus.getDefault().post(new NewTyresEvent());

                // After an acknowledged collect or single-tyre request, the first count frame
                // starts from an empty store; the flag is consumed either way.
                if (resetAcked) {
                    faultyPositions.clear();
                    tyres.clear();
                    stopPostingIfIdle();
                }
                resetAcked = false;

                if (expectedTyreCount <= 0) {//无轮胎信息
                    // Posts the live collection itself, not a copy, then signals ready.
                    EventBus.getDefault().post(new SettingInfoEvent(tyres));
                    notifyReady();
                } else {
                    handler.postDelayed(timeoutRunnable, 1200);
                }
            }
        } else if (tyreData[5] != ((byte) 0xFF)
                && tyreData[5] != ((byte) 0xAA)
                && tyreData.length >= 14) {
            // Per-position frames notify listeners through updateTyre, and a non-zero state byte
            // also sends cmdQ untracked.
            if (!ignoreNextUpdate) {
                System.arraycopy(tyreData, 5, realData, 0, 8);
                TyreInfoBean tyreInfoBean = parseTyre(realData);

                int distortResult = checkDistortion(tyreInfoBean);
                if (distortResult >= 0) {//返回结果是正常的
                    faultyPositions.remove(tyreInfoBean.getPosition());
                    if (updateTyre(tyreInfoBean, true)) {
                        queryFlag(null);
                    }
                    if (tyres.size() > 0 && tyres.onlyHasSlowLeak()) {
                        postTyresRunnable.run();
                    }
                    stopPostingIfIdle();
                } else if (distortResult == -2) {//返回结果是误报数据
                    faultyPositions.add(tyreInfoBean.getPosition());
                    postTyresRunnable.run();
                }
            } else {
                // The skipped frame consumes the flag set by swapTyres.
                ignoreNextUpdate = false;
            }
        }
    }
}
