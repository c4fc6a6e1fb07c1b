/*
 * Drives the process tree window through its FXML-loaded controller, firing the real buttons,
 * context menu items and table editors to check several behaviours: which node kinds may be added
 * where, duplication and deletion, detail editing, the exchange window, and saving on close. Each
 * test calls open() inside onFx, which loads the view, binds it to the shared root process and
 * installs save and dirty hooks that only count their calls. node() and tree() then read controls
 * from that loader's namespace by fx:id, so they work only after open(). Assertions check both the
 * ProcessItem model and the TreeView that mirrors it.
 */
package com.velletor.controllers;

import com.velletor.FxTestSupport;
import static com.velletor.FxTestSupport.answerNextDialog;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velletor.controllers.ProductTreeManagerController.PropertyRow;
import com.velletor.processItem.Ishikawa;
import com.velletor.processItem.Parameter;
import com.velletor.processItem.ProcessItem;
import com.velletor.processItem.ProcessType;

class ProcessTreeManagerControllerTest {

    private FXMLLoader loader;
    private ProcessTreeManagerController controller;
    /**
     * JUnit creates a new test instance for each test method by default, so this root starts empty
     * in every test and one test's additions never reach another.
     */
    private final ProcessItem root = new ProcessItem("Assembly", "", ProcessType.PROCESS, null);
    /**
     * Bumped by the dirty hook and save action installed in open(); tests read them to see whether
     * the controller reported a change or a save, e.g. saveCalls going 1, 2, 3 in the closing
     * test.
     */
    private int dirtyCalls;
    private int saveCalls;

    /**
     * The JavaFX toolkit must be running before any FXML is loaded or any Stage is made, so it is
     * started once for the whole class.
     */
    @BeforeAll
    static void startToolkit() {
        com.velletor.FxTestSupport.startToolkit();
    }


    /** Opens the view as the main window does, with the root selected. */
    private Parent open() throws Exception {
        loader = new FXMLLoader(getClass().getResource("/com/velletor/ProcessTreeWindow.fxml"));
        Parent ui = loader.load();
        controller = loader.getController();
        controller.setProjectProcesses(List.of(root));
        controller.setProcessRoot(root);
        // Both hooks only count, so the tests observe when the controller saves or marks the
        // project changed without any real persistence.
        controller.setSaveAction(() -> saveCalls++);
        controller.setDirtyHook(() -> dirtyCalls++);
        return ui;
    }

    @SuppressWarnings("unchecked")
    private <T> T node(String fxId) {
        // Unchecked cast: the caller's declared type decides the result type, so a wrong type
        // fails only where the value is used, and an unknown fx:id gives null from the namespace
        // map.
        return (T) loader.getNamespace().get(fxId);
    }

    private TreeView<Object> tree() {
        return node("tree");
    }

    @Test
    void addsOperationActivityAndParameterByTheRules() throws Exception {
        onFx(() -> {
            open();
            // The tree's root item holds the very same ProcessItem object, not a copy, so later
            // model checks on root see what the tree edits.
            assertSame(root, tree().getRoot().getValue());
            Button addOperation = node("btnAddOperation");
            Button addActivity = node("btnAddActivity");
            assertTrue(addActivity.isDisable(), "an activity does not go under a process");
            // The later steps show that firing adds the operation as the root's first child and
            // selects it, which is why Add Activity next targets the operation.
            addOperation.fire();
            ProcessItem operation = root.getChildren().get(0);
            assertEquals(ProcessType.OPERATION, operation.getType());
            addActivity.fire();
            ProcessItem activity = operation.getChildren().get(0);
            assertEquals(ProcessType.ACTIVITY, activity.getType());
            assertTrue(addOperation.isDisable(), "an operation does not go under an activity");
            ((Button) node("btnAddParameter")).fire();
            assertEquals(1, activity.getParameters().size());
            // The new parameter also appears as a tree node and becomes the selection.
            assertSame(activity.getParameters().get(0), tree().getSelectionModel().getSelectedItem().getValue());
            assertTrue(dirtyCalls > 0);
            return null;
        });
    }

