/*
 * Drives a fixed-size window whose eight text areas, four contrast and four change fields, edit
 * the D2 difference-and-change text of an EightD report. setEightD undoes the previous report's
 * bindings, then binds each area two-way to its report property and reports every change through
 * the dirty hook. The caller supplies the owner stage, the save action and the dirty hook.
 * Save-and-close shuts the window only when the save action does not throw.
 */
package com.velletor.controllers;

import com.velletor.eightd.EightD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class DifferenceAndChangeAnalysisWindowController {

    @FXML private AnchorPane root;

    @FXML private Button btnSaveOnly;
    @FXML private Button btnSaveExit;

    @FXML private TextArea txtDiffContrast1;
    @FXML private TextArea txtDiffChange1;
    @FXML private TextArea txtDiffContrast2;
    @FXML private TextArea txtDiffChange2;
    @FXML private TextArea txtDiffContrast3;
    @FXML private TextArea txtDiffChange3;
    @FXML private TextArea txtDiffContrast4;
    @FXML private TextArea txtDiffChange4;

    private Image icSave, icExit;

    private Stage ownerStage;
    private EightD report;
    /**
     * Both hooks default to no-ops so they can run without null checks, and the setters restore
     * the no-op when given null.
     */
    private Runnable saveAction = () -> {};
    private Runnable dirtyHook = () -> {};

    // Undo actions for the current report's bindings, run before binding another report
    private final List<Runnable> bindingCleanups = new ArrayList<>();

    /**
     * Runs after FXML injection; a button or icon missing from the layout is skipped rather than
     * causing a failure.
     */
    @FXML
    private void initialize() {
        loadIcons();
        configureButtons();
        applyDefaultTooltips();
    }

    public void setOwnerStage(Stage stage) {
        this.ownerStage = stage;
        if (stage != null) stage.setResizable(false);
    }

    public void setSaveAction(Runnable saveAction) {
        this.saveAction = (saveAction != null) ? saveAction : () -> {};
    }

    public void setDirtyHook(Runnable dirtyHook) {
        this.dirtyHook = (dirtyHook != null) ? dirtyHook : () -> {};
    }

    public void setEightD(EightD report) {
        // Undoing first keeps the old report's properties from staying tied to these areas; with a
        // null report the areas stay unbound and keep whatever text they last showed.
        clearBindings();
        this.report = report;
        if (report == null) return;

        bindTextArea(txtDiffContrast1, report.d2DiffContrast1Property());
        bindTextArea(txtDiffChange1, report.d2DiffChange1Property());
        bindTextArea(txtDiffContrast2, report.d2DiffContrast2Property());
        bindTextArea(txtDiffChange2, report.d2DiffChange2Property());
        bindTextArea(txtDiffContrast3, report.d2DiffContrast3Property());
        bindTextArea(txtDiffChange3, report.d2DiffChange3Property());
        bindTextArea(txtDiffContrast4, report.d2DiffContrast4Property());
        bindTextArea(txtDiffChange4, report.d2DiffChange4Property());
    }

    private void clearBindings() {
        bindingCleanups.forEach(Runnable::run);
        bindingCleanups.clear();
    }

    /**
     * On binding, the area takes the property's current value, which changes only the area. The
     * dirty listener on the property therefore fires only for later edits, whether typed in the
     * area or made on the report.
     */
    private void bindTextArea(TextArea area, StringProperty property) {
        if (area == null || property == null) return;
        area.textProperty().bindBidirectional(property);
        ChangeListener<String> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        // Each binding records its own undo, so clearBindings detaches exactly what was attached.
        bindingCleanups.add(() -> {
            area.textProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    private void markDirty() {
        if (dirtyHook != null) dirtyHook.run();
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
     * Keeps a tooltip already set with non-blank text, for example from the FXML, and adds the
     * fallback only otherwise.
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
     * Returns null when the icon resource is absent or cannot be read; icon then yields no graphic
     * and the button shows without one. The image is scaled to fit within size by size, keeping
     * its ratio, with smoothing.
     */
    private Image loadIcon(String name, double size) {
        try (var stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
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
        if (runSave()) {
            closeWindow();
        }
    }

    /**
     * Returns whether the window may close. With no report there is nothing to save, so it reports
     * success. Any exception from the save action is shown in an error dialog that blocks until
     * dismissed, and the method then reports failure.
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
            if (ownerStage != null) alert.initOwner(ownerStage);
            alert.showAndWait();
            return false;
        }
    }

    /**
     * Falls back to the window holding the root pane when no owner stage was given.
     */
    private void closeWindow() {
        Stage s = ownerStage;
        if (s == null && root != null && root.getScene() != null) {
            s = (Stage) root.getScene().getWindow();
        }
        if (s != null) s.close();
    }
}
