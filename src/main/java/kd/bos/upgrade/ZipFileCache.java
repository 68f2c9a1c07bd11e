/*
 * Keeps one open ZipFile per jar file in a shared map, so repeated reads skip reopening the jar.
 * close removes the entry and closes the jar, as JarFileManager.dispose does before deleting the
 * file.
 */
package kd.bos.upgrade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries of jar files, keeping each jar open between reads until it is closed here.
 */
class ZipFileCache {
    private static final Map<File, ZipFile> openFiles = new HashMap<>();

    static byte[] read(File file, String entryName) throws IOException {
        ZipFile zip;
        // The lookup and the open both happen under the map's lock, so two threads never open the
        // same file twice; the entry read then runs outside the lock.
        synchronized (openFiles) {
            zip = openFiles.get(file);
            if (zip == null) {
                zip = new ZipFile(file);
                openFiles.put(file, zip);
            }
        }
        ZipEntry entry = zip.getEntry(entryName);
        // A missing entry surfaces as FileNotFoundException, naming both the entry and the jar.
        if (entry == null) {
            throw new FileNotFoundException(entryName + " in " + file);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }

    static void close(File file) throws IOException {
        ZipFile zip;
        // The entry is removed under the lock and closed outside it, so a later read of the same
        // file opens it afresh.
        synchronized (openFiles) {
            zip = openFiles.remove(file);
        }
        if (zip != null) {
            zip.close();
        }
    }
}
