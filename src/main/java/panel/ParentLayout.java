/*
 * A RelativeLayout made clickable in its constructor; a clickable view consumes the touch events
 * inside its bounds.
 */
package panel;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The panel of a dialog drawn over a scrim; it takes the touches that land on it, so they don't
 * fall through to the scrim behind.
 */
public class ParentLayout extends RelativeLayout {

    public ParentLayout(Context context) {
        super(context);
        setClickable(true);
    }
}
