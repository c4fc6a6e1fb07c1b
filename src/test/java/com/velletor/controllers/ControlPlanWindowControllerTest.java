/*
 * Drives the control plan editor through its loaded view on the JavaFX thread and checks the
 * changes on the shared ControlPlan instance. Each test builds the plan's data first, calls open()
 * to wire the controller with counting save and dirty hooks plus one product tree and one process
 * tree, then fires buttons, keys, context-menu items and cell editors. Helpers find nodes by fx:id
 * or by scanning the laid-out table, and modal dialogs are answered by a runnable queued before
 * the action that opens them. The stage is hidden after each test.
 */
package com.velletor.controllers;

import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velletor.FxTestSupport;
import com.velletor.controlPlan.ControlPlan;
import com.velletor.controlPlan.ControlPlanExcelExporter;
import com.velletor.controlPlan.ControlPlanLevel;
import com.velletor.controlPlan.ControlPlanPdfGenerator;
import com.velletor.controlPlan.ControlPlanRow;
import com.velletor.export.ExportLogoPreferences;
import com.velletor.fmea.ApprovalStatus;
import com.velletor.fmea.RevisionEntry;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import com.velletor.processItem.Parameter;
import com.velletor.processItem.ProcessItem;
import com.velletor.processItem.ProcessType;

class ControlPlanWindowControllerTest {

    /**
     * Handed to the controller by open(), so the assertions read the edits straight from this
     * instance.
     */
    private final ControlPlan plan = new ControlPlan();
    private final List<Item> products = List.of(product());
    private final List<ProcessItem> processes = List.of(process());
    /**
     * Count calls to the dirty hook and the save action; both start at zero in each test because
     * JUnit creates a new instance per test method.
     */
    private int dirty;
    private int saves;
    /**
     * Set by open(); id() and every table helper read this loader's namespace, so they need open()
     * to have run first.
     */
    private FXMLLoader loader;
    /**
     * Null until open() runs, which close() checks before hiding it.
     */
    private Stage stage;

    @TempDir
    Path tmp;

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @AfterEach
    void close() throws Exception {
        // Hiding runs on the FX thread, and a test that failed before open() leaves stage null.
        onFx(() -> {
            if (stage != null) {
                stage.hide();
            }
            return null;
        });
    }

    /** Product "Frame" with a part "Tube" that carries the characteristic "Diameter". */
    private static Item product() {
        Item root = new Item();
        root.setType(ItemType.PRODUCT);
        root.setDescription("Frame");
        Item part = new Item();
        part.setType(ItemType.PART);
        part.setPartNumber("P-100");
        part.setDescription("Tube");
        Characteristic ch = new Characteristic();
        ch.setDescription("Diameter");
        ch.setTargetValueText("10");
        // The lower limit is given as a number while the other limits are text; the mention test
        // expects 9.5 to come back as the text "9.5".
        ch.setLowerLimit(9.5);
        ch.setUpperLimitText("10.5");
        // Safety and attribute are set while critical-to-quality is left alone, and the mention
        // test expects that flag to arrive in the row as FALSE.
        ch.setCriticalToSafety(true);
        ch.setAttribute(true);
        part.addCharacteristic(ch);
        root.addChild(part);
        return root;
    }

    /** Process "Assembly" with operation "Welding" whose activity carries the parameter "Torque". */
    private static ProcessItem process() {
        ProcessItem root = new ProcessItem();
        root.setType(ProcessType.PROCESS);
        ProcessItem op = new ProcessItem();
        op.setType(ProcessType.OPERATION);
        op.setDescription("Welding");
        ProcessItem act = new ProcessItem();
        act.setType(ProcessType.ACTIVITY);
        // The parameter sits on an activity two levels below the root, where the mention test
        // expects it to be found.
        Parameter p = new Parameter("Torque");
        p.setTargetValueText("25");
        p.setLowerLimitText("24");
        p.setUpperLimitText("26");
        p.setCriticalToProcess(true);
        act.addParameter(p);
        op.addChild(act);
        root.addChild(op);
        return root;
    }

    /** Loads the view and calls the setters as MainWindowController.openControlPlanWindow does. */
    private void open() throws Exception {
        // setControlPlan is called last, after the hooks and both tree lists are in place; the
        // stage is shown so the table gets a skin and cells that the helpers can look up.
        onFx(() -> {
            loader = FxTestSupport.load("ControlPlanWindow");
            ControlPlanWindowController c = loader.getController();
            stage = new Stage();
            c.setOwnerStage(stage);
            c.setSaveAction(() -> saves++);
            c.setDirtyHook(() -> dirty++);
            c.setProductTrees(products);
            c.setProcessTrees(processes);
            c.setControlPlan(plan);
            stage.setScene(new Scene((Parent) loader.getRoot()));
            stage.show();
            return null;
        });
    }

