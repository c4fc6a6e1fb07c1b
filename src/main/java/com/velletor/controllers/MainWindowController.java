/*
 * Drives the main window of a JavaFX editor for quality-planning documents. It keeps one Project
 * in memory, mirrors it into a TreeView of section nodes (APQP, product and process trees, DFMEAs,
 * PFMEAs, control plans, 8D reports) and shows the selected node's fields in a two-column property
 * table whose rows are bound two-way to the model. Menu actions open, save and close project XML
 * files through XmlIO, guarded by a lock file beside the project or a per-user lock, released when
 * another project takes its place and at JVM shutdown. Table edits, tree actions and child-window
 * hooks set a shared dirty flag that drives the window title and the unsaved-changes prompt.
 * Deleting an 8D report queues its managed image files that no other report uses, and they are
 * removed only after the next successful save.
 */
package com.velletor.controllers;

import com.velletor.CoreTools;
import com.velletor.controlPlan.ControlPlan;
import com.velletor.controllers.util.DocumentCloneUtils;
import com.velletor.eightd.EightD;
import com.velletor.eightd.EightDImage;
import com.velletor.eightd.EightDImageStorage;
import com.velletor.fmea.ConfidentialityLevel;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.Pfmea;
import com.velletor.io.XmlIO;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import com.velletor.platform.AppPaths;
import com.velletor.processItem.ProcessItem;
import com.velletor.processItem.ProcessType;
import com.velletor.project.ApqpChecklist;
import com.velletor.project.ApqpChecklistItem;
import com.velletor.project.ApqpGateReview;
import com.velletor.project.ApqpPhase;
import com.velletor.project.ApqpProject;
import com.velletor.project.Project;
import com.velletor.project.ProjectStatus;

import jakarta.xml.bind.JAXBException;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;
import javafx.util.converter.LocalDateStringConverter;

import static com.velletor.controllers.MainWindowController.PropertyRow.of;
import static com.velletor.controllers.MainWindowController.PropertyRow.ofConv;

public class MainWindowController implements Initializable {
    /**
     * Shared ISO year-month-day format, used for both parsing and printing, so every date row in
     * the details table shows and accepts text in yyyy-MM-dd form and the date picker cell
     * converts through the same converter.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final LocalDateStringConverter DATE_Converter = new LocalDateStringConverter(ISO, ISO);
    /**
     * Shown whenever tryCreateLock reports an existing lock, both when opening a project and when
     * saving as a different file.
     */
    private static final String LOCK_IN_USE_MESSAGE = "This project is currently being edited by another user. Please try again later.";
    /**
     * File name of the bundled demo project. resolvePackagedDemoPath looks for it in several
     * install folders, and ensureUserDemoAvailable copies the first match, or the classpath
     * resource of the same name, into the user's demos folder.
     */
    private static final String DEMO_FILE_NAME = "CoreTools-Demo-Bicycle.xml";

    /**
     * Injected root node. Its scene and window appear only later, so initialize hangs listeners on
     * it to learn the stage.
     */
    @FXML private Parent root;
    /**
     * initialize assigns this from the root's window once the window exists. Until then it can be
     * null, and the dialog helpers check for that before calling initOwner.
     */
    @FXML private Stage stage;

    /**
     * Tree values are of mixed kinds: the Project at the root, String section labels such as
     * "APQP", "Product Trees", "Checklists" or "Gates", and model objects. Cell rendering,
     * double-click handling and the details table all dispatch on the runtime type.
     */
    @FXML private TreeView<Object> projectTree;

    @FXML private TableView<PropertyRow> detailsTable;
    @FXML private TableColumn<PropertyRow, String> colField;
    @FXML private TableColumn<PropertyRow, String> colValue;

    @FXML private MenuItem mnuNew, mnuOpen, mnuSave, mnuSaveAs, mnuClose, mnuExportLogo, mnuQuit, mnuImportExcel, mnuImportDocuments, mnuExportImportTemplate, mnuHelp, mnuAbout;

    /**
     * Rows currently shown in the details table. Each show method disposes these rows'
     * bidirectional bindings before replacing the list, so the old rows stop syncing with the
     * previously selected object.
     */
    private ObservableList<PropertyRow> currentRows = FXCollections.observableArrayList();

