package com.velletor.controllers;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class DfmeaWindowController implements Initializable {

    @FXML private BorderPane root;

    @FXML private TableView<DfmeaRow> tblRows;

    private Stage ownerStage;
    private Dfmea dfmea;
    private Supplier<List<Item>> productProvider;
    private Runnable saveAction;
    /**
     * This default hook is the only place shown that sets hasUnsavedChanges to true. A replacement
     * hook must set it too, or the save prompt on close is skipped.
     */
    private Runnable dirtyHook = () -> hasUnsavedChanges = true;
    private boolean hasUnsavedChanges = false;
    private boolean programmaticClose = false;

    private final Deque<Runnable> dfmeaUndoStack = new ArrayDeque<>();

    /**
     * Deletes the selected failure chain only after the user confirms with OK. It does nothing
     * while a cell is in edit mode, or when the selected row is not in the DFMEA's chain list.
     */
    private void onDeleteSelectedChain() {
        if (!ensureEditPermission()) return;
        if (dfmea == null || tblRows == null) return;
        if (tblRows.getEditingCell() != null) return;

        DfmeaRow selected = tblRows.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        ObservableList<DfmeaRow> rows = dfmea.getFailureChains();
        if (rows == null) return;

        // The index is taken before removal because the undo step needs the row's old position.
        final int rowIndex = rows.indexOf(selected);
        if (rowIndex < 0) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete DFMEA Row");
        alert.setHeaderText("Delete selected DFMEA row?");
        alert.setContentText("This action cannot be undone.");
        alert.initOwner(ownerStage);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        dfmea.removeChain(selected);
        final int restoreIndex = rowIndex;
        // The undo step reinserts the same row object. Its index is clamped to the list size at
        // undo time, so deleting index 5 and later undoing with 3 rows left inserts at 3, the end.
        pushDfmeaUndo(() -> insertChain(selected, Math.min(restoreIndex, dfmea.getFailureChains().size()), false));

        if (dirtyHook != null) {
            dirtyHook.run();
        }
        scheduleSummaryRefresh();
        scheduleTreeRefresh();
        if (tblRows != null) {
            tblRows.refresh();
        }
    }

    /* ================= Mention columns ================= */

    private enum MentionKind { HIGHER, FOCUS, LOWER }

    private void mentionTextCol(TableColumn<DfmeaRow, String> col,
                                Function<DfmeaRow, StringProperty> textProp,
                                MentionKind kind) {
        if (col == null) return;
        col.setCellValueFactory(cd -> _lambda$mentionTextCol$0(textProp, cd));
        col.setCellFactory(tc -> _lambda$mentionTextCol$1(kind, textProp, tc));
        col.setEditable(true);
    }

    private List<Item> roots() {
        return productProvider == null ? List.of() : productProvider.get();
    }

    /* Suggestions */
    private List<Object> suggestHigher(String q) {
        // Offers PRODUCT and SYSTEM items from the whole tree, never PART. The LinkedHashSet keeps
        // tree order and keeps an item reached twice only once.
        String f = norm(q);
        LinkedHashSet<Object> out = new LinkedHashSet<>();
        for (Item r : roots()) collectToSet(r, out, f, true, true, false);
        return new ArrayList<>(out);
    }

    /**
     * The row must be non-null. The candidate set narrows as soon as a Next Higher Level item is
     * chosen.
     */
    private List<Object> suggestFocus(DfmeaRow row, String q) {
        String f = norm(q);
        Item higher = row.getNextHigherLevel();

        // no Next Higher Level selected -> allow ANY SYSTEM/PART in the product tree
        if (higher == null) {
            LinkedHashSet<Object> out = new LinkedHashSet<>();
            for (Item r : roots()) {
                collectToSet(r, out, f, false, true, true);
            }
            return new ArrayList<>(out);
        }

        // higher selected -> ONLY direct children of that higher that are SYSTEM/PART and match filter
        LinkedHashSet<Object> out = new LinkedHashSet<>();
        if (higher.getChildren() != null) {
            for (Item ch : higher.getChildren()) {
                if (ch.getType() == ItemType.SYSTEM || ch.getType() == ItemType.PART) {
                    if (matches(ch, f)) {
                        out.add(ch);
                    }
                }
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Returns an empty list when no focus element is set. Matching SYSTEM/PART children come
     * first, then characteristics; there is no de-duplication.
     */
    private List<Object> suggestLower(DfmeaRow row, String q) {
        String f = norm(q);
        Item fe = row.getFocusElement();
        List<Object> out = new ArrayList<>();
        if (fe == null) return out;

        // SYSTEM/PART children of focus element
        if (fe.getChildren() != null) {
            for (Item ch : fe.getChildren()) {
                if ((ch.getType() == ItemType.SYSTEM || ch.getType() == ItemType.PART) && matches(ch, f)) {
                    out.add(ch);
                }
            }
        }
        // CHARACTERISTICS attached to focus element
        if (fe.getCharacteristics() != null) {
            for (Characteristic c : fe.getCharacteristics()) {
                if (matches(c, f)) out.add(c);
            }
        }
        return out;
    }

    /* Collect matches into a set */
    private void collectToSet(Item it, Set<Object> out, String f,
                              boolean allowProduct, boolean allowSystem, boolean allowPart) {
        // Pre-order walk, so parents precede their descendants in the result. It descends below
        // items that are not wanted, so a PART under a filtered-out PRODUCT is still found.
        if (it == null) return;

        boolean want = (allowProduct && it.getType() == ItemType.PRODUCT)
                || (allowSystem && it.getType() == ItemType.SYSTEM)
                || (allowPart && it.getType() == ItemType.PART);

        if (want && matches(it, f)) out.add(it);

        if (it.getChildren() != null) {
            for (Item ch : it.getChildren()) {
                collectToSet(ch, out, f, allowProduct, allowSystem, allowPart);
            }
        }
    }

    /* Per-cell menu: TWO-LINE items (title + description line) */
    private void buildMentionMenuForCell(ContextMenu cm,
                                         List<Object> options,
                                         Consumer<Object> onChoose) {
        // The menu is rebuilt on every call. Separators go only between entries, so n options give
        // n-1 separators, and an empty list leaves the menu empty.
        cm.getItems().clear();

        boolean first = true;
        for (Object opt : options) {
            if (!first) {
                cm.getItems().add(new SeparatorMenuItem());
            }
            first = false;

            String title = displayName(opt);
            // case null is required because a pattern switch on a null selector throws
            // NullPointerException without it.
            String desc = switch (opt) {
                case Item it -> s(it.getFunction());
                case Characteristic ch -> formatCharacteristic(ch);
                case null -> "";
                default -> "";
            };

            Label t = new Label(title);
            t.setStyle("-fx-font-size: 12px;");

            Label d = new Label(desc);
            d.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
            d.setWrapText(true);

            VBox box = new VBox(2, t, d);

            MenuItem mi = new MenuItem();
            mi.setGraphic(box);
            mi.setMnemonicParsing(false);
            mi.setOnAction(e -> _lambda$buildMentionMenuForCell$0(onChoose, opt, e));

            cm.getItems().add(mi);
        }
    }

    /**
     * Blank descriptions get a placeholder; any other object falls back to String.valueOf, which
     * gives "null" for null.
     */
    private String displayName(Object o) {
        if (o instanceof Item it) {
            String desc = it.getDescription();
            return (desc == null || desc.isBlank()) ? "(unnamed)" : desc;
        }
        if (o instanceof Characteristic ch) {
            String desc = ch.getDescription();
            return (desc == null || desc.isBlank()) ? "(characteristic)" : desc;
        }
        return String.valueOf(o);
    }
    /**
     * A null query becomes the empty string, which matches every candidate.
     */
    private String norm(String s) { return s == null ? "" : s.trim().toLowerCase(); }

    /* Commit on selection */
    private void applySelection(MentionKind kind, DfmeaRow row, Object selected) {

        // When a higher-level Item is set, its description and function
        // fill the Next Higher Level fields if those are still empty.
        switch (kind) {
            // Non-Item selections are ignored here, but the row is still marked dirty below. Text
            // and function are filled only when blank, so typed text survives.
            case HIGHER -> {
                if (selected instanceof Item it) {
                    row.setNextHigherLevel(it);
                    // Auto-fill description if missing/empty
                    if (isBlank(row.getNextHigherLevelText())) {
                        row.setNextHigherLevelText(displayName(it));
                    }
                    // Auto-fill function if missing/empty
                    if (isBlank(row.getNextHigherLevelFunction())) {
                        row.setNextHigherLevelFunction(s(it.getFunction()));
                    }
                }
            }

            // Unlike HIGHER, focus text and function are always overwritten. The parent found also
            // overwrites all Next Higher Level fields, including typed text; a root item has no
            // parent and leaves them unchanged.
            case FOCUS -> {
                if (selected instanceof Item it) {
                    row.setFocusElement(it);
                    row.setFocusElementText(displayName(it));
                    row.setFocusElementFunctionRequirement(s(it.getFunction()));

                    // also auto-set the parent "Next Higher Level" when choosing the Focus
                    Item parent = findParentOf(it);
                    if (parent != null) {
                        row.setNextHigherLevel(parent);
                        row.setNextHigherLevelText(displayName(parent));
                        row.setNextHigherLevelFunction(s(parent.getFunction()));
                    }

                    // mark dirty + refresh the table
                    if (dirtyHook != null) dirtyHook.run();
                    if (tblRows != null) tblRows.refresh();
                }
            }

            // The selection is stored as-is before its type decides which text fields are written.
            case LOWER -> {
                row.setNextLowerLevelOrCharacteristic(selected);
                switch (selected) {
                    case Item it -> {
                        // Only a PART copies its function, and only into a blank requirement
                        // field; a SYSTEM never does.
                        if (it.getType() == ItemType.PART && isBlank(row.getNextLowerLevelFunctionRequirementOrCharacteristic())) {
                            row.setNextLowerLevelFunctionRequirementOrCharacteristic(s(it.getFunction()));
                        }
                        row.setNextLowerLevelOrCharacteristicText(displayName(it));
                    }
                    case Characteristic ch -> {
                        String formatted = formatCharacteristic(ch);
                        row.setNextLowerLevelOrCharacteristicText(formatted);
                        // A characteristic overwrites both lower-level fields with the same
                        // three-line limits text.
                        row.setNextLowerLevelFunctionRequirementOrCharacteristic(formatted);
                    }
                    default -> row.setNextLowerLevelOrCharacteristicText(displayName(selected));
                }
            }
        }

        // Runs for every kind, even when the selection was ignored.
        if (dirtyHook != null) dirtyHook.run();
        if (tblRows != null) tblRows.refresh();
    }

    /* =========================================================
       Parent lookup within product tree (for auto Next-Higher)
       ========================================================= */
    private Item findParentOf(Item target) {
        for (Item r : roots()) {
            Item p = findParentDfs(r, target, null);
            if (p != null) return p;
        }
        return null;
    }

    private Item findParentDfs(Item cur, Item target, Item parent) {
        if (cur == null) return null;
        // Identity comparison: an equal but distinct Item instance is never found.
        if (cur == target) return parent;
        if (cur.getChildren() == null) return null;
        for (Item ch : cur.getChildren()) {
            Item p = findParentDfs(ch, target, cur);
            if (p != null) return p;
        }
        return null;
    }

    /* =================== Matching helpers =================== */
    private boolean matches(Item it, String f) {
        if (it == null) return false;
        // The filter is normalised again, so un-normalised input also works. The match is a
        // case-insensitive substring of description, part number or function.
        String q = f == null ? "" : f.trim().toLowerCase();
        if (q.isEmpty()) return true;

        String desc = it.getDescription();
        String pn = it.getPartNumber();
        String func = it.getFunction();

        return (desc != null && desc.toLowerCase().contains(q))
                || (pn != null && pn.toLowerCase().contains(q))
                || (func != null && func.toLowerCase().contains(q));
    }
    private boolean matches(Characteristic ch, String f) {
        if (ch == null) return false;
        String q = f == null ? "" : f.trim().toLowerCase();
        if (q.isEmpty()) return true;

        // Characteristics match on description only.
        String desc = ch.getDescription();
        return (desc != null && desc.toLowerCase().contains(q));
    }

    private boolean isBlank(String x) { return x == null || x.trim().isEmpty(); }

    private void pushDfmeaUndo(Runnable undoAction) {
        if (undoAction == null) {
            return;
        }
        // The newest step is at the front. Beyond 50 the oldest is dropped, so a 51st push
        // discards the first one.
        dfmeaUndoStack.addFirst(undoAction);
        // keep at most 50 undo steps
        while (dfmeaUndoStack.size() > 50) {
            dfmeaUndoStack.removeLast();
        }
    }

    /**
     * Returns false when there is nothing to undo. The popped step is not kept anywhere, so there
     * is no redo.
     */
    private boolean performDfmeaUndo() {
        Runnable action = dfmeaUndoStack.pollFirst();
        if (action == null) {
            return false;
        }
        action.run();
        if (dirtyHook != null) {
            dirtyHook.run();
        }
        scheduleSummaryRefresh();
        scheduleTreeRefresh();
        if (tblRows != null) {
            tblRows.refresh();
        }
        return true;
    }

    /**
     * Prefers the focused cell, then the first selected cell. The copy keeps the row index and
     * column, not the row object, so restoring goes by position.
     */
    private TablePosition<DfmeaRow, ?> captureDfmeaFocus() {
        if (tblRows == null) {
            return null;
        }
        TableView.TableViewFocusModel<DfmeaRow> focusModel = tblRows.getFocusModel();
        if (focusModel != null) {
            TablePosition<DfmeaRow, ?> focused = focusModel.getFocusedCell();
            if (focused != null && focused.getTableColumn() != null && focused.getRow() >= 0) {
                return new TablePosition<>(tblRows, focused.getRow(), focused.getTableColumn());
            }
        }
        TableView.TableViewSelectionModel<DfmeaRow> selectionModel = tblRows.getSelectionModel();
        if (selectionModel != null) {
            ObservableList<TablePosition<DfmeaRow, ?>> cells = selectionModel.getSelectedCells();
            if (!cells.isEmpty()) {
                TablePosition<DfmeaRow, ?> first = cells.get(0);
                if (first != null && first.getTableColumn() != null && first.getRow() >= 0) {
                    return new TablePosition<>(tblRows, first.getRow(), first.getTableColumn());
                }
            }
        }
        return null;
    }

    private void restoreDfmeaFocus(TablePosition<DfmeaRow, ?> snapshot) {
        if (tblRows == null || snapshot == null) {
            return;
        }
        ObservableList<DfmeaRow> items = tblRows.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        // Clamped into range: row 7 with 5 items gives 4.
        int row = Math.max(0, Math.min(snapshot.getRow(), items.size() - 1));
        TableColumn<DfmeaRow, ?> column = snapshot.getTableColumn();
        List<TableColumn<DfmeaRow, ?>> visible = new ArrayList<>(tblRows.getVisibleLeafColumns());
        if (visible.isEmpty()) {
            return;
        }
        // A hidden or null column falls back to the first visible column.
        if (column == null || !visible.contains(column)) {
            int idx = tblRows.getVisibleLeafIndex(column);
            if (idx < 0 || idx >= visible.size()) {
                idx = 0;
            }
            column = visible.get(idx);
        }
        TableView.TableViewSelectionModel<DfmeaRow> selectionModel = tblRows.getSelectionModel();
        TableView.TableViewFocusModel<DfmeaRow> focusModel = tblRows.getFocusModel();
        if (selectionModel != null) {
            selectionModel.clearAndSelect(row, column);
        }
        if (focusModel != null) {
            focusModel.focus(row, column);
        }
    }

    private String formatCharacteristic(Characteristic ch) {
        // Text wins over the numeric value; a NaN number yields an empty value after its label. A
        // blank target text with 10.50 gives "Nominal: 10.5".
        String nominal = valueWithFallback(ch.getTargetValueText(), ch.getTargetValue());
        String usl = valueWithFallback(ch.getUpperLimitText(), ch.getUpperLimit());
        String lsl = valueWithFallback(ch.getLowerLimitText(), ch.getLowerLimit());
        StringBuilder sb = new StringBuilder();
        sb.append("Nominal: ").append(nominal).append("\n");
        sb.append("Upper Specification Limit: ").append(usl).append("\n");
        sb.append("Lower Specification Limit: ").append(lsl);
        return sb.toString();
    }

    private String valueWithFallback(String text, double numeric) {
        if (text != null && !text.isBlank()) {
            return text.trim();
        }
        if (Double.isNaN(numeric)) {
            return "";
        }
        return formatNumber(numeric);
    }

    private String formatNumber(double value) {
        String result = Double.toString(value);
        // Scientific notation is returned unchanged, because stripping zeros from "1.0E10" would
        // give "1.0E1".
        if (result.indexOf('E') >= 0 || result.indexOf('e') >= 0) {
            return result;
        }
        // Only numbers with a decimal point are trimmed, so "100" is never cut to "1". For
        // example, 2.0 becomes "2" and 0.250 becomes "0.25".
        if (result.indexOf('.') >= 0) {
            while (result.endsWith("0")) {
                result = result.substring(0, result.length() - 1);
            }
            if (result.endsWith(".")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /* =================== Date column =================== */
    private void datePickerCol(TableColumn<DfmeaRow, LocalDate> col,
                               Function<DfmeaRow, ObjectProperty<LocalDate>> getter) {
        if (col == null) return;
        col.setCellValueFactory(cd -> _lambda$datePickerCol$0(getter, cd));
        col.setCellFactory(tc -> _lambda$datePickerCol$1(getter, tc));
    }

    @SafeVarargs
    private void centerCells(TableColumn<?, ?>... cols) {
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            @SuppressWarnings("unchecked")
            TableColumn<?, ?> col = (TableColumn<?, ?>) c;
            col.setStyle("-fx-alignment: CENTER;");
        }
    }

    /* =================== AP columns & listeners =================== */
    private void readOnlyApCol(TableColumn<DfmeaRow, DfmeaRow.ActionPriority> col,
                               Function<DfmeaRow, ObjectProperty<DfmeaRow.ActionPriority>> getter) {
        if (col == null) return;
        col.setEditable(false);
        col.setCellValueFactory(cd -> _lambda$readOnlyApCol$0(getter, cd));
        col.setCellFactory(tc -> _lambda$readOnlyApCol$1(tc));
    }

    /**
     * One listener watches the base and current S/O/D. Each call adds new listeners, so attaching
     * twice to a row doubles the updates. The immediate computation also runs the dirty hook.
     */
    private void attachApListeners(DfmeaRow r) {
        ChangeListener<Object> l = (obs, ov, nv) -> updateApFromSOD(r);
        r.severityProperty().addListener(l);
        r.occurrenceProperty().addListener(l);
        r.detectionProperty().addListener(l);

        // watch CURRENT fields too
        r.currentSeverityProperty().addListener(l);
        r.currentOccurrenceProperty().addListener(l);
        r.currentDetectionProperty().addListener(l);

        updateApFromSOD(r);
    }

    private void updateApFromSOD(DfmeaRow r) {
        // BASE AP
        Integer s0 = r.getSeverity() != null ? r.getSeverity().getValue() : null;
        Integer o0 = r.getOccurrence() != null ? r.getOccurrence().getValue() : null;
        Integer d0 = r.getDetection() != null ? r.getDetection().getValue() : null;
        // The base AP is written only when all three ratings exist; otherwise the previous value
        // stays.
        if (s0 != null && o0 != null && d0 != null) {
            r.setActionPriority(getAp(s0, o0, d0));
        }

        // CURRENT AP
        Integer sc = r.getCurrentSeverity() != null ? r.getCurrentSeverity().getValue() : null;
        Integer oc = r.getCurrentOccurrence() != null ? r.getCurrentOccurrence().getValue() : null;
        Integer dc = r.getCurrentDetection() != null ? r.getCurrentDetection().getValue() : null;
        if (sc != null && oc != null && dc != null) {
            r.setCurrentActionPriority(getAp(sc, oc, dc));
        } else {
            // leave current AP blank if any of CURRENT S/O/D are missing
            r.setCurrentActionPriority(null);
        }

        if (dirtyHook != null) dirtyHook.run();
        if (tblRows != null) tblRows.refresh();
    }

    @FXML
    private void onSaveOnly() {
        if (!ensureEditPermission()) return;
        performSave(false);
    }

    private void onSaveAndExit() {
        if (!ensureEditPermission()) return;
        performSave(true);
    }

    private void performSave(boolean closeAfter) {
        // Ends any open cell edit before saving.
        commitPendingEdits();
        try {
            if (saveAction != null) {
                saveAction.run();
            }
            // Cleared only when saveAction does not throw; on failure the window stays open. A
            // null saveAction still counts as saved.
            hasUnsavedChanges = false;
            if (closeAfter) {
                closeWindow();
            }
        } catch (Exception ex) {
            System.err.println("[DFMEA] Save failed: " + ex.getMessage());
            new Alert(Alert.AlertType.ERROR, "Failed to save DFMEA:\n" + ex.getMessage()).showAndWait();
        }
    }

    private void commitPendingEdits() {
        if (tblRows != null && tblRows.getEditingCell() != null) {
            tblRows.edit(-1, null);
        }
    }

    /**
     * Prefers ownerStage, else the window showing root; without either it does nothing.
     * Stage.close does not fire a close request, so the close handler is not re-entered.
     */
    private void closeWindow() {
        Window target = null;
        if (ownerStage != null) {
            target = ownerStage;
        } else if (root != null && root.getScene() != null) {
            target = root.getScene().getWindow();
        }
        if (target == null) {
            return;
        }
        programmaticClose = true;
        if (target instanceof Stage stage) {
            stage.close();
        } else {
            target.hide();
        }
    }

    private void installCloseHandler() {
        if (ownerStage == null) {
            return;
        }
        ownerStage.setOnCloseRequest(evt -> _lambda$installCloseHandler$0(evt));
    }

    /**
     * Without unsaved changes it closes directly. Yes saves and closes, staying open if the save
     * fails. No discards the flag and closes. No result leaves the window open.
     */
    private void promptSaveBeforeClose() {
        if (!hasUnsavedChanges) {
            closeWindow();
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Save changes?");
        confirm.setHeaderText("Do you want to save before closing?");
        confirm.setContentText("Select Yes to save the current DFMEA.");
        confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        if (ownerStage != null) {
            confirm.initOwner(ownerStage);
        }
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.YES) {
                performSave(true);
            } else if (result == ButtonType.NO) {
                hasUnsavedChanges = false;
                closeWindow();
            }
        });
    }

}
