/*
 * SessionLive: the live session endpoints of the local backend (LocalBackend), a plain stand-in
 * and not the real service. Every answer is computed from the data file and from what clients
 * posted; posts live as long as the backend.
 *
 * A session id is "<type>_<serial>" of the object (e.g. event_12). The data file gives the live
 * data in comment lines, one item each (keys in any order, lists comma-separated):
 *   -- live_message: session=event_1; author=Ada Lovelace; attendee=1; message=Welcome!
 *   -- live_poll: id=1; session=event_1; question=Which talk next?; options=Robots,Rockets; results=2,1
 *   -- live_radar: session=event_1; attendees=1,2      (attendee serials of "-- attendee:" lines)
 *   -- tweet: hashtag=keynote; user=ada; name=Ada Lovelace; text=Great start #keynote
 * The names of radar users come from the "-- attendee:" lines (first_name last_name).
 *
 * Twitter is an outside service: this backend answers the app's tweet search itself, from the
 * "-- tweet:" lines of its data, in the format of Twitter's search; nothing goes to Twitter.
 *
 * Endpoints (bodies and answers JSON; every request body has session_id and pid):
 *   POST /v1/radar/join/      {attendee_serial}: the attendee joins the radar: {user_count}; 404
 *                             for an unknown attendee
 *   POST /v1/radar/details/   {users: [{attendee_serial, name}]}, in the order they joined
 *   POST /v1/session/info/    {user_count, message_count, poll_count (active polls)}
 *   POST /v1/stream/sync/     {messages: [{uuid, attendee_serial, author, message, anonymous}]}:
 *                             new messages (by uuid) join the stream; answers the whole stream
 *                             {messages: [{uuid, attendee_serial, author, message, anonymous,
 *                             visible, timestamp}]}, oldest first
 *   POST /v1/poll/sync/       {answers: [{poll_id, answers: [option index]}]}: each answer counts a
 *                             vote for its options and a user of its poll; answers the session's
 *                             polls {polls: [{id, question, type, options, results, num_users,
 *                             active}]}
 *   GET  /1.1/search/tweets.json?q=%23<hashtag>   the tweets with the hashtag, newest first:
 *                             {statuses: [{id_str, text, created_at, user{name, screen_name}}]}
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The live session endpoints of the local backend (see the top of this file)
 */
public class SessionLive {

    private static final Pattern ITEM = Pattern.compile("^--\\s*(live_message|live_poll|live_radar|tweet|attendee)\\s*:(.*)$",
            Pattern.MULTILINE);

    /** The names of the attendees, by serial */
    private final Map<String, String> mNames = new HashMap<>();
    /** The attendee serials on each session's radar, in the order they joined */
    private final Map<String, Set<String>> mRadar = new HashMap<>();
    /** The messages of each session's stream, oldest first */
    private final Map<String, Map<String, JSONObject>> mStreams = new HashMap<>();
    /** The polls, by id */
    private final Map<Long, Poll> mPolls = new LinkedHashMap<>();
    private final List<Map<String, String>> mTweets = new ArrayList<>();

    private static class Poll {
        final long id;
        final String session;
        final String question;
        final String[] options;
        final int[] results;
        int users;

        Poll(Map<String, String> values) {
            id = Long.parseLong(values.get("id"));
            session = values.get("session");
            question = values.get("question");
            options = values.getOrDefault("options", "").split(",");
            results = new int[options.length];
            String[] counts = values.getOrDefault("results", "").split(",");
            for (int i = 0; i < results.length && i < counts.length; i++) {
                results[i] = counts[i].trim().isEmpty() ? 0 : Integer.parseInt(counts[i].trim());
                users += results[i];
            }
        }
    }

