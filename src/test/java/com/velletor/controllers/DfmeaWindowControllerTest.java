/*
 * Drives the DFMEA editor's failure-chain table and checks the ratings and action priority written
 * to the shared Dfmea. open() loads the view and wires the controller with an empty product list,
 * a no-op save and a counting dirty hook, without showing the stage; tests call it inside onFx
 * because the view must be built on the FX thread. Ratings are committed to row 0 through
 * FxTestSupport.commitCell, and expected priorities come from ApTableCache.levelAt with the same
 * three numbers.
 */
package com.velletor.controllers;

import com.velletor.FxTestSupport;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velletor.fmea.ApTableCache;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;

class DfmeaWindowControllerTest {

    private final Dfmea dfmea = new Dfmea();
    private int dirty;
    private FXMLLoader loader;

    @BeforeAll
    static void startToolkit() {
        com.velletor.FxTestSupport.startToolkit();
    }


    /** Loads the view as MainWindowController.openDfmeaWindow does, then adds a chain with the Add button. */
    private DfmeaRow openWithOneChain() throws Exception {
        // Must run on the FX thread, as every caller does, because it builds the view and fires a
        // button.
        open();
        ((Button) loader.getNamespace().get("btnAddFailureChain")).fire();
        assertEquals(1, dfmea.getFailureChains().size());
        return dfmea.getFailureChains().getFirst();
    }

    private void open() throws Exception {
        loader = new FXMLLoader(getClass().getResource("/com/velletor/DfmeaWindow.fxml"));
        Parent ui = loader.load();
        DfmeaWindowController controller = loader.getController();
        Stage stage = new Stage();
        controller.setOwnerStage(stage);
        controller.setSaveAction(() -> {
        });
        controller.setProductProvider(List::of);
        controller.setDirtyHook(() -> dirty++);
        // setDfmea comes after the hooks and the product provider, and the stage is never shown.
        controller.setDfmea(dfmea);
        stage.setScene(new Scene(ui));
    }

    private void commitCell(String columnId, Object value) {
        FxTestSupport.commitCell(loader.getNamespace().get("tblRows"), loader.getNamespace().get(columnId), 0, value);
    }

    private void rate(DfmeaRow.Severity s, DfmeaRow.Occurrence o, DfmeaRow.Detection d) {
        // Commits severity, then occurrence, then detection, each as its own edit on row 0.
        commitCell("colSeverity", s);
        commitCell("colOccurrence", o);
        commitCell("colDetection", d);
    }

    @Test
    void addedChainGetsActionPriorityFromTheApTable() throws Exception {
        DfmeaRow row = onFx(() -> {
            DfmeaRow r = openWithOneChain();
            rate(DfmeaRow.Severity.NINE, DfmeaRow.Occurrence.FOUR, DfmeaRow.Detection.SEVEN);
            return r;
        });
        // The expected level is read from the AP table itself; the not-LOW check makes sure these
        // ratings give a level distinct from LOW.
        ApTableCache.PriorityLevel expected = ApTableCache.levelAt(9, 4, 7);
        assertNotEquals(ApTableCache.PriorityLevel.LOW, expected);
        // Compared by constant name, so the row's priority and the table's level only need
        // matching names.
        assertEquals(expected.name(), row.getActionPriority().name());
        assertTrue(dirty > 0);
    }

    @Test
    void openingADfmeaWithChainsLeavesItSaved() throws Exception {
        dfmea.getFailureChains().add(new DfmeaRow());
        onFx(() -> {
            open();
            return null;
        });
        // Loading a Dfmea that already has a chain must not call the dirty hook.
        assertEquals(0, dirty);
    }

    @Test
    void ctrlZUndoesTheLastRatingEdit() throws Exception {
        DfmeaRow row = onFx(() -> {
            DfmeaRow r = openWithOneChain();
            rate(DfmeaRow.Severity.NINE, DfmeaRow.Occurrence.FOUR, DfmeaRow.Detection.SEVEN);
            TableView<?> table = (TableView<?>) loader.getNamespace().get("tblRows");
            // Ctrl+Z pressed on the table with only Ctrl held.
            table.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Z, false, true, false, false));
            return r;
        });
        assertEquals(1, dfmea.getFailureChains().size());
        assertEquals(DfmeaRow.Severity.NINE, row.getSeverity());
        assertEquals(DfmeaRow.Occurrence.FOUR, row.getOccurrence());
        // Only the last edit is undone: detection returns to ONE, the chain stays, and the
        // priority is recomputed for ratings 9, 4 and 1.
        assertEquals(DfmeaRow.Detection.ONE, row.getDetection());
        assertEquals(ApTableCache.levelAt(9, 4, 1).name(), row.getActionPriority().name());
    }
}
