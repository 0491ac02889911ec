/*
 * Lets chat views request an acknowledgement list or a message display.
 */
package callbacks;

import android.view.View;

public interface FragmentChatCallback {

    void showAcknowledgedUsers(String messageid, View anchor);

    void showMessage(String message);
}
