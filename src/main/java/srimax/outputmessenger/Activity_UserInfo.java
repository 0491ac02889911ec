package srimax.outputmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import adapters.UserInfoAdapter;
import callbacks.UserInfoCallback;
import database.DataBaseAdapter;
import dialogbox.InputBox;
import general.DeviceInfo;
import general.Pair;
import srp.livehelp.R;
import util.ActivityUtil;

/**
 * A user's profile from their vCard (extra srimax.outputmessenger.jabberid): avatar, personal
 * message, name, user id, group, mobile and e-mail. The own profile also lists the account's
 * devices and lets the user change the avatar (published as the vCard photo), the personal message
 * (sent as presence status, kept in Settings) and, where the server allows it, e-mail and mobile
 * (kept in the vCard on the server).
 */
public class Activity_UserInfo extends AppCompatActivity implements UserInfoCallback {

    private static final int REQUEST_IMAGE = 1;

    private MyApplication app = null;
    private DataBaseAdapter dbAdapter = null;
    private String jabberid = null;
    private boolean myprofile = false;
    private ListView listview = null;
    private UserInfoAdapter adapter = null;
    private ArrayList<Object> data = new ArrayList<Object>();
    private ArrayList<DeviceInfo> list_devices = new ArrayList<DeviceInfo>();
    private VCard vcard = new VCard();

    private BroadcastReceiver receiver_devices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            list_devices.clear();
            list_devices.addAll(app.client.devices.getDevices());
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        app = (MyApplication) getApplication();
        dbAdapter = app.getDataBaseAdapter();
        jabberid = getIntent().getStringExtra("srimax.outputmessenger.jabberid");
        myprofile = jabberid.equalsIgnoreCase(dbAdapter.myjabberid);
        setTitle(myprofile ? R.string.my_profile : R.string.profile);
        listview = (ListView) findViewById(R.id.activity_userinfo_listview);
        list_devices.addAll(app.client.devices.getDevices());
        ContextCompat.registerReceiver(this, receiver_devices, new IntentFilter("Devices Refresh"), ContextCompat.RECEIVER_NOT_EXPORTED);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    vcard.load(app.client.getConnection(), jabberid);
                    if (vcard.getAvatar() != null)
                        app.saveAvatar(StringUtils.parseName(jabberid), vcard.getAvatar());
                    if (myprofile)
                        app.saveMyDetails(vcard);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed())
                            show();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver_devices);
        super.onDestroy();
    }

    /**
     * The rows UserInfoAdapter expects: the jid, name, user id, group, mobile (4), e-mail (5) and,
     * on the own profile, the devices.
     */
    private void show() {
        String group = jabberid;
        Cursor cursor = dbAdapter.getUserInfo(jabberid, new String[]{"usergroup"});
        if (cursor.moveToFirst())
            group = cursor.getString(0);
        cursor.close();
        data.add(jabberid);
        data.add(new Pair("name", myprofile ? app.getMyDisplayName() : dbAdapter.getName(jabberid)));
        data.add(new Pair("name", StringUtils.parseName(jabberid)));
        data.add(new Pair("groupname", group));
        data.add(new Pair("mobile", text(vcard.getPhoneWork("CELL"))));
        data.add(new Pair("email", text(vcard.getEmailWork())));
        if (myprofile)
            data.add(new Pair(UserInfoAdapter.DEVICEINFO, list_devices));
        adapter = new UserInfoAdapter(this, data, this);
        adapter.setMyprofile(myprofile);
        adapter.setPersonalMessage(dbAdapter.getPersonalMessage(jabberid));
        listview.setAdapter(adapter);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void chooseProfileImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || intent == null || intent.getData() == null)
            return;
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null)
            return;
        bitmap = Bitmap.createScaledBitmap(bitmap, MyApplication.CROPSIZE, MyApplication.CROPSIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] bytes = out.toByteArray();
        app.saveAvatar(dbAdapter.myuserid, bytes);
        vcard.setEncodedImage(StringUtils.encodeBase64(bytes));
        saveVCard();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void editPersonalMessage() {
        final InputBox inputBox = new InputBox(this, getString(R.string.personal_message));
        inputBox.setInputText(dbAdapter.personalmsg);
        inputBox.setOkButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String message = inputBox.getInputText().trim();
                dbAdapter.update_personalmessage(message);
                if (app.client.isAuthenticated())
                    app.client.sendPacket(new Presence(Presence.Type.available, message, 1, Presence.Mode.available));
                adapter.notifyDataSetChanged();
            }
        });
        inputBox.setCancelButton(getString(R.string.cancel), null);
        inputBox.show();
    }

    @Override
    public void updateEmailAndMobile(String email, String mobile) {
        vcard.setEmailWork(email);
        vcard.setPhoneWork("CELL", mobile);
        data.set(4, new Pair("mobile", mobile));
        data.set(5, new Pair("email", email));
        adapter.notifyDataSetChanged();
        saveVCard();
        app.saveMyDetails(vcard);
    }

    /**
     * The whole vCard goes back to the server, which keeps it.
     */
    private void saveVCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    vcard.save(app.client.getConnection());
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityUtil.showToast(Activity_UserInfo.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
