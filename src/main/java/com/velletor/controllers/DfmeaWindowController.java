/*
 * Runs the DFMEA editing window: initialize wires buttons, cell factories and search after FXML
 * loading, then setDfmea installs a model, fills missing S/O/D ratings with ONE and attaches
 * per-row listeners. Those listeners recompute Action Priority from a static lookup table, queue
 * rebuilds of the actions table and charts, and push JSON to the tree page once its tab has been
 * opened. Committed cell edits, inserts, duplicates and confirmed deletions push closures onto a
 * bounded undo deque that Ctrl+Z pops. dirtyHook raises hasUnsavedChanges, which decides whether a
 * user close of the owner stage prompts to run the injected saveAction.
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
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaExcelExporter;
import com.velletor.fmea.DfmeaPdfGenerator;
import com.velletor.fmea.DfmeaRow;
import com.velletor.fmea.RevisionEntry;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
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
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

import org.openpdf.text.DocumentException;

/**
 * This controls the DFMEA window. It binds the header fields to the Dfmea model, offers
 * Product/System mentions in the subject field, draws the failure chains as a tree in a WebView,
 * and manages the revision history.
 *
 * Controller for the DFMEA window. It edits the failure-chain rows of the current Dfmea in one
 * table. Every edit path ends by scheduling a summary and tree refresh, so that later views see
 * the change.
 *
 * Controller for the DFMEA window. Every row edit follows the same order: skip if the value is
 * unchanged, push an undo action that restores the old value, set the new value, then run
 * dirtyHook.
 */
@SuppressWarnings({"unused", "unchecked"})
public class DfmeaWindowController implements Initializable {

    /* ======================================================
       AP lookup (filled from ApTableCache on first use)
       ====================================================== */

// 3-D table [Severity][Occurrence][Detection]
    private static final DfmeaRow.ActionPriority[][][] AP
            = new DfmeaRow.ActionPriority[11][11][11];
    // Guards the one-time fill of the static 11x11x11 AP table, indexed
    // [severity][occurrence][detection]; index 0 on each axis is never filled, so ratings 1 to 10
    // index the array directly and every controller instance shares the same table.
    private static final Object AP_LOAD_LOCK = new Object();
    // Set only after all 1,000 entries are written; because it is volatile, a thread that reads
    // true also sees the filled table, which lets ensureApTableLoaded skip the lock on that fast
    // path.
    private static volatile boolean apTableInitialized = false;

    // Key under which the table's horizontal ScrollBar is cached in its properties map, so Tab
    // navigation does not repeat the CSS lookup on every move.
    private static final String HSCROLL_CACHE_KEY = "dfmea-horizontal-scrollbar";
    // Marker stored in an integer editor TextField's properties once its Tab/Escape and focus
    // handlers are installed, so a reused editor never receives them twice.
    private static final String TEXT_FIELD_NAV_KEY = "dfmea-text-field-nav";

    // Returns the priority for a severity, occurrence and detection triple, e.g. getAp(7, 4, 5)
    // reads AP[7][4][5]; any value outside 1..10, including 0 for a missing rating, yields null
    // instead of an index error. The table is loaded on the first call.
    public static DfmeaRow.ActionPriority getAp(int s, int o, int d) {
        ensureApTableLoaded();
        if (s < 1 || s > 10 || o < 1 || o > 10 || d < 1 || d > 10) {
            return null;
        }
        return AP[s][o][d];
    }

    // Double-checked load: the unsynchronized read handles every call after the first, and the
    // second check inside the lock stops two threads that both saw false from filling the table
    // twice.
    private static void ensureApTableLoaded() {
        if (apTableInitialized) {
            return;
        }
        synchronized (AP_LOAD_LOCK) {
            if (apTableInitialized) {
                return;
            }
            // The cache must be loaded before levelAt is read for the 10 x 10 x 10 combinations
            // below.
            ApTableCache.ensureLoaded();
            // Loops run 1..10 on each axis, so slot 0 stays null and getAp's range check is what
            // keeps callers away from it.
            for (int s = 1; s <= 10; s++) {
                for (int o = 1; o <= 10; o++) {
                    for (int d = 1; d <= 10; d++) {
                        AP[s][o][d] = toDfmeaPriority(ApTableCache.levelAt(s, o, d));
                    }
                }
            }
            apTableInitialized = true;
        }
    }

    // Maps the cache's three levels one to one onto the row enum; the switch expression has no
    // default branch, so a level added to PriorityLevel makes this method fail to compile until it
    // is mapped.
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

    // Hosts the HTML failure tree; its page is loaded lazily the first time tabDfmeaTreeChart is
    // selected.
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

    // Search helper installed on tblRows; its last query and current match row drive both the row
    // highlight and searchHighlightPattern.
    private TableSearchNavigator<DfmeaRow> failureChainSearch;
    // Case-insensitive literal pattern of the trimmed last query, or null when there is none;
    // wrapped text cells read it through a supplier, so they use the value current at render time.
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

    // Icons are decoded in loadIcons at their display size; any that fail to load stay null, and
    // icon() then yields no graphic for the button.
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

    // Becomes true the first time the tree tab is shown; until then scheduleTreeRefresh skips all
    // work, since no page exists to receive data.
    private boolean treeLoaded = false; // lazy guard

    // Source of the root items for mention suggestions and parent lookup; while unset, every
    // suggestion list is empty and findParentOf finds nothing.
    private Supplier<List<Item>> productProvider;

    // Single popup reused for the subject field's Product/System suggestions; table cells create
    // their own menus instead.
    private final ContextMenu mentionPopup
            = new ContextMenu();

    // Stage supplied by setOwnerStage; needed for the window title, the close-request prompt and
    // as owner of the delete confirmation.
    private Stage ownerStage;

    // Raised through dirtyHook and cleared by setDfmea, a save that does not throw, or a No answer
    // in the close prompt; decides whether closing asks to save.
    private boolean hasUnsavedChanges = false;
    // Lets the close started by closeWindow pass the close-request handler without triggering the
    // save prompt.
    private boolean programmaticClose = false;

    // Called after model changes; setDirtyHook wraps a caller hook so this flag is still set.
    // setDfmea sets it to null while it normalises loaded rows, so loading does not count as an
    // edit.
    private Runnable dirtyHook = () -> hasUnsavedChanges = true;

    private static final int MAX_DFMEA_UNDO = 50;
    // Undo closures, newest first, each restoring one earlier state; pushDfmeaUndo caps the deque
    // at MAX_DFMEA_UNDO by dropping the oldest, and setDfmea clears it for a new model.
    private final Deque<Runnable> dfmeaUndoStack = new ArrayDeque<>();

    // Model being edited, set by setDfmea; its failure-chain list is the very list tblRows shows,
    // so insertions and removals on it appear in the table without copying.
    private Dfmea dfmea;
    // Run by performSave to persist the model; if it throws, the error is shown and the unsaved
    // flag stays set.
    private Runnable saveAction;
    // Ensures vertical and wrapped headers are applied once, whether the skin already exists at
    // initialize or arrives later.
    private boolean verticalHeadersApplied = false;

    public void setSaveAction(Runnable action) {
        this.saveAction = action;
    }
    
