/*
 * Opens each 8D tool view on the JavaFX thread against one shared EightD report, edits its fields
 * or tables, presses a save button and checks the report together with the save and dirty
 * counters. Controllers of different types are wired through reflective calls by method name, so
 * one open() serves every view. The dialog is shown before editing, and in the first test it is
 * expected to close on Save and exit.
 */
package com.velletor.controllers;

import com.velletor.FxTestSupport;
import static com.velletor.FxTestSupport.call;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velletor.eightd.EightD;
import com.velletor.eightd.EightDContainmentInventoryRow;

class EightDToolWindowsTest {

    private final EightD report = new EightD();
    private int dirty;
    private int saved;
    private FXMLLoader loader;
    private Stage dialog;

    @BeforeAll
    static void startToolkit() {
        com.velletor.FxTestSupport.startToolkit();
    }

    /** Loads a tool view and wires its controller as EightDWindowController.openXxxWindow does. */
    private void open(String view) throws Exception {
        loader = new FXMLLoader(getClass().getResource("/com/velletor/" + view + ".fxml"));
        Parent ui = loader.load();
        Object c = loader.getController();
        dialog = new Stage();
        call(c, "setOwnerStage", dialog);
        // The Runnable casts give the lambdas a target type, which a lambda needs when passed as a
        // plain argument to a reflective call.
        call(c, "setSaveAction", (Runnable) () -> saved++);
        call(c, "setDirtyHook", (Runnable) () -> dirty++);
        // setEightD is called after the stage and both hooks are set.
        call(c, "setEightD", report);
        dialog.setScene(new Scene(ui));
        dialog.show();
    }

    private Object id(String fxId) {
        return loader.getNamespace().get(fxId);
    }

    private void fire(String button) {
        ((Button) id(button)).fire();
    }

    private void commitCell(String tableId, String columnId, int row, Object value) {
        // Resolves both the table and the column by fx:id before committing the value.
        FxTestSupport.commitCell(id(tableId), id(columnId), row, value);
    }

    @Test
    void isIsNotIsSavedIntoTheReport() throws Exception {
        onFx(() -> {
            open("ToBeNotToBeWindow");
            ((TextArea) id("txtIsNotWhere")).setText("Line 2");
            ((CheckBox) id("chkContrastHowMany")).setSelected(true);
            // Save and exit is expected to store the fields, call save once and hide the dialog.
            fire("btnSaveExit");
            return null;
        });
        assertEquals("Line 2", report.getD2IsNotWhere());
        assertTrue(report.isD2HowManyContrast());
        assertEquals(1, saved);
        assertTrue(dirty > 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    void differenceAndChangeAnalysisIsSavedIntoTheReport() throws Exception {
        onFx(() -> {
            open("DifferenceAndChangeAnalysisWindow");
            ((TextArea) id("txtDiffContrast3")).setText("New supplier");
            ((TextArea) id("txtDiffChange3")).setText("Alloy changed");
            fire("btnSaveOnly");
            return null;
        });
        assertEquals("New supplier", report.getD2DiffContrast3());
        assertEquals("Alloy changed", report.getD2DiffChange3());
        assertEquals(1, saved);
    }

    @Test
    void eventsAreAddedEditedAndDeleted() throws Exception {
        onFx(() -> {
            open("EventsWindow");
            fire("btnAddEvent");
            fire("btnAddEvent");
            // Two events are added, the second gets a description and the first is deleted,
            // leaving only the described one.
            commitCell("tblEvents", "colEventDescription", 1, "Customer call");
            ((TableView<?>) id("tblEvents")).getSelectionModel().clearAndSelect(0);
            fire("btnDeleteEvent");
            fire("btnSaveOnly");
            return null;
        });
        assertEquals(1, report.getEvents().size());
        assertEquals("Customer call", report.getEvents().getFirst().getDescription());
        assertEquals(1, saved);
    }

    @Test
    void containmentHeaderAndInventoryTotals() throws Exception {
        onFx(() -> {
            open("ContainmentWindow");
            ((TextField) id("txtContainmentChampion")).setText("Rui");
            // Rows 0 and 3 get potential quantities 40 and 2, and row 3 a found quantity of 5.
            commitCell("tblInventory", "colPotentialQty", 0, 40);
            commitCell("tblInventory", "colPotentialQty", 3, 2);
            commitCell("tblInventory", "colQtyFound", 3, 5);
            TableView<?> table = (TableView<?>) id("tblInventory");
            // The table's last item is a totals row: potential 40 + 2 = 42, found 5, suspect 0.
            EightDContainmentInventoryRow total = (EightDContainmentInventoryRow) table.getItems().getLast();
            assertEquals(List.of(42, 5, 0), List.of(total.getPotentialQty(), total.getQtyFound(), total.getSuspectQty()));
            // Committing 7 to the totals row leaves its potential at 42, so the total does not
            // take that edit.
            commitCell("tblInventory", "colPotentialQty", table.getItems().size() - 1, 7);
            assertEquals(42, total.getPotentialQty());
            fire("btnSaveOnly");
            return null;
        });
        assertEquals("Rui", report.getD3ContainmentChampion());
        // The report keeps 15 inventory rows, and the first carries the 40 committed to row 0.
        assertEquals(15, report.getD3ContainmentInventoryRows().size());
        assertEquals(40, report.getD3ContainmentInventoryRows().getFirst().getPotentialQty());
        assertEquals(1, saved);
    }

    @Test
    void fiveWhysRowsAreAddedEditedAndDeleted() throws Exception {
        report.setNonConformanceNotification("Cracked frame");
        onFx(() -> {
            open("FiveWhys");
            // The failure description field opens showing the report's nonconformance
            // notification.
            assertEquals("Cracked frame", ((TextField) id("txtFailureDescription")).getText());
            fire("btnAddRow");
            commitCell("tblFiveWhys", "colWhy", 0, "Why weld weak?");
            // Row 5 exists after one Add, so the table then holds at least six rows.
            commitCell("tblFiveWhys", "colWhy", 5, "Why no check?");
            commitCell("tblFiveWhys", "colAnswer", 5, "No gauge");
            ((TableView<?>) id("tblFiveWhys")).getSelectionModel().clearAndSelect(0);
            // Deleting row 0 drops the first why; the former row 5 moves to index 4, which gives
            // the five-entry lists below with only the last entry filled.
            fire("btnDeleteRow");
            ((TextArea) id("txtProposedActions")).setText("Add gauge");
            fire("btnSaveOnly");
            return null;
        });
        assertEquals(List.of("", "", "", "", "Why no check?"), report.getFiveWhysWhy());
        assertEquals(List.of("", "", "", "", "No gauge"), report.getFiveWhysAnswers());
        // Saving copies the shown failure description into the five-whys section of the report.
        assertEquals("Cracked frame", report.getFiveWhysFailureDescription());
        assertEquals("Add gauge", report.getFiveWhysProposedActions());
        assertEquals(1, saved);
    }
}
