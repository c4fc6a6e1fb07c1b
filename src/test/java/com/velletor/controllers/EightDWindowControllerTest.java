/*
 * Drives the 8D report window through its FXML view on the JavaFX thread and checks that edits
 * made in its controls reach a shared EightD model. Each test calls open() inside onFx, which
 * loads the view, wires counters into the save action and dirty hook, and binds the report;
 * assertions on the model mostly run after onFx returns. user.home is pointed at a JUnit temporary
 * directory before the toolkit starts, so stored images land under it, and is restored after all
 * tests. Export is checked by calling the PDF and Excel exporters directly with chosen stage
 * options.
 */
package com.velletor.controllers;

import com.velletor.FxTestSupport;
import static com.velletor.FxTestSupport.field;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velletor.eightd.EightD;
import com.velletor.eightd.EightDExcelExporter;
import com.velletor.eightd.EightDExportOptions;
import com.velletor.eightd.EightDImage;
import com.velletor.eightd.EightDImageStorage;
import com.velletor.eightd.EightDPdfGenerator;
import com.velletor.eightd.EightDTeamMember;
import com.velletor.platform.AppPaths;

class EightDWindowControllerTest {

    /**
     * Static, so JUnit creates it before setUp runs and every test in the class shares it as the
     * user.home directory.
     */
    @TempDir
    static Path home;
    /**
     * Original user.home, kept so restoreHome can put it back for whatever runs after this class.
     */
    private static String realHome;

    /**
     * JUnit makes a new test instance per test by default, so each test starts with an empty
     * report that open() binds and the assertions read back.
     */
    private final EightD report = new EightD();
    /**
     * Counts dirty hook calls; tests only require that it rose above zero, not an exact count.
     */
    private int dirty;
    /**
     * Counts save action calls; the save test expects it to step through 1, 2 and 3 across three
     * saves.
     */
    private int saved;
    /**
     * Kept so id() can read fx:id entries from the namespace of the most recently loaded view.
     */
    private FXMLLoader loader;
    private Stage stage;