    @Test
    void duplicatesAndDeletesButNotTheRoot() throws Exception {
        onFx(() -> {
            open();
            ((Button) node("btnAddOperation")).fire();
            ((Button) node("btnAddActivity")).fire();
            // Selects the operation, the root's first tree child, so Duplicate copies it together
            // with its activity.
            tree().getSelectionModel().select(tree().getRoot().getChildren().get(0));
            // Duplicate exists only in the tree's context menu and is found by its text, so this
            // lookup depends on the menu label staying "Duplicate".
            MenuItem duplicate = tree().getContextMenu().getItems().stream()
                    .filter(mi -> "Duplicate".equals(mi.getText())).findFirst().orElseThrow();
            duplicate.fire();
            assertEquals(2, root.getChildren().size());
            ProcessItem copy = root.getChildren().get(1);
            // The copy gets a new id but keeps its child activity, i.e. it is a deep copy appended
            // after the original.
            assertNotEquals(root.getChildren().get(0).getId(), copy.getId());
            assertEquals(1, copy.getChildren().size());

            Button delete = node("btnDelete");
            tree().getSelectionModel().select(tree().getRoot());
            // The root cannot be deleted: the button is disabled while the root is selected.
            assertTrue(delete.isDisable());
            tree().getSelectionModel().select(tree().getRoot().getChildren().get(1));
            // The OK answer is queued before firing; the assertions below show the deletion goes
            // through with it.
            answerNextDialog(ButtonType.OK);
            delete.fire();
            assertEquals(1, root.getChildren().size());
            assertFalse(root.getChildren().contains(copy));
            assertEquals(1, tree().getRoot().getChildren().size());
            return null;
        });
    }

    @Test
    void editsTheSelectedNodeDetails() throws Exception {
        onFx(() -> {
            open();
            ((Button) node("btnAddOperation")).fire();
            ProcessItem operation = root.getChildren().get(0);
            // Values are committed through the table editor, with rows found by their label, so
            // these strings must match the labels the controller shows.
            commit("Description", "Press fit");
            commit("Ishikawa", "MACHINE");
            // A comma decimal is accepted: "2,5" is stored as 2.5.
            commit("Time", "2,5");
            commit("Distance", "far");
            assertEquals("Press fit", operation.getDescription());
            assertEquals(Ishikawa.MACHINE, operation.getIshikawa());
            assertEquals(2.5, operation.getTime());
            // "far" is not a number, so the distance keeps its starting 0.0.
            assertEquals(0.0, operation.getDistance(), "text that is not a number keeps the old value");

            ((Button) node("btnAddParameter")).fire();
            Parameter param = operation.getParameters().get(0);
            // The new parameter is selected, so the details table now shows the parameter's rows,
            // including this limit.
            commit("Upper Specification Limit", "12.5");
            assertEquals(12.5, param.getUpperLimit());
            assertTrue(dirtyCalls > 0);
            return null;
        });
    }

    /** Commits a value in the details table the way the Value column's editor does. */
    private void commit(String label, String value) {
        // Scans from row 0 for the first row whose label matches; a label that is not in the table
        // runs past the last row and throws IndexOutOfBoundsException.
        TableView<PropertyRow> details = node("tblDetails");
        TableColumn<PropertyRow, String> colValue = node("colValue");
        int row = 0;
        while (!label.equals(details.getItems().get(row).labelProperty().get())) row++;
        FxTestSupport.commitCell(details, colValue, row, value);
    }

