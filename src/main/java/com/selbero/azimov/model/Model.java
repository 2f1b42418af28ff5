package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.json.FavConfig;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.otto.DbInitTaskedFinished;
import com.selbero.azimov.pojo.ScreenHelper;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.AgendaUtil;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import java.io.File;
import java.io.IOException;

/**
 * Static entry points for database startup, storage folder lookup and the per-PID preferences. All
 * state here is static and shared across the process.
 */
public class Model {

    /**
     * Flag that indicates whether the cached files were copied from assets
     */
    public static final String PREF_CACHED_FILES_COPIED = Model.class.getName() + ".PREF_CACHED_FILES_COPIED";

    /**
     * Debug toggle. Use only for debugging purposes.
     */
    public static boolean DEBUG_MODE = false;

    /**
     * Preference key for the current PID original id
     */
    public static final String DB_PREFS_KEY_CURRENT_PID_ORIGINAL_ID = "currentPidOriginalId";

    /**
     * The tag
     */
    private static final String TAG = "Model";

    /**
     * Cached path of the application folder
     */
    private static String sAppFolder = null;

    /**
     * Event that is posted when an updated database was opened by the model
     */
    public static class OnNewDatabaseOpen {
    }

    /**
     * Flag that indicates if this is a multi DB build.
     *
     * @return boolean
     */
    public static boolean isMultiDB() {
        return false;
    }

    /**
     * Returns the string of CID for this app
     *
     * @param context the context
     * @return String
     */
    public static String getCID(Context context) {
        return context.getResources().getString(R.string.cid);
    }

    /**
     * Get and set the PID for this app
     *
     * @return String
     */
    public static String getPid() {
        // Falls back to the bundled R.string.pid resource while "currentDbName" has not been
        // stored. After clearCurrentPid() this resource value is returned again.
        return PrefsGlobal.getInstance().get("currentDbName", Controller.getContext().getResources()
                .getString(R.string.pid));
    }

    public static void setPid(String pid) {
        PrefsGlobal.getInstance().put("currentDbName", pid);
    }

    public static void setPidOriginalId(String original_id) {
        PrefsGlobal.getInstance().put(DB_PREFS_KEY_CURRENT_PID_ORIGINAL_ID, original_id);
    }

    public static String getPidOriginalId() {
        // Returns "" when no original id has been stored yet.
        return PrefsGlobal.getInstance().get(DB_PREFS_KEY_CURRENT_PID_ORIGINAL_ID, "");
    }

    public static void clearCurrentPid() {
        PrefsGlobal.getInstance().remove("currentDbName");
    }

    /**
     * Returns the application folder on external storage. If external storage
     * is not available then return the internal storage.
     *
     * @param context the context
     * @return The application folder on external storage or on internal storage
     */
    public static String getAppFolder(Context context) {

        // Computed once and cached for the life of the process, so a later change in storage state
        // does not move the folder.
        if (sAppFolder == null) {
            if (isExternalStorageAvailable()) {
                File root = context.getExternalFilesDir(null);
                if (root != null) {
                    sAppFolder = root.toString();
                }
            }
            // getExternalFilesDir() can return null. Internal storage is also used when external
            // storage is unavailable or rejected.
            if (TextUtils.isEmpty(sAppFolder)) {
                sAppFolder = context.getFilesDir().toString();
            }
        }

        return sAppFolder;
    }

    /**
     * Returns the application cache folder on external storage, If external
     * storage is not available then return the internal storage.
     *
     * @param context the context
     * @return the application cache folder on external storage, If external
     * storage is not available then return the internal storage.
     */
    public static String getAppCacheFolder(Context context) {
        // Unlike getAppFolder() this is not cached and is re-evaluated on each call. The returned
        // path always ends with a separator, so callers can append file names directly.
        String path = null;
        if (isExternalStorageAvailable() && context.getExternalCacheDir() != null) {
            path = context.getExternalCacheDir().toString() + File.separator;
        } else {
            path = context.getCacheDir().toString() + File.separator;
        }
        File folder = new File(path);
        if (!folder.exists()) {
            // Failure to create the folder is only logged; the path is still returned.
            if (!folder.mkdirs()) {
                Log.e(TAG, "Could not create folder: " + folder);
            }
        }
        return path;
    }

    /**
     * Specifies whether a external storage is available.
     *
     * @return boolean
     */
    private static boolean isExternalStorageAvailable() {
        boolean isAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Besides requiring a mounted volume, these product names and, from Lollipop on, any
        // device listing arm64-v8a are sent to internal storage.
        isAvailable &= !Build.PRODUCT.equals("volantis");
        isAvailable &= !Build.PRODUCT.startsWith("htc_him");
        if (Reflect.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            isAvailable &= !ArrayUtil.contains(Build.SUPPORTED_64_BIT_ABIS, "arm64-v8a");
        }
        return isAvailable;
    }

