package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.selbero.azimov.fragments.Places_F;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

/**
 * Downloads and installs the tile packages of the map region overlays.
 *
 * A tile package is a zip at the region's tiles_url that holds one top folder with the tiles as
 * {zoom}/{x}/{y}.png in it (Google tile numbering), with a directory entry for each folder, as
 * FileUtil.unzip expects. It is installed as the folder getOverlayDir(context, url), which then
 * holds {zoom}/{x}/{y}.png directly. Downloads run one at a time on their own thread; listeners
 * hear the download and unzip progress (0-100) and the number of packages running and queued, and
 * each installed package posts Places_F.OnMapRefresh for its url.
 */
public class MapTileDownloader {

    private static final String TAG = "MapTileDownloader";

    /**
     * Folder of the installed overlays, in the app's files folder
     */
    private static final String OVERLAYS_FOLDER = "overlays";

    private static final int CONNECT_TIMEOUT_MS = 15000;

    private static final int READ_TIMEOUT_MS = 30000;

    private static MapTileDownloader sInstance;

    /**
     * Hears the progress of the overlay downloads. The calls come on the download thread.
     */
    public interface MapOverlayDownloadListener {

        /**
         * @param progress percent of the package downloaded
         */
        void onDownloadProgress(String overlayUrl, int progress);

        /**
         * Called when a package is queued or finished; both are 0 once nothing is left.
         */
        void onUpdate(int inProgress, int inQueue);

        /**
         * @param progress percent of the package's entries unzipped
         */
        void onUnzipProgress(String overlayUrl, int progress);
    }

    private final List<MapOverlayDownloadListener> mListeners = new CopyOnWriteArrayList<>();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Urls of the packages queued or downloading, in queue order
     */
    private final Set<String> mPending = new LinkedHashSet<>();

    /**
     * Url of the package downloading now, or null
     */
    private String mRunning;

    private MapTileDownloader() {
    }

    public static synchronized MapTileDownloader getInstance() {
        if (sInstance == null) {
            sInstance = new MapTileDownloader();
        }
        return sInstance;
    }

