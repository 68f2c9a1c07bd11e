/*
 * Covers ExtJarApi's handling of stored extension jars. This includes inserting, listing without
 * the jar bytes, and saving by number with change detection through a CRC32 hash. It also covers
 * enabling and disabling, deleting and clearing, and the admin check on deletes. Each test starts
 * with the jars cleared under a context whose user is "0", and the admin ids property is removed
 * afterwards so it cannot leak into later tests.
 */
package kd.bos.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

class ExtJarApiTest {
    @BeforeEach
    void setUp() {
        RequestContext.set(new RequestContext("acct", "0"));
        ExtJarApi.clear();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("permission.adminUserIds");
    }

    /**
     * CRC32 of the bytes, the value the list reports as hash.
     */
    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    /**
     * The listed row whose number matches, or null if none does.
     */
    private static Map<String, Object> row(String number) {
        return ExtJarApi.list().stream().filter(r -> number.equals(r.get("number"))).findFirst().orElse(null);
    }

    /**
     * The map form that save(List) accepts, with keys name, desc and jar; the description is
     * derived from the name, such as "b jar".
     */
    private static Map<String, Object> jarInfo(String name, byte[] jar) {
        Map<String, Object> info = new HashMap<>();
        info.put("name", name);
        info.put("desc", name + " jar");
        info.put("jar", jar);
        return info;
    }

    @Test
    void insertAndListWithoutJarBytes() {
        // select is false while no jar is stored and true after the insert.
        assertFalse(ExtJarApi.select());
        // User 42 in the context becomes the row's last_modifier, stored as a Long.
        RequestContext.set(new RequestContext("acct", "42"));
        ExtJarApi.insert("a", "first", new byte[]{1, 2}, "app", "isv");
        assertTrue(ExtJarApi.select());
        Map<String, Object> a = row("a");
        // Rows list their columns in this fixed order and leave out the jar bytes.
        assertEquals(Arrays.asList("id", "number", "description", "enabled", "hash", "last_modified_time", "last_modifier", "app", "isv"),
                List.copyOf(a.keySet()));
        // A newly inserted jar starts enabled, as "1".
        assertEquals("1", a.get("enabled"));
        assertEquals(crc(new byte[]{1, 2}), a.get("hash"));
        assertEquals(42L, a.get("last_modifier"));
    }

    @Test
    void saveInsertsThenUpdatesOnlyWhenTheHashChanged() throws Exception {
        ExtJarApi.save("a", "first", new byte[]{1}, "app", "isv");
        Object time = row("a").get("last_modified_time");
        // The 5 ms pause means any rewrite of the row would change its modified time, so an
        // unchanged time shows identical bytes were skipped.
        Thread.sleep(5);
        ExtJarApi.save("a", "first", new byte[]{1}, "app", "isv");
        assertEquals(time, row("a").get("last_modified_time"));
        // New bytes update the row in place: there is still one row with the new hash, but the
        // description keeps "first" rather than taking "other".
        ExtJarApi.save("a", "other", new byte[]{2}, "app", "isv");
        assertEquals(1, ExtJarApi.list().size());
        assertEquals(crc(new byte[]{2}), row("a").get("hash"));
        assertEquals("first", row("a").get("description"));
        assertFalse(time.equals(row("a").get("last_modified_time")));
    }

    @Test
    void saveListInsertsNewAndUpdatesChanged() {
        // An empty list is accepted.
        ExtJarApi.save(Collections.emptyList());
        ExtJarApi.save("a", "first", new byte[]{1}, "app", "isv");
        // "a" already exists and gets the new bytes, while "b" is new and is inserted with its
        // desc.
        ExtJarApi.save(Arrays.asList(jarInfo("a", new byte[]{3}), jarInfo("b", new byte[]{4})));
        assertEquals(2, ExtJarApi.list().size());
        assertEquals(crc(new byte[]{3}), row("a").get("hash"));
        assertEquals("b jar", row("b").get("description"));
    }

    @Test
    void enableAndDisable() {
        ExtJarApi.insert("a", "", new byte[]{1}, "", "");
        ExtJarApi.insert("b", "", new byte[]{2}, "", "");
        long id = (Long) row("a").get("id");
        // disable and enable report true and touch only the given id.
        assertTrue(ExtJarApi.disable(id));
        assertEquals("0", row("a").get("enabled"));
        assertEquals("1", row("b").get("enabled"));
        assertTrue(ExtJarApi.enable(id));
        assertEquals("1", row("a").get("enabled"));
        // disableDeployJar and enableDeployJar flip every listed row.
        assertTrue(ExtJarApi.disableDeployJar());
        assertTrue(ExtJarApi.list().stream().allMatch(r -> "0".equals(r.get("enabled"))));
        assertTrue(ExtJarApi.enableDeployJar());
        assertTrue(ExtJarApi.list().stream().allMatch(r -> "1".equals(r.get("enabled"))));
    }

    @Test
    void deleteByIdAndByNumbers() {
        // A null or empty list of numbers returns null rather than counts.
        assertNull(ExtJarApi.delete((List<Object[]>) null));
        assertNull(ExtJarApi.delete(Collections.emptyList()));
        ExtJarApi.insert("a", "", new byte[]{1}, "", "");
        ExtJarApi.insert("b", "", new byte[]{2}, "", "");
        ExtJarApi.insert("c", "", new byte[]{3}, "", "");
        assertTrue(ExtJarApi.delete((Long) row("a").get("id")));
        // Deleting by numbers returns one count per array: 1 for "b" and 0 for the unknown "x".
        assertArrayEquals(new int[]{1, 0}, ExtJarApi.delete(Arrays.asList(new Object[]{"b"}, new Object[]{"x"})));
        // Only "c" remains.
        assertEquals(1, ExtJarApi.list().size());
        ExtJarApi.clear();
        assertTrue(ExtJarApi.list().isEmpty());
    }

    @Test
    void onlyAdminsOrNoUserMayDeleteOrClear() {
        ExtJarApi.insert("a", "", new byte[]{1}, "", "");
        long id = (Long) row("a").get("id");
        // User 42 is not an admin, so each delete form and clear throws KDBizException and the row
        // stays.
        RequestContext.set(new RequestContext("acct", "42"));
        assertThrows(KDBizException.class, () -> ExtJarApi.delete(id));
        assertThrows(KDBizException.class, () -> ExtJarApi.delete(Collections.singletonList(new Object[]{"a"})));
        assertThrows(KDBizException.class, ExtJarApi::clear);
        assertEquals(1, ExtJarApi.list().size());
        // Listing 42 in permission.adminUserIds, comma separated, makes that user an admin.
        System.setProperty("permission.adminUserIds", "7,42");
        assertTrue(ExtJarApi.delete(id));
        // With no context at all, clear is allowed as well.
        RequestContext.set(null);
        ExtJarApi.clear();
    }
}
