/*
 * AccountApi: the attendee account endpoints of the local backend (LocalBackend), a plain stand-in
 * and not the real service. Every answer is computed from the attendees of the data file and from
 * what clients sent; sessions, pictures and "sent" mails live as long as the backend.
 *
 * Attendees are comment lines of the data file, one line each (keys in any order; serial, user and
 * pass are required; lists are comma-separated):
 *   -- attendee: serial=1; user=ada; pass=analytical; email=ada@example.org; first_name=Ada;
 *      last_name=Lovelace; qr_code=AZ-0001; roles=speaker; permissions=attendee_list;
 *      ua_tags=speakers; share_my_schedule=1; profile_visible=1; game_role=; badge_code=AZ-0001
 *   (qr_code: the badge linked to the profile; badge_code: the code on the attendee's badge)
 *   -- token_seconds: <n>        the lifetime of session tokens in seconds (absent: 3600)
 *
 * The session token travels in the X-EB-Token header. Endpoints:
 *   POST /v1/live/authenticate/    JSON {user, pass, pid, ua_id}: a new session ({token, seconds,
 *                                  refresh, user{id, ua_tags, profile{populated, data}},
 *                                  permissions, roles, game_role}, header X-Session-Info), or 401.
 *                                  "ac:<userRef>" with the userKey of an external login logs in
 *                                  that attendee. A multipart body {refresh, token, ua_id} renews
 *                                  the session of the refresh token instead (new token and
 *                                  refresh), or 401.
 *   POST /v1/live/add-identity/    the same login, for a client with a valid session (else 401)
 *   POST /v1/live/logout/          ends the session of the token (and of the refresh in the body)
 *   POST /v3/events/<pid>/request-magic-link/   JSON {email}: "mails" the attendee a login link
 *                                  azimov://login?token=..&refresh=.. (a new session); 404 for an
 *                                  unknown address or pid
 *   POST /v1/profile/update/       JSON of profile fields (first_name, last_name,
 *                                  share_my_schedule, profile_visible, picture_url,
 *                                  picture_big_url; others are ignored) and private_data {..}: the
 *                                  updated {user{id, profile{populated, data}}}; 401 without a
 *                                  valid, unexpired token
 *   POST /v1/custom/festival-link-badge-check/   JSON {qr_code}: 200 {user{id, profile}} when the
 *                                  code is the badge_code of the session's attendee, else 404;
 *                                  401 without a valid, unexpired token
 *   POST /v1/custom/festival-link-badge/   the same check, and the code becomes the profile's
 *                                  qr_code
 *   POST /v1/images/upload/        a picture's bytes, headers X-EB-PID (the served pid), X-UUID and
 *                                  X-EB-Authorization (present; the signing key is the app's
 *                                  placeholder, so it is not checked): stores the file and a
 *                                  thumbnail, answers {picture{url}, picture_big{url}}
 *   GET  /v1/images/<name>         a stored picture
 *   POST /login.do()               form apiToken, userName, password, format (URL-encoded):
 *                                  {user{userKey, userRef, name, email}}, or 401 {"#text": ..}
 *   POST /forgotPassword.do()      form apiToken, email, format: [{"@code": "0"|"1", "#text": ..}]
 *   GET|POST /v1/live/forgot-password/   the password recovery page: a form, then the answer
 * "Mails" are printed on standard output and kept by address (getSentMail, for tests that run the
 * backend in their process).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The attendee account endpoints of the local backend (see the top of this file)
 */
public class AccountApi {

    private static final Pattern ATTENDEE = Pattern.compile("^--\\s*attendee\\s*:(.*)$", Pattern.MULTILINE);
    private static final Pattern DIRECTIVE = Pattern.compile("^--\\s*([a-z_]+)\\s*:\\s*(.*?)\\s*$", Pattern.MULTILINE);
    private static final Pattern MAGIC_LINK_PATH = Pattern.compile("^/v3/events/([^/]+)/request-magic-link/?$");

    private static final String HEADER_TOKEN = "X-EB-Token";
    private static final String IMAGES_PATH = "/v1/images/";
    private static final String SSO_PREFIX = "ac:";
    private static final int THUMBNAIL_SIZE = 160;

