/*
 * Edits an EightD report's Ishikawa data: six cause branches shown as table columns plus a failure
 * description, with a rendered diagram preview. setEightD copies the report's six branch lists
 * into row objects, where row i holds the i-th cause of every branch, then binds the description
 * field and draws the preview. Each cell commit writes every column back into the report lists
 * through syncRowsToReport, redraws the preview and runs the dirty hook. Saving syncs once more
 * before running the caller's save action and shows an alert if it throws. Listeners tied to one
 * report are kept in bindingCleanups and removed before another report is set.
 */
package com.velletor.controllers;

import com.velletor.eightd.EightD;
import com.velletor.eightd.IshikawaDiagramRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Controller for the Ishikawa window. One column per branch, in the order of the 8D PDF's D4
 * table; the preview is drawn by the same renderer as the PDF export, at the PDF's size.
 */
public class IshikawaWindowController {

  /**
   * loadRowsFromReport pads the table to this many rows, so there are blank rows to type into even
   * when the report has no causes.
   */
  private static final int DEFAULT_VISIBLE_ROWS = 5;
  /**
   * Each IshikawaRow holds this many properties; index b follows the branchLists order, from 0 for
   * Method to 5 for Manpower.
   */
  private static final int BRANCH_COUNT = 6;

  @FXML
  private AnchorPane root;

  @FXML
  private Button btnSaveOnly;

  @FXML
  private Button btnSaveExit;

  @FXML
  private Button btnAddRow;

  @FXML
  private Button btnDeleteCause;

  @FXML
  private TextField txtFailureDescription;

  @FXML
  private TableView<IshikawaRow> tblCauses;

  @FXML
  private TableColumn<IshikawaRow, String> colMethod;

  @FXML
  private TableColumn<IshikawaRow, String> colMachine;

  @FXML
  private TableColumn<IshikawaRow, String> colMeasurements;

  @FXML
  private TableColumn<IshikawaRow, String> colEnvironment;

  @FXML
  private TableColumn<IshikawaRow, String> colMaterial;

  @FXML
  private TableColumn<IshikawaRow, String> colManpower;

  @FXML
  private ImageView imgDiagram;

  /**
   * Table model only; the report's lists change only when syncRowsToReport or removeSelectedCause
   * write to them.
   */
  private final ObservableList<IshikawaRow> rows = FXCollections.observableArrayList();
  /**
   * Each entry removes one listener attached for the current report; clearBindings runs and
   * empties them.
   */
  private final List<Runnable> bindingCleanups = new ArrayList<>();

  private Image icSave;
  private Image icExit;
  private Image icPlus;
  private Image icTrash;

  private Stage ownerStage;
  private EightD report;

  /**
   * A no-op default lets runSave call saveAction without a null check when no caller action was
   * set.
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
    // Icons load first because configureButtons and configureTable read the icon fields; a missing
    // icon gives a null graphic.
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
    // Null is replaced by a no-op, so the field is never null.
    this.saveAction = (saveAction == null) ? () -> {
    } : saveAction;
  }

  public void setDirtyHook(Runnable dirtyHook) {
    this.dirtyHook = (dirtyHook == null) ? () -> {
    } : dirtyHook;
  }

  /**
   * clearBindings runs before the report and field texts change, so loading never writes into a
   * report through an old listener.
   */
  public void setEightD(EightD report) {
    clearBindings();
    this.report = report;
    loadRowsFromReport();
    bindFailureDescription();
    updateDeleteState();
    refreshDiagram();
  }

  private void clearBindings() {
    // Removing the old listener stops edits to the field from being written into the previous
    // report.
    bindingCleanups.forEach(Runnable::run);
    bindingCleanups.clear();
  }

  // ============================================================
  // Configuração de botões e tabela
  // ============================================================

  private void configureButtons() {
    // Each button is configured only when the FXML injected it; a missing one is skipped.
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

    if (btnDeleteCause != null) {
      btnDeleteCause.setOnAction(e -> removeSelectedCause());
      btnDeleteCause.setGraphic(icon(icTrash, 14));
    }
  }

