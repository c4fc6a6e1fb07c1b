/*
 * Edits one 8D report in a JavaFX window. Form controls are bound both ways to the report's
 * properties, the tables show the report's own observable lists, and every change goes through
 * markDirty, which raises an unsaved flag and runs an optional outside hook. setEightD undoes the
 * previous report's bindings through stored cleanup runnables before binding the next one, with
 * syncing set so that setup is not counted as a change. Saving commits open cell edits and runs
 * the injected save action, and the close handler asks to save while the flag is set. Tool dialogs
 * share the same report, images are copied into managed storage and their files are deleted only
 * when no report lists them, and export writes PDF or Excel after prompting for stages and a
 * target.
 */
package com.velletor.controllers;

import com.velletor.controllers.util.LocalDatePickerTableCell;
import com.velletor.controllers.util.TableUtils;
import com.velletor.eightd.EightD;
import com.velletor.eightd.EightDContainmentAction;
import com.velletor.eightd.EightDCorrectiveAction;
import com.velletor.eightd.EightDEffectivenessVerification;
import com.velletor.eightd.EightDExportOptions;
import com.velletor.eightd.EightDImage;
import com.velletor.eightd.EightDImageStorage;
import com.velletor.eightd.EightDExcelExporter;
import com.velletor.eightd.EightDPdfGenerator;
import com.velletor.eightd.EightDPreventiveAction;
import com.velletor.eightd.EightDTeamMember;
import com.velletor.export.ExportDirectoryPreferences;
import com.velletor.export.ExportFileNameUtil;
import com.velletor.export.ExportLogoPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.openpdf.text.DocumentException;

/**
 * Controller for the 8D full window UI.
 */
public class EightDWindowController {

    /**
     * The pane at the root of the loaded layout. resolveWindow, closeWindow and the tool dialogs
     * use its scene's window whenever no owner stage has been set.
     */
    @FXML
    private BorderPane root;

    @FXML
    private ImageView imgHeaderIcon;

    @FXML
    private Button btnSaveOnly;

    @FXML
    private Button btnSaveExit;

    @FXML
    private Button btnExportReport;

    @FXML
    private DatePicker dpDateOpened;

    @FXML
    private DatePicker dpDateRevised;

    @FXML
    private DatePicker dpClosedDate;

    @FXML
    private DatePicker dpContainmentDueDate;

    /**
     * Bound through its editor text rather than its selected value, so a typed status that is not
     * among the four preset options is stored as well.
     */
    @FXML
    private ComboBox<String> cbStatus;

    @FXML
    private TextField txtInternalClaimNumber;

    @FXML
    private TextField txtCustomerClaimNumber;

    @FXML
    private TextField txtCustomer;

    @FXML
    private TextField txtCustomerContact;

    @FXML
    private TextField txtInternalContact;

    @FXML
    private TextField txtPartNumber;

    @FXML
    private TextField txtPartDescription;

    @FXML
    private TextField txtQuantity;

    @FXML
    private TextArea txtNonConformance;

    /**
     * Shows the report's own team member list, so adding or removing rows here changes the report
     * directly.
     */
    @FXML
    private TableView<EightDTeamMember> tblTeamMembers;

    @FXML
    private TableColumn<EightDTeamMember, String> colTeamName;

    @FXML
    private TableColumn<EightDTeamMember, String> colTeamRole;

    @FXML
    private TableColumn<EightDTeamMember, String> colTeamDepartment;

    @FXML
    private TableColumn<EightDTeamMember, String> colTeamCompany;

    @FXML
    private TableColumn<EightDTeamMember, String> colTeamResponsibility;

    @FXML
    private TableColumn<EightDTeamMember, String> colTeamEmail;

    @FXML
    private Button btnAddTeamMember;

    @FXML
    private Button btnDeleteTeamMember;

    @FXML
    private TableView<EightDContainmentAction> tblContainmentActions;

    @FXML
    private TableColumn<EightDContainmentAction, String> colContainmentAction;

    @FXML
    private TableColumn<EightDContainmentAction, String> colContainmentResponsiblePerson;

    @FXML
    private TableColumn<EightDContainmentAction, LocalDate> colContainmentTargetDate;

    @FXML
    private TableColumn<EightDContainmentAction, LocalDate> colContainmentImplementationDate;

    @FXML
    private TableColumn<EightDContainmentAction, String> colContainmentMethod;

    @FXML
    private TableColumn<EightDContainmentAction, String> colContainmentQtyContained;

    @FXML
    private TableColumn<EightDContainmentAction, String> colContainmentQtyRejected;

    @FXML
    private Button btnAddContainmentAction;

    @FXML
    private Button btnDeleteContainmentAction;

    @FXML
    private TableView<EightDCorrectiveAction> tblD5CorrectiveActions;

    @FXML
    private TableColumn<EightDCorrectiveAction, String> colD5CorrectiveAction;

    @FXML
    private TableColumn<EightDCorrectiveAction, String> colD5ResponsiblePerson;

    @FXML
    private TableColumn<EightDCorrectiveAction, LocalDate> colD5TargetDate;

    @FXML
    private TableColumn<EightDCorrectiveAction, LocalDate> colD5ImplementationDate;

    @FXML
    private Button btnAddD5CorrectiveAction;

    @FXML
    private Button btnDeleteD5CorrectiveAction;

    @FXML
    private TableView<EightDEffectivenessVerification> tblD6EffectivenessVerifications;

    @FXML
    private TableColumn<EightDEffectivenessVerification, String> colD6Method;

    @FXML
    private TableColumn<EightDEffectivenessVerification, String> colD6Result;

    @FXML
    private TableColumn<EightDEffectivenessVerification, LocalDate> colD6Date;

    @FXML
    private Button btnAddD6Verification;

    @FXML
    private Button btnDeleteD6Verification;

    @FXML
    private TableView<EightDPreventiveAction> tblD7PreventiveActions;

    @FXML
    private TableColumn<EightDPreventiveAction, String> colD7Product;

    @FXML
    private TableColumn<EightDPreventiveAction, String> colD7Lines;

    @FXML
    private TableColumn<EightDPreventiveAction, String> colD7ResponsiblePerson;

    @FXML
    private TableColumn<EightDPreventiveAction, LocalDate> colD7TargetDate;

    @FXML
    private TableColumn<EightDPreventiveAction, LocalDate> colD7ImplementationDate;

    @FXML
    private TableColumn<EightDPreventiveAction, String> colD7VerificationMethod;

    @FXML
    private TableColumn<EightDPreventiveAction, String> colD7VerificationResult;

    @FXML
    private TableColumn<EightDPreventiveAction, LocalDate> colD7VerificationDate;

    @FXML
    private Button btnAddD7PreventiveAction;

    @FXML
    private Button btnDeleteD7PreventiveAction;

    /**
     * Each D7 checkbox pairs with the date picker declared after it. bindChecklistPair keeps that
     * picker disabled while the box is clear.
     */
    @FXML
    private CheckBox chkD7DesignFmea;

    @FXML
    private DatePicker dpD7DesignFmeaDate;

    @FXML
    private CheckBox chkD7ProcessFmea;

    @FXML
    private DatePicker dpD7ProcessFmeaDate;

    @FXML
    private CheckBox chkD7ControlPlans;

    @FXML
    private DatePicker dpD7ControlPlansDate;

    @FXML
    private CheckBox chkD7GageDrawing;

    @FXML
    private DatePicker dpD7GageDrawingDate;

    @FXML
    private CheckBox chkD7ProcessFlow;

    @FXML
    private DatePicker dpD7ProcessFlowDate;

    @FXML
    private CheckBox chkD7WorkInstructions;

    @FXML
    private DatePicker dpD7WorkInstructionsDate;

    @FXML
    private CheckBox chkD7Drawing;

    @FXML
    private DatePicker dpD7DrawingDate;

    @FXML
    private CheckBox chkD7DesignStandards;

    @FXML
    private DatePicker dpD7DesignStandardsDate;

    @FXML
    private CheckBox chkD7PackingSpecs;

    @FXML
    private DatePicker dpD7PackingSpecsDate;

    @FXML
    private CheckBox chkD7InternalAudit;

    @FXML
    private DatePicker dpD7InternalAuditDate;

    @FXML
    private CheckBox chkD7ToolingDrawing;

    @FXML
    private DatePicker dpD7ToolingDrawingDate;

    @FXML
    private CheckBox chkD7OperatorTraining;

    @FXML
    private DatePicker dpD7OperatorTrainingDate;

    @FXML
    private TextField txtD8SubmittedBy;

    @FXML
    private DatePicker dpD8SubmissionDate;

    @FXML
    private TextField txtD8InternalQualityRepresentative;

    @FXML
    private DatePicker dpD8InternalQualityApprovalDate;

    @FXML
    private TextField txtD8InternalRepresentative1;

    @FXML
    private DatePicker dpD8InternalRepresentative1ApprovalDate;

    @FXML
    private TextField txtD8InternalRepresentative2;

    @FXML
    private DatePicker dpD8InternalRepresentative2ApprovalDate;

    /**
     * Each of the four D4 cause tables lists plain strings taken straight from one of the report's
     * possible-cause lists, so rows are edited and removed by index rather than by value.
     */
    @FXML
    private TableView<String> tblD4MethodCauses;

    @FXML
    private TableColumn<String, String> colD4MethodCause;

    @FXML
    private Button btnAddD4MethodCause;

    @FXML
    private Button btnDeleteD4MethodCause;

    @FXML
    private TableView<String> tblD4MachineCauses;

    @FXML
    private TableColumn<String, String> colD4MachineCause;

    @FXML
    private Button btnAddD4MachineCause;

    @FXML
    private Button btnDeleteD4MachineCause;

    @FXML
    private TableView<String> tblD4MaterialCauses;

    @FXML
    private TableColumn<String, String> colD4MaterialCause;

    @FXML
    private Button btnAddD4MaterialCause;

    @FXML
    private Button btnDeleteD4MaterialCause;

    @FXML
    private TableView<String> tblD4ManpowerCauses;

    @FXML
    private TableColumn<String, String> colD4ManpowerCause;

    @FXML
    private Button btnAddD4ManpowerCause;

    @FXML
    private Button btnDeleteD4ManpowerCause;

    @FXML
    private TextArea txtProblemDescription;

    @FXML
    private MenuButton menuD2Tools;

    @FXML
    private MenuButton menuD3Tools;

    @FXML
    private MenuButton menuD4Tools;

    /**
     * Holds one fixed-size tile per report image. refreshImageTiles rebuilds all of them after any
     * change to the image list.
     */
    @FXML
    private TilePane tileImages;

    /**
     * Shows the selected image at full resolution, or nothing when no readable image is selected.
     */
    @FXML
    private ImageView imgSelected;

    @FXML
    private Button btnAddImage;

    @FXML
    private Button btnRemoveImage;

    /**
     * Icons are loaded once in initialize and shared by buttons and menu items. Any of them stays
     * null if its resource is missing, and icon() then yields no graphic.
     */
    private Image icSave;
    private Image icExit;
    private Image icExport;
    private Image icPlus;
    private Image icTrash;
    private Image icEdit;
    private Image icTable;
    private Image icSearch;

    /**
     * The window this controller runs in. It receives the close-request handler and is the first
     * choice as owner for alerts and dialogs.
     */
    private Stage ownerStage;
    /**
     * True once anything has changed since the last load or successful save. promptSaveBeforeClose
     * reads it to decide whether to ask before closing.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * Set by closeWindow right before it closes the window. A close request that arrives while it
     * is set is let through once without the save prompt.
     */
    private boolean programmaticClose = false;
    /**
     * True only while setEightD sets up bindings. markDirty ignores every call while it is set, so
     * loading a report cannot mark it as changed.
     */
    private boolean syncing = false;

    /**
     * The report being edited. While it is null the tables show fresh empty lists, the form stays
     * unbound, and the tool menus and add actions do nothing.
     */
    private EightD report;
    /**
     * The image whose tile is highlighted and whose full preview is shown. onRemoveImage removes
     * exactly this image.
     */
    private EightDImage selectedImage;
    /**
     * Maps each image of the current report to its tile so that selection styling can find the
     * tile. It is cleared and refilled on every refresh.
     */
    private final Map<EightDImage, StackPane> imageTiles = new HashMap<>();
    /**
     * Every bind helper adds one runnable here that undoes its binding and removes its listener.
     * clearBindings runs them all, so the previous report is fully detached before a new one is
     * bound.
     */
    private final List<Runnable> bindingCleanups = new ArrayList<>();
    /**
     * Run by performSave to persist the project. When it is null, saving only clears the unsaved
     * flag.
     */
    private Runnable saveAction;
    /**
     * By default it only raises the local flag. setDirtyHook wraps a caller's hook so that the
     * flag is still raised first.
     */
    private Runnable dirtyHook = () -> hasUnsavedChanges = true;
    /**
     * Supplies all 8D reports so that removal can check whether a stored image file is still used
     * elsewhere. Without it, the files of removed images are never deleted.
     */
    private Supplier<List<EightD>> eightDReportsProvider;
    /**
     * Supplies the project id under which added images are stored. resolveProjectIdForStorage
     * turns a missing or failing provider into null.
     */
    private Supplier<String> projectIdProvider;

    /**
     * FXMLLoader calls this after injecting the fields. The icons must load before any configure
     * step, because those steps build graphics from the icon fields. Tooltips come last, so each
     * button's text and any tooltip from the layout are already known.
     */
    @FXML
    private void initialize() {
        loadIcons();
        configureHeaderIcon();
        configureToolbar();
        configureStatusOptions();
        configureTeamTable();
        configureContainmentTable();
        configureD5CorrectiveActionsTable();
        configureD6EffectivenessVerificationTable();
        configureD7PreventiveActionsTable();
        configurePossibleCausesTables();
        configureImagePane();
        configureD2Tools();
        configureD3Tools();
        configureD4Tools();
        applyDefaultTooltips();
    }

    /**
     * Besides storing the stage, sets a minimum size of 1000 by 700 and installs the close
     * handler. With a null stage this controller installs no handler, so closing then skips the
     * save prompt.
     */
    public void setOwnerStage(Stage stage) {
        this.ownerStage = stage;
        if (stage != null) {
            stage.setMinWidth(1000);
            stage.setMinHeight(700);
        }
        installCloseHandler();
    }

    public void setSaveAction(Runnable saveAction) {
        this.saveAction = saveAction;
    }

    /**
     * A null hook becomes a no-op. The wrapper always sets hasUnsavedChanges before running the
     * caller's hook, so the close prompt still sees unsaved changes when an outside hook is used.
     */
    public void setDirtyHook(Runnable dirtyHook) {
        Runnable delegate = dirtyHook == null ? () -> {
        } : dirtyHook;
        this.dirtyHook = () -> {
            hasUnsavedChanges = true;
            delegate.run();
        };
    }

    public void setEightDReportsProvider(Supplier<List<EightD>> provider) {
        this.eightDReportsProvider = provider;
    }

    public void setProjectIdProvider(Supplier<String> provider) {
        this.projectIdProvider = provider;
    }

