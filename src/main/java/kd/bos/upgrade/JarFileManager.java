package kd.bos.upgrade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Keeps one account's enabled extension jars from T_META_EXT_JAR as files in a temporary folder of
 * its own, and finds which jar holds a class (by binary name) or a resource (by resource key).
 */
class JarFileManager {
    private final String account;
    private final Map<String, File> index = new ConcurrentHashMap<>();
    private File dir;

    JarFileManager(String account) {
        this.account = account;
    }

    /**
     * A resource key starts with '/', which no binary class name does.
     */
    static String getResouceKey(String name) {
        return "/" + name;
    }

    void init() throws IOException {
        Map<Long, byte[]> jars = DB.query(DBRoute.meta, "SELECT fid,fjar FROM T_META_EXT_JAR WHERE fenabled=? ORDER BY fid",
                new Object[]{"1"}, rs -> {
                    Map<Long, byte[]> map = new LinkedHashMap<>();
                    while (rs.next()) {
                        map.put(rs.getLong(1), rs.getBytes(2));
                    }
                    return map;
                });
        dir = Files.createTempDirectory("extjar-" + account).toFile();
        for (Map.Entry<Long, byte[]> jar : jars.entrySet()) {
            File file = new File(dir, jar.getKey() + ".jar");
            Files.write(file.toPath(), jar.getValue());
            try (ZipFile zip = new ZipFile(file)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.endsWith(".class")) {
                        index.putIfAbsent(name.substring(0, name.length() - 6).replace('/', '.'), file);
                    }
                    index.putIfAbsent(getResouceKey(name), file);
                }
            }
        }
    }

    File find(String name) {
        return index.get(name);
    }

    void dispose() {
        index.clear();
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                ZipFileCache.close(file);
            } catch (IOException e) {
                // the file goes all the same
            }
            file.delete();
        }
        dir.delete();
    }
}
