/*
 * Hands comment, user-list and attachment requests from post views to their host.
 */
package callback;

import database.models.PostAttachments;

public interface PostCallback {

    void showComments(String post_id);

    // users: a JSON array of {"user_id", "name"} objects
    void showUsers(String users);

    void openAttachment(PostAttachments attachment);
}