    /**
     * @param data the data file's text
     */
    public SessionLive(String data) {
        Matcher m = ITEM.matcher(data);
        int message = 0;
        while (m.find()) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String pair : m.group(2).split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            switch (m.group(1)) {
                case "attendee":
                    mNames.put(values.get("serial"), (values.getOrDefault("first_name", "") + " "
                            + values.getOrDefault("last_name", "")).trim());
                    break;
                case "live_radar":
                    for (String serial : values.getOrDefault("attendees", "").split(",")) {
                        if (!serial.trim().isEmpty()) {
                            radar(values.get("session")).add(serial.trim());
                        }
                    }
                    break;
                case "live_message":
                    JSONObject json = new JSONObject();
                    put(json, "uuid", "data-" + (++message));
                    put(json, "attendee_serial", values.getOrDefault("attendee", ""));
                    put(json, "author", values.getOrDefault("author", ""));
                    put(json, "message", values.getOrDefault("message", ""));
                    put(json, "anonymous", values.getOrDefault("author", "").isEmpty() ? 1 : 0);
                    put(json, "visible", 1);
                    put(json, "timestamp", Instant.ofEpochSecond(message).toString());
                    stream(values.get("session")).put(json.optString("uuid"), json);
                    break;
                case "live_poll":
                    Poll poll = new Poll(values);
                    mPolls.put(poll.id, poll);
                    break;
                case "tweet":
                    mTweets.add(0, values);
                    break;
            }
        }
    }

    /**
     * Serves the endpoints on the server
     */
    public void register(HttpServer server) {
        server.createContext("/v1/radar/join/", this::onRadarJoin);
        server.createContext("/v1/radar/details/", this::onRadarDetails);
        server.createContext("/v1/session/info/", this::onSessionInfo);
        server.createContext("/v1/stream/sync/", this::onStreamSync);
        server.createContext("/v1/poll/sync/", this::onPollSync);
        server.createContext("/1.1/search/tweets.json", this::onTweetSearch);
    }

    private synchronized void onRadarJoin(HttpExchange exchange) throws IOException {
        JSONObject request = readJson(exchange);
        String serial = request.optString("attendee_serial");
        if (!mNames.containsKey(serial)) {
            sendJson(exchange, 404, "{\"message\":\"Unknown attendee\"}");
            return;
        }
        Set<String> radar = radar(request.optString("session_id"));
        radar.add(serial);
        sendJson(exchange, 200, "{\"user_count\":" + radar.size() + "}");
    }

    private synchronized void onRadarDetails(HttpExchange exchange) throws IOException {
        JSONArray users = new JSONArray();
        for (String serial : radar(readJson(exchange).optString("session_id"))) {
            JSONObject user = new JSONObject();
            put(user, "attendee_serial", serial);
            put(user, "name", mNames.getOrDefault(serial, ""));
            users.put(user);
        }
        sendJson(exchange, 200, wrap("users", users));
    }

    private synchronized void onSessionInfo(HttpExchange exchange) throws IOException {
        String session = readJson(exchange).optString("session_id");
        JSONObject info = new JSONObject();
        put(info, "user_count", radar(session).size());
        put(info, "message_count", stream(session).size());
        put(info, "poll_count", polls(session).size());
        sendJson(exchange, 200, info.toString());
    }

    private synchronized void onStreamSync(HttpExchange exchange) throws IOException {
        JSONObject request = readJson(exchange);
        Map<String, JSONObject> stream = stream(request.optString("session_id"));
        JSONArray posted = request.optJSONArray("messages");
        for (int i = 0; posted != null && i < posted.length(); i++) {
            JSONObject message = posted.optJSONObject(i);
            String uuid = message == null ? "" : message.optString("uuid");
            if (!uuid.isEmpty() && !stream.containsKey(uuid)) {
                put(message, "visible", 1);
                put(message, "timestamp", Instant.now().toString());
                stream.put(uuid, message);
            }
        }
        sendJson(exchange, 200, wrap("messages", new JSONArray(stream.values())));
    }

    private synchronized void onPollSync(HttpExchange exchange) throws IOException {
        JSONObject request = readJson(exchange);
        JSONArray answers = request.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject answer = answers.optJSONObject(i);
            Poll poll = answer == null ? null : mPolls.get(answer.optLong("poll_id"));
            JSONArray chosen = answer == null ? null : answer.optJSONArray("answers");
            if (poll == null || chosen == null) {
                continue;
            }
            poll.users++;
            for (int j = 0; j < chosen.length(); j++) {
                int option = chosen.optInt(j, -1);
                if (option >= 0 && option < poll.results.length) {
                    poll.results[option]++;
                }
            }
        }
        JSONArray polls = new JSONArray();
        for (Poll poll : polls(request.optString("session_id"))) {
            JSONObject json = new JSONObject();
            put(json, "id", poll.id);
            put(json, "question", poll.question);
            put(json, "type", "single");
            JSONArray options = new JSONArray();
            JSONArray results = new JSONArray();
            for (int i = 0; i < poll.options.length; i++) {
                options.put(poll.options[i].trim());
                results.put(poll.results[i]);
            }
            put(json, "options", options);
            put(json, "results", results);
            put(json, "num_users", poll.users);
            put(json, "active", 1);
            polls.put(json);
        }
        sendJson(exchange, 200, wrap("polls", polls));
    }

    /**
     * Twitter's search, answered from the data's tweets (see the top of this file)
     */
    private synchronized void onTweetSearch(HttpExchange exchange) throws IOException {
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) {
                query = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
        }
        String hashtag = query.startsWith("#") ? query.substring(1) : query;
        JSONArray statuses = new JSONArray();
        for (int i = 0; i < mTweets.size(); i++) {
            Map<String, String> tweet = mTweets.get(i);
            if (!hashtag.isEmpty() && hashtag.equalsIgnoreCase(tweet.get("hashtag"))) {
                JSONObject user = new JSONObject();
                put(user, "name", tweet.getOrDefault("name", ""));
                put(user, "screen_name", tweet.getOrDefault("user", ""));
                JSONObject status = new JSONObject();
                put(status, "id_str", String.valueOf(mTweets.size() - i));
                put(status, "text", tweet.getOrDefault("text", ""));
                put(status, "created_at", tweet.getOrDefault("time", ""));
                put(status, "user", user);
                statuses.put(status);
            }
        }
        sendJson(exchange, 200, wrap("statuses", statuses));
    }

    private Set<String> radar(String session) {
        return mRadar.computeIfAbsent(session, s -> new LinkedHashSet<>());
    }

    private Map<String, JSONObject> stream(String session) {
        return mStreams.computeIfAbsent(session, s -> new LinkedHashMap<>());
    }

    private List<Poll> polls(String session) {
        List<Poll> polls = new ArrayList<>();
        for (Poll poll : mPolls.values()) {
            if (poll.session.equals(session)) {
                polls.add(poll);
            }
        }
        return polls;
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String wrap(String key, JSONArray items) {
        JSONObject json = new JSONObject();
        put(json, key, items);
        return json.toString();
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // a key is never null here
        }
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