    /**
     * Swaps the edited report. Old bindings are undone first, then each table is pointed at the
     * report's own observable lists and the delete buttons are re-evaluated. Finally the form
     * controls, checklists and list listeners are bound with syncing set. Calling it with null
     * empties the tables and images and leaves the form unbound.
     */
    public void setEightD(EightD report) {
        // Must come first. Otherwise the controls would stay bidirectionally bound to the old
        // report too, and edits would be written into both reports.
        clearBindings();
        this.report = report;
        // A freshly loaded report counts as saved.
        hasUnsavedChanges = false;
        // Cleared so that refreshImageTiles selects the first image of the new report instead of
        // keeping one from the old report.
        selectedImage = null;

        if (tblTeamMembers != null) {
            // A null report gets a new empty list rather than null, so the table never keeps the
            // previous report's rows.
            tblTeamMembers.setItems(report == null ? javafx.collections.FXCollections.observableArrayList() : report.getTeamMembers());
        }
        if (tblContainmentActions != null) {
            tblContainmentActions.setItems(report == null ? javafx.collections.FXCollections.observableArrayList() : report.getContainmentActions());
        }
        if (tblD5CorrectiveActions != null) {
            tblD5CorrectiveActions.setItems(report == null ? javafx.collections.FXCollections.observableArrayList() : report.getCorrectiveActions());
        }
        if (tblD6EffectivenessVerifications != null) {
            tblD6EffectivenessVerifications.setItems(report == null ? javafx.collections.FXCollections.observableArrayList() : report.getEffectivenessVerifications());
        }
        if (tblD7PreventiveActions != null) {
            tblD7PreventiveActions.setItems(report == null ? javafx.collections.FXCollections.observableArrayList() : report.getPreventiveActions());
        }
        if (tblD4MethodCauses != null) {
            tblD4MethodCauses.setItems(report == null ? javafx.collections.FXCollections.observableArrayList() : report.getPossibleCausesMethod());
        }
        if (tblD4MachineCauses != null) {
            tblD4MachineCauses.setItems(report == null ? javafx.collections.FXCollections.observableArrayList() : report.getPossibleCausesMachine());
        }
        if (tblD4MaterialCauses != null) {
            tblD4MaterialCauses.setItems(report == null ? javafx.collections.FXCollections.observableArrayList() : report.getPossibleCausesMaterial());
        }
        if (tblD4ManpowerCauses != null) {
            tblD4ManpowerCauses.setItems(report == null ? javafx.collections.FXCollections.observableArrayList() : report.getPossibleCausesManpower());
        }
        // Rerun because the report may now be null and the items have changed. Each button is
        // disabled unless a report is loaded and a row is selected.
        updateRemoveTeamMemberState();
        updateRemoveContainmentActionState();
        updateRemoveD5CorrectiveActionState();
        updateRemoveD6VerificationState();
        updateRemoveD7PreventiveActionState();
        updateRemoveD4MethodCauseState();
        updateRemoveD4MachineCauseState();
        updateRemoveD4MaterialCauseState();
        updateRemoveD4ManpowerCauseState();

        // With no report, only the image pane is refreshed, which clears the tiles and the
        // preview. Nothing is bound.
        if (report == null) {
            refreshImageTiles();
            return;
        }

        // Set before any binding so that listener calls raised during setup do not mark the fresh
        // report dirty. The finally block clears it even if a bind throws.
        syncing = true;
        try {
            bindDate(dpDateOpened, report.dateOpenedProperty());
            bindDate(dpDateRevised, report.dateRevisedProperty());
            bindDate(dpClosedDate, report.closedDateProperty());
            bindDate(dpContainmentDueDate, report.containmentDueDateProperty());
            bindCombo(cbStatus, report.statusProperty());
            bindText(txtInternalClaimNumber, report.internalClaimNumberProperty());
            bindText(txtCustomerClaimNumber, report.customerClaimNumberProperty());
            bindText(txtCustomer, report.customerProperty());
            bindText(txtCustomerContact, report.customerContactProperty());
            bindText(txtInternalContact, report.internalContactProperty());
            bindText(txtPartNumber, report.partNumberProperty());
            bindText(txtPartDescription, report.partDescriptionProperty());
            bindText(txtQuantity, report.quantityProperty());
            bindTextArea(txtNonConformance, report.nonConformanceNotificationProperty());
            bindTextArea(txtProblemDescription, report.problemDescriptionProperty());
            bindText(txtD8SubmittedBy, report.d8SubmittedByProperty());
            bindDate(dpD8SubmissionDate, report.d8SubmissionDateProperty());
            bindText(txtD8InternalQualityRepresentative, report.d8InternalQualityRepresentativeProperty());
            bindDate(dpD8InternalQualityApprovalDate, report.d8InternalQualityApprovalDateProperty());
            bindText(txtD8InternalRepresentative1, report.d8InternalRepresentative1Property());
            bindDate(dpD8InternalRepresentative1ApprovalDate, report.d8InternalRepresentative1ApprovalDateProperty());
            bindText(txtD8InternalRepresentative2, report.d8InternalRepresentative2Property());
            bindDate(dpD8InternalRepresentative2ApprovalDate, report.d8InternalRepresentative2ApprovalDateProperty());
            bindPossibleCauses(report.getPossibleCausesMethod());
            bindPossibleCauses(report.getPossibleCausesMachine());
            bindPossibleCauses(report.getPossibleCausesMaterial());
            bindPossibleCauses(report.getPossibleCausesManpower());
            bindContainmentActions(report.getContainmentActions());
            bindCorrectiveActions(report.getCorrectiveActions());
            bindEffectivenessVerifications(report.getEffectivenessVerifications());
            bindPreventiveActions(report.getPreventiveActions());

            // Twelve D7 checklist rows, each a checkbox and a date bound to the matching pair of
            // report properties.
            bindChecklistPair(chkD7DesignFmea, dpD7DesignFmeaDate, report.d7DesignFmeaCheckedProperty(), report.d7DesignFmeaDateProperty());
            bindChecklistPair(chkD7ProcessFmea, dpD7ProcessFmeaDate, report.d7ProcessFmeaCheckedProperty(), report.d7ProcessFmeaDateProperty());
            bindChecklistPair(chkD7ControlPlans, dpD7ControlPlansDate, report.d7ControlPlansCheckedProperty(), report.d7ControlPlansDateProperty());
            bindChecklistPair(chkD7GageDrawing, dpD7GageDrawingDate, report.d7GageDrawingCheckedProperty(), report.d7GageDrawingDateProperty());
            bindChecklistPair(chkD7ProcessFlow, dpD7ProcessFlowDate, report.d7ProcessFlowCheckedProperty(), report.d7ProcessFlowDateProperty());
            bindChecklistPair(chkD7WorkInstructions, dpD7WorkInstructionsDate, report.d7WorkInstructionsCheckedProperty(), report.d7WorkInstructionsDateProperty());
            bindChecklistPair(chkD7Drawing, dpD7DrawingDate, report.d7DrawingCheckedProperty(), report.d7DrawingDateProperty());
            bindChecklistPair(chkD7DesignStandards, dpD7DesignStandardsDate, report.d7DesignStandardsCheckedProperty(), report.d7DesignStandardsDateProperty());
            bindChecklistPair(chkD7PackingSpecs, dpD7PackingSpecsDate, report.d7PackingSpecsCheckedProperty(), report.d7PackingSpecsDateProperty());
            bindChecklistPair(chkD7InternalAudit, dpD7InternalAuditDate, report.d7InternalAuditCheckedProperty(), report.d7InternalAuditDateProperty());
            bindChecklistPair(chkD7ToolingDrawing, dpD7ToolingDrawingDate, report.d7ToolingDrawingCheckedProperty(), report.d7ToolingDrawingDateProperty());
            bindChecklistPair(chkD7OperatorTraining, dpD7OperatorTrainingDate, report.d7OperatorTrainingCheckedProperty(), report.d7OperatorTrainingDateProperty());
            // List listeners for team members and images are added last. bindImages also draws the
            // image tiles for the new report.
            bindTeamMembers(report.getTeamMembers());
            bindImages(report.getImages());
        } finally {
            syncing = false;
        }
    }

    /**
     * Runs every cleanup in the order it was added, then empties the list so the same cleanup
     * cannot run twice.
     */
    private void clearBindings() {
        bindingCleanups.forEach(Runnable::run);
        bindingCleanups.clear();
    }

