// Stand-in for the wall server: posts, polls, awards, announcements, comments and attachments over HTTP on loopback, kept in memory.
package standin.wall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wall app posts JSON {"user_id", ...} to /<action> and gets the changed post or comment back;
 * GET /attachment?key= serves a file. The seed file holds "users", "posts" (with "likes", "acks",
 * "votes" {user: [answer numbers]} and "award_to" as user ids), "comments" (with "likes") and
 * "files" {key: {"text"} or {"base64"}}.
 */
public class WallServer implements HttpHandler {

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> posts = new LinkedHashMap<>();
    private final Map<String, JSONObject> comments = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private HttpServer server = null;

    public WallServer(File seed) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
        JSONArray array = json.getJSONArray("users");
        for (int i = 0; i < array.length(); i++)
            users.put(array.getJSONObject(i).getString("user_id"), array.getJSONObject(i));
        array = json.getJSONArray("posts");
        for (int i = 0; i < array.length(); i++)
            posts.put(array.getJSONObject(i).getString("post_id"), array.getJSONObject(i));
        array = json.getJSONArray("comments");
        for (int i = 0; i < array.length(); i++)
            comments.put(array.getJSONObject(i).getString("comment_id"), array.getJSONObject(i));
        JSONObject seedFiles = json.getJSONObject("files");
        for (Iterator<String> keys = seedFiles.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject file = seedFiles.getJSONObject(key);
            files.put(key, file.has("base64") ? Base64.getDecoder().decode(file.getString("base64"))
                    : file.getString("text").getBytes("UTF-8"));
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] body;
        try {
            synchronized (this) {
                if (action.equals("attachment")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    body = files.get(URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
                } else {
                    InputStream in = exchange.getRequestBody();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                    JSONObject reply = answer(action, new JSONObject(bytes.toString("UTF-8")));
                    body = reply == null ? null : reply.toString().getBytes("UTF-8");
                }
            }
            if (body == null) {
                status = 404;
                body = new byte[0];
            }
        } catch (SecurityException se) {
            status = 403;
            body = new byte[0];
        } catch (JSONException je) {
            status = 400;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The reply to one action, or null when the post, comment or action is unknown.
     */
    private JSONObject answer(String action, JSONObject request) throws JSONException {
        String me = request.getString("user_id");
        JSONObject post = posts.get(request.optString("post_id"));
        JSONObject comment = comments.get(request.optString("comment_id"));
        switch (action) {
            case "posts":
                JSONArray list = new JSONArray();
                for (JSONObject each : posts.values())
                    if (!request.has("post_by") || each.getString("post_by").equals(request.getString("post_by")))
                        list.put(postView(each, me));
                return new JSONObject().put("users", new JSONArray(users.values())).put("posts", list);
            case "like":
            case "unlike":
            case "acknowledge":
                if (post == null)
                    return null;
                String key = action.equals("acknowledge") ? "acks" : "likes";
                Set<String> ids = ids(post.optJSONArray(key));
                if (action.equals("unlike"))
                    ids.remove(me);
                else
                    ids.add(me);
                post.put(key, new JSONArray(ids));
                return postView(post, me);
            case "vote":
                if (post == null)
                    return null;
                JSONArray answers = post.getJSONObject("post_content").getJSONArray("answers");
                JSONArray numbers = new JSONArray();
                for (String id : request.getString("answers").split(","))
                    for (int i = 0; i < answers.length(); i++)
                        if (answers.getJSONObject(i).getString("id").equals(id))
                            numbers.put(i + 1);
                if (!post.has("votes"))
                    post.put("votes", new JSONObject());
                post.getJSONObject("votes").put(me, numbers);
                return postView(post, me);
            case "delete_post":
                if (post == null)
                    return null;
                if (!post.getString("post_by").equals(me))
                    throw new SecurityException();
                posts.remove(post.getString("post_id"));
                for (Iterator<JSONObject> it = comments.values().iterator(); it.hasNext(); )
                    if (it.next().getString("post_id").equals(post.getString("post_id")))
                        it.remove();
                return new JSONObject().put("post_id", post.getString("post_id"));
            case "comments":
                JSONArray commentList = new JSONArray();
                for (JSONObject each : comments.values())
                    if (each.getString("post_id").equals(request.getString("post_id")))
                        commentList.put(commentView(each, me));
                return new JSONObject().put("comments", commentList);
            case "like_comment":
            case "unlike_comment":
                if (comment == null)
                    return null;
                Set<String> likes = ids(comment.optJSONArray("likes"));
                if (action.equals("like_comment"))
                    likes.add(me);
                else
                    likes.remove(me);
                comment.put("likes", new JSONArray(likes));
                return commentView(comment, me);
            case "delete_comment":
                if (comment == null)
                    return null;
                if (!comment.getString("created_by").equals(me))
                    throw new SecurityException();
                comments.remove(comment.getString("comment_id"));
                return new JSONObject().put("comment_id", comment.getString("comment_id"));
        }
        return null;
    }

    private static Set<String> ids(JSONArray array) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; array != null && i < array.length(); i++)
            ids.add(array.getString(i));
        return ids;
    }