    public static void step1_initDatabaseAndCache(final Context context,
                                                  final Database.OnModelInitializeListener onModelInitializeListener) {
        // The work runs on a new thread, so the listener is called off the main thread. The order
        // matters: any open database is closed before Database.init(), and the bundled assets are
        // copied before the availability check so that the check can see them.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                SqliteDB db = Database.getDB();
                if (db != null) {
                    db.close();
                }

                Database.init(context);

                copyAssetsCacheToDevice(context);

                boolean databaseAvailable = Database.checkDatabaseAvailableAppStart(context);

                onModelInitializeListener.databaseAvailableLocally(databaseAvailable);

            }
        });

        thread.start();
    }

    /**
     * Copy assets cache to app folder
     *
     * @param context context
     */
    private static void copyAssetsCacheToDevice(Context context) {

        AssetManager mgr = context.getAssets();

        // Only copy the cache files if they were not copied before
        if (!PrefsGlobal.getInstance().get(PREF_CACHED_FILES_COPIED, false)) {
            try {

                // Values are all in the cache/ asset folder
                String[] cacheFiles = mgr.list("cache");

                FileCache fileCache = FileCache.getInstance();

                for (String cacheFile : cacheFiles) {
                    fileCache.addDatFileToCache(cacheFile, mgr.open("cache/" + cacheFile));
                }

                // Save flag to preferences
                PrefsGlobal.getInstance().put(PREF_CACHED_FILES_COPIED, true);

            } catch (IOException e) {
                Log.e(TAG, "copyAssetsCacheToDevice() Failed to copy assets cache", e);
            }
        }

        // *************************************************************************
        // Copy the DB locally

        String dbFolder = Database.getDatabaseFolder(context);

        File folder = new File(dbFolder);

        // Bundled databases are copied only when the folder does not exist yet, so files already
        // on the device are never overwritten. File names are appended directly to dbFolder, so
        // getDatabaseFolder() must end with a separator.
        if (!folder.exists()) {
            File file;
            try {
                String[] dbFiles = mgr.list("databases");

                boolean createdFolder = folder.mkdirs();

                if (createdFolder) {
                    for (String dbFile : dbFiles) {
                        file = new File(dbFolder + dbFile);

                        FileUtil.writeInputToFile(mgr.open("databases/" + dbFile), file);

                    }
                } else {
                    Log.e(TAG, "Could not create db folder: " + folder);
                }

            } catch (IOException e) {
                Log.e("Model.copyAssetsCacheToDevice()", "Failed to copy assets DB", e);
                // The next start copies again only if the folder is gone
                FileUtil.delete(folder);
            }
        } else {
            boolean createdFolder = folder.mkdirs();
            if (!createdFolder) {
                Log.e(TAG, "checkDatabaseAvailableAppStart: Create folder failed: " + folder);
            }
        }

    }

    /**
     * Always defers to the main thread, so this returns before any of the reset work has run.
     */
    public static void postOpenDatabase(Context context, boolean dbUpdated) {
        postOpenDatabaseUIThread(context, dbUpdated);
    }

    /**
     * This will do all the necessary reset of data after open the new database
     *
     * @param context the context for the api calls
     */
    private static void postOpenDatabaseBgThread(Context context) {

        if (CONFIG.enableReminders()) {
            // The fresh-boot flag is cleared before the reminders are added, so they are added
            // once per boot flag.
            if (PrefsGlobal.getInstance().get("AlarmSetter.PREF_FRESH_BOOT", false)) {
                PrefsGlobal.getInstance().put("AlarmSetter.PREF_FRESH_BOOT", false);

                EventFavorites.addRemindersOnFreshStart();
            }
        }

        // Prepare all the map tiles
        MapRegion.prepareMapTiles(context);

        // Update the pid on push server
        PushServiceAdapter.getInstance().updatePid();

        // Refresh reminders and calendar items
        AgendaUtil.refreshRemindersAndCalendarItems(context);

        // Let product define any work after database is updated
        Runnable afterUpdatesDone = Product.getInstance().runAfterDatabaseUpdate();
        // A product may return null when it has no post-update work.
        if (afterUpdatesDone != null) {
            afterUpdatesDone.run();
        }
    }

    /**
     * Caches are cleared on the main thread first. Only then do the bus events go out, and only
     * after that does the slower work start on a new thread. OnNewDatabaseOpen and the
     * dbUpdated-only resets run only when dbUpdated is true; DbInitTaskedFinished is posted in
     * every case.
     */
    private static void postOpenDatabaseUIThread(final Context context, final boolean dbUpdated) {
        // The caches are cleared on the main thread, the remaining work runs on a background thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable resetAfterOpen = new Runnable() {
            @Override
            public void run() {
                AttendeeApi.getInstance().attachDB();

                PrefsCache.getInstance().clearPrefsCache();
                Settings.onDatabaseOpen();

                Theme.clearCache();
                Event.clearProjection();
                FavConfig.clearInstance();
                DateUtil.refreshTimeZoneCache();
                NavigationTabs.resetInstance();
                Reflect.sResourceIds.clear();

                // Clears and initialize new analytics values for the app
                Analytics.getInstance().clearInstance();

                // Only when the database was updated.
                if (dbUpdated) {
                    DeepMapSettings.clearInstance();
                    HtmlPage.clearCache();

                    // Dispatches a DB update event.
                    BusProvider.getInstance().post(new OnNewDatabaseOpen());

                    Theme.downloadThemeFiles(null);

                    // Clears the screen related helpers.
                    ScreenHelper.clear();
                }

                BusProvider.post(new DbInitTaskedFinished());

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        postOpenDatabaseBgThread(context);
                    }
                });

                thread.start();
            }
        };
        mainHandler.post(resetAfterOpen);
    }

}
