/*
 * Starts MessagingServer on loopback from the demo account list, stores the first demo account as
 * the saved sign-in, then builds and shows Activity_list so the program signs in without the form.
 * Once the client is authenticated, has asked for its log and has stored a wall URL, a WallServer
 * is started on that URL's port. Then the window's view tree is printed and drawn into a 480×800
 * PNG. The settings must be written and read back before the activity is built, and the wall can
 * only start after sign-in, because its port comes from the stored preference.
 */
package srimax.outputmessenger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.ContentValues;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import standin.messaging.MessagingServer;
import standin.wall.WallServer;
import xmpp.ServerFixture;
import xmpp.XmppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the messaging-server stand-in on loopback with the demo accounts, then the program under
 * Robolectric, the way Android would: the application, then its launcher activity, signed in as the
 * first demo account, and the wall-server stand-in with the demo wall at the address the sign-in gave.
 * Prints what the screen shows and saves a screenshot to target/screen.png.
 * Asserts nothing.
 * Run: mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        MessagingServer server = new MessagingServer("localhost", new File("stubs/standin/messaging/demo-accounts.txt"));
        // Listens on XmppClient.PORT, the port constant of the program's own client class, so the
        // program reaches it without any port setting.
        server.start(XmppClient.PORT);
        ContentValues account = new ContentValues();
        account.put("host", "localhost");
        account.put("username", ServerFixture.ME);
        account.put("password", ServerFixture.PASSWORD);
        // updatesettings writes the account, and readsettings loads it back into the adapter; both
        // run before the activity exists, so the launcher starts with saved credentials.
        MyApplication.appInstance.getDataBaseAdapter().updatesettings(account);
        MyApplication.appInstance.getDataBaseAdapter().readsettings();
        // setup() runs create, start and resume; visible() attaches the decor view to a window so
        // it can later be measured and drawn.
        Activity activity = Robolectric.buildActivity(Activity_list.class).setup().visible().get();
        // All three must hold: the wall URL is stored during sign-in, and it must not be null
        // because the next step parses it into a URL.
        ServerFixture.await(() -> MyApplication.appInstance.client.isAuthenticated() && MyApplication.appInstance.client.isLogrequested()
                && MyApplication.appInstance.valueForKeyFromPreference("PreferenceWallUrl") != null);
        // the wall stand-in where the sign-in info points
        WallServer wall = new WallServer(new File("stubs/standin/wall/demo-wall.json"));
        // Only the port of the stored URL is used; the host part is taken as it is.
        wall.start(new URL(MyApplication.appInstance.valueForKeyFromPreference("PreferenceWallUrl")).getPort());
        // The half second gives background work time to reach the wall server before
        // ServerFixture.idle and the view dump.
        Thread.sleep(500);
        ServerFixture.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Exact 480×800 measure specs plus a layout to the same bounds give the tree a real size
        // before draw; NATIVE graphics mode makes the canvas produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
        // Shutdown runs in this order: messaging server, then client disconnect, then wall.
        server.stop();
        MyApplication.appInstance.client.disconnect();
        wall.stop();
    }

    /**
     * Walks the tree depth first, adding two spaces of indent per level; a view that is INVISIBLE
     * or GONE is skipped with its whole subtree, and every TextView subclass, such as a Button,
     * shows its text in quotes.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
