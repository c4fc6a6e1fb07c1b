/*
 * Edits one process tree in a JavaFX window: a TreeView mirrors a ProcessItem with its nested
 * child items and parameters, and a two-column table shows and edits the properties of the
 * selected node. Each selection change updates which add and delete buttons are enabled and
 * rebuilds the property rows from scratch, and edits write straight into the domain objects before
 * markDirty is called. The host wires it with setOwnerStage, setSaveAction, setDirtyHook and
 * setProjectProcesses, then calls setProcessRoot, which builds the tree and clears the unsaved
 * flag. Saving runs the host's save action, and closing the owner window asks whether to save
 * while the unsaved flag is set.
 */
package com.velletor.controllers;

import com.velletor.controllers.ProductTreeManagerController.PropertyRow;
import com.velletor.controllers.ProductTreeManagerController.PropertyRowBoolean;
import com.velletor.controllers.ProductTreeManagerController.PropertyRowMultiline;
import com.velletor.processItem.Ishikawa;
import com.velletor.processItem.Parameter;
import com.velletor.processItem.ProcessCategory;
import com.velletor.processItem.ProcessItem;
import com.velletor.processItem.ProcessStructureCloner;
import com.velletor.processItem.ProcessType;
import com.velletor.processItem.ValueCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.DefaultStringConverter;

/**
 * Editor for one process tree: operations under a process, activities under an operation and
 * parameters under any of them (the same rules as {@link ProcessExchangeController}).
 */
public class ProcessTreeManagerController {

    // FXML
    @FXML private BorderPane root;
    @FXML private TreeView<Object> tree;
    @FXML private Button btnAddOperation, btnAddActivity, btnAddParameter, btnDelete;
    @FXML private Button btnProcessExchange;
    @FXML private Button btnSaveOnly, btnSaveExit;
    @FXML private TableView<PropertyRow> tblDetails;
    @FXML private TableColumn<PropertyRow, String> colProp, colValue;

    // Hooks / state
    private Runnable saveAction;
    /**
     * Starts as a no-op so markDirty can run before any host hook is set; markDirty sets the
     * unsaved flag itself either way.
     */
    private Runnable dirtyHook = () -> {};
    /**
     * Owner of every alert and of the exchange dialog, and the window that the close handler
     * watches; when null, closing falls back to the window of the root pane's scene.
     */
    private Stage owner;
    private ProcessItem processRoot;
    /**
     * Immutable copy of the host's list; empty means the exchange dialog is offered only the open
     * process.
     */
    private List<ProcessItem> projectProcesses = List.of();
    /**
     * Set by markDirty and by the wrapped dirty hook; cleared by a successful save, by answering
     * No at the close prompt and by setProcessRoot.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * Lets the next close request pass the handler without a prompt; set by closeWindow and
     * cleared by the handler when it sees the flag.
     */
    private boolean programmaticClose = false;
    /**
     * The value cell that most recently entered edit mode, kept so performSave can commit text the
     * user is still typing.
     */
    private PropertyValueCell editingValueCell;

    // Icons
    private Image icProcess, icParameter;

    // ---------- Wiring ----------
    public void setSaveAction(Runnable r) { this.saveAction = r; }

    /**
     * Every hook call also sets the unsaved flag. A null hook becomes a no-op.
     */
    public void setDirtyHook(Runnable r) {
        // The wrapper is built once here, so a later call replaces the earlier hook rather than
        // chaining onto it.
        Runnable delegate = (r == null) ? () -> {} : r;
        this.dirtyHook = () -> {
            hasUnsavedChanges = true;
            delegate.run();
        };
    }

    public void setOwnerStage(Stage owner) {
        this.owner = owner;
        // The close handler can be installed only once an owner exists, so it is installed here
        // rather than in initialize.
        installCloseHandler();
    }

    public void setProcessRoot(ProcessItem processRoot) {
        this.processRoot = processRoot;
        // Building the tree selects its root, which fires the selection listener and fills the
        // details table.
        rebuildTree();
        // A freshly opened process starts out with no unsaved changes.
        hasUnsavedChanges = false;
    }

