package mate.steel.com.t620;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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

    /** Plugs the receiver in (null: none), launches the main screen and grants what it asks. */
    public static MainScreenActivity launch(Receiver receiver, boolean ft232) {
        Application app = RuntimeEnvironment.getApplication();
        if (receiver != null) {
            Usb.attach(app, receiver, ft232);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainScreenActivity.class.getName());
        ActivityController<MainScreenActivity> controller = Robolectric.buildActivity(MainScreenActivity.class, launcher).setup();
        MainScreenActivity activity = controller.get();
        grantRequested(activity);
        run(3000);
        return activity;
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
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            run(200);
        }
    }

    /** Runs the main looper for ms of app time while the USB threads run for real. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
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