  private void configureTable() {
    if (tblCauses == null) {
      return;
    }

    tblCauses.setEditable(true);
    // Cell selection tells which branch the Delete button removes a cause from.
    tblCauses.getSelectionModel().setCellSelectionEnabled(true);
    tblCauses.setPlaceholder(new Label("No causes added."));
    tblCauses.setItems(rows);

    // The indexes must match branchLists and IshikawaRow, or a column would read and write another
    // branch's causes.
    configureTextColumn(colMethod, 0);
    configureTextColumn(colMachine, 1);
    configureTextColumn(colMeasurements, 2);
    configureTextColumn(colEnvironment, 3);
    configureTextColumn(colMaterial, 4);
    configureTextColumn(colManpower, 5);

    // Keeps the Delete button's enabled state in step with the cell selection.
    tblCauses.getSelectionModel().selectedItemProperty()
        .addListener((obs, oldRow, newRow) -> updateDeleteState());

    // The key is consumed so the table does not handle Insert or Delete again.
    tblCauses.setOnKeyPressed(event -> {
      if (event.getCode() == KeyCode.INSERT) {
        addRow();
        event.consume();
      } else if (event.getCode() == KeyCode.DELETE) {
        removeSelectedCause();
        event.consume();
      }
    });

    MenuItem add = new MenuItem("Add row", icon(icPlus, 12));
    add.setOnAction(e -> addRow());

    MenuItem remove = new MenuItem("Remove cause", icon(icTrash, 12));
    remove.setOnAction(e -> removeSelectedCause());

    tblCauses.setContextMenu(new ContextMenu(add, remove));
  }

  private void configureTextColumn(TableColumn<IshikawaRow, String> column, int branch) {
    if (column == null) {
      return;
    }

    column.setEditable(true);
    // The branch index lets removeSelectedCause find the list of the selected cell.
    column.setUserData(branch);
    column.setCellValueFactory(cell -> cell.getValue().causeProperty(branch));
    column.setCellFactory(TextFieldTableCell.forTableColumn());
    column.setOnEditCommit(event -> {
      IshikawaRow row = event.getRowValue();
      if (row == null) {
        return;
      }

      // A null commit is stored as "", and then every column, not only this one, is written back
      // to the report.
      row.causeProperty(branch).set(event.getNewValue() == null ? "" : event.getNewValue());
      syncRowsToReport();
      refreshDiagram();
      markDirty();
    });
  }

  private void bindFailureDescription() {
    if (txtFailureDescription == null) {
      return;
    }

    // The text is set before the listener below is attached, so loading does not write into the
    // report or mark it dirty.
    txtFailureDescription.setText(resolveInitialFailureDescription());
    txtFailureDescription.setDisable(report == null);

    ChangeListener<String> listener = (obs, oldV, newV) -> {
      if (report == null) {
        return;
      }
      report.setIshikawaFailureDescription(newV == null ? "" : newV);
      refreshDiagram();
      markDirty();
    };

    txtFailureDescription.textProperty().addListener(listener);
    // The cleanup captures this listener instance, so removeListener finds exactly the one that
    // was added.
    bindingCleanups.add(() -> txtFailureDescription.textProperty().removeListener(listener));
  }

  /**
   * When the Ishikawa failure text is blank, the non-conformance notification is copied into the
   * report, as the 5-Why window does; the markDirty is explicit because the listener is not yet
   * attached.
   */
  private String resolveInitialFailureDescription() {
    if (report == null) {
      return "";
    }

    String currentFailure = trimToNull(report.getIshikawaFailureDescription());
    if (currentFailure != null) {
      return currentFailure;
    }

    String nonConformance = trimToNull(report.getNonConformanceNotification());
    if (nonConformance != null) {
      report.setIshikawaFailureDescription(nonConformance);
      markDirty();
      return nonConformance;
    }

    return "";
  }

