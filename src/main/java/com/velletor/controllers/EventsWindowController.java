/*
 * Runs a dialog for editing a report's list of dated events in a table with date, description, who
 * and where columns. FXML injects the controls, `initialize` loads icons, wires the buttons, sets
 * up the columns and fills in tooltips. The caller then passes in the report with `setEightD` and
 * supplies the save and dirty callbacks. Cell edits, adding or removing a row, and any change to
 * the bound event list all run the dirty hook. `bindingCleanups` holds undo steps, so binding a
 * new report detaches the listener from the old one.
 */
package com.velletor.controllers;

import com.velletor.controllers.util.LocalDatePickerTableCell;
import com.velletor.eightd.EightD;
import com.velletor.eightd.EightDEvent;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class EventsWindowController {

    @FXML
    private AnchorPane root;
    @FXML
    private Button btnSaveOnly;
    @FXML
    private Button btnSaveExit;

    @FXML
    private Button btnAddEvent;
    @FXML
    private Button btnDeleteEvent;

    @FXML
    private TableView<EightDEvent> tblEvents;
    @FXML
    private TableColumn<EightDEvent, LocalDate> colEventDate;
    @FXML
    private TableColumn<EightDEvent, String> colEventDescription;
    @FXML
    private TableColumn<EightDEvent, String> colEventWho;
    @FXML
    private TableColumn<EightDEvent, String> colEventWhere;

    private Image icSave;
    private Image icExit;
    private Image icPlus;
    private Image icTrash;

    private Stage ownerStage;
    private EightD report;

    /**
     * Defaults to a no-op so `runSave` and `markDirty` can call it unconditionally, and the
     * setters turn a null argument back into a no-op.
     */
    private Runnable saveAction = () -> {};
    private Runnable dirtyHook = () -> {};
    /**
     * Each entry removes one listener registered on the current report; `clearBindings` runs them
     * all and empties the list before any rebinding.
     */
    private final List<Runnable> bindingCleanups = new ArrayList<>();

    @FXML
    private void initialize() {
        // Icons must load before `configureButtons`, which reads the icon fields; in the other
        // order every button graphic would be null.
        loadIcons();
        configureButtons();
        configureTable();
        applyDefaultTooltips();
    }

    public void setOwnerStage(Stage stage) {
        this.ownerStage = stage;
        if (stage != null) stage.setResizable(false);
    }

    public void setSaveAction(Runnable saveAction) {
        this.saveAction = (saveAction == null) ? () -> {} : saveAction;
    }

    public void setDirtyHook(Runnable dirtyHook) {
        this.dirtyHook = (dirtyHook == null) ? () -> {} : dirtyHook;
    }

    public void setEightD(EightD report) {
        // Detaches the previous report's list listener first, so edits to an old report no longer
        // mark this window dirty.
        clearBindings();
        this.report = report;

        if (tblEvents != null) {
            // The table shows the report's own list, so row edits, additions and removals change
            // the report directly.
            tblEvents.setItems(report == null ? FXCollections.observableArrayList() : report.getEvents());
        }

        if (report != null && report.getEvents() != null) {
            // Add and remove change this list, so they reach the dirty hook through this listener
            // as well as through their own `markDirty` call.
            ListChangeListener<EightDEvent> listener = change -> markDirty();
            report.getEvents().addListener(listener);
            // The lambda captures the report passed in, not the field, so it still targets that
            // report's list after `report` is reassigned.
            bindingCleanups.add(() -> report.getEvents().removeListener(listener));
        }

        updateDeleteState();
    }

    private void clearBindings() {
        for (Runnable r : bindingCleanups) r.run();
        bindingCleanups.clear();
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

        if (btnAddEvent != null) {
            btnAddEvent.setOnAction(e -> addEvent());
            btnAddEvent.setGraphic(icon(icPlus, 14));
        }
        if (btnDeleteEvent != null) {
            btnDeleteEvent.setOnAction(e -> removeSelectedEvent());
            btnDeleteEvent.setGraphic(icon(icTrash, 14));
        }
    }

    private void configureTable() {
        if (tblEvents == null) return;

        tblEvents.setEditable(true);
        // With cell selection on, `getSelectedItem` still yields the row of the selected cell,
        // which is what delete uses.
        tblEvents.getSelectionModel().setCellSelectionEnabled(true);
        tblEvents.setPlaceholder(new Label("No events added."));

        if (colEventDate != null) {
            colEventDate.setEditable(true);
            // Binding to the event's property means the cell shows later changes to the date made
            // outside the table.
            colEventDate.setCellValueFactory(c -> c.getValue().dateProperty());
            colEventDate.setCellFactory(col -> new LocalDatePickerTableCell<>());
            colEventDate.setOnEditCommit(event -> {
                EightDEvent item = event.getRowValue();
                if (item == null) return;
                item.setDate(event.getNewValue());
                markDirty();
            });
        }

        configureTextColumn(colEventDescription, EightDEvent::descriptionProperty);
        configureTextColumn(colEventWho, EightDEvent::whoProperty);
        configureTextColumn(colEventWhere, EightDEvent::whereProperty);

        tblEvents.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> updateDeleteState());
    }

    private void configureTextColumn(TableColumn<EightDEvent, String> column,
                                     Function<EightDEvent, StringProperty> propertyFactory) {
        if (column == null) return;
        column.setEditable(true);
        // The same accessor serves for display and for writing back on commit, so each column
        // reads and writes one property.
        column.setCellValueFactory(c -> propertyFactory.apply(c.getValue()));
        column.setCellFactory(TextFieldTableCell.forTableColumn());
        column.setOnEditCommit(event -> {
            EightDEvent row = event.getRowValue();
            if (row == null) return;
            // A null commit is stored as an empty string, so the property is never set to null
            // from the table.
            String value = event.getNewValue() == null ? "" : event.getNewValue();
            propertyFactory.apply(row).set(value);
            markDirty();
        });
    }

    private void addEvent() {
        if (report == null || report.getEvents() == null) return;
        EightDEvent event = new EightDEvent();
        report.getEvents().add(event);
        if (tblEvents != null) {
            // Selecting the new row enables Delete right away, and scrolling brings a row appended
            // past the visible area into view.
            tblEvents.getSelectionModel().select(event);
            tblEvents.scrollTo(event);
        }
        updateDeleteState();
        markDirty();
    }

    private void removeSelectedEvent() {
        if (report == null || report.getEvents() == null || tblEvents == null) return;
        EightDEvent selected = tblEvents.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        // Removes by `List.remove(Object)`, so only the first element equal to the selection is
        // taken out.
        report.getEvents().remove(selected);
        updateDeleteState();
        markDirty();
    }

    private void updateDeleteState() {
        if (btnDeleteEvent == null) return;
        // Delete is disabled unless a report is bound and a row is selected; for example, right
        // after `setEightD` with nothing selected it stays off.
        boolean disabled = report == null
                || tblEvents == null
                || tblEvents.getSelectionModel() == null
                || tblEvents.getSelectionModel().getSelectedItem() == null;
        btnDeleteEvent.setDisable(disabled);
    }

    private void markDirty() {
        if (dirtyHook != null) dirtyHook.run();
    }

    private void applyDefaultTooltips() {
        ensureTooltip(btnSaveOnly, "Save");
        ensureTooltip(btnSaveExit, "Save and close");
        ensureTooltip(btnAddEvent, "Add event");
        ensureTooltip(btnDeleteEvent, "Remove selected event");
    }

    private void ensureTooltip(Button btn, String fallbackText) {
        if (btn == null) return;
        Tooltip tip = btn.getTooltip();
        // Keeps a tooltip given in FXML unless it is missing or blank, so only unset buttons get
        // the default text.
        if (tip == null || tip.getText() == null || tip.getText().isBlank()) {
            btn.setTooltip(new Tooltip(fallbackText));
        }
    }

    private void loadIcons() {
        icSave = loadIcon("save", 18);
        icExit = loadIcon("exit", 18);
        icPlus = loadIcon("plus", 14);
        icTrash = loadIcon("trash", 14);
    }

    private Image loadIcon(String name, double size) {
        // Reads `/icons/<name>.png` from the classpath, so "save" becomes `/icons/save.png`,
        // scaled to fit an 18 by 18 box with ratio kept and smoothing on. A missing file gives
        // null, and `icon` then returns null, leaving the button without a graphic.
        try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            if (stream == null) return null;
            return new Image(stream, size, size, true, true);
        } catch (IOException e) {
            return null;
        }
    }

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
        if (runSave()) closeWindow();
    }

    private boolean runSave() {
        // With no report bound there is nothing to save; returning true lets Save and close simply
        // close the window.
        if (report == null) return true;
        try {
            saveAction.run();
            return true;
        } catch (Exception ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Save error");
            alert.setHeaderText("Failed to save project");
            alert.setContentText(ex.getMessage());
            if (ownerStage != null) alert.initOwner(ownerStage);
            alert.showAndWait();
            return false;
        }
    }

    private void closeWindow() {
        Stage stage = ownerStage;
        // Falls back to the window holding `root` when no owner stage was set; that cast assumes
        // the scene sits in a `Stage`.
        if (stage == null && root != null && root.getScene() != null) {
            stage = (Stage) root.getScene().getWindow();
        }
        if (stage != null) stage.close();
    }
}
