/*
 * Callback for a download: an int progress value, and a status paired with an object.
 */
package manager;

import chats.FileStatus;

public interface DownloadCallback {

    void downloadProgress(int progress);

    void downloadStatus(Object object, FileStatus fileStatus);
}
