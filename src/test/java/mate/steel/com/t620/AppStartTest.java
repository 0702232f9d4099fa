/*
 * Starts the app from cold under Robolectric through the AppRun helpers and checks what the user
 * first sees and is asked. The first test launches without a receiver and reads the screen as the
 * text that AppRun.describe builds. The second opens the main screen without granting anything, so
 * that a dismissed permission prompt can be replayed by hand. The After hook restores the
 * process-wide state each test changes, so the tests can run in any order.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.service.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed landscape screen size gives every test the same layout for describe() and screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AppStartTest {

    @After
    public void tearDown() {
        AppRun.tearDown();
    }

    /** No receiver plugged in: four empty tyres and the disconnect dialog over them. */
    @Test
    public void startsWithEmptyTyresAndDisconnectDialog() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // A null receiver means no USB device is attached; launch still grants every requested
        // permission and runs the looper for 3000 ms.
        MainScreenActivity activity = AppRun.launch(null, true);
        String screen = AppRun.describe(activity);
        for (int i = 1; i <= 4; i++) {
            // describe() writes tyre i on line i - 1, and an empty tyre shows the "_ _"
            // placeholders for both pressure and temperature.
            assertTrue(screen, screen.contains(i + " (") && screen.split("\n")[i - 1].contains("_ _ Bar  _ _ ℃"));
        }
        assertTrue(screen, screen.contains("dialog: " + activity.getString(R.string.descri_disconnecttion)));
        // HandlerService was started and posted its notification
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so a second start of the service or a duplicate
        // post would fail this test.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    /** The user leaves the permission prompt without answering: nothing was granted, so nothing more is asked. */
    @Test
    public void aCancelledPermissionPromptIsNotTakenAsGranted() {
        Application app = AppRun.prepare();
        // Opening the activity by hand, instead of through launch(), leaves its first permission
        // request unanswered.
        MainScreenActivity activity = AppRun.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainScreenActivity.class.getName()), MainScreenActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Clearing this flag first, as grantRequested does, stops the activity from treating the
        // replayed result as part of a request that is still open.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        // Empty arrays are what Android delivers when the user leaves the prompt without choosing.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        // The same request object is still the last one, which proves that no new request was made
        // after the empty result.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
