package com.velletor.controllers;
import com.velletor.controllers.util.TableClipboardHelper;
import com.velletor.controllers.util.TableHeaderStyler;
import com.velletor.controllers.util.TableSearchNavigator;
import com.velletor.controllers.util.TableSelectionStyler;
import com.velletor.fmea.ApTableCache;
import com.velletor.fmea.ApprovalStatus;
import com.velletor.fmea.ConfidentialityLevel;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;
import com.velletor.fmea.RevisionEntry;
import com.velletor.item.Item;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class DfmeaWindowController implements Initializable {

    /* ======================================================
       AP lookup (filled from ApTableCache on first use)
       ====================================================== */

// 3-D table [Severity][Occurrence][Detection]
    private static final DfmeaRow.ActionPriority[][][] AP
            = new DfmeaRow.ActionPriority[11][11][11];
    private static final Object AP_LOAD_LOCK = new Object();
    private static volatile boolean apTableInitialized = false;

    private static final String HSCROLL_CACHE_KEY = "dfmea-horizontal-scrollbar";
    private static final String TEXT_FIELD_NAV_KEY = "dfmea-text-field-nav";

    /**
     * Each score must be 1..10, and null is returned for anything else. Index 0 of each dimension
     * is never filled, so the table is indexed by score directly, e.g. S=9, O=2, D=5 reads
     * AP[9][2][5]. The table is loaded before the range check, so even a rejected call triggers
     * the one-time load.
     */
    public static DfmeaRow.ActionPriority getAp(int s, int o, int d) {
        ensureApTableLoaded();
        if (s < 1 || s > 10 || o < 1 || o > 10 || d < 1 || d > 10) {
            return null;
        }
        return AP[s][o][d];
    }

    /**
     * Double-checked locking: the volatile flag is written only after all 1000 cells are filled,
     * so a thread that reads true without taking the lock also sees the whole table. Readers that
     * arrive mid-load block on the lock and then return at the second check.
     */
    private static void ensureApTableLoaded() {
        if (apTableInitialized) {
            return;
        }
        synchronized (AP_LOAD_LOCK) {
            if (apTableInitialized) {
                return;
            }
            ApTableCache.ensureLoaded();
            for (int s = 1; s <= 10; s++) {
                for (int o = 1; o <= 10; o++) {
                    for (int d = 1; d <= 10; d++) {
                        AP[s][o][d] = toDfmeaPriority(ApTableCache.levelAt(s, o, d));
                    }
                }
            }
            // This must stay the last statement in the block; setting it before the loops would
            // let other threads read cells that are still null.
            apTableInitialized = true;
        }
    }

    /**
     * The switch has no default, so a new PriorityLevel constant fails to compile here until it is
     * mapped. A null level throws NullPointerException.
     */
    private static DfmeaRow.ActionPriority toDfmeaPriority(ApTableCache.PriorityLevel level) {
        return switch (level) {
            case HIGH ->
                DfmeaRow.ActionPriority.HIGH;
            case MEDIUM ->
                DfmeaRow.ActionPriority.MEDIUM;
            case LOW ->
                DfmeaRow.ActionPriority.LOW;
        };
    }

    @FXML
    private PieChart chartActionPriority;        // Initial AP PieChart (H/M/L)

    @FXML
    private PieChart chartActionPriorityAfter;   // Current AP PieChart (H/M/L)

    @FXML
    private WebView webFta;

    @FXML
    private Button btnExportToPDF;

    @FXML
    private ImageView imgHeaderIcon;

    @FXML
    private Tab tabDfmeaTreeChart;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabFailureChains;
    @FXML
    private BarChart<String, Number> chartStatus;
    @FXML
    private BarChart<String, Number> chartSeverityCount;
    @FXML
    private BarChart<String, Number> chartOcurrenceCount;
    @FXML
    private BarChart<String, Number> chartDetectionCount;

    // Recommended Actions table
    @FXML
    private TableView<DfmeaRow> tblActions;

    @FXML
    private TableColumn<DfmeaRow, String> colSummaryFocusElement;
    @FXML
    private TableColumn<DfmeaRow, String> colSummaryFailureMode;
    @FXML
    private TableColumn<DfmeaRow, String> colPreventionActionSummary;
    @FXML
    private TableColumn<DfmeaRow, String> colDetectionActionSummary;
    @FXML
    private TableColumn<DfmeaRow, String> colStatusSummary;
    @FXML
    private TableColumn<DfmeaRow, String> colResponsibleSummary;
    @FXML
    private TableColumn<DfmeaRow, LocalDate> colTargetDateSummary;

    @FXML
    private TableView<DfmeaRow> tblRows;
    @FXML
    private TableColumn<DfmeaRow, Number> colIssue;
    @FXML
    private TableColumn<DfmeaRow, String> colChangeAuthorization;
    @FXML
    private TableColumn<DfmeaRow, String> colNextHigherLevel;
    @FXML
    private TableColumn<DfmeaRow, String> colFocusElement;
    @FXML
    private TableColumn<DfmeaRow, String> colNextLowerLevelOrCharacteristic;
    @FXML
    private TableColumn<DfmeaRow, String> colNextHigherLevelFunction;
    @FXML
    private TableColumn<DfmeaRow, String> colFocusElementFunctionRequirement;
    @FXML
    private TableColumn<DfmeaRow, String> colNextLowerLevelFunctionRequirementOrCharacteristic;
    @FXML
    private TableColumn<DfmeaRow, String> colFailureEffect;

    @FXML
    private TableColumn<DfmeaRow, DfmeaRow.Severity> colSeverity;
    @FXML
    private TableColumn<DfmeaRow, String> colFailureMode;
    @FXML
    private TableColumn<DfmeaRow, String> colFailureCause;
    @FXML
    private TableColumn<DfmeaRow, String> colPreventionControl;
    @FXML
    private TableColumn<DfmeaRow, DfmeaRow.Occurrence> colOccurrence;
    @FXML
    private TableColumn<DfmeaRow, String> colDetectionControl;
    @FXML
    private TableColumn<DfmeaRow, DfmeaRow.Detection> colDetection;

    @FXML
    private TableColumn<DfmeaRow, DfmeaRow.ActionPriority> colActionPriority;
    @FXML
    private TableColumn<DfmeaRow, Number> colRpn;

    @FXML
    private TableColumn<DfmeaRow, String> colFilterCode;
    @FXML
    private TableColumn<DfmeaRow, String> colPreventiveAction;
    @FXML
    private TableColumn<DfmeaRow, String> colDetectionAction;
    @FXML
    private TableColumn<DfmeaRow, String> colResponsiblePerson;
    @FXML
    private TableColumn<DfmeaRow, LocalDate> colTargetCompletionDate;
    @FXML
    private TableColumn<DfmeaRow, LocalDate> colCompletionDate;
    @FXML
    private TableColumn<DfmeaRow, DfmeaRow.DfmeaStatus> colStatus;
    @FXML
    private TableColumn<DfmeaRow, String> colActionTakenEvidence;

    @FXML
    private TableColumn<DfmeaRow, DfmeaRow.Severity> colCurrentSeverity;
    @FXML
    private TableColumn<DfmeaRow, DfmeaRow.Occurrence> colCurrentOccurrence;
    @FXML
    private TableColumn<DfmeaRow, DfmeaRow.Detection> colCurrentDetection;
    @FXML
    private TableColumn<DfmeaRow, DfmeaRow.ActionPriority> colCurrentActionPriority;
    @FXML
    private TableColumn<DfmeaRow, String> colRemarks;

    /**
     * Background for a matching Failure Modes row.
     */
    private static final String SEARCH_HIGHLIGHT_STYLE
            = "-fx-background-color: #fff9c4;";
    /**
     * Style used when the active match is also selected.
     */
    private static final String SEARCH_HIGHLIGHT_SELECTED_STYLE
            = "-fx-background-color: -fx-selection-bar, rgba(255,249,196,0.65);"
            + " -fx-background-insets: 0, 0;";

    @FXML
    private BorderPane root;

    @FXML
    private TextField txtSearch;
    @FXML
    private Button btnNext;

    private TableSearchNavigator<DfmeaRow> failureChainSearch;
    private Pattern searchHighlightPattern;
    @FXML
    private Button btnAddFailureChain;
    @FXML
    private Button btnDelete;

    @FXML
    private Button btnDfmeaTables;
    @FXML
    private Button btnSaveOnly;
    @FXML
    private Button btnSaveExit;

    // --- Revision controls ---
    @FXML
    private TableView<RevisionEntry> tblRevisions;
    @FXML
    private TableColumn<RevisionEntry, String> colRevNumber;
    @FXML
    private TableColumn<RevisionEntry, LocalDate> colRevDate;
    @FXML
    private TableColumn<RevisionEntry, String> colRevAuthor;
    @FXML
    private TableColumn<RevisionEntry, String> colRevDesc;
    @FXML
    private TableColumn<RevisionEntry, ApprovalStatus> colRevStatus;

    @FXML
    private Button btnRevAdd;
    @FXML
    private Button btnRevEdit;
    @FXML
    private Button btnRevApprove;
    @FXML
    private Button btnRevDelete;

    private Image icFailureChain, icPdf, icExcel, icTable, icPlus, icTrash;
    private Image icApprove; // check/approve icon
    private Image icEdit;    // edit icon
    private Image icSave;
    private Image icExit;
    private Image icSearch;
    // Metadata
    @FXML
    private TextField txtCompanyName;
    @FXML
    private TextField txtEngineeringLocation;
    @FXML
    private TextField txtCustomerName;
    @FXML
    private TextField txtModelYearPlatform;
    @FXML
    private TextField txtDfmeaSubject;
    @FXML
    private DatePicker dpDfmeaStartDate;
    @FXML
    private DatePicker dpDfmeaRevisionDate;
    @FXML
    private TextField txtCrossFunctionalTeam;
    @FXML
    private TextField txtDfmeaIdNumber;
    @FXML
    private TextField txtDesignResponsibility;
    @FXML
    private ComboBox<ConfidentialityLevel> cbConfidentialityLevel;

    private boolean treeLoaded = false; // lazy guard

    private Supplier<List<Item>> productProvider;

    private final ContextMenu mentionPopup
            = new ContextMenu();

    private Stage ownerStage;

    private boolean hasUnsavedChanges = false;
    private boolean programmaticClose = false;

    /**
     * By default, any edit only marks the window dirty; setDirtyHook adds a caller action after
     * this.
     */
    private Runnable dirtyHook = () -> hasUnsavedChanges = true;

    private static final int MAX_DFMEA_UNDO = 50;
    private final Deque<Runnable> dfmeaUndoStack = new ArrayDeque<>();

    private Dfmea dfmea;
    private Runnable saveAction;
    private boolean verticalHeadersApplied = false;

    public void setSaveAction(Runnable action) {
        this.saveAction = action;
    }
    
    private void textColWrapped(
            TableColumn<DfmeaRow, String> col,
            Function<DfmeaRow, StringProperty> prop) {

        // Columns absent from the loaded layout are null and are skipped.
        if (col == null) {
            return;
        }

        // Display: what the table shows normally
        col.setCellValueFactory(cell -> _lambda$textColWrapped$0(prop, cell));

        // Editor cell
        col.setCellFactory(c -> _lambda$textColWrapped$1(c));

        // Keep text centered in the column
        col.setStyle("-fx-alignment: CENTER;");

        // Commit edits into the model
        col.setOnEditCommit(e -> _lambda$textColWrapped$3(prop, e));
    }

    /**
     * Applies the search highlight styling to a Failure Modes row. The row of
     * the current search match gets the yellow highlight (blended with the
     * selection bar when selected); all other rows get no custom style and
     * fall back to default table styling.
     */
    private void applyFailureChainHighlight(TableRow<DfmeaRow> row) {
        if (row == null) {
            return;
        }

        // Rows are recycled across indices, so every path must set a style. Returning early
        // without clearing would leave a stale yellow row after the query is emptied or the row
        // scrolls to blank space.
        if (failureChainSearch == null || failureChainSearch.getLastQuery().isEmpty()
                || row.isEmpty()) {
            row.setStyle("");
            return;
        }

        int matchRow = failureChainSearch.getCurrentMatchRow();
        // Only the current match is highlighted, not every matching row. The selected variant
        // layers the selection bar under a translucent yellow so the match stays visible while
        // selected.
        if (matchRow == row.getIndex()) {
            if (row.isSelected()) {
                row.setStyle(SEARCH_HIGHLIGHT_SELECTED_STYLE);
            } else {
                row.setStyle(SEARCH_HIGHLIGHT_STYLE);
            }
        } else {
            row.setStyle("");
        }
    }

    /**
     * The close handler is installed when the stage is known, so closing the window can check for
     * unsaved changes.
     */
    public void setOwnerStage(Stage stage) {
        this.ownerStage = stage;
        installCloseHandler();
    }

    public void setDirtyHook(Runnable hook) {
        // A null hook becomes a no-op. The wrapper always sets hasUnsavedChanges first, so the
        // close-time unsaved check works whatever the caller passes. A second call replaces the
        // earlier hook; it does not chain to it.
        Runnable h = hook != null ? hook : () -> {
        };
        this.dirtyHook = () -> {
            hasUnsavedChanges = true;
            h.run();
        };
    }

    /**
     * A paste writes into the rows without going through a column's edit commit, so it marks the
     * window dirty and refreshes the summary and tree itself.
     */
    private void handleTableClipboardPaste() {
        if (dirtyHook != null) {
            dirtyHook.run();
        }
        scheduleSummaryRefresh();
        scheduleTreeRefresh();
    }

    // Call this from the parent after you construct the controller/scene:
    public void setProductProvider(Supplier<List<Item>> provider) {
        this.productProvider = provider;
    }

    // ==== Incoming model ====
    public void setDfmea(Dfmea model) {
        // The AP table is loaded before any row listener can request a priority.
        ensureApTableLoaded();
        this.dfmea = model;
        // A newly applied model starts clean, with no undo history from a previously shown model.
        this.hasUnsavedChanges = false;
        this.dfmeaUndoStack.clear();
        loadHeaderFromModel();
        wireHeaderBindings();
        enableSubjectMentions();
        updateWindowTitle(s(dfmea.getDfmeaSubject()));
        initRevisionTab();

        if (tblRows != null) {
            tblRows.setItems(dfmea.getFailureChains());
            // -1 lets each row size to its wrapped content instead of one fixed height.
            tblRows.setFixedCellSize(-1);
            // Ensure the table is focused so keyboard shortcuts (e.g., Ctrl+V) work immediately
            Platform.runLater(() -> tblRows.requestFocus());
        }

        if (btnAddFailureChain != null) {
            btnAddFailureChain.setOnAction(e -> _lambda$setDfmea$1(e));
            btnAddFailureChain.setTooltip(new Tooltip("Add DFMEA failure chain"));
            btnAddFailureChain.setGraphic(icon(icFailureChain, 18));
        }
        if (btnDelete != null) {
            btnDelete.setOnAction(e -> _lambda$setDfmea$2(e));
            btnDelete.setTooltip(new Tooltip("Delete selected row"));
            btnDelete.setGraphic(icon(icTrash, 18));
        }

        // Every score starts at ONE when missing, so both the initial and the current triple are
        // complete. The defaults are filled before the listeners below are attached, so filling
        // them does not run those listeners.
        for (DfmeaRow r : dfmea.getFailureChains()) {
            if (r.getSeverity() == null) {
                r.setSeverity(DfmeaRow.Severity.ONE);
            }
            if (r.getOccurrence() == null) {
                r.setOccurrence(DfmeaRow.Occurrence.ONE);
            }
            if (r.getDetection() == null) {
                r.setDetection(DfmeaRow.Detection.ONE);
            }

            if (r.getCurrentSeverity() == null) {
                r.setCurrentSeverity(DfmeaRow.Severity.ONE);
            }
            if (r.getCurrentOccurrence() == null) {
                r.setCurrentOccurrence(DfmeaRow.Occurrence.ONE);
            }
            if (r.getCurrentDetection() == null) {
                r.setCurrentDetection(DfmeaRow.Detection.ONE);
            }

            attachApListeners(r);
            wireSummaryRowListeners(r);
            // Tree refresh row listeners
            attachTreeRefreshRowListeners(r);
        }

        // Refresh the summary
        scheduleSummaryRefresh();

        // Keep APs updating when rows are added later
        dfmea.getFailureChains().addListener((ListChangeListener.Change<? extends DfmeaRow> c) -> {
            boolean changed = false;
            // Additions get the same defaults and listeners as the rows loaded up front. Only
            // additions and removals refresh the summary, but the tree is refreshed for every
            // change, including reorders and updates.
            while (c.next()) {
                if (c.wasAdded()) {
                    for (DfmeaRow r : c.getAddedSubList()) {

                        // Initial AP triple must NEVER be null
                        if (r.getSeverity() == null) {
                            r.setSeverity(DfmeaRow.Severity.ONE);
                        }
                        if (r.getOccurrence() == null) {
                            r.setOccurrence(DfmeaRow.Occurrence.ONE);
                        }
                        if (r.getDetection() == null) {
                            r.setDetection(DfmeaRow.Detection.ONE);
                        }

                        // Current AP triple should default safely too (avoid nulls to keep UI stable)
                        if (r.getCurrentSeverity() == null) {
                            r.setCurrentSeverity(DfmeaRow.Severity.ONE);
                        }
                        if (r.getCurrentOccurrence() == null) {
                            r.setCurrentOccurrence(DfmeaRow.Occurrence.ONE);
                        }
                        if (r.getCurrentDetection() == null) {
                            r.setCurrentDetection(DfmeaRow.Detection.ONE);
                        }
                        attachApListeners(r);
                        wireSummaryRowListeners(r);
                        // Tree refresh row listeners
                        attachTreeRefreshRowListeners(r);
                    }
                    changed = true;
                }
                if (c.wasRemoved()) {
                    changed = true; // reuse same debounced refresh
                }
            }
            if (changed) {
                scheduleSummaryRefresh();
            }
            // Tree refresh on every list change
            scheduleTreeRefresh();
        });

        // Populate the actions-summary table now that the model is set
        if (tblActions != null && dfmea != null) {
            updateActionsTable(dfmea.getFailureChains());
        }

        // Ensure export button is wired whenever the model is applied
        if (btnExportToPDF != null && btnExportToPDF.getOnAction() == null) {
            wireExportButton();
        }
    }

    // ==== Lifecycle ====
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        loadIcons();
        configureHeaderIcon();
        TableSelectionStyler.ensureAll(tblRows, tblActions);
        TableHeaderStyler.ensureAll(tblRows, tblActions);
        applyHeaderReadOnlyMode();

        if (btnAddFailureChain != null) {
            btnAddFailureChain.setOnAction(e -> _lambda$initialize$0(e));
            btnAddFailureChain.setTooltip(new Tooltip("Add DFMEA failure chain"));
        }
        if (btnDelete != null) {
            btnDelete.setOnAction(e -> _lambda$initialize$1(e));
            btnDelete.setTooltip(new Tooltip("Delete selected row"));
            // Deleting is blocked while a cell is being edited or when no row is selected.
            btnDelete.disableProperty().bind(
                    Bindings.isNotNull(tblRows.editingCellProperty())
                            .or(tblRows.getSelectionModel().selectedItemProperty().isNull())
            );
        }
        if (tabPane != null && tabFailureChains != null) {
            BooleanBinding onFailureTab =
                    Bindings.createBooleanBinding(
                            () -> tabPane.getSelectionModel().getSelectedItem() == tabFailureChains,
                            tabPane.getSelectionModel().selectedItemProperty()
                    );

            if (btnAddFailureChain != null) {
                // The disable properties are rebuilt so that Add and Delete also require the
                // Failure Chains tab. Delete keeps the editing and selection conditions.
                btnAddFailureChain.disableProperty().unbind();
                btnAddFailureChain.disableProperty().bind(onFailureTab.not());
            }
            if (btnDelete != null && tblRows != null) {
                btnDelete.disableProperty().unbind();
                BooleanBinding deleteDisable =
                        onFailureTab.not()
                                .or(Bindings.isNotNull(tblRows.editingCellProperty()))
                                .or(tblRows.getSelectionModel().selectedItemProperty().isNull());
                btnDelete.disableProperty().bind(deleteDisable);
            }
        }
        if (btnSaveOnly != null) {
            btnSaveOnly.setOnAction(e -> _lambda$initialize$3(e));
            btnSaveOnly.setTooltip(new Tooltip("Save current DFMEA"));
            btnSaveOnly.setGraphic(icon(icSave, 18));
        }
        if (btnSaveExit != null) {
            btnSaveExit.setOnAction(e -> _lambda$initialize$4(e));
            btnSaveExit.setTooltip(new Tooltip("Save current DFMEA and close"));
            btnSaveExit.setGraphic(icon(icExit, 18));
        }

        if (btnExportToPDF != null) {
            btnExportToPDF.setGraphic(icon(icPdf, 16));
        }

        if (btnDfmeaTables != null) {
            btnDfmeaTables.setGraphic(icon(icTable, 18));
            btnDfmeaTables.setContentDisplay(ContentDisplay.LEFT);
            btnDfmeaTables.setOnAction(e -> _lambda$initialize$5(e));
        }

        if (tblRows != null) {
            // Let row height follow the cell content
            tblRows.setFixedCellSize(-1);
            // Together with setFixedCellSize(-1), this keeps rows at variable height for wrapped
            // text.
            tblRows.setStyle("-fx-cell-size: -1;");

            configureRowContextMenu();

            // The callback runs after a paste so the dirty flag and refreshes follow clipboard
            // changes.
            TableClipboardHelper.install(tblRows, this::handleTableClipboardPaste);

            if (txtSearch != null && btnNext != null) {
                failureChainSearch = TableSearchNavigator.install(tblRows, txtSearch, btnNext);
                if (failureChainSearch != null) {
                    updateSearchPattern();
                    // Row styles are computed only when rows are laid out, so the table is
                    // refreshed on every search state change to restyle the old and the new match
                    // row.
                    failureChainSearch.setOnStateChanged(() -> {
                        tblRows.refresh();
                        updateSearchPattern();
                    });
                    btnNext.setGraphic(icon(icSearch, 16));
                    // The button becomes icon-only, so the tooltip carries its meaning.
                    btnNext.setText(null);
                    ensureTooltip(btnNext, "Search next match");
                } else {
                    // Without a navigator no row is ever highlighted, so the pattern is cleared to
                    // match.
                    searchHighlightPattern = null;
                }
            }
        }

        centerCells(
                colIssue, colChangeAuthorization,
                colSeverity, colOccurrence, colDetection,
                colCurrentSeverity, colCurrentOccurrence, colCurrentDetection,
                colActionPriority, colCurrentActionPriority,
                colFilterCode, colStatus, colRpn
        );

        setupFailureChainsTable();

        if (cbConfidentialityLevel != null) {
            cbConfidentialityLevel.setItems(
                    FXCollections.observableArrayList(ConfidentialityLevel.values())
            );
        }

        // Header changes are applied only once the table skin exists, because header nodes are not
        // created before that.
        applyVerticalHeadersWhenSkinReady();

        if (tabPane != null && tabFailureChains != null) {
            BooleanBinding onFailureTab =
                    Bindings.createBooleanBinding(
                            () -> tabPane.getSelectionModel().getSelectedItem() == tabFailureChains,
                            tabPane.getSelectionModel().selectedItemProperty()
                    );
            if (btnAddFailureChain != null) {
                btnAddFailureChain.disableProperty().unbind();
                btnAddFailureChain.disableProperty().bind(onFailureTab.not());
            }
            if (btnDelete != null && tblRows != null) {
                btnDelete.disableProperty().unbind();
                BooleanBinding deleteDisable =
                        onFailureTab.not()
                                .or(Bindings.isNotNull(tblRows.editingCellProperty()))
                                .or(tblRows.getSelectionModel().selectedItemProperty().isNull());
                btnDelete.disableProperty().bind(deleteDisable);
            }
        }

        // React to tab changes for the tree chart tab
        if (tabPane != null && tabDfmeaTreeChart != null) {
            // The tree tab reacts to being selected; the treeLoaded flag guards lazy loading of
            // the tree.
            tabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> _lambda$initialize$8(obs, oldTab, newTab));
        }

        wireExportButton();

    }
}
