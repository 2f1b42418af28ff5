/*
 * AttendeeDbApi: the attendee DB endpoints of the local backend (LocalBackend), a plain stand-in and
 * not the real service. At start it builds the attendee DB, a real SQLite file: the tables of the
 * "ATTENDEES DB" section of /event_db_schema.sql, with a row in attendee for each "-- attendee:"
 * line of the data file (see AccountApi; active unless profile_visible=0) and the names of its
 * permissions list in permission and attendee_permission_links. Its version is a hash of those
 * rows.
 *
 * Endpoints:
 *   POST /v1/attendee-list/get-updates/  JSON {version}, with the session token in X-EB-Token (401
 *                                        without a valid one): {version, content} with the URL of
 *                                        the DB file when the version sent is another, else
 *                                        {version}
 *   GET  /attendee-db/<key>.sqlite       the attendee DB file (key: random, made at start)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The attendee DB endpoints of the local backend (see the top of this file)
 */
public class AttendeeDbApi {

    private static final String ATTENDEES_SECTION = "-- ===== ATTENDEES DB";

    private final AccountApi mAccounts;
    private final File mDbFile;
    private final String mFilePath = "/attendee-db/" + UUID.randomUUID() + ".sqlite";
    private final String mVersion;

    /**
     * Builds the attendee DB in the folder from the attendees of the accounts
     */
    public AttendeeDbApi(AccountApi accounts, File folder) throws IOException, SQLException {
        mAccounts = accounts;
        mDbFile = new File(folder, "attendees.sqlite");
        String schema;
        try (InputStream in = AttendeeDbApi.class.getResourceAsStream("/event_db_schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> permissions = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + mDbFile.getAbsolutePath());
             Statement s = c.createStatement()) {
            s.executeUpdate(schema.substring(schema.indexOf(ATTENDEES_SECTION)));
            for (Map.Entry<Long, Map<String, String>> attendee : accounts.attendeeValues().entrySet()) {
                Map<String, String> values = attendee.getValue();
                insert(c, "INSERT INTO attendee VALUES (?, ?, ?, ?)", attendee.getKey(),
                        values.get("first_name"), values.get("last_name"),
                        "0".equals(values.get("profile_visible")) ? 0 : 1);
                for (String permission : values.getOrDefault("permissions", "").trim().split("\\s*,\\s*")) {
                    if (permission.isEmpty()) {
                        continue;
                    }
                    if (!permissions.contains(permission)) {
                        permissions.add(permission);
                        insert(c, "INSERT INTO permission VALUES (?, ?)", permissions.size(), permission);
                    }
                    insert(c, "INSERT INTO attendee_permission_links VALUES (?, ?)", attendee.getKey(),
                            permissions.indexOf(permission) + 1);
                }
            }
        }
        mVersion = Integer.toHexString((accounts.attendeeValues().toString() + permissions).hashCode());
    }

    private static void insert(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Serves the endpoints on the server
     */
    public void register(HttpServer server) {
        server.createContext("/v1/attendee-list/get-updates/", this::onGetUpdates);
        server.createContext(mFilePath, this::onDbFile);
    }

    private void onGetUpdates(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (mAccounts.sessionUser(exchange) == null) {
            send(exchange, 401, "application/json", "{\"message\":\"Not logged in\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            JSONObject answer = new JSONObject().put("version", mVersion);
            if (!mVersion.equals(new JSONObject(body.trim().isEmpty() ? "{}" : body).optString("version"))) {
                answer.put("content", "http://" + exchange.getRequestHeaders().getFirst("Host") + mFilePath);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "application/json", "{\"message\":\"The body is not a JSON object.\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void onDbFile(HttpExchange exchange) throws IOException {
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(mDbFile.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
