/*
 * Holds the test and formal API base URLs, both built from one shared path, and two parallel
 * six-entry arrays of level names and interval seconds.
 */
package mate.steel.com.t620.utils;

public class AppConstants {
    private static String       apiPath          = "/api/alluser/";

    //测试
    public static final String apiUrlTest       = "http://api-test.example:30038" + apiPath;

    //正式
    public static final String apiUrlFormal     = "http://api-formal.example:30038" + apiPath;

    public static final String[] levelNames    = {"1", "2", "3", "4", "5", "永久"};
    /**
     * Index-aligned with levelNames; the last entry, -1, pairs with the sixth name rather than
     * with a positive interval.
     */
    public static final int[]    intervalSeconds = {5, 10, 20, 30, 60, -1};
}
