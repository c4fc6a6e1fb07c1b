/*
 * Builds and runs a JavaFX editor for a single APQP gate review. It loads an FXML layout, using a
 * gate-specific file when one exists. It turns each section of the review into a table, form or
 * option list chosen from its row types, and binds every control to a field of a row or of the
 * review. Editor listeners end in applyModelChange, which writes the value, rolls back both the
 * model and the control if the write throws, and queues a coalesced summary refresh on the FX
 * thread. A shared loading flag stops listeners from reacting while code sets control values
 * itself. A toolbar button exports the review to PDF.
 */
package com.velletor.controllers;

import com.velletor.RuntimeDiagnostics;
import com.velletor.export.ExportDirectoryPreferences;
import com.velletor.export.ExportFileNameUtil;
import com.velletor.export.ExportLogoPreferences;
import com.velletor.project.ApqpGateReview;
import com.velletor.project.ApqpGateReviewPdfGenerator;
import com.velletor.project.ApqpGateReviewRow;
import com.velletor.project.ApqpGateReviewRowType;
import com.velletor.project.ApqpGateReviewSection;
import com.velletor.project.ApqpGateReviewStatus;
import com.velletor.project.ApqpPhase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public final class APQPGatePanel extends BorderPane {

    /**
     * Inline CSS strings: SECTION_STYLE draws the white bordered card around sections, and the
     * header and body cell styles draw the table grid lines on each cell wrapper.
     */
    private static final String SECTION_STYLE = "-fx-background-color: white; -fx-border-color: #d0d0d0; -fx-border-radius: 4; -fx-background-radius: 4;";
    private static final String SECTION_TITLE_STYLE = "-fx-font-size: 14px; -fx-font-weight: bold;";
    private static final String HEADER_CELL_STYLE = "-fx-background-color: #ececec; -fx-border-color: #b9b9b9; -fx-font-weight: bold;";
    private static final String BODY_CELL_STYLE = "-fx-background-color: white; -fx-border-color: #cfcfcf;";
    /**
     * Option lists for the choice editors. In each list the first entry, "Not evaluated", is what
     * normalizedOptionValue shows whenever a stored value is not in the list.
     */
    private static final List<String> RESULT_OPTIONS = List.of("Not evaluated", "Acceptable", "Not acceptable");
    private static final List<String> IMPROVEMENT_OPTIONS = List.of("Not evaluated", "Acceptable", "Improvement required");
    private static final List<String> RESULT_COMPLETED_OPTIONS = List.of("Not evaluated", "Completed", "Pending");
    private static final List<String> FEASIBILITY_OPTIONS = List.of("Not evaluated", "Yes", "No", "Consideration");
    private static final List<String> YES_NO_OPTIONS = List.of("Not evaluated", "Yes", "No");
    private static final List<String> APPROVAL_OPTIONS = List.of("Not evaluated", "Yes", "No", "Not required");

    /**
     * May be null; populateHeader then shows an empty phase name, and the PDF generator receives
     * it unchanged.
     */
    private final ApqpPhase phase;
    private final ApqpGateReview gateReview;
    /**
     * Holds the four status radio buttons; each carries its ApqpGateReviewStatus as user data,
     * which wireEditors and selectStatus read back.
     */
    private final ToggleGroup gateStatusGroup = new ToggleGroup();

    @FXML private ImageView imgTitleIcon;
    @FXML private ToolBar topToolBar;
    @FXML private Label lblGateCodeValue;
    @FXML private Label lblGateTitleValue;
    @FXML private Label lblPhaseValue;

    @FXML private Label lblStatus;
    @FXML private Label lblCompletion;
    @FXML private Label lblLate;

    @FXML private VBox decisionSectionBox;
    @FXML private RadioButton rbNotStarted;
    @FXML private RadioButton rbInReview;
    @FXML private RadioButton rbApproved;
    @FXML private RadioButton rbRejected;
    @FXML private HBox statusBox;
    @FXML private DatePicker dpTargetDate;
    @FXML private TextField txtApprovedBy;
    @FXML private DatePicker dpApprovalDate;

    @FXML private VBox dynamicSectionsContainer;
    @FXML private VBox programDataContentBox;
    @FXML private VBox programPlanningContentBox;
    @FXML private VBox designFeasibilityContentBox;
    @FXML private VBox feasibilityHeaderContentBox;
    @FXML private VBox feasibilityConsiderationsContentBox;
    @FXML private VBox conclusionContentBox;
    @FXML private VBox lessonsLearnedContentBox;
    @FXML private VBox approvalsContentBox;

    @FXML private VBox summarySectionBox;
    @FXML private TextArea txtNotes;
    @FXML private VBox openActionsSectionBox;
    @FXML private TextArea txtOpenActions;

    /**
     * True while code itself sets control values (see runWhileLoading); every listener checks it
     * and ignores changes made during that time.
     */
    private boolean loading;
    /**
     * Three flags for the summary refresh: queued means a runLater is pending, running means
     * runSummaryRefreshCycle is inside its loop, and requested means another refresh is wanted
     * after the current one.
     */
    private boolean summaryRefreshQueued;
    private boolean summaryRefreshRunning;
    private boolean summaryRefreshRequested;

    /**
     * Created in code by installExportButton, not injected from FXML; a non-null value also stops
     * the button from being added twice.
     */
    private Button btnExportPdf;

    /**
     * The order of calls matters. gateReview must be assigned before loadFxml, because both the
     * FXML file lookup and initialize (run during the load) read the gate code. Controls are
     * filled by loadFromModel before wireEditors attaches the review-level listeners, so that
     * filling them writes nothing back.
     */
    public APQPGatePanel(ApqpPhase phase, ApqpGateReview gateReview) {
        this.phase = phase;
        this.gateReview = Objects.requireNonNull(gateReview, "gateReview");
        loadFxml();
        // Preferred and minimum size of the panel in pixels; the tables below allow columns to
        // shrink to zero, so these minimums set the smallest usable layout.
        setPrefSize(1100, 760);
        setMinSize(920, 680);
        populateHeader();
        populateDynamicSections();
        loadFromModel();
        wireEditors();
        RuntimeDiagnostics.log("apqp-gate-panel", "Opened APQP gate panel for " + safe(gateReview.getGateCode()));
    }

    /**
     * Called by FXMLLoader during loader.load() in loadFxml, once the fields are injected, and so
     * before populateHeader. The null checks are there because a gate-specific FXML may leave out
     * any of these controls.
     */
    @FXML
    private void initialize() {
        applySectionStyle(decisionSectionBox);
        applySectionStyle(summarySectionBox);
        applySectionStyle(openActionsSectionBox);

        configureStatusButton(rbNotStarted, ApqpGateReviewStatus.NOT_STARTED);
        configureStatusButton(rbInReview, ApqpGateReviewStatus.IN_REVIEW);
        configureStatusButton(rbApproved, ApqpGateReviewStatus.APPROVED);
        configureStatusButton(rbRejected, ApqpGateReviewStatus.REJECTED);
        if (statusBox != null) {
            statusBox.setAlignment(Pos.CENTER_LEFT);
            statusBox.setSpacing(14);
        }

        // Dates can be chosen only from the calendar popup, which keeps the value a LocalDate and
        // avoids parsing typed text.
        if (dpTargetDate != null) {
            dpTargetDate.setEditable(false);
        }
        if (dpApprovalDate != null) {
            dpApprovalDate.setEditable(false);
        }
        if (txtNotes != null) {
            txtNotes.setWrapText(true);
        }
        if (txtOpenActions != null) {
            txtOpenActions.setWrapText(true);
        }
        // For support reviews (gate codes starting with "S-") this hides the decision, summary and
        // open-actions sections.
        configureSupportReviewLayout();

        // If the icon resource is missing, the image view is hidden and unmanaged, so it takes no
        // space in the title bar.
        Image icon = loadIcon("/icons/gate.png");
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
     * Builds the loader from the resolved resource path and makes this instance the controller, so
     * injection and initialize run against it. A load failure becomes an IllegalStateException
     * that stops construction.
     */
    private void loadFxml() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resolveFxmlResource()));
        loader.setController(this);
        try {
            BorderPane content = loader.load();
            adoptLayout(content);
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to load APQP gate panel FXML", ex);
        }
    }

    /**
     * The loaded BorderPane only carries the layout: its five regions, padding and style move onto
     * this panel, which becomes the visible node.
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

    /**
     * Prefers a per-gate layout. For example, gate code "G-3" is cleaned to "G3", giving
     * "/com/velletor/APQPGatePanel_G3.fxml"; if that resource does not exist, the generic
     * APQPGatePanel.fxml is used.
     */
    private String resolveFxmlResource() {
        String specific = "/com/velletor/APQPGatePanel_" + sanitizeCode(gateReview.getGateCode()) + ".fxml";
        return getClass().getResource(specific) != null
                ? specific
                : "/com/velletor/APQPGatePanel.fxml";
    }

    /**
     * These three labels are used without null checks, so every FXML variant must define them.
     */
    private void populateHeader() {
        lblGateCodeValue.setText(formatGateCode(gateReview.getGateCode()));
        lblGateTitleValue.setText(safe(gateReview.getTitle()));
        lblPhaseValue.setText(phase == null ? "" : safe(phase.getName()));
    }

    /**
     * Clears all hosts first, then places each section in one of three ways. Grouped hosts add it
     * as a titled group, so several sections can stack in one host. Mapped hosts replace their
     * children with the bare content, so a later section with the same key replaces an earlier
     * one. Any other section becomes a styled card in the dynamic container.
     */
    private void populateDynamicSections() {
        clearHost(dynamicSectionsContainer);
        clearHost(programDataContentBox);
        clearHost(programPlanningContentBox);
        clearHost(designFeasibilityContentBox);
        clearHost(feasibilityHeaderContentBox);
        clearHost(feasibilityConsiderationsContentBox);
        clearHost(conclusionContentBox);
        clearHost(lessonsLearnedContentBox);
        clearHost(approvalsContentBox);

        for (ApqpGateReviewSection section : gateReview.getSections()) {
            VBox groupedHost = groupedHostForSection(section.getKey());
            if (groupedHost != null) {
                groupedHost.getChildren().add(buildSectionGroup(section));
                continue;
            }

            VBox mappedHost = hostForSection(section.getKey());
            if (mappedHost != null) {
                mappedHost.getChildren().setAll(buildSectionContent(section));
                continue;
            }

            // When the FXML has no dynamic container, a section that matches no host is not shown.
            if (dynamicSectionsContainer != null) {
                dynamicSectionsContainer.getChildren().add(buildSectionBox(section));
            }
        }
    }

    private static void clearHost(VBox host) {
        if (host != null) {
            host.getChildren().clear();
        }
    }

    /**
     * Matches on the trimmed key, case-sensitively; a key that is not listed, or whose host was
     * not injected, returns null.
     */
    private VBox hostForSection(String sectionKey) {
        return switch (safe(sectionKey).trim()) {
            case "program-data" -> programDataContentBox;
            case "program-planning" -> programPlanningContentBox;
            case "design-feasibility" -> designFeasibilityContentBox;
            case "feasibility-header" -> feasibilityHeaderContentBox;
            case "feasibility-considerations" -> feasibilityConsiderationsContentBox;
            case "conclusion" -> conclusionContentBox;
            case "lessons-learned" -> lessonsLearnedContentBox;
            case "approvals" -> approvalsContentBox;
            default -> null;
        };
    }

    /**
     * The two switch blocks are tried in order: when the design-feasibility host exists, only the
     * first list is checked, and the method returns from that branch, so "cost-considerations" and
     * "spc-usage" then go on to hostForSection or to the dynamic container.
     */
    private VBox groupedHostForSection(String sectionKey) {
        String key = safe(sectionKey).trim();
        if (designFeasibilityContentBox != null) {
            return switch (key) {
                case "dfmea-approval",
                        "dfmas-approval",
                        "project-verification",
                        "prototype-build",
                        "control-plan-approval",
                        "specification-review",
                        "equipment-requirements",
                        "special-characteristics",
                        "measurement-requirements",
                        "supplier-project-review",
                        "lessons-learned-implementation" -> designFeasibilityContentBox;
                default -> null;
            };
        }
        if (feasibilityConsiderationsContentBox != null) {
            return switch (key) {
                case "cost-considerations", "spc-usage" -> feasibilityConsiderationsContentBox;
                default -> null;
            };
        }
        return null;
    }

    /**
     * Stand-alone card: the title, a separator and the content, with 12px padding and the bordered
     * section style.
     */
    private VBox buildSectionBox(ApqpGateReviewSection section) {
        Label heading = new Label(section.getTitle());
        heading.setStyle(SECTION_TITLE_STYLE);

        VBox box = new VBox(10, heading, new Separator(), buildSectionContent(section));
        box.setPadding(new Insets(12));
        box.setStyle(SECTION_STYLE);
        return box;
    }

    /**
     * Lighter variant used inside a grouped host: no card border and only 4px bottom padding,
     * because the host already provides the surrounding card.
     */
    private VBox buildSectionGroup(ApqpGateReviewSection section) {
        Label heading = new Label(section.getTitle());
        heading.setStyle(SECTION_TITLE_STYLE);

        VBox box = new VBox(8, heading, new Separator(), buildSectionContent(section));
        box.setPadding(new Insets(0, 0, 4, 0));
        return box;
    }

    /**
     * An empty section returns early with "No items.", which also protects dominantRowType from
     * calling getFirst on an empty list. The feasibility header always gets its fixed form. Every
     * other section is laid out by a single row type, and the switch covers every enum constant,
     * so a new row type fails to compile until it gets a case here.
     */
    private Node buildSectionContent(ApqpGateReviewSection section) {
        if (section.getRows().isEmpty()) {
            return new Label("No items.");
        }
        if ("feasibility-header".equalsIgnoreCase(safe(section.getKey()))) {
            return buildFeasibilityHeaderForm(section);
        }

        ApqpGateReviewRowType sectionType = dominantRowType(section);
        return switch (sectionType) {
            case TEXT, DATE -> buildKeyValueTable(section);
            case TEXTAREA -> buildTextAreaTable(section);
            case RESULT_WITH_PENDING_DATE -> buildResultPendingTable(section);
            case RESULT_ONLY -> buildResultOnlyTable(section);
            case APPROVAL_ONLY -> buildApprovalOnlyTable(section);
            case APPROVAL_WITH_DATE -> buildApprovalDecisionTable(section);
            case CHECK_OPTION -> buildCheckOptions(section);
            case COUNT_REQUIRED_ACCEPTABLE -> buildRequiredAcceptableTable(section);
            case COUNT_REQUIRED_ACCEPTABLE_PENDING -> buildTripleCountTable(section);
            case COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING -> buildSampleCategoryTable(section);
            case COUNT_COMPLETED_PENDING -> buildDoubleCountTable(section);
            case SIGNOFF -> buildApprovalSignoffTable(section);
        };
    }

    /**
     * The whole section uses the type of its first row. If any row differs, a TEXT or DATE first
     * row turns into TEXT, and any other type is kept. For example, rows [DATE, TEXT] give TEXT
     * and rows [RESULT_ONLY, TEXT] give RESULT_ONLY; both TEXT and DATE lead to the key-value
     * table.
     */
    private static ApqpGateReviewRowType dominantRowType(ApqpGateReviewSection section) {
        ApqpGateReviewRowType first = section.getRows().getFirst().getRowType();
        for (ApqpGateReviewRow row : section.getRows()) {
            if (row.getRowType() != first) {
                return first == ApqpGateReviewRowType.TEXT || first == ApqpGateReviewRowType.DATE
                        ? ApqpGateReviewRowType.TEXT
                        : first;
            }
        }
        return first;
    }

    /**
     * The table starts at row 1 because addHeaderRow fills row 0. DATE rows get a date picker;
     * every other row type in a mixed section falls back to a text field bound to value1.
     */
    private Node buildKeyValueTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Field", "Value");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));
            Node editor = row.getRowType() == ApqpGateReviewRowType.DATE
                    ? dateEditor(row)
                    : textEditor(row);
            addBodyCell(grid, rowIndex, 1, editor);
            rowIndex++;
        }
        return grid;
    }

    /**
     * Fixed two-column form. Columns 0/1 and 2/3 are label/editor pairs: customer and approval
     * date on row 0, part number and component name on row 1, revision level alone on row 2. Rows
     * are found by key, so rows with other keys are not shown, and a missing row shows its default
     * label next to an empty placeholder.
     */
    private Node buildFeasibilityHeaderForm(ApqpGateReviewSection section) {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setMaxWidth(Double.MAX_VALUE);

        ApqpGateReviewRow customer = rowByKey(section, "customer");
        ApqpGateReviewRow approvalDate = rowByKey(section, "approval-date");
        ApqpGateReviewRow partNumber = rowByKey(section, "part-number");
        ApqpGateReviewRow componentName = rowByKey(section, "component-name");
        ApqpGateReviewRow revisionLevel = rowByKey(section, "revision-level");

        addFormField(grid, 0, 0, safeLabel(customer, "Customer"), editorFor(customer));
        addFormField(grid, 2, 0, safeLabel(approvalDate, "Approval Date"), editorFor(approvalDate));
        addFormField(grid, 0, 1, safeLabel(partNumber, "Part Number"), editorFor(partNumber));
        addFormField(grid, 2, 1, safeLabel(componentName, "Component Name"), editorFor(componentName));
        addFormField(grid, 0, 2, safeLabel(revisionLevel, "Revision Level"), editorFor(revisionLevel));
        return grid;
    }

    /**
     * Multi-line notes bound to value1. The listener compares values through safe, so a null value
     * and an empty string count as equal and cause no write.
     */
    private Node buildTextAreaTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Item", "Notes");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));

            TextArea area = new TextArea(safe(row.getValue1()));
            area.setWrapText(true);
            area.setPrefRowCount(4);
            area.textProperty().addListener((obs, oldValue, newValue) -> {
                // On failure, the rollback sets both the row and the text area back to the
                // previous text; the area is reset under the loading flag, so the listener does
                // not fire again.
                if (!loading && row != null && !Objects.equals(safe(oldValue), safe(newValue))) {
                    applyModelChange(
                            "apqp-gate-textarea",
                            "Failed to update gate text area for row " + safe(row.getKey()),
                            () -> row.setValue1(safe(newValue)),
                            () -> row.setValue1(safe(oldValue)),
                            () -> area.setText(safe(oldValue))
                    );
                }
            });
            addBodyCell(grid, rowIndex, 1, area);
            rowIndex++;
        }
        return grid;
    }

    /**
     * Three columns: label, choice in value1 and date in dateValue. The header text and the option
     * list depend on the section key, the gate code and the row key (see the *HeaderFor and
     * resultOptionsFor methods).
     */
    private Node buildResultPendingTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Review Item", resultHeaderFor(section), resultDateHeaderFor(section));

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));
            addBodyCell(grid, rowIndex, 1, inlineChoiceEditor(row, resultOptionsFor(row)));
            addBodyCell(grid, rowIndex, 2, dateEditor(row));
            rowIndex++;
        }
        return grid;
    }

    private Node buildResultOnlyTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Review Item", "Assessment");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));
            addBodyCell(grid, rowIndex, 1, inlineChoiceEditor(row, resultOptionsFor(row)));
            rowIndex++;
        }
        return grid;
    }

    /**
     * Approval rows use the fixed Yes/No list, whatever their key; only APPROVAL_WITH_DATE rows
     * use approvalOptionsFor.
     */
    private Node buildApprovalOnlyTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Review Item", "Approval");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));
            addBodyCell(grid, rowIndex, 1, inlineChoiceEditor(row, YES_NO_OPTIONS));
            rowIndex++;
        }
        return grid;
    }

    private Node buildApprovalDecisionTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Approval Item", "Approval", "Approval Date");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));
            addBodyCell(grid, rowIndex, 1, inlineChoiceEditor(row, approvalOptionsFor(row)));
            addBodyCell(grid, rowIndex, 2, dateEditor(row));
            rowIndex++;
        }
        return grid;
    }

    /**
     * Sections with key "conclusion" or "client-ppap-status" become a single-choice radio group;
     * others get independent checkboxes. Both store "Y" for checked and an empty string for
     * unchecked in value1; any other stored value reads as unchecked.
     */
    private Node buildCheckOptions(ApqpGateReviewSection section) {
        if (isExclusiveCheckSection(section)) {
            return buildExclusiveOptions(section);
        }

        VBox box = new VBox(8);
        for (ApqpGateReviewRow row : section.getRows()) {
            CheckBox checkBox = new CheckBox(row.getLabel());
            checkBox.setSelected("Y".equalsIgnoreCase(safe(row.getValue1())));
            checkBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
                if (!loading && row != null && !Objects.equals(oldValue, newValue)) {
                    applyModelChange(
                            "apqp-gate-checkbox",
                            "Failed to update gate checkbox for row " + safe(row.getKey()),
                            () -> row.setValue1(Boolean.TRUE.equals(newValue) ? "Y" : ""),
                            () -> row.setValue1(Boolean.TRUE.equals(oldValue) ? "Y" : ""),
                            () -> checkBox.setSelected(Boolean.TRUE.equals(oldValue))
                    );
                }
            });
            box.getChildren().add(checkBox);
        }
        return box;
    }

    /**
     * Each radio button carries its row as user data. When loading, only the first row whose
     * value1 is "Y" is selected; any later "Y" rows stay as they are in the model until the user
     * changes the choice.
     */
    private Node buildExclusiveOptions(ApqpGateReviewSection section) {
        VBox box = new VBox(8);
        ToggleGroup group = new ToggleGroup();
        RadioButton selectedButton = null;

        for (ApqpGateReviewRow row : section.getRows()) {
            RadioButton radioButton = new RadioButton(row.getLabel());
            radioButton.setUserData(row);
            radioButton.setToggleGroup(group);
            if ("Y".equalsIgnoreCase(safe(row.getValue1())) && selectedButton == null) {
                selectedButton = radioButton;
            }
            box.getChildren().add(radioButton);
        }

        if (selectedButton != null) {
            selectedButton.setSelected(true);
        } else {
            group.selectToggle(null);
        }

        // Attached after the initial selection, so setting the starting toggle writes nothing to
        // the model.
        group.selectedToggleProperty().addListener((obs, oldValue, newValue) -> {
            if (loading) {
                return;
            }
            // Snapshot of every row's value1 taken before the change, so a failed write can
            // restore the whole section and not only the two rows involved.
            List<String> previousValues = snapshotValue1(section);
            // Toggles come back as Toggle; the pattern matches recover the row stored as user
            // data, and null stands for no selection.
            ApqpGateReviewRow previousRow = oldValue instanceof RadioButton oldButton
                    && oldButton.getUserData() instanceof ApqpGateReviewRow oldRow
                    ? oldRow
                    : null;
            ApqpGateReviewRow selectedRow = newValue instanceof RadioButton radioButton
                    && radioButton.getUserData() instanceof ApqpGateReviewRow newRow
                    ? newRow
                    : null;
            // A change that ends on the same row, or goes from no selection to no selection,
            // writes nothing.
            if (Objects.equals(previousRow, selectedRow)) {
                return;
            }
            applyModelChange(
                    "apqp-gate-exclusive",
                    "Failed to update exclusive gate option for section " + safe(section.getKey()),
                    () -> {
                        // Clears every row first, so after the write at most one row in the
                        // section holds "Y". Deselecting all toggles leaves every row empty.
                        for (ApqpGateReviewRow sectionRow : section.getRows()) {
                            sectionRow.setValue1("");
                        }
                        if (selectedRow != null) {
                            selectedRow.setValue1("Y");
                        }
                    },
                    () -> restoreValue1(section, previousValues),
                    () -> syncExclusiveSelection(group, section)
            );
        });
        return box;
    }

    /**
     * Columns map to value1, value2 and value3 as Required, Acceptable and Pending. Values are
     * stored as the raw text typed, with no numeric parsing.
     */
    private Node buildTripleCountTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Metric", "Required", "Acceptable", "Pending");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));
            addBodyCell(grid, rowIndex, 1, metricEditor(row.getValue1(), row::setValue1));
            addBodyCell(grid, rowIndex, 2, metricEditor(row.getValue2(), row::setValue2));
            addBodyCell(grid, rowIndex, 3, metricEditor(row.getValue3(), row::setValue3));
            rowIndex++;
        }
        return grid;
    }

    /**
     * Five columns: the label, then value1 to value4 as samples, characteristics per sample,
     * acceptable and pending.
     */
    private Node buildSampleCategoryTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Category", "Samples", "Characteristics / Sample", "Acceptable", "Pending");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));
            addBodyCell(grid, rowIndex, 1, metricEditor(row.getValue1(), row::setValue1));
            addBodyCell(grid, rowIndex, 2, metricEditor(row.getValue2(), row::setValue2));
            addBodyCell(grid, rowIndex, 3, metricEditor(row.getValue3(), row::setValue3));
            addBodyCell(grid, rowIndex, 4, metricEditor(row.getValue4(), row::setValue4));
            rowIndex++;
        }
        return grid;
    }

    private Node buildRequiredAcceptableTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Metric", "Required", "Acceptable");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));
            addBodyCell(grid, rowIndex, 1, metricEditor(row.getValue1(), row::setValue1));
            addBodyCell(grid, rowIndex, 2, metricEditor(row.getValue2(), row::setValue2));
            rowIndex++;
        }
        return grid;
    }

    /**
     * Completed maps to value1 and Pending to value2, both as free text.
     */
    private Node buildDoubleCountTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Topic", "Completed", "Pending");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, new Label(row.getLabel()));
            addBodyCell(grid, rowIndex, 1, metricEditor(row.getValue1(), row::setValue1));
            addBodyCell(grid, rowIndex, 2, metricEditor(row.getValue2(), row::setValue2));
            rowIndex++;
        }
        return grid;
    }

    /**
     * The row label is not shown here: value1 holds the team member, value2 the title and
     * dateValue the date; the two text fields show prompt text while empty.
     */
    private Node buildApprovalSignoffTable(ApqpGateReviewSection section) {
        GridPane grid = newTableGrid();
        addHeaderRow(grid, "Team Member", "Title", "Date");

        int rowIndex = 1;
        for (ApqpGateReviewRow row : section.getRows()) {
            addBodyCell(grid, rowIndex, 0, signoffTextEditor(row.getValue1(), row::setValue1, "Team member"));
            addBodyCell(grid, rowIndex, 1, signoffTextEditor(row.getValue2(), row::setValue2, "Title"));
            addBodyCell(grid, rowIndex, 2, dateEditor(row));
            rowIndex++;
        }
        return grid;
    }

    /**
     * Zero gaps let the borders of neighboring cell wrappers touch, so they draw the table lines;
     * a zero minimum width lets the table shrink with the window.
     */
    private GridPane newTableGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(0);
        grid.setVgap(0);
        grid.setMinWidth(0);
        grid.setMaxWidth(Double.MAX_VALUE);
        return grid;
    }

    /**
     * The header always goes in row 0, and its length sets the column count; ensureTableColumns
     * sizes the columns only on this first call for a grid.
     */
    private void addHeaderRow(GridPane grid, String... headers) {
        ensureTableColumns(grid, headers.length);
        for (int column = 0; column < headers.length; column++) {
            Label label = new Label(headers[column]);
            label.setWrapText(true);
            label.setStyle("-fx-font-weight: bold;");
            addCell(grid, 0, column, label, HEADER_CELL_STYLE, Pos.CENTER_LEFT, new Insets(8));
        }
    }

    /**
     * Body cells use lighter borders and 6px padding, against 8px for header cells.
     */
    private void addBodyCell(GridPane grid, int row, int column, Node content) {
        addCell(grid, row, column, content, BODY_CELL_STYLE, Pos.CENTER_LEFT, new Insets(6));
    }

    /**
     * Puts the label at column and the editor at column + 1. A Region editor may shrink to zero,
     * prefers 320px and grows to fill the rest of the row.
     */
    private void addFormField(GridPane grid, int column, int row, String labelText, Node editor) {
        Label label = new Label(labelText);
        label.setStyle("-fx-font-weight: bold;");
        if (editor instanceof Region region) {
            region.setMinWidth(0);
            region.setMaxWidth(Double.MAX_VALUE);
            region.setPrefWidth(320);
        }
        grid.add(label, column, row);
        grid.add(editor, column + 1, row);
        GridPane.setHgrow(editor, Priority.ALWAYS);
    }

    /**
     * Each cell is a StackPane that carries the border style and padding, so content without its
     * own border still shows grid lines. Region content is allowed to shrink to zero and grow to
     * the full cell width, so editors fill their columns.
     */
    private void addCell(
            GridPane grid,
            int row,
            int column,
            Node content,
            String style,
            Pos alignment,
            Insets padding
    ) {
        if (content instanceof Region region) {
            region.setMinWidth(0);
            region.setMaxWidth(Double.MAX_VALUE);
        }
        StackPane wrapper = new StackPane(content);
        wrapper.setAlignment(alignment);
        wrapper.setPadding(padding);
        wrapper.setStyle(style);
        GridPane.setHgrow(wrapper, Priority.ALWAYS);
        GridPane.setVgrow(wrapper, Priority.NEVER);
        grid.add(wrapper, column, row);
    }

    /**
     * Single-line editor bound to value1. A write that throws puts the previous text back in the
     * field under the loading flag.
     */
    private TextField textEditor(ApqpGateReviewRow row) {
        TextField field = new TextField(safe(row.getValue1()));
        field.setMinWidth(0);
        field.setPrefWidth(180);
        field.textProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && row != null && !Objects.equals(safe(oldValue), safe(newValue))) {
                applyModelChange(
                        "apqp-gate-text",
                        "Failed to update gate text field for row " + safe(row.getKey()),
                        () -> row.setValue1(safe(newValue)),
                        () -> row.setValue1(safe(oldValue)),
                        () -> field.setText(safe(oldValue))
                );
            }
        });
        return field;
    }

    /**
     * Used by the feasibility header form; an absent row gets an empty Region with zero minimum
     * height, so the grid keeps its shape without a usable editor.
     */
    private Node editorFor(ApqpGateReviewRow row) {
        if (row == null) {
            Region placeholder = new Region();
            placeholder.setMinHeight(0);
            return placeholder;
        }
        return row.getRowType() == ApqpGateReviewRowType.DATE
                ? dateEditor(row)
                : textEditor(row);
    }

    /**
     * Compares keys ignoring case and returns the first match, or null when no row has that key.
     */
    private ApqpGateReviewRow rowByKey(ApqpGateReviewSection section, String key) {
        for (ApqpGateReviewRow row : section.getRows()) {
            if (key.equalsIgnoreCase(safe(row.getKey()))) {
                return row;
            }
        }
        return null;
    }

    /**
     * A row that is null, or whose label is blank, uses the fallback text; for example, a missing
     * "customer" row is labeled "Customer".
     */
    private String safeLabel(ApqpGateReviewRow row, String fallback) {
        String label = row == null ? "" : safe(row.getLabel());
        return label.isBlank() ? fallback : label;
    }

    /**
     * Bound to the row's dateValue; a null date shows an empty picker. Typed input is turned off,
     * so a date is chosen only from the calendar.
     */
    private DatePicker dateEditor(ApqpGateReviewRow row) {
        DatePicker picker = new DatePicker(row.getDateValue());
        picker.setEditable(false);
        picker.setMinWidth(0);
        picker.setPrefWidth(150);
        picker.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && row != null && !Objects.equals(oldValue, newValue)) {
                applyModelChange(
                        "apqp-gate-date",
                        "Failed to update gate date for row " + safe(row.getKey()),
                        () -> row.setDateValue(newValue),
                        () -> row.setDateValue(oldValue),
                        () -> picker.setValue(oldValue)
                );
            }
        });
        return picker;
    }

    /**
     * The combo shows a normalized copy of value1, so a stored value that is not an option appears
     * as the first option, with no write to the model. While the popup is open, choices are only
     * recorded; the model is written when the popup closes, or at once when the value changes
     * while the popup is hidden.
     */
    private Node inlineChoiceEditor(ApqpGateReviewRow row, List<String> options) {
        List<String> safeOptions = options == null ? List.of() : options;
        ComboBox<String> combo = new ComboBox<>();
        combo.getStyleClass().add("gate-inline-choice");
        combo.setEditable(false);
        combo.setMinWidth(0);
        combo.setPrefWidth(180);
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.getItems().setAll(safeOptions);
        String initialValue = normalizedOptionValue(row, safeOptions);
        // One-element array used as a mutable cell shared by the listeners and the apply/restore
        // helpers; it holds the choice waiting to be written.
        String[] pendingValue = new String[]{initialValue};
        // Set under the loading flag, so setting the starting value cannot write to the model.
        runWhileLoading(() -> combo.setValue(initialValue));
        combo.valueProperty().addListener((obs, oldValue, newValue) -> {
            // With no options there is nothing valid to store, so the listener does nothing.
            if (!loading && row != null && !safeOptions.isEmpty()) {
                // Both values are normalized before comparing, so a move between an unknown stored
                // value and the first option counts as no change.
                String normalizedOld = normalizedOptionValue(oldValue, safeOptions);
                String normalizedNew = normalizedOptionValue(newValue, safeOptions);
                if (Objects.equals(normalizedOld, normalizedNew)) {
                    return;
                }
                // The newest choice replaces any earlier one; only the value in place when the
                // update runs is written.
                pendingValue[0] = normalizedNew;
                RuntimeDiagnostics.log(
                        "apqp-gate-combo",
                        "Queued gate combo update for row " + safe(row.getKey())
                                + " from " + normalizedOld
                                + " to " + normalizedNew
                );
                // A change made while the popup is hidden, such as one from the keyboard, is
                // applied right away; a change made while it is showing waits for the showing
                // listener below.
                if (!combo.isShowing()) {
                    applyInlineChoiceSelection(combo, row, safeOptions, pendingValue);
                }
            }
        });
        combo.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            if (!loading && row != null && !safeOptions.isEmpty()) {
                // Reacts only to the popup closing (showing goes from true to false) and defers
                // the write with runLater, so it runs after the popup has finished hiding.
                if (Boolean.TRUE.equals(wasShowing) && !Boolean.TRUE.equals(isShowing)) {
                    scheduleInlineChoiceSelection(combo, row, safeOptions, pendingValue);
                }
            }
        });
        return combo;
    }

    /**
     * Shared by the count tables. It gets the starting text and a setter, not the row, so the same
     * editor can serve any of value1 to value4.
     */
    private TextField metricEditor(String value, Consumer<String> setter) {
        TextField field = new TextField(safe(value));
        field.setMinWidth(0);
        field.setPrefWidth(110);
        field.textProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && !Objects.equals(safe(oldValue), safe(newValue))) {
                applyModelChange(
                        "apqp-gate-metric",
                        "Failed to update gate metric field.",
                        () -> setter.accept(safe(newValue)),
                        () -> setter.accept(safe(oldValue)),
                        () -> field.setText(safe(oldValue))
                );
            }
        });
        return field;
    }

    /**
     * Same pattern as metricEditor, with a wider field and prompt text for the signoff columns.
     */
    private TextField signoffTextEditor(String value, Consumer<String> setter, String prompt) {
        TextField field = new TextField(safe(value));
        field.setMinWidth(0);
        field.setPrefWidth(160);
        field.setPromptText(prompt);
        field.textProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && !Objects.equals(safe(oldValue), safe(newValue))) {
                applyModelChange(
                        "apqp-gate-signoff",
                        "Failed to update gate signoff field.",
                        () -> setter.accept(safe(newValue)),
                        () -> setter.accept(safe(oldValue)),
                        () -> field.setText(safe(oldValue))
                );
            }
        });
        return field;
    }

    /**
     * Column widths are set once per grid, on the first header row; a grid that already has
     * constraints is left alone. The width splits add up to 100%: 2 columns give 68/32, 3 give
     * 60/20/20, 4 give 56/14/15/15 and 5 give 40/15/15/15/15. Any other count is split evenly, so
     * 6 columns get about 16.67% each.
     */
    private void ensureTableColumns(GridPane grid, int columnCount) {
        if (grid == null || columnCount <= 0 || !grid.getColumnConstraints().isEmpty()) {
            return;
        }

        double[] percents = switch (columnCount) {
            case 2 -> new double[] {68, 32};
            case 3 -> new double[] {60, 20, 20};
            case 4 -> new double[] {56, 14, 15, 15};
            case 5 -> new double[] {40, 15, 15, 15, 15};
            default -> null;
        };

        if (percents == null) {
            double equalPercent = 100.0 / columnCount;
            for (int index = 0; index < columnCount; index++) {
                // A zero minimum width lets even-split columns shrink below their content, as the
                // fixed-split columns below do.
                ColumnConstraints constraints = new ColumnConstraints();
                constraints.setPercentWidth(equalPercent);
                constraints.setHgrow(Priority.ALWAYS);
                constraints.setMinWidth(0);
                grid.getColumnConstraints().add(constraints);
            }
            return;
        }

        for (double percent : percents) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(percent);
            constraints.setHgrow(Priority.ALWAYS);
            constraints.setMinWidth(0);
            grid.getColumnConstraints().add(constraints);
        }
    }

    /**
     * Fills the review-level controls under the loading flag, so the listeners ignore these
     * values, then queues the first summary refresh. These controls are dereferenced without null
     * checks, so every FXML variant must define them.
     */
    private void loadFromModel() {
        runWhileLoading(() -> {
            selectStatus(gateReview.getDecision());
            dpTargetDate.setValue(gateReview.getTargetDate());
            txtApprovedBy.setText(safe(gateReview.getApprovedBy()));
            dpApprovalDate.setValue(gateReview.getApprovedDate());
            txtNotes.setText(safe(gateReview.getNotes()));
            txtOpenActions.setText(safe(gateReview.getOpenActions()));
        });
        scheduleSummaryRefresh();
    }

    /**
     * Binds the review-level controls to the review. Each listener follows the same pattern: skip
     * while loading, skip when nothing really changed, then call applyModelChange with a model
     * rollback and a control rollback.
     */
    private void wireEditors() {
        gateStatusGroup.selectedToggleProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && gateReview != null) {
                ApqpGateReviewStatus currentDecision = gateReview.getDecision();
                // A cleared selection, where no toggle is selected, counts as NOT_STARTED;
                // otherwise the status comes from the button's user data, set in
                // configureStatusButton.
                RadioButton selected = newValue instanceof RadioButton radio ? radio : null;
                ApqpGateReviewStatus newDecision = selected == null
                        ? ApqpGateReviewStatus.NOT_STARTED
                        : (ApqpGateReviewStatus) selected.getUserData();
                // Compared against the review itself, not the old toggle, so selecting the
                // decision the review already holds writes nothing.
                if (Objects.equals(currentDecision, newDecision)) {
                    return;
                }
                applyModelChange(
                        "apqp-gate-decision",
                        "Failed to update gate decision for " + safe(gateReview.getGateCode()),
                        () -> gateReview.setDecision(newDecision),
                        () -> gateReview.setDecision(currentDecision),
                        () -> selectStatus(currentDecision)
                );
            }
        });

        dpTargetDate.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && gateReview != null && !Objects.equals(oldValue, newValue)) {
                applyModelChange(
                        "apqp-gate-target-date",
                        "Failed to update target date for " + safe(gateReview.getGateCode()),
                        () -> gateReview.setTargetDate(newValue),
                        () -> gateReview.setTargetDate(oldValue),
                        () -> dpTargetDate.setValue(oldValue)
                );
            }
        });

        txtApprovedBy.textProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && gateReview != null && !Objects.equals(safe(oldValue), safe(newValue))) {
                applyModelChange(
                        "apqp-gate-approved-by",
                        "Failed to update approval owner for " + safe(gateReview.getGateCode()),
                        () -> gateReview.setApprovedBy(safe(newValue)),
                        () -> gateReview.setApprovedBy(safe(oldValue)),
                        () -> txtApprovedBy.setText(safe(oldValue))
                );
            }
        });

        dpApprovalDate.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && gateReview != null && !Objects.equals(oldValue, newValue)) {
                applyModelChange(
                        "apqp-gate-approval-date",
                        "Failed to update approval date for " + safe(gateReview.getGateCode()),
                        () -> gateReview.setApprovedDate(newValue),
                        () -> gateReview.setApprovedDate(oldValue),
                        () -> dpApprovalDate.setValue(oldValue)
                );
            }
        });

        txtNotes.textProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && gateReview != null && !Objects.equals(safe(oldValue), safe(newValue))) {
                applyModelChange(
                        "apqp-gate-notes",
                        "Failed to update gate notes for " + safe(gateReview.getGateCode()),
                        () -> gateReview.setNotes(safe(newValue)),
                        () -> gateReview.setNotes(safe(oldValue)),
                        () -> txtNotes.setText(safe(oldValue))
                );
            }
        });

        txtOpenActions.textProperty().addListener((obs, oldValue, newValue) -> {
            if (!loading && gateReview != null && !Objects.equals(safe(oldValue), safe(newValue))) {
                applyModelChange(
                        "apqp-gate-open-actions",
                        "Failed to update open actions for " + safe(gateReview.getGateCode()),
                        () -> gateReview.setOpenActions(safe(newValue)),
                        () -> gateReview.setOpenActions(safe(oldValue)),
                        () -> txtOpenActions.setText(safe(oldValue))
                );
            }
        });
    }

    /**
     * Edits made under the loading flag never schedule a refresh; any other successful edit does.
     */
    private void notifyChanged() {
        if (loading) {
            return;
        }
        scheduleSummaryRefresh();
    }

    /**
     * Merges refresh requests. The requested flag is always set, but only one runLater is queued
     * at a time. For example, three edits handled in the same event pulse cause one queued cycle,
     * and that cycle refreshes once.
     */
    private void scheduleSummaryRefresh() {
        summaryRefreshRequested = true;
        if (summaryRefreshQueued || summaryRefreshRunning) {
            return;
        }
        summaryRefreshQueued = true;
        try {
            // Platform.runLater throws if the JavaFX toolkit is not running; the queued flag is
            // then reset so a later edit can try again, and the failure is logged.
            Platform.runLater(this::runSummaryRefreshCycle);
        } catch (Throwable ex) {
            summaryRefreshQueued = false;
            RuntimeDiagnostics.log(
                    "apqp-gate-refresh-schedule",
                    "Failed to schedule APQP gate summary refresh for " + safe(gateReview.getGateCode()),
                    ex
            );
        }
    }

    /**
     * Clears the queued flag first, so requests made during the refresh can queue a new cycle. The
     * loop repeats while refreshSummary leads to new requests. The finally block resets the
     * running flag and queues one more cycle if a request is still open and none is queued.
     */
    private void runSummaryRefreshCycle() {
        summaryRefreshQueued = false;
        // A cycle that starts while another is running only marks a request, which the running
        // loop or its finally block then handles.
        if (summaryRefreshRunning) {
            summaryRefreshRequested = true;
            return;
        }

        summaryRefreshRunning = true;
        try {
            do {
                summaryRefreshRequested = false;
                refreshSummary();
            } while (summaryRefreshRequested);
        } finally {
            summaryRefreshRunning = false;
            if (summaryRefreshRequested && !summaryRefreshQueued) {
                scheduleSummaryRefresh();
            }
        }
    }

    /**
     * Reads the status text, completion percentage and late flag from the review; for example, a
     * completion of 75 shows "75%". Any error is logged and the labels keep their old text.
     * Missing labels are skipped, because a layout may leave them out.
     */
    private void refreshSummary() {
        if (gateReview == null) {
            return;
        }

        try {
            if (lblStatus != null) {
                lblStatus.setText(gateReview.getStatusText());
            }
            if (lblCompletion != null) {
                lblCompletion.setText(gateReview.getCompletionPercent() + "%");
            }
            if (lblLate != null) {
                lblLate.setText(gateReview.isLate() ? "Yes" : "No");
            }
        } catch (Throwable ex) {
            RuntimeDiagnostics.log(
                    "apqp-gate-refresh",
                    "Failed to refresh APQP gate summary for " + safe(gateReview.getGateCode()),
                    ex
            );
        }
    }

    /**
     * Adds a growing spacer and then a 30x30 button to the end of the top toolbar, which pushes
     * the button to the far end. It does nothing without a toolbar or when the button already
     * exists.
     */
    private void installExportButton() {
        if (topToolBar == null || btnExportPdf != null) {
            return;
        }

        Region spacer = new Region();
        spacer.setId("apqp-gate-export-spacer");
        spacer.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        btnExportPdf = new Button();
        btnExportPdf.setMinSize(30, 30);
        btnExportPdf.setPrefSize(30, 30);
        btnExportPdf.setMaxSize(30, 30);
        btnExportPdf.setTooltip(new Tooltip("Export APQP gate review to PDF"));
        btnExportPdf.setOnAction(event -> exportToPdf());

        // Uses a 16px PDF icon when the resource exists; otherwise the button shows the text
        // "PDF".
        Image pdfIcon = loadIcon("/icons/pdf.png");
        if (pdfIcon != null) {
            btnExportPdf.setGraphic(icon(pdfIcon, 16));
        } else {
            btnExportPdf.setText("PDF");
        }

        topToolBar.getItems().addAll(spacer, btnExportPdf);
    }

    /**
     * Asks for a target file, starting in the remembered export folder, and remembers the chosen
     * folder for next time. It then calls the PDF generator with the phase, the review and the
     * remembered logo path, or null when none is stored. Cancelling the dialog returns quietly;
     * failures are logged and shown in an error dialog.
     */
    private void exportToPdf() {
        if (gateReview == null) {
            showExportError("No APQP gate review loaded.");
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export APQP Gate Review to PDF");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivos PDF (*.pdf)", "*.pdf"));
        chooser.setInitialFileName(ExportFileNameUtil.suggestedName(buildExportBaseName(), "APQP Gate Review", "pdf"));
        ExportDirectoryPreferences.applyInitialDirectory(chooser);

        Window owner = resolveWindow();
        // With no known window, the dialog is opened without an owner.
        File file = owner != null
                ? chooser.showSaveDialog(owner)
                : chooser.showSaveDialog(null);
        if (file == null) {
            return;
        }
        ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());

        try {
            Path logoPath = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
            ApqpGateReviewPdfGenerator.generateGateReviewPdf(phase, gateReview, file.toPath(), logoPath);
            showExportInfo("PDF generated successfully:\n" + file.getAbsolutePath());
        } catch (IOException | RuntimeException ex) {
            RuntimeDiagnostics.log(
                    "apqp-gate-export",
                    "Failed to export APQP gate PDF for " + safe(gateReview.getGateCode()),
                    ex
            );
            showExportError("Error generating PDF: " + buildExceptionMessage(ex));
        }
    }

    /**
     * Builds the name from whichever parts are present. Code "G-3" with title "Design" gives "APQP
     * Gate Review - G-3 - Design"; a blank title gives "APQP Gate Review - G-3"; both blank give
     * "APQP Gate Review".
     */
    private String buildExportBaseName() {
        String code = safe(gateReview.getGateCode());
        String title = safe(gateReview.getTitle());
        if (code.isBlank() && title.isBlank()) {
            return "APQP Gate Review";
        }
        if (title.isBlank()) {
            return "APQP Gate Review - " + code;
        }
        if (code.isBlank()) {
            return "APQP Gate Review - " + title;
        }
        return "APQP Gate Review - " + code + " - " + title;
    }

    /**
     * Prefers the window of the export button's scene, then the panel's own scene, and returns
     * null when the panel is not yet in a window.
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

    /**
     * Modal, and it blocks the caller until closed; it is tied to the owner window only when one
     * can be found.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        Window owner = resolveWindow();
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.showAndWait();
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, for
     * example "NullPointerException".
     */
    private String buildExceptionMessage(Throwable ex) {
        if (ex == null) {
            return "Unknown error.";
        }
        String message = ex.getMessage();
        return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
    }

    private void applySectionStyle(VBox box) {
        if (box == null) {
            return;
        }
        box.setStyle(SECTION_STYLE);
    }

    /**
     * Hidden sections are also unmanaged, so they take no layout space; their controls still get
     * values from loadFromModel.
     */
    private void configureSupportReviewLayout() {
        if (!isSupportReview()) {
            return;
        }
        hideNode(decisionSectionBox);
        hideNode(summarySectionBox);
        hideNode(openActionsSectionBox);
    }

    private void hideNode(Node node) {
        if (node == null) {
            return;
        }
        node.setVisible(false);
        node.setManaged(false);
    }

    /**
     * The button text comes from the status's toString, and the status is stored as user data for
     * the selection listener and selectStatus.
     */
    private void configureStatusButton(RadioButton button, ApqpGateReviewStatus status) {
        if (button == null) {
            return;
        }
        button.setText(status.toString());
        button.setToggleGroup(gateStatusGroup);
        button.setUserData(status);
    }

    /**
     * A null status means NOT_STARTED. If no toggle carries the status, as when its button is
     * missing from the FXML, the not-started button is selected instead.
     */
    private void selectStatus(ApqpGateReviewStatus status) {
        ApqpGateReviewStatus safeStatus = status == null ? ApqpGateReviewStatus.NOT_STARTED : status;
        for (Toggle toggle : gateStatusGroup.getToggles()) {
            if (safeStatus.equals(toggle.getUserData())) {
                gateStatusGroup.selectToggle(toggle);
                return;
            }
        }
        gateStatusGroup.selectToggle(rbNotStarted);
    }

    /**
     * The checks run in order. Gate "D" uses the feasibility options for every row. Gate "G-3"
     * uses the improvement options for its "quality-system" row. A "past-evaluations" row in any
     * other gate uses Completed/Pending. All other rows use the plain result list.
     */
    private List<String> resultOptionsFor(ApqpGateReviewRow row) {
        if ("D".equalsIgnoreCase(safe(gateReview.getGateCode()))) {
            return FEASIBILITY_OPTIONS;
        }
        if ("G-3".equalsIgnoreCase(safe(gateReview.getGateCode()))
                && "quality-system".equalsIgnoreCase(safe(row == null ? null : row.getKey()))) {
            return IMPROVEMENT_OPTIONS;
        }
        if ("past-evaluations".equalsIgnoreCase(safe(row.getKey()))) {
            return RESULT_COMPLETED_OPTIONS;
        }
        return RESULT_OPTIONS;
    }

    /**
     * Four control-plan and launch row keys add a "Not required" choice; every other approval row
     * gets the Yes/No list.
     */
    private List<String> approvalOptionsFor(ApqpGateReviewRow row) {
        String rowKey = safe(row == null ? null : row.getKey());
        if ("prelaunch-control-plan".equalsIgnoreCase(rowKey)
                || "control-plan-customer".equalsIgnoreCase(rowKey)
                || "production-control-plan-customer".equalsIgnoreCase(rowKey)
                || "customer-safe-launch".equalsIgnoreCase(rowKey)) {
            return APPROVAL_OPTIONS;
        }
        return YES_NO_OPTIONS;
    }

    private boolean isExclusiveCheckSection(ApqpGateReviewSection section) {
        String sectionKey = safe(section == null ? null : section.getKey());
        return "conclusion".equalsIgnoreCase(sectionKey)
                || "client-ppap-status".equalsIgnoreCase(sectionKey);
    }

    /**
     * Only the "quality-system-review" section changes the column headers, to "Assessment" and
     * "Planned Completion Date".
     */
    private String resultHeaderFor(ApqpGateReviewSection section) {
        return "quality-system-review".equalsIgnoreCase(safe(section == null ? null : section.getKey()))
                ? "Assessment"
                : "Result";
    }

    private String resultDateHeaderFor(ApqpGateReviewSection section) {
        return "quality-system-review".equalsIgnoreCase(safe(section == null ? null : section.getKey()))
                ? "Planned Completion Date"
                : "Completion Date";
    }

    /**
     * Shortcut that normalizes the row's value1; a null row is treated as a null value.
     */
    private String normalizedOptionValue(ApqpGateReviewRow row, List<String> options) {
        return normalizedOptionValue(row == null ? null : row.getValue1(), options);
    }

    /**
     * With no options, the value passes through apart from null turning into "". Otherwise the
     * match is exact and case-sensitive: "acceptable" against RESULT_OPTIONS is not found and
     * becomes "Not evaluated", as does null.
     */
    private String normalizedOptionValue(String currentValue, List<String> options) {
        if (options == null || options.isEmpty()) {
            return safe(currentValue);
        }
        // Immutable option lists reject null lookups, so compare against a non-null value.
        String candidate = safe(currentValue);
        return options.contains(candidate) ? candidate : options.getFirst();
    }

    /**
     * Positional copy of each row's value1, with null rows and null values stored as "", in row
     * order.
     */
    private List<String> snapshotValue1(ApqpGateReviewSection section) {
        if (section == null) {
            return List.of();
        }
        return section.getRows()
                .stream()
                .map(row -> row == null ? "" : safe(row.getValue1()))
                .toList();
    }

    /**
     * Restores by position; if the number of rows has changed since the snapshot, only the
     * overlapping leading rows are restored and null rows are skipped.
     */
    private void restoreValue1(ApqpGateReviewSection section, List<String> previousValues) {
        if (section == null || previousValues == null) {
            return;
        }
        List<ApqpGateReviewRow> rows = section.getRows();
        int limit = Math.min(rows.size(), previousValues.size());
        for (int index = 0; index < limit; index++) {
            ApqpGateReviewRow row = rows.get(index);
            if (row != null) {
                row.setValue1(safe(previousValues.get(index)));
            }
        }
    }

    /**
     * Rebuilds the radio selection from the model: the first row holding "Y" gets selected, and
     * with no such row, or no section, the selection is cleared.
     */
    private void syncExclusiveSelection(ToggleGroup group, ApqpGateReviewSection section) {
        if (group == null) {
            return;
        }
        if (section == null) {
            group.selectToggle(null);
            return;
        }
        for (Toggle toggle : group.getToggles()) {
            if (toggle instanceof RadioButton button
                    && button.getUserData() instanceof ApqpGateReviewRow row
                    && "Y".equalsIgnoreCase(safe(row.getValue1()))) {
                group.selectToggle(toggle);
                return;
            }
        }
        group.selectToggle(null);
    }

    /**
     * Defers the write to the next FX pulse. If scheduling fails, the combo is reset to the stored
     * value so the screen does not show a choice that was never saved.
     */
    private void scheduleInlineChoiceSelection(
            ComboBox<String> combo,
            ApqpGateReviewRow row,
            List<String> options,
            String[] pendingValue
    ) {
        if (combo == null || row == null || options == null || options.isEmpty()) {
            return;
        }
        try {
            Platform.runLater(() -> applyInlineChoiceSelection(combo, row, options, pendingValue));
        } catch (Throwable ex) {
            RuntimeDiagnostics.log(
                    "apqp-gate-combo",
                    "Failed to schedule gate combo update for row " + safe(row.getKey()),
                    ex
            );
            restoreInlineChoiceSelection(combo, row, options, pendingValue);
        }
    }

    /**
     * Runs once the choice is final. It compares the stored value with the pending choice, both
     * normalized, and writes only when they differ. A failed write puts value1 back to the
     * previous value and resets the combo to match.
     */
    private void applyInlineChoiceSelection(
            ComboBox<String> combo,
            ApqpGateReviewRow row,
            List<String> options,
            String[] pendingValue
    ) {
        if (loading || combo == null || row == null || options == null || options.isEmpty()) {
            return;
        }

        // Current comes from the model, not from the combo's old value, because several choices
        // may have been made while the popup was open.
        String current = normalizedOptionValue(row, options);
        String nextValue = normalizedOptionValue(pendingValue == null ? null : pendingValue[0], options);
        RuntimeDiagnostics.log(
                "apqp-gate-combo",
                "Applying gate combo update for row " + safe(row.getKey())
                        + " from " + current + " to " + nextValue
        );
        // No real change, for example a choice of "Not evaluated" while the stored value is
        // unknown, so the combo and the pending cell are simply brought back in line with the
        // model.
        if (Objects.equals(current, nextValue)) {
            restoreInlineChoiceSelection(combo, row, options, pendingValue);
            return;
        }
        applyModelChange(
                "apqp-gate-combo",
                "Failed to update gate combo for row " + safe(row.getKey()) + " to " + nextValue,
                () -> {
                    row.setValue1(nextValue);
                    pendingValue[0] = nextValue;
                    // Sets the combo under the loading flag when its value differs, so its own
                    // listener does not queue the same update again.
                    if (!Objects.equals(combo.getValue(), nextValue)) {
                        runWhileLoading(() -> combo.setValue(nextValue));
                    }
                    RuntimeDiagnostics.log(
                            "apqp-gate-combo",
                            "Applied gate combo update for row " + safe(row.getKey()) + " to " + nextValue
                    );
                },
                () -> row.setValue1(current),
                () -> restoreInlineChoiceSelection(combo, row, options, pendingValue)
        );
    }

    /**
     * Resets both the pending cell and the combo to the stored, normalized value; setting the
     * combo under the loading flag keeps the value listener from reacting.
     */
    private void restoreInlineChoiceSelection(
            ComboBox<String> combo,
            ApqpGateReviewRow row,
            List<String> options,
            String[] pendingValue
    ) {
        if (combo == null || row == null || options == null || options.isEmpty()) {
            return;
        }
        String current = normalizedOptionValue(row, options);
        if (pendingValue != null && pendingValue.length > 0) {
            pendingValue[0] = current;
        }
        runWhileLoading(() -> combo.setValue(current));
    }

    /**
     * Saves and restores the earlier flag value instead of clearing it, so nested calls, such as a
     * UI rollback inside loadFromModel, leave an outer loading period in place.
     */
    private void runWhileLoading(Runnable action) {
        boolean previous = loading;
        loading = true;
        try {
            action.run();
        } finally {
            loading = previous;
        }
    }

    /**
     * Shared write path for every editor. The model change runs first and a refresh is queued only
     * if it succeeds. If it throws anything, the error is logged, the model is rolled back, and
     * then the control is rolled back. Each rollback is guarded on its own, so a failing model
     * restore still lets the control restore run.
     */
    private void applyModelChange(
            String source,
            String message,
            Runnable applyChange,
            Runnable restoreModel,
            Runnable restoreUi
    ) {
        if (applyChange == null) {
            return;
        }
        try {
            applyChange.run();
            notifyChanged();
        } catch (Throwable ex) {
            RuntimeDiagnostics.log(source, message, ex);
            restoreModelState(source, message, restoreModel);
            restoreUiState(source, message, restoreUi);
        }
    }

    private void restoreModelState(String source, String message, Runnable restoreModel) {
        if (restoreModel == null) {
            return;
        }
        try {
            restoreModel.run();
        } catch (Throwable restoreEx) {
            RuntimeDiagnostics.log(source, message + " Failed to restore model state.", restoreEx);
        }
    }

    /**
     * The control rollback runs under the loading flag, so the control's own listener does not
     * treat the restored value as a new user edit.
     */
    private void restoreUiState(String source, String message, Runnable restoreUi) {
        if (restoreUi == null) {
            return;
        }
        try {
            runWhileLoading(restoreUi);
        } catch (Throwable restoreEx) {
            RuntimeDiagnostics.log(source, message + " Failed to restore UI state.", restoreEx);
        }
    }

    /**
     * Turns null into ""; it is used throughout so that comparisons, logging and text setters
     * never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Removes every character that is not an ASCII letter or digit and upper-cases the rest, for
     * example "g-3" becomes "G3"; null gives "".
     */
    private static String sanitizeCode(String code) {
        return safe(code).replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    /**
     * Prefixes are matched ignoring case. "S-1" stays "S-1", "G-3" becomes "Gate 3", "Gate 2" is
     * kept as it is, and a bare "2" becomes "Gate 2"; blank input gives "".
     */
    private static String formatGateCode(String gateCode) {
        String value = safe(gateCode).trim();
        if (value.isBlank()) {
            return "";
        }
        if (value.regionMatches(true, 0, "S-", 0, 2)) {
            return value;
        }
        if (value.regionMatches(true, 0, "G-", 0, 2)) {
            return "Gate " + value.substring(2);
        }
        if (value.regionMatches(true, 0, "Gate ", 0, 5)) {
            return value;
        }
        return "Gate " + value;
    }

    /**
     * True when the gate code starts with "S-" ignoring case; this matches the support-code case
     * in formatGateCode.
     */
    private boolean isSupportReview() {
        return safe(gateReview == null ? null : gateReview.getGateCode()).regionMatches(true, 0, "S-", 0, 2);
    }

    /**
     * Returns null when the resource is missing or closing the stream fails; callers then hide the
     * image or fall back to text. try-with-resources closes the stream in both cases.
     */
    private static Image loadIcon(String resourcePath) {
        try (InputStream stream = APQPGatePanel.class.getResourceAsStream(resourcePath)) {
            return stream == null ? null : new Image(stream);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Square fit box of the given size; the image keeps its aspect ratio, so the smaller side may
     * be shorter than the size.
     */
    private static ImageView icon(Image image, double size) {
        if (image == null) {
            return null;
        }
        ImageView view = new ImageView(image);
        view.setFitWidth(size);
        view.setFitHeight(size);
        view.setPreserveRatio(true);
        return view;
    }
}
