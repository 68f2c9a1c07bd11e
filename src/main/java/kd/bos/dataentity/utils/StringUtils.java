/*
 * Null-tolerant string checks: blank means null or whitespace only, and two nulls compare equal.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
