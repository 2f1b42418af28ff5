package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.DatabaseAccessRestrictionUpdater;
import com.selbero.azimov.pojo.SyncFile;
import com.selbero.azimov.pojo.otto.ClearDBPrompt;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.SyncRefreshTokenRequest;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All database interaction
 *
 */
public class Database {


    public static final String TAG = Database.class.getName();
    private static final String LOG_PREFIX = "DATABASE :: ";
    private static SqliteDB DB = new SqliteDB();
    public static final String PREFS_LAST_VERSION_CODE = "lastversioncode";
    public static final String PREF_NEW_DATABASE_AVAILABLE = "com.selbero.azimov.model.Database.PREF_NEW_DATABASE_AVAILABLE";
    public static final String PREF_WAITING_DB_URL_PROMPT = "pref_waiting_db_url_prompt";

    /**
     * Callback from downloaded database
     *
     */
    public interface OnModelInitializeListener {
        /**
         * On Database ready
         */
        void onNewDatabaseReady();

        /**
         * On Database not ready for open or needs checking
         */
        void onDatabaseDownloadError(String errorMsg);

        /**
         * Progress in percent
         *
         * @param percent
         */
        void setDatabaseDownloadProgress(int percent);

        /**
         * Ask the user whether to download a new database
         *
         * @param url url of the database to download
         */
        void promptDownloadDatabase(String url);

        void onOldAppError();

        /**
         * Determine whether a database is available locally
         */
        void databaseAvailableLocally(boolean isLocallyAvailable);
    }

    /**
     * Flag for database being downloaded
     */
    private static boolean sDatabaseDownloading = false;

    /**
     * Lock for downloading / updating DB
     */
    private static Lock sLock = new ReentrantLock();

    /**
     * Key for db path version in preferences
     *
     * @return
     */
    @NonNull
    private static String getVersionKey() {
        return "pref_version_number" + Model.getPid();
    }

    @NonNull
    private static String getDBPathKey() {
        return "db_path_key" + Model.getPid();
    }

    /**
     * Check if database download in progress
     *
     * @return
     */
    public static synchronized boolean isDatabaseDownloading() {
        return sDatabaseDownloading;
    }

    /**
     * Indicate database download in progress
     */
    public static synchronized void setDatabaseStatusDownloading() {
        Log.d(TAG, LOG_PREFIX + " set status downloading");
        sDatabaseDownloading = true;
    }

    /**
     * Indicate database download finished
     */
    public static synchronized void stopDatabaseStatusDownloading() {
        Log.d(TAG, LOG_PREFIX + " remove status downloading");
        sDatabaseDownloading = false;
    }

    /**
     * @return An open database (automatically tries to open disc DB first), or null if it could not be opened
     */
    public static synchronized SqliteDB getDB() {
        boolean dbReady = true;
        if (DB == null) {
            Log.i(TAG, "DB=null");
            dbReady = false;
        } else if (DB.getSQLiteDatabase() == null) {
            Log.i(TAG, "DB.getSQLiteDatabase()=null");
            dbReady = false;
        } else if (!DB.getSQLiteDatabase().isOpen()) {
            Log.i(TAG, "DB.getSQLiteDatabase() is closed");
            dbReady = false;
        }
        if (!dbReady) {
            Log.i(TAG, "DB not ready, opening...");
            boolean dbOpen = openDB();
            Log.i(TAG, "DB open=" + dbOpen);
            if (!dbOpen) {
                Log.i(TAG, "DB failed to open");
                DB = null;
            }
        }
        return DB;
    }

    /**
     * Indicate whether this database is packaged (version 0)
     *
     * @return True if this database was packaged with the app // version 0 else false
     */
    public static boolean isDbPackaged() {
        boolean isPackaged = false;
        try {
            int version = getDatabaseVersion();
            if (version <= 0) isPackaged = true;
        } catch (Exception e) {
            // Do nothing
        }
        return isPackaged;
    }

    private static class NextDB {
        public final int version;
        public final File file;

