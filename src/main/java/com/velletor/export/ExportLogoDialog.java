/*
 * Shows a modal dialog where the user picks either the default export logo or a custom image file,
 * and stores that choice through ExportLogoPreferences. prompt builds the controls and preselects
 * them from the remembered custom path. One updateState routine, run on every toggle or text
 * change, enables or disables the path field, the Browse button and OK. On OK the choice is saved
 * and a selection is returned; cancelling or closing returns null and leaves the preferences
 * unchanged.
 */
package com.velletor.export;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * A simple settings dialog for selecting which logo should be used in exported files.
 *
 * <p>Default behavior: use the CoreTools default logo.
 *
 * <p>Optional behavior: use a custom logo from an image file (PNG/JPG/JPEG).
 */
public final class ExportLogoDialog {

    /**
     * A null logoPath means the default logo was chosen; a non-null one was a regular file when OK
     * was pressed.
     */
    public record ExportLogoSelection(Path logoPath) {
    }

    private ExportLogoDialog() {
    }

    public static ExportLogoSelection prompt(Window owner) {
        Dialog<ExportLogoSelection> dialog = new Dialog<>();
        dialog.setTitle("Export Logo");
        dialog.setHeaderText("Select which logo to include in exported files (PDF/Excel)");

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (owner != null) {
            dialog.initOwner(owner);
        }

        ToggleGroup group = new ToggleGroup();

        RadioButton rbDefault = new RadioButton("Use CoreTools default logo");
        rbDefault.setToggleGroup(group);

        RadioButton rbCustom = new RadioButton("Use custom logo");
        rbCustom.setToggleGroup(group);

        TextField pathField = new TextField();
        pathField.setPromptText("Select a PNG/JPG/JPEG file...");
        pathField.setPrefColumnCount(36);

        Button browseButton = new Button("Browse...");
        // The chooser opens in the folder of the file currently typed in the field, with its name
        // preselected, when that file exists. A cancelled chooser leaves the field unchanged.
        browseButton.setOnAction(evt -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select logo image");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Images (*.png, *.jpg, *.jpeg)", "*.png", "*.jpg", "*.jpeg"),
                    new FileChooser.ExtensionFilter("PNG (*.png)", "*.png"),
                    new FileChooser.ExtensionFilter("JPEG (*.jpg, *.jpeg)", "*.jpg", "*.jpeg")
            );

            Path current = safePath(pathField.getText());
            if (current != null && Files.exists(current)) {
                File parent = current.toFile().getParentFile();
                if (parent != null && parent.isDirectory()) {
                    chooser.setInitialDirectory(parent);
                }
                chooser.setInitialFileName(current.getFileName().toString());
            }

            File selected = owner != null
                    ? chooser.showOpenDialog(owner)
                    : chooser.showOpenDialog(null);
            if (selected != null) {
                pathField.setText(selected.getAbsolutePath());
            }
        });

        // Load remembered settings.
        Path remembered = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
        // A remembered path is present only when a custom logo was saved and the file still
        // exists. If the file was deleted, the dialog opens on the default option with an empty
        // field.
        boolean rememberedCustom = remembered != null;
        if (rememberedCustom) {
            rbCustom.setSelected(true);
            pathField.setText(remembered.toString());
        } else {
            rbDefault.setSelected(true);
        }

        GridPane content = new GridPane();
        content.setHgap(10);
        content.setVgap(10);
        content.setPadding(new Insets(10, 10, 10, 10));

        content.add(rbDefault, 0, 0, 3, 1);
        content.add(rbCustom, 0, 1, 3, 1);

        content.add(new Label("File:"), 0, 2);
        content.add(pathField, 1, 2);
        content.add(browseButton, 2, 2);

        dialog.getDialogPane().setContent(content);

        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);

        // In default mode OK stays enabled; in custom mode it is disabled until the field holds a
        // path to an existing regular file, so a folder or a missing file keeps it off.
        Runnable updateState = () -> {
            boolean isCustom = group.getSelectedToggle() == rbCustom;
            pathField.setDisable(!isCustom);
            browseButton.setDisable(!isCustom);

            if (!isCustom) {
                okButton.setDisable(false);
                return;
            }

            Path p = safePath(pathField.getText());
            okButton.setDisable(p == null || !Files.isRegularFile(p));
        };

        group.selectedToggleProperty().addListener((obs, oldVal, newVal) -> updateState.run());
        pathField.textProperty().addListener((obs, oldVal, newVal) -> updateState.run());
        // Run once by hand so the initial selection sets the enabled states before the dialog
        // appears; the listeners fire only on later changes.
        updateState.run();

        // The path is checked again here. If it fails, returning null makes showAndWait empty, so
        // prompt returns null as it does on cancel and nothing is saved.
        dialog.setResultConverter(button -> {
            if (button != ButtonType.OK) {
                return null;
            }

            boolean isCustom = group.getSelectedToggle() == rbCustom;
            Path customPath = isCustom ? safePath(pathField.getText()) : null;
            if (isCustom && (customPath == null || !Files.isRegularFile(customPath))) {
                return null;
            }

            if (isCustom) {
                ExportLogoPreferences.saveCustomLogo(customPath);
            } else {
                ExportLogoPreferences.saveDefaultLogo();
            }

            return new ExportLogoSelection(customPath);
        });

        return dialog.showAndWait().orElse(null);
    }

    /**
     * Path.of can throw for text the file system cannot parse; such text, like null or blank
     * input, yields null, which callers treat as no usable path.
     */
    private static Path safePath(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Path.of(raw.trim());
        } catch (Exception ex) {
            return null;
        }
    }
}
