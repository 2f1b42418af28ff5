/*
 * SocialApi: the private social network stream and the direct messages of the local backend
 * (LocalBackend), a plain stand-in and not the real service. It keeps, for as long as the backend
 * runs, the messages, likes, comments and direct messages the clients sent. The pictures of the
 * stream are uploaded and served by AccountApi (/v1/images/).
 *
 * Both endpoints need the session token (X-EB-Token, see AccountApi); 401 without a valid one.
 *   GET|POST /v2/streams/<pid>/messages/   POST JSON {messages: [{uuid, message, date, hash_tags,
 *                                  anonymous, picture{url}, picture_big{url}}], likes: [{message_uuid,
 *                                  value 1|0}], comments: [{uuid, parent_uuid, message, date}],
 *                                  deleted: [uuid]}: new messages are the sender's (a known uuid
 *                                  is not changed), likes and comments go to known messages, and
 *                                  only the author deletes a message. The answer is the stream of
 *                                  the pid, newest first: {messages: [{uuid, author_id, date,
 *                                  message, hash_tags, picture, picture_big, like_count,
 *                                  comment_count, likes: [{attendee_id, user_name}], comments:
 *                                  [{uuid, parent_uuid, message, attendee_id, anonymous, date}],
 *                                  anonymous, visible}]}; a deleted message stays in it with
 *                                  visible false and no text, so that every client hides it.
 *   GET|POST /v1/message/sync/     POST JSON {version, messages: [{uuid, to, message, timestamp}],
 *                                  read: [uuid]}: messages to attendees of the data are kept (to
 *                                  others: 400), the read flags of messages to the sender are set.
 *                                  The answer is {version, messages: [{uuid, from, to, message,
 *                                  timestamp, read}]}: the sender's messages, sent or received,
 *                                  changed after the version the client sent (none sent: all).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The social stream and direct messages of the local backend (see the top of this file)
 */
public class SocialApi {

    private static final Pattern STREAM_PATH = Pattern.compile("^/v2/streams/([^/]+)/messages/?$");

    private final AccountApi mAccounts;

    /** The messages of each pid's stream, by uuid */
    private final Map<String, Map<String, StreamMessage>> mStreams = new HashMap<>();

    /** The direct messages, by uuid, and the version of the last change */
    private final Map<String, DirectMessage> mDirectMessages = new LinkedHashMap<>();
    private int mDirectVersion;

    private static class StreamMessage {
        final JSONObject json;
        final long author;
        final Map<Long, String> likes = new LinkedHashMap<>();
        final List<JSONObject> comments = new ArrayList<>();
        boolean deleted;

        StreamMessage(JSONObject json, long author) {
            this.json = json;
            this.author = author;
        }
    }

    private static class DirectMessage {
        final JSONObject json;
        int version;

        DirectMessage(JSONObject json, int version) {
            this.json = json;
            this.version = version;
        }
    }

    public SocialApi(AccountApi accounts) {
        mAccounts = accounts;
    }

    /**
     * Serves the endpoints on the server
     */
    public void register(HttpServer server) {
        server.createContext("/v2/streams/", this::onStream);
        server.createContext("/v1/message/sync/", this::onDirectMessageSync);
    }

    // ----- the stream -----