        public NextDB(int version, File file) {
            this.version = version;
            this.file = file;
        }

        public void saveVersion() {
            Database.savePathVersionNumber(version);
        }
    }

    /**
     * Retrieve information about the next db (path and version)
     *
     * @return
     */
    public static NextDB getNextDB() {
        final int version = nextPathVersionNumber();
        final File file = new File(getDatabaseFolder(Controller.getContext()) + getDatabaseName() + VERSION_SPACER + version);
        return new NextDB(version, file);
    }

    /**
     * Retrieve the newest path version number
     *
     * @return The next folder number from the folder version number
     */
    private synchronized static int nextPathVersionNumber() {
        final int prevPath = PrefsGlobal.getInstance().get(getVersionKey(), 0);
        return prevPath + 1; // the next path
    }

    /**
     * Retrieve the newest path version number
     *
     * @return The highest folder number from the folder version number
     */
    private synchronized static int pathVersionNumber() {
        return PrefsGlobal.getInstance().get(getVersionKey(), 0);
    }

    /**
     * Sets the new path version number after a database has been fully processed
     *
     * @param newPath The new path number to save
     */
    private synchronized static void savePathVersionNumber(int newPath) {
        PrefsGlobal.getInstance().put(getVersionKey(), newPath);
    }

    /**
     * The versioning spacer between DB name and path version
     */
    public static final String VERSION_SPACER = "_";


    /**
     * Remove old databases with a path number lower than the current version number, does not remove the
     * current version (which is necessary for pending restarts)
     */
    public static void cleanUpOldDBs() {
        final Context context = Controller.getContext();
        final File dbFolder = new File(Database.getDatabaseFolder(context));
        String[] files = dbFolder.list();
        if (files != null) {
            final int currentVersion = pathVersionNumber();
            final String startOfFilename = Database.getDatabaseName();
            Pattern pathExtractor = Pattern.compile(startOfFilename + VERSION_SPACER + "(\\d+).*");
            for (String filename : files) {
                if (filename.startsWith(startOfFilename)) {
                    final Matcher match = pathExtractor.matcher(filename);
                    String version = "";
                    if (match.find()) {
                        version = match.group(1);
                    }
                    int pathVersion = Integer.MAX_VALUE;
                    try {
                        pathVersion = Integer.parseInt(version);
                    } catch (NumberFormatException e) {
                    }
                    // Delete if the path number is older than the current version number
                    if (pathVersion < currentVersion) {
                        final boolean deleted = new File(dbFolder, filename).delete();
                        Log.e(TAG, filename + " is deleted? " + deleted);
                    }
                }
            }
        }
    }

    /**
     * After an app update, remove all downloaded databases and caches; then set the pid
     *
     * @param context
     * @return true if the app was updated since the last start
     */
    public static boolean init(Context context) {
        boolean isUpdated = isNewAppUpdate();
        if (isUpdated) {
            saveNewVersion();

            // delete all downloaded databases
            deleteAllDatabases(context);

            // invalidate the current pid
            Model.clearCurrentPid();

            // clear "static files copied"
            PrefsGlobal.getInstance().remove("com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED");

            // delete cache folder
            clearCacheDir();

            // remove all prefs in cache dir
            PrefsCache.getInstance().clearPrefsCache();
        }

        // forced pid
        String pid = XomoAPI.DEBUG_PID;
        if (pid == null) {
            // pid forced by config.xml
            if (context.getResources().getBoolean(R.bool.CONFIG_multi_db_picker) == false) {
                pid = context.getString(R.string.pid);
            }
        }
        if (pid != null) {
            Model.setPid(pid);
        }

        // refresh token after an app update
        if (isUpdated && !TextUtils.isEmpty(Sync.getToken()) && NetworkUtil.isInternetConnected()) {
            Log.d(TAG,"App update token refresh");
            SyncRefreshTokenRequest.run(context, null);
        }

        // at this point no dbs are checked for update
        resetNewDbChecked();

        // clear static waiting one
        sWaitingDB.setFile(null);
        return isUpdated;
    }

