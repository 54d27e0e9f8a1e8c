/*
 * Switches the library's informational logging. It follows Android's own per-tag switch, so
 * `adb shell setprop log.tag.Bridge DEBUG` turns it on without a rebuild.
 */
package config;

import android.util.Log;

public final class DebugSettings {
    public static final DebugSettings settings = new DebugSettings();

    public boolean isLoggingEnabled() {
        return Log.isLoggable("Bridge", Log.DEBUG);
    }
}