    /** The profile fields a client may change */
    private static final List<String> EDITABLE = Arrays.asList("first_name", "last_name",
            "share_my_schedule", "profile_visible", "picture_url", "picture_big_url",
            "allow_direct_messages", "allow_emails");

    /** The mails "sent", by address */
    private static final Map<String, String> sOutbox = new ConcurrentHashMap<>();

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Long, Attendee> mAttendees = new LinkedHashMap<>();
    private final Map<String, Session> mSessionsByToken = new HashMap<>();
    private final Map<String, Session> mSessionsByRefresh = new HashMap<>();
    /** The serial of each userKey an external login gave */
    private final Map<String, Long> mExternalKeys = new HashMap<>();
    private final String mPid;
    private final int mTokenSeconds;
    private final File mImages;

    private static class Attendee {
        final long serial;
        final Map<String, String> values;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Map<String, String> privateData = new LinkedHashMap<>();

        Attendee(long serial, Map<String, String> values) {
            this.serial = serial;
            this.values = values;
            for (String key : new String[]{"first_name", "last_name", "share_my_schedule",
                    "profile_visible", "picture_url", "picture_big_url", "qr_code",
                    "allow_direct_messages", "allow_emails"}) {
                profile.put(key, values.getOrDefault(key, ""));
            }
            profile.put("original_serial", String.valueOf(serial));
        }

        String get(String key) {
            return values.getOrDefault(key, "");
        }
    }

    private static class Session {
        final long serial;
        final String token;
        final String refresh;
        final long expiresAt;

        Session(long serial, String token, String refresh, long expiresAt) {
            this.serial = serial;
            this.token = token;
            this.refresh = refresh;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * @param data   the data file's text
     * @param folder where the pictures are stored
     */
    public AccountApi(String data, File folder) {
        Map<String, String> directives = new HashMap<>();
        Matcher d = DIRECTIVE.matcher(data);
        while (d.find()) {
            directives.put(d.group(1), d.group(2));
        }
        mPid = directives.get("pid");
        mTokenSeconds = directives.containsKey("token_seconds")
                ? Integer.parseInt(directives.get("token_seconds").trim()) : 3600;
        mImages = new File(folder, "images");
        mImages.mkdirs();

        Matcher m = ATTENDEE.matcher(data);
        while (m.find()) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String pair : m.group(1).split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            long serial = Long.parseLong(values.get("serial"));
            mAttendees.put(serial, new Attendee(serial, values));
        }
    }

    /**
     * Serves the endpoints on the server
     */
    public void register(HttpServer server) {
        server.createContext("/v1/live/authenticate/", this::onAuthenticate);
        server.createContext("/v1/live/add-identity/", this::onAddIdentity);
        server.createContext("/v1/live/logout/", this::onLogout);
        server.createContext("/v3/events/", this::onMagicLink);
        server.createContext("/v1/profile/update/", this::onProfileUpdate);
        server.createContext("/v1/custom/festival-link-badge-check/", exchange -> onBadge(exchange, false));
        server.createContext("/v1/custom/festival-link-badge/", exchange -> onBadge(exchange, true));
        server.createContext("/v1/images/upload/", this::onImageUpload);
        server.createContext(IMAGES_PATH, this::onImage);
        server.createContext("/login.do()", this::onExternalLogin);
        server.createContext("/forgotPassword.do()", this::onExternalForgotPassword);
        server.createContext("/v1/live/forgot-password/", this::onForgotPasswordPage);
    }

    /**
     * @return the attendee serial of the request's unexpired session token, or null (for the
     * backend's other per-user endpoints)
     */
    public Long sessionUser(HttpExchange exchange) {
        Session session = validSession(exchange);
        return session == null ? null : session.serial;
    }

    /**
     * @return the first and last name of the attendee of the data, or null when there is no such
     * attendee (for the backend's other per-user endpoints)
     */
    public String attendeeName(long serial) {
        Attendee attendee = mAttendees.get(serial);
        return attendee == null ? null : (attendee.get("first_name") + " " + attendee.get("last_name")).trim();
    }

    /**
     * @return the values of each "-- attendee:" line of the data, by serial (for the backend's
     * other endpoints)
     */
    public Map<Long, Map<String, String>> attendeeValues() {
        Map<Long, Map<String, String>> values = new LinkedHashMap<>();
        for (Attendee attendee : mAttendees.values()) {
            values.put(attendee.serial, attendee.values);
        }
        return values;
    }

