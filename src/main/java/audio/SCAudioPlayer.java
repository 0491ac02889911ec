/*
 * Drives one row's play button, seek bar and time labels from the inherited player. Every play and
 * stop ends in showState, which cancels pending ticks and redraws only when the attached holder's
 * position equals rowid. run then reposts itself every 250 ms while playing. Because
 * AudioPlayer.play calls the overridden stop first, showState also runs before the new player
 * exists.
 */
package audio;

import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import adapters.MessageHistoryAdapter;

import srimax.outputmessenger.MyApplication;

/**
 * The player of one voice-note row. It outlives the row's views and shows its state on whichever
 * holder currently shows that row.
 */
public class SCAudioPlayer extends AudioPlayer implements Runnable, SeekBar.OnSeekBarChangeListener {

    private long rowid;
    private MessageHistoryAdapter.AudioViewHolder holder = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    public SCAudioPlayer(MyApplication app, String path, long rowid, String audioid) {
        super(path);
        this.rowid = rowid;
    }

    public void setAudioViewHolder(MessageHistoryAdapter.AudioViewHolder holder) {
        this.holder = holder;
        holder.seekBar.setOnSeekBarChangeListener(this);
        showState();
    }

    @Override
    public void play() {
        super.play();
        showState();
    }

    @Override
    public void stop() {
        super.stop();
        showState();
    }

    private boolean isShown() {
        // A holder rebound to another row fails this test, so this player stops writing into it.
        return holder != null && holder.position == rowid;
    }

    private void showState() {
        // Queued runs are removed first, so at most one tick chain stays alive.
        handler.removeCallbacks(this);
        if (!isShown())
            return;
        if (isPlaying()) {
            holder.imageview_audioaction.setImageResource(android.R.drawable.ic_media_pause);
            run();
        } else {
            holder.imageview_audioaction.setImageResource(android.R.drawable.ic_media_play);
            holder.seekBar.setProgress(0);
            holder.txtview_start.setText("0:0");
        }
    }

    /**
     * Moves the seek bar and the elapsed time while playing.
     */
    @Override
    public void run() {
        if (!isShown() || !isPlaying())
            return;
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        holder.seekBar.setMax(duration);
        holder.seekBar.setProgress(position);
        holder.txtview_start.setText(formatTime(position));
        holder.txtview_duration.setText(formatTime(duration));
        handler.postDelayed(this, 250);
    }

    private static String formatTime(int ms) {
        // Minutes and seconds without padding: 65000 ms gives 65 seconds and the text 1:5.
        int seconds = ms / 1000;
        return seconds / 60 + ":" + seconds % 60;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser filters out the setProgress calls made by run, which would otherwise seek back
        // to the position just read.
        if (fromUser && isShown() && isPlaying())
            mediaPlayer.seekTo(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
