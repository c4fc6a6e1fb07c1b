/*
 * Drives a JavaFX editor for one product's structure: a tree of Item nodes (product, systems,
 * parts) with Characteristic leaves, a property grid for the selected node, a requirements table
 * and a web page that draws the same tree. setProductRoot binds the requirements list, builds
 * TreeItems that wrap the very domain objects, and pushes a JSON snapshot to the web page once
 * that page has loaded. Tree selection drives the button states, the path label and the property
 * grid. Grid edits, drag-and-drop moves and add, duplicate or delete actions change the domain
 * objects directly and then call markDirty, which sets the unsaved flag, runs the host's dirty
 * hook and queues a web refresh. setOwnerStage installs a close-request handler that asks whether
 * to save before the window goes away.
 */
package com.velletor.controllers;

import com.velletor.controllers.util.DragDropStyler;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import com.velletor.item.ProductRequirement;
import com.velletor.item.StructureCloner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

public class ProductTreeManagerController {

    // FXML
    @FXML private BorderPane root;
    @FXML private ImageView  imgHeaderIcon;
    /**
     * Each TreeItem value is an Item or a Characteristic instance taken from the domain model
     * itself, so changing a node's value object changes the saved product.
     */
    @FXML private TreeView<Object> tree;
    @FXML private Button btnAddSystem, btnAddPart, btnAddChar, btnDelete;
    @FXML private Button btnSaveOnly, btnSaveExit;
    @FXML private Button btnStructExchange;
    @FXML private TextField txtSearch;
    @FXML private Button btnNext;
    @FXML private Button btnCollapseAll, btnExpandAll;
    @FXML private Label lblPath;

    /**
     * Rebuilt from scratch on every selection change by rebuildDetails; its rows carry the owning
     * domain object so commits can be written back.
     */
    @FXML private TableView<PropertyRow> tblDetails;
    @FXML private TableColumn<PropertyRow, String> colProp, colValue;
    @FXML private TabPane tabPane;
    @FXML private Tab tabTreeEditor;
    @FXML private Tab tabTreeViewer;
    @FXML private WebView webTreeViewer;
    @FXML private Tab tabRequirement;
    /**
     * Shows the live requirements list of requirementOwner, not a copy, so add, remove and
     * duplicate act on the product's own list.
     */
    @FXML private TableView<ProductRequirement> tblRequirements;
    @FXML private TableColumn<ProductRequirement,String> colRequirementDescription;
    @FXML private TableColumn<ProductRequirement,String> colRequirementSpecification;
    @FXML private TableColumn<ProductRequirement,String> colRequirementTolerance;
    @FXML private TableColumn<ProductRequirement,Integer> colRequirementCustomerImportance;
    @FXML private TableColumn<ProductRequirement,Double> colRequirementPercent;
    @FXML private Button btnRequirementAdd;
    @FXML private Button btnRequirementRemove;
    @FXML private Button btnRequirementDuplicate;

    // Hooks / estado
    private Runnable saveAction;
    /**
     * Starts as a no-op so markDirty can run before the host wires a hook; setDirtyHook replaces
     * it with a wrapper.
     */
    private Runnable dirtyHook = () -> {};
    private Stage owner;
    private Item   productRoot;
    /**
     * Immutable snapshot; when empty, the structure-exchange window is offered only the current
     * product.
     */
    private List<Item> projectProducts = List.of();
    /**
     * Remembers the menu that is showing so a second right-click hides it before a new menu opens.
     */
    private ContextMenu currentMenu;
    /**
     * Makes the web page load at most once, even when the viewer tab is selected many times.
     */
    private boolean treeViewerPageRequested = false;
    /**
     * Becomes true only after the page reports SUCCEEDED; until then scheduleTreeViewerRefresh
     * does nothing and the first push comes from the load listener.
     */
    private boolean treeViewerReady = false;
    /**
     * TreeItems matching the last search, in pre-order tree order; currentSearchIndex points into
     * this list, or is -1 when there is no current match.
     */
    private final List<TreeItem<Object>> searchMatches = new ArrayList<>();
    private int currentSearchIndex = -1;
    /**
     * Normalized query that produced searchMatches; goToNextMatch compares against it to decide
     * whether to search again.
     */
    private String lastSearchQuery = "";

    // Drag and drop helpers
    private static final String PRODUCT_DND_MARKER = "PRODUCT_TREE_NODE";
    /**
     * True while the requirements tab is selected; updateButtons then disables all tree editing
     * buttons.
     */
    private boolean requirementsTabActive = false;
    private Item requirementOwner;
    /**
     * The list that currently has requirementListListener attached; bindRequirementsTo removes the
     * listener from it before switching to another list.
     */
    private ObservableList<ProductRequirement> activeRequirementList;
    private final ObservableList<ProductRequirement> emptyRequirements = FXCollections.observableArrayList();
    /**
     * Any add, remove or replace in the observed list recalculates every requirement's share of
     * the total importance.
     */
    private final ListChangeListener<ProductRequirement> requirementListListener = change -> recalcRequirementPercentages();
    /**
     * Turned on for at most one cell at a time, the one held in dropTargetCell, to mark where a
     * drop would land.
     */
    private static final PseudoClass DND_TARGET_PSEUDO = PseudoClass.getPseudoClass("drag-target");

    /**
     * The dragged node is kept here because the dragboard carries only the marker string; handlers
     * ignore drag events while this is null.
     */
    private TreeItem<Object> draggedItem;
    private TreeCell<Object> dropTargetCell;
    // edições não salvas
    private boolean hasUnsavedChanges = false;
    /**
     * Lets the close-request handler pass the next request through without prompting; closeWindow
     * sets it.
     */
    private boolean programmaticClose = false;

    // Ícones
    private Image icMainProduct, icSystem, icPart, icChar;

    // ---------- Wiring ----------
    public void setSaveAction(Runnable r) { this.saveAction = r; }

    /**
     * A null hook becomes a no-op, and the wrapper sets hasUnsavedChanges before calling the
     * host's runnable, so the flag is raised even when the host hook does nothing.
     */
    public void setDirtyHook(Runnable r) {
        Runnable delegate = (r == null) ? () -> {} : r;
        this.dirtyHook = () -> {
            hasUnsavedChanges = true;
            delegate.run();
        };
    }

    /**
     * Must be called for the save prompt on close to work, since installCloseHandler does nothing
     * without an owner stage.
     */
    public void setOwnerStage(Stage owner) {
        this.owner = owner;
        installCloseHandler();
    }

    /**
     * Tries a PNG and then a JPG under /icons, and returns null when neither exists. The image is
     * decoded at 24x24 with its aspect ratio kept and smooth scaling, and the stream is closed in
     * finally even if decoding throws. Callers pass the result to iv, which copes with null.
     */
    private Image loadIcon(String name) {
        InputStream is = getClass().getResourceAsStream("/icons/" + name + ".png");
        if (is == null) is = getClass().getResourceAsStream("/icons/" + name + ".jpg");
        if (is == null) return null;
        try {
            return new Image(is, 24, 24, true, true);
        } finally {
            try { is.close(); } catch (IOException ignored) { }
        }
    }
    /**
     * Loads the header image at its natural size from a URL rather than a stream; a missing
     * resource only logs to stderr and leaves the ImageView empty.
     */
    private void configureHeaderIcon() {
        if (imgHeaderIcon == null) return;

        URL iconUrl = getClass().getResource("/icons/product.png");
        if (iconUrl == null) {
            System.err.println("Icon resource not found: /icons/product.png");
            return;
        }
        imgHeaderIcon.setImage(new Image(iconUrl.toExternalForm()));
    }
    /**
     * Returning null for a missing icon lets callers pass the result straight to setGraphic, which
     * then shows no graphic.
     */
    private ImageView iv(Image img) { return img == null ? null : new ImageView(img); }
    /**
     * Fits the image inside a size-by-size square with its proportions kept, so a 24-pixel icon
     * passed with 16 is shown at 16x16.
     */
    private ImageView iv(Image img, double size) {
        if (img == null) return null;
        ImageView v = new ImageView(img);
        v.setPreserveRatio(true);
        v.setFitWidth(size);
        v.setFitHeight(size);
        v.setSmooth(true);
        return v;
    }

    /**
     * Order matters: requirements are rebound first, then rebuildTree selects a node, which fires
     * the selection listener that fills the grid, then the web view is refreshed. The unsaved flag
     * is cleared last so a freshly opened product starts clean.
     */
    public void setProductRoot(Item productRoot) {
        this.productRoot = productRoot;
        bindRequirementsTo(productRoot);
        rebuildTree();
        scheduleTreeViewerRefresh();
        hasUnsavedChanges = false;  // resetar flag ao abrir novo produto
    }

    public void setProjectProducts(List<Item> products) {
        // A null list becomes empty, and List.copyOf keeps later changes in the caller's list out
        // of this controller.
        this.projectProducts = (products == null) ? List.of() : List.copyOf(products);
    }

    // marca como sujo e notifica os ouvintes
    private void markDirty() {
        hasUnsavedChanges = true;
        if (dirtyHook != null) dirtyHook.run();
        // Keeps the web drawing in step with each edit; does nothing until the page has finished
        // loading.
        scheduleTreeViewerRefresh();
    }