    /**
     * @return the last mail "sent" to the address, or null
     */
    public static String getSentMail(String address) {
        return sOutbox.get(address);
    }

    // ----- login, refresh, logout -----

    private void onAuthenticate(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (contentType.startsWith("multipart/form-data")) {
            onRefresh(exchange, readMultipart(contentType, body));
        } else {
            onLogin(exchange, body);
        }
    }

    private void onAddIdentity(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (validSession(exchange) == null) {
            sendJson(exchange, 401, message("A valid session is needed to add an identity."));
            return;
        }
        onLogin(exchange, body);
    }

    private void onLogin(HttpExchange exchange, byte[] body) throws IOException {
        JSONObject request = readJson(body);
        String user = request == null ? "" : request.optString("user");
        String pass = request == null ? "" : request.optString("pass");
        Attendee attendee = findByCredentials(user, pass);
        if (attendee == null) {
            sendJson(exchange, 401, message("Invalid username or password."));
            return;
        }
        sendSession(exchange, newSession(attendee.serial), attendee);
    }

    private void onRefresh(HttpExchange exchange, Map<String, String> form) throws IOException {
        Session old;
        synchronized (this) {
            old = mSessionsByRefresh.remove(String.valueOf(form.get("refresh")));
            if (old != null) {
                mSessionsByToken.remove(old.token);
            }
        }
        if (old == null) {
            sendJson(exchange, 401, message("Invalid refresh token."));
            return;
        }
        sendSession(exchange, newSession(old.serial), mAttendees.get(old.serial));
    }

    private void onLogout(HttpExchange exchange) throws IOException {
        JSONObject request = readJson(exchange.getRequestBody().readAllBytes());
        String token = exchange.getRequestHeaders().getFirst(HEADER_TOKEN);
        boolean ended;
        synchronized (this) {
            Session session = token == null ? null : mSessionsByToken.remove(token);
            ended = session != null;
            if (session != null) {
                mSessionsByRefresh.remove(session.refresh);
            }
            if (request != null) {
                Session byRefresh = mSessionsByRefresh.remove(request.optString("refresh"));
                if (byRefresh != null) {
                    mSessionsByToken.remove(byRefresh.token);
                    ended = true;
                }
            }
        }
        if (ended) {
            sendJson(exchange, 200, "{}");
        } else {
            sendJson(exchange, 401, message("No such session."));
        }
    }

    /**
     * The attendee of the credentials: user and pass of the data, or an external login's pair
     */
    private synchronized Attendee findByCredentials(String user, String pass) {
        if (user.startsWith(SSO_PREFIX)) {
            Long serial = mExternalKeys.get(pass);
            return serial != null && user.equals(SSO_PREFIX + serial) ? mAttendees.get(serial) : null;
        }
        for (Attendee attendee : mAttendees.values()) {
            if (!user.isEmpty() && user.equals(attendee.get("user")) && pass.equals(attendee.get("pass"))) {
                return attendee;
            }
        }
        return null;
    }

    private synchronized Session newSession(long serial) {
        Session session = new Session(serial, randomHex(), randomHex(),
                System.currentTimeMillis() + mTokenSeconds * 1000L);
        mSessionsByToken.put(session.token, session);
        mSessionsByRefresh.put(session.refresh, session);
        return session;
    }

    /**
     * The session of the request's token while it has not expired, or null
     */
    private synchronized Session validSession(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst(HEADER_TOKEN);
        Session session = token == null ? null : mSessionsByToken.get(token);
        return session != null && System.currentTimeMillis() < session.expiresAt ? session : null;
    }