    /**
     * On startup save current version code in prefs.
     */
    public static void saveNewVersion() {
        PrefsGlobal.getInstance().put(PREFS_LAST_VERSION_CODE, Util.getVersionCode());
    }

    /**
     * Checks if the Application is updated since last startup and if yes return <code>true</code>    .
     *
     * @return
     */
    public static boolean isNewAppUpdate() {
        int lastVersionCode = PrefsGlobal.getInstance().get(PREFS_LAST_VERSION_CODE, -1);
        // not new install
        if (lastVersionCode == -1)
            return false;
        // equals
        if (lastVersionCode == Util.getVersionCode()) {
            return false;
        }
        return true;
    }

    /**
     * Delete all files in all database directories
     *
     * @param context
     */
    public static void deleteAllDatabases(Context context) {
        File dbs = new File(getDatabaseFolder(context));
        if (dbs.exists()) FileUtil.delete(dbs);
    }

    /**
     * Called on upgrade
     * to completely clear the cache
     */
    private static void clearCacheDir() {
        File cacheDir = Controller.getInstance().getExternalCacheDir();
        if (cacheDir == null)
            cacheDir = Controller.getInstance().getCacheDir();
        if (cacheDir.exists()) FileUtil.delete(cacheDir);
    }

    /**
     * Retrieve the database folder
     *
     * @return
     */
    public static String getDatabaseFolder(Context context) {
        return Model.getAppFolder(context) + File.separator + "databases" + File.separator;
    }

    /**
     * Get mobile file name
     *
     * @return
     */
    public static String getDatabaseName() {
        return Model.getPid() + ".sqlite";
    }

    /**
     * Delete the current database file
     *
     * @param context
     * @return true if the file was deleted
     */
    public static boolean deleteCurrentDatabase(Context context) {
        return getDatabasePathFile().delete();
    }

    /**
     * Get database file base path
     *
     * @param context
     * @return
     */
    @NonNull
    private static String getDBPathBase(Context context) {
        return getDatabaseFolder(context) + getDatabaseName();
    }

    /**
     * @param context Current application context
     * @return The db file in local package cache (path)
     */
    private static File getCachedDBPathFile(Context context) {
        return new File(getDBPathBase(context));
    }

    /**
     * @return The most recent up to date db file
     */
    public static File getDatabasePathFile() {
        return new File(PrefsGlobal.getInstance().get(getDBPathKey(), ""));
    }

    /**
     * Save the path of the current database
     *
     * @param path the path to use
     */
    private static void setDBPath(String path) {
        PrefsGlobal.getInstance().put(getDBPathKey(), path);
    }

    /**
     * Get database version from database
     *
     * @return database version from database, 0 if we have no database, else positive number
     */
    public static int getDatabaseVersion() {
        int dbVersion = 0;
        final SqliteDB db = getDB();
        if (db != null) {
            try {
                final Cursor cursor = db.query("SELECT db_version FROM info WHERE serial = 1");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        dbVersion = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Database error", e);
            }
        }
        return dbVersion;
    }