    private Object id(String fxId) {
        // Looks up a node by fx:id in the loader's namespace; callers cast the result to the type
        // they expect.
        return loader.getNamespace().get(fxId);
    }

    @SuppressWarnings("unchecked")
    private TableView<ControlPlanRow> table() {
        TableView<ControlPlanRow> t = (TableView<ControlPlanRow>) id("tblControlChains");
        // CSS and layout are forced so the virtualized table has created its rows and cells before
        // any lookupAll scan.
        t.applyCss();
        t.layout();
        return t;
    }

    @SuppressWarnings("unchecked")
    private TableColumn<ControlPlanRow, ?> column(String fxId) {
        return (TableColumn<ControlPlanRow, ?>) id(fxId);
    }

    /** Starts editing a text cell and returns its editor, as a double-click does. */
    private TextArea edit(int row, String columnId) {
        TableView<ControlPlanRow> t = table();
        // Starts editing through the table's own edit call; the editor is then found by style
        // class, and areas without a scene are skipped so a detached editor node is never
        // returned.
        t.edit(row, column(columnId));
        for (Node n : t.lookupAll(".text-area")) {
            if (n instanceof TextArea area && area.getScene() != null) {
                return area;
            }
        }
        throw new AssertionError("no editor");
    }

    private <T extends Node> T cellNode(int row, String columnId, Class<T> type) {
        // Scans every node in the table for one of the wanted type sitting directly inside the
        // cell at that row and column; the column is matched by identity with the fx:id lookup.
        for (Node n : table().lookupAll("*")) {
            if (type.isInstance(n) && n.getParent() instanceof TableCell<?, ?> cell
                    && cell.getIndex() == row && cell.getTableColumn() == id(columnId)) {
                return type.cast(n);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in row " + row);
    }

    private TableRow<?> tableRow(int index) {
        // Rows are matched by their current index, not by their position among the row cells,
        // because the table reuses row cells.
        for (Node n : table().lookupAll(".table-row-cell")) {
            if (n instanceof TableRow<?> row && row.getIndex() == index) {
                return row;
            }
        }
        throw new AssertionError("no row " + index);
    }

    private static void key(Node target, KeyCode code, boolean ctrl) {
        // Fires a bare KEY_PRESSED event directly at the node, with empty character and text and
        // with shift, alt and meta off.
        target.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false));
    }

    /** Answers the next modal dialog once it is showing. */
    private static void answerDialog(Consumer<DialogPane> answer) {
        // The runnable is queued rather than run, so it executes once the caller's action has
        // opened the dialog with showAndWait, whose nested event loop keeps processing queued
        // runnables. It answers the first window whose scene root is a DialogPane and does nothing
        // if none is showing at that moment.
        Platform.runLater(() -> Window.getWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .findFirst()
                .ifPresent(w -> answer.accept((DialogPane) w.getScene().getRoot())));
    }

    private static void press(DialogPane pane, ButtonType type) {
        ((Button) pane.lookupButton(type)).fire();
    }

