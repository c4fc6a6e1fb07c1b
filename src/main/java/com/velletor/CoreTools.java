/*
 * Starts the JavaFX desktop application: main installs a default uncaught-exception handler and a
 * software rendering default, then launches the toolkit, which calls start. start forces the
 * English locale, picks the application icon, shows a splash window, and on a background thread
 * loads the AP table cache and then the main FXML. On success, the main scene is installed and
 * shown once the splash has been visible for at least three seconds; on failure, an error dialog
 * with the stack trace is shown and the application exits. loadFXML tries a fixed sequence of
 * classpath and file-system locations, and APP_ICON must be set before the splash is built because
 * the splash reads it.
 */
package com.velletor;

import com.velletor.fmea.ApTableCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

public class CoreTools extends Application {

    /**
     * Main window scene, assigned in the load task's success handler on the FX thread.
     */
    private static Scene scene;

    /**
     * Application icon shared across all windows.
     *
     * <p>Note: dialogs/windows created manually (e.g., via {@link Alert} or custom {@link Stage})
     * do not automatically inherit the icon, so renderers can assign this icon explicitly.</p>
     */
    public static Image APP_ICON;

    /**
     * Used only by the last-resort catch in start.
     */
    private static final Logger LOG = Logger.getLogger(CoreTools.class.getName());

    /**
     * Returns as soon as the loader thread is started; everything after that runs in the task
     * callbacks. Only exceptions thrown synchronously here, such as while building the splash,
     * reach the catch block below.
     */
    @Override
    public void start(Stage stage) throws IOException {
        try {
            // ✅ Force English locale (dates, number formatting, UI defaults, etc.)
            Locale.setDefault(Locale.ENGLISH);

            // ✅ Load platform-specific app icon from resources (ONLY PNG)
            // - macOS/Linux: icon.png
            // - Windows: icon-windows.png
            String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // The lowercased os.name is matched against "win", so a value such as "Windows 11"
            // selects the Windows icon.
            URL iconUrl = osName.contains("win")
                    ? CoreTools.class.getResource("/icons/icon-windows.png")
                    : CoreTools.class.getResource("/icons/icon.png");

            // Fallback: if the Windows icon is missing, try the default one.
            if (iconUrl == null) {
                // On non-Windows systems this repeats the same lookup, so iconUrl stays null there
                // if icon.png is absent.
                iconUrl = CoreTools.class.getResource("/icons/icon.png");
            }

            // With no icon found, APP_ICON stays null and every later icon assignment is skipped
            // by its own null check.
            if (iconUrl != null) {
                APP_ICON = new Image(iconUrl.toExternalForm());
            }

            // ✅ Show splash immediately, centered on screen
            final Stage splash = buildSplashStage();
            splash.show();
            // The timestamp is taken right after show, so the three-second minimum counts from
            // when the splash became visible.
            final long splashShownAt = System.currentTimeMillis();

            // ✅ Load FXML + initialize UI in background (keeps splash responsive)
            Task<Parent> loadTask = new Task<>() {
                // Runs on the "CoreTools-UI-Loader" thread; any exception thrown here fails the
                // task and is handled by setOnFailed.
                @Override
                protected Parent call() throws IOException {
                    // Ensure APs table is loaded before any FMEA controllers/services query it.
                    ApTableCache.ensureLoaded();
                    return loadFXML("MainWindow");
                }
            };

            // Task success and failure handlers run on the FX application thread, so building the
            // scene and stage here needs no runLater.
            loadTask.setOnSucceeded(e -> {
                Parent root = loadTask.getValue();

                // Initial window size is 1000 by 600.
                scene = new Scene(root, 1000, 600);
                stage.setScene(scene);
                stage.setTitle("CoreTools");
                stage.setResizable(true);

                // ✅ App icon
                if (APP_ICON != null) {
                    stage.getIcons().setAll(APP_ICON);
                }

                // Override default behavior: make window close request go through our handler,
                // unless the main window's controller already installed its unsaved-changes check
                if (stage.getOnCloseRequest() == null) stage.setOnCloseRequest(event -> {
                    // Consuming the event keeps the window open; the application only exits if the
                    // user confirms.
                    event.consume();          // prevent default behavior
                    showExitConfirmation(stage);
                });

                // Transition: close splash and then show the main window
                Runnable showMainWindow = () -> {
                    // Close splash immediately (no fade)
                    splash.close();

                    // Ensure main stage visibility happens on FX thread as the last step
                    Platform.runLater(() -> {
                        // Deferred with runLater so the main stage appears after the splash close
                        // has been processed.
                        stage.show();

                        // ✅ Ensure all windows (including child dialogs/stages) get the app icon
                        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
                            if (APP_ICON == null) return;
                            // The listener is added only after the main window is shown, so it
                            // covers windows opened later; each added Stage gets the icon and
                            // other window kinds are skipped.
                            while (change.next()) {
                                if (change.wasAdded()) {
                                    for (Window w : change.getAddedSubList()) {
                                        if (w instanceof Stage s) {
                                            s.getIcons().setAll(APP_ICON);
                                        }
                                    }
                                }
                            }
                        });
                    });
                };

                // Keep the splash visible for at least 3 seconds
                long elapsed = System.currentTimeMillis() - splashShownAt;
                // Example: if loading took 1200 ms, a 1800 ms pause follows; if it took 3500 ms,
                // the main window appears at once.
                if (elapsed >= 3000) {
                    showMainWindow.run();
                } else {
                    PauseTransition delay = new PauseTransition(Duration.millis(3000 - elapsed));
                    delay.setOnFinished(evt -> showMainWindow.run());
                    delay.play();
                }
            });

