/*
 * Gives room photos by photo key through a lazily made singleton. A lookup tries the memory cache,
 * then decodes the file in the RoomAvatars folder and caches the result. displayImage falls back
 * to the chat room icon when neither has the photo. delete drops the key from both places, so the
 * next display reads afresh.
 */
package xmpp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.srimax.srimaxutility.FileCache;

import java.io.File;

import srimax.outputmessenger.MyApplication;
import srp.livehelp.R;

/**
 * Room photos by photo key: a memory cache in front of the files in the "RoomAvatars" folder.
 */
public class RoomAvatar {

    private static RoomAvatar sharedInstance = null;

    /**
     * sizeOf is not overridden, so the limit counts entries: at most 50 bitmaps, least recently
     * used evicted first.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);
    private FileCache fileCache;

    private RoomAvatar(MyApplication app) {
        fileCache = new FileCache(app, "RoomAvatars");
    }

    /**
     * Synchronized so that two first callers can't each build an instance with its own cache.
     */
    public static synchronized RoomAvatar getSharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new RoomAvatar(MyApplication.appInstance);
        return sharedInstance;
    }

    public Bitmap getBitmapFromCache(String photokey) {
        // A null or empty key never reaches the LruCache, which does not accept null keys.
        if (photokey == null || photokey.isEmpty())
            return null;
        return cache.get(photokey);
    }

    /**
     * Reads the photo file of the room; null when the room has no photo stored.
     */
    public Bitmap getBitmap(String photokey, String roomid) {
        if (photokey == null || photokey.isEmpty())
            return null;
        File file = fileCache.getFile(photokey);
        // Only local files are read; a photo not yet stored gives null and the caller shows the
        // default icon.
        if (!file.exists())
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // A file that fails to decode is not cached, so the next call tries the file again.
        if (bitmap != null)
            cache.put(photokey, bitmap);
        return bitmap;
    }

    public void displayImage(ImageView imageView, String photokey, String roomid) {
        Bitmap bitmap = getBitmapFromCache(photokey);
        if (bitmap == null)
            bitmap = getBitmap(photokey, roomid);
        if (bitmap == null)
            imageView.setImageResource(R.drawable.icon_chatroom);
        else
            imageView.setImageBitmap(bitmap);
    }

    public void delete(String photokey) {
        cache.remove(photokey);
        // Removing from memory as well keeps displayImage from showing the old bitmap after the
        // file is gone.
        fileCache.deleteFile(photokey);
    }
}