    private String name(String user_id) {
        JSONObject user = users.get(user_id);
        return user == null ? user_id : user.optString("first_name");
    }

    // [{"user_id", "name"}] for the user ids in the array
    private JSONArray people(JSONArray array) throws JSONException {
        JSONArray people = new JSONArray();
        for (String id : ids(array))
            people.put(new JSONObject().put("user_id", id).put("name", name(id)));
        return people;
    }

    private JSONObject postView(JSONObject post, String me) throws JSONException {
        String post_id = post.getString("post_id");
        int comments_count = 0;
        for (JSONObject each : comments.values())
            if (each.getString("post_id").equals(post_id))
                comments_count++;
        List<String> input = new ArrayList<>();
        JSONObject votes = post.optJSONObject("votes");
        for (Iterator<String> voters = votes == null ? new ArrayList<String>().iterator() : votes.keys();
             voters.hasNext(); ) {
            String voter = voters.next();
            JSONArray numbers = votes.getJSONArray(voter);
            for (int i = 0; i < numbers.length(); i++)
                input.add(voter + "#" + numbers.getInt(i));
        }
        Set<String> likes = ids(post.optJSONArray("likes"));
        Set<String> acks = ids(post.optJSONArray("acks"));
        return new JSONObject()
                .put("post_id", post_id)
                .put("post_type", post.getString("post_type"))
                .put("post_by", post.getString("post_by"))
                .put("name", name(post.getString("post_by")))
                .put("post_subject", post.optString("post_subject"))
                .put("post_message", post.optString("post_message"))
                .put("post_date", post.optString("post_date"))
                .put("post_content", post.optString("post_content"))
                .put("post_input", String.join(",", input))
                .put("attachments", post.optJSONArray("attachments") == null ? new JSONArray()
                        : post.getJSONArray("attachments"))
                .put("comments_count", comments_count)
                .put("like_count", likes.size())
                .put("is_liked", likes.contains(me))
                .put("liked", people(post.optJSONArray("likes")))
                .put("is_voted", votes != null && votes.has(me))
                .put("ack_count", acks.size())
                .put("is_acknowledge", acks.contains(me))
                .put("ack", people(post.optJSONArray("acks")))
                .put("award_username", people(post.optJSONArray("award_to")));
    }

    private JSONObject commentView(JSONObject comment, String me) throws JSONException {
        Set<String> likes = ids(comment.optJSONArray("likes"));
        return new JSONObject()
                .put("comment_id", comment.getString("comment_id"))
                .put("post_id", comment.getString("post_id"))
                .put("name", name(comment.getString("created_by")))
                .put("message", comment.optString("message"))
                .put("created_by", comment.getString("created_by"))
                .put("created_date", comment.optString("created_date"))
                .put("is_liked", likes.contains(me))
                .put("like_count", likes.size())
                .put("liked", people(comment.optJSONArray("likes")));
    }
}
