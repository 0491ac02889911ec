/*
 * Drives the application from a real sign-in against the loopback messaging server and checks
 * features beyond chat: location tracking, task reminders scheduled through AlarmManager and
 * synced, the task library's DataProvider answering from the app's database, vCards and the
 * connection, and sign-out wiping the account. JUnit makes a new instance for each test, so each
 * test gets a fresh ServerFixture from the constructor, and the After method stops it. A second
 * plain Smack client, kept in device, acts as another resource of the signed-in user or as another
 * user, and it is disconnected after the fixture. Robolectric shadows are used to inspect alarms,
 * notifications, bound services and permission requests.
 */
package xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xmpp.ServerFixture.ME;
import static xmpp.ServerFixture.PEER;
import static xmpp.ServerFixture.await;
import static xmpp.ServerFixture.jid;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.srimax.outputtaskkotlinlib.classmodel.TaskUser;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import chats.GroupChat;
import dataprovider.DataProvider;
import location.LocationTracker;
import srp.livehelp.R;

/**
 * Location, task reminders, the task library's DataProvider and sign-out, from the program's
 * start against the messaging-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksAndSignOutTest {

    /**
     * Built in the constructor, so each test starts its own server and clears the singletons
     * before its body runs.
     */
    private final ServerFixture fixture;
    /**
     * The task library's entry point; the tests call it as the library would.
     */
    private final DataProvider provider = new DataProvider();
    /**
     * Holds only the last client opened by connect, so that client is the one stop disconnects.
     */
    private XMPPConnection device;

    public TasksAndSignOutTest() throws Exception {
        fixture = new ServerFixture();
    }

    @After
    public void stop() {
        // the server goes first: Smack 3.2.1's disconnect can wait on a read that only the server ends
        fixture.stop();
        if (device != null)
            device.disconnect();
    }

    /**
     * Play services' part: its package and the Play Store's, signed with the certificate the
     * library checks for.
     */
    private void installPlayServices() throws Exception {
        // The certificate bytes come from the Play services library's own static table, so the
        // installed signature matches what its check compares against.
        Object[] certificates = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzm"), "zza");
        byte[] certificate = (byte[]) ObjectWrapper.unwrap(ReflectionHelpers.callInstanceMethod(certificates[0], "zzd"));
        // Both packages get the same signature and an enabled application info, so the library
        // finds them installed and usable.
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 230000000;
            info.signatures = new Signature[]{new Signature(certificate)};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(fixture.app.getPackageManager()).installPackage(info);
        }
    }

    private static boolean playServicesBound(List<ServiceConnection> connections) {
        // Matches by class name prefix, because the connection objects belong to library classes
        // the test does not reference by type.
        for (ServiceConnection connection : connections)
            if (connection.getClass().getName().startsWith("com.google.android.gms."))
                return true;
        return false;
    }

    @Test
    public void theTrackerStartsAtSignInAndAFixIsSaved() throws Exception {
        installPlayServices();
        fixture.signIn();
        // its connect: Play services' client binds to Play services
        await(() -> playServicesBound(shadowOf(fixture.app).getBoundServiceConnections())
                || playServicesBound(shadowOf(fixture.app).getUnboundServiceConnections()));

        // The singleton created at sign-in: the fixture cleared it, and the permission was
        // granted.
        LocationTracker tracker = ReflectionHelpers.getStaticField(LocationTracker.class, "locationTracker");
        // Called by hand, because no Play services process is there to deliver the connection
        // callback.
        tracker.onConnected(null);
        Location location = new Location("fused");
        location.setLatitude(12.9716);
        location.setLongitude(77.5946);
        // The fix goes to the tracker's own callback, as the fused provider would deliver it.
        LocationCallback callback = ReflectionHelpers.getField(tracker, "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        // Waits for the longitude, then expects the latitude to be stored under its own key.
        await(() -> "77.5946".equals(fixture.app.valueForKeyFromPreference("pref_location_longitude")));
        assertEquals("12.9716", fixture.app.valueForKeyFromPreference("pref_location_lattitude"));
    }

    private static String utc(long time) {
        // Has seconds but no zone suffix, and UTC is fixed so the string does not depend on the
        // machine's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    /** A plain client: another device of ours, or another user. */
    private XMPPConnection connect(String userid, String password, String resource) throws Exception {
        // Overwrites device, so only the latest client is disconnected in stop.
        device = ServerFixture.connect(userid, password, resource);
        return device;
    }

    /**
     * A custom-type message to the user's own JID, carrying the local task id in its attribute
     * map, as another device of the same user sends it.
     */
    private static Message seen(String local_taskid) {
        Message message = new Message(jid(ME), Message.Type.custom);
        message.setMt("5");
        message.setCmd("121");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("local_taskid", local_taskid);
        message.setAttribute(map);
        return message;
    }

    @Test
    public void aTaskReminderFiresSyncsAndIsMarkedSeen() throws Exception {
        fixture.signIn();
        // Cut to whole seconds so the time survives the utc format: for example, 1,700,000,000,123
        // ms becomes 1,700,000,000 s, plus 3600 gives 1,700,003,600, and times 1000 gives
        // 1,700,003,600,000 ms, which formats and parses back exactly.
        long time = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        provider.saveReminder("rem1", ME, utc(time), "Call the customer", "lt1", "task", 7);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) fixture.app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is scheduled exactly at the reminder time, so the stored date was read back
        // without loss.
        assertEquals(time, alarms.peekNextScheduledAlarm().triggerAtTime);
        PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
        // Firing the pending intent and idling runs the receiver, which posts a notification whose
        // id is the reminder id's hash code.
        alarm.send();
        ServerFixture.idle();
        Notification notification = shadowOf(fixture.app.nmgr).getNotification("rem1".hashCode());
        assertEquals("Call the customer", notification.extras.getString(Notification.EXTRA_TEXT));

        // The second device of the same account gets its collector before anything is sent, so the
        // later notice cannot be missed.
        PacketCollector other = connect(ME, ServerFixture.PASSWORD, "Desk").createPacketCollector(new PacketTypeFilter(Message.class));
        // A seen notice from the other device must clear the notification here.
        device.sendPacket(seen("lt1"));
        await(() -> shadowOf(fixture.app.nmgr).getNotification("rem1".hashCode()) == null);
        // seen here: the notification goes and the other device is told
        alarm.send();
        ServerFixture.idle();
        // Marking the reminder seen locally keeps the notification gone and must send the notice
        // to the user's other devices.
        provider.sendSeenReminder("lt1");
        assertNull(shadowOf(fixture.app.nmgr).getNotification("rem1".hashCode()));
        Message told;
        // Skips other messages until the notice arrives; each wait lasts up to five seconds.
        do {
            told = (Message) other.nextResult(5000);
        } while (!"121".equals(told.getCmd()));
        assertEquals("lt1", told.getAttribute("local_taskid"));

        // The first sync stores notes_revision; the database and the revision are then wiped, so
        // the second sync fetches everything from the server again and must recreate the reminder
        // and its alarm at the same time.
        provider.syncReminder();
        await(() -> fixture.app.valueForKeyFromPreference("notes_revision") != null);
        fixture.app.getDataBaseAdapter().deleteAllEntry();
        fixture.app.removeValueFromPreference("notes_revision");
        provider.syncReminder();
        await(() -> utc(time).equals(provider.getReminderDate("rem1")));
        assertEquals(time, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Deleting the reminder cancels its alarm, and a reminder that is gone reads back as an
        // empty date.
        provider.deleteReminder("rem1");
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("", provider.getReminderDate("rem1"));
    }

    private static ArrayList<String> userids(ArrayList<TaskUser> users) {
        ArrayList<String> userids = new ArrayList<String>();
        for (TaskUser user : users)
            userids.add(user.getUserid());
        return userids;
    }

    @Test
    public void theTaskLibraryGetsTheProgramsDataSendsItsTaskAndRemovesAFollower() throws Exception {
        fixture.signIn();
        // The name the library gets must be the one in the app's users table.
        String bobName = fixture.app.getDataBaseAdapter().getNameFromUserid(PEER);
        assertEquals(bobName, provider.getName(PEER));
        // The list must hold the peer, the signed-in user and the "1005" account used later in
        // this test.
        assertTrue(userids(provider.getAllTaskUser()).containsAll(Arrays.asList(PEER, ME, "1005")));
        assertFalse(provider.getAllDepartment().isEmpty());
        assertTrue(provider.getAllNameFromDepartment("Support").contains(bobName));

        // The second argument is the task body as JSON; the answer map carries "1" under success
        // and the server's JSON, with the assigned taskid, under result.
        HashMap<String, String> answer = provider.sendTaskDetail("1", "{\"title\":\"Call back\"}");
        assertEquals("1", answer.get("success"));
        long taskid = new JSONObject(answer.get("result")).getLong("taskid");

        // a follower of that task's chat, removed at the task library's call
        String room = "task_OT" + taskid + "_1@conference.localhost";
        // The app's own GroupChat on the app's connection, joined under the user's display name.
        GroupChat chat = new GroupChat(fixture.app, room, new MultiUserChat(fixture.app.client.getConnection(), room), false);
        chat.join(fixture.app.MyDisplayName);
        // The follower joins from its own client, so its removal can be seen from both sides.
        MultiUserChat erinsChat = new MultiUserChat(connect("1005", "erin123", "Phone"), room);
        erinsChat.join("Erin Fox");
        // Occupants are keyed by room JID plus nickname.
        await(() -> chat.getUsersCollection().containsKey(room + "/Erin Fox"));
        // Removal is by user id, not nickname; the follower must leave the room, and the app's
        // occupant list must drop it.
        provider.removeFollowerFromChat(room, "1005");
        await(() -> !erinsChat.isJoined() && !chat.getUsersCollection().containsKey(room + "/Erin Fox"));
    }

    @Test
    public void aTaskSentLeavesNoCollectorBehindAndAnUnansweredOneComesBackEmpty() throws Exception {
        fixture.signIn();
        XMPPConnection connection = fixture.app.client.getConnection();
        List<String> sent = new ArrayList<String>(); // the ids the tasks leave under, which their collectors await
        PacketFilter task = packet -> packet instanceof Message && "118".equals(((Message) packet).getCmd());
        // Records the packet id of every outgoing message with that cmd, before any rewrite.
        connection.addPacketInterceptor(packet -> sent.add(packet.getPacketID()), task);
        // This first send gets its answer, and its collector must be gone afterwards.
        assertEquals("1", provider.sendTaskDetail("1", "{\"title\":\"Call back\"}").get("success"));

        // the answer is lost: the task leaves under another id than the one awaited
        connection.addPacketInterceptor(packet -> {
            sent.add(packet.getPacketID());
            // The reply comes back under "elsewhere", so no collector waiting on the recorded id
            // matches it.
            packet.setPacketID("elsewhere");
        }, task);
        // Runs on its own thread so get() can limit the wait to the reply timeout plus five
        // seconds; a call that hangs fails with TimeoutException instead of blocking the test.
        FutureTask<HashMap<String, String>> unanswered = new FutureTask<>(() -> provider.sendTaskDetail("1", "{\"title\":\"Lost\"}"));
        new Thread(unanswered).start();
        // An unanswered send returns a map with no success entry.
        assertNull(unanswered.get(SmackConfiguration.getPacketReplyTimeout() + 5000, TimeUnit.MILLISECONDS).get("success"));
        // Reads the connection's collectors; a PacketIDFilter collector still waiting on a
        // recorded id would mean one was left registered after an answer or a timeout.
        for (PacketCollector collector : ReflectionHelpers.<Collection<PacketCollector>>getField(connection, "collectors"))
            if (collector.getPacketFilter() instanceof PacketIDFilter)
                assertFalse(sent.contains(ReflectionHelpers.<String>getField(collector.getPacketFilter(), "packetID")));
    }

    @Test
    public void theTaskLibraryGetsTheNameOfAUserNotInTheUsersTableFromTheirVCard() throws Exception {
        fixture.signIn();
        // Removes every user but the peer, so the next name lookup cannot come from the users
        // table and must go to the vCard.
        fixture.app.getDataBaseAdapter().deleteUnwantedUsers(new String[]{PEER});
        assertEquals("Carol Diaz", provider.getName("carol"));
        // A user with no row and no vCard gets an empty name.
        assertEquals("", provider.getName("zed"));
    }

    @Test
    public void theTaskLibraryGetsTheSignedInUsersContactDetailsAndNoOneElses() throws Exception {
        VCard card = new VCard();
        card.setEmailWork("alice@harbour.example");
        card.setPhoneWork("CELL", "5550111");
        card.setOrganization("Harbour Ltd");
        // Saved from another resource of the same account before sign-in, so the vCard is already
        // on the server when the app fetches it.
        card.save(connect(ME, ServerFixture.PASSWORD, "Desk"));
        fixture.signIn();
        // Waits because the details arrive some time after sign-in.
        await(() -> "Harbour Ltd".equals(provider.getCompanyName()));
        assertEquals("alice@harbour.example", provider.getEmailAddress());
        assertEquals("5550111", provider.getPhoneNo());

        shadowOf(fixture.activity).clickMenuItem(R.id.menu_list_signout);
        await(() -> !fixture.app.client.isConnected());
        // The concatenation is empty only if all three are empty strings; a null would appear as
        // "null".
        assertEquals("", provider.getEmailAddress() + provider.getPhoneNo() + provider.getCompanyName());
        ((EditText) fixture.activity.findViewById(R.id.activity_list_edittext_username)).setText(PEER);
        ((EditText) fixture.activity.findViewById(R.id.activity_list_edittext_password)).setText(ServerFixture.PEER_PASSWORD);
        // Signs in as the peer through the launcher's form; the peer's details must replace the
        // previous user's.
        fixture.activity.findViewById(R.id.activity_list_button_signin).performClick();
        await(() -> "5550102".equals(provider.getPhoneNo())); // saved after the e-mail
        assertEquals("bob@example.com", provider.getEmailAddress());
    }

    @Test
    public void theLauncherAsksForTheLocationPermissionAfterSignInAndAGrantStartsTheTracker() throws Exception {
        // Overrides the grant the fixture made, so the launcher has to ask.
        shadowOf(fixture.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fixture.signIn();
        await(() -> shadowOf(fixture.activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(fixture.activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(fixture.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Results pair with the requested permissions by position; only the first is granted, and
        // that grant must be enough to start the tracker.
        fixture.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The fixture cleared the singleton, so a non-null value means it was created by this
        // grant.
        assertNotNull(ReflectionHelpers.getStaticField(LocationTracker.class, "locationTracker"));
    }

    @Test
    public void signOutFromTheMenuWipesTheAccountAndSigningInAgainWorks() throws Exception {
        fixture.signIn();
        // The peer's message id; the test waits for its row to be stored before signing out.
        String before = fixture.fromPeer("before sign-out").getPacketID();
        await(() -> fixture.app.getDataBaseAdapter().isMessageThere(before));
        // Set so that its removal shows sign-out wiped the preferences.
        fixture.app.saveToPreference("notes_revision", "3");

        shadowOf(fixture.activity).clickMenuItem(R.id.menu_list_signout);
        await(() -> !fixture.app.client.isConnected());
        // The sign-in form is shown again after sign-out.
        assertEquals(View.VISIBLE, fixture.activity.findViewById(R.id.activity_list_layout_signin).getVisibility());
        // The peer's user row, the stored message, the revision and every open chat must all be
        // gone.
        assertFalse(fixture.app.getDataBaseAdapter().isUpdateUser(PEER));
        assertFalse(fixture.app.getDataBaseAdapter().isMessageThere(before));
        assertNull(fixture.app.valueForKeyFromPreference("notes_revision"));
        assertTrue(fixture.app.getAllChats().isEmpty());

        // The server field keeps the host after the wipe, so only the username and password are
        // filled in.
        assertEquals("localhost", ((EditText) fixture.activity.findViewById(R.id.activity_list_edittext_server)).getText().toString());
        ((EditText) fixture.activity.findViewById(R.id.activity_list_edittext_username)).setText(ME);
        ((EditText) fixture.activity.findViewById(R.id.activity_list_edittext_password)).setText(ServerFixture.PASSWORD);
        fixture.activity.findViewById(R.id.activity_list_button_signin).performClick();
        // Waits for the full sign-in steps again; the users table must be reloaded and myuserid
        // set to the signed-in user.
        await(fixture::signedIn);
        assertTrue(fixture.app.getDataBaseAdapter().isUpdateUser(PEER));
        assertEquals(ME, fixture.app.getDataBaseAdapter().myuserid);
    }
}
