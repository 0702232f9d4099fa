/*
 * Runs the app against a local `ApiServer` and checks time sync, the app-info report, the APK
 * download and the update dialog. `publish` sets a version, a second value and the APK bytes, plus
 * a flag that makes the MD5 check fail. With "99" the dialog hides Cancel, with "1" it shows it.
 * `launchAndFetch` launches the main screen and waits until the server has seen the OkDownload GET
 * for the APK. Tests then check the recorded requests, stored preferences, the saved file and the
 * dialog. Preferences are reset before each test; afterwards the server closes and the update
 * folder is emptied.
 */
package mate.steel.com.t620;

import android.content.Intent;
import android.view.View;

import com.blankj.utilcode.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.service.ServiceManager;
import mate.steel.com.t620.ui.h.MessageDialog;
import mate.steel.com.t620.utils.AppConstants;
import mate.steel.com.t620.utils.AppInfo;
import mate.steel.com.t620.utils.AppPaths;
import mate.steel.com.t620.utils.AppPrefs;
import standin.server.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Time sync, signed app-info report, update download, the main screen's update dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ServerSyncTest {
    /**
     * These are the bytes the server sends as the APK. The first test compares the saved file with
     * them byte for byte.
     */
    static final byte[] APK = "PK new T620 app".getBytes();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        AppRun.freshPrefs();
        // The server listens on the port of `AppConstants.apiUrlTest`, so the app's test requests
        // reach it.
        server = new ApiServer(URI.create(AppConstants.apiUrlTest).getPort());
    }

    @After
    public void stop() {
        AppRun.tearDown();
        server.close();
        // the update folder is named once per process (AppPaths): a cold app has no download in it
        FileUtils.deleteAllInDir(AppPaths.updateDir);
    }

    /** Launches the main screen with a receiver and runs until the update file is fetched and checked. */
    static MainScreenActivity launchAndFetch(ApiServer server) {
        MainScreenActivity activity = AppRun.launch(AppRun.receiver("1:2.5:30 2:2.4:31 3:2.6:29 4:2.5:28"), true);
        // Polls at most 200 times with `AppRun.run(250)` between checks. `String.valueOf` turns a
        // missing agent into "null" instead of throwing, so the loop keeps waiting until the
        // download request arrives.
        for (int i = 0; i < 200 && !String.valueOf(server.last("/files/t620.apk").get("agent")).startsWith("OkDownload"); i++) AppRun.run(250);
        // The extra 2000 lets the fetched file be checked and any dialog be shown before the test
        // reads it.
        AppRun.run(2000);
        return activity;
    }

    @Test
    public void syncsReportsDownloadsAndOffersTheUpdate() throws Exception {
        server.publish("9.9.9", "1", APK, false);
        MainScreenActivity activity = launchAndFetch(server);

        Map<String, String> report = server.last("/api/alluser/v2/15");
        // The first request the server records is the v1/10 call. The report checked here comes
        // later, on v2/15.
        assertEquals("/api/alluser/v1/10", server.received.get(0).get("path"));
        assertEquals("Android", report.get("word.systemtype"));
        assertEquals("aP." + AppInfo.getVersionTag(), report.get("word.appversion"));
        assertEquals("12345678901234", report.get("word.devsn"));
        // The stored server time offset must be 5000 give or take 1000.
        assertEquals(5000, AppPrefs.getLongPref("KEY_SERVER_TIME_OFFSET", 0), 1000);
        assertTrue(AppPrefs.getStringPref("KEY_APP_BASE_INFO", "").contains("\"app_version\":\"9.9.9\""));
        assertTrue(AppPrefs.getBooleanPref("PER_KEY_APP_DOWN_COMPLETE", false));
        assertEquals("9.9.9", AppPrefs.getStringPref("PER_KEY_NEW_APP_VERSION", ""));
        File apk = new File(AppPrefs.getStringPref("PER_KEY_APP_DOWN_PATH", ""));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        String screen = AppRun.describe(activity);
        assertTrue(screen, screen.contains("dialog: New version available | Cancel | Confirm"));
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        // Confirm starts a view intent for an APK. The intent points at a content URI from the
        // app's FileProvider authority, not at the raw file path.
        dialog.rightText.performClick();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://mate.steel.com.t620.fileProvider", install.getData().getScheme() + "://" + install.getData().getAuthority());

        // Cancel records the declined version. Binding again finds the stored download without
        // asking, so the dialog stays closed.
        dialog.leftText.performClick();
        assertEquals("9.9.9", AppPrefs.getStringPref("LAST_CANCEL_APP_UPDATE_VERSION", ""));
        ServiceManager.getInstance().bindTo(activity); // the stored download is found again: not asked again
        AppRun.run(2000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateHidesCancel() throws Exception {
        server.publish("9.9.9", "99", APK, false);
        MainScreenActivity activity = launchAndFetch(server);
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.describe(activity), dialog.isShowing());
        assertEquals(View.GONE, dialog.leftText.getVisibility());
        assertTrue(dialog.rightText.isShown());
        // A forced update cannot be dismissed with Back or by tapping outside it.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void wrongMd5DeletesTheFileAndShowsNothing() throws Exception {
        server.publish("9.9.9", "1", APK, true);
        MainScreenActivity activity = launchAndFetch(server);
        // The APK was requested, yet the download flag is false and the folder is empty. So the
        // file that failed the check was removed after fetching.
        assertEquals("GET", server.last("/files/t620.apk").get("method"));
        assertFalse(AppPrefs.getBooleanPref("PER_KEY_APP_DOWN_COMPLETE", true));
        assertEquals(0, new File(AppPaths.updateDir).list().length);
        String screen = AppRun.describe(activity);
        assertFalse(screen, screen.contains("dialog:"));
    }
}
