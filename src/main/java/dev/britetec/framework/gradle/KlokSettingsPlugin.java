/*
 * Gradle settings plugin whose apply method leaves the given settings unchanged.
 */
package dev.britetec.framework.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;

public class KlokSettingsPlugin implements Plugin<Settings> {

    @Override
    public void apply(Settings settings) {
    }

}
