package mate.steel.com.t620;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import mate.steel.com.t620.activity.MainScreenActivity;
import standin.receiver.Receiver;
import standin.receiver.Usb;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric as Android would: launcher intent, user grants, looper. */
public final class AppRun {
    private static final String[] TYRES = {"", "right front", "left front", "right rear", "left rear"};

    private AppRun() {
    }

    /** Readings like "1:2.5:30 2:2.4:31" (position:bar:celsius) into a receiver. */
    public static Receiver receiver(String readings) {
        Receiver receiver = new Receiver();
        for (String reading : readings.trim().split("\\s+")) {
            String[] p = reading.split(":");
            receiver.setReading(Integer.parseInt(p[0]), Double.parseDouble(p[1]), Integer.parseInt(p[2]));
        }
        return receiver;
    }

    /** Creates the manifest's content providers, as Android does when the app starts (Robolectric does not). */
    public static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ((ContentProvider) Class.forName(info.name).newInstance()).attachInfo(app, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plugs the receiver in (null: none), launches the main screen and grants what it asks. */
    public static MainScreenActivity launch(Receiver receiver, boolean ft232) {
        Application app = prepare();
        if (receiver != null) {
            Usb.attach(app, receiver, ft232);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainScreenActivity.class.getName());
        MainScreenActivity activity = open(launcher, MainScreenActivity.class);
        grantRequested(activity);
        run(3000);
        return activity;
    }

    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** Starts an activity from its intent as Android would (a finishing one is then destroyed). */
    public static <T extends Activity> T open(Intent intent, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
        return controller.get();
    }

    /** Opens the next activity the app asked Android to start. */
    @SuppressWarnings("unchecked")
    public static Activity openStarted() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return open(intent, (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()));
    }

    /** The app process as Android starts it: providers created, no services yet. */
    public static Application prepare() {
        installProviders();
        Application app = RuntimeEnvironment.getApplication();
        // free storage, as on a device (Robolectric's StatFs reports none): the update download pre-allocates
        ShadowStatFs.registerStats("/", 1 << 16, 1 << 16, 1 << 16);
        services.clear();
        activities.clear();
        // the overlay windows reach the window manager through statics: a new process would bind them to this Application
        ReflectionHelpers.setStaticField(mate.steel.com.t620.floating.OverlayWindow.class, "sApplication", app);
        ReflectionHelpers.setStaticField(mate.steel.com.t620.floating.OverlayWindow.class, "sWindowManager", app.getSystemService(android.content.Context.WINDOW_SERVICE));
        // Robolectric's MediaPlayer plays a data source only when told its length: each alarm clip lasts 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
        return app;
    }

    /** Unplugs the receiver and drops the link, so the next test starts from a cold app. */
    public static void tearDown() {
        if (Usb.attached() != null) {
            Usb.detach(RuntimeEnvironment.getApplication());
        }
        run(200);
        mate.steel.com.t620.service2.TyreService.getInstance().disconnect();
        // the link is registered on this test's Application, which the next test no longer has
        org.robolectric.util.ReflectionHelpers.setField(mate.steel.com.t620.service2.TyreService.getInstance(), "connection", null);
        // a cold app has read no limits yet and reads the next test's preferences
        mate.steel.com.t620.service2.TyreService.getInstance().setSettingBean(null);
        freshPrefs();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        activities.clear();
        // the alarm player and the one MediaPlayer are process-wide: a cold app has neither
        mate.steel.com.t620.appupdate.AppUpdateHelper.releaseAlarmPlayer();
        ReflectionHelpers.setStaticField(mate.steel.com.t620.playback.MultiPlayer.class, "instance", null);
    }

    /** Opens the activity that from asked for, as Android does: from pauses, the new one comes up, from stops. */
    public static Activity openFrom(Activity from) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = controllerOf(from);
        controller.pause();
        Activity next = openStarted();
        controller.stop();
        return next;
    }

    /** The controller of an activity opened through open() or launch(), to move it through its lifecycle. */
    public static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalArgumentException(activity + " was not opened through AppRun");
    }

    /**
     * From now on records each alarm clip handed to the MediaPlayer, by asset name (e.g. "alarm42"):
     * Robolectric names a file descriptor data source by its offset, which tells the asset inside the APK.
     */
    public static List<String> recordClips() {
        final java.util.Map<Long, String> byOffset = new java.util.HashMap<>();
        final List<String> clips = new ArrayList<>();
        try {
            for (String name : RuntimeEnvironment.getApplication().getAssets().list("alarm")) {
                android.content.res.AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("alarm/" + name);
                byOffset.put(fd.getStartOffset(), name.replace(".wav", ""));
                fd.close();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                String clip = byOffset.containsKey(offset) ? byOffset.get(offset) : fd + "@" + offset;
                synchronized (clips) {
                    clips.add(clip);
                }
                return clip;
            }
        });
        return clips;
    }

    /** Drops utilcode's cached SPUtils, which still hold the previous test's Application preferences. */
    public static void freshPrefs() {
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(com.blankj.utilcode.util.SPUtils.class, "SP_UTILS_MAP").clear();
    }

    /** Answers each runtime permission request as a user tapping "Allow". */
    public static void grantRequested(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest handled = null;
        for (int i = 0; i < 5; i++) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request == null || request == handled) return;
            handled = request;
            shadow.grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            // as Activity.dispatchRequestPermissionsResult does: the request is over before its result arrives
            ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            run(200);
        }
    }

    private static final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();

    /** Creates (once) and starts each service the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** Stops a service the app started, as Android does when it ends one. */
    public static void stopService(Class<? extends Service> type) {
        services.remove(type.getName()).destroy();
    }

    /** Runs the main looper for ms of app time while the USB threads run for real. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    /** What the main screen shows, one line per tyre, then the title and any dialog. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        int[] panels = {0, R.id.tyreRF, R.id.tyreLF, R.id.tyreRR, R.id.tyreLR};
        for (int i = 1; i <= 4; i++) {
            View panel = root.findViewById(panels[i]);
            TextView air = (TextView) panel.findViewById(R.id.tvAirValue);
            sb.append(i).append(" (").append(TYRES[i]).append("): ")
                    .append(text(panel, R.id.tvAirValue)).append(' ').append(text(panel, R.id.tvAirUnit)).append("  ")
                    .append(text(panel, R.id.tvTpValue)).append(' ').append(text(panel, R.id.tvTpUnit))
                    .append(air.getCurrentTextColor() == 0xFFE60012 ? "  [red]" : "").append('\n');
        }
        sb.append("title: ").append(text(root, R.id.textViewTitle)).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("dialog: ").append(String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<String>()))).append('\n');
        }
        return sb.toString();
    }

    private static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Draws the activity and the dialog over it into a PNG. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
