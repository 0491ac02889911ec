/*
 * Turns a broadcast into a newly built popup dialog shown as an overlay window. It picks the
 * overlay window type for the SDK level, loads either the parcelable message list or the single
 * message's fields from the intent, and then shows the dialog.
 */
package popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import chats.MessageType;

import java.util.ArrayList;

import srp.livehelp.R;

public class PopupReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        final PopupDialog dialog = new PopupDialog(context, R.style.DialogStyle);
        // Before Android O the system-alert type is used; from O on, TYPE_APPLICATION_OVERLAY is
        // the overlay type apps may use.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        else
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        ArrayList<PopupMessage> popupMsgList = intent.getParcelableArrayListExtra("srimax.outputmessenger.popupmessagelist");

        // false because the dialog is not shown yet; onShow selects page 0 afterwards.
        if(popupMsgList != null)
            dialog.addMessages(popupMsgList, false);
        else{
            dialog.addMessage(
                    intent.getStringExtra("srimax.outputmessenger.jabberid"),
                    intent.getStringExtra("srimax.outputmessenger.msg"),
                    intent.getStringExtra("srimax.outputmessenger.name"),
                    intent.getIntExtra("srimax.outputmessenger.chattype",
                            -1),
                    intent.getStringExtra("srimax.outputmessenger.messageid"),
                    intent.getIntExtra("srimax.outputmessenger.messagetype",
                            MessageType.MESSAGE.ordinal()),
                    intent.getStringExtra("srimax.outputmessenger.popuptitle")
            );
        }
        // A failure to show the overlay is swallowed so onReceive still returns normally.
        try {
            dialog.show();
        }catch (Exception e){

        }
    }
}
