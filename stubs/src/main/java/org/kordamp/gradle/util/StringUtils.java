package org.kordamp.gradle.util;

/**
 * Stand-in for the string helper that the JReleaser Gradle plugin calls (its package is not
 * served).
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
