/*
 * A JavaFX panel that lets a user fill in one APQP checklist in a tree table and shows its summary
 * counts. The constructor loads an FXML layout with the panel as its controller and moves the
 * loaded regions into itself. It then fills the header, builds seven columns and computes the
 * summary. Cell edits write straight into the item properties, and notifyChanged queues one
 * deferred pass that recounts the summary and refreshes the tree. A toolbar button exports the
 * checklist to PDF through a save dialog.
 */
package com.velletor.controllers;

import com.velletor.RuntimeDiagnostics;
import com.velletor.export.ExportDirectoryPreferences;
import com.velletor.export.ExportFileNameUtil;
import com.velletor.export.ExportLogoPreferences;
import com.velletor.project.ApqpChecklist;
import com.velletor.project.ApqpChecklistAnswer;
import com.velletor.project.ApqpChecklistItem;
import com.velletor.project.ApqpChecklistPdfGenerator;
import com.velletor.project.ApqpPhase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

public final class APQPChecklistPanel extends BorderPane {

    /**
     * This order sets the combo's drop-down order and the order in which fromString searches
     * labels; NOT_ANSWERED is also the fallback when no label matches.
     */
    private static final ApqpChecklistAnswer[] ANSWER_OPTIONS = new ApqpChecklistAnswer[] {
            ApqpChecklistAnswer.NOT_ANSWERED,
            ApqpChecklistAnswer.YES,
            ApqpChecklistAnswer.NO,
            ApqpChecklistAnswer.NOT_APPLICABLE
    };

    /**
     * May be null: the header then shows an empty phase, and refreshSummary skips the phase status
     * update.
     */
    private final ApqpPhase phase;
    private final ApqpChecklist checklist;
    /**
     * Supplies the tree root, the per-row display strings and every count shown in the summary
     * labels.
     */
    private final APQPChecklistTableModel tableModel;

    /**
     * FXMLLoader injects these because loadFxml makes this panel the controller, so they stay null
     * until loading ends; imgTitleIcon and topToolBar are null-checked before use, while the
     * labels and tree are not.
     */
    @FXML private ImageView imgTitleIcon;
    @FXML private ToolBar topToolBar;
    @FXML private Label lblChecklistCodeValue;
    @FXML private Label lblTitleValue;
    @FXML private Label lblPhaseValue;
    @FXML private Label lblStatus;
    @FXML private Label lblProgress;
    @FXML private Label lblCompletion;
    @FXML private Label lblTotal;
    @FXML private Label lblAnswered;
    @FXML private Label lblPending;
    @FXML private Label lblNo;
    @FXML private Label lblNa;
    @FXML private Label lblLate;
    @FXML private TreeTableView<ApqpChecklistItem> tree;

    /**
     * Created once by installExportButton; resolveWindow also uses it to find the owner window for
     * dialogs.
     */
    private Button btnExportPdf;
    /**
     * True while a deferred refresh waits on the FX queue; the runnable clears it first, so edits
     * made during that refresh can queue another.
     */
    private boolean refreshQueued;

    public APQPChecklistPanel(ApqpPhase phase, ApqpChecklist checklist) {
        this.phase = phase;
        // checklist is the only required argument, and it must be set before loadFxml reads its
        // code to choose the layout.
        this.checklist = Objects.requireNonNull(checklist, "checklist");
        this.tableModel = new APQPChecklistTableModel(checklist);

        // Must come first: populateHeader, configureTree and refreshSummary all use injected
        // fields that are null until loading completes.
        loadFxml();
        setPrefSize(1220, 760);
        setMinSize(980, 680);
        populateHeader();
        configureTree();
        refreshSummary();
    }

