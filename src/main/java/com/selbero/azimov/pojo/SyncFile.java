package com.selbero.azimov.pojo;

import java.io.File;

/**
 * A file shared between threads: a downloaded database waiting to be opened.
 */
public class SyncFile {

    private File mFile;

    public synchronized void setFile(File file) {
        mFile = file;
    }

    public synchronized File getFile() {
        return mFile;
    }

    /**
     * @return true if a file is set and exists on disk
     */
    public synchronized boolean hasWaiting() {
        return mFile != null && mFile.exists();
    }
}
