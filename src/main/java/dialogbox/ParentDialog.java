/*
 * Keeps the context and resources of a themed Dialog for subclasses that build their views in
 * code.
 */
package dialogbox;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;

/**
 * Base for dialogs that build their content in code. Subclasses call initcontentview() themselves,
 * once their own fields are set.
 */
public abstract class ParentDialog extends Dialog {

    protected Context   context     = null;
    protected Resources resources   = null;

    public ParentDialog(Context context, int theme) {
        super(context, theme);
        // getContext() is the dialog's themed context, so resources looked up through it follow
        // the theme passed in.
        this.context    = getContext();
        resources       = this.context.getResources();
    }

    protected abstract void initcontentview();
}