    /**
     * Loads the bundled product-tree page once. If the resource is missing, an inline message is
     * shown instead and treeViewerReady stays false, so later refreshes stay no-ops.
     */
    private void loadTreeViewerPage() {
        if (treeViewerPageRequested || webTreeViewer == null) return;
        treeViewerPageRequested = true;
        WebEngine engine = webTreeViewer.getEngine();

        URL url = getClass().getResource("/html/product-tree.html");
        if (url == null) {
            engine.loadContent("<h3>product-tree.html not found.</h3>");
            return;
        }

        // The state listener is attached before load is called so the SUCCEEDED transition cannot
        // be missed; only that state marks the page ready and pushes the first snapshot.
        engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                Platform.runLater(() -> {
                    treeViewerReady = true;
                    sendProductTreeToPage();
                });
            }
        });
        engine.load(url.toExternalForm());
    }

    /**
     * Serializes the whole product tree and passes it as a JavaScript object literal inside the
     * script text. The window.renderProductTree && guard makes the call a no-op when the page
     * lacks that function, and any script error is only logged.
     */
    private void sendProductTreeToPage() {
        if (webTreeViewer == null) return;
        String json = toProductTreeJson(productRoot);
        try {
            webTreeViewer.getEngine()
                    .executeScript("window.renderProductTree && window.renderProductTree(" + json + ");");
        } catch (Exception ex) {
            System.err.println("[ProductTree] renderProductTree call failed: " + ex.getMessage());
        }
    }

    /**
     * Defers the push with Platform.runLater, so several edits in one event each queue a send, and
     * each send serializes the state current at that moment.
     */
    private void scheduleTreeViewerRefresh() {
        if (!treeViewerReady || webTreeViewer == null) return;
        Platform.runLater(this::sendProductTreeToPage);
    }

    /**
     * Builds the top-level object, for example {"subject":"Pump","tree":{...}}; with no product it
     * yields {"subject":"No product selected","tree":null}.
     */
    private String toProductTreeJson(Item root) {
        String subject = (root == null) ? "No product selected" : itemDisplayName(root);
        StringBuilder sb = new StringBuilder(4096);
        sb.append("{\"subject\":\"").append(escapeJson(subject)).append("\",\"tree\":");
        if (root == null) {
            sb.append("null");
        } else {
            appendItemNode(sb, root);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Writes one Item and its whole subtree depth-first. Child items come first and
     * characteristics after them in a single "children" array, the same order buildNode uses for
     * TreeItems. The first flag puts commas only between entries, so an item with two child items
     * and one characteristic gets an array of three objects.
     */
    private void appendItemNode(StringBuilder sb, Item item) {
        sb.append('{');
        appendQuoted(sb, "id", item.getId());
        sb.append(',');
        appendQuoted(sb, "kind", "ITEM");
        sb.append(',');
        appendQuoted(sb, "itemType", itemTypeForJson(item));
        sb.append(',');
        appendQuoted(sb, "name", itemDisplayName(item));
        sb.append(',');
        // itemSubtitle returns null, so every item gets "subtitle":null.
        appendQuotedOrNull(sb, "subtitle", itemSubtitle(item));
        sb.append(',');
        appendQuoted(sb, "tooltip", itemTooltip(item));
        sb.append(',');
        appendQuotedOrNull(sb, "partNumber", trimToNull(item.getPartNumber()));
        sb.append(',');
        appendQuotedOrNull(sb, "function", trimToNull(item.getFunction()));
        sb.append(",\"children\":[");
        boolean first = true;
        // Null child or characteristic lists are treated as empty, giving "children":[].
        if (item.getChildren() != null) {
            for (Item child : item.getChildren()) {
                if (!first) sb.append(',');
                appendItemNode(sb, child);
                first = false;
            }
        }
        if (item.getCharacteristics() != null) {
            for (Characteristic ch : item.getCharacteristics()) {
                if (!first) sb.append(',');
                appendCharacteristicNode(sb, ch);
                first = false;
            }
        }
        sb.append("]}");
    }

    /**
     * Text fields become JSON strings or null. The four flags become JSON booleans, and the
     * numeric values are written unquoted through formatDouble, with NaN or infinity written as
     * null because JSON has no literal for them. An empty children array lets the page walk
     * characteristic nodes like items.
     */
    private void appendCharacteristicNode(StringBuilder sb, Characteristic ch) {
        sb.append('{');
        appendQuoted(sb, "id", ch.getId());
        sb.append(',');
        appendQuoted(sb, "kind", "CHARACTERISTIC");
        sb.append(',');
        appendQuoted(sb, "name", characteristicName(ch));
        sb.append(',');
        appendQuotedOrNull(sb, "subtitle", characteristicSubtitle(ch));
        sb.append(',');
        appendQuoted(sb, "tooltip", characteristicTooltip(ch));
        sb.append(',');
        appendQuotedOrNull(sb, "targetValueText", trimToNull(ch.getTargetValueText()));
        sb.append(',');
        appendQuotedOrNull(sb, "lowerLimitText", trimToNull(ch.getLowerLimitText()));
        sb.append(',');
        appendQuotedOrNull(sb, "upperLimitText", trimToNull(ch.getUpperLimitText()));
        sb.append(',');
        appendQuotedOrNull(sb, "cpkText", trimToNull(ch.getCpkText()));
        sb.append(',');
        sb.append("\"attribute\":").append(ch.isAttribute());
        sb.append(',');
        sb.append("\"criticalToSafety\":").append(ch.isCriticalToSafety());
        sb.append(',');
        sb.append("\"criticalToQuality\":").append(ch.isCriticalToQuality());
        sb.append(',');
        sb.append("\"criticalToProcess\":").append(ch.isCriticalToProcess());
        sb.append(',');
        String target = formatDouble(ch.getTargetValue());
        sb.append("\"targetValue\":").append(target == null ? "null" : target);
        sb.append(',');
        String lower = formatDouble(ch.getLowerLimit());
        sb.append("\"lowerLimit\":").append(lower == null ? "null" : lower);
        sb.append(',');
        String upper = formatDouble(ch.getUpperLimit());
        sb.append("\"upperLimit\":").append(upper == null ? "null" : upper);
        sb.append(',');
        String cpkVal = formatDouble(ch.getCpk());
        sb.append("\"cpk\":").append(cpkVal == null ? "null" : cpkVal);
        sb.append(',');
        sb.append("\"children\":[]}");
    }

    /**
     * A null value is written as an empty string, not JSON null; the key is not escaped, so it
     * must be a plain literal like the ones used here.
     */
    private void appendQuoted(StringBuilder sb, String key, String value) {
        sb.append('"').append(key).append("\":\"").append(escapeJson(value == null ? "" : value)).append('"');
    }

    /**
     * Null and whitespace-only values become JSON null, so the page can tell a blank field from
     * one that has text.
     */
    private void appendQuotedOrNull(StringBuilder sb, String key, String value) {
        sb.append('"').append(key).append("\":");
        if (value == null || value.isBlank()) {
            sb.append("null");
        } else {
            sb.append('"').append(escapeJson(value)).append('"');
        }
    }

    /**
     * The product root reports "PRODUCT" when its type is null or PRODUCT; a root with another
     * type reports that type. Any other node with a null type reports "ITEM", otherwise the enum
     * name, for example "SYSTEM".
     */
    private String itemTypeForJson(Item it) {
        ItemType type = it.getType();
        if (it == productRoot && (type == null || type == ItemType.PRODUCT)) {
            return "PRODUCT";
        }
        return (type == null) ? "ITEM" : type.name();
    }

    /**
     * Falls back in steps: trimmed description, then the capitalized type ("SYSTEM" becomes
     * "System"), then "Product" for the root or "Item" for anything else.
     */
    private String itemDisplayName(Item it) {
        if (it == null) return "(item)";
        String desc = trimToNull(it.getDescription());
        if (desc != null) return desc;
        String fallback = formatItemType(it.getType());
        if (fallback == null || fallback.isBlank()) {
            fallback = (it == productRoot) ? "Product" : "Item";
        }
        return fallback;
    }

    private String itemSubtitle(Item it) {
        return null;
    }

    /**
     * Builds newline-separated lines, for example "Type: Part", "Part number: P-10", then "Items:
     * 0 | Characteristics: 2". Part number and function lines appear only when they are not blank,
     * and the counts treat null lists as zero.
     */
    private String itemTooltip(Item it) {
        if (it == null) return "";
        StringBuilder tip = new StringBuilder();
        String typeLabel = formatItemType(it.getType());
        if (typeLabel == null || typeLabel.isBlank()) {
            typeLabel = (it == productRoot) ? "Product" : "Item";
        }
        tip.append("Type: ").append(typeLabel);
        String pn = trimToNull(it.getPartNumber());
        if (pn != null) tip.append("\nPart number: ").append(pn);
        String function = trimToNull(it.getFunction());
        if (function != null) tip.append("\nFunction: ").append(function);
        int childItems = it.getChildren() == null ? 0 : it.getChildren().size();
        int charCount = it.getCharacteristics() == null ? 0 : it.getCharacteristics().size();
        tip.append("\nItems: ").append(childItems)
                .append(" | Characteristics: ").append(charCount);
        return tip.toString();
    }

    private String characteristicName(Characteristic ch) {
        if (ch == null) return "(characteristic)";
        String desc = trimToNull(ch.getDescription());
        return desc == null ? "(characteristic)" : desc;
    }

    private String characteristicSubtitle(Characteristic ch) {
        return null;
    }

    /**
     * Prefers the text form of each value and falls back to the formatted number. A missing limit
     * is shown as "?", so a lower limit of 1.5 alone gives "Limits: [1.5 .. ?]". The limits line
     * is left out only when neither side has a value, and set flags are joined with commas.
     */
    private String characteristicTooltip(Characteristic ch) {
        if (ch == null) return "";
        StringBuilder tip = new StringBuilder();
        tip.append("Characteristic: ").append(characteristicName(ch));
        String target = trimToNull(ch.getTargetValueText());
        if (target == null) target = formatDouble(ch.getTargetValue());
        if (target != null) tip.append("\nTarget: ").append(target);
        String lower = trimToNull(ch.getLowerLimitText());
        if (lower == null) lower = formatDouble(ch.getLowerLimit());
        String upper = trimToNull(ch.getUpperLimitText());
        if (upper == null) upper = formatDouble(ch.getUpperLimit());
        if (lower != null || upper != null) {
            tip.append("\nLimits: [")
                    .append(lower == null ? "?" : lower)
                    .append(" .. ")
                    .append(upper == null ? "?" : upper)
                    .append(']');
        }
        String cpk = trimToNull(ch.getCpkText());
        if (cpk == null) cpk = formatDouble(ch.getCpk());
        if (cpk != null) tip.append("\nCpk: ").append(cpk);
        List<String> flags = new ArrayList<>();
        if (ch.isAttribute()) flags.add("Attribute");
        if (ch.isCriticalToSafety()) flags.add("Critical to Safety");
        if (ch.isCriticalToQuality()) flags.add("Critical to Quality");
        if (ch.isCriticalToProcess()) flags.add("Critical to Process");
        if (!flags.isEmpty()) {
            tip.append("\nFlags: ").append(String.join(", ", flags));
        }
        return tip.toString();
    }

    /**
     * Trimmed text, or null for null or whitespace-only input; several callers use null to mean
     * "omit this field".
     */
    private static String trimToNull(String s) {
        if (s == null) return null;
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns null for NaN and infinities. Plain decimals lose trailing zeros and then a bare
     * point: 2.50 prints as "2.5", and 3.0 goes "3.0" to "3." to "3". Scientific forms such as
     * "1.0E-5" are returned as they are, because stripping zeros there would change the exponent.
     */
    private static String formatDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return null;
        String text = Double.toString(value);
        if (text.indexOf('E') >= 0 || text.indexOf('e') >= 0) return text;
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

    private static String escapeJson(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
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

    // ---------- Init ----------
    @FXML
    private void initialize() {
        configureHeaderIcon();
        configureSearchControls();
        configureRequirementTab();
        btnAddSystem.setTooltip(new Tooltip("Add a System under Product or System"));
        btnAddPart.setTooltip(new Tooltip("Add a Part under Product or System"));
        btnAddChar.setTooltip(new Tooltip("Add a Characteristic under Product, System or Part"));
        btnDelete.setTooltip(new Tooltip("Remove selected node"));

        // Save, exchange and expand/collapse buttons are optional in the FXML, so each is wired
        // only when present.
        if (btnSaveOnly != null) {
            btnSaveOnly.setTooltip(new Tooltip("Save changes without closing"));
            btnSaveOnly.setOnAction(e -> onSaveOnly());
        }
        if (btnSaveExit != null) {
            btnSaveExit.setTooltip(new Tooltip("Save and close the current product"));
            btnSaveExit.setOnAction(e -> onSaveAndExit());
        }
        if (btnStructExchange != null) {
            btnStructExchange.setTooltip(new Tooltip("Open Structure Exchange"));
            btnStructExchange.setOnAction(e -> openStructureExchangeWindow());
        }
        if (btnCollapseAll != null) {
            btnCollapseAll.setTooltip(new Tooltip("Collapse the entire tree"));
            btnCollapseAll.setOnAction(e -> collapseEntireTree());
        }
        if (btnExpandAll != null) {
            btnExpandAll.setTooltip(new Tooltip("Expand the entire tree"));
            btnExpandAll.setOnAction(e -> expandEntireTree());
        }

        // carrega ícones
        icMainProduct = loadIcon("mainProduct");
        icSystem   = loadIcon("system");
        icPart     = loadIcon("part");
        icChar     = loadIcon("characteristic");
        Image icDelete = loadIcon("trash");
        Image icSave   = loadIcon("save");
        Image icSaveExit = loadIcon("exit");
        Image icExchange = loadIcon("import");
        Image icExpand   = loadIcon("plus");
        Image icCollapse = loadIcon("minus");
        Image icReqAdd       = loadIcon("plus");
        // The trash icon is shared with the requirement remove button rather than loaded a second
        // time.
        Image icReqDelete    = icDelete;
        Image icReqCopy      = loadIcon("copy");
        Image icSearch       = loadIcon("search");

// Botões principais com ícones
        if (btnAddSystem != null) btnAddSystem.setGraphic(iv(icSystem, 24));
        if (btnAddPart   != null) btnAddPart.setGraphic(iv(icPart, 24));
        if (btnAddChar   != null) btnAddChar.setGraphic(iv(icChar, 24));
        if (btnDelete    != null) btnDelete.setGraphic(iv(icDelete, 20));

// Salvar e sair com ícones
        if (btnSaveOnly != null) btnSaveOnly.setGraphic(iv(icSave, 20));
        if (btnSaveExit != null) btnSaveExit.setGraphic(iv(icSaveExit, 20));
        if (btnStructExchange != null) btnStructExchange.setGraphic(iv(icExchange, 16));

// ícones menores para os botões de expandir/colapsar
        if (btnExpandAll   != null) btnExpandAll.setGraphic(iv(icExpand, 16));
        if (btnCollapseAll != null) btnCollapseAll.setGraphic(iv(icCollapse, 16));
        if (btnNext != null) {
            // The search button shows only its icon; its text is cleared.
            btnNext.setText(null);
            btnNext.setGraphic(iv(icSearch, 16));
        }

        if (btnRequirementAdd != null) {
            btnRequirementAdd.setText(null);
            btnRequirementAdd.setGraphic(iv(icReqAdd, 16));
        }
        if (btnRequirementRemove != null) {
            btnRequirementRemove.setText(null);
            btnRequirementRemove.setGraphic(iv(icReqDelete, 16));
        }
        if (btnRequirementDuplicate != null) {
            btnRequirementDuplicate.setText(null);
            btnRequirementDuplicate.setGraphic(iv(icReqCopy, 16));
        }


        // Nodes are renamed through the property grid's Description row, not inline in the tree.
        tree.setEditable(false); // edição inline desativada na árvore

        // Tabela de detalhes editável na coluna Value
        tblDetails.setEditable(true);
        // A negative fixed cell size lets each row take its own height, which the multiline
        // Function row needs in order to grow.
        tblDetails.setFixedCellSize(-1); // cell altura variável (multiline)

        // ---- Árvore com ícones ----
        DragDropStyler.ensure(tree);
        // Cells are created per visible row and reused for different TreeItems, so updateItem must
        // reset text, graphic and drop highlight each time. Drag handlers are attached per cell so
        // the hovered row can act as the drop target.
        tree.setCellFactory(tv -> {
            TextFieldTreeCell<Object> c = new TextFieldTreeCell<Object>(new StringConverter<>() {
                @Override public String toString(Object v) {
                    if (v == null) return "";
                    if (v instanceof Item it) return safe(it.getDescription());
                    if (v instanceof Characteristic ch) return safe(ch.getDescription());
                    if (v instanceof String s) return s;
                    return String.valueOf(v);
                }
                // Editing yields a plain String; commitEdit below copies that text into the domain
                // object's description.
                @Override public Object fromString(String s) { return s; }
            }) {
                @Override
                public void updateItem(Object val, boolean empty) {
                    // An empty cell may still hold the drop highlight from the row it showed
                    // before, so it is cleared here. The root is matched by identity and always
                    // gets the main-product icon, while an item with a null type is drawn as a
                    // part.
                    super.updateItem(val, empty);
                    if (empty || val == null) {
                        clearDropTargetHighlight(this);
                        setText(null);
                        setGraphic(null);
                        return;
                    }
                    if (val instanceof Item it) {
                        setText(safe(it.getDescription()));
                        if (it == productRoot) {
                            setGraphic(iv(icMainProduct));
                        } else {
                            ItemType t = (it.getType() == null) ? ItemType.PART : it.getType();

                            switch (t) {
                                case SYSTEM:  setGraphic(iv(icSystem)); break;
                                case PART:    setGraphic(iv(icPart)); break;
                                case PRODUCT: setGraphic(iv(icMainProduct)); break;
                            }
                        }
                    } else if (val instanceof Characteristic ch) {
                        setText(safe(ch.getDescription()));
                        setGraphic(iv(icChar));
                    } else if (val instanceof String s) {
                        setText(s);
                        setGraphic(null);
                    } else {
                        setText(String.valueOf(val));
                        setGraphic(null);
                    }
                }

                @Override
                public void commitEdit(Object newValue) {
                    // The domain object is read before super.commitEdit, which writes newValue
                    // into the TreeItem, so the Item or Characteristic is still reachable
                    // afterwards.
                    Object val = getItem();
                    super.commitEdit(newValue);
                    String text = newValue == null ? "" : newValue.toString();
                    if (val instanceof Item it) {
                        it.setDescription(text);
                        markDirty();
                    }
                    else if (val instanceof Characteristic ch) {
                        ch.setDescription(text);
                        markDirty();
                    }
                    tree.refresh();
                    rebuildDetailsForSelection();
                }
            };
            // Only nodes that pass isDraggable start a drag, and only in MOVE mode. The TreeItem
            // itself is kept in draggedItem and the dragboard gets only the marker string.
            c.setOnDragDetected(event -> {
                if (c.isEmpty()) return;
                TreeItem<Object> item = c.getTreeItem();
                if (!isDraggable(item)) return;
                draggedItem = item;
                Dragboard db = c.startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.putString(PRODUCT_DND_MARKER);
                db.setContent(content);
                event.consume();
            });
            // Hovering a characteristic targets its parent item through resolveDropTarget. When
            // the drop is refused the highlight is cleared and the event is left unconsumed, so it
            // bubbles up to the tree-level handler, which tests the root as a target instead.
            c.setOnDragOver(event -> {
                if (draggedItem == null) return;
                Dragboard db = event.getDragboard();
                if (!(db.hasString() && PRODUCT_DND_MARKER.equals(db.getString()))) return;

                TreeItem<Object> target = resolveDropTarget(c.getTreeItem());
                if (target != null && isDropAllowed(draggedItem, target)) {
                    showDropTarget(target, c);
                    event.acceptTransferModes(TransferMode.MOVE);
                    event.consume();
                } else {
                    clearDropTargetHighlight(c);
                }
            });
            // Repeats the acceptance test before moving anything, because the node under the
            // pointer at release can differ from the last drag-over. It reports success to the
            // drag source and always clears draggedItem so stale state cannot affect the next
            // drag.
            c.setOnDragDropped(event -> {
                if (draggedItem == null) return;
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasString() && PRODUCT_DND_MARKER.equals(db.getString())) {
                    TreeItem<Object> target = resolveDropTarget(c.getTreeItem());
                    if (target != null && isDropAllowed(draggedItem, target)) {
                        handleDrop(draggedItem, target);
                        success = true;
                    }
                }
                event.setDropCompleted(success);
                draggedItem = null;
                clearDropTargetHighlight(c);
                event.consume();
            });
            c.setOnDragExited(event -> {
                clearDropTargetHighlight(c);
            });
            // Runs on the source cell when the gesture ends for any reason, including a drop
            // outside the window, so draggedItem does not survive into the next drag.
            c.setOnDragDone(event -> {
                draggedItem = null;
                clearDropTargetHighlight(c);
                event.consume();
            });
            return c;
        });

        // Seleção na árvore
        tree.getSelectionModel().selectedItemProperty().addListener((obs, ot, nt) -> {
            updateButtons();
            updatePathLabel();
            rebuildDetails(nt);
        });

        // Botões
        btnAddSystem.setOnAction(e -> onAddSystem());
        btnAddPart.setOnAction(e -> onAddPart());
        btnAddChar.setOnAction(e -> onAddCharacteristic());
        btnDelete.setOnAction(e -> onDeleteSelected());
        tree.setOnContextMenuRequested(this::showContextMenu);

        // Catches drags over empty space below the last row and events the cells left unconsumed,
        // and treats the root as the target. For example, releasing a part under the last row
        // moves it from its system to the product root when the root may host it.
        tree.setOnDragOver(event -> {
            if (draggedItem == null) return;
            Dragboard db = event.getDragboard();
            if (db.hasString() && PRODUCT_DND_MARKER.equals(db.getString())) {
                TreeItem<Object> rootItem = tree.getRoot();
                if (rootItem != null && isDropAllowed(draggedItem, rootItem)) {
                    showDropTarget(rootItem, null);
                    event.acceptTransferModes(TransferMode.MOVE);
                } else {
                    clearDropTargetHighlight();
                }
                event.consume();
            }
        });
        // Drop counterpart of the handler above: moves the dragged node under the root when
        // allowed and reports the outcome to the drag source.
        tree.setOnDragDropped(event -> {
            if (draggedItem == null) return;
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasString() && PRODUCT_DND_MARKER.equals(db.getString())) {
                TreeItem<Object> rootItem = tree.getRoot();
                if (rootItem != null && isDropAllowed(draggedItem, rootItem)) {
                    handleDrop(draggedItem, rootItem);
                    success = true;
                }
            }
            event.setDropCompleted(success);
            draggedItem = null;
            clearDropTargetHighlight();
            event.consume();
        });
        tree.setOnDragDone(event -> clearDropTargetHighlight());
        tree.setOnDragExited(event -> clearDropTargetHighlight());

        // Tabela de detalhes
        colProp.setCellValueFactory(cd -> cd.getValue().labelProperty());
        colValue.setCellValueFactory(cd -> cd.getValue().valueProperty());
        colProp.setEditable(false);
        colProp.setReorderable(false);
        colProp.setSortable(false);

        // Cell customizada para Value: Text (multiline) + CheckBox + valor comum
        colValue.setCellFactory(col -> new PropertyValueCell(col));

        tblDetails.setEditable(true);
        colValue.setEditable(true); // mantemos para permitir enfileirar edição em células simples
        // Runs when PropertyValueCell.commitEdit calls super.commitEdit. The Type row is read-only
        // and skipped, and any other row writes its new text to the domain object, redraws the
        // tree and marks the product dirty, in that order.
        colValue.setOnEditCommit(ev -> {
            PropertyRow row = ev.getRowValue();
            if (row != null && "Type".equalsIgnoreCase(row.labelProperty().get())) {
                return; // ignora commits na linha Type
            }
            row.valueProperty().set(ev.getNewValue());
            applyRowToDomain(row);
            refreshSelectedNode();
            markDirty();
        });

        updateButtons();
        updatePathLabel();

        // The viewer page is loaded lazily on the first visit to its tab; the refresh queued after
        // it does nothing until loading finishes. The starting state is computed after the
        // listener is added, because a tab that is already selected fires no change event.
        if (tabPane != null) {
            tabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
                if (tabTreeViewer != null && newTab == tabTreeViewer) {
                    loadTreeViewerPage();
                    scheduleTreeViewerRefresh();
                }
                if (tabRequirement != null) {
                    setRequirementsTabActive(newTab == tabRequirement);
                }
            });
            if (tabTreeViewer != null && tabPane.getSelectionModel().getSelectedItem() == tabTreeViewer) {
                loadTreeViewerPage();
            }
            if (tabRequirement != null) {
                setRequirementsTabActive(tabPane.getSelectionModel().getSelectedItem() == tabRequirement);
            } else {
                setRequirementsTabActive(false);
            }
        } else {
            setRequirementsTabActive(false);
        }
    }

    /**
     * Opens the exchange dialog from its FXML and hands it this editor's save action and
     * destination product. The change hook rebuilds the tree from the domain model and marks the
     * product dirty, so structure the dialog inserts becomes visible. The dialog is window-modal
     * only when an owner window can be found, and only a load IOException is turned into an error
     * alert.
     */
    private void openStructureExchangeWindow() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/velletor/StructureExchange.fxml"));
            Parent content = loader.load();
            StructureExchangeController controller = loader.getController();
            Stage dialog = new Stage();
            dialog.setTitle("Structure Exchange");
            dialog.setResizable(false);

            controller.setOwnerStage(dialog);
            controller.setSaveAction(saveAction);
            controller.setDestinationProduct(productRoot);

            // A project list with products is passed as it is; otherwise the dialog gets just the
            // current product, or an empty list when no product is loaded.
            List<Item> available = (projectProducts == null || projectProducts.isEmpty())
                    ? (productRoot == null ? List.of() : List.of(productRoot))
                    : projectProducts;
            controller.setAvailableProducts(available);
            controller.setChangeHook(() -> {
                rebuildTree();
                markDirty();
            });

            // Prefers the stage passed to setOwnerStage, then the window that holds this editor's
            // root pane.
            Window ownerWindow = owner != null ? owner
                    : (root != null && root.getScene() != null ? root.getScene().getWindow() : null);
            if (ownerWindow != null) {
                dialog.initOwner(ownerWindow);
                dialog.initModality(Modality.WINDOW_MODAL);
            }
            dialog.setScene(new Scene(content));
            dialog.sizeToScene();
            dialog.show();
        } catch (IOException ex) {
            showError("Failed to open Structure Exchange window", ex);
        }
    }

    /**
     * Shows a blocking error alert whose body is the exception message ("null" when the message is
     * missing), owned by the same window lookup as the exchange dialog.
     */
    private void showError(String message, Exception ex) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(message);
        alert.setContentText(ex == null ? "" : String.valueOf(ex.getMessage()));

        Window ownerWindow = owner != null ? owner
                : (root != null && root.getScene() != null ? root.getScene().getWindow() : null);
        if (ownerWindow != null) {
            alert.initOwner(ownerWindow);
        }
        alert.showAndWait();
    }

    /**
     * Every editing action returns early when this gives false; it returns true, so all actions
     * proceed.
     */
    private boolean ensureEditPermission() {
        return true;
    }

    // ---------- Tree building ----------
    private void rebuildTree() {
        if (tree == null) return;
        // Without a product the tree and the requirement binding are both cleared, and the web
        // page is told to show its empty state.
        if (productRoot == null) {
            tree.setRoot(null);
            bindRequirementsTo(null);
            scheduleTreeViewerRefresh();
            return;
        }

        TreeItem<Object> previousSelection = tree.getSelectionModel().getSelectedItem();
        Object previousValue = previousSelection == null ? null : previousSelection.getValue();

        // AQUI: força uma NOVA TreeItem para o root
        TreeItem<Object> rootTi = buildNode(productRoot);
        rootTi.setExpanded(true);
        tree.setRoot(rootTi);

        TreeItem<Object> target = previousValue == null ? rootTi : findTreeItemByValue(rootTi, previousValue);
        if (target == null) {
            target = rootTi;
        }
        tree.getSelectionModel().select(target);
        scheduleTreeViewerRefresh();
    }

    private void expandEntireTree() {
        applyExpansionState(true);
    }

    private void collapseEntireTree() {
        applyExpansionState(false);
    }

    /**
     * When the tree has no root yet but a product exists, a root is built first so expand or
     * collapse still works.
     */
    private void applyExpansionState(boolean expanded) {
        if (tree == null) return;

        TreeItem<Object> rootItem = tree.getRoot();
        if (rootItem == null && productRoot != null) {
            rootItem = buildNode(productRoot);
            tree.setRoot(rootItem);
        }
        if (rootItem == null) {
            return;
        }
        setExpandedRecursively(rootItem, expanded);
    }

    private void setExpandedRecursively(TreeItem<?> item, boolean expanded) {
        if (item == null) return;
        item.setExpanded(expanded);
        for (TreeItem<?> child : item.getChildren()) {
            setExpandedRecursively(child, expanded);
        }
    }

    /** constrói nó para qualquer Object (Item ou Characteristic) */
    private TreeItem<Object> buildNode(Object val) {
        TreeItem<Object> ti = new TreeItem<>(val);
        if (val instanceof Item it) {
            if (it.getChildren() != null) {
                for (Item child : it.getChildren()) {
                    ti.getChildren().add(buildNode(child));   // subárvores de Items
                }
            }
            if (it.getCharacteristics() != null) {
                for (Characteristic ch : it.getCharacteristics()) {
                    ti.getChildren().add(new TreeItem<>(ch)); // Characteristic SEM filhos
                }
            }
        }
        return ti;
    }

    /**
     * Pre-order search that returns the first node whose value is the same object or equals it, or
     * null when none matches or either argument is null.
     */
    private TreeItem<Object> findTreeItemByValue(TreeItem<Object> root, Object value) {
        if (root == null || value == null) {
            return null;
        }
        Object current = root.getValue();
        if (current == value || (current != null && current.equals(value))) {
            return root;
        }
        for (TreeItem<Object> child : root.getChildren()) {
            TreeItem<Object> found = findTreeItemByValue(child, value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---------- Details (property grid) ----------
    private void rebuildDetailsForSelection() {
        rebuildDetails(tree.getSelectionModel().getSelectedItem());
    }

    /**
     * Ends any open editor before swapping rows, so an editor from the old node cannot commit into
     * the new row set. An Item gets four rows with Type read-only, and a Characteristic gets five
     * text rows plus four checkbox rows. Any other value or a null selection gives an empty grid.
     */
    private void rebuildDetails(TreeItem<Object> sel) {
        // Cancela qualquer edição ativa antes de trocar os itens.
        cancelDetailsEditing();

        ObservableList<PropertyRow> rows = FXCollections.observableArrayList();
        if (sel == null) { tblDetails.setItems(rows); return; }

        Object val = sel.getValue();
        if (val instanceof Item it) {
            rows.add(PropertyRow.of(it, "Part Number", show(it.getPartNumber())));
            rows.add(PropertyRow.of(it, "Description", show(it.getDescription())));
            // Multiline (flag interno multiline=true)
            rows.add(new PropertyRowMultiline(it, "Function", show(it.getFunction())));

            // Tipo persistido do item, somente leitura
            rows.add(PropertyRow.of(it, "Type", it.getType() == null ? "" : formatItemType(it.getType())));
        } else if (val instanceof Characteristic ch) {
            rows.clear();
            rows.add(PropertyRow.of(ch, "Description", safe(ch.getDescription())));
            rows.add(PropertyRow.of(ch, "Target Value", show(ch.getTargetValueText())));
            rows.add(PropertyRow.of(ch, "Lower Specification Limit", show(ch.getLowerLimitText())));
            rows.add(PropertyRow.of(ch, "Upper Specification Limit", show(ch.getUpperLimitText())));
            rows.add(PropertyRow.of(ch, "Cpk", show(ch.getCpkText())));
            // Checkbox rows are bound to the characteristic's boolean properties, so toggling one
            // writes to the model without going through applyRowToDomain.
            addBoolRow(rows, ch, "Attribute", ch.attributeProperty());
            addBoolRow(rows, ch, "Critical to Safety", ch.criticalToSafetyProperty());
            addBoolRow(rows, ch, "Critical to Quality", ch.criticalToQualityProperty());
            addBoolRow(rows, ch, "Critical to Process", ch.criticalToProcessProperty());
            PropertyRow last = rows.get(rows.size()-1);
            if (last instanceof PropertyRowBoolean rb) {
                rb.booleanProperty().addListener((o,ov,nv) -> markDirty());
            }
        }
        tblDetails.setItems(rows);
    }

    /** Encerra qualquer edição em curso na tabela de detalhes para evitar vazamento para outros nós. */
    private void cancelDetailsEditing() {
        if (tblDetails == null) return;
        if (tblDetails.getEditingCell() != null) {
            tblDetails.edit(-1, null);
        }
    }

    /**
     * Dispatches on the row label, so the labels here must match rebuildDetails exactly; labels
     * not listed are ignored. Item fields redraw the selected node at once, while characteristic
     * fields rely on the caller's refresh.
     */
    private void applyRowToDomain(PropertyRow row) {
        if (row == null) return;
        Object val = row.getOwner();
        if (val == null) return;

        String key = row.labelProperty().get();
        String v   = row.valueProperty().get();

        if (val instanceof Item it) {
            switch (key) {
                // Type is never written back; it is set only when a node is created.
                case "Part Number" -> { it.setPartNumber(v); refreshSelectedNode(); }
                case "Description" -> { it.setDescription(v); refreshSelectedNode(); }
                case "Function"    -> { it.setFunction(v);    refreshSelectedNode(); }
                case "Type"        -> { /* o tipo é definido apenas no fluxo de adicionar */ }
            }
        } else if (val instanceof Characteristic ch) {
            switch (key) {
                case "Description" -> ch.setDescription(v);
                case "Target Value" -> ch.setTargetValueText(v);
                case "Lower Specification Limit" -> ch.setLowerLimitText(v);
                case "Upper Specification Limit" -> ch.setUpperLimitText(v);
                case "Cpk" -> ch.setCpkText(v);
                case "Attribute?" -> ch.setAttribute(parseBoolean(v));
                case "Critical to Safety" -> ch.setCriticalToSafety(parseBoolean(v));
                case "Critical to Quality" -> ch.setCriticalToQuality(parseBoolean(v));
                case "Critical to Process" -> ch.setCriticalToProcess(parseBoolean(v));
            }
        }
    }

    // ---------- Ações ----------
    private void onAddSystem() {
        if (!ensureEditPermission()) return;
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null || !(sel.getValue() instanceof Item parent)) return;
        boolean ok = isProduct(parent) || (parent.getType() == ItemType.SYSTEM);
        if (!ok) { info("Error", "Product Tree Error", "A System can only be added under a Product or a System."); return; }

        Item sys = new Item();
        sys.setType(ItemType.SYSTEM);
        sys.setDescription("New System");
        parent.addChild(sys);

        // reflete na árvore
        TreeItem<Object> node = sel;
        int idx = findItemInsertIndex(node);
        node.getChildren().add(idx, buildNode(sys));
        node.setExpanded(true);
        // The new node was placed after the existing items, so it is the one selected.
        tree.getSelectionModel().select(node.getChildren().get(idx));
        markDirty();
    }

    /**
     * Same placement rules as onAddSystem, but creates a PART; parts are accepted only under a
     * product or a system, so parts never nest.
     */
    private void onAddPart() {
        if (!ensureEditPermission()) return;
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null || !(sel.getValue() instanceof Item parent)) return;
        boolean ok = isProduct(parent) || (parent.getType() == ItemType.SYSTEM);
        if (!ok) { info("Error", "Product Tree Error", "A part can only be added under a Product or a System."); return; }

        Item part = new Item();
        part.setType(ItemType.PART);
        part.setDescription("New Part");
        parent.addChild(part);

        TreeItem<Object> node = sel;
        int idx = findItemInsertIndex(node);
        node.getChildren().add(idx, buildNode(part));
        node.setExpanded(true);
        tree.getSelectionModel().select(node.getChildren().get(idx));
        markDirty();
    }

    /**
     * Characteristics are accepted under products, systems and parts, and are appended last in
     * both the domain list and the tree, after the item children.
     */
    private void onAddCharacteristic() {
        if (!ensureEditPermission()) return;
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null || !(sel.getValue() instanceof Item parent)) return;
        boolean ok = isProduct(parent) || (parent.getType() == ItemType.SYSTEM) || (parent.getType() == ItemType.PART);
        if (!ok) { info("Error", "Product Tree Error", "A characteristic can only be added under a Product, System or Part."); return; }

        Characteristic ch = new Characteristic();
        ch.setDescription("New Characteristic");
        parent.addCharacteristic(ch);

        // adiciona leaf no tree e seleciona
        TreeItem<Object> node = sel;
        node.getChildren().add(new TreeItem<>(ch)); // filhos aceitos apenas como leaf
        node.setExpanded(true);
        tree.getSelectionModel().select(node.getChildren().get(node.getChildren().size() - 1));
        markDirty();
    }
    /**
     * Clones the selected item subtree or characteristic with StructureCloner and inserts the copy
     * right after the original. Domain and tree positions are computed separately because the
     * domain keeps items and characteristics in separate lists while the tree mixes them. For a
     * parent with items A and B and characteristic C, duplicating C puts the copy at
     * characteristic index 1 and tree index 3. The root has no parent and is never duplicated.
     */
    private void onDuplicateNode() {
        if (!ensureEditPermission()) return;
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null) return;

        TreeItem<Object> parentTi = sel.getParent();
        if (parentTi == null || !(parentTi.getValue() instanceof Item parentItem)) {
            return;
        }

        Object val = sel.getValue();
        TreeItem<Object> newNode;
        if (val instanceof Item it) {
            Item clone = StructureCloner.cloneItem(it);
            int domainIdx = parentItem.getChildren().indexOf(it);
            // If the original is not found, the copy goes at the end. With 3 children, domainIdx
            // becomes 2 and the copy is inserted at 3.
            if (domainIdx < 0) domainIdx = parentItem.getChildren().size() - 1;
            parentItem.getChildren().add(domainIdx + 1, clone);
            newNode = buildNode(clone);
        } else if (val instanceof Characteristic ch) {
            Characteristic clone = StructureCloner.cloneCharacteristic(ch);
            int domainIdx = parentItem.getCharacteristics().indexOf(ch);
            if (domainIdx < 0) domainIdx = parentItem.getCharacteristics().size() - 1;
            parentItem.getCharacteristics().add(domainIdx + 1, clone);
            newNode = new TreeItem<>(clone);
        } else {
            return;
        }

        // A missing node falls back to the last position, so the copy is appended.
        int treeIdx = parentTi.getChildren().indexOf(sel);
        if (treeIdx < 0) treeIdx = parentTi.getChildren().size() - 1;
        parentTi.getChildren().add(treeIdx + 1, newNode);

        parentTi.setExpanded(true);
        tree.getSelectionModel().select(newNode);
        // Scrolls so the new copy is on screen, then refreshes the dependent views directly for
        // the new selection.
        tree.scrollTo(tree.getRow(newNode));
        updateButtons();
        updatePathLabel();
        rebuildDetails(newNode);
        markDirty();
    }
    /**
     * The product root cannot be deleted. The user must confirm, then the node leaves the domain
     * parent and the tree, and the parent becomes the selection so the buttons and grid describe a
     * node that still exists.
     */
    private void onDeleteSelected() {
        if (!ensureEditPermission()) return;
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null) return;

        Object val = sel.getValue();
        if (val instanceof Item it && it == productRoot) {
            info("Error", "Prdduct Tree Error","Cannot delete the Product root."); return;
        }
        if (!confirm("Delete selected node? This cannot be undone.")) return;

        // remove do domínio
        TreeItem<Object> parentTi = sel.getParent();
        // Removal needs an Item parent, because both domain lists live on Item.
        if (parentTi == null || !(parentTi.getValue() instanceof Item pi)) return;

        if (val instanceof Item ci) {
            pi.removeChild(ci);
        } else if (val instanceof Characteristic ch) {
            pi.removeCharacteristic(ch);
        }

        // remove da árvore e mantém seleção no pai
        parentTi.getChildren().remove(sel);
        tree.getSelectionModel().select(parentTi);
        rebuildDetails(parentTi);
        markDirty();
    }

    private void onSaveOnly() {
        if (!ensureEditPermission()) return;
        performSave();
    }

    /**
     * Closes only after a successful save; a failed save leaves the editor open with its changes.
     */
    private void onSaveAndExit() {
        if (!ensureEditPermission()) return;
        if (performSave()) {
            closeWindow();
        }
    }

    /**
     * Ends any open grid edit first, then runs the host's save action. Success, including having
     * no save action at all, clears the unsaved flag. An exception shows its message in an alert
     * and returns false with the flag left set.
     */
    private boolean performSave() {
        commitPendingEdits();
        try {
            if (saveAction != null) saveAction.run();
            hasUnsavedChanges = false;
            return true;
        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "Falha ao salvar:\n" + ex.getMessage()).showAndWait();
            return false;
        }
    }

    private void commitPendingEdits() {
        if (tblDetails != null && tblDetails.getEditingCell() != null) {
            tblDetails.edit(-1, null);
        }
    }

    /**
     * Closes the owner stage, or otherwise the window holding the root pane, and does nothing when
     * neither is known. Setting programmaticClose first means a close request that follows is not
     * prompted again.
     */
    private void closeWindow() {
        Window window = null;
        if (owner != null) {
            window = owner;
        } else if (root != null && root.getScene() != null) {
            window = root.getScene().getWindow();
        }
        if (window == null) {
            return;
        }
        programmaticClose = true;
        if (window instanceof Stage s) {
            s.close();
        } else {
            window.hide();
        }
    }

    /**
     * Replaces any close-request handler already on the stage. User-initiated closes are consumed,
     * which keeps the window open, and handed to the save prompt, while a pending programmatic
     * close is let through once.
     */
    private void installCloseHandler() {
        if (owner == null) {
            return;
        }
        owner.setOnCloseRequest(evt -> {
            if (programmaticClose) {
                programmaticClose = false;
                return; // fecha normalmente
            }
            evt.consume(); // bloqueia o fechamento até o usuário decidir
            promptSaveBeforeClose();
        });
    }

    /**
     * With nothing unsaved the window closes at once. Yes saves and closes only if the save
     * succeeds, No throws the changes away and closes, and any other outcome leaves the window
     * open.
     */
    private void promptSaveBeforeClose() {
        if (!hasUnsavedChanges) {
            closeWindow();
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Save changes?");
        confirm.setHeaderText("Do you want to save before closing?");
        confirm.setContentText("Select Yes to save the current Product Tree.");
        confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);

        if (owner != null) {
            confirm.initOwner(owner);
        }

        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.YES) {
                if (performSave()) {
                    closeWindow();
                }
            } else if (result == ButtonType.NO) {
                // Fecha sem salvar
                hasUnsavedChanges = false;
                closeWindow();
            }
        });
    }

    /**
     * With a product selected, all adds are enabled and delete is disabled only for the root; a
     * system enables all adds; a part enables only Add Characteristic. A characteristic, or an
     * item whose type matches none of these, keeps only Delete enabled. While the requirements tab
     * is active, or nothing is selected, all four buttons are disabled.
     */
    private void updateButtons() {
        if (requirementsTabActive) {
            btnAddSystem.setDisable(true);
            btnAddPart.setDisable(true);
            btnAddChar.setDisable(true);
            btnDelete.setDisable(true);
            return;
        }
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null) {
            btnAddSystem.setDisable(true);
            btnAddPart.setDisable(true);
            btnAddChar.setDisable(true);
            btnDelete.setDisable(true);
            return;
        }

        Object v = sel.getValue();
        boolean canAddSystem = false;
        boolean canAddPart = false;
        boolean canAddChar = false;
        boolean canDelete = true;

        if (v instanceof Item it) {
            ItemType t = it.getType();
            if (it == productRoot || t == ItemType.PRODUCT) {
                canAddSystem = true;
                canAddPart = true;
                canAddChar = true;
                canDelete = (it != productRoot);
            } else if (t == ItemType.SYSTEM) {
                canAddSystem = true;
                canAddPart = true;
                canAddChar = true;
            } else if (t == ItemType.PART) {
                canAddSystem = false;
                canAddPart = false;
                canAddChar = true;
            }
        } else {
            canAddSystem = false;
            canAddPart = false;
            canAddChar = false;
        }

        btnAddSystem.setDisable(!canAddSystem);
        btnAddPart.setDisable(!canAddPart);
        btnAddChar.setDisable(!canAddChar);
        btnDelete.setDisable(!canDelete);
    }

    /**
     * Walks from the selected node up to the root and prepends each name, giving for example "Pump
     * / Motor / Shaft diameter"; blank names show as "(unnamed)".
     */
    private void updatePathLabel() {
        TreeItem<Object> sel = tree.getSelectionModel().getSelectedItem();
        if (sel == null) { lblPath.setText(""); return; }

        StringBuilder sb = new StringBuilder();
        TreeItem<Object> ti = sel;
        while (ti != null) {
            Object v = ti.getValue();
            String name = (v instanceof Item it) ? safe(it.getDescription())
                    : (v instanceof Characteristic ch) ? safe(ch.getDescription())
                    : String.valueOf(v);
            if (sb.length() > 0) sb.insert(0, " / ");
            sb.insert(0, name);
            ti = ti.getParent();
        }
        lblPath.setText(sb.toString());
    }

    // ---------- Product Requirement tab ----------
    private void configureRequirementTab() {
        if (tblRequirements == null) return;
        tblRequirements.setEditable(true);
        tblRequirements.setFixedCellSize(-1);
        // Cell selection lets a single column be edited without selecting the whole row.
        tblRequirements.getSelectionModel().setCellSelectionEnabled(true);
        tblRequirements.setPlaceholder(new Label("No product requirements defined yet"));

        wrapRequirementColumn(colRequirementDescription, ProductRequirement::descriptionProperty);
        wrapRequirementColumn(colRequirementSpecification, ProductRequirement::specificationProperty);
        wrapRequirementColumn(colRequirementTolerance, ProductRequirement::toleranceProperty);

        if (colRequirementCustomerImportance != null) {
            colRequirementCustomerImportance.setStyle("-fx-alignment: TOP_CENTER;");
            // asObject turns the IntegerProperty, which is a Property of Number, into the Property
            // of Integer the column type needs.
            colRequirementCustomerImportance.setCellValueFactory(cd -> cd.getValue().customerImportanceProperty().asObject());
            colRequirementCustomerImportance.setCellFactory(col -> {
                ComboBoxTableCell<ProductRequirement,Integer> cell = new ComboBoxTableCell<>(1,2,3,4,5);
                cell.setAlignment(Pos.TOP_CENTER);
                return cell;
            });
            // Changing one importance changes every row's share of the total, so all percentages
            // are recalculated before marking dirty.
            colRequirementCustomerImportance.setOnEditCommit(edit -> {
                ProductRequirement row = edit.getRowValue();
                Integer value = edit.getNewValue();
                if (row != null && value != null) {
                    row.setCustomerImportance(value);
                    recalcRequirementPercentages();
                    markDirty();
                }
            });
        }

        if (colRequirementPercent != null) {
            colRequirementPercent.setCellValueFactory(cd -> cd.getValue().percentProperty().asObject());
            colRequirementPercent.setEditable(false);
            colRequirementPercent.setStyle("-fx-alignment: TOP_CENTER;");
            colRequirementPercent.setCellFactory(col -> new TableCell<ProductRequirement, Double>() {
                {
                    setAlignment(Pos.TOP_CENTER);
                }
                @Override protected void updateItem(Double value, boolean empty) {
                    super.updateItem(value, empty);
                    if (empty || value == null) {
                        setText(null);
                    } else {
                        // Percent is stored as a fraction, so 0.25 is shown as "25.0%"; Locale.US
                        // makes the decimal separator a point in every locale.
                        double percentValue = value * 100.0;
                        setText(String.format(Locale.US, "%.1f%%", percentValue));
                    }
                }
            });
        }

        if (btnRequirementAdd != null) {
            btnRequirementAdd.setTooltip(new Tooltip("Add requirement"));
            btnRequirementAdd.setOnAction(e -> onAddRequirement());
        }
        if (btnRequirementRemove != null) {
            btnRequirementRemove.setTooltip(new Tooltip("Remove requirement"));
            btnRequirementRemove.setOnAction(e -> onRemoveRequirement());
        }
        if (btnRequirementDuplicate != null) {
            btnRequirementDuplicate.setTooltip(new Tooltip("Duplicate requirement"));
            btnRequirementDuplicate.setOnAction(e -> onDuplicateRequirement());
        }

        tblRequirements.setItems(emptyRequirements);
        updateRequirementControls();
    }

    /**
     * The same accessor serves both to display the column and to write committed text back, so
     * each column reads and writes the same property of a requirement.
     */
    private void wrapRequirementColumn(TableColumn<ProductRequirement,String> column,
                                       Function<ProductRequirement, StringProperty> accessor) {
        if (column == null) return;
        column.setStyle("-fx-alignment: CENTER;");
        column.setCellValueFactory(cd -> accessor.apply(cd.getValue()));
        column.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        column.setOnEditCommit(edit -> {
            ProductRequirement row = edit.getRowValue();
            if (row != null) {
                accessor.apply(row).set(edit.getNewValue());
                markDirty();
            }
        });
    }

    /**
     * Switches tree buttons and requirement buttons together, so the two kinds of editing are
     * never enabled at once.
     */
    private void setRequirementsTabActive(boolean active) {
        requirementsTabActive = active;
        updateButtons();
        updateRequirementControls();
    }

    /**
     * Detaches the listener from the old list before attaching it to the new one, so the previous
     * product's list no longer triggers recalculation. An owner whose list is null still counts as
     * bound, but the table shows the shared empty list. Percentages are recalculated and controls
     * updated after every rebind.
     */
    private void bindRequirementsTo(Item owner) {
        if (tblRequirements == null) return;
        if (activeRequirementList != null) {
            activeRequirementList.removeListener(requirementListListener);
        }
        requirementOwner = owner;
        if (owner == null) {
            activeRequirementList = null;
            tblRequirements.setItems(emptyRequirements);
        } else {
            activeRequirementList = owner.getRequirements();
            if (activeRequirementList != null) {
                activeRequirementList.addListener(requirementListListener);
                tblRequirements.setItems(activeRequirementList);
            } else {
                tblRequirements.setItems(emptyRequirements);
            }
        }
        recalcRequirementPercentages();
        tblRequirements.refresh();
        updateRequirementControls();
    }

    /**
     * Without a bound owner the table is disabled; the add, remove and duplicate buttons also
     * require the requirements tab to be active.
     */
    private void updateRequirementControls() {
        boolean hasOwner = requirementOwner != null;
        if (tblRequirements != null) {
            tblRequirements.setDisable(!hasOwner);
        }
        boolean enableButtons = requirementsTabActive && hasOwner;
        if (btnRequirementAdd != null) btnRequirementAdd.setDisable(!enableButtons);
        if (btnRequirementRemove != null) btnRequirementRemove.setDisable(!enableButtons);
        if (btnRequirementDuplicate != null) btnRequirementDuplicate.setDisable(!enableButtons);
    }

    /**
     * Each requirement gets max(0, importance) divided by the sum of max(0, importance) over all
     * rows. Importances 5, 3 and 2 sum to 10 and give 0.5, 0.3 and 0.2, shown as 50.0%, 30.0% and
     * 20.0%; a negative importance counts as 0, and an all-zero sum gives every row 0.
     */
    private void recalcRequirementPercentages() {
        if (activeRequirementList == null || activeRequirementList.isEmpty()) {
            if (activeRequirementList != null) {
                for (ProductRequirement req : activeRequirementList) {
                    req.setPercent(0d);
                }
            }
            if (tblRequirements != null) {
                tblRequirements.refresh();
            }
            return;
        }

        int importanceSum = 0;
        for (ProductRequirement req : activeRequirementList) {
            importanceSum += Math.max(0, req.getCustomerImportance());
        }

        for (ProductRequirement req : activeRequirementList) {
            double percent = importanceSum == 0 ? 0.0 : (double) Math.max(0, req.getCustomerImportance()) / importanceSum;
            req.setPercent(percent);
        }

        if (tblRequirements != null) {
            tblRequirements.refresh();
        }
    }

    /**
     * Appends a default requirement to the owner's list; the list listener also recalculates. The
     * new row is then selected and scrolled to.
     */
    private void onAddRequirement() {
        if (!ensureEditPermission()) return;
        if (requirementOwner == null) return;
        ProductRequirement req = new ProductRequirement();
        requirementOwner.getRequirements().add(req);
        recalcRequirementPercentages();
        markDirty();
        selectRequirement(req);
    }

    /**
     * Removes the requirement selected in the table from the owner's list and recalculates the
     * remaining shares.
     */
    private void onRemoveRequirement() {
        if (!ensureEditPermission()) return;
        if (requirementOwner == null || tblRequirements == null) return;
        ProductRequirement selected = tblRequirements.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        requirementOwner.getRequirements().remove(selected);
        recalcRequirementPercentages();
        markDirty();
        updateRequirementControls();
    }

    /**
     * Inserts a clone right after its source, so a source at index 2 gives a copy at index 3, and
     * then selects the copy.
     */
    private void onDuplicateRequirement() {
        if (!ensureEditPermission()) return;
        if (requirementOwner == null || tblRequirements == null) return;
        ProductRequirement source = tblRequirements.getSelectionModel().getSelectedItem();
        if (source == null) return;
        ProductRequirement copy = StructureCloner.cloneRequirement(source);
        ObservableList<ProductRequirement> list = requirementOwner.getRequirements();
        int idx = list.indexOf(source);
        if (idx < 0) idx = list.size() - 1;
        list.add(Math.max(0, idx) + 1, copy);
        recalcRequirementPercentages();
        markDirty();
        selectRequirement(copy);
    }

    /**
     * Looks the target up in the table's items, which is the owner's list itself, then selects and
     * scrolls to it; a target not in the list is ignored.
     */
    private void selectRequirement(ProductRequirement target) {
        if (tblRequirements == null || target == null) return;
        int idx = tblRequirements.getItems().indexOf(target);
        if (idx >= 0) {
            tblRequirements.getSelectionModel().clearAndSelect(idx);
            tblRequirements.scrollTo(idx);
        }
    }

    /** Menu de contexto sem bibliotecas externas  (botão direito no TreeView). */
    private void showContextMenu(ContextMenuEvent e) {
        if (currentMenu != null && currentMenu.isShowing()) currentMenu.hide();

        TreeItem<Object> selectedTreeItem = tree.getSelectionModel().getSelectedItem();

        ContextMenu menu = new ContextMenu();
        menu.setAutoHide(true);

        MenuItem miAddSystem = new MenuItem("Add System");
        miAddSystem.setOnAction(ev -> onAddSystem());

        MenuItem miAddPart = new MenuItem("Add Part");
        miAddPart.setOnAction(ev -> onAddPart());

        MenuItem miAddChar = new MenuItem("Add Characteristic");
        miAddChar.setOnAction(ev -> onAddCharacteristic());

        MenuItem miDuplicate = new MenuItem("Duplicate");
        miDuplicate.setOnAction(ev -> onDuplicateNode());

        MenuItem miDelete = new MenuItem("Delete");
        miDelete.setOnAction(ev -> onDeleteSelected());

        MenuItem miSave = new MenuItem("Save & Exit");
        miSave.setOnAction(ev -> onSaveAndExit());

        // Habilita/desabilita coerente com updateButtons()
        boolean isItemNode = (selectedTreeItem != null) && (selectedTreeItem.getValue() instanceof Item);
        boolean isRootItem = (selectedTreeItem != null) &&
                (selectedTreeItem.getValue() instanceof Item selectedItem) &&
                (selectedItem == productRoot);

        boolean canAddSystem = false;
        boolean canAddPart   = false;
        boolean canAddChar   = false;

        if (isItemNode) {
            Item selectedItem = (Item) selectedTreeItem.getValue();
            ItemType nodeType = (selectedItem == productRoot) ?
                    ItemType.PRODUCT :
                    selectedItem.getType();

            if (nodeType == ItemType.PRODUCT) {
                canAddSystem = true; canAddPart = true; canAddChar = true;
            } else if (nodeType == ItemType.SYSTEM) {
                canAddSystem = true; canAddPart = true; canAddChar = true;
            } else if (nodeType == ItemType.PART) {
                canAddSystem = false; canAddPart = false; canAddChar = true;
            }
        }

        miAddSystem.setDisable(!canAddSystem);
        miAddPart.setDisable(!canAddPart);
        miAddChar.setDisable(!canAddChar);

        // Only the root is blocked here; a null selection or a node without an Item parent is
        // caught inside onDeleteSelected.
        miDelete.setDisable(isRootItem); // não deixa apagar o root

        // Same precondition as onDuplicateNode: the node needs an Item parent, which leaves out
        // the root.
        boolean canDuplicate = selectedTreeItem != null
                && selectedTreeItem.getParent() != null
                && selectedTreeItem.getParent().getValue() instanceof Item
                && (selectedTreeItem.getValue() instanceof Item || selectedTreeItem.getValue() instanceof Characteristic);
        miDuplicate.setDisable(!canDuplicate);

        menu.getItems().setAll(
                miAddSystem,
                miAddPart,
                miAddChar,
                new SeparatorMenuItem(),
                miDuplicate,
                new SeparatorMenuItem(),
                miDelete,
                new SeparatorMenuItem(),
                miSave
        );

        // Fecha ao clicar fora / perder foco
        EventHandler<MouseEvent> hideOnAnyClick = ev -> {
            if (menu.isShowing()) menu.hide();
        };

        menu.setOnShown(ev -> {
            currentMenu = menu;
            Scene scene = tree.getScene();
            if (scene != null) {
                scene.addEventFilter(MouseEvent.MOUSE_PRESSED, hideOnAnyClick);
            }
        });

        menu.setOnHidden(ev -> {
            Scene scene = tree.getScene();
            if (scene != null) {
                scene.removeEventFilter(MouseEvent.MOUSE_PRESSED, hideOnAnyClick);
            }
            if (currentMenu == menu) currentMenu = null;
        });

        // Opens at the pointer's screen position and consumes the event so no other handler reacts
        // to the same right-click.
        menu.show(tree, e.getScreenX(), e.getScreenY());
        e.consume();
    }



    // ---- Drag & drop helpers ----
    private boolean isDraggable(TreeItem<Object> item) {
        if (item == null) {
            return false;
        }
        Object value = item.getValue();
        if (value instanceof Characteristic) {
            return item.getParent() != null;
        }
        if (value instanceof Item it) {
            return it != productRoot && !isProduct(it);
        }
        return false;
    }

    /**
     * A characteristic cannot hold children, so hovering one means dropping into the item that
     * owns it.
     */
    private TreeItem<Object> resolveDropTarget(TreeItem<Object> candidate) {
        if (candidate == null) {
            return null;
        }
        if (candidate.getValue() instanceof Characteristic && candidate.getParent() != null) {
            return candidate.getParent();
        }
        return candidate;
    }

    /**
     * Refuses self-drops and drops into the dragged node's own subtree; isAncestor walks up from
     * the target, so a system dragged onto one of its own parts is refused and no cycle can form.
     * The target must be an Item, products never move, items obey canHostItemOfType, and
     * characteristics obey canHostCharacteristic.
     */
    private boolean isDropAllowed(TreeItem<Object> source, TreeItem<Object> target) {
        if (source == null || target == null || source == target) {
            return false;
        }
        if (isAncestor(source, target)) {
            return false;
        }
        Object targetVal = target.getValue();
        if (!(targetVal instanceof Item targetItem)) {
            return false;
        }
        Object movedVal = source.getValue();
        if (movedVal instanceof Item movedItem) {
            if (movedItem == productRoot || isProduct(movedItem)) {
                return false;
            }
            ItemType childType = movedItem.getType();
            return canHostItemOfType(targetItem, childType);
        }
        if (movedVal instanceof Characteristic) {
            return canHostCharacteristic(targetItem);
        }
        return false;
    }

    /**
     * Systems and parts may go under a product or a system, and a null child type counts as PART.
     * Any other child type is refused, and a part never hosts items.
     */
    private boolean canHostItemOfType(Item parent, ItemType childType) {
        if (parent == null) {
            return false;
        }
        ItemType parentType = parent.getType();
        boolean parentIsProduct = isProduct(parent);
        ItemType effectiveChild = (childType == null) ? ItemType.PART : childType;
        if (effectiveChild == ItemType.SYSTEM) {
            return parentIsProduct || parentType == ItemType.SYSTEM;
        }
        if (effectiveChild == ItemType.PART) {
            return parentIsProduct || parentType == ItemType.SYSTEM;
        }
        return false;
    }

    /**
     * Characteristics may go under any product, system or part.
     */
    private boolean canHostCharacteristic(Item parent) {
        if (parent == null) {
            return false;
        }
        return isProduct(parent) || parent.getType() == ItemType.SYSTEM || parent.getType() == ItemType.PART;
    }

    /**
     * The walk starts at node itself, so a node counts as its own ancestor.
     */
    private boolean isAncestor(TreeItem<Object> ancestor, TreeItem<Object> node) {
        for (TreeItem<Object> cur = node; cur != null; cur = cur.getParent()) {
            if (cur == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the target again so a characteristic target means its parent. Dropping onto the
     * current parent does nothing, so drag-and-drop never reorders siblings. The node is detached
     * from the old domain parent and tree, then attached to the new parent in both. The same
     * TreeItem is moved, so the moved subtree keeps its expansion state.
     */
    private void handleDrop(TreeItem<Object> source, TreeItem<Object> target) {
        if (source == null || target == null || source == target) {
            return;
        }
        TreeItem<Object> resolvedTarget = resolveDropTarget(target);
        if (resolvedTarget == null) {
            return;
        }
        TreeItem<Object> oldParent = source.getParent();
        if (oldParent == null) {
            return;
        }
        if (oldParent == resolvedTarget) {
            return;
        }

        Object movedVal = source.getValue();
        detachFromDomain(oldParent, movedVal);
        oldParent.getChildren().remove(source);

        Object targetVal = resolvedTarget.getValue();
        if (!(targetVal instanceof Item parentItem)) {
            return;
        }

        // Domain append and tree insertion agree: items go after the existing item children,
        // characteristics at the very end.
        attachToDomain(parentItem, movedVal);
        insertChildNode(resolvedTarget, source);

        // Expands the new parent chain so the moved node is visible before it is selected.
        expandPath(source);
        tree.getSelectionModel().select(source);
        updateButtons();
        updatePathLabel();
        rebuildDetails(source);
        tree.refresh();
        markDirty();
        scheduleTreeViewerRefresh();
    }

    /**
     * Removes the child from whichever domain list matches its kind; a non-Item parent or a null
     * child does nothing.
     */
    private void detachFromDomain(TreeItem<Object> parentNode, Object childVal) {
        if (parentNode == null || childVal == null) {
            return;
        }
        Object parentVal = parentNode.getValue();
        if (!(parentVal instanceof Item parentItem)) {
            return;
        }
        if (childVal instanceof Item childItem) {
            parentItem.getChildren().remove(childItem);
        } else if (childVal instanceof Characteristic ch) {
            parentItem.getCharacteristics().remove(ch);
        }
    }

    /**
     * Appends the child at the end of the matching domain list; the contains check keeps a child
     * that is already there from being added twice.
     */
    private void attachToDomain(Item parentItem, Object childVal) {
        if (parentItem == null || childVal == null) {
            return;
        }
        if (childVal instanceof Item childItem) {
            if (!parentItem.getChildren().contains(childItem)) {
                parentItem.getChildren().add(childItem);
            }
        } else if (childVal instanceof Characteristic ch) {
            if (!parentItem.getCharacteristics().contains(ch)) {
                parentItem.getCharacteristics().add(ch);
            }
        }
    }

    /**
     * Removes the child first so it cannot appear twice; items go after the existing item children
     * and other values are appended.
     */
    private void insertChildNode(TreeItem<Object> parent, TreeItem<Object> child) {
        if (parent == null || child == null) {
            return;
        }
        parent.getChildren().remove(child);
        if (child.getValue() instanceof Item) {
            int idx = findItemInsertIndex(parent);
            parent.getChildren().add(idx, child);
        } else {
            parent.getChildren().add(child);
        }
    }

    /**
     * Counts the leading Item children and stops at the first non-item, giving the slot between
     * items and characteristics: for [System, Part, Char, Char] it returns 2.
     */
    private int findItemInsertIndex(TreeItem<Object> parent) {
        int idx = 0;
        for (TreeItem<Object> ch : parent.getChildren()) {
            if (!(ch.getValue() instanceof Item)) {
                break;
            }
            idx++;
        }
        return idx;
    }


    /**
     * Highlights the row of the real target (for example the parent row while a characteristic is
     * hovered), and falls back to the hovered cell when that row is not rendered, such as when it
     * has scrolled out. Moving to another cell clears the old highlight, so at most one cell
     * carries the pseudo-class.
     */
    private void showDropTarget(TreeItem<Object> target, TreeCell<Object> fallbackCell) {
        TreeCell<Object> cell = findTreeCell(target);
        if (cell == null) {
            cell = fallbackCell;
        }
        if (cell == null) {
            clearDropTargetHighlight();
            return;
        }
        if (dropTargetCell != cell) {
            clearDropTargetHighlight();
            dropTargetCell = cell;
        }
        dropTargetCell.pseudoClassStateChanged(DND_TARGET_PSEUDO, true);
    }

    @SuppressWarnings("unchecked")
    private TreeCell<Object> findTreeCell(TreeItem<Object> item) {
        if (tree == null || item == null) {
            return null;
        }
        for (Node node : tree.lookupAll(".tree-cell")) {
            if (node instanceof TreeCell<?> cell && cell.getTreeItem() == item) {
                return (TreeCell<Object>) cell;
            }
        }
        return null;
    }

    private void clearDropTargetHighlight() {
        if (dropTargetCell != null) {
            dropTargetCell.pseudoClassStateChanged(DND_TARGET_PSEUDO, false);
            dropTargetCell = null;
        }
    }

    /**
     * Clears only when this cell holds the highlight, so leaving one cell does not remove the
     * highlight another cell just set.
     */
    private void clearDropTargetHighlight(TreeCell<Object> cell) {
        if (cell != null && cell == dropTargetCell) {
            clearDropTargetHighlight();
        }
    }

    // ---------- Busca na arvore ----------
    private void configureSearchControls() {
        if (txtSearch == null || btnNext == null || tree == null) return;
        btnNext.setDisable(false);
        txtSearch.setOnAction(e -> performTreeSearch(true));
        btnNext.setOnAction(e -> goToNextMatch());
        txtSearch.textProperty().addListener((obs, oldValue, value) -> {
            if (value == null || value.isBlank()) {
                clearSearchResults();
            } else {
                lastSearchQuery = "";
                searchMatches.clear();
                currentSearchIndex = -1;
            }
        });
        tree.rootProperty().addListener((obs, oldRoot, newRoot) -> clearSearchResults());
    }

    /**
     * Case-insensitive substring search over searchTextFor of every node. With resetIndex false,
     * the current match stays current if it is still among the new results; otherwise the first
     * match is focused. With no matches the selection stays as it was.
     */
    private void performTreeSearch(boolean resetIndex) {
        if (txtSearch == null || tree == null) return;
        String query = normalizeQuery(txtSearch.getText());
        if (query.isEmpty()) {
            clearSearchResults();
            return;
        }

        TreeItem<Object> rootItem = tree.getRoot();
        if (rootItem == null) {
            clearSearchResults();
            return;
        }

        TreeItem<Object> previous = null;
        if (!searchMatches.isEmpty() && currentSearchIndex >= 0 && currentSearchIndex < searchMatches.size()) {
            previous = searchMatches.get(currentSearchIndex);
        }

        List<TreeItem<Object>> found = new ArrayList<>();
        collectMatches(rootItem, query, found);

        searchMatches.clear();
        searchMatches.addAll(found);
        lastSearchQuery = query;

        if (searchMatches.isEmpty()) {
            currentSearchIndex = -1;
            return;
        }

        if (resetIndex || previous == null || !searchMatches.contains(previous)) {
            currentSearchIndex = 0;
        } else {
            currentSearchIndex = searchMatches.indexOf(previous);
        }
        focusOn(searchMatches.get(currentSearchIndex));
    }

    /**
     * Searches again when the query changed or no matches are cached. After a fresh search the
     * first match is already focused, so the method returns without stepping; otherwise it steps
     * forward and wraps, so with 3 matches index 2 moves to 0.
     */
    private void goToNextMatch() {
        if (txtSearch == null || tree == null) return;
        String query = normalizeQuery(txtSearch.getText());
        if (query.isEmpty()) {
            clearSearchResults();
            return;
        }
        if (!query.equals(lastSearchQuery) || searchMatches.isEmpty()) {
            boolean freshSearch = searchMatches.isEmpty();
            performTreeSearch(freshSearch);
            if (freshSearch || searchMatches.isEmpty()) {
                return;
            }
        }
        currentSearchIndex = (currentSearchIndex + 1) % searchMatches.size();
        focusOn(searchMatches.get(currentSearchIndex));
    }

    private void clearSearchResults() {
        searchMatches.clear();
        currentSearchIndex = -1;
        lastSearchQuery = "";
    }

    /**
     * Pre-order walk over TreeItem children, so collapsed nodes are searched too and matches come
     * in top-to-bottom tree order.
     */
    private void collectMatches(TreeItem<Object> node, String query, List<TreeItem<Object>> out) {
        if (node == null) return;
        String text = normalizeQuery(searchTextFor(node.getValue()));
        if (!text.isEmpty() && text.contains(query)) {
            out.add(node);
        }
        for (TreeItem<Object> child : node.getChildren()) {
            collectMatches(child, query, out);
        }
    }

    /**
     * Ancestors are expanded first so the node has a row index. It is then selected, focused and
     * centered; a node still without a row is only selected.
     */
    private void focusOn(TreeItem<Object> item) {
        if (tree == null || item == null) return;
        expandPath(item);
        tree.getSelectionModel().select(item);
        tree.requestFocus();
        int row = tree.getRow(item);
        if (row >= 0) {
            if (tree.getFocusModel() != null) {
                tree.getFocusModel().focus(row);
            }
            centerTreeRow(row);
        }
    }

    /**
     * Expands the item itself as well as every ancestor up to the root.
     */
    private void expandPath(TreeItem<?> item) {
        for (TreeItem<?> current = item; current != null; current = current.getParent()) {
            current.setExpanded(true);
        }
    }

    /**
     * Scrolls so the row sits in the middle of the viewport: with 20 visible rows, row 40 scrolls
     * to 30. The scroll is repeated after layout, since rows just expanded may not have their
     * positions yet.
     */
    private void centerTreeRow(int rowIndex) {
        int visible = approximateVisibleRowCount(tree);
        int target = Math.max(0, rowIndex - (visible / 2));
        tree.scrollTo(target);
        // reforçamos o centro após o layout
        Platform.runLater(() -> {
            int adjusted = Math.max(0, rowIndex - (visible / 2));
            tree.scrollTo(rowIndex);
            tree.scrollTo(adjusted);
        });
    }

    /**
     * Divides the view height by the row height, using 24 pixels when no fixed size is set, so 480
     * pixels gives 20 rows. A view not laid out yet, or null, is assumed to show 10 rows.
     */
    private int approximateVisibleRowCount(TreeView<?> view) {
        if (view == null) return 10;
        double height = view.getHeight();
        double rowHeight = view.getFixedCellSize();
        if (rowHeight <= 0) rowHeight = 24.0;
        if (height <= 0) return 10;
        return Math.max(1, (int) Math.round(height / rowHeight));
    }

    /**
     * Items are matched by description, part number and function, and characteristics by
     * description plus the text forms of target and limits, joined with spaces. A blank
     * description becomes "(unnamed)", so that word finds unnamed nodes.
     */
    private String searchTextFor(Object value) {
        if (value instanceof Item it) {
            StringBuilder sb = new StringBuilder();
            appendIfNotBlank(sb, safe(it.getDescription()));
            appendIfNotBlank(sb, trimToNull(it.getPartNumber()));
            appendIfNotBlank(sb, trimToNull(it.getFunction()));
            return sb.toString();
        }
        if (value instanceof Characteristic ch) {
            StringBuilder sb = new StringBuilder();
            appendIfNotBlank(sb, safe(ch.getDescription()));
            appendIfNotBlank(sb, trimToNull(ch.getTargetValueText()));
            appendIfNotBlank(sb, trimToNull(ch.getLowerLimitText()));
            appendIfNotBlank(sb, trimToNull(ch.getUpperLimitText()));
            return sb.toString();
        }
        return (value == null) ? "" : value.toString();
    }

    /**
     * Skips null and blank text and adds a single space only between pieces, so the joined string
     * never starts with a space.
     */
    private void appendIfNotBlank(StringBuilder sb, String text) {
        if (text == null || text.isBlank()) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(text);
    }

    /**
     * Strips whitespace and lowercases with the root locale, so matching does not depend on the
     * user's locale rules.
     */
    private static String normalizeQuery(String value) {
        if (value == null) return "";
        return value.strip().toLowerCase(Locale.ROOT);
    }
    // ---------- Helpers ----------
    private String safe(String s){ return (s == null || s.isBlank()) ? "(unnamed)" : s; }
    /**
     * The product root counts by identity, whatever its type, along with any PRODUCT-typed item;
     * the argument must not be null.
     */
    private boolean isProduct(Item it){ return it==productRoot || it.getType()==ItemType.PRODUCT; }
    /**
     * True only when OK is chosen; Cancel or closing the dialog returns false.
     */
    private boolean confirm(String msg){
        Alert a=new Alert(Alert.AlertType.CONFIRMATION,msg,ButtonType.OK,ButtonType.CANCEL);
        if(owner!=null) a.initOwner(owner); return a.showAndWait().filter(bt->bt==ButtonType.OK).isPresent();
    }
    /**
     * Blocking information dialog used for refused tree actions.
     */
    private void info(String title,String header,String msg){
        Alert a=new Alert(Alert.AlertType.INFORMATION,msg,ButtonType.OK);
        a.setTitle(title);
        a.setHeaderText(header);
        a.setContentText(msg);
        if(owner!=null) a.initOwner(owner); a.showAndWait();
    }

    /**
     * Null becomes empty text so grid cells never hold null.
     */
    private String show(String s){ return s==null? "" : s; }
    /**
     * Case-insensitive and trimmed: "true", "yes", "y" and "1" give true, and anything else, null
     * included, gives false.
     */
    private boolean parseBoolean(String s){ if(s==null) return false; s=s.trim().toLowerCase();
        return s.equals("true")||s.equals("yes")||s.equals("y")||s.equals("1"); }

    /**
     * Redraws the visible tree cells so edited descriptions and part numbers appear at once, and
     * queues the web refresh; it does nothing when nothing is selected.
     */
    private void refreshSelectedNode(){
        TreeItem<Object> ti = tree.getSelectionModel().getSelectedItem();
        if (ti == null) return;
        tree.refresh();
        ti.setValue(ti.getValue());
        scheduleTreeViewerRefresh();
    }

    /**
     * Capitalizes the enum name, turning SYSTEM into "System"; a null type gives an empty string.
     */
    private String formatItemType(ItemType type) {
        if (type == null) return "";
        String raw = type.name().toLowerCase();
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    /**
     * The listener marks the product dirty whenever the boolean changes, whether from the checkbox
     * or from the model side of the binding.
     */
    private void addBoolRow(ObservableList<PropertyRow> rows, Characteristic owner, String label, javafx.beans.property.BooleanProperty prop) {
        PropertyRowBoolean r = new PropertyRowBoolean(owner, label, prop);
        r.booleanProperty().addListener((o,ov,nv) -> markDirty());
        rows.add(r);
    }

    // ---------- Tipos auxiliares ----------
    public static class PropertyRow {
        private final Object owner; // Item | Characteristic | null
        private final StringProperty label = new SimpleStringProperty();
        private final StringProperty value = new SimpleStringProperty();

        public PropertyRow() { this(null); }
        public PropertyRow(Object owner) { this.owner = owner; }
        public Object getOwner() { return owner; }
        public StringProperty labelProperty(){ return label; }
        public StringProperty valueProperty(){ return value; }
        /**
         * A null value is stored as an empty string so cells and commits never see null from a
         * newly built row.
         */
        public static PropertyRow of(Object owner, String label, String value){
            PropertyRow pr = new PropertyRow(owner);
            pr.label.set(label);
            pr.value.set(value == null ? "" : value);
            return pr;
        }
        /** Linhas multilinha sobrescrevem esta flag. */
        public boolean isMultiline() { return false; }
    }

    /** Linha com checkbox (bound a um BooleanProperty). */
    public static class PropertyRowBoolean extends PropertyRow {
        private final BooleanProperty bool = new SimpleBooleanProperty();
        public PropertyRowBoolean(Object owner, String label, BooleanProperty modelProp) {
            super(owner);
            labelProperty().set(label);
            bool.bindBidirectional(modelProp);
            valueProperty().bind(Bindings.when(bool).then("true").otherwise("false"));
        }
        public BooleanProperty booleanProperty(){ return bool; }
    }

    /** Linha com texto multiline. */
    public static class PropertyRowMultiline extends PropertyRow {
        public PropertyRowMultiline(Object owner, String label, String value){
            super(owner);
            labelProperty().set(label);
            valueProperty().set(value == null ? "" : value);
        }
        @Override public boolean isMultiline() { return true; }
    }

    /** Cell única para coluna Value: suporta checkbox, multiline via Text e valor comum. */
    private class PropertyValueCell extends TableCell<PropertyRow, String> {
        private final TableColumn<PropertyRow, String> owner;
        private final CheckBox check = new CheckBox();
        private final Text multilineDisplay = new Text();
        private final Text measurer = new Text();
        private TextArea multilineEditor;
        private TextField singleLineEditor;

        /**
         * Set while updateItem syncs the checkbox, so that programmatic change does not reach the
         * listener and mark the product dirty.
         */
        private boolean updatingCheck = false;

        PropertyValueCell(TableColumn<PropertyRow, String> owner) {
            super();
            this.owner = owner;
            setAlignment(Pos.CENTER_LEFT);
            setContentDisplay(ContentDisplay.TEXT_ONLY);
            // Wraps 16 pixels inside the column width to leave room for cell padding.
            multilineDisplay.wrappingWidthProperty().bind(owner.widthProperty().subtract(16));
            // A column resize changes how text wraps, so the editor or display height is computed
            // again for multiline rows.
            owner.widthProperty().addListener((obs, oldW, newW) -> {
                if (isEditing()) {
                    if (isCurrentMultiline()) adjustMultilineEditorHeight();
                } else {
                    if (isCurrentMultiline()) adjustMultilineDisplayHeight(getItem());
                }
            });

            // Writes the new state into the row's boolean, which reaches the model through the
            // binding, then redraws and marks dirty.
            check.selectedProperty().addListener((o, ov, nv) -> {
                if (updatingCheck) return;
                PropertyRow r = getCurrentRow();
                if (r instanceof PropertyRowBoolean pb) {
                    pb.booleanProperty().set(nv);
                    applyRowToDomain(pb); refreshSelectedNode(); markDirty();
                }
            });
        }

        /**
         * Boolean and Type rows are refused before super.startEdit, so they never enter editing.
         * super may still decline, for example when the table is not editable, so isEditing is
         * checked before building an editor.
         */
        @Override public void startEdit() {
            PropertyRow row = getCurrentRow();
            if (row == null || row instanceof PropertyRowBoolean) return;
            if (isTypeRow(row)) return; // readonly para a linha Type
            super.startEdit();
            if (!isEditing()) return;
            if (row.isMultiline()) {
                beginMultilineEdit();
            } else {
                beginSingleLineEdit();
            }
        }

        /**
         * Returns the cell to display mode for its row kind. The TextField is dropped, while the
         * TextArea is kept and reused by the next multiline edit.
         */
        @Override public void cancelEdit() {
            boolean multiline = isCurrentMultiline();
            super.cancelEdit();
            singleLineEditor = null;
            if (multiline) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                multilineDisplay.setText(getItem());
                adjustMultilineDisplayHeight(getItem());
                setGraphic(multilineDisplay);
                setText(null);
            } else {
                setContentDisplay(ContentDisplay.TEXT_ONLY);
                setGraphic(null);
                setText(getItem());
                resetRowHeight();
            }
        }

        /**
         * A null value becomes empty text. super.commitEdit fires the column's edit-commit
         * handler, which writes to the domain, and the cell then returns to display mode.
         */
        @Override public void commitEdit(String newValue) {
            boolean multiline = isCurrentMultiline();
            super.commitEdit(newValue == null ? "" : newValue);
            singleLineEditor = null;
            if (multiline) {
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                multilineDisplay.setText(getItem());
                adjustMultilineDisplayHeight(getItem());
                setGraphic(multilineDisplay);
                setText(null);
            } else {
                setContentDisplay(ContentDisplay.TEXT_ONLY);
                setGraphic(null);
                setText(getItem());
                resetRowHeight();
            }
        }

        /**
         * Cells are reused across row kinds, so every branch sets alignment, content display,
         * editable, disabled and height again. The Type row is disabled so it looks read-only and
         * cannot be edited.
         */
        @Override protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setGraphic(null); setText(null); setEditable(false); setDisable(false);
                resetRowHeight();
                return;
            }
            PropertyRow row = getCurrentRow();
            if (row == null) { setGraphic(null); setText(null); resetRowHeight(); return; }

            if (row instanceof PropertyRowBoolean b) {
                setEditable(false); setDisable(false);
                setAlignment(Pos.CENTER);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                updatingCheck = true; check.setSelected(b.booleanProperty().get()); updatingCheck = false;
                setGraphic(check); setText(null);
                resetRowHeight();
                return;
            }

            if (isTypeRow(row)) {
                setEditable(false);
                setDisable(true);
                setAlignment(Pos.CENTER_LEFT);
                setContentDisplay(ContentDisplay.TEXT_ONLY);
                setGraphic(null);
                setText(item);
                resetRowHeight();
                return;
            }

            // linhas editáveis
            setEditable(true); setDisable(false);
            if (row.isMultiline()) {
                setAlignment(Pos.TOP_LEFT);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                multilineDisplay.setText(item == null ? "" : item);
                adjustMultilineDisplayHeight(item);
                setGraphic(multilineDisplay);
                setText(null);
            } else {
                setAlignment(Pos.CENTER_LEFT);
                setContentDisplay(ContentDisplay.TEXT_ONLY);
                setGraphic(null);
                setText(item);
                resetRowHeight();
            }
        }

        /**
         * A new TextField is built for each edit; Enter commits, and losing focus commits as well,
         * so clicking elsewhere keeps the typed text.
         */
        private void beginSingleLineEdit(){
            singleLineEditor = new TextField(getItem());
            singleLineEditor.setOnAction(e -> commitEdit(singleLineEditor.getText()));
            singleLineEditor.focusedProperty().addListener((o, ov, nv) -> {
                if (!nv) commitEdit(singleLineEditor.getText());
            });
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setGraphic(singleLineEditor); setText(null);
            singleLineEditor.requestFocus();
            singleLineEditor.selectAll();
        }

        /**
         * The TextArea is built once per cell. Escape cancels, Tab and Shift+Tab commit and move
         * to the next or previous row, Ctrl+Enter commits, and plain Enter inserts a newline. Tab
         * characters are swallowed on key-typed so none is inserted. Focus is requested after
         * layout because the editor only becomes part of the scene once it is the cell's graphic.
         */
        private void beginMultilineEdit(){
            if (multilineEditor == null) {
                multilineEditor = new TextArea();
                multilineEditor.setWrapText(true);
                multilineEditor.setPrefRowCount(3);
                multilineEditor.setMinHeight(Region.USE_PREF_SIZE);
                multilineEditor.setMaxWidth(Double.MAX_VALUE);
                multilineEditor.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                    if (e.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                        e.consume();
                        return;
                    }
                    if (e.getCode() == KeyCode.TAB) {
                        commitEdit(multilineEditor.getText());
                        e.consume();
                        moveSelection(e.isShiftDown() ? -1 : 1);
                        return;
                    }
                    if (e.getCode() == KeyCode.ENTER && e.isControlDown()) {
                        commitEdit(multilineEditor.getText());
                        e.consume();
                    }
                });
                multilineEditor.addEventFilter(KeyEvent.KEY_TYPED, e -> {
                    if ("\t".equals(e.getCharacter())) e.consume();
                });
                multilineEditor.focusedProperty().addListener((obs, was, isNow) -> {
                    if (!isNow && isEditing()) {
                        commitEdit(multilineEditor.getText());
                    }
                });
                multilineEditor.textProperty().addListener((obs, ov, nv) -> adjustMultilineEditorHeight());
            }
            multilineEditor.setText(getItem());
            adjustMultilineEditorHeight();
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setGraphic(multilineEditor);
            setText(null);
            Platform.runLater(() -> {
                multilineEditor.requestFocus();
                multilineEditor.positionCaret(multilineEditor.getText().length());
            });
        }

        /**
         * A trailing newline adds one line of headroom so the last line is not clipped, and empty
         * text is measured as a single space. The wrap width is the column width minus 16, or 300
         * before layout, never below 60. The cell gets max(28, measured) plus 2 pixels and the row
         * gets max(28, measured).
         */
        private void adjustMultilineDisplayHeight(String value) {
            String text = (value == null || value.isEmpty()) ? " " : value;
            double wrap = Math.max(60.0, owner.getWidth() > 0 ? owner.getWidth() - 16.0 : 300.0);
            measurer.setWrappingWidth(wrap);
            measurer.setText(text + "\n");
            double h = Math.ceil(measurer.getLayoutBounds().getHeight());
            double target = Math.max(28.0, h);
            setPrefHeight(target + 2);
            setMinHeight(target + 2);
            if (getTableRow() != null) {
                getTableRow().setPrefHeight(target);
                getTableRow().requestLayout();
            }
        }

        /**
         * The height is built up in layers: editor = max(48, text + editor insets + 2), cell =
         * editor + cell insets, row = cell + row insets. With 60 pixels of text, 10 of editor
         * insets and 4 of cell insets, that gives 72, 76 and 76 when the row has no insets.
         */
        private void adjustMultilineEditorHeight() {
            if (multilineEditor == null) return;
            String text = multilineEditor.getText();
            double colW = owner.getWidth() > 0 ? owner.getWidth() : 300.0;
            double wrap = Math.max(60.0, colW - 16.0);
            measurer.setWrappingWidth(wrap);
            measurer.setText((text == null || text.isEmpty() ? " " : text) + "\n");
            double textH = Math.ceil(measurer.getLayoutBounds().getHeight());
            double editorChrome = multilineEditor.snappedTopInset() + multilineEditor.snappedBottomInset();
            double cellChrome  = this.snappedTopInset() + this.snappedBottomInset();
            double rowChrome   = 0.0;
            if (getTableRow() != null) {
                rowChrome = getTableRow().snappedTopInset() + getTableRow().snappedBottomInset();
            }
            double editorH = Math.max(48.0, textH + editorChrome + 2.0);
            double cellH   = editorH + cellChrome;
            double rowH    = cellH + rowChrome;
            multilineEditor.setPrefWidth(wrap);
            multilineEditor.setPrefHeight(editorH);
            this.setPrefHeight(cellH);
            this.setMinHeight(cellH);
            if (getTableRow() != null) {
                getTableRow().setPrefHeight(rowH);
                getTableRow().setMinHeight(rowH);
                getTableRow().requestLayout();
            }
        }

        /**
         * Returns to computed sizes so a reused cell or row shrinks after it stops showing
         * multiline content.
         */
        private void resetRowHeight() {
            setPrefHeight(Region.USE_COMPUTED_SIZE); setMinHeight(Region.USE_COMPUTED_SIZE);
            if (getTableRow() != null) {
                getTableRow().setPrefHeight(Region.USE_COMPUTED_SIZE);
                getTableRow().requestLayout();
            }
        }

        /**
         * The cell's own item is only the value string, so the PropertyRow is read from the
         * enclosing table row.
         */
        private PropertyRow getCurrentRow(){ TableRow<PropertyRow> r = getTableRow(); return r == null ? null : r.getItem(); }
        private boolean isCurrentMultiline(){ PropertyRow r = getCurrentRow(); return r != null && r.isMultiline(); }

        /**
         * The label is compared ignoring case, the same test the column's edit-commit handler uses
         * to skip Type.
         */
        private boolean isTypeRow(PropertyRow row) {
            if (row == null) return false;
            String label = row.labelProperty().get();
            return label != null && label.equalsIgnoreCase("Type");
        }

        /**
         * Clamps the target to the grid, so Shift+Tab on row 0 stays on row 0 and Tab on the last
         * row stays there. It then selects, scrolls to and opens an edit on the target row's value
         * cell.
         */
        private void moveSelection(int step) {
            if (tblDetails == null || colValue == null) {
                return;
            }
            int row = getIndex();
            if (row < 0) return;
            int max = tblDetails.getItems() == null ? -1 : tblDetails.getItems().size() - 1;
            if (max < 0) return;
            int target = row + step;
            if (target < 0) target = 0;
            if (target > max) target = max;
            tblDetails.getSelectionModel().select(target, colValue);
            tblDetails.scrollTo(target);
            tblDetails.edit(target, colValue);
        }

    }
}