            // ✅ Visible startup error handling
            loadTask.setOnFailed(e -> {
                // The always-on-top splash is closed first so it cannot cover the error dialog.
                splash.close();
                Throwable ex = loadTask.getException();
                Alert a = new Alert(Alert.AlertType.ERROR);
                a.setTitle("Error");
                a.setHeaderText("Failed to load UI");
                a.setContentText(ex != null ? ex.getMessage() : "");
                a.getButtonTypes().setAll(ButtonType.CLOSE);
                if (APP_ICON != null) {
                    ((Stage) a.getDialogPane().getScene().getWindow()).getIcons().setAll(APP_ICON);
                }
                // The full stack trace goes into the dialog's expandable area, hidden until the
                // user expands it.
                if (ex != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    TextArea textArea = new TextArea(sw.toString());
                    textArea.setEditable(false);
                    textArea.setWrapText(true);
                    textArea.setMaxWidth(Double.MAX_VALUE);
                    textArea.setMaxHeight(Double.MAX_VALUE);
                    VBox expContent = new VBox(8, new Label("Details:"), textArea);
                    VBox.setVgrow(textArea, Priority.ALWAYS);
                    expContent.setMaxWidth(Double.MAX_VALUE);
                    a.getDialogPane().setExpandableContent(expContent);
                }
                a.showAndWait();
                // showAndWait blocks until the dialog closes, after which the JavaFX runtime is
                // shut down.
                Platform.exit();
            });