    /**
     * Check, (at app launch / foreground only) if there's a database to open
     * <p>
     * Steps:
     * <p>
     * 0. Is there already a valid downloaded database?
     * 1. Else, is there a valid cached database?
     *
     *
     * @param context
     * @return true if a valid database is available
     */
    public static boolean checkDatabaseAvailableAppStart(Context context) {

        boolean isDatabaseAvailable = false;
        if (sLock.tryLock()) {
            try {
                // No database folder, nothing available
                final File databaseFolderFile = new File(getDatabaseFolder(context));
                if (!databaseFolderFile.exists()) return false;

                // 0. Do we have an already correctly downloaded version?
                final File newDbPath = getDatabasePathFile();
                if (newDbPath.exists() && isDbValid(newDbPath)) {
                    Log.i(TAG, "Previous downloaded database was valid");
                    close();
                    isDatabaseAvailable = true;
                }

                // if not yet verified keep checking
                if (!isDatabaseAvailable) {
                    // 1. Move the cached database to the next path and check it
                    File cachedPath = getCachedDBPathFile(context);
                    final NextDB nextDB = getNextDB();
                    final File databasePathFile = nextDB.file;
                    boolean isRenamed = cachedPath.renameTo(databasePathFile);
                    if (isRenamed && databasePathFile.exists()) {
                        Log.i(TAG, "Database exists: " + databasePathFile);
                        isDatabaseAvailable = isDbValid(databasePathFile);
                        if (isDatabaseAvailable) {
                            sWaitingDB.setFile(databasePathFile);
                            // Save the versions associated with this database
                            nextDB.saveVersion();
                        } else {
                            databasePathFile.delete();
                        }
                        Log.i(TAG, isDatabaseAvailable ? "Existing database is valid." : "Existing database is invalid.");
                    } else {
                        Log.i(TAG, "No database found at " + databasePathFile);
                    }
                }
            } finally {
                sLock.unlock();
            }
        }
        return isDatabaseAvailable;
    }

    /**
     * Open database and (optionally) update model
     * <p>
     * Steps:
     * <p>
     * 1. Prefer a waiting (updated) database
     * 2. Open the current database
     *
     * @return true if database was opened (ready for use)
     */
    @UiThread
    public static boolean openAvailableDatabase(Context context) {
        boolean isDbOpen = false;
        sLock.lock();
        try {
            boolean dbUpdated = false;
            // 1. Prefer updated database (should have checked this on startup)
            File newDbPathFile = sWaitingDB.getFile();
            if (newDbPathFile != null) {
                // If database should exists and be valid
                if (newDbPathFile.exists() && Database.isDbValid(newDbPathFile)) {
                    String nextPath = newDbPathFile.getPath();
                    Log.d(TAG, LOG_PREFIX + " setting next db path to " + nextPath);
                    dbUpdated = true;
                    setDBPath(nextPath);
                } else {
                    // If the database is not valid, remove it
                    if (newDbPathFile.exists()) {
                        final boolean removed = newDbPathFile.delete();
                        Log.d(TAG, LOG_PREFIX + " new invalid database is removed " + removed);
                    }
                }
            }
            // 2. Else try to open the current model database (if it is valid)
            final File databasePathFile = getDatabasePathFile();
            Log.d(TAG, LOG_PREFIX + " opening " + databasePathFile.toURI());
            if (databasePathFile.exists() && Database.isDbValid(databasePathFile)) {
                isDbOpen = openDB();
                Log.d(TAG, LOG_PREFIX + " Database is attached? " + isDbOpen);
                if (isDbOpen) {
                    // 2.1 attach user specific database
                    final SQLiteDatabase database = DB.getSQLiteDatabase();
                    synchronized (database) {
                        boolean attached = AttendeeApi.getInstance().attachDB();
                        Log.d(TAG, LOG_PREFIX + " AttendeeDB is attached ? " + attached);
                    }
                    // 2.2. Initialize new db
                    Log.d(TAG, LOG_PREFIX + " init database");
                    // 2.3 Resetup database event accesses
                    DatabaseAccessRestrictionUpdater update = new DatabaseAccessRestrictionUpdater();
                    update.resetTable(dbUpdated);
                    Model.postOpenDatabase(context, dbUpdated);
                }
            } else {
                Log.d(TAG, LOG_PREFIX + " database is not valid");
            }
            sWaitingDB.setFile(null);
        } finally {
            sLock.unlock();
        }
        return isDbOpen;
    }

    /**
     * @return True if a new database is available but not yet used
     */
    public static boolean isNewDatabaseAvailable() {
        File newDB = sWaitingDB.getFile();
        return newDB != null && newDB.exists();
    }