    @BeforeAll
    static void setUp() {
        realHome = System.getProperty("user.home");
        // Must be set before anything resolves application paths, because the image test expects
        // stored copies to start with this directory.
        System.setProperty("user.home", home.toString());
        com.velletor.FxTestSupport.startToolkit();
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    /** Loads the view as MainWindowController.openEightDWindow does. */
    private EightDWindowController open() throws Exception {
        // A new loader per call replaces the namespace id() reads, so after a second open() the
        // ids refer to the new window's controls.
        loader = new FXMLLoader(getClass().getResource("/com/velletor/EightDWindow.fxml"));
        Parent ui = loader.load();
        EightDWindowController controller = loader.getController();
        stage = new Stage();
        controller.setOwnerStage(stage);
        controller.setSaveAction(() -> saved++);
        controller.setDirtyHook(() -> dirty++);
        // The provider offers only this test's report.
        controller.setEightDReportsProvider(() -> List.of(report));
        // The project id passed here is the same one the image test hands to storeCopy.
        controller.setProjectIdProvider(() -> "P 1");
        controller.setEightD(report);
        stage.setScene(new Scene(ui));
        return controller;
    }

    /**
     * Returns null for an unknown fx:id, which then fails with a NullPointerException when the
     * caller uses the cast control.
     */
    private Object id(String fxId) {
        return loader.getNamespace().get(fxId);
    }

    private void fire(String button) {
        ((Button) id(button)).fire();
    }

    private void commitCell(String tableId, String columnId, int row, Object value) {
        // Looks up the table and column by fx:id and commits the value into the given row as a
        // finished cell edit.
        FxTestSupport.commitCell(id(tableId), id(columnId), row, value);
    }

    @Test
    void headerProblemChecklistAndSignOffReachTheReport() throws Exception {
        onFx(() -> {
            open();
            ((TextField) id("txtCustomer")).setText("ACME");
            ((TextArea) id("txtProblemDescription")).setText("Frame cracks");
            DatePicker fmeaDate = (DatePicker) id("dpD7DesignFmeaDate");
            // The design FMEA date stays disabled until its checkbox is ticked, so the value can
            // only be set after selecting it.
            assertTrue(fmeaDate.isDisabled());
            ((CheckBox) id("chkD7DesignFmea")).setSelected(true);
            assertFalse(fmeaDate.isDisabled());
            fmeaDate.setValue(LocalDate.of(2025, 3, 1));
            ((TextField) id("txtD8SubmittedBy")).setText("Ana");
            return null;
        });
        assertEquals("ACME", report.getCustomer());
        assertEquals("Frame cracks", report.getProblemDescription());
        assertTrue(report.isD7DesignFmeaChecked());
        assertEquals(LocalDate.of(2025, 3, 1), report.getD7DesignFmeaDate());
        assertEquals("Ana", report.getD8SubmittedBy());
        // Any edit above should have fired the dirty hook at least once; the exact number of calls
        // is not pinned.
        assertTrue(dirty > 0);
    }

    @Test
    void rowsAreAddedEditedAndDeletedInEveryTable() throws Exception {
        // Each entry lists a table, its add button, its delete button and a column to edit, in
        // that order.
        String[][] tables = {
                {"tblTeamMembers", "btnAddTeamMember", "btnDeleteTeamMember", "colTeamName"},
                {"tblContainmentActions", "btnAddContainmentAction", "btnDeleteContainmentAction", "colContainmentAction"},
                {"tblD5CorrectiveActions", "btnAddD5CorrectiveAction", "btnDeleteD5CorrectiveAction", "colD5CorrectiveAction"},
                {"tblD6EffectivenessVerifications", "btnAddD6Verification", "btnDeleteD6Verification", "colD6Method"},
                {"tblD7PreventiveActions", "btnAddD7PreventiveAction", "btnDeleteD7PreventiveAction", "colD7Product"},
                {"tblD4MethodCauses", "btnAddD4MethodCause", "btnDeleteD4MethodCause", "colD4MethodCause"},
                {"tblD4MachineCauses", "btnAddD4MachineCause", "btnDeleteD4MachineCause", "colD4MachineCause"},
                {"tblD4MaterialCauses", "btnAddD4MaterialCause", "btnDeleteD4MaterialCause", "colD4MaterialCause"},
                {"tblD4ManpowerCauses", "btnAddD4ManpowerCause", "btnDeleteD4ManpowerCause", "colD4ManpowerCause"},
        };
        onFx(() -> {
            open();
            for (String[] t : tables) {
                TableView<?> table = (TableView<?>) id(t[0]);
                // Two rows are added, row 1 is edited and row 0 is deleted, so 2 - 1 = 1 row
                // remains and it must be the edited one.
                fire(t[1]);
                fire(t[1]);
                commitCell(t[0], t[3], 1, "kept");
                table.getSelectionModel().clearAndSelect(0);
                fire(t[2]);
                // The table id is the failure message, naming the table whose count is wrong.
                assertEquals(1, table.getItems().size(), t[0]);
            }
            return null;
        });
        // Reading the first element proves the deleted row was the unedited one, since only row 1
        // held "kept".
        assertEquals("kept", report.getTeamMembers().getFirst().getName());
        assertEquals("kept", report.getContainmentActions().getFirst().getAction());
        assertEquals("kept", report.getCorrectiveActions().getFirst().getAction());
        assertEquals("kept", report.getEffectivenessVerifications().getFirst().getMethod());
        assertEquals("kept", report.getPreventiveActions().getFirst().getProduct());
        // The four D4 cause tables write to plain string lists rather than row objects.
        assertEquals(List.of("kept"), report.getPossibleCausesMethod());
        assertEquals(List.of("kept"), report.getPossibleCausesMachine());
        assertEquals(List.of("kept"), report.getPossibleCausesMaterial());
        assertEquals(List.of("kept"), report.getPossibleCausesManpower());
    }

    @Test
    void imageIsStoredPerUserShownAndDeletedWhenRemoved() throws Exception {
        File source = home.resolve("photo.png").toFile();
        // An 8x8 RGB image written as PNG, small but decodable, so the tile can show it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", source);
        onFx(() -> {
            open();
            // As onAddImage does once the file chooser returns.
            String stored = EightDImageStorage.storeCopy("P 1", source);
            report.getImages().add(new EightDImage(stored));
            Path copy = AppPaths.eightDImagesDirectory().resolve(stored);
            // The copy must be a real file under the temporary home; the path is the failure
            // message.
            assertTrue(copy.startsWith(home) && Files.isRegularFile(copy), copy.toString());
            // The tile appears without any explicit refresh, so the test relies on the window
            // reacting to changes in the report's images list.
            StackPane tile = (StackPane) ((TilePane) id("tileImages")).getChildren().getFirst();
            assertInstanceOf(ImageView.class, tile.getChildren().getFirst());
            fire("btnRemoveImage");
            assertTrue(report.getImages().isEmpty());
            // Removing the image from the report also deletes its stored copy from disk.
            assertFalse(Files.exists(copy));
            return null;
        });
        assertTrue(dirty > 0);
    }

    @Test
    void exportWritesPdfAndExcelWithTheChosenStages() throws Exception {
        EightDTeamMember member = new EightDTeamMember();
        member.setName("Ana");
        report.getTeamMembers().add(member);
        report.getPossibleCausesMethod().add("No work instruction");
        // Fourteen stage flags with only the first false; the assertions below show that this flag
        // controls the D1 team section.
        EightDExportOptions noD1 = new EightDExportOptions(false, true, true, true, true, true, true, true,
                true, true, true, true, true, true);
        Path pdf = home.resolve("r.pdf");
        Path xlsx = home.resolve("r.xlsx");
        // The options dialog and file chooser are modal; the exporters are called as onExportReport does.
        EightDPdfGenerator.export(report, noD1, pdf, null);
        EightDExcelExporter.export(report, noD1, xlsx, null);

        // A PDF file starts with the four bytes "%PDF".
        assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4));
        StringBuilder text = new StringBuilder();
        try (Workbook wb = WorkbookFactory.create(xlsx.toFile())) {
            // Every cell of the first sheet is formatted as shown text and joined with '|' so the
            // checks below can search one string.
            for (Row row : wb.getSheetAt(0)) {
                row.forEach(cell -> text.append(new DataFormatter().formatCellValue(cell)).append('|'));
            }
        }
        assertTrue(text.indexOf("No work instruction") >= 0);
        // With the first flag off, neither the D1 heading nor the team member's name may appear,
        // while the D4 cause still does.
        assertFalse(text.indexOf("D1 - Team Members") >= 0);
        assertFalse(text.indexOf("Ana") >= 0);
    }

    @Test
    void saveSaveAndCloseAndClosePrompt() throws Exception {
        onFx(() -> {
            EightDWindowController c = open();
            // Shown first so the close tests can check that the window actually went from showing
            // to hidden.
            stage.show();
            ((TextField) id("txtPartNumber")).setText("PN-1");
            // The unsaved-changes flag is private, so it is read by reflection.
            assertTrue((Boolean) field(c, "hasUnsavedChanges"));
            fire("btnSaveOnly");
            assertEquals(1, saved);
            assertFalse((Boolean) field(c, "hasUnsavedChanges"));

            // A close request with unsaved changes asks first; Yes saves and closes.
            ((TextField) id("txtPartNumber")).setText("PN-2");
            // Queues the answer for the confirmation dialog that the close request opens.
            FxTestSupport.answerNextDialog(ButtonType.YES);
            // Fires the close request as the window system would, so the controller's close
            // handler runs.
            Event.fireEvent(stage, new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            assertEquals(2, saved);
            assertFalse(stage.isShowing());

            // The counters belong to the test instance, so saved keeps counting across the
            // reopened window.
            open();
            stage.show();
            fire("btnSaveExit");
            assertEquals(3, saved);
            assertFalse(stage.isShowing());
            return null;
        });
    }

    @Test
    void clickingSaveWhileTypingKeepsTheTypedValue() throws Exception {
        onFx(() -> {
            open();
            stage.show();
            fire("btnAddTeamMember");
            // Leaves the cell editor open with the typed text, without committing it.
            FxTestSupport.typeIntoCell(id("tblTeamMembers"), id("colTeamName"), 0, "Ana");
            ((Button) id("btnSaveOnly")).requestFocus();
            // Save must commit the open cell edit before saving, or the name would not reach the
            // model.
            fire("btnSaveOnly");
            // Hidden so the window does not outlive the test.
            stage.hide();
            return null;
        });
        assertEquals("Ana", report.getTeamMembers().getFirst().getName());
    }
}
