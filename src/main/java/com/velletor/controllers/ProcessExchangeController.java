package com.velletor.controllers;

import com.velletor.controllers.util.DragDropStyler;
import com.velletor.processItem.Parameter;
import com.velletor.processItem.ProcessItem;
import com.velletor.processItem.ProcessStructureCloner;
import com.velletor.processItem.ProcessType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Implementa um painel orientado a arrastar e soltar para copiar
 * operacoes, atividades e parametros entre arvores de processo.
 */
public class ProcessExchangeController {

    @FXML
    private AnchorPane root;

    @FXML
    private TreeView<Object> treeProcessOrigin;

    @FXML
    private TreeView<Object> treeProcessDestination;

    @FXML
    private Button btnSaveOnly;

    @FXML
    private Button btnSaveExit;

    private Image icSave;

    private Image icExit;

    private Stage owner;

    private ProcessItem destinationRoot;

    private List<ProcessItem> availableProcesses = List.of();

    private Runnable saveAction = () -> {
    };

    private Runnable changeHook = () -> {
    };

    private static final String DND_MARKER = "PROCESS_EXCHANGE_NODE";

    private static final PseudoClass DND_TARGET = PseudoClass.getPseudoClass("drag-target");

    private Object dragPayload;

    private TreeCell<Object> highlightedCell;

    private Image icProcess;

    private Image icParameter;

    /**
     * Configura a arvore de origem e a de destino, liga os botoes de acao e
     * prepara imagens de icones.
     */
    @FXML
    private void initialize() {
        // Icons must be loaded before configureButtons, which reads icSave and icExit.
        loadIcons();

        configureButtons();
        configureTrees();

        rebuildOriginTree();
        rebuildDestinationTree();
    }

    /**
     * Armazena o {@link Stage} proprietario, possibilitando fechamento
     * programatico quando as operacoes de salvar-e-sair terminam.
     */
    public void setOwnerStage(Stage stage) {
        this.owner = stage;
    }

    /**
     * Define o {@link ProcessItem} raiz utilizado como destino de arraste e
     * atualiza imediatamente a arvore de destino.
     */
    public void setDestinationProcess(ProcessItem root) {
        this.destinationRoot = root;
        rebuildDestinationTree();
    }

    /**
     * Define o conjunto de processos de origem disponiveis para arraste.
     */
    public void setAvailableProcesses(List<ProcessItem> processes) {
        if (processes == null || processes.isEmpty()) {
            this.availableProcesses = List.of();
        } else {
            // Null entries are dropped, and the result is an immutable copy, so later changes to
            // the caller's list do not reach the tree.
            List<ProcessItem> copy = new ArrayList<>();
            for (ProcessItem process : processes) {
                if (process != null) {
                    copy.add(process);
                }
            }
            this.availableProcesses = copy.isEmpty() ? List.of() : List.copyOf(copy);
        }
        rebuildOriginTree();
    }

    /**
     * Registra a rotina executada para persistir as alteracoes do destino.
     */
    public void setSaveAction(Runnable action) {
        // A null action becomes a no-op, so run() can always be called.
        this.saveAction = action == null ? () -> {
        } : action;
    }

    /**
     * Define um gancho a ser chamado sempre que a estrutura do destino for
     * alterada.
     */
    public void setChangeHook(Runnable hook) {
        // A null hook becomes a no-op, so notifyStructureChange can always call it.
        this.changeHook = hook == null ? () -> {
        } : hook;
    }

    /**
     * Monta os botoes da aba: icones comuns, tooltips e callbacks apropriados.
     */
    private void configureButtons() {
        // Each button is configured only when injected. A missing icon leaves the button without a
        // graphic.
        if (btnSaveOnly != null) {
            btnSaveOnly.setTooltip(new Tooltip("Salvar e continuar editando"));
            btnSaveOnly.setOnAction(event -> onSaveOnly());
            btnSaveOnly.setGraphic(icon20(icSave));
        }
        if (btnSaveExit != null) {
            btnSaveExit.setTooltip(new Tooltip("Salvar e fechar"));
            btnSaveExit.setOnAction(event -> onSaveAndExit());
            btnSaveExit.setGraphic(icon20(icExit));
        }
    }

