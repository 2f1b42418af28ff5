/*
 * Robolectric tests of FileUtil, run on zip archives built in memory under the app's files
 * directory. The first test feeds an archive holding a folder entry, a file and a "../" entry. It
 * checks that unzip returns the folder as the first entry, writes the file, keeps the "../" entry
 * inside the target, reports progress once per entry, and that getZipFolderName yields "theme".
 * The second test gives no folder entry, no max and no listener. It checks that the file still
 * lands under its folders and that read's buffer holds exactly the file's bytes.
 */
package com.selbero.azimov.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selbero.azimov.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void unzipKeepsEntriesInsideTheTargetAndReportsProgress() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("theme/"));
            out.putNextEntry(new ZipEntry("theme/logo.txt"));
            out.write("logo".getBytes(StandardCharsets.UTF_8));
            // The name climbs out of the target, so an unchecked unzip would write outside.txt
            // beside it.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("no".getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(Controller.getContext().getFilesDir(), "unzipped");
        List<Long> progress = new ArrayList<>();

        // The max passed in is 3, the archive's entry count, and the listener records each current
        // value.
        File first = FileUtil.unzip(new ByteArrayInputStream(zip.toByteArray()), target, 3,
                (current, max) -> progress.add(current));

        assertEquals(new File(target, "theme/"), first);
        ByteBuffer logo = FileUtil.read(new File(target, "theme/logo.txt"));
        assertEquals("logo", new String(logo.array(), StandardCharsets.UTF_8));
        // Only the parent of the target is checked, where "../outside.txt" would resolve.
        assertFalse(new File(target.getParentFile(), "outside.txt").exists());
        // The "../" entry still counts, so three entries give 1, 2, 3.
        assertEquals(List.of(1L, 2L, 3L), progress);
        assertEquals("theme", FileUtil.getZipFolderName(new ByteArrayInputStream(zip.toByteArray())));
    }

    @Test
    public void unzipMakesAFileFolderTheArchiveLacksAndReadStartsAtTheData() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("tiles/1/tile.txt"));
            out.write("tile".getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(Controller.getContext().getFilesDir(), "tiles");
        // A max of -1 and a null listener must both be accepted.
        FileUtil.unzip(new ByteArrayInputStream(zip.toByteArray()), target, -1, null);

        // The four bytes of "tile" remain, so the returned buffer starts at the file's data.
        assertEquals(4, FileUtil.read(new File(target, "tiles/1/tile.txt")).remaining());
        // an error without a message is logged as NULL
        Log.e("FileUtilTest", null, new java.io.IOException("disk full"));
    }
}
