/*
 * Provides the JavaFX controller for a containment form: its text fields, date picker and
 * inventory table edit the D3 containment values of one EightD report. setEightD first runs the
 * cleanups from any earlier report. It then binds each control two ways to the report's properties
 * and rebuilds the report's inventory list into one row per fixed location. Listeners on that list
 * and on each row's quantity properties recompute a separate bold "Total" row and call the dirty
 * hook. The table shows a copy of the report rows with the total row appended, and editing that
 * row is refused. Both save buttons run the injected save action, and Save and Exit closes the
 * window only if that action does not throw.
 */
package com.velletor.controllers;

import com.velletor.eightd.EightD;
import com.velletor.eightd.EightDContainmentInventoryRow;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.converter.DefaultStringConverter;
import javafx.util.converter.IntegerStringConverter;

/**
 * Controller da janela EightD - Containment.
 */
public class ContainmentWindowController {

    /**
     * Defines the inventory locations, in display order; ensureFixedInventoryRows rebuilds the
     * report's row list to exactly these 15 entries, matching each by exact, case-sensitive string
     * equality.
     */
    private static final List<String> FIXED_LOCATIONS = List.of(
            "At Customer",
            "In Transit to Customer",
            "Customer Service Parts Operations",
            "Finished Goods",
            "Assembly Lines",
            "Other Work In Process",
            "Lineside storage",
            "Rework Areas",
            "Scrap Bins",
            "Material storage racks",
            "Warehouse",
            "In transit from supplier",
            "Supplier location",
            "Supplier location (sub-supplier in transit to supplier)",
            "Other"
    );

    @FXML private AnchorPane root;
    @FXML private Button btnSaveOnly;
    @FXML private Button btnSaveExit;

    @FXML private TextField txtContainmentChampion;
    @FXML private TextField txtIssueNumber;
    @FXML private DatePicker dpContainmentDate;
    @FXML private TextField txtProductName;
    @FXML private TextField txtPartNumber;
    @FXML private TextArea txtProductNonconformance;
    @FXML private TextArea txtContainmentInstructions;
    @FXML private TextField txtSegregateTo;
    @FXML private TextField txtIdentificationConforming;
    @FXML private TextField txtIdentificationNonConforming;
    @FXML private TextField txtQualityManager;

    @FXML private TableView<EightDContainmentInventoryRow> tblInventory;
    @FXML private TableColumn<EightDContainmentInventoryRow, String> colLocation;
    @FXML private TableColumn<EightDContainmentInventoryRow, Integer> colPotentialQty;
    @FXML private TableColumn<EightDContainmentInventoryRow, Integer> colQtyFound;
    @FXML private TableColumn<EightDContainmentInventoryRow, Integer> colSuspectQty;
    @FXML private TableColumn<EightDContainmentInventoryRow, String> colLotChecked;
    @FXML private TableColumn<EightDContainmentInventoryRow, String> colResponsible;

    /**
     * Holds what the table displays: the report's rows plus totalRow at the end, kept apart so the
     * total row is never stored in the report's own list.
     */
    private final ObservableList<EightDContainmentInventoryRow> tableRows = FXCollections.observableArrayList();
    /**
     * Created once and reused for every report; updateTotals only overwrites its quantities and
     * text.
     */
    private final EightDContainmentInventoryRow totalRow = new EightDContainmentInventoryRow("Total", true);

    /**
     * Each entry undoes one binding or listener made for the current report; clearBindings runs
     * and empties them before another report is bound.
     */
    private final List<Runnable> bindingCleanups = new ArrayList<>();
    /**
     * Kept separate from bindingCleanups because row listeners are dropped and reattached on every
     * change to the row list, not only when the report changes.
     */
    private final List<Runnable> rowListenerCleanups = new ArrayList<>();

    private Image icSave;
    private Image icExit;

    private Stage ownerStage;
    private EightD report;
    private Runnable saveAction = () -> { };
    /**
     * Runs on every edit the controller sees, including each keystroke in a bound field and each
     * quantity change.
     */
    private Runnable dirtyHook = () -> { };

