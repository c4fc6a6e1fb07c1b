/*
 * Finds table rows whose text contains a search query and steps the table selection through them
 * one match at a time. Enter in the search field runs a fresh search from the first match. The
 * next button advances with wrap-around, or searches first when the query changed or no results
 * are held. Editing the field discards results without searching, and a change to the table items
 * re-runs an active search while trying to keep the same row object current. Results are held as
 * row indices in matches, currentMatchIndex points into that list, and state changes are reported
 * through one optional listener.
 */
package com.velletor.controllers.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * Utility component that wires a search field + "next" button to highlight
 * successive matches inside a {@link TableView}.
 * <p>
 * The user types a query, presses {@code Enter} or the next button and the
 * table selection jumps from match to match, wrapping around when reaching
 * the end.
 * </p>
 *
 * @param <T> row type of the observed table
 */
public final class TableSearchNavigator<T> {

    private final TableView<T> table;
    private final TextField searchField;
    private final Button nextButton;
    private final Function<T, String> rowTextProvider;

    /**
     * Row indices of the last search, in ascending order; each search assigns a new list rather
     * than changing this one in place.
     */
    private List<Integer> matches = Collections.emptyList();
    /**
     * Position within matches, not a row index; -1 whenever no match is current.
     */
    private int currentMatchIndex = -1;
    /**
     * Row object last selected, kept so that a re-search after the items change can find that same
     * object again by identity.
     */
    private T currentMatchItem;
    /**
     * Normalized query the current matches were built for; empty means no search is active, which
     * also silences the items listener.
     */
    private String lastQuery = "";
    private Runnable stateListener;

    private TableSearchNavigator(TableView<T> table,
                                 TextField searchField,
                                 Button nextButton,
                                 Function<T, String> rowTextProvider) {
        this.table = table;
        this.searchField = searchField;
        this.nextButton = nextButton;
        this.rowTextProvider = rowTextProvider;
    }

    /**
     * Creates a navigator using default row text extraction (concatenation of
     * the non-null cell values of all leaf columns).
     */
    public static <T> TableSearchNavigator<T> install(TableView<T> table,
                                                      TextField searchField,
                                                      Button nextButton) {
        return install(table, searchField, nextButton, row -> defaultRowText(table, row));
    }

    /**
     * Creates a navigator using a custom row text provider.
     */
    public static <T> TableSearchNavigator<T> install(TableView<T> table,
                                                      TextField searchField,
                                                      Button nextButton,
                                                      Function<T, String> rowTextProvider) {
        // Missing controls give null instead of an exception, and nothing is wired, so callers
        // must check the result.
        if (table == null || searchField == null || nextButton == null) {
            return null;
        }
        // A null provider falls back to the same default row text as the three-argument overload.
        Function<T, String> provider = rowTextProvider != null ? rowTextProvider
                : row -> defaultRowText(table, row);
        TableSearchNavigator<T> navigator = new TableSearchNavigator<>(table, searchField, nextButton, provider);
        navigator.init();
        return navigator;
    }

    private void init() {
        nextButton.setDisable(false);

        // Enter always restarts at the first match, while the button may continue from the current
        // one.
        searchField.setOnAction(e -> performSearch(true));
        nextButton.setOnAction(e -> goNext());

        searchField.textProperty().addListener((obs, old, value) -> {
            if (value == null || value.isBlank()) {
                resetSearchState();
            } else {
                // Typing only discards the previous results; the search itself
                // runs on Enter or the next button.
                lastQuery = "";
                matches = Collections.emptyList();
                currentMatchIndex = -1;
                notifyStateChanged();
            }
        });

        // Re-searches when rows are added, removed or replaced, but only while a search is active.
        // The work is deferred with runLater rather than run inside the change notification, and
        // passing false keeps the previously current row current when it still matches.
        table.getItems().addListener((ListChangeListener<T>) change -> {
            if (lastQuery.isEmpty()) {
                return;
            }
            Platform.runLater(() -> performSearch(false));
        });
    }

    private void goNext() {
        // Clearing the field and pressing next drops all results rather than searching for an
        // empty string.
        if (normalize(searchField.getText()).isEmpty()) {
            resetSearchState();
            return;
        }
        // Typing clears matches, so after an edit this runs performSearch(true) and starts at the
        // first match.
        if (!normalize(searchField.getText()).equals(lastQuery)
                || matches.isEmpty()) {
            // A fresh search already selects its first (or the kept) match.
            performSearch(matches.isEmpty());
            return;
        }
        // Wraps to the first match after the last: with 3 matches and index 2, (2 + 1) % 3 gives
        // 0.
        currentMatchIndex = (currentMatchIndex + 1) % matches.size();
        selectCurrent();
    }

    private void performSearch(boolean resetIndex) {
        String query = normalize(searchField.getText());
        if (query.isEmpty()) {
            resetSearchState();
            return;
        }

        List<T> items = table.getItems();
        if (items == null) {
            resetSearchState();
            return;
        }

        // Captured before matches is replaced, because the new result list may hold the same row
        // at another position.
        T previousItem = null;
        if (!matches.isEmpty() && currentMatchIndex >= 0 && currentMatchIndex < matches.size()) {
            previousItem = currentMatchItem;
        }

        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Row text is normalized like the query, so matching is a case-insensitive substring
            // test: query "ana" matches row text "Ana 42".
            String haystack = normalize(rowTextProvider.apply(items.get(i)));
            if (!haystack.isEmpty() && haystack.contains(query)) {
                found.add(i);
            }
        }
        matches = found;
        lastQuery = query;

