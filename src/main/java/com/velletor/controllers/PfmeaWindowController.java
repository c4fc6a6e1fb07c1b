/*
 * Runs the PFMEA editing window: it copies a Pfmea model into header fields and tables, writes
 * every user edit back into that model, and runs dirtyHook so a close can ask whether to save.
 * JavaFX calls initialize first, which sets up icons, buttons and the failure-chain columns. The
 * caller then supplies the stage, hooks, process provider and model, and setPfmea loads the model,
 * attaches the write-back listeners and gives each row its default ratings and action-priority
 * listener. The "@" mention cells draw suggestions from processProvider and link the picked item
 * to the row, filling its related text fields. Save, Save and Exit, the close request and export
 * all commit any open cell edit first, then hand the model to saveAction or to the PDF or Excel
 * exporter.
 */
package com.velletor.controllers;

import com.velletor.controllers.util.LocalDatePickerTableCell;
import com.velletor.controllers.util.MentionSuggestionBehavior;
import com.velletor.controllers.util.TableClipboardHelper;
import com.velletor.controllers.util.TableHeaderStyler;
import com.velletor.controllers.util.TableSearchNavigator;
import com.velletor.controllers.util.TableSelectionStyler;
import com.velletor.controllers.util.TableUtils;
import com.velletor.controllers.util.WrapTextAreaTableCell;
import com.velletor.export.ExportDirectoryPreferences;
import com.velletor.export.ExportFileNameUtil;
import com.velletor.export.ExportLogoPreferences;
import com.velletor.fmea.ApTableCache;
import com.velletor.fmea.ApprovalStatus;
import com.velletor.fmea.ConfidentialityLevel;
import com.velletor.fmea.Pfmea;
import com.velletor.fmea.PfmeaExcelExporter;
import com.velletor.fmea.PfmeaPdfGenerator;
import com.velletor.fmea.PfmeaRow;
import com.velletor.fmea.RevisionEntry;
import com.velletor.processItem.Parameter;
import com.velletor.processItem.ProcessItem;
import com.velletor.processItem.ProcessType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

import org.openpdf.text.DocumentException;

/**
 * Controller for the PFMEA window, the process twin of {@link DfmeaWindowController}. It binds the
 * header fields to the Pfmea model, edits the failure chains in one table (with the action
 * priorities computed from the AP table), links the process columns to the project's process
 * items and parameters through "@" mentions, manages the revision history, and exports to PDF or
 * Excel.
 *
 * Every edit runs dirtyHook, which marks this window as changed and then runs the caller's hook.
 */
public class PfmeaWindowController implements Initializable {

    /**
     * The same AP table as the DFMEA. The switch has no default, so a new PriorityLevel constant
     * fails to compile here until it is mapped.
     */
    private static PfmeaRow.ActionPriority getAp(int s, int o, int d) {
        // apOf passes each rating's numeric value, so this receives three plain integers and maps
        // the cached table level one to one onto the row's own priority enum.
        return switch (ApTableCache.levelAt(s, o, d)) {
            case HIGH -> PfmeaRow.ActionPriority.HIGH;
            case MEDIUM -> PfmeaRow.ActionPriority.MEDIUM;
            case LOW -> PfmeaRow.ActionPriority.LOW;
        };
    }

    /**
     * Root of the window's scene graph; closeWindow falls back to the window showing it when no
     * owner stage has been set.
     */
    @FXML private BorderPane root;
    @FXML private ImageView imgHeaderIcon;
    @FXML private TabPane tabPane;
    @FXML private Tab tabFailureChains;

    /**
     * Shows the model's failure-chain list itself (set in setPfmea), so adding, inserting,
     * duplicating or removing chains in the model shows up without copying.
     */
    @FXML private TableView<PfmeaRow> tblRows;
    @FXML private TableColumn<PfmeaRow, Number> colIssue;
    @FXML private TableColumn<PfmeaRow, String> colChangeAuthorization;
    @FXML private TableColumn<PfmeaRow, String> colNextHigherLevel;
    @FXML private TableColumn<PfmeaRow, String> colFocusElement;
    @FXML private TableColumn<PfmeaRow, String> colNextLowerLevelOrParameter;
    @FXML private TableColumn<PfmeaRow, String> colNextHigherLevelFunction;
    @FXML private TableColumn<PfmeaRow, String> colFocusElementFunctionRequirement;
    @FXML private TableColumn<PfmeaRow, String> colNextLowerLevelFunctionRequirementOrParameter;
    @FXML private TableColumn<PfmeaRow, String> colFailureEffect;
    @FXML private TableColumn<PfmeaRow, PfmeaRow.Severity> colSeverity;
    @FXML private TableColumn<PfmeaRow, String> colFailureMode;
    @FXML private TableColumn<PfmeaRow, String> colFailureCause;
    @FXML private TableColumn<PfmeaRow, String> colPreventionControl;
    @FXML private TableColumn<PfmeaRow, PfmeaRow.Occurrence> colOccurrence;
    @FXML private TableColumn<PfmeaRow, String> colDetectionControl;
    @FXML private TableColumn<PfmeaRow, PfmeaRow.Detection> colDetection;
    @FXML private TableColumn<PfmeaRow, PfmeaRow.ActionPriority> colActionPriority;
    @FXML private TableColumn<PfmeaRow, String> colFilterCode;
    @FXML private TableColumn<PfmeaRow, String> colPreventiveAction;
    @FXML private TableColumn<PfmeaRow, String> colDetectionAction;
    @FXML private TableColumn<PfmeaRow, String> colResponsiblePerson;
    @FXML private TableColumn<PfmeaRow, LocalDate> colTargetCompletionDate;
    @FXML private TableColumn<PfmeaRow, PfmeaRow.PfmeaStatus> colStatus;
    @FXML private TableColumn<PfmeaRow, String> colActionTakenEvidence;
    @FXML private TableColumn<PfmeaRow, LocalDate> colCompletionDate;
    @FXML private TableColumn<PfmeaRow, PfmeaRow.Severity> colCurrentSeverity;
    @FXML private TableColumn<PfmeaRow, PfmeaRow.Occurrence> colCurrentOccurrence;
    @FXML private TableColumn<PfmeaRow, PfmeaRow.Detection> colCurrentDetection;
    @FXML private TableColumn<PfmeaRow, PfmeaRow.ActionPriority> colCurrentActionPriority;
    @FXML private TableColumn<PfmeaRow, String> colRemarks;

    /**
     * The search field and btnNext are handed to TableSearchNavigator in setPfmea, which reports
     * back through updateSearchPattern.
     */
    @FXML private TextField txtSearch;
    @FXML private Button btnNext;
    @FXML private Button btnAddFailureChain;
    @FXML private Button btnDelete;
    @FXML private Button btnSaveOnly;
    @FXML private Button btnSaveExit;
    @FXML private Button btnExportToPDF;

    // --- Revision controls ---
    @FXML private TableView<RevisionEntry> tblRevisions;
    @FXML private TableColumn<RevisionEntry, String> colRevNumber;
    @FXML private TableColumn<RevisionEntry, LocalDate> colRevDate;
    @FXML private TableColumn<RevisionEntry, String> colRevAuthor;
    @FXML private TableColumn<RevisionEntry, String> colRevDesc;
    @FXML private TableColumn<RevisionEntry, ApprovalStatus> colRevStatus;
    @FXML private Button btnRevAdd;
    @FXML private Button btnRevEdit;
    @FXML private Button btnRevApprove;
    @FXML private Button btnRevDelete;

    // --- Header ---
    @FXML private TextField txtCompanyName;
    @FXML private TextField txtPlantLocation;
    @FXML private TextField txtCustomerName;
    @FXML private TextField txtModelYearPlatform;
    @FXML private TextField txtPfmeaSubject;
    @FXML private DatePicker dpPfmeaStartDate;
    @FXML private DatePicker dpPfmeaRevisionDate;
    @FXML private TextField txtCrossFunctionalTeam;
    @FXML private TextField txtPfmeaIdNumber;
    @FXML private TextField txtPfmeaRevision;
    @FXML private TextField txtProcessResponsibility;
    @FXML private ComboBox<ConfidentialityLevel> cbConfidentialityLevel;

    /**
     * Filled by loadIcons during initialize; any of them may be null when its resource is missing,
     * and decorate and icon then leave the graphic empty.
     */
    private Image icFailureChain, icPdf, icExcel, icPlus, icTrash, icApprove, icEdit, icSave, icExit, icSearch;

