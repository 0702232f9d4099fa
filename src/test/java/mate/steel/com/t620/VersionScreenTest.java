/*
 * Checks the version screen against a local ApiServer on the test API port. It covers the five
 * rows the screen lists, the update badge that leads to an install intent, the ten-tap switch from
 * formal to test mode that exits the process, and the five-tap log upload with its success and
 * failure toasts. Prefs are reset before each test and the update directory is cleared after it,
 * so a package published in one test does not reach the next.
 */
package mate.steel.com.t620;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mate.steel.com.t620.activity.VersionActivity;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.report.AppInfoReporter;
import mate.steel.com.t620.ui.h.MessageDialog;
import mate.steel.com.t620.ui.h.PromptDialog;
import mate.steel.com.t620.utils.AppConstants;
import mate.steel.com.t620.utils.AppInfo;
import mate.steel.com.t620.utils.AppPaths;
import mate.steel.com.t620.utils.AppPrefs;
import standin.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The version screen, its badge, the test/formal switch and the log upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class VersionScreenTest {
    /**
     * Listens on the port taken from apiUrlTest, so the app's requests in test mode reach it; a
     * new server is made for each test.
     */
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        AppRun.freshPrefs();
        server = new ApiServer(URI.create(AppConstants.apiUrlTest).getPort());
    }

    @After
    public void stop() {
        AppRun.tearDown();
        server.close();
        // Removes packages downloaded into updateDir by the badge test.
        FileUtils.deleteAllInDir(AppPaths.updateDir);
    }

    private VersionActivity open() {
        VersionActivity activity = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), VersionActivity.class), VersionActivity.class);
        AppRun.run(1500);
        return activity;
    }

    private static View row(VersionActivity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recyclerV);
        // Measuring and laying out by hand at the 1024×600 screen size makes the RecyclerView
        // create its child rows, which getChildAt then returns by position.
        list.measure(1024, 600);
        list.layout(0, 0, 1024, 600);
        return list.getChildAt(index);
    }

    private static List<String> rows(VersionActivity activity) {
        List<String> rows = new ArrayList<>();
        // Reads the text of the first five rows, so at least five rows must be laid out.
        for (int i = 0; i < 5; i++) rows.add(((TextView) row(activity, i).findViewById(R.id.textV)).getText().toString());
        return rows;
    }

    /** utilcode's ToastUtils shows its text in a view of its own. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown; otherwise the text is read from android.R.id.message
        // inside the toast's own view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsReceiverAndAppVersionsAndTheBadgeOpensTheInstallDialog() throws Exception {
        // A newer published version, fetched through ServerSyncTest, is what makes the badge
        // appear on the app version row.
        server.publish("9.9.9", "1", ServerSyncTest.APK, false);
        ServerSyncTest.launchAndFetch(server);
        VersionActivity activity = open();
        assertEquals("[Receiver SN: 12345678901234, Hardware version: 1.02, 软件版本号：1.05, APP版本号：" + AppInfo.getVersionTag()
                + ", TID：20240115103000]", rows(activity).toString());
        // Row 3 is the app version row and carries the badge; on row 0, the serial row, the badge
        // is hidden.
        View badge = row(activity, 3).findViewById(R.id.versionPanel);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.versionPanel).getVisibility());
        badge.performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).rightText.performClick();
        // Confirming the dialog starts a VIEW intent whose path ends with the package file name
        // built from the published version.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().getPath().endsWith("T620_9.9.9_1705314600000.apk"));
    }

    @Test
    public void tenTapsOnTheTitleSwitchToTestModeAndExit() throws Exception {
        AppRun.prepare();
        // A stored login, so the test can check that the mode switch resets it to an empty JSON
        // object.
        AppPrefs.putStringPref("KEY_USER_INFO", "{\"token\":\"abc\"}");
        VersionActivity activity = open();
        TextView title = activity.findViewById(R.id.textViewTitle);
        for (int i = 0; i < 10; i++) title.performClick();
        PromptDialog prompt = (PromptDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否要切换到测试模式\nAPP将关闭，请重新启动", prompt.contentText.getText().toString());
        final int[] exit = {-1};
        // This catches System.exit: checkExit records the status and throws, which ends the click
        // handler instead of the test JVM. checkPermission allows everything else, including
        // removing this manager again in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            prompt.okText.performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, exit[0]);
        // The exit follows a switch to test mode: the formal flag is off, user info is reset and
        // the base URL points at the test host.
        assertFalse(AppPrefs.isAppFormal());
        assertEquals("{}", AppPrefs.getStringPref("KEY_USER_INFO", ""));
        assertEquals(AppConstants.apiUrlTest, AppPrefs.getBaseUrl());

        // the next report goes to the test host, its word encrypted with the test key
        AppInfoReporter.uploadAppInfo(new ResultCallback<mate.steel.com.http.signed.EncryptedResponseHandler>() {
            @Override
            public void accept(mate.steel.com.http.signed.EncryptedResponseHandler result) {
            }
        });
        // Polls up to 40 times at 250 ms each, ten seconds of scheduler time, until the server has
        // seen the /15 report.
        for (int i = 0; i < 40 && server.last("/15").isEmpty(); i++) AppRun.run(250);
        assertEquals("api-test.example", server.last("/15").get("host"));
        // The app version word keeps the version tag from its fourth character on, after the test
        // prefix.
        assertEquals("aP.T.V" + AppInfo.getVersionTag().substring(3), server.last("/15").get("word.appversion"));
    }

    @Test
    public void fiveTapsOnTheHardwareRowUploadTheLogs() {
        AppRun.launch(AppRun.receiver("1:2.5:30"), true);
        VersionActivity activity = open();
        for (String answer : new String[]{"Logs uploaded", "Log upload failed"}) {
            // The first pass expects success and the second sets failUploads to get the failure
            // toast, both going through the same ask-and-confirm steps.
            server.failUploads = answer.contains("failed");
            View hardware = row(activity, 1).findViewById(R.id.textV);
            for (int i = 0; i < 5; i++) hardware.performClick();
            MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
            assertEquals("Upload the logs to the server?", ask.contentText.getText().toString());
            ask.rightText.performClick();
            // After yes the latest dialog is the progress HUD, and it must be closed once the
            // toast arrives.
            assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the progress HUD
            for (int i = 0; i < 40 && !answer.equals(toast()); i++) AppRun.run(250);
            assertEquals(answer, toast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        Map<String, String> upload = server.last("/feedback");
        assertTrue(upload.get("message"), upload.get("message").contains("SN：12345678901234"));
        assertTrue(upload.get("message"), upload.get("message").contains("Device Model"));
        // The zip entry is reported as a log file name followed by a non-zero byte count.
        assertTrue(upload.toString(), upload.get("file.T620日志文件.zip").matches("log_\\d{8}\\.txt [1-9]\\d* bytes;"));
    }
}
