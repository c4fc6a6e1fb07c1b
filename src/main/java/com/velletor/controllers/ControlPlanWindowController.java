/*
 * Connects one ControlPlan model to a JavaFX window with three areas: a header form, an editable
 * table of control rows, and a revision-history tab. Header controls are bound both ways to the
 * plan's properties, and the row table edits the plan's own observable row list in place.
 * setControlPlan must run after FXML initialization. It drops the previous bindings, clears the
 * dirty flag and the undo stack, and binds the new plan. Each row edit (cell commit, checkbox,
 * mention pick, insert, duplicate, delete) pushes an inverse action onto a bounded undo deque that
 * Ctrl+Z replays, and calls markDirty. Suggestion lists are rebuilt from the product and process
 * trees the parent passes in, and save, close and export go through the injected save action, the
 * owner stage and the exporter classes.
 */
package com.velletor.controllers;

import com.velletor.controlPlan.ControlPlan;
import com.velletor.controlPlan.ControlPlanExcelExporter;
import com.velletor.controlPlan.ControlPlanLevel;
import com.velletor.controlPlan.ControlPlanPdfGenerator;
import com.velletor.controlPlan.ControlPlanRow;
import com.velletor.controllers.util.MentionSuggestionBehavior;
import com.velletor.controllers.util.TableClipboardHelper;
import com.velletor.controllers.util.TableSearchNavigator;
import com.velletor.controllers.util.TableUtils;
import com.velletor.controllers.util.WrapTextAreaTableCell;
import com.velletor.export.ExportDirectoryPreferences;
import com.velletor.export.ExportFileNameUtil;
import com.velletor.export.ExportLogoPreferences;
import com.velletor.fmea.ApprovalStatus;
import com.velletor.fmea.RevisionEntry;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.processItem.Parameter;
import com.velletor.processItem.ProcessItem;
import com.velletor.processItem.ProcessType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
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
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.openpdf.text.DocumentException;

/**
 * Controller for the Control Plan window: header fields, control rows and revision history
 * of the loaded control plan.
 */
public class ControlPlanWindowController implements Initializable {

    // Highlight styles

    private static final String SEARCH_HIGHLIGHT_STYLE = "-fx-background-color: #fff9c4;";
    /**
     * Used only when the row holding the current search match is also selected. It layers the
     * selection bar under a translucent highlight, so the row shows both states at once instead of
     * one hiding the other.
     */
    private static final String SEARCH_HIGHLIGHT_SELECTED_STYLE = "-fx-background-color: -fx-selection-bar, rgba(255,249,196,0.65); -fx-background-insets: 0, 0;";
    /**
     * Key in the table's properties map under which findHorizontalScrollBar caches the horizontal
     * ScrollBar. Without the cache, the scene-graph lookup would run on every Tab navigation.
     */
    private static final String HSCROLL_CACHE_KEY = "controlplan-horizontal-scrollbar";

    // Layout root
    @FXML
    private BorderPane root;

    // Tabs
    @FXML
    private TabPane tabPane;
    /**
     * Acts as the row-editing tab. onHeaderTab and updateDeleteButtonState compare the selected
     * tab to this one by identity, so Add and Delete are enabled only while it is showing.
     */
    @FXML
    private Tab tabDfmeaHeader;

    // Action buttons
    @FXML
    private Button btnAddControlChain;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnExportToPDF;
    @FXML
    private Button btnSaveOnly;
    @FXML
    private Button btnSaveExit;

    @FXML
    private ImageView imgHeaderIcon;

    // Header form controls
    @FXML
    private ComboBox<ControlPlanLevel> cbControlPlanLevel;
    @FXML
    private TextField txtControlPlanNumber;
    @FXML
    private TextField txtPartNumber;
    @FXML
    private TextField txtPartName;
    @FXML
    private TextField txtOrganizationPlant;
    @FXML
    private TextField txtOrganizationCode;
    @FXML
    private TextField txtKeyContact;
    @FXML
    private TextField txtCoreTeam;
    @FXML
    private TextField txtOrgPlantApproval;
    @FXML
    private TextField txtOtherApproval;
    @FXML
    private TextField txtCustomerEngApproval;
    @FXML
    private TextField txtCustomerQualityApproval;
    @FXML
    private DatePicker dtDateOriginated;
    @FXML
    private DatePicker dtRevision;

    // Table controls
    @FXML
    private TableView<ControlPlanRow> tblControlChains;
    @FXML
    private TableColumn<ControlPlanRow, String> colPartOrProcessNumber;
    @FXML
    private TableColumn<ControlPlanRow, String> colProcessName;
    @FXML
    private TableColumn<ControlPlanRow, String> colMachineDevice;
    @FXML
    private TableColumn<ControlPlanRow, String> colCharacteristicNumber;
    @FXML
    private TableColumn<ControlPlanRow, String> colCharacteristicProduct;
    @FXML
    private TableColumn<ControlPlanRow, String> colCharacteristicProcess;
    @FXML
    private TableColumn<ControlPlanRow, Boolean> colCriticalToSafety;
    @FXML
    private TableColumn<ControlPlanRow, Boolean> colCriticalToQuality;
    @FXML
    private TableColumn<ControlPlanRow, Boolean> colCriticalToProcess;
    @FXML
    private TableColumn<ControlPlanRow, Boolean> colAttribute;
    @FXML
    private TableColumn<ControlPlanRow, String> colTargetValue;
    @FXML
    private TableColumn<ControlPlanRow, String> colLowerLimit;
    @FXML
    private TableColumn<ControlPlanRow, String> colUpperLimit;
    @FXML
    private TableColumn<ControlPlanRow, String> colEvaluationTechnique;
    @FXML
    private TableColumn<ControlPlanRow, String> colSampleSize;
    @FXML
    private TableColumn<ControlPlanRow, String> colSampleFrequency;
    @FXML
    private TableColumn<ControlPlanRow, String> colControlMethod;
    @FXML
    private TableColumn<ControlPlanRow, String> colReactionPlan;

    // Search controls
    @FXML
    private TextField txtSearch;
    @FXML
    private Button btnNext;

    // Revision table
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

    // Icons
    private Image icControlChain;
    private Image icTrash;
    private Image icPdf;
    private Image icSave;
    private Image icExit;
    private Image icPlus;
    private Image icApprove;
    private Image icEdit;
    private Image icSearch;

    /**
     * Set by setOwnerStage. It is the first choice for dialog owners, closeWindow and
     * resolveWindow, and the close-request prompt is installed only when it is present.
     */
    private Stage ownerStage;
    /**
     * Set by markDirty and by the dirty hook. It is cleared by setControlPlan, by a save whose
     * action does not throw, and by answering No in the close prompt. promptSaveBeforeClose reads
     * it to decide whether to ask at all.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * Raised by closeWindow just before it closes the window. The close-request handler checks it
     * and, when it is set, resets it and lets the event pass without showing the save prompt.
     */
    private boolean programmaticClose = false;

    private ControlPlan controlPlan;
    /**
     * Null when the search field or button is missing, or when install returns null. Both the
     * highlight code and the pattern code treat null as "no active search".
     */
    private TableSearchNavigator<ControlPlanRow> controlPlanSearch;
    /**
     * Case-insensitive literal pattern of the trimmed last query. Each WrapTextAreaTableCell reads
     * it through a supplier, so replacing this field changes what cells highlight on their next
     * refresh. Null means no highlight.
     */
    private Pattern searchHighlightPattern;
    /**
     * Holds one entry per header binding. Each entry unbinds its control and removes its dirty
     * listener. clearBindings runs and empties the list, so a newly loaded plan does not keep
     * writing into the previous plan's properties.
     */
    private final List<Runnable> bindingCleanups = new ArrayList<>();
    /**
     * markDirty ignores every change while this is true. setControlPlan raises it around the
     * header binding step and lowers it in a finally block, so an exception there cannot leave
     * dirty tracking switched off.
     */
    private boolean syncing = false;
    /**
     * initRevisionTab is called from both initialize and setControlPlan. This flag makes the
     * column factories, listeners and button handlers install once, while the item list is still
     * re-synced on every call.
     */
    private boolean revisionTabConfigured = false;
    private final List<Item> productRoots = new ArrayList<>();
    private final List<ProcessItem> processRoots = new ArrayList<>();
    private final List<String> partNumberSuggestions = new ArrayList<>();
    private final List<String> processOperationSuggestions = new ArrayList<>();
    private final List<String> productCharacteristicSuggestions = new ArrayList<>();
    private final List<String> processParameterSuggestions = new ArrayList<>();
    /**
     * Maps a trimmed characteristic description to the first Characteristic found with that text
     * in depth-first order (putIfAbsent). applyMentionSideEffects uses it to fill tolerances and
     * flags. A later characteristic with the same description is ignored.
     */
    private final Map<String, Characteristic> productCharacteristicLookup = new HashMap<>();
    /**
     * Same lookup as the product map, but for process parameters, keyed by trimmed description.
     * The first parameter found wins.
     */
    private final Map<String, Parameter> processParameterLookup = new HashMap<>();
    /**
     * Must be filled before any stringColumn call, because each column reads its provider once
     * when it builds its cell factory. Columns without an entry get editors with no suggestion
     * popup.
     */
    private final Map<TableColumn<ControlPlanRow, String>, SuggestionProvider> mentionProviders = new HashMap<>();
    /**
     * Bound on stored undo steps. Once it is exceeded, pushControlPlanUndo drops entries from the
     * oldest end.
     */
    private static final int MAX_CONTROL_PLAN_UNDO = 50;
    /**
     * The newest action sits at the head (addFirst and pollFirst). Each entry restores one change.
     * setControlPlan clears it because the entries capture rows and properties of the previous
     * plan.
     */
    private final Deque<Runnable> controlPlanUndoStack = new ArrayDeque<>();
    /**
     * Run by performSave. When it is null, saving only clears the dirty flag and, if asked, closes
     * the window. Any exception it throws is shown in an error alert.
     */
    private Runnable saveAction;
    /**
     * The default hook only raises the flag. setDirtyHook swaps in a wrapper that raises the flag
     * and then calls the parent's callback.
     */
    private Runnable dirtyHook = () -> hasUnsavedChanges = true;
    /**
     * Shown text is the level's display name, and null shows as blank. fromString trims its input
     * and matches it case-insensitively against either a display name or an enum constant name.
     * Blank or unmatched text yields null, which clears the combo value.
     */
    private static final StringConverter<ControlPlanLevel> LEVEL_CONVERTER = new StringConverter<>() {
        @Override
        public String toString(ControlPlanLevel level) {
            return level == null ? "" : level.getDisplayName();
        }

        @Override
        public ControlPlanLevel fromString(String string) {
            if (string == null || string.isBlank()) {
                return null;
            }
            String trimmed = string.trim();
            for (ControlPlanLevel lvl : ControlPlanLevel.values()) {
                if (lvl.getDisplayName().equalsIgnoreCase(trimmed) || lvl.name().equalsIgnoreCase(trimmed)) {
                    return lvl;
                }
            }
            return null;
        }
    };

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        loadIcons();
        configureHeaderIcon();
        configureMentionProviders();
        applyHeaderReadOnlyMode();

        if (cbControlPlanLevel != null) {
            // Lists every ControlPlanLevel in declaration order. The converter makes the combo
            // show display names instead of constant names.
            cbControlPlanLevel.setItems(FXCollections.observableArrayList(ControlPlanLevel.values()));
            cbControlPlanLevel.setConverter(LEVEL_CONVERTER);
        }

