/*
 * Finds a user row's name, group, avatar, status and nid views once, and on each bind copies the
 * Users row into the holder's one User. User then turns the stored presence columns into an online
 * flag and a status icon. getStatusBitmap goes through the UserFormatUtils singleton, so the icons
 * match those it gives elsewhere. bindView sets no view itself.
 */
package viewholder;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import general.UserFormatUtils;

import org.jivesoftware.smack.packet.Presence;

import srp.livehelp.R;

/**
 * A row of layout_user bound from a Users row.
 */
public class UserViewHolder extends ViewHolder {

    protected TextView  txtview_name    = null,
                        txtview_group   = null;
    protected ImageView imgview_avatar  = null,
                        imgview_status  = null,
                        imgview_nid     = null;
    /**
     * One User per holder, overwritten in place on every bind.
     */
    protected User      user            = new User();

    public UserViewHolder(View view) {
        txtview_name    = (TextView) view.findViewById(R.id.layout_user_name);
        txtview_group   = (TextView) view.findViewById(R.id.layout_user_psnlmsg);
        imgview_avatar  = (ImageView) view.findViewById(R.id.layout_user_icon);
        imgview_status  = (ImageView) view.findViewById(R.id.layout_user_statusicon);
        imgview_nid     = (ImageView) view.findViewById(R.id.layout_user_nidicon);
    }

    @Override
    public void bindView(Cursor cursor) {
        user.userid         = cursor.getString(cursor.getColumnIndex("userid"));
        user.name           = cursor.getString(cursor.getColumnIndex("name"));
        user.group          = cursor.getString(cursor.getColumnIndex("usergroup"));
        // presencetype holds the ordinal of a Presence.Type, which XmppClient writes as the
        // available or unavailable ordinal; it fits a short.
        user.presencetype   = cursor.getShort(cursor.getColumnIndex("presencetype"));
        user.presencemode   = cursor.getString(cursor.getColumnIndex("presencemode"));
        // The presencenid column ends up in nid, the value shown by imgview_nid.
        user.nid            = cursor.getInt(cursor.getColumnIndex("presencenid"));
    }

    public static class User {
        public String   userid, name, group, presencemode;
        public short    presencetype;
        public int      nid;

        /**
         * Compares the stored ordinal with Presence.Type.available's, so every other stored type,
         * unavailable included, counts as offline.
         */
        public boolean isOnline() {
            return presencetype == Presence.Type.available.ordinal();
        }

        /**
         * The same icons as the roster: online, mobile or status-mode when online; mobile or
         * offline otherwise.
         */
        public Bitmap getStatusBitmap() {
            // isMobileMode is asked even when presencemode is null or empty, because the offline
            // branch needs its answer first.
            UserFormatUtils format = UserFormatUtils.getInstance();
            boolean mobile = format.isMobileMode(presencemode);
            // For example, offline with a mobile mode gives getUserMobileOffline, and offline
            // otherwise the plain offline bitmap.
            if (!isOnline())
                return mobile ? format.getUserMobileOffline() : format.getOfflineBitmap();
            // An empty mode while online means plain available and wins over the mobile check:
            // XmppClient stores "" for a null or available mode.
            if (presencemode == null || presencemode.isEmpty())
                return format.getOnlineBitmap();
            return mobile ? format.getUserMobileOnline() : format.getStatusBitmap();
        }
    }
}
