/*
 * TilePackage: part of LocalBackend, the plain local stand-in for the guide's backend (not the
 * real service). It builds a map region's overlay tile package from the event DB it serves.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The tile package of a map region: a zip with one top folder named after the package, holding
 * {zoom}/{x}/{y}.png (Google tile numbering), with a directory entry before the files of each
 * folder.
 *
 * The tiles are worked out from the region's rows: for each zoom from the region's min_zoom to its
 * max_zoom (its zoom_level when one is missing), the tiles around the region's centre and its
 * venues, one more tile on each side. Each tile is a plain 256 x 256 PNG in a colour of the region
 * with a darker edge, and a dark dot where each of the region's venues is.
 */
class TilePackage {

    private static final int TILE_SIZE = 256;
    private static final int DOT_RADIUS = 4;

    /** Tile colours, one per region serial in turn */
    private static final int[][] COLOURS = {{0xD8, 0xE8, 0xC8}, {0xC8, 0xD8, 0xF0}, {0xF0, 0xE0, 0xC0}};

    private TilePackage() {
    }

    /**
     * @param dbFile      the event DB
     * @param requestPath the path asked for, e.g. /tiles/old_port.zip
     * @return the zip, or null when no map region's tiles_url has this path
     */
    static byte[] build(File dbFile, String requestPath) throws SQLException, IOException {
        String name = requestPath.substring(requestPath.lastIndexOf('/') + 1);
        if (!name.endsWith(".zip") || name.length() == ".zip".length()) {
            return null;
        }
        String folder = name.substring(0, name.length() - ".zip".length());

        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath())) {
            long region = -1;
            double[] centre = null;
            Integer zoom = null;
            Integer minZoom = null;
            Integer maxZoom = null;
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT serial, tiles_url, gps_lat, gps_long, zoom_level, min_zoom, max_zoom FROM map_region");
                 ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    if (requestPath.equals(pathOf(rs.getString(2)))) {
                        region = rs.getLong(1);
                        centre = rs.getObject(3) != null && rs.getObject(4) != null
                                ? new double[]{rs.getDouble(3), rs.getDouble(4)} : null;
                        zoom = intOrNull(rs, 5);
                        minZoom = intOrNull(rs, 6);
                        maxZoom = intOrNull(rs, 7);
                        break;
                    }
                }
            }
            if (region < 0) {
                return null;
            }

            List<double[]> venues = new ArrayList<>();
            try (PreparedStatement s = c.prepareStatement("SELECT venue.gps_lat, venue.gps_long FROM venue"
                    + " JOIN venue_map_region_links ON venue_map_region_links.venue = venue.serial"
                    + " WHERE venue_map_region_links.map_region = ?"
                    + " AND venue.gps_lat IS NOT NULL AND venue.gps_long IS NOT NULL")) {
                s.setLong(1, region);
                try (ResultSet rs = s.executeQuery()) {
                    while (rs.next()) {
                        venues.add(new double[]{rs.getDouble(1), rs.getDouble(2)});
                    }
                }
            }

            List<double[]> points = new ArrayList<>(venues);
            if (centre != null) {
                points.add(centre);
            }
            int from = minZoom != null ? minZoom : zoom != null ? zoom : -1;
            int to = maxZoom != null ? maxZoom : zoom != null ? zoom : -1;
            if (points.isEmpty() || from < 0 || to < from) {
                return zip(folder, region, venues, new int[0], new int[0][]);
            }
            int[] zooms = new int[to - from + 1];
            int[][] ranges = new int[zooms.length][];
            for (int i = 0; i < zooms.length; i++) {
                zooms[i] = from + i;
                ranges[i] = tileRange(points, zooms[i]);
            }
            return zip(folder, region, venues, zooms, ranges);
        }
    }

    private static Integer intOrNull(ResultSet rs, int column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private static String pathOf(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URI(url).getPath();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * @return {firstX, firstY, lastX, lastY} of the tiles holding the points, one more on each side
     */
    private static int[] tileRange(List<double[]> points, int zoom) {
        int last = (1 << zoom) - 1;
        int[] range = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (double[] p : points) {
            int x = (int) Math.floor(worldX(p[1], zoom) / TILE_SIZE);
            int y = (int) Math.floor(worldY(p[0], zoom) / TILE_SIZE);
            range[0] = Math.min(range[0], x);
            range[1] = Math.min(range[1], y);
            range[2] = Math.max(range[2], x);
            range[3] = Math.max(range[3], y);
        }
        return new int[]{Math.max(0, range[0] - 1), Math.max(0, range[1] - 1),
                Math.min(last, range[2] + 1), Math.min(last, range[3] + 1)};
    }

    /** Pixel x of the longitude on the whole world's map at the zoom (Web Mercator) */
    private static double worldX(double longitude, int zoom) {
        return (longitude + 180) / 360 * TILE_SIZE * (1 << zoom);
    }

    /** Pixel y of the latitude on the whole world's map at the zoom (Web Mercator) */
    private static double worldY(double latitude, int zoom) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * (1 << zoom);
    }

    private static byte[] zip(String folder, long region, List<double[]> venues, int[] zooms, int[][] ranges)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(folder + "/"));
            zip.closeEntry();
            for (int i = 0; i < zooms.length; i++) {
                int[] r = ranges[i];
                zip.putNextEntry(new ZipEntry(folder + "/" + zooms[i] + "/"));
                zip.closeEntry();
                for (int x = r[0]; x <= r[2]; x++) {
                    String dir = folder + "/" + zooms[i] + "/" + x + "/";
                    zip.putNextEntry(new ZipEntry(dir));
                    zip.closeEntry();
                    for (int y = r[1]; y <= r[3]; y++) {
                        zip.putNextEntry(new ZipEntry(dir + y + ".png"));
                        zip.write(tile(region, venues, zooms[i], x, y));
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The PNG of one tile: the region's colour, a darker edge and a dot per venue on it
     */
    private static byte[] tile(long region, List<double[]> venues, int zoom, int tileX, int tileY) throws IOException {
        int[] colour = COLOURS[(int) Math.floorMod(region, (long) COLOURS.length)];
        byte[] raw = new byte[TILE_SIZE * (1 + TILE_SIZE * 3)];
        for (int y = 0; y < TILE_SIZE; y++) {
            int row = y * (1 + TILE_SIZE * 3);
            raw[row] = 0;
            for (int x = 0; x < TILE_SIZE; x++) {
                boolean edge = x == 0 || y == 0 || x == TILE_SIZE - 1 || y == TILE_SIZE - 1;
                for (int k = 0; k < 3; k++) {
                    raw[row + 1 + x * 3 + k] = (byte) (edge ? colour[k] * 3 / 4 : colour[k]);
                }
            }
        }
        for (double[] v : venues) {
            int px = (int) Math.floor(worldX(v[1], zoom)) - tileX * TILE_SIZE;
            int py = (int) Math.floor(worldY(v[0], zoom)) - tileY * TILE_SIZE;
            for (int y = py - DOT_RADIUS; y <= py + DOT_RADIUS; y++) {
                for (int x = px - DOT_RADIUS; x <= px + DOT_RADIUS; x++) {
                    if (x >= 0 && y >= 0 && x < TILE_SIZE && y < TILE_SIZE
                            && (x - px) * (x - px) + (y - py) * (y - py) <= DOT_RADIUS * DOT_RADIUS) {
                        int at = y * (1 + TILE_SIZE * 3) + 1 + x * 3;
                        raw[at] = 0x40;
                        raw[at + 1] = 0x40;
                        raw[at + 2] = 0x40;
                    }
                }
            }
        }

        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // 8-bit RGB, no interlace
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(TILE_SIZE).putInt(TILE_SIZE)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
