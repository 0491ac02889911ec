/*
 * Stacks the answer text above a row that holds a horizontal progress bar and the vote count. The
 * caller gives each view the highest count as its max and the answer's own count as its progress.
 * For example, 3 votes with a top answer of 6 fills half the bar, and the top answer always fills
 * it whole.
 */
package views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One poll answer with its vote count and a bar measured against the most voted answer.
 */
public class PollResultView extends LinearLayout {

    private TextView txtview_answer = null;
    private TextView txtview_count = null;
    private ProgressBar progressBar = null;

    public PollResultView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        txtview_answer = new TextView(context);
        addView(txtview_answer);

        LinearLayout row = new LinearLayout(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Width 0 with weight 1 lets the bar take all the width the count text leaves over, so the
        // bar and count share one line.
        row.addView(progressBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        txtview_count = new TextView(context);
        // These padding values are raw pixels, not density-independent units.
        txtview_count.setPadding(16, 0, 16, 0);
        row.addView(txtview_count);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAnswer(String answer) {
        txtview_answer.setText(answer);
    }

    public void setCount(short count) {
        txtview_count.setText(String.valueOf(count));
    }

    public void setProgress(short progress) {
        progressBar.setProgress(progress);
    }

    /**
     * ProgressBar.setMax takes an int, so the short widens without loss; a max of 0 leaves the bar
     * empty.
     */
    public void setMaxProgress(short max) {
        progressBar.setMax(max);
    }
}
