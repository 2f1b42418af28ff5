/*
 * CatalogApi: the event catalogue of a multi-event guide and the banner pictures, served by the
 * local backend (LocalBackend); a plain stand-in and not the real service. Every answer is
 * computed from the data file.
 *
 * The data file names the catalogue in comment lines, fields separated by "|":
 *   -- catalogue_category: <id> | <title>
 *   -- catalogue_event: <pid> | <category id> | <title> | <city> | <country> | <data file> [| login]
 * The data file of an event (a path beside this data file) is an event's data as LocalBackend
 * reads it, with its "-- pid:" line; each is built into a backend of its own at start, and the DB
 * check, the DB file and the changelists of its pid are answered from it. "login" marks an event
 * that needs a login.
 *
 * Endpoints:
 *   GET /v1/admin/info/cluster/guides/   {"events": [{id, title, category, city, country, active,
 *                                        login_required}], "categories": [{id, title, count}]}
 *   GET /banners/<name>.png              a banner picture (640 x 100, its colour from the name)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The event catalogue and the per-event backends of a multi-event guide (see the top of this file)
 */
public class CatalogApi {

    private static final Pattern CATEGORY = Pattern.compile("^--\\s*catalogue_category\\s*:\\s*(.*?)\\s*$", Pattern.MULTILINE);
    private static final Pattern EVENT = Pattern.compile("^--\\s*catalogue_event\\s*:\\s*(.*?)\\s*$", Pattern.MULTILINE);
    private static final String CATALOGUE_PATH = "/v1/admin/info/cluster/guides/";
    private static final String BANNERS_PATH = "/banners/";

    /** The catalogue JSON */
    private final String mCatalogue;
    /** The backend of each catalogue event, by pid */
    private final Map<String, LocalBackend> mEventBackends = new LinkedHashMap<>();

    /**
     * Reads the catalogue of the data and builds each event's backend
     *
     * @param data     the text of the data file
     * @param dataFile the data file (event data files are beside it)
     */
    public CatalogApi(String data, File dataFile) throws IOException, SQLException {
        try {
            mCatalogue = readCatalogue(data, dataFile);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String readCatalogue(String data, File dataFile) throws JSONException, IOException, SQLException {
        JSONArray events = new JSONArray();
        JSONArray categories = new JSONArray();
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        Matcher m = EVENT.matcher(data);
        while (m.find()) {
            String[] f = m.group(1).split("\\s*\\|\\s*");
            int category = Integer.parseInt(f[1]);
            events.put(new JSONObject()
                    .put("id", f[0])
                    .put("category", category)
                    .put("title", f[2])
                    .put("city", f[3])
                    .put("country", f[4])
                    .put("active", 1)
                    .put("login_required", f.length > 6 && "login".equals(f[6]) ? 1 : 0));
            counts.merge(category, 1, Integer::sum);
            mEventBackends.put(f[0], LocalBackend.start(0, new File(dataFile.getAbsoluteFile().getParentFile(), f[5])));
        }
        m = CATEGORY.matcher(data);
        while (m.find()) {
            String[] f = m.group(1).split("\\s*\\|\\s*");
            int id = Integer.parseInt(f[0]);
            categories.put(new JSONObject().put("id", id).put("title", f[1]).put("count", counts.getOrDefault(id, 0)));
        }
        return new JSONObject().put("events", events).put("categories", categories).toString();
    }

    public CatalogApi register(HttpServer server) {
        server.createContext(CATALOGUE_PATH, this::onCatalogue);
        server.createContext(BANNERS_PATH, this::onBanner);
        return this;
    }

    /**
     * @return the backend of a catalogue event's pid, or null
     */
    public LocalBackend getEventBackend(String pid) {
        return pid == null ? null : mEventBackends.get(pid);
    }

    public void stop() {
        for (LocalBackend backend : mEventBackends.values()) {
            backend.stop();
        }
    }

    private void onCatalogue(HttpExchange exchange) throws IOException {
        byte[] body = mCatalogue.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void onBanner(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(BANNERS_PATH.length());
        BufferedImage image = new BufferedImage(640, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
