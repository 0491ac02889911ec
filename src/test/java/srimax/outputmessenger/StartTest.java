/*
 * Checks that Robolectric's start of the app yields the MyApplication instance kept in
 * appInstance, with its database open and the notification and download singletons made, and that
 * the package's launch intent names Activity_list, which builds without finishing and has its list
 * view.
 */
package srimax.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import manager.DownloadManager;

import notification.OutputNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void androidStartsMyApplicationAndTheLauncher() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // assertSame rather than assertEquals proves the static field holds the very instance
        // Android created.
        assertSame(app, MyApplication.appInstance);
        assertTrue(app.getDataBaseAdapter().getDb().isOpen());
        assertNotNull(OutputNotification.getInstance());
        assertNotNull(DownloadManager.getInstance());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(Activity_list.class.getName(), launch.getComponent().getClassName());
        // The activity is built from the launch intent itself, so it starts exactly as the
        // launcher would start it.
        Activity_list activity = Robolectric.buildActivity(Activity_list.class, launch).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(srp.livehelp.R.id.activity_list_listview));
    }
}