    @Test
    void exchangeCopiesFromAnotherProcess() throws Exception {
        // Builds a second process, Welding > Weld (operation) > Tack (activity), with one
        // parameter on Weld, as the exchange source.
        ProcessItem other = new ProcessItem("Welding", "", ProcessType.PROCESS, null);
        ProcessItem weld = new ProcessItem("Weld", "", ProcessType.OPERATION, null);
        ProcessItem tack = new ProcessItem("Tack", "", ProcessType.ACTIVITY, null);
        weld.addChild(tack);
        weld.addParameter(new Parameter("Current"));
        other.addChild(weld);
        onFx(() -> {
            // The manager's button opens the exchange window on this process.
            Stage stage = new Stage();
            // open() runs inside a real Stage so the manager has an owner stage when it opens the
            // exchange window.
            stage.setScene(new Scene(open()));
            controller.setOwnerStage(stage);
            // Replaces the one-process list that open() set, so the exchange also offers Welding.
            controller.setProjectProcesses(List.of(root, other));
            ((Button) node("btnProcessExchange")).fire();
            // The exchange window is found among all open windows by its title.
            Stage exchange = (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && "Process Exchange".equals(s.getTitle()))
                    .findFirst().orElseThrow();
            TreeView<?> shown = (TreeView<?>) exchange.getScene().lookup("#treeProcessDestination");
            assertSame(root, shown.getRoot().getValue());
            exchange.close();

            // A drop runs through the exchange controller's own handler.
            FXMLLoader xl = new FXMLLoader(getClass().getResource("/com/velletor/ProcessExchange.fxml"));
            xl.load();
            ProcessExchangeController x = xl.getController();
            int[] changes = {0};
            x.setDestinationProcess(root);
            x.setAvailableProcesses(List.of(root, other));
            x.setChangeHook(() -> changes[0]++);
            @SuppressWarnings("unchecked")
            TreeItem<Object> destination = ((TreeView<Object>) xl.getNamespace().get("treeProcessDestination")).getRoot();
            // dragPayload and handleDrop are private, so reflection sets the dragged item and
            // invokes the drop on the destination's root tree item.
            Field payload = ProcessExchangeController.class.getDeclaredField("dragPayload");
            Method drop = ProcessExchangeController.class.getDeclaredMethod("handleDrop", TreeItem.class);
            payload.setAccessible(true);
            drop.setAccessible(true);

            payload.set(x, tack);
            // Dropping an activity straight onto the process root is refused and returns false.
            assertFalse((boolean) drop.invoke(x, destination), "an activity does not go under a process");
            payload.set(x, weld);
            assertTrue((boolean) drop.invoke(x, destination));
            ProcessItem copy = root.getChildren().get(0);
            assertEquals("Weld", copy.getDescription());
            assertNotEquals(weld.getId(), copy.getId());
            assertEquals("Tack", copy.getChildren().get(0).getDescription());
            // Welding still has Weld, so the drop copied the operation rather than moving it; the
            // change hook fired once, for the one accepted drop.
            assertEquals(1, other.getChildren().size());
            assertEquals(1, changes[0]);
            return null;
        });
    }

    @Test
    void savesAndPromptsBeforeClosingWithUnsavedChanges() throws Exception {
        onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(open()));
            controller.setOwnerStage(stage);
            stage.show();
            // A value still being typed in the details table is saved with the click on Save.
            TableView<PropertyRow> details = node("tblDetails");
            // layout() creates the table cells so edit() can open a text field on row 0, which the
            // final assertion shows is the root's Description.
            details.layout();
            details.edit(0, node("colValue"));
            ((TextField) details.lookup(".text-field")).setText("Final assembly");
            ((Button) node("btnSaveOnly")).fire();
            assertEquals(1, saveCalls);
            assertEquals("Final assembly", root.getDescription());

            ((Button) node("btnAddOperation")).fire();
            // Adding an operation leaves unsaved changes, so the close request prompts; YES saves
            // (saveCalls 1 to 2) and the stage closes.
            answerNextDialog(ButtonType.YES);
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            assertEquals(2, saveCalls);
            assertFalse(stage.isShowing());

            // Reopened with no dialog answer queued; Save and Exit still saves (3) and closes the
            // stage.
            stage.show();
            ((Button) node("btnSaveExit")).fire();
            assertEquals(3, saveCalls);
            assertFalse(stage.isShowing());
            return null;
        });
    }
}
