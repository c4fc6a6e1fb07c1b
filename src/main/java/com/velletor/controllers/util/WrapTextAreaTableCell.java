/*
 * A String table cell that shows its value as centred, wrapped text in a TextFlow and switches to
 * a lazily created TextArea while editing. Height is measured with an off-screen Text at the
 * column width and written into both the cell and its TableRow, and width changes of the owner
 * column redo that sizing. Segments matching a pattern from the supplied supplier are highlighted,
 * and each segment's fill follows the cell's selection state. The editor commits on focus loss,
 * Tab, Shift+Tab and Ctrl+Enter, cancels on Escape, and passes Tab moves to the supplied navigator
 * with a step of 1 or -1.
 */
package com.velletor.controllers.util;

import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

/**
 * Shared editing TableCell: shows wrapped text until editing starts (e.g. on
 * double click), where it converts to a TextArea sized to the cell.
 * Commits on focus lost, Ctrl+Enter, or Tab / Shift+Tab navigation.
 */
public class WrapTextAreaTableCell<S> extends TableCell<S, String> {

    /**
     * Property key on each Text segment recording whether it is a highlighted match, so
     * refreshSelectionFill can restyle segments without rebuilding them.
     */
    private static final String HIGHLIGHT_KEY = "wrapHighlight";

    private final TextFlow display = new TextFlow();
    /**
     * Never added to the scene; used only to measure the height of wrapped text.
     */
    private final Text measurer = new Text();
    private TextArea editor;

    private final TableColumn<S, String> ownerColumn;
    private final Supplier<Pattern> highlightPatternSupplier;
    private final BiConsumer<TableCell<S, ?>, Integer> tabNavigator;
    /**
     * Held in a field because the column receives only a WeakChangeListener wrapping it. Without
     * this strong reference the listener could be garbage collected, and resizing would stop.
     */
    private final ChangeListener<Number> displayWidthListener;
    /**
     * Set when the editor is created, and held strongly for the same reason as
     * displayWidthListener.
     */
    private ChangeListener<Number> editorWidthListener;

    @FunctionalInterface
    public interface EditorConfigurer<S> {
        void configure(WrapTextAreaTableCell<S> cell, TextArea editor);
    }

    private final EditorConfigurer<S> editorConfigurer;

    public WrapTextAreaTableCell(
            TableColumn<S, String> ownerColumn,
            Supplier<Pattern> highlightPatternSupplier,
            BiConsumer<TableCell<S, ?>, Integer> tabNavigator
    ) {
        this(ownerColumn, highlightPatternSupplier, tabNavigator, null);
    }

