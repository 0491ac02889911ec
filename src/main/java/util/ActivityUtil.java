/*
 * Static helpers that show a short toast or a two-button confirmation dialog. Only the positive
 * button gets the caller's listener; the negative button has none, so it just dismisses the
 * dialog.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class ActivityUtil {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showConfirmationDialog(Context context, String title, String message, String positive,
                                              String negative, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positive, listener).setNegativeButton(negative, null).show();
    }
}
