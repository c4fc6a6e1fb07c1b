package com.velletor.controllers.util;

import java.net.URL;

import javafx.collections.ObservableList;
import javafx.scene.control.Control;

/**
 * Garante que o estilo centralizado das colunas esteja disponível em qualquer controle JavaFX.
 */
public final class TableHeaderStyler {

    /**
     * Cached external form of the stylesheet URL. It stays null while the resource is missing, so
     * later calls retry the lookup.
     */
    private static String stylesheetUrl;

    private TableHeaderStyler() {
    }

    /**
     * Aplica o stylesheet compartilhado ao controle informado, caso ainda não esteja presente.
     *
     * @param control controle que utilizará o estilo compartilhado; ignorado caso seja {@code null}
     */
    public static void ensure(Control control) {
        if (control == null) {
            return;
        }
        String url = stylesheet();
        // Without the resource, the control is left unchanged.
        if (url == null) {
            return;
        }
        ObservableList<String> sheets = control.getStylesheets();
        // The stylesheet list accepts duplicates, so checking first keeps repeated calls from
        // adding the sheet again.
        if (!sheets.contains(url)) {
            sheets.add(url);
        }
    }

    /**
     * Variante de {@link #ensure(Control)} que aceita vários controles de uma vez.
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
        URL resource = TableHeaderStyler.class.getResource("/css/fmea-table-header.css");
        if (resource != null) {
            stylesheetUrl = resource.toExternalForm();
        }
        return stylesheetUrl;
    }
}