    public WrapTextAreaTableCell(
            TableColumn<S, String> ownerColumn,
            Supplier<Pattern> highlightPatternSupplier,
            BiConsumer<TableCell<S, ?>, Integer> tabNavigator,
            EditorConfigurer<S> editorConfigurer
    ) {
        this.ownerColumn = ownerColumn;
        this.highlightPatternSupplier = highlightPatternSupplier;
        this.tabNavigator = tabNavigator;
        this.editorConfigurer = editorConfigurer;

        display.setLineSpacing(1.2);
        display.setTextAlignment(TextAlignment.CENTER);

        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setAlignment(Pos.CENTER);
        setPrefHeight(Region.USE_COMPUTED_SIZE);
        setMinHeight(Region.USE_COMPUTED_SIZE);

        displayWidthListener = (obs, was, now) -> {
            if (!isEditing() && !isEmpty()) {
                autoSizeDisplay(getItem());
            }
        };
        // Registered weakly, so the column does not keep each cell reachable through this
        // listener.
        ownerColumn.widthProperty().addListener(new WeakChangeListener<>(displayWidthListener));

        // A filter rather than a handler, so the double click starts editing in this cell's column
        // before the table's own mouse handling runs. The event is consumed only when an edit was
        // requested.
        addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() >= 2) {
                if (!isEmpty() && !isEditing()) {
                    TableView<S> tv = getTableView();
                    if (tv != null) {
                        tv.edit(getIndex(), ownerColumn);
                        e.consume();
                    }
                }
            }
        });

        // Restyles the existing segments when the selection changes, since their fill depends on
        // it.
        selectedProperty().addListener((obs, was, isSel) -> {
            refreshSelectionFill();
        });
    }

    @Override
    protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);

        // Empty cells drop any graphic and return to computed height, so a reused cell does not
        // keep the height of its previous content.
        if (empty) {
            setGraphic(null);
            setText(null);
            setPrefHeight(Region.USE_COMPUTED_SIZE);
            setMinHeight(Region.USE_COMPUTED_SIZE);
            return;
        }

        // When updateItem arrives during an edit, the editor is refreshed with the value instead
        // of switching back to the display.
        if (isEditing()) {
            if (editor == null) {
                createEditor();
            }
            editor.setText(value);
            autoSizeEditor();
            setGraphic(editor);
            setText(null);
        } else {
            updateDisplayContent(value);
            setGraphic(display);
            setText(null);
            autoSizeDisplay(value);
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();
        if (isEmpty()) {
            return;
        }
        if (editor == null) {
            createEditor();
        }
        editor.setText(getItem());
        autoSizeEditor();
        setGraphic(editor);
        setText(null);
        // Focus is requested on a later pulse, once the editor just set as the graphic is in the
        // scene.
        Platform.runLater(() -> editor.requestFocus());
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Rebuilds the display from the unchanged item, discarding text typed in the editor.
        updateDisplayContent(getItem());
        setGraphic(display);
        setText(null);
        autoSizeDisplay(getItem());
    }

    @Override
    public void commitEdit(String newValue) {
        // The display is rebuilt from newValue rather than getItem, so the committed text shows at
        // once.
        super.commitEdit(newValue);
        updateDisplayContent(newValue);
        setGraphic(display);
        setText(null);
        autoSizeDisplay(newValue);
    }

    /**
     * Null until the first edit starts, because the editor is created lazily.
     */
    protected TextArea editor() {
        return editor;
    }

    public TextFlow displayNode() {
        return display;
    }

    private void createEditor() {
        editor = new TextArea();
        editor.setWrapText(true);
        editor.setPrefRowCount(3);
        editor.setMinHeight(Region.USE_PREF_SIZE);
        editor.setMaxWidth(Double.MAX_VALUE);

        editor.addEventFilter(KeyEvent.KEY_PRESSED, e -> handleKeyPressed(e));
        // Consumes typed tab characters so the TextArea never inserts them; the Tab key itself is
        // handled on KEY_PRESSED.
        editor.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if ("\t".equals(e.getCharacter())) {
                e.consume();
            }
        });
        // Commits when focus leaves the editor. The isEditing check skips this after Escape,
        // because cancelEdit has already ended the edit by the time the editor loses focus.
        editor.focusedProperty().addListener((obs, was, isNow) -> {
            if (!isNow && isEditing()) {
                commitEdit(editor.getText());
            }
        });

        editor.textProperty().addListener((obs, oldValue, newValue) -> autoSizeEditor());
        editorWidthListener = (obs, oldValue, newValue) -> {
            if (isEditing()) {
                autoSizeEditor();
            }
        };
        // Attached only when the editor is first created, and it resizes during edits only.
        ownerColumn.widthProperty().addListener(new WeakChangeListener<>(editorWidthListener));

        // The hook runs once per created editor, after the built-in listeners are in place.
        if (editorConfigurer != null) {
            editorConfigurer.configure(this, editor);
        }
    }

    private void handleKeyPressed(KeyEvent e) {
        // Skips keys that an earlier filter, such as one added by the configurer, has already
        // consumed.
        if (e.isConsumed()) {
            return;
        }
        switch (e.getCode()) {
            // Escape is consumed even when no edit is active, so it does not reach the table.
            case ESCAPE:
                if (isEditing()) {
                    cancelEdit();
                    refocusCell();
                }
                e.consume();
                break;
            case TAB:
                // Commits before navigating, so the value is saved before the navigator moves to
                // another cell.
                commitEdit(editor.getText());
                if (tabNavigator != null) {
                    int step = e.isShiftDown() ? -1 : 1;
                    tabNavigator.accept(this, step);
                }
                e.consume();
                break;
            case ENTER:
                // Plain Enter is not consumed, so the TextArea inserts a line break; only
                // Ctrl+Enter commits.
                if (e.isControlDown()) {
                    commitEdit(editor.getText());
                    refocusCell();
                    e.consume();
                }
                break;
            default:
                break;
        }
    }

    private void autoSizeEditor() {
        if (editor == null) {
            return;
        }
        // The wrap width is the column width less 16, or 300 when the width is not known yet, and
        // never below 60. A 200-pixel column gives 184, and a 50-pixel one gives 60.
        double wrap = Math.max(60.0, ownerColumn.getWidth() > 0 ? ownerColumn.getWidth() - 16.0 : 300.0);
        measurer.setWrappingWidth(wrap);
        // The appended newline measures one extra line, so a line break just typed at the end
        // already has room.
        measurer.setText(editor.getText() + "\n");
        double measured = Math.ceil(measurer.getLayoutBounds().getHeight());
        // At least 28 pixels, otherwise the measured height plus 12. Cell and row get 8 more, so a
        // measured 34 gives an editor of 46 and a row of 54.
        double target = Math.max(28.0, measured + 12.0);
        editor.setPrefWidth(wrap);
        editor.setPrefHeight(target);
        setPrefHeight(target + 8.0);
        setMinHeight(target + 8.0);
        TableRow<S> row = getTableRow();
        if (row != null) {
            // The row's preferred height is set as well, so the whole row grows with the cell.
            row.setPrefHeight(target + 8.0);
            row.requestLayout();
        }
        requestLayout();
    }

    private void autoSizeDisplay(String text) {
        if (text == null) {
            text = "";
        }
        double wrap = Math.max(60.0, ownerColumn.getWidth() > 0 ? ownerColumn.getWidth() - 16.0 : 300.0);
        measurer.setWrappingWidth(wrap);
        // An empty value is measured as one space, so the cell keeps the height of one line.
        measurer.setText((text.isEmpty() ? " " : text) + "\n");
        double measured = Math.ceil(measurer.getLayoutBounds().getHeight());
        double target = Math.max(28.0, measured + 12.0);
        setPrefHeight(target + 8.0);
        setMinHeight(target + 8.0);
        TableRow<S> row = getTableRow();
        if (row != null) {
            row.setPrefHeight(target + 8.0);
            row.requestLayout();
        }
    }

    private void updateDisplayContent(String value) {
        String text = value == null ? "" : value;
        display.getChildren().clear();
        // Uses the same wrap width as the sizing methods, so the TextFlow wraps where the
        // measurement did.
        double wrap = Math.max(60.0, ownerColumn.getWidth() > 0 ? ownerColumn.getWidth() - 16.0 : 300.0);
        display.setPrefWidth(wrap);

        Pattern highlightPattern = highlightPatternSupplier == null ? null : highlightPatternSupplier.get();
        // Without a pattern, or with blank text, the whole value becomes one plain segment.
        if (highlightPattern == null || text.isBlank()) {
            display.getChildren().add(buildTextSegment(text.isEmpty() ? " " : text, false));
            return;
        }

        Matcher matcher = highlightPattern.matcher(text);
        int last = 0;
        // Splits the text into alternating plain and highlighted segments. For "abcab" and pattern
        // b, the segments are "a", "b" highlighted, "ca" and "b" highlighted.
        while (matcher.find()) {
            if (matcher.start() > last) {
                display.getChildren().add(buildTextSegment(text.substring(last, matcher.start()), false));
            }
            display.getChildren().add(buildTextSegment(text.substring(matcher.start(), matcher.end()), true));
            last = matcher.end();
        }
        if (last < text.length()) {
            display.getChildren().add(buildTextSegment(text.substring(last), false));
        }
        if (display.getChildren().isEmpty()) {
            display.getChildren().add(buildTextSegment(" ", false));
        }

        refreshSelectionFill();
    }

    private Text buildTextSegment(String segment, boolean highlight) {
        Text t = new Text(segment);
        t.getProperties().put(HIGHLIGHT_KEY, highlight);
        applyTextStyle(t, highlight, isSelected());
        return t;
    }

    private void refreshSelectionFill() {
        boolean selected = isSelected();
        for (Node node : display.getChildren()) {
            if (node instanceof Text t) {
                boolean highlight = Boolean.TRUE.equals(t.getProperties().get(HIGHLIGHT_KEY));
                applyTextStyle(t, highlight, selected);
            }
        }
    }

    private void applyTextStyle(Text text, boolean highlight, boolean selected) {
        StringBuilder style = new StringBuilder();
        // A highlighted match keeps the selection-bar colours and bold weight whether or not the
        // row is selected. Plain text switches between the selection-bar text colour and the base
        // text colour. The new style replaces any earlier inline style of the segment.
        if (highlight) {
            style.append("-fx-fill: -fx-selection-bar-text; -fx-background-color: -fx-selection-bar; -fx-font-weight: bold;");
        } else if (selected) {
            style.append("-fx-fill: -fx-selection-bar-text;");
        } else {
            style.append("-fx-fill: -fx-text-base-color;");
        }
        text.setStyle(style.toString());
    }

    /**
     * Selects and focuses this cell after the editor is left with Escape or Ctrl+Enter, so
     * keyboard navigation continues from here. Nothing happens when the cell has no table, no
     * column or a negative row index.
     */
    private void refocusCell() {
        TableView<S> table = getTableView();
        TableColumn<S, ?> column = getTableColumn();
        int row = getIndex();
        if (table == null || column == null || row < 0) {
            return;
        }
        TableView.TableViewSelectionModel<S> selection = table.getSelectionModel();
        TableView.TableViewFocusModel<S> focus = table.getFocusModel();
        if (selection != null) {
            selection.clearAndSelect(row, column);
        }
        if (focus != null) {
            focus.focus(row, column);
        }
    }
}
