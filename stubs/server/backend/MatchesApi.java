/*
 * MatchesApi: the matches endpoints of the local backend (LocalBackend), a plain stand-in and not
 * the real service. Every answer is computed from the event DB built from the data file, the
 * attendees of the data file (AccountApi) and what the client sent.
 *
 * The tags of items are the event DB's tag_links (tag, serial_ref, active): a serial_ref is an
 * attendee when the data file has an attendee of that serial (see AccountApi), else an event when
 * the event table has it; keep the serials of attendees and events apart in the data.
 *
 * Endpoints (the session token in the X-EB-Token header; 401 without a valid one):
 *   POST /v2/profile/matches/            JSON {types: ["attendee", "event"] (empty or absent: all),
 *                                        tags: [tag serials]}: the logged-in attendee's matches,
 *                                        the other attendees and the events with an active tag in
 *                                        common with the tags sent (absent: the attendee's own
 *                                        active tag_links), most tags in common first:
 *                                        [{serial, type, match_type, title, description, tags}],
 *                                        match_type "phrase" for attendees, "tag" for events
 *   POST /v1/profile/matches/attendee/   the same, attendees only
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The matches endpoints of the local backend (see the top of this file)
 */
public class MatchesApi {

    private final AccountApi mAccounts;
    private final File mDbFile;

    /**
     * @param accounts the attendees and sessions
     * @param dbFile   the event DB built from the data file
     */
    public MatchesApi(AccountApi accounts, File dbFile) {
        mAccounts = accounts;
        mDbFile = dbFile;
    }

    /**
     * Serves the endpoints on the server
     */
    public void register(HttpServer server) {
        server.createContext("/v2/profile/matches/", exchange -> onMatches(exchange, false));
        server.createContext("/v1/profile/matches/attendee/", exchange -> onMatches(exchange, true));
    }

    private void onMatches(HttpExchange exchange, boolean attendeesOnly) throws IOException {
        Long user = mAccounts.sessionUser(exchange);
        if (user == null) {
            send(exchange, 401, "{\"message\":\"Not logged in\"}");
            return;
        }
        JSONObject request = readJson(exchange);
        Set<String> types = new LinkedHashSet<>();
        JSONArray typesSent = request.optJSONArray("types");
        for (int i = 0; typesSent != null && i < typesSent.length(); i++) {
            types.add(typesSent.optString(i));
        }
        if (attendeesOnly) {
            types = Collections.singleton("attendee");
        }
        try {
            send(exchange, 200, matches(user, request.optJSONArray("tags"), types).toString());
        } catch (SQLException | JSONException e) {
            send(exchange, 500, "{\"message\":\"" + e.getMessage().replace("\"", "'") + "\"}");
        }
    }

    private JSONArray matches(long user, JSONArray tagsSent, Set<String> types) throws SQLException, JSONException {
        Map<Long, String> tagNames = new HashMap<>();
        Map<Long, Set<Long>> tagsOf = new LinkedHashMap<>();
        Map<Long, String> events = new HashMap<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + mDbFile.getAbsolutePath())) {
            try (ResultSet rs = c.createStatement().executeQuery("SELECT serial, name FROM tag")) {
                while (rs.next()) {
                    tagNames.put(rs.getLong(1), rs.getString(2));
                }
            }
            try (PreparedStatement s = c.prepareStatement("SELECT serial_ref, tag FROM tag_links WHERE active >= ?")) {
                s.setInt(1, 1);
                try (ResultSet rs = s.executeQuery()) {
                    while (rs.next()) {
                        tagsOf.computeIfAbsent(rs.getLong(1), k -> new LinkedHashSet<>()).add(rs.getLong(2));
                    }
                }
            }
            try (ResultSet rs = c.createStatement().executeQuery("SELECT serial, name FROM event")) {
                while (rs.next()) {
                    events.put(rs.getLong(1), rs.getString(2));
                }
            }
        }

        Set<Long> mine = new LinkedHashSet<>();
        if (tagsSent != null) {
            for (int i = 0; i < tagsSent.length(); i++) {
                mine.add(tagsSent.optLong(i));
            }
        } else {
            mine.addAll(tagsOf.getOrDefault(user, Collections.emptySet()));
        }

        List<JSONObject> matches = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> item : tagsOf.entrySet()) {
            long serial = item.getKey();
            String attendeeName = mAccounts.attendeeName(serial);
            String type = attendeeName != null ? "attendee" : events.containsKey(serial) ? "event" : null;
            if (type == null || serial == user || (!types.isEmpty() && !types.contains(type))) {
                continue;
            }
            List<String> common = new ArrayList<>();
            for (Long tag : item.getValue()) {
                if (mine.contains(tag) && tagNames.containsKey(tag)) {
                    common.add(tagNames.get(tag));
                }
            }
            if (common.isEmpty()) {
                continue;
            }
            JSONObject match = new JSONObject()
                    .put("serial", serial)
                    .put("type", type)
                    .put("tags", new JSONArray(common));
            if ("attendee".equals(type)) {
                match.put("match_type", "phrase")
                        .put("title", attendeeName)
                        .put("description", "Also interested in " + String.join(", ", common));
            } else {
                match.put("match_type", "tag").put("title", events.get(serial));
            }
            matches.add(match);
        }
        matches.sort((a, b) -> b.optJSONArray("tags").length() - a.optJSONArray("tags").length());
        return new JSONArray(matches);
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
