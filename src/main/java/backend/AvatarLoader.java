/*
 * Loads bitmaps into image views through one shared instance. Its 100-entry LruCache holds
 * downloaded images by user id or attachment key, and drawn initials under an initial: prefix.
 * Each request first writes its key into the view's tag. A download runs on a new thread, is
 * cached, and is then posted to the main thread and drawn only if the tag still matches, so a
 * recycled view never shows an older request's image.
 */
package backend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import config.OutputWallConfig;

import database.DatabaseAdapter;

import java.io.InputStream;
import java.net.URL;

public class AvatarLoader {

    private static AvatarLoader avatarLoader = null;
    /**
     * With no sizeOf override the limit counts entries, not bytes.
     */
    private LruCache<String, Bitmap> cache = new LruCache<>(100);
    private Handler handler = new Handler(Looper.getMainLooper());

    public static AvatarLoader getInstance() {
        if (avatarLoader == null)
            avatarLoader = new AvatarLoader();
        return avatarLoader;
    }

    /**
     * Shows the user's wall image (user_image is an attachment key) once loaded; until then, or
     * without an image, a circle with the name's initial.
     */
    public void displayAvatar(String userId, String name, ImageView imageView) {
        // Tagging before the cache check means a cache hit also overrides any download still
        // pending for this view's previous key.
        imageView.setTag(userId);
        Bitmap bitmap = cache.get(userId);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The initial shows at once and stays if the user has no image or the download fails.
        imageView.setImageBitmap(initialAvatar(name));
        String image = DatabaseAdapter.getInstance().getUserImage(userId);
        if (!image.isEmpty())
            displayImage(userId, OutputWallConfig.getInstance().getAttachmentUrl(image), imageView);
    }

    public void deleteAvatar(String userId) {
        // Only the downloaded image under the user id is dropped, so the next displayAvatar
        // downloads it again; the drawn initial stays cached.
        cache.remove(userId);
    }

    /**
     * Downloads the image on a background thread and shows it if the view still carries the key.
     */
    public void displayImage(final String key, final String url, final ImageView imageView) {
        imageView.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // An undecodable stream leaves both the view and the cache untouched.
                    if (bitmap == null)
                        return;
                    cache.put(key, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (key.equals(imageView.getTag()))
                                imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private Bitmap initialAvatar(String name) {
        String key = "initial:" + name;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The hue comes from the name's hash modulo 360, so a given name always gets the same
            // colour.
            paint.setColor(Color.HSVToColor(new float[]{Math.abs(name.hashCode()) % 360, 0.5f, 0.8f}));
            canvas.drawCircle(48, 48, 48, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(48);
            paint.setTextAlign(Paint.Align.CENTER);
            // Drawn at x 48, the centre, with baseline 64 so the 48-pixel glyph sits roughly
            // mid-circle; an empty name shows a question mark.
            canvas.drawText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), 48, 64, paint);
            cache.put(key, bitmap);
        }
        return bitmap;
    }
}
