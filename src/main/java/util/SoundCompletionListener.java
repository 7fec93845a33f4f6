package util;

import android.media.MediaPlayer;

/**
 * Releases the finish sound's player once it has played.
 */
public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
    }
}
