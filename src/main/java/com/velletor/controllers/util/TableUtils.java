/*
 * Static helpers for JavaFX tables: ending an open cell edit, and replacing column header text
 * with graphics that wrap, rotate or take a background colour. The wrap and vertical helpers clear
 * the column text and set a StackPane as the graphic. That StackPane is the Region
 * setHeaderBackground styles, so one of them must run first.
 */
package com.velletor.controllers.util;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public final class TableUtils {

    private TableUtils() {
    }

    /**
     * Ends the table's open edit, committing a text field editor as Enter does. Editors that
     * commit on focus loss have already done so when a button is clicked.
     */
    public static void commitEditing(TableView<?> table) {
        // Fires an ActionEvent at each node matching .text-field inside the table, which commits a
        // text field editor; edit(-1, null) then ends any edit still open.
        table.lookupAll(".text-field").forEach(editor -> editor.fireEvent(new ActionEvent()));
        table.edit(-1, null);
    }

    public static void setHeaderBackground(TableColumn<?, ?> column, String color) {
        if (column == null || color == null || color.isBlank()) {
            return;
        }
        Node graphic = column.getGraphic();
        // Only a Region graphic can take the style, so a plain text header is left unchanged. Each
        // call appends another copy of the declarations to the existing inline style.
        if (graphic instanceof Region region) {
            String current = region.getStyle();
            String applied = "-fx-background-color: " + color.trim() + "; -fx-background-insets: 0; -fx-background-radius: 0;";
            region.setStyle((current == null || current.isBlank()) ? applied : current + " " + applied);
        }
    }

    public static void wrapHeader(TableColumn<?, ?> column) {
        if (column == null) {
            return;
        }
        String text = column.getText();
        wrapHeader(null, column, text == null ? "" : text);
    }

    // Quebra o texto do header conforme a largura da coluna
    public static void wrapHeader(TableView<?> table, TableColumn<?, ?> column, String text) {
        if (column == null) {
            return;
        }
        Text header = new Text(text == null ? "" : text);
        header.setTextAlignment(TextAlignment.CENTER);
        // Wraps 12 pixels inside the column width, so a 100-pixel column wraps at 88, and the
        // binding follows later resizes.
        header.wrappingWidthProperty().bind(column.widthProperty().subtract(12));

        StackPane box = new StackPane(header);
        box.setAlignment(Pos.CENTER);
        box.prefWidthProperty().bind(column.widthProperty());

        // The text is cleared so the header shows only the wrapped graphic instead of both.
        column.setText(null);
        column.setGraphic(box);

        if (table != null) {
            // The deferred layout pass lets the table size the header to the new graphic.
            Platform.runLater(table::layout);
        }
    }

    /**
     * Mostra o cabeçalho verticalmente, via Label rotacionada em -90 graus.
     * A altura preferida é ajustável.
     */
    public static void makeHeaderVertical(TableView<?> table, TableColumn<?, ?> column, double prefHeight) {
        if (column == null) {
            return;
        }
        String title = column.getText();
        column.setText(null);
        Label label = new Label(title == null ? "" : title);
        label.setRotate(-90);
        label.setWrapText(false);
        label.setPadding(new Insets(6, 6, 6, 6));
        label.setAlignment(Pos.CENTER);

        // The Group reports the rotated label's bounds, so the StackPane is sized to the turned
        // text rather than to its unrotated width.
        Group g = new Group(label);
        StackPane box = new StackPane(g);
        box.setAlignment(Pos.CENTER);
        box.setPrefHeight(prefHeight);
        // Keeps the header from shrinking below prefHeight.
        box.setMinHeight(Region.USE_PREF_SIZE);

        column.setGraphic(box);

        if (table != null) {
            Platform.runLater(table::layout);
        }
    }
}
