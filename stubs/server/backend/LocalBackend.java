/*
 * LocalBackend: a small local stand-in for the guide's backend, a plain stand-in and not the real
 * service. It serves on the loopback interface only (the JDK's com.sun.net.httpserver) and
 * computes every answer from the data file it was started with and from the request.
 *
 * At start it builds the event DB, a real SQLite file in a temp folder: the event DB part of
 * /event_db_schema.sql (read from the class path, up to its attendees section), then the data
 * file's SQL (INSERTs and the like) on top.
 *
 * The data file names the rest in comment lines of the form "-- key: value":
 *   -- pid: <pid>                       the event's pid; other pids get 404 (absent: any pid)
 *   -- min_version_code: <n>            clients whose User-Agent says Build=<k>; with k < n get
 *                                       400 {"error_code":4016} from the DB check
 *   -- latest_version_code: <n>         the "version" of /version.json (absent: 0)
 *   -- update_title: <text>             the "title" of /version.json
 *   -- update_description: <text>       the "description" of /version.json
 *   -- changelist: <n>                  starts the SQL of a later version <n>: the lines after it, up
 *                                       to the next such line, take the DB from the version before
 *                                       to <n> (the backend sets info.db_version = <n> after them)
 *
 * Changelists: the SQL before the first "-- changelist:" line builds the base DB (its
 * info.db_version); each changelist section, in the order of the file, is then applied on top, so
 * the DB file served is the latest version. A client whose db_version is at least the base's (and
 * below the latest) is sent a changelist instead of the file: the statements of every later
 * section, one statement per piece, pieces separated by ";;;;;" lines.
 *
 * Endpoints:
 *   GET /v1/admin/product/database/get-updates/?pid=<pid>&db_version=<n>   the DB check
 *   GET /db/<pid>.sqlite                                                   the event DB file
 *   GET /version.json                                                     the latest app version
 *   the attendee account endpoints (login, token refresh, profile, pictures...): see AccountApi
 *   the favourites and notes sync of each attendee: see SyncApi
 *   the friends' shared schedules, attendee data and feedback forms: see DetailsExtras
 *   the matches of the logged-in attendee (from the tags of the attendees and events): see MatchesApi
 *   the attendee DB (built from the attendees of the data file) for a logged-in attendee: see AttendeeDbApi
 *   the social stream and the direct messages between attendees: see SocialApi
 *   GET /changelist/<pid>?db_version=<n>   the SQL taking a DB at version n to the latest
 *   GET /tiles/<name>.zip      the overlay tile package of the map region whose tiles_url has
 *                              this path, built from the event DB (see TilePackage)
 *   the event catalogue of a multi-event guide, and the banner pictures: see CatalogApi (the DB
 *   check, DB file and changelists of a catalogue event's pid come from that event's data)
 *
 * Run: java -cp <test classes:main resources:sqlite-jdbc jar> backend.LocalBackend --port 0 data.sql
 * (--port 0 takes a free port). Tests call LocalBackend.start(port, dataFile) and stop().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small local stand-in for the guide's backend (see the top of this file)
 */
public class LocalBackend {

    /**
     * The schema on the class path, and the line that starts its attendees section
     */
    private static final String SCHEMA_RESOURCE = "/event_db_schema.sql";
    private static final String ATTENDEES_SECTION = "-- ===== ATTENDEES DB";

    /**
     * A "-- key: value" line of the data file, and the client's version code in its User-Agent
     */
    private static final Pattern DIRECTIVE = Pattern.compile("^--\\s*([a-z_]+)\\s*:\\s*(.*?)\\s*$", Pattern.MULTILINE);
    private static final Pattern USER_AGENT_BUILD = Pattern.compile("(?:^|[\\s(;])Build=(-?\\d+);");

    private static final String DB_CHECK_PATH = "/v1/admin/product/database/get-updates/";
    private static final String DB_PATH = "/db/";
    private static final String DB_SUFFIX = ".sqlite";
    private static final String VERSION_PATH = "/version.json";
    private static final String CHANGELIST_PATH = "/changelist/";

