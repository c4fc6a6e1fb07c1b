/*
 * Adds spreadsheet-style copy and paste to a JavaFX TableView through a key-pressed event filter
 * that install registers. Ctrl+C writes the bounding rectangle of the selected cells, or else the
 * focused cell, to the system clipboard as tab-separated lines with quoting. Ctrl+V parses
 * clipboard text back into a matrix of rows and fields and writes it, anchored at the focused
 * cell, into each visible editable column through the cell's observable value. Object-typed cells
 * are converted to a type taken from the current value, from other rows, or from the bean's
 * property accessor. clearFocusedCell reuses the same per-property-type dispatch to reset one cell
 * and can hand the caller an undo action.
 */
package com.velletor.controllers.util;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Utility helper that adds spreadsheet-like copy/paste support to a {@link TableView}.
 * Selected cells can be copied using <kbd>Ctrl</kbd> + <kbd>C</kbd> and pasted back using
 * <kbd>Ctrl</kbd> + <kbd>V</kbd>. The helper understands tab-separated clipboard data with
 * quoted cells.
 */
public final class TableClipboardHelper {

    /**
     * KeyCodeCombination treats modifiers it does not list as required to be released, so
     * Ctrl+Shift+C or Ctrl+Alt+V match neither combination.
     */
    private static final KeyCodeCombination COPY = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
    private static final KeyCodeCombination PASTE = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
    /**
     * Sentinel that convertForObjectProperty returns when text cannot be converted to the detected
     * type. It is kept distinct from null, which means "clear the cell", so applyValueToCell can
     * leave the cell untouched instead of nulling it.
     */
    private static final Object UNPARSEABLE = new Object();