    /**
     * Habilita o drag and drop, conecta os handlers de celulas e aplica o
     * estilo visual de arraste.
     */
    private void configureTrees() {
        if (treeProcessOrigin != null) {
            // The origin root is a synthetic "root" string item kept hidden. The destination shows
            // its real root because it is a drop target for operations.
            treeProcessOrigin.setShowRoot(false);
            DragDropStyler.ensure(treeProcessOrigin);
            treeProcessOrigin.setCellFactory(tv -> createOriginCell());
        }
        if (treeProcessDestination != null) {
            treeProcessDestination.setShowRoot(true);
            DragDropStyler.ensure(treeProcessDestination);
            treeProcessDestination.setCellFactory(tv -> createDestinationCell());
        }
    }

    /**
     * Cria a celula utilizada na arvore de origem, responsavel por iniciar o
     * drag and drop e exibir icones adequados.
     */
    private TreeCell<Object> createOriginCell() {
        TreeCell<Object> cell = new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                updateCellDisplay(this, item, empty);
            }
        };

        cell.setOnDragDetected((MouseEvent event) -> {
            Object value = cell.getItem();
            if (value == null || !isDraggable(value)) {
                return;
            }
            // The dragboard carries only the marker string. The dragged model object stays in this
            // field, and the drop handler reads it from here.
            dragPayload = value;
            Dragboard db = cell.startDragAndDrop(TransferMode.COPY);
            ClipboardContent content = new ClipboardContent();
            content.putString(DND_MARKER);
            db.setContent(content);
            event.consume();
        });

        cell.setOnDragDone(event -> dragPayload = null);
        return cell;
    }

    /**
     * Cria a celula da arvore de destino, respondendo ao drop e destacando os
     * locais validos para cada arraste.
     */
    private TreeCell<Object> createDestinationCell() {
        TreeCell<Object> cell = new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                updateCellDisplay(this, item, empty);
            }
        };

        cell.setOnDragOver(event -> {
            if (!isValidDrag(event.getDragboard())) {
                return;
            }
            // Parameter rows are leaves under their process, so dropping on a parameter targets
            // its owning ProcessItem.
            TreeItem<Object> target = resolveDropTarget(cell.getTreeItem());
            // Only a ProcessItem ancestor is checked here. The hierarchy rules in canAccept are
            // applied at drop time by handleDrop.
            if (target != null && target.getValue() instanceof ProcessItem) {
                event.acceptTransferModes(TransferMode.COPY);
                showDropTarget(cell);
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
            // A refused or failed drop reports false, so the source sees the copy as not
            // completed.
            event.setDropCompleted(success);
            // The payload is cleared here and again in the drag-done handler of the origin cell,
            // so a finished drag never leaves a stale payload.
            dragPayload = null;
            clearDropHighlight(cell);
            event.consume();
        });

        cell.setOnDragExited(event -> clearDropHighlight(cell));
        return cell;
    }

    /**
     * Clona o elemento arrastado e o acrescenta ao item de destino
     * correspondente, respeitando as regras de compatibilidade.
     */
    private boolean handleDrop(TreeItem<Object> target) {
        if (target == null || !(target.getValue() instanceof ProcessItem destination) || dragPayload == null) {
            return false;
        }

        if (!canAccept(destination, dragPayload)) {
            return false;
        }

        if (dragPayload instanceof ProcessItem sourceItem) {
            // The clone is added, not the source, so the origin and destination trees never share
            // the dropped instance.
            ProcessItem clone = ProcessStructureCloner.cloneProcessItem(sourceItem);
            if (clone == null) {
                return false;
            }
            destination.addChild(clone);
        } else if (dragPayload instanceof Parameter sourceParam) {
            Parameter clone = ProcessStructureCloner.cloneParameter(sourceParam);
            if (clone == null) {
                return false;
            }
            destination.addParameter(clone);
        } else {
            return false;
        }

        // The hook runs before the destination tree is rebuilt. The rebuild creates fresh
        // TreeItems, and only the root is expanded afterwards.
        notifyStructureChange();
        return true;
    }

    /**
     * Confirma se o dragboard contem o marcador esperado e se existe um payload
     * valido em andamento.
     */
    private boolean isValidDrag(Dragboard db) {
        // Both the marker and a pending payload are required, so drags from other sources, or a
        // drag already finished, are ignored.
        return dragPayload != null && db != null && db.hasString() && DND_MARKER.equals(db.getString());
    }

    /**
     * Retorna o primeiro ancestral da celula (ou ela propria) que representa um
     * {@link ProcessItem}.
     */
    private TreeItem<Object> resolveDropTarget(TreeItem<Object> candidate) {
        TreeItem<Object> current = candidate;
        // Returns null when no ProcessItem is found, for example for an empty cell with no
        // TreeItem.
        while (current != null && !(current.getValue() instanceof ProcessItem)) {
            current = current.getParent();
        }
        return current;
    }

    /**
     * Atualiza a arvore de origem com base na lista de processos fornecida.
     */
    private void rebuildOriginTree() {
        if (treeProcessOrigin == null) {
            return;
        }
        TreeItem<Object> pseudoRoot = new TreeItem<>("root");
        for (ProcessItem process : availableProcesses) {
            pseudoRoot.getChildren().add(buildTree(process));
        }
        pseudoRoot.setExpanded(true);
        treeProcessOrigin.setRoot(pseudoRoot);
    }

    /**
     * Reconstroi a arvore de destino a partir do processo raiz atual.
     */
    private void rebuildDestinationTree() {
        if (treeProcessDestination == null) {
            return;
        }
        if (destinationRoot == null) {
            treeProcessDestination.setRoot(null);
            return;
        }
        TreeItem<Object> rootItem = buildTree(destinationRoot);
        rootItem.setExpanded(true);
        treeProcessDestination.setRoot(rootItem);
    }

    /**
     * Constroi recursivamente um {@link TreeItem} contendo valores originais
     * (processos e parametros) para manter a referencia ao modelo.
     */
    private TreeItem<Object> buildTree(Object value) {
        TreeItem<Object> ti = new TreeItem<>(value);
        if (value instanceof ProcessItem process) {
            if (process.getChildren() != null) {
                // Child processes come first, then parameters as leaf items. Values are the model
                // objects themselves, so a drop target refers straight into the model.
                for (ProcessItem child : process.getChildren()) {
                    ti.getChildren().add(buildTree(child));
                }
            }
            if (process.getParameters() != null) {
                for (Parameter parameter : process.getParameters()) {
                    ti.getChildren().add(new TreeItem<>(parameter));
                }
            }
        }
        return ti;
    }

    /**
     * Aplica o texto e o icone adequados ao valor exibido na celula.
     */
    private void updateCellDisplay(TreeCell<Object> cell, Object value, boolean empty) {
        if (empty || value == null) {
            cell.setText(null);
            cell.setGraphic(null);
            return;
        }

        if (value instanceof ProcessItem process) {
            cell.setText(safe(process.getDescription()));
            Image icon = iconForProcess(process);
            cell.setGraphic(icon == null ? null : new ImageView(icon));
        } else if (value instanceof Parameter parameter) {
            cell.setText(safe(parameter.getDescription()));
            cell.setGraphic(icParameter == null ? null : new ImageView(icParameter));
        } else if (value instanceof String text) {
            cell.setText(text);
            cell.setGraphic(null);
        } else {
            cell.setText(value.toString());
            cell.setGraphic(null);
        }
    }

    /**
     * Escolhe o icone de acordo com o tipo normalizado do processo.
     */
    private Image iconForProcess(ProcessItem process) {
        if (process == null) {
            return icProcess;
        }
        ProcessType type = normalizedType(process);
        // A switch expression over the enum without a default must list every constant, so each
        // new ProcessType needs a case here.
        return switch (type) {
            case PROCESS, OPERATION, ACTIVITY -> icProcess;
        };
    }

    /**
     * Identifica quais nodos podem iniciar o drag and drop – apenas parametros,
     * operacoes e atividades.
     */
    private boolean isDraggable(Object value) {
        if (value instanceof Parameter) {
            return true;
        }
        if (value instanceof ProcessItem process) {
            ProcessType type = normalizedType(process);
            return type == ProcessType.OPERATION || type == ProcessType.ACTIVITY;
        }
        return false;
    }

    /**
     * Aplica as regras de hierarquia para o destino bloquear cruzamentos
     * incompativeis.
     */
    private boolean canAccept(ProcessItem destination, Object payload) {
        ProcessType destType = normalizedType(destination);

        // Hierarchy rules: an operation goes under a process, an activity under an operation, and
        // a parameter under any of the three. A PROCESS payload is always refused.
        if (payload instanceof ProcessItem item) {
            ProcessType payloadType = normalizedType(item);
            if (payloadType == ProcessType.OPERATION) {
                return destType == ProcessType.PROCESS;
            }
            if (payloadType == ProcessType.ACTIVITY) {
                return destType == ProcessType.OPERATION;
            }
            return false;
        }
        if (payload instanceof Parameter) {
            return destType == ProcessType.PROCESS || destType == ProcessType.OPERATION
                    || destType == ProcessType.ACTIVITY;
        }
        return false;
    }

    /**
     * Converte o tipo informado no {@link ProcessItem} para um equivalente
     * valido.
     */
    private ProcessType normalizedType(ProcessItem item) {
        if (item == null) {
            return ProcessType.ACTIVITY;
        }
        // The destination root is matched by identity and always counts as PROCESS, whatever type
        // it stores, so operations can always be dropped onto it and it is never draggable even if
        // it appears among the origin processes.
        if (item == destinationRoot) {
            return ProcessType.PROCESS;
        }
        ProcessType type = item.getType();
        // A missing type counts as ACTIVITY, so such a node only accepts parameters and can only
        // be dropped onto an operation.
        return type == null ? ProcessType.ACTIVITY : type;
    }

    /**
     * Destaca o alvo atual do drag and drop no maximo uma vez.
     */
    private void showDropTarget(TreeCell<Object> cell) {
        if (cell == null) {
            return;
        }
        // Drag-over fires repeatedly on the same cell. The highlight moves only when the cell
        // changes, and at most one cell is highlighted at a time.
        if (highlightedCell != cell) {
            clearDropHighlight();
            highlightedCell = cell;
            cell.pseudoClassStateChanged(DND_TARGET, true);
        }
    }

    /**
     * Remove o destaque de uma celula arbitraria.
     */
    private void clearDropHighlight(TreeCell<Object> cell) {
        if (cell != null) {
            cell.pseudoClassStateChanged(DND_TARGET, false);
            // Tracking is reset only when the cleared cell is the tracked one, so clearing another
            // cell leaves the current highlight recorded.
            if (cell == highlightedCell) {
                highlightedCell = null;
            }
        }
    }

    /**
     * Remove o destaque da celula atualmente realcada.
     */
    private void clearDropHighlight() {
        clearDropHighlight(highlightedCell);
    }

    /**
     * Chama o gancho de alteracao e atualiza a arvore para refletir a nova
     * estrutura.
     */
    private void notifyStructureChange() {
        changeHook.run();
        rebuildDestinationTree();
    }

    /**
     * Executa a acao de salvar sem fechar a janela.
     */
    private void onSaveOnly() {
        if (!ensureEditPermission()) {
            return;
        }
        runSaveAction();
    }

    /**
     * Salva e, se bem-sucedido, fecha a janela.
     */
    private void onSaveAndExit() {
        if (!ensureEditPermission()) {
            return;
        }
        if (runSaveAction()) {
            closeWindow();
        }
    }

    /**
     * Invoca o callback de salvar e converte excecoes em {@link Alert} para que
     * o usuario veja a mensagem.
     */
    private boolean runSaveAction() {
        // Runnable cannot throw checked exceptions, so this catches runtime failures. Returning
        // false keeps the window open on save-and-exit.
        try {
            saveAction.run();
            return true;
        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "Falha ao salvar:\n" + ex.getMessage()).showAndWait();
            return false;
        }
    }

    /**
     * Verificacao de permissao de escrita; atualmente sempre permite.
     */
    private boolean ensureEditPermission() {
        return true;
    }

    /**
     * Fecha a janela obtida a partir do owner ou da scene atual.
     */
    private void closeWindow() {
        Stage stage = owner;
        // The owner stage is preferred. Otherwise the window of the root's scene is used, which
        // must be a Stage for the cast.
        if (stage == null && root != null && root.getScene() != null) {
            stage = (Stage) root.getScene().getWindow();
        }
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Carrega os icones utilizados pelos botoes e pela arvore.
     */
    private void loadIcons() {
        icProcess = loadIcon("process");
        icParameter = loadIcon("characteristic");
        icSave = loadIcon("save");
        icExit = loadIcon("exit");
    }

    /**
     * Carrega um icone individual a partir da pasta de recursos /icons.
     */
    private Image loadIcon(String name) {
        // A missing resource yields null. Callers then show no graphic instead of failing.
        try (InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png")) {
            if (stream == null) {
                return null;
            }
            // Icons are scaled to fit 32x32 with ratio and smoothing. Tree cells show them at that
            // size, while buttons shrink them to 20 through icon20.
            return new Image(stream, 32D, 32D, true, true);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Converte uma imagem carregada em um {@link ImageView} de tamanho padrao.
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

    /**
     * Evita textos nulos ou vazios em celulas da arvore.
     */
    private String safe(String value) {
        // Whitespace-only descriptions also get the placeholder text.
        return value == null || value.isBlank() ? "(sem descricao)" : value;
    }
}
