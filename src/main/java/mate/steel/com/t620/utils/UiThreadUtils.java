/*
 * Posts a runnable to the main looper through a new Handler per call, so it always runs later.
 */
package mate.steel.com.t620.utils;

import android.os.Handler;
import android.os.Looper;

@SuppressWarnings("all")
public class UiThreadUtils {

  public static void runOnUiThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
