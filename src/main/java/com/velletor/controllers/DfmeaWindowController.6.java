package com.velletor.controllers;
import com.velletor.export.ExportDirectoryPreferences;
import com.velletor.export.ExportFileNameUtil;
import com.velletor.export.ExportLogoPreferences;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaExcelExporter;
import com.velletor.fmea.DfmeaPdfGenerator;
import com.velletor.fmea.DfmeaRow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.openpdf.text.DocumentException;

public class DfmeaWindowController implements Initializable {

    @FXML
    private WebView webFta;
    @FXML
    private Button btnExportToPDF;
    @FXML
    private Button btnNext;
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
    @FXML
    private Button btnRevAdd, btnRevEdit, btnRevApprove, btnRevDelete;

    private Image icFailureChain, icPdf, icExcel, icTable, icPlus, icTrash, icApprove, icEdit, icSave, icExit, icSearch;
            
    private boolean treeLoaded = false;
    private Dfmea dfmea;

    /**
     * Holds a horizontal scroll-bar value taken before a selection change. A null snapshot makes
     * ensureColumnVisible start from the bar's current value.
     */
    private static final class HorizontalScrollState {
        final double value;

        HorizontalScrollState(double value) {
            this.value = value;
        }
    }

    private enum ExportFormat {
        PDF, EXCEL
    }

    /**
     * Only these row fields feed the tree page. A change to any of them queues a resend of the
     * whole DFMEA JSON. Each change queues its own resend; nothing merges them.
     */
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

    /**
     * Changes are ignored until the tree page is loaded and the WebView exists, so edits made
     * during loading send nothing.
     */
    private void scheduleTreeRefresh() {
        if (!treeLoaded || webFta == null) {
            return;
        }
        Platform.runLater(this::sendDfmeaJsonToPage);
    }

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
        // Base names are captured before the slices are renamed, so the color lookup below finds
        // "High" and not "High: 3 (75%)".
        Map<PieChart.Data, String> baseNames = new HashMap<>();
        data.forEach(d -> baseNames.put(d, d.getName()));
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

