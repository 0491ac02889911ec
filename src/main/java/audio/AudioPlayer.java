/*
 * Wraps a new MediaPlayer around a file path on each play call. play releases any earlier player,
 * then builds, prepares synchronously and starts a new one. stop and completion release the player
 * and null the field, so isPlaying reads false afterwards.
 */
package audio;

import android.media.MediaPlayer;

import java.io.File;

/**
 * Plays one audio file from start to end through MediaPlayer.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {

    protected String path;
    protected MediaPlayer mediaPlayer = null;

    public AudioPlayer(String path) {
        this.path = path;
    }

    public boolean isFileExist() {
        return new File(path).exists();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void play() {
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed prepare or start releases the half-built player.
            stop();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }
}
