package com.velletor.controllers;

import static com.velletor.FxTestSupport.field;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velletor.FxTestSupport;
import com.velletor.controllers.util.DocumentCloneUtils;
import com.velletor.io.XmlIO;
import com.velletor.project.ApqpChecklist;
import com.velletor.project.ApqpChecklistAnswer;
import com.velletor.project.ApqpChecklistItem;
import com.velletor.project.ApqpChecklistPdfGenerator;
import com.velletor.project.ApqpChecklistStatus;
import com.velletor.project.ApqpGateReview;
import com.velletor.project.ApqpGateReviewPdfGenerator;
import com.velletor.project.ApqpGateReviewStatus;
import com.velletor.project.ApqpPhase;
import com.velletor.project.ApqpPhaseStatus;
import com.velletor.project.ApqpProject;
import com.velletor.project.Project;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;

class ApqpPanelsTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    void newProjectAndAddedApqpProjectCarryThePhasesChecklistsAndGates() {
        ApqpProject primary = new Project().getApqpProjects().getFirst();
        // What the APQP section's "+" adds: a copy of a fresh project's APQP project.
        ApqpProject added = DocumentCloneUtils.cloneApqpProject(new Project().getApqpProjects().getFirst());

        for (ApqpProject apqp : List.of(primary, added)) {
            assertEquals(List.of(1, 2, 3, 4, 5), apqp.getPhases().stream().map(ApqpPhase::getOrder).toList());
            assertEquals(List.of("A-0", "A-2", "A-9"), apqp.getPhases().getFirst().getChecklists().stream().map(ApqpChecklist::getCode).toList());
            assertEquals(List.of("G-5", "S-0"), apqp.getPhases().getLast().getGateReviews().stream().map(ApqpGateReview::getGateCode).toList());
            assertEquals(0, apqp.getCompletionPercent());
        }
        ApqpChecklist copy = added.getPhases().getFirst().getChecklists().get(1);
        assertNotEquals(primary.getPhases().getFirst().getChecklists().get(1).getId(), copy.getId());
        // Sub-items still point at their heading after the ids were renewed.
        assertTrue(copy.getItems().stream().filter(i -> !i.getParentItemId().isEmpty())
                .allMatch(i -> copy.getItems().stream().anyMatch(p -> p.getId().equals(i.getParentItemId()))));
    }

    @Test
    void checklistAnswersUpdateSummaryAndPhaseStatus() throws Exception {
        ApqpPhase phase = new Project().getPhases().getFirst();
        ApqpChecklist checklist = phase.getChecklists().get(1); // one heading, eight required items
        Stage stage = onFx(() -> {
            APQPChecklistPanel panel = new APQPChecklistPanel(phase, checklist);
            Stage s = new Stage();
            s.setScene(new Scene(panel));
            s.show();
            s.setUserData(panel);
            return s;
        });
        APQPChecklistPanel panel = (APQPChecklistPanel) stage.getUserData();
        onFx(() -> {
            for (Node n : panel.lookupAll(".checklist-response-combo")) {
                setAnswer(n, ApqpChecklistAnswer.YES);
            }
            TreeTableView<?> tree = (TreeTableView<?>) field(panel, "tree");
            // Row 1 is item 1.a, the first required item.
            setAnswer(cellAt(panel, 1, 2).getGraphic(), ApqpChecklistAnswer.NO);
            ((DatePicker) cellAt(panel, 1, 5).getGraphic()).setValue(LocalDate.now().minusDays(2));
            commit(tree, panel, 1, 3, "Order tooling");
            commit(tree, panel, 1, 4, "Bob");
            return null;
        });
        onFx(() -> null); // runs the queued summary refresh
        ApqpChecklistItem first = checklist.getItems().get(1);
        assertEquals("Order tooling", first.getCommentsOrRequiredActions());
        assertEquals("Bob", first.getResponsiblePerson());
        assertEquals("In Progress", label(panel, "lblStatus"));
        assertEquals("8", label(panel, "lblAnswered"));
        assertEquals("0", label(panel, "lblPending"));
        assertEquals("1", label(panel, "lblNo"));
        assertEquals("1", label(panel, "lblLate"));
        assertEquals("88%", label(panel, "lblCompletion"));
        assertEquals(ApqpPhaseStatus.IN_PROGRESS, phase.getStatus());

        onFx(() -> {
            setAnswer(cellAt(panel, 1, 2).getGraphic(), ApqpChecklistAnswer.NOT_APPLICABLE);
            return null;
        });
        onFx(() -> null);
        assertEquals("Completed", label(panel, "lblStatus"));
        assertEquals("100%", label(panel, "lblCompletion"));
        assertEquals("0", label(panel, "lblLate"));
        onFx(() -> { stage.close(); return null; });
    }

    @Test
    void gateDecisionDatesNotesAndReviewRowsGoIntoTheGate() throws Exception {
        ApqpPhase phase = new Project().getPhases().getFirst();
        ApqpGateReview gate = phase.getGateReviews().getFirst(); // G-0
        LocalDate target = LocalDate.now().plusDays(30);
        Stage stage = onFx(() -> {
            APQPGatePanel panel = new APQPGatePanel(phase, gate);
            Stage s = new Stage();
            s.setScene(new Scene(panel));
            s.show();
            s.setUserData(panel);
            ((RadioButton) field(panel, "rbApproved")).setSelected(true);
            ((DatePicker) field(panel, "dpTargetDate")).setValue(target);
            ((TextField) field(panel, "txtApprovedBy")).setText("Ann");
            ((DatePicker) field(panel, "dpApprovalDate")).setValue(LocalDate.of(2025, 3, 1));
            ((TextArea) field(panel, "txtNotes")).setText("Concept agreed");
            ((TextArea) field(panel, "txtOpenActions")).setText("Confirm capacity");
            // The first choice of the template's rows: "0.1 APQP risk assessment".
            ComboBox<String> choice = (ComboBox<String>) panel.lookup(".gate-inline-choice");
            choice.setValue("Acceptable");
            return s;
        });
        onFx(() -> null);
        APQPGatePanel panel = (APQPGatePanel) stage.getUserData();
        assertEquals(ApqpGateReviewStatus.APPROVED, gate.getDecision());
        assertEquals(target, gate.getTargetDate());
        assertEquals("Ann", gate.getApprovedBy());
        assertEquals(LocalDate.of(2025, 3, 1), gate.getApprovedDate());
        assertEquals("Concept agreed", gate.getNotes());
        assertEquals("Confirm capacity", gate.getOpenActions());
        assertEquals("Acceptable", gate.getSections().get(1).getRows().getFirst().getValue1());
        assertEquals("Approved", label(panel, "lblStatus"));
        assertEquals(gate.getCompletionPercent() + "%", label(panel, "lblCompletion"));
        assertTrue(gate.getCompletionPercent() > 0);
        onFx(() -> { stage.close(); return null; });
    }

    @Test
    void checklistAndGatePdfExportsWriteFiles() throws Exception {
        ApqpPhase phase = new Project().getPhases().get(1);
        ApqpChecklist checklist = phase.getChecklists().getFirst();
        checklist.getItems().getFirst().setAnswer(ApqpChecklistAnswer.NO);
        ApqpGateReview gate = phase.getGateReviews().get(1); // D
        gate.setDecision(ApqpGateReviewStatus.IN_REVIEW);
        Path checklistPdf = dir.resolve("checklist.pdf");
        Path gatePdf = dir.resolve("gate.pdf");
        // As the panels' exportToPdf calls them, with no remembered logo.
        ApqpChecklistPdfGenerator.generateChecklistPdf(phase, checklist, checklistPdf, null);
        ApqpGateReviewPdfGenerator.generateGateReviewPdf(phase, gate, gatePdf, null);
        for (Path pdf : List.of(checklistPdf, gatePdf)) {
            assertTrue(new String(Files.readAllBytes(pdf), 0, 5, java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
    }

    @Test
    void savedAndReopenedProjectKeepsAnswersAndDecisions() throws Exception {
        Project project = new Project();
        ApqpPhase phase = project.getPhases().getFirst();
        ApqpChecklistItem item = phase.getChecklists().get(1).getItems().get(1);
        item.setAnswer(ApqpChecklistAnswer.NO);
        item.setCommentsOrRequiredActions("Order tooling");
        item.setResponsiblePerson("Bob");
        item.setTargetOrCompletionDate(LocalDate.of(2030, 1, 15));
        ApqpGateReview gate = phase.getGateReviews().getFirst();
        gate.setDecision(ApqpGateReviewStatus.REJECTED);
        gate.setApprovedBy("Ann");
        gate.setNotes("Rework plan");
        gate.getSections().get(1).getRows().getFirst().setValue1("Not acceptable");
        File file = dir.resolve("apqp.xml").toFile();
        XmlIO.saveProject(file, project);

        ApqpPhase reopened = XmlIO.openProject(file).getPhases().getFirst();
        ApqpChecklist checklist = reopened.getChecklists().get(1);
        ApqpChecklistItem item2 = checklist.getItems().get(1);
        assertEquals(ApqpChecklistAnswer.NO, item2.getAnswer());
        assertEquals("Order tooling", item2.getCommentsOrRequiredActions());
        assertEquals("Bob", item2.getResponsiblePerson());
        assertEquals(LocalDate.of(2030, 1, 15), item2.getTargetOrCompletionDate());
        assertEquals(ApqpChecklistStatus.IN_PROGRESS, checklist.getStatus());
        ApqpGateReview gate2 = reopened.getGateReviews().getFirst();
        assertEquals(ApqpGateReviewStatus.REJECTED, gate2.getDecision());
        assertEquals("Ann", gate2.getApprovedBy());
        assertEquals("Rework plan", gate2.getNotes());
        assertEquals("Not acceptable", gate2.getSections().get(1).getRows().getFirst().getValue1());
        assertEquals(ApqpPhaseStatus.IN_PROGRESS, reopened.getStatus());
    }

    private static void setAnswer(Node combo, ApqpChecklistAnswer answer) {
        ((ComboBox<ApqpChecklistAnswer>) combo).setValue(answer);
    }

    private static TreeTableCell<?, ?> cellAt(Node panel, int row, int column) throws Exception {
        TreeTableView<?> tree = (TreeTableView<?>) field(panel, "tree");
        TreeTableColumn<?, ?> col = tree.getColumns().get(column);
        for (Node n : panel.lookupAll(".tree-table-cell")) {
            if (n instanceof TreeTableCell<?, ?> cell && cell.getIndex() == row && cell.getTableColumn() == col) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + row + "/" + column);
    }

    /** Starts an edit on the cell as a double-click does and commits the text as Enter does. */
    private static void commit(TreeTableView<?> tree, Node panel, int row, int column, String text) throws Exception {
        tree.edit(row, (TreeTableColumn) tree.getColumns().get(column));
        panel.applyCss();
        ((javafx.scene.Parent) panel).layout();
        ((TreeTableCell<?, String>) cellAt(panel, row, column)).commitEdit(text);
    }

    private static String label(Object panel, String name) throws Exception {
        return onFx(() -> ((Label) field(panel, name)).getText());
    }
}
