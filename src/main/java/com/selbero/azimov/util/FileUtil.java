package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.PrefsCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A set of handy file utilities
 */

public final class FileUtil {
    private static final String TAG = FileUtil.class.getName();

    /**
     * Both flags are ignored; this always returns the first entry of File.listRoots().
     */
    public static java.io.File preferred_root(boolean include_read_only, boolean prefer_store) {
        return File.listRoots()[0];
    }

    public static java.io.File app_data_folder(java.io.File root, String app, String append) {
        // Builds root/app/append, or root/app/ when append is null. The mkdirs result is ignored,
        // so the returned directory may not exist.
        StringBuilder buffer = new StringBuilder(root.getAbsolutePath()).append("/").append(app).append("/");

        if (append != null) {
            buffer.append(append);
        }

        File result = new File(buffer.toString());
        result.mkdirs();

        return result;
    }

    /**
     * Read an entire file and return the contents inside a
     * ByteBuffer.
     *
     * @param file The file to open
     * @return A byte buffer with the contents of the file
     * @throws IOException For general input errors
     */
    public static ByteBuffer read(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        FileChannel channel = null;

        try {
            ByteBuffer result;
            channel = input.getChannel();
            // The file size is cast to int, so files over Integer.MAX_VALUE bytes do not fit.
            // The buffer is flipped after the read, so its data lies between position 0 and limit.
            result = ByteBuffer.allocate((int) channel.size());
            channel.read(result);
            result.flip();
            return result;
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Write an entire ByteBuffer to a file
     *
     * @param data The ByteBuffer with the contents. This will be
     *             written from its current position to its limit
     * @param file The file to create
     * @throws IOException For general IO errors
     */
    public static void write(ByteBuffer data, File file) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }

        // FileOutputStream truncates an existing file. Only the bytes between the buffer's
        // position and limit are written, in a single write call.
        FileOutputStream output = new FileOutputStream(file);
        FileChannel channel = null;

        try {
            channel = output.getChannel();
            channel.write(data);
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Copy one file to another
     */
    public static void copyFileToFile(File fileInput, File fileOutput) throws IOException {
        InputStream input = new FileInputStream(fileInput);
        OutputStream output = new FileOutputStream(fileOutput);

        // copy to destination.
        DataUtil.streamFromStream(output, input);
    }

    /**
     * Write an input stream to a file
     */
    public static void writeInputToFile(InputStream input, File fileOutput) throws IOException {
        OutputStream output = new FileOutputStream(fileOutput);

        // copy to destination.
        DataUtil.streamFromStream(output, new BufferedInputStream(input));
    }

    /**
     * Unzip an input stream and place it in the specified directory. Optionally provide an
     * on progress listener to handle responding to changes in progress.
     * @param inputStream The stream to unzip
     * @param targetDir The target output folder to unzip into
     * @param nbZipEntries The number of zip entities - set -1 to not have this determined
     * @param onProgressListener The optional progress listener to pass. If not provided then no updates on progress are set
     * @return The first directory entry, or targetDir if there is none
     */
    public static File unzip(InputStream inputStream, File targetDir, long nbZipEntries, OnProgressListener onProgressListener) throws IOException {
        // The ZipInputStream is not closed here.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream));
        targetDir.mkdirs();

        boolean firstEntry = true;
        File resultDir = targetDir;
        String targetRoot = targetDir.getCanonicalPath();

        long nbProgressZipEntries = 0;

        // perform unzip to destination
        for (ZipEntry zentry = null; (zentry = zin.getNextEntry()) != null; ) {


            // Progress counts every entry, including ones skipped below, and is reported only when
            // a listener is given and nbZipEntries is positive.
            if (onProgressListener != null && nbZipEntries > 0) {

                ++nbProgressZipEntries;
                onProgressListener.onProgressChange(nbProgressZipEntries, nbZipEntries);

            }

            File targetPath = new File(targetDir, zentry.getName());

            // skip entries that would end up outside the target directory
            String targetCanonical = targetPath.getCanonicalPath();
            // The separator suffix stops a sibling such as /data/out2 from passing for the root
            // /data/out. An entry like "../x" resolves outside the root and is skipped.
            if (!targetCanonical.equals(targetRoot)
                    && !targetCanonical.startsWith(targetRoot + File.separator)) {
                continue;
            }

            // if we are a directory make the directory and continue processing
            if (zentry.isDirectory()) {
                targetPath.mkdirs();

                // the first entry will be the output directory
                if (firstEntry) {
                    resultDir = new File(targetDir, zentry.getName());
                    firstEntry = false;
                }
            }

            // we are a file so save the file in the target path
            else {
                // save the file, in its folder even when the archive has no entry for that folder
                targetPath.getParentFile().mkdirs();
                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(targetPath));
                try {
                    byte b[] = new byte[2048];
                    // -1 marks the end of the current entry, not the end of the archive.
                    for (int n; (n = zin.read(b, 0, b.length)) >= 0; ) {
                        bout.write(b, 0, n);
                    }
                } finally {
                    bout.flush();
                    bout.close();
                }
            }
        }

        return resultDir;
    }

    /**
     * Decompress a gzip stream into a file
     * @param inputStream The stream to decompress
     * @param targetFile The output file
     * @return The output file
     */
    public static File unGzip(InputStream inputStream, File targetFile) throws IOException {
        // targetFile is returned unchanged.
        GZIPInputStream zin = new GZIPInputStream(inputStream);
        DataUtil.streamFromStream(new FileOutputStream(targetFile), zin);

        return targetFile;
    }

    /**
     * @return Zip folder name or NULL
     */
    public static String getZipFolderName(Context context, File zipFile,
            String url) {
        // Cached per url, so the zip file is read only on the first call for that url, and later
        // changes to the file are not seen.
        String id = "zipFolderName_" + url;

        String zipFolderName;
        if (PrefsCache.getInstance().contains(id)) {
            zipFolderName = PrefsCache.getInstance().get(id, "");
        } else {
            zipFolderName = getZipFolderName(zipFile);
            PrefsCache.getInstance().put(id, zipFolderName);
        }

        return zipFolderName;
    }

    /**
     * Returns Zip folder name or NULL
     */
    public static String getZipFolderName(File zipFile) {

        InputStream fileInputStream = null;

        String zipFolderName = null;

        try {

            // A missing file is logged and gives null.
            fileInputStream = new FileInputStream(zipFile);

        } catch (FileNotFoundException e) {

            Log.e(TAG, "getZipFolderName", e);

        }

        if (fileInputStream != null) {

            zipFolderName = getZipFolderName(fileInputStream);

            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
        }

        return zipFolderName;
    }

    /**
     * Returns Zip folder name or NULL
     */
    public static String getZipFolderName(InputStream fileInputStream) {

        ZipInputStream zin;
        String zipFolderName = null;

        try {

            zin = new ZipInputStream(fileInputStream);

            ZipEntry zentry = null;
            if ((zentry = zin.getNextEntry()) != null) {

                zipFolderName = zentry.getName();
                // Takes the first entry's name with every slash removed: "assets/" gives "assets",
                // and "a/b/" gives "ab". An empty archive or a read error gives null.
                zipFolderName = zipFolderName.replace("/", "");
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getZipFolderName", e);
        } catch (IOException e) {
            Log.e(TAG, "getZipFolderName", e);
        }

        return zipFolderName;
    }

    /**
     * Get real file path from Uri
     */
    @SuppressWarnings("deprecation")
    public static String getRealPathFromURI(Activity activity, Uri contentUri) {

        String[] proj = {MediaStore.Images.Media.DATA};
        // The Uri must resolve to at least one row; the result of moveToFirst is not checked.
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null,
                null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    /**
     * Delete a file or a directory
     */
    public static void delete(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {

            // listFiles returns null for an unreadable directory, which would throw here.
            for (File child : fileOrDirectory.listFiles()) {

                delete(child);

            }

        }

        // The entry is renamed to its path with the current milliseconds appended, then the
        // renamed entry is deleted. If the rename fails, the delete targets a path that does not
        // exist and the original stays.
        File to = new File(fileOrDirectory.getAbsolutePath()
                + System.currentTimeMillis());

        fileOrDirectory.renameTo(to);
        to.delete();
    }
}
