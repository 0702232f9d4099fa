package mate.steel.com.t620;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.utils.AppConstants;
import mate.steel.com.t620.utils.AppPrefs;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ServerSyncTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(URI.create(AppConstants.apiUrlPrimary).getPort());
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void explore() throws Exception {
        System.out.println("CTX " + com.liulishuo.okdownload.OkDownloadProvider.context + " " + java.util.Arrays.toString(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("mate.steel.com.t620", android.content.pm.PackageManager.GET_PROVIDERS).providers));
        org.robolectric.shadows.ShadowLog.stream = System.out; com.liulishuo.okdownload.core.Util.enableConsoleLog();
        server.publish("9.9.9", "1", "new app".getBytes(), false);
        MainScreenActivity activity = AppRun.launch(AppRun.receiver("1:2.5:30 2:2.4:31 3:2.6:29 4:2.5:28"), true);
        for (int i = 0; i < 40 && !AppPrefs.getBooleanPref("PER_KEY_APP_DOWN_COMPLETE", false); i++) AppRun.run(500);
        AppRun.run(500);
        System.out.println("RECEIVED " + server.received);
        System.out.println("PREFS " + activity.getSharedPreferences("motorcycleAppOfSteelMate", 0).getAll());
        System.out.println(AppRun.describe(activity));
    }
}