    /**
     * The line starting a changelist section, and what separates the statements of a changelist
     */
    private static final Pattern CHANGELIST = Pattern.compile("^--\\s*changelist\\s*:\\s*(\\d+)\\s*$", Pattern.MULTILINE);
    private static final String CHANGELIST_SEPARATOR = "\n;;;;;\n";
    private static final String TILES_PATH = "/tiles/";

    private static final int ERROR_OLD_APP = 4016;
    private static final int ERROR_NOT_FOUND = 404;

    private final HttpServer mServer;
    private final File mFolder;
    private final File mDbFile;
    private final int mDbVersion;
    private final int mBaseVersion;
    private final TreeMap<Integer, List<String>> mChangelists;
    private final Map<String, String> mDirectives;
    private final CatalogApi mCatalog;

    /**
     * Builds the event DB from the schema and the data file, then starts serving
     *
     * @param port     the port, 0 for a free one
     * @param dataSql  the data file
     * @return the running backend
     */
    public static LocalBackend start(int port, File dataSql) throws IOException, SQLException {
        return new LocalBackend(port, dataSql);
    }

    private LocalBackend(int port, File dataSql) throws IOException, SQLException {
        String data = new String(Files.readAllBytes(dataSql.toPath()), StandardCharsets.UTF_8);
        mDirectives = readDirectives(data);

        mFolder = Files.createTempDirectory("local-backend").toFile();
        mDbFile = new File(mFolder, "event" + DB_SUFFIX);
        Matcher section = CHANGELIST.matcher(data);
        mBaseVersion = buildDb(mDbFile, readSchema(), section.find() ? data.substring(0, section.start()) : data);
        mChangelists = readChangelists(data);
        mDbVersion = applyChangelists(mDbFile, mChangelists, mBaseVersion);

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(DB_CHECK_PATH, this::onDbCheck);
        mServer.createContext(DB_PATH, this::onDbFile);
        mServer.createContext(VERSION_PATH, this::onVersion);
        AccountApi accounts = new AccountApi(data, mFolder);
        accounts.register(mServer);
        new SyncApi(accounts).register(mServer);
        new SocialApi(accounts).register(mServer);
        new SessionLive(data).register(mServer);
        new DetailsExtras(data, mDbFile).register(mServer);
        new MatchesApi(accounts, mDbFile).register(mServer);
        new AttendeeDbApi(accounts, mFolder).register(mServer);
        mServer.createContext(CHANGELIST_PATH, this::onChangelist);
        mServer.createContext(TILES_PATH, this::onTilePackage);
        mCatalog = new CatalogApi(data, dataSql).register(mServer);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /**
     * Stops serving and deletes the built DB
     */
    public void stop() {
        mServer.stop(0);
        mCatalog.stop();
        mDbFile.delete();
        mFolder.delete();
    }

    /**
     * The event DB part of the schema
     */
    private static String readSchema() throws IOException {
        try (InputStream in = LocalBackend.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            if (in == null) {
                throw new IOException(SCHEMA_RESOURCE + " is not on the class path");
            }
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int attendees = schema.indexOf(ATTENDEES_SECTION);
            return attendees >= 0 ? schema.substring(0, attendees) : schema;
        }
    }

    private static Map<String, String> readDirectives(String data) {
        Map<String, String> directives = new HashMap<>();
        Matcher m = DIRECTIVE.matcher(data);
        while (m.find()) {
            directives.put(m.group(1), m.group(2));
        }
        return directives;
    }

    /**
     * Writes the SQLite file and returns its info.db_version (0 without that row)
     */
    private static int buildDb(File file, String schema, String data) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             Statement s = c.createStatement()) {
            s.executeUpdate(schema);
            s.executeUpdate(data);
            try (ResultSet rs = s.executeQuery("SELECT db_version FROM info WHERE serial = 1")) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * The statements of each changelist section of the data, by version
     */
    private static TreeMap<Integer, List<String>> readChangelists(String data) {
        TreeMap<Integer, List<String>> changelists = new TreeMap<>();
        Matcher m = CHANGELIST.matcher(data);
        boolean found = m.find();
        while (found) {
            int version = Integer.parseInt(m.group(1));
            int start = m.end();
            found = m.find();
            changelists.put(version, splitStatements(data.substring(start, found ? m.start() : data.length())));
        }
        return changelists;
    }

    /**
     * The SQL statements of a text, split at the semicolons outside quotes; "--" lines are left out
     */
    private static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        char quote = 0;
        for (String line : sql.split("\n")) {
            if (quote == 0 && line.trim().startsWith("--")) {
                continue;
            }
            for (char ch : (line + "\n").toCharArray()) {
                if (quote == 0 && ch == ';') {
                    addStatement(statements, statement);
                    continue;
                }
                if (quote == 0 && (ch == '\'' || ch == '"')) {
                    quote = ch;
                } else if (ch == quote) {
                    quote = 0;
                }
                statement.append(ch);
            }
        }
        addStatement(statements, statement);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder statement) {
        String sql = statement.toString().trim();
        if (!sql.isEmpty()) {
            statements.add(sql);
        }
        statement.setLength(0);
    }

