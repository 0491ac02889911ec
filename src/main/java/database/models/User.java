/*
 * Moves one user record between a JSON object, a database cursor row and the local user table,
 * keyed by user_id. Data enters the public fields through either bind method, and save writes them
 * back, updating the row when the id already exists and inserting it otherwise. Before writing,
 * save compares the stored image value with the incoming one and drops the cached avatar for that
 * id when they differ, so callers should bind first and then save.
 */
package database.models;

import android.content.ContentValues;
import android.database.Cursor;

import backend.AvatarLoader;

import database.DatabaseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Model {

    /**
     * Column names and JSON keys are the same strings, so both bind methods and save read and
     * write through these constants; renaming one changes all three paths at once.
     */
    public static final String TABLE_NAME = "User";
    public static final String USER_ID = "user_id";
    public static final String GROUP_NAME = "group_name";
    public static final String FIRST_NAME = "first_name";
    public static final String UID = "uid";
    public static final String USER_ROLE = "user_role";
    public static final String USER_IMAGE = "user_image";
    public static final String EMAIL = "email";

    /**
     * Fields start as empty strings, so an instance from getInstance has no null fields before
     * either bind method runs.
     */
    public String user_id = "";
    public String group_name = "";
    public String first_name = "";
    public String uid = "";
    public String user_role = "";
    public String user_image = "";
    public String email = "";


    public static User getInstance() {
        return new User();
    }

    @Override
    public void bind(Cursor cursor) {
        // Columns are found by name, so the query's column order does not matter, but the cursor
        // must already sit on a row.
        this.user_id = cursor.getString(cursor.getColumnIndex(USER_ID));
        this.group_name = cursor.getString(cursor.getColumnIndex(GROUP_NAME));
        this.uid = cursor.getString(cursor.getColumnIndex(UID));
        this.email = cursor.getString(cursor.getColumnIndex(EMAIL));
        this.first_name = cursor.getString(cursor.getColumnIndex(FIRST_NAME));
        this.user_image = cursor.getString(cursor.getColumnIndex(USER_IMAGE));
        this.user_role = cursor.getString(cursor.getColumnIndex(USER_ROLE));

    }

    @Override
    public void bind(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when a key is absent, so a missing key stops binding
        // partway and leaves the fields assigned above it already overwritten.
        this.user_id = jsonObject.getString(USER_ID);
        this.group_name = jsonObject.getString(GROUP_NAME);
        this.uid = jsonObject.getString(UID);
        this.email = jsonObject.getString(EMAIL);
        this.first_name = jsonObject.getString(FIRST_NAME);
        this.user_image = jsonObject.getString(USER_IMAGE);
        this.user_role = jsonObject.getString(USER_ROLE);
    }

    @Override
    public void save() {

        // user_id is kept out of these values so an update never rewrites the key column; it is
        // added only on the insert path below.
        ContentValues values = new ContentValues();
        values.put(UID, this.uid);
        values.put(GROUP_NAME, this.group_name);
        values.put(FIRST_NAME, this.first_name);
        values.put(EMAIL, this.email);
        values.put(USER_IMAGE, this.user_image);

        values.put(USER_ROLE, this.user_role);

        DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance();

        // The image value already stored for this id is compared with the incoming one; on any
        // difference the avatar held by AvatarLoader for this user is deleted.
        if(!databaseAdapter.getUserImage(this.user_id).equals(this.user_image)){
            AvatarLoader.getInstance().deleteAvatar(this.user_id);
        }

        // The id decides between update and insert, so saving the same user twice leaves a single
        // row.
        if(databaseAdapter.isUser(this.user_id)){
            databaseAdapter.updateUser(values,this.user_id);
        } else{
            values.put(USER_ID,this.user_id);
            databaseAdapter.insertUser(values);
        }

    }

    @Override
    public void delete() {

    }

    @Override
    public void deleterequest() {

    }

    @Override
    public void update() {

    }

    @Override
    public void send() {

    }

    @Override
    public JSONObject prepareJsonObject() {
        return null;
    }
}
