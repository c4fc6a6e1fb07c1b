/*
 * Shows a LocalDate as text in a JavaFX table cell and swaps in a DatePicker while the cell is
 * being edited. startEdit, cancelEdit and updateItem each set the text, graphic and content
 * display together, so the cell shows either the formatted text or the picker but not both. One
 * picker is reused for every edit, and picking a date or moving focus away commits its value.
 */
package com.velletor.controllers.util;

import java.time.LocalDate;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;

public class LocalDatePickerTableCell<S> extends TableCell<S, LocalDate> {
    private final DatePicker datePicker = new DatePicker();

    public LocalDatePickerTableCell() {
        setAlignment(Pos.CENTER);
        // Typed input is turned off, so values come only from the popup calendar.
        datePicker.setEditable(false);
        datePicker.setOnAction(e -> {
            if (isEditing()) {
                commitEdit(datePicker.getValue());
            }
        });
        // Losing focus also commits, and the isEditing check skips the commit when no edit is
        // active.
        datePicker.focusedProperty().addListener((obs, oldV, newV) -> {
            if (!newV && isEditing()) {
                commitEdit(datePicker.getValue());
            }
        });
        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    @Override
    public void startEdit() {
        // Only rows holding data in an editable cell, column and table can be edited; otherwise
        // super.startEdit is never called and the cell stays as text.
        if (!isEditable()
                || getTableView() == null
                || !getTableView().isEditable()
                || getTableColumn() == null
                || !getTableColumn().isEditable()
                || getTableRow() == null
                || getTableRow().isEmpty()) {
            return;
        }
        super.startEdit();
        datePicker.setValue(getItem());
        setText(null);
        setGraphic(datePicker);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        // Deferred so the popup opens after the picker has been set as the graphic.
        Platform.runLater(datePicker::show);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        setContentDisplay(ContentDisplay.TEXT_ONLY);
        // Shows the stored item again, so a date picked but not committed is dropped.
        setText(formatDate(getItem()));
    }

    @Override
    protected void updateItem(LocalDate item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
            setContentDisplay(ContentDisplay.TEXT_ONLY);
            return;
        }
        if (isEditing()) {
            datePicker.setValue(item);
            setText(null);
            setGraphic(datePicker);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        } else {
            setText(formatDate(item));
            setGraphic(null);
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }
    }

    private static String formatDate(LocalDate value) {
        // A null date becomes an empty string; other dates use LocalDate.toString, the ISO
        // year-month-day form.
        return value == null ? "" : value.toString();
    }
}
