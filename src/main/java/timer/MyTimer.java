/*
 * Runs one TimerTask after a delay on a new java.util.Timer for each schedule call, and tracks its
 * TimerState. The wrapper task sets Running, then sets Finished and cancels the timer in finally,
 * so the thread ends even if the task throws. cancel turns any unfinished state into Cancelled.
 */
package timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one task once after a delay and reports where it stands; its thread ends after the run.
 */
public class MyTimer {

    private Timer timer = null;
    /**
     * Volatile because the timer thread writes it and getTimerState reads it without the lock.
     */
    private volatile TimerState timerState = TimerState.Idle;

    public synchronized void schedule(final TimerTask task, long delay) {
        timer = new Timer();
        timerState = TimerState.Scheduled;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerState = TimerState.Running;
                try {
                    task.run();
                } finally {
                    timerState = TimerState.Finished;
                    timer.cancel();
                }
            }
        }, delay);
    }

    public synchronized void cancel() {
        if (timer != null)
            timer.cancel();
        if (timerState != TimerState.Finished)
            timerState = TimerState.Cancelled;
    }

    public TimerState getTimerState() {
        return timerState;
    }
}
