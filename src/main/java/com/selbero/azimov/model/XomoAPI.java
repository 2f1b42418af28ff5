package com.selbero.azimov.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;
import com.selbero.azimov.util.FileCache;

import java.io.File;

/**
 * The event DB calls of the API: the update check and the download of a DB file.
 */
public class XomoAPI {

    /**
     * The API root to use instead of the configured one (staging links), or null
     */
    public static String DEBUG_API_ROOT = null;

    /**
     * A pid forced for debugging, or null
     */
    public static String DEBUG_PID = null;

    private static final String DB_UPDATES_PATH = "v1/admin/product/database/get-updates/";

    /**
     * Asks which update the event DB needs. The listener gets the JSON answer (type, content,
     * or error_code) on a worker thread.
     *
     * @param pid       the event
     * @param dbVersion the version of the DB on the device
     * @param listener  the listener
     */
    public static void dbChangeListAsync(String pid, int dbVersion, OnStringListener listener) {
        String url = TextUtils.isEmpty(DEBUG_API_ROOT)
                ? EbApiEndpoint.database_content.getUrl()
                : DEBUG_API_ROOT + DB_UPDATES_PATH;
        url += (url.contains("?") ? "&" : "?")
                + "pid=" + Uri.encode(pid)
                + "&db_version=" + dbVersion;
        HttpQueue.addTask(new StringDownloader(url, listener));
    }

    /**
     * Downloads a DB file into target, telling the progress, then whether it succeeded. Both
     * listeners are called on a worker thread.
     */
    public static void dbContentAsync(Context context, File target, String url,
            OnProgressListener progressListener, OnFinishListener finishListener) {
        HttpQueue.addTask(new FileCache.Download(url, target, progressListener, finishListener));
    }
}
