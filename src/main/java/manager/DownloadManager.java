package manager;

import chats.FileStatus;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;

import srimax.outputmessenger.MyApplication;

import xmpp.filetransfer.IncomingFileTransferMonitor;

/**
 * Runs incoming file transfers one at a time. Up to 10 requests wait in the bounded queue. The
 * worker thread accepts one, then blocks on the synchronous handoff until that download ends.
 */
public class DownloadManager implements DownloadCallback {

    private static DownloadManager downloadManager;

    private ArrayBlockingQueue<IncomingFileTransferMonitor> arrayBlockingQueue;
    private SynchronousQueue<IncomingFileTransferMonitor> synchronousQueue;

    private MyApplication myApplication;

    private Thread thread;

    private volatile IncomingFileTransferMonitor current;

    /**
     * Replaces any existing instance. getInstance() returns null until this has run.
     */
    public static void createInstance(MyApplication myApplication){
        downloadManager = new DownloadManager(myApplication);
    }

    public static DownloadManager getInstance(){
        return downloadManager;
    }
    public DownloadManager(MyApplication myApplication){
        this.myApplication = myApplication;
        arrayBlockingQueue = new ArrayBlockingQueue<>(10);
        synchronousQueue = new SynchronousQueue<>();
    }

    /**
     * Drops a pending request. The extra thread takes from the handoff, which releases the worker
     * blocked in put on the cancelled download. A cancel with no monitor, or with one the worker is
     * not running (still pending, or accepted outside it), has no download of its own to release,
     * so it takes nothing (else it would free the worker during another download).
     */
    public void removeFromQueue(IncomingFileTransferMonitor iftm){
        if (iftm == null)
            return;
        try {
            arrayBlockingQueue.remove(iftm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iftm != current)
            return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronousQueue.take();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void addToQueue(IncomingFileTransferMonitor iftm){
        try {
            boolean status = arrayBlockingQueue.offer(iftm);
            // When the queue is full, the oldest request is accepted outside the worker, so it
            // runs alongside the current download. This repeats until the new request fits.
            while(status == false){
                // Queue is full: accept the oldest request right away to make room
                IncomingFileTransferMonitor removeiftm = arrayBlockingQueue.poll();
                myApplication.filetransfers.put(removeiftm.getHash(), removeiftm);
                removeiftm.forceaccept();
                status = arrayBlockingQueue.offer(iftm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void activate(){
        start();
    }

    public void deactivate() {
        stop();
    }

    private void start(){
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // take() never returns null, so the loop ends only when an interrupt makes
                    // take() or put() throw.
                    IncomingFileTransferMonitor monitor = arrayBlockingQueue.take();
                   while (monitor != null){
                       current = monitor;
                       monitor.setCallback(DownloadManager.this);
                       myApplication.filetransfers.put(monitor.getHash(), monitor);
                       myApplication.removeDownloadRequest(monitor.getHash());
                       monitor.forceaccept();
                       // Blocks until the running download finishes or is cancelled
                       synchronousQueue.put(monitor);
                       monitor = arrayBlockingQueue.take();
                   }
                } catch (Exception e) {
                   e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    private void stop(){
        try {
            // If activate() was never called, thread is null and the resulting exception is
            // swallowed.
            thread.interrupt();
        } catch (Exception e) {

        }
    }
    @Override
    public void downloadProgress(int fileProgress)
    {

    }

    @Override
    public void downloadStatus(Object object, FileStatus fileStatus)
    {
        // Only a finished or cancelled download releases the worker so it can start the next one.
        // Other statuses leave it blocked.
        if(fileStatus == FileStatus.Successful || fileStatus == FileStatus.Canceled){
            try {
                synchronousQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
