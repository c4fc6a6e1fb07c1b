/*
 * Edits the five-whys part of an EightD report in a JavaFX window: an editable table of why/answer
 * rows, a failure description field and a proposed-actions area. initialize wires icons, buttons,
 * table, key handling and tooltips, and setEightD then loads a report into those controls and
 * attaches listeners. Every table edit, row add or row removal rebuilds the report's why and
 * answer lists from the table and fires the dirty hook. The save buttons sync the table once more,
 * run the injected save action, show an alert on failure and close the window only after a
 * successful save.
 */
package com.velletor.controllers;

import com.velletor.eightd.EightD;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class FiveWhysWindowController {

  /**
   * Minimum number of rows the table shows, because loadRowsFromReport pads with blank rows up to
   * this count. Trailing blank rows never reach the report, since syncRowsToReport drops them.
   */
  private static final int DEFAULT_VISIBLE_ROWS = 5;

  @FXML
  private AnchorPane root;

  @FXML
  private Button btnSaveOnly;

  @FXML
  private Button btnSaveExit;

  @FXML
  private Button btnAddRow;

  @FXML
  private Button btnDeleteRow;

  @FXML
  private TextField txtFailureDescription;

  @FXML
  private TextArea txtProposedActions;

  @FXML
  private TableView<FiveWhysRow> tblFiveWhys;

  @FXML
  private TableColumn<FiveWhysRow, String> colWhy;

  @FXML
  private TableColumn<FiveWhysRow, String> colAnswer;

  /**
   * Backing list of the table and the single source the report's why and answer lists are rebuilt
   * from.
   */
  private final ObservableList<FiveWhysRow> rows = FXCollections.observableArrayList();
  /**
   * Undo actions for the text listeners added by the bind methods. clearBindings runs them so that
   * switching reports does not stack duplicate listeners.
   */
  private final List<Runnable> bindingCleanups = new ArrayList<>();

  private Image icSave;
  private Image icExit;
  private Image icPlus;
  private Image icTrash;

  private Stage ownerStage;
  private EightD report;

  /**
   * No-op defaults let runSave and markDirty run before any setter is called. The setters also
   * turn null back into a no-op.
   */
  private Runnable saveAction = () -> {
  };

  private Runnable dirtyHook = () -> {
  };

  // ============================================================
  // Ciclo de vida
  // ============================================================

  @FXML
  private void initialize() {
    // Icons must load first because configureButtons and configureTable read the ic fields when
    // they build graphics. Loading them later would leave those graphics null.
    loadIcons();
    configureButtons();
    configureTable();
    applyDefaultTooltips();
  }

  // ============================================================
  // Configuração inicial
  // ============================================================

  public void setOwnerStage(Stage stage) {
    this.ownerStage = stage;
    if (stage != null) {
      stage.setResizable(false);
    }
  }

  public void setSaveAction(Runnable saveAction) {
    this.saveAction = (saveAction == null) ? () -> {
    } : saveAction;
  }

  public void setDirtyHook(Runnable dirtyHook) {
    this.dirtyHook = (dirtyHook == null) ? () -> {
    } : dirtyHook;
  }

  public void setEightD(EightD report) {
    // Listeners are removed before the new report is set and the fields refilled. Otherwise the
    // old listeners would react to setText, read the new report field and write back and mark
    // dirty.
    clearBindings();
    this.report = report;
    loadRowsFromReport();
    bindFailureDescription();
    bindProposedActions();
    updateDeleteState();
  }

  private void clearBindings() {
    bindingCleanups.forEach(Runnable::run);
    bindingCleanups.clear();
  }

  // ============================================================
  // Configuração de botões e tabela
  // ============================================================

  private void configureButtons() {
    if (btnSaveOnly != null) {
      btnSaveOnly.setOnAction(e -> onSaveOnly());
      btnSaveOnly.setGraphic(icon(icSave, 18));
    }

    if (btnSaveExit != null) {
      btnSaveExit.setOnAction(e -> onSaveAndExit());
      btnSaveExit.setGraphic(icon(icExit, 18));
    }

    if (btnAddRow != null) {
      btnAddRow.setOnAction(e -> addRow());
      btnAddRow.setGraphic(icon(icPlus, 14));
    }

    if (btnDeleteRow != null) {
      btnDeleteRow.setOnAction(e -> removeSelectedRow());
      btnDeleteRow.setGraphic(icon(icTrash, 14));
    }
  }

  private void configureTable() {
    if (tblFiveWhys == null) {
      return;
    }

    tblFiveWhys.setEditable(true);
    // Cell-level selection lets addRow select and edit the Why cell of the new row, not the whole
    // row.
    tblFiveWhys.getSelectionModel().setCellSelectionEnabled(true);
    tblFiveWhys.setPlaceholder(new Label("No 5-Why rows added."));
    tblFiveWhys.setItems(rows);

    configureTextColumn(colWhy, FiveWhysRow::whyProperty);
    configureTextColumn(colAnswer, FiveWhysRow::answerProperty);

    // The delete button is re-evaluated on every selection change, so it is enabled only while a
    // row is selected.
    tblFiveWhys.getSelectionModel().selectedItemProperty()
        .addListener((obs, oldRow, newRow) -> updateDeleteState());

    tblFiveWhys.setOnKeyPressed(event -> {
      // Insert adds and Delete removes the selected row. Consuming the event keeps the table from
      // also handling the key.
      if (event.getCode() == KeyCode.INSERT) {
        addRow();
        event.consume();
      } else if (event.getCode() == KeyCode.DELETE) {
        removeSelectedRow();
        event.consume();
      }
    });

    // icon returns null when the resource is missing, so the menu item then shows text only.
    MenuItem add = new MenuItem("Add row", icon(icPlus, 12));
    add.setOnAction(e -> addRow());

    MenuItem remove = new MenuItem("Remove row", icon(icTrash, 12));
    remove.setOnAction(e -> removeSelectedRow());

    tblFiveWhys.setContextMenu(new ContextMenu(add, remove));
  }

  private void configureTextColumn(TableColumn<FiveWhysRow, String> column,
      Function<FiveWhysRow, StringProperty> propertyFactory) {
    if (column == null) {
      return;
    }

    column.setEditable(true);
    // The cell shows the row's live property, so later changes to the row appear in the table.
    column.setCellValueFactory(cell -> propertyFactory.apply(cell.getValue()));
    column.setCellFactory(TextFieldTableCell.forTableColumn());
    column.setOnEditCommit(event -> {
      FiveWhysRow row = event.getRowValue();
      if (row == null) {
        return;
      }

      // A null commit is stored as "". The whole table is then re-synced to the report, not just
      // this cell.
      propertyFactory.apply(row).set(event.getNewValue() == null ? "" : event.getNewValue());
      syncRowsToReport();
      markDirty();
    });
  }

  private void bindFailureDescription() {
    if (txtFailureDescription == null) {
      return;
    }

    // Text is set before the listener is attached, so the initial load does not write back through
    // it.
    txtFailureDescription.setText(resolveInitialFailureDescription());
    // With no report the field is disabled, and the listener ignores changes in that case as well.
    txtFailureDescription.setDisable(report == null);

    ChangeListener<String> listener = (obs, oldV, newV) -> {
      if (report == null) {
        return;
      }
      report.setFiveWhysFailureDescription(newV == null ? "" : newV);
      markDirty();
    };

    txtFailureDescription.textProperty().addListener(listener);
    bindingCleanups.add(() -> txtFailureDescription.textProperty().removeListener(listener));
  }

  private void bindProposedActions() {
    if (txtProposedActions == null) {
      return;
    }

    txtProposedActions.setText(report == null ? "" : nz(report.getFiveWhysProposedActions()));
    txtProposedActions.setDisable(report == null);

    ChangeListener<String> listener = (obs, oldV, newV) -> {
      if (report == null) {
        return;
      }
      report.setFiveWhysProposedActions(newV == null ? "" : newV);
      markDirty();
    };

    txtProposedActions.textProperty().addListener(listener);
    bindingCleanups.add(() -> txtProposedActions.textProperty().removeListener(listener));
  }

  /**
   * Prefers the report's existing failure description, trimmed. When that is blank, it copies the
   * trimmed non-conformance notification into the report and marks dirty. Otherwise it returns "".
   */
  private String resolveInitialFailureDescription() {
    if (report == null) {
      return "";
    }

    String currentFailure = trimToNull(report.getFiveWhysFailureDescription());
    if (currentFailure != null) {
      return currentFailure;
    }

    String nonConformance = trimToNull(report.getNonConformanceNotification());
    if (nonConformance != null) {
      report.setFiveWhysFailureDescription(nonConformance);
      markDirty();
      return nonConformance;
    }

    return "";
  }

  // ============================================================
  // Linhas
  // ============================================================

  private void loadRowsFromReport() {
    rows.clear();
    if (report == null) {
      return;
    }

    // The row count is the longer of the two lists, and valueAt fills the shorter one with "".
    // Example: 2 whys and 3 answers give 3 rows, with row 2's Why empty, and padding then brings
    // the table to 5 rows.
    int rowCount = Math.max(listSize(report.getFiveWhysWhy()), listSize(report.getFiveWhysAnswers()));
    for (int i = 0; i < rowCount; i++) {
      rows.add(new FiveWhysRow(valueAt(report.getFiveWhysWhy(), i), valueAt(report.getFiveWhysAnswers(), i)));
    }

    while (rows.size() < DEFAULT_VISIBLE_ROWS) {
      rows.add(new FiveWhysRow());
    }
  }

  private int listSize(List<String> list) {
    return (list == null) ? 0 : list.size();
  }

  private String valueAt(List<String> list, int index) {
    // A null list, an out-of-range index or a null entry all yield "".
    return ((list == null) || (index < 0) || (index >= list.size())) ? "" : (list.get(index) == null ? "" : list.get(index));
  }

  /**
   * Appends a blank row, then selects, focuses and starts editing its Why cell and scrolls to it.
   * The new row is blank and last, so the sync stores nothing for it, yet the window is still
   * marked dirty.
   */
  private void addRow() {
    rows.add(new FiveWhysRow());

    int last = rows.size() - 1;
    if ((last >= 0) && (tblFiveWhys != null) && (colWhy != null)) {
      tblFiveWhys.getSelectionModel().clearAndSelect(last, colWhy);

      if (tblFiveWhys.getFocusModel() != null) {
        tblFiveWhys.getFocusModel().focus(last, colWhy);
      }

      tblFiveWhys.edit(last, colWhy);
      tblFiveWhys.scrollTo(last);
    }

    syncRowsToReport();
    updateDeleteState();
    markDirty();
  }

  private void removeSelectedRow() {
    if (tblFiveWhys == null) {
      return;
    }

    // With cell selection enabled, this is the row index of the selected cell. It is -1 when
    // nothing is selected.
    int selectedIndex = tblFiveWhys.getSelectionModel().getSelectedIndex();
    if ((selectedIndex < 0) || (selectedIndex >= rows.size())) {
      return;
    }

    rows.remove(selectedIndex);
    syncRowsToReport();
    updateDeleteState();
    markDirty();
  }

  /**
   * Rebuilds the report lists in place, so getFiveWhysWhy and getFiveWhysAnswers must return
   * non-null mutable lists. Only rows up to the last one with non-blank text in either column are
   * written, trimmed. Blank rows in between stay as "" pairs so the two lists stay index-aligned.
   * Example: rows (a,""), ("",""), ("",b), then two blank rows, give lastMeaningful = 2 and three
   * stored pairs. When every row is blank, both lists end up empty.
   */
  private void syncRowsToReport() {
    if (report == null) {
      return;
    }

    report.getFiveWhysWhy().clear();
    report.getFiveWhysAnswers().clear();

    int lastMeaningful = -1;
    for (int i = 0; i < rows.size(); i++) {
      FiveWhysRow row = rows.get(i);
      if ((trimToNull(row.getWhy()) != null) || (trimToNull(row.getAnswer()) != null)) {
        lastMeaningful = i;
      }
    }

    for (int i = 0; i <= lastMeaningful; i++) {
      FiveWhysRow row = rows.get(i);
      report.getFiveWhysWhy().add(normalizeCellForStorage(row.getWhy()));
      report.getFiveWhysAnswers().add(normalizeCellForStorage(row.getAnswer()));
    }
  }

  private String normalizeCellForStorage(String value) {
    return value == null ? "" : value.trim();
  }

  private String nz(String value) {
    return (value == null) ? "" : value;
  }

  private String trimToNull(String value) {
    if (value == null) {
      return null;
    }

    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  private void updateDeleteState() {
    if (btnDeleteRow == null) {
      return;
    }

    // Disabled when there is no table or no selected row.
    boolean disabled = (tblFiveWhys == null)
        || (tblFiveWhys.getSelectionModel() == null)
        || (tblFiveWhys.getSelectionModel().getSelectedIndex() < 0);
    btnDeleteRow.setDisable(disabled);
  }

  private void markDirty() {
    if (dirtyHook != null) {
      dirtyHook.run();
    }
  }

  // ============================================================
  // Salvamento
  // ============================================================

  private void onSaveOnly() {
    runSave();
  }

  private void onSaveAndExit() {
    if (runSave()) {
      closeWindow();
    }
  }

  /**
   * With no report there is nothing to save, so it returns true and Save-and-exit still closes.
   * The table is synced before saveAction so the save sees the current rows. Any exception is
   * shown in a modal error alert with its message, and the method returns false so the window
   * stays open.
   */
  private boolean runSave() {
    if (report == null) {
      return true;
    }

    syncRowsToReport();

    try {
      saveAction.run();
      return true;
    } catch (Exception ex) {
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setTitle("Save error");
      alert.setHeaderText("Failed to save project");
      alert.setContentText(ex.getMessage());
      if (ownerStage != null) {
        alert.initOwner(ownerStage);
      }
      alert.showAndWait();
      return false;
    }
  }

  private void closeWindow() {
    Stage stage = ownerStage;
    // When no owner stage was given, it falls back to the window holding root's scene.
    if ((stage == null) && (root != null) && (root.getScene() != null)) {
      stage = (Stage) root.getScene().getWindow();
    }

    if (stage != null) {
      stage.close();
    }
  }

  // ============================================================
  // Tooltips e ícones
  // ============================================================

  private void applyDefaultTooltips() {
    ensureTooltip(btnSaveOnly, "Save");
    ensureTooltip(btnSaveExit, "Save and close");
    ensureTooltip(btnAddRow, "Add row");
    ensureTooltip(btnDeleteRow, "Remove selected row");
  }

  private void ensureTooltip(Button button, String fallbackText) {
    if (button == null) {
      return;
    }

    Tooltip tooltip = button.getTooltip();
    // A tooltip set in FXML is kept unless it is missing or blank, and only then is the fallback
    // text used.
    if ((tooltip == null) || (tooltip.getText() == null) || tooltip.getText().isBlank()) {
      button.setTooltip(new Tooltip(fallbackText));
    }
  }

  private void loadIcons() {
    icSave = loadIcon("save", 18);
    icExit = loadIcon("exit", 18);
    icPlus = loadIcon("plus", 14);
    icTrash = loadIcon("trash", 14);
  }

  private Image loadIcon(String name, double size) {
    // Loads /icons/<name>.png from the classpath and scales it to size by size, keeping the aspect
    // ratio with smooth filtering. A missing resource, or an IOException when the stream is
    // closed, yields null.
    try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
      return (stream == null) ? null : new Image(stream, size, size, true, true);
    } catch (IOException ex) {
      return null;
    }
  }

  private ImageView icon(Image image, double size) {
    // A null image gives a null graphic, so controls whose icon is missing simply show no icon.
    if (image == null) {
      return null;
    }

    ImageView view = new ImageView(image);
    view.setPreserveRatio(true);
    view.setFitWidth(size);
    view.setFitHeight(size);
    view.setSmooth(true);
    return view;
  }

  // ============================================================
  // Linha editável
  // ============================================================

  private static final class FiveWhysRow {

    /**
     * Both properties start as "", and the setters below map null to "", so rows built through the
     * constructors hold non-null text.
     */
    private final StringProperty why = new SimpleStringProperty(this, "why", "");
    private final StringProperty answer = new SimpleStringProperty(this, "answer", "");

    private FiveWhysRow() {
      this("", "");
    }

    private FiveWhysRow(String why, String answer) {
      setWhy(why);
      setAnswer(answer);
    }

    public StringProperty whyProperty() {
      return why;
    }

    public StringProperty answerProperty() {
      return answer;
    }

    public String getWhy() {
      return why.get();
    }

    public String getAnswer() {
      return answer.get();
    }

    public void setWhy(String value) {
      why.set(value == null ? "" : value);
    }

    public void setAnswer(String value) {
      answer.set(value == null ? "" : value);
    }
  }
}
