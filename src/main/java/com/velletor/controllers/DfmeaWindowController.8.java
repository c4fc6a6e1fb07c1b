package com.velletor.controllers;
import com.velletor.controllers.util.TableClipboardHelper;
import com.velletor.controllers.util.WrapTextAreaTableCell;
import com.velletor.fmea.ApprovalStatus;
import com.velletor.fmea.ConfidentialityLevel;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;
import com.velletor.fmea.RevisionEntry;
import com.velletor.item.Item;
import java.time.LocalDate;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

/**
 * Controller for the DFMEA window. Every row edit follows the same order: skip if the value is
 * unchanged, push an undo action that restores the old value, set the new value, then run
 * dirtyHook.
 */
public class DfmeaWindowController implements Initializable {

    @FXML
    private Tab tabDfmeaTreeChart;
    @FXML
    private TableView<DfmeaRow> tblRows;
    // Padrão de destaque para filtro de busca
    private Pattern searchHighlightPattern;
    @FXML
    private Button btnRevEdit;
    @FXML
    private Button btnRevApprove;
    @FXML
    private Button btnRevDelete;
    // Estado de carregamento da árvore
    private boolean treeLoaded = false;
    // Hook de marcação de "sujo".
    private Runnable dirtyHook = () -> {
        this.hasUnsavedChanges = true;
    };
    // --- DFMEA em memória ---
    private Dfmea dfmea;
    private boolean verticalHeadersApplied = false;

    private TableRow<DfmeaRow> createDfmeaRow(TableView<DfmeaRow> tv) {
        // Highlight da cadeia selecionada
        TableRow<DfmeaRow> row = new TableRow<>() {
            @Override
            protected void updateItem(DfmeaRow item, boolean empty) {
                super.updateItem(item, empty);
                applyFailureChainHighlight(this);
            }
        };
        // A reused row can change index or selection without updateItem running, so the highlight
        // is checked again on both changes.
        row.indexProperty().addListener((obs, old, idx) -> applyFailureChainHighlight(row));
        row.selectedProperty().addListener((obs, old, sel) -> applyFailureChainHighlight(row));
        ContextMenu menu = new ContextMenu();
        MenuItem deleteItem = new MenuItem("Delete row");
        deleteItem.setOnAction(ev -> {
            if (row.isEmpty()) return;
            // onDeleteSelectedChain works on the selection, so the selection is narrowed to this
            // row before deleting.
            tblRows.getSelectionModel().clearAndSelect(row.getIndex());
            onDeleteSelectedChain();
        });
        MenuItem insertItem = new MenuItem("Insert new row");
        insertItem.setOnAction(ev -> {
            if (row.isEmpty()) return;
            // Inserts the new chain directly below the clicked row.
            addChainAt(row.getIndex() + 1);
        });
        MenuItem duplicateItem = new MenuItem("Duplicate row");
        duplicateItem.setOnAction(ev -> {
            if (row.isEmpty()) return;
            duplicateChain(row.getItem());
        });
        menu.getItems().addAll(deleteItem, insertItem, duplicateItem);
        // Empty rows get no context menu, so right-clicking blank table space offers no row
        // actions.
        row.contextMenuProperty().bind(
            javafx.beans.binding.Bindings.when(row.emptyProperty())
                .then((ContextMenu) null)
                .otherwise(menu)
        );
        // Atualiza seleção ao abrir menu via clique direito
        row.setOnContextMenuRequested(evt -> {
            if (!row.isEmpty()) {
                tblRows.getSelectionModel().clearAndSelect(row.getIndex());
            }
        });
        return row;
    }

