/*
 * Wraps a MyTimer whose task is scheduled in the constructor, so it needs no separate start call.
 */
package general;

import java.util.TimerTask;

import timer.MyTimer;

/**
 * A one-shot timer started at construction; the owner keeps it under a key and cancels it when the
 * awaited answer arrives first.
 */
public class RequestTimer extends MyTimer {

    public RequestTimer(TimerTask task, long ms) {
        schedule(task, ms);
    }
}
