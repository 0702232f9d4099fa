/*
 * Launches the main screen under Robolectric at a 1024×600 landscape size, optionally fed by a
 * Receiver built from the tyres property. It lets the screen run five seconds, then prints
 * AppRun's description of it and the screenshot path.
 */
package mate.steel.com.t620;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import mate.steel.com.t620.activity.MainScreenActivity;

/**
 * The start: mvn -q test -Dtest=StartApp [-Dtyres="1:2.5:30 2:2.4:31 3:2.6:29 4:1.6:28"] [-Dchip=ch340]
 * Prints what the main screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String tyres = System.getProperty("tyres", "");
        // Any chip value other than ch340, in any letter case, selects FT232, and so does leaving
        // the property unset.
        boolean ft232 = !"ch340".equalsIgnoreCase(System.getProperty("chip", "ft232"));
        MainScreenActivity activity = AppRun.launch(tyres.trim().isEmpty() ? null : AppRun.receiver(tyres), ft232);
        AppRun.run(5000);
        System.out.println("=== main screen ===\n" + AppRun.describe(activity) + "screenshot: "
                + AppRun.screenshot(activity, "start").getAbsolutePath());
    }
}