    private void loadFxml() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resolveFxmlResource()));
        // With this panel as controller, FXMLLoader injects the @FXML fields and calls
        // initialize() during load(), so the export button exists before adoptLayout runs.
        loader.setController(this);
        try {
            BorderPane content = loader.load();
            adoptLayout(content);
        } catch (IOException ex) {
            // The checked exception becomes unchecked, so a missing or broken layout makes the
            // constructor itself fail.
            throw new IllegalStateException("Failed to load APQP checklist panel FXML", ex);
        }
    }

    /**
     * FXMLLoader calls this after injection; a missing icon resource hides the image view and
     * unmanages it so it takes no space, and the export button is added to the toolbar.
     */
    @FXML
    private void initialize() {
        Image icon = loadIcon("/icons/checklist.png");
        if (imgTitleIcon != null) {
            if (icon == null) {
                imgTitleIcon.setVisible(false);
                imgTitleIcon.setManaged(false);
            } else {
                imgTitleIcon.setImage(icon);
            }
        }
        installExportButton();
    }

    /**
     * Only padding, the five regions and the inline style are copied; each setter moves the node
     * because a JavaFX node has one parent, and the loaded root is then dropped.
     */
    private void adoptLayout(BorderPane content) {
        if (content == null) {
            return;
        }
        setPadding(content.getPadding());
        setTop(content.getTop());
        setCenter(content.getCenter());
        setBottom(content.getBottom());
        setLeft(content.getLeft());
        setRight(content.getRight());
        setStyle(content.getStyle());
    }

    // Prefers a layout specific to the checklist code, falling back to the generic one.
    private String resolveFxmlResource() {
        // A code such as "PPAP-1.2" is reduced to "PPAP12", giving
        // "/com/velletor/APQPChecklistPanel_PPAP12.fxml". A null or symbol-only
        // code gives "APQPChecklistPanel_.fxml", which is only used if it exists.
        String specific = "/com/velletor/APQPChecklistPanel_" + sanitizeCode(checklist.getCode()) + ".fxml";
        // getResource returns null for a missing resource, so the generic layout is used whenever
        // no code-specific FXML is on the classpath.
        return getClass().getResource(specific) != null
                ? specific
                : "/com/velletor/APQPChecklistPanel.fxml";
    }

    private void populateHeader() {
        lblChecklistCodeValue.setText(safe(checklist.getCode()));
        lblTitleValue.setText(safe(checklist.getTitle()));
        // A null phase leaves the phase label empty instead of failing.
        lblPhaseValue.setText(phase == null ? "" : safe(phase.getName()));
    }

    /**
     * Columns are built here instead of in FXML; the tree is editable as a whole, while the
     * number, description and status columns switch editing off individually.
     */
    private void configureTree() {
        tree.setEditable(true);
        // Hiding the root makes its children appear as the first visible rows.
        tree.setShowRoot(false);
        tree.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tree.setRoot(tableModel.root());

        TreeTableColumn<ApqpChecklistItem, String> colNumber = new TreeTableColumn<>("Item Number");
        colNumber.setPrefWidth(110);
        colNumber.setEditable(false);
        // The wrapper is a snapshot computed when the cell asks for its value, so this column and
        // the status column change only when the tree refreshes, which notifyChanged triggers.
        colNumber.setCellValueFactory(cell -> new ReadOnlyStringWrapper(tableModel.displayItemNumber(itemOf(cell))));

        TreeTableColumn<ApqpChecklistItem, String> colDescription = new TreeTableColumn<>("Description");
        colDescription.setPrefWidth(360);
        colDescription.setEditable(false);
        colDescription.setCellValueFactory(cell -> {
            ApqpChecklistItem item = itemOf(cell);
            // The item's own text property is returned, so later changes to it appear without a
            // refresh; rows with no item get an empty wrapper.
            return item == null ? new ReadOnlyStringWrapper("") : item.textProperty();
        });
        colDescription.setCellFactory(column -> new DescriptionCell(column));

        TreeTableColumn<ApqpChecklistItem, ApqpChecklistAnswer> colResponse = new TreeTableColumn<>("Response");
        colResponse.setPrefWidth(140);
        colResponse.setCellValueFactory(cell -> {
            ApqpChecklistItem item = itemOf(cell);
            // A null value for rows without an item is harmless, because ResponseCell finds no row
            // item and shows nothing.
            return item == null ? null : item.answerProperty();
        });
        // ResponseCell writes the answer itself from its combo listener, so this column has no
        // edit-commit handler.
        colResponse.setCellFactory(column -> new ResponseCell());

        TreeTableColumn<ApqpChecklistItem, String> colComments = new TreeTableColumn<>("Comments / Actions Required");
        colComments.setPrefWidth(300);
        colComments.setCellValueFactory(cell -> {
            ApqpChecklistItem item = itemOf(cell);
            return item == null ? new ReadOnlyStringWrapper("") : item.commentsOrRequiredActionsProperty();
        });
        // This cell's commitEdit fires the column's edit-commit event, which the handler below
        // receives.
        colComments.setCellFactory(column -> new WrapTextAreaTreeTableCell(column, "Comments / actions required"));
        colComments.setOnEditCommit(event -> {
            ApqpChecklistItem item = valueOf(event.getRowValue());
            if (item == null) {
                return;
            }
            // A null from the editor is stored as an empty string, then notifyChanged schedules
            // the recount.
            item.setCommentsOrRequiredActions(safe(event.getNewValue()));
            notifyChanged();
        });

        TreeTableColumn<ApqpChecklistItem, String> colResponsible = new TreeTableColumn<>("Responsible");
        colResponsible.setPrefWidth(140);
        colResponsible.setCellValueFactory(cell -> {
            ApqpChecklistItem item = itemOf(cell);
            return item == null ? new ReadOnlyStringWrapper("") : item.responsiblePersonProperty();
        });
        // The stock text-field cell commits on Enter and its commit event reaches the handler
        // below.
        colResponsible.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
        colResponsible.setOnEditCommit(event -> {
            ApqpChecklistItem item = valueOf(event.getRowValue());
            if (item == null) {
                return;
            }
            item.setResponsiblePerson(safe(event.getNewValue()));
            notifyChanged();
        });

        TreeTableColumn<ApqpChecklistItem, LocalDate> colTargetDate = new TreeTableColumn<>("Target Date");
        colTargetDate.setPrefWidth(150);
        colTargetDate.setCellValueFactory(cell -> {
            ApqpChecklistItem item = itemOf(cell);
            return item == null ? null : item.targetOrCompletionDateProperty();
        });
        // TargetDateCell writes the date from its picker listener, so no commit handler is set
        // here.
        colTargetDate.setCellFactory(column -> new TargetDateCell());

        TreeTableColumn<ApqpChecklistItem, String> colStatus = new TreeTableColumn<>("Status");
        colStatus.setPrefWidth(130);
        colStatus.setEditable(false);
        // The model derives the status text per row; like the number column it is recomputed on
        // tree.refresh.
        colStatus.setCellValueFactory(cell -> new ReadOnlyStringWrapper(tableModel.rowStatus(itemOf(cell))));

        // Clearing drops any columns declared in the FXML, so exactly these seven appear in this
        // order.
        tree.getColumns().clear();
        tree.getColumns().add(colNumber);
        tree.getColumns().add(colDescription);
        tree.getColumns().add(colResponse);
        tree.getColumns().add(colComments);
        tree.getColumns().add(colResponsible);
        tree.getColumns().add(colTargetDate);
        tree.getColumns().add(colStatus);
    }

    /**
     * Order matters: the checklist recomputes its status from its items, then the phase from its
     * artifacts, before the labels read them. Any Throwable is logged, not thrown, because this
     * runs from the constructor and from deferred FX callbacks; a failure can leave some labels
     * updated and others showing earlier values.
     */
    private void refreshSummary() {
        try {
            checklist.refreshStatusFromItems();
            if (phase != null) {
                phase.refreshStatusFromArtifacts();
            }
            // A null status shows an empty label; otherwise the status's toString is shown.
            lblStatus.setText(checklist.getStatus() == null ? "" : checklist.getStatus().toString());
            lblProgress.setText(tableModel.progressText());
            lblCompletion.setText(tableModel.completionText());
            lblTotal.setText(Integer.toString(tableModel.totalItems()));
            lblAnswered.setText(Integer.toString(tableModel.answeredItems()));
            lblPending.setText(Integer.toString(tableModel.pendingItems()));
            lblNo.setText(Integer.toString(tableModel.noItems()));
            lblNa.setText(Integer.toString(tableModel.notApplicableItems()));
            lblLate.setText(Integer.toString(tableModel.lateItems()));
        } catch (Throwable ex) {
            RuntimeDiagnostics.log("apqp-checklist-refresh",
                    "Failed to refresh APQP checklist summary for " + safe(checklist.getCode()), ex);
        }
    }

    private void installExportButton() {
        // The guard makes repeat calls do nothing and skips layouts that have no toolbar.
        if (topToolBar == null || btnExportPdf != null) {
            return;
        }

        // In a horizontal toolbar the growing spacer takes all free width, pushing the button to
        // the far right.
        Region spacer = new Region();
        spacer.setId("apqp-checklist-export-spacer");
        spacer.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        btnExportPdf = new Button();
        // Min, pref and max are all 30, so the button keeps one size whether it shows the icon or
        // the "PDF" text fallback.
        btnExportPdf.setMinSize(30, 30);
        btnExportPdf.setPrefSize(30, 30);
        btnExportPdf.setMaxSize(30, 30);
        btnExportPdf.setTooltip(new Tooltip("Export APQP checklist to PDF"));
        btnExportPdf.setOnAction(event -> exportToPdf());

        Image pdfIcon = loadIcon("/icons/pdf.png");
        if (pdfIcon != null) {
            btnExportPdf.setGraphic(icon(pdfIcon, 16));
        } else {
            btnExportPdf.setText("PDF");
        }

        topToolBar.getItems().addAll(spacer, btnExportPdf);
    }

    private void exportToPdf() {
        if (checklist == null) {
            showExportError("No APQP checklist loaded.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export APQP Checklist to PDF");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivos PDF (*.pdf)", "*.pdf"));
        // The base name comes from buildExportBaseName; ExportFileNameUtil turns it into the
        // suggested file name with a pdf extension.
        chooser.setInitialFileName(ExportFileNameUtil.suggestedName(buildExportBaseName(), "APQP Checklist", "pdf"));

        // The remembered directory is applied before the dialog opens, and the chosen file's
        // parent is stored afterwards, so the next export starts there; cancelling stores nothing.
        ExportDirectoryPreferences.applyInitialDirectory(chooser);

        Window owner = resolveWindow();
        // Before the panel is in a window the dialog opens without an owner.
        File file = owner != null ? chooser.showSaveDialog(owner) : chooser.showSaveDialog(null);
        if (file == null) {
            return;
        }
        ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());

        try {
            // When no logo path is remembered, null is passed to the generator.
            Path logoPath = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
            ApqpChecklistPdfGenerator.generateChecklistPdf(phase, checklist, file.toPath(), logoPath);
            showExportInfo("PDF generated successfully:\n" + file.getAbsolutePath());
        } catch (IOException | RuntimeException ex) {
            RuntimeDiagnostics.log("apqp-checklist-export",
                    "Failed to export APQP checklist PDF for " + safe(checklist.getCode()), ex);
            showExportError("Error generating PDF: " + buildExceptionMessage(ex));
        }
    }

    /**
     * Whitespace-only values count as missing: code "CL-01" with a blank title gives "APQP
     * Checklist - CL-01", code and title "Design" give "APQP Checklist - CL-01 - Design", and both
     * blank give plain "APQP Checklist".
     */
    private String buildExportBaseName() {
        String code = safe(checklist.getCode());
        String title = safe(checklist.getTitle());
        if (code.isBlank() && title.isBlank()) {
            return "APQP Checklist";
        }
        if (title.isBlank()) {
            return "APQP Checklist - " + code;
        }
        if (code.isBlank()) {
            return "APQP Checklist - " + title;
        }
        return "APQP Checklist - " + code + " - " + title;
    }

    /**
     * Prefers the export button's window, then the panel's own; null when neither is in a scene.
     */
    private Window resolveWindow() {
        if (btnExportPdf != null && btnExportPdf.getScene() != null) {
            return btnExportPdf.getScene().getWindow();
        }
        return getScene() == null ? null : getScene().getWindow();
    }

    private void showExportInfo(String message) {
        showAlert(Alert.AlertType.INFORMATION, "Export", message);
    }

    private void showExportError(String message) {
        showAlert(Alert.AlertType.ERROR, "Export", message);
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header removes the default header area, so only the title and message show.
        alert.setHeaderText(null);
        alert.setContentText(message);
        Window owner = resolveWindow();
        if (owner != null) {
            alert.initOwner(owner);
        }
        // showAndWait blocks until the user dismisses the alert, so the export flow resumes only
        // afterwards.
        alert.showAndWait();
    }

    /**
     * A null or blank message falls back to the exception's simple class name, such as
     * "NullPointerException".
     */
    private String buildExceptionMessage(Throwable ex) {
        if (ex == null) {
            return "Unknown error.";
        }
        String message = ex.getMessage();
        return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
    }

    // Coalesces several edits into a single deferred summary and tree refresh.
    private void notifyChanged() {
        // A call made while a refresh is already queued returns here, so three quick edits in one
        // pulse lead to a single recount and tree refresh.
        if (refreshQueued) {
            return;
        }
        refreshQueued = true;
        Platform.runLater(() -> {
            // Cleared before refreshing, so a change caused during the refresh can queue a fresh
            // pass.
            refreshQueued = false;
            refreshSummary();
            if (tree != null) {
                // Refreshing rebuilds the cells, so the snapshot columns (item number, status)
                // read the model again.
                tree.refresh();
            }
        });
    }

    /**
     * Null features, a null tree item or a null value all give null instead of an exception.
     */
    private static ApqpChecklistItem itemOf(TreeTableColumn.CellDataFeatures<ApqpChecklistItem, ?> cell) {
        return valueOf(cell == null ? null : cell.getValue());
    }

    private static ApqpChecklistItem valueOf(TreeItem<ApqpChecklistItem> treeItem) {
        return treeItem == null ? null : treeItem.getValue();
    }

    /**
     * The custom cells use this to look up their row's item by index. The bounds check is needed
     * because an unused cell has index -1, and a recycled cell can point past the rows left after
     * a collapse; with five visible rows, index 5 returns null.
     */
    private static ApqpChecklistItem rowItemOf(TreeTableCell<ApqpChecklistItem, ?> cell) {
        if (cell == null) {
            return null;
        }
        TreeTableView<ApqpChecklistItem> view = cell.getTreeTableView();
        if (view == null) {
            return null;
        }
        int index = cell.getIndex();
        if (index < 0 || index >= view.getExpandedItemCount()) {
            return null;
        }
        return valueOf(view.getTreeItem(index));
    }

    private static String sanitizeCode(String code) {
        // Every character other than an ASCII letter or digit is removed before upper-casing, so
        // "a-1.b" becomes "A1B".
        return safe(code).replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns null when the resource is missing or closing the stream fails, and callers then fall
     * back to hiding the icon or showing text.
     */
    private static Image loadIcon(String resourcePath) {
        try (InputStream stream = APQPChecklistPanel.class.getResourceAsStream(resourcePath)) {
            return stream == null ? null : new Image(stream);
        } catch (IOException ex) {
            return null;
        }
    }

    private static ImageView icon(Image image, double size) {
        if (image == null) {
            return null;
        }
        ImageView view = new ImageView(image);
        view.setFitWidth(size);
        view.setFitHeight(size);
        // Preserving the ratio keeps the image undistorted inside a size-by-size box.
        view.setPreserveRatio(true);
        return view;
    }

    /**
     * The label is the graphic so the text wraps; its max width follows the column width minus 24
     * pixels, so the text rewraps when the column resizes.
     */
    private final class DescriptionCell extends TreeTableCell<ApqpChecklistItem, String> {
        private final Label label = new Label();

        private DescriptionCell(TreeTableColumn<ApqpChecklistItem, String> column) {
            label.setWrapText(true);
            label.maxWidthProperty().bind(column.widthProperty().subtract(24));
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            ApqpChecklistItem rowItem = APQPChecklistPanel.rowItemOf(this);
            if (empty || rowItem == null) {
                setGraphic(null);
                return;
            }
            label.setText(item == null ? "" : item);
            // Rows whose item is not required are drawn bold; required rows keep the default
            // style.
            label.setStyle(rowItem.isRequired() ? "" : "-fx-font-weight: bold;");
            setGraphic(label);
        }
    }

    /**
     * Each cell keeps one combo and reuses it for whatever row it is recycled to; rows without an
     * item or whose item is not required show no combo.
     */
    private final class ResponseCell extends TreeTableCell<ApqpChecklistItem, ApqpChecklistAnswer> {
        private final ComboBox<ApqpChecklistAnswer> combo = new ComboBox<>();
        /**
         * Set while the cell itself changes the combo value, so the value listener does not treat
         * a row change or a rollback as a user edit.
         */
        private boolean updatingUi;

        private ResponseCell() {
            combo.getItems().setAll(ANSWER_OPTIONS);
            combo.getStyleClass().add("checklist-response-combo");
            combo.setMinWidth(0);
            combo.setPrefWidth(120);
            combo.setMaxWidth(Double.MAX_VALUE);
            // The preferred width follows the cell width minus 12, and a min width of 0 lets the
            // column shrink below the combo's natural size.
            combo.prefWidthProperty().bind(widthProperty().subtract(12));
            combo.setConverter(new StringConverter<>() {
                @Override
                public String toString(ApqpChecklistAnswer object) {
                    return APQPChecklistTableModel.answerLabel(object);
                }

                @Override
                public ApqpChecklistAnswer fromString(String string) {
                    // Matching ignores case; text that matches no label maps to NOT_ANSWERED.
                    for (ApqpChecklistAnswer answer : ANSWER_OPTIONS) {
                        if (APQPChecklistTableModel.answerLabel(answer).equalsIgnoreCase(string)) {
                            return answer;
                        }
                    }
                    return ApqpChecklistAnswer.NOT_ANSWERED;
                }
            });
            // Every value change, whether typed or programmatic, goes through commitComboValue,
            // which drops the ones made under updatingUi.
            combo.valueProperty().addListener((obs, oldValue, newValue) -> commitComboValue());
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(ApqpChecklistAnswer item, boolean empty) {
            super.updateItem(item, empty);
            ApqpChecklistItem rowItem = APQPChecklistPanel.rowItemOf(this);
            if (empty || rowItem == null || !rowItem.isRequired()) {
                setText(null);
                setGraphic(null);
                return;
            }

            updatingUi = true;
            try {
                // A null stored answer is shown as NOT_ANSWERED.
                combo.setValue(item == null ? ApqpChecklistAnswer.NOT_ANSWERED : item);
            } finally {
                updatingUi = false;
            }
            setText(null);
            setGraphic(combo);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        private void commitComboValue() {
            if (updatingUi) {
                return;
            }
            ApqpChecklistItem rowItem = APQPChecklistPanel.rowItemOf(this);
            if (rowItem == null || !rowItem.isRequired()) {
                return;
            }

            // Both sides map null to NOT_ANSWERED, so a null answer and a NOT_ANSWERED selection
            // count as equal and nothing is written or refreshed.
            ApqpChecklistAnswer newValue = combo.getValue() == null ? ApqpChecklistAnswer.NOT_ANSWERED : combo.getValue();
            ApqpChecklistAnswer currentValue = rowItem.getAnswer() == null ? ApqpChecklistAnswer.NOT_ANSWERED : rowItem.getAnswer();
            if (Objects.equals(currentValue, newValue)) {
                return;
            }

            try {
                rowItem.setAnswer(newValue);
                notifyChanged();
            } catch (Throwable ex) {
                RuntimeDiagnostics.log("apqp-checklist-combo",
                        "Failed to commit checklist answer for item " + safe(rowItem.getItemNumber()), ex);
                // On failure the combo is set back to the previous answer under updatingUi, so the
                // rollback does not trigger another commit.
                updatingUi = true;
                try {
                    combo.setValue(currentValue);
                } finally {
                    updatingUi = false;
                }
            }
        }
    }

    private final class TargetDateCell extends TreeTableCell<ApqpChecklistItem, LocalDate> {
        private final DatePicker picker = new DatePicker();
        private boolean updating;

        private TargetDateCell() {
            // With text entry off, dates come only from the calendar popup; the listener below
            // writes them straight into the item.
            picker.setEditable(false);
            picker.setMinWidth(0);
            picker.setPrefWidth(140);
            picker.setMaxWidth(Double.MAX_VALUE);
            picker.prefWidthProperty().bind(widthProperty().subtract(12));
            picker.valueProperty().addListener((obs, oldValue, newValue) -> {
                if (updating) {
                    return;
                }
                ApqpChecklistItem rowItem = APQPChecklistPanel.rowItemOf(this);
                if (rowItem == null) {
                    return;
                }
                // Clearing the picker writes null as the date.
                rowItem.setTargetOrCompletionDate(newValue);
                notifyChanged();
            });
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(LocalDate item, boolean empty) {
            super.updateItem(item, empty);
            ApqpChecklistItem rowItem = APQPChecklistPanel.rowItemOf(this);
            if (empty || rowItem == null || !rowItem.isRequired()) {
                setGraphic(null);
                return;
            }
            // The flag brackets setValue so showing a row's stored date does not write it back to
            // the item.
            updating = true;
            picker.setValue(item);
            updating = false;
            setGraphic(picker);
        }
    }

    /**
     * Shows the value as a wrapped label and swaps in a multi-line TextArea while editing. A
     * double primary click starts editing, Ctrl+Enter or losing focus commits, and Escape cancels.
     */
    private final class WrapTextAreaTreeTableCell extends TreeTableCell<ApqpChecklistItem, String> {
        private final TreeTableColumn<ApqpChecklistItem, String> ownerColumn;
        private final String promptText;
        private final Label display = new Label();
        /**
         * Kept in a field because it is registered through a WeakChangeListener, so the column
         * does not keep discarded cells alive; a relayout on width change lets the wrapped label
         * recompute its height.
         */
        private final ChangeListener<Number> widthListener = (obs, oldValue, newValue) -> {
            if (!isEditing()) {
                requestLayout();
            }
        };
        private TextArea editor;

        private WrapTextAreaTreeTableCell(TreeTableColumn<ApqpChecklistItem, String> ownerColumn, String promptText) {
            this.ownerColumn = ownerColumn;
            this.promptText = promptText;
            display.setWrapText(true);
            display.setMinHeight(Region.USE_PREF_SIZE);
            display.maxWidthProperty().bind(ownerColumn.widthProperty().subtract(18));
            setAlignment(Pos.CENTER_LEFT);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

            ownerColumn.widthProperty().addListener(new WeakChangeListener<>(widthListener));

            // A primary double press on a filled cell that is not editing starts editing this row
            // and column, and the press is consumed.
            addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (event.getButton() != MouseButton.PRIMARY || event.getClickCount() < 2 || isEmpty() || isEditing()) {
                    return;
                }
                TreeTableView<ApqpChecklistItem> view = getTreeTableView();
                if (view != null) {
                    view.edit(getIndex(), ownerColumn);
                    event.consume();
                }
            });
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setGraphic(null);
                return;
            }
            // An update that arrives during editing refills the editor and keeps it shown instead
            // of the label.
            if (isEditing()) {
                ensureEditor();
                editor.setText(item == null ? "" : item);
                setGraphic(editor);
                // Focus is requested on a later pulse, once the editor is part of the scene.
                Platform.runLater(editor::requestFocus);
                return;
            }
            display.setText(item == null ? "" : item);
            setGraphic(display);
        }

        @Override
        public void startEdit() {
            super.startEdit();
            // Empty cells get no editor and keep no graphic.
            if (isEmpty()) {
                return;
            }
            ensureEditor();
            editor.setText(getItem() == null ? "" : getItem());
            setGraphic(editor);
            Platform.runLater(editor::requestFocus);
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            display.setText(getItem() == null ? "" : getItem());
            setGraphic(display);
        }

        @Override
        public void commitEdit(String newValue) {
            // super.commitEdit fires the column's commit event, which stores the text, before the
            // label shows the new value.
            super.commitEdit(newValue);
            display.setText(newValue == null ? "" : newValue);
            setGraphic(display);
        }

        /**
         * The editor is built once per cell on first use and then reused.
         */
        private void ensureEditor() {
            if (editor != null) {
                return;
            }
            editor = new TextArea();
            editor.setWrapText(true);
            editor.setPromptText(promptText);
            editor.setPrefRowCount(3);
            editor.setMinHeight(Region.USE_PREF_SIZE);
            editor.setMaxWidth(Double.MAX_VALUE);
            editor.prefWidthProperty().bind(ownerColumn.widthProperty().subtract(18));
            editor.addEventFilter(KeyEvent.KEY_PRESSED, this::handleEditorKeyPressed);
            // Losing focus while still editing commits the text, so clicking elsewhere keeps the
            // edit.
            editor.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                if (!isFocused && isEditing()) {
                    commitEdit(editor.getText());
                }
            });
        }

        private void handleEditorKeyPressed(KeyEvent event) {
            if (event.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
                event.consume();
                return;
            }
            // Only Ctrl+Enter commits; plain Enter reaches the TextArea and inserts a newline.
            if (event.getCode() == KeyCode.ENTER && event.isControlDown()) {
                commitEdit(editor.getText());
                event.consume();
            }
        }
    }
}
