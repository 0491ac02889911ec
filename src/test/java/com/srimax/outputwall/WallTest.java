/*
 * Drives the wall screen end to end under Robolectric. Setup signs in through ServerFixture,
 * starts a WallServer on the port taken from the wall URL preference, and opens Activity_Wall from
 * the launcher's menu. It then waits for the seven posts of the demo file. Each test acts on rows
 * rebuilt fresh from the list adapter by post and comment. Results are awaited with waitFor,
 * because wall requests finish on other threads and reach the views only through the main looper.
 * The server must be listening before openWall runs, since the feed is fetched when the screen
 * opens.
 */
package com.srimax.outputwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xmpp.ServerFixture.find;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.wall.WallServer;

import views.PollResultView;
import xmpp.ServerFixture;

/**
 * The wall, opened from the launcher's menu, against its stand-in server seeded with the demo wall;
 * the user is alice, signed in to the messaging-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    private ServerFixture fixture;
    /**
     * Started in startWall and stopped in stopWall before the fixture, so each test reads the same
     * seeded posts.
     */
    private WallServer server;
    /**
     * Reassigned by every openWall, so after a reopen the helpers read the new screen.
     */
    private Activity_Wall activity;

    /** Signed in, the wall stand-in where the sign-in info points, and the wall opened from the launcher's menu. */
    @Before
    public void startWall() throws Exception {
        fixture = new ServerFixture();
        fixture.signIn();
        // The posts in this JSON file are the ones the tests refer to by post_id, "1" through "7".
        server = new WallServer(new File("stubs/standin/wall/demo-wall.json"));
        // The port comes from the app's own wall URL preference, so the app's requests reach this
        // server; the URL constructor throws if the preference is not a URL.
        server.start(new URL(fixture.app.valueForKeyFromPreference("PreferenceWallUrl")).getPort());
        openWall();
    }

    private void openWall() throws Exception {
        // The click only records the intent the launcher would start; the next line builds the
        // activity from it.
        shadowOf(fixture.activity).clickMenuItem(srp.livehelp.R.id.menu_list_wall);
        // getNextStartedActivity consumes the recorded intent, so a second openWall needs a second
        // menu click; setup() runs create, start and resume.
        activity = Robolectric.buildActivity(Activity_Wall.class, shadowOf(fixture.activity).getNextStartedActivity()).setup().get();
        // Seven rows is the whole demo feed, and waiting for it also proves the fetch finished.
        waitFor(() -> list(activity).getCount() == 7);
    }

    @After
    public void stopWall() {
        // The wall server is stopped first, while the fixture it was configured from is still
        // running.
        server.stop();
        fixture.stop();
    }

    @Test
    public void theWallShowsItsPostsAfterSigningOutAndInAgain() throws Exception {
        shadowOf(fixture.activity).clickMenuItem(srp.livehelp.R.id.menu_list_signout);
        // Signing in again before the old connection has closed could race with the sign-out.
        ServerFixture.await(() -> !fixture.app.client.isConnected());
        fixture.signIn();
        // The reopen asserts again that all seven posts load, which is the whole check of this
        // test.
        openWall();
    }

    @Test
    public void feedShowsMessagePollAwardAndAnnouncementPosts() {
        // newest first: posts 7 to 1
        int[] types = new int[7];
        // Each row's view type is read straight from the adapter, without building the row.
        for (int i = 0; i < 7; i++)
            types[i] = list(activity).getAdapter().getItemViewType(i);
        // The expected adapter view type of each row, from the newest post down to the oldest.
        assertArrayEquals(new int[]{7, 3, 2, 6, 1, 4, 0}, types);
        assertEquals("Bob", text(post("1").findViewById(R.id.layout_header_name)));
        View award = post("5");
        // The award post's recycler holds two entries.
        assertEquals(2, ((RecyclerView) award.findViewById(R.id.layout_awardview_recyclerview)).getAdapter().getItemCount());
        View attachments = post("2");
        assertEquals(1, ((RecyclerView) attachments.findViewById(R.id.layout_attachments_recyclerview)).getAdapter().getItemCount());
        // The label is the second child of the first attachment row, and it shows the file name.
        assertEquals("report", text(((ViewGroup) ((ViewGroup) attachments.findViewById(R.id.layout_attachmentview2)).getChildAt(0)).getChildAt(1)));
    }

    @Test
    public void likeUnlikeAndTheLikers() throws Exception {
        // The like goes to the server, so the count changes only after its reply has been posted
        // back to the main thread.
        post("1").findViewById(R.id.post_footer_like).performClick();
        // The count moves from 1 to 2, so the post starts with one other liker.
        waitFor(() -> text(post("1").findViewById(R.id.post_footer_likecount)).equals("2"));
        post("1").findViewById(R.id.post_footer_likecountparent).performClick();
        // The likers dialog lists the earlier liker first, then the signed-in user.
        assertArrayEquals(new CharSequence[]{"Carol", "Alice"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // A second click on the same button takes the like back, so the count returns to 1.
        post("1").findViewById(R.id.post_footer_like).performClick();
        waitFor(() -> text(post("1").findViewById(R.id.post_footer_likecount)).equals("1"));
    }

    @Test
    public void deletingOnesOwnPost() throws Exception {
        ((View) post("2").findViewById(R.id.layout_header_name).getParent()).performLongClick();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // The newest root view is the menu just opened, so the ListView is searched for there.
        ListView menu = find(windows.getRootView(names[names.length - 1]), ListView.class);
        // The first menu item leads to a confirmation dialog, which the next steps accept.
        menu.performItemClick(null, 0, 0);
        // Idling 200 ms lets the menu close and the confirmation dialog be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both checks are needed: a count of 6 alone would not prove that post 2 is the one
        // removed.
        waitFor(() -> list(activity).getCount() == 6 && position(list(activity), "post_id", "2") == -1);
    }

    @Test
    public void pollVoteAndItsResults() throws Exception {
        // Post 3 is the poll; its answers start as radio buttons.
        View poll = post("3");
        ((RadioButton) pollAnswers(poll).getChildAt(0)).performClick();
        poll.findViewById(R.id.layout_post_poll_submit).performClick();
        // After the vote is submitted, the answer rows are replaced by PollResultView rows, which
        // marks the server's reply.
        waitFor(() -> pollAnswers(post("3")).getChildAt(0) instanceof PollResultView);
        String[] counts = new String[3];
        for (int i = 0; i < 3; i++)
            counts[i] = text(((ViewGroup) ((ViewGroup) pollAnswers(post("3")).getChildAt(i)).getChildAt(1)).getChildAt(1));
        // The user's vote puts 1 on the first answer; the second answer already had one vote and
        // the third has none.
        assertArrayEquals(new String[]{"1", "1", "0"}, counts);
    }

    @Test
    public void acknowledgingAnAnnouncement() throws Exception {
        post("6").findViewById(R.id.layout_post_ackfooter_ackbutton).performClick();
        // The acknowledgement count goes from 1 to 2 once the server has answered.
        waitFor(() -> text(post("6").findViewById(R.id.layout_post_ackfooter_ackcount)).equals("2"));
        ViewSwitcher switcher = post("6").findViewById(R.id.layout_post_ackfooter_switcher);
        // The switcher then shows the acknowledged view instead of the button.
        assertEquals(R.id.layout_post_ackfooter_ackedview, switcher.getCurrentView().getId());
    }

    @Test
    public void downloadingAnAttachment() throws Exception {
        ((ViewGroup) ((ViewGroup) post("2").findViewById(R.id.layout_attachmentview2)).getChildAt(0)).getChildAt(1).performClick();
        // The file is expected in the app's external downloads directory, under the attachment's
        // name plus ".txt".
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.txt");
        // The toast names the saved path, and it appears only after the download has finished.
        waitFor(() -> ("Saved to " + file.getPath()).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Quarterly report: sales up 4%.\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void theAuthorsWall() throws Exception {
        ((View) post("1").findViewById(R.id.layout_header_name).getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity_WallUser wall = Robolectric.buildActivity(Activity_WallUser.class, intent).setup().get();
        assertEquals("Bob", wall.getTitle().toString());
        // The author's wall holds two posts, fetched asynchronously like the main feed.
        waitFor(() -> list(wall).getCount() == 2);
        // Post 4 is the newest of the two, so it sits at position 0.
        assertEquals(0, position(list(wall), "post_id", "4"));
    }

    @Test
    public void commentsListLikeUnlikeAndDelete() throws Exception {
        post("1").findViewById(R.id.post_footer_comment).performClick();
        // The comments dialog's whole content view is the ListView of comments.
        ListView comments = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The comments are fetched after the dialog opens, so their number is awaited.
        waitFor(() -> comments.getCount() == 2);
        assertEquals("Glad to be here", text(comment(comments, "c1").findViewById(R.id.layout_comment_message)));
        // A like on c2 raises its count from 1 to 2, and the button then reads "Unlike".
        comment(comments, "c2").findViewById(R.id.layout_comment_like).performClick();
        waitFor(() -> text(comment(comments, "c2").findViewById(R.id.layout_comment_likecount)).equals("2"));
        assertEquals("Unlike", text(comment(comments, "c2").findViewById(R.id.layout_comment_like)));
        comment(comments, "c2").findViewById(R.id.layout_comment_like).performClick();
        waitFor(() -> text(comment(comments, "c2").findViewById(R.id.layout_comment_likecount)).equals("1"));

        View own = comment(comments, "c1");
        // A click on the user's own comment reveals its delete control.
        comments.performItemClick(own, 0, 0);
        // the row reused for carol's comment offers no delete
        comments.getAdapter().getView(position(comments, "comment_id", "c2"), own, comments);
        assertEquals(View.GONE, own.findViewById(R.id.layout_comment_delete).getVisibility());
        // The row is bound back to c1 and clicked again, to show the delete control for the user's
        // own comment.
        comments.getAdapter().getView(position(comments, "comment_id", "c1"), own, comments);
        comments.performItemClick(own, 0, 0);
        assertEquals(View.VISIBLE, own.findViewById(R.id.layout_comment_delete).getVisibility());
        own.findViewById(R.id.layout_comment_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checking that c1 is absent proves the remaining row is c2, not the deleted one.
        waitFor(() -> comments.getCount() == 1 && position(comments, "comment_id", "c1") == -1);
    }

    private static ListView list(Activity_Wall wall) {
        return wall.findViewById(R.id.activity_wall_listview);
    }

    /**
     * Scans the adapter's rows in order; getItem returns the Cursor moved to row i, and the first
     * row whose column equals id wins. It returns -1 when no row matches.
     */
    private static int position(ListView list, String column, String id) {
        for (int i = 0; i < list.getCount(); i++) {
            Cursor cursor = (Cursor) list.getAdapter().getItem(i);
            if (cursor.getString(cursor.getColumnIndex(column)).equals(id))
                return i;
        }
        return -1;
    }

    // the post's row as the feed shows it now
    private View post(String post_id) {
        ListView list = list(activity);
        // A null convertView makes the adapter build a new row from the current data, so nothing
        // left over from an earlier bind can show.
        return list.getAdapter().getView(position(list, "post_id", post_id), null, list);
    }

    // the answers (choices or results) of a poll row
    private static ViewGroup pollAnswers(View poll) {
        // The answers are the second child of the poll view: radio buttons before a vote, result
        // rows after it.
        return (ViewGroup) ((ViewGroup) poll.findViewById(R.id.layout_post_pollview)).getChildAt(1);
    }

    private static View comment(ListView comments, String comment_id) {
        // Built fresh, like post, from the comment's current cursor row.
        return comments.getAdapter().getView(position(comments, "comment_id", comment_id), null, comments);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // runs posted work until done holds; wall requests run on their own threads
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s from the first call.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task queued on the main looper, including results that background threads
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // Fails once the deadline has passed without done holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The pause lets background request threads make progress between checks.
            Thread.sleep(20);
        }
    }
}
