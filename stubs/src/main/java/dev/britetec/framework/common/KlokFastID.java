package dev.britetec.framework.common;

import java.util.UUID;

/**
 * Stand-in for the maker's id helper (which can't be had here): hands out random UUIDs.
 */
public final class KlokFastID {

    private KlokFastID() {
    }

    public static UUID randomUUID() {
        return UUID.randomUUID();
    }
}