    /** Fills the revision dialog's revision and author fields and confirms. */
    private static void answerRevisionDialog(String revision, String author) {
        answerDialog(pane -> {
            // The dialog content is expected to be a GridPane whose text fields, in child order,
            // are the revision first and the author second.
            List<TextField> fields = ((GridPane) pane.getContent()).getChildren().stream()
                    .filter(TextField.class::isInstance).map(TextField.class::cast).toList();
            fields.get(0).setText(revision);
            // A null author leaves the author field as the dialog filled it.
            if (author != null) {
                fields.get(1).setText(author);
            }
            press(pane, ButtonType.OK);
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void headerEditsReachThePlanAndMarkTheProjectDirty() throws Exception {
        open();
        onFx(() -> {
            ((TextField) id("txtControlPlanNumber")).setText("CP-7");
            ((TextField) id("txtPartNumber")).setText("P-100");
            ((TextField) id("txtOrganizationPlant")).setText("Plant 2");
            ((TextField) id("txtCoreTeam")).setText("Ann, Bo");
            ((TextField) id("txtCustomerQualityApproval")).setText("Q. Lee 2026-01-05");
            ((DatePicker) id("dtDateOriginated")).setValue(LocalDate.of(2026, 1, 2));
            ((ComboBox<ControlPlanLevel>) id("cbControlPlanLevel")).setValue(ControlPlanLevel.PRE_LAUNCH);
            return null;
        });
        assertEquals("CP-7", plan.getCpNumber());
        assertEquals("P-100", plan.getCpPartNumber());
        assertEquals("Plant 2", plan.getSupplierPlant());
        assertEquals("Ann, Bo", plan.getCrossFunctionalTeam());
        assertEquals("Q. Lee 2026-01-05", plan.getCpCustomerQualApproval());
        assertEquals(LocalDate.of(2026, 1, 2), plan.getCpStartDate());
        assertEquals(ControlPlanLevel.PRE_LAUNCH, plan.getCpLevel());
        // Seven header edits (five text fields, the date picker and the level box) each fire the
        // dirty hook once.
        assertEquals(7, dirty);
    }

    @Test
    void rowsAreAddedInsertedDuplicatedDeletedAndTheDeleteIsUndone() throws Exception {
        open();
        onFx(() -> {
            ((Button) id("btnAddControlChain")).fire();
            // The number is set directly on the model so the duplicate can be told apart from the
            // blank inserted row.
            plan.getControlChains().get(0).setNumber("10");
            tableRow(0).getContextMenu().getItems().get(1).fire();   // Insert new row
            tableRow(0).getContextMenu().getItems().get(2).fire();   // Duplicate row
            return null;
        });
        List<ControlPlanRow> rows = plan.getControlChains();
        // The assertions mean both new rows land below the clicked row: [10] → [10, blank] → [10,
        // copy of 10, blank], so index 1 is the duplicate.
        assertEquals(3, rows.size());
        assertEquals("10", rows.get(1).getNumber());
        assertEquals("", rows.get(2).getNumber());
        ControlPlanRow duplicate = rows.get(1);

        onFx(() -> {
            // Cancels any running cell edit so the selection and the later key events go to the
            // table itself.
            table().edit(-1, null);
            table().getSelectionModel().clearAndSelect(1);
            // Queued before Delete fires, so the confirmation dialog it opens is answered with OK.
            answerDialog(pane -> press(pane, ButtonType.OK));
            ((Button) id("btnDelete")).fire();
            return null;
        });
        assertEquals(2, rows.size());
        assertFalse(rows.contains(duplicate));

        onFx(() -> {
            // Ctrl+Z is expected to put the deleted duplicate back at index 1, the same object and
            // not a new row.
            key(table(), KeyCode.Z, true);
            return null;
        });
        assertEquals(duplicate, rows.get(1));
        assertTrue(dirty > 0);
    }

    @Test
    void cellsAreEditedUndoneCopiedPastedAndSearched() throws Exception {
        ControlPlanRow first = new ControlPlanRow();
        first.setNumber("10");
        ControlPlanRow second = new ControlPlanRow();
        second.setReactionPlan("Quarantine lot");
        plan.addControlChain(first);
        plan.addControlChain(second);
        open();
        onFx(() -> {
            TextArea editor = edit(0, "colControlMethod");
            editor.setText("Go/no-go gauge");
            // Ctrl+Enter commits the text area's edit to the row.
            key(editor, KeyCode.ENTER, true);
            // The safety checkbox is fired inside its cell, adding a second undo step after the
            // text edit.
            cellNode(0, "colCriticalToSafety", CheckBox.class).fire();
            return null;
        });
        assertEquals("Go/no-go gauge", first.getControlMethod());
        assertEquals(Boolean.TRUE, first.getIsCriticalToSafety());

        onFx(() -> {
            // Undo runs last-in first-out: the first Ctrl+Z clears the checkbox and keeps the
            // text, and the second restores the empty control method.
            key(table(), KeyCode.Z, true);
            return null;
        });
        assertEquals(Boolean.FALSE, first.getIsCriticalToSafety());
        assertEquals("Go/no-go gauge", first.getControlMethod());
        onFx(() -> {
            key(table(), KeyCode.Z, true);
            return null;
        });
        assertEquals("", first.getControlMethod());

        String pasted = onFx(() -> {
            TableView<ControlPlanRow> t = table();
            // Selection and focus both point at the number cell, so Ctrl+C puts row 0's "10" on
            // the system clipboard and Ctrl+V pastes it into row 1's number.
            t.getSelectionModel().clearAndSelect(0, column("colCharacteristicNumber"));
            t.getFocusModel().focus(0, column("colCharacteristicNumber"));
            key(t, KeyCode.C, true);
            t.getSelectionModel().clearAndSelect(1, column("colCharacteristicNumber"));
            t.getFocusModel().focus(1, column("colCharacteristicNumber"));
            key(t, KeyCode.V, true);
            return Clipboard.getSystemClipboard().getString();
        });
        assertEquals("10", pasted);
        assertEquals("10", second.getNumber());

        int found = onFx(() -> {
            TextField search = (TextField) id("txtSearch");
            // The lower-case query is expected to find "Quarantine lot" in row 1, so the search
            // must ignore case.
            search.setText("quarantine");
            search.fireEvent(new ActionEvent());
            return table().getSelectionModel().getSelectedIndex();
        });
        assertEquals(1, found);
        // After the paste both rows hold "10"; with row 1 selected by the previous search, Next is
        // expected to land on row 0.
        int firstOfTwo = onFx(() -> {
            ((TextField) id("txtSearch")).setText("10");
            ((javafx.scene.control.Button) id("btnNext")).fire();
            return table().getSelectionModel().getSelectedIndex();
        });
        assertEquals(0, firstOfTwo);
    }

    @Test
    void mentionsCopyTheCharacteristicOrParameterIntoTheRowAndUndoStepsBack() throws Exception {
        ControlPlanRow first = new ControlPlanRow();
        ControlPlanRow second = new ControlPlanRow();
        plan.addControlChain(first);
        plan.addControlChain(second);
        open();
        onFx(() -> {
            // An @ with a partial name and the caret at the end (index 4 of "@Dia") brings up
            // suggestions, and plain Enter takes the first one.
            TextArea editor = edit(0, "colCharacteristicProduct");
            editor.setText("@Dia");
            editor.positionCaret(4);
            key(editor, KeyCode.ENTER, false);   // accepts the first suggestion
            return null;
        });
        // The pick copies the characteristic's name, target, limits and flags into the row; the
        // numeric lower limit 9.5 returns as text and the unset quality flag as FALSE.
        assertEquals("Diameter", first.getProductCharacteristic());
        assertEquals("10", first.getTargetValue());
        assertEquals("9.5", first.getLowerLimit());
        assertEquals("10.5", first.getUpperLimit());
        assertEquals(Boolean.TRUE, first.getIsCriticalToSafety());
        assertEquals(Boolean.TRUE, first.getAttribute());
        assertEquals(Boolean.FALSE, first.getIsCriticalToQuality());

        onFx(() -> {
            // Ends row 0's edit before row 1 is edited.
            table().edit(-1, null);
            TextArea editor = edit(1, "colCharacteristicProcess");
            // Lower-case "@tor" is expected to match "Torque", a parameter nested under the
            // operation's activity.
            editor.setText("@tor");
            editor.positionCaret(4);
            key(editor, KeyCode.ENTER, false);
            return null;
        });
        assertEquals("Torque", second.getProcessCharacteristic());
        assertEquals("25", second.getTargetValue());
        assertEquals("24", second.getLowerLimit());
        assertEquals("26", second.getUpperLimit());
        assertEquals(Boolean.TRUE, second.getIsCriticalToProcess());

        // Flags, then limits, then the text come back one Ctrl+Z at a time.
        onFx(() -> {
            table().edit(-1, null);
            // The first Ctrl+Z reverts only the flags: the process flag goes back to FALSE while
            // the target 25 stays.
            key(table(), KeyCode.Z, true);
            return null;
        });
        assertEquals(Boolean.FALSE, second.getIsCriticalToProcess());
        assertEquals("25", second.getTargetValue());
        onFx(() -> {
            // Two more steps undo the limits and then the mention text, and row 0's earlier pick
            // is left untouched.
            key(table(), KeyCode.Z, true);
            key(table(), KeyCode.Z, true);
            return null;
        });
        assertEquals("", second.getTargetValue());
        assertEquals("", second.getProcessCharacteristic());
        assertEquals("Diameter", first.getProductCharacteristic());

        // Part number and operation picks land in the row too, and Ctrl+Z takes them back.
        onFx(() -> {
            TextArea editor = edit(1, "colPartOrProcessNumber");
            // A part pick is written as part number, " - ", description, so "@P-1" on part P-100
            // "Tube" gives "P-100 - Tube".
            editor.setText("@P-1");
            editor.positionCaret(4);
            key(editor, KeyCode.ENTER, false);
            table().edit(-1, null);
            editor = edit(1, "colProcessName");
            editor.setText("@Wel");
            editor.positionCaret(4);
            key(editor, KeyCode.ENTER, false);
            table().edit(-1, null);
            return null;
        });
        assertEquals("P-100 - Tube", second.getPartOrProcessNumber());
        assertEquals("Welding", second.getProcessNameOrOperationDescription());
        onFx(() -> {
            // One Ctrl+Z reverts only the later operation pick, so the part number stays.
            key(table(), KeyCode.Z, true);
            return null;
        });
        assertEquals("", second.getProcessNameOrOperationDescription());
        assertEquals("P-100 - Tube", second.getPartOrProcessNumber());
    }

    @Test
    @SuppressWarnings("unchecked")
    void revisionsAreAddedEditedApprovedAndDeleted() throws Exception {
        open();
        TableView<RevisionEntry> revisions = (TableView<RevisionEntry>) id("tblRevisions");
        onFx(() -> {
            // Queued before Add fires, so the revision dialog is filled with revision A and an
            // author and then confirmed.
            answerRevisionDialog("A", "Ann");
            ((Button) id("btnRevAdd")).fire();
            return null;
        });
        assertEquals(1, plan.getRevisionHistory().size());
        RevisionEntry rev = plan.getRevisionHistory().get(0);
        assertEquals("Ann", rev.getAuthorName());
        // A new revision starts as DRAFT.
        assertEquals(ApprovalStatus.DRAFT, rev.getApprovalStatus());

        onFx(() -> {
            // The revision is selected again before each button, so every action targets it
            // whatever the previous action did to the selection.
            revisions.getSelectionModel().select(rev);
            ((Button) id("btnRevApprove")).fire();
            revisions.getSelectionModel().select(rev);
            // With a null author only the revision number changes, and the approval set just
            // before is expected to survive the edit.
            answerRevisionDialog("B", null);
            ((Button) id("btnRevEdit")).fire();
            return null;
        });
        assertEquals("B", rev.getRevisionNumber());
        assertEquals(ApprovalStatus.APPROVED, rev.getApprovalStatus());
        // The approved entry, now numbered B, is what latestApprovedRevision is expected to
        // return.
        assertEquals("B", plan.latestApprovedRevision().orElseThrow().getRevisionNumber());

        onFx(() -> {
            revisions.getSelectionModel().select(rev);
            ((Button) id("btnRevDelete")).fire();
            return null;
        });
        assertTrue(plan.getRevisionHistory().isEmpty());
        // Four dirty marks: add, approve, edit and delete each report once.
        assertEquals(4, dirty);
    }

    @Test
    void exportsSavesAndAsksToSaveOnClose() throws Exception {
        ControlPlanRow row = new ControlPlanRow();
        row.setProductCharacteristic("Diameter");
        row.setIsCriticalToSafety(true);
        plan.addControlChain(row);
        plan.setCpPartName("Frame");
        open();

        // Exported as exportToPdf / exportToExcel do once a file is chosen.
        Path logo = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
        Path pdf = tmp.resolve("cp.pdf");
        Path xlsx = tmp.resolve("cp.xlsx");
        ControlPlanPdfGenerator.generateControlPlanPdf(plan, pdf, logo);
        ControlPlanExcelExporter.export(plan, xlsx, logo);
        // Every PDF file begins with the ASCII bytes %PDF, which shows a PDF was written without
        // parsing it.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4));
        try (Workbook wb = WorkbookFactory.create(xlsx.toFile())) {
            // The title cell is built from the part name set above.
            assertEquals("Control Plan for Frame", wb.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            // Row index 12 is where the test expects the first control chain; cell 4 holds the
            // product characteristic, and cell 6 an X for the safety flag, the only flag set on
            // this row.
            Row data = wb.getSheetAt(0).getRow(12);
            DataFormatter f = new DataFormatter();
            assertEquals("Diameter", f.formatCellValue(data.getCell(4)));
            assertEquals("X", f.formatCellValue(data.getCell(6)));
        }

        onFx(() -> {
            ((Button) id("btnSaveOnly")).fire();
            ((TextField) id("txtPartName")).setText("Frame 2");
            answerDialog(pane -> press(pane, ButtonType.YES));
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        // One save comes from Save Only and one from the close prompt.
        assertEquals(2, saves);
        assertFalse(stage.isShowing());
        assertTrue(dirty > 0);
    }
}
