/*
 * Persists the export logo choice as two entries in the per-user Preferences node for this
 * package: a flag for custom use and the custom file's path. saveDefaultLogo and saveCustomLogo
 * write these entries, with a null path treated as the default, and getRememberedLogoPath reads
 * them back.
 */
package com.velletor.export;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.prefs.Preferences;

/**
 * Remembers the user's selected logo preference for exports.
 */
public final class ExportLogoPreferences {

    private static final Preferences PREFS = Preferences.userNodeForPackage(ExportLogoPreferences.class);

    private static final String KEY_USE_CUSTOM = "export.logo.useCustom";
    private static final String KEY_CUSTOM_PATH = "export.logo.customPath";

    private ExportLogoPreferences() {
    }

    public static Optional<Path> getRememberedLogoPath() {
        // Returns a path only when the flag is set, the stored text parses as a path, and that
        // file exists now. In every other case the result is empty, so the default logo applies,
        // while the stored entries stay as they were.
        boolean useCustom = PREFS.getBoolean(KEY_USE_CUSTOM, false);
        if (!useCustom) {
            return Optional.empty();
        }

        String raw = PREFS.get(KEY_CUSTOM_PATH, "");
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        try {
            Path p = Path.of(raw.trim());
            if (!Files.isRegularFile(p)) {
                return Optional.empty();
            }
            return Optional.of(p);
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    public static void saveDefaultLogo() {
        PREFS.putBoolean(KEY_USE_CUSTOM, false);
        PREFS.remove(KEY_CUSTOM_PATH);
    }

    public static void saveCustomLogo(Path logoPath) {
        if (logoPath == null) {
            saveDefaultLogo();
            return;
        }
        PREFS.putBoolean(KEY_USE_CUSTOM, true);
        PREFS.put(KEY_CUSTOM_PATH, logoPath.toString());
    }
}