    /**
     * Icons must load before configureButtons, which turns them into button graphics; with a null
     * image the button simply gets no graphic.
     */
    @FXML
    private void initialize() {
        loadIcons();
        configureButtons();
        configureTable();
        applyDefaultTooltips();
    }

    public void setOwnerStage(Stage stage) {
        this.ownerStage = stage;
        if (stage != null) {
            // The owner stage is also the first choice for closing the window and the owner of the
            // save error alert.
            stage.setResizable(false);
        }
    }

    public void setSaveAction(Runnable saveAction) {
        // A null action is replaced by a no-op so runSave never needs a null check.
        this.saveAction = saveAction == null ? () -> { } : saveAction;
    }

    /**
     * A null hook is replaced by a no-op, as with the save action.
     */
    public void setDirtyHook(Runnable dirtyHook) {
        this.dirtyHook = dirtyHook == null ? () -> { } : dirtyHook;
    }

    public void setEightD(EightD report) {
        // Unbinding comes first so the old report's properties stop mirroring the controls before
        // the new ones are bound; the form fields keep their last text, since nothing here resets
        // them.
        clearBindings();
        this.report = report;
        // With no report the table is emptied and the totals are zeroed, and no bindings or
        // listeners stay attached.
        if (report == null) {
            rebuildTableRows();
            updateTotals();
            return;
        }

        bindTextField(txtContainmentChampion, report.d3ContainmentChampionProperty());
        bindTextField(txtIssueNumber, report.d3ContainmentIssueNumberProperty());
        bindDate(dpContainmentDate, report.d3ContainmentDateProperty());
        bindTextField(txtProductName, report.d3ContainmentProductNameProperty());
        bindTextField(txtPartNumber, report.d3ContainmentPartNumberProperty());
        bindTextArea(txtProductNonconformance, report.d3ContainmentProductNonconformanceProperty());
        bindTextArea(txtContainmentInstructions, report.d3ContainmentInstructionsProperty());
        bindTextField(txtSegregateTo, report.d3ContainmentSegregateToProperty());
        bindTextField(txtIdentificationConforming, report.d3ContainmentIdentificationConformingProperty());
        bindTextField(txtIdentificationNonConforming, report.d3ContainmentIdentificationNonConformingProperty());
        bindTextField(txtQualityManager, report.d3ContainmentQualityManagerProperty());

        // The rows are normalised before the list listener is added, so the clear and the 15 adds
        // done here do not each trigger a rebuild and a dirty mark.
        ensureFixedInventoryRows(report.getD3ContainmentInventoryRows());
        bindInventoryRows(report.getD3ContainmentInventoryRows());
        rebuildTableRows();
        updateTotals();
    }

    private void clearBindings() {
        bindingCleanups.forEach(Runnable::run);
        bindingCleanups.clear();
        clearRowListeners();
    }

    private void clearRowListeners() {
        rowListenerCleanups.forEach(Runnable::run);
        rowListenerCleanups.clear();
    }