    private void sendSession(HttpExchange exchange, Session session, Attendee attendee) throws IOException {
        try {
            JSONObject json = new JSONObject()
                    .put("token", session.token)
                    .put("seconds", mTokenSeconds)
                    .put("refresh", session.refresh)
                    .put("user", userJson(attendee).put("ua_tags", list(attendee.get("ua_tags"))))
                    .put("permissions", list(attendee.get("permissions")).toString())
                    .put("roles", list(attendee.get("roles")).toString())
                    .put("game_role", attendee.get("game_role"));
            exchange.getResponseHeaders().set("X-Session-Info", randomHex());
            sendJson(exchange, 200, json.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject userJson(Attendee attendee) throws JSONException {
        JSONObject data;
        synchronized (this) {
            data = new JSONObject(attendee.profile);
        }
        boolean populated = !data.optString("first_name").isEmpty() || !data.optString("last_name").isEmpty();
        return new JSONObject()
                .put("id", attendee.serial)
                .put("profile", new JSONObject().put("populated", populated).put("data", data));
    }

    // ----- passwordless login -----

    private void onMagicLink(HttpExchange exchange) throws IOException {
        Matcher path = MAGIC_LINK_PATH.matcher(exchange.getRequestURI().getPath());
        JSONObject request = readJson(exchange.getRequestBody().readAllBytes());
        if (!path.matches() || (mPid != null && !mPid.equals(path.group(1)))) {
            sendJson(exchange, 404, message("No such event."));
            return;
        }
        String email = request == null ? "" : request.optString("email").trim();
        Attendee attendee = findByEmail(email);
        if (attendee == null) {
            sendJson(exchange, 404, message("No attendee has this email address."));
            return;
        }
        Session session = newSession(attendee.serial);
        sendMail(email, "azimov://login?token=" + session.token + "&refresh=" + session.refresh);
        sendJson(exchange, 200, "{\"sent\":true}");
    }

    private Attendee findByEmail(String email) {
        for (Attendee attendee : mAttendees.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(attendee.get("email"))) {
                return attendee;
            }
        }
        return null;
    }

    private static void sendMail(String address, String text) {
        sOutbox.put(address, text);
        System.out.println("AccountApi mail to " + address + ": " + text);
    }

    // ----- profile -----

    private void onProfileUpdate(HttpExchange exchange) throws IOException {
        JSONObject request = readJson(exchange.getRequestBody().readAllBytes());
        Session session = validSession(exchange);
        if (session == null) {
            sendJson(exchange, 401, message("The session is missing or expired."));
            return;
        }
        if (request == null) {
            sendJson(exchange, 400, message("The body is not a JSON object."));
            return;
        }
        Attendee attendee = mAttendees.get(session.serial);
        synchronized (this) {
            for (String key : EDITABLE) {
                if (request.has(key)) {
                    attendee.profile.put(key, request.optString(key));
                }
            }
            JSONObject privateData = request.optJSONObject("private_data");
            if (privateData != null) {
                for (Iterator<String> keys = privateData.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    attendee.privateData.put(key, privateData.optString(key));
                }
            }
        }
        try {
            sendJson(exchange, 200, new JSONObject().put("user", userJson(attendee)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The badge check, and with link the badge link: the code must be on the attendee's badge
     */
    private void onBadge(HttpExchange exchange, boolean link) throws IOException {
        JSONObject request = readJson(exchange.getRequestBody().readAllBytes());
        Session session = validSession(exchange);
        if (session == null) {
            sendJson(exchange, 401, message("The session is missing or expired."));
            return;
        }
        Attendee attendee = mAttendees.get(session.serial);
        String code = request == null ? "" : request.optString("qr_code").trim();
        if (code.isEmpty() || !code.equals(attendee.get("badge_code"))) {
            sendJson(exchange, 404, message("No badge of yours has this code."));
            return;
        }
        if (link) {
            synchronized (this) {
                attendee.profile.put("qr_code", code);
            }
        }
        try {
            sendJson(exchange, 200, new JSONObject().put("user", userJson(attendee)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void onImageUpload(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String pid = exchange.getRequestHeaders().getFirst("X-EB-PID");
        String uuid = exchange.getRequestHeaders().getFirst("X-UUID");
        String signature = exchange.getRequestHeaders().getFirst("X-EB-Authorization");
        if (pid == null || (mPid != null && !mPid.equals(pid)) || isBlank(signature)
                || uuid == null || !uuid.matches("[0-9A-Za-z-]+")) {
            sendJson(exchange, 401, "{\"error\":\"The upload is not signed for this event.\"}");
            return;
        }
        String format;
        BufferedImage image;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = in == null ? Collections.emptyIterator() : ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                sendJson(exchange, 400, "{\"error\":\"The file is not a picture.\"}");
                return;
            }
            ImageReader reader = readers.next();
            format = reader.getFormatName().toLowerCase();
            reader.setInput(in);
            image = reader.read(0);
            reader.dispose();
        }
        String bigName = uuid + "_big." + format;
        Files.write(new File(mImages, bigName).toPath(), bytes);
        String name = uuid + ".png";
        ImageIO.write(thumbnail(image), "png", new File(mImages, name));

        String base = baseUrl(exchange) + IMAGES_PATH.substring(1);
        sendJson(exchange, 200, "{\"picture\":{\"url\":" + JSONObject.quote(base + name)
                + "},\"picture_big\":{\"url\":" + JSONObject.quote(base + bigName) + "}}");
    }

    private static BufferedImage thumbnail(BufferedImage image) {
        double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return small;
    }

    private void onImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(IMAGES_PATH.length());
        File file = new File(mImages, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            sendJson(exchange, 404, "{\"error\":\"No such picture.\"}");
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // ----- external (Active conference) login -----

    private void onExternalLogin(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody().readAllBytes(), true);
        String user = form.getOrDefault("userName", "");
        String password = form.getOrDefault("password", "");
        Attendee found = null;
        for (Attendee attendee : mAttendees.values()) {
            if (!user.isEmpty() && (user.equals(attendee.get("user")) || user.equalsIgnoreCase(attendee.get("email")))
                    && password.equals(attendee.get("pass"))) {
                found = attendee;
            }
        }
        if (found == null) {
            sendJson(exchange, 401, "{\"#text\":\"The user name or password is incorrect.\"}");
            return;
        }
        String userKey = randomHex();
        synchronized (this) {
            mExternalKeys.put(userKey, found.serial);
        }
        try {
            JSONObject json = new JSONObject().put("user", new JSONObject()
                    .put("userKey", userKey)
                    .put("userRef", String.valueOf(found.serial))
                    .put("name", (found.get("first_name") + " " + found.get("last_name")).trim())
                    .put("email", found.get("email")));
            sendJson(exchange, 200, json.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void onExternalForgotPassword(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody().readAllBytes(), true);
        String email = form.getOrDefault("email", "").trim();
        boolean known = findByEmail(email) != null;
        if (known) {
            sendMail(email, "Reset your password at the event's account page.");
        }
        String text = known ? "A password reset email was sent." : "No account uses this email address.";
        sendJson(exchange, 200, new JSONArray().put(new JSONObject(Map.of("@code", known ? "0" : "1",
                "#text", text))).toString());
    }

    private void onForgotPasswordPage(HttpExchange exchange) throws IOException {
        String text;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = readForm(exchange.getRequestBody().readAllBytes(), true);
            String email = form.getOrDefault("email", "").trim();
            if (findByEmail(email) != null) {
                sendMail(email, "Reset your password at the event's account page.");
                text = "A password reset email was sent.";
            } else {
                text = "No account uses this email address.";
            }
        } else {
            text = "<form method=\"post\"><input name=\"email\" type=\"email\"/>"
                    + "<button type=\"submit\">Send</button></form>";
        }
        byte[] body = ("<html><body><h1>Forgot password</h1><p>" + text + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ----- helpers -----

    private String randomHex() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static JSONArray list(String csv) {
        JSONArray array = new JSONArray();
        for (String item : csv.split(",")) {
            if (!item.trim().isEmpty()) {
                array.put(item.trim());
            }
        }
        return array;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JSONObject readJson(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The fields of a form body; decoded only when the client URL-encodes them
     */
    private static Map<String, String> readForm(byte[] body, boolean decode) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                form.put(decode ? URLDecoder.decode(key, "UTF-8") : key,
                        decode ? URLDecoder.decode(value, "UTF-8") : value);
            }
        }
        return form;
    }

    /**
     * The string parts of a multipart/form-data body
     */
    private static Map<String, String> readMultipart(String contentType, byte[] body) {
        Map<String, String> parts = new HashMap<>();
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).trim();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.UTF_8).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part);
            if (headerEnd < 0 || !m.find() || m.start() > headerEnd) {
                continue;
            }
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            parts.put(m.group(1), value);
        }
        return parts;
    }

    private static String message(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort()) + "/";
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
