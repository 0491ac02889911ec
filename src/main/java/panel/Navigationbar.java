/*
 * Builds a coloured title bar in code. The constructor fixes its size and colour and adds a
 * single-line white title; later calls set the title's text and position. Until
 * setTitleLayoutParams is called, the title has no layout rules and sits at the top left.
 */
package panel;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import srp.livehelp.R;

/**
 * A title bar, full width and 50dp high, in the theme colour. Callers add their own views and
 * place the title among them with setTitleLayoutParams.
 */
public class Navigationbar extends RelativeLayout {

    private TextView txtview_title = null;

    public Navigationbar(Context context) {
        super(context);
        // 50dp converted to pixels by the display density, e.g. 150 px at density 3.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setBackgroundColor(ContextCompat.getColor(context, R.color.theme));

        txtview_title = new TextView(context);
        txtview_title.setTextColor(Color.WHITE);
        txtview_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Vertical centring shows only when the title view is as tall as the bar, which its layout
        // params decide.
        txtview_title.setGravity(Gravity.CENTER_VERTICAL);
        txtview_title.setSingleLine(true);
        // A long title ends in an ellipsis on one line instead of wrapping.
        txtview_title.setEllipsize(TextUtils.TruncateAt.END);
        addView(txtview_title);
    }

    public void setTitle(String title) {
        txtview_title.setText(title);
    }

    public void setTitleLayoutParams(RelativeLayout.LayoutParams params) {
        txtview_title.setLayoutParams(params);
    }
}