        // Deferred because slice nodes and legend items exist only after the chart has processed
        // the new data.
        Platform.runLater(() -> {
            // Aplicar cores nas fatias e atualizar nomes para exibir porcentagens
            for (PieChart.Data d : data) {
                String baseName = baseNames.getOrDefault(d, d.getName().split(":")[0]);
                String color = colorByName.getOrDefault(baseName, "#10B981");
                if (d.getNode() != null) {
                    d.getNode().setStyle("-fx-pie-color: " + color + ";");
                }
                // The chart can replace a slice node later, so the color is set again on any new
                // node.
                d.nodeProperty().addListener((obs, oldNode, newNode) -> {
                    if (newNode != null) {
                        newNode.setStyle("-fx-pie-color: " + color + ";");
                    }
                });

                double value = d.getPieValue();
                // For example, high 3, medium 1, low 0 gives "High: 3 (75%)". A total of 0 shows
                // every slice as 0% instead of dividing by zero.
                double pct = total == 0 ? 0 : (value / total) * 100.0;
                d.setName(String.format("%s: %.0f (%.0f%%)", baseName, value, pct));
            }

            // Atualizar cores dos itens da legenda
            chart.applyCss();
            // CSS and layout are forced so the legend items exist before lookupAll searches for
            // them.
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
                        // The legend label now carries the count suffix, so the text before ':' is
                        // the priority name.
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

    /**
     * Moves focus through editable cells in reading order. At a row's last column it continues
     * into the next row, and it stops at the first and last cell of the table without wrapping.
     */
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
        if (columns.isEmpty()) {
            // Se nenhuma coluna editável, ainda movemos o foco para visuais para manter a navegação consistente
            columns.addAll(tv.getVisibleLeafColumns());
        }
        if (columns.isEmpty()) {
            return;
        }

        // Clamped so a cell index outside the items still maps to a real row.
        int rowIdx = Math.max(0, Math.min(items.size() - 1, cell.getIndex()));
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

        // Row-major index. With 4 columns, row 1 column 3 is cell 7. A step of +1 gives cell 8,
        // which is row 2 column 0.
        int linearIndex = rowIdx * totalCols + colIdx;
        int targetIndex = Math.max(0, Math.min(totalCells - 1, linearIndex + step));

        int targetRow = targetIndex / totalCols;
        int targetCol = targetIndex % totalCols;

        // Seleciona e foca
        TableColumn<S, ?> target = columns.get(targetCol);
        if (target == null) {
            return;
        }
        // The snapshot is taken before selecting, so the scroll adjustment starts from the
        // position the user saw, not from any scroll the selection itself triggers.
        HorizontalScrollState snapshot = captureHorizontalScrollState(tv);
        selectionModel.clearAndSelect(targetRow, target);
        focusModel.focus(targetRow, target);

        TableColumn<S, ?> targetColumn = target;
        int rowFinal = targetRow;
        // Editing starts only when both the table and the target column are editable.
        boolean shouldEdit = tv.isEditable() && targetColumn.isEditable();

        // Deferred so scrolling and editing happen after the current key or edit event finishes.
        Platform.runLater(() -> {
            ensureColumnVisible(tv, targetColumn, snapshot);
            if (shouldEdit) {
                tv.edit(rowFinal, targetColumn);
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

    /**
     * Scrolls as little as possible to bring the whole column into view. It treats the bar value
     * as a pixel offset matching the column widths. For example, viewport 400, value 100, column
     * from 450 to 570: the right edge passes 500, so the value becomes 170.
     */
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
        // A zero-width column still counts as 1 pixel wide.
        double right = left + Math.max(target.getWidth(), 1.0D);

        double current = before != null ? before.value : bar.getValue();
        double desired = current;

        if (right > current + viewport) {
            desired = right - viewport;
        } else if (left < current) {
            desired = left;
        }

        // Kept within the bar's range, so columns near the ends cannot scroll past them.
        desired = Math.max(bar.getMin(), Math.min(bar.getMax(), desired));
        bar.setValue(desired);
    }

    /**
     * Sums the widths of the visible leaf columns left of the target. If the target is not among
     * them, the total width of all of them is returned.
     */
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

    private static ScrollBar findHorizontalScrollBar(TableView<?> tv) {
        if (tv == null) {
            return null;
        }
        // The bar is cached in the table properties. A cached bar with no parent has been detached
        // by a skin rebuild, so it is looked up again.
        Object cached = tv.getProperties().get("dfmea-horizontal-scrollbar");
        if (cached instanceof ScrollBar bar && bar.getParent() != null) {
            return bar;
        }
        ScrollBar found = lookupHorizontalScrollBar(tv);
        if (found != null) {
            tv.getProperties().put("dfmea-horizontal-scrollbar", found);
        }
        return found;
    }

    private static ScrollBar lookupHorizontalScrollBar(TableView<?> tv) {
        // Without a scene the skin and its scroll bars are not there, so null is returned and
        // nothing is cached.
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

    /**
     * Replaces any handler already set on the button, so it always opens the format prompt.
     */
    private void wireExportButton() {
        if (btnExportToPDF != null) {
            btnExportToPDF.setOnAction(e -> onExport());
        }
    }

    @FXML
    private void onOpenDfmeaTables() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velletor/DfmeaTables.fxml"));
            Parent dialogContent = loader.load();

            // A new non-modal window opens on every click. It is owned by this window only when
            // the button is already in a scene.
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
        // For example, product "Pump" and revision "B" give "DFMEA for Pump Rev B". With neither,
        // it is "DFMEA for Product".
        String baseName = ("DFMEA for "
                + (product.isBlank() ? "Product" : product)
                + (rev.isBlank() ? "" : " Rev " + rev)).trim();
        chooser.setInitialFileName(ExportFileNameUtil.suggestedName(baseName, "DFMEA for Product", "pdf"));
     
        ExportDirectoryPreferences.applyInitialDirectory(chooser);

        Window owner = btnExportToPDF != null && btnExportToPDF.getScene() != null
                ? btnExportToPDF.getScene().getWindow()
                : null;
        File file = owner != null ? chooser.showSaveDialog(owner) : chooser.showSaveDialog(null);

        if (file == null) {
            return;
        }
        // The directory is remembered before generation, so it is kept even if the export then
        // fails.
        ExportDirectoryPreferences.rememberExportDirectory(file.getParentFile());

        try {
            // The logo is optional. A null path is passed when none was remembered.
            Path logoPath = ExportLogoPreferences.getRememberedLogoPath().orElse(null);
            DfmeaPdfGenerator.generateDfmeaPdf(this.dfmea, file.toPath(), logoPath);
            showExportInfo("PDF generated successfully:\n" + file.getAbsolutePath());
        } catch (IOException | DocumentException ex) {
            showExportError("Error generating PDF: " + buildExceptionMessage(ex));
        }
    }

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

        // Both exports use the export button's window as the dialog owner.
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

        // Cancel or closing the dialog returns null, which onExport treats as no export. PDF is
        // preselected.
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                return excelOption.isSelected() ? ExportFormat.EXCEL : ExportFormat.PDF;
            }
            return null;
        });

        return dialog.showAndWait().orElse(null);
    }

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

    private Image loadIcon(String name, double size) {
        // Returns null when the icon resource is missing, and icon() then gives a null graphic, so
        // the control shows no image.
        InputStream stream = getClass().getResourceAsStream("/icons/" + name + ".png");
        if (stream == null) {
            return null;
        }
        // Decoded at the requested size with aspect ratio kept and smoothing on.
        return new Image(stream, size, size, true, true);
    }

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
     * Uses the button text when it has any, else the fallback. A non-blank tooltip already on the
     * button is left as it is.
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

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so the
     * alert never shows an empty reason.
     */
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
}
