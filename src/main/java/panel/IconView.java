/*
 * Built in code only; CENTER crops the drawable when the view is smaller than it.
 */
package panel;

import android.content.Context;
import android.widget.ImageView;

/**
 * An icon showing one drawable, centred without scaling.
 */
public class IconView extends ImageView {

    public IconView(Context context, int drawableRes) {
        super(context);
        setImageResource(drawableRes);
        setScaleType(ScaleType.CENTER);
    }
}
