/*
 * Reads whether notifications are enabled from the application's string preferences.
 */
package notification;

import srimax.outputmessenger.MyApplication;

/**
 * Notification options kept in the application's preferences.
 */
public class NotificationSetting {

    public static final String PREF_ENABLE_NOTIFICATION = "pref_enable_notification";

    public static boolean isEnableNotification() {
        // The setting is stored as text and defaults to "true". Any other text reads as off; the
        // comparison ignores case.
        return Boolean.parseBoolean(MyApplication.appInstance.valueForKeyFromPreference(PREF_ENABLE_NOTIFICATION, "true"));
    }
}
