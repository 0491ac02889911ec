/*
 * Keeps one header view drawn over the list's top edge and updates it on every layout and scroll.
 * Both paths call configureHeaderView with the adapter position of the first visible row. That
 * method asks the adapter whether to show the header, and if so fills it, measures it and lays it
 * out at the top. dispatchDraw draws it after the rows, so it sits on top. The list registers
 * itself as its own scroll listener and forwards events to any listener a caller sets.
 */
package userinterface;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws a header view pinned over its top edge, filled by the adapter for the
 * first visible position. While needToStop is set (a row is being swiped) the list doesn't take
 * the touch for scrolling.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * State 0 hides the pinned header, 1 shows it.
     */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    /**
     * Public and set from outside; while true, onInterceptTouchEvent returns false, so child rows
     * keep the gesture.
     */
    public boolean              needToStop          = false;

    private PinnedHeaderAdapter adapter             = null;
    private View                headerView          = null;
    private boolean             headerVisible       = false;
    /**
     * The caller's listener; the ListView's real listener is always this view.
     */
    private OnScrollListener    scrollListener      = null;

    public PinnedHeaderListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super because the overridden setOnScrollListener only stores the listener.
        super.setOnScrollListener(this);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        // a TextView without layout params fails on setText once it has been laid out
        if (headerView.getLayoutParams() == null)
            headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter that does not implement PinnedHeaderAdapter leaves this null, which turns the
        // header off in configureHeaderView.
        this.adapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Stored rather than passed on, so the ListView keeps this view as its listener and
        // onScroll can update the header before forwarding.
        scrollListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Subtracting the list's header rows gives an adapter index: with one header row and first
        // visible position 3, the position is 2. While a header row is on top, the value is
        // negative and goes to the adapter as is.
        configureHeaderView(getFirstVisiblePosition() - getHeaderViewsCount());
    }

    private void configureHeaderView(int position) {
        if (headerView == null || adapter == null)
            return;
        // headerVisible also decides whether dispatchDraw draws, so a zero state hides the header
        // without detaching it.
        headerVisible = adapter.getPinnedHeaderState(position) != 0;
        if (headerVisible) {
            adapter.configurePinnedHeader(headerView, position, 255);
            // The width is exactly the list's width; the height may be at most the list's height.
            headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
        }
        // Invalidates even when the header is hidden, so a header drawn earlier is cleared.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible)
            drawChild(canvas, headerView, getDrawingTime());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !needToStop && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null)
            scrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeaderView(firstVisibleItem - getHeaderViewsCount());
        if (scrollListener != null)
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
