// Stand-in for the maker's utility library (not on any registry): a serial worker thread running queued tasks in order.
package com.srimax.srimaxutility;

import java.util.concurrent.LinkedBlockingQueue;

public class DispatchQueue extends Thread {

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    public DispatchQueue() {
        setDaemon(true);
    }

    public void add(Runnable runnable) {
        queue.add(runnable);
    }

    @Override
    public void run() {
        while (true) {
            try {
                queue.take().run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
