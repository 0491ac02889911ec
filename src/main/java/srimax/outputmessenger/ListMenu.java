/*
 * Serves the list screen's options menu. onItemSelected maps each item id to an action and returns
 * false for any other item, so the caller can pass that item on. Most actions open dialogs that
 * write straight to the DataBaseAdapter settings. The two tone buttons start the system ringtone
 * picker with startActivityForResult, so the hosting activity must forward its onActivityResult
 * here for the picked URI to be saved under the matching request code.
 */
package srimax.outputmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import adapters.SingleChoiceAdapter;
import database.DataBaseAdapter;
import dialogbox.InputBox;
import srp.livehelp.R;

/**
 * Activity_list's menu items for search, the own profile, the own groups, the download setting
 * (kept in the Settings table; MyApplication.isAutoAccept reads it for incoming files) and the
 * other Settings the program reads (the roster, the popup, vibrate, tones, auto disconnect), with
 * the chat and group-chat tones picked from the system's notification sounds.
 */
public class ListMenu {

    /**
     * Request codes for the two tone pickers; onActivityResult ignores every other code, so these
     * must differ from the activity's own requests.
     */
    private static final int REQUEST_CHATTONE = 2;
    private static final int REQUEST_GCHATTONE = 3;

    /** True when the item was one of these. */
    public static boolean onItemSelected(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_list_search) {
            activity.startActivity(new Intent(activity, Activity_Search.class));
        } else if (id == R.id.menu_list_myprofile) {
            // The user info screen opens on one's own jabber id.
            Intent intent = new Intent(activity, Activity_UserInfo.class);
            intent.putExtra("srimax.outputmessenger.jabberid", ((MyApplication) activity.getApplication()).getDataBaseAdapter().myjabberid);
            activity.startActivity(intent);
        } else if (id == R.id.menu_list_mygroups) {
            askGroupName(activity);
        } else if (id == R.id.menu_list_downloadsettings) {
            showDownloadSettings(activity);
        } else if (id == R.id.menu_list_settings) {
            showSettings(activity);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Asks for a group name and passes it to Activity_MyGroup as the groupname extra.
     */
    private static void askGroupName(final Activity activity) {
        final InputBox inputBox = new InputBox(activity, activity.getString(R.string.my_groups));
        inputBox.setHintText(activity.getString(R.string.group_name));
        inputBox.setOkButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = inputBox.getInputText().trim();
                // Input that is empty after trimming starts nothing.
                if (name.isEmpty())
                    return;
                Intent intent = new Intent(activity, Activity_MyGroup.class);
                intent.putExtra("srimax.outputmessenger.groupname", name);
                activity.startActivity(intent);
            }
        });
        inputBox.setCancelButton(activity.getString(R.string.cancel), null);
        inputBox.show();
    }

    private static void showDownloadSettings(Activity activity) {
        final DataBaseAdapter dbAdapter = ((MyApplication) activity.getApplication()).getDataBaseAdapter();
        ArrayList<String> options = new ArrayList<String>(Arrays.asList(activity.getResources().getStringArray(R.array.download_options)));
        // The options are "ask" (0) and "automatically" (the Settings seed value 2; any non-zero value accepts).
        final SingleChoiceAdapter adapter = new SingleChoiceAdapter(activity, options, (short) (dbAdapter.downloadsettings == 0 ? 0 : 1));
        new AlertDialog.Builder(activity).setTitle(R.string.download_settings)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Moves the radio mark inside the open dialog; the choice is saved in the
                        // same tap.
                        adapter.setSelectedIndex((short) which);
                        adapter.notifyDataSetChanged();
                        // Row 0 stores 0 and any other row stores 2, e.g. tapping row 1 writes 2,
                        // which isAutoAccept reads as true.
                        dbAdapter.update_download((short) (which == 0 ? 0 : 2));
                    }
                }).show();
    }

    /**
     * Each choice is written at once; the roster is drawn again with it.
     */
    private static void showSettings(final Activity activity) {
        final DataBaseAdapter dbAdapter = ((MyApplication) activity.getApplication()).getDataBaseAdapter();
        // The order of this array must match R.array.settings_options, because the listener's
        // which is the index into both, and the dialog starts with these values checked.
        boolean[] checked = {dbAdapter.showofflineuser, dbAdapter.showofflinegroup, dbAdapter.popupalert, dbAdapter.vibrate,
                dbAdapter.conversationtone, dbAdapter.preventautodisconnect};
        new AlertDialog.Builder(activity).setTitle(R.string.settings)
                .setMultiChoiceItems(R.array.settings_options, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Index to setting: 0 offline users, 1 offline groups, 2 popup alert, 3
                        // vibrate, 4 conversation tone; any other index is auto disconnect
                        // prevention.
                        if (which == 0)
                            dbAdapter.update_showofflineusers(isChecked);
                        else if (which == 1)
                            dbAdapter.update_showofflinegroup(isChecked);
                        else if (which == 2)
                            dbAdapter.update_popupalert(isChecked);
                        else if (which == 3)
                            dbAdapter.update_vibrate(isChecked);
                        else if (which == 4)
                            dbAdapter.update_conversationtone(isChecked);
                        else
                            dbAdapter.update_preventautodisconnect(isChecked);
                        // Sent after every single toggle, not when the dialog closes; receivers
                        // must listen for the exact action "Roster Refresh".
                        activity.sendBroadcast(new Intent("Roster Refresh"));
                    }
                })
                .setPositiveButton(R.string.chat_tone, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker opens with the stored chat tone as its starting selection;
                        // the result comes back under REQUEST_CHATTONE.
                        pickTone(activity, REQUEST_CHATTONE, dbAdapter.uri_chat);
                    }
                })
                .setNeutralButton(R.string.group_chat_tone, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same as the chat tone, but for the group-chat URI under
                        // REQUEST_GCHATTONE.
                        pickTone(activity, REQUEST_GCHATTONE, dbAdapter.uri_gchat);
                    }
                }).show();
    }

    /**
     * The system's picker of notification sounds, Silent included, starting at the current tone.
     */
    private static void pickTone(Activity activity, int requestCode, Uri current) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Lists only notification sounds, not ringtones or alarms.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current);
        // The result goes to the activity's own onActivityResult, which has to call
        // ListMenu.onActivityResult with the request code unchanged.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A picked chat or group-chat tone is saved and played from then on; Silent saves null.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or a result for any other request, leaves both tones as they are.
        if (resultCode != Activity.RESULT_OK || (requestCode != REQUEST_CHATTONE && requestCode != REQUEST_GCHATTONE))
            return;
        // null when Silent was picked; it is passed on unchanged to the update call.
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        DataBaseAdapter dbAdapter = ((MyApplication) activity.getApplication()).getDataBaseAdapter();
        if (requestCode == REQUEST_CHATTONE)
            dbAdapter.update_chaturi(uri);
        else
            dbAdapter.update_gchaturi(uri);
    }
}
