/*
 * Finds the section title view once, by its id in the row; bindView fills nothing here, so the
 * title shows whatever a subclass or caller last set on txtview_title.
 */
package viewholder;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import srp.livehelp.R;

/**
 * A section row of layout_group; subclasses set the title from their own cursor.
 */
public class GroupViewHolder extends ViewHolder {

    protected TextView txtview_title = null;

    public GroupViewHolder(View view) {
        txtview_title = (TextView) view.findViewById(R.id.layout_group_name);
    }

    @Override
    public void bindView(Cursor cursor) {
        // the title column differs per cursor, so subclasses set it
    }
}
