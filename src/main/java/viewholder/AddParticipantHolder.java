/*
 * Looks up and keeps the name, avatar and tick views of a layout_add_participant row. findViewById
 * returns null for any id the row lacks, so a field can stay null.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import srp.livehelp.R;

/**
 * A row of layout_add_participant: avatar, name and a selection tick.
 */
public class AddParticipantHolder {

    protected TextView  txtview_name    = null;
    protected ImageView imgview_avatar  = null,
                        imgview_tick    = null;

    public AddParticipantHolder(View view) {
        txtview_name    = (TextView) view.findViewById(R.id.layout_add_participant_name);
        imgview_avatar  = (ImageView) view.findViewById(R.id.layout_add_participant_avatar);
        imgview_tick    = (ImageView) view.findViewById(R.id.layout_add_participant_tick);
    }
}
