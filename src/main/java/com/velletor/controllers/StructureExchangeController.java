/*
 * Lets the user copy systems, parts and characteristics from a tree of available products into the
 * structure of one destination product by drag and drop. Setters supply the destination root, the
 * source products, a save action and a change hook, and each setter rebuilds the matching TreeView
 * from the Item graph. A drag starts in an origin cell, which stores the dragged object in a
 * shared field and marks the dragboard with a fixed string. Destination cells, or the tree itself,
 * check that marker and the type rules before cloning the payload into both model and view and
 * running the change hook. The two save buttons run the save action, and one also closes the
 * window when saving succeeds.
 */
package com.velletor.controllers;

import com.velletor.controllers.util.DragDropStyler;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import com.velletor.item.StructureCloner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class StructureExchangeController {

    @FXML private AnchorPane root;

    @FXML private TreeView<Object> treeProductOrigin;
    @FXML private TreeView<Object> treeProductDestination;

    @FXML private Label lblDestinationProduct;

    @FXML private Button btnSaveOnly;
    @FXML private Button btnSaveExit;

    /**
     * Any icon may be null when its resource is missing; the buttons and cells then show no
     * graphic.
     */
    private Image icSave, icExit;

    private Stage owner;
    private Item destinationRoot;
    /**
     * Starts as an empty immutable list; setAvailableProducts replaces it with an immutable list
     * that holds no null entries.
     */
    private List<Item> availableProducts = List.of();
    private Runnable saveAction;
    /**
     * Defaults to a no-op so a drop made before any hook is set can still call it.
     */
    private Runnable changeHook = () -> { };

    /**
     * Only drags whose dragboard string equals this marker are accepted. The dragged object itself
     * is never put on the dragboard; it travels in dragPayload.
     */
    private static final String DND_MARKER = "STRUCTURE_EXCHANGE_NODE";
    private static final javafx.css.PseudoClass DND_TARGET =
            javafx.css.PseudoClass.getPseudoClass("drag-target");

    /**
     * Set when a drag starts in an origin cell, and cleared when that drag is done or after a drop
     * on a destination cell. Every drop check reads it, so only drags started from this
     * controller's origin tree can succeed.
     */
    private Object dragPayload;
    /**
     * At most one destination cell carries the drag-target pseudo-class at a time; this field
     * tracks which one.
     */
    private TreeCell<Object> highlightedCell;

    private Image icProduct, icSystem, icPart, icChar;

    /**
     * Icons load first because configureButtons and cell rendering use them, and cell factories
     * are installed before the trees are filled. At this point the destination root is null and
     * the product list is empty, so both trees stay empty until the setters run.
     */
    @FXML
    private void initialize() {
        loadIcons();
        configureTrees();
        configureButtons();
        rebuildOriginTree();
        rebuildDestinationTree();
        updateDestinationLabel();
    }

    public void setOwnerStage(Stage stage) {
        this.owner = stage;
    }

    public void setSaveAction(Runnable saveAction) {
        this.saveAction = saveAction;
    }

    /**
     * Rebuilds the whole destination view. The new root is also the object that normalizedType
     * treats as a PRODUCT, so this call changes which drops are accepted.
     */
    public void setDestinationProduct(Item root) {
        this.destinationRoot = root;
        rebuildDestinationTree();
        updateDestinationLabel();
    }

    /**
     * Null or empty input yields an empty list, and null entries are dropped; for example [A,
     * null, B] becomes [A, B]. The origin tree is then rebuilt from the result.
     */
    public void setAvailableProducts(List<Item> products) {
        if (products == null || products.isEmpty()) {
            this.availableProducts = List.of();
        } else {
            List<Item> copy = new ArrayList<>();
            for (Item product : products) {
                if (product != null) {
                    copy.add(product);
                }
            }
            this.availableProducts = List.copyOf(copy);
        }
        rebuildOriginTree();
    }

    public void setChangeHook(Runnable hook) {
        // Null is replaced by a no-op so notifyStructureChange can always run the hook.
        this.changeHook = hook == null ? () -> { } : hook;
    }

    private void configureButtons() {
        if (btnSaveOnly != null) {
            btnSaveOnly.setTooltip(new Tooltip("Salvar e continuar editando"));
            btnSaveOnly.setOnAction(e -> onSaveOnly());
            btnSaveOnly.setGraphic(icon20(icSave));
        }
        if (btnSaveExit != null) {
            btnSaveExit.setTooltip(new Tooltip("Salvar e fechar"));
            btnSaveExit.setOnAction(e -> onSaveAndExit());
            btnSaveExit.setGraphic(icon20(icExit));
        }
    }

    private void configureTrees() {
        if (treeProductOrigin != null) {
            // The origin root is a String placeholder that groups the products; hiding it makes
            // each product a top-level row.
            treeProductOrigin.setShowRoot(false);
            DragDropStyler.ensure(treeProductOrigin);
            treeProductOrigin.setCellFactory(tv -> createOriginCell());
        }

        if (treeProductDestination != null) {
            // The destination root is the destination product itself and a valid drop target, so
            // it stays visible.
            treeProductDestination.setShowRoot(true);
            DragDropStyler.ensure(treeProductDestination);
            treeProductDestination.setCellFactory(tv -> createDestinationCell());

            // Drag events that no cell consumes reach these handlers, such as those over the empty
            // area below the rows. They always target the root item.
            treeProductDestination.setOnDragOver(event -> {
                // Returning without consuming lets drags that lack the marker pass through
                // unaccepted.
                if (!isValidDrag(event.getDragboard())) return;
                TreeItem<Object> rootItem = treeProductDestination.getRoot();
                if (rootItem != null) {
                    Object rootValue = rootItem.getValue();
                    if (rootValue instanceof Item item && canAccept(item, dragPayload)) {
                        event.acceptTransferModes(TransferMode.COPY);
                    }
                }
                event.consume();
            });

            treeProductDestination.setOnDragDropped(event -> {
                boolean success = false;
                if (isValidDrag(event.getDragboard())) {
                    TreeItem<Object> rootItem = treeProductDestination.getRoot();
                    if (rootItem != null) {
                        success = handleDrop(rootItem);
                    }
                }
                event.setDropCompleted(success);
                // Clears whichever cell is still highlighted. dragPayload is not reset here; the
                // origin cell's drag-done handler clears it.
                clearDropHighlight();
                event.consume();
            });
        }
    }

    private TreeCell<Object> createOriginCell() {
        TreeCell<Object> cell = new TreeCell<>() {
            @Override
            protected void updateItem(Object value, boolean empty) {
                super.updateItem(value, empty);
                updateCellDisplay(this, value, empty);
            }
        };

        // Empty cells and values that are not draggable, such as products or the String
        // placeholder, start no drag.
        cell.setOnDragDetected(event -> {
            if (cell.isEmpty()) {
                return;
            }
            Object value = cell.getItem();
            if (!isDraggable(value)) {
                return;
            }
            dragPayload = value;
            // Only COPY is offered, which matches handleDrop cloning the source; the origin items
            // are never moved.
            Dragboard db = cell.startDragAndDrop(TransferMode.COPY);
            ClipboardContent content = new ClipboardContent();
            content.putString(DND_MARKER);
            db.setContent(content);
            event.consume();
        });

        cell.setOnDragDone(event -> {
            // Runs whether or not the drop succeeded, so a later drag carrying the same marker is
            // not matched against an old object.
            dragPayload = null;
            event.consume();
        });

        return cell;
    }

    private TreeCell<Object> createDestinationCell() {
        TreeCell<Object> cell = new TreeCell<>() {
            @Override
            protected void updateItem(Object value, boolean empty) {
                super.updateItem(value, empty);
                updateCellDisplay(this, value, empty);
            }
        };

        cell.setOnDragOver(event -> {
            if (!isValidDrag(event.getDragboard())) {
                return;
            }
            // Hovering a characteristic row resolves to its owning Item, so the drop goes to that
            // item and not to the characteristic.
            TreeItem<Object> target = resolveDropTarget(cell.getTreeItem());
            if (target != null && target.getValue() instanceof Item item && canAccept(item, dragPayload)) {
                showDropTarget(cell);
                event.acceptTransferModes(TransferMode.COPY);
            } else {
                // A cell that cannot take the payload loses its highlight, while another cell's
                // highlight stays.
                clearDropHighlight(cell);
            }
            event.consume();
        });

        cell.setOnDragDropped(event -> {
            boolean success = false;
            if (isValidDrag(event.getDragboard())) {
                TreeItem<Object> target = resolveDropTarget(cell.getTreeItem());
                if (target != null) {
                    success = handleDrop(target);
                }
            }
            event.setDropCompleted(success);
            dragPayload = null;
            clearDropHighlight(cell);
            event.consume();
        });

        cell.setOnDragExited(event -> clearDropHighlight(cell));

        return cell;
    }

    /**
     * Walks up from the candidate to the nearest node, itself included, whose value is an Item. It
     * returns null when the candidate is null or no ancestor holds an Item.
     */
    private TreeItem<Object> resolveDropTarget(TreeItem<Object> candidate) {
        TreeItem<Object> current = candidate;
        while (current != null && !(current.getValue() instanceof Item)) {
            current = current.getParent();
        }
        return current;
    }

    /**
     * A non-null dragPayload means the drag began in this controller's origin tree; the marker
     * check then rejects drags from anywhere else.
     */
    private boolean isValidDrag(Dragboard db) {
        return dragPayload != null
                && db != null
                && db.hasString()
                && DND_MARKER.equals(db.getString());
    }

    /**
     * Checks the type rules again before changing anything. It then updates the model through
     * addChild or addCharacteristic and appends a matching TreeItem, so the other nodes keep their
     * expansion state without a full rebuild. A null clone returns false and leaves model and view
     * unchanged.
     */
    private boolean handleDrop(TreeItem<Object> target) {
        if (target == null || !(target.getValue() instanceof Item destination) || dragPayload == null) {
            return false;
        }
        if (!canAccept(destination, dragPayload)) {
            return false;
        }

        if (dragPayload instanceof Item sourceItem) {
            Item clone = StructureCloner.cloneItem(sourceItem);
            if (clone == null) {
                return false;
            }
            destination.addChild(clone);
            // buildTree adds the clone together with its nested children and characteristics.
            target.getChildren().add(buildTree(clone));
        } else if (dragPayload instanceof Characteristic sourceChar) {
            Characteristic clone = StructureCloner.cloneCharacteristic(sourceChar);
            if (clone == null) {
                return false;
            }
            destination.addCharacteristic(clone);
            target.getChildren().add(new TreeItem<>(clone));
        } else {
            return false;
        }

        // Expanding the target makes the new node visible at once.
        target.setExpanded(true);
        notifyStructureChange();
        return true;
    }

    /**
     * Characteristics can always be dragged. Items can be dragged only when they normalize to
     * SYSTEM or PART, so an item with a null type counts as a PART and can be dragged, while a
     * product cannot.
     */
    private boolean isDraggable(Object value) {
        if (value instanceof Characteristic) {
            return true;
        }
        if (value instanceof Item item) {
            ItemType type = normalizedType(item);
            return type == ItemType.SYSTEM || type == ItemType.PART;
        }
        return false;
    }

    /**
     * The rules are: a system or part may go into a product or a system, and a characteristic may
     * go into a product, system or part. For example, a PART dropped on a PART is refused, while a
     * characteristic dropped on a PART is accepted.
     */
    private boolean canAccept(Item destination, Object payload) {
        if (destination == null || payload == null) {
            return false;
        }
        ItemType destType = normalizedType(destination);
        if (payload instanceof Item sourceItem) {
            ItemType sourceType = normalizedType(sourceItem);
            if (sourceType != ItemType.SYSTEM && sourceType != ItemType.PART) {
                return false;
            }
            return destType == ItemType.PRODUCT || destType == ItemType.SYSTEM;
        }
        if (payload instanceof Characteristic) {
            return destType == ItemType.PRODUCT || destType == ItemType.SYSTEM || destType == ItemType.PART;
        }
        return false;
    }

    // The destination root always counts as a product; missing types count as parts.
    private ItemType normalizedType(Item item) {
        if (item == null) {
            return ItemType.PART;
        }
        // This is an identity comparison, so only the exact destination root object counts as the
        // product, whatever its own type says.
        if (item == destinationRoot) {
            return ItemType.PRODUCT;
        }
        ItemType type = item.getType();
        return type == null ? ItemType.PART : type;
    }

    private void showDropTarget(TreeCell<Object> cell) {
        if (cell == null) return;
        // Repeated dragover events on the same cell change nothing; moving to a new cell first
        // clears the old highlight.
        if (highlightedCell != cell) {
            clearDropHighlight();
            highlightedCell = cell;
            highlightedCell.pseudoClassStateChanged(DND_TARGET, true);
        }
    }

    private void clearDropHighlight(TreeCell<Object> cell) {
        if (cell != null) {
            cell.pseudoClassStateChanged(DND_TARGET, false);
            if (cell == highlightedCell) {
                highlightedCell = null;
            }
        }
    }

    private void clearDropHighlight() {
        if (highlightedCell != null) {
            highlightedCell.pseudoClassStateChanged(DND_TARGET, false);
            highlightedCell = null;
        }
    }

    private void notifyStructureChange() {
        if (treeProductDestination != null) {
            // The refresh redraws the visible cells so their text and icons match the changed
            // model.
            treeProductDestination.refresh();
        }
        if (changeHook != null) {
            changeHook.run();
        }
    }

    private void rebuildOriginTree() {
        if (treeProductOrigin == null) {
            return;
        }
        if (availableProducts == null || availableProducts.isEmpty()) {
            treeProductOrigin.setRoot(null);
            return;
        }
        // This placeholder row is hidden by setShowRoot(false); if it were shown,
        // updateCellDisplay would print the String as it is.
        TreeItem<Object> pseudoRoot = new TreeItem<>("root");
        for (Item product : availableProducts) {
            pseudoRoot.getChildren().add(buildTree(product));
        }
        pseudoRoot.setExpanded(true);
        treeProductOrigin.setRoot(pseudoRoot);
    }

    private void rebuildDestinationTree() {
        if (treeProductDestination == null) {
            return;
        }
        if (destinationRoot == null) {
            treeProductDestination.setRoot(null);
            return;
        }
        TreeItem<Object> rootItem = buildTree(destinationRoot);
        rootItem.setExpanded(true);
        treeProductDestination.setRoot(rootItem);
    }

    /**
     * Builds the tree recursively, with an Item's child items first and then its characteristics
     * as leaf nodes. Any value that is not an Item becomes a single leaf, and the recursion goes
     * as deep as the item hierarchy.
     */
    private TreeItem<Object> buildTree(Object value) {
        TreeItem<Object> treeItem = new TreeItem<>(value);
        if (value instanceof Item item) {
            if (item.getChildren() != null) {
                for (Item child : item.getChildren()) {
                    treeItem.getChildren().add(buildTree(child));
                }
            }
            if (item.getCharacteristics() != null) {
                for (Characteristic ch : item.getCharacteristics()) {
                    treeItem.getChildren().add(new TreeItem<>(ch));
                }
            }
        }
        return treeItem;
    }

    private void updateCellDisplay(TreeCell<Object> cell, Object value, boolean empty) {
        // Cells are reused while scrolling, so empty or null cells must clear the text and graphic
        // left from earlier rows.
        if (empty || value == null) {
            cell.setText(null);
            cell.setGraphic(null);
            return;
        }

        if (value instanceof Item item) {
            cell.setText(safe(item.getDescription()));
            ItemType type = normalizedType(item);
            // A switch expression over an enum without a default must cover every constant, so
            // this switch lists all of ItemType. normalizedType never returns null, so the switch
            // cannot fail on a null value.
            Image icon = switch (type) {
                case PRODUCT -> icProduct;
                case SYSTEM -> icSystem;
                case PART -> icPart;
            };
            // A new ImageView is made for each render because a scene-graph node can sit in only
            // one cell at a time.
            cell.setGraphic(icon == null ? null : new ImageView(icon));
        } else if (value instanceof Characteristic ch) {
            cell.setText(safe(ch.getDescription()));
            cell.setGraphic(icChar == null ? null : new ImageView(icChar));
        } else if (value instanceof String s) {
            cell.setText(s);
            cell.setGraphic(null);
        } else {
            cell.setText(String.valueOf(value));
            cell.setGraphic(null);
        }
    }

    private void loadIcons() {
        icProduct = loadIcon("mainProduct");
        icSystem = loadIcon("system");
        icPart = loadIcon("part");
        icChar = loadIcon("characteristic");
        icSave = loadIcon("save");
        icExit = loadIcon("exit");
    }

    private Image loadIcon(String name) {
        // Reads /icons/<name>.png from the classpath, scaled to fit 32 by 32 while keeping the
        // aspect ratio, with smoothing. A missing resource or an IOException yields null.
        try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            if (stream == null) {
                return null;
            }
            return new Image(stream, 32, 32, true, true);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fits the image into 20 by 20 for the buttons; a null image gives a null graphic.
     */
    private ImageView icon20(Image img) {
        if (img == null) {
            return null;
        }
        ImageView iv = new ImageView(img);
        iv.setPreserveRatio(true);
        iv.setFitWidth(20);
        iv.setFitHeight(20);
        iv.setSmooth(true);
        return iv;
    }

    private void updateDestinationLabel() {
        if (lblDestinationProduct == null) {
            return;
        }
        if (destinationRoot == null) {
            lblDestinationProduct.setText("Produto de destino não selecionado");
        } else {
            lblDestinationProduct.setText("Destino: " + safe(destinationRoot.getDescription()));
        }
    }

    private void onSaveOnly() {
        if (!ensureEditPermission()) {
            return;
        }
        performSave();
    }

    private void onSaveAndExit() {
        if (!ensureEditPermission()) {
            return;
        }
        // The window closes only when performSave reports success, so it stays open after a failed
        // save.
        if (performSave()) {
            closeWindow();
        }
    }

    /**
     * A null saveAction counts as success. Any exception from it is shown in a blocking error
     * alert with its message, and false is returned.
     */
    private boolean performSave() {
        try {
            if (saveAction != null) {
                saveAction.run();
            }
            return true;
        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "Falha ao salvar:\n" + ex.getMessage()).showAndWait();
            return false;
        }
    }

    private boolean ensureEditPermission() {
        return true;
    }

    /**
     * The stage set through setOwnerStage is preferred; otherwise the window holding the root pane
     * is used, cast to a Stage.
     */
    private void closeWindow() {
        Stage stage = owner;
        if (stage == null && root != null && root.getScene() != null) {
            stage = (Stage) root.getScene().getWindow();
        }
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Null or whitespace-only text, for example "  ", is replaced by a placeholder, so no row or
     * label is shown blank.
     */
    private String safe(String value) {
        return (value == null || value.isBlank()) ? "(sem descrição)" : value;
    }
}
