/*
 * Holds one process-wide MediaPlayer and plays one asset track at a time, reporting outcomes to
 * the callback given with the latest play call or through setCallback. True means the track
 * finished, was cut off by a permanent loss of audio focus, or was skipped because a phone call is
 * active; false means the source could not be set or prepared or the player reported an error.
 * Audio focus is requested only after a successful prepare and given up on completion or stop,
 * while transient losses pause or duck the track and a regain restores full volume and resumes.
 */
package mate.steel.com.t620.playback;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.blankj.utilcode.util.Utils;

import java.io.IOException;

import mate.steel.com.t620.queue.ResultCallback;

public class MultiPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static MultiPlayer instance;
    private Context appContext;
    private AudioManager audioManager;
    private ResultCallback<Boolean> callback;
    private TelephonyManager telephonyManager;
    private MediaPlayer player;
    /**
     * Reads the player field on each change, so after onError replaces the player it acts on the
     * new one.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
                // Stopped before the owner is told, so the next track it starts keeps playing.
                boolean wasPlaying = isPlaying();
                stopPlayback();
                if (wasPlaying) {
                    notifyResult(true);
                }
            } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) {
                // Pausing sends no result; the owner waits until a regain resumes the track and it
                // completes.
                player.pause();
            } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == focusChange) {
                player.setVolume(0.5f, 0.5f);
            } else if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
                // Undoes any ducking and resumes a track paused by a transient loss.
                player.setVolume(1.0f, 1.0f);
                player.start();
            }
        }
    };

    public MultiPlayer(Context context) {
        // Application context, so the long-lived singleton does not keep an activity alive.
        this.appContext = context.getApplicationContext();
        this.audioManager = (AudioManager) this.appContext.getSystemService(Context.AUDIO_SERVICE);
        this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        initPlayer();
    }

    public static MultiPlayer getInstance() {
        if (instance == null) {
            instance = new MultiPlayer(Utils.getApp());
        }
        return instance;
    }

    private void initPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU running during playback while the screen is off.
        player.setWakeMode(this.appContext, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    private void notifyResult(boolean completed) {
        // With no callback set, results are dropped.
        if (callback != null) {
            callback.accept(completed);
        }
    }

    /**
     * During an active call the track is reported as finished without preparing, so the owner
     * advances instead of stalling. The report is posted, so the owner's next play() does not
     * nest inside this one.
     */
    private void startPlayback() {
        // Skip the track while a phone call is active
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyResult(true);
                }
            });
            return;
        }
        // Resets volume that a previous duck may have left at half.
        player.setVolume(1.0f, 1.0f);
        try {
            // Blocks the calling thread until the source is ready; on failure no focus is
            // requested.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            notifyResult(false);
            return;
        }
        this.audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        this.player.start();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void play(AssetFileDescriptor track, ResultCallback<Boolean> callback) {
        try {
            // Assigned first so any failure in this call is reported to the new owner.
            this.callback = callback;
            if (isPlaying()) {
                stopPlayback();
            }
            // Returns the player to idle, which setDataSource needs whatever state the previous
            // track left.
            player.reset();
            // An asset descriptor may cover a slice of a larger file, so offset and length select
            // just the track.
            player.setDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
            startPlayback();
        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(false);
        }
    }

    public void setCallback(ResultCallback<Boolean> callback) {
        this.callback = callback;
    }

    public void stopPlayback() {
        // Stopping reports nothing; callers that need a result send it themselves, as the
        // focus-loss branch does.
        player.stop();
        audioManager.abandonAudioFocus(focusListener);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        audioManager.abandonAudioFocus(focusListener);
        // Focus is released before reporting, and the owner's next play requests it again after
        // prepare.
        notifyResult(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("MultiPlayer", "Error: " + what + "," + extra);
        // The old instance is unusable, so it is released and replaced by a fresh player wired to
        // the same listeners; returning true marks the error handled.
        if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
            mp.release();
            initPlayer();
            notifyResult(false);
            return true;
        }
        notifyResult(false);
        // Returning false lets MediaPlayer follow up with onCompletion.
        return false;
    }
}
