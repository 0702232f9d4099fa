/*
 * Plays lists of audio asset descriptors through the shared MultiPlayer, starting each track from
 * the previous one's completion callback. The primary list loops, wrapping to its first entry,
 * until a completion arrives 30 seconds or more after start(); its descriptors are then closed and
 * the fallback list plays through twice before being closed and reported through onPlaybackFailed.
 * An empty primary list goes straight to the fallback, and an empty fallback or a failed fallback
 * track also ends in onPlaybackFailed. Subclasses decide through canPlay whether each next track
 * may start.
 */
package mate.steel.com.t620.playback;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.util.List;

import mate.steel.com.t620.queue.ResultCallback;

public abstract class AudioPlaylistPlayer {
    /**
     * Start of the 30-second primary window, set by start().
     */
    long startedAt;
    int index = 0;
    int fallbackIndex = 0;
    /**
     * Finished passes through the fallback list; the second pass ends playback.
     */
    int roundCount = 0;
    List<AssetFileDescriptor> playlist;
    List<AssetFileDescriptor> fallback;
    private ResultCallback<Boolean> completionCallback = new ResultCallback<Boolean>() {
        @Override
        public void accept(Boolean completed) {
            if (completed) {
                if (playlist != null) {
                    if (index < playlist.size() - 1) {
                        index++;
                    } else {
                        index = 0;
                    }
                    // Keep cycling the primary playlist for 30 seconds, then switch to the fallback list
                    if (System.currentTimeMillis() - startedAt < 30000L) {
                        playPrimary();
                    } else {
                        closeAll(playlist);
                        startFallback();
                    }
                }
            }
        }
    };

    public AudioPlaylistPlayer(List<AssetFileDescriptor> playlist, List<AssetFileDescriptor> fallback) {
        this.playlist = playlist;
        this.fallback = fallback;
    }

    /**
     * A failed close is logged and the loop continues, so the remaining descriptors still close.
     */
    private void closeAll(List<AssetFileDescriptor> tracks) {
        if (tracks != null && !tracks.isEmpty()) {
            for (AssetFileDescriptor track : tracks) {
                try {
                    track.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void playFallbackTrack() {
        // When canPlay is false nothing starts and no callback follows, so the chain simply stops.
        if (canPlay()) {
            MultiPlayer.getInstance().play(fallback.get(fallbackIndex), new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean completed) {
                    if (completed) {
                        if (fallback != null) {
                            if (fallbackIndex < fallback.size() - 1) {
                                fallbackIndex++;
                            } else {
                                roundCount++;
                                fallbackIndex = 0;
                            }

                            // With two fallback tracks the order is 0, 1, 0, 1; the last
                            // completion makes roundCount 2 and ends playback.
                            if (roundCount < 2) {
                                playFallbackTrack();
                            } else {
                                closeAll(fallback);
                                onPlaybackFailed();
                            }
                        }
                    } else {
                        onPlaybackFailed();
                    }
                }
            });
        }
    }

    private void startFallback() {
        if (fallback != null && fallback.size() > 0) {
            roundCount = 0;
            playFallbackTrack();
        } else {
            onPlaybackFailed();
        }
    }

    public abstract boolean canPlay();

    public abstract void onPlaybackFailed();

    /**
     * Relies on start() having set startedAt; with its default of 0 the first completion already
     * moves to the fallback.
     */
    public void playPrimary() {
        if (playlist == null || playlist.isEmpty()) {
            startFallback();
        } else {
            if (canPlay()) {
                MultiPlayer.getInstance().play(playlist.get(index), completionCallback);
            }
        }
    }

    public void start() {
        MultiPlayer.getInstance().setCallback(completionCallback);
        startedAt = System.currentTimeMillis();
        playPrimary();
    }

    public void release() {
        if (MultiPlayer.getInstance().isPlaying()) {
            MultiPlayer.getInstance().stopPlayback();
        }
        closeAll(playlist);
        closeAll(fallback);
        // Nulled so later successful completions stop at the null checks in both callbacks.
        playlist = null;
        fallback = null;
    }
}
