/*
 * Compares dot-separated version strings part by part, reducing the result to -1, 0 or 1.
 * isOlderThan builds on that result.
 */
package com.fenbevan.tv.util;

public class VersionUtils {

    public static int compareVersions(String version, String compareTo) {
        // returns 1 if version > compareTo
        // returns -1 if version < compareTo
        // returns 0 if version == compareTo

        String[] v1 = version.split("\\.");
        String[] v2 = compareTo.split("\\.");
        int i = 0;
        while (i < v1.length && i < v2.length && v1[i].equals(v2[i])) {
            i++;
        }

        // The first differing part is compared as a number: "1.10" against "1.9" gives 10 > 9, so
        // 1. A non-numeric part throws NumberFormatException.
        if (i < v1.length && i < v2.length) {
            int diff = Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i]));
            return diff < 0 ? -1 : diff == 0 ? 0 : 1;
        } else {
            // One version is a prefix of the other, so the longer one wins: "1.2" against "1.2.0"
            // gives -1.
            return v1.length < v2.length ? -1 : v1.length == v2.length ? 0 : 1;
        }
    }

    public static boolean isOlderThan(String oldVersion, String newVersion) {
        return compareVersions(oldVersion, newVersion) < 0;
    }
}