    // Makes a text column show the row property through a wrapping text-area cell, centers it, and
    // commits edits through applyTextEdit, which records undo. Summary and tree refreshes come
    // from the row listeners on the edited property where such listeners exist, not from this
    // commit handler.
    private void textColWrapped(
            TableColumn<DfmeaRow, String> col,
            Function<DfmeaRow, StringProperty> prop) {

        // Columns missing from the FXML are skipped, here and in the other column helpers.
        if (col == null) {
            return;
        }

        // Display: what the table shows normally
        col.setCellValueFactory(cell -> textValue(prop, cell));

        // Editor cell
        col.setCellFactory(c -> createWrapCell(c));

        // Keep text centered in the column
        col.setStyle("-fx-alignment: CENTER;");

        // Commit edits into the model
        col.setOnEditCommit(e -> applyTextEdit(prop, e));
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

        // No search helper, no query, or an empty filler row means no highlight; the style is
        // cleared explicitly because rows are recycled and could still carry a style set for an
        // earlier item.
        if (failureChainSearch == null || failureChainSearch.getLastQuery().isEmpty()
                || row.isEmpty()) {
            row.setStyle("");
            return;
        }

        // Only the row whose index equals the helper's current match gets the highlight;
        // updateItem and the index and selection listeners all call back here, so the style
        // follows scrolling and selection.
        int matchRow = failureChainSearch.getCurrentMatchRow();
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

    // Besides storing the stage, installs the close-request handler, so the unsaved-changes prompt
    // exists only after this call.
    public void setOwnerStage(Stage stage) {
        this.ownerStage = stage;
        installCloseHandler();
    }

    // A null hook becomes a no-op; the wrapper sets hasUnsavedChanges before delegating, so the
    // close prompt works whatever the caller passes.
    public void setDirtyHook(Runnable hook) {
        Runnable h = hook != null ? hook : () -> {
        };
        this.dirtyHook = () -> {
            hasUnsavedChanges = true;
            h.run();
        };
    }

    // Callback that TableClipboardHelper runs after a paste into tblRows: marks the model dirty
    // and queues summary and tree refreshes for the pasted values.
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
        // Loads the AP table before any row listener calls getAp.
        ensureApTableLoaded();
        this.dfmea = model;
        // A new model starts clean: no unsaved changes and no undo steps that still refer to the
        // previous model's rows.
        this.hasUnsavedChanges = false;
        this.dfmeaUndoStack.clear();
        // Header fields are filled before wireHeaderBindings adds its listeners, so loading values
        // neither writes back nor marks the model dirty.
        loadHeaderFromModel();
        wireHeaderBindings();
        enableSubjectMentions();
        updateWindowTitle(s(dfmea.getDfmeaSubject()));
        initRevisionTab();

        // The table shows the model's own list; setFixedCellSize(-1) lets each row size itself to
        // its wrapped text.
        if (tblRows != null) {
            tblRows.setItems(dfmea.getFailureChains());
            tblRows.setFixedCellSize(-1);
            // Ensure the table is focused so keyboard shortcuts (e.g., Ctrl+V) work immediately
            Platform.runLater(() -> tblRows.requestFocus());
        }

        // Replaces the handlers set in initialize with ones that act on the loaded model; both
        // paths lead to onAddChain and onDeleteSelectedChain.
        if (btnAddFailureChain != null) {
            btnAddFailureChain.setOnAction(e -> onDfmeaAddClicked(e));
            btnAddFailureChain.setTooltip(new Tooltip("Add DFMEA failure chain"));
            btnAddFailureChain.setGraphic(icon(icFailureChain, 18));
        }
        if (btnDelete != null) {
            btnDelete.setOnAction(e -> onDfmeaDeleteClicked(e));
            btnDelete.setTooltip(new Tooltip("Delete selected row"));
            btnDelete.setGraphic(icon(icTrash, 18));
        }

        // dirtyHook is set aside while missing ratings are defaulted and listeners attached:
        // attachApListeners recomputes AP at once and would otherwise run dirtyHook, marking a
        // freshly loaded DFMEA as changed.
        Runnable loadDirtyHook = dirtyHook;
        dirtyHook = null;
        // Missing initial and current ratings become ONE, so every loaded row has complete triples
        // and gets an AP; a row with no ratings ends with S=O=D=1 and AP = getAp(1, 1, 1). Setting
        // them here, before the listeners exist, fires no refreshes.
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

        // Restores the hook so later edits mark the model dirty again.
        dirtyHook = loadDirtyHook;

        // Refresh the summary
        scheduleSummaryRefresh();

        // Keep APs updating when rows are added later
        dfmea.getFailureChains().addListener((ListChangeListener.Change<? extends DfmeaRow> c) -> {
            // Rows added later get the same defaults and listeners as loaded rows; here dirtyHook
            // is active, so an added row marks the model dirty through updateApFromSOD.
            boolean changed = false;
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
                    changed = true; // same summary refresh as additions
                }
            }
            // Only additions or removals trigger a summary rebuild, while a tree refresh is queued
            // for any list change, including reordering.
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
            // Wires export only when no action is set yet, so a repeated setDfmea leaves the
            // handler installed by initialize in place.
            wireExportButton();
        }
    }

    // ==== Lifecycle ====
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Icons must be loaded before the buttons below take their graphics from them.
        loadIcons();
        configureHeaderIcon();
        // Applies the shared selection and header styling to both the failure-chain table and the
        // actions summary table.
        TableSelectionStyler.ensureAll(tblRows, tblActions);
        TableHeaderStyler.ensureAll(tblRows, tblActions);
        // Header fields end up editable and enabled, because applyHeaderReadOnlyMode uses a fixed
        // true.
        applyHeaderReadOnlyMode();

        // Initial handlers; setDfmea installs equivalent ones once the model exists.
        if (btnAddFailureChain != null) {
            btnAddFailureChain.setOnAction(e -> onInitAddClicked(e));
            btnAddFailureChain.setTooltip(new Tooltip("Add DFMEA failure chain"));
        }
        if (btnDelete != null) {
            btnDelete.setOnAction(e -> onInitDeleteClicked(e));
            btnDelete.setTooltip(new Tooltip("Delete selected row"));
            // Delete is disabled while a cell is in edit mode or no row is selected, so the
            // confirmation never acts during an uncommitted edit.
            btnDelete.disableProperty().bind(
                    Bindings.isNotNull(tblRows.editingCellProperty())
                            .or(tblRows.getSelectionModel().selectedItemProperty().isNull())
            );
        }
        if (tabPane != null && tabFailureChains != null) {
            // onFailureTab is true only while tabFailureChains is the selected tab; the unbind
            // calls below let each new binding replace whatever was bound before.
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
                // Delete needs all three: failure-chain tab shown, no cell in edit mode, and a
                // selected row.
                BooleanBinding deleteDisable =
                        onFailureTab.not()
                                .or(Bindings.isNotNull(tblRows.editingCellProperty()))
                                .or(tblRows.getSelectionModel().selectedItemProperty().isNull());
                btnDelete.disableProperty().bind(deleteDisable);
            }
        }
        if (btnSaveOnly != null) {
            btnSaveOnly.setOnAction(e -> onSaveOnlyClicked(e));
            btnSaveOnly.setTooltip(new Tooltip("Save current DFMEA"));
            btnSaveOnly.setGraphic(icon(icSave, 18));
        }
        if (btnSaveExit != null) {
            btnSaveExit.setOnAction(e -> onSaveAndExitClicked(e));
            btnSaveExit.setTooltip(new Tooltip("Save current DFMEA and close"));
            btnSaveExit.setGraphic(icon(icExit, 18));
        }

        if (btnExportToPDF != null) {
            btnExportToPDF.setGraphic(icon(icPdf, 16));
        }

        if (btnDfmeaTables != null) {
            btnDfmeaTables.setGraphic(icon(icTable, 18));
            btnDfmeaTables.setContentDisplay(ContentDisplay.LEFT);
            btnDfmeaTables.setOnAction(e -> onOpenTablesClicked(e));
        }

        if (tblRows != null) {
            // Let row height follow the cell content
            tblRows.setFixedCellSize(-1);
            tblRows.setStyle("-fx-cell-size: -1;");

            // The row factory adds search highlighting and the per-row context menu.
            configureRowContextMenu();

            // Copy and paste support for the table; pastes end in handleTableClipboardPaste.
            TableClipboardHelper.install(tblRows, this::handleTableClipboardPaste);

            if (txtSearch != null && btnNext != null) {
                // Search is wired only when both the field and the Next button exist; on each
                // search state change the table is redrawn so the row highlight moves, and the
                // pattern is rebuilt for in-cell highlighting.
                failureChainSearch = TableSearchNavigator.install(tblRows, txtSearch, btnNext);
                if (failureChainSearch != null) {
                    updateSearchPattern();
                    failureChainSearch.setOnStateChanged(() -> {
                        tblRows.refresh();
                        updateSearchPattern();
                    });
                    btnNext.setGraphic(icon(icSearch, 16));
                    // The button shows only its icon; ensureTooltip then uses the fallback text
                    // because the label is now empty.
                    btnNext.setText(null);
                    ensureTooltip(btnNext, "Search next match");
                } else {
                    searchHighlightPattern = null;
                }
            }
        }

        // Short numeric and code columns are centered here; wrapped text columns get the same
        // style in textColWrapped.
        centerCells(
                colIssue, colChangeAuthorization,
                colSeverity, colOccurrence, colDetection,
                colCurrentSeverity, colCurrentOccurrence, colCurrentDetection,
                colActionPriority, colCurrentActionPriority,
                colFilterCode, colStatus, colRpn
        );

        // Cell factories and commit handlers are installed before any model arrives; setDfmea only
        // supplies the items.
        setupFailureChainsTable();

        if (cbConfidentialityLevel != null) {
            cbConfidentialityLevel.setItems(
                    FXCollections.observableArrayList(ConfidentialityLevel.values())
            );
        }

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
            // Drives the lazy load of the tree page on first selection of its tab.
            tabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> onTabChanged(obs, oldTab, newTab));
        }

        wireExportButton();

    }

    // ===========================================================
    // --- FTA / DFMEA VIEW (ViewWebBridge style) ---
    // ===========================================================
    private void loadDfmeaTreePage() {
        // Loads the bundled tree page into the WebView, or a short message when the resource is
        // missing, in which case the page has no renderDfmea and nothing is drawn.
        if (webFta == null) {
            return;
        }
        javafx.scene.web.WebEngine engine = webFta.getEngine();
        java.net.URL url = getClass().getResource("/html/dfmea-tree.html");
        if (url == null) {
            engine.loadContent("<h3>dfmea-tree.html not found.</h3>");
            return;
        }

        // The listener is attached before load so the SUCCEEDED transition is not missed; it sends
        // the first JSON once the page and its scripts exist.
        engine.getLoadWorker().stateProperty().addListener((obs, old, st) -> onTreeWorkerState(obs, old, st));

        engine.load(url.toExternalForm());
    }

    /**
     * Generates the JSON and calls `renderDfmea(JSON)` on the WebView page, if the page provides window.renderDfmea.
     */
    private void sendDfmeaJsonToPage() {
        if (webFta == null || dfmea == null) {
            return;
        }
        // The JSON is inserted into the script as a JavaScript object literal; escapeJson keeps
        // quotes, backslashes and control characters inside values from breaking the script.
        String json = toDfmeaJson(dfmea);
        try {
            // The page must define window.renderDfmea(JSON)
            webFta.getEngine().executeScript("window.renderDfmea && window.renderDfmea(" + json + ");");
        } catch (Exception ex) {
            // Script errors are logged and swallowed, so a failing page does not interrupt
            // editing.
            System.err.println("[DFMEA] renderDfmea call failed: " + ex.getMessage());
        }
    }

    /**
     * Serializes the DFMEA model to a concise JSON used by the JS tree. The JSON format:
     *
     * { "subject": "...", "rows": [ { "nextHigherLevelText": "...", "nextHigherLevelFunction": "...", "focusElementText":
     * "...", "focusElementFunctionRequirement": "...", "nextLowerLevelOrCharacteristicText": "...",
     * "nextLowerLevelFunctionRequirementOrCharacteristic": "...", "failureEffect": "...", "failureMode": "...",
     * "failureCause": "...", "preventionControl": "...", "detectionControl": "...", "actionPriority": "&lt;enum name&gt;"
     * }, ... ] }
     */
    private String toDfmeaJson(Dfmea m) {
        // A blank subject is replaced so the tree always has a root label.
        final String subject = (m.getDfmeaSubject() == null || m.getDfmeaSubject().isBlank())
                ? "Product Tree Root"
                : m.getDfmeaSubject();

        StringBuilder sb = new StringBuilder(1024);
        sb.append("{\"subject\":\"").append(escapeJson(subject)).append("\",\"rows\":[");
        boolean first = true;
        // Rows are emitted in table order; first suppresses the comma before the first object, so
        // two rows give [{...},{...}] and no rows give [].
        for (DfmeaRow r : m.getFailureChains()) {
            if (!first) {
                sb.append(',');
            }
            first = false;

            // Safely compute all text fields
            String higherTxt = nz(r.getNextHigherLevelText());

            String higherFn = nz(r.getNextHigherLevelFunction());

            String focusTxt = nz(r.getFocusElementText());
            String focusFn = nz(r.getFocusElementFunctionRequirement());

            String lowerTxt = nz(r.getNextLowerLevelOrCharacteristicText());
            String lowerFn = nz(r.getNextLowerLevelFunctionRequirementOrCharacteristic());

            String fe = nz(r.getFailureEffect());
            String fm = nz(r.getFailureMode());
            String fc = nz(r.getFailureCause());
            String prevCtrl = nz(r.getPreventionControl());
            String detCtrl = nz(r.getDetectionControl());
            // A row without a computed priority is sent as LOW, so the page receives one of the
            // enum names for every row.
            String ap = (r.getActionPriority() == null) ? "LOW" : r.getActionPriority().name();

            sb.append("{")
                    .append("\"nextHigherLevelText\":\"").append(escapeJson(higherTxt)).append("\",")
                    .append("\"nextHigherLevelFunction\":\"").append(escapeJson(higherFn)).append("\",")
                    .append("\"focusElementText\":\"").append(escapeJson(focusTxt)).append("\",")
                    .append("\"focusElementFunctionRequirement\":\"").append(escapeJson(focusFn)).append("\",")
                    .append("\"nextLowerLevelOrCharacteristicText\":\"").append(escapeJson(lowerTxt)).append("\",")
                    .append("\"nextLowerLevelFunctionRequirementOrCharacteristic\":\"").append(escapeJson(lowerFn)).append("\",")
                    .append("\"failureEffect\":\"").append(escapeJson(fe)).append("\",")
                    .append("\"failureMode\":\"").append(escapeJson(fm)).append("\",")
                    .append("\"failureCause\":\"").append(escapeJson(fc)).append("\",")
                    .append("\"preventionControl\":\"").append(escapeJson(prevCtrl)).append("\",")
                    .append("\"detectionControl\":\"").append(escapeJson(detCtrl)).append("\",")
                    .append("\"actionPriority\":\"").append(escapeJson(ap)).append("\"")
                    .append("}");
        }
        sb.append("]}");
        return sb.toString();
    }

    // Null-to-empty guard applied before escaping, since escapeJson reads s.length() and needs a
    // non-null string.
    private static String nz(String s) {
        return (s == null) ? "" : s;
    }

    // Escapes text for a JSON string value: quote and backslash get a backslash, the common
    // control characters their short escape, and any other character below 0x20 a four-digit
    // unicode escape; everything else, including non-ASCII text, is copied unchanged. Say "hi"
    // becomes Say \"hi\".
    private static String escapeJson(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    // ===========================================================
    // --- HEADER <-> MODEL BINDINGS ---
    // ===========================================================
    private void loadHeaderFromModel() {
        // Copies model values into the header controls, showing null strings as empty.
        if (dfmea == null) {
            return;
        }

        if (txtCompanyName != null) {
            txtCompanyName.setText(s(dfmea.getCompanyName()));
        }
        if (txtEngineeringLocation != null) {
            txtEngineeringLocation.setText(s(dfmea.getEngineeringLocation()));
        }
        if (txtCustomerName != null) {
            txtCustomerName.setText(s(dfmea.getCustomerName()));
        }
        if (txtModelYearPlatform != null) {
            txtModelYearPlatform.setText(s(dfmea.getModelYearPlatform()));
        }
        if (txtDfmeaSubject != null) {
            txtDfmeaSubject.setText(s(dfmea.getDfmeaSubject()));
        }
        if (dpDfmeaStartDate != null) {
            dpDfmeaStartDate.setValue(dfmea.getDfmeaStartDate());
        }
        if (dpDfmeaRevisionDate != null) {
            dpDfmeaRevisionDate.setValue(dfmea.getDfmeaLastRevisionDate());
        }
        if (txtCrossFunctionalTeam != null) {
            txtCrossFunctionalTeam.setText(s(dfmea.getCrossFunctionalTeam()));
        }
        if (txtDfmeaIdNumber != null) {
            txtDfmeaIdNumber.setText(s(dfmea.getDfmeaIdNumber()));
        }
        if (txtDesignResponsibility != null) {
            txtDesignResponsibility.setText(s(dfmea.getDesignResponsibility()));
        }
        if (cbConfidentialityLevel != null) {
            cbConfidentialityLevel.setValue(dfmea.getConfidentialityLevel());
        }

        updateWindowTitle(s(dfmea.getDfmeaSubject()));
    }

    // Adds one listener per header control that writes each change straight into the model and
    // marks it dirty; the subject listener also updates the window title.
    private void wireHeaderBindings() {
        if (dfmea == null) {
            return;
        }
        onText(txtCompanyName, dfmea::setCompanyName);
        onText(txtEngineeringLocation, dfmea::setEngineeringLocation);
        onText(txtCustomerName, dfmea::setProductName);
        onText(txtModelYearPlatform, dfmea::setModelYearPlatform);
        onText(txtDfmeaSubject, v -> {
            dfmea.setDfmeaSubject(v);
            updateWindowTitle(v);
        });

        onDate(dpDfmeaStartDate, dfmea::setDfmeaStartDate);
        onDate(dpDfmeaRevisionDate, dfmea::setDfmeaLastRevisionDate);

        onText(txtCrossFunctionalTeam, dfmea::setCrossFunctionalTeam);
        onText(txtDfmeaIdNumber, dfmea::setDfmeaIdNumber);
        onText(txtDesignResponsibility, dfmea::setDesignResponsibility);

        if (cbConfidentialityLevel != null) {
            cbConfidentialityLevel.valueProperty().addListener((obs, o, n) -> onConfidentialityChanged(obs, o, n));
        }
    }

    // ===========================================================
    // --- SUBJECT MENTION SUGGESTIONS (Product: + System: items with type) ---
    // ===========================================================
    private void enableSubjectMentions() {
        // Attaches suggestions to the subject field: the query may contain letters, digits,
        // underscore, hyphen and space, candidates come from findMatches, and choosing one inserts
        // subjectMentionText.
        if (txtDfmeaSubject == null) {
            return;
        }

        MentionSuggestionBehavior.install(
                txtDfmeaSubject,
                mentionPopup,
                MentionSuggestionBehavior.<Item>config()
                        .allowedQueryChar(ch -> Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == ' ')
                        .suggestions(this::findMatches)
                        .menuBuilder(this::buildMentionMenu)
                        .insertionText(this::subjectMentionText)
        );
    }

    // Returns up to 200 PRODUCT or SYSTEM items from the provider's top-level list whose
    // description contains the trimmed, lower-cased query; " Pump" becomes "pump" and matches
    // "Water Pump". A blank query matches all such items, and a missing provider or list gives an
    // empty result.
    private java.util.List<Item> findMatches(String partial) {
        java.util.List<Item> all = (productProvider == null) ? null : productProvider.get();
        if (all == null || all.isEmpty()) {
            return java.util.List.of();
        }

        String p = (partial == null) ? "" : partial.trim().toLowerCase();
        return all.stream()
                .filter(it -> it.getType() == ItemType.PRODUCT || it.getType() == ItemType.SYSTEM) // only Product & System
                .filter(it -> p.isBlank() || (it.getDescription() != null && it.getDescription().toLowerCase().contains(p)))
                .limit(200)
                .toList();
    }

    // Rebuilds the popup as a disabled Products header with its items, then a separator and a
    // disabled Systems header with the rest, with separators between consecutive items. Anything
    // not a PRODUCT lands under Systems, which fits because findMatches returns only the two
    // types.
    private void buildMentionMenu(javafx.scene.control.ContextMenu menu,
            java.util.List<Item> items,
            java.util.function.Consumer<Item> onChoose) {
        menu.getItems().clear();

        java.util.ArrayList<Item> products = new java.util.ArrayList<>();
        java.util.ArrayList<Item> systems = new java.util.ArrayList<>();

        for (Item it : items) {
            if (it.getType() == ItemType.PRODUCT) {
                products.add(it);
            } else {
                systems.add(it);
            }
        }

        boolean addedHeader = false;

        if (!products.isEmpty()) {
            javafx.scene.control.MenuItem header = new javafx.scene.control.MenuItem("— Products —");
            header.setDisable(true);
            menu.getItems().add(header);
            boolean first = true;
            for (Item it : products) {
                if (!first) {
                    menu.getItems().add(new javafx.scene.control.SeparatorMenuItem());
                }
                first = false;
                menu.getItems().add(makeMentionMenuItem(it, onChoose));
            }
            addedHeader = true;
        }

        if (addedHeader && !systems.isEmpty()) {
            menu.getItems().add(new javafx.scene.control.SeparatorMenuItem());
        }

        if (!systems.isEmpty()) {
            javafx.scene.control.MenuItem header = new javafx.scene.control.MenuItem("— Systems —");
            header.setDisable(true);
            menu.getItems().add(header);
            boolean first = true;
            for (Item it : systems) {
                if (!first) {
                    menu.getItems().add(new javafx.scene.control.SeparatorMenuItem());
                }
                first = false;
                menu.getItems().add(makeMentionMenuItem(it, onChoose));
            }
        }
    }

    // Text inserted into the subject for a picked item: its description, or (unnamed) when blank.
    private String subjectMentionText(Item it) {
        if (it == null) {
            return "";
        }
        String name = it.getDescription();
        return (name == null || name.isBlank()) ? "(unnamed)" : name;
    }

    // Builds a two-line entry: description on top, then function and type tag, e.g. "Pumps fluid
    // · Product", or just "System" when the function is blank. Mnemonic parsing is off so
    // underscores in names show literally.
    private javafx.scene.control.MenuItem makeMentionMenuItem(Item it, java.util.function.Consumer<Item> onChoose) {
        String name = subjectMentionText(it);
        String function = (it.getFunction() == null) ? "" : it.getFunction().trim();
        String typeTag = (it.getType() == ItemType.PRODUCT) ? "Product" : "System";

        javafx.scene.control.Label title = new javafx.scene.control.Label(name);
        title.setStyle("-fx-font-size: 12px;");
        String subText = (function.isBlank() ? "" : (function + "  · ")) + typeTag;
        javafx.scene.control.Label sub = new javafx.scene.control.Label(subText);
        sub.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(2, title, sub);
        javafx.scene.control.MenuItem mi = new javafx.scene.control.MenuItem();
        mi.setGraphic(box);
        mi.setMnemonicParsing(false);
        mi.setOnAction(e -> onMentionPicked(onChoose, it, e));
        return mi;
    }

    // ===========================================================
    // --- UTILITIES ---
    // ===========================================================
    private void onText(TextField tf, java.util.function.Consumer<String> writeBack) {
        // Each text change is written back at once, null as empty, and runs dirtyHook, so the
        // model matches the field with no separate commit step.
        if (tf == null) {
            return;
        }
        tf.textProperty().addListener((obs, o, n) -> writeText(writeBack, obs, o, n));
    }

    // Same write-through for dates; a cleared picker writes null to the model.
    private void onDate(DatePicker dp, java.util.function.Consumer<LocalDate> writeBack) {
        if (dp == null) {
            return;
        }
        dp.valueProperty().addListener((obs, o, n) -> writeDate(writeBack, obs, o, n));
    }

    // Does nothing until setOwnerStage has supplied a stage; a blank subject gives the plain title
    // DFMEA.
    private void updateWindowTitle(String subject) {
        if (ownerStage == null) {
            return;
        }
        ownerStage.setTitle(subject == null || subject.isBlank() ? "DFMEA" : ("DFMEA — " + subject));
    }

    private static String s(String v) {
        return (v == null) ? "" : v;
    }

    // ===========================================================
    // --- APPROVAL & REVISIONS TAB ---
    // ===========================================================
    private void initRevisionTab() {
        // Binds the revision table to the model's history list and wires its buttons; without the
        // table the whole tab setup is skipped.
        if (tblRevisions == null) {
            return;
        }
        // PropertyValueFactory looks up each value by property name on RevisionEntry, so these
        // strings must match its accessors.
        colRevNumber.setCellValueFactory(new PropertyValueFactory<>("revisionNumber"));
        colRevDate.setCellValueFactory(new PropertyValueFactory<>("revisionDate"));
        colRevAuthor.setCellValueFactory(new PropertyValueFactory<>("authorName"));
        colRevDesc.setCellValueFactory(new PropertyValueFactory<>("descriptionOfChanges"));
        colRevStatus.setCellValueFactory(new PropertyValueFactory<>("approvalStatus"));

        colRevStatus.setCellFactory(col -> createApprovalCell(col));

        tblRevisions.setItems(dfmea.getRevisionHistory());
        tblRevisions.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> updateRevisionButtons(obs, o, n));

        if (btnRevAdd != null) {
            btnRevAdd.setOnAction(e -> onRevAddClicked(e));
        }
        if (btnRevEdit != null) {
            btnRevEdit.setOnAction(e -> onRevEditClicked(e));
        }
        if (btnRevApprove != null) {
            btnRevApprove.setOnAction(e -> onRevApproveClicked(e));
        }
        if (btnRevDelete != null) {
            btnRevDelete.setOnAction(e -> onRevDeleteClicked(e));
        }
        /* --------- Ícones + Tooltips --------- */
        if (btnRevAdd != null) {
            btnRevAdd.setGraphic(icon(icPlus, 16));
        }
        if (btnRevEdit != null) {
            btnRevEdit.setGraphic(icon(icEdit, 16));
        }
        if (btnRevApprove != null) {
            btnRevApprove.setGraphic(icon(icApprove, 16));
        }
        if (btnRevDelete != null) {
            btnRevDelete.setGraphic(icon(icTrash, 16));
        }
        // ensureTooltip keeps any tooltip already set, such as the add button's, and fills the
        // rest from button text or a fallback.
        applyDefaultTooltips();
    }

    // Adds a new DRAFT revision from the dialog, marks the model dirty, then selects and scrolls
    // to it; Cancel adds nothing.
    private void onRevAdd() {
        if (!ensureEditPermission()) {
            return;
        }
        var data = showRevisionDialog(null);
        if (data == null) {
            return;
        }
        dfmea.getRevisionHistory().add(data);
        if (dirtyHook != null) {
            dirtyHook.run();
        }
        if (tblRevisions != null) {
            tblRevisions.getSelectionModel().select(data);
            tblRevisions.scrollTo(data);
        }
    }

    // Copies the edited number, date, author and description into the selected entry in place,
    // keeping its approval status, then redraws the table.
    private void onRevEdit() {
        if (!ensureEditPermission()) {
            return;
        }
        if (tblRevisions == null) {
            return;
        }
        var sel = tblRevisions.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return;
        }
        var edited = showRevisionDialog(sel);
        if (edited == null) {
            return;
        }
        sel.setRevisionNumber(edited.getRevisionNumber());
        sel.setRevisionDate(edited.getRevisionDate());
        sel.setAuthorName(edited.getAuthorName());
        sel.setDescriptionOfChanges(edited.getDescriptionOfChanges());
        tblRevisions.refresh();
        if (dirtyHook != null) {
            dirtyHook.run();
        }
    }

    // Approval is delegated to dfmea.approveRevision; afterwards the table is redrawn and the
    // model marked dirty.
    private void onRevApprove() {
        if (!ensureApprovalPermission()) {
            return;
        }
        if (tblRevisions == null) {
            return;
        }
        var sel = tblRevisions.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return;
        }
        dfmea.approveRevision(sel);
        tblRevisions.refresh();
        if (dirtyHook != null) {
            dirtyHook.run();
        }
    }

    // Removes the selected revision through the model, without a confirmation dialog.
    private void onRevDelete() {
        if (!ensureEditPermission()) {
            return;
        }
        if (tblRevisions == null) {
            return;
        }
        var sel = tblRevisions.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return;
        }
        dfmea.removeRevision(sel);
        if (dirtyHook != null) {
            dirtyHook.run();
        }
    }

    // Shows a modal form prefilled from existing, or blank with today's date for a new entry, and
    // returns null on Cancel or close. The result is always a new RevisionEntry with trimmed text;
    // onRevEdit copies its fields into the selected entry.
    private RevisionEntry showRevisionDialog(RevisionEntry existing) {
        javafx.scene.control.Dialog<ButtonType> dlg = new javafx.scene.control.Dialog<>();
        dlg.setTitle(existing == null ? "Add Revision" : "Edit Revision");
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        TextField tfRev = new TextField(existing == null ? "" : s(existing.getRevisionNumber()));
        DatePicker dpDate = new DatePicker(existing == null ? LocalDate.now() : existing.getRevisionDate());
        TextField tfAuth = new TextField(existing == null ? "" : s(existing.getAuthorName()));
        TextArea taDesc = new TextArea(existing == null ? "" : s(existing.getDescriptionOfChanges()));
        taDesc.setPrefRowCount(4);

        javafx.scene.layout.GridPane gp = new javafx.scene.layout.GridPane();
        gp.setHgap(8);
        gp.setVgap(8);
        gp.setPadding(new javafx.geometry.Insets(10));
        gp.add(new javafx.scene.control.Label("Revision:"), 0, 0);
        gp.add(tfRev, 1, 0);
        gp.add(new javafx.scene.control.Label("Date:"), 0, 1);
        gp.add(dpDate, 1, 1);
        gp.add(new javafx.scene.control.Label("Author:"), 0, 2);
        gp.add(tfAuth, 1, 2);
        gp.add(new javafx.scene.control.Label("Description:"), 0, 3);
        gp.add(taDesc, 1, 3);

        dlg.getDialogPane().setContent(gp);
        Node okBtn = dlg.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled until revision and author have text and a date is set; whitespace-only
        // text passes this check but is trimmed to empty on return.
        okBtn.disableProperty().bind(
                tfRev.textProperty().isEmpty()
                        .or(tfAuth.textProperty().isEmpty())
                        .or(dpDate.valueProperty().isNull())
        );

        var res = dlg.showAndWait();
        if (res.isEmpty() || res.get() != ButtonType.OK) {
            return null;
        }

        // New entries start as DRAFT; edits carry the existing status over, so the dialog never
        // changes approval.
        if (existing == null) {
            return new RevisionEntry(
                    tfRev.getText().trim(),
                    dpDate.getValue(),
                    tfAuth.getText().trim(),
                    taDesc.getText().trim(),
                    ApprovalStatus.DRAFT
            );
        } else {
            return new RevisionEntry(
                    tfRev.getText().trim(),
                    dpDate.getValue(),
                    tfAuth.getText().trim(),
                    taDesc.getText().trim(),
                    existing.getApprovalStatus()
            );
        }
    }

	// Configures every column of the failure-chain table, from mention and wrapped text columns to
	// dates, issue number, rating combos, read-only AP colours, status and RPN, then the table's
	// keyboard shortcuts. It runs from initialize before any model exists, since each cell value
	// factory reads its row lazily.
	private void setupFailureChainsTable() {
		if (tblRows == null)
			return;

		// Inline edit + keyboard selection
		tblRows.setEditable(true);
		// Cell-level selection lets selection and focus address a single column, which
		// captureDfmeaFocus, restoreDfmeaFocus and navigateFromCell work with.
		tblRows.getSelectionModel().setCellSelectionEnabled(true);

		// Mention columns
		mentionTextCol(colNextHigherLevel, DfmeaRow::nextHigherLevelTextProperty, MentionKind.HIGHER);
		mentionTextCol(colFocusElement, DfmeaRow::focusElementTextProperty, MentionKind.FOCUS);
		mentionTextCol(colNextLowerLevelOrCharacteristic, DfmeaRow::nextLowerLevelOrCharacteristicTextProperty,
				MentionKind.LOWER);

		// Wrapped text
		textColWrapped(colChangeAuthorization, DfmeaRow::changeAuthorizationProperty);
		textColWrapped(colNextHigherLevelFunction, DfmeaRow::nextHigherLevelFunctionProperty);
		textColWrapped(colFocusElementFunctionRequirement, DfmeaRow::focusElementFunctionRequirementProperty);
		textColWrapped(colNextLowerLevelFunctionRequirementOrCharacteristic,
				DfmeaRow::nextLowerLevelFunctionRequirementOrCharacteristicProperty);
		textColWrapped(colFailureEffect, DfmeaRow::failureEffectProperty);
		textColWrapped(colFailureMode, DfmeaRow::failureModeProperty);
		textColWrapped(colFailureCause, DfmeaRow::failureCauseProperty);
		textColWrapped(colPreventionControl, DfmeaRow::preventionControlProperty);
		textColWrapped(colDetectionControl, DfmeaRow::detectionControlProperty);
		textColWrapped(colFilterCode, DfmeaRow::filterCodeProperty);
		textColWrapped(colPreventiveAction, DfmeaRow::preventiveActionProperty);
		textColWrapped(colDetectionAction, DfmeaRow::detectionActionProperty);
		textColWrapped(colResponsiblePerson, DfmeaRow::responsiblePersonProperty);
		datePickerCol(colTargetCompletionDate, DfmeaRow::targetCompletionDateProperty);
		datePickerCol(colCompletionDate, DfmeaRow::completionDateProperty);
		textColWrapped(colActionTakenEvidence, DfmeaRow::actionTakenEvidenceProperty);
		textColWrapped(colRemarks, DfmeaRow::remarksProperty);

		// Issue #
		integerCol(colIssue, DfmeaRow::issueNumberProperty);

		// Combos
		enumCol(colSeverity, DfmeaRow.Severity.values(), DfmeaRow::severityProperty, DfmeaRow.Severity::getValue);
		enumCol(colOccurrence, DfmeaRow.Occurrence.values(), DfmeaRow::occurrenceProperty,
				DfmeaRow.Occurrence::getValue);
		enumCol(colDetection, DfmeaRow.Detection.values(), DfmeaRow::detectionProperty, DfmeaRow.Detection::getValue);
		// Current (After) enums
		enumCol(colCurrentSeverity, DfmeaRow.Severity.values(), DfmeaRow::currentSeverityProperty,
				DfmeaRow.Severity::getValue);
		enumCol(colCurrentOccurrence, DfmeaRow.Occurrence.values(), DfmeaRow::currentOccurrenceProperty,
				DfmeaRow.Occurrence::getValue);
		enumCol(colCurrentDetection, DfmeaRow.Detection.values(), DfmeaRow::currentDetectionProperty,
				DfmeaRow.Detection::getValue);

		// Action priority columns - Read Only
		readOnlyApCol(colActionPriority, DfmeaRow::actionPriorityProperty);
		readOnlyApCol(colCurrentActionPriority, DfmeaRow::currentActionPriorityProperty);

		// Status
		colStatus.setCellValueFactory(DfmeaWindowController::statusValue);
		// Shows readable status labels; fromString returns null, and the combo cell picks from the
		// fixed list of status values.
		StringConverter<DfmeaRow.DfmeaStatus> statusConverter = new StringConverter<>() {
			@Override
			public String toString(DfmeaRow.DfmeaStatus s) {
				if (s == null)
					return "";
				return switch (s) {
				
				case  OPEN -> "Open";
				case PENDING_DECISION-> "Pending decision";
				case PENDING_IMPLEMENTATION-> "Pending implementation";
				case COMPLETED -> "Completed";
				case NOT_IMPLEMENTED -> "Not implemented";
				};

			}

			@Override
			public DfmeaRow.DfmeaStatus fromString(String s) {
				return null;
			}
		};
		colStatus.setCellFactory(
				ComboBoxTableCell.forTableColumn(statusConverter, FXCollections.observableArrayList(DfmeaRow.DfmeaStatus.values())));
		// Status commits go through handleStatusEdit for undo, then queue summary and tree
		// refreshes.
		colStatus.setOnEditCommit(ev -> {
			handleStatusEdit(ev);
			scheduleSummaryRefresh();
			scheduleTreeRefresh();
				});
		// RPN is derived and has no commit handler; see rpnValue.
		colRpn.setCellValueFactory(DfmeaWindowController::rpnValue);

		
		// Alt+Insert, Alt+Delete and Alt+Enter act on whole chains; other keys go to
		// handleFailureTableKey. A branch that returns on a failed permission check leaves the
		// event unconsumed.
		tblRows.setOnKeyPressed(e -> {
			// Alt-modified shortcuts: insert, delete and duplicate chains
			if (e.isAltDown()) {
				// Alt+Insert puts a new row after the selected one, or at the top when nothing is
				// selected: selected index 3 inserts at 4, and index -1 inserts at 0.
				if (e.getCode() == KeyCode.INSERT) {
					if (!ensureEditPermission()) return;
					int index = tblRows.getSelectionModel().getSelectedIndex();
					addChainAt(index < 0 ? 0 : index + 1);
					e.consume();
				} else if (e.getCode() == KeyCode.DELETE) {
					// Alt+Delete removes the selected row straight from the list, with no
					// confirmation and no undo entry, unlike onDeleteSelectedChain.
					if (!ensureEditPermission()) return;
					DfmeaRow sel = tblRows.getSelectionModel().getSelectedItem();
					if (sel != null)
						dfmea.getFailureChains().remove(sel);
					if (dirtyHook != null)
						dirtyHook.run();
					scheduleSummaryRefresh();
					scheduleTreeRefresh();
					e.consume();
				} else if (e.getCode() == KeyCode.ENTER) {
					// Alt+Enter duplicates the selected row directly below it, recording an undo
					// step.
					if (!ensureEditPermission()) return;
					DfmeaRow sel = tblRows.getSelectionModel().getSelectedItem();
					if (sel != null)
						duplicateChain(sel);
					e.consume();
				}
			} else {
				// Ctrl+Z undo, Insert and Delete (clear cell) without Alt.
				handleFailureTableKey(e);
			}
		});

	}

	// ================================================================
	// Vertical Header Support
	// ================================================================

	private void applyVerticalHeadersWhenSkinReady() {
		if (tblRows == null)
			return;

		// Apply when skin appears:
		// The flag makes the header changes run once, even if the skin is later replaced. The
		// listener covers a skin that arrives later, and the direct check below covers one
		// already attached.
		tblRows.skinProperty().addListener(this::onVerticalSkinChanged);

		// If the skin is *already* attached (e.g., re-init), do it now too:
		if (tblRows.getSkin() != null && !verticalHeadersApplied) {
			applyVerticalHeadersNow();
			verticalHeadersApplied = true;
		}

	}

	// Turns the six S/O/D rating headers vertical at one shared size and replaces the other
	// headers with wrapped labels; the three background colours group the higher-level,
	// focus-element and lower-level columns.
	private void applyVerticalHeadersNow() {
		TableUtils.makeHeaderVertical(tblRows, colSeverity, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colCurrentSeverity, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colOccurrence, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colCurrentOccurrence, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colDetection, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colCurrentDetection, 86.0);

		TableUtils.wrapHeader(tblRows, colIssue, "Issue");
		TableUtils.wrapHeader(tblRows, colChangeAuthorization, "Change or Improvement Authorization");
		TableUtils.wrapHeader(tblRows, colNextHigherLevel, "Next Higher Level");
		TableUtils.wrapHeader(tblRows, colFocusElement, "Focus Element");
		TableUtils.wrapHeader(tblRows, colNextLowerLevelOrCharacteristic, "Next Lower Level or Characteristic");
		TableUtils.wrapHeader(tblRows, colNextHigherLevelFunction, "Higher Level Function");
		TableUtils.wrapHeader(tblRows, colFocusElementFunctionRequirement, "Focus Element Function or Requirement");
		TableUtils.wrapHeader(tblRows, colNextLowerLevelFunctionRequirementOrCharacteristic,
				"Lower Level Function, Requirement or Characteristic");
		TableUtils.wrapHeader(tblRows, colFailureEffect, "Failure Effect");
		TableUtils.wrapHeader(tblRows, colFailureMode, "Failure Mode");
		TableUtils.wrapHeader(tblRows, colFailureCause, "Failure Cause");
		TableUtils.wrapHeader(tblRows, colPreventionControl, "Prevention Control");
		TableUtils.wrapHeader(tblRows, colDetectionControl, "Detection Control");
		TableUtils.wrapHeader(tblRows, colActionPriority, "Action Priority");
		TableUtils.wrapHeader(tblRows, colRpn, "RPN");
		TableUtils.wrapHeader(tblRows, colFilterCode, "Filter Code");
		TableUtils.wrapHeader(tblRows, colPreventiveAction, "Preventive Action");
		TableUtils.wrapHeader(tblRows, colDetectionAction, "Detection Action");
		TableUtils.wrapHeader(tblRows, colResponsiblePerson, "Responsible Person");
		TableUtils.wrapHeader(tblRows, colTargetCompletionDate, "Target Date");
		TableUtils.wrapHeader(tblRows, colCompletionDate, "Completion Date");
		TableUtils.wrapHeader(tblRows, colStatus, "Status");
		TableUtils.wrapHeader(tblRows, colActionTakenEvidence, "Action Taken with Pointer to Evidence");
		TableUtils.wrapHeader(tblRows, colCurrentActionPriority, "Current Action Priority");
		TableUtils.wrapHeader(tblRows, colRemarks, "Remarks");
		
		TableUtils.setHeaderBackground(colNextHigherLevel, "#E0C2CD");
		TableUtils.setHeaderBackground(colNextHigherLevelFunction, "#E0C2CD");
		TableUtils.setHeaderBackground(colFailureEffect, "#E0C2CD");
		TableUtils.setHeaderBackground(colFocusElement, "#729FCF");
		TableUtils.setHeaderBackground(colFocusElementFunctionRequirement, "#729FCF");
		TableUtils.setHeaderBackground(colFailureMode, "#729FCF");
		TableUtils.setHeaderBackground(colNextLowerLevelOrCharacteristic, "#8E86AE");
		TableUtils.setHeaderBackground(colNextLowerLevelFunctionRequirementOrCharacteristic, "#8E86AE");
		TableUtils.setHeaderBackground(colFailureCause, "#8E86AE");

		// Forces a layout pass so the changed headers are measured at once.
		tblRows.layout();

	}

	// ================================================================
	// Generic cell helpers
	// ================================================================

	private void integerCol(TableColumn<DfmeaRow, Number> c, Function<DfmeaRow, IntegerProperty> getter) {
		if (c == null)
			return;
		// One converter is shared by every cell of this column.
		final NumberStringConverter conv = new NumberStringConverter();

		c.setCellValueFactory(cd -> integerCellValue(getter, cd));
		c.setCellFactory(tc -> createIntegerCell(conv, c, tc));
		// Integer commits go through applyIntegerEdit, which clamps to zero or more and records
		// undo, then queue summary and tree refreshes.
		c.setOnEditCommit(ev -> {
			applyIntegerEdit(getter, ev);
			scheduleSummaryRefresh();
			scheduleTreeRefresh();
		});
	}

	// Sets up an editable combo column for a rating enum; codeFn supplies the number shown, so a
	// Severity whose value is 7 shows 7, while a constant whose code is null or not positive shows
	// its enum name.
	private <E> void enumCol(TableColumn<DfmeaRow, E> column, E[] values, Function<DfmeaRow, ObjectProperty<E>> prop,
			Function<E, Integer> codeFn) {
		if (column == null)
			return;
		StringConverter<E> converter = new StringConverter<>() {
			@Override
			public String toString(E e) {
				if (e == null)
					return "N/A";
				Integer code = codeFn.apply(e);
				return (code != null && code > 0) ? Integer.toString(code) : e.toString();
			}

			@Override
			public E fromString(String s) {
				// The editor commits cb.getValue() directly, so text is never parsed back here.
				return null;
			}
		};
		column.setEditable(true);
		column.setCellValueFactory(cd -> prop.apply(cd.getValue()));
		column.setStyle("-fx-alignment: CENTER;");
		column.setCellFactory(tc -> {
			return createEnumCell(values, converter, column, tc);
		});
		// Commits share applyEnumEdit's undo-aware path; AP recomputation follows from the rating
		// listeners added in attachApListeners.
		column.setOnEditCommit(ev -> {
			applyEnumEdit(prop::apply, ev);
			scheduleSummaryRefresh();
			scheduleTreeRefresh();

		});
	}

	private void configureHeaderIcon() {
		setIcon(imgHeaderIcon, "/icons/fmea.png");
	}

	// A missing icon resource is reported on stderr and leaves the view empty instead of failing
	// startup.
	private void setIcon(ImageView view, String resourcePath) {
		if (view == null)
			return;
		URL url = DfmeaWindowController.class.getResource(resourcePath);
		if (url == null) {
			System.err.println("Icon resource not found: " + resourcePath);
			return;
		}
		view.setImage(new Image(url.toExternalForm()));
	}