    private void onStream(HttpExchange exchange) throws IOException {
        Matcher path = STREAM_PATH.matcher(exchange.getRequestURI().getPath());
        JSONObject request = readRequest(exchange);
        Long user = mAccounts.sessionUser(exchange);
        if (!path.matches()) {
            send(exchange, 404, "{\"message\":\"no such stream\"}");
            return;
        }
        if (user == null || request == null) {
            send(exchange, user == null ? 401 : 400, "{\"message\":\"no session or bad body\"}");
            return;
        }
        try {
            JSONArray answer = new JSONArray();
            synchronized (this) {
                Map<String, StreamMessage> stream = mStreams.computeIfAbsent(path.group(1), p -> new LinkedHashMap<>());
                JSONArray messages = request.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject sent = messages.getJSONObject(i);
                    String uuid = sent.getString("uuid");
                    if (!stream.containsKey(uuid)) {
                        JSONObject kept = new JSONObject()
                                .put("uuid", uuid)
                                .put("author_id", user)
                                .put("date", sent.getString("date"))
                                .put("message", sent.getString("message"))
                                .put("hash_tags", sent.optJSONArray("hash_tags") != null
                                        ? sent.getJSONArray("hash_tags") : new JSONArray())
                                .put("anonymous", sent.optBoolean("anonymous"))
                                .putOpt("picture", sent.optJSONObject("picture"))
                                .putOpt("picture_big", sent.optJSONObject("picture_big"));
                        stream.put(uuid, new StreamMessage(kept, user));
                    }
                }
                JSONArray likes = request.optJSONArray("likes");
                for (int i = 0; likes != null && i < likes.length(); i++) {
                    JSONObject like = likes.getJSONObject(i);
                    StreamMessage message = stream.get(like.getString("message_uuid"));
                    if (message != null && like.getInt("value") == 1) {
                        message.likes.put(user, mAccounts.attendeeName(user));
                    } else if (message != null) {
                        message.likes.remove(user);
                    }
                }
                JSONArray comments = request.optJSONArray("comments");
                for (int i = 0; comments != null && i < comments.length(); i++) {
                    JSONObject comment = comments.getJSONObject(i);
                    StreamMessage message = stream.get(comment.getString("parent_uuid"));
                    boolean known = false;
                    for (JSONObject c : message != null ? message.comments : new ArrayList<JSONObject>()) {
                        known |= c.getString("uuid").equals(comment.getString("uuid"));
                    }
                    if (message != null && !known) {
                        message.comments.add(new JSONObject()
                                .put("uuid", comment.getString("uuid"))
                                .put("parent_uuid", comment.getString("parent_uuid"))
                                .put("message", comment.getString("message"))
                                .put("attendee_id", user)
                                .put("anonymous", false)
                                .put("date", comment.getString("date")));
                    }
                }
                JSONArray deleted = request.optJSONArray("deleted");
                for (int i = 0; deleted != null && i < deleted.length(); i++) {
                    StreamMessage message = stream.get(deleted.getString(i));
                    if (message != null && message.author == user) {
                        message.deleted = true;
                    }
                }
                List<StreamMessage> newestFirst = new ArrayList<>(stream.values());
                newestFirst.sort(Comparator.comparing((StreamMessage m) -> m.json.optString("date")).reversed());
                for (StreamMessage message : newestFirst) {
                    answer.put(toJson(message));
                }
            }
            send(exchange, 200, new JSONObject().put("messages", answer).toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private static JSONObject toJson(StreamMessage message) throws JSONException {
        JSONObject json = new JSONObject(message.json.toString());
        if (message.deleted) {
            return new JSONObject().put("uuid", json.getString("uuid")).put("author_id", message.author)
                    .put("date", json.getString("date")).put("message", "").put("visible", false);
        }
        JSONArray likes = new JSONArray();
        for (Map.Entry<Long, String> like : message.likes.entrySet()) {
            likes.put(new JSONObject().put("attendee_id", like.getKey()).put("user_name", like.getValue()));
        }
        return json.put("likes", likes)
                .put("like_count", likes.length())
                .put("comments", new JSONArray(message.comments))
                .put("comment_count", message.comments.size())
                .put("visible", true);
    }

    // ----- direct messages -----

    private void onDirectMessageSync(HttpExchange exchange) throws IOException {
        JSONObject request = readRequest(exchange);
        Long user = mAccounts.sessionUser(exchange);
        if (user == null || request == null) {
            send(exchange, user == null ? 401 : 400, "{\"message\":\"no session or bad body\"}");
            return;
        }
        try {
            JSONObject answer = new JSONObject();
            synchronized (this) {
                JSONArray messages = request.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    if (mAccounts.attendeeName(messages.getJSONObject(i).getLong("to")) == null) {
                        send(exchange, 400, "{\"message\":\"no such attendee\"}");
                        return;
                    }
                }
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject sent = messages.getJSONObject(i);
                    String uuid = sent.getString("uuid");
                    if (!mDirectMessages.containsKey(uuid)) {
                        mDirectMessages.put(uuid, new DirectMessage(new JSONObject()
                                .put("uuid", uuid)
                                .put("from", user)
                                .put("to", sent.getLong("to"))
                                .put("message", sent.getString("message"))
                                .put("timestamp", sent.getString("timestamp"))
                                .put("read", false), ++mDirectVersion));
                    }
                }
                JSONArray read = request.optJSONArray("read");
                for (int i = 0; read != null && i < read.length(); i++) {
                    DirectMessage message = mDirectMessages.get(read.getString(i));
                    if (message != null && message.json.getLong("to") == user && !message.json.getBoolean("read")) {
                        message.json.put("read", true);
                        message.version = ++mDirectVersion;
                    }
                }
                int since = clientVersion(request);
                JSONArray changed = new JSONArray();
                for (DirectMessage message : mDirectMessages.values()) {
                    boolean mine = message.json.getLong("from") == user || message.json.getLong("to") == user;
                    if (mine && message.version > since) {
                        changed.put(message.json);
                    }
                }
                answer.put("version", String.valueOf(mDirectVersion)).put("messages", changed);
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private static int clientVersion(JSONObject request) {
        try {
            return Integer.parseInt(request.optString("version", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ----- helpers -----

    /**
     * The JSON body of a POST, an empty object for a GET, null for a body that is not JSON
     */
    private static JSONObject readRequest(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length == 0) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