    public void addListener(MapOverlayDownloadListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(MapOverlayDownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return true while the package of the url is queued or downloading
     */
    public static boolean isOverlayBeingDownloaded(String overlayUrl) {
        final MapTileDownloader downloader = getInstance();
        synchronized (downloader) {
            return overlayUrl != null && downloader.mPending.contains(overlayUrl);
        }
    }

    /**
     * @return the folder that holds the installed tiles of the url, as {zoom}/{x}/{y}.png
     */
    public static File getOverlayDir(Context context, String overlayUrl) {
        return new File(new File(context.getFilesDir(), OVERLAYS_FOLDER), md5(overlayUrl));
    }

    /**
     * @return true if the package of the url is installed
     */
    public static boolean isOverlayInstalled(Context context, String overlayUrl) {
        return getOverlayDir(context, overlayUrl).isDirectory();
    }

    /**
     * @return the tiles of the installed overlay of the url, for a map tile overlay
     */
    public static TileProvider getOverlayTileProvider(Context context, String overlayUrl) {
        return new OverlayTileProvider(getOverlayDir(context, overlayUrl));
    }

    /**
     * Queues the download and install of the url's package, unless it is installed or already
     * queued.
     *
     * @param listener also hears this package's progress; may be null
     */
    public static void downloadTilePackage(Context context, String overlayUrl, MapOverlayDownloadListener listener) {
        if (TextUtils.isEmpty(overlayUrl) || isOverlayInstalled(context, overlayUrl)) {
            return;
        }
        getInstance().enqueue(context.getApplicationContext(), overlayUrl, listener);
    }

    /**
     * Unzips a package and installs it as the url's overlay, replacing an older install. The
     * stream is closed.
     *
     * @param nbZipEntries the number of entries in the zip, for the unzip progress; 0 or less for
     *                     no progress
     * @param listener     also hears the unzip progress; may be null
     */
    public static void unzipOverlay(Context context, InputStream in, long nbZipEntries,
                                    final MapOverlayDownloadListener listener, final String overlayUrl) throws IOException {
        final MapTileDownloader downloader = getInstance();
        final File overlayDir = getOverlayDir(context, overlayUrl);
        final File unzipDir = new File(overlayDir.getPath() + ".unzip");
        if (unzipDir.exists()) {
            FileUtil.delete(unzipDir);
        }

        final File tilesRoot;
        try {
            tilesRoot = FileUtil.unzip(in, unzipDir, nbZipEntries, new OnProgressListener() {

                int mLastProgress = -1;

                @Override
                public void onProgressChange(long current, long max) {
                    final int progress = (int) (current * 100 / max);
                    if (progress != mLastProgress) {
                        mLastProgress = progress;
                        downloader.notifyUnzipProgress(listener, overlayUrl, progress);
                    }
                }
            });
        } finally {
            in.close();
        }

        // The package's top folder becomes the overlay folder.
        if (overlayDir.exists()) {
            FileUtil.delete(overlayDir);
        }
        if (!tilesRoot.renameTo(overlayDir)) {
            throw new IOException("Could not install the overlay of " + overlayUrl);
        }
        if (unzipDir.exists()) {
            FileUtil.delete(unzipDir);
        }
    }

    private void enqueue(final Context context, final String overlayUrl, final MapOverlayDownloadListener listener) {
        synchronized (this) {
            if (!mPending.add(overlayUrl)) {
                return;
            }
        }
        notifyUpdate(listener);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (MapTileDownloader.this) {
                    mRunning = overlayUrl;
                }
                notifyUpdate(listener);
                try {
                    File zip = download(context, overlayUrl, listener);
                    try {
                        long nbZipEntries;
                        ZipFile zipFile = new ZipFile(zip);
                        try {
                            nbZipEntries = zipFile.size();
                        } finally {
                            zipFile.close();
                        }
                        unzipOverlay(context, new FileInputStream(zip), nbZipEntries, listener, overlayUrl);
                    } finally {
                        zip.delete();
                    }
                    // The bus delivers it on the main thread.
                    BusProvider.post(new Places_F.OnMapRefresh(overlayUrl));
                } catch (IOException e) {
                    Log.e(TAG, "Could not download the overlay " + overlayUrl, e);
                } finally {
                    synchronized (MapTileDownloader.this) {
                        mRunning = null;
                        mPending.remove(overlayUrl);
                    }
                    notifyUpdate(listener);
                }
            }
        });
    }

    /**
     * Downloads the package to a file in the cache folder.
     */
    private File download(Context context, String overlayUrl, MapOverlayDownloadListener listener) throws IOException {
        final File zip = new File(context.getCacheDir(), md5(overlayUrl) + ".zip");
        final HttpURLConnection connection = (HttpURLConnection) new URL(overlayUrl).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        try {
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + overlayUrl);
            }
            final long length = connection.getContentLength();
            final InputStream in = new BufferedInputStream(connection.getInputStream());
            final OutputStream out = new FileOutputStream(zip);
            try {
                final byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        final int progress = (int) (done * 100 / length);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            notifyDownloadProgress(listener, overlayUrl, progress);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        return zip;
    }

    private void notifyDownloadProgress(MapOverlayDownloadListener listener, String overlayUrl, int progress) {
        for (MapOverlayDownloadListener l : listenersWith(listener)) {
            l.onDownloadProgress(overlayUrl, progress);
        }
    }

    private void notifyUnzipProgress(MapOverlayDownloadListener listener, String overlayUrl, int progress) {
        for (MapOverlayDownloadListener l : listenersWith(listener)) {
            l.onUnzipProgress(overlayUrl, progress);
        }
    }

    private void notifyUpdate(MapOverlayDownloadListener listener) {
        final int inProgress;
        final int inQueue;
        synchronized (this) {
            inProgress = mRunning != null ? 1 : 0;
            inQueue = mPending.size() - inProgress;
        }
        for (MapOverlayDownloadListener l : listenersWith(listener)) {
            l.onUpdate(inProgress, inQueue);
        }
    }

    /**
     * @return the added listeners, plus the one given for a single package if it is not among them
     */
    private List<MapOverlayDownloadListener> listenersWith(MapOverlayDownloadListener listener) {
        final List<MapOverlayDownloadListener> listeners = new ArrayList<>(mListeners);
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        return listeners;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the installed tiles of an overlay, {zoom}/{x}/{y}.png in its folder.
     */
    private static class OverlayTileProvider implements TileProvider {

        private static final int TILE_SIZE = 256;

        private final File mTilesDir;

        OverlayTileProvider(File tilesDir) {
            mTilesDir = tilesDir;
        }

        @Override
        public Tile getTile(int x, int y, int zoom) {
            final File file = new File(mTilesDir, zoom + File.separator + x + File.separator + y + ".png");
            if (!file.isFile()) {
                return NO_TILE;
            }
            try {
                return new Tile(TILE_SIZE, TILE_SIZE, FileUtil.read(file).array());
            } catch (IOException e) {
                Log.e(TAG, "getTile " + file, e);
                return NO_TILE;
            }
        }
    }
}