    /**
     * parseLocalDate tries these in order and the first successful parse wins: ISO year-month-day
     * first, then day-first forms with slash, hyphen or dot separators. Month-first text whose
     * middle field is above 12 matches none of them and yields null.
     */
    private static final List<DateTimeFormatter> DATE_FORMATS = List.of(
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("dd/MM/yyyy"),
            DateTimeFormatter.ofPattern("dd-MM-yyyy"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy")
    );

    private TableClipboardHelper() {
    }

    /**
     * Registers copy/paste handlers for the supplied {@link TableView}. The {@code onPaste} callback
     * will be executed after a successful paste.
     *
     * @param table   table view to enhance with clipboard support
     * @param onPaste optional callback executed when pasted data has been applied, may be {@code null}
     */
    public static void install(TableView<?> table, Runnable onPaste) {
        // A null table is ignored without registering anything or throwing.
        if (table == null) {
            return;
        }
        // A filter sees the key event before the table's own handlers, so consuming it in the
        // handler keeps the table from also reacting to the same keystroke. Each call adds another
        // filter, so installing twice on one table runs copy and paste twice per keystroke.
        table.addEventFilter(KeyEvent.KEY_PRESSED, event -> handleKeyPressed(table, onPaste, event));
    }

    private static void handleKeyPressed(TableView<?> table, Runnable onPaste, KeyEvent event) {
        // Falls back to the focused cell when copySelection reports that nothing was copied, for
        // example when the selection is empty. The event is consumed in both branches, even when
        // nothing reached the clipboard.
        if (COPY.match(event)) {
            if (!copySelection(table)) {
                copyFocusedCell(table);
            }
            event.consume();
        } else if (PASTE.match(event)) {
            // onPaste runs only when at least one cell actually changed value. A paste whose
            // values all equal the current contents does not trigger it.
            if (pasteIntoTable(table) && onPaste != null) {
                onPaste.run();
            }
            event.consume();
        }
    }

    /**
     * Copies the rectangle spanned by the smallest and largest row and visible column index of all
     * selected cells, so a non-contiguous selection also copies the cells between. For example,
     * selected cells at (row 1, column 0) and (row 3, column 2) copy rows 1 to 3 by columns 0 to
     * 2: three lines of three fields. Returns false, leaving the clipboard unchanged, when no
     * rectangle can be formed.
     */
    private static boolean copySelection(TableView<?> table) {
        if (table == null || table.getSelectionModel() == null) {
            return false;
        }
        ObservableList<? extends TablePosition> selectedCells = table.getSelectionModel().getSelectedCells();
        if (selectedCells == null || selectedCells.isEmpty()) {
            return false;
        }

        // Leaf columns are used so that nested header groups resolve to the columns that hold
        // data. An index into this list matches what visibleLeafIndex returns.
        List<TableColumn<?, ?>> visibleColumns = new ArrayList<>(visibleLeafColumns(table));
        if (visibleColumns.isEmpty()) {
            return false;
        }

        int minRow = Integer.MAX_VALUE;
        int maxRow = Integer.MIN_VALUE;
        int minCol = Integer.MAX_VALUE;
        int maxCol = Integer.MIN_VALUE;

        // The row bounds are widened before the column check, so a position whose column is not a
        // visible leaf still extends the row range.
        for (TablePosition<?, ?> position : selectedCells) {
            if (position == null || position.getTableColumn() == null) {
                continue;
            }
            minRow = Math.min(minRow, position.getRow());
            maxRow = Math.max(maxRow, position.getRow());
            int columnIndex = visibleLeafIndex(table, position.getTableColumn());
            if (columnIndex < 0) {
                continue;
            }
            minCol = Math.min(minCol, columnIndex);
            maxCol = Math.max(maxCol, columnIndex);
        }

        // Either bound still at its start value means every position was skipped, or none had a
        // visible column.
        if (minRow == Integer.MAX_VALUE || minCol == Integer.MAX_VALUE) {
            return false;
        }

        ObservableList<?> items = table.getItems();
        if (items == null || items.isEmpty()) {
            return false;
        }

        StringBuilder buffer = new StringBuilder();
        for (int row = minRow; row <= maxRow; row++) {
            // A row outside the item list is skipped entirely, including its line break.
            if (row < 0 || row >= items.size()) {
                continue;
            }
            for (int col = minCol; col <= maxCol; col++) {
                if (col < 0 || col >= visibleColumns.size()) {
                    continue;
                }
                TableColumn<?, ?> column = visibleColumns.get(col);
                // getCellData reads through the column's cell value factory, so the copied text is
                // the value's toString, not whatever a cell factory displays.
                Object value = column.getCellData(row);
                buffer.append(encodeCellValue(value));
                // Separators go only between fields and between lines, with no trailing tab or
                // newline. A 2×2 block with values a, b, c, d becomes "a\tb\nc\td".
                if (col < maxCol) {
                    buffer.append('\t');
                }
            }
            if (row < maxRow) {
                buffer.append('\n');
            }
        }

        ClipboardContent content = new ClipboardContent();
        content.putString(buffer.toString());
        // Replaces all existing clipboard content with this single plain-string entry.
        Clipboard.getSystemClipboard().setContent(content);
        return true;
    }

    /**
     * Clears the currently focused editable cell regardless of the clipboard state. Returns
     * {@code true} when a cell has been cleared.
     */
    public static boolean clearFocusedCell(TableView<?> table) {
        return clearFocusedCell(table, null);
    }

    /**
     * Clears the currently focused editable cell and optionally registers an undo action for the change.
     * Returns {@code true} when a cell has been cleared.
     */
    public static boolean clearFocusedCell(TableView<?> table, Consumer<Runnable> undoRecorder) {
        // Only the column's own editable flag is checked; the table's editable flag is not
        // consulted.
        if (table == null) {
            return false;
        }
        TablePosition<?, ?> position = getFocusedCell(table);
        if (position == null) {
            return false;
        }
        int rowIndex = position.getRow();
        TableColumn<?, ?> column = position.getTableColumn();
        if (rowIndex < 0 || column == null || !column.isEditable()) {
            return false;
        }
        return clearCellValue(table, column, rowIndex, undoRecorder);
    }

    /**
     * Copies one value with no separators. It is still quoted by encodeCellValue when it contains
     * a quote, tab or newline.
     */
    private static boolean copyFocusedCell(TableView<?> table) {
        TablePosition<?, ?> position = getFocusedCell(table);
        if (position == null) {
            return false;
        }
        TableColumn<?, ?> column = position.getTableColumn();
        if (column == null) {
            return false;
        }
        Object value = column.getCellData(position.getRow());
        String text = encodeCellValue(value);
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
        return true;
    }

    /**
     * Places the top-left of the parsed matrix at the focused cell. Lines past the last item and
     * fields past the last visible column are dropped. Non-editable columns are skipped but still
     * use up their field, so later values do not shift left. Example: 6 items, 3 visible columns,
     * focus at row 4, column 1, and a clipboard with 3 lines of 3 fields. Rows 4 and 5 receive
     * their first two fields in columns 1 and 2; the third field and the third line are dropped.
     */
    private static boolean pasteIntoTable(TableView<?> table) {
        TablePosition<?, ?> position = getFocusedCell(table);
        if (position == null) {
            return false;
        }
        TableColumn<?, ?> column = position.getTableColumn();
        if (column == null) {
            return false;
        }
        ObservableList<?> items = table.getItems();
        int rowIndex = position.getRow();
        if (rowIndex < 0 || rowIndex >= items.size()) {
            return false;
        }

        // The clipboard returns null here when it holds no plain-text content.
        String rawText = Clipboard.getSystemClipboard().getString();
        if (rawText == null) {
            return false;
        }

        List<String[]> matrix = parseClipboardMatrix(rawText);
        if (matrix.isEmpty()) {
            return false;
        }

        List<TableColumn<?, ?>> visibleColumns = new ArrayList<>(visibleLeafColumns(table));
        if (visibleColumns.isEmpty()) {
            return false;
        }

        int startColumn = visibleLeafIndex(table, column);
        // When the focused column is not a visible leaf, the paste is anchored at the first
        // visible column.
        if (startColumn < 0) {
            startColumn = 0;
        }

        boolean changed = false;
        for (int rowOffset = 0; rowOffset < matrix.size(); rowOffset++) {
            int targetRow = rowIndex + rowOffset;
            if (targetRow >= items.size()) {
                break;
            }
            String[] tokens = matrix.get(rowOffset);
            for (int colOffset = 0; colOffset < tokens.length; colOffset++) {
                int targetColIndex = startColumn + colOffset;
                if (targetColIndex >= visibleColumns.size()) {
                    break;
                }
                TableColumn<?, ?> targetColumn = visibleColumns.get(targetColIndex);
                // continue rather than break, so the skipped column consumes its token and the
                // following fields stay aligned.
                if (targetColumn == null || !targetColumn.isEditable()) {
                    continue;
                }
                if (applyValueToCell(table, targetColumn, targetRow, tokens[colOffset])) {
                    changed = true;
                }
            }
        }

        if (changed) {
            // Forces visible cells to re-read their values after the writes made directly through
            // the properties.
            table.refresh();
            // Deferred until after the current key event finishes. It collapses the selection back
            // to the single anchor cell, even when the paste covered a larger block.
            Platform.runLater(() -> clearAndSelect(table.getSelectionModel(), rowIndex, column));
        }

        return changed;
    }

    /**
     * Prefers the focus model's cell and falls back to the first selected cell. Returns null when
     * neither has a column, as with a focus that covers a whole row.
     */
    private static TablePosition<?, ?> getFocusedCell(TableView<?> table) {
        if (table == null) {
            return null;
        }
        if (table.getFocusModel() != null) {
            TablePosition<?, ?> focused = table.getFocusModel().getFocusedCell();
            if (focused != null && focused.getTableColumn() != null) {
                return focused;
            }
        }
        ObservableList<? extends TablePosition> selectedCells = table.getSelectionModel().getSelectedCells();
        if (!selectedCells.isEmpty()) {
            TablePosition<?, ?> first = selectedCells.get(0);
            if (first.getTableColumn() != null) {
                return first;
            }
        }
        return null;
    }

    /**
     * Dispatches on the concrete property type the cell value factory returns and returns true
     * only when the stored value changed. The observable must be the writable backing property
     * itself. A derived binding or a read-only wrapper matches none of the branches, so paste
     * leaves that cell alone.
     */
    private static boolean applyValueToCell(TableView<?> table, TableColumn<?, ?> column, int rowIndex, String rawText) {
        final ObservableValue<?> observable = column.getCellObservableValue(rowIndex);
        if (observable == null) {
            return false;
        }

        if (observable instanceof StringProperty sp) {
            // Text is kept as pasted apart from line-ending normalisation. Whitespace is not
            // trimmed, and an empty token sets "".
            String normalized = normalizeString(rawText);
            if (Objects.equals(sp.get(), normalized)) {
                return false;
            }
            sp.set(normalized);
            return true;
        }

        if (observable instanceof IntegerProperty ip) {
            // Blank or unparseable text leaves the integer unchanged instead of zeroing it.
            Integer parsed = parseInteger(rawText);
            if (parsed != null && ip.get() != parsed) {
                ip.set(parsed);
                return true;
            }
            return false;
        }

        if (observable instanceof DoubleProperty dp) {
            Double parsed = parseDouble(rawText);
            // Double.compare treats two NaN values as equal and tells 0.0 apart from -0.0, which
            // == does not.
            if (parsed != null && Double.compare(dp.get(), parsed) != 0) {
                dp.set(parsed);
                return true;
            }
            return false;
        }

        if (observable instanceof BooleanProperty bp) {
            // Any text outside parseBoolean's accepted words sets false, so a blank token unchecks
            // a true cell.
            boolean parsed = parseBoolean(rawText);
            if (bp.get() == parsed) {
                return false;
            }
            bp.set(parsed);
            return true;
        }

        if (observable instanceof ObjectProperty<?> op) {
            // Blank text converts to null and clears the cell. Text that does not fit the detected
            // type returns the sentinel and leaves the cell unchanged.
            Object converted = convertForObjectProperty(op, column, table, normalizeString(rawText));
            if (converted == UNPARSEABLE) {
                return false;
            }
            if (Objects.equals(op.getValue(), converted)) {
                return false;
            }
            // The cast is needed because a wildcard-typed property cannot accept an Object
            // argument.
            @SuppressWarnings("unchecked")
            ObjectProperty<Object> raw = (ObjectProperty<Object>) op;
            raw.set(converted);
            return true;
        }

        return false;
    }

    /**
     * Resets the cell to its type's empty value: "", 0, 0.0, false or null. Returns false when the
     * cell already holds that value, so no undo is recorded for a no-op. Any undo action is handed
     * to the recorder before the value changes and restores the captured previous value.
     */
    private static boolean clearCellValue(TableView<?> table, TableColumn<?, ?> column, int rowIndex,
                                          Consumer<Runnable> undoRecorder) {
        final ObservableValue<?> observable = column.getCellObservableValue(rowIndex);
        if (observable == null) {
            return false;
        }

        if (observable instanceof StringProperty sp) {
            String current = sp.get();
            if (current == null || current.isEmpty()) {
                return false;
            }
            if (undoRecorder != null) {
                String previous = current;
                undoRecorder.accept(() -> sp.set(previous));
            }
            sp.set("");
            return true;
        }

        if (observable instanceof IntegerProperty ip) {
            int current = ip.get();
            // Zero counts as empty, so clearing a cell that holds 0 does nothing.
            if (current == 0) {
                return false;
            }
            if (undoRecorder != null) {
                int previous = current;
                undoRecorder.accept(() -> ip.set(previous));
            }
            ip.set(0);
            return true;
        }

        if (observable instanceof DoubleProperty dp) {
            double current = dp.get();
            // -0.0 == 0d is true, so negative zero also counts as empty, while NaN is not equal to
            // zero and is cleared.
            if (current == 0d) {
                return false;
            }
            if (undoRecorder != null) {
                double previous = current;
                undoRecorder.accept(() -> dp.set(previous));
            }
            dp.set(0d);
            return true;
        }

        if (observable instanceof BooleanProperty bp) {
            if (!bp.get()) {
                return false;
            }
            if (undoRecorder != null) {
                // Always true at this point, since false values returned early.
                boolean previous = bp.get();
                undoRecorder.accept(() -> bp.set(previous));
            }
            bp.set(false);
            return true;
        }

        if (observable instanceof ObjectProperty<?> op) {
            if (op.getValue() == null) {
                return false;
            }
            @SuppressWarnings("unchecked")
            ObjectProperty<Object> raw = (ObjectProperty<Object>) op;
            if (undoRecorder != null) {
                Object previous = raw.get();
                undoRecorder.accept(() -> raw.set(previous));
            }
            raw.set(null);
            return true;
        }

        return false;
    }

    /**
     * Splits text into rows on newline and into fields on tab. A double quote opens or closes
     * quoting, and inside quotes a doubled quote adds one literal quote. A quote in mid-field also
     * toggles quoting, so a"b"c parses as abc. Example: the text "x<tab>y"<tab>z gives one row
     * with fields x<tab>y and z. Rows may have different lengths. An unclosed quote absorbs the
     * rest of the text, newlines included, into one field.
     */
    private static List<String[]> parseClipboardMatrix(String text) {
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        // CRLF and lone CR both become one '\n' first, including inside quoted fields, so each
        // line break ends exactly one row.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        List<String[]> rows = new ArrayList<>();
        List<String> currentRow = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (inQuotes) {
                if (ch == '"') {
                    if (i + 1 < normalized.length() && normalized.charAt(i + 1) == '"') {
                        cell.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    cell.append(ch);
                }
            } else {
                if (ch == '"') {
                    inQuotes = true;
                } else if (ch == '\t') {
                    currentRow.add(cell.toString());
                    cell.setLength(0);
                } else if (ch == '\n') {
                    currentRow.add(cell.toString());
                    rows.add(currentRow.toArray(String[]::new));
                    currentRow = new ArrayList<>();
                    cell.setLength(0);
                } else {
                    cell.append(ch);
                }
            }
        }
        // Flushes the final field and row even without a trailing newline, so "a" parses to one
        // row holding "a".
        currentRow.add(cell.toString());
        rows.add(currentRow.toArray(String[]::new));
        // Removes the empty row that a trailing newline from a spreadsheet produces. Blank rows
        // between data rows are kept and paste their empty tokens. All-blank text ends up as an
        // empty list, which aborts the paste.
        trimTrailingEmptyRows(rows);
        return rows;
    }

    /**
     * A row counts as blank when every field is null or whitespace-only; removal stops at the
     * first row from the end with content.
     */
    private static void trimTrailingEmptyRows(List<String[]> matrix) {
        while (!matrix.isEmpty()) {
            String[] last = matrix.get(matrix.size() - 1);
            boolean blankRow = true;
            for (String cell : last) {
                if (cell != null && !cell.isBlank()) {
                    blankRow = false;
                    break;
                }
            }
            if (blankRow) {
                matrix.remove(matrix.size() - 1);
            } else {
                return;
            }
        }
    }

    /**
     * Null becomes "", and CRLF or lone CR become '\n', matching the normalisation done before
     * parsing.
     */
    private static String normalizeString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Inverse of parseClipboardMatrix's quoting: a value is quoted only when it contains a quote,
     * newline or tab, and its inner quotes are doubled. For example, say "5" becomes "say ""5""".
     * A null value becomes an empty field. Text containing only a lone carriage return is not
     * quoted.
     */
    private static String encodeCellValue(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        if (!text.contains("\"") && !text.contains("\n") && !text.contains("\t")) {
            return text;
        }
        String escaped = text.replace("\"", "\"\"");
        return '"' + escaped + '"';
    }

    private static List<? extends TableColumn<?, ?>> visibleLeafColumns(TableView<?> table) {
        if (table == null) {
            return List.of();
        }
        return table.getVisibleLeafColumns();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int visibleLeafIndex(TableView<?> table, TableColumn<?, ?> column) {
        if (table == null || column == null) {
            return -1;
        }
        // The raw casts are needed because getVisibleLeafIndex expects a column of the table's own
        // row type, which the wildcards hide. The result is -1 when the column is not a visible
        // leaf.
        return ((TableView) table).getVisibleLeafIndex((TableColumn) column);
    }

    private static void clearAndSelect(TableView.TableViewSelectionModel<?> selectionModel, int row,
                                       TableColumn<?, ?> column) {
        if (selectionModel == null || column == null) {
            return;
        }
        // Raw type for the same reason: clearAndSelect needs a column matching the selection
        // model's row type.
        @SuppressWarnings({"unchecked", "rawtypes"})
        TableView.TableViewSelectionModel raw = selectionModel;
        raw.clearAndSelect(row, (TableColumnBase) column);
    }

    /**
     * Trims before parsing. Decimals and group separators are rejected, so "1.0" and "1,000" give
     * null.
     */
    private static Integer parseInteger(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Turns each comma into a period, so "3,5" gives 3.5, but "1,234.5" becomes "1.234.5" and
     * gives null. Double.parseDouble also accepts "NaN" and "Infinity".
     */
    private static Double parseDouble(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Blank text returns null to clear the cell. With no detectable type, or Object, the trimmed
     * text itself is stored. A failed conversion returns UNPARSEABLE.
     */
    private static Object convertForObjectProperty(ObjectProperty<?> property, TableColumn<?, ?> column,
                                                   TableView<?> table, String text) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        Class<?> targetType = detectTargetType(property, column, table);

        if (targetType == null || targetType == Object.class) {
            return trimmed;
        }

        Object converted = convertText(trimmed, targetType);
        return converted != null ? converted : UNPARSEABLE;
    }

    /**
     * Tries three sources in order: the runtime class of the current value, then the first
     * non-null value in the same column across all rows, then the type argument of the bean's
     * public accessor named after the property plus "Property". Returns null when none yields a
     * class.
     */
    private static Class<?> detectTargetType(ObjectProperty<?> property, TableColumn<?, ?> column, TableView<?> table) {
        Object current = property.getValue();
        if (current != null) {
            return current.getClass();
        }

        if (column != null && table != null) {
            ObservableList<?> items = table.getItems();
            for (int i = 0; i < items.size(); i++) {
                Object sample = column.getCellData(i);
                if (sample != null) {
                    return sample.getClass();
                }
            }
        }

        Object bean = property.getBean();
        String name = property.getName();
        if (bean != null && name != null && !name.isBlank()) {
            try {
                // getMethod sees only public methods, inherited ones included. A missing or
                // non-public accessor ends in the ignored exception and a null result.
                Method method = bean.getClass().getMethod(name + "Property");
                Type generic = method.getGenericReturnType();
                Class<?> resolved = resolvePropertyGenericType(generic);
                if (resolved != null) {
                    return resolved;
                }
            } catch (NoSuchMethodException ignored) {
            }
        }

        return null;
    }

    /**
     * A parameterized return type such as ObjectProperty<LocalDate> resolves to LocalDate, and
     * ObjectProperty<List<String>> to List. Type variables, wildcards and non-parameterized types
     * give null.
     */
    private static Class<?> resolvePropertyGenericType(Type type) {
        if (type instanceof ParameterizedType parameterized) {
            Type[] args = parameterized.getActualTypeArguments();
            if (args.length == 1) {
                Type arg = args[0];
                if (arg instanceof Class<?> clazz) {
                    return clazz;
                }
                if (arg instanceof ParameterizedType nested) {
                    Type raw = nested.getRawType();
                    if (raw instanceof Class<?> rawClass) {
                        return rawClass;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the text does not fit the target; the caller turns that into UNPARSEABLE.
     * Types not handled below get the text itself back.
     */
    private static Object convertText(String text, Class<?> targetType) {
        if (targetType == null) {
            return text;
        }
        if (String.class.isAssignableFrom(targetType) || CharSequence.class.isAssignableFrom(targetType)) {
            return text;
        }
        if (targetType == Integer.class || targetType == int.class) {
            return parseInteger(text);
        }
        if (targetType == Long.class || targetType == long.class) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        if (targetType == Double.class || targetType == double.class) {
            return parseDouble(text);
        }
        if (targetType == Float.class || targetType == float.class) {
            Double parsed = parseDouble(text);
            return parsed == null ? null : parsed.floatValue();
        }
        if (targetType == Boolean.class || targetType == boolean.class) {
            return parseBoolean(text);
        }
        if (LocalDate.class.isAssignableFrom(targetType)) {
            return parseLocalDate(text);
        }
        if (Enum.class.isAssignableFrom(targetType)) {
            @SuppressWarnings("unchecked")
            Class<? extends Enum<?>> enumType = (Class<? extends Enum<?>>) targetType;
            return parseEnum(enumType, text);
        }
        // Number subclasses not handled explicitly go through parseDouble and are kept only when
        // the target accepts a Double. Number itself therefore yields a Double, while for example
        // Byte yields null.
        if (Number.class.isAssignableFrom(targetType)) {
            try {
                if (targetType == BigDecimal.class) {
                    // Like parseDouble, a comma is read as the decimal point here.
                    return new BigDecimal(text.trim().replace(',', '.'));
                }
                if (targetType == BigInteger.class) {
                    return new BigInteger(text.trim());
                }
                if (targetType == Short.class) {
                    return Short.parseShort(text.trim());
                }
            } catch (NumberFormatException ex) {
                return null;
            }
            Double parsed = parseDouble(text);
            return targetType.isInstance(parsed) ? parsed : null;
        }
        return text;
    }

    private static LocalDate parseLocalDate(String text) {
        for (DateTimeFormatter formatter : DATE_FORMATS) {
            try {
                return LocalDate.parse(text, formatter);
            } catch (DateTimeParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Matches in stages. First it compares the constant name with spaces turned into underscores,
     * or the constant's toString, both ignoring case. Numeric text then tries a public static
     * fromValue(int), then checks each constant in declaration order for a zero- or one-based
     * ordinal, then a numeric getValue(). With three constants, "0" and "1" both give the first,
     * "2" the second, and "3" the third, because an earlier constant's one-based match wins.
     */
    private static Object parseEnum(Class<? extends Enum<?>> enumType, String text) {
        Enum<?>[] constants = enumType.getEnumConstants();
        if (constants == null || constants.length == 0) {
            return null;
        }
        String normalized = text.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        // Lets text such as "in progress" match a constant named IN_PROGRESS.
        String normalizedName = normalized.replace(' ', '_');
        for (Enum<?> constant : constants) {
            if (constant.name().equalsIgnoreCase(normalizedName)
                    || constant.toString().equalsIgnoreCase(normalized)) {
                return constant;
            }
        }

        try {
            int numeric = Integer.parseInt(normalized);
            try {
                // A missing fromValue, or one that returns null, falls through to the ordinal
                // search.
                Method fromValue = enumType.getMethod("fromValue", int.class);
                Object result = fromValue.invoke(null, numeric);
                if (result != null) {
                    return result;
                }
            } catch (ReflectiveOperationException ignored) {
            }
            for (Enum<?> constant : constants) {
                if (constant.ordinal() == numeric || constant.ordinal() + 1 == numeric) {
                    return constant;
                }
                try {
                    // Checked after the ordinal tests for the same constant, so an ordinal match
                    // on an earlier constant takes precedence over a getValue match on a later
                    // one.
                    Method getValue = enumType.getMethod("getValue");
                    Object val = getValue.invoke(constant);
                    if (val instanceof Number number && number.intValue() == numeric) {
                        return constant;
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
        } catch (NumberFormatException ignored) {
        }

        return null;
    }

    /**
     * Trimmed and lower-cased, then compared against a fixed word list. Anything else, including
     * blank or null text, gives false.
     */
    private static boolean parseBoolean(String text) {
        if (text == null) {
            return false;
        }
        String normalized = text.trim().toLowerCase();
        return List.of("true", "yes", "y", "1", "sim").contains(normalized);
    }
}