    /**
     * The SQL text that takes a client's DB from the version before a changelist to its version
     */
    private static List<String> changelistSql(int version, List<String> statements) {
        List<String> sql = new ArrayList<>(statements);
        sql.add("UPDATE info SET db_version = " + version + " WHERE serial = 1");
        return sql;
    }

    /**
     * Applies the changelists above the version to the DB file and returns the latest version
     */
    private static int applyChangelists(File file, TreeMap<Integer, List<String>> changelists, int version)
            throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             Statement s = c.createStatement();
             PreparedStatement setVersion = c.prepareStatement("UPDATE info SET db_version = ? WHERE serial = 1")) {
            for (Map.Entry<Integer, List<String>> changelist : changelists.tailMap(version, false).entrySet()) {
                for (String sql : changelist.getValue()) {
                    s.executeUpdate(sql);
                }
                version = changelist.getKey();
                setVersion.setInt(1, version);
                setVersion.executeUpdate();
            }
        }
        return version;
    }

    /**
     * The changelist from the client's db_version to the latest, as text
     */
    private void onChangelist(HttpExchange exchange) throws IOException {
        String pid = exchange.getRequestURI().getPath().substring(CHANGELIST_PATH.length());
        if (mCatalog.getEventBackend(pid) != null) {
            mCatalog.getEventBackend(pid).onChangelist(exchange);
            return;
        }
        int clientVersion = parseInt(readQuery(exchange.getRequestURI().getRawQuery()).get("db_version"), -1);
        if (!isServedPid(pid) || clientVersion < mBaseVersion || clientVersion <= 0) {
            sendJson(exchange, 404, "{\"error_code\":" + ERROR_NOT_FOUND + "}");
            return;
        }
        List<String> sql = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> changelist : mChangelists.tailMap(clientVersion, false).entrySet()) {
            sql.addAll(changelistSql(changelist.getKey(), changelist.getValue()));
        }
        byte[] body = String.join(CHANGELIST_SEPARATOR, sql).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The DB check: 404 for another pid, 4016 for a client below the minimum version code, else
     * the DB's URL when the client's db_version is older than the built DB's
     */
    private void onDbCheck(HttpExchange exchange) throws IOException {
        Map<String, String> query = readQuery(exchange.getRequestURI().getRawQuery());
        String pid = query.get("pid");
        if (mCatalog.getEventBackend(pid) != null) {
            mCatalog.getEventBackend(pid).onDbCheck(exchange);
            return;
        }
        if (!isServedPid(pid)) {
            sendJson(exchange, 404, "{\"error_code\":" + ERROR_NOT_FOUND + "}");
            return;
        }

        Integer build = readBuild(exchange.getRequestHeaders().getFirst("User-Agent"));
        String minVersionCode = mDirectives.get("min_version_code");
        if (build != null && minVersionCode != null && build < Integer.parseInt(minVersionCode)) {
            sendJson(exchange, 400, "{\"error_code\":" + ERROR_OLD_APP + "}");
            return;
        }

        int clientVersion = parseInt(query.get("db_version"), 0);
        if (clientVersion > 0 && clientVersion >= mBaseVersion && clientVersion < mDbVersion) {
            String url = getBaseUrl(exchange) + CHANGELIST_PATH.substring(1)
                    + URLEncoder.encode(pid, "UTF-8").replace("+", "%20") + "?db_version=" + clientVersion;
            sendJson(exchange, 200, "{\"type\":\"changelist\",\"content\":" + quote(url) + ",\"error_code\":0}");
        } else if (clientVersion < mDbVersion) {
            String url = getBaseUrl(exchange) + DB_PATH.substring(1)
                    + URLEncoder.encode(pid, "UTF-8").replace("+", "%20") + DB_SUFFIX;
            sendJson(exchange, 200, "{\"type\":\"sqlite\",\"content\":" + quote(url) + ",\"error_code\":0}");
        } else {
            sendJson(exchange, 200, "{\"type\":\"none\",\"content\":\"\",\"error_code\":0}");
        }
    }

    /**
     * The DB file of a served pid
     */
    private void onDbFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(DB_PATH.length());
        String pid = name.endsWith(DB_SUFFIX) ? name.substring(0, name.length() - DB_SUFFIX.length()) : null;
        if (mCatalog.getEventBackend(pid) != null) {
            mCatalog.getEventBackend(pid).onDbFile(exchange);
            return;
        }
        if (pid == null || pid.isEmpty() || pid.contains("/") || !isServedPid(pid)) {
            sendJson(exchange, 404, "{\"error_code\":" + ERROR_NOT_FOUND + "}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, mDbFile.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(mDbFile.toPath(), out);
        }
    }

    /**
     * The latest app version named by the data
     */
    private void onVersion(HttpExchange exchange) throws IOException {
        int latest = parseInt(mDirectives.get("latest_version_code"), 0);
        String title = mDirectives.getOrDefault("update_title", "App Update Available");
        String description = mDirectives.getOrDefault("update_description",
                "Version " + latest + " of the app is available.");
        sendJson(exchange, 200, "{\"version\":" + latest + ",\"title\":" + quote(title)
                + ",\"description\":" + quote(description) + "}");
    }

    /**
     * The tile package of a map region, or 404 when no region's tiles_url has the path
     */
    private void onTilePackage(HttpExchange exchange) throws IOException {
        byte[] zip;
        try {
            zip = TilePackage.build(mDbFile, exchange.getRequestURI().getPath());
        } catch (SQLException e) {
            sendJson(exchange, 500, "{\"error_code\":500,\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
            return;
        }
        if (zip == null) {
            sendJson(exchange, 404, "{\"error_code\":" + ERROR_NOT_FOUND + "}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip);
        }
    }

    private boolean isServedPid(String pid) {
        String served = mDirectives.get("pid");
        return pid != null && (served == null || served.equals(pid));
    }

    /**
     * The version code in the User-Agent's "Build=<int>;" part, or null
     */
    private static Integer readBuild(String userAgent) {
        if (userAgent == null) {
            return null;
        }
        Matcher m = USER_AGENT_BUILD.matcher(userAgent);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    private String getBaseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? getBaseUrl() : "http://" + host + "/";
    }

    private static Map<String, String> readQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A JSON string literal
     */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"':
                    b.append("\\\"");
                    break;
                case '\\':
                    b.append("\\\\");
                    break;
                case '\n':
                    b.append("\\n");
                    break;
                case '\r':
                    b.append("\\r");
                    break;
                case '\t':
                    b.append("\\t");
                    break;
                default:
                    if (ch < 0x20) {
                        b.append(String.format("\\u%04x", (int) ch));
                    } else {
                        b.append(ch);
                    }
            }
        }
        return b.append('"').toString();
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Arguments: [--port N] <data file>
     */
    public static void main(String[] args) throws Exception {
        int port = 0;
        File data = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                data = new File(args[i]);
            }
        }
        if (data == null) {
            System.err.println("usage: LocalBackend [--port N] <data file>");
            System.exit(2);
        }
        final LocalBackend backend = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("LocalBackend serving " + backend.getBaseUrl() + " (db_version "
                + backend.mDbVersion + ")");
    }
}
