/*
 * States that MyTimer reports, from Idle through Finished or Cancelled.
 */
package timer;

public enum TimerState {
    Idle, Scheduled, Running, Finished, Cancelled
}
