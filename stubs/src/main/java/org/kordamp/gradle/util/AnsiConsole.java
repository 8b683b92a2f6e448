package org.kordamp.gradle.util;

import java.io.Serializable;

import org.gradle.api.invocation.Gradle;

/**
 * Stand-in for the console helper that the JReleaser Gradle plugin calls (its package is not
 * served). It prints plain text: every colour returns the text unchanged. JReleaser keeps it in a
 * build service's parameters, which Gradle serializes.
 */
public class AnsiConsole implements Serializable {

    public AnsiConsole(Gradle gradle, String name) {
    }

    public boolean getPlain() {
        return true;
    }

    public String black(CharSequence text) {
        return String.valueOf(text);
    }

    public String blue(CharSequence text) {
        return String.valueOf(text);
    }

    public String cyan(CharSequence text) {
        return String.valueOf(text);
    }

    public String green(CharSequence text) {
        return String.valueOf(text);
    }

    public String magenta(CharSequence text) {
        return String.valueOf(text);
    }

    public String red(CharSequence text) {
        return String.valueOf(text);
    }

    public String white(CharSequence text) {
        return String.valueOf(text);
    }

    public String yellow(CharSequence text) {
        return String.valueOf(text);
    }
}
