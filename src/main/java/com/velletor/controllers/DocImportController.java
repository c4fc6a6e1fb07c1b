/*
 * Drives a JavaFX dialog that imports documents from an external project XML into the project that
 * is currently open. The user picks a file, XmlIO loads it, and its documents are listed in the
 * origin tree. Dragging an importable node onto the destination tree clones it through
 * DocumentCloneUtils and queues the result in one of five per-type pending lists, which the
 * destination tree mirrors. Saving appends every pending list to the target project, clears the
 * lists, fires the change hook and then runs the save action. The dragged object travels in a
 * field, while the dragboard carries only a marker string used to check the drag.
 */
package com.velletor.controllers;

import com.velletor.controlPlan.ControlPlan;
import com.velletor.controllers.util.DocumentCloneUtils;
import com.velletor.controllers.util.DragDropStyler;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.Pfmea;
import com.velletor.io.XmlIO;
import com.velletor.item.Item;
import com.velletor.processItem.ProcessItem;
import com.velletor.project.Project;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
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
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller da tela "Importar Documentos".
 */
public class DocImportController {

    // Layout raiz
    @FXML private AnchorPane root;

    // Arvores e controles
    @FXML private TreeView<Object> treeProjectOrigin;
    @FXML private TreeView<Object> treeProjectDestination;
    @FXML private Label lblPath;
    @FXML private Button btnFileChooser;
    @FXML private Button btnSaveOnly;
    @FXML private Button btnSaveExit;

    // Dependencias externas
    private Stage owner;
    /**
     * Defaults to a no-op, and the setter maps null back to a no-op, so runSaveAction can call it
     * without a null check.
     */
    private Runnable saveAction = () -> {};
    private Runnable changeHook = () -> {};
    /**
     * Receives the committed documents; commitImports refuses with a warning while this is null.
     */
    private Project targetProject;

    // Projetos/elementos pendentes
    private Project sourceProject;
    /**
     * Holds the last file that loaded successfully; its parent folder becomes the starting folder
     * of the next file chooser.
     */
    private File selectedFile;
    /**
     * The origin-tree object being dragged. It is set when a drag starts and cleared on drag done
     * and on drop, and isValidDrag rejects drops while it is null.
     */
    private Object dragPayload;
    /**
     * Queued documents wait here until a save commits them. Dropping the same node twice adds two
     * entries, and additions keep their order.
     */
    private final List<Item> pendingProducts = new ArrayList<>();
    private final List<ProcessItem> pendingProcesses = new ArrayList<>();
    private final List<Dfmea> pendingDfmeas = new ArrayList<>();
    private final List<Pfmea> pendingPfmeas = new ArrayList<>();
    private final List<ControlPlan> pendingControlPlans = new ArrayList<>();

    // Icones das vistas
    private Image projectImg;
    private Image productImg;
    private Image processImg;
    private Image dfmeaImg;
    private Image pfmeaImg;
    private Image controlPlanImg;
    private Image icFolder;
    private Image icSave;
    private Image icExit;

    /**
     * This is the only content put on the dragboard; isValidDrag compares against it to recognise
     * drags started by this dialog.
     */
    private static final String DND_MARKER = "DOC_IMPORT_NODE";
    /**
     * Toggled on the destination tree while a valid drag hovers over it, so a stylesheet can
     * highlight the drop area.
     */
    private static final PseudoClass DND_TARGET =
            PseudoClass.getPseudoClass("drag-target");

    /**
     * Icons must load before configureButtons, which reads them for the button graphics. Both
     * trees start in their placeholder state, and Save is disabled because no lists hold anything
     * yet.
     */
    @FXML
    private void initialize() {
        loadIcons();
        configureButtons();
        configureTrees();
        rebuildOriginTree();
        rebuildSelectionTree();
        updateFileLabel(null);
    }

    /**
     * When no owner is given, dialogs and closing fall back to the window of the root pane's
     * scene.
     */
    public void setOwnerStage(Stage stage) { this.owner = stage; }

    public void setTargetProject(Project project) { this.targetProject = project; }

    /**
     * A null action is replaced with a no-op so later calls never need a null check.
     */
    public void setSaveAction(Runnable action) { this.saveAction = action == null ? () -> {} : action; }