    private void applyEnumEdit(Function<DfmeaRow, ObjectProperty<?>> prop, TableColumn.CellEditEvent<DfmeaRow, ?> e) {
        DfmeaRow row = e.getRowValue();
        if (row == null) return;
        // Unchecked cast so a value of any enum type can be set. It relies on each column's value
        // type matching the property that prop returns.
        ObjectProperty<Object> property = (ObjectProperty<Object>) prop.apply(row);
        if (property == null) return;
        Object newValue = e.getNewValue();
        Object oldValue = property.get();
        // Without this check, a commit that changes nothing would still add an undo step and mark
        // the document as changed.
        if (Objects.equals(oldValue, newValue)) return; // nada mudou
        // The undo action captures oldValue now, so it must be pushed before the property is
        // overwritten.
        pushDfmeaUndo(() -> property.set(oldValue));
        property.set(newValue);
        if (dirtyHook != null) {
            dirtyHook.run();
        }
        if (tblRows != null) {
            tblRows.refresh();
        }
    }

    private <E> TableCell<DfmeaRow, E> createEnumCell(E[] values, StringConverter<E> converter, TableColumn<DfmeaRow, E> column, TableColumn<DfmeaRow, E> col) {
        return new TableCell<>() {
            private final ComboBox<E> cb = new ComboBox<>(FXCollections.observableArrayList(values));

            {
                cb.setConverter(converter);
                cb.setMaxWidth(Double.MAX_VALUE);

                // Duplo-clique inicia edição (células Enum)
                addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                    // Editing starts on a primary double-click only. The event is consumed so the
                    // default click handling does not also run.
                    if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() >= 2) {
                        if (!isEmpty() && !isEditing()) {
                            TableView<DfmeaRow> tv = getTableView();
                            if (tv != null) {
                                tv.edit(getIndex(), column);
                                e.consume();
                            }
                        }
                    }
                });

                // Comita ao mudar seleção
                cb.setOnAction(ev -> {
                    if (isEditing()) {
                        commitEdit(cb.getValue());
                    }
                });

                // Comita ao perder foco
                cb.focusedProperty().addListener((o, was, isNow) -> {
                    if (!isNow && isEditing()) {
                        commitEdit(cb.getValue());
                    }
                });