    /**
     * Created only once a model's rows are in the table; it stays null until setPfmea runs, and
     * updateSearchPattern treats null as no query.
     */
    private TableSearchNavigator<PfmeaRow> failureChainSearch;
    /**
     * Null when there is nothing to highlight; every wrapped and mention cell reads it through a
     * supplier at render time, so changing it and refreshing the table updates every highlight.
     */
    private Pattern searchHighlightPattern;

    /**
     * The supplier is called again for each suggestion lookup and parent search, so items added to
     * the project later are offered without resetting the provider.
     */
    private Supplier<List<ProcessItem>> processProvider;
    /**
     * Used for the window title, as owner of the dialogs, and as the window whose close request is
     * intercepted.
     */
    private Stage ownerStage;
    private Pfmea pfmea;
    private Runnable saveAction;

    /**
     * Set by every dirtyHook variant and cleared by a successful save, a new model, or the user's
     * choice of No at close; promptSaveBeforeClose reads it to decide whether to ask.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * Once true it tells the close handler to let the close go ahead without a prompt; only
     * closeWindow sets it.
     */
    private boolean programmaticClose = false;

    /**
     * Until setDirtyHook is called, an edit only marks this window as changed.
     */
    private Runnable dirtyHook = () -> hasUnsavedChanges = true;

    /**
     * Picks which suggestion list and which selection rules a mention column uses: next higher
     * level, focus element, or next lower level and parameter.
     */
    private enum MentionKind { HIGHER, FOCUS, LOWER }

    /**
     * Result of the export format dialog; null from that dialog means the user cancelled.
     */
    private enum ExportFormat { PDF, EXCEL }

    public void setSaveAction(Runnable action) {
        this.saveAction = action;
    }

    /**
     * Also installs the close handler, so the save prompt on close only exists once a stage is
     * given. The window title is written only while ownerStage is set, so a model loaded before
     * this call leaves the title unset until the subject changes.
     */
    public void setOwnerStage(Stage stage) {
        this.ownerStage = stage;
        installCloseHandler();
    }

    public void setDirtyHook(Runnable hook) {
        // The wrapper always sets hasUnsavedChanges first, so the close-time check works whatever
        // the caller passes. A null hook adds nothing.
        Runnable h = hook != null ? hook : () -> {
        };
        this.dirtyHook = () -> {
            hasUnsavedChanges = true;
            h.run();
        };
    }

    /**
     * The caller hands in every process item of the project, descendants included, so the mention
     * suggestions filter this flat list by type rather than walking trees.
     */
    public void setProcessProvider(Supplier<List<ProcessItem>> provider) {
        // The list must not be null-sensitive at the call site: processes() turns a null supplier
        // or a null result into an empty list.
        this.processProvider = provider;
    }

