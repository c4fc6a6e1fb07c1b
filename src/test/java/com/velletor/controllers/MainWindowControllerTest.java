/*
 * Tests the main project window: the section tree, adding and duplicating documents, a save, close
 * and reopen round trip, lock files, date edits in the details table, and deferred deletion of
 * stored 8D images. Before each test the FXML is loaded on a separate thread, then placed on a new
 * Stage and shown on the JavaFX thread; after each test it is hidden. Private members are reached
 * by reflection through FxTestSupport.field and call and the local set helper. user.home points at
 * a temporary directory for the whole class so application files land there.
 */
package com.velletor.controllers;

import static com.velletor.FxTestSupport.call;
import static com.velletor.FxTestSupport.field;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velletor.FxTestSupport;
import com.velletor.eightd.EightD;
import com.velletor.eightd.EightDImage;
import com.velletor.eightd.EightDImageStorage;
import com.velletor.fmea.Dfmea;
import com.velletor.io.XmlIO;
import com.velletor.project.Project;

class MainWindowControllerTest {

    /**
     * Static, so it exists before setUp redirects user.home to it and is shared by every test.
     */
    @TempDir
    static Path home;
    private static String realHome;

    private MainWindowController c;
    private TreeView<Object> tree;
    private Stage stage;

    @BeforeAll
    static void setUp() {
        // initialize() copies the demo into AppPaths, under user.home
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        FxTestSupport.startToolkit();
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    /** Loads the main window off the FX thread, as CoreTools does, and shows it. */
    @BeforeEach
    @SuppressWarnings("unchecked")
    void open() throws Exception {
        // Runs the load on a plain thread; get() blocks until it finishes and rethrows any load
        // failure wrapped in an ExecutionException.
        FutureTask<FXMLLoader> load = new FutureTask<>(() -> FxTestSupport.load("MainWindow"));
        new Thread(load).start();
        FXMLLoader loader = load.get();
        c = loader.getController();
        // The tree is a private field read by reflection; the unchecked cast is why the method
        // suppresses warnings.
        tree = (TreeView<Object>) field(c, "projectTree");
        stage = onFx(() -> {
            Stage s = new Stage();
            // A fixed 1000 by 600 scene so layout, and thus the details table cells, has real
            // space.
            s.setScene(new Scene((Parent) loader.getRoot(), 1000, 600));
            s.show();
            return s;
        });
    }

    @AfterEach
    void close() throws Exception {
        onFx(() -> {
            stage.hide();
            return null;
        });
    }

    private TreeItem<Object> section(String name) {
        // Top-level tree items hold their section name as the value; an absent name throws
        // NoSuchElementException.
        return tree.getRoot().getChildren().stream().filter(t -> name.equals(t.getValue())).findFirst().orElseThrow();
    }

    private Project project() throws Exception {
        return (Project) field(c, "currentProject");
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on the target's own class, not inherited
        // ones.
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    void startsWithTheSectionsAndAddsAndDuplicatesADfmea() throws Exception {
        // The seven sections must appear in exactly this order.
        assertEquals(List.of("APQP", "Product Trees", "Process Trees", "DFMEAs", "PFMEAs", "Control Plans", "8D Report"),
                tree.getRoot().getChildren().stream().map(TreeItem::getValue).toList());
        onFx(() -> {
            TreeItem<Object> dfmeas = section("DFMEAs");
            call(c, "onSectionAdd", dfmeas);
            // Duplicates the first DFMEA, which the assertions expect to be appended with "
            // (copy)" after its subject.
            call(c, "duplicateSectionChild", dfmeas.getChildren().get(0));
            return null;
        });
        List<Dfmea> list = project().getDfmeas();
        assertEquals(List.of("Untitled DFMEA", "Untitled DFMEA (copy)"), list.stream().map(Dfmea::getDfmeaSubject).toList());
        // The section's children hold the Dfmea objects themselves, in the project's list order.
        assertEquals(list, section("DFMEAs").getChildren().stream().map(TreeItem::getValue).toList());
        assertTrue(c.isDirty());
    }

    @Test
    void savedProjectOpensAgainWithItsDocuments() throws Exception {
        File file = home.resolve("saved.xml").toFile();
        onFx(() -> {
            call(c, "onSectionAdd", section("DFMEAs"));
            project().getDfmeas().getFirst().setDfmeaSubject("Brake");
            set(c, "currentFile", file);
            assertTrue((Boolean) call(c, "saveProjectInternal", false));
            assertFalse(c.isDirty());
            call(c, "onCloseProject");
            // Closing the project empties every section, so an empty DFMEA section shows the close
            // took effect.
            assertTrue(section("DFMEAs").getChildren().isEmpty());
            // Reopens the saved file; the subject set before saving must come back.
            call(c, "setProjectIntoUI", XmlIO.openProject(file));
            return null;
        });
        assertEquals("Brake", ((Dfmea) section("DFMEAs").getChildren().getFirst().getValue()).getDfmeaSubject());
    }

    @Test
    void lockedProjectIsRefusedAndCloseRemovesTheLock() throws Exception {
        File file = home.resolve("locked.xml").toFile();
        // A real project file exists before locking it.
        XmlIO.saveProject(file, new Project());
        // The lock is a file named after the project with ".lock" appended, next to it; a second
        // attempt returns null while it exists.
        Path lock = (Path) call(c, "tryCreateLock", file);
        assertEquals(home.resolve("locked.xml.lock"), lock);
        assertNull(call(c, "tryCreateLock", file));
        set(c, "currentLockPath", lock);
        onFx(() -> call(c, "onCloseProject"));
        assertFalse(Files.exists(lock));
    }

    @Test
    void showingADateIsNoEditButPickingOneIs() throws Exception {
        TableView<?> details = (TableView<?>) field(c, "detailsTable");
        DatePicker picker = onFx(() -> {
            TreeItem<Object> reports = section("8D Report");
            call(c, "onSectionAdd", reports);
            // Cleared after adding the report so that only what follows can mark the project
            // dirty.
            c.setDirty(false);
            tree.getSelectionModel().select(reports.getChildren().getFirst());
            // Forces a layout pass so the table creates its cells before they are searched.
            details.layout();
            for (Node n : details.lookupAll(".table-cell")) {
                // Finds the cell in row 0 whose graphic is a date picker.
                if (n instanceof TableCell<?, ?> cell && cell.getIndex() == 0 && cell.getGraphic() instanceof DatePicker dp) {
                    return dp;
                }
            }
            return null;
        });
        // Only showing the picker must not count as an edit.
        assertFalse(c.isDirty());
        onFx(() -> {
            picker.setValue(LocalDate.of(2024, 5, 6));
            return null;
        });
        EightD report = project().getEightDReports().getFirst();
        assertEquals(LocalDate.of(2024, 5, 6), report.getDateOpened());
        assertTrue(c.isDirty());
    }

    /** Deletes the project's only 8D report as its section's Delete does, answering OK. */
    private void deleteTheEightDReport() throws Exception {
        onFx(() -> {
            TreeItem<Object> reports = section("8D Report");
            tree.getSelectionModel().select(reports.getChildren().getFirst());
            // Queues OK for the confirmation the delete asks for.
            FxTestSupport.answerNextDialog(ButtonType.OK);
            call(c, "onSectionDelete", reports);
            return null;
        });
    }

    @Test
    void deletedReportsImagesStayUntilTheProjectIsSaved() throws Exception {
        Path png = home.resolve("photo.png");
        // The bytes are not a valid image; only the copied file on disk matters here.
        Files.write(png, new byte[] {1, 2, 3});
        File file = home.resolve("images.xml").toFile();
        String stored = EightDImageStorage.storeCopy("P1", png.toFile());
        Path image = EightDImageStorage.resolveStoredFile(stored).toPath();
        onFx(() -> {
            call(c, "onSectionAdd", section("8D Report"));
            project().getEightDReports().getFirst().getImages().add(new EightDImage(stored));
            set(c, "currentFile", file);
            // Saves with the report and its image so the file on disk refers to it.
            return call(c, "saveProjectInternal", false);
        });

        deleteTheEightDReport();
        assertTrue(project().getEightDReports().isEmpty());
        // Deleting the report does not remove its stored image yet.
        assertTrue(Files.exists(image));
        // Reopened without saving: the saved project still shows the image.
        onFx(() -> call(c, "setProjectIntoUI", XmlIO.openProject(file)));
        assertTrue(Files.exists(image));

        deleteTheEightDReport();
        onFx(() -> call(c, "saveProjectInternal", false));
        // After deleting again and saving, no saved project refers to the image, so its file is
        // removed.
        assertFalse(Files.exists(image));
    }
}