    public void setChangeHook(Runnable hook) { this.changeHook = hook == null ? () -> {} : hook; }

    // ----------------------------------------------------------------
    // Setup
    // ----------------------------------------------------------------

    private void configureButtons() {
        // Each control is null-checked so the controller still works with FXML that omits some of
        // them.
        if (btnFileChooser != null) {
            btnFileChooser.setTooltip(new Tooltip("Select an external project (.xml)"));
            btnFileChooser.setOnAction(e -> openFileChooser());
            btnFileChooser.setGraphic(icon(icFolder, 16));
        }
        if (btnSaveOnly != null) {
            btnSaveOnly.setTooltip(new Tooltip("Import and save project"));
            btnSaveOnly.setOnAction(e -> onSaveOnly());
            btnSaveOnly.setGraphic(icon(icSave, 16));
        }
        if (btnSaveExit != null) {
            btnSaveExit.setTooltip(new Tooltip("Import, save and close"));
            btnSaveExit.setOnAction(e -> onSaveAndExit());
            btnSaveExit.setGraphic(icon(icExit, 16));
        }
        updateSaveButtons();
    }

    private void configureTrees() {
        if (treeProjectOrigin != null) {
            treeProjectOrigin.setShowRoot(true);
            DragDropStyler.ensure(treeProjectOrigin);
            treeProjectOrigin.setCellFactory(tv -> createOriginCell());
        }
        if (treeProjectDestination != null) {
            treeProjectDestination.setShowRoot(true);
            DragDropStyler.ensure(treeProjectDestination);
            treeProjectDestination.setCellFactory(tv -> createDestinationCell());
            // Accepts only COPY, and only for drags that isValidDrag recognises; anything else
            // clears the highlight and cannot be dropped here.
            treeProjectDestination.setOnDragOver(e -> {
                if (isValidDrag(e.getDragboard())) {
                    e.acceptTransferModes(TransferMode.COPY);
                    markDestinationHighlight(true);
                } else {
                    markDestinationHighlight(false);
                }
                e.consume();
            });
            // Without this the highlight would stay on after a drag leaves the tree without
            // dropping.
            treeProjectDestination.setOnDragExited(e -> {
                markDestinationHighlight(false);
                e.consume();
            });
            // The success flag tells the drag source whether the copy happened. The payload is
            // cleared here as well as in the origin cell's drag-done handler.
            treeProjectDestination.setOnDragDropped(e -> {
                boolean success = false;
                if (isValidDrag(e.getDragboard())) {
                    success = queuePayloadForImport(dragPayload);
                }
                e.setDropCompleted(success);
                dragPayload = null;
                markDestinationHighlight(false);
                e.consume();
            });
        }
    }

