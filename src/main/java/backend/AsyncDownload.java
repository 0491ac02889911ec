/*
 * Streams a URL to a file in the app-specific external downloads folder, named by the second
 * argument. An indeterminate progress dialog is shown before the work and dismissed after it.
 * doInBackground returns the file, or null after an IOException, and onPostExecute turns that into
 * a success or failure toast.
 */
package backend;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import util.ActivityUtil;

/**
 * execute(url, fileName) saves the file into the app's download folder.
 */
public class AsyncDownload extends AsyncTask<String, Void, File> {

    private Context context = null;
    private String message = null;
    private ProgressDialog dialog = null;

    public AsyncDownload(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(context, null, message, true);
    }

    @Override
    protected File doInBackground(String... params) {
        // params[0] is the URL and params[1] the file name; an existing file of that name is
        // overwritten.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), params[1]);
        try {
            InputStream in = new URL(params[0]).openStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            out.close();
            in.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        dialog.dismiss();
        ActivityUtil.showToast(context, file == null ? "Download failed" : "Saved to " + file.getPath());
    }
}
