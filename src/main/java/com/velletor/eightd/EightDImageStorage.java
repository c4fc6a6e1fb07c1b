/*
 * Copies image files into a managed folder under random UUID names and later turns a persisted
 * value back into a File. storeCopy writes into a per-project subfolder when a project id is given
 * and returns a relative identifier, uuid.ext or namespace/uuid.ext. The lookup and delete methods
 * parse such values against an ordered list of roots: the user data folder, a legacy hidden folder
 * and a folder beside the application. Only the first of these roots is written to.
 */
package com.velletor.eightd;

import com.velletor.CoreTools;
import com.velletor.platform.AppPaths;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public final class EightDImageStorage {
    private static final String IMAGES_FOLDER = "eightd-images";
    /**
     * Recognises names of the form storeCopy uses: a hyphenated 8-4-4-4-12 hex UUID, a dot, and an
     * extension of letters and digits.
     */
    private static final Pattern UUID_FILE_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.[A-Za-z0-9]+$");
    /**
     * Allows only ASCII letters, digits, dots, underscores and hyphens, the same set
     * normalizeNamespace produces.
     */
    private static final Pattern NAMESPACE_PATTERN = Pattern.compile("^[A-Za-z0-9._-]+$");

    private EightDImageStorage() {
    }

    public static String storeCopy(File source) throws IOException {
        return storeCopy(null, source);
    }

    /**
     * Throws IllegalArgumentException for a null source or one that is not a regular file, and
     * passes on any IOException from creating the folder or copying.
     */
    public static String storeCopy(String projectId, File source) throws IOException {
        if (source == null || !source.isFile()) {
            throw new IllegalArgumentException("source image file is invalid");
        }

        // The original extension is kept, e.g. photo.JPG becomes <uuid>.JPG; the random UUID makes
        // a clash with an existing file practically impossible.
        String storedName = UUID.randomUUID().toString() + extractExtension(source.getName());
        String namespace = normalizeNamespace(projectId);
        Path target = getStorageDirectory(namespace, true).resolve(storedName);
        Files.copy(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        // The identifier is relative, e.g. proj_42/<uuid>.png, so it is resolved against the roots
        // at lookup time.
        return toManagedIdentifier(namespace, storedName);
    }

    /**
     * Blank gives null, an unparseable string becomes a File as it is, and an absolute path is
     * returned unchanged. Otherwise the first root under which the reference exists wins, then an
     * existing managed candidate, then the first managed candidate even if it is missing, and
     * finally the bare file name under the writable root. The result may name a file that does not
     * exist.
     */
    public static File resolveStoredFile(String persistedValue) {
        if (persistedValue == null || persistedValue.isBlank()) {
            return null;
        }

        Path reference;
        try {
            reference = Path.of(persistedValue.trim());
        } catch (RuntimeException ex) {
            return new File(persistedValue.trim());
        }
        if (reference.isAbsolute()) {
            return reference.toFile();
        }

        for (Path storageRoot : resolveStorageDirectoryCandidates()) {
            Path candidate = storageRoot.resolve(reference).normalize();
            if (Files.exists(candidate)) {
                return candidate.toFile();
            }
        }

        List<Path> managedCandidates = resolveManagedPathCandidates(persistedValue);
        for (Path candidate : managedCandidates) {
            if (Files.exists(candidate)) {
                return candidate.toFile();
            }
        }

        // A well-formed managed identifier that exists nowhere still resolves to its place in the
        // first root, the user data folder.
        if (!managedCandidates.isEmpty()) {
            return managedCandidates.get(0).toFile();
        }

        // Only the last name element is kept, so old/dir/pic.png falls back to pic.png directly in
        // the storage root.
        Path fallback = getStorageDirectoryFallback().resolve(reference.getFileName()).normalize();
        return fallback.toFile();
    }

    /**
     * Removes the copy under every root; an IOException on one root is ignored so the other roots
     * are still tried. Returns true if at least one file was deleted.
     */
    public static boolean deleteManagedFile(String persistedValue) {
        List<Path> candidates = resolveManagedPathCandidates(persistedValue);
        if (candidates.isEmpty()) {
            return false;
        }
        boolean deletedAny = false;
        for (Path candidate : candidates) {
            try {
                deletedAny |= Files.deleteIfExists(candidate);
            } catch (IOException ignored) {
            }
        }
        return deletedAny;
    }

    public static boolean isManagedIdentifier(String persistedValue) {
        return !resolveManagedPathCandidates(persistedValue).isEmpty();
    }

    /**
     * Creates each root directory in turn and, when requireWritable is set, skips a root that is
     * not writable. Rethrows the last IOException, or throws a new one if roots were only skipped.
     */
    private static Path getStorageDirectory(String namespace, boolean requireWritable) throws IOException {
        IOException lastError = null;
        for (Path root : resolveWritableStorageRoots()) {
            Path storage = root;
            if (namespace != null && !namespace.isBlank()) {
                storage = storage.resolve(namespace);
            }
            try {
                Files.createDirectories(storage);
                if (requireWritable && !Files.isWritable(storage)) {
                    continue;
                }
                return storage;
            } catch (IOException ex) {
                lastError = ex;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException("No writable storage directory available for 8D images.");
    }

    /**
     * Never throws: if the folder cannot be created, it returns the first root path without
     * creating it.
     */
    private static Path getStorageDirectoryFallback() {
        try {
            return getStorageDirectory(null, false);
        } catch (IOException ex) {
            return resolveWritableStorageRoots().get(0);
        }
    }

    private static List<Path> resolveWritableStorageRoots() {
        return List.of(AppPaths.eightDImagesDirectory().normalize());
    }

    /**
     * The order sets lookup precedence. Normalized paths are compared so that a root equal to an
     * earlier one is not added twice.
     */
    private static List<Path> resolveStorageDirectoryCandidates() {
        List<Path> candidates = new ArrayList<>(3);
        Path userDataCandidate = AppPaths.eightDImagesDirectory().normalize();
        candidates.add(userDataCandidate);
        Path legacyHiddenCandidate = AppPaths.legacyHiddenDirectory()
                .resolve(IMAGES_FOLDER)
                .normalize();
        if (!legacyHiddenCandidate.equals(userDataCandidate)) {
            candidates.add(legacyHiddenCandidate);
        }
        Path appRootCandidate = resolveAppRoot().resolve(IMAGES_FOLDER).normalize();
        if (!appRootCandidate.equals(userDataCandidate) && !appRootCandidate.equals(legacyHiddenCandidate)) {
            candidates.add(appRootCandidate);
        }
        return candidates;
    }

    /**
     * Returns one path per root, in root order, for proj_42/<uuid>.png, but an empty list for
     * notes/photo.png. Values that are absolute, unparseable or longer than two segments also give
     * an empty list.
     */
    private static List<Path> resolveManagedPathCandidates(String persistedValue) {
        if (persistedValue == null || persistedValue.isBlank()) {
            return List.of();
        }
        String trimmed = persistedValue.trim();
        Path ref;
        try {
            ref = Path.of(trimmed);
        } catch (RuntimeException ex) {
            return List.of();
        }
        if (ref.isAbsolute()) {
            return List.of();
        }

        if (ref.getNameCount() == 1) {
            String fileName = ref.getFileName().toString();
            if (!isUuidBasedFileName(fileName)) {
                return List.of();
            }
            List<Path> out = new ArrayList<>();
            for (Path root : resolveStorageDirectoryCandidates()) {
                out.add(root.resolve(fileName).normalize());
            }
            return out;
        }

        if (ref.getNameCount() == 2) {
            String namespace = ref.getName(0).toString();
            String fileName = ref.getName(1).toString();
            if (!NAMESPACE_PATTERN.matcher(namespace).matches() || !isUuidBasedFileName(fileName)) {
                return List.of();
            }
            List<Path> out = new ArrayList<>();
            for (Path root : resolveStorageDirectoryCandidates()) {
                out.add(root.resolve(namespace).resolve(fileName).normalize());
            }
            return out;
        }

        return List.of();
    }

    private static String toManagedIdentifier(String namespace, String storedName) {
        if (namespace == null || namespace.isBlank()) {
            return storedName;
        }
        return namespace + "/" + storedName;
    }

    private static String normalizeNamespace(String rawProjectId) {
        if (rawProjectId == null || rawProjectId.isBlank()) {
            return null;
        }
        String raw = rawProjectId.trim();
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            boolean allowed = (ch < 128 && Character.isLetterOrDigit(ch)) || ch == '.' || ch == '_' || ch == '-';
            out.append(allowed ? ch : '_');
        }
        String normalized = out.toString();
        // Runs of replaced characters collapse into one underscore: " Proj #42 " trims to "Proj
        // #42", maps to "Proj__42", collapses to "Proj_42" and is lowercased to "proj_42".
        while (normalized.contains("__")) {
            normalized = normalized.replace("__", "_");
        }
        normalized = normalized.strip();
        if (normalized.isBlank()) {
            return null;
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    private static boolean isUuidBasedFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        return UUID_FILE_PATTERN.matcher(fileName).matches();
    }

    /**
     * Prefers the location of the running code, then the user.dir working directory, then the
     * absolute form of the current directory.
     */
    private static Path resolveAppRoot() {
        Path fromCodeSource = resolveFromCodeSource();
        if (fromCodeSource != null) {
            return fromCodeSource;
        }

        String userDir = System.getProperty("user.dir");
        if (userDir != null && !userDir.isBlank()) {
            return Paths.get(userDir).toAbsolutePath().normalize();
        }

        return Paths.get(".").toAbsolutePath().normalize();
    }

    private static Path resolveFromCodeSource() {
        try {
            URI locationUri = CoreTools.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path location = Paths.get(locationUri).toAbsolutePath().normalize();
            // A regular file is taken to be the jar, so the folder that contains it is the root.
            if (Files.isRegularFile(location)) {
                return location.getParent();
            }
            if (!Files.isDirectory(location)) {
                return null;
            }

            // When running from a build output folder (target/classes), use the project root
            Path fileName = location.getFileName();
            Path parent = location.getParent();
            if (fileName != null
                    && "classes".equalsIgnoreCase(fileName.toString())
                    && parent != null
                    && parent.getFileName() != null
                    && "target".equalsIgnoreCase(parent.getFileName().toString())
                    && parent.getParent() != null) {
                return parent.getParent().toAbsolutePath().normalize();
            }

            return location;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * photo.JPG gives .JPG and archive.tar.gz gives .gz, while .hidden (dot at index 0) and name.
     * (trailing dot) give .img.
     */
    private static String extractExtension(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return ".img";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot > 0 && dot < fileName.length() - 1) {
            return fileName.substring(dot);
        }
        return ".img";
    }
}
