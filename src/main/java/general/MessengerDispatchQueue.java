/*
 * A DispatchQueue that calls start in its constructor, so work can be posted to it right away.
 */
package general;

import com.srimax.srimaxutility.DispatchQueue;

/**
 * A serial worker that is already running when created.
 */
public class MessengerDispatchQueue extends DispatchQueue {

    public MessengerDispatchQueue() {
        start();
    }
}
