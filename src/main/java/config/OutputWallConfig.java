/*
 * Gives the wall code its settings from the running application: the wall server address saved in
 * preferences, the current user id from the messenger database and the night-mode flag. It also
 * lets callers clear the wall database through deleteAll.
 */
package config;

import android.net.Uri;

import com.srimax.outputwall.R;

import database.DatabaseAdapter;

import srimax.outputmessenger.MyApplication;

public class OutputWallConfig {

    private static OutputWallConfig wallConfig = null;

    public static OutputWallConfig getInstance() {
        if (wallConfig == null)
            wallConfig = new OutputWallConfig();
        return wallConfig;
    }

    public static void deleteAll() {
        DatabaseAdapter.getInstance().deleteAll();
    }

    public String getUrl(String action) {
        return MyApplication.appInstance.valueForKeyFromPreference("PreferenceWallUrl", "") + "/" + action;
    }

    public String getAttachmentUrl(String encryptKey) {
        // Uri.encode percent-encodes the key so characters such as '/' or '+' stay part of one
        // query value. For example, key a/b gives .../attachment?key=a%2Fb.
        return getUrl("attachment") + "?key=" + Uri.encode(encryptKey);
    }

    public String getUserid() {
        return MyApplication.appInstance.getDataBaseAdapter().myuserid;
    }

    public boolean isNightMode() {
        return MyApplication.appInstance.getResources().getBoolean(R.bool.nightmode);
    }
}
