package com.velletor.controllers;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;

@SuppressWarnings({"unused", "unchecked"})
public class DfmeaWindowController implements Initializable {

    @FXML
    private PieChart chartActionPriority;
    @FXML
    private PieChart chartActionPriorityAfter;
    @FXML
    private BarChart<String, Number> chartStatus;
    @FXML
    private BarChart<String, Number> chartSeverityCount;
    @FXML
    private BarChart<String, Number> chartOcurrenceCount;
    @FXML
    private BarChart<String, Number> chartDetectionCount;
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
    private Dfmea dfmea;

    private void wireSummaryTableColumns() {
        // The prevention column's cell value factory doubles as the "already wired" marker, so
        // repeated calls on every refresh wire the columns only once. This column and the
        // detection, status, responsible and target-date columns must be injected; only the
        // focus-element and failure-mode columns may be absent.
        if (colPreventionActionSummary.getCellValueFactory() != null) {
            return;
        }
        if (colSummaryFocusElement != null) {
            colSummaryFocusElement.setCellValueFactory(cellData -> _lambda$wireSummaryTableColumns$0(cellData));
        }
        if (colSummaryFailureMode != null) {
            colSummaryFailureMode.setCellValueFactory(cellData -> _lambda$wireSummaryTableColumns$1(cellData));
        }
        colPreventionActionSummary.setCellValueFactory(cellData -> _lambda$wireSummaryTableColumns$2(cellData));
        colDetectionActionSummary.setCellValueFactory(cellData -> _lambda$wireSummaryTableColumns$3(cellData));
        colStatusSummary.setCellValueFactory(cellData -> _lambda$wireSummaryTableColumns$4(cellData));
        colResponsibleSummary.setCellValueFactory(cellData -> _lambda$wireSummaryTableColumns$5(cellData));
        colTargetDateSummary.setCellValueFactory(cellData -> _lambda$wireSummaryTableColumns$6(cellData));
        colTargetDateSummary.setCellFactory(col -> _lambda$wireSummaryTableColumns$7(col));
    }

