/*
 * Keeps links working in a TextView that sits in a list row, while taps on plain text still reach
 * the row. The touch point is mapped to a character offset. Link spans get LinkMovementMethod's
 * handling; other events are copied, shifted into the row's coordinates and passed to
 * row.onTouchEvent.
 */
package general;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Opens links in the text; any other touch goes to the row the text sits in.
 */
public class ClickableMovementMethod extends LinkMovementMethod {

    private View row;

    public ClickableMovementMethod(View row) {
        this.row = row;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Moves the touch into layout coordinates by removing padding and adding scroll: x 50 with
        // left padding 10 and no scroll gives 40.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        // Finds the line under y, then the character offset nearest x on that line.
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length != 0)
            return super.onTouchEvent(widget, buffer, event);

        // Clears any link highlight left by an earlier press.
        Selection.removeSelection(buffer);
        int[] textAt = new int[2];
        int[] rowAt = new int[2];
        widget.getLocationOnScreen(textAt);
        row.getLocationOnScreen(rowAt);
        MotionEvent rowEvent = MotionEvent.obtain(event);
        // Shifts by the text's offset from the row on screen: text at y 300 and row at y 260 adds
        // 40, so the row sees the touch at its own position.
        rowEvent.offsetLocation(textAt[0] - rowAt[0], textAt[1] - rowAt[1]);
        boolean handled = row.onTouchEvent(rowEvent);
        // The copy from obtain is recycled here; the original event still belongs to the caller.
        rowEvent.recycle();
        return handled;
    }
}
