/*
 * Tests the Ishikawa window against an EightD report on the JavaFX thread: the failure description
 * field, one causes table whose columns are the branches, the rendered diagram image, and
 * save-and-close. open() loads the view, gives it a fresh Stage, counters for the save and dirty
 * hooks and the report, then returns the root so a test can reach its window through the scene.
 * Branch contents are checked on the report's per-branch string lists after each onFx block
 * returns.
 */
package com.velletor.controllers;

import com.velletor.FxTestSupport;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velletor.eightd.EightD;

class IshikawaWindowControllerTest {

    /**
     * A fresh report per test instance, bound by open() and read by the assertions.
     */
    private final EightD report = new EightD();
    /**
     * Tests only require that the dirty hook fired at least once.
     */
    private int dirty;
    private int saved;
    private FXMLLoader loader;

    @BeforeAll
    static void startToolkit() {
        com.velletor.FxTestSupport.startToolkit();
    }


    /** Loads the view as EightDWindowController.openIshikawaWindow does. */
    private Parent open() throws Exception {
        // Each call makes a new loader, so ids() reads the namespace of the latest view.
        loader = new FXMLLoader(getClass().getResource("/com/velletor/IshikawaWindow.fxml"));
        Parent ui = loader.load();
        IshikawaWindowController controller = loader.getController();
        Stage stage = new Stage();
        stage.setScene(new Scene(ui));
        controller.setOwnerStage(stage);
        controller.setSaveAction(() -> saved++);
        controller.setDirtyHook(() -> dirty++);
        controller.setEightD(report);
        return ui;
    }

    /**
     * Maps each fx:id in the loaded view to its object; absent ids give null.
     */
    private Map<String, Object> ids() {
        return loader.getNamespace();
    }

    /**
     * All edits go to the one causes table: the column selects the branch and the row selects the
     * index in that branch's list.
     */
    private void commitCell(String columnId, int row, String value) {
        FxTestSupport.commitCell(ids().get("tblCauses"), ids().get(columnId), row, value);
    }

    @Test
    void failureDescriptionFallsBackToNonConformanceAndIsEditable() throws Exception {
        // Set before open(), so the fallback is visible as soon as the report is bound.
        report.setNonConformanceNotification("Cracked frame");
        onFx(() -> {
            open();
            // The report had no Ishikawa description of its own, and binding it has copied in the
            // non-conformance text.
            assertEquals("Cracked frame", report.getIshikawaFailureDescription());
            ((TextField) ids().get("txtFailureDescription")).setText("Frame cracks at weld");
            return null;
        });
        assertEquals("Frame cracks at weld", report.getIshikawaFailureDescription());
        assertTrue(dirty > 0);
    }

    @Test
    void causesAreAddedEditedAndRemovedPerBranch() throws Exception {
        onFx(() -> {
            open();
            commitCell("colMethod", 0, "No work instruction");
            commitCell("colMachine", 0, "Worn tool");
            // Committing row 2 while row 1 is empty pads the list with "" and stores the value
            // trimmed, giving three entries for the machine branch.
            commitCell("colMachine", 2, " Loose fixture ");
            commitCell("colManpower", 0, "Untrained operator");
            return null;
        });
        assertEquals(List.of("No work instruction"), report.getIshikawaCausesMethod());
        assertEquals(List.of("Worn tool", "", "Loose fixture"), report.getIshikawaCausesMachine());
        assertEquals(List.of("Untrained operator"), report.getIshikawaCausesManpower());
        // A branch that received no edit stays an empty list.
        assertTrue(report.getIshikawaCausesMeasurements().isEmpty());

        onFx(() -> {
            TableView<?> table = (TableView<?>) ids().get("tblCauses");
            // A cell selection (row and column), not a row selection, tells delete which branch to
            // remove from.
            table.getSelectionModel().clearAndSelect(0, (TableColumn) ids().get("colMachine"));
            ((Button) ids().get("btnDeleteCause")).fire();
            return null;
        });
        // Only machine index 0 is removed, shifting the padding and the trimmed value up; the
        // other branch keeps its entry.
        assertEquals(List.of("", "Loose fixture"), report.getIshikawaCausesMachine());
        assertEquals(List.of("Untrained operator"), report.getIshikawaCausesManpower());
    }

    @Test
    void diagramIsDrawnAtExportSizeAndRedrawnOnEdit() throws Exception {
        onFx(() -> {
            open();
            ImageView diagram = (ImageView) ids().get("imgDiagram");
            // The image is rendered 1800 pixels wide, the width the test names as the export size.
            assertEquals(1800, diagram.getImage().getWidth());
            var before = diagram.getImage();
            commitCell("colMaterial", 0, "Wrong alloy");
            // Identity comparison: an edit must produce a new Image object, not just change the
            // old one.
            assertFalse(before == diagram.getImage());
            return null;
        });
    }

    @Test
    void saveAndCloseSavesAndClosesTheWindow() throws Exception {
        onFx(() -> {
            Parent ui = open();
            // open() returns only the root, so the stage is reached through its scene.
            Stage stage = (Stage) ui.getScene().getWindow();
            stage.show();
            ((Button) ids().get("btnSaveExit")).fire();
            assertEquals(1, saved);
            assertFalse(stage.isShowing());
            return null;
        });
    }
}
