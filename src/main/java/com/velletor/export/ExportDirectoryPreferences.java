/*
 * Keeps the folder last used for an export in the per-user Preferences node for this package, so
 * later file choosers can start there. getLastExportDirectory tries the stored path, then
 * user.home, then the absolute current directory, and returns the first that exists as a
 * directory, else null. applyInitialDirectory passes that result to a FileChooser, and
 * rememberExportDirectory stores an existing directory's absolute path.
 */
package com.velletor.export;

import java.io.File;
import java.util.prefs.Preferences;

import javafx.stage.FileChooser;

/**
 * Remembers the last export directory.
 *
 * <p>Persisted via {@link Preferences} so it survives app restarts.
 */
public final class ExportDirectoryPreferences {

    private static final Preferences PREFS =
            Preferences.userNodeForPackage(ExportDirectoryPreferences.class);

    private static final String KEY_LAST_EXPORT_DIR = "export.lastDirectory";

    private ExportDirectoryPreferences() {
    }

    public static void applyInitialDirectory(FileChooser chooser) {
        if (chooser == null) return;

        File initial = getLastExportDirectory();
        if (initial != null && initial.isDirectory()) {
            chooser.setInitialDirectory(initial);
        }
    }

    public static File getLastExportDirectory() {
        // A stored folder that has since been removed or renamed is skipped but stays in the
        // preferences.
        String remembered = PREFS.get(KEY_LAST_EXPORT_DIR, null);
        if (remembered != null && !remembered.isBlank()) {
            File dir = new File(remembered);
            if (dir.isDirectory()) {
                return dir;
            }
        }

        String home = System.getProperty("user.home");
        if (home != null && !home.isBlank()) {
            File homeDir = new File(home);
            if (homeDir.isDirectory()) {
                return homeDir;
            }
        }

        File cwd = new File(".").getAbsoluteFile();
        return cwd.isDirectory() ? cwd : null;
    }

    public static void rememberExportDirectory(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        PREFS.put(KEY_LAST_EXPORT_DIR, directory.getAbsolutePath());
    }
}
