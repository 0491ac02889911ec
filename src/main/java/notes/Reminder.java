/*
 * Stores a task reminder in the Notes table and keeps one alarm in step with it. saveReminder
 * writes the row and then arms the alarm; deleteReminder cancels the alarm and keeps the row,
 * flagged as deleted. setAlarm always cancels first, so a reminder has at most one pending alarm.
 * The alarm's PendingIntent and the notification it posts both use messageid.hashCode() as their
 * id, which lets cancelReminder and clearNotification find them again.
 */
package notes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import general.NotificationHelper;
import srimax.outputmessenger.MyApplication;
import srp.livehelp.R;

/**
 * A task reminder: a Notes row of type "R". The reminder time is kept as a UTC string in arg1,
 * the local task id in arg2, the source in moduletype and the task id in moduleid. Saving one
 * sets an alarm that posts a notification at that time.
 */
public class Reminder extends Entry {

    public static final String COLUMN_MSGFORMAT = "msgformat";
    public static final String COLUMN_ARG1 = "arg1";
    public static final String COLUMN_ARG2 = "arg2";
    public static final String COLUMN_CREATEDDATE = "createddate";
    public static final String COLUMN_MODULETYPE = "moduletype";
    public static final String COLUMN_MODULEID = "moduleid";

    private static final String TYPE_REMINDER = "R";
    private static final String EXTRA_TITLE = "srimax.outputmessenger.reminder_title";
    private static final String EXTRA_ID = "srimax.outputmessenger.reminder_id";

    public String local_taskid = "";
    public String source = "";
    public long taskid;
    private String reminderDate = "";
    private long createddate;

    /**
     * Reads the reminder columns after Entry has read the shared ones; the same column rules
     * apply.
     */
    public Reminder(MyApplication app, Cursor cursor) {
        super(app, cursor);
        reminderDate = cursor.getString(cursor.getColumnIndex(COLUMN_ARG1));
        local_taskid = cursor.getString(cursor.getColumnIndex(COLUMN_ARG2));
        source = cursor.getString(cursor.getColumnIndex(COLUMN_MODULETYPE));
        taskid = cursor.getLong(cursor.getColumnIndex(COLUMN_MODULEID));
        createddate = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATEDDATE));
    }

    /**
     * local_id becomes the row key and the alarm key, and createddate is set to now. With the
     * default empty date the reminder counts as expired, and saving sets no alarm.
     */
    public Reminder(MyApplication app, String local_id, long taskid, String userid) {
        super(app);
        this.messageid = local_id;
        this.taskid = taskid;
        this.userid = userid;
        this.createddate = System.currentTimeMillis();
    }

    /**
     * A new formatter is built on every call, so no formatter is shared between threads. A date
     * text of the form yyyy-MM-ddTHH:mm:ss is read as UTC, whatever the device's time zone.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private long getReminderTime() {
        try {
            // parse reads only the leading text the pattern matches, so a trailing fraction or
            // zone suffix is ignored; an empty or unreadable date gives 0.
            return utcFormat().parse(reminderDate).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public void setReminderDate(String utcDate) {
        this.reminderDate = utcDate;
    }

    public String getReminderUTFDate() {
        return reminderDate;
    }

    public boolean isReminderExpired() {
        // A time of 0 from a bad date lies in the past, so such a reminder is expired; a time
        // equal to now is expired as well.
        return getReminderTime() <= System.currentTimeMillis();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        // Entry writes no type column, so this value is what marks the row as a reminder rather
        // than a note.
        values.put(COLUMN_TYPE, TYPE_REMINDER);
        values.put(COLUMN_ARG1, reminderDate);
        values.put(COLUMN_ARG2, local_taskid);
        values.put(COLUMN_MODULETYPE, source);
        values.put(COLUMN_MODULEID, taskid);
        values.put(COLUMN_CREATEDDATE, createddate);
        return values;
    }

    public void saveReminder() {
        // Clearing the flag first means saving a reminder that was deleted brings it back.
        deleted = false;
        save();
        setAlarm();
    }

    public void deleteReminder() {
        // The alarm is cancelled before the row is flagged, so a deleted reminder leaves no
        // pending alarm.
        cancelReminder();
        deleted = true;
        save();
    }

    /**
     * Sets the alarm for a reminder that is still ahead, replacing any earlier one.
     */
    public void setAlarm() {
        // Cancelling first drops an alarm set for an earlier time, even when the new time has
        // already passed and no new alarm is set.
        cancelReminder();
        if (!isReminderExpired()) {
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; since Android 4.4,
            // set may deliver the alarm later than asked.
            alarmManager.set(AlarmManager.RTC_WAKEUP, getReminderTime(), alarmIntent());
        }
    }

    public void cancelReminder() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // cancel matches the PendingIntent by request code and target, ignoring extras, so it
        // finds the alarm even after the title has changed.
        alarmManager.cancel(alarmIntent());
    }

    /**
     * Takes away the notification its alarm posted.
     */
    public void clearNotification() {
        // Same id that the Alarm receiver posts under: the hash of messageid.
        app.nmgr.cancel(messageid.hashCode());
    }

    private PendingIntent alarmIntent() {
        Intent intent = new Intent(app, Alarm.class);
        intent.putExtra(EXTRA_ID, messageid);
        intent.putExtra(EXTRA_TITLE, title);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so a renamed
        // reminder shows its new title. From Android 12 an explicit mutability flag such as
        // FLAG_IMMUTABLE is required.
        return PendingIntent.getBroadcast(app, messageid.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts the reminder notification when its alarm goes off.
     */
    public static class Alarm extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The id extra is the reminder's messageid; its hash is the notification id, so a
            // repeated alarm replaces the notification instead of adding another.
            String id = intent.getStringExtra(EXTRA_ID);
            // Posts on the chat messages channel, so NotificationHelper.createChannels must
            // already have run for it to show on Android 8 and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.Notification_ChannelId);
            builder.setSmallIcon(R.drawable.icon_notify);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(intent.getStringExtra(EXTRA_TITLE));
            builder.setWhen(System.currentTimeMillis());
            // The notification goes away when tapped; no content intent is set, so tapping opens
            // nothing.
            builder.setAutoCancel(true);
            MyApplication.appInstance.nmgr.notify(id.hashCode(), builder.build());
        }
    }
}