    public void setProjectProcesses(List<ProcessItem> processes) {
        // A null list becomes empty, and the copy means later changes to the caller's list are not
        // seen here.
        this.projectProcesses = (processes == null) ? List.of() : List.copyOf(processes);
    }

    private void markDirty() {
        hasUnsavedChanges = true;
        dirtyHook.run();
    }

    private Image loadIcon(String name) {
        // Icons are read from the class path under /icons; a missing resource or a read error
        // yields null, and iv then turns null into no graphic.
        try (InputStream is = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            // The image is decoded at 24 by 24 with its aspect ratio kept and smooth scaling, so
            // smaller uses such as 16 or 20 are only shrunk further.
            return is == null ? null : new Image(is, 24, 24, true, true);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Fits the image inside a size-by-size square without distorting it; a fresh ImageView is
     * needed for each use because a node can have only one parent.
     */
    private ImageView iv(Image img, double size) {
        if (img == null) return null;
        ImageView v = new ImageView(img);
        v.setPreserveRatio(true);
        v.setFitWidth(size);
        v.setFitHeight(size);
        v.setSmooth(true);
        return v;
    }

    // ---------- Init ----------
    @FXML
    private void initialize() {
        // Both icons are kept in fields because every tree cell draws one of them on each update.
        icProcess = loadIcon("process");
        icParameter = loadIcon("characteristic");

        btnAddOperation.setTooltip(new Tooltip("Add an Operation under a Process"));
        btnAddActivity.setTooltip(new Tooltip("Add an Activity under an Operation"));
        btnAddParameter.setTooltip(new Tooltip("Add a Parameter under a Process, Operation or Activity"));
        btnDelete.setTooltip(new Tooltip("Remove selected node"));
        btnProcessExchange.setTooltip(new Tooltip("Open Process Exchange"));
        btnSaveOnly.setTooltip(new Tooltip("Save changes without closing"));
        btnSaveExit.setTooltip(new Tooltip("Save and close the current process"));

        btnAddOperation.setGraphic(iv(icProcess, 20));
        // The activity button reuses the process icon at 16 instead of 20, which marks it as one
        // level further down.
        btnAddActivity.setGraphic(iv(icProcess, 16));
        btnAddParameter.setGraphic(iv(icParameter, 20));
        btnDelete.setGraphic(iv(loadIcon("trash"), 20));
        btnProcessExchange.setGraphic(iv(loadIcon("import"), 16));
        btnSaveOnly.setGraphic(iv(loadIcon("save"), 20));
        btnSaveExit.setGraphic(iv(loadIcon("exit"), 20));

        btnAddOperation.setOnAction(e -> onAddOperation());
        btnAddActivity.setOnAction(e -> onAddActivity());
        btnAddParameter.setOnAction(e -> onAddParameter());
        btnDelete.setOnAction(e -> onDeleteSelected());
        btnProcessExchange.setOnAction(e -> openProcessExchangeWindow());
        btnSaveOnly.setOnAction(e -> onSaveOnly());
        btnSaveExit.setOnAction(e -> onSaveAndExit());

        // Tree cells are never edited in place; names change only through the Description row of
        // the details table.
        tree.setEditable(false);
        tree.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(Object val, boolean empty) {
                super.updateItem(val, empty);
                if (empty || val == null) {
                    setText(null);
                    setGraphic(null);
                } else if (val instanceof ProcessItem it) {
                    // A blank or missing description shows as "(unnamed)" so that the node can
                    // still be seen and selected.
                    setText(safe(it.getDescription()));
                    setGraphic(iv(icProcess, 24));
                } else if (val instanceof Parameter p) {
                    setText(safe(p.getDescription()));
                    setGraphic(iv(icParameter, 24));
                } else {
                    setText(String.valueOf(val));
                    setGraphic(null);
                }
            }
        });
        // Button states are updated before the rows are rebuilt; the new item is null when the
        // selection is cleared, which leaves the table empty.
        tree.getSelectionModel().selectedItemProperty().addListener((obs, ot, nt) -> {
            updateButtons();
            rebuildDetails(nt);
        });
        // The context menu invokes the same handlers as the toolbar, so both paths apply the same
        // rules.
        tree.setContextMenu(buildContextMenu());

        // Details table: only the Value column is editable.
        tblDetails.setEditable(true);
        // The label column is fixed text; only the value column goes through the custom cell,
        // which decides per row whether and how it can be edited.
        colProp.setCellValueFactory(cd -> cd.getValue().labelProperty());
        colProp.setEditable(false);
        colProp.setSortable(false);
        colValue.setCellValueFactory(cd -> cd.getValue().valueProperty());
        colValue.setSortable(false);
        colValue.setCellFactory(col -> new PropertyValueCell());
        // Committing text edits goes through commitRow, which writes the value to the model,
        // refreshes the tree labels and marks the tree dirty.
        colValue.setOnEditCommit(ev -> commitRow(ev.getRowValue(), ev.getNewValue()));

        // Run once here while nothing is selected, so every add button and the delete button start
        // out disabled.
        updateButtons();
    }

