/*
 * Builds an AlertDialog around one single-line EditText created in the constructor. Callers give
 * the title there, add buttons, a hint and starting text, and read the typed text back with
 * getInputText.
 */
package dialogbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * A titled dialog with one line of text input and OK / cancel buttons.
 */
public class InputBox extends AlertDialog {

    private EditText editText = null;

    public InputBox(Context context, String title) {
        super(context);
        setTitle(title);
        editText = new EditText(context);
        editText.setSingleLine(true);
        // Converts 20 dp to pixels for the screen, e.g. 40 px at density 2.0. The field gets that
        // padding left and right, half of it on top and none below.
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        setView(editText, spacing, spacing / 2, spacing, 0);
    }

    public void setOkButton(String text, DialogInterface.OnClickListener listener) {
        // AlertDialog calls the listener on click and then dismisses the dialog.
        setButton(BUTTON_POSITIVE, text, listener);
    }

    public void setCancelButton(String text, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    public void setHintText(String hint) {
        editText.setHint(hint);
    }

    public void setInputText(String text) {
        editText.setText(text);
    }

    public String getInputText() {
        return editText.getText().toString();
    }

    public EditText getEditText() {
        return editText;
    }
}