    /**
     * The listener goes on the property after the bind, so the initial copy of the property's
     * value into the field does not mark the report dirty; only later changes, such as typing, do.
     */
    private void bindTextField(TextField field, StringProperty property) {
        if (field == null || property == null) return;
        field.textProperty().bindBidirectional(property);
        ChangeListener<String> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            field.textProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    private void bindTextArea(TextArea area, StringProperty property) {
        if (area == null || property == null) return;
        area.textProperty().bindBidirectional(property);
        ChangeListener<String> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            area.textProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    private void bindDate(DatePicker picker, ObjectProperty<LocalDate> property) {
        if (picker == null || property == null) return;
        picker.valueProperty().bindBidirectional(property);
        ChangeListener<LocalDate> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            picker.valueProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    /**
     * Keeps the first row found for each non-blank location, skipping null rows and total rows,
     * then refills the list in FIXED_LOCATIONS order with those rows or new empty ones. For
     * example, rows "Warehouse" (qty 5), "Warehouse" (qty 9) and "Custom" become 15 rows: the
     * qty-5 Warehouse row keeps its data, while the duplicate and "Custom" are dropped.
     */
    private void ensureFixedInventoryRows(ObservableList<EightDContainmentInventoryRow> rows) {
        if (rows == null) return;
        Map<String, EightDContainmentInventoryRow> existing = new LinkedHashMap<>();
        for (EightDContainmentInventoryRow row : rows) {
            if (row == null || row.isTotalRow()) continue;
            String location = row.getLocation();
            if (location == null || location.isBlank()) continue;
            if (!existing.containsKey(location)) {
                existing.put(location, row);
            }
        }

        // Clearing and refilling the same list keeps the report's list instance, which
        // bindInventoryRows then listens to.
        rows.clear();

        for (String location : FIXED_LOCATIONS) {
            EightDContainmentInventoryRow row = existing.get(location);
            if (row == null) {
                row = new EightDContainmentInventoryRow(location);
            }
            row.setLocation(location);
            row.setTotalRow(false);
            rows.add(row);
        }
    }

    /**
     * Any structural change to the list, whether an add, remove or replace, reattaches the row
     * listeners, rebuilds the displayed copy, recomputes totals and marks the report dirty.
     */
    private void bindInventoryRows(ObservableList<EightDContainmentInventoryRow> rows) {
        if (rows == null) return;
        attachRowListeners(rows);
        ListChangeListener<EightDContainmentInventoryRow> listListener = change -> {
            attachRowListeners(rows);
            rebuildTableRows();
            updateTotals();
            markDirty();
        };
        rows.addListener(listListener);
        bindingCleanups.add(() -> rows.removeListener(listListener));
    }

    /**
     * Earlier row listeners are removed first, so a row still present after a list change is not
     * counted twice. One listener instance watches all three quantity properties of a row, and the
     * total row is skipped so that setting totals does not recurse.
     */
    private void attachRowListeners(ObservableList<EightDContainmentInventoryRow> rows) {
        clearRowListeners();
        if (rows == null) return;
        for (EightDContainmentInventoryRow row : rows) {
            if (row == null || row.isTotalRow()) continue;
            ChangeListener<Number> qtyListener = (obs, oldV, newV) -> {
                updateTotals();
                markDirty();
            };
            row.potentialQtyProperty().addListener(qtyListener);
            row.qtyFoundProperty().addListener(qtyListener);
            row.suspectQtyProperty().addListener(qtyListener);
            rowListenerCleanups.add(() -> {
                row.potentialQtyProperty().removeListener(qtyListener);
                row.qtyFoundProperty().removeListener(qtyListener);
                row.suspectQtyProperty().removeListener(qtyListener);
            });
        }
    }

    private void configureButtons() {
        if (btnSaveOnly != null) {
            btnSaveOnly.setOnAction(e -> onSaveOnly());
            btnSaveOnly.setGraphic(icon(icSave, 18));
        }
        if (btnSaveExit != null) {
            btnSaveExit.setOnAction(e -> onSaveAndExit());
            btnSaveExit.setGraphic(icon(icExit, 18));
        }
    }

    /**
     * Enables cell selection and editing, shows tableRows, and fits the columns to the table's
     * width, with the last column absorbing spare space.
     */
    private void configureTable() {
        if (tblInventory == null) return;

        tblInventory.setEditable(true);
        tblInventory.getSelectionModel().setCellSelectionEnabled(true);
        tblInventory.setItems(tableRows);
        tblInventory.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // Every column, nested ones included, is made editable first; the location column is then
        // made read-only, so this loop must stay ahead of that line or it would re-enable it.
        for (TableColumn<EightDContainmentInventoryRow, ?> column : tblInventory.getColumns()) {
            setColumnEditableRecursive(column, true);
        }

        if (colLocation != null) {
            colLocation.setSortable(false);
            colLocation.setEditable(false);
            colLocation.setCellValueFactory(c -> c.getValue().locationProperty());
            // Shows the location name right-aligned as plain, non-editable text, with null shown
            // as an empty string.
            colLocation.setCellFactory(column -> new TableCell<EightDContainmentInventoryRow, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setAlignment(Pos.CENTER_RIGHT);
                    if (empty) {
                        setText(null);
                        return;
                    }
                    setText(item == null ? "" : item);
                }
            });
        }

        configureQtyColumn(colPotentialQty, EightDContainmentInventoryRow::potentialQtyProperty);
        configureQtyColumn(colQtyFound, EightDContainmentInventoryRow::qtyFoundProperty);
        configureQtyColumn(colSuspectQty, EightDContainmentInventoryRow::suspectQtyProperty);
        configureTextColumn(colLotChecked, EightDContainmentInventoryRow::lotCheckedProperty, Pos.CENTER);
        configureTextColumn(colResponsible, EightDContainmentInventoryRow::responsibleProperty, Pos.CENTER);

        // Shows the total row in bold and resets the style on empty or reused rows, because table
        // rows are recycled between items.
        tblInventory.setRowFactory(tv -> new TableRow<EightDContainmentInventoryRow>() {
            @Override
            protected void updateItem(EightDContainmentInventoryRow item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setStyle("");
                    return;
                }
                setStyle(item.isTotalRow() ? "-fx-font-weight: bold;" : "");
            }
        });

        // F2 and a primary double-click both start editing the focused cell, since cell editing
        // does not start on its own here.
        tblInventory.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.F2) {
                startEditingSelectedInventoryCell();
                event.consume();
            }
        });

        tblInventory.setOnMouseClicked(event -> {
            if (event.getButton() != MouseButton.PRIMARY || event.getClickCount() != 2) return;
            startEditingSelectedInventoryCell();
        });
    }

    /**
     * Uses the focused cell first and falls back to the first selected cell. The column index is
     * looked up among the visible leaf columns, and an index out of range gives a null column,
     * which canEditInventoryCell rejects.
     */
    private void startEditingSelectedInventoryCell() {
        if (tblInventory == null || tblInventory.getSelectionModel() == null) return;

        int rowIndex = -1;
        int columnIndex = -1;

        if (tblInventory.getFocusModel() != null) {
            TablePosition focused = tblInventory.getFocusModel().getFocusedCell();
            if (focused != null) {
                rowIndex = focused.getRow();
                columnIndex = focused.getColumn();
            }
        }

        if ((rowIndex < 0 || columnIndex < 0)) {
            ObservableList<TablePosition> selectedCells = tblInventory.getSelectionModel().getSelectedCells();
            if (selectedCells != null && !selectedCells.isEmpty()) {
                TablePosition first = selectedCells.get(0);
                if (first != null) {
                    rowIndex = first.getRow();
                    columnIndex = first.getColumn();
                }
            }
        }

        if (rowIndex < 0 || columnIndex < 0) return;

        TableColumn<EightDContainmentInventoryRow, ?> column = null;
        if (columnIndex >= 0 && columnIndex < tblInventory.getVisibleLeafColumns().size()) {
            column = tblInventory.getVisibleLeafColumn(columnIndex);
        }

        if (!canEditInventoryCell(rowIndex, column)) return;

        // Selects and focuses the cell before calling edit, so the editor opens on the cell the
        // user sees highlighted.
        tblInventory.requestFocus();
        tblInventory.getSelectionModel().clearAndSelect(rowIndex, column);
        if (tblInventory.getFocusModel() != null) {
            tblInventory.getFocusModel().focus(rowIndex, column);
        }
        tblInventory.edit(rowIndex, column);
    }

    /**
     * Allows editing only when the table and the column are editable, the row index is inside the
     * displayed items and the row is not the total row; since totalRow is appended last, the last
     * index is always refused.
     */
    private boolean canEditInventoryCell(int rowIndex, TableColumn<EightDContainmentInventoryRow, ?> column) {
        if (tblInventory == null || column == null) return false;
        if (rowIndex < 0 || !tblInventory.isEditable() || !column.isEditable()) return false;

        ObservableList<EightDContainmentInventoryRow> items = tblInventory.getItems();
        if (items == null || rowIndex >= items.size()) return false;

        EightDContainmentInventoryRow row = items.get(rowIndex);
        return row != null && !row.isTotalRow();
    }

    private void setColumnEditableRecursive(TableColumn<EightDContainmentInventoryRow, ?> column, boolean editable) {
        if (column == null) return;
        column.setEditable(editable);
        for (TableColumn<EightDContainmentInventoryRow, ?> child : column.getColumns()) {
            setColumnEditableRecursive(child, editable);
        }
    }

    /**
     * asObject exposes the row's IntegerProperty as an Integer-valued property for the
     * TextFieldTableCell, which parses typed text with IntegerStringConverter.
     */
    private void configureQtyColumn(TableColumn<EightDContainmentInventoryRow, Integer> column,
                                    Function<EightDContainmentInventoryRow, IntegerProperty> propertyFactory) {
        if (column == null || propertyFactory == null) return;

        column.setSortable(false);
        column.setEditable(true);
        column.setStyle("-fx-alignment: CENTER;");
        column.setCellValueFactory(c -> propertyFactory.apply(c.getValue()).asObject());
        column.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));

        // When an edit starts on the total row, the event is consumed and the edit is cancelled on
        // a later pulse, because cancelling inside the edit-start handler itself would run while
        // the cell is still entering edit mode.
        column.setOnEditStart(event -> {
            EightDContainmentInventoryRow row = event.getRowValue();
            if (row == null || row.isTotalRow()) {
                event.consume();
                Platform.runLater(() -> {
                    if (tblInventory != null) {
                        tblInventory.edit(-1, null);
                    }
                });
            }
        });

        // Writes the value straight into the row property: null, as from blank text, becomes 0 and
        // negatives are clamped, so -5 is stored as 0 and 12 as 12.
        column.setOnEditCommit(event -> {
            EightDContainmentInventoryRow row = event.getRowValue();
            if (row == null || row.isTotalRow()) return;
            Integer newValue = event.getNewValue();
            propertyFactory.apply(row).set(newValue == null ? 0 : Math.max(0, newValue));
            updateTotals();
            markDirty();
        });
    }

    /**
     * Only Pos.CENTER changes the column style; any other alignment keeps the default, and a null
     * committed value is stored as an empty string.
     */
    private void configureTextColumn(TableColumn<EightDContainmentInventoryRow, String> column,
                                     Function<EightDContainmentInventoryRow, StringProperty> propertyFactory,
                                     Pos alignment) {
        if (column == null || propertyFactory == null) return;
        column.setSortable(false);
        column.setEditable(true);
        if (alignment == Pos.CENTER) {
            column.setStyle("-fx-alignment: CENTER;");
        }
        column.setCellValueFactory(c -> propertyFactory.apply(c.getValue()));
        column.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));

        column.setOnEditStart(event -> {
            EightDContainmentInventoryRow row = event.getRowValue();
            if (row == null || row.isTotalRow()) {
                event.consume();
                Platform.runLater(() -> {
                    if (tblInventory != null) {
                        tblInventory.edit(-1, null);
                    }
                });
            }
        });

        column.setOnEditCommit(event -> {
            EightDContainmentInventoryRow row = event.getRowValue();
            if (row == null || row.isTotalRow()) return;
            propertyFactory.apply(row).set(event.getNewValue() == null ? "" : event.getNewValue());
            markDirty();
        });
    }

    /**
     * setAll copies the report's current rows, and the total row is then reset and appended, so it
     * is always last; refresh redraws cells whose row objects did not change.
     */
    private void rebuildTableRows() {
        if (report == null || report.getD3ContainmentInventoryRows() == null) {
            tableRows.setAll();
            return;
        }
        tableRows.setAll(report.getD3ContainmentInventoryRows());
        totalRow.setTotalRow(true);
        totalRow.setLocation("Total");
        tableRows.add(totalRow);
        if (tblInventory != null) {
            tblInventory.refresh();
        }
    }

    /**
     * Sums only non-total rows and treats negative quantities as 0; for example, found values 10,
     * -3 and 5 give a total of 15. The total row's lot and responsible texts are blanked on each
     * recount.
     */
    private void updateTotals() {
        // This branch zeroes the quantities but does not refresh the table, which rebuildTableRows
        // empties in the same case.
        if (report == null || report.getD3ContainmentInventoryRows() == null) {
            totalRow.setPotentialQty(0);
            totalRow.setQtyFound(0);
            totalRow.setSuspectQty(0);
            return;
        }
        int potential = 0;
        int found = 0;
        int suspect = 0;
        for (EightDContainmentInventoryRow row : report.getD3ContainmentInventoryRows()) {
            if (row == null || row.isTotalRow()) continue;
            potential += Math.max(0, row.getPotentialQty());
            found += Math.max(0, row.getQtyFound());
            suspect += Math.max(0, row.getSuspectQty());
        }
        totalRow.setPotentialQty(potential);
        totalRow.setQtyFound(found);
        totalRow.setSuspectQty(suspect);
        totalRow.setLotChecked("");
        totalRow.setResponsible("");
        if (tblInventory != null) {
            tblInventory.refresh();
        }
    }

    private void markDirty() {
        if (dirtyHook != null) {
            dirtyHook.run();
        }
    }

    private void applyDefaultTooltips() {
        ensureTooltip(btnSaveOnly, "Save");
        ensureTooltip(btnSaveExit, "Save and close");
    }

    /**
     * A tooltip set in FXML with non-blank text is kept; only a missing or blank one gets the
     * fallback text.
     */
    private void ensureTooltip(Button btn, String fallbackText) {
        if (btn == null) return;
        Tooltip tip = btn.getTooltip();
        if (tip == null || tip.getText() == null || tip.getText().isBlank()) {
            btn.setTooltip(new Tooltip(fallbackText));
        }
    }

    private void loadIcons() {
        icSave = loadIcon("save", 18);
        icExit = loadIcon("exit", 18);
    }

    /**
     * Loads /icons/<name>.png from the classpath, scaled to fit a size-by-size box with its ratio
     * preserved and smooth filtering; a missing resource or a read error yields null.
     */
    private Image loadIcon(String name, double size) {
        try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            if (stream == null) return null;
            return new Image(stream, size, size, true, true);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns null for a null image, so a button whose icon failed to load gets no graphic.
     */
    private ImageView icon(Image img, double size) {
        if (img == null) return null;
        ImageView iv = new ImageView(img);
        iv.setPreserveRatio(true);
        iv.setFitWidth(size);
        iv.setFitHeight(size);
        iv.setSmooth(true);
        return iv;
    }

    private void onSaveOnly() {
        runSave();
    }

    private void onSaveAndExit() {
        if (runSave()) {
            closeWindow();
        }
    }

    /**
     * With no report, the save counts as a success, so Save and Exit still closes the window. A
     * thrown exception is shown in a modal error alert and returns false, so the window stays
     * open; the alert is owned by the stage when one is known.
     */
    private boolean runSave() {
        if (report == null) return true;
        try {
            saveAction.run();
            return true;
        } catch (Exception ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Save error");
            alert.setHeaderText("Failed to save project");
            alert.setContentText(ex.getMessage());
            if (ownerStage != null) {
                alert.initOwner(ownerStage);
            }
            alert.showAndWait();
            return false;
        }
    }

    /**
     * Falls back to the window holding the root pane when no owner stage was given; that window is
     * cast to Stage.
     */
    private void closeWindow() {
        Stage stage = ownerStage;
        if (stage == null && root != null && root.getScene() != null) {
            stage = (Stage) root.getScene().getWindow();
        }
        if (stage != null) {
            stage.close();
        }
    }
}
