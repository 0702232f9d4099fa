/*
 * Finishes as soon as it is created and does its work in onDestroy, where it starts HandlerService
 * with a handshake request. Within the first two minutes after boot, the start is delayed by two
 * seconds and always asks for the main-screen follow-up; later it starts at once and asks for it
 * unless the settings say to skip the handshake.
 */
package mate.steel.com.t620.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.service.HandlerService;

public class UsbActivity extends AppCompatActivity {
    private Handler delayHandler = new Handler();
    private Runnable handshakeTask = new Runnable() {
        @Override
        public void run() {
            startHandShakeService(true);
        }
    };

    public static void startMainScreen(Context context) {
        Intent intent = new Intent(context, MainScreenActivity.class);
        intent.putExtra("ExtraInfo", UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    private void startHandShakeService(boolean afterOpenMainScreen) {
        Intent i = new Intent(this, HandlerService.class);
        i.putExtra("doHandShake", true);
        i.putExtra("afterOpenMainScreen", afterOpenMainScreen);
        startService(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes any earlier queued start, so at most one stays pending.
        delayHandler.removeCallbacks(handshakeTask);

        if (SystemClock.elapsedRealtime() < 2 * 60 * 1000) {
            delayHandler.postDelayed(handshakeTask, 2 * 1000);
        } else {
            startHandShakeService(!AppSettings.shouldSkipHandshake());
        }
    }



}
