/*
 * Tests the PFMEA window on the JavaFX thread: the subject reaching the model and the window
 * title, a cell edit kept when Save is clicked mid-edit, and action priority derived from ratings
 * on an added failure chain, followed by PDF and Excel export. open() wires a no-op save action,
 * an empty process list, a dirty counter and a fresh Pfmea.
 */
package com.velletor.controllers;

import com.velletor.FxTestSupport;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velletor.export.ExportLogoPreferences;
import com.velletor.fmea.Pfmea;
import com.velletor.fmea.PfmeaExcelExporter;
import com.velletor.fmea.PfmeaPdfGenerator;
import com.velletor.fmea.PfmeaRow;
import com.velletor.fmea.PfmeaRow.ActionPriority;

class PfmeaWindowControllerTest {

    /**
     * A new Pfmea per test instance, bound by open() and read by the assertions.
     */
    private final Pfmea pfmea = new Pfmea();
    private int dirty;
    private FXMLLoader loader;
    private Stage stage;

    /**
     * Not static, so each test gets its own directory for export files.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void startToolkit() {
        com.velletor.FxTestSupport.startToolkit();
    }


    /** Loads the view as MainWindowController.openPfmeaWindow does. */
    private void open() throws Exception {
        loader = new FXMLLoader(getClass().getResource("/com/velletor/PfmeaWindow.fxml"));
        Parent ui = loader.load();
        PfmeaWindowController controller = loader.getController();
        stage = new Stage();
        controller.setOwnerStage(stage);
        // Saving does nothing here; the save test checks the model, not a save count.
        controller.setSaveAction(() -> { });
        // List::of with no arguments supplies an empty list of processes.
        controller.setProcessProvider(List::of);
        controller.setDirtyHook(() -> dirty++);
        controller.setPfmea(pfmea);
        stage.setScene(new Scene(ui));
    }

    private Object id(String fxId) {
        return loader.getNamespace().get(fxId);
    }

    private void commitCell(String columnId, int row, Object value) {
        FxTestSupport.commitCell(id("tblRows"), id(columnId), row, value);
    }

    @Test
    void subjectEditReachesModelAndTitle() throws Exception {
        onFx(() -> {
            open();
            ((TextField) id("txtPfmeaSubject")).setText("Welding");
            return null;
        });
        assertEquals("Welding", pfmea.getPfmeaSubject());
        // The title is "PFMEA — " followed by the subject, updated as the subject changes.
        assertEquals("PFMEA — Welding", stage.getTitle());
        assertTrue(dirty > 0);
    }

    @Test
    void clickingSaveWhileTypingKeepsTheTypedValue() throws Exception {
        onFx(() -> {
            open();
            stage.show();
            ((Button) id("btnAddFailureChain")).fire();
            // Typed as text; the assertion below expects it parsed into the integer issue number.
            FxTestSupport.typeIntoCell(id("tblRows"), id("colIssue"), 0, "7");
            Button save = (Button) id("btnSaveOnly");
            save.requestFocus();
            // Save must commit the open cell edit first, or the issue number would not reach the
            // model.
            save.fire();
            stage.hide();
            return null;
        });
        assertEquals(7, pfmea.getFailureChains().get(0).getIssueNumber());
    }

    @Test
    void addedChainGetsActionPriorityFromRatings() throws Exception {
        onFx(() -> {
            open();
            ((Button) id("btnAddFailureChain")).fire();
            return null;
        });
        assertEquals(1, pfmea.getFailureChains().size());
        PfmeaRow row = pfmea.getFailureChains().get(0);
        // The first added chain is numbered 1 and, with default ratings, starts at LOW priority.
        assertEquals(1, row.getIssueNumber());
        assertEquals(ActionPriority.LOW, row.getActionPriority());

        onFx(() -> {
            // Severity, occurrence and detection all at TEN raise the action priority to HIGH.
            commitCell("colSeverity", 0, PfmeaRow.Severity.TEN);
            commitCell("colOccurrence", 0, PfmeaRow.Occurrence.TEN);
            commitCell("colDetection", 0, PfmeaRow.Detection.TEN);
            commitCell("colFailureMode", 0, "Weld porosity");
            return null;
        });
        assertEquals(ActionPriority.HIGH, row.getActionPriority());
        // The current action priority is a separate value and stays LOW after these three edits.
        assertEquals(ActionPriority.LOW, row.getCurrentActionPriority());
        assertEquals("Weld porosity", row.getFailureMode());

        // Exported as the controller's export does: remembered logo (or none) and the target path.
        Path logo = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
        Path pdf = tmp.resolve("pfmea.pdf");
        Path xlsx = tmp.resolve("pfmea.xlsx");
        PfmeaPdfGenerator.generatePfmeaPdf(pfmea, pdf, logo);
        PfmeaExcelExporter.export(pfmea, xlsx, logo);
        // The first five bytes are read and must begin with the PDF header "%PDF".
        assertTrue(new String(Files.readAllBytes(pdf), 0, 5).startsWith("%PDF"));
        try (Workbook wb = WorkbookFactory.create(xlsx.toFile())) {
            // The Excel export's first sheet is named PFMEA.
            assertEquals("PFMEA", wb.getSheetAt(0).getSheetName());
        }
    }
}
