package com.velletor.controllers.util;

import java.net.URL;

import javafx.collections.ObservableList;
import javafx.scene.control.Control;

/**
 * Utility helper to apply the global table selection stylesheet in every table-like view.
 */
public final class TableSelectionStyler {

    /**
     * Cached stylesheet URL. It stays null while the resource is missing, so the lookup is retried
     * on every call. There is no synchronization.
     */
    private static String stylesheetUrl;

    private TableSelectionStyler() {
        // prevent instantiation
    }

    /**
     * Ensures the {@code table-selection.css} stylesheet is applied to the provided control.
     *
     * @param control table-like control (TableView, TreeTableView, ScrollPane, etc.)
     */
    public static void ensure(Control control) {
        if (control == null) {
            return;
        }
        String url = stylesheet();
        if (url == null) {
            return;
        }
        ObservableList<String> sheets = control.getStylesheets();
        // Repeated calls never add the same sheet twice.
        if (!sheets.contains(url)) {
            sheets.add(url);
        }
    }

    /**
     * Applies the stylesheet to multiple controls, skipping null entries.
     */
    public static void ensureAll(Control... controls) {
        if (controls == null) {
            return;
        }
        for (Control c : controls) {
            ensure(c);
        }
    }

    private static String stylesheet() {
        if (stylesheetUrl != null) {
            return stylesheetUrl;
        }
        URL resource = TableSelectionStyler.class.getResource("/css/table-selection.css");
        if (resource != null) {
            stylesheetUrl = resource.toExternalForm();
        }
        return stylesheetUrl;
    }
}
