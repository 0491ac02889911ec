/*
 * Base of the wall models: each model binds from a cursor or server JSON, writes itself to the
 * wall database and asks the server to delete it. The shared request helper makes one POST per
 * call on a new thread. It hands an HTTP 200 JSON body to the given Reply on that thread. It
 * always ends by broadcasting ACTION_REFRESH so open screens can reload from the database.
 */
package database.models;

import android.content.Intent;
import android.database.Cursor;

import config.OutputWallConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import srimax.outputmessenger.MyApplication;

public abstract class Model {

    // sent after every wall request finishes; wall screens requery on it
    public static final String ACTION_REFRESH = "Wall Refresh";

    /**
     * Runs on the request's background thread. A JSONException thrown here is caught and printed
     * by request.
     */
    protected interface Reply {
        void received(JSONObject reply) throws JSONException;
    }

    public abstract void bind(Cursor cursor);

    public abstract void bind(JSONObject jsonObject) throws JSONException;

    public abstract void save();

    public abstract void delete();

    public abstract void deleterequest();

    // no wall model updates, sends or serialises itself yet; User overrides them as empty too
    public void update() {
    }

    public void send() {
    }

    public JSONObject prepareJsonObject() {
        return null;
    }

    /**
     * POSTs {@code params} (key, value, key, value...) with the wall user_id as JSON to the wall
     * server's action on a background thread. While it runs, {@code id} stays in {@code pending}.
     */
    protected static void request(final String action, final Set<String> pending, final String id,
                                  final Reply reply, final String... params) {
        // Added before the thread starts, so a check right after the call already sees the request
        // as running.
        if (pending != null)
            pending.add(id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    OutputWallConfig wallConfig = OutputWallConfig.getInstance();
                    JSONObject body = new JSONObject();
                    body.put("user_id", wallConfig.getUserid());
                    // params are read in pairs, so ("post_id", "7") gives {"user_id": ...,
                    // "post_id": "7"}. A null value removes its key, because JSONObject.put drops
                    // the mapping. An odd count throws, and that is caught below.
                    for (int i = 0; i < params.length; i += 2)
                        body.put(params[i], params[i + 1]);
                    connection = (HttpURLConnection) new URL(wallConfig.getUrl(action)).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // Any other status ends the request without calling reply or logging.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        // The whole body is collected before parsing, since JSONObject needs the
                        // complete text.
                        for (int n; (n = in.read(buffer)) != -1; )
                            bytes.write(buffer, 0, n);
                        in.close();
                        reply.received(new JSONObject(bytes.toString("UTF-8")));
                    }
                } catch (Exception e) {
                    // Network, HTTP and parse failures all end here, and the caller gets no signal
                    // besides the refresh broadcast.
                    e.printStackTrace();
                } finally {
                    if (connection != null)
                        connection.disconnect();
                    // The pending id is cleared and the broadcast sent on success and failure
                    // alike, so the id never outlives the request.
                    if (pending != null)
                        pending.remove(id);
                    MyApplication.appInstance.sendBroadcast(new Intent(ACTION_REFRESH));
                }
            }
        }).start();
    }
}