    /**
     * Open database
     *
     * @return true if the database is open
     */
    public static synchronized boolean openDB() {

        Log.i(TAG, "Opening database");

        boolean haveDatabase = false;

        try {
            // close existing
            if (DB != null) {
                DB.close();
            }
            close();

            DB = new SqliteDB();


            DB.open(getDatabasePathFile());
            Log.i(TAG, "Database open");

            haveDatabase = true;

        } catch (Throwable e) {
            Log.e(TAG + ".openDB()", e.toString());
        }

        return haveDatabase;
    }

    /**
     * Replace the current database with an unopened one.
     */
    public static void close() {
        DB = new SqliteDB();
    }

    /**
     * @param url url to new database
     */
    public static void fullDBDownloadAvailable(String url) {
        Context context = Controller.getContext();
        // Should we ever automatically download the DB?
        if (NetworkUtil.isWifiNetwork(context) || CONFIG.skipDownloadDbDialogOnWifi()) {
            downloadDBNoNetworkCheck(url);
        } else {
            stopDatabaseStatusDownloading();
            promptDownloadDatabase(url);
        }
    }

    /**
     * Perform the new sync, with no extra checks (prompt etc)
     * <p/>
     * NOTE Counts as the first download if the former version is 0
     */
    public static void downloadDBNoNetworkCheck(String url) {
        // Is this the first run / database download?
        boolean firstDownload = getDatabaseVersion() == 0;
        downloadDb(url, firstDownload);
    }

    private static void promptDownloadDatabase(String url) {
        Prefs.getInstance().put(PREF_WAITING_DB_URL_PROMPT, url);
        synchronized (sDBListeners) {
            for (OnModelInitializeListener lis : sDBListeners) {
                if (lis != null) lis.promptDownloadDatabase(url);
            }
        }
    }

    /**
     * Test if database is valid
     *
     * @return true if database is valid, false if corrupt
     */
    public static boolean isDbValid(File dbPath) {
        SqliteDB tmpDB = new SqliteDB();
        try {
            Log.d(TAG, LOG_PREFIX + " running  validity check");
            tmpDB.open(dbPath);

            // first query info
            tmpDB.query("SELECT * FROM info").close();

            // run integrity check (only quick)
            Cursor cursorPragma = tmpDB.query("PRAGMA QUICK_CHECK");
            cursorPragma.moveToFirst();

            String pragmaResult = cursorPragma.getString(0);

            boolean isValid = TextUtils.equals(pragmaResult, "ok");

            Log.d(TAG, LOG_PREFIX + " DB is valid ?" + pragmaResult);

            cursorPragma.close();
            tmpDB.close();

            return isValid;
        } catch (Throwable t) {
            Log.e(TAG, LOG_PREFIX + " FAILED valid check for " + dbPath, t);
            tmpDB.close();
            return false;
        }
    }