    /**
     * Origin cells render items like the destination and start a drag only for importable
     * documents, so section labels and the project root cannot be dragged.
     */
    private TreeCell<Object> createOriginCell() {
        TreeCell<Object> cell = new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                updateCellDisplay(this, item, empty);
            }
        };
        cell.setOnDragDetected(evt -> {
            if (cell.isEmpty()) return;
            Object item = cell.getItem();
            if (!isImportable(item)) return;
            dragPayload = item;
            // The object itself is kept in dragPayload; the dragboard only receives the marker
            // string.
            Dragboard db = cell.startDragAndDrop(TransferMode.COPY);
            ClipboardContent cc = new ClipboardContent();
            cc.putString(DND_MARKER);
            db.setContent(cc);
            evt.consume();
        });
        cell.setOnDragDone(evt -> {
            dragPayload = null;
            evt.consume();
        });
        return cell;
    }

    /**
     * Destination cells offer a Remove entry only on queued documents. The item and empty
     * listeners both update the menu, because a cell can change its item while staying non-empty,
     * or change emptiness while keeping the same item.
     */
    private TreeCell<Object> createDestinationCell() {
        TreeCell<Object> cell = new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                updateCellDisplay(this, item, empty);
                if (empty || !isImportable(item)) {
                    setContextMenu(null);
                }
            }
        };
        MenuItem remove = new MenuItem("Remove from selection");
        ContextMenu menu = new ContextMenu(remove);
        // Acts on whatever item the cell holds when the menu is used, not when the menu was built.
        remove.setOnAction(e -> {
            Object item = cell.getItem();
            if (item != null) {
                removeSelection(item);
            }
        });
        cell.itemProperty().addListener((obs, old, val) -> {
            if (!cell.isEmpty() && isImportable(val)) {
                cell.setContextMenu(menu);
            } else {
                cell.setContextMenu(null);
            }
        });
        cell.emptyProperty().addListener((obs, wasEmpty, isEmpty) -> {
            if (isEmpty) {
                cell.setContextMenu(null);
            } else if (isImportable(cell.getItem())) {
                cell.setContextMenu(menu);
            }
        });
        return cell;
    }

    // ----------------------------------------------------------------
    // Selecao de projeto externo
    // ----------------------------------------------------------------

    private void openFileChooser() {
        // Shows a modal open dialog filtered to .xml files, starting in the folder chosen by
        // initialDirectory. Cancelling returns null and leaves the loaded project unchanged.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select project");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Project XML", "*.xml"));
        File initialDir = initialDirectory();
        if (initialDir != null && initialDir.exists()) {
            chooser.setInitialDirectory(initialDir);
        }
        Window window = owner != null ? owner : (root != null ? root.getScene().getWindow() : null);
        File file = chooser.showOpenDialog(window);
        if (file != null) {
            loadSourceProject(file);
        }
    }

    /**
     * Picks the parent of the last loaded file, else the Desktop folder under the user's home,
     * else home itself, else null so the chooser uses its default. For example, after loading
     * /data/p/a.xml the next dialog opens in /data/p.
     */
    private File initialDirectory() {
        if (selectedFile != null && selectedFile.getParentFile() != null) {
            return selectedFile.getParentFile();
        }
        // Falls back to the current directory when the user.home property is absent.
        Path home = Path.of(System.getProperty("user.home", "."));
        Path desktop = home.resolve("Desktop");
        if (Files.isDirectory(desktop)) return desktop.toFile();
        return Files.isDirectory(home) ? home.toFile() : null;
    }

    /**
     * On success the source project, label and origin tree are replaced. On failure the source is
     * cleared so the origin tree shows its placeholder, while selectedFile and the label keep the
     * previous file. Queued documents survive either way.
     */
    private void loadSourceProject(File file) {
        try {
            this.sourceProject = XmlIO.openProject(file);
            this.selectedFile = file;
            updateFileLabel(file);
            rebuildOriginTree();
        } catch (Exception ex) {
            this.sourceProject = null;
            // showAlert substitutes the header when the exception message is null or blank.
            showAlert(Alert.AlertType.ERROR, "Failed to open project", ex.getMessage());
            rebuildOriginTree();
        }
    }

    private void updateFileLabel(File file) {
        if (lblPath == null) return;
        if (file == null) {
            lblPath.setText("No file selected");
        } else {
            lblPath.setText(file.getAbsolutePath());
        }
    }

    // ----------------------------------------------------------------
    // Construcao das arvores
    // ----------------------------------------------------------------

    private void rebuildOriginTree() {
        // Without a source project the root is a plain String prompt; otherwise the project is the
        // root and its five sections sit below it.
        if (treeProjectOrigin == null) return;
        TreeItem<Object> rootItem;
        if (sourceProject == null) {
            rootItem = new TreeItem<>("Select a project file to list documents");
        } else {
            rootItem = new TreeItem<>(sourceProject);
            rootItem.getChildren().setAll(buildSectionNodes(sourceProject));
        }
        rootItem.setExpanded(true);
        treeProjectOrigin.setRoot(rootItem);
        expandTree(rootItem);
    }

    /**
     * Always builds all five sections, even empty ones, each labelled with its size, and the root
     * shows the total. For example, two DFMEAs and one control plan give "Elements selected (3)",
     * "DFMEAs (2)" and "Control Plans (1)". Every change to the pending lists goes through here,
     * and it ends by refreshing the Save button state.
     */
    private void rebuildSelectionTree() {
        if (treeProjectDestination == null) return;
        TreeItem<Object> rootItem;
        if (!hasPendingImports()) {
            rootItem = new TreeItem<>("No elements selected");
        } else {
            rootItem = new TreeItem<>("Elements selected (" + pendingCount() + ")");
        }
        rootItem.getChildren().setAll(List.of(
                buildSelectionSection("Product Trees", pendingProducts),
                buildSelectionSection("Process Trees", pendingProcesses),
                buildSelectionSection("DFMEAs", pendingDfmeas),
                buildSelectionSection("PFMEAs", pendingPfmeas),
                buildSelectionSection("Control Plans", pendingControlPlans)
        ));
        rootItem.setExpanded(true);
        treeProjectDestination.setRoot(rootItem);
        expandTree(rootItem);
        updateSaveButtons();
    }

    /**
     * Uses the same five section titles and order as the selection tree, so both sides line up.
     */
    private List<TreeItem<Object>> buildSectionNodes(Project project) {
        List<TreeItem<Object>> sections = new ArrayList<>(5);
        sections.add(buildSection("Product Trees", project.getProductTrees()));
        sections.add(buildSection("Process Trees", project.getProcessTrees()));
        sections.add(buildSection("DFMEAs", project.getDfmeas()));
        sections.add(buildSection("PFMEAs", project.getPfmeas()));
        sections.add(buildSection("Control Plans", project.getControlPlans()));
        return sections;
    }

    /**
     * Each document becomes a direct leaf under a String title node; updateCellDisplay then
     * decides how each one is shown.
     */
    private TreeItem<Object> buildSection(String title, List<?> entries) {
        TreeItem<Object> section = new TreeItem<>(title);
        for (Object entry : entries) {
            section.getChildren().add(new TreeItem<>(entry));
        }
        section.setExpanded(true);
        return section;
    }

    private TreeItem<Object> buildSelectionSection(String title, List<?> entries) {
        String label = title + " (" + entries.size() + ")";
        TreeItem<Object> section = new TreeItem<>(label);
        for (Object entry : entries) {
            section.getChildren().add(new TreeItem<>(entry));
        }
        section.setExpanded(true);
        return section;
    }

    /**
     * Recursively expands every node so all documents are visible without clicking.
     */
    private void expandTree(TreeItem<?> item) {
        if (item == null) return;
        item.setExpanded(true);
        for (TreeItem<?> child : item.getChildren()) {
            expandTree(child);
        }
    }

    /**
     * Chooses text and icon by the runtime type of the item. String nodes (titles and
     * placeholders) get no icon, documents pass their label through safe so blank names show
     * "(untitled)", and any other type falls back to String.valueOf.
     */
    private void updateCellDisplay(TreeCell<Object> cell, Object item, boolean empty) {
        if (empty || item == null) {
            cell.setText(null);
            cell.setGraphic(null);
            return;
        }
        if (item instanceof String label) {
            cell.setText(label);
            cell.setGraphic(null);
        } else if (item instanceof Project project) {
            cell.setText(project.getName() == null ? "External project" : project.getName());
            cell.setGraphic(imageView(projectImg));
        } else if (item instanceof Item product) {
            cell.setText(safe(product.getDescription()));
            cell.setGraphic(imageView(productImg));
        } else if (item instanceof ProcessItem process) {
            cell.setText(safe(process.getDescription()));
            cell.setGraphic(imageView(processImg));
        } else if (item instanceof Dfmea dfmea) {
            cell.setText(safe(dfmea.getDfmeaSubject()));
            cell.setGraphic(imageView(dfmeaImg));
        } else if (item instanceof Pfmea pfmea) {
            cell.setText(safe(pfmea.getPfmeaSubject()));
            cell.setGraphic(imageView(pfmeaImg));
        } else if (item instanceof ControlPlan controlPlan) {
            cell.setText(safe(controlPlan.getCpPartNumber()));
            cell.setGraphic(imageView(controlPlanImg));
        } else {
            cell.setText(String.valueOf(item));
            cell.setGraphic(null);
        }
    }

    /**
     * A new ImageView is made per call because a JavaFX node can sit in only one place in the
     * scene graph, while the Image itself is shared.
     */
    private ImageView imageView(Image img) {
        return img == null ? null : new ImageView(img);
    }

    /**
     * Only these five document types can be dragged, queued or removed; Project roots and String
     * labels are excluded.
     */
    private boolean isImportable(Object item) {
        return item instanceof Item
                || item instanceof ProcessItem
                || item instanceof Dfmea
                || item instanceof Pfmea
                || item instanceof ControlPlan;
    }

    /**
     * Returns false when the payload is not a document or cloning yields null, which marks the
     * drop as not completed. Otherwise the clone goes into the list matching its type.
     */
    private boolean queuePayloadForImport(Object payload) {
        if (!isImportable(payload)) return false;
        Object clone = cloneDocument(payload);
        if (clone == null) return false;
        if (clone instanceof Item product) {
            pendingProducts.add(product);
        } else if (clone instanceof ProcessItem process) {
            pendingProcesses.add(process);
        } else if (clone instanceof Dfmea dfmea) {
            pendingDfmeas.add(dfmea);
        } else if (clone instanceof Pfmea pfmea) {
            pendingPfmeas.add(pfmea);
        } else if (clone instanceof ControlPlan plan) {
            pendingControlPlans.add(plan);
        }
        rebuildSelectionTree();
        return true;
    }

    /**
     * Dispatches to the DocumentCloneUtils method for the payload's type and returns null for any
     * other type.
     */
    private Object cloneDocument(Object payload) {
        if (payload instanceof Item item) {
            return DocumentCloneUtils.cloneItem(item);
        }
        if (payload instanceof ProcessItem process) {
            return DocumentCloneUtils.cloneProcessItem(process);
        }
        if (payload instanceof Dfmea dfmea) {
            return DocumentCloneUtils.cloneDfmea(dfmea);
        }
        if (payload instanceof Pfmea pfmea) {
            return DocumentCloneUtils.clonePfmea(pfmea);
        }
        if (payload instanceof ControlPlan plan) {
            return DocumentCloneUtils.cloneControlPlan(plan);
        }
        return null;
    }

    /**
     * The cell item is the element stored in the pending list. List.remove matches with equals and
     * drops only the first match, and the tree is rebuilt only when something was actually
     * removed.
     */
    private void removeSelection(Object payload) {
        boolean removed = false;
        if (payload instanceof Item item) {
            removed = pendingProducts.remove(item);
        } else if (payload instanceof ProcessItem process) {
            removed = pendingProcesses.remove(process);
        } else if (payload instanceof Dfmea dfmea) {
            removed = pendingDfmeas.remove(dfmea);
        } else if (payload instanceof Pfmea pfmea) {
            removed = pendingPfmeas.remove(pfmea);
        } else if (payload instanceof ControlPlan plan) {
            removed = pendingControlPlans.remove(plan);
        }
        if (removed) {
            rebuildSelectionTree();
        }
    }

    // ----------------------------------------------------------------
    // Acoes de salvar
    // ----------------------------------------------------------------

    private void onSaveOnly() {
        // If committing stops because no target project is set, the save action does not run.
        if (!ensureEditPermission()) return;
        if (!commitImports()) return;
        runSaveAction();
    }

    private void onSaveAndExit() {
        // The window closes only when the save action completes without throwing; otherwise the
        // error alert is shown and the dialog stays open.
        if (!ensureEditPermission()) return;
        if (!commitImports()) return;
        if (runSaveAction()) {
            closeWindow();
        }
    }

    /**
     * With nothing pending this returns true, so saving still runs. Pending documents are appended
     * to the end of the target project's lists, and the lists are cleared afterwards so a second
     * save does not add them again. The change hook fires only after the tree has been rebuilt.
     */
    private boolean commitImports() {
        if (!hasPendingImports()) return true;
        if (targetProject == null) {
            showAlert(Alert.AlertType.WARNING,
                    "No project available",
                    "There is no project open to receive these documents.");
            return false;
        }
        targetProject.getProductTrees().addAll(pendingProducts);
        targetProject.getProcessTrees().addAll(pendingProcesses);
        targetProject.getDfmeas().addAll(pendingDfmeas);
        targetProject.getPfmeas().addAll(pendingPfmeas);
        targetProject.getControlPlans().addAll(pendingControlPlans);

        pendingProducts.clear();
        pendingProcesses.clear();
        pendingDfmeas.clear();
        pendingPfmeas.clear();
        pendingControlPlans.clear();
        rebuildSelectionTree();
        changeHook.run();
        return true;
    }

    /**
     * Exceptions from the save action are caught and shown as an error alert, and false is
     * returned so callers stop.
     */
    private boolean runSaveAction() {
        try {
            saveAction.run();
            return true;
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "Failed to save", ex.getMessage());
            return false;
        }
    }

    /**
     * Prefers the owner stage, else casts the root scene's window to Stage; with neither available
     * nothing happens.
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
     * Blocks until the alert is dismissed. When the message is null or blank the header is
     * repeated as the content, for example for an exception with no message.
     */
    private void showAlert(Alert.AlertType type, String header, String message) {
        Alert alert = new Alert(type);
        alert.setHeaderText(header);
        alert.setContentText(message == null || message.isBlank() ? header : message);
        Window window = owner != null ? owner : (root != null ? root.getScene().getWindow() : null);
        if (window != null) {
            alert.initOwner(window);
        }
        alert.showAndWait();
    }

    // ----------------------------------------------------------------
    // Utilitarios
    // ----------------------------------------------------------------

    private void markDestinationHighlight(boolean active) {
        // Sets or clears the drag-target pseudo class on the destination tree.
        if (treeProjectDestination != null) {
            treeProjectDestination.pseudoClassStateChanged(DND_TARGET, active);
        }
    }

    /**
     * All four checks must hold: a drag started in the origin tree, a dragboard is present, it
     * carries a string, and that string equals the marker.
     */
    private boolean isValidDrag(Dragboard dragboard) {
        return dragPayload != null
                && dragboard != null
                && dragboard.hasString()
                && DND_MARKER.equals(dragboard.getString());
    }

    private void updateSaveButtons() {
        // Save only is enabled only while at least one document is queued.
        boolean disabled = !hasPendingImports();
        if (btnSaveOnly != null) btnSaveOnly.setDisable(disabled);
        if (btnSaveExit != null) btnSaveExit.setDisable(false);
    }

    /**
     * Returns true, so both save paths always go on to commit.
     */
    private boolean ensureEditPermission() {
        return true;
    }

    private boolean hasPendingImports() {
        return pendingCount() > 0;
    }

    /**
     * Sums the five pending lists; the selection root label and the Save button state both use
     * this total.
     */
    private int pendingCount() {
        return pendingProducts.size()
                + pendingProcesses.size()
                + pendingDfmeas.size()
                + pendingPfmeas.size()
                + pendingControlPlans.size();
    }

    /**
     * DFMEA and PFMEA share the same icon. A missing resource yields null, and imageView and icon
     * then return null, so cells and buttons show no graphic.
     */
    private void loadIcons() {
        projectImg = loadIcon("project");
        productImg = loadIcon("product");
        processImg = loadIcon("process");
        dfmeaImg = loadIcon("fmea");
        pfmeaImg = loadIcon("fmea");
        controlPlanImg = loadIcon("controlplan");
        icFolder = loadIcon("folder");
        icSave = loadIcon("save");
        icExit = loadIcon("exit");
    }

    private Image loadIcon(String name) {
        // Reads the PNG from the classpath under /icons and scales it to 24 by 24 with aspect
        // ratio kept and smoothing on. The stream is closed by try-with-resources, and an
        // IOException gives null.
        try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            if (stream == null) return null;
            return new Image(stream, 24, 24, true, true);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Fits a shared image to a square box of the given size with aspect ratio kept; the buttons
     * use 16.
     */
    private ImageView icon(Image img, double size) {
        if (img == null) return null;
        ImageView iv = new ImageView(img);
        iv.setPreserveRatio(true);
        iv.setFitWidth(size);
        iv.setFitHeight(size);
        iv.setSmooth(true);
        return iv;
    }

    /**
     * Replaces null or blank labels with "(untitled)" so no tree row appears empty.
     */
    private String safe(String value) { return (value == null || value.isBlank()) ? "(untitled)" : value; }

}