    // ==== Incoming model ====
    public void setPfmea(Pfmea model) {
        // initRevisionTab and wireHeaderBindings dereference the model directly, so model must not
        // be null.
        this.pfmea = model;
        // A newly applied model starts clean.
        this.hasUnsavedChanges = false;
        loadHeaderFromModel();
        wireHeaderBindings();
        // Revision buttons and columns are set up here rather than in initialize because the table
        // needs the model's revision history list.
        initRevisionTab();

        // Missing ratings are filled before the listeners are attached, so loading does not mark
        // the PFMEA as changed.
        for (PfmeaRow r : pfmea.getFailureChains()) {
            prepareRow(r);
        }
        // Rows added later (add, insert, duplicate, paste) get the same defaults and listeners.
        pfmea.getFailureChains().addListener((ListChangeListener.Change<? extends PfmeaRow> c) -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    for (PfmeaRow r : c.getAddedSubList()) {
                        prepareRow(r);
                    }
                }
            }
        });

        if (tblRows != null) {
            // Search is installed after setItems; the rows are live, so later inserts show at
            // once.
            tblRows.setItems(pfmea.getFailureChains());
            // The navigator listens to the table's item list, so it is installed once the PFMEA
            // rows are in place.
            failureChainSearch = TableSearchNavigator.install(tblRows, txtSearch, btnNext);
            if (failureChainSearch != null) {
                failureChainSearch.setOnStateChanged(() -> {
                    // The pattern is rebuilt before refresh so the redrawn cells pick up the new
                    // query through their supplier.
                    updateSearchPattern();
                    tblRows.refresh();
                });
            }
            // Ensure the table is focused so keyboard shortcuts (e.g., Ctrl+V) work immediately
            Platform.runLater(() -> tblRows.requestFocus());
        }
    }

    // ==== Lifecycle ====
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Icons load first because every decorate call below reads the icon fields.
        loadIcons();
        if (imgHeaderIcon != null) {
            // The header icon uses a larger size than the button icons.
            imgHeaderIcon.setImage(loadIcon("fmea", 32));
        }
        // Both tables get the shared selection and header styling; tblRevisions may still be unset
        // if the FXML lacks it, and whether ensureAll tolerates that is left to that helper.
        TableSelectionStyler.ensureAll(tblRows, tblRevisions);
        TableHeaderStyler.ensureAll(tblRows, tblRevisions);

        decorate(btnAddFailureChain, icFailureChain, "Add PFMEA failure chain", e -> onAddChain());
        decorate(btnDelete, icTrash, "Delete selected row", e -> onDeleteSelectedChain());
        decorate(btnSaveOnly, icSave, "Save current PFMEA", e -> performSave(false));
        decorate(btnSaveExit, icExit, "Save current PFMEA and close", e -> performSave(true));
        decorate(btnExportToPDF, icPdf, "Export PFMEA", e -> onExport());
        // No action is set here; btnNext gets its behaviour from the search navigator installed in
        // setPfmea.
        decorate(btnNext, icSearch, "Search next match", null);

        // The bindings need the tab pane, the failure tab and the table; if any is absent, Add and
        // Delete stay enabled and onDeleteSelectedChain's own checks remain the only guard.
        if (tabPane != null && tabFailureChains != null && tblRows != null) {
            // Add and Delete work on the failure chains, so they are enabled only on that tab.
            // Delete also needs a selected row and no cell in edit mode.
            BooleanBinding onFailureTab = Bindings.createBooleanBinding(
                    () -> tabPane.getSelectionModel().getSelectedItem() == tabFailureChains,
                    tabPane.getSelectionModel().selectedItemProperty());
            if (btnAddFailureChain != null) {
                btnAddFailureChain.disableProperty().bind(onFailureTab.not());
            }
            if (btnDelete != null) {
                // For example, on the failure tab with a row selected and no cell editing, all
                // three parts are false and Delete is enabled; starting an edit in any cell
                // disables it again.
                btnDelete.disableProperty().bind(onFailureTab.not()
                        .or(Bindings.isNotNull(tblRows.editingCellProperty()))
                        .or(tblRows.getSelectionModel().selectedItemProperty().isNull()));
            }
        }

        if (cbConfidentialityLevel != null) {
            // All constants are offered, in declaration order; the chosen value is written back by
            // the listener in wireHeaderBindings.
            cbConfidentialityLevel.setItems(FXCollections.observableArrayList(ConfidentialityLevel.values()));
        }

        if (tblRows != null) {
            // Let row height follow the wrapped cell content.
            tblRows.setFixedCellSize(-1);
            // Each row gets its own insert, duplicate and delete context menu.
            tblRows.setRowFactory(this::createPfmeaRow);
            // A paste writes into the rows without an edit commit, so it marks the PFMEA dirty
            // itself.
            TableClipboardHelper.install(tblRows, () -> dirtyHook.run());
            // Columns are configured here before any model exists; setPfmea later only sets the
            // items.
            setupFailureChainsTable();
            // Headers are styled after the columns are set up, over every column of the table.
            applyHeaders();
        }
    }

    // ===========================================================
    // --- HEADER <-> MODEL BINDINGS ---
    // ===========================================================
    private void loadHeaderFromModel() {
        // Without a model the fields keep whatever text the FXML gave them.
        if (pfmea == null) {
            return;
        }
        setText(txtCompanyName, pfmea.getCompanyName());
        setText(txtPlantLocation, pfmea.getPlantLocation());
        setText(txtCustomerName, pfmea.getCustomerName());
        setText(txtModelYearPlatform, pfmea.getModelYearPlatform());
        setText(txtPfmeaSubject, pfmea.getPfmeaSubject());
        setText(txtCrossFunctionalTeam, pfmea.getCrossFunctionalTeam());
        setText(txtPfmeaIdNumber, pfmea.getPfmeaIdNumber());
        setText(txtPfmeaRevision, pfmea.getPfmeaRevision());
        setText(txtProcessResponsibility, pfmea.getProcessResponsibility());
        if (dpPfmeaStartDate != null) {
            dpPfmeaStartDate.setValue(pfmea.getPfmeaStartDate());
        }
        if (dpPfmeaRevisionDate != null) {
            dpPfmeaRevisionDate.setValue(pfmea.getPfmeaLastRevisionDate());
        }
        if (cbConfidentialityLevel != null) {
            cbConfidentialityLevel.setValue(pfmea.getConfidentialityLevel());
        }
        // Sets the title straight away rather than waiting for a subject edit, since loading does
        // not run the write-back listeners.
        updateWindowTitle(pfmea.getPfmeaSubject());
    }

    /**
     * Each header field writes into the model on every change. The listeners are attached after
     * the fields are filled, so loading does not count as an edit.
     */
    private void wireHeaderBindings() {
        // Each call adds a listener that writes the field's text into the matching model setter
        // and then runs dirtyHook on every keystroke.
        onText(txtCompanyName, pfmea::setCompanyName);
        onText(txtPlantLocation, pfmea::setPlantLocation);
        onText(txtCustomerName, pfmea::setCustomerName);
        onText(txtModelYearPlatform, pfmea::setModelYearPlatform);
        // The subject also drives the window title, so both are updated on each change.
        onText(txtPfmeaSubject, v -> {
            pfmea.setPfmeaSubject(v);
            updateWindowTitle(v);
        });
        onDate(dpPfmeaStartDate, pfmea::setPfmeaStartDate);
        onDate(dpPfmeaRevisionDate, pfmea::setPfmeaLastRevisionDate);
        onText(txtCrossFunctionalTeam, pfmea::setCrossFunctionalTeam);
        onText(txtPfmeaIdNumber, pfmea::setPfmeaIdNumber);
        onText(txtPfmeaRevision, pfmea::setPfmeaRevision);
        onText(txtProcessResponsibility, pfmea::setProcessResponsibility);
        if (cbConfidentialityLevel != null) {
            // A null selection is written into the model as null, and the change counts as an edit
            // like any other field.
            cbConfidentialityLevel.valueProperty().addListener((obs, o, n) -> {
                pfmea.setConfidentialityLevel(n);
                dirtyHook.run();
            });
        }
    }

    /**
     * Null model values show as an empty field instead of the text "null".
     */
    private static void setText(TextField tf, String value) {
        if (tf != null) {
            tf.setText(s(value));
        }
    }

    /**
     * Fields missing from the FXML are skipped, so a trimmed-down layout still loads.
     */
    private void onText(TextField tf, Consumer<String> writeBack) {
        if (tf == null) {
            return;
        }
        tf.textProperty().addListener((obs, o, n) -> {
            // The model receives "" instead of null, so header strings read back from it are never
            // null after an edit.
            writeBack.accept(n == null ? "" : n);
            dirtyHook.run();
        });
    }

    private void onDate(DatePicker dp, Consumer<LocalDate> writeBack) {
        if (dp == null) {
            return;
        }
        // A cleared date picker writes null into the model, unlike text fields, which write "".
        dp.valueProperty().addListener((obs, o, n) -> {
            writeBack.accept(n);
            dirtyHook.run();
        });
    }

    private void updateWindowTitle(String subject) {
        if (ownerStage == null) {
            return;
        }
        // For example, the subject "Welding" gives the title "PFMEA — Welding". A null or blank
        // subject gives just "PFMEA".
        ownerStage.setTitle(subject == null || subject.isBlank() ? "PFMEA" : ("PFMEA — " + subject));
    }

    /**
     * Used throughout to treat null strings as empty before trimming, comparing or lower-casing.
     */
    private static String s(String v) {
        return (v == null) ? "" : v;
    }

    /**
     * Whitespace-only text counts as blank, so "   " gets the same placeholder as null.
     */
    private static boolean isBlank(String x) {
        return x == null || x.trim().isEmpty();
    }

    // ===========================================================
    // --- FAILURE CHAINS TABLE ---
    // ===========================================================
    private void setupFailureChainsTable() {
        // The table must be editable for any column's cell editors to start.
        tblRows.setEditable(true);
        // With cell selection on, selection is per cell, which the clipboard helper and Delete's
        // selected-row check work with.
        tblRows.getSelectionModel().setCellSelectionEnabled(true);

        // Mention columns
        mentionTextCol(colNextHigherLevel, PfmeaRow::nextHigherLevelTextProperty, MentionKind.HIGHER);
        mentionTextCol(colFocusElement, PfmeaRow::focusElementTextProperty, MentionKind.FOCUS);
        mentionTextCol(colNextLowerLevelOrParameter, PfmeaRow::nextLowerLevelOrParameterTextProperty, MentionKind.LOWER);

        // Wrapped text
        textColWrapped(colChangeAuthorization, PfmeaRow::changeAuthorizationProperty);
        textColWrapped(colNextHigherLevelFunction, PfmeaRow::nextHigherLevelFunctionProperty);
        textColWrapped(colFocusElementFunctionRequirement, PfmeaRow::focusElementFunctionRequirementProperty);
        textColWrapped(colNextLowerLevelFunctionRequirementOrParameter,
                PfmeaRow::nextLowerLevelFunctionRequirementOrParameterProperty);
        textColWrapped(colFailureEffect, PfmeaRow::failureEffectProperty);
        textColWrapped(colFailureMode, PfmeaRow::failureModeProperty);
        textColWrapped(colFailureCause, PfmeaRow::failureCauseProperty);
        textColWrapped(colPreventionControl, PfmeaRow::preventionControlProperty);
        textColWrapped(colDetectionControl, PfmeaRow::detectionControlProperty);
        textColWrapped(colFilterCode, PfmeaRow::filterCodeProperty);
        textColWrapped(colPreventiveAction, PfmeaRow::preventiveActionProperty);
        textColWrapped(colDetectionAction, PfmeaRow::detectionActionProperty);
        textColWrapped(colResponsiblePerson, PfmeaRow::responsiblePersonProperty);
        textColWrapped(colActionTakenEvidence, PfmeaRow::actionTakenEvidenceProperty);
        textColWrapped(colRemarks, PfmeaRow::remarksProperty);

        // Both date columns use the same picker cell and commit only when the date actually
        // changes.
        datePickerCol(colTargetCompletionDate, PfmeaRow::targetCompletionDateProperty);
        datePickerCol(colCompletionDate, PfmeaRow::completionDateProperty);

        // The issue number is edited as text and stored as a non-negative int.
        integerCol(colIssue, PfmeaRow::issueNumberProperty);

        // Ratings show their 1..10 value; status shows a readable label.
        enumCol(colSeverity, PfmeaRow.Severity.values(), PfmeaRow::severityProperty,
                v -> String.valueOf(v.getValue()));
        enumCol(colOccurrence, PfmeaRow.Occurrence.values(), PfmeaRow::occurrenceProperty,
                v -> String.valueOf(v.getValue()));
        enumCol(colDetection, PfmeaRow.Detection.values(), PfmeaRow::detectionProperty,
                v -> String.valueOf(v.getValue()));
        enumCol(colCurrentSeverity, PfmeaRow.Severity.values(), PfmeaRow::currentSeverityProperty,
                v -> String.valueOf(v.getValue()));
        enumCol(colCurrentOccurrence, PfmeaRow.Occurrence.values(), PfmeaRow::currentOccurrenceProperty,
                v -> String.valueOf(v.getValue()));
        enumCol(colCurrentDetection, PfmeaRow.Detection.values(), PfmeaRow::currentDetectionProperty,
                v -> String.valueOf(v.getValue()));
        enumCol(colStatus, PfmeaRow.PfmeaStatus.values(), PfmeaRow::statusProperty,
                PfmeaWindowController::pfmeaStatusText);

        // Action priority columns - Read Only
        readOnlyApCol(colActionPriority, PfmeaRow::actionPriorityProperty);
        readOnlyApCol(colCurrentActionPriority, PfmeaRow::currentActionPriorityProperty);
    }

    /**
     * Ratings get vertical headers, every other column a wrapped one. The three levels (next
     * higher, focus element, next lower) each share a header colour across their element, function
     * and failure columns.
     */
    private void applyHeaders() {
        // List.contains compares columns by identity here, so only these six rating columns get
        // vertical headers.
        List<TableColumn<PfmeaRow, ?>> vertical = List.of(colSeverity, colOccurrence, colDetection,
                colCurrentSeverity, colCurrentOccurrence, colCurrentDetection);
        for (TableColumn<PfmeaRow, ?> col : tblRows.getColumns()) {
            if (vertical.contains(col)) {
                // Every other header, including the priority and date columns, is wrapped instead.
                TableUtils.makeHeaderVertical(tblRows, col, 86.0);
            } else {
                TableUtils.wrapHeader(col);
            }
        }
        TableUtils.setHeaderBackground(colNextHigherLevel, "#E0C2CD");
        TableUtils.setHeaderBackground(colNextHigherLevelFunction, "#E0C2CD");
        TableUtils.setHeaderBackground(colFailureEffect, "#E0C2CD");
        TableUtils.setHeaderBackground(colFocusElement, "#729FCF");
        TableUtils.setHeaderBackground(colFocusElementFunctionRequirement, "#729FCF");
        TableUtils.setHeaderBackground(colFailureMode, "#729FCF");
        TableUtils.setHeaderBackground(colNextLowerLevelOrParameter, "#8E86AE");
        TableUtils.setHeaderBackground(colNextLowerLevelFunctionRequirementOrParameter, "#8E86AE");
        TableUtils.setHeaderBackground(colFailureCause, "#8E86AE");
    }

    private void textColWrapped(TableColumn<PfmeaRow, String> col, Function<PfmeaRow, StringProperty> prop) {
        if (col == null) {
            return;
        }
        // The factory returns the row's own property, so a change to the model shows in the cell
        // without a refresh.
        col.setCellValueFactory(cd -> prop.apply(cd.getValue()));
        // The search pattern is read through a supplier, so cells use the current pattern at
        // render time.
        col.setCellFactory(tc -> new WrapTextAreaTableCell<>(tc, () -> searchHighlightPattern, null));
        // The mention columns use this same commit path, so typed text there follows the same
        // no-change rule.
        col.setOnEditCommit(e -> applyTextEdit(prop, e));
    }

    private void applyTextEdit(Function<PfmeaRow, StringProperty> prop, TableColumn.CellEditEvent<PfmeaRow, String> e) {
        PfmeaRow row = e.getRowValue();
        // A commit event without a row value is ignored rather than failing.
        if (row == null) {
            return;
        }
        StringProperty property = prop.apply(row);
        // A commit that changes nothing does not mark the PFMEA as changed.
        if (Objects.equals(property.get(), e.getNewValue())) {
            return;
        }
        // The property is written only after the comparison, so dirtyHook runs at most once per
        // real change.
        property.set(e.getNewValue());
        dirtyHook.run();
    }

    private void integerCol(TableColumn<PfmeaRow, Number> col, Function<PfmeaRow, IntegerProperty> getter) {
        if (col == null) {
            return;
        }
        // One converter instance serves every cell of the column.
        final NumberStringConverter conv = new NumberStringConverter();
        col.setCellValueFactory(cd -> getter.apply(cd.getValue()));
        col.setCellFactory(tc -> new TextFieldTableCell<>(conv));
        col.setStyle("-fx-alignment: CENTER;");
        col.setOnEditCommit(e -> {
            // Empty text parses to null and is stored as 0; negative input is raised to 0.
            int v = e.getNewValue() == null ? 0 : Math.max(0, e.getNewValue().intValue());
            IntegerProperty property = getter.apply(e.getRowValue());
            // An unchanged value returns before dirtyHook, matching the text columns.
            if (property.get() == v) {
                return;
            }
            property.set(v);
            dirtyHook.run();
        });
    }

    /**
     * A combo cell over the given constants. The label function gives the cell text; null shows
     * an empty cell. The combo supplies the value directly, so text is never parsed back.
     */
    private <E> void enumCol(TableColumn<PfmeaRow, E> col, E[] values, Function<PfmeaRow, ObjectProperty<E>> prop,
            Function<E, String> label) {
        if (col == null) {
            return;
        }
        StringConverter<E> converter = new StringConverter<>() {
            @Override
            public String toString(E e) {
                // The label function is applied only to non-null values, so it never receives
                // null.
                return e == null ? "" : label.apply(e);
            }

            @Override
            public E fromString(String text) {
                return null;
            }
        };
        col.setEditable(true);
        col.setCellValueFactory(cd -> prop.apply(cd.getValue()));
        // Every cell is a combo box over all the given constants, so only those values can be
        // committed.
        col.setCellFactory(ComboBoxTableCell.forTableColumn(converter, FXCollections.observableArrayList(values)));
        col.setStyle("-fx-alignment: CENTER;");
        // A rating change recomputes the action priority through the row's AP listener.
        col.setOnEditCommit(e -> {
            ObjectProperty<E> property = prop.apply(e.getRowValue());
            // Re-choosing the same rating neither marks the PFMEA changed nor triggers the AP
            // listener.
            if (Objects.equals(property.get(), e.getNewValue())) {
                return;
            }
            property.set(e.getNewValue());
            dirtyHook.run();
        });
    }

    /**
     * Null shows as an empty cell, the same as a null rating.
     */
    private static String pfmeaStatusText(PfmeaRow.PfmeaStatus status) {
        if (status == null) {
            return "";
        }
        // The switch has no default, so a new status constant fails to compile here until it is
        // given a label.
        return switch (status) {
            case OPEN -> "Open";
            case PENDING_DECISION -> "Pending decision";
            case PENDING_IMPLEMENTATION -> "Pending implementation";
            case COMPLETED -> "Completed";
            case NOT_IMPLEMENTED -> "Not implemented";
        };
    }

    /* =================== Date column =================== */
    private void datePickerCol(TableColumn<PfmeaRow, LocalDate> col, Function<PfmeaRow, ObjectProperty<LocalDate>> getter) {
        if (col == null) {
            return;
        }
        col.setCellValueFactory(cd -> getter.apply(cd.getValue()));
        // A fresh picker cell is made for each table cell the column creates.
        col.setCellFactory(tc -> new LocalDatePickerTableCell<>());
        col.setOnEditCommit(e -> {
            ObjectProperty<LocalDate> property = getter.apply(e.getRowValue());
            // A null date committed over a null date is treated as no change.
            if (Objects.equals(property.get(), e.getNewValue())) {
                return;
            }
            property.set(e.getNewValue());
            dirtyHook.run();
        });
    }

    /* =================== AP columns & listeners =================== */
    private void readOnlyApCol(TableColumn<PfmeaRow, PfmeaRow.ActionPriority> col,
            Function<PfmeaRow, ObjectProperty<PfmeaRow.ActionPriority>> getter) {
        if (col == null) {
            return;
        }
        // The priority is written only by updateApFromSOD, never by the user.
        col.setEditable(false);
        col.setCellValueFactory(cd -> getter.apply(cd.getValue()));
        col.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(PfmeaRow.ActionPriority ap, boolean empty) {
                super.updateItem(ap, empty);
                // Cells are reused for other rows, so an empty or blank cell must clear both its
                // text and its colour.
                if (empty || ap == null) {
                    setText(null);
                    setStyle("");
                    return;
                }
                // Same colours as the exported AP cells (FmeaExportColors.AP_*).
                String color = switch (ap) {
                    case HIGH -> "#F08080";
                    case MEDIUM -> "#F0E68C";
                    case LOW -> "#90EE90";
                };
                // The text comes from the enum's own label, while the colour follows the switch
                // above.
                setText(ap.getActionPriority());
                setStyle("-fx-alignment: CENTER; -fx-background-color: " + color + ";");
            }
        });
    }

    /**
     * Every score starts at ONE when missing, so both the initial and the current triple are
     * complete, then one listener keeps both action priorities in step with the ratings. Call once
     * per row.
     */
    private void prepareRow(PfmeaRow r) {
        if (r.getSeverity() == null) {
            r.setSeverity(PfmeaRow.Severity.ONE);
        }
        if (r.getOccurrence() == null) {
            r.setOccurrence(PfmeaRow.Occurrence.ONE);
        }
        if (r.getDetection() == null) {
            r.setDetection(PfmeaRow.Detection.ONE);
        }
        if (r.getCurrentSeverity() == null) {
            r.setCurrentSeverity(PfmeaRow.Severity.ONE);
        }
        if (r.getCurrentOccurrence() == null) {
            r.setCurrentOccurrence(PfmeaRow.Occurrence.ONE);
        }
        if (r.getCurrentDetection() == null) {
            r.setCurrentDetection(PfmeaRow.Detection.ONE);
        }
        // One listener instance serves all six rating properties, so a change to any of them
        // recomputes both priorities together.
        ChangeListener<Object> l = (obs, ov, nv) -> updateApFromSOD(r);
        r.severityProperty().addListener(l);
        r.occurrenceProperty().addListener(l);
        r.detectionProperty().addListener(l);
        r.currentSeverityProperty().addListener(l);
        r.currentOccurrenceProperty().addListener(l);
        r.currentDetectionProperty().addListener(l);
        // Run once here so the priorities are correct before the user changes any rating.
        updateApFromSOD(r);
    }

    private static void updateApFromSOD(PfmeaRow r) {
        // Both priorities are recomputed on every rating change; a change to the initial severity,
        // for example, also recomputes the current priority, which then keeps its value.
        r.setActionPriority(apOf(r.getSeverity(), r.getOccurrence(), r.getDetection()));
        r.setCurrentActionPriority(apOf(r.getCurrentSeverity(), r.getCurrentOccurrence(), r.getCurrentDetection()));
    }

    // The priority stays blank while any of the three ratings is missing.
    private static PfmeaRow.ActionPriority apOf(PfmeaRow.Severity s, PfmeaRow.Occurrence o, PfmeaRow.Detection d) {
        if (s == null || o == null || d == null) {
            return null;
        }
        // For example, severity 9, occurrence 4 and detection 7 are passed as 9, 4 and 7, and the
        // result is whatever level the AP table holds at that cell.
        return getAp(s.getValue(), o.getValue(), d.getValue());
    }

    // ========= Row factory / context menu =========
    private TableRow<PfmeaRow> createPfmeaRow(TableView<PfmeaRow> tv) {
        // Row objects are reused as the table scrolls, so the menu actions read row.getIndex and
        // row.getItem when clicked, not when the row is created.
        TableRow<PfmeaRow> row = new TableRow<>();
        MenuItem insertBefore = new MenuItem("Insert new row before");
        // For example, right-clicking the row at index 2 inserts the new row at index 2 for Before
        // and at index 3 for After, pushing later rows down.
        insertBefore.setOnAction(ev -> addChainAt(row.getIndex()));
        MenuItem insertAfter = new MenuItem("Insert new row after");
        insertAfter.setOnAction(ev -> addChainAt(row.getIndex() + 1));
        MenuItem duplicateItem = new MenuItem("Duplicate row");
        duplicateItem.setOnAction(ev -> duplicateChain(row.getItem()));
        MenuItem deleteItem = new MenuItem("Delete row");
        // onDeleteSelectedChain works on the selection, which the right-click below has narrowed
        // to this row.
        deleteItem.setOnAction(ev -> onDeleteSelectedChain());
        ContextMenu menu = new ContextMenu(insertBefore, insertAfter, duplicateItem, new SeparatorMenuItem(), deleteItem);
        // Empty filler rows below the data get no context menu, so insert and delete always refer
        // to a real row.
        row.contextMenuProperty().bind(Bindings.when(row.emptyProperty())
                .then((ContextMenu) null)
                .otherwise(menu));
        row.setOnContextMenuRequested(evt -> {
            if (!row.isEmpty()) {
                // Selecting the clicked row first makes the delete entry act on the row under the
                // mouse rather than an earlier selection.
                tv.getSelectionModel().clearAndSelect(row.getIndex());
            }
        });
        return row;
    }

    private void onAddChain() {
        if (pfmea == null) {
            return;
        }
        // Adding through the button always appends after the last chain.
        addChainAt(pfmea.getFailureChains().size());
    }

    private void addChainAt(int index) {
        if (pfmea == null) {
            return;
        }
        // The list listener fills the ratings and attaches the AP listener.
        insertChain(new PfmeaRow(), index);
    }

    /**
     * Inserts a row at the target index (or the end); a row without an issue number gets its
     * position.
     */
    private void insertChain(PfmeaRow toInsert, int targetIndex) {
        ObservableList<PfmeaRow> list = pfmea.getFailureChains();
        // An index outside 0..size appends instead of throwing.
        int insIdx = (targetIndex >= 0 && targetIndex <= list.size()) ? targetIndex : list.size();
        // The list listener from setPfmea runs during this add, so the new row already has its
        // default ratings and priorities before its issue number is set.
        list.add(insIdx, toInsert);
        if (toInsert.getIssueNumber() <= 0) {
            // For example, a row with issue number 0 inserted at index 4 gets issue 5; the numbers
            // of the rows it pushes down are not changed.
            toInsert.setIssueNumber(insIdx + 1);
        }
        dirtyHook.run();
        // The new row is selected and scrolled into view so the user can start editing it at once.
        highlightPfmeaRow(toInsert);
    }

    private void duplicateChain(PfmeaRow src) {
        if (pfmea == null || src == null) {
            return;
        }
        // indexOf finds the first equal element; the copy goes directly below it, so a source at
        // index 2 gets its copy at index 3.
        int i = pfmea.getFailureChains().indexOf(src);
        if (i < 0) {
            return;
        }
        // The copy keeps the source's issue number, so insertChain does not renumber it unless
        // that number is 0 or less.
        insertChain(clonePfmeaRow(src), i + 1);
    }

    private void highlightPfmeaRow(PfmeaRow row) {
        if (tblRows == null) {
            return;
        }
        // Clearing first leaves only the new row selected, even with cell selection on.
        tblRows.getSelectionModel().clearSelection();
        tblRows.getSelectionModel().select(row);
        tblRows.scrollTo(row);
        // Focus is requested after the current event finishes, so keyboard shortcuts reach the
        // table.
        Platform.runLater(tblRows::requestFocus);
    }

    /**
     * Copies field by field; the issue number is copied too, so the duplicate shares it. The links
     * are set before the function texts, so the copied texts replace whatever the links fill in.
     */
    private static PfmeaRow clonePfmeaRow(PfmeaRow src) {
        PfmeaRow copy = new PfmeaRow();
        // The priorities are not copied; the list listener recomputes them from the copied ratings
        // when the copy is inserted.
        copy.setIssueNumber(src.getIssueNumber());
        copy.setChangeAuthorization(src.getChangeAuthorization());
        copy.setNextHigherLevel(src.getNextHigherLevel());
        copy.setFocusElement(src.getFocusElement());
        copy.setNextLowerLevelOrParameter(src.getNextLowerLevelOrParameter());
        copy.setNextHigherLevelFunction(src.getNextHigherLevelFunction());
        copy.setFocusElementFunctionRequirement(src.getFocusElementFunctionRequirement());
        copy.setNextLowerLevelFunctionRequirementOrParameter(src.getNextLowerLevelFunctionRequirementOrParameter());
        copy.setNextHigherLevelText(src.getNextHigherLevelText());
        copy.setFocusElementText(src.getFocusElementText());
        copy.setNextLowerLevelOrParameterText(src.getNextLowerLevelOrParameterText());
        copy.setFailureEffect(src.getFailureEffect());
        copy.setSeverity(src.getSeverity());
        copy.setFailureMode(src.getFailureMode());
        copy.setFailureCause(src.getFailureCause());
        copy.setPreventionControl(src.getPreventionControl());
        copy.setOccurrence(src.getOccurrence());
        copy.setDetectionControl(src.getDetectionControl());
        copy.setDetection(src.getDetection());
        copy.setFilterCode(src.getFilterCode());
        copy.setPreventiveAction(src.getPreventiveAction());
        copy.setDetectionAction(src.getDetectionAction());
        copy.setResponsiblePerson(src.getResponsiblePerson());
        copy.setTargetCompletionDate(src.getTargetCompletionDate());
        copy.setStatus(src.getStatus());
        copy.setActionTakenEvidence(src.getActionTakenEvidence());
        copy.setCompletionDate(src.getCompletionDate());
        copy.setCurrentSeverity(src.getCurrentSeverity());
        copy.setCurrentOccurrence(src.getCurrentOccurrence());
        copy.setCurrentDetection(src.getCurrentDetection());
        copy.setRemarks(src.getRemarks());
        return copy;
    }

    /**
     * Deletes the selected failure chain only after the user confirms with OK. It does nothing
     * while a cell is in edit mode.
     */
    private void onDeleteSelectedChain() {
        // An edit in progress blocks deletion, matching the Delete button's binding and covering
        // the context-menu path as well.
        if (pfmea == null || tblRows == null || tblRows.getEditingCell() != null) {
            return;
        }
        PfmeaRow selected = tblRows.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete PFMEA Row");
        alert.setHeaderText("Delete selected PFMEA row?");
        alert.setContentText("This action cannot be undone.");
        alert.initOwner(ownerStage);
        // Closing the dialog without a button counts as Cancel, so only an explicit OK deletes.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // dirtyHook runs only after the row has been removed from the model.
        pfmea.removeChain(selected);
        dirtyHook.run();
    }

    private void updateSearchPattern() {
        // Reads the navigator's last query rather than the text field, so the highlight follows
        // what was actually searched.
        String query = failureChainSearch == null ? null : failureChainSearch.getLastQuery();
        // The query is quoted so it matches literally, ignoring case. A blank query clears the
        // highlight.
        searchHighlightPattern = (query == null || query.isBlank())
                ? null
                : Pattern.compile(Pattern.quote(query.trim()), Pattern.CASE_INSENSITIVE);
    }

    /* ================= Mention columns ================= */

    private void mentionTextCol(TableColumn<PfmeaRow, String> col, Function<PfmeaRow, StringProperty> textProp,
            MentionKind kind) {
        if (col == null) {
            return;
        }
        // The cell shows the free text property; the linked object is stored separately and
        // changes only through a suggestion pick.
        col.setCellValueFactory(cd -> textProp.apply(cd.getValue()));
        // Typing "@" in the editor offers the process items (and, for the lower level, the
        // parameters) that fit the column; picking one links it to the row.
        col.setCellFactory(tc -> new WrapTextAreaTableCell<>(tc, () -> searchHighlightPattern, null,
                (cell, editor) -> MentionSuggestionBehavior.install(editor, new ContextMenu(),
                        MentionSuggestionBehavior.<Object>config()
                                .allowedQueryChar(ch -> Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == ' ')
                                .suggestions(q -> switch (kind) {
                                    case HIGHER -> suggestHigher(q);
                                    // The row is read when suggestions are requested, so the focus
                                    // and lower lists depend on the links that row holds at that
                                    // moment.
                                    case FOCUS -> suggestFocus(cell.getTableRow().getItem(), q);
                                    case LOWER -> suggestLower(cell.getTableRow().getItem(), q);
                                })
                                .menuBuilder(this::buildMentionMenuForCell)
                                .insertionText(this::displayName)
                                .afterInsert((ctx, o) -> applySelection(kind, cell.getTableRow().getItem(), o)))));
        // Text typed without a pick is committed like a plain text column and leaves the row's
        // linked object untouched.
        col.setOnEditCommit(e -> applyTextEdit(textProp, e));
        col.setEditable(true);
    }

    private List<ProcessItem> processes() {
        List<ProcessItem> all = processProvider == null ? null : processProvider.get();
        // Never returns null, so the suggestion loops can iterate without checks.
        return all == null ? List.of() : all;
    }

    /** Offers PROCESS items. */
    private List<Object> suggestHigher(String q) {
        String f = norm(q);
        List<Object> out = new ArrayList<>();
        for (ProcessItem p : processes()) {
            // Only PROCESS items from the flat project list are offered, whatever row the editor
            // belongs to.
            if (p.getType() == ProcessType.PROCESS && matches(p, f)) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Without a Next Higher Level any OPERATION of the project is offered; once one is chosen,
     * only its direct children.
     */
    private List<Object> suggestFocus(PfmeaRow row, String q) {
        String f = norm(q);
        ProcessItem higher = row == null ? null : row.getNextHigherLevel();
        // With a higher level set, its children are offered whatever their type; without one, the
        // whole flat list is scanned and filtered to OPERATION below.
        List<ProcessItem> candidates = higher == null ? processes() : higher.getChildren();
        List<Object> out = new ArrayList<>();
        for (ProcessItem p : candidates) {
            if ((higher != null || p.getType() == ProcessType.OPERATION) && matches(p, f)) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Returns an empty list when no focus element is set. Matching ACTIVITY children come first,
     * then the focus element's parameters.
     */
    private List<Object> suggestLower(PfmeaRow row, String q) {
        String f = norm(q);
        ProcessItem focus = row == null ? null : row.getFocusElement();
        List<Object> out = new ArrayList<>();
        if (focus == null) {
            return out;
        }
        // Only ACTIVITY children are offered; children of other types are left out.
        for (ProcessItem ch : focus.getChildren()) {
            if (ch.getType() == ProcessType.ACTIVITY && matches(ch, f)) {
                out.add(ch);
            }
        }
        for (Parameter p : focus.getParameters()) {
            // Parameters match on their description only, unlike process items, which also match
            // on their function.
            if (f.isEmpty() || s(p.getDescription()).toLowerCase().contains(f)) {
                out.add(p);
            }
        }
        return out;
    }

    // Case-insensitive substring of description or function; an empty filter matches everything.
    private static boolean matches(ProcessItem it, String f) {
        // The filter must already be lower case, as norm returns it; for example filter "weld"
        // matches the description "Spot Welding".
        return f.isEmpty()
                || s(it.getDescription()).toLowerCase().contains(f)
                || s(it.getFunction()).toLowerCase().contains(f);
    }

    private static String norm(String q) {
        // For example, " Weld " becomes "weld"; null becomes "", which matches everything.
        return q == null ? "" : q.trim().toLowerCase();
    }

    /* Per-cell menu: TWO-LINE items (title + description line) */
    private void buildMentionMenuForCell(ContextMenu cm, List<Object> options, Consumer<Object> onChoose) {
        // The menu is refilled on every call, so stale suggestions from the previous query
        // disappear.
        cm.getItems().clear();
        boolean first = true;
        for (Object opt : options) {
            // Separators go only between items, never before the first.
            if (!first) {
                cm.getItems().add(new SeparatorMenuItem());
            }
            first = false;
            // Process items show their function as the second line, parameters their formatted
            // limits, anything else an empty line.
            String desc = switch (opt) {
                case ProcessItem it -> s(it.getFunction());
                case Parameter p -> formatParameter(p);
                default -> "";
            };
            Label t = new Label(displayName(opt));
            t.setStyle("-fx-font-size: 12px;");
            Label d = new Label(desc);
            d.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
            d.setWrapText(true);
            MenuItem mi = new MenuItem();
            // The title and detail labels are stacked in a VBox with a 2-pixel gap as the item's
            // graphic, instead of plain item text.
            mi.setGraphic(new VBox(2, t, d));
            mi.setMnemonicParsing(false);
            // Choosing an item hands the original object back to the mention behaviour, which
            // inserts its text and then calls applySelection.
            mi.setOnAction(e -> onChoose.accept(opt));
            cm.getItems().add(mi);
        }
    }

    /** Blank descriptions get a placeholder. */
    private String displayName(Object o) {
        if (o instanceof ProcessItem it) {
            // A non-blank description is returned as it is, untrimmed.
            return isBlank(it.getDescription()) ? "(unnamed)" : it.getDescription();
        }
        if (o instanceof Parameter p) {
            return isBlank(p.getDescription()) ? "(parameter)" : p.getDescription();
        }
        // Any other object falls back to its toString, or "null" for null.
        return String.valueOf(o);
    }

    /* Commit on selection */
    private void applySelection(MentionKind kind, PfmeaRow row, Object selected) {
        // A cell not attached to a row has nothing to link, so the pick is ignored.
        if (row == null) {
            return;
        }
        switch (kind) {
            // The row itself fills a blank function from the linked item; the text is filled only
            // when blank, so typed text survives.
            case HIGHER -> {
                if (selected instanceof ProcessItem it) {
                    // Only the higher-level link and possibly its text change here; the focus
                    // element and lower level keep their links.
                    row.setNextHigherLevel(it);
                    if (isBlank(row.getNextHigherLevelText())) {
                        row.setNextHigherLevelText(displayName(it));
                    }
                }
            }
            // Focus text and function are always overwritten, and the operation's parent process
            // becomes the Next Higher Level.
            case FOCUS -> {
                if (selected instanceof ProcessItem it) {
                    row.setFocusElement(it);
                    row.setFocusElementText(displayName(it));
                    row.setFocusElementFunctionRequirement(s(it.getFunction()));
                    // The parent is looked up in the provider's list rather than on the item, so
                    // an operation that is no child of any listed item leaves the Next Higher
                    // Level as it was.
                    ProcessItem parent = findParentOf(it);
                    if (parent != null) {
                        row.setNextHigherLevel(parent);
                        row.setNextHigherLevelText(displayName(parent));
                        row.setNextHigherLevelFunction(s(parent.getFunction()));
                    }
                }
            }
            case LOWER -> {
                // The link holds whatever was picked, either an ACTIVITY process item or a
                // Parameter.
                row.setNextLowerLevelOrParameter(selected);
                if (selected instanceof Parameter p) {
                    // A parameter writes its target and limits into both lower-level fields.
                    String formatted = formatParameter(p);
                    // For example, a parameter with target text "5 mm", upper limit 5.5 and no
                    // lower limit gives "Nominal: 5 mm", "Upper Specification Limit: 5.5" and
                    // "Lower Specification Limit: " on three lines.
                    row.setNextLowerLevelOrParameterText(formatted);
                    row.setNextLowerLevelFunctionRequirementOrParameter(formatted);
                } else {
                    // An activity writes only the lower-level text and leaves the lower function
                    // field as it was.
                    row.setNextLowerLevelOrParameterText(displayName(selected));
                }
            }
        }
        dirtyHook.run();
        if (tblRows != null) {
            // Several fields of the row may have changed at once, so every visible cell is
            // redrawn.
            tblRows.refresh();
        }
    }

    // Identity comparison over the provider's flat list of every process item.
    private ProcessItem findParentOf(ProcessItem target) {
        // Returns the first listed item that has the target among its direct children, or null if
        // none does.
        for (ProcessItem p : processes()) {
            for (ProcessItem ch : p.getChildren()) {
                if (ch == target) {
                    return p;
                }
            }
        }
        return null;
    }

    private static String formatParameter(Parameter p) {
        // Text wins over the numeric value; an unset (NaN) number yields an empty value.
        return "Nominal: " + valueWithFallback(p.getTargetValueText(), p.getTargetValue()) + "\n"
                + "Upper Specification Limit: " + valueWithFallback(p.getUpperLimitText(), p.getUpperLimit()) + "\n"
                + "Lower Specification Limit: " + valueWithFallback(p.getLowerLimitText(), p.getLowerLimit());
    }

    private static String valueWithFallback(String text, double numeric) {
        if (!isBlank(text)) {
            // Text values are used trimmed, so " 12 " shows as "12".
            return text.trim();
        }
        if (Double.isNaN(numeric)) {
            return "";
        }
        // 2.0 becomes "2" and 0.250 becomes "0.25"; scientific notation is kept as it is.
        String result = Double.toString(numeric);
        // The '.' check limits stripping to fractional zeros, so "100.0" becomes "100." and then
        // "100" without touching the integer part, while "1.0E10" keeps its form.
        if (result.indexOf('E') < 0 && result.indexOf('.') >= 0) {
            result = result.replaceAll("0+$", "");
            if (result.endsWith(".")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    // ===========================================================
    // --- APPROVAL & REVISIONS TAB ---
    // ===========================================================
    private void initRevisionTab() {
        // Without a revision table in the layout, the revision buttons stay undecorated and
        // without actions.
        if (tblRevisions == null) {
            return;
        }
        // PropertyValueFactory looks up the named property or getter on RevisionEntry by
        // reflection, so these strings must match its member names.
        colRevNumber.setCellValueFactory(new PropertyValueFactory<>("revisionNumber"));
        colRevDate.setCellValueFactory(new PropertyValueFactory<>("revisionDate"));
        colRevAuthor.setCellValueFactory(new PropertyValueFactory<>("authorName"));
        colRevDesc.setCellValueFactory(new PropertyValueFactory<>("descriptionOfChanges"));
        colRevStatus.setCellValueFactory(new PropertyValueFactory<>("approvalStatus"));
        colRevStatus.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(ApprovalStatus st, boolean empty) {
                super.updateItem(st, empty);
                // Shows the status's own label text, or nothing for an empty row.
                setText((empty || st == null) ? "" : st.getApprovalStatus());
            }
        });

        // The table shows the model's revision list itself, so addRevision and removeRevision show
        // up directly.
        tblRevisions.setItems(pfmea.getRevisionHistory());
        // Edit, Approve and Delete are enabled only while a revision is selected.
        tblRevisions.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> updateRevisionButtons(n != null));
        // No revision is selected yet, so the buttons start disabled.
        updateRevisionButtons(false);

        decorate(btnRevAdd, icPlus, "Add revision", e -> onRevAdd());
        decorate(btnRevEdit, icEdit, "Edit revision", e -> onRevEdit());
        decorate(btnRevApprove, icApprove, "Approve revision", e -> onRevApprove());
        decorate(btnRevDelete, icTrash, "Delete revision", e -> onRevDelete());
    }

    private void updateRevisionButtons(boolean hasSelection) {
        if (btnRevEdit != null) {
            btnRevEdit.setDisable(!hasSelection);
        }
        if (btnRevApprove != null) {
            btnRevApprove.setDisable(!hasSelection);
        }
        if (btnRevDelete != null) {
            btnRevDelete.setDisable(!hasSelection);
        }
    }

    private void onRevAdd() {
        // Passing null opens the dialog in add mode, which gives the new entry DRAFT status.
        RevisionEntry data = showRevisionDialog(null);
        if (data == null) {
            return;
        }
        pfmea.addRevision(data);
        dirtyHook.run();
        // The new entry is selected and scrolled into view, which also enables Edit, Approve and
        // Delete.
        tblRevisions.getSelectionModel().select(data);
        tblRevisions.scrollTo(data);
    }

    private void onRevEdit() {
        RevisionEntry sel = tblRevisions.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return;
        }
        // Copying the dialog's fields into the selected entry keeps its place in the list. The
        // approval status is not copied, so editing a revision never changes its approval.
        RevisionEntry edited = showRevisionDialog(sel);
        if (edited == null) {
            return;
        }
        sel.setRevisionNumber(edited.getRevisionNumber());
        sel.setRevisionDate(edited.getRevisionDate());
        sel.setAuthorName(edited.getAuthorName());
        sel.setDescriptionOfChanges(edited.getDescriptionOfChanges());
        // The setters change fields of an entry already in the list, so the table is redrawn to
        // show them.
        tblRevisions.refresh();
        dirtyHook.run();
    }

    private void onRevApprove() {
        RevisionEntry sel = tblRevisions.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return;
        }
        // The model applies the approval; the table is refreshed so the new status shows.
        pfmea.approveRevision(sel);
        tblRevisions.refresh();
        dirtyHook.run();
    }

    private void onRevDelete() {
        RevisionEntry sel = tblRevisions.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return;
        }
        // Removing the selection fires the selection listener, which disables the revision buttons
        // again.
        pfmea.removeRevision(sel);
        dirtyHook.run();
    }

    private RevisionEntry showRevisionDialog(RevisionEntry existing) {
        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.setTitle(existing == null ? "Add Revision" : "Edit Revision");
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (ownerStage != null) {
            dlg.initOwner(ownerStage);
        }

        TextField tfRev = new TextField(existing == null ? "" : s(existing.getRevisionNumber()));
        // A new revision defaults to today's date; an edit starts from the stored date.
        DatePicker dpDate = new DatePicker(existing == null ? LocalDate.now() : existing.getRevisionDate());
        TextField tfAuth = new TextField(existing == null ? "" : s(existing.getAuthorName()));
        TextArea taDesc = new TextArea(existing == null ? "" : s(existing.getDescriptionOfChanges()));
        taDesc.setPrefRowCount(4);

        GridPane gp = new GridPane();
        gp.setHgap(8);
        gp.setVgap(8);
        gp.setPadding(new Insets(10));
        gp.add(new Label("Revision:"), 0, 0);
        gp.add(tfRev, 1, 0);
        gp.add(new Label("Date:"), 0, 1);
        gp.add(dpDate, 1, 1);
        gp.add(new Label("Author:"), 0, 2);
        gp.add(tfAuth, 1, 2);
        gp.add(new Label("Description:"), 0, 3);
        gp.add(taDesc, 1, 3);
        dlg.getDialogPane().setContent(gp);

        // OK stays disabled while the revision or author is empty, or no date is chosen. The
        // description is optional.
        Node okBtn = dlg.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.disableProperty().bind(tfRev.textProperty().isEmpty()
                .or(tfAuth.textProperty().isEmpty())
                .or(dpDate.valueProperty().isNull()));

        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return null;
        }
        // Values are trimmed before they are stored; an edited entry keeps its approval status in
        // the returned copy, though onRevEdit does not copy it back.
        return new RevisionEntry(tfRev.getText().trim(), dpDate.getValue(), tfAuth.getText().trim(),
                taDesc.getText().trim(), existing == null ? ApprovalStatus.DRAFT : existing.getApprovalStatus());
    }

    // ===========================================================
    // --- EXPORT ---
    // ===========================================================
    private void onExport() {
        // The dialog returns PDF, EXCEL or null.
        ExportFormat format = promptExportFormat("Select the format for exporting the PFMEA");
        if (format != null) {
            exportTo(format);
        }
    }

    private void exportTo(ExportFormat format) {
        if (pfmea == null) {
            showExportError("No PFMEA loaded.");
            return;
        }
        // An edit still open in a cell is committed first, so the export sees what the user typed.
        commitPendingEdits();
        boolean pdf = format == ExportFormat.PDF;
        FileChooser chooser = new FileChooser();
        chooser.setTitle(pdf ? "Export PFMEA to PDF" : "Export PFMEA to Excel");
        chooser.getExtensionFilters().add(pdf
                ? new FileChooser.ExtensionFilter("PDF files (*.pdf)", "*.pdf")
                : new FileChooser.ExtensionFilter("Excel workbook (*.xlsx)", "*.xlsx"));
        // The suggested name is built from the subject and revision via exportBaseName, with
        // "PFMEA for Process" and the extension also passed to the helper.
        chooser.setInitialFileName(ExportFileNameUtil.suggestedName(exportBaseName(pfmea), "PFMEA for Process",
                pdf ? "pdf" : "xlsx"));
        // The chooser opens in the remembered export folder, and the folder of a chosen file is
        // remembered afterwards.
        ExportDirectoryPreferences.applyInitialDirectory(chooser);

        File file = chooser.showSaveDialog(exportOwner());
        if (file == null) {
            // Cancelling the file chooser ends the export without any message.
            return;
        }
        ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());

        // The logo is optional; without a remembered logo path the exporters receive null.
        Path logoPath = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
        try {
            if (pdf) {
                PfmeaPdfGenerator.generatePfmeaPdf(pfmea, file.toPath(), logoPath);
                showExportInfo("PDF generated successfully:\n" + file.getAbsolutePath());
            } else {
                PfmeaExcelExporter.export(pfmea, file.toPath(), logoPath);
                showExportInfo("Excel file generated successfully:\n" + file.getAbsolutePath());
            }
        } catch (IOException | DocumentException ex) {
            // Only I/O and document errors are caught and shown; any other exception propagates to
            // the caller.
            showExportError("Error generating " + (pdf ? "PDF" : "Excel") + ": " + buildExceptionMessage(ex));
        }
    }

    /**
     * For example, subject "Welding" with last approved revision "B" gives "PFMEA for Welding Rev
     * B". Without an approved revision the PFMEA's own revision number is used, if any.
     */
    private static String exportBaseName(Pfmea model) {
        // Null subject and revision are treated as empty before trimming.
        String subject = s(model.getPfmeaSubject()).trim();
        String rev = model.latestApprovedRevision()
                .map(entry -> s(entry.getRevisionNumber()).trim())
                .filter(r -> !r.isEmpty())
                .orElse(s(model.getPfmeaRevision()).trim());
        // For example, no subject and PFMEA revision "3" give "PFMEA for Process Rev 3"; no
        // subject and no revision give "PFMEA for Process".
        return ("PFMEA for " + (subject.isEmpty() ? "Process" : subject)
                + (rev.isEmpty() ? "" : " Rev " + rev)).trim();
    }

    private ExportFormat promptExportFormat(String header) {
        Dialog<ExportFormat> dialog = new Dialog<>();
        dialog.setTitle("Export");
        dialog.setHeaderText(header);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        ToggleGroup group = new ToggleGroup();
        RadioButton pdfOption = new RadioButton("PDF");
        pdfOption.setToggleGroup(group);
        // PDF is preselected, so OK without touching the options exports PDF.
        pdfOption.setSelected(true);
        pdfOption.setGraphic(icon(icPdf, 14));
        RadioButton excelOption = new RadioButton("Excel");
        excelOption.setToggleGroup(group);
        excelOption.setGraphic(icon(icExcel, 14));

        VBox content = new VBox(8, pdfOption, excelOption);
        content.setPadding(new Insets(4, 0, 0, 12));
        dialog.getDialogPane().setContent(content);
        Window owner = exportOwner();
        if (owner != null) {
            dialog.initOwner(owner);
        }
        // Cancel or closing the dialog returns null, which onExport treats as no export.
        dialog.setResultConverter(button -> button == ButtonType.OK
                ? (excelOption.isSelected() ? ExportFormat.EXCEL : ExportFormat.PDF)
                : null);
        return dialog.showAndWait().orElse(null);
    }

    private Window exportOwner() {
        // Prefers the window that shows the export button, and falls back to ownerStage when the
        // button is not in a scene.
        return btnExportToPDF != null && btnExportToPDF.getScene() != null ? btnExportToPDF.getScene().getWindow() : ownerStage;
    }

    private void showExportInfo(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Export");
        alert.setHeaderText(null);
        alert.setContentText(msg);
        alert.showAndWait();
    }

    private void showExportError(String msg) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText("Export failed");
        alert.setContentText(msg);
        alert.showAndWait();
    }

    private static String buildExceptionMessage(Exception ex) {
        String message = ex.getMessage();
        // For example, an exception with a null or blank message is shown by its simple class
        // name.
        return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
    }

    // ===========================================================
    // --- SAVE & CLOSE ---
    // ===========================================================
    private void performSave(boolean closeAfter) {
        // Committing first ensures the edit currently typed into a cell is part of what saveAction
        // stores.
        commitPendingEdits();
        try {
            if (saveAction != null) {
                saveAction.run();
            }
            // Cleared only when saveAction does not throw; on failure the window stays open.
            hasUnsavedChanges = false;
            if (closeAfter) {
                closeWindow();
            }
        } catch (Exception ex) {
            // The failure is written to standard error and shown to the user; hasUnsavedChanges
            // stays true, so a later close still asks to save.
            System.err.println("[PFMEA] Save failed: " + ex.getMessage());
            new Alert(Alert.AlertType.ERROR, "Failed to save PFMEA:\n" + ex.getMessage()).showAndWait();
        }
    }

    private void commitPendingEdits() {
        if (tblRows != null && tblRows.getEditingCell() != null) {
            TableUtils.commitEditing(tblRows);
        }
    }

    /**
     * Prefers ownerStage, else the window showing root. Window.hide does not fire a close request,
     * so the close handler is not re-entered.
     */
    private void closeWindow() {
        // The window shown by root is used when no owner stage was given.
        Window target = ownerStage != null ? ownerStage
                : (root != null && root.getScene() != null ? root.getScene().getWindow() : null);
        if (target == null) {
            return;
        }
        // The flag is set before hide, so any close request that still reaches the handler passes
        // straight through.
        programmaticClose = true;
        target.hide();
    }

    private void installCloseHandler() {
        if (ownerStage == null) {
            return;
        }
        // Setting the handler replaces any earlier one on the stage.
        ownerStage.setOnCloseRequest(evt -> {
            // closeWindow sets programmaticClose; a user close waits for the save prompt.
            if (!programmaticClose) {
                // Consuming the event keeps the window open until the prompt decides.
                evt.consume();
                promptSaveBeforeClose();
            }
        });
    }

    private void promptSaveBeforeClose() {
        // With no unsaved changes the window closes without asking.
        if (!hasUnsavedChanges) {
            closeWindow();
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Save changes?");
        confirm.setHeaderText("Do you want to save before closing?");
        confirm.setContentText("Select Yes to save the current PFMEA.");
        confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        confirm.initOwner(ownerStage);
        // Only Yes and No are offered; any other outcome leaves the window open.
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.YES) {
                // Saving closes only if saveAction succeeds; on failure the error is shown and the
                // window stays open.
                performSave(true);
            } else if (result == ButtonType.NO) {
                // Clearing the flag before closing discards the changes without saving them.
                hasUnsavedChanges = false;
                closeWindow();
            }
        });
    }

    // ===========================================================
    // --- ICONS ---
    // ===========================================================
    private void loadIcons() {
        // The size passed here is the decode size; buttons later display every icon at 16 pixels
        // through icon.
        icFailureChain = loadIcon("failure_chain", 18);
        icPdf = loadIcon("pdf", 14);
        icExcel = loadIcon("excel", 14);
        icPlus = loadIcon("plus", 16);
        icTrash = loadIcon("trash", 16);
        icApprove = loadIcon("approve", 16);
        icEdit = loadIcon("edit", 16);
        icSave = loadIcon("save", 18);
        icExit = loadIcon("exit", 18);
        icSearch = loadIcon("search", 16);
    }

    private Image loadIcon(String name, double size) {
        // Returns null when the icon resource is missing, and icon() then gives a null graphic.
        try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            // The image is scaled to the requested size while keeping its ratio, with smoothing
            // on.
            return stream == null ? null : new Image(stream, size, size, true, true);
        } catch (IOException e) {
            return null;
        }
    }

    private static ImageView icon(Image img, double size) {
        // A missing image gives a null graphic, so the button shows only its text.
        if (img == null) {
            return null;
        }
        ImageView iv = new ImageView(img);
        iv.setPreserveRatio(true);
        iv.setFitWidth(size);
        iv.setFitHeight(size);
        return iv;
    }

    /** Gives a button its icon, tooltip and (when not null) its action; a missing button is skipped. */
    private static void decorate(Button btn, Image img, String tooltip, EventHandler<ActionEvent> action) {
        if (btn == null) {
            return;
        }
        // All buttons use a 16-pixel icon, whatever size the image was loaded at.
        btn.setGraphic(icon(img, 16));
        btn.setTooltip(new Tooltip(tooltip));
        if (action != null) {
            btn.setOnAction(action);
        }
    }
}
