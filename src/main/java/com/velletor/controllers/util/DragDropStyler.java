/*
 * Adds the drag-and-drop highlight stylesheet to a JavaFX control at most once, looking up the
 * resource URL lazily and caching it in a static field.
 */
package com.velletor.controllers.util;

import java.net.URL;

import javafx.scene.control.Control;

/**
 * Applies drag-and-drop highlight styles consistently.
 */
public final class DragDropStyler {

    private static String stylesheetUrl;

    private DragDropStyler() {
        // utility
    }

    public static void ensure(Control control) {
        if (control == null) {
            return;
        }
        String url = stylesheet();
        if (url == null) {
            return;
        }
        if (!control.getStylesheets().contains(url)) {
            control.getStylesheets().add(url);
        }
    }

    private static String stylesheet() {
        if (stylesheetUrl != null) {
            return stylesheetUrl;
        }
        // When the resource is missing, the field stays null, so every later call repeats the
        // lookup and ensure does nothing.
        URL resource = DragDropStyler.class.getResource("/css/dnd-highlight.css");
        if (resource != null) {
            stylesheetUrl = resource.toExternalForm();
        }
        return stylesheetUrl;
    }
}
