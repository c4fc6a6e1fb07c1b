package com.velletor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/** Test helpers: the JavaFX toolkit, work on the FX thread, views and private handlers. */
public final class FxTestSupport {

    private FxTestSupport() { }

    public static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    /** Loads /com/velletor/NAME.fxml and returns its loader (root and controller). */
    public static FXMLLoader load(String name) throws Exception {
        FXMLLoader loader = new FXMLLoader(FxTestSupport.class.getResource("/com/velletor/" + name + ".fxml"));
        loader.load();
        return loader;
    }

    /** Calls a method of the controller by name, private ones included, as its handlers do. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ex ? ex : e;
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads a field of the controller by name, private ones included. */
    public static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Commits a value into a table cell the way the cell's editor does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void commitCell(Object table, Object column, int row, Object value) {
        TableView t = (TableView) table;
        TableColumn c = (TableColumn) column;
        Event.fireEvent(c, new TableColumn.CellEditEvent(t, new TablePosition(t, row, c), TableColumn.editCommitEvent(), value));
    }

    /** Opens the cell's text field editor and types into it without committing; the table must be showing. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void typeIntoCell(Object table, Object column, int row, String text) {
        TableView t = (TableView) table;
        t.edit(row, (TableColumn) column);
        t.layout();
        TextField editor = (TextField) t.lookup(".text-field");
        editor.requestFocus();
        editor.setText(text);
    }

    /** Answers the dialog that the next handler shows, inside its nested event loop. */
    public static void answerNextDialog(ButtonType answer) {
        Platform.runLater(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.getScene() != null && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane) {
                    ((Button) pane.lookupButton(answer)).fire();
                }
            }
        });
    }
}
