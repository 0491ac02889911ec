/*
 * Exercises the launcher's menu items and dialogs under Robolectric against a ServerFixture, then
 * checks the resulting screens, stored settings and what a second XMPP connection observes. Each
 * test signs in first and then leans on small helpers: menu() clicks a launcher menu item and
 * returns the activity intent it started, answer() fills and confirms the latest InputBox,
 * pickTone() walks the settings dialog into the ringtone picker and feeds back a result, and
 * profile() opens the user's own profile list. JUnit builds a new instance, and so a new fixture,
 * for every test, and stop() tears it down afterwards so no state carries from one test to the
 * next.
 */
package srimax.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xmpp.ServerFixture.ME;
import static xmpp.ServerFixture.PASSWORD;
import static xmpp.ServerFixture.PEER;
import static xmpp.ServerFixture.await;
import static xmpp.ServerFixture.jid;
import static xmpp.ServerFixture.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import adapters.SolidColorAdapter;
import database.messengermodel.MyGroup;
import dataprovider.DataProvider;
import dialogbox.InputBox;
import srp.livehelp.R;
import xmpp.MyDevices;
import xmpp.ServerFixture;
import xmpp.XmppClient;

/**
 * Search, My Groups, the settings, the download and colour pickers and the profile screens, reached from the
 * launcher's menu (and the chat screen) against the messaging-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndProfileTest {

    /**
     * Extra key under which Activity_Chat intents carry the conversation's JID; search results for
     * users, rooms and messages are all checked against it.
     */
    private static final String JID = "srimax.outputmessenger.jabberid";

    private final ServerFixture fixture;

    public SearchAndProfileTest() throws Exception {
        // The constructor declares Exception only because the ServerFixture constructor can throw.
        fixture = new ServerFixture();
    }

    /**
     * Runs after every test, including failing ones, so the fixture is always released.
     */
    @After
    public void stop() {
        fixture.stop();
    }

    /**
     * The click must come first: getNextStartedActivity returns the intent the click started, or
     * null if the item started nothing.
     */
    private Intent menu(int id) {
        shadowOf(fixture.activity).clickMenuItem(id);
        return shadowOf(fixture.activity).getNextStartedActivity();
    }

    private static void answer(String text) {
        // Assumes the latest dialog is an InputBox; any other dialog type makes the cast fail the
        // test.
        InputBox box = (InputBox) ShadowDialog.getLatestDialog();
        box.setInputText(text);
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so work posted by the positive button has run before the caller asserts.
        ServerFixture.idle();
    }

    @Test
    public void searchFindsAUserARoomAndAMessageAndOpensEach() throws Exception {
        fixture.signIn();
        // The message is seeded and awaited in the database, and a room is inserted, so each
        // search category has at least one hit for "b".
        Message sent = fixture.fromPeer("budget review at noon");
        await(() -> fixture.app.getDataBaseAdapter().isMessageThere(sent.getPacketID()));
        ContentValues room = new ContentValues();
        room.put("name", "Budget team");
        room.put("key", "budget@conference.localhost");
        fixture.app.getDataBaseAdapter().insertRoom(room);

        // The activity is built with the intent the launcher started, so it sees the same extras.
        Activity_Search search = Robolectric.buildActivity(Activity_Search.class, menu(R.id.menu_list_search)).setup().get();
        ((EditText) search.findViewById(R.id.activity_search_edittext)).setText("b");
        ExpandableListView list = search.findViewById(R.id.activity_search_listview);
        // Group 0 is the user hits; a null convertView makes the adapter inflate a fresh row.
        View user = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        TextView name = user.findViewById(R.id.layout_user_name);
        assertEquals("Bob Carter", name.getText().toString());
        // "b" matches only the first character of "Bob Carter", so exactly two
        // ForegroundColorSpans are expected over character 0.
        assertEquals(2, ((Spanned) name.getText()).getSpans(0, 1, ForegroundColorSpan.class).length);

        // Groups 0, 1 and 2 are users, rooms and messages; the message hit also carries the packet
        // id so the chat can locate that message.
        assertEquals(jid(PEER), open(search, list, 0).getStringExtra(JID));
        assertEquals("budget@conference.localhost", open(search, list, 1).getStringExtra(JID));
        Intent message = open(search, list, 2);
        assertEquals(jid(PEER), message.getStringExtra(JID));
        assertEquals(sent.getPacketID(), message.getStringExtra("srimax.outputmessenger.messageid"));
    }

    private static Intent open(Activity_Search search, ExpandableListView list, int group) {
        // performItemClick takes a flat position, so the packed position of the group's first
        // child is converted first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(Activity_Chat.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void myGroupMembersAreSavedAndShownAgain() throws Exception {
        fixture.signIn();
        shadowOf(fixture.activity).clickMenuItem(R.id.menu_list_mygroups);
        // The group name is asked for first; the launcher starts Activity_MyGroup only after the
        // answer, so the intent is read afterwards.
        answer("Team");
        Intent intent = shadowOf(fixture.activity).getNextStartedActivity();

        Activity_MyGroup group = Robolectric.buildActivity(Activity_MyGroup.class, intent).setup().get();
        ListView list = group.findViewById(R.id.activity_mygroup_listview);
        // Looking Bob up by display name keeps the test independent of roster order.
        int bob = position(list.getAdapter(), "Bob Carter");
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, bob);
        group.findViewById(R.id.activity_mygroup_button_save).performClick();
        assertTrue(group.isFinishing());

        // Relaunching with the same intent reloads the saved members: Bob, who was clicked, shows
        // the tick, while Carol, never touched, stays invisible.
        group = Robolectric.buildActivity(Activity_MyGroup.class, intent).setup().get();
        list = group.findViewById(R.id.activity_mygroup_listview);
        View row = list.getAdapter().getView(bob, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_add_participant_tick).getVisibility());
        View other = list.getAdapter().getView(position(list.getAdapter(), "Carol Diaz"), null, list);
        assertEquals(View.INVISIBLE, other.findViewById(R.id.layout_add_participant_tick).getVisibility());
    }

    /**
     * Linear scan that casts each item to MyGroupMember; a missing name fails with an
     * AssertionError naming it.
     */
    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (((MyGroup.MyGroupMember) adapter.getItem(i)).displayname.equals(name))
                return i;
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void theDownloadChoiceChangesAutoAcceptAndTheColourBecomesTheChatBackground() throws Exception {
        fixture.signIn();
        // Auto-accept starts on; item 0 of the download dialog turns it off, and readsettings
        // reloads the stored value before the check.
        assertTrue(fixture.app.isAutoAccept());
        shadowOf(fixture.activity).clickMenuItem(R.id.menu_list_downloadsettings);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        fixture.app.getDataBaseAdapter().readsettings();
        assertFalse(fixture.app.isAutoAccept());

        Intent intent = new Intent(fixture.activity, Activity_Chat.class);
        intent.putExtra(JID, jid(PEER));
        Activity_Chat chat = Robolectric.buildActivity(Activity_Chat.class, intent).setup().get();
        shadowOf(chat).clickMenuItem(R.id.menu_chat_background);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // find locates the swatch RecyclerView inside the dialog's view tree.
        RecyclerView swatches = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        SolidColorAdapter adapter = (SolidColorAdapter) swatches.getAdapter();
        // A holder is created and bound for position 3 by hand instead of relying on children laid
        // out by the list.
        SolidColorAdapter.ViewHolder swatch = adapter.onCreateViewHolder(swatches, 0);
        adapter.onBindViewHolder(swatch, 3);
        swatch.itemView.findViewById(R.id.layout_messenger_solidcoloritem_view).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerFixture.idle();
        // The same colour int must reach both the content view's background and the preference,
        // where it is stored as its decimal string.
        assertEquals(-10927032, ((ColorDrawable) chat.findViewById(android.R.id.content).getBackground()).getColor());
        assertEquals("-10927032", fixture.app.valueForKeyFromPreference(ChatBackground.PREF_CHATBACKGROUND));
    }

    /**
     * Walks every group and child of the roster adapter, reading each child as a Cursor and
     * comparing its "name" column.
     */
    private boolean rosterLists(String name) {
        ExpandableListAdapter roster = ((ExpandableListView) fixture.activity.findViewById(R.id.activity_list_listview)).getExpandableListAdapter();
        for (int group = 0; group < roster.getGroupCount(); group++)
            for (int child = 0; child < roster.getChildrenCount(group); child++) {
                Cursor user = (Cursor) roster.getChild(group, child);
                if (name.equals(user.getString(user.getColumnIndex("name"))))
                    return true;
            }
        return false;
    }

    @Test
    public void offlineUsersTurnedOffInTheSettingsLeaveTheRoster() throws Exception {
        fixture.signIn();
        // Waiting for Bob to appear first makes his later disappearance meaningful.
        await(() -> rosterLists("Bob Carter"));
        shadowOf(fixture.activity).clickMenuItem(R.id.menu_list_settings);
        ServerFixture.idle();
        // Item 0 of the settings dialog turns offline users off; Bob is expected to leave, so he
        // must be listed only as an offline user here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> !rosterLists("Bob Carter"));
        fixture.app.getDataBaseAdapter().readsettings();
        assertFalse(fixture.app.getDataBaseAdapter().showofflineuser);
    }

    /** Settings' tone button opens the system's picker, which answers with picked. */
    private Intent pickTone(int button, Uri picked) {
        shadowOf(fixture.activity).clickMenuItem(R.id.menu_list_settings);
        ServerFixture.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ServerFixture.idle();
        // The tone button starts the picker for a result; receiveResult answers with RESULT_OK and
        // the picked URI, where null means the silent choice.
        Intent picker = shadowOf(fixture.activity).getNextStartedActivityForResult().intent;
        shadowOf(fixture.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        return picker;
    }

    @Test
    public void theChatToneIsPickedFromTheNotificationSoundsAndPlayedAndTheGroupToneCanBeSilent() throws Exception {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ArrayList<MediaPlayer> players = new ArrayList<>();
        // The listener and the media info are registered before sign-in so every player the app
        // creates is captured; the shadow player needs media info for the tone before it can play
        // that data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fixture.app, tone), new ShadowMediaPlayer.MediaInfo(500, 0));
        fixture.signIn();
        // The positive button sets the chat tone and the neutral one the group tone, as the
        // readback at the end confirms.
        Intent picker = pickTone(AlertDialog.BUTTON_POSITIVE, tone);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        assertTrue(picker.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false));
        fixture.column(fixture.fromPeer("ping").getPacketID(), "message");
        // One incoming peer message should create exactly one player, playing the picked tone.
        await(() -> players.size() == 1);
        assertEquals(DataSource.toDataSource(fixture.app, tone), shadowOf(players.get(0)).getDataSource());

        pickTone(AlertDialog.BUTTON_NEUTRAL, null);
        fixture.app.getDataBaseAdapter().readsettings();
        assertEquals(tone, fixture.app.getDataBaseAdapter().uri_chat);
        // The chat tone keeps the picked URI, while the group tone, answered with null, reads back
        // as null.
        assertNull(fixture.app.getDataBaseAdapter().uri_gchat);
    }

    private ListView profile() throws Exception {
        Activity_UserInfo profile = Robolectric.buildActivity(Activity_UserInfo.class, menu(R.id.menu_list_myprofile)).setup().get();
        ListView list = profile.findViewById(R.id.activity_userinfo_listview);
        // The adapter is set asynchronously, so the list is returned only once it exists.
        await(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void thePersonalMessageReachesThePeerAndAnEmptyEmailShowsTheToast() throws Exception {
        fixture.signIn();
        // The peer connection observes ME's presence and vCard from outside the app.
        XMPPConnection peer = fixture.peer();
        ListView list = profile();
        DataProvider provider = new DataProvider();
        assertEquals("alice@example.com", provider.getEmailAddress());
        assertEquals("5550101", provider.getPhoneNo());
        // Row 0 holds the personal message control, row 5 the e-mail edit image and row 6 the
        // device list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.userinfo_psnlmsg).performClick();
        answer("In a meeting");
        // The status is null-checked because the presence may carry none until the update arrives.
        await(() -> peer.getRoster().getPresence(jid(ME)).getStatus() != null
                && peer.getRoster().getPresence(jid(ME)).getStatus().equals("In a meeting"));
        fixture.app.getDataBaseAdapter().readsettings();
        assertEquals("In a meeting", fixture.app.getDataBaseAdapter().personalmsg);

        View edit = list.getAdapter().getView(5, null, list).findViewById(R.id.info_other_label_image_imgview);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        // An empty e-mail is rejected with a toast; the second, valid answer is then saved.
        answer("");
        assertEquals("E-mail is empty", ShadowToast.getTextOfLatestToast());
        edit.performClick();
        answer("alice@work.example");
        // The vCard is reloaded from the peer's side on each poll; the phone number must survive
        // the e-mail change.
        await(() -> {
            VCard vcard = new VCard();
            vcard.load(peer, jid(ME));
            return "alice@work.example".equals(vcard.getEmailWork()) && "5550101".equals(vcard.getPhoneWork("CELL"));
        });
        assertEquals("alice@work.example", provider.getEmailAddress());
    }

    @Test
    public void anotherDeviceIsListedAndSignedOut() throws Exception {
        fixture.signIn();
        // A second login as ME under the resource "Desktop"; automatic presence is off so the test
        // sends its own presence carrying the MyDevices extension.
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", XmppClient.PORT, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSendPresence(false);
        XMPPConnection desktop = new XMPPConnection(config);
        desktop.connect();
        desktop.login(ME, PASSWORD, "Desktop");
        Presence presence = new Presence(Presence.Type.available);
        DefaultPacketExtension device = new DefaultPacketExtension(MyDevices.ELEMENT, MyDevices.NAMESPACE);
        device.setValue("nid", "3");
        device.setValue("detail", "Windows desktop");
        device.setValue("location", "12.97,77.59");
        presence.addExtension(device);
        desktop.sendPacket(presence);
        // Two devices are expected: this client and the desktop.
        await(() -> fixture.app.client.devices.getDevices().size() == 2);

        ListView list = profile();
        TextView devices = list.getAdapter().getView(6, null, list).findViewById(R.id.info_other_label_image_txtview);
        Spanned text = (Spanned) devices.getText();
        assertTrue(text.toString().contains("Windows desktop"));
        // The device text holds one ImageSpan, and its clickable spans are either the sign-out
        // label or "Location".
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        ClickableSpan signOut = null;
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            String label = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            if (label.equals(fixture.activity.getString(R.string.sign_out)))
                signOut = span;
            else
                assertEquals("Location", label);
        }
        // If no span carried the sign-out label, signOut stays null and this call fails the test.
        signOut.onClick(devices);
        // Confirming the dialog must disconnect the desktop and shrink the device list back to
        // one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerFixture.idle();
        await(() -> !desktop.isConnected());
        await(() -> fixture.app.client.devices.getDevices().size() == 1);
    }
}
