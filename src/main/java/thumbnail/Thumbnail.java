/*
 * Makes a small JPEG copy of an image file and writes it into the Thumbnails cache folder under
 * the name that getThumbName gives. saveThumbnail first reads only the image bounds. It then
 * decodes a subsampled bitmap, scales it to fit the thumbsize dimension and compresses it to the
 * file that FileCache returns.
 */
package thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.srimax.srimaxutility.FileCache;

import java.io.FileOutputStream;
import java.io.IOException;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

/**
 * Small copies of received and sent images, kept in the "Thumbnails" folder.
 */
public class Thumbnail {

    public static final String FOLDER = "Thumbnails";

    public static String getThumbName(String name) {
        return "thumb_" + name;
    }

    /**
     * Scales the image so its longer side fits the thumbnail size and stores it; null when the
     * file is not a readable image.
     */
    public static Bitmap saveThumbnail(MyApplication app, String absPath, String name) {
        int size = app.getResources().getDimensionPixelSize(R.dimen.thumbsize);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absPath, options);
        // Integer division keeps the decoded image at or above the thumbnail size: 2000x1000 with
        // size 200 gives 10. An image smaller than size, or one whose bounds could not be read,
        // gives 0 or less, so max raises it to 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / size);
        options.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(absPath, options);
        if (source == null)
            return null;

        // Scale is capped at 1, so small images are never enlarged: a 250x125 decode with size 200
        // gives 0.8 and becomes 200x100. The max(1, …) guards keep a very thin side at least one
        // pixel.
        float scale = Math.min(1f, (float) size / Math.max(source.getWidth(), source.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        // A failed write is only printed, and the scaled bitmap is still returned.
        try (FileOutputStream out = new FileOutputStream(new FileCache(app, FOLDER).getFile(getThumbName(name)))) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return thumb;
    }
}
