package com.velletor.platform;

import java.nio.file.Path;

/**
 * Per-user folders of the application. Callers create the folders they need.
 */
public final class AppPaths {

    private AppPaths() { }

    private static Path userHome() {
        return Path.of(System.getProperty("user.home", "."));
    }

    public static Path applicationDataDirectory() {
        return userHome().resolve("CoreTools");
    }

    public static Path locksDirectory() {
        return applicationDataDirectory().resolve("locks");
    }

    public static Path reportsDirectory() {
        return applicationDataDirectory().resolve("reports");
    }

    public static Path eightDImagesDirectory() {
        return applicationDataDirectory().resolve("eightd-images");
    }

    /** Hidden folder that older versions kept their data in. */
    public static Path legacyHiddenDirectory() {
        return userHome().resolve(".coretools");
    }
}