// ========= Row factory / context menu / keys =========
	private void configureRowContextMenu() {
		if (tblRows == null)
			return;
		// Every row comes from createDfmeaRow.
		tblRows.setRowFactory(this::createDfmeaRow);
	}

	// Creates a row with all six ratings at ONE and inserts it with undo; insertChain numbers it
	// by position when its issue number is zero or less.
	private void addChainAt(int index) {
		if (dfmea == null)
			return;
		DfmeaRow newRow = createDefaultDfmeaRow();
		insertChain(newRow, index, true);
	}

// ====================== FAILURE CHAIN: delegates & utilities ======================

	/** Inserts a row at target index (or end) keeping Issue# consistent. */
	private void insertChain(DfmeaRow toInsert, int targetIndex) {
		// Short form that always records undo.
		insertChain(toInsert, targetIndex, true);
	}

	/**
	 * Inserts a row at target index (or end). When withUndo is true we register one
	 * atomic undo step that removes exactly the inserted row (no snapshots).
	 */
	private void insertChain(DfmeaRow toInsert, int targetIndex, boolean withUndo) {
		if (dfmea == null || toInsert == null) return;
		ObservableList<DfmeaRow> list = dfmea.getFailureChains();
		if (list == null) return;

		final int size = list.size();
		// Out-of-range targets append: with 5 rows, index 5 or -1 both insert at position 5, while
		// index 2 inserts before the current third row.
		final int insIdx = (targetIndex >= 0 && targetIndex <= size) ? targetIndex : size;

		list.add(insIdx, toInsert);

		// keep Issue # stable-ish
		if (toInsert.getIssueNumber() <= 0) toInsert.setIssueNumber(insIdx + 1);

		// Selection and scrolling follow only inserts that record undo; reinsertion by an undo
		// passes false and leaves the selection as it is.
		if (dirtyHook != null) dirtyHook.run();
		if (withUndo) highlightDfmeaRow(toInsert);
		scheduleSummaryRefresh();
		scheduleTreeRefresh();

		if (withUndo) {
			// Undo removes this exact row object, so it still works after other rows were inserted
			// or moved; it does not restore issue numbers or selection.
			pushDfmeaUndo(() -> {
				list.remove(toInsert);
				if (tblRows != null) tblRows.refresh();
				scheduleSummaryRefresh();
				scheduleTreeRefresh();
			});
		}
	}

	// Copies the row and inserts it just below the source with undo; a row no longer in the list
	// is ignored. The copy keeps the source's issue number, so duplicating issue 3 gives two rows
	// numbered 3.
	private void duplicateChain(DfmeaRow src) {
		if (dfmea == null || tblRows == null || src == null)
			return;
		ObservableList<DfmeaRow> list = dfmea.getFailureChains();
		int i = list.indexOf(src);
		if (i < 0)
			return;
		DfmeaRow copy = cloneDfmeaRow(src);
		insertChain(copy, i + 1);
	}

	// Selects and scrolls to the row at once, then focuses it on the next pulse, after the table
	// has laid out the new row.
	private void highlightDfmeaRow(DfmeaRow row) {
		if (tblRows == null || row == null)
			return;
		tblRows.getSelectionModel().clearSelection();
		tblRows.getSelectionModel().select(row);
		tblRows.scrollTo(row);
		Platform.runLater(() -> {
			int idx = tblRows.getItems().indexOf(row);
			if (idx >= 0)
				tblRows.getFocusModel().focus(idx);
			tblRows.requestFocus();
		});
	}

	private DfmeaRow createDefaultDfmeaRow() {
		DfmeaRow row = new DfmeaRow();
		row.setSeverity(DfmeaRow.Severity.ONE);
		row.setOccurrence(DfmeaRow.Occurrence.ONE);
		row.setDetection(DfmeaRow.Detection.ONE);
		row.setCurrentSeverity(DfmeaRow.Severity.ONE);
		row.setCurrentOccurrence(DfmeaRow.Occurrence.ONE);
		row.setCurrentDetection(DfmeaRow.Detection.ONE);
		return row;
	}

	// Field-by-field copy into a new row, covering linked items, mention texts, functions,
	// ratings, stored priorities, actions, dates and remarks.
	private DfmeaRow cloneDfmeaRow(DfmeaRow src) {
		DfmeaRow copy = new DfmeaRow();
		copy.setIssueNumber(src.getIssueNumber());
		copy.setChangeAuthorization(src.getChangeAuthorization());
		copy.setNextHigherLevel(src.getNextHigherLevel());
		copy.setFocusElement(src.getFocusElement());
		copy.setNextLowerLevelOrCharacteristic(src.getNextLowerLevelOrCharacteristic());
		copy.setNextHigherLevelFunction(src.getNextHigherLevelFunction());
		copy.setFocusElementFunctionRequirement(src.getFocusElementFunctionRequirement());
		copy.setNextLowerLevelFunctionRequirementOrCharacteristic(src.getNextLowerLevelFunctionRequirementOrCharacteristic());
		// Copy mention text fields too
		copy.setNextHigherLevelText(src.getNextHigherLevelText());
		copy.setFocusElementText(src.getFocusElementText());
		copy.setNextLowerLevelOrCharacteristicText(src.getNextLowerLevelOrCharacteristicText());
		copy.setFailureEffect(src.getFailureEffect());
		copy.setSeverity(src.getSeverity());
		copy.setFailureMode(src.getFailureMode());
		copy.setFailureCause(src.getFailureCause());
		copy.setPreventionControl(src.getPreventionControl());
		copy.setOccurrence(src.getOccurrence());
		copy.setDetectionControl(src.getDetectionControl());
		copy.setDetection(src.getDetection());
		copy.setActionPriority(src.getActionPriority());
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
		copy.setCurrentActionPriority(src.getCurrentActionPriority());
		copy.setRemarks(src.getRemarks());
		return copy;
	}

	// Toolbar and plain Insert path: appends a new row at the end of the list.
	private void onAddChain() {
		if (!ensureEditPermission())
			return;

		if (dfmea == null || tblRows == null)
			return;

		addChainAt(dfmea.getFailureChains().size());
	}

    // Confirmed delete with undo; it refuses while a cell is in edit mode, and the row's index is
    // taken before removal so undo can put it back in place.
    private void onDeleteSelectedChain() {
        if (!ensureEditPermission()) return;
        if (dfmea == null || tblRows == null) return;
        if (tblRows.getEditingCell() != null) return;

        DfmeaRow selected = tblRows.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        ObservableList<DfmeaRow> rows = dfmea.getFailureChains();
        if (rows == null) return;

        final int rowIndex = rows.indexOf(selected);
        if (rowIndex < 0) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete DFMEA Row");
        alert.setHeaderText("Delete selected DFMEA row?");
        alert.setContentText("This action cannot be undone.");
        alert.initOwner(ownerStage);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        dfmea.removeChain(selected);
        // Undo reinserts the same row object at its old index clamped to the current size, so a
        // row removed from index 7 returns at 7 when at least 7 rows remain, else at the end;
        // withUndo=false keeps the reinsertion itself off the stack.
        pushDfmeaUndo(() -> insertChain(selected, Math.min(rowIndex, dfmea.getFailureChains().size()), false));

        if (dirtyHook != null) {
            dirtyHook.run();
        }
        scheduleSummaryRefresh();
        scheduleTreeRefresh();
        if (tblRows != null) {
            tblRows.refresh();
        }
    }

    /* ================= Mention columns ================= */

    private enum MentionKind { HIGHER, FOCUS, LOWER }

    // Mention columns edit a free-text property in a wrapping cell whose editor suggests items
    // from the product tree; candidates depend on the column kind and on the row's linked higher
    // or focus item. Picking one inserts its display name and then links it through
    // applySelection, while typed text commits through applyTextEdit.
    private void mentionTextCol(TableColumn<DfmeaRow, String> col,
                                Function<DfmeaRow, StringProperty> textProp,
                                MentionKind kind) {
        if (col == null) return;
        col.setCellValueFactory(cd -> textValue(textProp, cd));
        // Each cell gets its own ContextMenu for suggestions, so popups of different cells never
        // share items.
        col.setCellFactory(tc -> new WrapTextAreaTableCell<>(tc, () -> searchHighlightPattern,
                DfmeaWindowController::navigateFromCell,
                (cell, editor) -> MentionSuggestionBehavior.install(editor, new ContextMenu(),
                        MentionSuggestionBehavior.<Object>config()
                                .allowedQueryChar(ch -> Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == ' ')
                                .suggestions(q -> switch (kind) {
                                    case HIGHER -> suggestHigher(q);
                                    case FOCUS -> suggestFocus(cell.getTableRow().getItem(), q);
                                    case LOWER -> suggestLower(cell.getTableRow().getItem(), q);
                                })
                                .menuBuilder(this::buildMentionMenuForCell)
                                .insertionText(this::displayName)
                                .afterInsert((ctx, o) -> applySelection(kind, cell.getTableRow().getItem(), o)))));
        col.setOnEditCommit(e -> applyTextEdit(textProp, e));
        col.setEditable(true);
    }

    // Top-level items from the provider, or none while it is unset.
    private List<Item> roots() {
        return productProvider == null ? List.of() : productProvider.get();
    }

    /* Suggestions */
    private List<Object> suggestHigher(String q) {
        // Any PRODUCT or SYSTEM at any depth may be a next higher level; the LinkedHashSet drops
        // items reached twice and keeps first-found order.
        String f = norm(q);
        LinkedHashSet<Object> out = new LinkedHashSet<>();
        for (Item r : roots()) collectToSet(r, out, f, true, true, false);
        return new ArrayList<>(out);
    }

    // Focus candidates are SYSTEM or PART items: anywhere in the tree when the row has no higher
    // level linked, otherwise only direct children of that higher item.
    private List<Object> suggestFocus(DfmeaRow row, String q) {
        String f = norm(q);
        Item higher = row.getNextHigherLevel();

        // no Next Higher Level selected -> allow ANY SYSTEM/PART in the product tree
        if (higher == null) {
            LinkedHashSet<Object> out = new LinkedHashSet<>();
            for (Item r : roots()) {
                collectToSet(r, out, f, false, true, true);
            }
            return new ArrayList<>(out);
        }

        // higher selected -> ONLY direct children of that higher that are SYSTEM/PART and match filter
        LinkedHashSet<Object> out = new LinkedHashSet<>();
        if (higher.getChildren() != null) {
            for (Item ch : higher.getChildren()) {
                if (ch.getType() == ItemType.SYSTEM || ch.getType() == ItemType.PART) {
                    if (matches(ch, f)) {
                        out.add(ch);
                    }
                }
            }
        }
        return new ArrayList<>(out);
    }

    // Lower-level candidates are the focus item's direct SYSTEM or PART children followed by its
    // characteristics; with no focus item linked the list is empty.
    private List<Object> suggestLower(DfmeaRow row, String q) {
        String f = norm(q);
        Item fe = row.getFocusElement();
        List<Object> out = new ArrayList<>();
        if (fe == null) return out;

        // SYSTEM/PART children of focus element
        if (fe.getChildren() != null) {
            for (Item ch : fe.getChildren()) {
                if ((ch.getType() == ItemType.SYSTEM || ch.getType() == ItemType.PART) && matches(ch, f)) {
                    out.add(ch);
                }
            }
        }
        // CHARACTERISTICS attached to focus element
        if (fe.getCharacteristics() != null) {
            for (Characteristic c : fe.getCharacteristics()) {
                if (matches(c, f)) out.add(c);
            }
        }
        return out;
    }

    /* Collect matches into a set */
    private void collectToSet(Item it, Set<Object> out, String f,
                              boolean allowProduct, boolean allowSystem, boolean allowPart) {
        if (it == null) return;

        // Depth-first pre-order walk: an item is added when its type is allowed and it matches,
        // and its children are searched either way, so a PART under an excluded PRODUCT is still
        // found.
        boolean want = (allowProduct && it.getType() == ItemType.PRODUCT)
                || (allowSystem && it.getType() == ItemType.SYSTEM)
                || (allowPart && it.getType() == ItemType.PART);

        if (want && matches(it, f)) out.add(it);

        if (it.getChildren() != null) {
            for (Item ch : it.getChildren()) {
                collectToSet(ch, out, f, allowProduct, allowSystem, allowPart);
            }
        }
    }

    /* Per-cell menu: TWO-LINE items (title + description line) */
    private void buildMentionMenuForCell(ContextMenu cm,
                                         List<Object> options,
                                         Consumer<Object> onChoose) {
        // Rebuilds the per-cell popup with a title line and a grey description line per option,
        // taken from an item's function or a characteristic's nominal and limits.
        cm.getItems().clear();

        boolean first = true;
        for (Object opt : options) {
            if (!first) {
                cm.getItems().add(new SeparatorMenuItem());
            }
            first = false;

            String title = displayName(opt);
            String desc = switch (opt) {
                case Item it -> s(it.getFunction());
                case Characteristic ch -> formatCharacteristic(ch);
                case null -> "";
                default -> "";
            };

            Label t = new Label(title);
            t.setStyle("-fx-font-size: 12px;");

            Label d = new Label(desc);
            d.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
            d.setWrapText(true);

            VBox box = new VBox(2, t, d);

            MenuItem mi = new MenuItem();
            mi.setGraphic(box);
            mi.setMnemonicParsing(false);
            mi.setOnAction(e -> onChoose.accept(opt));

            cm.getItems().add(mi);
        }
    }

    // Label for an option: an item's or characteristic's description, or (unnamed) or
    // (characteristic) when blank; anything else uses String.valueOf.
    private String displayName(Object o) {
        if (o instanceof Item it) {
            String desc = it.getDescription();
            return (desc == null || desc.isBlank()) ? "(unnamed)" : desc;
        }
        if (o instanceof Characteristic ch) {
            String desc = ch.getDescription();
            return (desc == null || desc.isBlank()) ? "(characteristic)" : desc;
        }
        return String.valueOf(o);
    }
    private String norm(String s) { return s == null ? "" : s.trim().toLowerCase(); }

    /* Commit on selection */
    private void applySelection(MentionKind kind, DfmeaRow row, Object selected) {

        // When a higher-level Item is set, its description and function
        // fill the Next Higher Level fields if those are still empty.
        switch (kind) {
            // Linking a higher item fills text and function only where they are empty, so text
            // already typed is kept; a non-Item selection links nothing.
            case HIGHER -> {
                if (selected instanceof Item it) {
                    row.setNextHigherLevel(it);
                    // Auto-fill description if missing/empty
                    if (isBlank(row.getNextHigherLevelText())) {
                        row.setNextHigherLevelText(displayName(it));
                    }
                    // Auto-fill function if missing/empty
                    if (isBlank(row.getNextHigherLevelFunction())) {
                        row.setNextHigherLevelFunction(s(it.getFunction()));
                    }
                }
            }

            // Choosing a focus item overwrites its text and function and, when the item has a
            // parent in the tree, replaces the higher-level link, text and function with the
            // parent's; a root item has no parent and leaves the higher level unchanged.
            case FOCUS -> {
                if (selected instanceof Item it) {
                    row.setFocusElement(it);
                    row.setFocusElementText(displayName(it));
                    row.setFocusElementFunctionRequirement(s(it.getFunction()));

                    // also auto-set the parent "Next Higher Level" when choosing the Focus
                    Item parent = findParentOf(it);
                    if (parent != null) {
                        row.setNextHigherLevel(parent);
                        row.setNextHigherLevelText(displayName(parent));
                        row.setNextHigherLevelFunction(s(parent.getFunction()));
                    }

                    // mark dirty + refresh the table
                    if (dirtyHook != null) dirtyHook.run();
                    if (tblRows != null) tblRows.refresh();
                }
            }

            case LOWER -> {
                // The lower link accepts an Item or a Characteristic. A PART fills the function
                // field only when empty; a characteristic writes its formatted nominal and limits
                // into both the text and function fields, replacing what was there.
                row.setNextLowerLevelOrCharacteristic(selected);
                switch (selected) {
                    case Item it -> {
                        if (it.getType() == ItemType.PART && isBlank(row.getNextLowerLevelFunctionRequirementOrCharacteristic())) {
                            row.setNextLowerLevelFunctionRequirementOrCharacteristic(s(it.getFunction()));
                        }
                        row.setNextLowerLevelOrCharacteristicText(displayName(it));
                    }
                    case Characteristic ch -> {
                        String formatted = formatCharacteristic(ch);
                        row.setNextLowerLevelOrCharacteristicText(formatted);
                        row.setNextLowerLevelFunctionRequirementOrCharacteristic(formatted);
                    }
                    default -> row.setNextLowerLevelOrCharacteristicText(displayName(selected));
                }
            }
        }

        // Runs for every kind so the model is marked dirty and cells show values set outside an
        // edit commit; these changes are not recorded for undo.
        if (dirtyHook != null) dirtyHook.run();
        if (tblRows != null) tblRows.refresh();
    }

    /* =========================================================
       Parent lookup within product tree (for auto Next-Higher)
       ========================================================= */
    private Item findParentOf(Item target) {
        // Searches each root in turn and returns the first parent found; comparison is by
        // identity, so an equal but distinct item does not match.
        for (Item r : roots()) {
            Item p = findParentDfs(r, target, null);
            if (p != null) return p;
        }
        return null;
    }

    // Returns parent when cur is the target, so a root target yields its null parent, which
    // findParentOf cannot tell apart from not found.
    private Item findParentDfs(Item cur, Item target, Item parent) {
        if (cur == null) return null;
        if (cur == target) return parent;
        if (cur.getChildren() == null) return null;
        for (Item ch : cur.getChildren()) {
            Item p = findParentDfs(ch, target, cur);
            if (p != null) return p;
        }
        return null;
    }

    /* =================== Matching helpers =================== */
    private boolean matches(Item it, String f) {
        // Case-insensitive substring test on description, part number or function; an empty query
        // matches everything, and ab-12 matches part number AB-1234.
        if (it == null) return false;
        String q = f == null ? "" : f.trim().toLowerCase();
        if (q.isEmpty()) return true;

        String desc = it.getDescription();
        String pn = it.getPartNumber();
        String func = it.getFunction();

        return (desc != null && desc.toLowerCase().contains(q))
                || (pn != null && pn.toLowerCase().contains(q))
                || (func != null && func.toLowerCase().contains(q));
    }
    // Characteristics match on description only.
    private boolean matches(Characteristic ch, String f) {
        if (ch == null) return false;
        String q = f == null ? "" : f.trim().toLowerCase();
        if (q.isEmpty()) return true;

        String desc = ch.getDescription();
        return (desc != null && desc.toLowerCase().contains(q));
    }

    private boolean isBlank(String x) { return x == null || x.trim().isEmpty(); }

    // The newest step goes to the front; once a 51st is pushed, the oldest is dropped from the
    // back.
    private void pushDfmeaUndo(Runnable undoAction) {
        if (undoAction == null) {
            return;
        }
        dfmeaUndoStack.addFirst(undoAction);
        // keep at most 50 undo steps
        while (dfmeaUndoStack.size() > MAX_DFMEA_UNDO) {
            dfmeaUndoStack.removeLast();
        }
    }

    // Pops and runs the newest step, then marks dirty and refreshes summary, tree and table;
    // returns false when nothing is left, so the caller skips focus restore. Undone steps are
    // discarded, so there is no redo.
    private boolean performDfmeaUndo() {
        Runnable action = dfmeaUndoStack.pollFirst();
        if (action == null) {
            return false;
        }
        action.run();
        if (dirtyHook != null) {
            dirtyHook.run();
        }
        scheduleSummaryRefresh();
        scheduleTreeRefresh();
        if (tblRows != null) {
            tblRows.refresh();
        }
        return true;
    }

    // Remembers the focused cell, or else the first selected cell, copied into a new
    // TablePosition; returns null when neither has a valid row and column.
    private TablePosition<DfmeaRow, ?> captureDfmeaFocus() {
        if (tblRows == null) {
            return null;
        }
        TableView.TableViewFocusModel<DfmeaRow> focusModel = tblRows.getFocusModel();
        if (focusModel != null) {
            TablePosition<DfmeaRow, ?> focused = focusModel.getFocusedCell();
            if (focused != null && focused.getTableColumn() != null && focused.getRow() >= 0) {
                return new TablePosition<>(tblRows, focused.getRow(), focused.getTableColumn());
            }
        }
        TableView.TableViewSelectionModel<DfmeaRow> selectionModel = tblRows.getSelectionModel();
        if (selectionModel != null) {
            ObservableList<TablePosition> cells = selectionModel.getSelectedCells();
            if (!cells.isEmpty()) {
                TablePosition<DfmeaRow, ?> first = cells.get(0);
                if (first != null && first.getTableColumn() != null && first.getRow() >= 0) {
                    return new TablePosition<>(tblRows, first.getRow(), first.getTableColumn());
                }
            }
        }
        return null;
    }

    private void restoreDfmeaFocus(TablePosition<DfmeaRow, ?> snapshot) {
        if (tblRows == null || snapshot == null) {
            return;
        }
        ObservableList<DfmeaRow> items = tblRows.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        // The row is clamped into the current range: a snapshot at row 9 in a table that now has 9
        // rows restores to row 8.
        int row = Math.max(0, Math.min(snapshot.getRow(), items.size() - 1));
        TableColumn<DfmeaRow, ?> column = snapshot.getTableColumn();
        List<TableColumn<DfmeaRow, ?>> visible = new ArrayList<>(tblRows.getVisibleLeafColumns());
        if (visible.isEmpty()) {
            return;
        }
        // A null or no longer visible column falls back to the first visible column, because its
        // visible index is then -1.
        if (column == null || !visible.contains(column)) {
            int idx = tblRows.getVisibleLeafIndex(column);
            if (idx < 0 || idx >= visible.size()) {
                idx = 0;
            }
            column = visible.get(idx);
        }
        TableView.TableViewSelectionModel<DfmeaRow> selectionModel = tblRows.getSelectionModel();
        TableView.TableViewFocusModel<DfmeaRow> focusModel = tblRows.getFocusModel();
        if (selectionModel != null) {
            selectionModel.clearAndSelect(row, column);
        }
        if (focusModel != null) {
            focusModel.focus(row, column);
        }
    }

    // Three-line text of nominal, upper and lower specification limits; each uses the
    // characteristic's text when given, else its number.
    private String formatCharacteristic(Characteristic ch) {
        String nominal = valueWithFallback(ch.getTargetValueText(), ch.getTargetValue());
        String usl = valueWithFallback(ch.getUpperLimitText(), ch.getUpperLimit());
        String lsl = valueWithFallback(ch.getLowerLimitText(), ch.getLowerLimit());
        StringBuilder sb = new StringBuilder();
        sb.append("Nominal: ").append(nominal).append("\n");
        sb.append("Upper Specification Limit: ").append(usl).append("\n");
        sb.append("Lower Specification Limit: ").append(lsl);
        return sb.toString();
    }

    // Text wins when non-blank; a NaN number means no value and becomes empty.
    private String valueWithFallback(String text, double numeric) {
        if (text != null && !text.isBlank()) {
            return text.trim();
        }
        if (Double.isNaN(numeric)) {
            return "";
        }
        return formatNumber(numeric);
    }

    // Trims trailing zeros after the decimal point: 2.50 gives 2.5 and 100.0 gives 100; scientific
    // forms such as 1.0E10 are returned unchanged because trimming would change the exponent.
    private String formatNumber(double value) {
        String result = Double.toString(value);
        if (result.indexOf('E') >= 0 || result.indexOf('e') >= 0) {
            return result;
        }
        if (result.indexOf('.') >= 0) {
            while (result.endsWith("0")) {
                result = result.substring(0, result.length() - 1);
            }
            if (result.endsWith(".")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /* =================== Date column =================== */
    private void datePickerCol(TableColumn<DfmeaRow, LocalDate> col,
                               Function<DfmeaRow, ObjectProperty<LocalDate>> getter) {
        if (col == null) return;
        col.setCellValueFactory(cd -> getter.apply(cd.getValue()));
        // A new date-picker cell per row.
        col.setCellFactory(tc -> new LocalDatePickerTableCell<>());
        // Same undo-aware commit as the enum columns; it works for any object property.
        col.setOnEditCommit(e -> applyEnumEdit(getter::apply, e));
    }

    @SafeVarargs
    private void centerCells(TableColumn<?, ?>... cols) {
        for (TableColumn<?, ?> c : cols) {
            if (c == null) continue;
            c.setStyle("-fx-alignment: CENTER;");
        }
    }

    /* =================== AP columns & listeners =================== */
    private void readOnlyApCol(TableColumn<DfmeaRow, DfmeaRow.ActionPriority> col,
                               Function<DfmeaRow, ObjectProperty<DfmeaRow.ActionPriority>> getter) {
        // AP is derived from ratings, so the column is read-only and colours each cell by
        // priority; null or empty cells get no text and no style, clearing colours left by
        // recycled cells.
        if (col == null) return;
        col.setEditable(false);
        col.setCellValueFactory(cd -> getter.apply(cd.getValue()));
        col.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(DfmeaRow.ActionPriority ap, boolean empty) {
                super.updateItem(ap, empty);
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
                setText(ap.getActionPriority());
                setStyle("-fx-alignment: CENTER; -fx-background-color: " + color + ";");
            }
        });
    }

    // One shared listener on all six ratings recomputes both priorities when any of them changes,
    // and it runs once immediately so the row starts with correct values.
    private void attachApListeners(DfmeaRow r) {
        ChangeListener<Object> l = (obs, ov, nv) -> updateApFromSOD(r);
        r.severityProperty().addListener(l);
        r.occurrenceProperty().addListener(l);
        r.detectionProperty().addListener(l);

        // watch CURRENT fields too
        r.currentSeverityProperty().addListener(l);
        r.currentOccurrenceProperty().addListener(l);
        r.currentDetectionProperty().addListener(l);

        updateApFromSOD(r);
    }

    // Base AP is written only when all three initial ratings are present and is otherwise left as
    // it was, while current AP is cleared when a current rating is missing. With S=9, O=3, D=2 the
    // row stores getAp(9, 3, 2).
    private void updateApFromSOD(DfmeaRow r) {
        // BASE AP
        Integer s0 = r.getSeverity() != null ? r.getSeverity().getValue() : null;
        Integer o0 = r.getOccurrence() != null ? r.getOccurrence().getValue() : null;
        Integer d0 = r.getDetection() != null ? r.getDetection().getValue() : null;
        if (s0 != null && o0 != null && d0 != null) {
            r.setActionPriority(getAp(s0, o0, d0));
        }

        // CURRENT AP
        Integer sc = r.getCurrentSeverity() != null ? r.getCurrentSeverity().getValue() : null;
        Integer oc = r.getCurrentOccurrence() != null ? r.getCurrentOccurrence().getValue() : null;
        Integer dc = r.getCurrentDetection() != null ? r.getCurrentDetection().getValue() : null;
        if (sc != null && oc != null && dc != null) {
            r.setCurrentActionPriority(getAp(sc, oc, dc));
        } else {
            // leave current AP blank if any of CURRENT S/O/D are missing
            r.setCurrentActionPriority(null);
        }

        // Every recomputation marks dirty, which is why setDfmea suspends dirtyHook while
        // attaching these listeners.
        if (dirtyHook != null) dirtyHook.run();
        if (tblRows != null) tblRows.refresh();
    }

    // Save without closing; ensureEditPermission returns true, so the save proceeds.
    @FXML
    private void onSaveOnly() {
        if (!ensureEditPermission()) return;
        performSave(false);
    }

    private void onSaveAndExit() {
        if (!ensureEditPermission()) return;
        performSave(true);
    }

    // Ends any open cell edit first, then runs saveAction; the unsaved flag is cleared and the
    // window closed only if saving did not throw.
    private void performSave(boolean closeAfter) {
        commitPendingEdits();
        try {
            if (saveAction != null) {
                saveAction.run();
            }
            hasUnsavedChanges = false;
            if (closeAfter) {
                closeWindow();
            }
        } catch (Exception ex) {
            System.err.println("[DFMEA] Save failed: " + ex.getMessage());
            new Alert(Alert.AlertType.ERROR, "Failed to save DFMEA:\n" + ex.getMessage()).showAndWait();
        }
    }

    private void commitPendingEdits() {
        if (tblRows != null && tblRows.getEditingCell() != null) {
            tblRows.edit(-1, null);
        }
    }

    // Closes the owner stage, or the window holding root when no stage was supplied;
    // programmaticClose is set first so the close-request handler lets this close through.
    private void closeWindow() {
        Window target = null;
        if (ownerStage != null) {
            target = ownerStage;
        } else if (root != null && root.getScene() != null) {
            target = root.getScene().getWindow();
        }
        if (target == null) {
            return;
        }
        programmaticClose = true;
        if (target instanceof Stage stage) {
            stage.close();
        } else {
            target.hide();
        }
    }

    // User close requests are consumed and replaced by the save prompt.
    private void installCloseHandler() {
        if (ownerStage == null) {
            return;
        }
        ownerStage.setOnCloseRequest(evt -> {
            // closeWindow sets programmaticClose; a user close waits for the save prompt.
            if (!programmaticClose) {
                evt.consume();
                promptSaveBeforeClose();
            }
        });
    }

    // With no changes the window closes directly; Yes saves then closes, No clears the flag and
    // closes, and dismissing the dialog leaves the window open.
    private void promptSaveBeforeClose() {
        if (!hasUnsavedChanges) {
            closeWindow();
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Save changes?");
        confirm.setHeaderText("Do you want to save before closing?");
        confirm.setContentText("Select Yes to save the current DFMEA.");
        confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        if (ownerStage != null) {
            confirm.initOwner(ownerStage);
        }
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.YES) {
                performSave(true);
            } else if (result == ButtonType.NO) {
                hasUnsavedChanges = false;
                closeWindow();
            }
        });
    }

    // Binds the summary columns once, a set factory on the prevention column marking that the work
    // is done; status goes through a binding so its label follows the row's status.
    private void wireSummaryTableColumns() {
        if (colPreventionActionSummary.getCellValueFactory() != null) {
            return;
        }
        if (colSummaryFocusElement != null) {
            colSummaryFocusElement.setCellValueFactory(cellData -> cellData.getValue().focusElementTextProperty());
        }
        if (colSummaryFailureMode != null) {
            colSummaryFailureMode.setCellValueFactory(cellData -> cellData.getValue().failureModeProperty());
        }
        colPreventionActionSummary.setCellValueFactory(cellData -> cellData.getValue().preventiveActionProperty());
        colDetectionActionSummary.setCellValueFactory(cellData -> cellData.getValue().detectionActionProperty());
        colStatusSummary.setCellValueFactory(cellData -> Bindings.createStringBinding(
                () -> dfmeaStatusText(cellData.getValue().getStatus()), cellData.getValue().statusProperty()));
        colResponsibleSummary.setCellValueFactory(cellData -> cellData.getValue().responsiblePersonProperty());
        colTargetDateSummary.setCellValueFactory(cellData -> cellData.getValue().targetCompletionDateProperty());
        // Dates show in LocalDate's ISO-8601 text form; empty or null cells show nothing.
        colTargetDateSummary.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                setText(empty || date == null ? "" : date.toString());
            }
        });
    }

    // The actions table lists rows with a preventive or detection action whose status is open or
    // pending, while charts use all rows. The table receives a new list each time, so it shows
    // later changes only after another refresh.
    private void updateActionsTable(List<DfmeaRow> rows) {
        List<DfmeaRow> filtered = rows.stream()
                // Show rows with a preventive or detection action
                .filter(r -> hasText(r.preventiveActionProperty().get()) || hasText(r.detectionActionProperty().get()))
                .filter(this::isOpenOrPending)
                .toList();
        tblActions.setItems(FXCollections.observableArrayList(filtered));
        // Ensure summary table columns are wired even if initialize sequencing differs
        wireSummaryTableColumns();
        // Update summary charts using all rows
        updateSummaryCharts(rows);
    }

    private static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }

    // A null status counts as neither open nor pending, keeping such rows out of the actions
    // table.
    private boolean isOpenOrPending(DfmeaRow r) {
        var s = r.statusProperty().get();
        return s == DfmeaRow.DfmeaStatus.OPEN || s == DfmeaRow.DfmeaStatus.PENDING_DECISION || s == DfmeaRow.DfmeaStatus.PENDING_IMPLEMENTATION;
    }

    // Same labels as the status column's converter.
    private static String dfmeaStatusText(DfmeaRow.DfmeaStatus s) {
        if (s == null) {
            return "";
        }
        return switch (s) {
            case OPEN -> "Open";
            case PENDING_DECISION -> "Pending decision";
            case PENDING_IMPLEMENTATION -> "Pending implementation";
            case COMPLETED -> "Completed";
            case NOT_IMPLEMENTED -> "Not implemented";
        };
    }

    // Rebuilds all six charts on each call: counts are taken per chart, series are replaced, and
    // colours and value labels are applied on later pulses once bar nodes exist.
    private void updateSummaryCharts(List<DfmeaRow> rows) {
        if (rows == null) {
            return;
        }
        // Legend off on all summary charts
        if (chartActionPriority != null) {
            chartActionPriority.setLegendVisible(false);
        }
        if (chartActionPriorityAfter != null) {
            chartActionPriorityAfter.setLegendVisible(false);
        }
        if (chartStatus != null) {
            chartStatus.setLegendVisible(false);
            chartStatus.setAnimated(true);
        }
        if (chartSeverityCount != null) {
            chartSeverityCount.setLegendVisible(false);
            chartSeverityCount.setAnimated(true);
        }
        if (chartOcurrenceCount != null) {
            chartOcurrenceCount.setLegendVisible(false);
            chartOcurrenceCount.setAnimated(true);
        }
        if (chartDetectionCount != null) {
            chartDetectionCount.setLegendVisible(false);
            chartDetectionCount.setAnimated(true);
        }
        // Rows without a priority are not counted in either pie.
        int low = 0;
        int med = 0;
        int high = 0;
        int currentLow = 0;
        int currentMed = 0;
        int currentHigh = 0;
        for (var r : rows) {
            var ap = r.getActionPriority();
            if (ap != null) {
                switch (ap) {
                    case HIGH -> high++;
                    case MEDIUM -> med++;
                    case LOW -> low++;
                }
            }
            var current = r.getCurrentActionPriority();
            if (current != null) {
                switch (current) {
                    case HIGH -> currentHigh++;
                    case MEDIUM -> currentMed++;
                    case LOW -> currentLow++;
                }
            }
        }
        updateActionPriorityChart(chartActionPriority, "Action Priority Distribution", high, med, low);
        updateActionPriorityChart(chartActionPriorityAfter, "Action Priority Distribution (Final)", currentHigh, currentMed, currentLow);

        // Actions by Status (simple bar)
        int open = 0;
        int pendDec = 0;
        int pendImpl = 0;
        int comp = 0;
        int notImpl = 0;
        // Rows with no status are skipped, so the bars can total fewer than the row count.
        for (var r : rows) {
            var st = r.getStatus();
            if (st == null) {
                continue;
            }
            switch (st) {
                case OPEN ->
                    open++;
                case PENDING_DECISION ->
                    pendDec++;
                case PENDING_IMPLEMENTATION ->
                    pendImpl++;
                case COMPLETED ->
                    comp++;
                case NOT_IMPLEMENTED ->
                    notImpl++;
            }
        }
        XYChart.Series<String, Number> sStatus = new XYChart.Series<>();
        sStatus.getData().add(new XYChart.Data<>("Open", open));
        sStatus.getData().add(new XYChart.Data<>("Pending decision", pendDec));
        sStatus.getData().add(new XYChart.Data<>("Pending implementation", pendImpl));
        sStatus.getData().add(new XYChart.Data<>("Completed", comp));
        sStatus.getData().add(new XYChart.Data<>("Not implemented", notImpl));
        if (chartStatus != null) {
            chartStatus.getData().clear();
            chartStatus.getData().add(sStatus);
            chartStatus.setTitle("Actions by Status");
            adjustValueAxis(chartStatus, sStatus);
            // Tilt category labels to reduce overlap
            if (chartStatus.getXAxis() instanceof CategoryAxis categoryAxis) {
                categoryAxis.setTickLabelRotation(-20);
                categoryAxis.setTickLabelGap(10);
            }
            // Labels and bar colours wait for a later pulse, when the chart has created the bar
            // nodes; a bar still without a node then keeps the default fill.
            Platform.runLater(() -> addLabelsForSeries(sStatus));
            Platform.runLater(() -> {
                for (var d : sStatus.getData()) {
                    if (d.getNode() == null) {
                        continue;
                    }
                    String category = d.getXValue();
                    switch (category) {
                        case "Pending implementation":
                            d.getNode().setStyle("-fx-bar-fill: gold;");
                            break;
                        case "Open":
                            d.getNode().setStyle("-fx-bar-fill: blue;");
                            break;
                        case "Pending decision":
                            d.getNode().setStyle("-fx-bar-fill: lightgray;");
                            break;
                        case "Completed":
                            d.getNode().setStyle("-fx-bar-fill: green;");
                            break;
                        case "Not implemented":
                            d.getNode().setStyle("-fx-bar-fill: gray;");
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // Severity count (10..1)
        XYChart.Series<String, Number> sSev = new XYChart.Series<>();
        // Categories run from 10 down to 1 with one bar each, even for a zero count; three rows at
        // severity 8 give the bar labelled 8 a height of 3.
        for (int i = 10; i >= 1; i--) {
            final int code = i;
            long c = rows.stream().filter(r -> r.getSeverity() != null && r.getSeverity().getValue() == code).count();
            sSev.getData().add(new XYChart.Data<>(String.valueOf(i), c));
        }
        if (chartSeverityCount != null) {
            chartSeverityCount.getData().clear();
            chartSeverityCount.getData().add(sSev);
            chartSeverityCount.setTitle("Severity (1–10)");
            adjustValueAxis(chartSeverityCount, sSev);
            addLabelsForSeries(sSev);
            Platform.runLater(() -> {
                for (var d : sSev.getData()) {
                    try {
                        int level = Integer.parseInt(d.getXValue());
                        if (d.getNode() != null) {
                            d.getNode().setStyle("-fx-bar-fill: " + colorForLevel(level) + ";");
                        } else {
                            // A bar whose node is created later still gets its colour once the
                            // node appears.
                            d.nodeProperty().addListener((src, oldN, newN) -> {
                                if (newN != null) {
                                    newN.setStyle("-fx-bar-fill: " + colorForLevel(level) + ";");
                                }
                            });
                        }
                    } catch (NumberFormatException ignore) {
                        // Ignore invalid values
                    }
                }
            });
        }

        // Occurrence count (10..1)
        XYChart.Series<String, Number> sOcc = new XYChart.Series<>();
        for (int i = 10; i >= 1; i--) {
            final int code = i;
            long c = rows.stream().filter(r -> r.getOccurrence() != null && r.getOccurrence().getValue() == code).count();
            sOcc.getData().add(new XYChart.Data<>(String.valueOf(i), c));
        }
        if (chartOcurrenceCount != null) {
            chartOcurrenceCount.getData().clear();
            chartOcurrenceCount.getData().add(sOcc);
            chartOcurrenceCount.setTitle("Occurrence (1–10)");
            adjustValueAxis(chartOcurrenceCount, sOcc);
            Platform.runLater(() -> addLabelsForSeries(sOcc));
            Platform.runLater(() -> {
                for (var d : sOcc.getData()) {
                    try {
                        int level = Integer.parseInt(d.getXValue());
                        if (d.getNode() != null) {
                            d.getNode().setStyle("-fx-bar-fill: " + colorForLevel(level) + ";");
                        } else {
                            d.nodeProperty().addListener((src, oldN, newN) -> {
                                if (newN != null) {
                                    newN.setStyle("-fx-bar-fill: " + colorForLevel(level) + ";");
                                }
                            });
                        }
                    } catch (NumberFormatException ignore) {
                        // Ignore invalid values
                    }
                }
            });
        }

        // Detection count (10..1)
        XYChart.Series<String, Number> sDet = new XYChart.Series<>();
        for (int i = 10; i >= 1; i--) {
            final int code = i;
            long c = rows.stream().filter(r -> r.getDetection() != null && r.getDetection().getValue() == code).count();
            sDet.getData().add(new XYChart.Data<>(String.valueOf(i), c));
        }
        if (chartDetectionCount != null) {
            chartDetectionCount.getData().clear();
            chartDetectionCount.getData().add(sDet);
            chartDetectionCount.setTitle("Detection (1–10)");
            adjustValueAxis(chartDetectionCount, sDet);
            Platform.runLater(() -> addLabelsForSeries(sDet));
            Platform.runLater(() -> {
                for (var d : sDet.getData()) {
                    try {
                        int level = Integer.parseInt(d.getXValue());
                        if (d.getNode() != null) {
                            d.getNode().setStyle("-fx-bar-fill: " + colorForLevel(level) + ";");
                        } else {
                            d.nodeProperty().addListener((src, oldN, newN) -> {
                                if (newN != null) {
                                    newN.setStyle("-fx-bar-fill: " + colorForLevel(level) + ";");
                                }
                            });
                        }
                    } catch (NumberFormatException ignore) {
                        // Ignore invalid values
                    }
                }
            });
        }
    }

    // Colour gradient from 1 (green) through yellow (5) to 10 (red)
    private static String colorForLevel(int level) {
        // Clamps to 1..10, then maps ratings 5 to 10 onto hue 60 down to 0 and ratings 1 to 4 onto
        // hue 120 down to 75: rating 10 gives #E61717, rating 5 gives #E6E617 and rating 1 gives
        // #17E617.
        if (level < 1) {
            level = 1;
        }
        if (level > 10) {
            level = 10;
        }
        double hue; 
        if (level >= 5) {
            double f = (10.0 - level) / 5.0; // 0.0 at 10, 1.0 at 5
            hue = 0.0 + (f * 60.0); // red to yellow
        } else {
            double f = (5.0 - level) / 4.0; // 1.0 at 1, 0.0 at 5
            hue = 60.0 + (f * 60.0); // yellow to green
        }
        return hsbToHex(hue, 0.9, 0.9);
    }

    // HSB-to-RGB with hue in degrees and saturation and value in 0..1: chroma c = v*s, the hue
    // sector hh decides which channel gets c and which the intermediate x, and m = v - c lifts all
    // three. For h=0, s=v=0.9: c=0.81, x=0, m=0.09, giving 230, 23, 23.
    private static String hsbToHex(double h, double s, double v) {
        double c = v * s;
        double hh = (h % 360.0) / 60.0;
        double x = c * (1 - Math.abs(hh % 2 - 1));
        double r1;
        double g1;
        double b1;
        if (0 <= hh && hh < 1) {
            r1 = c;
            g1 = x;
            b1 = 0;
        } else if (1 <= hh && hh < 2) {
            r1 = x;
            g1 = c;
            b1 = 0;
        } else if (2 <= hh && hh < 3) {
            r1 = 0;
            g1 = c;
            b1 = x;
        } else if (3 <= hh && hh < 4) {
            r1 = 0;
            g1 = x;
            b1 = c;
        } else if (4 <= hh && hh < 5) {
            r1 = x;
            g1 = 0;
            b1 = c;
        } else {
            r1 = c;
            g1 = 0;
            b1 = x;
        }
        double m = v - c;
        int r = (int) Math.round((r1 + m) * 255);
        int g = (int) Math.round((g1 + m) * 255);
        int b = (int) Math.round((b1 + m) * 255);
        // Clamp
        r = Math.max(0, Math.min(255, r));
        g = Math.max(0, Math.min(255, g));
        b = Math.max(0, Math.min(255, b));
        return String.format("#%02X%02X%02X", r, g, b);
    }

    // Ensure the Y axis range has room for labels; add headroom for small counts
    private void adjustValueAxis(BarChart<String, Number> chart, XYChart.Series<String, Number> series) {
        // Fixes the Y axis instead of auto-ranging so bars leave room for their labels: padding is
        // 15% of the largest value but at least 1, the bound is rounded up, and ticks aim at five
        // steps. Max 7 gives upper 9, tick 2; max 40 gives upper 46, tick 10; all-zero data gives
        // upper 1, tick 1.
        if (chart == null || series == null || !(chart.getYAxis() instanceof NumberAxis axis)) {
            return;
        }
        double max = series.getData().stream()
                .mapToDouble(d -> d.getYValue() == null ? 0.0 : d.getYValue().doubleValue())
                .max().orElse(0.0);
        double padding = Math.max(1.0, max * 0.15);
        double upperBound = Math.max(1.0, max + padding);
        axis.setAutoRanging(false);
        axis.setLowerBound(0);
        double upper = Math.ceil(upperBound);
        axis.setUpperBound(upper);
        double tick = Math.max(1.0, Math.ceil(upper / 5.0));
        axis.setTickUnit(tick);
    }

    // Attach value labels above each bar once its node exists
    private void addLabelsForSeries(XYChart.Series<String, Number> series) {
        // Deferred to a later pulse; a bar without a node yet gets its label when the node
        // appears, provided that node is a StackPane.
        Platform.runLater(() -> {
            for (var d : series.getData()) {
                if (d.getNode() == null) {
                    d.nodeProperty().addListener((src, oldN, newN) -> {
                        if (newN instanceof StackPane bar) {
                            attachLabelToBarNode(bar, d);
                        }
                    });
                } else {
                    StackPane bar = (StackPane) d.getNode();
                    attachLabelToBarNode(bar, d);
                }
            }
        });
    }

    // The label is kept in the bar's properties under bar-label, so a repeat call updates that
    // label instead of adding another; translateY bound to minus its height minus 4 places it just
    // above the bar's top edge.
    private void attachLabelToBarNode(StackPane bar, XYChart.Data<String, Number> d) {
        // Check if we already created a label for this bar
        String KEY = "bar-label";
        Label lbl = (Label) bar.getProperties().get(KEY);
        if (lbl == null) {
            lbl = new Label(String.valueOf(d.getYValue()));
            lbl.setStyle("-fx-font-weight: bold; -fx-text-fill: black;");
            lbl.setMouseTransparent(true);
            bar.getProperties().put(KEY, lbl);
            bar.getChildren().add(lbl);
            StackPane.setAlignment(lbl, Pos.TOP_CENTER);
            // Position just above the bar top center
            lbl.translateYProperty().bind(lbl.heightProperty().multiply(-1).subtract(4));
        } else {
            // Update text in case value changed
            lbl.setText(String.valueOf(d.getYValue()));
            // Re-add it if it was removed from the bar
            if (!bar.getChildren().contains(lbl)) {
                bar.getChildren().add(lbl);
                StackPane.setAlignment(lbl, Pos.TOP_CENTER);
                lbl.translateYProperty().bind(lbl.heightProperty().multiply(-1).subtract(4));
            }
        }
        // center horizontally done by StackPane alignment
        // update the label text if value changes
        Label labelRef = lbl;
        // Keeps the label text in step with later value changes on the same data point.
        d.YValueProperty().addListener((obs, o, n) -> labelRef.setText(String.valueOf(n)));
    }

    // Refresh the summary table and charts on the FX thread
    private void scheduleSummaryRefresh() {
        // Deferred to the FX thread's next pulse, so an edit that fires several listeners queues
        // several full rebuilds, each reading the model's list as it is then.
        Platform.runLater(() -> {
            if (dfmea != null) {
                updateActionsTable(dfmea.getFailureChains());
            }
        });
    }

    // Wire listeners that refresh the summary when a row's values change
    private void wireSummaryRowListeners(DfmeaRow r) {
        // Prevention and detection actions, status
        r.preventiveActionProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        // Together with its neighbours, covers each row property that feeds the actions table or a
        // chart; stored AP changes need no listener here because any rating change already queues
        // the rebuild.
        r.detectionActionProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        r.statusProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        // Responsible person and target date
        r.responsiblePersonProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        r.targetCompletionDateProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        // Initial and current scores
        r.severityProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        r.occurrenceProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        r.detectionProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        r.currentSeverityProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        r.currentOccurrenceProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
        r.currentDetectionProperty().addListener((obs, ov, nv) -> scheduleSummaryRefresh());
    }

    // Horizontal scroll value taken before navigation, so ensureColumnVisible measures from where
    // the user was rather than from where the selection change scrolled.
    private static final class HorizontalScrollState {
        final double value;

        HorizontalScrollState(double value) {
            this.value = value;
        }
    }

    // Choices offered by promptExportFormat.
    private enum ExportFormat {
        PDF, EXCEL
    }

    // Changes to the level texts and functions, failure effect, mode, cause and base AP queue a
    // tree refresh.
    private void attachTreeRefreshRowListeners(DfmeaRow row) {
        row.nextHigherLevelTextProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
        row.nextHigherLevelFunctionProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
        row.focusElementTextProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
        row.focusElementFunctionRequirementProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
        row.nextLowerLevelOrCharacteristicTextProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
        row.nextLowerLevelFunctionRequirementOrCharacteristicProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
        row.failureEffectProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
        row.failureModeProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
        row.failureCauseProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
        row.actionPriorityProperty().addListener((o, ov, nv) -> scheduleTreeRefresh());
    }

    // Skipped until the tree page has been requested; afterwards the JSON is resent on the next
    // pulse.
    private void scheduleTreeRefresh() {
        if (!treeLoaded || webFta == null) {
            return;
        }
        Platform.runLater(this::sendDfmeaJsonToPage);
    }

    // Replaces the pie data with High, Medium and Low slices, then on a later pulse colours slices
    // and legend symbols and renames slices with count and share: counts 3, 1, 1 become High: 3
    // (60%), Medium: 1 (20%) and Low: 1 (20%).
    private void updateActionPriorityChart(PieChart chart, String title,
            int high, int med, int low) {
        if (chart == null) {
            return;
        }

        ObservableList<PieChart.Data> data = FXCollections.observableArrayList(
                new PieChart.Data("High", high),
                new PieChart.Data("Medium", med),
                new PieChart.Data("Low", low)
        );
        // Base names are captured before renaming, so the colour lookup still works after names
        // gain the count suffix.
        Map<PieChart.Data, String> baseNames = new HashMap<>();
        data.forEach(d -> baseNames.put(d, d.getName()));
        // A total of zero shows every share as 0% instead of dividing by zero.
        int total = high + med + low;

        chart.setData(data);
        chart.setTitle(title);
        chart.setLabelsVisible(true);
        chart.setLegendVisible(true);
        chart.setLegendSide(Side.RIGHT);

        // Cores fixas por prioridade 
        Map<String, String> colorByName = Map.of(
                "High", "#EF4444",
                "Medium", "#F59E0B",
                "Low", "#10B981"
        );

        Platform.runLater(() -> {
            // Aplicar cores nas fatias e atualizar nomes para exibir porcentagens
            for (PieChart.Data d : data) {
                String baseName = baseNames.getOrDefault(d, d.getName().split(":")[0]);
                String color = colorByName.getOrDefault(baseName, "#10B981");
                if (d.getNode() != null) {
                    d.getNode().setStyle("-fx-pie-color: " + color + ";");
                }
                d.nodeProperty().addListener((obs, oldNode, newNode) -> {
                    if (newNode != null) {
                        newNode.setStyle("-fx-pie-color: " + color + ";");
                    }
                });

                double value = d.getPieValue();
                double pct = total == 0 ? 0 : (value / total) * 100.0;
                d.setName(String.format("%s: %.0f (%.0f%%)", baseName, value, pct));
            }

            // Atualizar cores dos itens da legenda
            chart.applyCss();
            // CSS and layout are forced so the legend items exist before they are looked up.
            chart.layout();

            for (Node node : chart.lookupAll(".chart-legend-item")) {
                if (node instanceof HBox item) {
                    Region symbol = (Region) item.lookup(".chart-legend-item-symbol");
                    Label label = (Label) item.getChildren()
                            .stream()
                            .filter(child -> child instanceof Label)
                            .findFirst()
                            .orElse(null);

                    if (symbol != null && label != null) {
                        // Legend labels carry the renamed text, so the part before the colon
                        // recovers the base name for the colour lookup.
                        String baseName = label.getText().split(":")[0];
                        String color = colorByName.getOrDefault(baseName, "#10B981");
                        symbol.setStyle("-fx-background-color: " + color + ";"
                                + "-fx-background-insets: 0;"
                                + "-fx-background-radius: 6px;");
                    }
                }
            }
        });
    }

    // Moves step positions from a cell through the visible editable columns in reading order,
    // wrapping across rows, then selects and focuses the target and starts editing it on the next
    // pulse when editable. Targets are clamped to the first and last cell.
    private static <S> void navigateFromCell(TableCell<S, ?> cell, int step) {
        if (cell == null || step == 0) {
            return;
        }
        TableView<S> tv = cell.getTableView();
        if (tv == null) {
            return;
        }
        TableColumn<S, ?> current = cell.getTableColumn();
        if (current == null) {
            return;
        }

        TableView.TableViewSelectionModel<S> selectionModel = tv.getSelectionModel();
        TableView.TableViewFocusModel<S> focusModel = tv.getFocusModel();
        if (selectionModel == null || focusModel == null) {
            return;
        }

        ObservableList<S> items = tv.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }

        // Colunas visíveis e editáveis
        List<TableColumn<S, ?>> columns = new ArrayList<>();
        for (TableColumn<S, ?> col : tv.getVisibleLeafColumns()) {
            if (col == null) {
                continue;
            }
            if (!col.isVisible()) {
                continue;
            }
            if (col.isEditable()) {
                columns.add(col);
            }
        }
        // With no editable column, every visible column is used so Tab still moves.
        if (columns.isEmpty()) {
            // Se nenhuma coluna editável, ainda movemos o foco para visuais para manter a navegação consistente
            columns.addAll(tv.getVisibleLeafColumns());
        }
        if (columns.isEmpty()) {
            return;
        }

        int rowIdx = Math.max(0, Math.min(items.size() - 1, cell.getIndex()));
        // A current column outside the editable list falls back to its position among all visible
        // columns, then is clamped into the list.
        int colIdx = columns.indexOf(current);
        if (colIdx < 0) {
            // Se a coluna atual não está na lista (ex.: não editável), tenta achar pelo índice visual
            colIdx = tv.getVisibleLeafIndex(current);
        }
        if (colIdx < 0) {
            colIdx = 0;
        }

        // Clampar índice de coluna para a lista
        colIdx = Math.min(colIdx, columns.size() - 1);

        int totalCols = columns.size();
        if (totalCols == 0) {
            return;
        }

        int totalCells = items.size() * totalCols;
        if (totalCells == 0) {
            return;
        }

        // Linear index across rows: with 4 columns, row 1 column 3 is 7 and step +1 gives 8, which
        // is row 2 column 0; row 0 column 0 with step -1 stays at 0.
        int linearIndex = rowIdx * totalCols + colIdx;
        int targetIndex = Math.max(0, Math.min(totalCells - 1, linearIndex + step));

        int targetRow = targetIndex / totalCols;
        int targetCol = targetIndex % totalCols;

        // Seleciona e foca
        TableColumn<S, ?> target = columns.get(targetCol);
        if (target == null) {
            return;
        }
        // The scroll value is captured before selection, which may scroll the table itself.
        HorizontalScrollState snapshot = captureHorizontalScrollState(tv);
        selectionModel.clearAndSelect(targetRow, target);
        focusModel.focus(targetRow, target);

        boolean shouldEdit = tv.isEditable() && target.isEditable();

        // Runs after layout so column widths are current and the editor starts in a cell that
        // exists.
        Platform.runLater(() -> {
            ensureColumnVisible(tv, target, snapshot);
            if (shouldEdit) {
                tv.edit(targetRow, target);
            }
        });
    }

    private static HorizontalScrollState captureHorizontalScrollState(TableView<?> tv) {
        ScrollBar bar = findHorizontalScrollBar(tv);
        if (bar == null) {
            return null;
        }
        return new HorizontalScrollState(bar.getValue());
    }

    // Scrolls only as far as needed: a column whose right edge passes the viewport is aligned
    // right, one whose left edge precedes it is aligned left, otherwise the earlier value stays.
    // Widths 100, 150, 200 with a 300-wide viewport at 0: the third column spans 250 to 450, so
    // the value becomes 150.
    private static void ensureColumnVisible(TableView<?> tv, TableColumn<?, ?> target, HorizontalScrollState before) {
        ScrollBar bar = findHorizontalScrollBar(tv);
        if (bar == null || target == null) {
            return;
        }

        double viewport = bar.getVisibleAmount();
        if (viewport <= 0) {
            return;
        }

        double left = computeColumnLeft(tv, target);
        double right = left + Math.max(target.getWidth(), 1.0D);

        double current = before != null ? before.value : bar.getValue();
        double desired = current;

        if (right > current + viewport) {
            desired = right - viewport;
        } else if (left < current) {
            desired = left;
        }

        desired = Math.max(bar.getMin(), Math.min(bar.getMax(), desired));
        bar.setValue(desired);
    }

    // Sum of widths of visible leaf columns before target; a target not among them yields the
    // total width.
    private static double computeColumnLeft(TableView tv, TableColumn target) {
        double left = 0D;
        for (Object colObj : tv.getVisibleLeafColumns()) {
            TableColumn col = (TableColumn) colObj;
            if (col == target) {
                break;
            }
            left += col.getWidth();
        }
        return left;
    }

    // Returns the cached bar while it still has a parent; otherwise looks it up again and replaces
    // the cache entry.
    private static ScrollBar findHorizontalScrollBar(TableView<?> tv) {
        if (tv == null) {
            return null;
        }
        Object cached = tv.getProperties().get(HSCROLL_CACHE_KEY);
        if (cached instanceof ScrollBar bar && bar.getParent() != null) {
            return bar;
        }
        ScrollBar found = lookupHorizontalScrollBar(tv);
        if (found != null) {
            tv.getProperties().put(HSCROLL_CACHE_KEY, found);
        }
        return found;
    }

    // CSS lookup needs the table to be in a scene; returns the first horizontal .scroll-bar found,
    // or null.
    private static ScrollBar lookupHorizontalScrollBar(TableView<?> tv) {
        if (tv == null || tv.getScene() == null) {
            return null;
        }
        for (Node node : tv.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar sb && sb.getOrientation() == Orientation.HORIZONTAL) {
                return sb;
            }
        }
        return null;
    }

    private void wireExportButton() {
        if (btnExportToPDF != null) {
            btnExportToPDF.setOnAction(e -> onExport());
        }
    }

    // Opens the S-O-D reference tables in a new non-modal window, owned by the button's window
    // when available; each click loads the FXML again and opens another window.
    @FXML
    private void onOpenDfmeaTables() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velletor/DfmeaTables.fxml"));
            Parent dialogContent = loader.load();

            Stage dialog = new Stage();
            dialog.setTitle("DFMEA S-O-D Tables");
            if (btnDfmeaTables != null && btnDfmeaTables.getScene() != null) {
                dialog.initOwner(btnDfmeaTables.getScene().getWindow());
            }
            dialog.setScene(new Scene(dialogContent));
            dialog.show();
        } catch (IOException ex) {
            showError("Unable to open DFMEA tables window.", ex);
        }
    }

    // Asks for the format and dispatches; Cancel or closing the dialog does nothing.
    @FXML
    private void onExport() {
        ExportFormat format = promptExportFormat("Select the format for exporting the DFMEA");
        if (format == null) {
            return;
        }
        switch (format) {
            case PDF ->
                exportToPdf();
            case EXCEL ->
                exportToExcel();
        }
    }

    // Requires a loaded model. The suggested file name comes from the subject or product and the
    // last approved revision: subject Pump with revision B gives DFMEA for Pump Rev B, and with
    // neither the name is DFMEA for Product.
    private void exportToPdf() {
        if (this.dfmea == null) {
            showExportError("No DFMEA loaded.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export DFMEA to PDF");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivos PDF (*.pdf)", "*.pdf"));
        
        String product = extractProductNameForFile(this.dfmea);
        String rev = findLastApprovedRevisionForFile(this.dfmea);
        String baseName = ("DFMEA for "
                + (product.isBlank() ? "Product" : product)
                + (rev.isBlank() ? "" : " Rev " + rev)).trim();
        chooser.setInitialFileName(ExportFileNameUtil.suggestedName(baseName, "DFMEA for Product", "pdf"));
     
        // Starts in the remembered export folder, and the chosen file's folder is remembered for
        // the next export.
        ExportDirectoryPreferences.applyInitialDirectory(chooser);

        Window owner = btnExportToPDF != null && btnExportToPDF.getScene() != null
                ? btnExportToPDF.getScene().getWindow()
                : null;
        File file = owner != null ? chooser.showSaveDialog(owner) : chooser.showSaveDialog(null);

        if (file == null) {
            return;
        }
        ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());

        try {
            // The remembered logo is optional; null is passed when none is set.
            Path logoPath = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
            DfmeaPdfGenerator.generateDfmeaPdf(this.dfmea, file.toPath(), logoPath);
            showExportInfo("PDF generated successfully:\n" + file.getAbsolutePath());
        } catch (IOException | DocumentException ex) {
            showExportError("Error generating PDF: " + buildExceptionMessage(ex));
        }
    }

    // Same flow as exportToPdf, with the Excel exporter and an .xlsx filter.
    private void exportToExcel() {
        if (this.dfmea == null) {
            showExportError("No DFMEA loaded.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export DFMEA to Excel");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xlsx)", "*.xlsx"));
        
        String product = extractProductNameForFile(this.dfmea);
        String rev = findLastApprovedRevisionForFile(this.dfmea);
        String baseName = ("DFMEA for "
                + (product.isBlank() ? "Product" : product)
                + (rev.isBlank() ? "" : " Rev " + rev)).trim();
        chooser.setInitialFileName(ExportFileNameUtil.suggestedName(baseName, "DFMEA for Product", "xlsx"));
        
        ExportDirectoryPreferences.applyInitialDirectory(chooser);

        Window owner = btnExportToPDF != null && btnExportToPDF.getScene() != null
                ? btnExportToPDF.getScene().getWindow()
                : null;
        File file = owner != null ? chooser.showSaveDialog(owner) : chooser.showSaveDialog(null);

        if (file == null) {
            return;
        }
        ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());

        try {
            Path logoPath = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
            DfmeaExcelExporter.export(this.dfmea, file.toPath(), logoPath);
            showExportInfo("Excel file generated successfully:\n" + file.getAbsolutePath());
        } catch (IOException ex) {
            showExportError("Error generating Excel: " + buildExceptionMessage(ex));
        }
    }

    // PDF is preselected; OK returns the selected format, while Cancel or closing returns null.
    private ExportFormat promptExportFormat(String header) {
        Dialog<ExportFormat> dialog = new Dialog<>();
        dialog.setTitle("Export");
        dialog.setHeaderText(header);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        ToggleGroup group = new ToggleGroup();
        RadioButton pdfOption = new RadioButton("PDF");
        pdfOption.setToggleGroup(group);
        pdfOption.setSelected(true);
        RadioButton excelOption = new RadioButton("Excel");
        excelOption.setToggleGroup(group);

        pdfOption.setGraphic(icon(icPdf, 14));
        excelOption.setGraphic(icon(icExcel, 14));

        VBox content = new VBox(8, pdfOption, excelOption);
        content.setPadding(new Insets(4, 0, 0, 12));

        dialog.getDialogPane().setContent(content);

        Window owner = btnExportToPDF != null && btnExportToPDF.getScene() != null
                ? btnExportToPDF.getScene().getWindow()
                : null;
        if (owner != null) {
            dialog.initOwner(owner);
        }

        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                return excelOption.isSelected() ? ExportFormat.EXCEL : ExportFormat.PDF;
            }
            return null;
        });

        return dialog.showAndWait().orElse(null);
    }

    // Each icon is decoded at the listed size; icon() later only scales the ImageView.
    private void loadIcons() {
        icFailureChain = loadIcon("failure_chain", 18);
        icPdf = loadIcon("pdf", 14);
        icExcel = loadIcon("excel", 14);
        icTable = loadIcon("table", 16);
        icPlus = loadIcon("plus", 16);
        icTrash = loadIcon("trash", 16);
        icApprove = loadIcon("approve", 16);
        icEdit = loadIcon("edit", 16);
        icSave = loadIcon("save", 18);
        icExit = loadIcon("exit", 18);
        icSearch = loadIcon("search", 24);
    }

    // Missing or unreadable resources give null instead of an exception, so an absent icon only
    // leaves its button without a graphic.
    private Image loadIcon(String name, double size) {
        try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            if (stream == null) {
                return null;
            }
            // Scaled at load time to size by size, keeping the ratio and smoothing.
            return new Image(stream, size, size, true, true);
        } catch (IOException ex) {
            return null;
        }
    }

    // Null in, null out, so setGraphic(icon(...)) clears the graphic when the image is missing.
    private ImageView icon(Image img, double size) {
        if (img == null) {
            return null;
        }
        ImageView iv = new ImageView(img);
        iv.setPreserveRatio(true);
        iv.setFitWidth(size);
        iv.setFitHeight(size);
        iv.setSmooth(true);
        return iv;
    }

    // Uses the button's own text, or fallbackText when that is blank, and sets a tooltip only when
    // none with text exists; btnNext, whose text was cleared, gets Search next match.
    private void ensureTooltip(Button btn, String fallbackText) {
        if (btn == null) {
            return;
        }
        String text = btn.getText();
        if ((text == null || text.isBlank()) && fallbackText != null) {
            text = fallbackText;
        }
        if (text == null || text.isBlank()) {
            return;
        }
        Tooltip tip = btn.getTooltip();
        if (tip == null || tip.getText() == null || tip.getText().isBlank()) {
            btn.setTooltip(new Tooltip(text));
        }
    }

    private void applyDefaultTooltips() {
        ensureTooltip(btnAddFailureChain, "Add failure chain");
        ensureTooltip(btnDelete, "Delete selected row");
        ensureTooltip(btnSaveOnly, "Save current DFMEA");
        ensureTooltip(btnSaveExit, "Save current DFMEA and close");
        ensureTooltip(btnDfmeaTables, "Open S-O-D tables");
        ensureTooltip(btnExportToPDF, "Export DFMEA");
        ensureTooltip(btnRevAdd, "Add revision");
        ensureTooltip(btnRevEdit, "Edit revision");
        ensureTooltip(btnRevApprove, "Approve revision");
        ensureTooltip(btnRevDelete, "Delete revision");
        ensureTooltip(btnNext, "Search next match");
    }

    // Both permission checks return true, so every edit and approval path passes them.
    private boolean ensureEditPermission() {
        return true;
    }

    private boolean ensureApprovalPermission() {
        return true;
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
        alert.setTitle("Erro");
        alert.setHeaderText("Falha ao Export o arquivo");
        alert.setContentText(msg);
        alert.showAndWait();
    }

    // Prefers the exception message; a null or blank message falls back to the class's simple
    // name, such as IOException.
    private String buildExceptionMessage(Exception ex) {
        if (ex == null) {
            return "";
        }
        String message = ex.getMessage();
        return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
    }

    private void showError(String message, Exception ex) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText("DFMEA");
        alert.setContentText(ex == null ? message : message + "\n" + buildExceptionMessage(ex));
        alert.showAndWait();
    }

	/**
	 * Sets the editability of the header/context fields.
	 */
	private void applyHeaderReadOnlyMode() {
		// Fixed true: every header field is editable and the date and confidentiality controls are
		// enabled.
		boolean editable = true;

		if (txtCompanyName != null) txtCompanyName.setEditable(editable);
		if (txtEngineeringLocation != null) txtEngineeringLocation.setEditable(editable);
		if (txtCustomerName != null) txtCustomerName.setEditable(editable);
		if (txtModelYearPlatform != null) txtModelYearPlatform.setEditable(editable);
		if (txtDfmeaSubject != null) txtDfmeaSubject.setEditable(editable);

		if (txtCrossFunctionalTeam != null) txtCrossFunctionalTeam.setEditable(editable);
		if (txtDfmeaIdNumber != null) txtDfmeaIdNumber.setEditable(editable);
		if (txtDesignResponsibility != null) txtDesignResponsibility.setEditable(editable);

		if (dpDfmeaStartDate != null) dpDfmeaStartDate.setDisable(!editable);
		if (dpDfmeaRevisionDate != null) dpDfmeaRevisionDate.setDisable(!editable);

		if (cbConfidentialityLevel != null) cbConfidentialityLevel.setDisable(!editable);
	}

	// File-name source: the trimmed subject when non-blank; otherwise the associated product's
	// getDescription, then getName, then toString, each tried by reflection and skipped when
	// missing or blank.
	private String extractProductNameForFile(Dfmea model) {
		if (model == null) return "";
		String subject = model.getDfmeaSubject();
		if (subject != null && !subject.trim().isEmpty()) {
			return subject.trim();
		}

		Object prod = model.getAssociatedProduct();
		if (prod == null) return "";
		try {
			java.lang.reflect.Method m = prod.getClass().getMethod("getDescription");
			Object v = m.invoke(prod);
			if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
		} catch (ReflectiveOperationException ignore) {}
		try {
			java.lang.reflect.Method m = prod.getClass().getMethod("getName");
			Object v = m.invoke(prod);
			if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
		} catch (ReflectiveOperationException ignore) {}
		String s = prod.toString();
		return s == null ? "" : s.trim();
	}

	/**
	 * Best-effort: find the most recent approved revision code.
	 */
	private String findLastApprovedRevisionForFile(Dfmea model) {
		if (model == null) return "";

		// Preferred: the model's latest approved revision.
		Optional<String> latestApproved = model.latestApprovedRevision()
				.map(entry -> {
					String rev = entry.getRevisionNumber();
					return rev != null ? rev.trim() : "";
				})
				.filter(rev -> !rev.isEmpty());
		// The model's own latestApprovedRevision wins when it has a non-blank number; the
		// reflective lookups below run only otherwise.
		if (latestApproved.isPresent()) {
			return latestApproved.get();
		}

		// Fallbacks via reflection.
		String[] singleGetters = new String[]{
				"getLastApprovedRevision",
				"getApprovedRevision",
				"getCurrentApprovedRevision"
		};
		// Each getter name is tried in order; the first that exists and returns non-blank text is
		// used.
		for (String m : singleGetters) {
			try {
				java.lang.reflect.Method mm = model.getClass().getMethod(m);
				Object v = mm.invoke(model);
				if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
			} catch (ReflectiveOperationException ignore) {}
		}

		// Fallback via revision collection.
		String[] listGetters = new String[]{"getRevisions", "getRevisionHistory", "getDfmeaRevisions"};
		// Revision lists are scanned for approved entries, judged by isApproved, else by getStatus
		// text containing APPROVED, else by getApprovalStatus text containing APPROVED.
		for (String listGetter : listGetters) {
			try {
				java.lang.reflect.Method mg = model.getClass().getMethod(listGetter);
				Object list = mg.invoke(model);
				if (list instanceof Iterable<?>) {
					String best = "";
					for (Object rev : (Iterable<?>) list) {
						boolean approved = false;
						try {
							java.lang.reflect.Method ma = rev.getClass().getMethod("isApproved");
							Object a = ma.invoke(rev);
							approved = Boolean.TRUE.equals(a);
						} catch (ReflectiveOperationException ignore) {
							try {
								java.lang.reflect.Method ms = rev.getClass().getMethod("getStatus");
								Object st = ms.invoke(rev);
								if (st != null) {
									String s = st.toString().toUpperCase();
									approved = s.contains("APPROVED");
								}
							} catch (ReflectiveOperationException ignore2) {
								try {
									java.lang.reflect.Method ma2 = rev.getClass().getMethod("getApprovalStatus");
									Object st = ma2.invoke(rev);
									if (st != null) {
										String s = st.toString().toUpperCase();
										approved = s.contains("APPROVED");
									}
								} catch (ReflectiveOperationException ignore3) {}
							}
						}

						if (!approved) continue;

						// revision code candidates
						String code = null;
						// The revision code comes from the first of getCode, getRevision or
						// getRevisionNumber that gives non-blank text.
						for (String cg : new String[]{"getCode", "getRevision", "getRevisionNumber"}) {
							try {
								java.lang.reflect.Method mc = rev.getClass().getMethod(cg);
								Object v = mc.invoke(rev);
								if (v != null && !v.toString().trim().isEmpty()) {
									code = v.toString().trim();
									break;
								}
							} catch (ReflectiveOperationException ignore) {}
						}

						// Largest by String.compareTo, so codes A, C, B yield C, and 9 beats 10
						// because comparison is character by character.
						if (code != null && !code.isBlank()) {
							// Keep the lexically greatest code
							if (best.isEmpty() || code.compareTo(best) > 0) {
								best = code;
							}
						}
					}
					// The first list getter that yields an approved code ends the search.
					if (!best.isEmpty()) return best;
				}
			} catch (ReflectiveOperationException ignore) {}
		}

		// Last resort: current DFMEA revision if present
		try {
			java.lang.reflect.Method m = model.getClass().getMethod("getDfmeaRevision");
			Object v = m.invoke(model);
			if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
		} catch (ReflectiveOperationException ignore) {}

		return "";
	}

	// Quotes the trimmed query so regex characters match literally, a.b finding only a.b,
	// case-insensitively; a blank or missing query clears the pattern so cells draw no match
	// highlight.
	private void updateSearchPattern() {
		if (failureChainSearch == null) {
			searchHighlightPattern = null;
			return;
		}
		String query = failureChainSearch.getLastQuery();
		if (query == null || query.isBlank()) {
			searchHighlightPattern = null;
		} else {
			searchHighlightPattern = Pattern.compile(
					Pattern.quote(query.trim()),
					Pattern.CASE_INSENSITIVE
			);
		}
	}

    // Builds each table row with search highlighting and a context menu; the highlight is
    // recomputed on item, index and selection changes. Right-click first selects the row, so menu
    // actions act on it.
    private TableRow<DfmeaRow> createDfmeaRow(TableView<DfmeaRow> tv) {
        // Highlight da cadeia selecionada
        TableRow<DfmeaRow> row = new TableRow<>() {
            @Override
            protected void updateItem(DfmeaRow item, boolean empty) {
                super.updateItem(item, empty);
                applyFailureChainHighlight(this);
            }
        };
        row.indexProperty().addListener((obs, old, idx) -> applyFailureChainHighlight(row));
        row.selectedProperty().addListener((obs, old, sel) -> applyFailureChainHighlight(row));
        ContextMenu menu = new ContextMenu();
        MenuItem deleteItem = new MenuItem("Delete row");
        // Delete selects this row and reuses the confirmed, undoable delete path.
        deleteItem.setOnAction(ev -> {
            if (row.isEmpty()) return;
            tblRows.getSelectionModel().clearAndSelect(row.getIndex());
            onDeleteSelectedChain();
        });
        MenuItem insertItem = new MenuItem("Insert new row");
        // Insert adds a fresh row right after this one.
        insertItem.setOnAction(ev -> {
            if (row.isEmpty()) return;
            addChainAt(row.getIndex() + 1);
        });
        MenuItem duplicateItem = new MenuItem("Duplicate row");
        duplicateItem.setOnAction(ev -> {
            if (row.isEmpty()) return;
            duplicateChain(row.getItem());
        });
        // Submenu that inserts a fresh row at this row's index, pushing the current row down.
        Menu insBefore = new Menu("Insert Approve Chain Before");
        MenuItem miCBCurrent = new MenuItem("Current row");
        miCBCurrent.disableProperty().bind(row.emptyProperty());
        miCBCurrent.setOnAction(e -> {
            if (!ensureEditPermission())
                return;
            int current = row.getIndex();
            addChainAt(current < 0 ? 0 : current);
        });
        insBefore.getItems().add(miCBCurrent);
        menu.getItems().addAll(deleteItem, insBefore, insertItem, duplicateItem);
        // Empty filler rows get no context menu at all.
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

    // Shared commit for object-valued columns, ratings and dates: skips unchanged values, records
    // undo, sets the value, marks dirty and redraws.
    private void applyEnumEdit(Function<DfmeaRow, ObjectProperty<?>> prop, TableColumn.CellEditEvent<DfmeaRow, ?> e) {
        DfmeaRow row = e.getRowValue();
        if (row == null) return;
        // Unchecked cast so any ObjectProperty can take the event's value; the column's type is
        // what makes the value fit.
        ObjectProperty<Object> property = (ObjectProperty<Object>) prop.apply(row);
        if (property == null) return;
        Object newValue = e.getNewValue();
        Object oldValue = property.get();
        if (Objects.equals(oldValue, newValue)) return; // nada mudou
        pushDfmeaUndo(() -> property.set(oldValue));
        property.set(newValue);
        if (dirtyHook != null) {
            dirtyHook.run();
        }
        if (tblRows != null) {
            tblRows.refresh();
        }
    }

    // Rating cell with a ComboBox editor: double-click starts editing, choosing a value or leaving
    // the combo commits, Tab commits and moves to the next or previous cell, and Escape cancels.
    private <E> TableCell<DfmeaRow, E> createEnumCell(E[] values, StringConverter<E> converter, TableColumn<DfmeaRow, E> column, TableColumn<DfmeaRow, E> col) {
        return new TableCell<>() {
            private final ComboBox<E> cb = new ComboBox<>(FXCollections.observableArrayList(values));

            {
                cb.setConverter(converter);
                cb.setMaxWidth(Double.MAX_VALUE);

                // Duplo-clique inicia edição (células Enum)
                addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                    // Double-click starts editing through the table, which sets its editing cell,
                    // so the Delete button binding sees that an edit is open.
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
                        // Navigation follows the commit so the value is stored before the cell
                        // changes.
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
                if (isEmpty()) {
                    return;
                }
                // The combo opens on the next pulse, once it is in the scene and can take focus.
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
                setText(converter.toString(getItem()));
                setGraphic(null);
            }

            @Override
            public void commitEdit(E newValue) {
                super.commitEdit(newValue);
                setText(converter.toString(newValue));
                setGraphic(null);
            }

            // While editing, updates keep the combo shown with the new item selected; otherwise
            // the converter's text is shown centered.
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

    // Exposes a row's object property as the column's value through an unchecked cast.
    private static ObservableValue<Object> enumCellValue(Function<DfmeaRow, ObjectProperty<?>> prop, TableColumn.CellDataFeatures<DfmeaRow, Object> cell) {
        return (ObservableValue<Object>) prop.apply(cell.getValue());
    }

    // Null becomes 0 and negatives are clamped to 0, so -3 is stored as 0; an unchanged value
    // records no undo.
    private void applyIntegerEdit(Function<DfmeaRow, IntegerProperty> prop, TableColumn.CellEditEvent<DfmeaRow, Number> e) {
        Number nv = e.getNewValue();
        int v = (nv == null) ? 0 : nv.intValue();
        if (v < 0) v = 0;
        DfmeaRow row = e.getRowValue();
        if (row == null) return;
        IntegerProperty property = prop.apply(row);
        if (property == null) return;
        int oldValue = property.get();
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

    // Numeric text-field cell using the column's converter; double-click starts editing, and the
    // editor gets Tab navigation and commit on focus loss.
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
                // Selects the text so typing replaces the number.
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
                if (!Boolean.TRUE.equals(tf.getProperties().get(TEXT_FIELD_NAV_KEY))) {
                    // Tab commits the current text before moving to the next or previous cell;
                    // Escape cancels.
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
                    // Marks the editor so a later startEdit on the same field skips installation.
                    tf.getProperties().put(TEXT_FIELD_NAV_KEY, Boolean.TRUE);
                }
            }

            // A parse failure cancels the edit and keeps the old value; a null parse result is
            // committed and stored as 0 by applyIntegerEdit.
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
        return prop.apply(cell.getValue());
    }

    // Garantir que os cabeçalhos verticais sejam aplicados
    private void onVerticalSkinChanged(ObservableValue<? extends Skin<?>> o, Skin<?> oldSkin, Skin<?> newSkin) {
        if (newSkin != null && !verticalHeadersApplied) {
            applyVerticalHeadersNow();
            verticalHeadersApplied = true;
        }
    }

    // Ctrl+Z undoes and puts focus back near where it was; plain Insert appends a row; Delete
    // clears the focused cell with undo when no cell is in edit mode. Ctrl+Z and Delete are
    // consumed even when nothing changes.
    private void handleFailureTableKey(KeyEvent keyEvent) {
        if (keyEvent.isControlDown() && keyEvent.getCode() == KeyCode.Z) {
            TablePosition<DfmeaRow, ?> snapshot = captureDfmeaFocus();
            // Focus is restored only when a step actually ran.
            if (performDfmeaUndo()) {
                restoreDfmeaFocus(snapshot);
            }
            keyEvent.consume();
            return;
        }

        switch (keyEvent.getCode()) {
            case INSERT -> onAddChain();
            case DELETE -> {
                if (tblRows.getEditingCell() == null) {
                    // The helper reports whether a value changed and registers its own undo
                    // closure through pushDfmeaUndo.
                    boolean changed = TableClipboardHelper.clearFocusedCell(tblRows, this::pushDfmeaUndo);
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

    // RPN is the product of the three initial ratings, recomputed when any changes: S=7, O=4, D=5
    // gives 140, and a missing rating counts as 0, making RPN 0. Current ratings do not enter it.
    private static ObservableValue<Number> rpnValue(TableColumn.CellDataFeatures<DfmeaRow, Number> cd) {
        return Bindings.createIntegerBinding(() -> {
            DfmeaRow r = cd.getValue();
            int s = r.getSeverity() != null ? r.getSeverity().getValue() : 0;
            int o = r.getOccurrence() != null ? r.getOccurrence().getValue() : 0;
            int d = r.getDetection() != null ? r.getDetection().getValue() : 0;
            return s * o * d;
        }, cd.getValue().severityProperty(),
            cd.getValue().occurrenceProperty(),
            cd.getValue().detectionProperty());
    }

    // Same undo-aware pattern as applyEnumEdit, using the row's typed status setter.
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

    // Edit, approve and delete are enabled only while a revision is selected.
    private void updateRevisionButtons(ObservableValue<? extends RevisionEntry> o, RevisionEntry ov, RevisionEntry nv) {
        boolean has = nv != null;
        if (btnRevEdit != null) btnRevEdit.setDisable(!has);
        if (btnRevApprove != null) btnRevApprove.setDisable(!has);
        if (btnRevDelete != null) btnRevDelete.setDisable(!has);
    }

    // Shows the status through its getApprovalStatus text; empty and null cells show nothing.
    private TableCell<RevisionEntry, ApprovalStatus> createApprovalCell(TableColumn<RevisionEntry, ApprovalStatus> col) {
        return new TableCell<>() {
            @Override
            protected void updateItem(ApprovalStatus s, boolean empty) {
                super.updateItem(s, empty);
                setText((empty || s == null) ? "" : s.getApprovalStatus());
            }
        };
    }

    // ==== Helper genérico para datas ====
    private void writeDate(Consumer<LocalDate> writeBack, ObservableValue<? extends LocalDate> o, LocalDate ov, LocalDate nv) {
        // Writes the picked date, including null, to the model and marks dirty; header changes are
        // not recorded for undo.
        writeBack.accept(nv);
        dirtyHook.run();
    }

    // ==== Helper genérico para textos ====
    private void writeText(Consumer<String> writeBack, ObservableValue<? extends String> o, String ov, String nv) {
        // Null text is written as an empty string.
        writeBack.accept(nv == null ? "" : nv);
        dirtyHook.run();
    }

    @SuppressWarnings("unused")
    private static void onMentionPicked(Consumer<Item> onChoose, Item it, ActionEvent ignored) {
        onChoose.accept(it);
    }

    // listener que define ConfidentialityLevel do objeto Dfmea atual
    private void onConfidentialityChanged(ObservableValue<? extends com.velletor.fmea.ConfidentialityLevel> o, com.velletor.fmea.ConfidentialityLevel ov, com.velletor.fmea.ConfidentialityLevel nv) {
        // The combo's value, possibly null, goes straight to the model.
        dfmea.setConfidentialityLevel(nv);
        dirtyHook.run();
    }

    // === Handlers do tab de árvore ===
    private void onTreeWorkerState(ObservableValue<? extends Worker.State> obs, Worker.State old, Worker.State st) {
        // Each successful load pushes the current model to the page.
        if (st == Worker.State.SUCCEEDED) {
            Platform.runLater(this::sendDfmeaJsonToPage);
        }
    }

    private void onTabChanged(ObservableValue<? extends Tab> obs, Tab oldTab, Tab newTab) {
        // Loads the page only on the first selection of the tree tab; treeLoaded then also lets
        // scheduleTreeRefresh run.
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

    // Text commit with undo; unlike the other commit helpers it does not call tblRows.refresh().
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

    // Wrapping text-area cell wired to the current search pattern for in-cell highlighting and to
    // navigateFromCell for Tab movement.
    private TableCell<DfmeaRow, String> createWrapCell(TableColumn<DfmeaRow, String> col) {
        return new WrapTextAreaTableCell<>(col, () -> searchHighlightPattern, DfmeaWindowController::navigateFromCell);
    }

    private static ObservableValue<String> textValue(Function<DfmeaRow, StringProperty> prop, TableColumn.CellDataFeatures<DfmeaRow, String> cell) {
        return prop.apply(cell.getValue());
    }
}