        // No hits leave the old table selection untouched but still notify, so a listener can show
        // that nothing was found.
        if (matches.isEmpty()) {
            currentMatchIndex = -1;
            notifyStateChanged();
            return;
        }

        if (resetIndex || previousItem == null) {
            currentMatchIndex = 0;
        } else {
            // Keeps the previously current row object current if it is still among the hits,
            // otherwise falls back to the first match.
            currentMatchIndex = resolveIndexForItem(previousItem, items, matches);
        }

        selectCurrent();
    }

    /**
     * Returns a position in indices, not a row index, and compares rows by reference, so an equal
     * but distinct object does not count; 0 when the item is gone.
     */
    private int resolveIndexForItem(T item, List<T> items, List<Integer> indices) {
        if (item == null) {
            return 0;
        }
        for (int i = 0; i < indices.size(); i++) {
            int rowIndex = indices.get(i);
            if (rowIndex >= 0 && rowIndex < items.size() && items.get(rowIndex) == item) {
                return i;
            }
        }
        return 0;
    }

    private void selectCurrent() {
        // Guards against a stale row index when the items shrank since the last search.
        if (currentMatchIndex < 0 || currentMatchIndex >= matches.size()) {
            return;
        }
        int rowIndex = matches.get(currentMatchIndex);
        if (rowIndex < 0 || rowIndex >= table.getItems().size()) {
            return;
        }
        // Remembered for resolveIndexForItem on the next re-search.
        currentMatchItem = table.getItems().get(rowIndex);
        table.getSelectionModel().clearAndSelect(rowIndex);
        table.requestFocus();
        if (table.getFocusModel() != null) {
            table.getFocusModel().focus(rowIndex);
        }
        centerOnRow(rowIndex);
        notifyStateChanged();
    }

    private void resetSearchState() {
        matches = Collections.emptyList();
        currentMatchIndex = -1;
        lastQuery = "";
        notifyStateChanged();
    }

    /**
     * Strips surrounding whitespace and lower-cases with Locale.ROOT, so results do not depend on
     * the default locale; null becomes empty.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Joins the non-null cell values of the leaf columns with single spaces: "Ana", null and 42
     * become "Ana 42". Columns are read on each call, so columns added after install are searched
     * too.
     */
    private static <T> String defaultRowText(TableView<T> table, T row) {
        if (row == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (TableColumn<T, ?> column : leafColumns(table)) {
            Object cellValue = column.getCellData(row);
            if (cellValue == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(cellValue.toString());
        }
        return sb.toString();
    }

    private static <T> List<TableColumn<T, ?>> leafColumns(TableView<T> table) {
        if (table == null) {
            return List.of();
        }
        List<TableColumn<T, ?>> result = new ArrayList<>();
        for (TableColumn<?, ?> column : table.getColumns()) {
            collectLeafColumns(column, result);
        }
        return result;
    }

    /**
     * Collects only columns without children, descending into nested column groups. The cast is
     * unchecked because a group's getColumns yields wildcard-typed children.
     */
    @SuppressWarnings("unchecked")
    private static <T> void collectLeafColumns(TableColumn<?, ?> column, List<TableColumn<T, ?>> out) {
        if (column == null) {
            return;
        }
        if (column.getColumns().isEmpty()) {
            out.add((TableColumn<T, ?>) column);
            return;
        }
        for (TableColumn<?, ?> child : column.getColumns()) {
            collectLeafColumns(child, out);
        }
    }

    public String getLastQuery() {
        return lastQuery;
    }

    /**
     * Returns the table row index of the current match, or -1 when none is current.
     */
    public int getCurrentMatchRow() {
        if (currentMatchIndex < 0 || currentMatchIndex >= matches.size()) {
            return -1;
        }
        return matches.get(currentMatchIndex);
    }

    /**
     * Read-only view of the current list; because each search assigns a new list, a view taken
     * earlier keeps showing the old results.
     */
    public List<Integer> getMatches() {
        return Collections.unmodifiableList(matches);
    }

    /**
     * Only one listener is held: a new call replaces the previous one, and null removes it.
     */
    public void setOnStateChanged(Runnable listener) {
        this.stateListener = listener;
    }

    private void notifyStateChanged() {
        if (stateListener != null) {
            stateListener.run();
        }
    }

    /**
     * Scrolls so the row sits about half a screen below the top. After a pulse it repeats this
     * with the table height measured again, then calls scrollTo on the row itself.
     */
    private void centerOnRow(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        int target = Math.max(0, rowIndex - (approximateVisibleRowCount() / 2));
        table.scrollTo(target);
        Platform.runLater(() -> {
            int updatedTarget = Math.max(0, rowIndex - (approximateVisibleRowCount() / 2));
            table.scrollTo(updatedTarget);
            table.scrollTo(rowIndex);
        });
    }

    /**
     * Estimates visible rows from table height and fixed cell size, assuming 24 pixels when no
     * fixed size is set. A 480-pixel table gives 20 rows, so row 50 first scrolls to 40; before
     * layout, when the height is 0, the estimate is 10.
     */
    private int approximateVisibleRowCount() {
        double height = table.getHeight();
        double rowHeight = table.getFixedCellSize();
        if (rowHeight <= 0) {
            rowHeight = 24.0;
        }
        if (height <= 0) {
            return 10;
        }
        return Math.max(1, (int) Math.round(height / rowHeight));
    }
}
