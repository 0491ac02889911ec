/*
 * Lets the user pick a chat background colour from a six-column grid dialog and paints it on the
 * current activity. showDialog saves the pick, or removes it, under PREF_CHATBACKGROUND and then
 * calls apply. apply reads the value back as a decimal string and sets it on the activity's
 * content view.
 */
package srimax.outputmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.SolidColorAdapter;
import srp.livehelp.R;

/**
 * The chat screen's background colour: picked from SolidColorAdapter's swatches in a dialog, kept
 * in the preferences (no pick clears it) and painted behind the screen's content.
 */
public class ChatBackground {

    /**
     * The preference key holds the colour int written with String.valueOf, so it can be read back
     * with Integer.parseInt.
     */
    public static final String PREF_CHATBACKGROUND = "pref_chatbackground";

    /**
     * Cancel has no listener, so the stored colour and the screen stay as they were.
     */
    public static void showDialog(final Activity activity) {
        final MyApplication app = (MyApplication) activity.getApplication();
        final SolidColorAdapter adapter = new SolidColorAdapter(activity);
        RecyclerView recyclerview = new RecyclerView(activity);
        recyclerview.setLayoutManager(new GridLayoutManager(activity, 6));
        recyclerview.setAdapter(adapter);
        new AlertDialog.Builder(activity).setTitle(R.string.background_colour).setView(recyclerview)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int color = adapter.getSelectedColorCode();
                        // A result of -1 from the adapter means no swatch is chosen, so the key is
                        // removed and apply then clears the background.
                        if (color == -1)
                            app.removeValueFromPreference(PREF_CHATBACKGROUND);
                        else
                            app.saveToPreference(PREF_CHATBACKGROUND, String.valueOf(color));
                        // Repaints at once so the screen already open shows the choice without
                        // being reopened.
                        apply(activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    public static void apply(Activity activity) {
        String color = ((MyApplication) activity.getApplication()).valueForKeyFromPreference(PREF_CHATBACKGROUND);
        View content = activity.findViewById(android.R.id.content);
        // With no stored key, any background is dropped; otherwise the signed decimal string is
        // parsed back to the same int, negative ARGB values included.
        if (color == null)
            content.setBackground(null);
        else
            content.setBackgroundColor(Integer.parseInt(color));
    }
}