  // ============================================================
  // Causas
  // ============================================================

  /**
   * Same order as the table columns and the renderer's branches.
   */
  private List<ObservableList<String>> branchLists() {
    // List.of rejects null elements and this reads report directly, so callers check that report
    // is set first.
    return List.of(
        report.getIshikawaCausesMethod(),
        report.getIshikawaCausesMachine(),
        report.getIshikawaCausesMeasurements(),
        report.getIshikawaCausesEnvironment(),
        report.getIshikawaCausesMaterial(),
        report.getIshikawaCausesManpower());
  }

  /**
   * The longest branch sets the row count; shorter branches show blank cells. The table always
   * shows at least DEFAULT_VISIBLE_ROWS rows.
   */
  private void loadRowsFromReport() {
    rows.clear();
    if (report == null) {
      return;
    }

    List<ObservableList<String>> branches = branchLists();
    // For example, branch sizes 2, 0, 4, 1, 0 and 0 give rowCount 4; the loop below then adds one
    // blank row to reach 5.
    int rowCount = 0;
    for (List<String> branch : branches) {
      rowCount = Math.max(rowCount, branch.size());
    }

    for (int i = 0; i < rowCount; i++) {
      IshikawaRow row = new IshikawaRow();
      for (int b = 0; b < BRANCH_COUNT; b++) {
        // Branches shorter than rowCount give "" in the rows past their end.
        row.causeProperty(b).set(valueAt(branches.get(b), i));
      }
      rows.add(row);
    }

    while (rows.size() < DEFAULT_VISIBLE_ROWS) {
      rows.add(new IshikawaRow());
    }
  }

  private String valueAt(List<String> list, int index) {
    // Out-of-range indexes and null entries both read as "", so a row never holds a null cause.
    return ((index < 0) || (index >= list.size()) || (list.get(index) == null)) ? "" : list.get(index);
  }

  private void addRow() {
    // The new row stays out of the report: blank cells after a column's last cause are dropped on
    // the next sync.
    rows.add(new IshikawaRow());

    int last = rows.size() - 1;
    if ((tblCauses != null) && (colMethod != null)) {
      // Selects the new row's Method cell and opens its editor, so typing starts at once.
      tblCauses.getSelectionModel().clearAndSelect(last, colMethod);
      tblCauses.edit(last, colMethod);
      tblCauses.scrollTo(last);
    }

    updateDeleteState();
    markDirty();
  }

  /**
   * Removes the selected cell's cause from its branch; the branch's later causes move up one row.
   */
  private void removeSelectedCause() {
    if ((tblCauses == null) || (report == null) || tblCauses.getSelectionModel().getSelectedCells().isEmpty()) {
      return;
    }

    TablePosition<?, ?> position = tblCauses.getSelectionModel().getSelectedCells().get(0);
    // The branch index comes from the user data set in configureTextColumn; a column without an
    // Integer there is ignored.
    if ((position.getTableColumn() == null) || !(position.getTableColumn().getUserData() instanceof Integer branch)) {
      return;
    }

    // Syncing first makes the table row index equal the list index, because blank cells before the
    // last cause are kept as "". For example, Method cells "a", "", "c" become ["a", "", "c"];
    // deleting row 0 leaves ["", "c"].
    syncRowsToReport();
    List<String> causes = branchLists().get(branch);
    // A blank cell below the branch's last cause has no list entry, so nothing is removed.
    if ((position.getRow() < 0) || (position.getRow() >= causes.size())) {
      return;
    }

    causes.remove(position.getRow());
    // Rebuilding the rows from the lists shows the later causes of that branch one row higher.
    loadRowsFromReport();
    updateDeleteState();
    refreshDiagram();
    markDirty();
  }

