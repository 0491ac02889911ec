/*
 * Reads one attachment description from a post's attachments JSON and classifies it by extension
 * as photo or video. It is never stored, so the cursor, save and delete hooks do nothing.
 */
package database.models;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a post's attachments array: {"file_name", "file_type" (the extension), "encrypt_key"}.
 */
public class PostAttachments extends Model {

    public String file_name = "";
    public String file_type = "";
    public String encrypt_key = "";

    @Override
    public void bind(Cursor cursor) {

    }

    @Override
    public void bind(JSONObject jsonObject) throws JSONException {
        file_name = jsonObject.getString("file_name");
        // Lower-cased here so the checks below treat JPG like jpg.
        file_type = jsonObject.getString("file_type").toLowerCase();
        encrypt_key = jsonObject.getString("encrypt_key");
    }

    public boolean isPhoto() {
        // matches must cover the whole string, so jpg passes but jpgx does not.
        return file_type.matches("jpg|jpeg|png|gif|bmp|webp");
    }

    public boolean isVideo() {
        return file_type.matches("mp4|3gp|mkv|webm|mov");
    }

    @Override
    public void save() {

    }

    @Override
    public void delete() {

    }

    @Override
    public void deleterequest() {

    }
}
