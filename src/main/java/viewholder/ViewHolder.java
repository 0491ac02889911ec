/*
 * Subclasses find their views in their constructors and override the one abstract method; this
 * base holds no state of its own.
 */
package viewholder;

import android.database.Cursor;

/**
 * Base of the list-row holders kept as a row view's tag; bindView reads one cursor row.
 */
public abstract class ViewHolder {

    public abstract void bindView(Cursor cursor);
}