  /**
   * Rewrites each branch list from its column. Blank cells before the column's last cause are kept
   * as "", so the PDF table keeps the rows as shown; blank cells after it are dropped.
   */
  private void syncRowsToReport() {
    if (report == null) {
      return;
    }

    List<ObservableList<String>> branches = branchLists();
    for (int b = 0; b < BRANCH_COUNT; b++) {
      // Stays -1 when the column has no text, which leaves the branch list empty.
      int lastMeaningful = -1;
      for (int i = 0; i < rows.size(); i++) {
        if (trimToNull(rows.get(i).getCause(b)) != null) {
          lastMeaningful = i;
        }
      }

      List<String> causes = new ArrayList<>();
      for (int i = 0; i <= lastMeaningful; i++) {
        // For example, cells "x", " ", "y", "" give lastMeaningful 2 and causes ["x", "", "y"];
        // the trailing blank is dropped.
        causes.add(rows.get(i).getCause(b).trim());
      }
      // setAll changes the report's own list in place rather than replacing it with a new list.
      branches.get(b).setAll(causes);
    }
  }

  private void refreshDiagram() {
    if (imgDiagram == null) {
      return;
    }

    // Drawn at the size the PDF export uses; the view scales it down.
    imgDiagram.setImage(report == null ? null : SwingFXUtils.toFXImage(IshikawaDiagramRenderer.render(report, 1800, 1000), null));
  }

  /**
   * Null, empty and whitespace-only text all give null, so callers test for "no text" with one
   * check.
   */
  private String trimToNull(String value) {
    if (value == null) {
      return null;
    }

    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  private void updateDeleteState() {
    if (btnDeleteCause == null) {
      return;
    }

    // Disabled when there is no table or no selected cell.
    btnDeleteCause.setDisable((tblCauses == null) || tblCauses.getSelectionModel().getSelectedCells().isEmpty());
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
    // The window closes only when runSave reports success; on failure the error alert has already
    // been shown.
    if (runSave()) {
      closeWindow();
    }
  }

  /**
   * A missing report counts as success, so Save and close still closes the window. On failure the
   * error is shown and false keeps the window open.
   */
  private boolean runSave() {
    if (report == null) {
      return true;
    }

    // Writing the table back first makes the save action see the current cell contents.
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
    // With no owner stage set, the window showing root is used; the cast assumes that window is a
    // Stage.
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
    ensureTooltip(btnDeleteCause, "Remove selected cause");
  }

  private void ensureTooltip(Button button, String fallbackText) {
    if (button == null) {
      return;
    }

    Tooltip tooltip = button.getTooltip();
    // A tooltip already set with text, for example from the FXML, is kept; only a missing or blank
    // one is replaced.
    if ((tooltip == null) || (tooltip.getText() == null) || tooltip.getText().isBlank()) {
      button.setTooltip(new Tooltip(fallbackText));
    }
  }

  private void loadIcons() {
    // The requested sizes match the sizes configureButtons passes to icon().
    icSave = loadIcon("save", 18);
    icExit = loadIcon("exit", 18);
    icPlus = loadIcon("plus", 14);
    icTrash = loadIcon("trash", 14);
  }

  private Image loadIcon(String name, double size) {
    // A missing resource gives a null stream and so a null image; try-with-resources closes the
    // stream either way.
    try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
      return (stream == null) ? null : new Image(stream, size, size, true, true);
    } catch (IOException e) {
      return null;
    }
  }

  private ImageView icon(Image image, double size) {
    // A null image gives a null graphic, which leaves the button or menu item without an icon.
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

  private static final class IshikawaRow {

    private final List<StringProperty> causes = new ArrayList<>();

    private IshikawaRow() {
      for (int b = 0; b < BRANCH_COUNT; b++) {
        // Each cause starts as "", so a new row counts as blank in syncRowsToReport.
        causes.add(new SimpleStringProperty(this, "cause" + b, ""));
      }
    }

    public StringProperty causeProperty(int branch) {
      return causes.get(branch);
    }

    public String getCause(int branch) {
      // getCause turns a null value into "", so syncRowsToReport can trim without checking for
      // null.
      String value = causes.get(branch).get();
      return value == null ? "" : value;
    }
  }
}