    private ContextMenu buildContextMenu() {
        MenuItem miAddOperation = new MenuItem("Add Operation");
        miAddOperation.setOnAction(ev -> onAddOperation());
        MenuItem miAddActivity = new MenuItem("Add Activity");
        miAddActivity.setOnAction(ev -> onAddActivity());
        MenuItem miAddParameter = new MenuItem("Add Parameter");
        miAddParameter.setOnAction(ev -> onAddParameter());
        MenuItem miDuplicate = new MenuItem("Duplicate");
        miDuplicate.setOnAction(ev -> onDuplicateNode());
        MenuItem miDelete = new MenuItem("Delete");
        miDelete.setOnAction(ev -> onDeleteSelected());
        MenuItem miSave = new MenuItem("Save & Exit");
        miSave.setOnAction(ev -> onSaveAndExit());

        ContextMenu menu = new ContextMenu(miAddOperation, miAddActivity, miAddParameter,
                new SeparatorMenuItem(), miDuplicate, new SeparatorMenuItem(), miDelete,
                new SeparatorMenuItem(), miSave);
        // The buttons already follow the selection; the menu copies their state. Duplicating
        // needs a parent process item, which rules out the root.
        menu.setOnShowing(ev -> {
            TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
            miAddOperation.setDisable(btnAddOperation.isDisable());
            miAddActivity.setDisable(btnAddActivity.isDisable());
            miAddParameter.setDisable(btnAddParameter.isDisable());
            miDelete.setDisable(btnDelete.isDisable());
            // For example, selecting an activity under an operation enables Duplicate, while
            // selecting the root disables it because it has no parent item.
            miDuplicate.setDisable(sel == null || sel.getParent() == null
                    || !(sel.getParent().getValue() instanceof ProcessItem));
        });
        return menu;
    }

    private void openProcessExchangeWindow() {
        try {
            // The exchange view is loaded from the class path each time, so every open creates a
            // new dialog with its own controller.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velletor/ProcessExchange.fxml"));
            Parent content = loader.load();
            ProcessExchangeController controller = loader.getController();
            Stage dialog = new Stage();
            dialog.setTitle("Process Exchange");
            dialog.setResizable(false);

            controller.setOwnerStage(dialog);
            controller.setSaveAction(saveAction);
            controller.setDestinationProcess(processRoot);
            // With no project list, the exchange dialog is offered just the open process.
            List<ProcessItem> available = projectProcesses.isEmpty()
                    ? (processRoot == null ? List.of() : List.of(processRoot))
                    : projectProcesses;
            controller.setAvailableProcesses(available);
            // When the exchange dialog changes the destination process, the tree is rebuilt from
            // the model and the change counts as unsaved.
            controller.setChangeHook(() -> {
                rebuildTree();
                markDirty();
            });

            // The same owner lookup as closeWindow: the stage set by the host first, otherwise the
            // window that holds this view.
            Window ownerWindow = owner != null ? owner
                    : (root != null && root.getScene() != null ? root.getScene().getWindow() : null);
            if (ownerWindow != null) {
                dialog.initOwner(ownerWindow);
                // Window-modal blocks only the owner window while the dialog is open; without an
                // owner the dialog is not modal at all.
                dialog.initModality(Modality.WINDOW_MODAL);
            }
            dialog.setScene(new Scene(content));
            dialog.sizeToScene();
            // show returns at once, so any later changes arrive only through the change hook.
            dialog.show();
        } catch (IOException ex) {
            showError("Failed to open Process Exchange window", ex);
        }
    }

