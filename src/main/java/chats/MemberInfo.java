/*
 * Group member record holding a user id and a role. It is built from a JSON object and written
 * back to one under the keys userid and role.
 */
package chats;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo {

    private static final String KEY_USERID = "userid";
    private static final String KEY_ROLE = "role";

    public String userid = null;
    public Role role = Role.NONE;

    public MemberInfo() {
    }

    public MemberInfo(JSONObject object) {
        // A missing userid key leaves the field null.
        userid = object.optString(KEY_USERID, null);
        // A missing role key gives NONE. A role string that names no Role constant makes valueOf
        // throw IllegalArgumentException.
        role = Role.valueOf(object.optString(KEY_ROLE, Role.NONE.name()));
    }

    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_USERID, userid);
            object.put(KEY_ROLE, role.name());
        } catch (JSONException e) {
        }
        return object;
    }
}