    private void updateActionsTable(List<DfmeaRow> rows) {
        // Rows with no text in either action column, or whose status is completed, not implemented
        // or null, stay out of the table; the charts still receive every row. rows must not be
        // null here.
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

    // A null status counts as neither open nor pending.
    private boolean isOpenOrPending(DfmeaRow r) {
        var s = r.statusProperty().get();
        return s == DfmeaRow.DfmeaStatus.OPEN || s == DfmeaRow.DfmeaStatus.PENDING_DECISION || s == DfmeaRow.DfmeaStatus.PENDING_IMPLEMENTATION;
    }

    // Null maps to an empty string. The switch has no default, so a new status constant will not
    // compile until a case is added here.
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

    private void updateSummaryCharts(List<DfmeaRow> rows) {
        // A null list leaves every chart unchanged. Each chart field is checked on its own because
        // any of them may be absent; the counts are computed regardless.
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
        int low = 0;
        int med = 0;
        int high = 0;
        int currentLow = 0;
        int currentMed = 0;
        int currentHigh = 0;
        // Initial and current priorities are tallied separately in one pass; a null priority is
        // skipped, so a pie's total can be less than rows.size().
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
        for (var r : rows) {
            var st = r.getStatus();
            // Rows without a status are left out of every bar.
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
        // These category strings are the keys for the bar colours below; renaming one here needs
        // the same change in that switch.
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
            Platform.runLater(() -> addLabelsForSeries(sStatus));
            // The chart creates bar nodes after the data is added, hence the deferral; a bar still
            // without a node at this point is left unstyled.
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
        // Bars run from 10 down to 1; rows with a null score or a value outside 1..10 are not
        // counted. Each level rescans all rows.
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
            // Called directly, unlike the other charts, but addLabelsForSeries defers its own
            // work, so the labels still attach after the bars exist.
            addLabelsForSeries(sSev);
            // Unlike the status chart, a bar without a node yet gets a listener so it is coloured
            // once its node appears. Categories are always String.valueOf of 10..1, so the parse
            // does not fail here.
            Platform.runLater(() -> {
                for (var d : sSev.getData()) {
                    try {
                        int level = Integer.parseInt(d.getXValue());
                        if (d.getNode() != null) {
                            d.getNode().setStyle("-fx-bar-fill: " + colorForLevel(level) + ";");
                        } else {
                            d.nodeProperty().addListener((src, oldN, newN) -> _lambda$updateSummaryCharts$4(level, src, oldN, newN));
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
                            d.nodeProperty().addListener((src, oldN, newN) -> _lambda$updateSummaryCharts$8(level, src, oldN, newN));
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
                            d.nodeProperty().addListener((src, oldN, newN) -> _lambda$updateSummaryCharts$12(level, src, oldN, newN));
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
        if (level < 1) {
            level = 1;
        }
        if (level > 10) {
            level = 10;
        }
        double hue; 
        if (level >= 5) {
            // Levels 5..10 span hue 60 down to 0 over five steps, while levels 1..4 span 120 down
            // to 75 over four steps. Example: 7 gives f 0.6 and hue 36; 3 gives f 0.5 and hue 90;
            // 1 gives hue 120.
            double f = (10.0 - level) / 5.0; // 0.0 at 10, 1.0 at 5
            hue = 0.0 + (f * 60.0); // red to yellow
        } else {
            double f = (5.0 - level) / 4.0; // 1.0 at 1, 0.0 at 5
            hue = 60.0 + (f * 60.0); // yellow to green
        }
        // Saturation and brightness are fixed at 0.9, so level 10 (hue 0) comes out as "#E61717".
        return hsbToHex(hue, 0.9, 0.9);
    }

    private static String hsbToHex(double h, double s, double v) {
        double c = v * s;
        // Hue is expected in [0, 360); a negative input stays negative after % and lands in the
        // last branch.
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
        // m lifts every channel to the brightness floor; with s and v inside [0, 1] the clamp
        // below only absorbs rounding.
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
        if (chart == null || series == null || !(chart.getYAxis() instanceof NumberAxis axis)) {
            return;
        }
        double max = series.getData().stream()
                .mapToDouble(d -> d.getYValue() == null ? 0.0 : d.getYValue().doubleValue())
                .max().orElse(0.0);
        // Headroom is 15% of the tallest bar but at least 1, and the axis never ends below 1.
        // Example: max 20 gives padding 3, upper bound 23 and tick ceil(23/5) = 5; max 4 gives
        // upper bound 5 and tick 1; no data or all zeros gives 0..1 with tick 1.
        double padding = Math.max(1.0, max * 0.15);
        double upperBound = Math.max(1.0, max + padding);
        // Autoranging is off so the fixed range holds; the axis no longer follows data changes, so
        // this must run again whenever the series is replaced.
        axis.setAutoRanging(false);
        axis.setLowerBound(0);
        double upper = Math.ceil(upperBound);
        axis.setUpperBound(upper);
        double tick = Math.max(1.0, Math.ceil(upper / 5.0));
        axis.setTickUnit(tick);
    }

    // Attach value labels above each bar once its node exists
    private void addLabelsForSeries(XYChart.Series<String, Number> series) {
        // Deferred so the chart has had a chance to create the bar nodes; bars still without a
        // node get a listener that attaches the label once the node is set.
        Platform.runLater(() -> {
            for (var d : series.getData()) {
                if (d.getNode() == null) {
                    d.nodeProperty().addListener((src, oldN, newN) -> _lambda$addLabelsForSeries$1(d, src, oldN, newN));
                } else {
                    // BarChart builds each bar as a StackPane; the label is added as its child.
                    StackPane bar = (StackPane) d.getNode();
                    attachLabelToBarNode(bar, d);
                }
            }
        });
    }

    private void attachLabelToBarNode(StackPane bar, XYChart.Data<String, Number> d) {
        // Check if we already created a label for this bar
        String KEY = "bar-label";
        // The label is cached in the bar node's properties, so repeated calls reuse one label per
        // bar instead of stacking new ones.
        Label lbl = (Label) bar.getProperties().get(KEY);
        if (lbl == null) {
            lbl = new Label(String.valueOf(d.getYValue()));
            lbl.setStyle("-fx-font-weight: bold; -fx-text-fill: black;");
            // Mouse-transparent so clicks and hover still reach the bar beneath.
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
        d.YValueProperty().addListener((obs, o, n) -> _lambda$attachLabelToBarNode$0(labelRef, obs, o, n));
    }

    // Refresh the summary table and charts on the FX thread
    private void scheduleSummaryRefresh() {
        // Runs on the FX thread and reads dfmea when it runs, not when scheduled; does nothing
        // while no DFMEA is set.
        Platform.runLater(() -> {
            if (dfmea != null) {
                updateActionsTable(dfmea.getFailureChains());
            }
        });
    }

    // Wire listeners that refresh the summary when a row's values change
    private void wireSummaryRowListeners(DfmeaRow r) {
        // Prevention and detection actions, status
        r.preventiveActionProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$0(obs, ov, nv));
        // Every call adds a fresh set of listeners, so call this once per row; a second call makes
        // each change schedule the summary refresh twice.
        r.detectionActionProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$1(obs, ov, nv));
        r.statusProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$2(obs, ov, nv));
        // Responsible person and target date
        r.responsiblePersonProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$3(obs, ov, nv));
        r.targetCompletionDateProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$4(obs, ov, nv));
        // Initial and current scores
        r.severityProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$5(obs, ov, nv));
        r.occurrenceProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$6(obs, ov, nv));
        r.detectionProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$7(obs, ov, nv));
        r.currentSeverityProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$8(obs, ov, nv));
        r.currentOccurrenceProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$9(obs, ov, nv));
        r.currentDetectionProperty().addListener((obs, ov, nv) -> _lambda$wireSummaryRowListeners$10(obs, ov, nv));
    }

}