                // TAB / SHIFT+TAB / ESC
                cb.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                    if (e.getCode() == KeyCode.TAB) {
                        if (isEditing()) {
                            commitEdit(cb.getValue());
                        }
                        // The value is committed before moving. Shift+Tab moves backwards and Tab
                        // moves forwards.
                        navigateFromCell(this, e.isShiftDown() ? -1 : +1);
                        e.consume();
                    } else if (e.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                        e.consume();
                    }
                });
            }

            @Override
            public void startEdit() {
                super.startEdit();
                // An empty cell shows no editor even if editing was requested.
                if (isEmpty()) {
                    return;
                }
                cb.getSelectionModel().select(getItem());
                setGraphic(cb);
                setText(null);
                // Foco após o layout
                Platform.runLater(() -> {
                    cb.requestFocus();
                    cb.show();
                });
            }

            @Override
            public void cancelEdit() {
                super.cancelEdit();
                // After a cancel, the text is rebuilt from the unchanged item because the combo
                // box graphic is removed.
                setText(converter.toString(getItem()));
                setGraphic(null);
            }

            @Override
            public void commitEdit(E newValue) {
                super.commitEdit(newValue);
                setText(converter.toString(newValue));
                setGraphic(null);
            }

            @Override
            protected void updateItem(E item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else if (isEditing()) {
                    cb.getSelectionModel().select(item);
                    setGraphic(cb);
                    setText(null);
                } else {
                    setText(converter.toString(item));
                    setGraphic(null);
                    setAlignment(Pos.CENTER);
                }
            }
        };
    }

    private static ObservableValue<Object> enumCellValue(Function<DfmeaRow, ObjectProperty<?>> prop, TableColumn.CellDataFeatures<DfmeaRow, Object> cell) {
        return (ObservableValue<Object>) prop.apply(cell.getValue());
    }

    private void applyIntegerEdit(Function<DfmeaRow, IntegerProperty> prop, TableColumn.CellEditEvent<DfmeaRow, Number> e) {
        Number nv = e.getNewValue();
        // A null value becomes 0, for example from an empty text field, which
        // NumberStringConverter reads as null.
        int v = (nv == null) ? 0 : nv.intValue();
        // Negative input is raised to 0, so "-5" is stored as 0.
        if (v < 0) v = 0;
        DfmeaRow row = e.getRowValue();
        if (row == null) return;
        IntegerProperty property = prop.apply(row);
        if (property == null) return;
        int oldValue = property.get();
        // This is compared after clamping, so entering -5 on a cell that already holds 0 adds no
        // undo step.
        if (oldValue == v) return; // nada mudou
        pushDfmeaUndo(() -> property.set(oldValue));
        property.set(v);
        if (dirtyHook != null) {
            dirtyHook.run();
        }
        if (tblRows != null) {
            tblRows.refresh();
        }
    }

    private TableCell<DfmeaRow, Number> createIntegerCell(NumberStringConverter converter, TableColumn<DfmeaRow, Number> column, TableColumn<DfmeaRow, Number> col) {
        return new TextFieldTableCell<>(converter) {
            {
                // Duplo-clique inicia edição
                addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                    if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() >= 2) {
                        if (!isEmpty() && !isEditing()) {
                            TableView<DfmeaRow> tv = getTableView();
                            if (tv != null) {
                                tv.edit(getIndex(), column);
                                e.consume();
                            }
                        }
                    }
                });
            }

            @Override
            public void startEdit() {
                super.startEdit();
                if (getGraphic() instanceof TextField tf) {
                    tf.selectAll();
                    // TAB / SHIFT+TAB / ESC durante o texto
                    installNavigationHandlers(tf);
                }
            }

            @Override
            public void cancelEdit() {
                super.cancelEdit();
            }

            @Override
            public void commitEdit(Number newValue) {
                super.commitEdit(newValue);
            }

            private void installNavigationHandlers(TextField tf) {
                // Evita instalar duas vezes no mesmo editor
                if (!Boolean.TRUE.equals(tf.getProperties().get("dfmea-text-field-nav"))) {
                    tf.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                        if (e.getCode() == KeyCode.TAB) {
                            // Commita valor atual antes de mover
                            commitSafely(tf.getText(), converter);
                            navigateFromCell(this, e.isShiftDown() ? -1 : +1);
                            e.consume();
                        } else if (e.getCode() == KeyCode.ESCAPE) {
                            cancelEdit();
                            e.consume();
                        }
                    });
                    // Perda de foco comita
                    tf.focusedProperty().addListener((o, was, isNow) -> {
                        if (!isNow && isEditing()) {
                            commitSafely(tf.getText(), converter);
                        }
                    });
                    tf.getProperties().put("dfmea-text-field-nav", Boolean.TRUE);
                }
            }

            // Text that cannot be parsed cancels the edit instead of committing. Empty text parses
            // to null and is stored as 0.
            private void commitSafely(String txt, NumberStringConverter conv) {
                try {
                    Number n = conv.fromString(txt);
                    commitEdit(n);
                } catch (Exception ex) {
                    // Valor inválido: cancela a edição
                    cancelEdit();
                }
            }
        };
    }

    private static ObservableValue<Number> integerCellValue(Function<DfmeaRow, IntegerProperty> prop, TableColumn.CellDataFeatures<DfmeaRow, Number> cell) {
        // Para permitir binding sem estourar cast, retorne a IntegerProperty como
        // ObservableValue<Number>
        return (ObservableValue<Number>) prop.apply(cell.getValue());
    }

    // Garantir que os cabeçalhos verticais sejam aplicados
    private void onVerticalSkinChanged(ObservableValue<? extends Skin<?>> o, Skin<?> oldSkin, Skin<?> newSkin) {
        // The vertical headers are applied only once, on the first non-null skin. Later skin
        // changes are ignored.
        if (newSkin != null && !verticalHeadersApplied) {
            applyVerticalHeadersNow();
            verticalHeadersApplied = true;
        }
    }

    private void handleFailureTableKey(KeyEvent keyEvent) {
        // The focused cell is captured before the undo and restored only if an undo actually
        // happened. Ctrl+Z is consumed either way.
        if (keyEvent.isControlDown() && keyEvent.getCode() == KeyCode.Z) {
            TablePosition<DfmeaRow, ?> snapshot = captureDfmeaFocus();
            if (performDfmeaUndo()) {
                restoreDfmeaFocus(snapshot);
            }
            keyEvent.consume();
            return;
        }

        switch (keyEvent.getCode()) {
            case INSERT -> onAddChain();
            case DELETE -> {
                // A cell is cleared only while no cell is being edited. Delete is consumed in both
                // cases.
                if (tblRows.getEditingCell() == null) {
                    boolean changed = TableClipboardHelper.clearFocusedCell(tblRows, this::pushDfmeaUndo);
                    // The document is marked changed only when the helper reports that a cell was
                    // actually cleared.
                    if (changed && dirtyHook != null) {
                        dirtyHook.run();
                    }
                }
                keyEvent.consume();
            }
            default -> {
            }
        }
    }

    private static ObservableValue<Number> rpnValue(TableColumn.CellDataFeatures<DfmeaRow, Number> cd) {
        // The binding depends on the three rating properties, so the RPN recomputes whenever one
        // of them changes. cd.getValue() must not be null here.
        return Bindings.createIntegerBinding(() -> {
            DfmeaRow r = cd.getValue();
            int s = r.getSeverity() != null ? r.getSeverity().getValue() : 0;
            int o = r.getOccurrence() != null ? r.getOccurrence().getValue() : 0;
            int d = r.getDetection() != null ? r.getDetection().getValue() : 0;
            // RPN = severity × occurrence × detection, for example 7 × 4 × 3 = 84. If any of the
            // three ratings is unset it counts as 0, so the RPN is 0.
            return s * o * d;
        }, cd.getValue().severityProperty(),
            cd.getValue().occurrenceProperty(),
            cd.getValue().detectionProperty());
    }

    private void handleStatusEdit(TableColumn.CellEditEvent<DfmeaRow, DfmeaRow.DfmeaStatus> e) {
        DfmeaRow row = e.getRowValue();
        if (row == null) return;

        DfmeaRow.DfmeaStatus oldValue = row.getStatus();
        DfmeaRow.DfmeaStatus newValue = e.getNewValue();
        if (Objects.equals(oldValue, newValue)) return;

        pushDfmeaUndo(() -> row.setStatus(oldValue));
        row.setStatus(newValue);

        if (dirtyHook != null) {
            dirtyHook.run();
        }
        if (tblRows != null) {
            tblRows.refresh();
        }
    }

    private static ObservableValue<DfmeaRow.DfmeaStatus> statusValue(TableColumn.CellDataFeatures<DfmeaRow, DfmeaRow.DfmeaStatus> cellData) {
        return cellData.getValue().statusProperty();
    }

    private void onRevDeleteClicked(ActionEvent e) {
        onRevDelete();
    }
    private void onRevApproveClicked(ActionEvent e) {
        onRevApprove();
    }
    private void onRevEditClicked(ActionEvent e) {
        onRevEdit();
    }
    private void onRevAddClicked(ActionEvent e) {
        onRevAdd();
    }

    private void updateRevisionButtons(ObservableValue<? extends RevisionEntry> o, RevisionEntry ov, RevisionEntry nv) {
        boolean has = nv != null;
        // The revision buttons are enabled only while a revision is selected. Buttons that are
        // null are skipped.
        if (btnRevEdit != null) btnRevEdit.setDisable(!has);
        if (btnRevApprove != null) btnRevApprove.setDisable(!has);
        if (btnRevDelete != null) btnRevDelete.setDisable(!has);
    }

    private TableCell<RevisionEntry, ApprovalStatus> createApprovalCell(TableColumn<RevisionEntry, ApprovalStatus> col) {
        return new TableCell<>() {
            @Override
            protected void updateItem(ApprovalStatus s, boolean empty) {
                super.updateItem(s, empty);
                // A null status is shown as an empty cell.
                setText((empty || s == null) ? "" : s.getApprovalStatus());
            }
        };
    }

    // ==== Helper genérico para datas ====
    private void writeDate(Consumer<LocalDate> writeBack, ObservableValue<? extends LocalDate> o, LocalDate ov, LocalDate nv) {
        // The new date is written even when it is null.
        writeBack.accept(nv);
        dirtyHook.run();
    }

    // ==== Helper genérico para textos ====
    private void writeText(Consumer<String> writeBack, ObservableValue<? extends String> o, String ov, String nv) {
        // Null text is stored as an empty string.
        writeBack.accept(nv == null ? "" : nv);
        dirtyHook.run();
    }

    /**
     * Holds one horizontal scroll value. It cannot be changed after construction.
     */
    private static final class HorizontalScrollState {
        final double value;
        HorizontalScrollState(double value) { this.value = value; }
    }
    @SuppressWarnings("unused")
    private static void onMentionPicked(Consumer<Item> onChoose, Item it, ActionEvent ignored) {
        onChoose.accept(it);
    }

    // listener que define ConfidentialityLevel do objeto Dfmea atual
    private void onConfidentialityChanged(ObservableValue<? extends com.velletor.fmea.ConfidentialityLevel> o, com.velletor.fmea.ConfidentialityLevel ov, com.velletor.fmea.ConfidentialityLevel nv) {
        // Requires dfmea to be loaded before this listener fires.
        dfmea.setConfidentialityLevel(nv);
        dirtyHook.run();
    }

    // === Handlers do tab de árvore ===
    private void onTreeWorkerState(ObservableValue<? extends Worker.State> obs, Worker.State old, Worker.State st) {
        if (st == Worker.State.SUCCEEDED) {
            // The DFMEA JSON is sent only after the page has finished loading, so the page can
            // receive it.
            Platform.runLater(this::sendDfmeaJsonToPage);
        }
    }

    private void onTabChanged(ObservableValue<? extends Tab> obs, Tab oldTab, Tab newTab) {
        // The tree page is loaded only the first time its tab is selected. Later visits reuse the
        // loaded page.
        if (newTab == tabDfmeaTreeChart && !treeLoaded) {
            loadDfmeaTreePage();
            treeLoaded = true;
        }
    }

    private void onOpenTablesClicked(ActionEvent e) {
        onOpenDfmeaTables();
    }

    private void onSaveAndExitClicked(ActionEvent e) {
        onSaveAndExit();
    }

    private void onSaveOnlyClicked(ActionEvent e) {
        onSaveOnly();
    }

    private void onInitDeleteClicked(ActionEvent e) {
        onDeleteSelectedChain();
    }

    private void onInitAddClicked(ActionEvent e) {
        onAddChain();
    }

    private void onDfmeaDeleteClicked(ActionEvent e) {
        onDeleteSelectedChain();
    }

    private void onDfmeaAddClicked(ActionEvent e) {
        onAddChain();
    }

    private void applyTextEdit(Function<DfmeaRow, StringProperty> prop, TableColumn.CellEditEvent<DfmeaRow, String> e) {
        DfmeaRow row = e.getRowValue();
        if (row == null) return;
        StringProperty property = prop.apply(row);
        if (property == null) return;
        String newValue = e.getNewValue();
        String oldValue = property.get();
        if (Objects.equals(oldValue, newValue)) return; // nada mudou
        pushDfmeaUndo(() -> property.set(oldValue));
        property.set(newValue);
        if (dirtyHook != null) {
            dirtyHook.run();
        }
    }

    private TableCell<DfmeaRow, String> createWrapCell(TableColumn<DfmeaRow, String> col) {
        // The search pattern is read through a supplier, so cells use the current pattern at
        // render time rather than the one present when the cell was created.
        return new WrapTextAreaTableCell<>(col, () -> searchHighlightPattern, DfmeaWindowController::navigateFromCell);
    }

    private static ObservableValue<String> textValue(Function<DfmeaRow, StringProperty> prop, TableColumn.CellDataFeatures<DfmeaRow, String> cell) {
        return prop.apply(cell.getValue());
    }

    private enum MentionKind { HIGHER, FOCUS, LOWER }

    private enum ExportFormat {
        PDF,
        EXCEL
    }
}
