/*
 * Edits the "is / is not" contrast fields of an EightD report through eight text areas and four
 * check boxes, each bound in both directions to a report property. setEightD first undoes the
 * bindings of any earlier report and then binds the new one. Each binding also adds a listener
 * that runs the dirty hook on every change. The save buttons run the supplied save action, show an
 * error alert if it throws, and for one button close the window on success.
 */
package com.velletor.controllers;

import com.velletor.eightd.EightD;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/** Controller for the "Is / Is Not" window. */
public class ToBeNotToBeWindowController {

    @FXML
    private AnchorPane root;

    @FXML
    private Button btnSaveOnly;
    @FXML
    private Button btnSaveExit;

    @FXML
    private TextArea txtIsWhat;
    @FXML
    private TextArea txtIsNotWhat;

    @FXML
    private TextArea txtIsWhere;
    @FXML
    private TextArea txtIsNotWhere;

    @FXML
    private TextArea txtIsWhen;
    @FXML
    private TextArea txtIsNotWhen;

    @FXML
    private TextArea txtIsHowMany;
    @FXML
    private TextArea txtIsNotHowMany;

    @FXML
    private CheckBox chkContrastWhat;
    @FXML
    private CheckBox chkContrastWhere;
    @FXML
    private CheckBox chkContrastWhen;
    @FXML
    private CheckBox chkContrastHowMany;

    private Image icSave;
    private Image icExit;

    private Stage ownerStage;
    private EightD report;
    /**
     * Both hooks default to no-ops, and their setters turn null into a no-op, so runSave and
     * markDirty never call a null Runnable.
     */
    private Runnable saveAction = () -> {
    };
    private Runnable dirtyHook = () -> {
    };

    /**
     * Holds one undo action per binding. clearBindings runs them in the order they were added and
     * then empties the list.
     */
    private final List<Runnable> bindingCleanups = new ArrayList<>();

    @FXML
    private void initialize() {
        loadIcons();
        configureButtons();
        applyDefaultTooltips();
    }

    /**
     * Besides locking the window size, the stage becomes the owner of error alerts and the first
     * choice in closeWindow.
     */
    public void setOwnerStage(Stage stage) {
        this.ownerStage = stage;
        if (stage != null) {
            stage.setResizable(false);
        }
    }

    public void setSaveAction(Runnable saveAction) {
        this.saveAction = saveAction == null ? () -> {
        } : saveAction;
    }

    public void setDirtyHook(Runnable dirtyHook) {
        this.dirtyHook = dirtyHook == null ? () -> {
        } : dirtyHook;
    }

    /**
     * Clearing first unties the controls from the earlier report's properties, so one edit does
     * not reach two reports. With a null report the controls stay unbound and keep the text they
     * last showed.
     */
    public void setEightD(EightD report) {
        clearBindings();
        this.report = report;
        if (report == null) {
            return;
        }
        bindTextArea(txtIsWhat, report.d2IsWhatProperty());
        bindTextArea(txtIsNotWhat, report.d2IsNotWhatProperty());
        bindTextArea(txtIsWhere, report.d2IsWhereProperty());
        bindTextArea(txtIsNotWhere, report.d2IsNotWhereProperty());
        bindTextArea(txtIsWhen, report.d2IsWhenProperty());
        bindTextArea(txtIsNotWhen, report.d2IsNotWhenProperty());
        bindTextArea(txtIsHowMany, report.d2IsHowManyProperty());
        bindTextArea(txtIsNotHowMany, report.d2IsNotHowManyProperty());

        bindBoolean(chkContrastWhat, report.d2WhatContrastProperty());
        bindBoolean(chkContrastWhere, report.d2WhereContrastProperty());
        bindBoolean(chkContrastWhen, report.d2WhenContrastProperty());
        bindBoolean(chkContrastHowMany, report.d2HowManyContrastProperty());
    }

    private void clearBindings() {
        bindingCleanups.forEach(Runnable::run);
        bindingCleanups.clear();
    }

    private void bindTextArea(TextArea area, javafx.beans.property.StringProperty property) {
        if (area == null || property == null) {
            return;
        }
        // Binding copies the property's current value into the text area. The listener sits on the
        // property, so loading a report does not fire it, while later edits that reach the
        // property do.
        area.textProperty().bindBidirectional(property);
        var listener = (javafx.beans.value.ChangeListener<String>) (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        // The cleanup keeps this exact area, property and listener, so it undoes only this
        // binding.
        bindingCleanups.add(() -> {
            area.textProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    /**
     * Uses the same pattern as bindTextArea for the contrast check boxes: binding copies the
     * property's value into the check box, the listener marks the report dirty, and a matching
     * cleanup is queued.
     */
    private void bindBoolean(CheckBox checkBox, javafx.beans.property.BooleanProperty property) {
        if (checkBox == null || property == null) {
            return;
        }
        checkBox.selectedProperty().bindBidirectional(property);
        var listener = (javafx.beans.value.ChangeListener<Boolean>) (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            checkBox.selectedProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    private void markDirty() {
        if (dirtyHook != null) {
            dirtyHook.run();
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

    private void applyDefaultTooltips() {
        ensureTooltip(btnSaveOnly, "Save");
        ensureTooltip(btnSaveExit, "Save and close");
    }

    /**
     * A tooltip with non-blank text, for example one set in the FXML, is kept; otherwise the
     * fallback text is installed.
     */
    private void ensureTooltip(Button btn, String fallbackText) {
        if (btn == null) {
            return;
        }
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
     * Loads /icons/<name>.png from the classpath, scaled to fit a size-by-size box while keeping
     * the aspect ratio. A missing resource or an IOException yields null.
     */
    private Image loadIcon(String name, double size) {
        try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            if (stream == null) {
                return null;
            }
            return new Image(stream, size, size, true, true);
        } catch (IOException ex) {
            return null;
        }
    }

    private ImageView icon(Image img, double size) {
        if (img == null) {
            return null;
        }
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
     * With no report loaded there is nothing to save, so it returns true and save-and-exit still
     * closes the window. If the save action throws, the error alert is owned by the owner stage
     * when one is set, and false keeps the window open.
     */
    private boolean runSave() {
        if (report == null) {
            return true;
        }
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
     * The owner stage is preferred; otherwise the window holding the root pane is used, cast to a
     * Stage.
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