    private void showError(String message, Exception ex) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(message);
        // A null exception gives empty content, while an exception without a message shows the
        // text "null".
        alert.setContentText(ex == null ? "" : String.valueOf(ex.getMessage()));
        if (owner != null) alert.initOwner(owner);
        alert.showAndWait();
    }

    private boolean ensureEditPermission() {
        return true;
    }

    // ---------- Tree building ----------
    private void rebuildTree() {
        if (processRoot == null) {
            tree.setRoot(null);
            return;
        }
        // New TreeItems are built, so the selection is restored by its domain object, or falls
        // back to the root.
        TreeItem<Object> previous = tree.getSelectionModel().getSelectedItem();
        // The whole TreeItem structure is built again from the model, so earlier TreeItem
        // references no longer belong to the tree.
        TreeItem<Object> rootTi = buildNode(processRoot);
        rootTi.setExpanded(true);
        tree.setRoot(rootTi);
        // The old selection is matched by identity on the domain object, so a parameter that still
        // exists is selected again, while one that was removed leaves the root selected.
        TreeItem<Object> target = previous == null ? null : findTreeItemByValue(rootTi, previous.getValue());
        tree.getSelectionModel().select(target == null ? rootTi : target);
    }

    /** Child process items come first, then the parameters as leaves. */
    private TreeItem<Object> buildNode(Object val) {
        TreeItem<Object> ti = new TreeItem<>(val);
        if (val instanceof ProcessItem it) {
            // Recursion follows the model's nesting, so a process with two operations that each
            // hold three activities becomes a tree three levels deep.
            for (ProcessItem child : it.getChildren()) {
                ti.getChildren().add(buildNode(child));
            }
            for (Parameter p : it.getParameters()) {
                ti.getChildren().add(new TreeItem<>(p));
            }
        }
        return ti;
    }

    private TreeItem<Object> findTreeItemByValue(TreeItem<Object> node, Object value) {
        // Identity comparison with ==, not equals, so two parameters with the same content are
        // never mixed up.
        if (node.getValue() == value) return node;
        for (TreeItem<Object> child : node.getChildren()) {
            TreeItem<Object> found = findTreeItemByValue(child, value);
            if (found != null) return found;
        }
        return null;
    }

    // ---------- Details (property grid) ----------
    private void rebuildDetails(TreeItem<Object> sel) {
        // Any open edit is ended first, so it cannot write into the newly shown node.
        if (tblDetails.getEditingCell() != null) tblDetails.edit(-1, null);

        // A new list is built for every selection, so rows never carry over from one node to
        // another.
        ObservableList<PropertyRow> rows = FXCollections.observableArrayList();
        Object val = sel == null ? null : sel.getValue();
        if (val instanceof ProcessItem it) {
            rows.add(PropertyRow.of(it, "Description", it.getDescription()));
            rows.add(new PropertyRowMultiline(it, "Function", it.getFunction()));
            // The type is shown as its enum name, or empty when unset; commitRow ignores edits to
            // this row and the value cell refuses to open it for editing.
            rows.add(PropertyRow.of(it, "Type", it.getType() == null ? "" : it.getType().name()));
            rows.add(new PropertyRowChoice(it, "Ishikawa", it.getIshikawa(), Ishikawa.values()));
            rows.add(new PropertyRowChoice(it, "Category", it.getCategory(), ProcessCategory.values()));
            rows.add(new PropertyRowChoice(it, "Value Category", it.getValueCategory(), ValueCategory.values()));
            // Numbers are shown in Java's double form, so a time of 5 appears as "5.0".
            rows.add(PropertyRow.of(it, "Time", String.valueOf(it.getTime())));
            rows.add(PropertyRow.of(it, "Distance", String.valueOf(it.getDistance())));
        } else if (val instanceof Parameter p) {
            rows.add(PropertyRow.of(p, "Description", p.getDescription()));
            rows.add(PropertyRow.of(p, "Target Value", p.getTargetValueText()));
            rows.add(PropertyRow.of(p, "Lower Specification Limit", p.getLowerLimitText()));
            rows.add(PropertyRow.of(p, "Upper Specification Limit", p.getUpperLimitText()));
            // The four flag rows have no text value to commit; they act through the bound checkbox
            // instead.
            addBoolRow(rows, p, "Attribute", p.attributeProperty());
            addBoolRow(rows, p, "Critical to Safety", p.criticalToSafetyProperty());
            addBoolRow(rows, p, "Critical to Quality", p.criticalToQualityProperty());
            addBoolRow(rows, p, "Critical to Process", p.criticalToProcessProperty());
        }
        tblDetails.setItems(rows);
    }

    /** The checkbox row is bound both ways to the model flag, so only the dirty mark is added. */
    private void addBoolRow(ObservableList<PropertyRow> rows, Parameter owner, String label, BooleanProperty prop) {
        PropertyRowBoolean r = new PropertyRowBoolean(owner, label, prop);
        // Every change of the flag marks the tree dirty, whether it comes from a click or from the
        // row's binding.
        r.booleanProperty().addListener((o, ov, nv) -> markDirty());
        rows.add(r);
    }

    private void commitRow(PropertyRow row, String value) {
        // The Type row is read-only; the type is set only when a node is added.
        if (row == null || isTypeRow(row)) return;
        // A null value is stored as an empty string, so the domain never receives null from this
        // path.
        row.valueProperty().set(value == null ? "" : value);
        applyRowToDomain(row);
        // Refreshing redraws the tree labels, so an edited Description shows in the tree at once.
        tree.refresh();
        markDirty();
    }

    private void applyRowToDomain(PropertyRow row) {
        String v = row.valueProperty().get();
        if (row.getOwner() instanceof ProcessItem it) {
            // The labels here must match those set in rebuildDetails character for character; an
            // unmatched label falls to default and changes nothing.
            switch (row.labelProperty().get()) {
                case "Description" -> it.setDescription(v);
                case "Function" -> it.setFunction(v);
                // Choice rows hold an enum constant's name, and valueOf turns it back into the
                // constant.
                case "Ishikawa" -> it.setIshikawa(Ishikawa.valueOf(v));
                case "Category" -> it.setCategory(ProcessCategory.valueOf(v));
                case "Value Category" -> it.setValueCategory(ValueCategory.valueOf(v));
                // Text that is not a number keeps the old value, and the row shows it again.
                case "Time" -> {
                    // For example, typing "abc" into a time of 3.0 keeps 3.0 and puts "3.0" back
                    // in the row, while typing "2,5" stores 2.5.
                    it.setTime(parseNumber(v, it.getTime()));
                    row.valueProperty().set(String.valueOf(it.getTime()));
                }
                case "Distance" -> {
                    it.setDistance(parseNumber(v, it.getDistance()));
                    row.valueProperty().set(String.valueOf(it.getDistance()));
                }
                default -> { }
            }
        } else if (row.getOwner() instanceof Parameter p) {
            switch (row.labelProperty().get()) {
                case "Description" -> p.setDescription(v);
                case "Target Value" -> p.setTargetValueText(v);
                case "Lower Specification Limit" -> p.setLowerLimitText(v);
                case "Upper Specification Limit" -> p.setUpperLimitText(v);
                default -> { }
            }
        }
    }

    // ---------- Actions ----------
    private void onAddOperation() {
        // An operation may only sit under an item whose normalized type is PROCESS, which is
        // always true of the open root.
        addProcessItem(ProcessType.OPERATION, ProcessType.PROCESS, "An Operation can only be added under a Process.");
    }

    private void onAddActivity() {
        // An activity may only sit under an operation; activities take no child items.
        addProcessItem(ProcessType.ACTIVITY, ProcessType.OPERATION, "An Activity can only be added under an Operation.");
    }

    private void addProcessItem(ProcessType type, ProcessType parentType, String error) {
        if (!ensureEditPermission()) return;
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        // Nothing happens when no node or a parameter is selected; the disabled buttons normally
        // prevent both cases.
        if (sel == null || !(sel.getValue() instanceof ProcessItem parent)) return;
        // The type check is repeated here because the handlers can be reached from the context
        // menu as well as from the buttons.
        if (normalizedType(parent) != parentType) { info("Error", "Process Tree Error", error); return; }

        ProcessItem child = new ProcessItem();
        child.setType(type);
        child.setDescription(type == ProcessType.OPERATION ? "New Operation" : "New Activity");
        // The model is updated first and the tree node added afterwards, so the new node is
        // already present in the model when the selection listener reads it.
        parent.addChild(child);
        // Child items sit before the parameters in the tree, as buildNode orders them.
        addAndSelect(sel, parent.getChildren().size() - 1, buildNode(child));
    }

    private void onAddParameter() {
        if (!ensureEditPermission()) return;
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null || !(sel.getValue() instanceof ProcessItem parent)) return;

        Parameter param = new Parameter("New Parameter");
        parent.addParameter(param);
        // Parameters come last in buildNode, so appending at the end of the tree children matches
        // the model order.
        addAndSelect(sel, sel.getChildren().size(), new TreeItem<>(param));
    }

    private void addAndSelect(TreeItem<Object> parentNode, int index, TreeItem<Object> node) {
        // Inserting directly instead of rebuilding the tree keeps the expansion state of every
        // other node.
        parentNode.getChildren().add(index, node);
        parentNode.setExpanded(true);
        // Selecting the new node refreshes the buttons and the details table, ready for renaming
        // it.
        tree.getSelectionModel().select(node);
        // Each add and duplicate counts as an unsaved change.
        markDirty();
    }

    private void onDuplicateNode() {
        if (!ensureEditPermission()) return;
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null) return;
        TreeItem<Object> parentTi = sel.getParent();
        // The root has no parent, so it cannot be duplicated.
        if (parentTi == null || !(parentTi.getValue() instanceof ProcessItem parent)) return;

        TreeItem<Object> newNode;
        if (sel.getValue() instanceof ProcessItem it) {
            // The copy is a deep copy of the item with its own children and parameters, so editing
            // it leaves the original unchanged.
            ProcessItem clone = ProcessStructureCloner.cloneProcessItem(it);
            // For example, duplicating the second of three operations puts the copy at model index
            // 2, directly after the original.
            parent.getChildren().add(parent.getChildren().indexOf(it) + 1, clone);
            newNode = buildNode(clone);
        } else if (sel.getValue() instanceof Parameter p) {
            Parameter clone = ProcessStructureCloner.cloneParameter(p);
            // Parameters are copied the same way, and the copy goes directly after the original in
            // the parent's parameter list.
            parent.getParameters().add(parent.getParameters().indexOf(p) + 1, clone);
            newNode = new TreeItem<>(clone);
        } else {
            return;
        }
        // The copy is placed right after the original, in the tree as in the model.
        addAndSelect(parentTi, parentTi.getChildren().indexOf(sel) + 1, newNode);
    }

    private void onDeleteSelected() {
        if (!ensureEditPermission()) return;
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null) return;
        // The root is refused by identity with the open process, matching the disabled Delete
        // button.
        if (sel.getValue() == processRoot) {
            info("Error", "Process Tree Error", "Cannot delete the Process root.");
            return;
        }
        TreeItem<Object> parentTi = sel.getParent();
        if (parentTi == null || !(parentTi.getValue() instanceof ProcessItem parent)) return;
        // Declining the confirmation leaves both the model and the tree untouched.
        if (!confirm("Delete selected node? This cannot be undone.")) return;

        if (sel.getValue() instanceof ProcessItem it) {
            parent.removeChild(it);
        } else if (sel.getValue() instanceof Parameter p) {
            parent.removeParameter(p);
        }
        // The node is removed from both the model and the tree, so no rebuild is needed and the
        // other nodes keep their expansion state.
        parentTi.getChildren().remove(sel);
        // Selecting the parent keeps the buttons and details table pointing at a node that still
        // exists.
        tree.getSelectionModel().select(parentTi);
        markDirty();
    }

    private void onSaveOnly() {
        if (!ensureEditPermission()) return;
        performSave();
    }

    private void onSaveAndExit() {
        if (!ensureEditPermission()) return;
        // The window closes only when the save succeeded; after a failure it stays open and the
        // unsaved flag stays set.
        if (performSave()) {
            closeWindow();
        }
    }

    private boolean performSave() {
        // Any open cell edit in the details table is committed before saving.
        if (editingValueCell != null && editingValueCell.isEditing()
                && editingValueCell.getGraphic() instanceof TextInputControl t) {
            // The text field or text area still holds text that has not been committed, and
            // committing it here sends it through commitRow into the model before the save runs.
            editingValueCell.commitEdit(t.getText());
        }
        // Any edit that is still open, for example in a cell that was never recorded, is ended so
        // that it cannot write after the save.
        if (tblDetails.getEditingCell() != null) tblDetails.edit(-1, null);
        try {
            if (saveAction != null) saveAction.run();
            // The flag is cleared only when the save action returns without throwing.
            hasUnsavedChanges = false;
            return true;
        } catch (Exception ex) {
            // Any exception from the save action is shown and reported as failure instead of
            // leaving this method.
            new Alert(Alert.AlertType.ERROR, "Failed to save:\n" + ex.getMessage()).showAndWait();
            return false;
        }
    }

    private void closeWindow() {
        Window window = owner != null ? owner
                : (root != null && root.getScene() != null ? root.getScene().getWindow() : null);
        // With neither an owner nor an attached scene there is nothing to close, and the flag is
        // left unset.
        if (window == null) return;
        programmaticClose = true;
        window.hide();
    }

    private void installCloseHandler() {
        // Without an owner stage no close handler is installed, so closing the window directly
        // never prompts.
        if (owner == null) return;
        owner.setOnCloseRequest(evt -> {
            // A close started by this controller goes through once without a prompt.
            if (programmaticClose) {
                programmaticClose = false;
                return;
            }
            // Consuming the event keeps the window open; the prompt then decides whether to close
            // it through closeWindow.
            evt.consume();
            promptSaveBeforeClose();
        });
    }

    private void promptSaveBeforeClose() {
        // With nothing unsaved the window closes at once without a dialog.
        if (!hasUnsavedChanges) {
            closeWindow();
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Save changes?");
        confirm.setHeaderText("Do you want to save before closing?");
        confirm.setContentText("Select Yes to save the current Process Tree.");
        confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        if (owner != null) confirm.initOwner(owner);

        // Dismissing the dialog without an answer leaves the window open.
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.YES) {
                if (performSave()) closeWindow();
            } else if (result == ButtonType.NO) {
                // Choosing No discards the changes by clearing the flag, so the close goes ahead
                // and the model keeps the edits that were not saved.
                hasUnsavedChanges = false;
                closeWindow();
            }
        });
    }

    private void updateButtons() {
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        Object v = sel == null ? null : sel.getValue();
        // Only process items have a normalized type; a parameter or an empty selection gives null.
        ProcessType t = (v instanceof ProcessItem it) ? normalizedType(it) : null;
        btnAddOperation.setDisable(t != ProcessType.PROCESS);
        btnAddActivity.setDisable(t != ProcessType.OPERATION);
        // For example, an operation enables Add Activity and Add Parameter, the root enables Add
        // Operation and Add Parameter, and a parameter enables only Delete.
        btnAddParameter.setDisable(t == null);
        btnDelete.setDisable(v == null || v == processRoot);
    }

    // ---------- Helpers ----------
    /** The open root always counts as a process, and a missing type as an activity. */
    private ProcessType normalizedType(ProcessItem it) {
        // The open root counts as a process whatever its stored type is, so operations can always
        // be added under it.
        if (it == processRoot) return ProcessType.PROCESS;
        // An item without a type counts as an activity, which allows parameters on it but no child
        // items.
        return it.getType() == null ? ProcessType.ACTIVITY : it.getType();
    }

    private String safe(String s) { return (s == null || s.isBlank()) ? "(unnamed)" : s; }

    private static boolean isTypeRow(PropertyRow row) { return "Type".equals(row.labelProperty().get()); }

    private static double parseNumber(String s, double fallback) {
        try {
            // A decimal comma becomes a dot, so " 1,5 " parses to 1.5; "1.234,5" becomes
            // "1.234.5", which fails to parse.
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (RuntimeException ex) {
            // A null string or unparsable text falls back, because both failures are
            // RuntimeExceptions.
            return fallback;
        }
    }

    private boolean confirm(String msg) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION, msg, ButtonType.OK, ButtonType.CANCEL);
        if (owner != null) a.initOwner(owner);
        // Only OK confirms; Cancel or closing the dialog returns false.
        return a.showAndWait().filter(bt -> bt == ButtonType.OK).isPresent();
    }

    private void info(String title, String header, String msg) {
        Alert a = new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK);
        a.setTitle(title);
        a.setHeaderText(header);
        if (owner != null) a.initOwner(owner);
        a.showAndWait();
    }

    // ---------- Helper types ----------
    /** Row picked from the constants of an enum; the value is the constant's name. */
    private static class PropertyRowChoice extends PropertyRow {
        /**
         * The constant names in declaration order, which become the combo box items.
         */
        private final List<String> options = new ArrayList<>();

        PropertyRowChoice(Object owner, String label, Enum<?> value, Enum<?>[] values) {
            super(owner);
            labelProperty().set(label);
            // An unset value shows as an empty string, which selects no item in the combo box.
            valueProperty().set(value == null ? "" : value.name());
            for (Enum<?> e : values) options.add(e.name());
        }
    }

    /** Value cell: a text field, a text area (multiline rows), a checkbox or a combo box. */
    private class PropertyValueCell extends TextFieldTableCell<PropertyRow, String> {
        private final CheckBox check = new CheckBox();
        private boolean updatingCheck = false;

        PropertyValueCell() {
            super(new DefaultStringConverter());
            // One checkbox is reused for each row this cell shows as its content changes.
            check.selectedProperty().addListener((o, ov, nv) -> {
                // Only user clicks reach the row; updateItem's sync is skipped.
                if (!updatingCheck && currentRow() instanceof PropertyRowBoolean b) b.booleanProperty().set(nv);
            });
        }

        @Override
        public void startEdit() {
            PropertyRow row = currentRow();
            // Checkbox and choice rows edit through their own controls and the Type row is
            // read-only, so none of them opens a text editor.
            if (row == null || row instanceof PropertyRowBoolean || row instanceof PropertyRowChoice || isTypeRow(row)) return;
            super.startEdit();
            // The check on isEditing matters because the table can refuse the edit, and in that
            // case the cell should not be recorded.
            if (isEditing()) editingValueCell = this;
            if (isEditing() && row.isMultiline()) {
                // Enter makes a new line; leaving the text area commits it.
                TextArea area = new TextArea(getItem());
                area.setWrapText(true);
                area.setPrefRowCount(3);
                area.focusedProperty().addListener((o, was, now) -> {
                    // Losing focus commits, because Enter in a text area adds a line instead of
                    // committing.
                    if (!now && isEditing()) commitEdit(area.getText());
                });
                setGraphic(area);
                area.requestFocus();
            }
        }

        @Override
        public void updateItem(String item, boolean empty) {
            // For plain text rows the parent class draws the text; the branches below replace it
            // with a control.
            super.updateItem(item, empty);
            PropertyRow row = empty ? null : currentRow();
            setWrapText(row != null && row.isMultiline());
            if (row instanceof PropertyRowBoolean b) {
                updatingCheck = true;
                // Setting the checkbox fires its listener, and the guard keeps that listener from
                // writing back to the row.
                check.setSelected(b.booleanProperty().get());
                updatingCheck = false;
                setText(null);
                setGraphic(check);
            } else if (row instanceof PropertyRowChoice c) {
                // A new combo box is created on each update, so no listener from an earlier row
                // remains on it.
                ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList(c.options));
                combo.setMaxWidth(Double.MAX_VALUE);
                // The value is set before the listener, so drawing the cell is not an edit.
                combo.setValue(item);
                combo.valueProperty().addListener((o, ov, nv) -> {
                    // The check against the row's current value means choosing the same constant
                    // again does not mark the tree dirty.
                    if (nv != null && !nv.equals(c.valueProperty().get())) commitRow(c, nv);
                });
                setText(null);
                setGraphic(combo);
            }
        }

        private PropertyRow currentRow() {
            // The cell reaches its row object through the table row, which is null until the cell
            // is placed in a row.
            TableRow<PropertyRow> r = getTableRow();
            return r == null ? null : r.getItem();
        }
    }
}
