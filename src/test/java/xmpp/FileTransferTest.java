/*
 * Each test gets its own ServerFixture, built in the constructor and stopped in @After. The peer
 * side is a Smack FileTransferManager on fixture.peer(), whose listener accepts or rejects offers
 * into an inbox according to an AtomicBoolean. The program's side is checked through its database:
 * one column of the Messages row is read by messageid, which is either the hash that sendFile
 * returns or the stream ID of the peer's offer. It is driven by clicking views in rows built with
 * SingleMessageAdapter. Results are waited for with ServerFixture.await, and a fixed sleep is used
 * only to show that something stays put.
 */
package xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xmpp.ServerFixture.ME;
import static xmpp.ServerFixture.PEER;
import static xmpp.ServerFixture.await;
import static xmpp.ServerFixture.jid;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import adapters.SingleMessageAdapter;
import audio.SCAudioPlayer;
import chats.FileStatus;
import chats.MessageStatus;
import chats.SingleChat;
import manager.DownloadManager;
import srimax.outputmessenger.Activity_Chat;
import srp.livehelp.R;
import thumbnail.Thumbnail;
import xmpp.filetransfer.IncomingFileTransferMonitor;

/**
 * Files between the program and a plain Smack peer through the messaging-server stand-in: sending,
 * receiving, download requests, the download queue, thumbnails and voice notes, driven from the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * Offers go to the full JID with the program's resource, since an XMPP file offer is addressed
     * to one connected resource, not a bare account.
     */
    private static final String ALICE = jid(ME) + "/" + XmppClient.RESOURCE;

    private final ServerFixture fixture;
    /**
     * Keeps the adapter from the last row() call, because the image test calls onClick on that
     * same adapter.
     */
    private SingleMessageAdapter adapter;

    public FileTransferTest() throws Exception {
        fixture = new ServerFixture();
    }

    @After
    public void stop() {
        fixture.stop();
    }

    private SingleChat chat() {
        return fixture.app.getSingleChat(jid(PEER));
    }

    /**
     * Seeding Random with the size makes the content depend only on the size: second.txt and
     * third.txt, both 3000 bytes, hold identical bytes and differ only by name and stream ID.
     */
    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(fixture.app.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * A missing file reads as an empty array, so await conditions on its length can be polled
     * before the transfer has created it.
     */
    private static byte[] bytes(File file) throws Exception {
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    /**
     * Returns the column of the first row with that messageid, or null when there is none; the
     * cursor is closed on every call because these reads are polled many times.
     */
    private String column(String hash, String column) {
        Cursor cursor = fixture.app.getDataBaseAdapter().getMessages(new String[]{column}, "messageid = ?", new String[]{hash});
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /**
     * filestatus holds the enum ordinal as text, so it is compared with String.valueOf(ordinal); a
     * missing row gives null and so false.
     */
    private boolean fileStatus(String hash, FileStatus status) {
        return String.valueOf(status.ordinal()).equals(column(hash, "filestatus"));
    }

    /** The row of a file as the chat screen's adapter shows it. */
    private View row(String hash) {
        // A fresh adapter on a fresh cursor is built on each call, so the row shows the status
        // stored now; setChat comes before getView because the rows are drawn for that chat.
        adapter = new SingleMessageAdapter(fixture.activity,
                fixture.app.getDataBaseAdapter().getMessagesWithDistinctMessageid(jid(PEER)), false);
        adapter.setChat(chat());
        Cursor cursor = adapter.getCursor();
        // A linear scan for the position whose messageid matches; getView with a null convertView
        // inflates a new row view.
        for (int i = 0; i < adapter.getCount(); i++) {
            cursor.moveToPosition(i);
            if (hash.equals(cursor.getString(cursor.getColumnIndex("messageid"))))
                return adapter.getView(i, null, new ListView(fixture.activity));
        }
        throw new AssertionError("no row for " + hash);
    }

    /** The peer's client, accepting offers into inbox while accept is set. */
    private FileTransferManager peerFiles(File inbox, AtomicBoolean accept) throws Exception {
        inbox.mkdirs();
        FileTransferManager manager = new FileTransferManager(fixture.peer());
        // The flag is read when each offer arrives, so setting it later affects only later offers.
        manager.addFileTransferListener(request -> {
            try {
                if (accept.get())
                    request.accept().recieveFile(new File(inbox, request.getFileName()));
                else
                    request.reject();
            } catch (XMPPException e) {
                throw new AssertionError(e);
            }
        });
        return manager;
    }

    /**
     * The returned stream ID is what the tests use as the messageid of the row the program stores
     * for this offer.
     */
    private String offerToMe(FileTransferManager peer, File file) throws Exception {
        OutgoingFileTransfer offer = peer.createOutgoingFileTransfer(ALICE);
        offer.sendFile(file, "from bob");
        return offer.getStreamID();
    }

    @Test
    public void fileSentWhileOfflineArrivesWholeAndAFileFromThePeerToo() throws Exception {
        fixture.signIn();
        File inbox = new File(fixture.app.getCacheDir(), "bob");
        // The peer's listener is registered before the drop, so it is ready when the resend
        // arrives after sign-in.
        FileTransferManager peer = peerFiles(inbox, new AtomicBoolean(true));
        ServerFixture.drop(fixture.app.client.getConnection());
        File report = file("report.pdf", 60000);
        String mine = chat().sendFile(report.getPath(), "figures");
        assertTrue(fileStatus(mine, FileStatus.Local));

        // Signing in through the client directly, not through the fixture, is what makes the
        // program send the file that was stored Local.
        fixture.app.client.signIn();
        await(() -> fileStatus(mine, FileStatus.Successful));
        assertEquals(String.valueOf(MessageStatus.DELIVERD.ordinal()), column(mine, "status"));
        await(() -> bytes(new File(inbox, "report.pdf")).length == report.length());
        assertArrayEquals(bytes(report), bytes(new File(inbox, "report.pdf")));

        File sheet = file("sheet.xls", 40000);
        String theirs = offerToMe(peer, sheet);
        await(() -> fileStatus(theirs, FileStatus.Successful));
        assertArrayEquals(bytes(sheet), bytes(new File(column(theirs, "filepath"))));
        // The size column stores the short formatted string, not a byte count, so it is compared
        // with Formatter's output for the same length.
        assertEquals(Formatter.formatShortFileSize(fixture.app, sheet.length()), column(theirs, "filesize"));
    }

    @Test
    public void aRefusedFileComesOnRequestBothWays() throws Exception {
        // The download setting is set to 0 before sign-in; the test then expects the peer's offer
        // to end Canceled instead of being received.
        fixture.app.getDataBaseAdapter().update_download((short) 0);
        fixture.signIn();
        AtomicBoolean accept = new AtomicBoolean(false);
        File inbox = new File(fixture.app.getCacheDir(), "bob");
        FileTransferManager peer = peerFiles(inbox, accept);
        XMPPConnection bob = fixture.peer();
        // The collector is made before any click, so the request message cannot arrive before
        // anyone is listening; it keeps only messages whose cmd is "66".
        PacketCollector requests = bob.createPacketCollector(
                packet -> packet instanceof Message && "66".equals(((Message) packet).getCmd()));

        // Ours: the offer is refused, the row's Download asks the owner, who offers it again.
        File sheet = file("sheet.xls", 30000);
        String hash = offerToMe(peer, sheet);
        await(() -> fileStatus(hash, FileStatus.Canceled));
        // Clicking the row's download text is what sends the request for the refused file.
        row(hash).findViewById(R.id.file_image_left_drtext).performClick();
        // Waits up to ten seconds; the request must carry the same hash as the refused offer.
        Message request = (Message) requests.nextResult(10000);
        assertEquals(hash, request.getHash());
        // The empty braces make an anonymous subclass so the test can call this constructor, which
        // takes the stream ID; passing the hash again lets the program match the new offer to the
        // same row.
        new OutgoingFileTransfer(bob.getUser(), request.getFrom(), hash, FileTransferNegotiator.getInstanceFor(bob)) {
        }.sendFile(sheet, "");
        await(() -> fileStatus(hash, FileStatus.Successful));
        assertArrayEquals(bytes(sheet), bytes(new File(column(hash, "filepath"))));

        // Theirs: the peer refused our file, then asks for it; our client sends it.
        File report = file("report.pdf", 20000);
        String mine = chat().sendFile(report.getPath(), "");
        // With accept still false the peer rejects our offer, and the row ends in Error.
        await(() -> fileStatus(mine, FileStatus.Error));
        // Accepting is turned on before the request is sent, so the file that the program sends
        // again is received.
        accept.set(true);
        // Built with the same mt, cmd and hash fields as a request, so the program treats it as a
        // request for its own file.
        Message ask = new Message(jid(ME), Message.Type.custom);
        ask.setMt("5");
        ask.setCmd("66");
        ask.setHash(mine);
        bob.sendPacket(ask);
        await(() -> fileStatus(mine, FileStatus.Successful));
        await(() -> bytes(new File(inbox, "report.pdf")).length == report.length());
        assertArrayEquals(bytes(report), bytes(new File(inbox, "report.pdf")));
    }

    @Test
    public void cancelFreesTheQueueForTheNextFile() throws Exception {
        fixture.signIn();
        FileTransferManager peer = peerFiles(new File(fixture.app.getCacheDir(), "bob"), new AtomicBoolean(true));
        PipedOutputStream feed = new PipedOutputStream();
        // The pipe holds 5000 bytes of a declared 1000000, so the program reads them and then
        // blocks, keeping the worker busy on this transfer.
        PipedInputStream stalled = new PipedInputStream(feed, 65536);
        feed.write(new byte[5000]);
        OutgoingFileTransfer slow = peer.createOutgoingFileTransfer(ALICE);
        slow.sendStream(stalled, "big.zip", 1000000, "");
        String big = slow.getStreamID();
        // Waits until the program has registered the transfer, so the two later offers queue
        // behind it.
        await(() -> fixture.app.filetransfers.containsKey(big));
        String second = offerToMe(peer, file("second.txt", 3000));
        String third = offerToMe(peer, file("third.txt", 3000));
        await(() -> fileStatus(second, FileStatus.Waiting) && fileStatus(third, FileStatus.Waiting));

        // The second waits in the queue, so its cancel finds no monitor; the worker keeps serving big.
        row(second).findViewById(R.id.file_image_left_pbar).performClick();
        await(() -> fileStatus(second, FileStatus.Canceled));
        // nor does taking its request out of the queue (the two offers may have queued in either order)
        for (IncomingFileTransferMonitor waiting : ReflectionHelpers.<ArrayBlockingQueue<IncomingFileTransferMonitor>>getField(DownloadManager.getInstance(), "arrayBlockingQueue"))
            if (waiting.getHash().equals(second))
                DownloadManager.getInstance().removeFromQueue(waiting);
        // After 1.5 seconds the third file is still Waiting, which shows that neither cancel nor
        // removal freed the worker.
        Thread.sleep(1500);
        assertTrue(fileStatus(third, FileStatus.Waiting));

        // Cancelling the stalled transfer frees the worker, and the third file then completes.
        row(big).findViewById(R.id.file_image_left_pbar).performClick();
        await(() -> fileStatus(third, FileStatus.Successful));
        assertTrue(fileStatus(big, FileStatus.Canceled));
        assertTrue(fileStatus(second, FileStatus.Canceled));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageDrawnWhileItArrivesGetsItsWholeThumbnailAndOpens() throws Exception {
        fixture.signIn();
        FileTransferManager peer = peerFiles(new File(fixture.app.getCacheDir(), "bob"), new AtomicBoolean(true));
        BufferedImage light = new BufferedImage(100, 75, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < light.getHeight(); y++)
            for (int x = 0; x < light.getWidth(); x++)
                light.setRGB(x, y, 0xc0c0c0 | random.nextInt(0x404040));
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(light, "png", photo);
        PipedOutputStream feed = new PipedOutputStream();
        OutgoingFileTransfer offer = peer.createOutgoingFileTransfer(ALICE);
        // The pipe buffer equals the image size, so the test thread's writes never block.
        offer.sendStream(new PipedInputStream(feed, photo.size()), "photo.png", photo.size(), "");
        String hash = offer.getStreamID();
        await(() -> fixture.app.filetransfers.containsKey(hash));

        // Drawn while only part of it is here: a cut-off thumbnail (black below the top band) is stored.
        String path = column(hash, "filepath");
        // Writes the first third, for example 333 bytes of a 1000-byte PNG, and waits until some
        // of it is on disk before drawing the row.
        feed.write(photo.toByteArray(), 0, photo.size() / 3);
        await(() -> new File(path).length() > 0);
        // Drawing the row makes the program build a thumbnail from the partial file.
        row(hash);
        await(() -> fixture.app.getThumbnailCache(path) != null);
        // The second write starts at size/3 and covers the rest, so the two writes add up to the
        // exact size even when it does not divide by 3, for example 333 + 667.
        feed.write(photo.toByteArray(), photo.size() / 3, photo.size() - photo.size() / 3);
        feed.close();
        await(() -> fileStatus(hash, FileStatus.Successful));
        // once it is whole, the next draw makes the thumbnail from the whole file
        ImageView thumb = row(hash).findViewById(R.id.file_image_left_thumb);
        await(() -> fixture.app.getThumbnailCache(path) != null);
        // The stored thumbnail is found by the name that Thumbnail.getThumbName makes from the
        // file name.
        Bitmap stored = BitmapFactory.decodeFile(fixture.app.getThumbnailPath(Thumbnail.getThumbName("photo.png")));
        // The bottom-left pixel would be black if the cut-off thumbnail were still stored; a red
        // value above 0x80 means it was remade from the whole image.
        assertTrue(Color.red(stored.getPixel(0, stored.getHeight() - 1)) > 0x80);

        // The click goes through the adapter kept from the last row() call and should start an
        // ACTION_VIEW intent whose URI has the app's provider authority.
        adapter.onClick(thumb);
        Intent open = shadowOf(fixture.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("srp.livehelp.provider", open.getData().getAuthority());
    }

    @Test
    public void voiceNotePlaysAndStops() throws Exception {
        fixture.signIn();
        FileTransferManager peer = peerFiles(new File(fixture.app.getCacheDir(), "bob"), new AtomicBoolean(true));
        // Offered while its chat is open: read at once, as a text is.
        Robolectric.buildActivity(Activity_Chat.class,
                new Intent(fixture.app, Activity_Chat.class).putExtra("srimax.outputmessenger.jabberid", jid(PEER))).setup();
        String hash = offerToMe(peer, file("note.wav", 8000));
        await(() -> fileStatus(hash, FileStatus.Successful));
        assertEquals("0", column(hash, "isunread"));
        // Registers a 3000 ms duration with no preparation delay for the stored path, since
        // Robolectric's MediaPlayer shadow cannot prepare a data source that has no media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(column(hash, "filepath")), new ShadowMediaPlayer.MediaInfo(3000, 0));

        View play = row(hash).findViewById(R.id.file_audio_left_audioaction);
        // The player is looked up by the row's time column after the row has been built.
        SCAudioPlayer player = (SCAudioPlayer) fixture.app.file_audios.get(column(hash, "time"));
        // The same button toggles: the first click starts playing, the second stops it.
        play.performClick();
        assertTrue(player.isPlaying());
        play.performClick();
        assertFalse(player.isPlaying());
    }
}