            Thread t = new Thread(loadTask, "CoreTools-UI-Loader");
            t.start();

        } catch (Exception ex) {
            // ✅ Last-resort startup error
            LOG.log(Level.SEVERE, "Failed to start CoreTools", ex);
            // Same style of dialog as the load-failure path, but without the stack trace; falls
            // back to the exception class name when there is no message.
            Alert a = new Alert(Alert.AlertType.ERROR);
            a.setTitle("Startup error");
            a.setHeaderText("Failed to start CoreTools");
            a.setContentText(ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
            a.getButtonTypes().setAll(ButtonType.CLOSE);
            a.showAndWait();
            Platform.exit();
        }
    }

    /**
     * Example: "MainWindow" becomes "/com/velletor/MainWindow.fxml". Lookups run in order and stop
     * at the first hit: class resource, context class loader, code-source directory, then
     * target/classes and src/main/resources relative to the working directory.
     */
    private static Parent loadFXML(String fxml) throws IOException {
        String resourcePath = "/com/velletor/" + fxml + ".fxml";

        URL url = CoreTools.class.getResource(resourcePath);
        if (url == null) {
            // Try context ClassLoader
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                // ClassLoader.getResource takes names without a leading slash, unlike
                // Class.getResource, so the slash is removed.
                url = loader.getResource(resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
            }
        }

        if (url == null) {
            // Try resolving via code source base folder
            Path candidate = resolveFromCodeSource(resourcePath);
            if (candidate != null && Files.exists(candidate)) {
                url = candidate.toUri().toURL();
            }
        }

        if (url == null) {
            Path candidate = resolveFromBase("target/classes", resourcePath);
            if (Files.exists(candidate)) {
                url = candidate.toUri().toURL();
            }
        }

        if (url == null) {
            Path candidate = resolveFromBase("src/main/resources", resourcePath);
            if (Files.exists(candidate)) {
                url = candidate.toUri().toURL();
            }
        }

        if (url == null) {
            // Last resort: try the path without leading slash
            String relative = stripLeadingSlash(resourcePath);
            Path candidate = resolveFromBase("src/main/resources", relative);
            if (Files.exists(candidate)) {
                url = candidate.toUri().toURL();
            }
        }

        // The message lists the file-system paths that were tried, with the code-source path only
        // when one could be resolved.
        if (url == null) {
            Path fromCodeSource = resolveFromCodeSource(resourcePath);
            throw new IllegalStateException("FXML not found at:\n" +
                " - " + safePath(resolveFromBase("target/classes", resourcePath)) + "\n" +
                " - " + safePath(resolveFromBase("src/main/resources", resourcePath)) + "\n" +
                (fromCodeSource != null ? " - " + safePath(fromCodeSource) + System.lineSeparator() : "") +
                "Resource id: " + resourcePath);
        }

        // Creating the loader with the found URL sets its location, against which relative
        // references inside the FXML resolve.
        return new FXMLLoader(url).load();
    }

    /**
     * Removes only one leading slash, so "/a/b" becomes "a/b"; null is returned unchanged.
     */
    private static String stripLeadingSlash(String path) {
        return path != null && path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Splits on "/" and resolves each non-empty segment, so the result uses the platform separator
     * and repeated slashes are ignored. Example: "target/classes" with
     * "/com/velletor/MainWindow.fxml" gives target/classes/com/velletor/MainWindow.fxml.
     */
    private static Path resolveFromBase(String base, String resourcePath) {
        String relative = stripLeadingSlash(resourcePath);
        Path p = Paths.get(base);
        if (relative == null || relative.isEmpty()) return p;
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                p = p.resolve(segment);
            }
        }
        return p;
    }

    /**
     * Returns null when there is no code source, when its location is not a directory (as when
     * running from a jar), or when the location cannot be turned into a Path.
     */
    private static Path resolveFromCodeSource(String resourcePath) {
        try {
            CodeSource codeSource = CoreTools.class.getProtectionDomain().getCodeSource();
            if (codeSource == null) return null;
            Path location = Paths.get(codeSource.getLocation().toURI());
            if (!Files.isDirectory(location)) return null;
            return resolveFromBase(location.toString(), resourcePath);
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Relative paths are made absolute against the working directory; null prints as "<unknown>".
     */
    private static String safePath(Path path) {
        return path == null ? "<unknown>" : path.toAbsolutePath().toString();
    }

    public static void main(String[] args) {
        // Any thread that dies from an uncaught exception is reported to RuntimeDiagnostics under
        // the "uncaught" category.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            com.velletor.RuntimeDiagnostics.log(
                    "uncaught",
                    "Unhandled exception in " + thread.getName(),
                    throwable
            );
        });
        // Selects JavaFX's software rendering pipeline unless prism.order was already given a
        // value; it must be set before launch because the toolkit reads it at startup.
        if (System.getProperty("prism.order") == null || System.getProperty("prism.order").isBlank()) {
            System.setProperty("prism.order", "sw");
        }
        // Command-line arguments are not passed on to JavaFX.
        launch(new String[0]);
    }

    /**
     * With an owner, the dialog blocks only that window.
     */
    private void showExitConfirmation(Stage owner) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirm exit");
        alert.setHeaderText("Do you really want to quit?");
        alert.setContentText("Click OK to quit.");

        // Basic modality/owner setup
        if (owner != null) {
            alert.initOwner(owner);
            alert.initModality(Modality.WINDOW_MODAL);
        }

        // Choosing OK ends the FX runtime and then the whole JVM with status 0, including any
        // remaining non-daemon threads.
        if (alert.showAndWait().get() == ButtonType.OK) {
            Platform.exit();
            System.exit(0);
        }
    }

    /**
     * Builds the startup splash window.
     *
     * <p>The splash has an opaque white background, stays on top, is centered on screen and
     * shows a footer with "Quality and Productivity. All rights reserved" and "Version {x.y.z}".</p>
     */
    private Stage buildSplashStage() {
        // Prefer a dedicated splash image; fallback to the app icon.
        URL sUrl = CoreTools.class.getResource("/splash.png");

        Image splashImg;
        if (sUrl != null) {
            // The image is loaded synchronously, scaled to fit within 512 by 512 while keeping its
            // aspect ratio.
            splashImg = new Image(sUrl.toExternalForm(), 512, 512, true, true, false);
        } else {
            URL fallback = CoreTools.class.getResource("/icons/icon.png");
            splashImg = new Image(fallback != null ? fallback.toExternalForm() : "",
                    512, 512, true, true, false);
        }

        ImageView iv = new ImageView(splashImg);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);

        // With preserved ratio, the view is drawn 520 pixels wide and its height follows the
        // image's proportions.
        iv.setFitWidth(520);

        Label title = new Label("CoreTools");
        title.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");

        // With no progress set, the indicator is indeterminate and shows a spinner, capped at 36
        // by 36.
        ProgressIndicator pi = new ProgressIndicator();
        pi.setMaxSize(36, 36);

        // Footer content
        Label company = new Label("Quality and Productivity. All rights reserved");
        company.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        Label ver = new Label("Version " + appVersion());
        ver.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");

        // The growing spacer pushes the version label to the right edge of the footer.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(10, company, spacer, ver);
        footer.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(12, iv, title, pi, footer);
        box.setAlignment(Pos.CENTER);

        // No transparency (WHITE, not TRANSPARENT)
        box.setStyle("-fx-background-color: white;");

        // Extra padding at the bottom to keep the footer off the bottom edge
        box.setPadding(new Insets(20, 20, 14, 20));

        // Scene has no fixed size: let the window auto-expand to fit content
        Scene splashScene = new Scene(box);

        // No title bar or window controls; it does not block other windows and stays above them.
        Stage splash = new Stage(StageStyle.UNDECORATED);
        splash.setScene(splashScene);
        splash.initModality(Modality.NONE);

        splash.setAlwaysOnTop(true);

        if (APP_ICON != null) {
            splash.getIcons().setAll(APP_ICON);
        }

        // Because the scene has no fixed size, the stage is sized to its content and this
        // centering uses that size.
        splash.centerOnScreen();
        return splash;
    }

    /**
     * Example: app.version=1.4.0 in app.properties shows "Version 1.4.0". Otherwise the package's
     * Implementation-Version from the jar manifest is used, and "dev" when neither is available.
     */
    private static String appVersion() {
        // Preferred: app.properties embedded at package time
        try (InputStream in = CoreTools.class.getResourceAsStream("/app.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                String v = p.getProperty("app.version");
                // A missing, blank or unreadable property falls through to the package version;
                // read errors are ignored.
                if (v != null && !v.isBlank()) return v;
            }
        } catch (Exception ignored) {
        }

        try {
            Package pkg = CoreTools.class.getPackage();
            String v = (pkg != null) ? pkg.getImplementationVersion() : null;
            return (v == null || v.isBlank()) ? "dev" : v;
        } catch (Exception e) {
            return "dev";
        }
    }
}