    /**
     * Binds both ways, so typing writes straight into the report property and any change to the
     * property shows in the field. The dirty listener sits on the property, not on the field, so
     * it also fires when code elsewhere changes the value. A null field or property skips binding
     * and registers no cleanup.
     */
    private void bindText(TextField field, javafx.beans.property.StringProperty property) {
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
     * Same scheme as bindText, for multi-line text areas.
     */
    private void bindTextArea(TextArea area, javafx.beans.property.StringProperty property) {
        if (area == null || property == null) {
            return;
        }
        area.textProperty().bindBidirectional(property);
        ChangeListener<String> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            area.textProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    /**
     * Same scheme for date pickers. A null date is a valid value and leaves the picker empty.
     */
    private void bindDate(DatePicker picker, javafx.beans.property.ObjectProperty<LocalDate> property) {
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
     * Same scheme for checkboxes, binding the selected state.
     */
    private void bindBoolean(CheckBox checkBox, javafx.beans.property.BooleanProperty property) {
        if (checkBox == null || property == null) {
            return;
        }
        checkBox.selectedProperty().bindBidirectional(property);
        ChangeListener<Boolean> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            checkBox.selectedProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    /**
     * Makes the combo editable and binds its editor text, so choosing a preset item and typing
     * free text both end up in the string property. The combo stays editable after its cleanup
     * runs.
     */
    private void bindCombo(ComboBox<String> combo, javafx.beans.property.StringProperty property) {
        if (combo == null || property == null) {
            return;
        }
        combo.setEditable(true);
        combo.getEditor().textProperty().bindBidirectional(property);
        ChangeListener<String> listener = (obs, oldV, newV) -> markDirty();
        property.addListener(listener);
        bindingCleanups.add(() -> {
            combo.getEditor().textProperty().unbindBidirectional(property);
            property.removeListener(listener);
        });
    }

    /**
     * Marks dirty on any structural change to the list, such as adding, removing or replacing a
     * member. Edits to a member's own fields do not change the list; the column commit handlers
     * mark those edits instead.
     */
    private void bindTeamMembers(javafx.collections.ObservableList<EightDTeamMember> members) {
        if (members == null) {
            return;
        }
        javafx.collections.ListChangeListener<EightDTeamMember> listener = change -> markDirty();
        members.addListener(listener);
        bindingCleanups.add(() -> members.removeListener(listener));
    }

    /**
     * Same list listener scheme as bindTeamMembers, for containment actions.
     */
    private void bindContainmentActions(javafx.collections.ObservableList<EightDContainmentAction> actions) {
        if (actions == null) {
            return;
        }
        javafx.collections.ListChangeListener<EightDContainmentAction> listener = change -> markDirty();
        actions.addListener(listener);
        bindingCleanups.add(() -> actions.removeListener(listener));
    }

    /**
     * Same list listener scheme, for D5 corrective actions.
     */
    private void bindCorrectiveActions(javafx.collections.ObservableList<EightDCorrectiveAction> actions) {
        if (actions == null) {
            return;
        }
        javafx.collections.ListChangeListener<EightDCorrectiveAction> listener = change -> markDirty();
        actions.addListener(listener);
        bindingCleanups.add(() -> actions.removeListener(listener));
    }

    /**
     * Same list listener scheme, for D6 effectiveness verifications.
     */
    private void bindEffectivenessVerifications(javafx.collections.ObservableList<EightDEffectivenessVerification> verifications) {
        if (verifications == null) {
            return;
        }
        javafx.collections.ListChangeListener<EightDEffectivenessVerification> listener = change -> markDirty();
        verifications.addListener(listener);
        bindingCleanups.add(() -> verifications.removeListener(listener));
    }

    /**
     * Same list listener scheme, for D7 preventive actions.
     */
    private void bindPreventiveActions(javafx.collections.ObservableList<EightDPreventiveAction> actions) {
        if (actions == null) {
            return;
        }
        javafx.collections.ListChangeListener<EightDPreventiveAction> listener = change -> markDirty();
        actions.addListener(listener);
        bindingCleanups.add(() -> actions.removeListener(listener));
    }

    /**
     * Binds the checkbox and the date separately, then disables the date picker whenever the box
     * is clear. Unticking the box does not clear the stored date. The disable binding needs both
     * controls and has its own cleanup.
     */
    private void bindChecklistPair(CheckBox checkBox,
                                   DatePicker datePicker,
                                   javafx.beans.property.BooleanProperty checkedProperty,
                                   javafx.beans.property.ObjectProperty<LocalDate> dateProperty) {
        bindBoolean(checkBox, checkedProperty);
        bindDate(datePicker, dateProperty);
        if (checkBox == null || datePicker == null) {
            return;
        }
        // not() inverts the selection, so a ticked box means an enabled picker.
        datePicker.disableProperty().bind(checkBox.selectedProperty().not());
        bindingCleanups.add(() -> datePicker.disableProperty().unbind());
    }

    /**
     * Catches adds, removals and in-place replacements in a cause list. Cell edits replace
     * elements, so they are caught here too.
     */
    private void bindPossibleCauses(javafx.collections.ObservableList<String> causes) {
        if (causes == null) {
            return;
        }
        javafx.collections.ListChangeListener<String> listener = change -> markDirty();
        causes.addListener(listener);
        bindingCleanups.add(() -> causes.removeListener(listener));
    }

    /**
     * Any change to the image list rebuilds all tiles as well as marking dirty. The direct call
     * afterwards draws the tiles for the newly bound list.
     */
    private void bindImages(javafx.collections.ObservableList<EightDImage> images) {
        if (images == null) {
            return;
        }
        javafx.collections.ListChangeListener<EightDImage> listener = change -> {
            markDirty();
            refreshImageTiles();
        };
        images.addListener(listener);
        bindingCleanups.add(() -> images.removeListener(listener));
        refreshImageTiles();
    }

    /**
     * Wires the three toolbar buttons. A button missing from the layout is skipped.
     */
    private void configureToolbar() {
        if (btnSaveOnly != null) {
            btnSaveOnly.setOnAction(e -> onSaveOnly());
            btnSaveOnly.setGraphic(icon(icSave, 18));
        }
        if (btnSaveExit != null) {
            btnSaveExit.setOnAction(e -> onSaveAndExit());
            btnSaveExit.setGraphic(icon(icExit, 18));
        }
        if (btnExportReport != null) {
            btnExportReport.setOnAction(e -> onExportReport());
            btnExportReport.setGraphic(icon(icExport, 16));
        }
    }

    /**
     * Offers four preset values. Because bindCombo makes the combo editable, other typed text is
     * accepted as well.
     */
    private void configureStatusOptions() {
        if (cbStatus == null) {
            return;
        }
        cbStatus.setItems(FXCollections.observableArrayList("Open", "In Progress", "Closed", "On Hold"));
    }

    /**
     * Sets up team table editing: cell selection, a text cell per field, add and delete buttons,
     * keyboard keys and two levels of context menu. Every column commit writes into the member and
     * marks the report dirty.
     */
    private void configureTeamTable() {
        if (tblTeamMembers == null) {
            return;
        }
        tblTeamMembers.setEditable(true);
        // Cell selection lets clearAndSelect and edit target a single column of the new or chosen
        // row.
        tblTeamMembers.getSelectionModel().setCellSelectionEnabled(true);
        tblTeamMembers.setPlaceholder(new Label("No team members added."));

        stringColumn(colTeamName, EightDTeamMember::nameProperty);
        stringColumn(colTeamRole, EightDTeamMember::roleFunctionProperty);
        stringColumn(colTeamDepartment, EightDTeamMember::departmentProperty);
        stringColumn(colTeamCompany, EightDTeamMember::companyProperty);
        stringColumn(colTeamResponsibility, EightDTeamMember::responsibilityProperty);
        stringColumn(colTeamEmail, EightDTeamMember::emailProperty);

        if (btnAddTeamMember != null) {
            btnAddTeamMember.setOnAction(e -> addTeamMember());
            btnAddTeamMember.setGraphic(icon(icPlus, 14));
        }
        if (btnDeleteTeamMember != null) {
            btnDeleteTeamMember.setOnAction(e -> removeSelectedTeamMember());
            btnDeleteTeamMember.setGraphic(icon(icTrash, 14));
        }

        // Keeps the delete button enabled only while a row is selected.
        tblTeamMembers.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> updateRemoveTeamMemberState());

        // Insert adds a member, Delete removes the selected one and F2 edits it. Each handled key
        // is consumed so the table does not act on it again.
        tblTeamMembers.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case INSERT:
                    addTeamMember();
                    event.consume();
                    break;
                case DELETE:
                    removeSelectedTeamMember();
                    event.consume();
                    break;
                case F2:
                    startEditingSelectedTeamMember();
                    event.consume();
                    break;
                default:
                    break;
            }
        });

        // Table-level menu for right-clicks below the last filled row, where rows carry no menu of
        // their own.
        MenuItem addFromTable = new MenuItem("Add member", icon(icPlus, 12));
        addFromTable.setOnAction(e -> addTeamMember());
        tblTeamMembers.setContextMenu(new ContextMenu(addFromTable));

        // Each row gets its own menu. Edit and Remove first select the clicked row, so they act on
        // that row rather than on whatever row was selected before.
        tblTeamMembers.setRowFactory(tv -> {
            TableRow<EightDTeamMember> row = new TableRow<>();
            MenuItem add = new MenuItem("Add member", icon(icPlus, 12));
            add.setOnAction(e -> addTeamMember());
            MenuItem edit = new MenuItem("Edit member", icon(icEdit, 12));
            edit.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblTeamMembers.getSelectionModel().clearAndSelect(row.getIndex());
                startEditingSelectedTeamMember();
            });
            MenuItem remove = new MenuItem("Remove member", icon(icTrash, 12));
            remove.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblTeamMembers.getSelectionModel().clearAndSelect(row.getIndex());
                removeSelectedTeamMember();
            });
            ContextMenu rowMenu = new ContextMenu(add, edit, remove);
            // Empty rows get no menu, so a right-click on them falls through to the table-level
            // menu, which has only the add item.
            row.contextMenuProperty().bind(
                    javafx.beans.binding.Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(rowMenu)
            );
            // Right-clicking a filled row selects it before its menu appears, so the highlighted
            // row matches the one the menu acts on.
            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    tblTeamMembers.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
        updateRemoveTeamMemberState();
    }

    /**
     * Same structure as configureTeamTable, for containment actions. The two date columns use date
     * picker cells.
     */
    private void configureContainmentTable() {
        if (tblContainmentActions == null) {
            return;
        }
        tblContainmentActions.setEditable(true);
        tblContainmentActions.getSelectionModel().setCellSelectionEnabled(true);
        tblContainmentActions.setPlaceholder(new Label("No containment actions added."));

        containmentStringColumn(colContainmentAction, EightDContainmentAction::actionProperty);
        containmentStringColumn(colContainmentResponsiblePerson, EightDContainmentAction::responsiblePersonProperty);
        containmentDateColumn(colContainmentTargetDate, EightDContainmentAction::targetDateProperty);
        containmentDateColumn(colContainmentImplementationDate, EightDContainmentAction::implementationDateProperty);
        containmentStringColumn(colContainmentMethod, EightDContainmentAction::verificationMethodProperty);
        containmentStringColumn(colContainmentQtyContained, EightDContainmentAction::qtyContainedProperty);
        containmentStringColumn(colContainmentQtyRejected, EightDContainmentAction::qtyRejectedProperty);

        if (btnAddContainmentAction != null) {
            btnAddContainmentAction.setOnAction(e -> addContainmentAction());
            btnAddContainmentAction.setGraphic(icon(icPlus, 14));
        }
        if (btnDeleteContainmentAction != null) {
            btnDeleteContainmentAction.setOnAction(e -> removeSelectedContainmentAction());
            btnDeleteContainmentAction.setGraphic(icon(icTrash, 14));
        }

        tblContainmentActions.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> updateRemoveContainmentActionState());

        tblContainmentActions.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case INSERT:
                    addContainmentAction();
                    event.consume();
                    break;
                case DELETE:
                    removeSelectedContainmentAction();
                    event.consume();
                    break;
                case F2:
                    startEditingSelectedContainmentAction();
                    event.consume();
                    break;
                default:
                    break;
            }
        });

        MenuItem addFromTable = new MenuItem("Add action", icon(icPlus, 12));
        addFromTable.setOnAction(e -> addContainmentAction());
        tblContainmentActions.setContextMenu(new ContextMenu(addFromTable));

        tblContainmentActions.setRowFactory(tv -> {
            TableRow<EightDContainmentAction> row = new TableRow<>();
            MenuItem add = new MenuItem("Add action", icon(icPlus, 12));
            add.setOnAction(e -> addContainmentAction());
            MenuItem edit = new MenuItem("Edit action", icon(icEdit, 12));
            edit.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblContainmentActions.getSelectionModel().clearAndSelect(row.getIndex());
                startEditingSelectedContainmentAction();
            });
            MenuItem remove = new MenuItem("Remove action", icon(icTrash, 12));
            remove.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblContainmentActions.getSelectionModel().clearAndSelect(row.getIndex());
                removeSelectedContainmentAction();
            });
            ContextMenu rowMenu = new ContextMenu(add, edit, remove);
            row.contextMenuProperty().bind(
                    javafx.beans.binding.Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(rowMenu)
            );
            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    tblContainmentActions.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
        updateRemoveContainmentActionState();
    }

    /**
     * Same structure as configureTeamTable, for D5 corrective actions, with two text columns and
     * two date columns.
     */
    private void configureD5CorrectiveActionsTable() {
        if (tblD5CorrectiveActions == null) {
            return;
        }
        tblD5CorrectiveActions.setEditable(true);
        tblD5CorrectiveActions.getSelectionModel().setCellSelectionEnabled(true);
        tblD5CorrectiveActions.setPlaceholder(new Label("No corrective actions added."));

        correctiveStringColumn(colD5CorrectiveAction, EightDCorrectiveAction::actionProperty);
        correctiveStringColumn(colD5ResponsiblePerson, EightDCorrectiveAction::responsiblePersonProperty);
        correctiveDateColumn(colD5TargetDate, EightDCorrectiveAction::targetDateProperty);
        correctiveDateColumn(colD5ImplementationDate, EightDCorrectiveAction::implementationDateProperty);

        if (btnAddD5CorrectiveAction != null) {
            btnAddD5CorrectiveAction.setOnAction(e -> addD5CorrectiveAction());
            btnAddD5CorrectiveAction.setGraphic(icon(icPlus, 14));
        }
        if (btnDeleteD5CorrectiveAction != null) {
            btnDeleteD5CorrectiveAction.setOnAction(e -> removeSelectedD5CorrectiveAction());
            btnDeleteD5CorrectiveAction.setGraphic(icon(icTrash, 14));
        }

        tblD5CorrectiveActions.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> updateRemoveD5CorrectiveActionState());

        tblD5CorrectiveActions.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case INSERT:
                    addD5CorrectiveAction();
                    event.consume();
                    break;
                case DELETE:
                    removeSelectedD5CorrectiveAction();
                    event.consume();
                    break;
                case F2:
                    startEditingSelectedD5CorrectiveAction();
                    event.consume();
                    break;
                default:
                    break;
            }
        });

        MenuItem addFromTable = new MenuItem("Add corrective action", icon(icPlus, 12));
        addFromTable.setOnAction(e -> addD5CorrectiveAction());
        tblD5CorrectiveActions.setContextMenu(new ContextMenu(addFromTable));

        tblD5CorrectiveActions.setRowFactory(tv -> {
            TableRow<EightDCorrectiveAction> row = new TableRow<>();
            MenuItem add = new MenuItem("Add corrective action", icon(icPlus, 12));
            add.setOnAction(e -> addD5CorrectiveAction());
            MenuItem edit = new MenuItem("Edit corrective action", icon(icEdit, 12));
            edit.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblD5CorrectiveActions.getSelectionModel().clearAndSelect(row.getIndex());
                startEditingSelectedD5CorrectiveAction();
            });
            MenuItem remove = new MenuItem("Remove corrective action", icon(icTrash, 12));
            remove.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblD5CorrectiveActions.getSelectionModel().clearAndSelect(row.getIndex());
                removeSelectedD5CorrectiveAction();
            });
            ContextMenu rowMenu = new ContextMenu(add, edit, remove);
            row.contextMenuProperty().bind(
                    javafx.beans.binding.Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(rowMenu)
            );
            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    tblD5CorrectiveActions.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
        updateRemoveD5CorrectiveActionState();
    }

    /**
     * Same structure as configureTeamTable, for D6 verifications, with two text columns and one
     * date column.
     */
    private void configureD6EffectivenessVerificationTable() {
        if (tblD6EffectivenessVerifications == null) {
            return;
        }
        tblD6EffectivenessVerifications.setEditable(true);
        tblD6EffectivenessVerifications.getSelectionModel().setCellSelectionEnabled(true);
        tblD6EffectivenessVerifications.setPlaceholder(new Label("No verifications added."));

        d6StringColumn(colD6Method, EightDEffectivenessVerification::methodProperty);
        d6StringColumn(colD6Result, EightDEffectivenessVerification::resultProperty);
        d6DateColumn(colD6Date, EightDEffectivenessVerification::dateProperty);

        if (btnAddD6Verification != null) {
            btnAddD6Verification.setOnAction(e -> addD6Verification());
            btnAddD6Verification.setGraphic(icon(icPlus, 14));
        }
        if (btnDeleteD6Verification != null) {
            btnDeleteD6Verification.setOnAction(e -> removeSelectedD6Verification());
            btnDeleteD6Verification.setGraphic(icon(icTrash, 14));
        }

        tblD6EffectivenessVerifications.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> updateRemoveD6VerificationState());

        tblD6EffectivenessVerifications.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case INSERT:
                    addD6Verification();
                    event.consume();
                    break;
                case DELETE:
                    removeSelectedD6Verification();
                    event.consume();
                    break;
                case F2:
                    startEditingSelectedD6Verification();
                    event.consume();
                    break;
                default:
                    break;
            }
        });

        MenuItem addFromTable = new MenuItem("Add verification", icon(icPlus, 12));
        addFromTable.setOnAction(e -> addD6Verification());
        tblD6EffectivenessVerifications.setContextMenu(new ContextMenu(addFromTable));

        tblD6EffectivenessVerifications.setRowFactory(tv -> {
            TableRow<EightDEffectivenessVerification> row = new TableRow<>();
            MenuItem add = new MenuItem("Add verification", icon(icPlus, 12));
            add.setOnAction(e -> addD6Verification());
            MenuItem edit = new MenuItem("Edit verification", icon(icEdit, 12));
            edit.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblD6EffectivenessVerifications.getSelectionModel().clearAndSelect(row.getIndex());
                startEditingSelectedD6Verification();
            });
            MenuItem remove = new MenuItem("Remove verification", icon(icTrash, 12));
            remove.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblD6EffectivenessVerifications.getSelectionModel().clearAndSelect(row.getIndex());
                removeSelectedD6Verification();
            });
            ContextMenu rowMenu = new ContextMenu(add, edit, remove);
            row.contextMenuProperty().bind(
                    javafx.beans.binding.Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(rowMenu)
            );
            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    tblD6EffectivenessVerifications.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
        updateRemoveD6VerificationState();
    }

    /**
     * Same structure as configureTeamTable, for D7 preventive actions, with five text columns and
     * three date columns.
     */
    private void configureD7PreventiveActionsTable() {
        if (tblD7PreventiveActions == null) {
            return;
        }
        tblD7PreventiveActions.setEditable(true);
        tblD7PreventiveActions.getSelectionModel().setCellSelectionEnabled(true);
        tblD7PreventiveActions.setPlaceholder(new Label("No preventive actions added."));

        d7StringColumn(colD7Product, EightDPreventiveAction::productProperty);
        d7StringColumn(colD7Lines, EightDPreventiveAction::linesProperty);
        d7StringColumn(colD7ResponsiblePerson, EightDPreventiveAction::responsiblePersonProperty);
        d7DateColumn(colD7TargetDate, EightDPreventiveAction::targetDateProperty);
        d7DateColumn(colD7ImplementationDate, EightDPreventiveAction::implementationDateProperty);
        d7StringColumn(colD7VerificationMethod, EightDPreventiveAction::verificationMethodProperty);
        d7StringColumn(colD7VerificationResult, EightDPreventiveAction::verificationResultProperty);
        d7DateColumn(colD7VerificationDate, EightDPreventiveAction::verificationDateProperty);

        if (btnAddD7PreventiveAction != null) {
            btnAddD7PreventiveAction.setOnAction(e -> addD7PreventiveAction());
            btnAddD7PreventiveAction.setGraphic(icon(icPlus, 14));
        }
        if (btnDeleteD7PreventiveAction != null) {
            btnDeleteD7PreventiveAction.setOnAction(e -> removeSelectedD7PreventiveAction());
            btnDeleteD7PreventiveAction.setGraphic(icon(icTrash, 14));
        }

        tblD7PreventiveActions.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> updateRemoveD7PreventiveActionState());

        tblD7PreventiveActions.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case INSERT:
                    addD7PreventiveAction();
                    event.consume();
                    break;
                case DELETE:
                    removeSelectedD7PreventiveAction();
                    event.consume();
                    break;
                case F2:
                    startEditingSelectedD7PreventiveAction();
                    event.consume();
                    break;
                default:
                    break;
            }
        });

        MenuItem addFromTable = new MenuItem("Add preventive action", icon(icPlus, 12));
        addFromTable.setOnAction(e -> addD7PreventiveAction());
        tblD7PreventiveActions.setContextMenu(new ContextMenu(addFromTable));

        tblD7PreventiveActions.setRowFactory(tv -> {
            TableRow<EightDPreventiveAction> row = new TableRow<>();
            MenuItem add = new MenuItem("Add preventive action", icon(icPlus, 12));
            add.setOnAction(e -> addD7PreventiveAction());
            MenuItem edit = new MenuItem("Edit preventive action", icon(icEdit, 12));
            edit.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblD7PreventiveActions.getSelectionModel().clearAndSelect(row.getIndex());
                startEditingSelectedD7PreventiveAction();
            });
            MenuItem remove = new MenuItem("Remove preventive action", icon(icTrash, 12));
            remove.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                tblD7PreventiveActions.getSelectionModel().clearAndSelect(row.getIndex());
                removeSelectedD7PreventiveAction();
            });
            ContextMenu rowMenu = new ContextMenu(add, edit, remove);
            row.contextMenuProperty().bind(
                    javafx.beans.binding.Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(rowMenu)
            );
            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    tblD7PreventiveActions.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
        updateRemoveD7PreventiveActionState();
    }

    /**
     * All four cause tables share one setup. Each call passes its own table, column and buttons,
     * plus the add, remove, edit and state methods for that list.
     */
    private void configurePossibleCausesTables() {
        configurePossibleCauseTable(
                tblD4MethodCauses,
                colD4MethodCause,
                btnAddD4MethodCause,
                btnDeleteD4MethodCause,
                "No entries added.",
                this::addD4MethodCause,
                this::removeSelectedD4MethodCause,
                this::startEditingSelectedD4MethodCause,
                this::updateRemoveD4MethodCauseState
        );
        configurePossibleCauseTable(
                tblD4MachineCauses,
                colD4MachineCause,
                btnAddD4MachineCause,
                btnDeleteD4MachineCause,
                "No entries added.",
                this::addD4MachineCause,
                this::removeSelectedD4MachineCause,
                this::startEditingSelectedD4MachineCause,
                this::updateRemoveD4MachineCauseState
        );
        configurePossibleCauseTable(
                tblD4MaterialCauses,
                colD4MaterialCause,
                btnAddD4MaterialCause,
                btnDeleteD4MaterialCause,
                "No entries added.",
                this::addD4MaterialCause,
                this::removeSelectedD4MaterialCause,
                this::startEditingSelectedD4MaterialCause,
                this::updateRemoveD4MaterialCauseState
        );
        configurePossibleCauseTable(
                tblD4ManpowerCauses,
                colD4ManpowerCause,
                btnAddD4ManpowerCause,
                btnDeleteD4ManpowerCause,
                "No entries added.",
                this::addD4ManpowerCause,
                this::removeSelectedD4ManpowerCause,
                this::startEditingSelectedD4ManpowerCause,
                this::updateRemoveD4ManpowerCauseState
        );
    }

    /**
     * Generic form of the table setup, used for string lists. The table and column are required
     * and the buttons are optional. The four runnables are run without null checks, so all of them
     * must be supplied.
     */
    private void configurePossibleCauseTable(TableView<String> table,
                                             TableColumn<String, String> col,
                                             Button addButton,
                                             Button deleteButton,
                                             String emptyText,
                                             Runnable onAdd,
                                             Runnable onRemove,
                                             Runnable onEdit,
                                             Runnable updateState) {
        if (table == null || col == null) {
            return;
        }
        table.setEditable(true);
        table.getSelectionModel().setCellSelectionEnabled(true);
        table.setPlaceholder(new Label(emptyText));
        // The last column takes any spare width, so the single cause column fills the table.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        col.setEditable(true);
        // Wraps the string in a read-only value. Because a cell edit cannot write back through it,
        // the commit handler below replaces the list element itself.
        col.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue()));
        col.setCellFactory(TextFieldTableCell.forTableColumn());
        // Replaces the element at the edited row, storing a null value as an empty string. For
        // example, editing row 1 of ["a", "b", "c"] to "x" yields ["a", "x", "c"]. A row outside
        // the list is ignored.
        col.setOnEditCommit(event -> {
            TableView<String> view = event.getTableView();
            if (view == null) {
                return;
            }
            int row = event.getTablePosition().getRow();
            ObservableList<String> items = view.getItems();
            if (items != null && row >= 0 && row < items.size()) {
                String newValue = event.getNewValue() == null ? "" : event.getNewValue();
                items.set(row, newValue);
                markDirty();
            }
        });

        if (addButton != null) {
            addButton.setOnAction(e -> onAdd.run());
            addButton.setGraphic(icon(icPlus, 14));
        }

        if (deleteButton != null) {
            deleteButton.setOnAction(e -> onRemove.run());
            deleteButton.setGraphic(icon(icTrash, 14));
        }

        table.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> updateState.run());

        table.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case INSERT:
                    onAdd.run();
                    event.consume();
                    break;
                case DELETE:
                    onRemove.run();
                    event.consume();
                    break;
                case F2:
                    onEdit.run();
                    event.consume();
                    break;
                default:
                    break;
            }
        });

        MenuItem addFromTable = new MenuItem("Add entry", icon(icPlus, 12));
        addFromTable.setOnAction(e -> onAdd.run());
        table.setContextMenu(new ContextMenu(addFromTable));

        table.setRowFactory(tv -> {
            TableRow<String> row = new TableRow<>();
            MenuItem add = new MenuItem("Add entry", icon(icPlus, 12));
            add.setOnAction(e -> onAdd.run());
            MenuItem edit = new MenuItem("Edit entry", icon(icEdit, 12));
            edit.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                table.getSelectionModel().clearAndSelect(row.getIndex());
                onEdit.run();
            });
            MenuItem remove = new MenuItem("Remove entry", icon(icTrash, 12));
            remove.setOnAction(e -> {
                if (row.isEmpty()) {
                    return;
                }
                table.getSelectionModel().clearAndSelect(row.getIndex());
                onRemove.run();
            });
            ContextMenu rowMenu = new ContextMenu(add, edit, remove);
            row.contextMenuProperty().bind(
                    javafx.beans.binding.Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(rowMenu)
            );
            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    table.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
        // Sets the delete button's initial state.
        updateState.run();
    }

    /**
     * The tile size matches the fixed size that buildImageTile gives each tile.
     */
    private void configureImagePane() {
        if (tileImages != null) {
            tileImages.setPrefTileWidth(120);
            tileImages.setPrefTileHeight(90);
        }
        if (btnAddImage != null) {
            btnAddImage.setOnAction(e -> onAddImage());
            btnAddImage.setGraphic(icon(icPlus, 14));
        }
        if (btnRemoveImage != null) {
            btnRemoveImage.setOnAction(e -> onRemoveImage());
            btnRemoveImage.setGraphic(icon(icTrash, 14));
        }
        updateRemoveImageState();
    }

    /**
     * setAll replaces any items defined in the layout with the three D2 tools. A tooltip from the
     * layout is kept.
     */
    private void configureD2Tools() {
        if (menuD2Tools != null) {
            MenuItem isXIsNot = new MenuItem("Is x Is Not", icon(icTable, 12));
            isXIsNot.setOnAction(e -> openIsXIsNotWindow());
            MenuItem diffAndChanges = new MenuItem("Diff & Changes", icon(icSearch, 12));
            diffAndChanges.setOnAction(e -> openDifferenceAndChangeAnalysisWindow());
            MenuItem events = new MenuItem("Events", icon(icPlus, 12));
            events.setOnAction(e -> openEventsWindow());
            menuD2Tools.getItems().setAll(isXIsNot, diffAndChanges, events);
            if (menuD2Tools.getTooltip() == null) {
                menuD2Tools.setTooltip(new Tooltip("Open D2 tools menu"));
            }
        }
    }

    /**
     * Same pattern as configureD2Tools, for the single D3 tool.
     */
    private void configureD3Tools() {
        if (menuD3Tools != null) {
            MenuItem containment = new MenuItem("Containment Window", icon(icTable, 12));
            containment.setOnAction(e -> openContainmentWindow());
            menuD3Tools.getItems().setAll(containment);
            if (menuD3Tools.getTooltip() == null) {
                menuD3Tools.setTooltip(new Tooltip("Open D3 tools menu"));
            }
        }
    }

    /**
     * Same pattern as configureD2Tools, for the two D4 tools.
     */
    private void configureD4Tools() {
        if (menuD4Tools != null) {
            MenuItem ishikawa = new MenuItem("Ishikawa", icon(icTable, 12));
            ishikawa.setOnAction(e -> openIshikawaWindow());
            MenuItem fiveWhys = new MenuItem("5-Why", icon(icSearch, 12));
            fiveWhys.setOnAction(e -> openFiveWhysWindow());
            menuD4Tools.getItems().setAll(ishikawa, fiveWhys);
            if (menuD4Tools.getTooltip() == null) {
                menuD4Tools.setTooltip(new Tooltip("Open D4 tools menu"));
            }
        }
    }

    /**
     * Loads the tool layout and hands its controller the same report, a save action that runs this
     * window's save without closing, and this window's dirty marker. The dialog is modal to its
     * owner, and showAndWait blocks until it closes. An IOException from loading is shown as an
     * error alert. Without a report nothing happens.
     */
    private void openIsXIsNotWindow() {
        if (report == null) {
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velletor/ToBeNotToBeWindow.fxml"));
            Parent ui = loader.load();
            ToBeNotToBeWindowController controller = loader.getController();
            Stage dialog = new Stage(StageStyle.DECORATED);
            // The tool controller gets its own dialog stage as owner, so its close handling
            // applies to the dialog and not to this window.
            controller.setOwnerStage(dialog);
            controller.setSaveAction(() -> performSave(false));
            controller.setDirtyHook(this::markDirty);
            controller.setEightD(report);
            dialog.setTitle("Is x Is Not");
            // Prefers the owner stage and falls back to the window of this layout's scene. Without
            // either, the dialog has no owner.
            Window owner = ownerStage;
            if (owner == null && root != null && root.getScene() != null) {
                owner = root.getScene().getWindow();
            }
            if (owner != null) {
                dialog.initOwner(owner);
            }
            // WINDOW_MODAL blocks input to the owner window only, not to other windows of the
            // application.
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.setResizable(false);
            dialog.setScene(new Scene(ui));
            // Called after the scene is set, so sizeToScene measures the loaded content.
            sizeDialogToContent(dialog, ui);
            dialog.showAndWait();
        } catch (IOException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Window error");
            alert.setHeaderText("Failed to open Is x Is Not");
            alert.setContentText(ex.getMessage());
            if (ownerStage != null) {
                alert.initOwner(ownerStage);
            }
            alert.showAndWait();
        }
    }

    /**
     * Same flow as openIsXIsNotWindow, for the difference and change analysis tool.
     */
    private void openDifferenceAndChangeAnalysisWindow() {
        if (report == null) {
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velletor/DifferenceAndChangeAnalysisWindow.fxml"));
            Parent ui = loader.load();
            DifferenceAndChangeAnalysisWindowController controller = loader.getController();
            Stage dialog = new Stage(StageStyle.DECORATED);
            controller.setOwnerStage(dialog);
            controller.setSaveAction(() -> performSave(false));
            controller.setDirtyHook(this::markDirty);
            controller.setEightD(report);
            dialog.setTitle("Difference and Change Analysis");
            Window owner = ownerStage;
            if (owner == null && root != null && root.getScene() != null) {
                owner = root.getScene().getWindow();
            }
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.setResizable(false);
            dialog.setScene(new Scene(ui));
            sizeDialogToContent(dialog, ui);
            dialog.showAndWait();
        } catch (IOException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Window error");
            alert.setHeaderText("Failed to open Difference and Change Analysis");
            alert.setContentText(ex.getMessage());
            if (ownerStage != null) {
                alert.initOwner(ownerStage);
            }
            alert.showAndWait();
        }
    }

    /**
     * Same flow as openIsXIsNotWindow, for the events tool.
     */
    private void openEventsWindow() {
        if (report == null) {
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velletor/EventsWindow.fxml"));
            Parent ui = loader.load();
            EventsWindowController controller = loader.getController();
            Stage dialog = new Stage(StageStyle.DECORATED);
            controller.setOwnerStage(dialog);
            controller.setSaveAction(() -> performSave(false));
            controller.setDirtyHook(this::markDirty);
            controller.setEightD(report);
            dialog.setTitle("Events");
            Window owner = ownerStage;
            if (owner == null && root != null && root.getScene() != null) {
                owner = root.getScene().getWindow();
            }
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.setResizable(false);
            dialog.setScene(new Scene(ui));
            sizeDialogToContent(dialog, ui);
            dialog.showAndWait();
        } catch (IOException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Window error");
            alert.setHeaderText("Failed to open Events");
            alert.setContentText(ex.getMessage());
            if (ownerStage != null) {
                alert.initOwner(ownerStage);
            }
            alert.showAndWait();
        }
    }

    /**
     * Same flow as openIsXIsNotWindow, for the Ishikawa tool, except that open cell edits are
     * committed first.
     */
    private void openIshikawaWindow() {
        if (report == null) {
            return;
        }
        // Commits any cell still being edited so the tool sees the latest table values, such as a
        // possible cause that was typed but not yet confirmed.
        commitPendingEdits();
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velletor/IshikawaWindow.fxml"));
            Parent ui = loader.load();
            IshikawaWindowController controller = loader.getController();
            Stage dialog = new Stage(StageStyle.DECORATED);
            controller.setOwnerStage(dialog);
            controller.setSaveAction(() -> performSave(false));
            controller.setDirtyHook(this::markDirty);
            controller.setEightD(report);
            dialog.setTitle("Ishikawa");
            Window owner = ownerStage;
            if (owner == null && root != null && root.getScene() != null) {
                owner = root.getScene().getWindow();
            }
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.setResizable(false);
            dialog.setScene(new Scene(ui));
            sizeDialogToContent(dialog, ui);
            dialog.showAndWait();
        } catch (IOException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Window error");
            alert.setHeaderText("Failed to open Ishikawa");
            alert.setContentText(ex.getMessage());
            if (ownerStage != null) {
                alert.initOwner(ownerStage);
            }
            alert.showAndWait();
        }
    }

    /**
     * Same flow as openIshikawaWindow, for the 5-Why tool, including the commit of open cell
     * edits.
     */
    private void openFiveWhysWindow() {
        if (report == null) {
            return;
        }
        commitPendingEdits();
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velletor/FiveWhys.fxml"));
            Parent ui = loader.load();
            FiveWhysWindowController controller = loader.getController();
            Stage dialog = new Stage(StageStyle.DECORATED);
            controller.setOwnerStage(dialog);
            controller.setSaveAction(() -> performSave(false));
            controller.setDirtyHook(this::markDirty);
            controller.setEightD(report);
            dialog.setTitle("5-Why");
            Window owner = ownerStage;
            if (owner == null && root != null && root.getScene() != null) {
                owner = root.getScene().getWindow();
            }
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.setResizable(false);
            dialog.setScene(new Scene(ui));
            sizeDialogToContent(dialog, ui);
            dialog.showAndWait();
        } catch (IOException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Window error");
            alert.setHeaderText("Failed to open 5-Why");
            alert.setContentText(ex.getMessage());
            if (ownerStage != null) {
                alert.initOwner(ownerStage);
            }
            alert.showAndWait();
        }
    }

    /**
     * Same flow as openIsXIsNotWindow, for the containment tool, without committing open cell
     * edits first.
     */
    private void openContainmentWindow() {
        if (report == null) {
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velletor/ContainmentWindow.fxml"));
            Parent ui = loader.load();
            ContainmentWindowController controller = loader.getController();
            Stage dialog = new Stage(StageStyle.DECORATED);
            controller.setOwnerStage(dialog);
            controller.setSaveAction(() -> performSave(false));
            controller.setDirtyHook(this::markDirty);
            controller.setEightD(report);
            dialog.setTitle("Containment");
            Window owner = ownerStage;
            if (owner == null && root != null && root.getScene() != null) {
                owner = root.getScene().getWindow();
            }
            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.setResizable(false);
            dialog.setScene(new Scene(ui));
            sizeDialogToContent(dialog, ui);
            dialog.showAndWait();
        } catch (IOException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Window error");
            alert.setHeaderText("Failed to open Containment");
            alert.setContentText(ex.getMessage());
            if (ownerStage != null) {
                alert.initOwner(ownerStage);
            }
            alert.showAndWait();
        }
    }

    /**
     * Uses the content's preferred size as the dialog's minimum, then fits the dialog to its scene
     * and centres it. Only positive sizes apply: a layout with prefWidth 800 gives a minimum width
     * of 800, while an unset prefWidth (USE_COMPUTED_SIZE, -1) sets no minimum. Content that is
     * not a Region is only fitted and centred.
     */
    private void sizeDialogToContent(Stage dialog, Parent content) {
        if (dialog == null || content == null) {
            return;
        }
        if (content instanceof Region region) {
            double prefW = region.getPrefWidth();
            double prefH = region.getPrefHeight();
            if (prefW > 0) {
                dialog.setMinWidth(prefW);
            }
            if (prefH > 0) {
                dialog.setMinHeight(prefH);
            }
        }
        dialog.sizeToScene();
        dialog.centerOnScreen();
    }

    /**
     * Appends a blank member and, when possible, selects and starts editing the first editable
     * column of its row so typing can begin at once. When no editable column is found, the member
     * is only selected. Nothing happens without a report.
     */
    private void addTeamMember() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getTeamMembers() == null) {
            return;
        }
        EightDTeamMember member = new EightDTeamMember();
        report.getTeamMembers().add(member);
        if (tblTeamMembers != null) {
            int rowIndex = report.getTeamMembers().indexOf(member);
            TableColumn<EightDTeamMember, ?> col = firstEditableTeamColumn();
            if (rowIndex >= 0) {
                if (col != null) {
                    // Selection, focus and edit all target the same cell, and edit opens the text
                    // field in that cell.
                    tblTeamMembers.getSelectionModel().clearAndSelect(rowIndex, col);
                    if (tblTeamMembers.getFocusModel() != null) {
                        tblTeamMembers.getFocusModel().focus(rowIndex, col);
                    }
                    tblTeamMembers.edit(rowIndex, col);
                } else {
                    tblTeamMembers.getSelectionModel().select(member);
                }
            } else {
                tblTeamMembers.getSelectionModel().select(member);
            }
            // Brings the new row into view even if editing did not start.
            tblTeamMembers.scrollTo(member);
        }
        updateRemoveTeamMemberState();
        markDirty();
    }

    /**
     * Removes the selected member object from the report, and the table updates because it shows
     * the same list. Nothing happens without a selection.
     */
    private void removeSelectedTeamMember() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getTeamMembers() == null || tblTeamMembers == null) {
            return;
        }
        EightDTeamMember selected = tblTeamMembers.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        report.getTeamMembers().remove(selected);
        updateRemoveTeamMemberState();
        markDirty();
    }

    /**
     * Same as addTeamMember, for containment actions, starting at the first editable containment
     * column.
     */
    private void addContainmentAction() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getContainmentActions() == null) {
            return;
        }
        EightDContainmentAction action = new EightDContainmentAction();
        report.getContainmentActions().add(action);
        if (tblContainmentActions != null) {
            int rowIndex = report.getContainmentActions().indexOf(action);
            TableColumn<EightDContainmentAction, ?> col = firstEditableContainmentColumn();
            if (rowIndex >= 0) {
                if (col != null) {
                    tblContainmentActions.getSelectionModel().clearAndSelect(rowIndex, col);
                    if (tblContainmentActions.getFocusModel() != null) {
                        tblContainmentActions.getFocusModel().focus(rowIndex, col);
                    }
                    tblContainmentActions.edit(rowIndex, col);
                } else {
                    tblContainmentActions.getSelectionModel().select(action);
                }
            } else {
                tblContainmentActions.getSelectionModel().select(action);
            }
            tblContainmentActions.scrollTo(action);
        }
        updateRemoveContainmentActionState();
        markDirty();
    }

    /**
     * Same as removeSelectedTeamMember, for containment actions.
     */
    private void removeSelectedContainmentAction() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getContainmentActions() == null || tblContainmentActions == null) {
            return;
        }
        EightDContainmentAction selected = tblContainmentActions.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        report.getContainmentActions().remove(selected);
        updateRemoveContainmentActionState();
        markDirty();
    }

    /**
     * Same as addTeamMember, for D5 corrective actions.
     */
    private void addD5CorrectiveAction() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getCorrectiveActions() == null) {
            return;
        }
        EightDCorrectiveAction action = new EightDCorrectiveAction();
        report.getCorrectiveActions().add(action);
        if (tblD5CorrectiveActions != null) {
            int rowIndex = report.getCorrectiveActions().indexOf(action);
            TableColumn<EightDCorrectiveAction, ?> col = firstEditableD5CorrectiveColumn();
            if (rowIndex >= 0) {
                if (col != null) {
                    tblD5CorrectiveActions.getSelectionModel().clearAndSelect(rowIndex, col);
                    if (tblD5CorrectiveActions.getFocusModel() != null) {
                        tblD5CorrectiveActions.getFocusModel().focus(rowIndex, col);
                    }
                    tblD5CorrectiveActions.edit(rowIndex, col);
                } else {
                    tblD5CorrectiveActions.getSelectionModel().select(action);
                }
            } else {
                tblD5CorrectiveActions.getSelectionModel().select(action);
            }
            tblD5CorrectiveActions.scrollTo(action);
        }
        updateRemoveD5CorrectiveActionState();
        markDirty();
    }

    /**
     * Same as removeSelectedTeamMember, for D5 corrective actions.
     */
    private void removeSelectedD5CorrectiveAction() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getCorrectiveActions() == null || tblD5CorrectiveActions == null) {
            return;
        }
        EightDCorrectiveAction selected = tblD5CorrectiveActions.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        report.getCorrectiveActions().remove(selected);
        updateRemoveD5CorrectiveActionState();
        markDirty();
    }

    /**
     * Same as addTeamMember, for D6 verifications.
     */
    private void addD6Verification() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getEffectivenessVerifications() == null) {
            return;
        }
        EightDEffectivenessVerification verification = new EightDEffectivenessVerification();
        report.getEffectivenessVerifications().add(verification);
        if (tblD6EffectivenessVerifications != null) {
            int rowIndex = report.getEffectivenessVerifications().indexOf(verification);
            TableColumn<EightDEffectivenessVerification, ?> col = firstEditableD6VerificationColumn();
            if (rowIndex >= 0) {
                if (col != null) {
                    tblD6EffectivenessVerifications.getSelectionModel().clearAndSelect(rowIndex, col);
                    if (tblD6EffectivenessVerifications.getFocusModel() != null) {
                        tblD6EffectivenessVerifications.getFocusModel().focus(rowIndex, col);
                    }
                    tblD6EffectivenessVerifications.edit(rowIndex, col);
                } else {
                    tblD6EffectivenessVerifications.getSelectionModel().select(verification);
                }
            } else {
                tblD6EffectivenessVerifications.getSelectionModel().select(verification);
            }
            tblD6EffectivenessVerifications.scrollTo(verification);
        }
        updateRemoveD6VerificationState();
        markDirty();
    }

    /**
     * Same as removeSelectedTeamMember, for D6 verifications.
     */
    private void removeSelectedD6Verification() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getEffectivenessVerifications() == null || tblD6EffectivenessVerifications == null) {
            return;
        }
        EightDEffectivenessVerification selected = tblD6EffectivenessVerifications.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        report.getEffectivenessVerifications().remove(selected);
        updateRemoveD6VerificationState();
        markDirty();
    }

    /**
     * Same as addTeamMember, for D7 preventive actions.
     */
    private void addD7PreventiveAction() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getPreventiveActions() == null) {
            return;
        }
        EightDPreventiveAction action = new EightDPreventiveAction();
        report.getPreventiveActions().add(action);
        if (tblD7PreventiveActions != null) {
            int rowIndex = report.getPreventiveActions().indexOf(action);
            TableColumn<EightDPreventiveAction, ?> col = firstEditableD7PreventiveActionColumn();
            if (rowIndex >= 0) {
                if (col != null) {
                    tblD7PreventiveActions.getSelectionModel().clearAndSelect(rowIndex, col);
                    if (tblD7PreventiveActions.getFocusModel() != null) {
                        tblD7PreventiveActions.getFocusModel().focus(rowIndex, col);
                    }
                    tblD7PreventiveActions.edit(rowIndex, col);
                } else {
                    tblD7PreventiveActions.getSelectionModel().select(action);
                }
            } else {
                tblD7PreventiveActions.getSelectionModel().select(action);
            }
            tblD7PreventiveActions.scrollTo(action);
        }
        updateRemoveD7PreventiveActionState();
        markDirty();
    }

    /**
     * Same as removeSelectedTeamMember, for D7 preventive actions.
     */
    private void removeSelectedD7PreventiveAction() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || report.getPreventiveActions() == null || tblD7PreventiveActions == null) {
            return;
        }
        EightDPreventiveAction selected = tblD7PreventiveActions.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        report.getPreventiveActions().remove(selected);
        updateRemoveD7PreventiveActionState();
        markDirty();
    }

    /**
     * With no report the list passed in is null, so addStringEntry does nothing. The other cause
     * wrappers below follow the same rule.
     */
    private void addD4MethodCause() {
        addStringEntry(report == null ? null : report.getPossibleCausesMethod(), tblD4MethodCauses, colD4MethodCause, this::updateRemoveD4MethodCauseState);
    }

    private void removeSelectedD4MethodCause() {
        removeSelectedStringEntry(report == null ? null : report.getPossibleCausesMethod(), tblD4MethodCauses, this::updateRemoveD4MethodCauseState);
    }

    private void startEditingSelectedD4MethodCause() {
        startEditingSelectedStringEntry(tblD4MethodCauses, colD4MethodCause);
    }

    private void addD4MachineCause() {
        addStringEntry(report == null ? null : report.getPossibleCausesMachine(), tblD4MachineCauses, colD4MachineCause, this::updateRemoveD4MachineCauseState);
    }

    private void removeSelectedD4MachineCause() {
        removeSelectedStringEntry(report == null ? null : report.getPossibleCausesMachine(), tblD4MachineCauses, this::updateRemoveD4MachineCauseState);
    }

    private void startEditingSelectedD4MachineCause() {
        startEditingSelectedStringEntry(tblD4MachineCauses, colD4MachineCause);
    }

    private void addD4MaterialCause() {
        addStringEntry(report == null ? null : report.getPossibleCausesMaterial(), tblD4MaterialCauses, colD4MaterialCause, this::updateRemoveD4MaterialCauseState);
    }

    private void removeSelectedD4MaterialCause() {
        removeSelectedStringEntry(report == null ? null : report.getPossibleCausesMaterial(), tblD4MaterialCauses, this::updateRemoveD4MaterialCauseState);
    }

    private void startEditingSelectedD4MaterialCause() {
        startEditingSelectedStringEntry(tblD4MaterialCauses, colD4MaterialCause);
    }

    private void addD4ManpowerCause() {
        addStringEntry(report == null ? null : report.getPossibleCausesManpower(), tblD4ManpowerCauses, colD4ManpowerCause, this::updateRemoveD4ManpowerCauseState);
    }

    private void removeSelectedD4ManpowerCause() {
        removeSelectedStringEntry(report == null ? null : report.getPossibleCausesManpower(), tblD4ManpowerCauses, this::updateRemoveD4ManpowerCauseState);
    }

    private void startEditingSelectedD4ManpowerCause() {
        startEditingSelectedStringEntry(tblD4ManpowerCauses, colD4ManpowerCause);
    }

    /**
     * Appends an empty string and starts editing it in the given column, then refreshes the delete
     * button and marks dirty. The new entry is always the last element, so a list with three
     * entries gets it at index 3.
     */
    private void addStringEntry(ObservableList<String> items, TableView<String> table, TableColumn<String, ?> firstColumn, Runnable updateState) {
        if (!ensureEditPermission()) {
            return;
        }
        if (items == null || table == null) {
            return;
        }
        // The empty entry is stored at once. If the edit is then cancelled, it stays in the list
        // as an empty string.
        items.add("");
        int rowIndex = items.size() - 1;
        if (rowIndex >= 0) {
            if (firstColumn != null) {
                table.getSelectionModel().clearAndSelect(rowIndex, firstColumn);
                if (table.getFocusModel() != null) {
                    table.getFocusModel().focus(rowIndex, firstColumn);
                }
                table.edit(rowIndex, firstColumn);
            } else {
                table.getSelectionModel().select(rowIndex);
            }
            table.scrollTo(rowIndex);
        }
        if (updateState != null) {
            updateState.run();
        }
        markDirty();
    }

    /**
     * Removes by selected index rather than by value, because cause lists may hold equal strings.
     * With ["x", "x"] and row 1 selected, only index 1 goes, whereas removing by value would drop
     * index 0.
     */
    private void removeSelectedStringEntry(ObservableList<String> items, TableView<String> table, Runnable updateState) {
        if (!ensureEditPermission()) {
            return;
        }
        if (items == null || table == null) {
            return;
        }
        int index = table.getSelectionModel().getSelectedIndex();
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.remove(index);
        if (updateState != null) {
            updateState.run();
        }
        markDirty();
    }

    /**
     * Starts editing the selected row in the given column. Focus is requested first so the edit
     * field receives the keyboard. With no selection it does nothing.
     */
    private void startEditingSelectedStringEntry(TableView<String> table, TableColumn<String, ?> column) {
        if (!ensureEditPermission()) {
            return;
        }
        if (table == null || column == null) {
            return;
        }
        int rowIndex = table.getSelectionModel().getSelectedIndex();
        if (rowIndex < 0) {
            return;
        }
        table.requestFocus();
        table.getSelectionModel().clearAndSelect(rowIndex, column);
        if (table.getFocusModel() != null) {
            table.getFocusModel().focus(rowIndex, column);
        }
        table.edit(rowIndex, column);
    }

    /**
     * Lets the user pick several image files, copies each one into managed storage under the
     * current project id and adds one image entry per new stored identifier. Files that are not
     * regular files, or that yield a blank identifier, are skipped. A copy failure shows an alert
     * for that file and the loop moves on. Each add fires the image list listener, which rebuilds
     * the tiles.
     */
    private void onAddImage() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null) {
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Add images");
        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"));
        // Same owner fallback as resolveWindow, written inline.
        Window owner = ownerStage != null ? ownerStage : (root != null && root.getScene() != null ? root.getScene().getWindow() : null);
        List<File> files = chooser.showOpenMultipleDialog(owner);
        if (files == null || files.isEmpty()) {
            return;
        }
        boolean addedAny = false;
        // Resolved once for the whole batch, and it may be null.
        String projectId = resolveProjectIdForStorage();
        for (File file : files) {
            if (file == null || !file.isFile()) {
                continue;
            }
            try {
                String persistedIdentifier = EightDImageStorage.storeCopy(projectId, file);
                if (persistedIdentifier == null || persistedIdentifier.isBlank()) {
                    continue;
                }
                // Compared with existing entries without regard to case, so an identifier that
                // differs only in letter case from one already listed is not added twice.
                boolean exists = report.getImages().stream()
                        .anyMatch(img -> persistedIdentifier.equalsIgnoreCase(img.getPath()));
                if (!exists) {
                    report.getImages().add(new EightDImage(persistedIdentifier));
                    addedAny = true;
                }
            } catch (IOException ex) {
                showImageCopyError(file, ex);
            }
        }
        // Marked dirty only when at least one image was actually added.
        if (addedAny) {
            markDirty();
        }
    }

    /**
     * Returns null when no provider is set or when the provider throws, so a failing provider is
     * treated the same as a missing one.
     */
    private String resolveProjectIdForStorage() {
        if (projectIdProvider == null) {
            return null;
        }
        try {
            return projectIdProvider.get();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Shows the source path and the exception message, with placeholders when the file or the
     * exception is missing.
     */
    private void showImageCopyError(File file, Exception ex) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Image add error");
        alert.setHeaderText("Failed to copy image");
        String source = file == null ? "<unknown>" : file.getAbsolutePath();
        String message = ex == null ? "Unknown error." : ex.getMessage();
        alert.setContentText("Source: " + source + "\nReason: " + message);
        if (ownerStage != null) {
            alert.initOwner(ownerStage);
        }
        alert.showAndWait();
    }

    /**
     * Removes the selected image from the report, then tries to delete its stored file if nothing
     * else uses it.
     */
    private void onRemoveImage() {
        if (!ensureEditPermission()) {
            return;
        }
        if (report == null || selectedImage == null) {
            return;
        }
        // Read before removal, because removing fires the list listener, which rebuilds the tiles
        // and moves selectedImage to another image or to null.
        String persistedIdentifier = selectedImage.getPath();
        report.getImages().remove(selectedImage);
        deleteManagedImageIfUnreferenced(persistedIdentifier);
        markDirty();
    }

    /**
     * Deletes the stored file only when the identifier is a managed one, the other reports can be
     * checked, and none of them still lists it.
     */
    private void deleteManagedImageIfUnreferenced(String persistedIdentifier) {
        if (!EightDImageStorage.isManagedIdentifier(persistedIdentifier)) {
            return;
        }
        // Be conservative: if we can't verify other 8D references, keep the file.
        if (!canCheckOtherEightDReferences()) {
            return;
        }
        if (isImageStillReferenced(persistedIdentifier)) {
            return;
        }
        EightDImageStorage.deleteManagedFile(persistedIdentifier);
    }

    private boolean canCheckOtherEightDReferences() {
        return eightDReportsProvider != null;
    }

    /**
     * Scans every report from the provider, skipping null reports, lists and paths, and matches
     * paths without regard to case, so "abc" and "ABC" count as the same file. A blank identifier,
     * or an empty or null list, counts as unreferenced. A provider that throws counts as still
     * referenced.
     */
    private boolean isImageStillReferenced(String persistedIdentifier) {
        if (persistedIdentifier == null || persistedIdentifier.isBlank()) {
            return false;
        }
        List<EightD> reports;
        try {
            reports = eightDReportsProvider.get();
        } catch (Exception ex) {
            // Be conservative: if we can't verify references, keep the file.
            return true;
        }
        if (reports == null || reports.isEmpty()) {
            return false;
        }
        for (EightD candidate : reports) {
            if (candidate == null || candidate.getImages() == null) {
                continue;
            }
            for (EightDImage image : candidate.getImages()) {
                if (image == null || image.getPath() == null) {
                    continue;
                }
                if (persistedIdentifier.equalsIgnoreCase(image.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Throws away all tiles and builds one per image in list order. The current selection is kept
     * if that image is still in the list; otherwise the first image is selected. An empty or
     * missing list clears the selection and the preview.
     */
    private void refreshImageTiles() {
        if (tileImages == null) {
            return;
        }
        tileImages.getChildren().clear();
        imageTiles.clear();
        if (report == null || report.getImages() == null || report.getImages().isEmpty()) {
            selectImage(null);
            updateRemoveImageState();
            return;
        }
        for (EightDImage image : report.getImages()) {
            StackPane tile = buildImageTile(image);
            imageTiles.put(image, tile);
            tileImages.getChildren().add(tile);
        }
        // Looked up in the freshly rebuilt map, where an image just removed from the list is no
        // longer a key.
        if (selectedImage != null && imageTiles.containsKey(selectedImage)) {
            applySelectionStyles();
            updateSelectedImageView();
        } else {
            selectImage(report.getImages().get(0));
        }
    }

    /**
     * Min and max are pinned to the preferred size, so every tile is exactly 120 by 90. The
     * transparent 2-pixel border takes the same space as the selection border, so selecting a tile
     * does not shift the layout. Clicking anywhere on the tile selects its image.
     */
    private StackPane buildImageTile(EightDImage image) {
        StackPane tile = new StackPane();
        tile.setPrefSize(120, 90);
        tile.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        tile.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        tile.setStyle("-fx-border-color: transparent; -fx-border-width: 2; -fx-padding: 2; -fx-background-color: #f6f6f6;");
        Node content = buildImagePreviewNode(image);
        if (content != null) {
            tile.getChildren().add(content);
        }
        tile.setOnMouseClicked(e -> selectImage(image));
        return tile;
    }

    /**
     * Returns a thumbnail view or a short label. "No image" covers a missing entry or path,
     * "Missing" covers a stored file that cannot be found, and "Invalid" covers a failed load.
     */
    private Node buildImagePreviewNode(EightDImage image) {
        if (image == null) {
            return new Label("No image");
        }
        String path = image.getPath();
        if (path == null || path.isBlank()) {
            return new Label("No image");
        }
        File file = EightDImageStorage.resolveStoredFile(path);
        if (file == null || !file.exists()) {
            return new Label("Missing");
        }
        try {
            // Loads the image at most 120 by 90 with the ratio kept, smoothed and in the
            // background. The view is fitted to 110 by 80, which fits inside the tile: taking 2
            // pixels of border and 2 of padding from each side leaves 112 of the 120 width and 82
            // of the 90 height.
            Image img = new Image(file.toURI().toString(), 120, 90, true, true, true);
            if (img.isError()) {
                return new Label("Invalid");
            }
            ImageView view = new ImageView(img);
            view.setPreserveRatio(true);
            view.setFitWidth(110);
            view.setFitHeight(80);
            view.setSmooth(true);
            return view;
        } catch (Exception ex) {
            return new Label("Invalid");
        }
    }

    /**
     * Accepts null to clear the selection. Tile borders, the large preview and the remove button
     * are updated together.
     */
    private void selectImage(EightDImage image) {
        selectedImage = image;
        applySelectionStyles();
        updateSelectedImageView();
        updateRemoveImageState();
    }

    /**
     * Gives the selected tile a blue border and every other tile a transparent border of the same
     * width.
     */
    private void applySelectionStyles() {
        for (Map.Entry<EightDImage, StackPane> entry : imageTiles.entrySet()) {
            boolean selected = entry.getKey() != null && entry.getKey().equals(selectedImage);
            StackPane tile = entry.getValue();
            if (tile == null) {
                continue;
            }
            if (selected) {
                tile.setStyle("-fx-border-color: #2a74f5; -fx-border-width: 2; -fx-padding: 2; -fx-background-color: #f6f6f6;");
            } else {
                tile.setStyle("-fx-border-color: transparent; -fx-border-width: 2; -fx-padding: 2; -fx-background-color: #f6f6f6;");
            }
        }
    }

    /**
     * Loads the full-size image, not a thumbnail. A missing path, a missing file or a load error
     * leaves the preview empty.
     */
    private void updateSelectedImageView() {
        if (imgSelected == null) {
            return;
        }
        if (selectedImage == null) {
            imgSelected.setImage(null);
            return;
        }
        String path = selectedImage.getPath();
        if (path == null || path.isBlank()) {
            imgSelected.setImage(null);
            return;
        }
        File file = EightDImageStorage.resolveStoredFile(path);
        if (file == null || !file.exists()) {
            imgSelected.setImage(null);
            return;
        }
        try {
            Image image = new Image(file.toURI().toString());
            imgSelected.setImage(image.isError() ? null : image);
        } catch (Exception ex) {
            imgSelected.setImage(null);
        }
    }

    /**
     * The remove button is enabled only while an image is selected.
     */
    private void updateRemoveImageState() {
        if (btnRemoveImage != null) {
            btnRemoveImage.setDisable(selectedImage == null);
        }
    }

    /**
     * Makes a team column display and edit one string property of each member. Setting
     * onEditCommit replaces the column's default commit behaviour, so the handler writes the value
     * itself, stores null as an empty string and marks dirty, because the list listener does not
     * see field edits.
     */
    private void stringColumn(TableColumn<EightDTeamMember, String> col,
                              Function<EightDTeamMember, StringProperty> prop) {
        if (col == null || prop == null) {
            return;
        }
        col.setEditable(true);
        col.setCellValueFactory(c -> prop.apply(c.getValue()));
        col.setCellFactory(TextFieldTableCell.forTableColumn());
        col.setOnEditCommit(e -> {
            EightDTeamMember row = e.getRowValue();
            if (row != null) {
                String newValue = e.getNewValue() == null ? "" : e.getNewValue();
                prop.apply(row).set(newValue);
            }
            markDirty();
        });
    }

    /**
     * Same as stringColumn, for containment text columns.
     */
    private void containmentStringColumn(TableColumn<EightDContainmentAction, String> col,
                                         Function<EightDContainmentAction, StringProperty> prop) {
        if (col == null || prop == null) {
            return;
        }
        col.setEditable(true);
        col.setCellValueFactory(c -> prop.apply(c.getValue()));
        col.setCellFactory(TextFieldTableCell.forTableColumn());
        col.setOnEditCommit(e -> {
            EightDContainmentAction row = e.getRowValue();
            if (row != null) {
                String newValue = e.getNewValue() == null ? "" : e.getNewValue();
                prop.apply(row).set(newValue);
            }
            markDirty();
        });
    }

    /**
     * Date variant of containmentStringColumn. Unlike text, a null date is stored unchanged, so
     * clearing the picker clears the report date.
     */
    private void containmentDateColumn(TableColumn<EightDContainmentAction, LocalDate> col,
                                       Function<EightDContainmentAction, ObjectProperty<LocalDate>> prop) {
        if (col == null || prop == null) {
            return;
        }
        col.setEditable(true);
        col.setCellValueFactory(c -> prop.apply(c.getValue()));
        // Each cell gets its own picker instance.
        col.setCellFactory(c -> new LocalDatePickerTableCell<>());
        col.setOnEditCommit(e -> {
            EightDContainmentAction row = e.getRowValue();
            if (row != null) {
                prop.apply(row).set(e.getNewValue());
            }
            markDirty();
        });
    }

    /**
     * Same as stringColumn, for D5 text columns.
     */
    private void correctiveStringColumn(TableColumn<EightDCorrectiveAction, String> col,
                                        Function<EightDCorrectiveAction, StringProperty> prop) {
        if (col == null || prop == null) {
            return;
        }
        col.setEditable(true);
        col.setCellValueFactory(c -> prop.apply(c.getValue()));
        col.setCellFactory(TextFieldTableCell.forTableColumn());
        col.setOnEditCommit(e -> {
            EightDCorrectiveAction row = e.getRowValue();
            if (row != null) {
                String newValue = e.getNewValue() == null ? "" : e.getNewValue();
                prop.apply(row).set(newValue);
            }
            markDirty();
        });
    }

    /**
     * Same as containmentDateColumn, for D5 date columns.
     */
    private void correctiveDateColumn(TableColumn<EightDCorrectiveAction, LocalDate> col,
                                      Function<EightDCorrectiveAction, ObjectProperty<LocalDate>> prop) {
        if (col == null || prop == null) {
            return;
        }
        col.setEditable(true);
        col.setCellValueFactory(c -> prop.apply(c.getValue()));
        col.setCellFactory(c -> new LocalDatePickerTableCell<>());
        col.setOnEditCommit(e -> {
            EightDCorrectiveAction row = e.getRowValue();
            if (row != null) {
                prop.apply(row).set(e.getNewValue());
            }
            markDirty();
        });
    }

    /**
     * Same as stringColumn, for D6 text columns.
     */
    private void d6StringColumn(TableColumn<EightDEffectivenessVerification, String> col,
                                Function<EightDEffectivenessVerification, StringProperty> prop) {
        if (col == null || prop == null) {
            return;
        }
        col.setEditable(true);
        col.setCellValueFactory(c -> prop.apply(c.getValue()));
        col.setCellFactory(TextFieldTableCell.forTableColumn());
        col.setOnEditCommit(e -> {
            EightDEffectivenessVerification row = e.getRowValue();
            if (row != null) {
                String newValue = e.getNewValue() == null ? "" : e.getNewValue();
                prop.apply(row).set(newValue);
            }
            markDirty();
        });
    }

    /**
     * Same as containmentDateColumn, for the D6 date column.
     */
    private void d6DateColumn(TableColumn<EightDEffectivenessVerification, LocalDate> col,
                              Function<EightDEffectivenessVerification, ObjectProperty<LocalDate>> prop) {
        if (col == null || prop == null) {
            return;
        }
        col.setEditable(true);
        col.setCellValueFactory(c -> prop.apply(c.getValue()));
        col.setCellFactory(c -> new LocalDatePickerTableCell<>());
        col.setOnEditCommit(e -> {
            EightDEffectivenessVerification row = e.getRowValue();
            if (row != null) {
                prop.apply(row).set(e.getNewValue());
            }
            markDirty();
        });
    }

    /**
     * Same as stringColumn, for D7 text columns.
     */
    private void d7StringColumn(TableColumn<EightDPreventiveAction, String> col,
                                Function<EightDPreventiveAction, StringProperty> prop) {
        if (col == null || prop == null) {
            return;
        }
        col.setEditable(true);
        col.setCellValueFactory(c -> prop.apply(c.getValue()));
        col.setCellFactory(TextFieldTableCell.forTableColumn());
        col.setOnEditCommit(e -> {
            EightDPreventiveAction row = e.getRowValue();
            if (row != null) {
                String newValue = e.getNewValue() == null ? "" : e.getNewValue();
                prop.apply(row).set(newValue);
            }
            markDirty();
        });
    }

    /**
     * Same as containmentDateColumn, for D7 date columns.
     */
    private void d7DateColumn(TableColumn<EightDPreventiveAction, LocalDate> col,
                              Function<EightDPreventiveAction, ObjectProperty<LocalDate>> prop) {
        if (col == null || prop == null) {
            return;
        }
        col.setEditable(true);
        col.setCellValueFactory(c -> prop.apply(c.getValue()));
        col.setCellFactory(c -> new LocalDatePickerTableCell<>());
        col.setOnEditCommit(e -> {
            EightDPreventiveAction row = e.getRowValue();
            if (row != null) {
                prop.apply(row).set(e.getNewValue());
            }
            markDirty();
        });
    }

    /**
     * Opens the editor on the selected row, always in the first editable column rather than in the
     * column the selected cell belongs to. Nothing happens without a selected row or an editable
     * column.
     */
    private void startEditingSelectedTeamMember() {
        if (!ensureEditPermission()) {
            return;
        }
        if (tblTeamMembers == null) {
            return;
        }
        int rowIndex = tblTeamMembers.getSelectionModel().getSelectedIndex();
        if (rowIndex < 0) {
            return;
        }
        TableColumn<EightDTeamMember, ?> col = firstEditableTeamColumn();
        if (col == null) {
            return;
        }
        tblTeamMembers.requestFocus();
        tblTeamMembers.getSelectionModel().clearAndSelect(rowIndex, col);
        if (tblTeamMembers.getFocusModel() != null) {
            tblTeamMembers.getFocusModel().focus(rowIndex, col);
        }
        tblTeamMembers.edit(rowIndex, col);
    }

    /**
     * Same as startEditingSelectedTeamMember, for containment actions.
     */
    private void startEditingSelectedContainmentAction() {
        if (!ensureEditPermission()) {
            return;
        }
        if (tblContainmentActions == null) {
            return;
        }
        int rowIndex = tblContainmentActions.getSelectionModel().getSelectedIndex();
        if (rowIndex < 0) {
            return;
        }
        TableColumn<EightDContainmentAction, ?> col = firstEditableContainmentColumn();
        if (col == null) {
            return;
        }
        tblContainmentActions.requestFocus();
        tblContainmentActions.getSelectionModel().clearAndSelect(rowIndex, col);
        if (tblContainmentActions.getFocusModel() != null) {
            tblContainmentActions.getFocusModel().focus(rowIndex, col);
        }
        tblContainmentActions.edit(rowIndex, col);
    }

    /**
     * Same as startEditingSelectedTeamMember, for D5 corrective actions.
     */
    private void startEditingSelectedD5CorrectiveAction() {
        if (!ensureEditPermission()) {
            return;
        }
        if (tblD5CorrectiveActions == null) {
            return;
        }
        int rowIndex = tblD5CorrectiveActions.getSelectionModel().getSelectedIndex();
        if (rowIndex < 0) {
            return;
        }
        TableColumn<EightDCorrectiveAction, ?> col = firstEditableD5CorrectiveColumn();
        if (col == null) {
            return;
        }
        tblD5CorrectiveActions.requestFocus();
        tblD5CorrectiveActions.getSelectionModel().clearAndSelect(rowIndex, col);
        if (tblD5CorrectiveActions.getFocusModel() != null) {
            tblD5CorrectiveActions.getFocusModel().focus(rowIndex, col);
        }
        tblD5CorrectiveActions.edit(rowIndex, col);
    }

    /**
     * Same as startEditingSelectedTeamMember, for D6 verifications.
     */
    private void startEditingSelectedD6Verification() {
        if (!ensureEditPermission()) {
            return;
        }
        if (tblD6EffectivenessVerifications == null) {
            return;
        }
        int rowIndex = tblD6EffectivenessVerifications.getSelectionModel().getSelectedIndex();
        if (rowIndex < 0) {
            return;
        }
        TableColumn<EightDEffectivenessVerification, ?> col = firstEditableD6VerificationColumn();
        if (col == null) {
            return;
        }
        tblD6EffectivenessVerifications.requestFocus();
        tblD6EffectivenessVerifications.getSelectionModel().clearAndSelect(rowIndex, col);
        if (tblD6EffectivenessVerifications.getFocusModel() != null) {
            tblD6EffectivenessVerifications.getFocusModel().focus(rowIndex, col);
        }
        tblD6EffectivenessVerifications.edit(rowIndex, col);
    }

    /**
     * Same as startEditingSelectedTeamMember, for D7 preventive actions.
     */
    private void startEditingSelectedD7PreventiveAction() {
        if (!ensureEditPermission()) {
            return;
        }
        if (tblD7PreventiveActions == null) {
            return;
        }
        int rowIndex = tblD7PreventiveActions.getSelectionModel().getSelectedIndex();
        if (rowIndex < 0) {
            return;
        }
        TableColumn<EightDPreventiveAction, ?> col = firstEditableD7PreventiveActionColumn();
        if (col == null) {
            return;
        }
        tblD7PreventiveActions.requestFocus();
        tblD7PreventiveActions.getSelectionModel().clearAndSelect(rowIndex, col);
        if (tblD7PreventiveActions.getFocusModel() != null) {
            tblD7PreventiveActions.getFocusModel().focus(rowIndex, col);
        }
        tblD7PreventiveActions.edit(rowIndex, col);
    }

    /**
     * Prefers the name column, then the first editable column in the table's current display
     * order.
     */
    private TableColumn<EightDTeamMember, ?> firstEditableTeamColumn() {
        if (colTeamName != null && colTeamName.isEditable()) {
            return colTeamName;
        }
        if (tblTeamMembers == null) {
            return null;
        }
        for (TableColumn<EightDTeamMember, ?> col : tblTeamMembers.getColumns()) {
            if (col != null && col.isEditable()) {
                return col;
            }
        }
        return null;
    }

    /**
     * Tries the containment columns in a fixed order and returns the first one that is present and
     * editable. Setup makes all of them editable, so the action column normally wins.
     */
    private TableColumn<EightDContainmentAction, ?> firstEditableContainmentColumn() {
        if (colContainmentAction != null && colContainmentAction.isEditable()) {
            return colContainmentAction;
        }
        if (colContainmentResponsiblePerson != null && colContainmentResponsiblePerson.isEditable()) {
            return colContainmentResponsiblePerson;
        }
        if (colContainmentTargetDate != null && colContainmentTargetDate.isEditable()) {
            return colContainmentTargetDate;
        }
        if (colContainmentImplementationDate != null && colContainmentImplementationDate.isEditable()) {
            return colContainmentImplementationDate;
        }
        if (colContainmentMethod != null && colContainmentMethod.isEditable()) {
            return colContainmentMethod;
        }
        if (colContainmentQtyContained != null && colContainmentQtyContained.isEditable()) {
            return colContainmentQtyContained;
        }
        if (colContainmentQtyRejected != null && colContainmentQtyRejected.isEditable()) {
            return colContainmentQtyRejected;
        }
        return null;
    }

    /**
     * Same fixed-order search, over the four D5 columns.
     */
    private TableColumn<EightDCorrectiveAction, ?> firstEditableD5CorrectiveColumn() {
        if (colD5CorrectiveAction != null && colD5CorrectiveAction.isEditable()) {
            return colD5CorrectiveAction;
        }
        if (colD5ResponsiblePerson != null && colD5ResponsiblePerson.isEditable()) {
            return colD5ResponsiblePerson;
        }
        if (colD5TargetDate != null && colD5TargetDate.isEditable()) {
            return colD5TargetDate;
        }
        if (colD5ImplementationDate != null && colD5ImplementationDate.isEditable()) {
            return colD5ImplementationDate;
        }
        return null;
    }

    /**
     * Same fixed-order search, over the three D6 columns.
     */
    private TableColumn<EightDEffectivenessVerification, ?> firstEditableD6VerificationColumn() {
        if (colD6Method != null && colD6Method.isEditable()) {
            return colD6Method;
        }
        if (colD6Result != null && colD6Result.isEditable()) {
            return colD6Result;
        }
        if (colD6Date != null && colD6Date.isEditable()) {
            return colD6Date;
        }
        return null;
    }

    /**
     * Same fixed-order search, over the eight D7 columns.
     */
    private TableColumn<EightDPreventiveAction, ?> firstEditableD7PreventiveActionColumn() {
        if (colD7Product != null && colD7Product.isEditable()) {
            return colD7Product;
        }
        if (colD7Lines != null && colD7Lines.isEditable()) {
            return colD7Lines;
        }
        if (colD7ResponsiblePerson != null && colD7ResponsiblePerson.isEditable()) {
            return colD7ResponsiblePerson;
        }
        if (colD7TargetDate != null && colD7TargetDate.isEditable()) {
            return colD7TargetDate;
        }
        if (colD7ImplementationDate != null && colD7ImplementationDate.isEditable()) {
            return colD7ImplementationDate;
        }
        if (colD7VerificationMethod != null && colD7VerificationMethod.isEditable()) {
            return colD7VerificationMethod;
        }
        if (colD7VerificationResult != null && colD7VerificationResult.isEditable()) {
            return colD7VerificationResult;
        }
        if (colD7VerificationDate != null && colD7VerificationDate.isEditable()) {
            return colD7VerificationDate;
        }
        return null;
    }

    /**
     * Disabled when there is no report, table, selection model or selected row.
     */
    private void updateRemoveTeamMemberState() {
        if (btnDeleteTeamMember == null) {
            return;
        }
        boolean disabled = report == null
                || tblTeamMembers == null
                || tblTeamMembers.getSelectionModel() == null
                || tblTeamMembers.getSelectionModel().getSelectedItem() == null;
        btnDeleteTeamMember.setDisable(disabled);
    }

    /**
     * Same rule as updateRemoveTeamMemberState, for containment actions.
     */
    private void updateRemoveContainmentActionState() {
        if (btnDeleteContainmentAction == null) {
            return;
        }
        boolean disabled = report == null
                || tblContainmentActions == null
                || tblContainmentActions.getSelectionModel() == null
                || tblContainmentActions.getSelectionModel().getSelectedItem() == null;
        btnDeleteContainmentAction.setDisable(disabled);
    }

    /**
     * Same rule as updateRemoveTeamMemberState, for D5 corrective actions.
     */
    private void updateRemoveD5CorrectiveActionState() {
        if (btnDeleteD5CorrectiveAction == null) {
            return;
        }
        boolean disabled = report == null
                || tblD5CorrectiveActions == null
                || tblD5CorrectiveActions.getSelectionModel() == null
                || tblD5CorrectiveActions.getSelectionModel().getSelectedItem() == null;
        btnDeleteD5CorrectiveAction.setDisable(disabled);
    }

    /**
     * Same rule as updateRemoveTeamMemberState, for D6 verifications.
     */
    private void updateRemoveD6VerificationState() {
        if (btnDeleteD6Verification == null) {
            return;
        }
        boolean disabled = report == null
                || tblD6EffectivenessVerifications == null
                || tblD6EffectivenessVerifications.getSelectionModel() == null
                || tblD6EffectivenessVerifications.getSelectionModel().getSelectedItem() == null;
        btnDeleteD6Verification.setDisable(disabled);
    }

    /**
     * Same rule as updateRemoveTeamMemberState, for D7 preventive actions.
     */
    private void updateRemoveD7PreventiveActionState() {
        if (btnDeleteD7PreventiveAction == null) {
            return;
        }
        boolean disabled = report == null
                || tblD7PreventiveActions == null
                || tblD7PreventiveActions.getSelectionModel() == null
                || tblD7PreventiveActions.getSelectionModel().getSelectedItem() == null;
        btnDeleteD7PreventiveAction.setDisable(disabled);
    }

    /**
     * The four cause buttons share updateDeleteButtonState.
     */
    private void updateRemoveD4MethodCauseState() {
        updateDeleteButtonState(btnDeleteD4MethodCause, tblD4MethodCauses);
    }

    private void updateRemoveD4MachineCauseState() {
        updateDeleteButtonState(btnDeleteD4MachineCause, tblD4MachineCauses);
    }

    private void updateRemoveD4MaterialCauseState() {
        updateDeleteButtonState(btnDeleteD4MaterialCause, tblD4MaterialCauses);
    }

    private void updateRemoveD4ManpowerCauseState() {
        updateDeleteButtonState(btnDeleteD4ManpowerCause, tblD4ManpowerCauses);
    }

    /**
     * Checks the selected index rather than the selected item, matching removeSelectedStringEntry,
     * which removes by index.
     */
    private void updateDeleteButtonState(Button button, TableView<String> table) {
        if (button == null) {
            return;
        }
        boolean disabled = report == null
                || table == null
                || table.getSelectionModel() == null
                || table.getSelectionModel().getSelectedIndex() < 0;
        button.setDisable(disabled);
    }

    /**
     * Both save buttons pass the edit check first. Only save-and-exit closes the window, and only
     * after a successful save.
     */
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
     * Exports the report in steps: commit open edits, ask which stages and tools to include, ask
     * for a target file, then write PDF or Excel according to the file's extension. Cancelling
     * either prompt stops without a message. A missing report, an empty stage choice or a failed
     * write shows an error.
     */
    private void onExportReport() {
        if (report == null) {
            showExportError("No 8D report loaded.");
            return;
        }

        // Commits cells still being edited so that the export includes values not yet confirmed.
        commitPendingEdits();

        Optional<EightDExportOptions> optionsOpt = promptExportOptions();
        if (optionsOpt.isEmpty()) {
            return;
        }
        EightDExportOptions options = optionsOpt.get();
        // The options dialog already disables OK while no stage is ticked. This guard stops the
        // export if the returned options still include no stage.
        if (!options.includesAnyStage()) {
            showExportError("Select at least one 8D stage to export.");
            return;
        }

        File target = promptExportTarget();
        if (target == null) {
            return;
        }

        // The logo is optional: with no remembered path, null is passed and the export has no logo.
        Path logoPath = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
        try {
            // The format follows the final name: "claim.XLSX" is lowercased and goes to Excel, and
            // every other name goes to PDF.
            boolean excel = target.getName().toLowerCase().endsWith(".xlsx");
            if (excel) EightDExcelExporter.export(report, options, target.toPath(), logoPath);
            else EightDPdfGenerator.export(report, options, target.toPath(), logoPath);
            showExportInfo((excel ? "Excel" : "PDF") + " exported successfully:\n" + target.getAbsolutePath());
        } catch (IOException | DocumentException ex) {
            String message = ex.getMessage();
            // Uses the exception message, or the exception's simple class name when the message is
            // null or blank.
            showExportError("Failed to export " + (target.getName().toLowerCase().endsWith(".xlsx") ? "Excel" : "PDF") + ": " + (message != null && !message.isBlank() ? message : ex.getClass().getSimpleName()));
        }
    }

    /**
     * Builds the export options dialog with eight stage boxes and six tool boxes, all ticked at
     * first. Each tool box is tied to its stage and is disabled and cleared when that stage is
     * unticked. Ticking the stage again re-enables its tools but leaves them clear. OK is disabled
     * while no stage is ticked, and cancelling or closing gives an empty result.
     */
    private Optional<EightDExportOptions> promptExportOptions() {
        Dialog<EightDExportOptions> dialog = new Dialog<>();
        dialog.setTitle("Export 8D");
        dialog.setHeaderText("Select stages and auxiliary tools to include");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        CheckBox chkD1 = new CheckBox("D1 Team Members");
        CheckBox chkD2 = new CheckBox("D2 Problem Description");
        CheckBox chkD3 = new CheckBox("D3 Containment Actions");
        CheckBox chkD4 = new CheckBox("D4 Possible Causes");
        CheckBox chkD5 = new CheckBox("D5 Corrective Actions");
        CheckBox chkD6 = new CheckBox("D6 Effectiveness Verification");
        CheckBox chkD7 = new CheckBox("D7 Preventive Actions");
        CheckBox chkD8 = new CheckBox("D8 Review and Approvals");

        List<CheckBox> stageChecks = List.of(chkD1, chkD2, chkD3, chkD4, chkD5, chkD6, chkD7, chkD8);
        for (CheckBox checkBox : stageChecks) {
            checkBox.setSelected(true);
        }

        CheckBox chkD2IsNot = new CheckBox("D2 tool: Is x Is Not");
        CheckBox chkD2Diff = new CheckBox("D2 tool: Diff & Changes");
        CheckBox chkD2Events = new CheckBox("D2 tool: Events");
        CheckBox chkD3ContainmentTool = new CheckBox("D3 tool: Containment Window");
        CheckBox chkD4Ishikawa = new CheckBox("D4 tool: Ishikawa");
        CheckBox chkD4FiveWhys = new CheckBox("D4 tool: 5-Why");

        List<CheckBox> toolChecks = List.of(
                chkD2IsNot,
                chkD2Diff,
                chkD2Events,
                chkD3ContainmentTool,
                chkD4Ishikawa,
                chkD4FiveWhys
        );
        for (CheckBox checkBox : toolChecks) {
            checkBox.setSelected(true);
        }

        GridPane content = new GridPane();
        content.setHgap(18);
        content.setVgap(6);
        content.setPadding(new Insets(6, 10, 2, 12));
        // Stage boxes fill rows 1 to 8 of the first column under a heading, and tool boxes fill
        // rows 2 to 7 of the second column.
        content.add(new Label("Stages"), 0, 0);
        content.add(new Label("Auxiliary tools"), 1, 0);

        content.add(chkD1, 0, 1);
        content.add(chkD2, 0, 2);
        content.add(chkD3, 0, 3);
        content.add(chkD4, 0, 4);
        content.add(chkD5, 0, 5);
        content.add(chkD6, 0, 6);
        content.add(chkD7, 0, 7);
        content.add(chkD8, 0, 8);

        content.add(chkD2IsNot, 1, 2);
        content.add(chkD2Diff, 1, 3);
        content.add(chkD2Events, 1, 4);
        content.add(chkD3ContainmentTool, 1, 5);
        content.add(chkD4Ishikawa, 1, 6);
        content.add(chkD4FiveWhys, 1, 7);

        dialog.getDialogPane().setContent(content);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);

        // Recomputes tool availability and the OK button from the stage boxes. For example,
        // unticking D4 disables and clears both D4 tools, and unticking all eight stages disables
        // OK.
        Runnable refreshState = () -> {
            boolean anyStage = false;
            for (CheckBox cb : stageChecks) {
                if (cb.isSelected()) {
                    anyStage = true;
                    break;
                }
            }
            boolean d2 = chkD2.isSelected();
            boolean d3 = chkD3.isSelected();
            boolean d4 = chkD4.isSelected();

            chkD2IsNot.setDisable(!d2);
            chkD2Diff.setDisable(!d2);
            chkD2Events.setDisable(!d2);
            chkD3ContainmentTool.setDisable(!d3);
            chkD4Ishikawa.setDisable(!d4);
            chkD4FiveWhys.setDisable(!d4);

            if (!d2) {
                chkD2IsNot.setSelected(false);
                chkD2Diff.setSelected(false);
                chkD2Events.setSelected(false);
            }
            if (!d3) {
                chkD3ContainmentTool.setSelected(false);
            }
            if (!d4) {
                chkD4Ishikawa.setSelected(false);
                chkD4FiveWhys.setSelected(false);
            }

            okButton.setDisable(!anyStage);
        };

        // Only the stage boxes are watched, since the tool boxes affect nothing else.
        for (CheckBox cb : stageChecks) {
            cb.selectedProperty().addListener((obs, oldV, newV) -> refreshState.run());
        }
        // Run once so that the initial state matches the ticked boxes.
        refreshState.run();

        Window owner = resolveWindow();
        if (owner != null) {
            dialog.initOwner(owner);
        }

        // Builds options only for OK. Any other button gives null, which showAndWait turns into an
        // empty Optional.
        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) {
                return null;
            }
            return new EightDExportOptions(
                    chkD1.isSelected(),
                    chkD2.isSelected(),
                    chkD3.isSelected(),
                    chkD4.isSelected(),
                    chkD5.isSelected(),
                    chkD6.isSelected(),
                    chkD7.isSelected(),
                    chkD8.isSelected(),
                    chkD2IsNot.isSelected(),
                    chkD2Diff.isSelected(),
                    chkD2Events.isSelected(),
                    chkD3ContainmentTool.isSelected(),
                    chkD4Ishikawa.isSelected(),
                    chkD4FiveWhys.isSelected()
            );
        });
        return dialog.showAndWait();
    }

    /**
     * Asks for the export file, with PDF as the default filter and a suggested PDF name. Choosing
     * the Excel filter, or typing a name ending in ".xlsx", switches to Excel. The result goes
     * through normalizeExportTarget, and its folder is remembered only when that succeeds. A
     * preparation failure shows an error and returns null.
     */
    private File promptExportTarget() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export 8D report to PDF or Excel");
        String extension = "pdf";
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("PDF (*." + extension + ")", "*." + extension);
        FileChooser.ExtensionFilter excelFilter = new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx");
        chooser.getExtensionFilters().setAll(filter, excelFilter);
        chooser.setSelectedExtensionFilter(filter);

        File preferredDir = preferredExportDirectory();
        if (preferredDir != null && preferredDir.isDirectory()) {
            chooser.setInitialDirectory(preferredDir);
        }
        chooser.setInitialFileName(defaultExportFileName(extension));

        Window owner = resolveWindow();
        File selected = owner != null ? chooser.showSaveDialog(owner) : chooser.showSaveDialog(null);
        if (selected == null) {
            return null;
        }
        // Example: with the Excel filter and the name "claim.pdf", the trailing ".pdf" in any case
        // is dropped to give "claim", and normalizeExportTarget then adds ".xlsx".
        if (chooser.getSelectedExtensionFilter() == excelFilter || selected.getName().toLowerCase().endsWith(".xlsx")) {
            extension = "xlsx";
            // The suggested name carries ".pdf"; picking the Excel filter does not rename it.
            selected = new File(selected.getPath().replaceFirst("(?i)\\.pdf$", ""));
        }
        try {
            File target = normalizeExportTarget(selected, extension, preferredDir);
            rememberExportDirectory(target.getParentFile());
            return target;
        } catch (IOException ex) {
            showExportError("Failed to prepare export destination: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Turns the chosen file into an absolute, normalized path with the right extension and an
     * existing parent folder. A relative path is resolved against the given base folder, or else
     * the remembered export folder. A missing extension is appended, not swapped: "claim.txt" with
     * pdf becomes "claim.txt.pdf", and "reports/claim" under "/exports" becomes
     * "/exports/reports/claim.pdf".
     */
    private File normalizeExportTarget(File selected, String extension, File baseDirectory) throws IOException {
        Path path = expandTilde(selected.toPath());
        if (!path.isAbsolute()) {
            Path base = baseDirectory != null
                    ? baseDirectory.toPath()
                    : preferredExportDirectory().toPath();
            path = base.resolve(path).normalize();
        } else {
            path = path.normalize();
        }

        // A path with no parent uses the remembered export folder.
        Path parent = path.getParent();
        if (parent == null) {
            parent = preferredExportDirectory().toPath();
        }
        // Creates every missing folder on the way and throws an IOException if that is not
        // possible.
        Files.createDirectories(parent);

        String lower = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase();
        // Compared in lower case, so "claim.PDF" already counts as a PDF name and is kept as
        // typed.
        if (!lower.endsWith("." + extension.toLowerCase())) {
            String name = path.getFileName() == null || path.getFileName().toString().isBlank()
                    ? defaultExportFileName(extension)
                    : path.getFileName().toString() + "." + extension;
            path = parent.resolve(name).normalize();
        }
        // The check runs after the folders are created. The thrown message reaches the user
        // through promptExportTarget.
        if (!Files.isWritable(parent)) {
            throw new IOException("Destination folder is not writable: " + parent);
        }
        return path.toFile();
    }

    /**
     * Expands a leading tilde to the user's home: either "~" alone, or "~" followed by the
     * platform separator, as in "~/out/r.pdf" on a system that uses "/". Other forms such as
     * "~name" are left unchanged. Home falls back to "." when the system property is missing, and
     * a null path yields the home folder.
     */
    private Path expandTilde(Path path) {
        if (path == null) {
            return Paths.get(System.getProperty("user.home", "."));
        }
        String raw = path.toString();
        if (raw.equals("~")) {
            return Paths.get(System.getProperty("user.home", "."));
        }
        String marker = "~" + File.separator;
        if (raw.startsWith(marker)) {
            return Paths.get(System.getProperty("user.home", ".")).resolve(raw.substring(marker.length()));
        }
        return path;
    }

    private File preferredExportDirectory() {
        return ExportDirectoryPreferences.getLastExportDirectory();
    }

    private void rememberExportDirectory(File directory) {
        ExportDirectoryPreferences.rememberExportDirectory(directory);
    }

    /**
     * Picks the first non-blank value among the internal claim number, the customer claim number
     * and the part number, each cleaned by safeFileSegment. It falls back to "8D_Report" before
     * passing the result to ExportFileNameUtil.
     */
    private String defaultExportFileName(String extension) {
        String baseName = firstNonBlank(
                safeFileSegment(report == null ? null : report.getInternalClaimNumber()),
                safeFileSegment(report == null ? null : report.getCustomerClaimNumber()),
                safeFileSegment(report == null ? null : report.getPartNumber()),
                "8D_Report"
        );
        return ExportFileNameUtil.suggestedName(baseName, "8D_Report", extension);
    }

    /**
     * Makes a value usable in a file name. Each run of the reserved characters \ / : * ? " < > |
     * becomes a space, and each whitespace run becomes an underscore. Example: "A/B: 12" becomes
     * "A B  12" and then "A_B_12". Null or blank input gives an empty string, which firstNonBlank
     * skips.
     */
    private String safeFileSegment(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        String normalized = trimmed.replaceAll("[\\\\/:*?\"<>|]+", " ")
                .replaceAll("\\s+", "_");
        return normalized.isBlank() ? "" : normalized;
    }

    /**
     * Returns the first value that is neither null nor blank, or an empty string if there is none.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Information alert, owned by this window when an owner can be found.
     */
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

    /**
     * Error alert with a fixed header, owned by this window when an owner can be found.
     */
    private void showExportError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Export error");
        alert.setHeaderText("Failed to export 8D report");
        alert.setContentText(message);
        Window owner = resolveWindow();
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.showAndWait();
    }

    /**
     * Owner lookup shared by the export prompts and alerts: the owner stage first, then the window
     * of this layout's scene, else null.
     */
    private Window resolveWindow() {
        if (ownerStage != null) {
            return ownerStage;
        }
        if (root != null && root.getScene() != null) {
            return root.getScene().getWindow();
        }
        return null;
    }

    /**
     * Commits open cell edits and runs the save action. The unsaved flag is cleared, and the
     * window is closed when asked, only if the save action returns normally. An exception shows an
     * alert and leaves the window open with the flag unchanged.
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
            if (ownerStage != null) {
                alert.initOwner(ownerStage);
            }
            alert.showAndWait();
        }
    }

    /**
     * Called by performSave, by the export and by the Ishikawa and 5-Why tools, so that values
     * typed into a cell but not yet confirmed reach the report first.
     */
    private void commitPendingEdits() {
        // Each open edit is committed and ended. Tables with no active cell are left alone.
        if (tblTeamMembers != null && tblTeamMembers.getEditingCell() != null) {
            TableUtils.commitEditing(tblTeamMembers);
        }
        if (tblContainmentActions != null && tblContainmentActions.getEditingCell() != null) {
            TableUtils.commitEditing(tblContainmentActions);
        }
        if (tblD5CorrectiveActions != null && tblD5CorrectiveActions.getEditingCell() != null) {
            TableUtils.commitEditing(tblD5CorrectiveActions);
        }
        if (tblD6EffectivenessVerifications != null && tblD6EffectivenessVerifications.getEditingCell() != null) {
            TableUtils.commitEditing(tblD6EffectivenessVerifications);
        }
        if (tblD7PreventiveActions != null && tblD7PreventiveActions.getEditingCell() != null) {
            TableUtils.commitEditing(tblD7PreventiveActions);
        }
        if (tblD4MethodCauses != null && tblD4MethodCauses.getEditingCell() != null) {
            TableUtils.commitEditing(tblD4MethodCauses);
        }
        if (tblD4MachineCauses != null && tblD4MachineCauses.getEditingCell() != null) {
            TableUtils.commitEditing(tblD4MachineCauses);
        }
        if (tblD4MaterialCauses != null && tblD4MaterialCauses.getEditingCell() != null) {
            TableUtils.commitEditing(tblD4MaterialCauses);
        }
        if (tblD4ManpowerCauses != null && tblD4ManpowerCauses.getEditingCell() != null) {
            TableUtils.commitEditing(tblD4ManpowerCauses);
        }
    }

    /**
     * Closes the owner stage, or hides the scene's window when no owner stage was set. The flag is
     * raised first so that the close handler lets this close through.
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
     * Replaces any earlier close-request handler on the stage. A close by the user is consumed and
     * handed to promptSaveBeforeClose, which decides whether and when to close.
     */
    private void installCloseHandler() {
        if (ownerStage == null) {
            return;
        }
        ownerStage.setOnCloseRequest(e -> {
            if (programmaticClose) {
                programmaticClose = false;
                return;
            }
            e.consume();
            promptSaveBeforeClose();
        });
    }

    /**
     * Closes at once when nothing has changed. Otherwise it asks: Yes saves and closes, although a
     * failed save keeps the window open; No drops the changes flag and closes; any other outcome
     * of the alert leaves the window open.
     */
    private void promptSaveBeforeClose() {
        if (!hasUnsavedChanges) {
            closeWindow();
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Save changes?");
        confirm.setHeaderText("Do you want to save before closing?");
        confirm.setContentText("Select Yes to save the current 8D report.");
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

    /**
     * Every add, remove, edit start and save calls this first and stops when it returns false.
     * Here it returns true.
     */
    private boolean ensureEditPermission() {
        return true;
    }

    /**
     * Single entry point for change tracking. Nothing happens while syncing. Otherwise the hook
     * runs, and because both the default hook and the wrapped hook raise hasUnsavedChanges, the
     * flag is set either way.
     */
    private void markDirty() {
        if (syncing) {
            return;
        }
        if (dirtyHook != null) {
            dirtyHook.run();
        } else {
            hasUnsavedChanges = true;
        }
    }

    private void configureHeaderIcon() {
        setIcon(imgHeaderIcon, "/icons/eight_d.png");
    }

    /**
     * Sets the image from a class-path resource. A missing resource is reported on standard error,
     * and the view keeps whatever image it had.
     */
    private void setIcon(ImageView view, String resourcePath) {
        if (view == null) {
            return;
        }
        java.net.URL iconUrl = EightDWindowController.class.getResource(resourcePath);
        if (iconUrl == null) {
            System.err.println("Icon resource not found: " + resourcePath);
            return;
        }
        view.setImage(new Image(iconUrl.toExternalForm()));
    }

    /**
     * Loads /icons/<name>.png scaled to fit a square of the given size, with the ratio kept and
     * smoothing on. A missing resource or a read error gives null. The stream is closed by
     * try-with-resources.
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
     * Wraps a shared icon in a new view each time, since a node can sit in only one place in the
     * scene graph. A null icon gives a null graphic.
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

    /**
     * Icons are loaded at 18, 16 or 14 pixels. The views built by icon() may show them smaller,
     * such as 12 in menus.
     */
    private void loadIcons() {
        icSave = loadIcon("save", 18);
        icExit = loadIcon("exit", 18);
        icExport = loadIcon("export", 16);
        icPlus = loadIcon("plus", 14);
        icTrash = loadIcon("trash", 14);
        icEdit = loadIcon("edit", 14);
        icTable = loadIcon("table", 14);
        icSearch = loadIcon("search", 14);
    }

    /**
     * Leaves a non-blank tooltip alone. Otherwise it uses the button's text, or the fallback when
     * the text is blank. Example: a button with the text "Save" gets the tooltip "Save", and the
     * fallback is unused.
     */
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

    /**
     * Fills in missing tooltips for every toolbar and table button. Buttons with text or with a
     * tooltip from the layout keep that.
     */
    private void applyDefaultTooltips() {
        ensureTooltip(btnSaveOnly, "Save 8D report");
        ensureTooltip(btnSaveExit, "Save and close");
        ensureTooltip(btnExportReport, "Export 8D report");
        ensureTooltip(btnAddTeamMember, "Add team member");
        ensureTooltip(btnDeleteTeamMember, "Remove selected team member");
        ensureTooltip(btnAddContainmentAction, "Add containment action");
        ensureTooltip(btnDeleteContainmentAction, "Remove selected containment action");
        ensureTooltip(btnAddD5CorrectiveAction, "Add corrective action");
        ensureTooltip(btnDeleteD5CorrectiveAction, "Remove selected corrective action");
        ensureTooltip(btnAddD6Verification, "Add effectiveness verification");
        ensureTooltip(btnDeleteD6Verification, "Remove selected effectiveness verification");
        ensureTooltip(btnAddD7PreventiveAction, "Add preventive action");
        ensureTooltip(btnDeleteD7PreventiveAction, "Remove selected preventive action");
        ensureTooltip(btnAddD4MethodCause, "Add possible root cause for occurrence");
        ensureTooltip(btnDeleteD4MethodCause, "Remove selected possible root cause for occurrence");
        ensureTooltip(btnAddD4MachineCause, "Add probable root cause for occurrence");
        ensureTooltip(btnDeleteD4MachineCause, "Remove selected probable root cause for occurrence");
        ensureTooltip(btnAddD4MaterialCause, "Add possible cause of non-detection");
        ensureTooltip(btnDeleteD4MaterialCause, "Remove selected possible cause of non-detection");
        ensureTooltip(btnAddD4ManpowerCause, "Add probable cause of non-detection");
        ensureTooltip(btnDeleteD4ManpowerCause, "Remove selected probable cause of non-detection");
        ensureTooltip(btnAddImage, "Add image");
        ensureTooltip(btnRemoveImage, "Remove selected image");
    }}
