/*
 * Static helpers for copying streams, reading a whole stream or file into a string, and small
 * string and date checks. All stream reading goes through streamFromStream: bytesFromStream
 * collects into memory, stringFromStream decodes those bytes and closes the input, and
 * stringFromFile opens a file and hands it to stringFromStream.
 */
package com.selbero.azimov.util;

import com.selbero.azimov.interfaces.OnProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * Collection of utility functions for working with data
 *
 */
public final class DataUtil {

    private static final String TAG = "DataUtil";

    public static void streamFromStream(OutputStream output, InputStream input) throws IOException {
        streamFromStream(output, input, null, null);
    }

    /**
     * The copy goes in chunks of up to 1024 bytes until read returns 0 or -1, and neither stream
     * is closed or flushed here. Progress is counted only when both the listener and contentSize
     * are given; for a 2500-byte input with full reads the listener sees 1024, 2048 and then 2500.
     */
    public static void streamFromStream(OutputStream output, InputStream input, OnProgressListener progressListener, Integer contentSize) throws IOException {

        int read, totalRead;

        totalRead = 0;
        byte[] buffer = new byte[1024];
        while ((read = input.read(buffer)) > 0) {

            /**
             * If we are tracking download progress, invoke the listener
             */
            if (progressListener != null && contentSize != null) {
                totalRead += read;

                progressListener.onProgressChange(totalRead, contentSize);
            }

            output.write(buffer, 0, read);
        }
    }

    public static byte[] bytesFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        DataUtil.streamFromStream(outputStream, inputStream);

        return outputStream.toByteArray();
    }

    /**
     * Any failure while reading gives null, and the input is closed in the finally block whether
     * reading succeeds or not.
     */
    public static String stringFromStream(InputStream inputStream) {
        String result = null;

        try {
            byte[] bytes = DataUtil.bytesFromStream(inputStream);

            // Bytes are decoded with the platform default charset.
            result = new String(bytes);

        } catch (Exception e) {

            Log.e(TAG, "stringFromStream", e);

        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "stringFromStream", e);
            }
        }

        return result;
    }

    /**
     * Null is returned when the file cannot be opened or its contents cannot be read.
     */
    public static String stringFromFile(File file)
    {
        String result = null;
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "stringFromFile", e);
        }

        if (inputStream != null)
        {
            result = stringFromStream(inputStream);
        }

        return result;
    }

    /**
     * Two nulls count as equal, while a null against a non-null string does not.
     */
    public static boolean equals_str_ci(String str1, String str2) {
        if (str1 == null) {
            return (str2 == null);
        } else {
            return str1.equalsIgnoreCase(str2);
        }
    }

    public static String[] string_array(Vector<String> vector) {
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    public static boolean isStringEmpty(String str) {
        // A string of only whitespace counts as empty, as does null.
        return str == null || str.trim().length() <= 0;
    }

    public static Date systemDateTime() {
        return new Date();
    }

}
