package com.velletor.controllers;

import com.velletor.controllers.util.MentionSuggestionBehavior;
import com.velletor.fmea.ApprovalStatus;
import com.velletor.fmea.ConfidentialityLevel;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;
import com.velletor.fmea.RevisionEntry;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import java.time.LocalDate;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebView;

/**
 * This controls the DFMEA window. It binds the header fields to the Dfmea model, offers
 * Product/System mentions in the subject field, draws the failure chains as a tree in a WebView,
 * and manages the revision history.
 */
public class DfmeaWindowController implements Initializable {

    // FTA tab
    @FXML
    private WebView webFta;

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

    // --- Revision icons ---
    private Image icPlus;
    private Image icTrash;
    private Image icApprove;
    private Image icEdit;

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

    // Optional: supplier para lista de produtos (seguro para null)
    private java.util.function.Supplier<java.util.List<Item>> productProvider;

    /**
     * One popup is created once and reused for every mention suggestion on the subject field.
     */
    private final javafx.scene.control.ContextMenu mentionPopup = new javafx.scene.control.ContextMenu();

    // Owner stage for title updates
    private javafx.stage.Stage ownerStage;

    // External dirty hook (defaults to flagging unsaved changes)
    private Runnable dirtyHook = () -> hasUnsavedChanges = true;

    private Dfmea dfmea;

    // ===========================================================
    // --- FTA / DFMEA VIEW (ViewWebBridge style) ---
    // ===========================================================
    private void loadDfmeaTreePage() {
        // A layout without the FTA web view skips the tree page entirely.
        if (webFta == null) {
            return;
        }
        javafx.scene.web.WebEngine engine = webFta.getEngine();
        java.net.URL url = getClass().getResource("/html/dfmea-tree.html");
        // A missing page resource shows an inline message in the view and does not throw.
        if (url == null) {
            engine.loadContent("<h3>dfmea-tree.html not found.</h3>");
            return;
        }

        // The state listener is attached before load() is called, so it sees every state change of
        // this load.
        engine.getLoadWorker().stateProperty().addListener((obs, old, st) -> _lambda$loadDfmeaTreePage$0(obs, old, st));

        engine.load(url.toExternalForm());
    }

    /**
     * Generates the JSON and calls `renderDfmea(JSON)` on the WebView page, if the page provides window.renderDfmea.
     */
    private void sendDfmeaJsonToPage() {
        // Nothing is sent until both the web view and the model exist.
        if (webFta == null || dfmea == null) {
            return;
        }
        String json = toDfmeaJson(dfmea);
        try {
            // The page must define window.renderDfmea(JSON)
            webFta.getEngine().executeScript("window.renderDfmea && window.renderDfmea(" + json + ");");
        } catch (Exception ex) {
            // A script failure is logged and swallowed, so the caller carries on.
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
        // A null or blank subject is replaced by "Product Tree Root", so the tree root always has
        // a label.
        final String subject = (m.getDfmeaSubject() == null || m.getDfmeaSubject().isBlank())
                ? "Product Tree Root"
                : m.getDfmeaSubject();

        StringBuilder sb = new StringBuilder(1024);
        sb.append("{\"subject\":\"").append(escapeJson(subject)).append("\",\"rows\":[");
        // The first flag puts a comma only between rows, never after the last one. An empty
        // failure-chain list yields "rows":[].
        boolean first = true;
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
            // A null action priority is sent as "LOW", so the page always receives an enum name
            // and never an empty string.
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

    private static String nz(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * The argument must be non-null; the callers pass values that have gone through nz first. The
     * quote, the backslash and the five named control characters get short escapes.
     */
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

        // The title is set here from the model as well, because the subject listener only reacts
        // to later edits.
        updateWindowTitle(s(dfmea.getDfmeaSubject()));
    }

    /**
     * Each header field writes into the model on every change. The subject field also refreshes
     * the window title. When no model is set, no listeners are attached.
     */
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
            cbConfidentialityLevel.valueProperty().addListener((obs, o, n) -> _lambda$wireHeaderBindings$1(obs, o, n));
        }
    }