    /**
     * Indicate whether estimated size of local database would fit on device
     *
     * @return true if enough space is available
     */
    private static boolean isEnoughFreeSpaceAvailable() {
        boolean enoughFreeSpaceAvailable = false;
        long free_space_needed;

        boolean exStoreAvailable = false;

        File externalStore = null;

        String extStoreState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStoreState)) {
            exStoreAvailable = true;
        }

        if (exStoreAvailable) {
            // we want at least 100MB free space
            free_space_needed = 104857600; // 100 * 1024 * 1024

            try {
                externalStore = Environment.getExternalStorageDirectory();
            } catch (IllegalArgumentException e) {
                externalStore = null;
            }
        } else {
            free_space_needed = 62914560; // 60 * 1024 * 1024

            externalStore = Environment.getDataDirectory();
        }

        if (externalStore != null) {
            StatFs stat = new StatFs(externalStore.getPath());

            stat.restat(externalStore.getAbsolutePath());

            long blockSize = Reflect.getBlockSize(stat);

            long availableBlocks = Reflect.getAvailableBlocks(stat);

            // Get free space
            long sdAvail = availableBlocks * blockSize;

            if (sdAvail > free_space_needed) {
                enoughFreeSpaceAvailable = true;
            }
        }

        return enoughFreeSpaceAvailable;
    }

    /**
     * Check for a database update (calls {@link OnModelInitializeListener#promptDownloadDatabase(String)} if a new database is ready for download)
     *
     * @param listener database callback (set to null to only recheck)
     */
    public static void checkForUpdate(Context c, OnModelInitializeListener listener) {
        checkForUpdate(c, listener ,false);
    }

    /**
     * Check for a database update and download a full database or an incremental change list.
     *
     * @param listener    database callback (if not null)
     * @param forceUpdate check even if checked recently, and always download the full database
     */
    public static void checkForUpdate(Context c,
                                      final OnModelInitializeListener listener,
                                      final boolean forceUpdate) {

        if (listener != null) {
            synchronized (sDBListeners) {
                sDBListeners.add(listener);
            }
        }
        // 1. Do not concurrently check for download
        if (isDatabaseDownloading() || sWaitingDB.hasWaiting()) return;
        setDatabaseStatusDownloading();

        final boolean noWaitingNewDb = noNewDbWaiting();
        final boolean hasDB = getDatabasePathFile().exists();
        final boolean timeToLastCheck = checkIfTimeElapsedForDBCheck();

        if (!(timeToLastCheck && noWaitingNewDb) // Not checked for a long time and no new DB is waiting
                && hasDB                   // Has a previous database (always run doesn't have DB)
                && !forceUpdate) {               // Requires explicitly running

            stopDatabaseStatusDownloading();
            return;
        }
        // 2. Do the check
        Log.i(TAG, "Checking for update...");
        setNewDbChecked();

        if (!NetworkUtil.isInternetConnected()) {
            stopDatabaseStatusDownloading();
            onDatabaseDownloadError(c.getString(R.string.discover_click_to_retry));
            return;
        }

        XomoAPI.dbChangeListAsync(Model.getPid(), getDatabaseVersion(), new OnStringListener() {
            @Override
            public void onStringReady(final boolean success, final String string, boolean onNewThread) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        JSONObject res = null;
                        try {
                            res = new JSONObject(string);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (success && res != null) {
                            try {
                                String type = res.optString(JSON_TYPE, "");
                                String url = res.getString(JSON_CONTENT);

                                if (forceUpdate) {
                                    fullDBDownloadAvailable(url);
                                    return;
                                }

                                final int DOWNLOAD_INCREMENTAL = 0;
                                final int DOWNLOAD_FULL = 1;
                                final int DOWNLOAD_NONE = -1;
                                int downloadType = DOWNLOAD_NONE;
                                switch (type) {
                                    case JSON_TYPE_CHANGELIST:
                                        downloadType = DOWNLOAD_INCREMENTAL;
                                        break;
                                    case JSON_TYPE_SQLITE:
                                        downloadType = DOWNLOAD_FULL;
                                        break;
                                }
                                switch (downloadType) {
                                    case DOWNLOAD_INCREMENTAL:
                                        downloadChangeList(url);
                                        break;
                                    case DOWNLOAD_FULL:
                                        fullDBDownloadAvailable(url);
                                        break;
                                    case DOWNLOAD_NONE:
                                    default:
                                        stopDatabaseStatusDownloading();
                                }
                            } catch (
                                    JSONException e
                                    )

                            {
                                e.printStackTrace();
                                stopDatabaseStatusDownloading();
                            }

                        } else {
                            int errorcode = 0;
                            if (res != null)
                                errorcode = res.optInt(JSON_ERROR_CODE);

                            // app version too old
                            if (4016 == errorcode) {
                                onOldAppError();
                            } else {
                                onDatabaseDownloadError(c.getString(R.string.error_database_unknown));
                            }

                            stopDatabaseStatusDownloading();
                        }
                    }
                };
                if (onNewThread)
                    Util.runOnUiThread(runnable);
                else
                    runnable.run();
            }
        });
    }

    /**
     * Keys and values of the change list response
     */
    private static final String JSON_ERROR_CODE = "error_code";
    private static final String JSON_CONTENT = "content";
    private static final String JSON_TYPE = "type";
    private static final String JSON_TYPE_CHANGELIST = "changelist";
    private static final String JSON_TYPE_SQLITE = "sqlite";

    private static void onOldAppError() {
        synchronized (sDBListeners) {
            for (OnModelInitializeListener lis : sDBListeners) {
                if (lis != null) lis.onOldAppError();
            }
        }
    }

    /**
     * Get changelist and update
     *
     * @param url remote changelist
     */
    private static void downloadChangeList(String url) {
        // update incremental
        EbApiRequest.with(Controller.getContext(), url)
                .asGet()
                .withStringListener(new OnStringListener() {
                    @Override
                    public void onStringReady(boolean success, String string, boolean onNewThread) {
                        if (success) {
                            Database.updateDbIncremental(string);
                        } else {
                            onDatabaseDownloadError(Controller.getContext().getString(R.string.error_database_unknown));
                            stopDatabaseStatusDownloading();
                        }
                    }
                })
                .startRequest();
    }

    /**
     * update DB if a working incremental change list is supplied
     */
    public static void updateDbIncremental(String incremental) {
        Context context = Controller.getContext();
        String[] queries = incremental.split("\n*;;;;;\n*");
        boolean updateSuccess = false;

        getDB().beginTransaction();
        int currentDbVersion = -1;
        try {
            currentDbVersion = getDatabaseVersion();
            // Update model
            int num = 1;
            int size = queries.length;
            for (String query : queries) {
                final int percent = num * 100 / size;
                num++;
                notifyProgressChange(percent);
                if (!TextUtils.isEmpty(query))
                    getDB().execSQL(query);
            }
            getDB().setTransactionSuccessful();
            updateSuccess = true;
        } catch (Exception e) {
            Log.e(TAG, "Error while executing incremental database update (query, current=" + currentDbVersion + ")");
        } finally {
            try {
                getDB().endTransaction();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error while executing incremental database update (endTransaction, current=" + currentDbVersion + ")");
            }
        }

        stopDatabaseStatusDownloading();
        if (updateSuccess) {
            Log.i(TAG, "Incremental schedule update successful");
            Model.postOpenDatabase(context, true);
            onNewDatabaseReady();
        } else {
            onDatabaseDownloadError("Incremental update skipped");
            Database.checkForUpdate(context, null, true);
        }
    }

    /**
     * Time IN MILLISECONDS
     **/
    public static final String DB_PREFS_KEY_LASTCHECKUPDATE = "lastCheckUpdate";
    /**
     * Stores current database name
     **/
    public static final String DB_PREFS_KEY_CURRENT_DB_NAME = "currentDbName";

    /**
     * Clear last DB check time
     */
    public static void clearDBTimeCheck() {
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, 0l);
    }

    /**
     * Check if sufficient time has elapsed since database update check
     *
     * @return true if it's OK to check for update yet (should be the most common return value)
     */
    private static boolean checkIfTimeElapsedForDBCheck() {
        int checkDelayMilliseconds = CONFIG.databaseCheckMinDelaySeconds() * 1000;
        return System.currentTimeMillis() > PrefsCache.getInstance().get(DB_PREFS_KEY_LASTCHECKUPDATE, 0l) + checkDelayMilliseconds;
    }

    /**
     * @return True if no downloaded, but not yet active, database exists
     */
    private static boolean noNewDbWaiting() {
        File path = sWaitingDB.getFile();
        return path == null || !path.exists();
    }

    /**
     * Download new database from url
     */
    public static void downloadDb(String databaseUrl, boolean firstDbDownload) {

        if (TextUtils.isEmpty(databaseUrl)) return;
        Prefs.getInstance().remove(PREF_WAITING_DB_URL_PROMPT);
        BusProvider.post(new ClearDBPrompt());
        Context context = Controller.getContext();

        Log.i(TAG, "downloadDb(): first db download? " + firstDbDownload);

        // Calling this to quickly indicate in the UI
        setDatabaseStatusDownloading();

        if (!NetworkUtil.isInternetConnected()) {
            if (firstDbDownload) {
                String int_conn_required = context.getString(R.string.internet_connection_required_schedule);
                onDatabaseDownloadError(int_conn_required);
            }
            stopDatabaseStatusDownloading();
            return;
        }

        // OK to now actually do something

        setNewDbChecked();
        // Do we have enough space?
        if (firstDbDownload && !isEnoughFreeSpaceAvailable()) {
            String error = context.getString(R.string.could_not_download_database_free_space);
            onDatabaseDownloadError(error);
            stopDatabaseStatusDownloading();
            return;
        }

        final NextDB nextDB = getNextDB();

        final File nextDbFile = nextDB.file ;
        XomoAPI.dbContentAsync(context, nextDbFile, databaseUrl,
                new OnProgressListener() {
                    @Override
                    public void onProgressChange(long currentSize, long maxSize) {
                        notifyProgressChange((int) (currentSize * 100l / maxSize));
                    }
                }, new OnFinishListener() {
                    @Override
                    public void onFinish(final Boolean success) {
                        final boolean isValid = isDbValid(nextDbFile);
                        // If all is ok set the DB as a valid new version
                        if (success && isValid) {
                            sWaitingDB.setFile(nextDbFile);
                            nextDB.saveVersion();
                        }
                        // Stop the downloaded DB indication
                        stopDatabaseStatusDownloading();
                        Handler handle = new Handler(Looper.getMainLooper());
                        handle.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    if (isValid) {
                                        Database.onNewDatabaseReady();
                                    } else if (firstDbDownload) {
                                        // if the db is not valid AND it's the first db ever, we must notify that no valid db is available
                                        Database.onDatabaseDownloadError("Schedule not valid");
                                    }
                                } else {
                                    if (firstDbDownload) {
                                        onDatabaseDownloadError(Controller.getContext().getString(R.string.schedule_update_database_error));
                                    }
                                }

                                // allow a new check right away
                                if (!isValid) {
                                    resetNewDbChecked();
                                }
                            }
                        });
                    }
                });


    }

    private static void onDatabaseDownloadError(String errorMsg) {
        synchronized (sDBListeners) {
            for (OnModelInitializeListener lis : sDBListeners) {
                if (lis != null) lis.onDatabaseDownloadError(errorMsg);
            }
            sDBListeners.clear();
        }
    }

    private static void onNewDatabaseReady() {
        synchronized (sDBListeners) {
            for (OnModelInitializeListener lis : sDBListeners) {
                if (lis != null) lis.onNewDatabaseReady();
            }
            sDBListeners.clear();
        }
    }

    private static void notifyProgressChange(int percent) {
        synchronized (sDBListeners) {
            for (OnModelInitializeListener lis : sDBListeners) {
                if (lis != null) lis.setDatabaseDownloadProgress(percent);
            }
        }
    }

    /**
     * Stop notifying a listener of database updates
     *
     * @param listener Listener to remove
     */
    public static void removeModelInitializeListener(OnModelInitializeListener listener) {
        if (listener != null) {
            synchronized (sDBListeners) {
                sDBListeners.remove(listener);
            }
        }
    }

    /**
     * Set's the "lastChecked" flag for database
     */
    private static void setNewDbChecked() {
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, System.currentTimeMillis());
    }

    /**
     * Resets "last Check" (used for forcing a new check or no new db waiting)
     */
    private static void resetNewDbChecked() {
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, 0l);
    }

    /**
     * Listener to database download updates such as progress
     */
    private static final Set<OnModelInitializeListener> sDBListeners = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<OnModelInitializeListener, Boolean>()));

    /**
     * Indicate if the database is open
     *
     * @return True if the database is available (not null and open)
     */
    public static boolean isDBOpened() {
        return DB != null &&
                DB.getSQLiteDatabase() != null &&
                DB.getSQLiteDatabase().isOpen();
    }

    /**
     * Downloaded database waiting to be opened
     **/
    private static final SyncFile sWaitingDB =  new SyncFile();

}
