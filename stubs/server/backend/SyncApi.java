/*
 * SyncApi: the favourites and notes sync endpoints of the local backend (LocalBackend), a plain
 * stand-in and not the real service. It keeps, for as long as the backend runs, each attendee's
 * favourites and notes as the clients sent them, with a version per attendee.
 *
 * Both endpoints need the session token (X-EB-Token, see AccountApi); 401 without a valid one.
 *   GET|POST /v1/favorite/sync/   POST JSON {version, favorites: {<list>: [{object_id, timestamp,
 *                                 value}]}}, lists such as schedule_list, index_list, venue_list,
 *                                 attendee_list, vote_list. Each entry replaces the kept one of
 *                                 its list and object unless the kept one has a later timestamp;
 *                                 each change raises the attendee's version. The answer is
 *                                 {version, favorites: {<list>: [...]}} with the entries changed
 *                                 after the version the client sent (a GET sends none: all).
 *   GET|POST /v1/note/sync/       the same for notes: POST {version, notes: [{type, object_id,
 *                                 note, rating, value, timestamp}]}, answer {version, notes: [...]}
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
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The favourites and notes sync of the local backend (see the top of this file)
 */
public class SyncApi {

    private final AccountApi mAccounts;

    /** Each attendee's kept data, by attendee serial */
    private final Map<Long, UserSync> mUsers = new HashMap<>();

    /**
     * One attendee's favourites and notes: by kind ("favorites/<list>" or "notes") and key
     * (the object, or type and object for notes), each entry with the version that set it
     */
    private static class UserSync {
        int version;
        final Map<String, Map<String, Entry>> kinds = new LinkedHashMap<>();
    }

    private static class Entry {
        final JSONObject json;
        final int version;

        Entry(JSONObject json, int version) {
            this.json = json;
            this.version = version;
        }
    }

    public SyncApi(AccountApi accounts) {
        mAccounts = accounts;
    }

    /**
     * Serves the endpoints on the server
     */
    public void register(HttpServer server) {
        server.createContext("/v1/favorite/sync/", this::onFavoriteSync);
        server.createContext("/v1/note/sync/", this::onNoteSync);
    }

    private void onFavoriteSync(HttpExchange exchange) throws IOException {
        JSONObject request = readRequest(exchange);
        UserSync user = user(exchange);
        if (user == null || request == null) {
            send(exchange, user == null ? 401 : 400, "{\"message\":\"no session or bad body\"}");
            return;
        }
        try {
            JSONObject answer = new JSONObject();
            JSONObject favorites = new JSONObject();
            synchronized (user) {
                JSONObject sent = request.optJSONObject("favorites");
                if (sent != null) {
                    for (Iterator<String> lists = sent.keys(); lists.hasNext(); ) {
                        String list = lists.next();
                        JSONArray entries = sent.getJSONArray(list);
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject entry = entries.getJSONObject(i);
                            keep(user, "favorites/" + list, String.valueOf(entry.getLong("object_id")), entry);
                        }
                    }
                }
                int since = clientVersion(request);
                for (Map.Entry<String, Map<String, Entry>> kind : user.kinds.entrySet()) {
                    if (kind.getKey().startsWith("favorites/")) {
                        favorites.put(kind.getKey().substring("favorites/".length()), changed(kind.getValue(), since));
                    }
                }
                answer.put("version", String.valueOf(user.version));
            }
            answer.put("favorites", favorites);
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private void onNoteSync(HttpExchange exchange) throws IOException {
        JSONObject request = readRequest(exchange);
        UserSync user = user(exchange);
        if (user == null || request == null) {
            send(exchange, user == null ? 401 : 400, "{\"message\":\"no session or bad body\"}");
            return;
        }
        try {
            JSONObject answer = new JSONObject();
            synchronized (user) {
                JSONArray sent = request.optJSONArray("notes");
                for (int i = 0; sent != null && i < sent.length(); i++) {
                    JSONObject note = sent.getJSONObject(i);
                    keep(user, "notes", note.getString("type") + "/" + note.getLong("object_id"), note);
                }
                Map<String, Entry> notes = user.kinds.get("notes");
                answer.put("notes", notes == null ? new JSONArray() : changed(notes, clientVersion(request)));
                answer.put("version", String.valueOf(user.version));
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    /**
     * Keeps the entry unless the kept one of the key is later; a change raises the version
     */
    private static void keep(UserSync user, String kind, String key, JSONObject entry) {
        Map<String, Entry> entries = user.kinds.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        Entry kept = entries.get(key);
        if (kept != null && later(kept.json.optString("timestamp"), entry.optString("timestamp"))) {
            return;
        }
        user.version++;
        entries.put(key, new Entry(entry, user.version));
    }

    /**
     * @return true if the ISO 8601 time a is after b (unreadable times count as the earliest)
     */
    private static boolean later(String a, String b) {
        OffsetDateTime timeA = parse(a);
        OffsetDateTime timeB = parse(b);
        return timeA != null && (timeB == null || timeA.isAfter(timeB));
    }

    private static OffsetDateTime parse(String iso) {
        try {
            return OffsetDateTime.parse(iso);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static JSONArray changed(Map<String, Entry> entries, int since) {
        JSONArray changed = new JSONArray();
        for (Entry entry : entries.values()) {
            if (entry.version > since) {
                changed.put(entry.json);
            }
        }
        return changed;
    }

    /**
     * The version the client sent (a string or a number), 0 without one
     */
    private static int clientVersion(JSONObject request) {
        try {
            return Integer.parseInt(request.optString("version", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private synchronized UserSync user(HttpExchange exchange) {
        Long serial = mAccounts.sessionUser(exchange);
        return serial == null ? null : mUsers.computeIfAbsent(serial, s -> new UserSync());
    }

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