    // ===========================================================
    // --- SUBJECT MENTION SUGGESTIONS (Product: + System: items with type) ---
    // ===========================================================
    private void enableSubjectMentions() {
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

    private java.util.List<Item> findMatches(String partial) {
        // A missing provider, a null list or an empty list all give no suggestions. They do not
        // give an error.
        java.util.List<Item> all = (productProvider == null) ? null : productProvider.get();
        if (all == null || all.isEmpty()) {
            return java.util.List.of();
        }

        // The query is trimmed and lower-cased, and each description is lower-cased, so matching
        // ignores case. A blank query matches every Product and System item. An item with a null
        // description never matches a non-blank query. At most 200 items are returned.
        String p = (partial == null) ? "" : partial.trim().toLowerCase();
        return all.stream()
                .filter(it -> it.getType() == ItemType.PRODUCT || it.getType() == ItemType.SYSTEM) // only Product & System
                .filter(it -> p.isBlank() || (it.getDescription() != null && it.getDescription().toLowerCase().contains(p)))
                .limit(200)
                .toList();
    }

    private void buildMentionMenu(javafx.scene.control.ContextMenu menu,
            java.util.List<Item> items,
            java.util.function.Consumer<Item> onChoose) {
        menu.getItems().clear();

        java.util.ArrayList<Item> products = new java.util.ArrayList<>();
        java.util.ArrayList<Item> systems = new java.util.ArrayList<>();

        // Every item that is not PRODUCT goes under Systems. findMatches only passes PRODUCT or
        // SYSTEM items.
        for (Item it : items) {
            if (it.getType() == ItemType.PRODUCT) {
                products.add(it);
            } else {
                systems.add(it);
            }
        }

        boolean addedHeader = false;

        if (!products.isEmpty()) {
            // The header is disabled, so it shows as a label and cannot be chosen.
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

        // The separator between the two groups is added only when both groups have entries.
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

    private String subjectMentionText(Item it) {
        if (it == null) {
            return "";
        }
        String name = it.getDescription();
        // A null or blank description is inserted as "(unnamed)", so choosing an item never
        // inserts empty text.
        return (name == null || name.isBlank()) ? "(unnamed)" : name;
    }

    private javafx.scene.control.MenuItem makeMentionMenuItem(Item it, java.util.function.Consumer<Item> onChoose) {
        String name = subjectMentionText(it);
        String function = (it.getFunction() == null) ? "" : it.getFunction().trim();
        String typeTag = (it.getType() == ItemType.PRODUCT) ? "Product" : "System";

        javafx.scene.control.Label title = new javafx.scene.control.Label(name);
        title.setStyle("-fx-font-size: 12px;");
        // The second line reads "function  · Product". When the item has no function it reads just
        // "Product" or "System".
        String subText = (function.isBlank() ? "" : (function + "  · ")) + typeTag;
        javafx.scene.control.Label sub = new javafx.scene.control.Label(subText);
        sub.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(2, title, sub);
        javafx.scene.control.MenuItem mi = new javafx.scene.control.MenuItem();
        mi.setGraphic(box);
        mi.setMnemonicParsing(false);
        mi.setOnAction(e -> _lambda$makeMentionMenuItem$0(onChoose, it, e));
        return mi;
    }

    // ===========================================================
    // --- UTILITIES ---
    // ===========================================================
    private void onText(TextField tf, java.util.function.Consumer<String> writeBack) {
        // A field missing from the FXML is skipped, so a layout without it still works.
        if (tf == null) {
            return;
        }
        tf.textProperty().addListener((obs, o, n) -> _lambda$onText$0(writeBack, obs, o, n));
    }

    private void onDate(DatePicker dp, java.util.function.Consumer<LocalDate> writeBack) {
        if (dp == null) {
            return;
        }
        dp.valueProperty().addListener((obs, o, n) -> _lambda$onDate$0(writeBack, obs, o, n));
    }

    private void updateWindowTitle(String subject) {
        if (ownerStage == null) {
            return;
        }
        // For example, the subject "Brake" gives the title "DFMEA — Brake". A null or blank
        // subject gives just "DFMEA". Nothing happens when there is no owner stage.
        ownerStage.setTitle(subject == null || subject.isBlank() ? "DFMEA" : ("DFMEA — " + subject));
    }

    private static String s(String v) {
        return (v == null) ? "" : v;
    }

    // ===========================================================
    // --- APPROVAL & REVISIONS TAB ---
    // ===========================================================
    private void initRevisionTab() {
        // When the revisions table is absent from the layout, none of the revision controls are
        // wired.
        if (tblRevisions == null) {
            return;
        }
        // PropertyValueFactory finds these names by reflection on RevisionEntry. If a property is
        // renamed without updating the name here, that column shows empty cells.
        colRevNumber.setCellValueFactory(new PropertyValueFactory<>("revisionNumber"));
        colRevDate.setCellValueFactory(new PropertyValueFactory<>("revisionDate"));
        colRevAuthor.setCellValueFactory(new PropertyValueFactory<>("authorName"));
        colRevDesc.setCellValueFactory(new PropertyValueFactory<>("descriptionOfChanges"));
        colRevStatus.setCellValueFactory(new PropertyValueFactory<>("approvalStatus"));

        colRevStatus.setCellFactory(col -> _lambda$initRevisionTab$0(col));

        // The table shows the model's revision list directly, so adding to or removing from that
        // list changes the rows without a manual refresh.
        tblRevisions.setItems(dfmea.getRevisionHistory());
        tblRevisions.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> _lambda$initRevisionTab$1(obs, o, n));

        if (btnRevAdd != null) {
            btnRevAdd.setOnAction(e -> _lambda$initRevisionTab$2(e));
        }
        if (btnRevEdit != null) {
            btnRevEdit.setOnAction(e -> _lambda$initRevisionTab$3(e));
        }
        if (btnRevApprove != null) {
            btnRevApprove.setOnAction(e -> _lambda$initRevisionTab$4(e));
        }
        if (btnRevDelete != null) {
            btnRevDelete.setOnAction(e -> _lambda$initRevisionTab$5(e));
        }
        /* --------- Ícones + Tooltips --------- */
        if (btnRevAdd != null) {
            // Each button gets a 16-pixel icon.
            ImageView iv = icon(icPlus, 16);
            btnRevAdd.setGraphic(iv);
        }
        if (btnRevEdit != null) {
            ImageView iv = icon(icEdit, 16);
            btnRevEdit.setGraphic(iv);
        }
        if (btnRevApprove != null) {
            ImageView iv = icon(icApprove, 16);
            btnRevApprove.setGraphic(iv);
        }
        if (btnRevDelete != null) {
            ImageView iv = icon(icTrash, 16);
            btnRevDelete.setGraphic(iv);
        }
        applyDefaultTooltips();
    }

    private void onRevAdd() {
        if (!ensureEditPermission()) {
            return;
        }
        // Null means the dialog was cancelled or closed, and nothing is changed.
        var data = showRevisionDialog(null);
        if (data == null) {
            return;
        }
        // The entry is added to the shared model list first, so the selection and scroll below can
        // find the new row.
        dfmea.getRevisionHistory().add(data);
        if (dirtyHook != null) {
            dirtyHook.run();
        }
        if (tblRevisions != null) {
            tblRevisions.getSelectionModel().select(data);
            tblRevisions.scrollTo(data);
        }
    }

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
        // The dialog returns a new entry. Copying its fields into the selected entry keeps that
        // object's place in the revision list. The approval status is not copied, so editing a
        // revision never changes its approval.
        var edited = showRevisionDialog(sel);
        if (edited == null) {
            return;
        }
        sel.setRevisionNumber(edited.getRevisionNumber());
        sel.setRevisionDate(edited.getRevisionDate());
        sel.setAuthorName(edited.getAuthorName());
        sel.setDescriptionOfChanges(edited.getDescriptionOfChanges());
        // The list itself has not changed, so the rows are redrawn here to show the new field
        // values.
        tblRevisions.refresh();
        if (dirtyHook != null) {
            dirtyHook.run();
        }
    }

    private void onRevApprove() {
        // Approving checks a different permission from adding, editing and deleting.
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

    private RevisionEntry showRevisionDialog(RevisionEntry existing) {
        javafx.scene.control.Dialog<ButtonType> dlg = new javafx.scene.control.Dialog<>();
        dlg.setTitle(existing == null ? "Add Revision" : "Edit Revision");
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        TextField tfRev = new TextField(existing == null ? "" : s(existing.getRevisionNumber()));
        // A new revision defaults to today's date.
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
        // OK stays disabled while the revision text or the author text is empty, or while no date
        // is chosen. The description is optional.
        okBtn.disableProperty().bind(
                tfRev.textProperty().isEmpty()
                        .or(tfAuth.textProperty().isEmpty())
                        .or(dpDate.valueProperty().isNull())
        );

        var res = dlg.showAndWait();
        // Closing the window or pressing Cancel returns null.
        if (res.isEmpty() || res.get() != ButtonType.OK) {
            return null;
        }

        // New revisions always start as DRAFT. An edited revision keeps the status of the entry it
        // came from.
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

}