        if (btnAddControlChain != null) {
            btnAddControlChain.setOnAction(e -> onAddRow());
            btnAddControlChain.setGraphic(icon(icControlChain, 18));
        }
        if (btnDelete != null) {
            btnDelete.setOnAction(e -> onDeleteRow());
            btnDelete.setGraphic(icon(icTrash, 18));
        }
        if (btnExportToPDF != null) {
            btnExportToPDF.setOnAction(e -> onExport());
            btnExportToPDF.setGraphic(icon(icPdf, 16));
        }

        if (btnSaveOnly != null) {
            btnSaveOnly.setOnAction(e -> onSaveOnly());
            btnSaveOnly.setTooltip(new Tooltip("Save current control plan"));
            btnSaveOnly.setGraphic(icon(icSave, 18));
        }
        if (btnSaveExit != null) {
            btnSaveExit.setOnAction(e -> onSaveAndExit());
            btnSaveExit.setTooltip(new Tooltip("Save and close the current control plan"));
            btnSaveExit.setGraphic(icon(icExit, 18));
        }

        if (tblControlChains != null) {
            tblControlChains.setEditable(true);
            // A fixed cell size of -1 lets each row size itself to its content, so wrapped
            // multi-line cell text is not clipped.
            tblControlChains.setFixedCellSize(-1);
            // Cell-level selection makes focus, Delete clearing, clipboard actions and Tab
            // navigation work on single cells rather than whole rows.
            tblControlChains.getSelectionModel().setCellSelectionEnabled(true);
            tblControlChains.setPlaceholder(new Label("No control items added."));
            // The Delete button depends on the selected row and on whether a cell is being edited.
            // Both properties re-run the state check, so Delete stays disabled during an edit.
            tblControlChains.getSelectionModel().selectedItemProperty()
                    .addListener((obs, ov, nv) -> updateDeleteButtonState());
            tblControlChains.editingCellProperty()
                    .addListener((obs, ov, nv) -> updateDeleteButtonState());

            stringColumn(colPartOrProcessNumber, ControlPlanRow::partOrProcessNumberProperty);
            stringColumn(colProcessName, ControlPlanRow::processNameOrOperationDescriptionProperty);
            stringColumn(colMachineDevice, ControlPlanRow::machineDeviceJigToolForMfgProperty);
            stringColumn(colCharacteristicNumber, ControlPlanRow::numberProperty);
            stringColumn(colCharacteristicProduct, ControlPlanRow::productCharacteristicProperty);
            stringColumn(colCharacteristicProcess, ControlPlanRow::processCharacteristicProperty);
            booleanColumn(colCriticalToSafety, ControlPlanRow::isCriticalToSafetyProperty);
            booleanColumn(colCriticalToQuality, ControlPlanRow::isCriticalToQualityProperty);
            booleanColumn(colCriticalToProcess, ControlPlanRow::isCriticalToProcessProperty);
            booleanColumn(colAttribute, ControlPlanRow::attributeProperty);
            stringColumn(colTargetValue, ControlPlanRow::targetValueProperty);
            stringColumn(colLowerLimit, ControlPlanRow::lowerLimitProperty);
            stringColumn(colUpperLimit, ControlPlanRow::upperLimitProperty);
            stringColumn(colEvaluationTechnique, ControlPlanRow::evaluationMeasurementTechniqueProperty);
            stringColumn(colSampleSize, ControlPlanRow::sampleSizeProperty);
            stringColumn(colSampleFrequency, ControlPlanRow::sampleFrequencyProperty);
            stringColumn(colControlMethod, ControlPlanRow::controlMethodProperty);
            stringColumn(colReactionPlan, ControlPlanRow::reactionPlanProperty);

            // Registered as a handler, not a filter, so it runs only if nothing deeper consumed
            // ENTER. Outside edit mode it starts editing the focused cell. The cast narrows the
            // focus model's wildcard position to this table's row type.
            tblControlChains.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ENTER && tblControlChains.getEditingCell() == null) {
                    TablePosition<ControlPlanRow, ?> pos = null;
                    if (tblControlChains.getFocusModel() != null) {
                        TablePosition<?, ?> raw = tblControlChains.getFocusModel().getFocusedCell();
                        if (raw != null && raw.getTableColumn() != null) {
                            pos = (TablePosition<ControlPlanRow, ?>) raw;
                        }
                    }
                    if (pos != null && pos.getTableColumn() != null) {
                        tblControlChains.edit(pos.getRow(), pos.getTableColumn());
                        e.consume();
                    }
                }
            });
            // Registered as a filter, so these keys are handled before the table or its cells
            // react. Each branch consumes the event, which stops the built-in handling of Ctrl+Z,
            // Delete, Escape and Tab.
            tblControlChains.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.isControlDown() && e.getCode() == KeyCode.Z) {
                    // Focus is captured before the undo runs because undoing can insert or remove
                    // rows and refresh the table, which moves the selection.
                    // restoreControlPlanFocus clamps the saved row afterward.
                    TablePosition<ControlPlanRow, ?> snapshot = captureControlPlanFocus();
                    if (performControlPlanUndo()) {
                        restoreControlPlanFocus(snapshot);
                    }
                    e.consume();
                    return;
                }
                if (e.getCode() == KeyCode.DELETE && tblControlChains.getEditingCell() == null) {
                    TablePosition<ControlPlanRow, ?> snapshot = captureControlPlanFocus();
                    // The helper empties the focused cell and records the old value via
                    // pushControlPlanUndo, so Ctrl+Z brings the value back. Only an actual change
                    // marks the plan dirty.
                    boolean changed = TableClipboardHelper.clearFocusedCell(tblControlChains,
                            this::pushControlPlanUndo);
                    if (changed) {
                        markDirty();
                    }
                    restoreControlPlanFocus(snapshot);
                    e.consume();
                    return;
                }
                // Outside edit mode, Escape is swallowed here so the keystroke goes no further.
                if (e.getCode() == KeyCode.ESCAPE && tblControlChains.getEditingCell() == null) {
                    e.consume();
                    return;
                }
                // Resolves the starting cell in fallback order. The row comes from the focused
                // cell, then the selected index, then row 0 if any rows exist. The column comes
                // from the focused cell, then the first selected cell, then index 0.
                if (e.getCode() == KeyCode.TAB && tblControlChains.getEditingCell() == null) {
                    TablePosition<ControlPlanRow, ?> pos = null;
                    if (tblControlChains.getFocusModel() != null) {
                        TablePosition<?, ?> raw = tblControlChains.getFocusModel().getFocusedCell();
                        if (raw != null && raw.getTableColumn() != null) {
                            pos = (TablePosition<ControlPlanRow, ?>) raw;
                        }
                    }

                    int row;
                    if (pos != null && pos.getRow() >= 0) {
                        row = pos.getRow();
                    } else {
                        row = tblControlChains.getSelectionModel().getSelectedIndex();
                    }
                    if (row < 0 && !tblControlChains.getItems().isEmpty()) {
                        row = 0;
                    }
                    // A negative row here means the table is empty. The method returns without
                    // consuming the event, so Tab keeps its normal focus traversal.
                    if (row < 0)
                        return;

                    int colIndex = -1;
                    if (pos != null && pos.getTableColumn() != null) {
                        colIndex = tblControlChains.getVisibleLeafIndex(pos.getTableColumn());
                    } else {
                        ObservableList<?> rawCells = tblControlChains.getSelectionModel().getSelectedCells();
                        if (!rawCells.isEmpty()) {
                            Object firstCell = rawCells.get(0);
                            if (firstCell instanceof TablePosition<?, ?> first && first.getTableColumn() != null) {
                                TableColumn<ControlPlanRow, ?> targetCol =
                                        (TableColumn<ControlPlanRow, ?>) first.getTableColumn();
                                colIndex = tblControlChains.getVisibleLeafIndex(targetCol);
                            }
                        }
                    }
                    if (colIndex < 0) {
                        colIndex = 0;
                    }

                    // Shift+Tab steps one cell backward and Tab one forward, in row-major order
                    // across editable columns. Wrapping between rows and clamping at the ends
                    // happen in navigateFromPosition.
                    navigateFromPosition(tblControlChains, row, colIndex, e.isShiftDown() ? -1 : 1);
                    e.consume();
                    return;
                }
            });

            configureRowContextMenu();
            applyColumnHeaderWraps();
            // Clipboard operations report changes through markDirty, so pasted content counts as
            // an unsaved change.
            TableClipboardHelper.install(tblControlChains, this::markDirty);

            if (txtSearch != null && btnNext != null) {
                controlPlanSearch = TableSearchNavigator.install(tblControlChains, txtSearch, btnNext);
                if (controlPlanSearch != null) {
                    updateSearchPattern();
                    // When the search state changes, the table refreshes so each recycled row
                    // reapplies its highlight style, and the shared pattern is recomputed from the
                    // new query.
                    controlPlanSearch.setOnStateChanged(() -> {
                        tblControlChains.refresh();
                        updateSearchPattern();
                    });
                    btnNext.setGraphic(icon(icSearch, 16));
                    // Apenas o ícone; sem texto
                    btnNext.setText(null);
                } else {
                    searchHighlightPattern = null;
                }
            }
        }

        if (tabPane != null && tabDfmeaHeader != null) {
            // True only while the row-editing tab is selected. Add is bound to its negation.
            // Delete is recomputed through a listener instead, because updateDeleteButtonState
            // calls setDisable, which a bound property rejects.
            BooleanBinding onHeaderTab = Bindings.createBooleanBinding(
                    () -> tabPane.getSelectionModel().getSelectedItem() == tabDfmeaHeader,
                    tabPane.getSelectionModel().selectedItemProperty());
            if (btnAddControlChain != null) {
                btnAddControlChain.disableProperty().bind(onHeaderTab.not());
            }
            if (btnDelete != null && tblControlChains != null) {
                onHeaderTab.addListener((obs, old, nv) -> updateDeleteButtonState());
            }
        }

        initRevisionTab();
        applyDefaultTooltips();
        updateDeleteButtonState();
    }

    /**
     * Inject the owner stage to enable window controls when needed.
     */
    public void setOwnerStage(Stage stage) {
        // Stores the stage and installs the close-request prompt on it. Calling this again
        // replaces the stage's previous close handler.
        this.ownerStage = stage;
        installCloseHandler();
    }

    public void setSaveAction(Runnable saveAction) {
        this.saveAction = saveAction;
    }

    /**
     * Wraps the parent's callback so the local unsaved flag is raised first, then the callback
     * runs. Passing null keeps only the local flag.
     */
    public void setDirtyHook(Runnable dirtyHook) {
        Runnable delegate = dirtyHook == null ? () -> {
        } : dirtyHook;
        this.dirtyHook = () -> {
            hasUnsavedChanges = true;
            delegate.run();
        };
    }

    /**
     * Allows the parent controller to provide the root Product tree so that mention
     * suggestions
     * for part numbers and characteristics are available.
     */
    public void setProductTrees(List<Item> roots) {
        // Copies the root references into the controller's own list and rebuilds suggestions right
        // away. Later changes to the caller's list are not picked up until this is called again.
        productRoots.clear();
        if (roots != null) {
            productRoots.addAll(roots);
        }
        rebuildProductSuggestions();
    }

    /**
     * Allows the parent controller to provide the root Process tree so that mention
     * suggestions
     * for process operations and parameters are available.
     */
    public void setProcessTrees(List<ProcessItem> roots) {
        processRoots.clear();
        if (roots != null) {
            processRoots.addAll(roots);
        }
        rebuildProcessSuggestions();
    }

    /**
     * Injects the control plan model into the UI. Call this after FXML load.
     */
    public void setControlPlan(ControlPlan controlPlan) {
        // Previous bindings are removed first, so editing the header can no longer modify the old
        // plan. Loading resets the dirty flag and discards undo history.
        clearBindings();
        this.controlPlan = controlPlan;
        hasUnsavedChanges = false;
        controlPlanUndoStack.clear();

        if (tblControlChains != null) {
            // The table shows the plan's own observable list, so rows added or removed through
            // controlPlan.getControlChains() appear in the table and the reverse also holds. A
            // null plan gets an empty list.
            tblControlChains.setItems(controlPlan == null
                    ? FXCollections.observableArrayList()
                    : controlPlan.getControlChains());
        }

        // With no plan, header controls are left unbound and Delete is disabled.
        if (controlPlan == null) {
            updateDeleteButtonState();
            return;
        }

        // Bind header fields
        syncing = true;
        try {
            bindText(txtControlPlanNumber, controlPlan.cpNumberProperty());
            bindText(txtPartNumber, controlPlan.cpPartNumberProperty());
            bindText(txtPartName, controlPlan.cpPartNameProperty());
            bindText(txtOrganizationPlant, controlPlan.supplierPlantProperty());
            bindText(txtOrganizationCode, controlPlan.supplierCodeProperty());
            bindText(txtKeyContact, controlPlan.cpKeyContactProperty());
            bindText(txtCoreTeam, controlPlan.crossFunctionalTeamProperty());
            bindText(txtOrgPlantApproval, controlPlan.cpSupplierPlantApprovalProperty());
            bindText(txtOtherApproval, controlPlan.cpSupplierOtherApprovalProperty());
            bindText(txtCustomerEngApproval, controlPlan.cpCustomerEngApprovalProperty());
            bindText(txtCustomerQualityApproval, controlPlan.cpCustomerQualApprovalProperty());
            bindDate(dtDateOriginated, controlPlan.cpStartDateProperty());
            bindDate(dtRevision, controlPlan.cpRevisionDateProperty());
            bindCombo(cbControlPlanLevel, controlPlan.cpLevelProperty());
        } finally {
            syncing = false;
        }

        // Points the revision table at the new plan's history and resets its selection and
        // buttons.
        initRevisionTab();
        updateDeleteButtonState();
    }

    // Bindings
    private void bindText(TextField field, StringProperty property) {
        if (field == null || property == null) {
            return;
        }
        field.textProperty().bindBidirectional(property);
        ChangeListener<String> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            field.textProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    /**
     * Same pattern as bindText, for date pickers bound to LocalDate properties.
     */
    private void bindDate(DatePicker picker, ObjectProperty<LocalDate> property) {
        if (picker == null || property == null) {
            return;
        }
        picker.valueProperty().bindBidirectional(property);
        ChangeListener<LocalDate> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            picker.valueProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    /**
     * Same pattern as bindText, for the level combo, whose values come from the ControlPlanLevel
     * enum.
     */
    private void bindCombo(ComboBox<ControlPlanLevel> combo, ObjectProperty<ControlPlanLevel> property) {
        if (combo == null || property == null) {
            return;
        }
        combo.valueProperty().bindBidirectional(property);
        ChangeListener<ControlPlanLevel> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            combo.valueProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    // Row operations
    private void onAddRow() {
        if (!ensureEditPermission()) {
            return;
        }
        if (controlPlan == null || tblControlChains == null) {
            return;
        }
        // Appends at the end and starts editing the first editable column. insertRow records an
        // undo step that removes the row again.
        addRowAt(controlPlan.getControlChains().size());
    }

    /**
     * Works on the selected row, after an OK in a confirmation dialog. Any other answer or a
     * dismissed dialog leaves the list unchanged.
     */
    private void onDeleteRow() {
        if (!ensureEditPermission()) {
            return;
        }
        if (controlPlan == null || tblControlChains == null) {
            return;
        }
        ControlPlanRow selected = tblControlChains.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Delete Control Item");
        alert.setHeaderText("Delete selected control item?");
        alert.setContentText("This action cannot be undone.");
        alert.initOwner(ownerStage);
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                ObservableList<ControlPlanRow> rows = controlPlan.getControlChains();
                if (rows == null) {
                    return;
                }
                int index = rows.indexOf(selected);
                if (index < 0) {
                    index = 0;
                }
                rows.remove(selected);
                int restoreIndex = index;
                // The index is copied into an effectively-final local for the lambda. The undo
                // entry clamps it against the list size at undo time. For example, a row deleted
                // at index 5 from a list that later shrinks to 3 rows is reinserted at index 3,
                // the end.
                pushControlPlanUndo(() -> insertRow(selected, Math.min(restoreIndex, controlPlan.getControlChains().size()), false, false));
                // Selection is cleared after removal, so updateDeleteButtonState disables Delete
                // until another row is picked.
                tblControlChains.getSelectionModel().clearSelection();
                markDirty();
                updateDeleteButtonState();
            }
        });
    }

    // Save actions
    private void onSaveOnly() {
        if (!ensureEditPermission()) {
            return;
        }
        performSave(false);
    }

    private void onSaveAndExit() {
        if (!ensureEditPermission()) {
            return;
        }
        performSave(true);
    }

    /**
     * Ends any active cell edit first, so the save does not run while a cell is still in edit
     * mode. If saveAction throws, the dirty flag stays set, the window stays open, and the
     * exception message appears in an error alert.
     */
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
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Save error");
            alert.setHeaderText("Failed to save project");
            alert.setContentText(ex.getMessage());
            alert.initOwner(ownerStage);
            alert.showAndWait();
        }
    }

    private void commitPendingEdits() {
        if (tblControlChains != null && tblControlChains.getEditingCell() != null) {
            tblControlChains.edit(-1, null);
        }
    }

    /**
     * Uses the owner stage when set, otherwise the scene's window. It returns quietly when neither
     * exists. programmaticClose is raised before closing so the close-request handler skips the
     * save prompt.
     */
    private void closeWindow() {
        Window window = null;
        if (ownerStage != null) {
            window = ownerStage;
        } else if (root != null && root.getScene() != null) {
            window = root.getScene().getWindow();
        }
        if (window == null) {
            return;
        }
        programmaticClose = true;
        if (window instanceof Stage stage) {
            stage.close();
        } else {
            window.hide();
        }
    }

    /**
     * A user close request is consumed, which keeps the window open, and is handed to
     * promptSaveBeforeClose. That method then closes the window itself through closeWindow.
     */
    private void installCloseHandler() {
        if (ownerStage == null) {
            return;
        }
        ownerStage.setOnCloseRequest(evt -> {
            if (programmaticClose) {
                programmaticClose = false;
                return;
            }
            evt.consume();
            promptSaveBeforeClose();
        });
    }

    /**
     * With no unsaved changes the window closes at once. Yes saves and closes, though the window
     * stays open if the save throws. No discards changes and closes. Dismissing the dialog without
     * a choice leaves the window open.
     */
    private void promptSaveBeforeClose() {
        if (!hasUnsavedChanges) {
            closeWindow();
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Save changes?");
        confirm.setHeaderText("Do you want to save before closing?");
        confirm.setContentText("Select Yes to save the current Control Plan.");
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

    // Export
    @FXML
    private void onExport() {
        // A null format means the dialog was cancelled, so nothing is exported.
        ExportFormat format = promptExportFormat("Select the format for exporting the Control Plan");
        if (format == null) {
            return;
        }
        switch (format) {
            case PDF -> exportToPdf();
            case EXCEL -> exportToExcel();
        }
    }

    /**
     * Requires a loaded plan. The suggested name combines the first non-blank of part name, part
     * number, plan number and plant with the latest approved revision. For example, name "Bracket"
     * and revision "B" give base "Control Plan - Bracket Rev B", which ExportFileNameUtil turns
     * into a name ending in pdf.
     */
    private void exportToPdf() {
        if (controlPlan == null) {
            showExportError("No Control Plan loaded.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Control Plan to PDF");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivos PDF (*.pdf)", "*.pdf"));
        String planName = extractPlanNameForFile(controlPlan);
        String revision = findLastApprovedRevisionForFile(controlPlan);
        String baseName = planName.isBlank() ? "Control Plan" : "Control Plan - " + planName;
        if (!revision.isBlank()) {
            baseName += " Rev " + revision;
        }
        chooser.setInitialFileName(ExportFileNameUtil.suggestedName(baseName, "Control Plan", "pdf"));
        ExportDirectoryPreferences.applyInitialDirectory(chooser);
        Window owner = resolveWindow();
        File file = owner != null ? chooser.showSaveDialog(owner) : chooser.showSaveDialog(null);
        if (file == null) {
            return;
        }

        // The chosen folder is stored so the next export dialog opens there. A remembered logo
        // path is optional and passed as null when absent.
        ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());
        try {
            Path logoPath = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
            ControlPlanPdfGenerator.generateControlPlanPdf(controlPlan, file.toPath(), logoPath);
            showExportInfo("PDF generated successfully:\n" + file.getAbsolutePath());
        } catch (IOException | DocumentException ex) {
            // IO and document errors are shown in an alert and not rethrown. If the message is
            // blank, the exception's simple class name is shown instead.
            showExportError("Error generating PDF: " + buildExceptionMessage(ex));
        }
    }

    /**
     * Same flow as the PDF export, using the Excel exporter and an xlsx file filter. Only
     * IOException is handled here.
     */
    private void exportToExcel() {
        if (controlPlan == null) {
            showExportError("No Control Plan loaded.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Control Plan to Excel");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xlsx)", "*.xlsx"));
        String planName = extractPlanNameForFile(controlPlan);
        String revision = findLastApprovedRevisionForFile(controlPlan);
        String baseName = planName.isBlank() ? "Control Plan" : "Control Plan - " + planName;
        if (!revision.isBlank()) {
            baseName += " Rev " + revision;
        }
        chooser.setInitialFileName(ExportFileNameUtil.suggestedName(baseName, "Control Plan", "xlsx"));
        ExportDirectoryPreferences.applyInitialDirectory(chooser);
        Window owner = resolveWindow();
        File file = owner != null ? chooser.showSaveDialog(owner) : chooser.showSaveDialog(null);
        if (file == null) {
            return;
        }
        ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());
        try {
            Path logoPath = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
            ControlPlanExcelExporter.export(controlPlan, file.toPath(), logoPath);
            showExportInfo("Excel file generated successfully:\n" + file.getAbsolutePath());
        } catch (IOException ex) {
            showExportError("Error generating Excel: " + buildExceptionMessage(ex));
        }
    }

    /**
     * Two radio buttons in one toggle group with PDF preselected. OK maps the selected toggle to a
     * format, and Cancel or closing the dialog yields null.
     */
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

        VBox content = new VBox(8, pdfOption, excelOption);
        content.setPadding(new Insets(4, 0, 0, 12));
        dialog.getDialogPane().setContent(content);

        Window owner = resolveWindow();
        if (owner != null) {
            dialog.initOwner(owner);
        }

        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                return group.getSelectedToggle() == excelOption ? ExportFormat.EXCEL : ExportFormat.PDF;
            }
            return null;
        });

        return dialog.showAndWait().orElse(null);
    }

    private void clearBindings() {
        bindingCleanups.forEach(Runnable::run);
        bindingCleanups.clear();
    }

    /**
     * While syncing is raised, nothing happens. Otherwise the flag is set and the dirty hook runs,
     * so the parent hears about every change that passes this gate.
     */
    private void markDirty() {
        if (!syncing) {
            hasUnsavedChanges = true;
        }
        if (!syncing && dirtyHook != null) {
            dirtyHook.run();
        }
    }

    /**
     * Delete is enabled only when all of these hold: a plan is loaded, the row-editing tab is
     * showing, a row is selected, and no cell is being edited. Without a tab pane the button stays
     * disabled.
     */
    private void updateDeleteButtonState() {
        if (btnDelete == null || tblControlChains == null) {
            return;
        }
        boolean disable = controlPlan == null
                || tabPane == null
                || tabPane.getSelectionModel().getSelectedItem() != tabDfmeaHeader
                || tblControlChains.getSelectionModel().getSelectedItem() == null
                || tblControlChains.getEditingCell() != null;
        btnDelete.setDisable(disable);
    }

    private void showExportInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Export");
        alert.setHeaderText(null);
        alert.setContentText(message);
        Window owner = resolveWindow();
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.showAndWait();
    }

    private void showExportError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Erro");
        alert.setHeaderText("Failed to export the file");
        alert.setContentText(message);
        Window owner = resolveWindow();
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.showAndWait();
    }

    /**
     * Returns the exception's message, or its simple class name when the message is null or blank.
     * A null exception gives an empty string.
     */
    private String buildExceptionMessage(Exception ex) {
        if (ex == null) {
            return "";
        }
        String message = ex.getMessage();
        return (message == null || message.isBlank()) ? ex.getClass().getSimpleName() : message;
    }

    /**
     * Owner lookup order is the injected stage, then the export button's window, then the root's
     * window. Dialogs shown with a null result have no owner.
     */
    private Window resolveWindow() {
        if (ownerStage != null) {
            return ownerStage;
        }
        if (btnExportToPDF != null && btnExportToPDF.getScene() != null) {
            return btnExportToPDF.getScene().getWindow();
        }
        if (root != null && root.getScene() != null) {
            return root.getScene().getWindow();
        }
        return null;
    }

    /**
     * The editable flag is fixed to true here. Text fields are toggled with setEditable, while the
     * date pickers and level combo, which have no such switch here, are toggled with setDisable.
     */
    private void applyHeaderReadOnlyMode() {
        boolean editable = true;
        if (txtControlPlanNumber != null) {
            txtControlPlanNumber.setEditable(editable);
        }
        if (txtPartNumber != null) {
            txtPartNumber.setEditable(editable);
        }
        if (txtPartName != null) {
            txtPartName.setEditable(editable);
        }
        if (txtOrganizationPlant != null) {
            txtOrganizationPlant.setEditable(editable);
        }
        if (txtOrganizationCode != null) {
            txtOrganizationCode.setEditable(editable);
        }
        if (txtKeyContact != null) {
            txtKeyContact.setEditable(editable);
        }
        if (txtCoreTeam != null) {
            txtCoreTeam.setEditable(editable);
        }
        if (txtOrgPlantApproval != null) {
            txtOrgPlantApproval.setEditable(editable);
        }
        if (txtOtherApproval != null) {
            txtOtherApproval.setEditable(editable);
        }
        if (txtCustomerEngApproval != null) {
            txtCustomerEngApproval.setEditable(editable);
        }
        if (txtCustomerQualityApproval != null) {
            txtCustomerQualityApproval.setEditable(editable);
        }
        if (dtDateOriginated != null) {
            dtDateOriginated.setDisable(!editable);
        }
        if (dtRevision != null) {
            dtRevision.setDisable(!editable);
        }
        if (cbControlPlanLevel != null) {
            cbControlPlanLevel.setDisable(!editable);
        }
    }

    /**
     * Returns true if the current session is allowed to edit; currently always true.
     */
    private boolean ensureEditPermission() {
        return true;
    }

    /**
     * Returns true if the current session can approve items; currently always true.
     */
    private boolean ensureApprovalPermission() {
        return true;
    }

    /**
     * Returns the first non-blank trimmed value from part name, part number, plan number and
     * supplier plant, in that order. It returns an empty string when all are blank or the plan is
     * null.
     */
    private String extractPlanNameForFile(ControlPlan plan) {
        if (plan == null) {
            return "";
        }
        for (String candidate : new String[] {
                plan.getCpPartName(),
                plan.getCpPartNumber(),
                plan.getCpNumber(),
                plan.getSupplierPlant()}) {
            if (candidate != null) {
                String trimmed = candidate.trim();
                if (!trimmed.isEmpty()) {
                    return trimmed;
                }
            }
        }
        return "";
    }

    private String findLastApprovedRevisionForFile(ControlPlan plan) {
        if (plan == null) {
            return "";
        }

        // The first strategy asks the plan directly for its latest approved revision entry and
        // keeps its trimmed revision number if that is non-empty.
        Optional<String> latestApproved = plan.latestApprovedRevision()
                .map(entry -> {
                    String rev = entry.getRevisionNumber();
                    return rev != null ? rev.trim() : "";
                })
                .filter(rev -> !rev.isEmpty());
        if (latestApproved.isPresent()) {
            return latestApproved.get();
        }

        // Next it tries optional no-argument getters found by name through reflection. A missing
        // method throws NoSuchMethodException, which is a ReflectiveOperationException and is
        // skipped. The first non-blank value returned wins.
        for (String methodName : new String[] { "getLastApprovedRevision", "getApprovedRevision",
                "getCurrentApprovedRevision" }) {
            try {
                Method method = plan.getClass().getMethod(methodName);
                Object value = method.invoke(plan);
                if (value == null) {
                    continue;
                }
                String text = value.toString().trim();
                if (!text.isEmpty()) {
                    return text;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Then it scans any Iterable returned by a revision-list getter and picks the highest
        // approved code by String.compareTo. That ordering is character by character, so "B" beats
        // "A" and "9" beats "10".
        for (String listGetter : new String[] { "getRevisionHistory", "getRevisions", "getControlPlanRevisions" }) {
            try {
                Method getter = plan.getClass().getMethod(listGetter);
                Object list = getter.invoke(plan);
                if (!(list instanceof Iterable<?>)) {
                    continue;
                }
                String best = "";
                for (Object rev : (Iterable<?>) list) {
                    boolean approved = false;
                    try {
                        // Approval is read from isApproved when present. Otherwise it checks
                        // whether the getStatus text, upper-cased, contains "APPROVED", and
                        // failing that the same test on getApprovalStatus.
                        Method approvedMethod = rev.getClass().getMethod("isApproved");
                        Object v = approvedMethod.invoke(rev);
                        approved = Boolean.TRUE.equals(v);
                    } catch (ReflectiveOperationException ignored) {
                        // No isApproved method on this revision type
                        try {
                            Method statusMethod = rev.getClass().getMethod("getStatus");
                            Object status = statusMethod.invoke(rev);
                            if (status != null) {
                                String text = status.toString().toUpperCase();
                                approved = text.contains("APPROVED");
                            }
                        } catch (ReflectiveOperationException ignored2) {
                            try {
                                Method approvalStatus = rev.getClass().getMethod("getApprovalStatus");
                                Object status = approvalStatus.invoke(rev);
                                if (status != null) {
                                    String text = status.toString().toUpperCase();
                                    approved = text.contains("APPROVED");
                                }
                            } catch (ReflectiveOperationException ignored3) {
                                // If no status method is available, we treat it as not approved
                            }
                        }
                    }
                    if (!approved) {
                        continue;
                    }
                    String code = null;
                    // The revision code comes from the first of these getters that exists and
                    // returns non-blank text.
                    for (String getterName : new String[] { "getCode", "getRevision", "getRevisionNumber" }) {
                        try {
                            Method codeGetter = rev.getClass().getMethod(getterName);
                            Object value = codeGetter.invoke(rev);
                            if (value != null) {
                                String text = value.toString().trim();
                                if (!text.isEmpty()) {
                                    code = text;
                                    break;
                                }
                            }
                        } catch (ReflectiveOperationException ignored) {
                        }
                    }
                    if (code != null && !code.isBlank()) {
                        // Compare lexicographically
                        if (best.isEmpty() || code.compareTo(best) > 0) {
                            best = code;
                        }
                    }
                }
                if (!best.isEmpty()) {
                    return best;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // The last fallback is a getCpRevision getter. It returns an empty string when that getter
        // is absent or returns blank.
        try {
            Method method = plan.getClass().getMethod("getCpRevision");
            Object value = method.invoke(plan);
            if (value == null) {
                return "";
            }
            String text = value.toString().trim();
            return text.isEmpty() ? "" : text;
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    private void configureHeaderIcon() {
        setIcon(imgHeaderIcon, "/icons/controlplan.png");
    }

    /**
     * Loads the image from the classpath by URL. A missing resource is reported on stderr and
     * leaves the view's current image unchanged.
     */
    private void setIcon(ImageView view, String resourcePath) {
        if (view == null) {
            return;
        }
        URL iconUrl = ControlPlanWindowController.class.getResource(resourcePath);
        if (iconUrl == null) {
            System.err.println("Icon resource not found: " + resourcePath);
            return;
        }
        view.setImage(new Image(iconUrl.toExternalForm()));
    }

    /**
     * Context menu for table rows: delete/insert/duplicate row.
     */
    private void configureRowContextMenu() {
        if (tblControlChains == null) {
            return;
        }

        // Rows are recycled as the table scrolls. That is why highlighting is reapplied on item,
        // index and selection changes, not only when a row is created.
        tblControlChains.setRowFactory(tv -> {
            TableRow<ControlPlanRow> row = new TableRow<>() {
                @Override
                protected void updateItem(ControlPlanRow item, boolean empty) {
                    super.updateItem(item, empty);
                    applyControlPlanHighlight(this);
                }
            };
            // Atualiza highlight sempre que a linha muda de índice/seleção
            row.indexProperty().addListener((obs, old, idx) -> applyControlPlanHighlight(row));
            row.selectedProperty().addListener((obs, old, sel) -> applyControlPlanHighlight(row));

            // Each row instance builds its own menu. Menu actions read row.getIndex() when
            // clicked, so they act on whatever item the recycled row shows at that moment.
            ContextMenu menu = new ContextMenu();

            MenuItem deleteItem = new MenuItem("Delete row");
            deleteItem.setOnAction(evt -> {
                if (row.isEmpty()) {
                    return;
                }
                // The row is selected first because onDeleteRow works on the current selection.
                tblControlChains.getSelectionModel().clearAndSelect(row.getIndex());
                onDeleteRow();
            });

            MenuItem insertItem = new MenuItem("Insert new row");
            insertItem.setOnAction(evt -> {
                if (row.isEmpty()) {
                    return;
                }
                // Inserts a blank row just below the clicked one, starts editing it, and records
                // an undo step.
                addRowAt(row.getIndex() + 1);
            });

            MenuItem duplicateItem = new MenuItem("Duplicate row");
            duplicateItem.setOnAction(evt -> {
                if (row.isEmpty()) {
                    return;
                }
                duplicateRow(row.getItem());
            });

            menu.getItems().addAll(deleteItem, insertItem, duplicateItem);

            // Empty filler rows below the data get no menu, so right-clicking past the last row
            // shows nothing.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(menu));
            // A right-click selects its row before the menu opens, so menu actions and the Delete
            // button target the same row.
            row.setOnContextMenuRequested(evt -> {
                if (!row.isEmpty()) {
                    tblControlChains.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });

            return row;
        });
    }

    // Estiliza uma TableRow de acordo com a busca
    private void applyControlPlanHighlight(TableRow<ControlPlanRow> row) {
        if (row == null) {
            return;
        }
        // Sem navegador/sem termo => limpa estilo (APENAS DESTA TABELA)
        if (controlPlanSearch == null || controlPlanSearch.getLastQuery().isEmpty() || row.isEmpty()) {
            row.setStyle("");
            return;
        }

        if (controlPlanSearch.getCurrentMatchRow() == row.getIndex()) {
            if (row.isSelected()) {
                row.setStyle(SEARCH_HIGHLIGHT_SELECTED_STYLE);
            } else {
                row.setStyle(SEARCH_HIGHLIGHT_STYLE);
            }
        } else {
            row.setStyle("");
        }
    }

    // Recalcula o padrão de destaque SEMPRE que a query muda
    private void updateSearchPattern() {
        if (controlPlanSearch == null) {
            searchHighlightPattern = null;
            return;
        }

        String query = controlPlanSearch.getLastQuery();
        if (query == null || query.isBlank()) {
            searchHighlightPattern = null;
            return;
        }

        String trimmed = query.trim();
        searchHighlightPattern = Pattern.compile(
                Pattern.quote(trimmed),
                Pattern.CASE_INSENSITIVE);
    }

    // Lógica de adicionar linha
    private void addRowAt(int index) {
        if (controlPlan == null || tblControlChains == null) {
            return;
        }
        ControlPlanRow row = new ControlPlanRow();
        insertRow(row, index, true, true);
    }

    /**
     * The copy goes directly after the source row, with undo recorded but no edit started. A
     * source row that is not in the plan's list is ignored.
     */
    private void duplicateRow(ControlPlanRow source) {
        if (controlPlan == null || tblControlChains == null || source == null) {
            return;
        }
        int sourceIndex = controlPlan.getControlChains().indexOf(source);
        if (sourceIndex < 0) {
            return;
        }
        ControlPlanRow copy = cloneRow(source);
        insertRow(copy, sourceIndex + 1, false, true);
    }

    /**
     * An index outside 0..size is treated as an append. For example, with 3 rows and index 7, the
     * row lands at index 3. Focus moves to the row when editing or undo is requested, so the
     * undo-of-delete path (both false) reinserts quietly.
     */
    private void insertRow(ControlPlanRow row, int index, boolean beginEdit, boolean recordUndo) {
        if (controlPlan == null || tblControlChains == null || row == null) {
            return;
        }

        ObservableList<ControlPlanRow> rows = controlPlan.getControlChains();
        if (rows == null) {
            return;
        }

        if (index < 0 || index > rows.size()) {
            rows.add(row);
            index = rows.size() - 1;
        } else {
            rows.add(index, row);
        }

        markDirty();

        if (recordUndo || beginEdit) {
            focusRow(index, beginEdit);
        }

        updateDeleteButtonState();

        if (recordUndo) {
            // The undo entry removes the row by identity, so it still works if other rows have
            // moved since. It refreshes the table and the Delete state afterwards.
            pushControlPlanUndo(() -> {
                ObservableList<ControlPlanRow> chains = controlPlan == null ? null
                        : controlPlan.getControlChains();
                if (chains != null) {
                    chains.remove(row);
                }
                if (tblControlChains != null) {
                    tblControlChains.refresh();
                }
                updateDeleteButtonState();
            });
        }
    }

    /**
     * Selects the first editable column of the row and scrolls to it. Editing is deferred with
     * runLater so it starts after the scroll and layout have produced a cell for that row.
     */
    private void focusRow(int rowIndex, boolean beginEdit) {
        if (tblControlChains == null || rowIndex < 0 || rowIndex >= tblControlChains.getItems().size()) {
            return;
        }
        TableColumn<ControlPlanRow, ?> editColumn = firstEditableColumn();
        if (editColumn != null) {
            tblControlChains.getSelectionModel().clearAndSelect(rowIndex, editColumn);
        } else {
            tblControlChains.getSelectionModel().clearAndSelect(rowIndex);
        }
        tblControlChains.scrollTo(rowIndex);
        if (beginEdit && editColumn != null) {
            Platform.runLater(() -> tblControlChains.edit(rowIndex, editColumn));
        }
    }

    /**
     * Returns the part-or-process number column whenever it was injected. Otherwise it returns the
     * first visible leaf column, or null if none are visible.
     */
    private TableColumn<ControlPlanRow, ?> firstEditableColumn() {
        if (tblControlChains == null) {
            return null;
        }
        if (colPartOrProcessNumber != null) {
            return colPartOrProcessNumber;
        }
        List<TableColumn<ControlPlanRow, ?>> columns = tblControlChains.getVisibleLeafColumns();
        return columns.isEmpty() ? null : columns.get(0);
    }

    /**
     * Builds a new row and copies each value listed here from the source. That includes
     * characteristicOrParameter, which has no column in this table.
     */
    private ControlPlanRow cloneRow(ControlPlanRow source) {
        ControlPlanRow copy = new ControlPlanRow();
        copy.setPartOrProcessNumber(source.getPartOrProcessNumber());
        copy.setProcessNameOrOperationDescription(source.getProcessNameOrOperationDescription());
        copy.setMachineDeviceJigToolForMfg(source.getMachineDeviceJigToolForMfg());
        copy.setNumber(source.getNumber());
        copy.setCharacteristicOrParameter(source.getCharacteristicOrParameter());
        copy.setProductCharacteristic(source.getProductCharacteristic());
        copy.setProcessCharacteristic(source.getProcessCharacteristic());
        copy.setIsCriticalToQuality(source.getIsCriticalToQuality());
        copy.setIsCriticalToSafety(source.getIsCriticalToSafety());
        copy.setIsCriticalToProcess(source.getIsCriticalToProcess());
        copy.setAttribute(source.getAttribute());
        copy.setTargetValue(source.getTargetValue());
        copy.setUpperLimit(source.getUpperLimit());
        copy.setLowerLimit(source.getLowerLimit());
        copy.setEvaluationMeasurementTechnique(source.getEvaluationMeasurementTechnique());
        copy.setSampleSize(source.getSampleSize());
        copy.setSampleFrequency(source.getSampleFrequency());
        copy.setControlMethod(source.getControlMethod());
        copy.setReactionPlan(source.getReactionPlan());
        return copy;
    }

    /**
     * The value factory returns the model's own property, so cells show live values. The mention
     * provider is fetched once here and captured by every cell this factory creates.
     */
    private void stringColumn(TableColumn<ControlPlanRow, String> column,
            Function<ControlPlanRow, StringProperty> prop) {
        if (column == null) {
            return;
        }

        column.setEditable(true);
        column.setStyle("-fx-alignment: CENTER;");
        column.setCellValueFactory(cd -> prop.apply(cd.getValue()));

        SuggestionProvider provider = mentionProviders.get(column);

        column.setCellFactory(col -> {
            // This per-cell ContextMenu is the popup in which the mention behaviour lists its
            // suggestions.
            ContextMenu menu = new ContextMenu();

            WrapTextAreaTableCell<ControlPlanRow> cell = new WrapTextAreaTableCell<>(col,
                    () -> searchHighlightPattern,
                    this::navigateFromCell,
                    (c, editor) -> {
                        if (provider == null) {
                            return;
                        }
                        // Only non-whitespace characters extend a mention query, so typing a space
                        // ends it. Enter or Tab accepts the first suggestion.
                        MentionSuggestionBehavior.install(editor, menu,
                                MentionSuggestionBehavior.<String>config()
                                        .allowedQueryChar(ch -> !Character.isWhitespace(ch))
                                        .suggestions(provider::suggest)
                                        .insertionText(Function.identity())
                                        .acceptFirstOnEnterOrTab(true)
                                        .afterInsert((ctx, chosen) -> {
                                            ControlPlanRow row = currentRowForCell(c);
                                            applyMentionTextToRow(row, col, ctx.newText());
                                            applyMentionSideEffects(row, col, chosen);
                                            if (tblControlChains != null) {
                                                tblControlChains.refresh();
                                            }
                                        }));
                    });

            // Wrapping style for the cell text
            cell.displayNode().getStyleClass().add("control-plan-wrap-cell-text");
            return cell;
        });

        // Replaces the default commit handler. An unchanged value returns early so no empty undo
        // step is stored. Otherwise the old value is captured for undo before the new one is set.
        column.setOnEditCommit(evt -> {
            ControlPlanRow row = evt.getRowValue();
            if (row == null) {
                return;
            }
            StringProperty property = prop.apply(row);
            if (property == null) {
                return;
            }
            final String newValue = evt.getNewValue();
            final String oldValue = evt.getOldValue();
            if (Objects.equals(oldValue, newValue)) {
                return;
            }
            pushControlPlanUndo(() -> property.set(oldValue));
            property.set(newValue);
            markDirty();
        });
    }

    /**
     * Prefers the row item of the cell's TableRow. When that is missing it falls back to the
     * cell's index in the table's items, and it returns null for an out-of-range index.
     */
    private ControlPlanRow currentRowForCell(TableCell<ControlPlanRow, ?> cell) {
        if (cell == null) {
            return null;
        }
        if (cell.getTableRow() != null && cell.getTableRow().getItem() instanceof ControlPlanRow row) {
            return row;
        }
        TableView<ControlPlanRow> table = cell.getTableView();
        int idx = cell.getIndex();
        if (table != null && idx >= 0 && idx < table.getItems().size()) {
            return table.getItems().get(idx);
        }
        return null;
    }

    /**
     * Only four columns get suggestions: part numbers, process operations, product characteristics
     * and process parameters.
     */
    private void configureMentionProviders() {
        mentionProviders.clear();
        if (colPartOrProcessNumber != null) {
            mentionProviders.put(colPartOrProcessNumber, this::suggestPartNumberMentions);
        }
        if (colProcessName != null) {
            mentionProviders.put(colProcessName, this::suggestProcessOperationMentions);
        }
        if (colCharacteristicProduct != null) {
            mentionProviders.put(colCharacteristicProduct, this::suggestProductCharacteristicMentions);
        }
        if (colCharacteristicProcess != null) {
            mentionProviders.put(colCharacteristicProcess, this::suggestProcessParameterMentions);
        }
    }

    private List<String> suggestPartNumberMentions(String query) {
        return filterSuggestions(partNumberSuggestions, query);
    }

    private List<String> suggestProcessOperationMentions(String query) {
        return filterSuggestions(processOperationSuggestions, query);
    }

    private List<String> suggestProductCharacteristicMentions(String query) {
        return filterSuggestions(productCharacteristicSuggestions, query);
    }

    private List<String> suggestProcessParameterMentions(String query) {
        return filterSuggestions(processParameterSuggestions, query);
    }

    /**
     * Case-insensitive substring match using Locale.ROOT lower-casing, in source order, capped at
     * 25 results. For example, the query "bol" matches both "Bolt M8" and "Symbol". An empty or
     * null query returns the first 25 entries.
     */
    private List<String> filterSuggestions(List<String> source, String query) {
        if (source.isEmpty()) {
            return Collections.emptyList();
        }
        String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String entry : source) {
            if (needle.isEmpty() || entry.toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(entry);
                if (result.size() >= 25) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * LinkedHashSet removes duplicate strings but keeps depth-first tree order. The lookup map is
     * cleared with the lists so no stale characteristics stay reachable.
     */
    private void rebuildProductSuggestions() {
        partNumberSuggestions.clear();
        productCharacteristicSuggestions.clear();
        productCharacteristicLookup.clear();
        LinkedHashSet<String> parts = new LinkedHashSet<>();
        LinkedHashSet<String> chars = new LinkedHashSet<>();
        for (Item rootItem : productRoots) {
            collectItemSuggestions(rootItem, parts, chars);
        }
        partNumberSuggestions.addAll(parts);
        productCharacteristicSuggestions.addAll(chars);
    }

    /**
     * Same rebuild for the process side: operation descriptions, parameter descriptions, and the
     * parameter lookup.
     */
    private void rebuildProcessSuggestions() {
        processOperationSuggestions.clear();
        processParameterSuggestions.clear();
        processParameterLookup.clear();
        LinkedHashSet<String> operations = new LinkedHashSet<>();
        LinkedHashSet<String> parameters = new LinkedHashSet<>();
        for (ProcessItem rootProcess : processRoots) {
            collectProcessSuggestions(rootProcess, operations, parameters);
        }
        processOperationSuggestions.addAll(operations);
        processParameterSuggestions.addAll(parameters);
    }

    /**
     * Depth-first pre-order walk. Each item adds one part suggestion, if it has a part number or
     * description, plus its non-blank characteristic descriptions, then its children are visited.
     */
    private void collectItemSuggestions(Item item, LinkedHashSet<String> partTarget, LinkedHashSet<String> charTarget) {
        if (item == null) {
            return;
        }
        String part = formatPartSuggestion(item);
        if (part != null && !part.isBlank()) {
            partTarget.add(part);
        }
        if (item.getCharacteristics() != null) {
            for (Characteristic ch : item.getCharacteristics()) {
                String desc = safe(ch.getDescription()).trim();
                if (!desc.isEmpty()) {
                    charTarget.add(desc);
                    productCharacteristicLookup.putIfAbsent(desc, ch);
                }
            }
        }
        if (item.getChildren() != null) {
            for (Item child : item.getChildren()) {
                collectItemSuggestions(child, partTarget, charTarget);
            }
        }
    }

    /**
     * Only items of type OPERATION add their description as an operation suggestion. Parameters
     * are collected from items of every type.
     */
    private void collectProcessSuggestions(ProcessItem item,
            LinkedHashSet<String> operationTarget,
            LinkedHashSet<String> parameterTarget) {
        if (item == null) {
            return;
        }
        ProcessType type = item.getType();
        if (type == ProcessType.OPERATION) {
            String desc = safe(item.getDescription()).trim();
            if (!desc.isEmpty()) {
                operationTarget.add(desc);
            }
        }
        if (item.getParameters() != null) {
            for (Parameter parameter : item.getParameters()) {
                String desc = safe(parameter.getDescription()).trim();
                if (!desc.isEmpty()) {
                    parameterTarget.add(desc);
                    processParameterLookup.putIfAbsent(desc, parameter);
                }
            }
        }
        if (item.getChildren() != null) {
            for (ProcessItem child : item.getChildren()) {
                collectProcessSuggestions(child, operationTarget, parameterTarget);
            }
        }
    }

    /**
     * Acts only for the two characteristic columns, looking up the chosen suggestion's trimmed
     * text. A match copies target, limits and the four flags into the row. Each group gets its own
     * undo step.
     */
    private void applyMentionSideEffects(ControlPlanRow row,
            TableColumn<ControlPlanRow, ?> column,
            String suggestion) {
        if (row == null || column == null || suggestion == null) {
            return;
        }
        String key = suggestion.trim();
        if (key.isEmpty()) {
            return;
        }
        if (column == colCharacteristicProduct) {
            Characteristic characteristic = productCharacteristicLookup.get(key);
            if (characteristic != null) {
                applyToleranceValues(row,
                        preferredToleranceValue(characteristic.getTargetValueText(), characteristic.getTargetValue()),
                        preferredToleranceValue(characteristic.getLowerLimitText(), characteristic.getLowerLimit()),
                        preferredToleranceValue(characteristic.getUpperLimitText(), characteristic.getUpperLimit()));
                applyFlagValues(row,
                        characteristic.isAttribute(),
                        characteristic.isCriticalToSafety(),
                        characteristic.isCriticalToQuality(),
                        characteristic.isCriticalToProcess());
            }
        } else if (column == colCharacteristicProcess) {
            Parameter parameter = processParameterLookup.get(key);
            if (parameter != null) {
                applyToleranceValues(row,
                        preferredToleranceValue(parameter.getTargetValueText(), parameter.getTargetValue()),
                        preferredToleranceValue(parameter.getLowerLimitText(), parameter.getLowerLimit()),
                        preferredToleranceValue(parameter.getUpperLimitText(), parameter.getUpperLimit()));
                applyFlagValues(row,
                        parameter.isAttribute(),
                        parameter.isCriticalToSafety(),
                        parameter.isCriticalToQuality(),
                        parameter.isCriticalToProcess());
            }
        }
    }

    /**
     * Only the part/process number, process name and the two characteristic columns are written
     * here. For any other column this does nothing.
     */
    private void applyMentionTextToRow(ControlPlanRow row,
            TableColumn<ControlPlanRow, ?> column,
            String text) {
        if (row == null || column == null) {
            return;
        }
        // A null editor text is stored as an empty string. Each branch skips unchanged values and
        // records an undo step that restores the old text.
        String newText = text == null ? "" : text;
        if (column == colCharacteristicProduct) {
            String old = row.getProductCharacteristic();
            if (Objects.equals(old, newText)) {
                return;
            }
            pushControlPlanUndo(() -> row.setProductCharacteristic(old));
            row.setProductCharacteristic(newText);
            markDirty();
        } else if (column == colCharacteristicProcess) {
            String old = row.getProcessCharacteristic();
            if (Objects.equals(old, newText)) {
                return;
            }
            pushControlPlanUndo(() -> row.setProcessCharacteristic(old));
            row.setProcessCharacteristic(newText);
            markDirty();
        } else if (column == colPartOrProcessNumber) {
            String old = row.getPartOrProcessNumber();
            if (Objects.equals(old, newText)) {
                return;
            }
            pushControlPlanUndo(() -> row.setPartOrProcessNumber(old));
            row.setPartOrProcessNumber(newText);
            markDirty();
        } else if (column == colProcessName) {
            String old = row.getProcessNameOrOperationDescription();
            if (Objects.equals(old, newText)) {
                return;
            }
            pushControlPlanUndo(() -> row.setProcessNameOrOperationDescription(old));
            row.setProcessNameOrOperationDescription(newText);
            markDirty();
        }
    }

    /**
     * Missing (null) flags on the row count as false. All four flags are saved in one undo step
     * and set together, and nothing is recorded when none of them would change.
     */
    private void applyFlagValues(ControlPlanRow row,
            boolean attribute,
            boolean criticalToSafety,
            boolean criticalToQuality,
            boolean criticalToProcess) {
        if (row == null) {
            return;
        }
        boolean oldAttribute = Boolean.TRUE.equals(row.getAttribute());
        boolean oldSafety = Boolean.TRUE.equals(row.getIsCriticalToSafety());
        boolean oldQuality = Boolean.TRUE.equals(row.getIsCriticalToQuality());
        boolean oldProcess = Boolean.TRUE.equals(row.getIsCriticalToProcess());
        boolean changed = oldAttribute != attribute
                || oldSafety != criticalToSafety
                || oldQuality != criticalToQuality
                || oldProcess != criticalToProcess;
        if (!changed) {
            return;
        }
        pushControlPlanUndo(() -> {
            row.setAttribute(oldAttribute);
            row.setIsCriticalToSafety(oldSafety);
            row.setIsCriticalToQuality(oldQuality);
            row.setIsCriticalToProcess(oldProcess);
        });
        row.setAttribute(attribute);
        row.setIsCriticalToSafety(criticalToSafety);
        row.setIsCriticalToQuality(criticalToQuality);
        row.setIsCriticalToProcess(criticalToProcess);
        markDirty();
    }

    /**
     * Target, lower and upper limit are trimmed, compared with the row, and replaced together
     * under one undo step. Nothing happens when all three already match.
     */
    private void applyToleranceValues(ControlPlanRow row, String target, String lower, String upper) {
        if (row == null) {
            return;
        }
        String newTarget = cleanToleranceValue(target);
        String newLower = cleanToleranceValue(lower);
        String newUpper = cleanToleranceValue(upper);
        String oldTarget = row.getTargetValue();
        String oldLower = row.getLowerLimit();
        String oldUpper = row.getUpperLimit();
        boolean changed = !Objects.equals(oldTarget, newTarget)
                || !Objects.equals(oldLower, newLower)
                || !Objects.equals(oldUpper, newUpper);
        if (!changed) {
            return;
        }
        pushControlPlanUndo(() -> {
            row.setTargetValue(oldTarget);
            row.setLowerLimit(oldLower);
            row.setUpperLimit(oldUpper);
        });
        row.setTargetValue(newTarget);
        row.setLowerLimit(newLower);
        row.setUpperLimit(newUpper);
        markDirty();
    }

    /**
     * Non-blank text wins over the number. For example, text " 12.5 " gives "12.5". Blank text
     * with a numeric value of 3.0 falls back to the formatted number "3".
     */
    private String preferredToleranceValue(String textValue, double numericValue) {
        String cleaned = cleanToleranceValue(textValue);
        if (!cleaned.isEmpty()) {
            return cleaned;
        }
        String fallback = formatDoubleValue(numericValue);
        return cleanToleranceValue(fallback);
    }

    private String cleanToleranceValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Joins part number and description as "PN - description". Either one alone is returned as is,
     * and null is returned when both are blank.
     */
    private String formatPartSuggestion(Item item) {
        String pn = safe(item.getPartNumber()).trim();
        String desc = safe(item.getDescription()).trim();
        if (pn.isEmpty() && desc.isEmpty()) {
            return null;
        }
        if (pn.isEmpty()) {
            return desc;
        }
        if (desc.isEmpty()) {
            return pn;
        }
        return pn + " - " + desc;
    }

    /**
     * Uses BooleanCheckBoxCell, which writes to the model property directly and records undo,
     * instead of going through the table's edit-commit cycle.
     */
    private void booleanColumn(TableColumn<ControlPlanRow, Boolean> column,
            Function<ControlPlanRow, ObjectProperty<Boolean>> prop) {
        if (column == null) {
            return;
        }
        column.setEditable(true);
        column.setStyle("-fx-alignment: CENTER;");
        column.setCellValueFactory(cd -> prop.apply(cd.getValue()));
        column.setCellFactory(col -> new BooleanCheckBoxCell(prop));
    }

    private void initRevisionTab() {
        if (tblRevisions == null) {
            return;
        }

        if (!revisionTabConfigured) {
            // PropertyValueFactory looks up the named property or getter on RevisionEntry by
            // reflection. A misspelled name leaves that column blank instead of failing.
            colRevNumber.setCellValueFactory(new PropertyValueFactory<>("revisionNumber"));
            colRevDate.setCellValueFactory(new PropertyValueFactory<>("revisionDate"));
            colRevAuthor.setCellValueFactory(new PropertyValueFactory<>("authorName"));
            colRevDesc.setCellValueFactory(new PropertyValueFactory<>("descriptionOfChanges"));
            colRevStatus.setCellValueFactory(new PropertyValueFactory<>("approvalStatus"));
            // The status column shows the enum's approval-status text instead of its constant
            // name.
            colRevStatus.setCellFactory(col -> new TableCell<>() {
                @Override
                protected void updateItem(ApprovalStatus status, boolean empty) {
                    super.updateItem(status, empty);
                    setText(empty || status == null ? "" : status.getApprovalStatus());
                }
            });

            // Edit, Approve and Delete are enabled only while a revision is selected.
            tblRevisions.getSelectionModel().selectedItemProperty().addListener((obs, ov, nv) -> {
                boolean has = nv != null;
                if (btnRevEdit != null) {
                    btnRevEdit.setDisable(!has);
                }
                if (btnRevApprove != null) {
                    btnRevApprove.setDisable(!has);
                }
                if (btnRevDelete != null) {
                    btnRevDelete.setDisable(!has);
                }
            });

            if (btnRevAdd != null)
                btnRevAdd.setOnAction(e -> onRevAdd());
            if (btnRevEdit != null)
                btnRevEdit.setOnAction(e -> onRevEdit());
            if (btnRevApprove != null)
                btnRevApprove.setOnAction(e -> onRevApprove());
            if (btnRevDelete != null)
                btnRevDelete.setOnAction(e -> onRevDelete());

            if (btnRevAdd != null)
                btnRevAdd.setGraphic(icon(icPlus, 16));
            if (btnRevEdit != null)
                btnRevEdit.setGraphic(icon(icEdit, 16));
            if (btnRevApprove != null)
                btnRevApprove.setGraphic(icon(icApprove, 16));
            if (btnRevDelete != null)
                btnRevDelete.setGraphic(icon(icTrash, 16));

            revisionTabConfigured = true;
        }

        // always sync items when control plan changes
        if (controlPlan != null) {
            tblRevisions.setItems(controlPlan.getRevisionHistory());
        } else {
            tblRevisions.setItems(FXCollections.observableArrayList());
        }
        tblRevisions.refresh();
        tblRevisions.getSelectionModel().clearSelection();
        if (btnRevEdit != null)
            btnRevEdit.setDisable(true);
        if (btnRevApprove != null)
            btnRevApprove.setDisable(true);
        if (btnRevDelete != null)
            btnRevDelete.setDisable(true);
    }

    /**
     * New revisions come from the dialog in DRAFT status and are appended to the plan's history.
     * The dirty hook runs directly, not through markDirty, so the syncing gate does not apply
     * here.
     */
    private void onRevAdd() {
        if (!ensureEditPermission()) {
            return;
        }
        if (controlPlan == null)
            return;
        RevisionEntry data = showRevisionDialog(null);
        if (data == null)
            return;

        controlPlan.getRevisionHistory().add(data);
        if (dirtyHook != null) {
            dirtyHook.run();
        }
        if (tblRevisions != null) {
            tblRevisions.getSelectionModel().select(data);
            tblRevisions.scrollTo(data);
            tblRevisions.refresh();
        }
    }

    private void onRevEdit() {
        if (!ensureEditPermission()) {
            return;
        }
        if (tblRevisions == null || controlPlan == null)
            return;
        RevisionEntry sel = tblRevisions.getSelectionModel().getSelectedItem();
        if (sel == null)
            return;

        RevisionEntry edited = showRevisionDialog(sel);
        if (edited == null)
            return;
        // The dialog returns a new entry. Only its four text and date fields are copied back, so
        // the selected entry keeps its identity in the list and its approval status.
        sel.setRevisionNumber(edited.getRevisionNumber());
        sel.setRevisionDate(edited.getRevisionDate());
        sel.setAuthorName(edited.getAuthorName());
        sel.setDescriptionOfChanges(edited.getDescriptionOfChanges());
        tblRevisions.refresh();
        if (dirtyHook != null) {
            dirtyHook.run();
        }
    }

    private void onRevApprove() {
        if (!ensureApprovalPermission()) {
            return;
        }
        if (tblRevisions == null || controlPlan == null)
            return;
        RevisionEntry sel = tblRevisions.getSelectionModel().getSelectedItem();
        if (sel == null)
            return;

        // The approval rule itself lives in ControlPlan.approveRevision. Afterwards the table is
        // refreshed and the selection cleared, which disables the revision buttons.
        controlPlan.approveRevision(sel);
        tblRevisions.refresh();
        tblRevisions.getSelectionModel().clearSelection();
        if (dirtyHook != null) {
            dirtyHook.run();
        }
    }

    private void onRevDelete() {
        if (!ensureEditPermission()) {
            return;
        }
        if (tblRevisions == null || controlPlan == null)
            return;
        RevisionEntry sel = tblRevisions.getSelectionModel().getSelectedItem();
        if (sel == null)
            return;

        // Removal goes through ControlPlan.removeRevision, not the list directly, and the
        // selection is cleared afterwards.
        controlPlan.removeRevision(sel);
        if (tblRevisions != null) {
            tblRevisions.refresh();
            tblRevisions.getSelectionModel().clearSelection();
        }
        if (dirtyHook != null) {
            dirtyHook.run();
        }
    }

    /**
     * OK stays disabled while the revision or author field is empty or no date is chosen. On OK a
     * new entry is built from trimmed text. New entries start as DRAFT and edits keep the existing
     * status. Cancel or close returns null.
     */
    private RevisionEntry showRevisionDialog(RevisionEntry existing) {
        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.setTitle(existing == null ? "Add Revision" : "Edit Revision");
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        TextField tfRev = new TextField(existing == null ? "" : safe(existing.getRevisionNumber()));
        // A new revision defaults to today's date, while an edited one starts from its stored
        // date.
        DatePicker dpDate = new DatePicker(existing == null ? LocalDate.now() : existing.getRevisionDate());
        TextField tfAuth = new TextField(existing == null ? "" : safe(existing.getAuthorName()));
        TextArea taDesc = new TextArea(existing == null ? "" : safe(existing.getDescriptionOfChanges()));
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

        Node okBtn = dlg.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.disableProperty().bind(
                tfRev.textProperty().isEmpty()
                        .or(tfAuth.textProperty().isEmpty())
                        .or(dpDate.valueProperty().isNull()));

        Optional<ButtonType> res = dlg.showAndWait();
        if (res.isEmpty() || res.get() != ButtonType.OK)
            return null;

        if (existing == null) {
            return new RevisionEntry(
                    tfRev.getText().trim(),
                    dpDate.getValue(),
                    tfAuth.getText().trim(),
                    taDesc.getText().trim(),
                    ApprovalStatus.DRAFT);
        } else {
            return new RevisionEntry(
                    tfRev.getText().trim(),
                    dpDate.getValue(),
                    tfAuth.getText().trim(),
                    taDesc.getText().trim(),
                    existing.getApprovalStatus());
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns "" for null, NaN or infinity. Scientific notation such as "1.0E7" is returned
     * unchanged. Otherwise trailing zeros and then a bare dot are stripped. For example, 2.50
     * becomes "2.5" and 3.0 goes "3.0", "3.", "3".
     */
    private static String formatDoubleValue(Double value) {
        if (value == null) {
            return "";
        }
        double v = value;
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return "";
        }
        String text = Double.toString(v);
        if (text.indexOf('E') >= 0 || text.indexOf('e') >= 0) {
            return text;
        }
        if (text.indexOf('.') >= 0) {
            while (text.endsWith("0")) {
                text = text.substring(0, text.length() - 1);
            }
            if (text.endsWith(".")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        return text;
    }

    /**
     * A null action is ignored. For example, the 51st push drops the oldest entry, so at most 50
     * undo steps are kept.
     */
    private void pushControlPlanUndo(Runnable action) {
        if (action == null) {
            return;
        }
        controlPlanUndoStack.addFirst(action);
        while (controlPlanUndoStack.size() > MAX_CONTROL_PLAN_UNDO) {
            controlPlanUndoStack.removeLast();
        }
    }

    /**
     * Pops and runs the newest action, then marks the plan dirty, refreshes the table and rechecks
     * Delete. It returns false when there is nothing to undo, so the caller does not restore
     * focus.
     */
    private boolean performControlPlanUndo() {
        Runnable action = controlPlanUndoStack.pollFirst();
        if (action == null) {
            return false;
        }
        action.run();
        markDirty();
        if (tblControlChains != null) {
            tblControlChains.refresh();
        }
        updateDeleteButtonState();
        return true;
    }

    /**
     * Prefers the focused cell, then the first selected cell, and accepts only positions with a
     * column and a non-negative row. It returns null otherwise.
     */
    private TablePosition<ControlPlanRow, ?> captureControlPlanFocus() {
        if (tblControlChains == null) {
            return null;
        }
        TableView.TableViewFocusModel<ControlPlanRow> focusModel = tblControlChains.getFocusModel();
        if (focusModel != null) {
            TablePosition<ControlPlanRow, ?> focused = focusModel.getFocusedCell();
            if (focused != null && focused.getTableColumn() != null && focused.getRow() >= 0) {
                return new TablePosition<>(tblControlChains, focused.getRow(), focused.getTableColumn());
            }
        }
        TableView.TableViewSelectionModel<ControlPlanRow> selection = tblControlChains.getSelectionModel();
        if (selection != null) {
            ObservableList<TablePosition> cells = selection.getSelectedCells();
            if (!cells.isEmpty()) {
                TablePosition<ControlPlanRow, ?> first = cells.get(0);
                if (first != null && first.getTableColumn() != null && first.getRow() >= 0) {
                    return new TablePosition<>(tblControlChains, first.getRow(), first.getTableColumn());
                }
            }
        }
        return null;
    }

    /**
     * The row is clamped to the current list. For example, a saved row 5 with 3 rows left becomes
     * row 2. A column that is no longer visible gets index -1 from getVisibleLeafIndex, which
     * falls back to the first visible column.
     */
    private void restoreControlPlanFocus(TablePosition<ControlPlanRow, ?> snapshot) {
        if (tblControlChains == null || snapshot == null) {
            return;
        }
        ObservableList<ControlPlanRow> items = tblControlChains.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        int row = Math.max(0, Math.min(snapshot.getRow(), items.size() - 1));
        TableColumn<ControlPlanRow, ?> column = snapshot.getTableColumn();
        List<TableColumn<ControlPlanRow, ?>> visible = new ArrayList<>(tblControlChains.getVisibleLeafColumns());
        if (visible.isEmpty()) {
            return;
        }
        if (column == null || !visible.contains(column)) {
            int idx = tblControlChains.getVisibleLeafIndex(column);
            if (idx < 0 || idx >= visible.size()) {
                idx = 0;
            }
            column = visible.get(idx);
        }
        TableView.TableViewSelectionModel<ControlPlanRow> selection = tblControlChains.getSelectionModel();
        TableView.TableViewFocusModel<ControlPlanRow> focus = tblControlChains.getFocusModel();
        if (selection != null) {
            selection.clearAndSelect(row, column);
        }
        if (focus != null) {
            focus.focus(row, column);
        }
    }

    /**
     * Called from a cell's editor when Tab or Shift+Tab is pressed. It converts the cell to a row
     * and visible-column index and reuses the same navigation as the table-level Tab filter.
     */
    private void navigateFromCell(TableCell<ControlPlanRow, ?> cell, int step) {
        TableView<ControlPlanRow> table = cell.getTableView();
        if (table == null) {
            return;
        }
        int row = cell.getIndex();
        if (row < 0) {
            return;
        }

        TableColumn<ControlPlanRow, ?> cellColumn = cell.getTableColumn();
        int colIndex = -1;
        if (cellColumn != null) {
            colIndex = table.getVisibleLeafIndex(cellColumn);
        } else if (!table.getVisibleLeafColumns().isEmpty()) {
            colIndex = 0;
        }
        if (colIndex < 0) {
            colIndex = 0;
        }

        navigateFromPosition(table, row, colIndex, step);
    }

    /**
     * Navigation uses editable visible columns, or all visible columns if none are editable. Cells
     * are numbered row-major. For example, with 3 rows and 16 columns, row 1 column 15 is cell 31,
     * and one step forward reaches cell 32, which is row 2 column 0. Steps past either end clamp
     * to the first or last cell.
     */
    private void navigateFromPosition(TableView<ControlPlanRow> table, int row, int colIndex, int step) {
        if (table == null) {
            return;
        }
        ObservableList<ControlPlanRow> items = table.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }

        ObservableList<TableColumn<ControlPlanRow, ?>> visibleColumns = table.getVisibleLeafColumns();
        if (visibleColumns.isEmpty()) {
            return;
        }

        List<TableColumn<ControlPlanRow, ?>> navigable = new ArrayList<>();
        for (TableColumn<ControlPlanRow, ?> col : visibleColumns) {
            if (col != null && col.isVisible() && col.isEditable()) {
                navigable.add(col);
            }
        }
        if (navigable.isEmpty()) {
            navigable.addAll(visibleColumns);
        }
        if (navigable.isEmpty()) {
            return;
        }

        int rowCount = items.size();
        int safeRow = Math.max(0, Math.min(rowCount - 1, row));

        TableColumn<ControlPlanRow, ?> currentColumn = null;
        if (colIndex >= 0 && colIndex < visibleColumns.size()) {
            currentColumn = visibleColumns.get(colIndex);
        }
        // colIndex counts visible columns, so it is mapped to a position in the navigable list. If
        // the column is not in that list, the raw index is clamped into its range.
        int currentColIdx = currentColumn != null ? navigable.indexOf(currentColumn) : -1;
        if (currentColIdx < 0) {
            currentColIdx = Math.max(0, Math.min(navigable.size() - 1, colIndex));
        }

        int totalCols = navigable.size();
        int totalCells = rowCount * totalCols;
        if (totalCols == 0 || totalCells == 0) {
            return;
        }

        int linearIndex = safeRow * totalCols + currentColIdx;
        int targetIndex = Math.max(0, Math.min(totalCells - 1, linearIndex + step));
        int targetRow = targetIndex / totalCols;
        int targetCol = targetIndex % totalCols;

        if (targetRow < 0 || targetRow >= rowCount) {
            return;
        }

        TableColumn<ControlPlanRow, ?> targetColumn = navigable.get(targetCol);
        if (targetColumn == null) {
            return;
        }

        // The scroll offset is read before selecting, because selecting and focusing can scroll
        // the table by themselves. ensureColumnVisible then adjusts from the saved offset.
        HorizontalScrollState snapshot = captureHorizontalScrollState(table);

        table.getSelectionModel().clearAndSelect(targetRow, targetColumn);
        table.getFocusModel().focus(targetRow, targetColumn);

        final boolean shouldEdit = table.isEditable() && targetColumn.isEditable();

        // Deferred so the scroll adjustment and the edit start after the selection change has been
        // laid out.
        Platform.runLater(() -> {
            ensureColumnVisible(table, targetColumn, snapshot);
            if (shouldEdit) {
                table.edit(targetRow, targetColumn);
            }
        });
    }

    private static HorizontalScrollState captureHorizontalScrollState(TableView<?> table) {
        ScrollBar bar = findHorizontalScrollBar(table);
        if (bar == null) {
            return null;
        }
        return new HorizontalScrollState(bar.getValue());
    }

    /**
     * Scrolls only as far as needed. For example, with viewport 500, offset 0, and a column at
     * left 600 and width 120, the right edge is 720, so the offset becomes 220. The result is
     * clamped to the bar's min and max.
     */
    private static void ensureColumnVisible(TableView<?> table, TableColumn<?, ?> target,
            HorizontalScrollState state) {
        ScrollBar bar = findHorizontalScrollBar(table);
        if (bar == null || target == null) {
            return;
        }
        double viewport = bar.getVisibleAmount();
        if (viewport <= 0) {
            return;
        }
        double left = computeColumnLeft(table, target);
        double right = left + Math.max(target.getWidth(), 1);
        double current = state != null ? state.value : bar.getValue();
        double desired = current;
        if (right > current + viewport) {
            desired = right - viewport;
        } else if (left < current) {
            desired = left;
        }
        desired = Math.max(bar.getMin(), Math.min(bar.getMax(), desired));
        bar.setValue(desired);
    }

    /**
     * Sums the widths of visible leaf columns before the target. A target that is not visible
     * yields the total width of all visible columns.
     */
    private static double computeColumnLeft(TableView<?> table, TableColumn<?, ?> target) {
        double left = 0;
        for (TableColumn<?, ?> col : table.getVisibleLeafColumns()) {
            if (col == target) {
                break;
            }
            left += col.getWidth();
        }
        return left;
    }

    /**
     * The cached bar is reused only while it still has a parent, meaning it is still attached to
     * the table's skin. Otherwise the lookup runs again and the result is cached.
     */
    private static ScrollBar findHorizontalScrollBar(TableView<?> table) {
        if (table == null) {
            return null;
        }
        Object cached = table.getProperties().get(HSCROLL_CACHE_KEY);
        if (cached instanceof ScrollBar sb && sb.getParent() != null) {
            return sb;
        }
        ScrollBar found = lookupHorizontalScrollBar(table);
        if (found != null) {
            table.getProperties().put(HSCROLL_CACHE_KEY, found);
        }
        return found;
    }

    /**
     * Needs the table to be in a scene with its skin built. Before that it finds nothing and
     * returns null, and callers skip the scroll handling.
     */
    private static ScrollBar lookupHorizontalScrollBar(TableView<?> table) {
        if (table == null || table.getScene() == null) {
            return null;
        }
        for (Node node : table.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar sb && sb.getOrientation() == Orientation.HORIZONTAL) {
                return sb;
            }
        }
        return null;
    }

    private void applyColumnHeaderWraps() {
        TableUtils.wrapHeader(colPartOrProcessNumber);
        TableUtils.wrapHeader(colProcessName);
        TableUtils.wrapHeader(colMachineDevice);
        TableUtils.wrapHeader(colCharacteristicNumber);
        TableUtils.wrapHeader(colCharacteristicProduct);
        TableUtils.wrapHeader(colCharacteristicProcess);
        TableUtils.wrapHeader(colCriticalToSafety);
        TableUtils.wrapHeader(colCriticalToQuality);
        TableUtils.wrapHeader(colCriticalToProcess);
        TableUtils.wrapHeader(colAttribute);
        TableUtils.wrapHeader(colEvaluationTechnique);
        TableUtils.wrapHeader(colSampleSize);
        TableUtils.wrapHeader(colSampleFrequency);
        TableUtils.wrapHeader(colControlMethod);
        TableUtils.wrapHeader(colReactionPlan);

        TableUtils.wrapHeader(colRevNumber);
        TableUtils.wrapHeader(colRevDate);
        TableUtils.wrapHeader(colRevAuthor);
        TableUtils.wrapHeader(colRevDesc);
        TableUtils.wrapHeader(colRevStatus);

        // Header graphics have just changed, so a layout pass is queued for each table to
        // re-measure header heights.
        if (tblControlChains != null) {
            Platform.runLater(tblControlChains::layout);
        }
        if (tblRevisions != null) {
            Platform.runLater(tblRevisions::layout);
        }
    }

    /**
     * Decodes the PNG at the requested size, keeping the aspect ratio and smoothing. A missing
     * resource or read error yields null, and icon() then returns a null graphic.
     */
    private Image loadIcon(String name, double size) {
        try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            if (stream == null) {
                return null;
            }
            return new Image(stream, size, size, true, true);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Fits the image into a square box of the given size, keeping its ratio. A null image gives a
     * null graphic, so the button shows no icon.
     */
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

    private void loadIcons() {
        icControlChain = loadIcon("control_chain", 18);
        icTrash = loadIcon("trash", 16);
        icPdf = loadIcon("pdf", 16);
        icSave = loadIcon("save", 18);
        icExit = loadIcon("exit", 18);
        icPlus = loadIcon("plus", 16);
        icApprove = loadIcon("approve", 16);
        icEdit = loadIcon("edit", 16);
        icSearch = loadIcon("search", 16);
    }

    /**
     * Uses the button's text, or the fallback when the text is blank, and sets it only if the
     * button has no non-blank tooltip yet. Tooltips set earlier, such as the save buttons' own,
     * are kept.
     */
    private void ensureTooltip(Button btn, String fallbackText) {
        if (btn == null) {
            return;
        }
        String text = btn.getText();
        if (text == null || text.isBlank()) {
            if (fallbackText == null) {
                return;
            }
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
        ensureTooltip(btnAddControlChain, "Add control chain");
        ensureTooltip(btnDelete, "Delete selected control chain");
        ensureTooltip(btnSaveOnly, "Save control plan");
        ensureTooltip(btnSaveExit, "Save and close");
        ensureTooltip(btnExportToPDF, "Export control plan");
        ensureTooltip(btnNext, "Search next match");
        ensureTooltip(btnRevAdd, "Add revision");
        ensureTooltip(btnRevEdit, "Edit revision");
        ensureTooltip(btnRevApprove, "Approve revision");
        ensureTooltip(btnRevDelete, "Delete revision");
    }

    private enum ExportFormat {
        PDF,
        EXCEL
    }

    /**
     * Matches the signature of the four suggest methods, so they can be stored as method
     * references per column.
     */
    @FunctionalInterface
    private interface SuggestionProvider {
        List<String> suggest(String query);
    }

    /**
     * Checkbox cell custom to persist the boolean directly in the model property.
     */
    private final class BooleanCheckBoxCell extends TableCell<ControlPlanRow, Boolean> {

        /**
         * One checkbox per cell instance, reused as the cell is recycled across rows.
         */
        private final CheckBox checkBox = new CheckBox();
        /**
         * The model property of the row this cell shows now. It is replaced on every updateItem so
         * the listener never stays on a row the cell no longer shows.
         */
        private ObjectProperty<Boolean> currentProperty;
        /**
         * Mirrors model changes made elsewhere, such as an undo or a mention side effect, into the
         * checkbox. The equality check avoids redundant setSelected calls.
         */
        private final ChangeListener<Boolean> propertyListener = (obs, oldV, newV) -> {
            boolean selected = Boolean.TRUE.equals(newV);
            if (checkBox.isSelected() != selected) {
                checkBox.setSelected(selected);
            }
        };
        private final Function<ControlPlanRow, ObjectProperty<Boolean>> extractor;

        /**
         * Graphic-only display shows just the checkbox. It is not focus-traversable, so keyboard
         * focus stays on table cells during Tab navigation.
         */
        private BooleanCheckBoxCell(Function<ControlPlanRow, ObjectProperty<Boolean>> extractor) {
            this.extractor = extractor;
            setAlignment(Pos.CENTER);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            checkBox.setAllowIndeterminate(false);
            checkBox.setFocusTraversable(false);
            // Writes the new state straight into the model property. The property is copied to a
            // local first because currentProperty changes when the cell is reused, and the undo
            // step must restore the row that was clicked.
            checkBox.setOnAction(e -> {
                if (currentProperty != null) {
                    boolean previous = Boolean.TRUE.equals(currentProperty.get());
                    boolean selected = checkBox.isSelected();
                    if (previous != selected) {
                        ObjectProperty<Boolean> targetProperty = currentProperty;
                        pushControlPlanUndo(() -> targetProperty.set(previous));
                        currentProperty.set(selected);
                        markDirty();
                    }
                }
            });
        }

        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);

            if (currentProperty != null) {
                currentProperty.removeListener(propertyListener);
                currentProperty = null;
            }

            if (empty) {
                setGraphic(null);
                return;
            }

            ControlPlanRow row = null;
            if (getTableRow() != null) {
                row = getTableRow().getItem();
            }
            if (row == null) {
                TableView<ControlPlanRow> table = getTableView();
                int idx = getIndex();
                if (table != null && idx >= 0 && idx < table.getItems().size()) {
                    row = table.getItems().get(idx);
                }
            }
            if (row == null) {
                setGraphic(null);
                return;
            }

            ObjectProperty<Boolean> property = extractor.apply(row);
            if (property != null) {
                currentProperty = property;
                checkBox.setSelected(Boolean.TRUE.equals(property.get()));
                property.addListener(propertyListener);
            } else {
                checkBox.setSelected(false);
            }

            setGraphic(checkBox);
        }
    }

    /**
     * Holds the horizontal scroll offset captured before navigation. A null instance means no
     * scroll bar was found, and ensureColumnVisible then reads the bar's live value.
     */
    private static final class HorizontalScrollState {
        final double value;

        HorizontalScrollState(double value) {
            this.value = value;
        }
    }
}