    /**
     * Unsaved-changes flag for the whole window. Table edits, tree actions, model listeners and
     * child-window hooks set it through setDirty; a load, a new or closed project, or a successful
     * save clear it.
     */
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);
    /**
     * File the project was loaded from or last saved to. It is null for a new or closed project,
     * and Save then goes through the Save As dialog.
     */
    private File currentFile;
    /**
     * The one live model instance. Tree nodes and detail rows reference its objects directly, and
     * setProjectIntoUI is where it is swapped.
     */
    private Project currentProject = new Project();
    // Managed 8D image files of deleted reports, removed from disk on the next save
    private final LinkedHashSet<String> pendingImageDeletions = new LinkedHashSet<>();
    /**
     * Icons loaded once by initIcons. Any of them may be null when its resource is missing; iv
     * turns that into a null graphic, and several cells substitute projectImg.
     */
    private Image projectImg, productImg, processImg, dfmeaImg, pfmeaImg, controlplanImg, eightDImg, apqpImg, checklistImg, gateImg, plusImg, trashImg;
    /**
     * Lock file this window currently holds, either beside the project or in the per-user locks
     * folder; null when no project file is locked. It is replaced only after a new lock is
     * secured, and it is cleared through releaseCurrentLock.
     */
    private Path currentLockPath;
    /**
     * Set by ensureUserDemoAvailable even when creating the folder or copying the demo fails, so
     * preferredProjectOpenDirectory checks that the folder exists before offering it.
     */
    private Path userDemoDirectory;
    /**
     * The hook thread calls releaseLockQuietly when the JVM exits, including the exit through
     * System.exit in showExitConfirmation.
     */
    private final Thread lockCleanupHook;

    /**
     * Registering the hook at construction means the lock is cleaned up even on shutdowns that
     * never pass through the exit dialog, as long as the JVM runs its shutdown hooks.
     */
    public MainWindowController() {
        // Removes the current lock file when the JVM shuts down
        lockCleanupHook = new Thread(this::releaseLockQuietly, "coretools-lock-cleanup");
        Runtime.getRuntime().addShutdownHook(lockCleanupHook);
    }

    /**
     * Loads /icons/<name>.png from the classpath. A missing resource or a read error yields null
     * instead of an exception, so startup continues without that icon.
     */
    private Image loadImg(String name) {
        try (InputStream is = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            return (is == null) ? null : new Image(is);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The DFMEA and PFMEA icons come from the same resource but are loaded as two separate Image
     * objects.
     */
    private void initIcons() {
        projectImg = loadImg("project");
        productImg = loadImg("product");
        processImg = loadImg("process");
        dfmeaImg = loadImg("fmea");
        pfmeaImg = loadImg("fmea");
        controlplanImg = loadImg("controlplan");
        eightDImg = loadImg("eight_d");
        apqpImg = loadImg("apqp");
        checklistImg = loadImg("checklist");
        gateImg = loadImg("gate");
        plusImg = loadImg("plus");
        trashImg = loadImg("trash");
    }

    /**
     * The lock sits next to the project with .lock appended to the full file name, so plan.xml
     * gets plan.xml.lock, and any instance opening the same folder sees it.
     */
    private Path lockPathFor(File xmlFile) {
        String lockFileName = xmlFile.getName() + ".lock";
        return xmlFile.toPath().resolveSibling(lockFileName);
    }

    /**
     * Root of the per-user application data folder supplied by AppPaths. Demos live in its demos
     * subfolder, and locks and import reports use the folders AppPaths names for them.
     */
    private Path userCoreToolsDirectory() {
        return AppPaths.applicationDataDirectory();
    }

    private Path userDemoDirectory() {
        return userCoreToolsDirectory().resolve("demos");
    }

    private Path userDemoPath() {
        return userDemoDirectory().resolve(DEMO_FILE_NAME);
    }

    /**
     * Adds up to eight candidate demo locations in a fixed order, and resolvePackagedDemoPath
     * returns the first one that exists. For base /opt/app/bin the folders are /opt/app/bin with
     * its lib and coretools subfolders, then /opt/app with lib and coretools, then /opt with
     * coretools only, each followed by the demo file name. A base without a parent contributes
     * only its own three entries.
     */
    private void addDemoCandidates(List<Path> candidates, Path baseDir) {
        // A null base adds nothing, which lets callers pass a parent that may not exist.
        if (baseDir == null) {return;}
        Path normalizedBaseDir = baseDir.toAbsolutePath().normalize();
        candidates.add(normalizedBaseDir.resolve(DEMO_FILE_NAME));
        candidates.add(normalizedBaseDir.resolve("lib").resolve(DEMO_FILE_NAME));
        candidates.add(normalizedBaseDir.resolve("coretools").resolve(DEMO_FILE_NAME));
        Path parent = normalizedBaseDir.getParent();
        if (parent != null) {
            candidates.add(parent.resolve(DEMO_FILE_NAME).normalize());
            candidates.add(parent.resolve("lib").resolve(DEMO_FILE_NAME).normalize());
            candidates.add(parent.resolve("coretools").resolve(DEMO_FILE_NAME).normalize());
            Path grandParent = parent.getParent();
            if (grandParent != null) {
                candidates.add(grandParent.resolve(DEMO_FILE_NAME).normalize());
                candidates.add(grandParent.resolve("coretools").resolve(DEMO_FILE_NAME).normalize());
            }
        }
    }

    /**
     * Collects candidates from three bases in priority order: the working directory, the folder of
     * the jpackage launcher when that property is set, and the folder holding the application's
     * code. The first candidate that is a regular file wins, and null means no packaged demo was
     * found. Bad path strings are skipped instead of ending the search.
     */
    private Path resolvePackagedDemoPath() {
        List<Path> candidates = new ArrayList<>();
        addDemoCandidates(candidates, Path.of(System.getProperty("user.dir", ".")));

        String appPathRaw = System.getProperty("jpackage.app-path");
        if (appPathRaw != null && !appPathRaw.isBlank()) {
            try {
                Path appPath = Path.of(appPathRaw).toAbsolutePath().normalize();
                Path binDir = appPath.getParent();
                if (binDir != null) {addDemoCandidates(candidates, binDir);}
            } catch (IllegalArgumentException ignored) {
            }
        }

        try {
            // The code source is a jar file when packaged and a classes directory when run from a
            // build, so a regular file is replaced by its parent folder while a directory is used
            // as is.
            java.net.URI codeLocation = CoreTools.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path location = Path.of(codeLocation).toAbsolutePath().normalize();
            Path baseDir = Files.isRegularFile(location) ? location.getParent() : location;
            addDemoCandidates(candidates, baseDir);
        } catch (URISyntaxException | IllegalArgumentException ignored) {
        }

        for (Path candidate : candidates) {
            if (candidate != null && Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Makes sure a writable copy of the demo exists in the user's demos folder. An existing copy
     * is left untouched, so user edits to it survive restarts. Otherwise the packaged file is
     * copied, and failing that the classpath resource. I/O, security and bad-path failures are
     * only logged to stderr, so startup continues without a demo.
     */
    private void ensureUserDemoAvailable() {
        try {
            userDemoDirectory = userDemoDirectory();
            Files.createDirectories(userDemoDirectory);
            Path target = userDemoPath();
            if (Files.isRegularFile(target)) {
                return;
            }

            Path packagedDemo = resolvePackagedDemoPath();
            if (packagedDemo != null) {
                // Files.copy without REPLACE_EXISTING fails if the target appeared in the
                // meantime; that failure lands in the logging catch below.
                Files.copy(packagedDemo, target);
                return;
            }

            // A missing resource gives a null stream and simply leaves no demo file.
            try (InputStream in = getClass().getResourceAsStream("/" + DEMO_FILE_NAME)) {
                if (in != null) {
                    Files.copy(in, target);
                }
            }
        } catch (IOException | SecurityException | IllegalArgumentException ex) {
            System.err.println("Failed to prepare user demo file: " + ex.getMessage());
        }
    }

    /**
     * Picks the open dialog's start folder in this order: the current project's folder, the user's
     * demos folder, the home folder. When none of them exists it returns null, and the chooser
     * uses its own default.
     */
    private File preferredProjectOpenDirectory() {
        if (currentFile != null && currentFile.getParentFile() != null && currentFile.getParentFile().isDirectory()) {
            return currentFile.getParentFile();
        }
        if (userDemoDirectory != null && Files.isDirectory(userDemoDirectory)) {
            return userDemoDirectory.toFile();
        }
        Path home = Path.of(System.getProperty("user.home", "."));
        if (Files.isDirectory(home)) {
            return home.toFile();
        }
        return null;
    }

    /**
     * Per-user fallback lock, used when the project folder cannot be written. The name combines
     * the file name with a name-based UUID of the absolute, normalized path. Two files called
     * plan.xml in different folders therefore get different locks, while the same file always maps
     * to the same lock name. Such a lock is seen only by instances that use this user's locks
     * folder.
     */
    private Path userLockPathFor(File xmlFile) {
        Path projectPath = xmlFile.toPath().toAbsolutePath().normalize();
        String projectId = java.util.UUID.nameUUIDFromBytes(projectPath.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
        String lockFileName = xmlFile.getName() + "." + projectId + ".lock";
        return AppPaths.locksDirectory().resolve(lockFileName);
    }

    /**
     * The report name is the source file name plus .import-report.txt, so parts.xlsx gets
     * parts.xlsx.import-report.txt beside the workbook.
     */
    private Path importReportPathFor(File sourceFile) {
        return sourceFile.toPath().resolveSibling(sourceFile.getName() + ".import-report.txt");
    }

    /**
     * Uses the same UUID scheme as userLockPathFor and places the report in the per-user reports
     * folder when the workbook's folder is read-only.
     */
    private Path userImportReportPathFor(File sourceFile) {
        Path sourcePath = sourceFile.toPath().toAbsolutePath().normalize();
        String sourceId = java.util.UUID.nameUUIDFromBytes(sourcePath.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
        String reportName = sourceFile.getName() + "." + sourceId + ".import-report.txt";
        return AppPaths.reportsDirectory().resolve(reportName);
    }

    /**
     * Writes the report next to the workbook and returns where it went. Only AccessDeniedException
     * switches to the per-user reports folder. Any other I/O error propagates to onImportExcel,
     * which shows it as an import error. Files.writeString overwrites an earlier report of the
     * same name.
     */
    private Path writeImportReport(File sourceFile, String reportText) throws IOException {
        Path nearSource = importReportPathFor(sourceFile);
        try {
            Files.writeString(nearSource, reportText);
            return nearSource;
        } catch (java.nio.file.AccessDeniedException ex) {
            Path userReportPath = userImportReportPathFor(sourceFile);
            Files.createDirectories(userReportPath.getParent());
            Files.writeString(userReportPath, reportText);
            return userReportPath;
        }
    }

    // Returns null when the project is already locked; falls back to a per-user lock if the folder is read-only
    private Path tryCreateLock(File xmlFile) throws IOException {
        // Files.createFile creates the file atomically and fails if it already exists, so when two
        // instances race for the same project only one gets the lock.
        Path lockPath = lockPathFor(xmlFile);
        try {
            Files.createFile(lockPath);
            return lockPath;
        } catch (FileAlreadyExistsException ex) {
            return null;
        } catch (AccessDeniedException ex) {
            Path userLockPath = userLockPathFor(xmlFile);
            try {
                Files.createDirectories(userLockPath.getParent());
                Files.createFile(userLockPath);
                return userLockPath;
            } catch (FileAlreadyExistsException ignored) {
                return null;
            }
        }
    }

    /**
     * Accepts null and a lock that is already gone. Failures are logged instead of thrown because
     * this runs from error handlers, project switches and the shutdown hook.
     */
    private void deleteLockFile(Path lockPath) {
        if (lockPath == null) {return;}
        try {Files.deleteIfExists(lockPath);
        } catch (IOException ex) {System.err.println("Failed to delete lock file "+lockPath+": " + ex.getMessage());}
    }

    /**
     * Synchronized because the shutdown hook thread and the JavaFX thread can both call it.
     * Clearing the field after deletion turns a second call into a no-op.
     */
    private synchronized void releaseCurrentLock() {
        if (currentLockPath == null) {return;}
        deleteLockFile(currentLockPath);
        currentLockPath = null;
    }

    /**
     * Target of the shutdown hook thread. It only delegates, so the hook goes through
     * releaseCurrentLock's lock like every other caller.
     */
    private void releaseLockQuietly() {releaseCurrentLock();}

    /**
     * Strings for the About dialog. APP_COPY puts the year first and is computed at class load, so
     * it shows the year the application started.
     */
    private static final String APP_NAME   = "CoreTools";
    private static final String APP_SITE   = "https://www.coretools-vendor.example";
    private static final String APP_AUTHOR = "Acme Widgets Ltd. All rights reserved.";
    private static final String APP_COPY   = java.time.Year.now()+" Acme Widgets Ltd. All rights reserved.";

    /**
     * Converts item types for the details table's type combo. fromString first compares the
     * untrimmed text with each constant's display text and name, ignoring case, and then tries
     * valueOf on the trimmed, upper-cased text. Blank or unmatched text gives null, which leaves
     * the combo empty.
     */
    private static final StringConverter<ItemType> ITEMTYPE_Converter = new StringConverter<ItemType>() {
        @Override
        public String toString(ItemType t) {
            return t == null ? "" : t.toString();
        }

        @Override
        public ItemType fromString(String s) {
            if (s != null && !s.isBlank()) {
                for (ItemType it : ItemType.values()) {
                    if (it.toString().equalsIgnoreCase(s) || it.name().equalsIgnoreCase(s)) {
                        return it;
                    }
                }
                try {
                    return ItemType.valueOf(s.trim().toUpperCase());
                } catch (Exception ex) {
                    return null;
                }
            }
            return null;
        }
    };

    /**
     * Same lookup as ITEMTYPE_Converter, but it also accepts a status's description text. The
     * Status row's binding to the project and the status combo both use it, and unknown text
     * parses to null.
     */
    private static final StringConverter<ProjectStatus> STATUS_Converter = new StringConverter<ProjectStatus>() {
        @Override
        public String toString(ProjectStatus st) {
            return st == null ? "" : st.toString();
        }

        @Override
        public ProjectStatus fromString(String s) {
            if (s != null && !s.isBlank()) {
                for (ProjectStatus ps : ProjectStatus.values()) {
                    if (ps.toString().equalsIgnoreCase(s) || ps.getDescription().equalsIgnoreCase(s)) {
                        return ps;
                    }
                }
                try {
                    return ProjectStatus.valueOf(s.trim().toUpperCase());
                } catch (Exception ex) {
                    return null;
                }
            }
            return null;
        }
    };

    /**
     * Unlike the other two converters, blank or unknown text falls back to INTERNAL instead of
     * null, so the confidentiality combo always shows a level.
     */
    private static final StringConverter<ConfidentialityLevel> CONFIDENTIALITY_Converter = new StringConverter<ConfidentialityLevel>() {
        @Override
        public String toString(ConfidentialityLevel level) {
            return level == null ? "" : level.toString();
        }

        @Override
        public ConfidentialityLevel fromString(String string) {
            if (string != null && !string.isBlank()) {
                String normalized = string.trim();
                for (ConfidentialityLevel lvl : ConfidentialityLevel.values()) {
                    if (lvl.toString().equalsIgnoreCase(normalized) || lvl.name().equalsIgnoreCase(normalized)) {
                        return lvl;
                    }
                }
                try {
                    return ConfidentialityLevel.valueOf(normalized.toUpperCase());
                } catch (IllegalArgumentException ex) {
                    return ConfidentialityLevel.INTERNAL;
                }
            }
            return ConfidentialityLevel.INTERNAL;
        }
    };

    /**
     * Looks for the version in three places: the manifest Implementation-Version of the
     * application's package, then app.version in /app.properties, and otherwise "dev". Any
     * Throwable in one lookup just moves on to the next source.
     */
    private static String appVersion(){
        try { String v = CoreTools.class.getPackage().getImplementationVersion();
            if (v != null && !v.isBlank()) {return v;}}
        catch (Throwable ignore) {}
        try (java.io.InputStream in = MainWindowController.class.getResourceAsStream("/app.properties")) {
            if (in != null) {java.util.Properties p = new java.util.Properties();
                p.load(in); String v = p.getProperty("app.version");
                if (v != null && !v.isBlank()) {return v;}}}
        catch (Throwable ignore) {}
        return "dev";}

    /**
     * A malformed URL is ignored, and the error text returned by openInSystemBrowser is dropped,
     * so a failed link click shows nothing.
     */
    private static void openLink(String url){try { openInSystemBrowser(new java.net.URI(url));}catch(java.net.URISyntaxException | IllegalArgumentException ignore){}}

    /**
     * Opens the bundled user's guide in the system browser. A guide on disk is opened directly. A
     * guide inside a jar cannot be read by a browser, so it is copied to a temp file that the JVM
     * deletes at exit. An error string from openInSystemBrowser is rethrown as
     * UnsupportedOperationException so that one catch reports every failure through showHelpError,
     * using the exception's class name when it has no message.
     */
    @FXML
    private void onHelp() {
        URL helpUrl = CoreTools.class.getResource("/html/CoreTools_Users_Guide.html");
        if (helpUrl == null) {
            showHelpError("Help file not found inside application resources.");
            return;
        }

        try {
            URI targetUri;
            if ("file".equalsIgnoreCase(helpUrl.getProtocol())) {
                targetUri = helpUrl.toURI();
            } else {
                Path tempFile = Files.createTempFile("coretools-help-", ".html");
                tempFile.toFile().deleteOnExit();
                try (InputStream in = helpUrl.openStream();
                     OutputStream out = Files.newOutputStream(tempFile)) {
                    in.transferTo(out);
                }
                targetUri = tempFile.toUri();
            }

            String openError = openInSystemBrowser(targetUri);
            if (openError != null) {
                throw new UnsupportedOperationException(openError);
            }
        } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
            String message = ex.getMessage();
            if (message == null || message.isBlank()) {
                message = ex.getClass().getSimpleName();
            }
            showHelpError(message);
        }
    }

    /**
     * Returns null on success and a message describing the failure otherwise. Linux skips Desktop
     * and tries xdg-open, gio open and sensible-browser in turn. Other systems try Desktop's
     * BROWSE action first, then the Windows start command or macOS open, chosen from the os.name
     * property. Any other system gets a failure message.
     */
    private static String openInSystemBrowser(URI targetUri) {
        if (targetUri == null) {
            return "Invalid help URL.";
        }

        String osName = System.getProperty("os.name", "").toLowerCase();
        String uri = targetUri.toString();

        if (osName.contains("linux")) {
            if (launchOpenCommand("xdg-open", uri)) {
                return null;
            }
            if (launchOpenCommand("gio", "open", uri)) {
                return null;
            }
            if (launchOpenCommand("sensible-browser", uri)) {
                return null;
            }
            return "Could not find a browser launcher (xdg-open, gio, or sensible-browser).";
        }

        try {
            // Desktop failures are swallowed here so the shell fallbacks below still get a chance.
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(targetUri);
                    return null;
                }
            }
        } catch (IOException | SecurityException | UnsupportedOperationException ignore) {
        }

        if (osName.contains("win")) {
            // The empty string is start's window-title argument; without it a quoted URI would be
            // taken as the title.
            if (launchOpenCommand("cmd", "/c", "start", "", uri)) {
                return null;
            }
            return "Unable to open the browser using Windows shell command.";
        }

        if (osName.contains("mac")) {
            if (launchOpenCommand("open", uri)) {
                return null;
            }
            return "Unable to open the browser using macOS open command.";
        }

        return "Could not open the browser on this platform.";
    }

    /**
     * Reports only whether the process could be started. A launcher that starts but then fails
     * still counts as success, so the caller's later fallbacks are skipped.
     */
    private static boolean launchOpenCommand(String... command) {
        try {
            new ProcessBuilder(command).start();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The owner is the stage when known, else the root's current window, else null, which gives
     * the logo dialog no owner.
     */
    @FXML
    private void onExportLogoSettings() {
        Window owner = (stage != null) ? stage
                : (root != null && root.getScene() != null
                ? root.getScene().getWindow() : null);
        com.velletor.export.ExportLogoDialog.prompt(owner);
    }

    /**
     * Blank details become "Unknown error.". The alert is owned by the main window whenever one is
     * known, so it stays on top of it.
     */
    private void showHelpError(String details) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Help");
        alert.setHeaderText("Unable to open help contents.");
        alert.setContentText(details == null || details.isBlank() ? "Unknown error." : details);
        Window owner = (stage != null) ? stage
                : (root != null && root.getScene() != null
                ? root.getScene().getWindow() : null);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.showAndWait();
    }

    @FXML
    private void onAbout() {
        final String version = appVersion();
        Label title = new Label(APP_NAME + " v" + version);
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
        Label description = new Label("Software for managing Product Structures, Process Structures, FMEAs, and Control Plans.\nDeveloped by Alex Example using Java Language.\n");
        description.setWrapText(true);
        description.setTextAlignment(TextAlignment.LEFT);
        description.setMaxWidth(Double.MAX_VALUE);
        description.setMinHeight(Region.USE_PREF_SIZE);
        Hyperlink site = new Hyperlink(APP_SITE);
        site.setOnAction(e -> openLink(APP_SITE));
        java.net.URL iconUrl = getClass().getResource("/icons/icon.png");
        ImageView bigIcon = null;
        if (iconUrl != null) {
            bigIcon = new ImageView(new Image(iconUrl.toExternalForm(), 156, 156, true, true, true));
            bigIcon.setPreserveRatio(true);
            bigIcon.setSmooth(true);
        } else if (projectImg != null) {
            bigIcon = iv(projectImg, 128);
        }
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        if (bigIcon != null) {
            header.getChildren().add(bigIcon);
        }
        header.getChildren().add(title);
        Label copyright = new Label(APP_COPY);
        VBox box = new VBox(12, header, description, site, new Separator(), copyright);
        box.setPadding(new Insets(12));
        box.setMinWidth(Region.USE_PREF_SIZE);
        box.setPrefWidth(550);
        Dialog<Void> about = new Dialog<>();
        about.setTitle("About");
        about.initModality(Modality.APPLICATION_MODAL);
        if (this.stage != null)
            about.initOwner(this.stage);
        about.setResizable(false);
        DialogPane pane = about.getDialogPane();
        pane.setContent(box);
        pane.setGraphic(null);
        pane.setHeaderText(null);
        // A custom OK button type replaces the default buttons. Its handler closes the dialog
        // directly, and it is the default button, so Enter closes the dialog.
        ButtonType closeType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        pane.getButtonTypes().setAll(closeType);
        pane.setMinWidth(550);
        pane.setPrefWidth(600);
        pane.setMinHeight(360);
        pane.setPrefHeight(420);
        Button closeBtn = (Button) pane.lookupButton(closeType);
        if (closeBtn != null) {
            Image exitIcon = loadImg("exit");
            if (exitIcon != null) {closeBtn.setGraphic(iv(exitIcon, 16));}
            closeBtn.setOnAction(e -> about.close());
            closeBtn.setDefaultButton(true);
        }
        // Binding the description's width to the pane width minus 40 px makes the text wrap inside
        // the dialog instead of widening it.
        description.prefWidthProperty().bind(pane.widthProperty().subtract(40));
        // The dialog's window exists only once it is shown, so the icon, the non-resizable state,
        // the 420 px minimum height and the centering are applied here. sizeToScene runs first, so
        // the height check sees the real content height.
        about.setOnShown(evt -> {
            Stage s = (Stage) pane.getScene().getWindow();
            if (s != null) {
                s.setResizable(false);
                if (iconUrl != null) {
                    s.getIcons().setAll(new Image(iconUrl.toExternalForm()));
                }
                s.sizeToScene();
                if (s.getHeight() < 420)
                    s.setHeight(420);
                s.centerOnScreen();
            }
        });

        about.showAndWait();
    }

    /**
     * Returns an image view fitted into a size-by-size box with its aspect ratio kept, or null for
     * a null image. Callers that add the result to a container check for null first.
     */
    public ImageView iv(Image img, double size) {
        if (img == null) {return null;}
        ImageView v = new ImageView(img);
        v.setFitWidth(size); v.setFitHeight(size); v.setPreserveRatio(true);
        return v;}

    /**
     * Turns null into an empty string; used wherever labels are built from optional model text.
     */
    private static String safeText(String s) { return (s == null) ? "" : s; }

    public BooleanProperty dirtyProperty() { return dirty; }
    public boolean isDirty() { return dirty.get(); }
    /**
     * Every change to the flag goes through here so the trailing asterisk in the title stays in
     * step. The listeners further down call it only when the flag is not already set.
     */
    public void setDirty(boolean v) { dirty.set(v); updateWindowTitle(); }

    /**
     * Runs once after injection. It waits for the window, loads icons, prepares the demo copy,
     * wires the menu items, installs a placeholder tree and loads the current project. It then
     * installs the tree cell factory, the double-click handler, the two table column factories and
     * the selection listener that fills the details table.
     */
    @FXML
    public void initialize(URL location, ResourceBundle resources) {
        // The root is not in a scene yet at this point, so the stage is captured through two
        // nested listeners. The close request is consumed and routed to showExitConfirmation, so
        // the window's close button goes through the unsaved-changes prompt, and quitting then
        // ends in System.exit.
        root.sceneProperty().addListener((obsScene, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.windowProperty().addListener((obsWin, oldWin, newWin) -> {
                    if (newWin != null) {
                        stage = (Stage) newWin;
                        stage.setOnCloseRequest(evt -> {
                            evt.consume();
                            showExitConfirmation(stage);
                        });
                        updateWindowTitle();
                    }
                });
            }
        });

        initIcons();
        ensureUserDemoAvailable();

        // The null checks let the layout omit any of these menu items.
        if (mnuNew != null) {mnuNew.setOnAction(e -> onNewProject());}
        if (mnuOpen != null) {mnuOpen.setOnAction(e -> onOpenProject());}
        if (mnuSave != null) {mnuSave.setOnAction(e -> onSaveProject());}
        if (mnuSaveAs != null) {mnuSaveAs.setOnAction(e -> onSaveProjectAs());}
        if (mnuClose != null) {mnuClose.setOnAction(e -> onCloseProject());}
        if (mnuExportLogo != null) {mnuExportLogo.setOnAction(e -> onExportLogoSettings());}
        if (mnuQuit != null) {mnuQuit.setOnAction(e -> exitApp());}
        if (mnuImportExcel != null) {mnuImportExcel.setOnAction(e -> onImportExcel());}
        if (mnuImportDocuments != null) {mnuImportDocuments.setOnAction(e -> onImportDocuments());}
        if (mnuExportImportTemplate != null) {mnuExportImportTemplate.setOnAction(e -> onExportImportTemplate());}
        if (mnuHelp != null) {mnuHelp.setOnAction(e -> onHelp());}
        if (mnuAbout != null) {mnuAbout.setOnAction(e -> onAbout());}

        // Placeholder tree with the seven section labels. setProjectIntoUI below rebuilds it from
        // the project with the same sections.
        TreeItem<Object> treeRoot = new TreeItem<>(currentProject);
        treeRoot.setExpanded(true);
        treeRoot.getChildren().addAll(
                new TreeItem<>("APQP"),
                new TreeItem<>("Product Trees"),
                new TreeItem<>("Process Trees"),
                new TreeItem<>("DFMEAs"),
                new TreeItem<>("PFMEAs"),
                new TreeItem<>("Control Plans"),
                new TreeItem<>("8D Report"));
        projectTree.setRoot(treeRoot);
        projectTree.setShowRoot(true);
        // Single selection matters because the delete actions and the details table work on the
        // one selected node.
        projectTree.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        setProjectIntoUI(currentProject);

        // Cells are reused for different tree values, so updateItem resets the style, graphic,
        // context menu and project-name listener on every call before rendering the new value.
        projectTree.setCellFactory(tv -> new TreeCell<Object>() {
            private Project listeningProject = null;
            private ChangeListener<String> nameListener = null;

            // One context menu per cell. It is attached only to document nodes directly under a
            // section, as decided by isEditableChildNode.
            private final MenuItem miInsert    = new MenuItem("Insert new");
            private final MenuItem miDuplicate = new MenuItem("Duplicate");
            private final MenuItem miDelete    = new MenuItem("Delete");
            private final ContextMenu ctx      = new ContextMenu(miInsert, miDuplicate, miDelete);

            {
                // Insert adds a new sibling in the clicked node's section. onSectionAdd appends,
                // so the last child is the new node, and selecting it also shows its details.
                miInsert.setOnAction(e -> {
                    TreeItem<Object> node = getTreeItem();
                    if (node == null) return;
                    TreeItem<Object> section = node.getParent();
                    if (section == null) return;

                    onSectionAdd(section);

                    ObservableList<TreeItem<Object>> children = section.getChildren();
                    if (!children.isEmpty()) {
                        projectTree.getSelectionModel().select(children.get(children.size() - 1));
                    }
                    setDirty(true);
                });

                // Selecting the node first makes it the current source. duplicateSectionChild then
                // inserts the copy right after it and selects the copy.
                miDuplicate.setOnAction(e -> {
                    TreeItem<Object> node = getTreeItem();
                    if (node == null) return;
                    projectTree.getSelectionModel().select(node);
                    duplicateSectionChild(node);
                    setDirty(true);
                });

                // onSectionDelete removes the selected child of the given section, so the clicked
                // node is selected first to make it the target.
                miDelete.setOnAction(e -> {
                    TreeItem<Object> node = getTreeItem();
                    if (node == null) return;
                    TreeItem<Object> section = node.getParent();
                    if (section == null) return;
                    projectTree.getSelectionModel().select(node);
                    onSectionDelete(section);
                    setDirty(true);
                });
            }

            // Counts ancestors: the project root is 0, section labels are 1, and documents
            // directly in a section are 2.
            private int computeDepth(TreeItem<?> n) {
                int d = 0;
                for (TreeItem<?> p = n.getParent(); p != null; p = p.getParent()) d++;
                return d;
            }

            // Context menus appear only on nodes at depth 2 or deeper that are not labels, the
            // project or APQP sub-elements. In the trees built here that means APQP projects,
            // product and process roots, FMEAs, control plans and 8D reports, because APQP phases
            // and everything below them are excluded by type.
            private boolean isEditableChildNode(TreeItem<Object> node) {
                if (node == null) return false;
                Object v = node.getValue();
                if (v instanceof Project) return false;
                if (v instanceof String) return false;
                if (v instanceof ApqpPhase) return false;
                if (v instanceof ApqpGateReview) return false;
                if (v instanceof ApqpChecklist) return false;
                if (v instanceof ApqpChecklistItem) return false;
                return computeDepth(node) >= 2;
            }

            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                setStyle("");

                // The listener left over from the previous value is detached before anything else,
                // so a reused cell stops retitling itself when an old project's name changes.
                if (listeningProject != null && nameListener != null) {
                    listeningProject.nameProperty().removeListener(nameListener);
                    listeningProject = null;
                    nameListener = null;
                }

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setContentDisplay(ContentDisplay.LEFT);
                    return;
                }

                // Pattern switch on the node value. Each document type gets its own label fallback
                // and icon size, and APQP nodes fall back to the project icon when their own icon
                // is missing.
                switch (item) {
                    case Project p -> {
                        setGraphic(iv(projectImg, 45));
                        setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");
                        setText("Project: " + p.getName());
                        setContentDisplay(ContentDisplay.LEFT);
                        // Keeps the root label current while the name is edited in the details
                        // table, without waiting for a tree refresh.
                        nameListener = (obs, oldV, newV) -> setText("Project: " + newV);
                        p.nameProperty().addListener(nameListener);
                        listeningProject = p;
                    }
                    case Item i -> {
                        setStyle("");
                        setText(i.getDescription() != null ? i.getDescription() : "Item");
                        setGraphic(iv(productImg, 36));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    case ProcessItem pi -> {
                        setStyle("");
                        setText(pi.getDescription() != null ? pi.getDescription() : "Process");
                        setGraphic(iv(processImg, 36));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    case Dfmea dfi -> {
                        setStyle("");
                        setText(dfi.getDfmeaSubject() != null ? dfi.getDfmeaSubject() : "DFMEA");
                        setGraphic(iv(dfmeaImg, 36));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    case Pfmea pfi -> {
                        setStyle("");
                        setText(pfi.getPfmeaSubject() != null ? pfi.getPfmeaSubject() : "PFMEA");
                        setGraphic(iv(pfmeaImg, 36));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    // The label falls back from part number to part name to plan number to a fixed
                    // text. For example, a blank part number with part name "Bracket" shows
                    // "Bracket".
                    case ControlPlan cp -> {
                        setStyle("");
                        String cpLabel = safeText(cp.getCpPartNumber());
                        if (cpLabel.isBlank()) cpLabel = safeText(cp.getCpPartName());
                        if (cpLabel.isBlank()) cpLabel = safeText(cp.getCpNumber());
                        if (cpLabel.isBlank()) cpLabel = "Control Plan";
                        setText(cpLabel);
                        setGraphic(iv(controlplanImg, 36));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    // Same fallback chain as the 8D window title in openEightDWindow: internal
                    // claim number, customer claim number, part number, then "8D Report".
                    case EightD report -> {
                        setStyle("");
                        String label = safeText(report.getInternalClaimNumber());
                        if (label.isBlank()) label = safeText(report.getCustomerClaimNumber());
                        if (label.isBlank()) label = safeText(report.getPartNumber());
                        if (label.isBlank()) label = "8D Report";
                        setText(label);
                        setGraphic(iv(eightDImg, 36));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    case ApqpPhase phase -> {
                        setStyle("");
                        setText(formatApqpPhaseLabel(phase));
                        setGraphic(iv(apqpImg != null ? apqpImg : projectImg, 32));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    case ApqpProject apqpProject -> {
                        setStyle("");
                        setText(formatApqpProjectLabel(apqpProject));
                        setGraphic(iv(apqpImg != null ? apqpImg : projectImg, 34));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    case ApqpGateReview gate -> {
                        setStyle("");
                        setText(formatApqpGateReviewLabel(gate));
                        setGraphic(iv(gateImg != null ? gateImg : projectImg, 28));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    case ApqpChecklist checklist -> {
                        setStyle("");
                        setText(formatApqpChecklistLabel(checklist));
                        setGraphic(iv(checklistImg != null ? checklistImg : projectImg, 28));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    case ApqpChecklistItem checklistItem -> {
                        setStyle("");
                        String label = checklistItem.toString();
                        // The answer is appended in brackets unless it is NOT_ANSWERED, so
                        // answered items stand out in the tree.
                        if (checklistItem.getAnswer() != null && checklistItem.getAnswer() != com.velletor.project.ApqpChecklistAnswer.NOT_ANSWERED) {
                            label = label + " [" + checklistItem.getAnswer() + "]";
                        }
                        setText(label);
                        setGraphic(iv(projectImg, 22));
                        setContentDisplay(ContentDisplay.LEFT);
                    }
                    // String values are section labels. The seven top-level sections get a
                    // composite graphic with a bold label and add and delete buttons. The
                    // Checklists and Gates sub-sections under an APQP phase get an icon and a
                    // label only. Any other string is shown as plain text with its icon.
                    case String s -> {
                        ImageView icon = switch (s) {
                            case "Product Trees" -> iv(productImg, 40);
                            case "Process Trees" -> iv(processImg, 40);
                            case "DFMEAs" -> iv(dfmeaImg, 40);
                            case "PFMEAs" -> iv(pfmeaImg, 40);
                            case "Control Plans" -> iv(controlplanImg, 40);
                            case "8D Report" -> iv(eightDImg, 40);
                            case "APQP" -> iv(apqpImg != null ? apqpImg : projectImg, 40);
                            case "Checklists" -> iv(checklistImg != null ? checklistImg : projectImg, 32);
                            case "Gates" -> iv(gateImg != null ? gateImg : projectImg, 32);
                            default -> null;
                        };
                        setText(s);
                        setContentDisplay(ContentDisplay.LEFT);
                        switch (s) {
                            case "Product Trees", "Process Trees", "DFMEAs", "PFMEAs", "Control Plans", "8D Report", "APQP" -> {
                                setText(null);
                                setContentDisplay(ContentDisplay.LEFT);
                                HBox content = new HBox(2);
                                content.setAlignment(Pos.CENTER_LEFT);
                                if (icon != null) {
                                    content.getChildren().add(icon);
                                }
                                Label lbl = new Label(s);
                                lbl.setStyle("-fx-font-weight: bold;");
                                Region spacer = new Region();
                                HBox.setHgrow(spacer, Priority.ALWAYS);
                                // Both buttons act on this cell's own section node. getTreeItem is
                                // read at click time, so a reused cell acts on whatever section it
                                // shows at that moment.
                                Button btnAdd = mkMiniBtn(plusImg, "+", "Add new item", e -> onSectionAdd(getTreeItem()));
                                Button btnDel = mkMiniBtn(trashImg, "x", "Delete selected", e -> onSectionDelete(getTreeItem()));
                                // Delete is enabled only while the selected node is a direct child
                                // of this section; the binding is recomputed on each selection
                                // change.
                                btnDel.disableProperty().bind(Bindings.createBooleanBinding(
                                        () -> {
                                            TreeItem<Object> sel = projectTree.getSelectionModel().getSelectedItem();
                                            return (sel == null || sel.getParent() != getTreeItem());
                                        },
                                        projectTree.getSelectionModel().selectedItemProperty()));
                                content.getChildren().addAll(lbl, spacer, btnAdd, btnDel);
                                setGraphic(content);
                                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                            }
                            case "Checklists", "Gates" -> {
                                setText(null);
                                setContentDisplay(ContentDisplay.LEFT);
                                HBox content = new HBox(2);
                                content.setAlignment(Pos.CENTER_LEFT);
                                if (icon != null) {
                                    content.getChildren().add(icon);
                                }
                                Label lbl = new Label(s);
                                lbl.setStyle("-fx-font-weight: bold;");
                                content.getChildren().add(lbl);
                                setGraphic(content);
                                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                            }
                            default -> {
                                setText(s);
                                setGraphic(icon);
                                setContentDisplay(ContentDisplay.LEFT);
                            }
                        }
                    }
                    default -> setGraphic(null);
                }

                // Set after rendering, so empty cells and non-document nodes lose any menu left
                // over from their previous value.
                if (!empty && isEditableChildNode(getTreeItem())) setContextMenu(ctx);
                else setContextMenu(null);
            }

        });

        // A double-click opens the matching editor window for the selected node. Items open only
        // when their type is PRODUCT. Checklists and gate reviews are given the APQP phase found
        // by walking up from the node. Other values, such as section labels, are ignored.
        projectTree.setOnMouseClicked(ev -> {
            if (ev.getClickCount() != 2) return;
            TreeItem<Object> sel = projectTree.getSelectionModel().getSelectedItem();
            if (sel == null) return;
            Object val = sel.getValue();
            if (val == null) return;
            if (val instanceof Item it && it.getType() == ItemType.PRODUCT) openProductTreeManager(it);
            else if (val instanceof ProcessItem process) openProcessTreeManager(process);
            else if (val instanceof Dfmea dfmea) openDfmeaWindow(dfmea);
            else if (val instanceof Pfmea pfmea) openPfmeaWindow(pfmea);
            else if (val instanceof ControlPlan controlPlan) openControlPlanWindow(controlPlan);
            else if (val instanceof EightD report) openEightDWindow(report);
            else if (val instanceof ApqpChecklist checklist) openApqpChecklistWindow(resolveOwningApqpPhase(sel), checklist);
            else if (val instanceof ApqpGateReview gateReview) openApqpGateReviewWindow(resolveOwningApqpPhase(sel), gateReview);
        });

        // Table cell factories
        colField.setCellValueFactory(c -> c.getValue().labelProperty());
        colField.setEditable(false);
        // Labels are plain text. The "Function" label is aligned to the top because its value may
        // be a tall multiline cell.
        colField.setCellFactory(col -> new TableCell<PropertyRow, String>() {

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty) {
                    setText(null);
                    setGraphic(null);
                    setAlignment(Pos.CENTER_LEFT);
                    setStyle("");
                    return;
                }

                setText(item == null ? "" : item);
                boolean isFunction = (item != null) && "Function".equalsIgnoreCase(item);
                if (isFunction) {
                    setAlignment(Pos.TOP_LEFT);
                    setStyle("-fx-alignment: top-left;");
                } else {
                    setAlignment(Pos.CENTER_LEFT);
                    setStyle("");
                }
            }
        });

        // Value cells show the row's own string property, which for most rows is bound two-way to
        // a model property.
        colValue.setCellValueFactory(c -> c.getValue().valueProperty());
        final boolean allowEdit = true;
        detailsTable.setEditable(allowEdit);
        colField.setEditable(false);
        colValue.setEditable(allowEdit);
        // One cell class handles every EditorKind. updateItem reads the row's kind to choose plain
        // text, wrapped text, a date picker or a combo box, and startEdit reads it to choose the
        // inline editor. Date and combo rows never start a table edit; their controls write to the
        // row directly.
        colValue.setCellFactory(col -> new TextFieldTableCell<PropertyRow, String>(new DefaultStringConverter()) {

            private final DatePicker datePicker = new DatePicker();
            private final javafx.scene.text.Text measurer = new javafx.scene.text.Text();
            private final javafx.scene.text.Text multilineDisplay = new javafx.scene.text.Text();
            private TextArea multilineEditor;

            {
                // The picker's text field is not editable, so dates are chosen only from the
                // calendar popup, and every value change goes through pushDatePickerValue.
                datePicker.setEditable(false);
                datePicker.valueProperty().addListener((obs, oldVal, newVal) -> pushDatePickerValue());
                // Wrapped display text follows the column width, leaving 16 px for cell padding.
                multilineDisplay.wrappingWidthProperty().bind(col.widthProperty().subtract(16));
            }

            // Writes the picked date as ISO text into the row's value, and the row's binding
            // converts that text for the model. Clearing the picker writes an empty string. Row
            // indexes outside the table's current items are ignored, which happens while a cell is
            // being reused.
            private void pushDatePickerValue() {
                int rowIndex = getIndex();
                ObservableList<PropertyRow> items = getTableView().getItems();
                if (rowIndex < 0 || rowIndex >= items.size())
                    return;
                PropertyRow propertyRow = items.get(rowIndex);
                if (propertyRow == null)
                    return;
                LocalDate picked = datePicker.getValue();
                String asText = (picked == null) ? "" : DATE_Converter.toString(picked);
                // Drawing the row sets the picker to the row's own value; that is no edit.
                if (asText.equals(propertyRow.valueProperty().get())) return;
                propertyRow.valueProperty().set(asText);
                setDirty(true);
            }

            // Sizes the cell and its row to fit the wrapped text. An off-screen Text is measured
            // at the column width minus 16, with a 60 px minimum, and an extra trailing newline
            // adds slack. The measured height plus 6 px, but at least 28, becomes the row height.
            // For example, a 216 px column wraps at 200, and text measuring 48 px including the
            // extra line gives a 54 px row.
            private void adjustMultilineDisplayHeight(String text) {
                String t = (text == null || text.isEmpty()) ? " " : text;
                double wrap = Math.max(60, getTableColumn().getWidth() - 16);
                measurer.setWrappingWidth(wrap);
                measurer.setText(t + "\n");
                double h = Math.ceil(measurer.getLayoutBounds().getHeight());
                double target = Math.max(28, h + 6);
                this.setPrefHeight(target);
                this.setMinHeight(target);
                if (getTableRow() != null) {
                    getTableRow().setPrefHeight(target);
                    getTableRow().requestLayout();
                }
            }

            // Same measurement for the TextArea while the user types, re-run on every text change.
            // The 50 px floor keeps an empty editor usable.
            private void adjustMultilineEditorHeight() {
                if (multilineEditor == null) return;
                String t = multilineEditor.getText();
                double wrap = Math.max(60, getTableColumn().getWidth() - 16);
                measurer.setWrappingWidth(wrap);
                measurer.setText((t == null || t.isEmpty()) ? " " + "\n" : t + "\n");
                double h = Math.ceil(measurer.getLayoutBounds().getHeight());
                double target = Math.max(50, h + 6);
                multilineEditor.setPrefWidth(wrap);
                multilineEditor.setPrefHeight(target);
                this.setPrefHeight(target);
                this.setMinHeight(target);
                if (getTableRow() != null) {
                    getTableRow().setPrefHeight(target);
                    getTableRow().requestLayout();
                }
            }

            // Region.USE_COMPUTED_SIZE hands the cell and row height back to normal layout after a
            // multiline value.
            private void resetHeights() {
                this.setPrefHeight(USE_COMPUTED_SIZE);
                this.setMinHeight(USE_COMPUTED_SIZE);
                if (getTableRow() != null) {
                    getTableRow().setPrefHeight(Region.USE_COMPUTED_SIZE);
                    getTableRow().requestLayout();
                }
            }

            // READ_ONLY rows refuse to edit. TEXT rows use the inherited text field with the cell
            // text hidden. MULTILINE rows reuse one TextArea per cell, created on first use. Other
            // kinds fall through without starting an edit. The row item is read from the table row
            // because the cell's own item is only the string.
            @Override
            public void startEdit() {
                PropertyRow pr = null;
                if (getTableRow() != null && getTableRow().getItem() instanceof PropertyRow r) pr = r;
                if (pr == null || isEmpty()) return;

                if (pr.editorKind() == PropertyRow.EditorKind.READ_ONLY) {
                    return;
                }

                if (pr.editorKind() == PropertyRow.EditorKind.TEXT) {
                    super.startEdit();
                    this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    return;
                }

                if (pr.editorKind() == PropertyRow.EditorKind.MULTILINE) {
                    super.startEdit();
                    // super.startEdit can decline, for example when the table or column is not
                    // editable, so nothing is swapped in unless editing actually began.
                    if (!isEditing()) return;
                    if (multilineEditor == null) {
                        multilineEditor = new TextArea();
                        multilineEditor.setWrapText(true);
                        multilineEditor.setPrefRowCount(3);
                        multilineEditor.textProperty().addListener((obs, oldV, newV) -> adjustMultilineEditorHeight());
                        // Enter inserts a line break in a TextArea, so losing focus is what
                        // commits the text. The isEditing check prevents a second commit after the
                        // edit has already ended.
                        multilineEditor.focusedProperty().addListener((obs, was, isNow) -> {
                            if (!isNow && isEditing()) {commitEdit(multilineEditor.getText());}
                        });
                    }
                    multilineEditor.setText(getItem());
                    adjustMultilineEditorHeight();
                    setGraphic(multilineEditor);
                    setText(null);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    // Focus is requested on a later pulse, once the TextArea is in the scene, and
                    // the caret is placed at the end of the existing text.
                    Platform.runLater(() -> {
                        multilineEditor.requestFocus();
                        multilineEditor.positionCaret(multilineEditor.getText().length());
                    });
                }
            }

            // The inherited cancelEdit restores plain text, so multiline rows put their wrapped
            // display back and other rows drop the editor graphic.
            @Override
            public void cancelEdit() {
                boolean wasMultiline = false;
                if (getTableRow() != null && getTableRow().getItem() instanceof PropertyRow r)
                    wasMultiline = r.editorKind() == PropertyRow.EditorKind.MULTILINE;
                super.cancelEdit();
                if (wasMultiline) {
                    multilineDisplay.setText(getItem());
                    adjustMultilineDisplayHeight(getItem());
                    setGraphic(multilineDisplay);
                    setText(null);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }
                else {
                    setGraphic(null);
                    setContentDisplay(ContentDisplay.TEXT_ONLY);
                }
            }

            // Runs on every reuse and value change. Text and multiline kinds return early while
            // editing, so the open editor is not replaced. Date rows refresh their picker each
            // time, and combo rows are rebuilt from scratch with a fresh listener.
            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                    setText(null);
                    return;
                }

                PropertyRow propertyRow = null;
                // During reuse the row may not carry an item yet. The value is then shown as plain
                // text until the next update.
                if (getTableRow() != null && getTableRow().getItem() instanceof PropertyRow pr) {propertyRow = pr;}

                if (propertyRow == null) {
                    setGraphic(null);
                    setText(item == null ? "" : item);
                    return;
                }

                PropertyRow.EditorKind kind = propertyRow.editorKind();

                if (kind == PropertyRow.EditorKind.READ_ONLY) {
                    setEditable(false);
                    setGraphic(null);
                    setText(item == null ? "" : item);
                    setContentDisplay(ContentDisplay.TEXT_ONLY);
                    return;
                }

                setEditable(true);
                if (kind == PropertyRow.EditorKind.TEXT) {
                    if (isEditing()) return;
                    setGraphic(null);
                    setText(item == null ? "" : item);
                    setContentDisplay(ContentDisplay.TEXT_ONLY);
                    return;
                }

                if (kind == PropertyRow.EditorKind.MULTILINE) {
                    if (isEditing()) return;
                    multilineDisplay.setText(item == null ? "" : item);
                    adjustMultilineDisplayHeight(item);
                    setGraphic(multilineDisplay);
                    setText(null);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    return;
                }

                // Text that does not parse as an ISO date shows an empty picker instead of
                // failing. setEditable(false) keeps the table from starting a text edit on a row
                // that edits through its picker.
                if (kind == PropertyRow.EditorKind.DATE) {
                    if (item != null && !item.isBlank()) {
                        try {
                            datePicker.setValue(DATE_Converter.fromString(item));
                        } catch (Exception ex) {
                            datePicker.setValue(null);
                        }
                    } else {datePicker.setValue(null);}
                    setGraphic(datePicker);
                    setText(null);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    setEditable(false);
                    return;
                }

                // A new combo is built on each update, starting from the parsed row text. Choosing
                // a status writes its text to the row, which the row's binding converts for the
                // model. When the tree's selected node is a Project, the status is also set on it
                // directly.
                if (kind == PropertyRow.EditorKind.PROJECT_STATUS) {
                    ComboBox<ProjectStatus> combo = new ComboBox<>(FXCollections.observableArrayList(ProjectStatus.values()));
                    combo.setMaxWidth(Double.MAX_VALUE);
                    combo.setEditable(false);
                    combo.setConverter(STATUS_Converter);
                    ProjectStatus current = STATUS_Converter.fromString(getItem());
                    combo.setValue(current);
                    PropertyRow rowRef = propertyRow;
                    combo.valueProperty().addListener((obs, oldVal, newVal) -> {
                        // A null value comes from row text that could not be parsed, and it is not
                        // written back.
                        if (newVal == null) return;
                        String asString = STATUS_Converter.toString(newVal);
                        rowRef.valueProperty().set(asString);
                        TreeItem<Object> sel = projectTree.getSelectionModel().getSelectedItem();
                        if (sel != null) {
                            Object selectedValue = sel.getValue();
                            if (selectedValue instanceof Project selectedProj) {
                                selectedProj.setStatus(newVal);
                            }
                        }
                        setText(asString);
                        setContentDisplay(ContentDisplay.LEFT);
                        setDirty(true);
                    });
                    setGraphic(combo);
                    setText(null);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    return;
                }

                // Confidentiality combos write only to the row; the row's binding is what reaches
                // the DFMEA or PFMEA.
                if (kind == PropertyRow.EditorKind.CONFIDENTIALITY) {
                    ComboBox<ConfidentialityLevel> combo = new ComboBox<>(FXCollections.observableArrayList(ConfidentialityLevel.values()));
                    combo.setMaxWidth(Double.MAX_VALUE);
                    combo.setEditable(false);
                    combo.setConverter(CONFIDENTIALITY_Converter);
                    ConfidentialityLevel current = CONFIDENTIALITY_Converter.fromString(getItem());
                    combo.setValue(current);
                    PropertyRow rowRef = propertyRow;
                    combo.valueProperty().addListener((obs, oldVal, newVal) -> {
                        if (newVal == null) return;
                        String asString = CONFIDENTIALITY_Converter.toString(newVal);
                        rowRef.valueProperty().set(asString);
                        setText(asString);
                        setContentDisplay(ContentDisplay.LEFT);
                        setDirty(true);
                    });
                    setGraphic(combo);
                    setText(null);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    return;
                }

                // Item-type combos write to the row and, when the selected tree node is an Item,
                // also set its type directly.
                if (kind == PropertyRow.EditorKind.ITEM_TYPE) {
                    ComboBox<ItemType> combo = new ComboBox<>(FXCollections.observableArrayList(ItemType.values()));
                    combo.setMaxWidth(Double.MAX_VALUE);
                    combo.setEditable(false);
                    combo.setConverter(ITEMTYPE_Converter);
                    ItemType current = ITEMTYPE_Converter.fromString(getItem());
                    combo.setValue(current);
                    PropertyRow rowRef = propertyRow;
                    combo.valueProperty().addListener((obs, oldVal, newVal) -> {
                        if (newVal == null) return;
                        String asString = ITEMTYPE_Converter.toString(newVal);
                        rowRef.valueProperty().set(asString);
                        TreeItem<Object> sel = projectTree.getSelectionModel().getSelectedItem();
                        if (sel != null) {
                            Object selectedValue = sel.getValue();
                            if (selectedValue instanceof Item selectedItem) {
                                selectedItem.setType(newVal);
                            }
                        }
                        setText(asString);
                        setContentDisplay(ContentDisplay.LEFT);
                        setDirty(true);
                    });
                    setGraphic(combo);
                    setText(null);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    return;
                }

                setGraphic(null);
                setText(item == null ? "" : item);
                setContentDisplay(ContentDisplay.TEXT_ONLY);
            }
        });

        // Commits from the text and multiline editors go into the row, which passes the value to
        // the model through its binding. Both views refresh so that tree labels built from
        // descriptions, subjects or claim numbers update.
        colValue.setOnEditCommit(e -> {
            e.getRowValue().valueProperty().set(e.getNewValue());
            detailsTable.refresh();
            projectTree.refresh();
            setDirty(true);
        });

        // Rebuilds the details table for each new selection. With no selection, or with a value
        // that has no details view such as a section label, the old rows are disposed, currentRows
        // starts over as an empty list and the table is cleared.
        projectTree.getSelectionModel().selectedItemProperty().addListener((obs, oldTi, newTi) -> {
            if (newTi == null) {
                currentRows.forEach(PropertyRow::dispose);
                currentRows = FXCollections.observableArrayList();
                detailsTable.getItems().clear();
                detailsTable.refresh();
                return;
            }

            Object item = newTi.getValue();
            if (detailsTable != null) {detailsTable.setEditable(true);}
            switch (item) {
                case Project p -> showProjectDetails(p);
                case ApqpProject apqpProject -> showApqpProjectDetails(apqpProject);
                case Item it -> showItemDetails(it);
                case ProcessItem process -> showProcessDetails(process);
                case Dfmea dfmea -> showDfmeaDetails(dfmea);
                case Pfmea pfmea -> showPfmeaDetails(pfmea);
                case ControlPlan cp -> showControlPlanDetails(cp);
                case EightD report -> showEightDDetails(report);
                case ApqpPhase phase -> showApqpPhaseDetails(phase);
                case ApqpGateReview gateReview -> showApqpGateReviewDetails(gateReview);
                case ApqpChecklist checklist -> showApqpChecklistDetails(checklist);
                case ApqpChecklistItem checklistItem -> showApqpChecklistItemDetails(checklistItem);
                default -> {
                    currentRows.forEach(PropertyRow::dispose);
                    currentRows = FXCollections.observableArrayList();
                    detailsTable.getItems().clear();
                    detailsTable.refresh();
                }
            }
        });
    }

    /**
     * Every show method follows the same order: dispose the previous rows' bindings, build the new
     * rows, then install and refresh them. Editable rows are bound two-way to the project's
     * properties. The APQP counts are read-only snapshots taken now and are not updated until the
     * details are rebuilt.
     */
    private void showProjectDetails(Project p) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                of("Name", p.nameProperty()),
                of("Description", p.descriptionProperty()),
                of("Project leader", p.projectLeaderProperty()),
                of("Project team", p.projectTeamProperty()),
                ofConv("Start date", p.startDateProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                of("Plant", p.plantProperty()),
                of("Plant location", p.plantLocationProperty()),
                readOnlyRow("APQP projects", Integer.toString(p.getApqpProjects().size())),
                readOnlyRow("Primary APQP phases", Integer.toString(p.getPhases().size())),
                ofConv("Status", p.statusProperty(), STATUS_Converter).withEditor(PropertyRow.EditorKind.PROJECT_STATUS));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * Every row is read-only; phase values are edited only in the APQP panels. Checklist items are
     * summed over the phase's checklists, so two checklists with 4 and 6 items show 10.
     */
    private void showApqpPhaseDetails(ApqpPhase phase) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                readOnlyRow("Name", phase.getName()),
                readOnlyRow("Order", Integer.toString(phase.getOrder())),
                readOnlyRow("Gate reviews", Integer.toString(phase.getGateReviews().size())),
                readOnlyRow("Checklists", Integer.toString(phase.getChecklists().size())),
                readOnlyRow("Checklist items", Integer.toString(phase.getChecklists().stream().mapToInt(ApqpChecklist::getItemCount).sum())),
                readOnlyRow("Completion", formatPercent(phase.getCompletionPercent())),
                readOnlyRow("Late items", Long.toString(phase.getLateArtifactCount())),
                readOnlyRow("Status", phase.getStatus() == null ? "" : phase.getStatus().toString()));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * Only the name is editable. Gate review and checklist totals are summed over all phases when
     * the details are built.
     */
    private void showApqpProjectDetails(ApqpProject apqpProject) {
        currentRows.forEach(PropertyRow::dispose);
        int gateCount = apqpProject.getPhases().stream().mapToInt(phase -> phase.getGateReviews().size()).sum();
        int checklistCount = apqpProject.getPhases().stream().mapToInt(phase -> phase.getChecklists().size()).sum();
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                of("Name", apqpProject.nameProperty()),
                readOnlyRow("Phases", Integer.toString(apqpProject.getPhaseCount())),
                readOnlyRow("Gate reviews", Integer.toString(gateCount)),
                readOnlyRow("Checklists", Integer.toString(checklistCount)),
                readOnlyRow("Completion", formatPercent(apqpProject.getCompletionPercent())),
                readOnlyRow("Late items", Long.toString(apqpProject.getLateArtifactCount())));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * The third row is labelled Decision for reviews that need an approval decision and Status
     * otherwise, and it shows the review's own status text in both cases.
     */
    private void showApqpGateReviewDetails(ApqpGateReview gateReview) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                readOnlyRow("Gate code", gateReview.getGateCode()),
                readOnlyRow("Title", gateReview.getTitle()),
                readOnlyRow(gateReview.requiresApprovalDecision() ? "Decision" : "Status", gateReview.getStatusText()),
                readOnlyRow("Completion", formatPercent(gateReview.getCompletionPercent())),
                readOnlyRow("Late", yesNo(gateReview.isLate())),
                readOnlyRow("Target date", gateReview.getTargetDate() == null ? "" : gateReview.getTargetDate().toString()),
                readOnlyRow("Notes", gateReview.getNotes()),
                readOnlyRow("Open actions", gateReview.getOpenActions()),
                readOnlyRow("Approved by", gateReview.getApprovedBy()),
                readOnlyRow("Approved date", gateReview.getApprovedDate() == null ? "" : gateReview.getApprovedDate().toString()));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * Progress shows answered items over required items, for example 3 / 8.
     */
    private void showApqpChecklistDetails(ApqpChecklist checklist) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                readOnlyRow("Code", checklist.getCode()),
                readOnlyRow("Title", checklist.getTitle()),
                readOnlyRow("Category", checklist.getCategory() == null ? "" : checklist.getCategory().toString()),
                readOnlyRow("Items", Integer.toString(checklist.getItemCount())),
                readOnlyRow("Progress", checklist.getAnsweredItemCount() + " / " + checklist.getRequiredItemCount()),
                readOnlyRow("Completion", formatPercent(checklist.getCompletionPercent())),
                readOnlyRow("Late items", Long.toString(checklist.getLateItemCount())),
                readOnlyRow("Status", checklist.getStatus() == null ? "" : checklist.getStatus().toString()));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * Null answers and dates show as empty, and the Status row comes from
     * formatChecklistItemStatus.
     */
    private void showApqpChecklistItemDetails(ApqpChecklistItem checklistItem) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                readOnlyRow("Item number", checklistItem.getItemNumber()),
                readOnlyRow("Text", checklistItem.getText()),
                readOnlyRow("Answer", checklistItem.getAnswer() == null ? "" : checklistItem.getAnswer().toString()),
                readOnlyRow("Required", Boolean.toString(checklistItem.isRequired())),
                readOnlyRow("Status", formatChecklistItemStatus(checklistItem)),
                readOnlyRow("Late", yesNo(checklistItem.isLate())),
                readOnlyRow("Comments / actions", checklistItem.getCommentsOrRequiredActions()),
                readOnlyRow("Responsible", checklistItem.getResponsiblePerson()),
                readOnlyRow("Target / completion", checklistItem.getTargetOrCompletionDate() == null ? "" : checklistItem.getTargetOrCompletionDate().toString()),
                readOnlyRow("Completed date", checklistItem.getCompletedDate() == null ? "" : checklistItem.getCompletedDate().toString()));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * Date rows use the date picker and the confidentiality row uses a combo. Both write through
     * converters, so the DFMEA's typed properties receive a LocalDate and an enum value.
     */
    private void showDfmeaDetails(Dfmea dfmea) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                of("Subject", dfmea.dfmeaSubjectProperty()),
                of("Company name", dfmea.companyNameProperty()),
                of("Engineering location", dfmea.engineeringLocationProperty()),
                of("Customer / product", dfmea.productNameProperty()),
                of("Model year / platform", dfmea.modelYearPlatformProperty()),
                ofConv("Start date", dfmea.dfmeaStartDateProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                ofConv("Last revision date", dfmea.dfmeaLastRevisionDateProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                of("Cross functional team", dfmea.crossFunctionalTeamProperty()),
                of("DFMEA ID number", dfmea.dfmeaIdNumberProperty()),
                of("Design responsibility", dfmea.designResponsibilityProperty()),
                ofConv("Confidentiality level", dfmea.confidentialityLevelProperty(), CONFIDENTIALITY_Converter).withEditor(PropertyRow.EditorKind.CONFIDENTIALITY));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    private void showPfmeaDetails(Pfmea pfmea) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                of("Subject", pfmea.pfmeaSubjectProperty()),
                of("Company name", pfmea.companyNameProperty()),
                of("Plant location", pfmea.plantLocationProperty()),
                of("Customer name", pfmea.customerNameProperty()),
                of("Model year / platform", pfmea.modelYearPlatformProperty()),
                ofConv("Start date", pfmea.pfmeaStartDateProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                ofConv("Last revision date", pfmea.pfmeaLastRevisionDateProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                of("Cross functional team", pfmea.crossFunctionalTeamProperty()),
                of("PFMEA ID number", pfmea.pfmeaIdNumberProperty()),
                of("Process responsibility", pfmea.processResponsibilityProperty()),
                ofConv("Confidentiality level", pfmea.confidentialityLevelProperty(), CONFIDENTIALITY_Converter).withEditor(PropertyRow.EditorKind.CONFIDENTIALITY));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * The part number is also the tree label's first choice, so editing it renames the node after
     * the commit refresh.
     */
    private void showControlPlanDetails(ControlPlan cp) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                of("Control Plan Number", cp.cpNumberProperty()),
                of("Part Number", cp.cpPartNumberProperty()),
                of("Part Name / Description", cp.cpPartNameProperty()),
                of("Cross Functional Team", cp.crossFunctionalTeamProperty()),
                of("Supplier Plant", cp.supplierPlantProperty()),
                of("Supplier Code", cp.supplierCodeProperty()),
                of("Key Contact / Phone", cp.cpKeyContactProperty()),
                of("Customer Eng. Approval", cp.cpCustomerEngApprovalProperty()),
                of("Customer Quality Approval", cp.cpCustomerQualApprovalProperty()),
                of("Customer Other Approval", cp.cpCustomerOtherApprovalProperty()),
                of("Supplier Approval", cp.cpSupplierOtherApprovalProperty()),
                ofConv("Start Date", cp.cpStartDateProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                ofConv("Revision Date", cp.cpRevisionDateProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * Status is bound to the report but shown read-only, so this table never changes it. Four date
     * rows use pickers, and the notification text is multiline.
     */
    private void showEightDDetails(EightD report) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                ofConv("Date opened", report.dateOpenedProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                ofConv("Date revised", report.dateRevisedProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                ofConv("Closed date", report.closedDateProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                ofConv("Containment due date", report.containmentDueDateProperty(), DATE_Converter).withEditor(PropertyRow.EditorKind.DATE),
                of("Status", report.statusProperty()).withEditor(PropertyRow.EditorKind.READ_ONLY),
                of("Internal claim number", report.internalClaimNumberProperty()),
                of("Customer claim number", report.customerClaimNumberProperty()),
                of("Customer", report.customerProperty()),
                of("Internal contact", report.internalContactProperty()),
                of("Customer contact", report.customerContactProperty()),
                of("Part number", report.partNumberProperty()),
                of("Part description", report.partDescriptionProperty()),
                of("Quantity", report.quantityProperty()),
                of("Non-conformance notification", report.nonConformanceNotificationProperty()).withEditor(PropertyRow.EditorKind.MULTILINE));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * Function is multiline, which is why the Function label is top-aligned in the field column.
     */
    private void showItemDetails(Item item) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                of("Description", item.descriptionProperty()),
                of("Function", item.functionProperty()).withEditor(PropertyRow.EditorKind.MULTILINE),
                of("Part number", item.partNumberProperty()));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    private void showProcessDetails(ProcessItem process) {
        currentRows.forEach(PropertyRow::dispose);
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList(
                of("Description", process.descriptionProperty()),
                of("Function", process.functionProperty()));
        currentRows = rows;
        detailsTable.setItems(rows);
        detailsTable.refresh();
    }

    /**
     * Builds an unbound row from a snapshot string, with null shown as empty. Its dispose does
     * nothing because no binding was made.
     */
    private PropertyRow readOnlyRow(String label, String value) {
        return new PropertyRow(
                new SimpleStringProperty(label),
                new SimpleStringProperty(value == null ? "" : value)
        ).withEditor(PropertyRow.EditorKind.READ_ONLY);
    }

    /**
     * Small 26 px square buttons for section headers, showing the icon when available and the
     * fallback text otherwise. They are not focus-traversable, so keyboard focus moves past them,
     * and the action event is consumed before the handler runs.
     */
    private Button mkMiniBtn(Image icon, String fallbackText, String tip, EventHandler<ActionEvent> handler) {
        Button b = new Button();
        if (icon != null) {
            b.setGraphic(iv(icon, 12));
            b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }
        else {b.setText(fallbackText);}
        b.setOnAction(e -> { e.consume(); handler.handle(e); });
        b.setFocusTraversable(false);
        b.setMinSize(Button.USE_PREF_SIZE, Button.USE_PREF_SIZE);
        b.setPrefWidth(26);
        b.setPrefHeight(26);
        b.setTooltip(new Tooltip(tip));
        b.setStyle("-fx-font-size: 11px; -fx-padding: 1 6 1 6;");
        return b;
    }

    /**
     * Adds a new document to the section. The model object goes into the project's list, which
     * fires listDirtyListener, and a matching node is appended and the section expanded. The
     * section is chosen from the node's value as text. Any other value gets an "Untitled" string
     * node in the tree alone.
     */
    private void onSectionAdd(TreeItem<Object> sectionItem) {
        if (sectionItem == null) return;
        Object section = sectionItem.getValue();
        if (!ensureEditPermission()) return;
        TreeItem<Object> child = switch (String.valueOf(section)) {
            case "APQP" -> {
                // A throwaway Project serves as a template. When its constructor provides an APQP
                // project, that project is cloned and given a fresh name and an empty description;
                // otherwise a bare ApqpProject is created.
                Project seed = new Project();
                ApqpProject apqpProject = seed.getApqpProjects().isEmpty() ? null : DocumentCloneUtils.cloneApqpProject(seed.getApqpProjects().get(0));
                if (apqpProject == null) {
                    apqpProject = new ApqpProject();
                    apqpProject.setName("Untitled APQP");
                }
                else {
                    apqpProject.setName("Untitled APQP");
                    apqpProject.setDescription("");
                }
                currentProject.getApqpProjects().add(apqpProject);
                yield buildApqpProjectNode(apqpProject);
            }
            case "Product Trees" -> {
                Item it = new Item();
                it.setType(ItemType.PRODUCT);
                it.setDescription("Untitled Product");
                currentProject.getProductTrees().add(it);
                yield new TreeItem<>(it);
            }
            case "Process Trees" -> {
                ProcessItem p = new ProcessItem();
                p.setDescription("Untitled Process");
                p.setType(ProcessType.PROCESS);
                currentProject.getProcessTrees().add(p);
                yield new TreeItem<>(p);
            }
            case "DFMEAs" -> {
                Dfmea df = new Dfmea();
                df.setDfmeaSubject("Untitled DFMEA");
                df.setProductName("Untitled");
                currentProject.getDfmeas().add(df);
                yield new TreeItem<>(df);
            }
            case "PFMEAs" -> {
                Pfmea pf = new Pfmea();
                pf.setPfmeaSubject("Untitled PFMEA");
                currentProject.getPfmeas().add(pf);
                yield new TreeItem<>(pf);
            }
            case "Control Plans" -> {
                ControlPlan cp = new ControlPlan();
                cp.setCpPartNumber("Untitled Control Plan");
                currentProject.getControlPlans().add(cp);
                yield new TreeItem<>(cp);
            }
            case "8D Report" -> {
                EightD report = new EightD();
                report.setInternalClaimNumber("Untitled 8D");
                // New 8D reports start with status Open and today's date as the opening date.
                report.setDateOpened(LocalDate.now());
                report.setStatus("Open");
                currentProject.getEightDReports().add(report);
                yield new TreeItem<>(report);
            }
            default -> new TreeItem<>("Untitled");
        };

        sectionItem.getChildren().add(child);
        sectionItem.setExpanded(true);
        setDirty(true);
    }

    /**
     * Deletes the selected node only when it is a direct child of the given section; otherwise an
     * information alert asks the user to pick one. After OK, the object is removed from its
     * project list by type, and then the node is removed from the tree.
     */
    private void onSectionDelete(TreeItem<Object> sectionItem) {
        if (!ensureEditPermission()) return;
        if (sectionItem == null) return;
        TreeItem<Object> sel = projectTree.getSelectionModel().getSelectedItem();
        if (sel != null && sel != sectionItem && sel.getParent() == sectionItem) {
            Object val = sel.getValue();
            Alert a = new Alert(Alert.AlertType.CONFIRMATION);
            a.setTitle("Delete");
            a.setHeaderText("Delete selected item?");
            a.setContentText("This cannot be undone.");
            a.showAndWait().ifPresent(bt -> {
                if (bt == ButtonType.OK) {
                    switch (val) {
                        case ApqpProject apqpProject -> currentProject.getApqpProjects().remove(apqpProject);
                        case Item i -> currentProject.getProductTrees().remove(i);
                        case ProcessItem p -> currentProject.getProcessTrees().remove(p);
                        case Dfmea d -> currentProject.getDfmeas().remove(d);
                        case Pfmea f -> currentProject.getPfmeas().remove(f);
                        case ControlPlan c -> currentProject.getControlPlans().remove(c);
                        case EightD report -> {
                            // Managed image files are removed from disk when the project is
                            // next saved, so a project left unsaved keeps its images.
                            deleteEightDManagedImages(report);
                            currentProject.getEightDReports().remove(report);
                        }
                        default -> {}
                    }
                    sel.getParent().getChildren().remove(sel);
                    setDirty(true);
                }
            });
            return;
        }
        new Alert(Alert.AlertType.INFORMATION,
                "Select an item under \"" + sectionItem.getValue() + "\" to delete.",
                ButtonType.OK).showAndWait();
    }


    // Queues for deletion the managed image files that no other 8D report still references
    private void deleteEightDManagedImages(EightD report) {
        if (report == null || report.getImages() == null) {
            return;
        }
        // Paths are first collected into a set, so an image listed twice in the report is checked
        // once. Only managed identifiers are queued, and other paths are left alone.
        LinkedHashSet<String> identifiers = new LinkedHashSet<>();
        for (EightDImage image : report.getImages()) {
            if (image == null || image.getPath() == null || image.getPath().isBlank()) {
                continue;
            }
            identifiers.add(image.getPath());
        }
        for (String id : identifiers) {
            if (!EightDImageStorage.isManagedIdentifier(id)) {
                continue;
            }
            // An image that another report of the project still uses stays on disk.
            if (isImageReferencedByOtherEightD(id, report)) {
                continue;
            }
            pendingImageDeletions.add(id);
        }
    }

    // Deletes the queued image files once the project has been written
    private void deletePendingEightDImages() {
        // Called only after XmlIO.saveProject has returned, in both save paths, so a failed save
        // keeps the files. The queue is cleared afterwards, and setProjectIntoUI also clears it
        // whenever another project is loaded.
        pendingImageDeletions.forEach(EightDImageStorage::deleteManagedFile);
        pendingImageDeletions.clear();
    }

    /**
     * Compares paths ignoring case across every other report. The report being removed is skipped
     * by identity, and null lists or entries are passed over.
     */
    private boolean isImageReferencedByOtherEightD(String imageId, EightD reportBeingRemoved) {
        if (imageId == null || imageId.isBlank() || currentProject == null) {
            return false;
        }
        for (EightD other : currentProject.getEightDReports()) {
            if (other == null || other == reportBeingRemoved) {
                continue;
            }
            if (other.getImages() == null) {
                continue;
            }
            for (EightDImage img : other.getImages()) {
                if (img == null || img.getPath() == null) {
                    continue;
                }
                if (imageId.equalsIgnoreCase(img.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    @FXML
    private void exitApp() { showExitConfirmation(stage); }

    /**
     * Two prompts run in a row: first the unsaved-changes prompt, where Cancel or a failed save
     * aborts, then a quit confirmation. On OK, Platform.exit is followed by System.exit(0), which
     * runs the shutdown hook that deletes the lock.
     */
    private void showExitConfirmation(Stage stage) {
        if (!checkDirtyAndAsk()) return;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirm exit");
        alert.setHeaderText("Do you really want to quit?");
        alert.setContentText("Click OK to quit.");
        if (stage != null) {
            alert.initOwner(stage);
            alert.initModality(Modality.WINDOW_MODAL);
        }
        if (alert.showAndWait().filter(bt -> bt == ButtonType.OK).isPresent()) {
            javafx.application.Platform.exit();
            System.exit(0);
        }
    }

    private void updateWindowTitle() {
        if (stage == null) return;
        String projectName = (currentProject != null && currentProject.getName() != null && !currentProject.getName().isBlank()) ? currentProject.getName() : "Untitled Project";
        String fileName = (currentFile != null) ? currentFile.getName() : "Unsaved";
        String mark = isDirty() ? " *" : "";
        stage.setTitle("CoreTools - " + projectName + " - " + fileName + mark);
    }

    /**
     * Uses a wrapping Label instead of content text so long import reports stay readable. Mnemonic
     * parsing is off so underscores in file names show as typed.
     */
    private void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Information");
        alert.setHeaderText("Operation completed");
        Label content = new Label(message);
        content.setWrapText(true);
        content.setStyle("-fx-font-size: 13px;");
        content.setMaxWidth(Double.MAX_VALUE);
        content.setMnemonicParsing(false);
        DialogPane pane = alert.getDialogPane();
        pane.setContent(content);
        pane.setMinWidth(520);
        pane.setPrefWidth(560);
        if (stage != null) alert.initOwner(stage);
        Stage window = (Stage) pane.getScene().getWindow();
        if (CoreTools.APP_ICON != null && window != null) {
            window.getIcons().setAll(CoreTools.APP_ICON);}
        alert.showAndWait();
    }

    /**
     * Warning with no header and no owner; used for lock conflicts and read-only save locations.
     */
    private void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();}

    /**
     * One shared listener instance for the project's properties, so detachProjectListeners can
     * remove exactly what was added. setDirty runs only on the first change, and the title is
     * refreshed every time.
     */
    private final InvalidationListener markDirtyListener = obs -> {
        if (!dirty.get()) {setDirty(true);}
        updateWindowTitle();
    };

    /**
     * Fires on any change to the project's top-level document lists, such as adds, removes and
     * duplicates. Changes inside a document reach the dirty flag through table commits and
     * child-window hooks instead.
     */
    private final ListChangeListener<Object> listDirtyListener = ch -> {
        if (!dirty.get()) {setDirty(true);}
        updateWindowTitle();
    };

    /**
     * Watches the project's header properties and its seven document lists. It must stay in step
     * with detachProjectListeners, or a replaced project would keep setting this window's dirty
     * flag.
     */
    private void wireProjectListeners(Project p) {
        if (p == null) return;
        p.nameProperty().addListener(markDirtyListener);
        p.statusProperty().addListener(markDirtyListener);
        p.startDateProperty().addListener(markDirtyListener);
        p.projectTeamProperty().addListener(markDirtyListener);
        p.descriptionProperty().addListener(markDirtyListener);
        p.projectLeaderProperty().addListener(markDirtyListener);
        p.plantProperty().addListener(markDirtyListener);
        p.plantLocationProperty().addListener(markDirtyListener);
        p.getProductTrees().addListener(listDirtyListener);
        p.getProcessTrees().addListener(listDirtyListener);
        p.getDfmeas().addListener(listDirtyListener);
        p.getPfmeas().addListener(listDirtyListener);
        p.getControlPlans().addListener(listDirtyListener);
        p.getEightDReports().addListener(listDirtyListener);
        p.getApqpProjects().addListener(listDirtyListener);
    }

    private void detachProjectListeners(Project p) {
        if (p == null) return;
        p.nameProperty().removeListener(markDirtyListener);
        p.statusProperty().removeListener(markDirtyListener);
        p.startDateProperty().removeListener(markDirtyListener);
        p.projectTeamProperty().removeListener(markDirtyListener);
        p.descriptionProperty().removeListener(markDirtyListener);
        p.projectLeaderProperty().removeListener(markDirtyListener);
        p.plantProperty().removeListener(markDirtyListener);
        p.plantLocationProperty().removeListener(markDirtyListener);
        p.getProductTrees().removeListener(listDirtyListener);
        p.getProcessTrees().removeListener(listDirtyListener);
        p.getDfmeas().removeListener(listDirtyListener);
        p.getPfmeas().removeListener(listDirtyListener);
        p.getControlPlans().removeListener(listDirtyListener);
        p.getEightDReports().removeListener(listDirtyListener);
        p.getApqpProjects().removeListener(listDirtyListener);
    }

    /**
     * Logs through RuntimeDiagnostics first, then shows the message as the header, the exception
     * message as the text and the full stack trace in an expandable area.
     */
    private void showError(String message, Exception ex) {
        com.velletor.RuntimeDiagnostics.log("ui-error", message, ex);
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(message);
        alert.setContentText(ex.getMessage());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        TextArea textArea = new TextArea(sw.toString());
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(new Label("The exception stacktrace was:"), 0, 0);
        expContent.add(textArea, 0, 1);
        alert.getDialogPane().setExpandableContent(expContent);
        alert.showAndWait();}

    /**
     * Sizes editor windows to 90% of the visible area of the owner's screen and centers them
     * there. For visual bounds of 1920 by 1040 starting at 0,0, this gives a 1728 by 936 window at
     * x 96, y 52.
     */
    private void sizeChildStage(Stage stage) {
        if (stage == null) return;
        Screen screen = screenFor(stage.getOwner());
        if (screen == null) screen = Screen.getPrimary();
        javafx.geometry.Rectangle2D bounds = screen.getVisualBounds();
        double width = bounds.getWidth() * 0.9;
        double height = bounds.getHeight() * 0.9;
        stage.setWidth(width);
        stage.setHeight(height);
        double x = bounds.getMinX() + (bounds.getWidth() - width) / 2.0;
        double y = bounds.getMinY() + (bounds.getHeight() - height) / 2.0;
        stage.setX(x);
        stage.setY(y);}

    /**
     * Finds the screen under the owner window. A zero or unset size is replaced by 1 so the query
     * rectangle has area. The first match wins, and the primary screen is used when there is no
     * owner or no match.
     */
    private Screen screenFor(javafx.stage.Window owner) {
        if (owner != null) {
            double x = owner.getX();
            double y = owner.getY();
            double w = owner.getWidth() > 0 ? owner.getWidth() : 1;
            double h = owner.getHeight() > 0 ? owner.getHeight() : 1;
            ObservableList<Screen> screens = Screen.getScreensForRectangle(x, y, w, h);
            if (!screens.isEmpty()) {return screens.get(0);}}
        return Screen.getPrimary();
    }

    /**
     * Swaps in a project. Listeners move from the old project to the new one, pending image
     * deletions of the old project are dropped, the tree is rebuilt, and the dirty flag is cleared
     * last because loading is not an edit. A null project is replaced by a placeholder from
     * makeEmptyProject.
     */
    private void setProjectIntoUI(Project p) {
        if (p == null) p = makeEmptyProject();
        detachProjectListeners(currentProject);
        pendingImageDeletions.clear();
        currentProject = p;
        wireProjectListeners(currentProject);
        rebuildTreeFromProject();
        setDirty(false);
    }

    /**
     * Returns the live model, so saving writes exactly what the tree and the editors show.
     */
    private Project getProjectFromUI() { return currentProject; }

    /**
     * Placeholder values for a new project. The team is first set to a placeholder and then to an
     * empty string, so it ends up empty.
     */
    private Project makeEmptyProject() {
        Project p = new Project();
        p.setStatus(ProjectStatus.PENDING_START);
        p.setProjectLeader("To be defined");
        p.setProjectTeam("To be defined");
        p.setStartDate(LocalDate.now());
        p.setPlant("To be defined");
        p.setPlantLocation("To be defined");
        p.setName("Untitled Project");
        p.setProjectTeam("");
        return p;
    }

    /**
     * Returns an immutable empty list for no nodes and a mutable ArrayList otherwise.
     */
    @SafeVarargs
    public static List<TreeItem<Object>> asList(TreeItem<Object>... nodes) {
        if (nodes == null || nodes.length == 0) return List.of();
        ArrayList<TreeItem<Object>> list = new ArrayList<>(nodes.length);
        java.util.Collections.addAll(list, nodes);
        return list;
    }

    /**
     * Replaces the whole tree with a fresh root built from the project's lists, in the fixed order
     * APQP, products, processes, DFMEAs, PFMEAs, control plans, 8D. Everything is expanded, and
     * then the APQP projects are collapsed so their phases stay hidden until opened. The tree
     * nodes are new objects, so node references held from before no longer belong to the tree.
     */
    private void rebuildTreeFromProject() {
        if (currentProject == null) return;
        TreeItem<Object> treeRoot = new TreeItem<>(currentProject);
        treeRoot.setExpanded(true);
        TreeItem<Object> secProducts = new TreeItem<>("Product Trees");
        TreeItem<Object> secProcesses = new TreeItem<>("Process Trees");
        TreeItem<Object> secDfmeas = new TreeItem<>("DFMEAs");
        TreeItem<Object> secPfmeas = new TreeItem<>("PFMEAs");
        TreeItem<Object> secControlPlans = new TreeItem<>("Control Plans");
        TreeItem<Object> secEightD = new TreeItem<>("8D Report");
        TreeItem<Object> secApqp = new TreeItem<>("APQP");
        for (Item it : currentProject.getProductTrees()) secProducts.getChildren().add(new TreeItem<>(it));
        for (ProcessItem pr : currentProject.getProcessTrees()) secProcesses.getChildren().add(new TreeItem<>(pr));
        for (Dfmea d : currentProject.getDfmeas()) secDfmeas.getChildren().add(new TreeItem<>(d));
        for (Pfmea f : currentProject.getPfmeas()) secPfmeas.getChildren().add(new TreeItem<>(f));
        for (ControlPlan c : currentProject.getControlPlans()) secControlPlans.getChildren().add(new TreeItem<>(c));
        for (EightD r : currentProject.getEightDReports()) secEightD.getChildren().add(new TreeItem<>(r));
        currentProject.getApqpProjects().forEach(apqpProject -> secApqp.getChildren().add(buildApqpProjectNode(apqpProject)));
        treeRoot.getChildren().clear();
        treeRoot.getChildren().add(secApqp);
        treeRoot.getChildren().add(secProducts);
        treeRoot.getChildren().add(secProcesses);
        treeRoot.getChildren().add(secDfmeas);
        treeRoot.getChildren().add(secPfmeas);
        treeRoot.getChildren().add(secControlPlans);
        treeRoot.getChildren().add(secEightD);
        projectTree.setRoot(treeRoot);
        expandTree(treeRoot);
        collapseApqpBelowProjectLevel(treeRoot);
    }

    /**
     * Phases are shown by their order number; the sort affects only the tree, not the phase list.
     */
    private TreeItem<Object> buildApqpProjectNode(ApqpProject apqpProject) {
        TreeItem<Object> apqpProjectNode = new TreeItem<>(apqpProject);
        apqpProject.getPhases().stream()
                .sorted(Comparator.comparingInt(ApqpPhase::getOrder))
                .forEach(phase -> apqpProjectNode.getChildren().add(buildApqpPhaseNode(phase)));
        return apqpProjectNode;
    }

    /**
     * Each phase gets two fixed sub-sections, Checklists and Gates. Checklists are sorted by code,
     * with a null code treated as empty.
     */
    private TreeItem<Object> buildApqpPhaseNode(ApqpPhase phase) {
        TreeItem<Object> phaseNode = new TreeItem<>(phase);
        TreeItem<Object> checklistSection = new TreeItem<>("Checklists");
        TreeItem<Object> gateSection = new TreeItem<>("Gates");

        phase.getChecklists().stream()
                .sorted(Comparator.comparing(checklist -> safeText(checklist.getCode())))
                .forEach(checklist -> checklistSection.getChildren().add(buildApqpChecklistNode(checklist)));

        // Reviews coded "S-..." are listed with the checklists, the rest under Gates
        phase.getGateReviews().stream()
                .sorted(Comparator.comparing(gate -> safeText(gate.getGateCode())))
                .forEach(gate -> {
                    TreeItem<Object> node = new TreeItem<>(gate);
                    // The prefix check ignores case, so both S-1 and s-1 go under Checklists.
                    if (safeText(gate.getGateCode()).regionMatches(true, 0, "S-", 0, 2)) {
                        checklistSection.getChildren().add(node);
                    } else {
                        gateSection.getChildren().add(node);
                    }
                });

        phaseNode.getChildren().clear();
        phaseNode.getChildren().add(checklistSection);
        phaseNode.getChildren().add(gateSection);
        return phaseNode;
    }

    private TreeItem<Object> buildApqpChecklistNode(ApqpChecklist checklist) {
        return new TreeItem<>(checklist);
    }

    /**
     * Starts at the node itself and walks up; returns null when the node is not under any phase.
     */
    private ApqpPhase resolveOwningApqpPhase(TreeItem<Object> node) {
        for (TreeItem<Object> current = node; current != null; current = current.getParent()) {
            if (current.getValue() instanceof ApqpPhase phase) {
                return phase;
            }
        }
        return null;
    }

    /**
     * Turns a gate code into a display label. S-2 stays S-2, G-3 becomes Gate 3, a code already
     * starting with Gate is kept, any other code X becomes Gate X, and a blank code gives Gate.
     * The prefix checks ignore case.
     */
    private String formatGateLabel(ApqpGateReview gateReview) {
        if (gateReview == null) {
            return "Gate";
        }
        String code = safeText(gateReview.getGateCode());
        if (code.regionMatches(true, 0, "S-", 0, 2)) {
            return code;
        }
        if (code.regionMatches(true, 0, "G-", 0, 2)) {
            return "Gate " + code.substring(2);
        }
        if (code.regionMatches(true, 0, "Gate ", 0, 5)) {
            return code;
        }
        return code.isBlank() ? "Gate" : "Gate " + code;
    }

    /**
     * Shows the name with its completion, for example Launch (40%).
     */
    private String formatApqpProjectLabel(ApqpProject apqpProject) {
        if (apqpProject == null) {
            return "";
        }
        return safeText(apqpProject.getName()) + " (" + formatPercent(apqpProject.getCompletionPercent()) + ")";
    }

    /**
     * Shows order, name, completion and status badge. Phase 2 named Design at 40%, with status S
     * and late artifacts, reads "2. Design (40%) [Late, S]".
     */
    private String formatApqpPhaseLabel(ApqpPhase phase) {
        if (phase == null) {
            return "";
        }
        return phase.getOrder() + ". " + safeText(phase.getName())
                + " (" + formatPercent(phase.getCompletionPercent()) + ") "
                + formatStatusBadge(phase.getStatus() == null ? "" : phase.getStatus().toString(), phase.getLateArtifactCount() > 0);
    }

    /**
     * Code and title are joined and then trimmed, so a checklist without a code has no leading
     * space. Code C1, title Layout, 5 items at 60% and status S reads "C1 Layout (5 items, 60%)
     * [S]".
     */
    private String formatApqpChecklistLabel(ApqpChecklist checklist) {
        if (checklist == null) {
            return "";
        }
        String title = (safeText(checklist.getCode()) + " " + safeText(checklist.getTitle())).trim();
        return title
                + " (" + checklist.getItemCount() + " items, " + formatPercent(checklist.getCompletionPercent()) + ") "
                + formatStatusBadge(checklist.getStatus() == null ? "" : checklist.getStatus().toString(), checklist.hasLateItems());
    }

    /**
     * Combines the label from formatGateLabel, the title when present, the completion and the
     * badge. Code G-3, title Launch, 75% and status S, not late, reads "Gate 3 - Launch (75%)
     * [S]".
     */
    private String formatApqpGateReviewLabel(ApqpGateReview gateReview) {
        if (gateReview == null) {
            return "Gate";
        }
        String title = safeText(gateReview.getTitle());
        String prefix = formatGateLabel(gateReview);
        String label = title.isBlank() ? prefix : prefix + " - " + title;
        return label + " (" + formatPercent(gateReview.getCompletionPercent()) + ") "
                + formatStatusBadge(gateReview.getStatusText(), gateReview.isLate());
    }

    /**
     * Checks run in priority order. Optional items show nothing; required items show Acceptable,
     * then Late, then Requires Action, and otherwise Pending. An item that is both late and
     * acceptable therefore shows Acceptable.
     */
    private String formatChecklistItemStatus(ApqpChecklistItem checklistItem) {
        if (checklistItem == null || !checklistItem.isRequired()) {
            return "";
        }
        if (checklistItem.isAcceptable()) {
            return "Acceptable";
        }
        if (checklistItem.isLate()) {
            return "Late";
        }
        if (checklistItem.requiresAction()) {
            return "Requires Action";
        }
        return "Pending";
    }

    /**
     * There are four outcomes: blank status and on time gives nothing, blank and late gives
     * [Late], status S on time gives [S], and S late gives [Late, S].
     */
    private String formatStatusBadge(String status, boolean late) {
        String normalizedStatus = safeText(status);
        if (normalizedStatus.isBlank()) {
            return late ? "[Late]" : "";
        }
        return late ? "[Late, " + normalizedStatus + "]" : "[" + normalizedStatus + "]";
    }

    private static String formatPercent(int percent) {
        return percent + "%";
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * Recursively expands the node and its whole subtree.
     */
    private void expandTree(TreeItem<?> item) {
        if (item == null) {
            return;
        }
        item.setExpanded(true);
        for (TreeItem<?> child : item.getChildren()) {
            expandTree(child);
        }
    }

    /**
     * Handles only the first section labelled APQP. It keeps that section open but collapses each
     * APQP project under it, undoing expandTree for those subtrees.
     */
    private void collapseApqpBelowProjectLevel(TreeItem<?> root) {
        if (root == null) {
            return;
        }
        for (TreeItem<?> child : root.getChildren()) {
            if ("APQP".equals(String.valueOf(child.getValue()))) {
                child.setExpanded(true);
                for (TreeItem<?> apqpProjectNode : child.getChildren()) {
                    apqpProjectNode.setExpanded(false);
                }
                return;
            }
        }
    }

    /**
     * The unsaved-changes prompt runs before the lock is released, so a save there still writes to
     * the locked old file. Naming the new project fires markDirtyListener. currentFile and the
     * dirty flag are therefore reset afterwards, so the new project starts clean and its first
     * save asks for a file.
     */
    @FXML
    private void onNewProject() {
        if (!ensureEditPermission()) return;
        if (!checkDirtyAndAsk()) return;
        releaseCurrentLock();
        Project fresh = makeEmptyProject();
        setProjectIntoUI(fresh);
        promptProjectName(fresh);
        currentFile = null;
        setDirty(false);
    }

    /**
     * Cancelling keeps the default name. The title is updated at once because the name changed.
     */
    private void promptProjectName(Project p) {
        TextInputDialog d = new TextInputDialog(p.getName());
        d.setTitle("New Project");
        d.setHeaderText("Project name");
        d.setContentText("Enter a name:");
        d.showAndWait().ifPresent(name -> {
            p.setName(name);
            updateWindowTitle();
        });
    }

    /**
     * Opens a window-modal import dialog without waiting for it to close. The dialog works on the
     * live project and can save through saveProjectSilently. Its change hook marks the project
     * dirty and rebuilds the tree.
     */
    @FXML
    private void onImportDocuments() {
        if (!ensureEditPermission()) return;
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/velletor/DocImport.fxml"));
            Parent ui = loader.load();
            DocImportController controller = loader.getController();
            Stage dialog = new Stage(javafx.stage.StageStyle.DECORATED);
            dialog.setTitle("Import documents");
            dialog.setResizable(false);
            controller.setOwnerStage(dialog);
            controller.setTargetProject(currentProject);
            controller.setSaveAction(this::saveProjectSilently);
            controller.setChangeHook(() -> {
                setDirty(true);
                rebuildTreeFromProject();
                projectTree.refresh();
            });
            dialog.initOwner(stage);
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.setScene(new Scene(ui));
            sizeDialogToContent(dialog, ui);
            dialog.show();
        } catch (IOException ex) {showError("Failed to open document import window", ex);}
    }

    /**
     * ImportService writes straight into the current project, so the tree is rebuilt and the
     * project is marked dirty even when no sheet was recognized. The report text is a header with
     * the file name and a timestamp followed by one block per report. writeImportReport saves it,
     * and the text is shown together with the saved path.
     */
    @FXML
    private void onImportExcel() {
        if (!ensureEditPermission()) return;
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Import from Excel");
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        File file = chooser.showOpenDialog(stage);
        if (file == null) return;
        try {
            com.velletor.excelimport.ImportService service = new com.velletor.excelimport.ImportService();
            java.util.List<com.velletor.excelimport.ImportReport> reports = service.importWorkbook(file.toPath(), currentProject);
            setDirty(true);
            rebuildTreeFromProject();
            projectTree.refresh();
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String header = "Import report - " + file.getName()
                    + "\nGenerated at: " + LocalDateTime.now().format(fmt)
                    + "\n\n";
            String details = reports.isEmpty()
                    ? "No recognized sheets found in the workbook."
                    : reports.stream()
                    .map(com.velletor.excelimport.ImportReport::toText)
                    .collect(Collectors.joining("\n"));
            String reportText = header + details;
            Path reportTxt = writeImportReport(file, reportText);
            showInfo(reportText + "\nSaved to:\n" + reportTxt);
        } catch (IOException ex) {showError("Error importing Excel: " + ex.getMessage(), ex);}
    }

    /**
     * Needs no open project. The chooser starts in the remembered export folder, and the chosen
     * folder is remembered before the template is written.
     */
    @FXML
    private void onExportImportTemplate() {
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle("Export import template");
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        chooser.setInitialFileName("CoreTools-Import-Template.xlsx");
        com.velletor.export.ExportDirectoryPreferences.applyInitialDirectory(chooser);
        File file = chooser.showSaveDialog(stage);
        if (file == null) return;
        com.velletor.export.ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());
        try {
            com.velletor.excelimport.ImportService service = new com.velletor.excelimport.ImportService();
            service.writeTemplate(file.toPath());
            showInfo("Template saved to:\n" + file.getAbsolutePath());
        } catch (IOException ex) {showError("Error generating template: " + ex.getMessage(), ex);}
    }

    /**
     * The order of steps matters. The new file is locked before it is parsed, so another instance
     * cannot open it in the meantime. The old lock and project are replaced only after parsing
     * succeeds. On any of the caught failures, the new lock is removed and the current project
     * stays open with its own lock.
     */
    @FXML
    private void onOpenProject() {
        if (!checkDirtyAndAsk()) return;
        FileChooser chooser = new javafx.stage.FileChooser();
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Project XML", "*.xml"));
        File initialDir = preferredProjectOpenDirectory();
        if (initialDir != null && initialDir.isDirectory()) {
            chooser.setInitialDirectory(initialDir);
        }
        File file = chooser.showOpenDialog(stage);
        if (file == null) return;
        Path newLock = null;
        try {
            newLock = tryCreateLock(file);
            if (newLock == null) {
                showWarning(LOCK_IN_USE_MESSAGE);
                return;
            }
            Project p = XmlIO.openProject(file);
            releaseCurrentLock();
            currentLockPath = newLock;
            currentFile = file;
            setProjectIntoUI(p);
        } catch (IOException | JAXBException | IllegalArgumentException ex) {
            if (newLock != null) deleteLockFile(newLock);
            showError("Error opening project", ex);
        }
    }

    @FXML
    private void onSaveProject() {
        if (!ensureEditPermission()) return;
        saveProjectInternal(true);
    }

    /**
     * Save callback for child windows. It saves without the success message and turns any failure,
     * including a cancelled Save As dialog, into an IllegalStateException, so the caller knows
     * nothing was written.
     */
    private void saveProjectSilently() {
        if (!saveProjectInternal(false))
            throw new IllegalStateException("Project was not saved.");
    }

    /**
     * Saves to currentFile, or goes to Save As when there is none. Pending 8D image deletions run
     * only after the write returns. When the failure looks like missing write permission, the user
     * is warned and offered Save As instead; other failures show an error and return false.
     */
    private boolean saveProjectInternal(boolean notifyUser) {
        if (!ensureEditPermission()) return false;
        if (currentFile == null) return saveProjectAsInternal(notifyUser);
        try {
            XmlIO.saveProject(currentFile, getProjectFromUI());
            deletePendingEightDImages();
            setDirty(false);
            if (notifyUser) showInfo("Project saved successfully.");
            return true;
        } catch (JAXBException | IllegalArgumentException ex) {
            if (isAccessDeniedError(ex)) {
                showWarning("Current location is read-only.\nPlease choose a writable folder to save the project.");
                return saveProjectAsInternal(notifyUser);
            }
            showError("Error saving project", ex);
            return false;
        }
    }

    @FXML
    private void onSaveProjectAs() {
        if (!ensureEditPermission()) return;
        saveProjectAsInternal(true);
    }

    /**
     * Saving to the file that is already open keeps the existing lock. A different file is locked
     * first and written, and only then does its lock replace the old one. For example, moving from
     * a.xml to b.xml creates b.xml.lock, writes b.xml and then deletes a.xml.lock. A lock conflict
     * or a failure leaves the old file and its lock current.
     */
    private boolean saveProjectAsInternal(boolean notifyUser) {
        FileChooser chooser = new javafx.stage.FileChooser();
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Project XML", "*.xml"));
        com.velletor.export.ExportDirectoryPreferences.applyInitialDirectory(chooser);
        File file = chooser.showSaveDialog(stage);
        if (file == null) return false;
        boolean sameFile = (currentFile != null && currentFile.equals(file));
        Path newLock = null;
        try {
            if (!sameFile) {
                newLock = tryCreateLock(file);
                if (newLock == null) {
                    showWarning(LOCK_IN_USE_MESSAGE);
                    return false;
                }
            }
            XmlIO.saveProject(file, getProjectFromUI());
            deletePendingEightDImages();
            if (!sameFile) {
                releaseCurrentLock();
                currentLockPath = newLock;
            }
            currentFile = file;
            // The folder is remembered for the next export or Save As dialog.
            com.velletor.export.ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());
            setDirty(false);
            if (notifyUser) showInfo("Project saved successfully.");
            return true;
        } catch (IOException | JAXBException | IllegalArgumentException ex) {
            if (!sameFile && newLock != null) deleteLockFile(newLock);
            showError("Error saving project", ex);
            return false;
        }
    }

    /**
     * Walks the cause chain and follows a JAXBException's linked exception recursively.
     * AccessDeniedException, FileNotFoundException, or a message containing a permission-denied
     * phrase (English or one localized form) counts as a write-permission problem.
     */
    private boolean isAccessDeniedError(Throwable ex) {
        for (Throwable current = ex; current != null; current = current.getCause()) {
            if (current instanceof AccessDeniedException || current instanceof FileNotFoundException) return true;
            if (current instanceof JAXBException jaxb && jaxb.getLinkedException() != null) {
                if (isAccessDeniedError(jaxb.getLinkedException())) return true;}
            String msg = current.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase();
                if (lower.contains("permission denied") || lower.contains("permiss\u00e3o negada") || lower.contains("access is denied")) return true;}}
        return false;
    }

    /**
     * Closing installs a plain new Project with the model's own defaults rather than the
     * placeholders from makeEmptyProject. It also clears the file, so the next save asks where to
     * write.
     */
    @FXML
    private void onCloseProject() {
        if (!checkDirtyAndAsk()) return;
        releaseCurrentLock();
        setProjectIntoUI(new Project());
        currentFile = null;
        setDirty(false);
    }

    /**
     * Opens the product tree editor window-modal over the main window, sized to 90% of the screen.
     * The editor changes productRoot in place and receives a copy of the list of product roots, so
     * adding or removing entries in that list does not change the project's list. Both the dirty
     * hook and closing the window refresh the tree labels.
     */
    private void openProductTreeManager(Item productRoot) {
        try {
            javafx.fxml.FXMLLoader l = new javafx.fxml.FXMLLoader(getClass().getResource("/com/velletor/ProductTreeWindow.fxml"));
            javafx.scene.Parent ui = l.load();
            ProductTreeManagerController c = l.getController();
            Stage dlg = new Stage(javafx.stage.StageStyle.DECORATED);
            c.setOwnerStage(dlg);
            c.setProductRoot(productRoot);
            List<Item> projectProducts = currentProject == null ? List.of() : new ArrayList<>(currentProject.getProductTrees());
            c.setProjectProducts(projectProducts);
            c.setDirtyHook(() -> {setDirty(true); projectTree.refresh();});
            c.setSaveAction(this::saveProjectSilently);
            dlg.setTitle("Product Tree Manager - " + (productRoot.getDescription() == null ? "Product" : productRoot.getDescription()));
            dlg.initOwner(stage);
            dlg.initModality(Modality.WINDOW_MODAL);
            dlg.setScene(new Scene(ui));
            sizeChildStage(dlg);
            dlg.setOnHidden(e -> projectTree.refresh());
            dlg.show();
        } catch (IOException ex) {showError("Failed to open Product Tree Manager", ex);}
    }

    /**
     * Same pattern for process trees: a copied list of process roots, the root edited in place,
     * and tree refreshes on change and on close.
     */
    private void openProcessTreeManager(ProcessItem processRoot) {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/velletor/ProcessTreeWindow.fxml"));
            Parent ui = loader.load();
            ProcessTreeManagerController controller = loader.getController();
            Stage dialog = new Stage(javafx.stage.StageStyle.DECORATED);
            controller.setOwnerStage(dialog);
            List<ProcessItem> projectProcesses = currentProject == null ? List.of() : new ArrayList<>(currentProject.getProcessTrees());
            controller.setProjectProcesses(projectProcesses);
            controller.setProcessRoot(processRoot);
            controller.setSaveAction(this::saveProjectSilently);
            controller.setDirtyHook(() -> {setDirty(true); projectTree.refresh();});
            controller.setSaveAction(this::saveProjectSilently);
            dialog.setTitle("Process Tree Manager - " + (processRoot.getDescription() == null ? "Process" : processRoot.getDescription()));
            dialog.initOwner(stage);
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.setScene(new Scene(ui));
            sizeChildStage(dialog);
            dialog.setOnHidden(e -> projectTree.refresh());
            dialog.show();
        } catch (IOException ex) {showError("Failed to open Process Tree Manager", ex);}
    }

    /**
     * The product provider is a supplier evaluated each time the DFMEA editor asks. It therefore
     * returns the product items of all trees as they are at that moment, flattened and without
     * duplicates.
     */
    private void openDfmeaWindow(Dfmea dfmea) {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/velletor/DfmeaWindow.fxml"));
            Parent ui = loader.load();
            com.velletor.controllers.DfmeaWindowController c = loader.getController();
            javafx.stage.Stage dlg = new javafx.stage.Stage(javafx.stage.StageStyle.DECORATED);
            c.setOwnerStage(dlg);
            c.setSaveAction(this::saveProjectSilently);
            c.setProductProvider(() -> allProductsWithDescendants());
            c.setDirtyHook(() -> {setDirty(true); projectTree.refresh();});
            c.setDfmea(dfmea);
            String title = (dfmea.getDfmeaSubject() == null || dfmea.getDfmeaSubject().isBlank()) ? "DFMEA" : dfmea.getDfmeaSubject();
            dlg.setTitle("DFMEA - " + title);
            dlg.initOwner(stage);
            dlg.initModality(Modality.WINDOW_MODAL);
            dlg.setScene(new Scene(ui));
            // Size + center the stage (do not size Scene)
            sizeChildStage(dlg);
            dlg.setOnHidden(e -> projectTree.refresh());
            dlg.show();
        } catch (IOException ex) {showError("Failed to open DFMEA editor", ex);}
    }

    /**
     * Mirror of the DFMEA window for processes; the editor calls allProcessesWithDescendants each
     * time it needs the process list.
     */
    private void openPfmeaWindow(Pfmea pfmea) {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/velletor/PfmeaWindow.fxml"));
            Parent ui = loader.load();
            PfmeaWindowController controller = loader.getController();
            Stage dlg = new Stage(javafx.stage.StageStyle.DECORATED);
            controller.setOwnerStage(dlg);
            controller.setSaveAction(this::saveProjectSilently);
            controller.setProcessProvider(() -> allProcessesWithDescendants());
            controller.setDirtyHook(() -> {
                setDirty(true);
                projectTree.refresh();
            });
            controller.setPfmea(pfmea);
            String title = (pfmea.getPfmeaSubject() == null || pfmea.getPfmeaSubject().isBlank()) ? "PFMEA" : pfmea.getPfmeaSubject();
            dlg.setTitle("PFMEA - " + title);
            dlg.initOwner(stage);
            dlg.initModality(Modality.WINDOW_MODAL);
            dlg.setScene(new Scene(ui));
            // Size + center the stage (do not size Scene)
            sizeChildStage(dlg);
            dlg.setOnHidden(e -> projectTree.refresh());
            dlg.show();
        } catch (IOException ex) {
            showError("Failed to open PFMEA editor", ex);
        }
    }

    /**
     * Unlike the FMEA windows, the control plan editor gets fixed copies of the product and
     * process root lists, taken when it opens.
     */
    private void openControlPlanWindow(ControlPlan controlPlan) {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/velletor/ControlPlanWindow.fxml"));
            Parent ui = loader.load();
            ControlPlanWindowController controller = loader.getController();
            Stage dlg = new Stage(javafx.stage.StageStyle.DECORATED);
            controller.setOwnerStage(dlg);
            controller.setSaveAction(this::saveProjectSilently);
            controller.setDirtyHook(() -> {
                setDirty(true);
                projectTree.refresh();
            });
            controller.setProductTrees(new ArrayList<>(currentProject.getProductTrees()));
            controller.setProcessTrees(new ArrayList<>(currentProject.getProcessTrees()));
            controller.setControlPlan(controlPlan);
            String title = (controlPlan.getCpPartNumber() == null || controlPlan.getCpPartNumber().isBlank())
                    ? "Control Plan" : controlPlan.getCpPartNumber();
            dlg.setTitle("Control Plan - " + title);
            dlg.initOwner(stage);
            dlg.initModality(Modality.WINDOW_MODAL);
            dlg.setScene(new Scene(ui));
            sizeChildStage(dlg);
            dlg.setOnHidden(e -> projectTree.refresh());
            dlg.show();
        } catch (IOException ex) {
            showError("Failed to open Control Plan editor", ex);
        }
    }

    /**
     * The 8D editor receives the project's live report list and its id through suppliers, which
     * return an empty list and null when there is no project. The window title uses the same
     * fallback chain as the tree label.
     */
    private void openEightDWindow(EightD report) {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/velletor/EightDWindow.fxml"));
            Parent ui = loader.load();
            EightDWindowController controller = loader.getController();
            Stage dlg = new Stage(javafx.stage.StageStyle.DECORATED);
            controller.setOwnerStage(dlg);
            controller.setSaveAction(this::saveProjectSilently);
            controller.setDirtyHook(() -> {
                setDirty(true);
                projectTree.refresh();
            });
            controller.setEightDReportsProvider(() -> currentProject == null ? List.of() : currentProject.getEightDReports());
            controller.setProjectIdProvider(() -> currentProject == null ? null : currentProject.getId());
            controller.setEightD(report);
            String title = safeText(report.getInternalClaimNumber());
            if (title.isBlank()) {
                title = safeText(report.getCustomerClaimNumber());
            }
            if (title.isBlank()) {
                title = safeText(report.getPartNumber());
            }
            if (title.isBlank()) {
                title = "8D Report";
            }
            dlg.setTitle("8D - " + title);
            dlg.initOwner(stage);
            dlg.initModality(Modality.WINDOW_MODAL);
            dlg.setScene(new Scene(ui));
            sizeChildStage(dlg);
            dlg.setOnHidden(e -> projectTree.refresh());
            dlg.show();
        } catch (IOException ex) {
            showError("Failed to open 8D editor", ex);
        }
    }

    /**
     * Checklist panels are built in code rather than loaded from FXML. Closing the window always
     * marks the project dirty and refreshes both the tree and the details table, because answers
     * change completion figures shown in both. Runtime failures are wrapped in an IOException
     * before showError.
     */
    private void openApqpChecklistWindow(ApqpPhase phase, ApqpChecklist checklist) {
        try {
            APQPChecklistPanel panel = new APQPChecklistPanel(phase, checklist);
            Stage dlg = new Stage(javafx.stage.StageStyle.DECORATED);
            dlg.setTitle(safeText(checklist.getCode()) + " - " + safeText(checklist.getTitle()));
            dlg.initOwner(stage);
            dlg.initModality(Modality.WINDOW_MODAL);
            dlg.setScene(new Scene(panel));
            sizeScrollableDialog(dlg, 1220, 760);
            dlg.setOnHidden(e -> {
                setDirty(true);
                projectTree.refresh();
                refreshCurrentSelectionDetails();
            });
            dlg.show();
        } catch (RuntimeException ex) {
            showError("Failed to open APQP checklist", new IOException(ex));
        }
    }

    /**
     * The gate review window follows the checklist window's pattern, with a requested size of 1100
     * by 760.
     */
    private void openApqpGateReviewWindow(ApqpPhase phase, ApqpGateReview gateReview) {
        try {
            APQPGatePanel panel = new APQPGatePanel(phase, gateReview);
            Stage dlg = new Stage(javafx.stage.StageStyle.DECORATED);
            dlg.setTitle(formatGateLabel(gateReview) + " - " + safeText(gateReview.getTitle()));
            dlg.initOwner(stage);
            dlg.initModality(Modality.WINDOW_MODAL);
            dlg.setScene(new Scene(panel));
            sizeScrollableDialog(dlg, 1100, 760);
            dlg.setOnHidden(e -> {
                setDirty(true);
                projectTree.refresh();
                refreshCurrentSelectionDetails();
            });
            dlg.show();
        } catch (RuntimeException ex) {
            showError("Failed to open APQP gate review", new IOException(ex));
        }
    }

    /**
     * Same type dispatch as the selection listener. It is used after APQP windows close, so the
     * counts and percentages shown for the still-selected node are recomputed.
     */
    private void refreshCurrentSelectionDetails() {
        TreeItem<Object> selected = projectTree == null ? null : projectTree.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        Object item = selected.getValue();
        switch (item) {
            case Project p -> showProjectDetails(p);
            case ApqpProject apqpProject -> showApqpProjectDetails(apqpProject);
            case Item it -> showItemDetails(it);
            case ProcessItem process -> showProcessDetails(process);
            case Dfmea dfmea -> showDfmeaDetails(dfmea);
            case Pfmea pfmea -> showPfmeaDetails(pfmea);
            case ControlPlan cp -> showControlPlanDetails(cp);
            case EightD report -> showEightDDetails(report);
            case ApqpPhase apqpPhase -> showApqpPhaseDetails(apqpPhase);
            case ApqpGateReview gateReview -> showApqpGateReviewDetails(gateReview);
            case ApqpChecklist apqpChecklist -> showApqpChecklistDetails(apqpChecklist);
            case ApqpChecklistItem checklistItem -> showApqpChecklistItemDetails(checklistItem);
            default -> {
            }
        }
    }

    /**
     * Returns true when the caller may go on. Save counts as success only if the dirty flag is
     * cleared afterwards, so a failed or cancelled save returns false. Closing the dialog without
     * choosing a button also returns false.
     */
    private boolean checkDirtyAndAsk() {
        if (!dirty.get()) return true;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Unsaved Changes");
        alert.setHeaderText("This project has unsaved changes");
        alert.setContentText("Do you want to save before continuing?");
        ButtonType saveBtn = new ButtonType("Save");
        ButtonType dontSaveBtn = new ButtonType("Don't Save");
        ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(saveBtn, dontSaveBtn, cancelBtn);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty()) return false;
        if (result.get() == saveBtn) {
            onSaveProject();
            return !dirty.get();}
        return result.get() == dontSaveBtn;
    }

    /**
     * Flattens the tree depth-first in pre-order without recursion. Children are pushed in
     * reverse, so they pop in list order: root R with children A and B, where A has child A1,
     * gives R, A, A1, B. The final LinkedHashSet keeps the first occurrence of any item reached
     * twice.
     */
    private static List<ProcessItem> flattenProcessTree(ProcessItem root) {
        ArrayList<ProcessItem> out = new ArrayList<>();
        if (root == null) return out;
        ArrayDeque<ProcessItem> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            ProcessItem it = stack.pop();
            out.add(it);
            javafx.collections.ObservableList<ProcessItem> children = it.getChildren();
            if (children != null) {
                for (int i = children.size() - 1; i >= 0; i--) {
                    ProcessItem ch = children.get(i);
                    if (ch != null) stack.push(ch);
                }
            }
        }
        LinkedHashSet<ProcessItem> seen = new LinkedHashSet<>(out);
        return new ArrayList<>(seen);
    }

    /**
     * Flattens every process root and removes duplicates across roots, keeping first occurrences.
     */
    private List<ProcessItem> allProcessesWithDescendants() {
        ArrayList<ProcessItem> all = new ArrayList<>();
        if (currentProject == null) return all;
        for (ProcessItem rootProcess : currentProject.getProcessTrees()) {
            all.addAll(flattenProcessTree(rootProcess));
        }
        LinkedHashSet<ProcessItem> seen = new LinkedHashSet<>(all);
        return new ArrayList<>(seen);
    }

    /**
     * Same traversal as flattenProcessTree, for product items.
     */
    private static List<Item> flattenProductTree(Item root) {
        ArrayList<Item> out = new ArrayList<>();
        if (root == null) return out;
        ArrayDeque<Item> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            Item it = stack.pop();
            out.add(it);
            javafx.collections.ObservableList<Item> children = it.getChildren();
            if (children != null) {
                for (int i = children.size() - 1; i >= 0; i--) {
                    Item ch = children.get(i);
                    if (ch != null) stack.push(ch);}}}
        LinkedHashSet<Item> seen = new LinkedHashSet<>(out);
        return new ArrayList<>(seen);
    }

    private List<Item> allProductsWithDescendants() {
        ArrayList<Item> all = new ArrayList<>();
        if (currentProject == null) return all;
        for (Item rootItem : currentProject.getProductTrees()) {all.addAll(flattenProductTree(rootItem));}
        LinkedHashSet<Item> seen = new LinkedHashSet<>(all);
        return new ArrayList<>(seen);
    }

    private void selectNode(TreeItem<Object> node) {
        if (node == null) return;
        projectTree.getSelectionModel().select(node);
    }

    /**
     * Clones the node's document with the matching DocumentCloneUtils method and inserts the copy
     * after the original. Values without a clone method, such as labels, return before the dirty
     * flag is set.
     */
    private void duplicateSectionChild(TreeItem<Object> childNode) {
        TreeItem<Object> sectionNode = childNode.getParent();
        if (sectionNode == null) return;

        Object value = childNode.getValue();

        switch (value) {
            case Item item ->
                    insertCloneInTreeAndModel(sectionNode, childNode, DocumentCloneUtils.cloneItem(item), currentProject.getProductTrees(), item);
            case ApqpProject apqpProject ->
                    insertCloneInTreeAndModel(sectionNode, childNode, DocumentCloneUtils.cloneApqpProject(apqpProject), currentProject.getApqpProjects(), apqpProject);
            case ProcessItem processItem ->
                    insertCloneInTreeAndModel(sectionNode, childNode, DocumentCloneUtils.cloneProcessItem(processItem), currentProject.getProcessTrees(), processItem);
            case Dfmea dfmea ->
                    insertCloneInTreeAndModel(sectionNode, childNode, DocumentCloneUtils.cloneDfmea(dfmea), currentProject.getDfmeas(), dfmea);
            case Pfmea pfmea ->
                    insertCloneInTreeAndModel(sectionNode, childNode, DocumentCloneUtils.clonePfmea(pfmea), currentProject.getPfmeas(), pfmea);
            case ControlPlan controlPlan ->
                    insertCloneInTreeAndModel(sectionNode, childNode, DocumentCloneUtils.cloneControlPlan(controlPlan), currentProject.getControlPlans(), controlPlan);
            case EightD report ->
                    insertCloneInTreeAndModel(sectionNode, childNode, DocumentCloneUtils.cloneEightD(report), currentProject.getEightDReports(), report);
            default -> { return; }
        }

        setDirty(true);
        projectTree.refresh();
    }

    // Inserts the clone right after its source, both in the tree and in the model list
    private <T> void insertCloneInTreeAndModel(TreeItem<Object> sectionNode, TreeItem<Object> sourceNode,
                                               Object cloned, List<T> modelList, T sourceModelObj) {
        if (cloned == null) return;

        // A cloned APQP project needs its phase subtree, so it gets a full node from
        // buildApqpProjectNode, while other clones get a single node. Tree and model positions are
        // looked up separately: a source at position 1 in both puts the clone at 2 in both. A
        // source missing from the model list puts the clone at its end, and a source missing from
        // the section puts the node at the top, because indexOf gives -1.
        int uiIndex = sectionNode.getChildren().indexOf(sourceNode);
        TreeItem<Object> cloneNode = cloned instanceof ApqpProject apqpProject
                ? buildApqpProjectNode(apqpProject)
                : new TreeItem<>(cloned);
        sectionNode.getChildren().add(uiIndex + 1, cloneNode);

        int modelIndex = modelList.indexOf(sourceModelObj);
        if (modelIndex >= 0 && modelIndex < modelList.size()) {
            modelList.add(modelIndex + 1, (T) cloned);
        } else modelList.add((T) cloned);

        selectNode(cloneNode);
    }

    /**
     * Uses the root's preferred width and height as both the size and the minimum when they are
     * positive; computed sizes are negative and skipped. The stage then sizes itself to its scene
     * and centers on screen.
     */
    private void sizeDialogToContent(Stage dialog, Parent content) {
        if (dialog == null || content == null) return;
        if (content instanceof Region region) {
            double prefW = region.getPrefWidth();
            double prefH = region.getPrefHeight();
            if (prefW > 0) {
                dialog.setWidth(prefW);
                dialog.setMinWidth(prefW);
            }
            if (prefH > 0) {
                dialog.setHeight(prefH);
                dialog.setMinHeight(prefH);
            }
        }
        dialog.sizeToScene();
        dialog.centerOnScreen();
    }

    /**
     * The requested size is clamped to 90% of the screen width and 85% of its height. The minimum
     * is 75% of the request but at least 860 by 620, and never more than the chosen size. For 1220
     * by 760 on visual bounds of 1366 by 728, the size is 1220 by 618.8 and the minimum is 915 by
     * 618.8.
     */
    private void sizeScrollableDialog(Stage dialog, double prefWidth, double prefHeight) {
        if (dialog == null) {
            return;
        }
        Screen screen = screenFor(dialog.getOwner());
        if (screen == null) {
            screen = Screen.getPrimary();
        }
        javafx.geometry.Rectangle2D bounds = screen.getVisualBounds();
        double width = Math.min(prefWidth, bounds.getWidth() * 0.9);
        double height = Math.min(prefHeight, bounds.getHeight() * 0.85);
        dialog.setWidth(width);
        dialog.setHeight(height);
        dialog.setMinWidth(Math.min(width, Math.max(860, prefWidth * 0.75)));
        dialog.setMinHeight(Math.min(height, Math.max(620, prefHeight * 0.75)));
        double x = bounds.getMinX() + (bounds.getWidth() - width) / 2.0;
        double y = bounds.getMinY() + (bounds.getHeight() - height) / 2.0;
        dialog.setX(x);
        dialog.setY(y);
    }

    /**
     * Checked at the start of each editing action; a false result makes the caller return without
     * changing anything.
     */
    private boolean ensureEditPermission() {
        return true;
    }

    /**
     * One details-table row: a label and a string value. For model rows the value is its own
     * property, bound two-way to a model property either directly or through a converter, and
     * dispose removes that binding. The editor kind tells the value cell how to show and edit the
     * row.
     */
    public static class PropertyRow {
        private final StringProperty label;
        private final StringProperty value;
        public enum EditorKind { READ_ONLY, TEXT, DATE, PROJECT_STATUS, CONFIDENTIALITY, ITEM_TYPE, MULTILINE }
        /**
         * A no-op until a binding is made, so read-only rows can be disposed like the others.
         */
        private Runnable disposer = () -> {};
        /**
         * Rows edit as plain text unless withEditor sets another kind.
         */
        private EditorKind editorKind = EditorKind.TEXT;

        public PropertyRow(StringProperty label, StringProperty value) { this.label = label; this.value = value; }

        public StringProperty labelProperty() { return label; }
        public StringProperty valueProperty() { return value; }

        /**
         * Fluent setter that returns the same row; null falls back to TEXT.
         */
        public PropertyRow withEditor(EditorKind kind) { this.editorKind = (kind == null) ? EditorKind.TEXT : kind; return this; }
        public EditorKind editorKind() { return editorKind; }

        /**
         * A string property without a converter is bound directly, and anything else goes through
         * Bindings.bindBidirectional with the converter. In both cases the row value takes the
         * model's current value when the binding is made. The matching unbind is stored for
         * dispose, replacing any earlier one.
         */
        public <T> PropertyRow bindBidirectional(javafx.beans.property.Property<T> prop, StringConverter<T> conv) {
            if (conv == null && prop instanceof StringProperty sp) {
                value.bindBidirectional(sp);
                disposer = () -> value.unbindBidirectional(sp);
            }
            else {
                Bindings.bindBidirectional(value, prop, conv);
                disposer = () -> Bindings.unbindBidirectional(value, prop);}
            return this;}

        public void dispose() { disposer.run(); }

        /**
         * Plain text row bound directly to a string property; the binding overwrites the initial
         * copy of the value.
         */
        public static PropertyRow of(String label, StringProperty p) {
            return new PropertyRow(new SimpleStringProperty(label), new SimpleStringProperty(p.get())).bindBidirectional(p, null);
        }

        /**
         * Row for a typed property. The value starts as the converter's text, or empty for null,
         * and edits are parsed back through the same converter, so a start date is shown and
         * entered in ISO form.
         */
        public static <T> PropertyRow ofConv(String label, ObjectProperty<T> p, StringConverter<T> conv) {
            return new PropertyRow(
                    new SimpleStringProperty(label),
                    new SimpleStringProperty(p.get() == null ? "" : conv.toString(p.get()))
            ).bindBidirectional(p, conv);
        }
    }
}
