package com.velletor.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class ApqpStatusRulesTest {

    private final List<ApqpPhase> phases = ApqpProjectTemplateFactory.createDefaultApqpProject().getPhases();

    @Test
    void phaseCompletesOnlyWithEveryChecklistDoneAndEveryDecisionGateApproved() {
        ApqpPhase phase = phases.get(1); // gates G-2 and D
        assertEquals(ApqpPhaseStatus.NOT_STARTED, phase.getStatus());
        phase.getChecklists().forEach(c -> c.getItems().forEach(i -> i.setAnswer(ApqpChecklistAnswer.YES)));
        assertEquals(ApqpChecklistStatus.COMPLETED, phase.getChecklists().getFirst().getStatus());
        phase.getGateReviews().get(0).setDecision(ApqpGateReviewStatus.APPROVED);
        phase.getGateReviews().get(1).setDecision(ApqpGateReviewStatus.REJECTED);
        assertEquals(ApqpPhaseStatus.IN_PROGRESS, phase.getStatus());
        phase.getGateReviews().get(1).setDecision(ApqpGateReviewStatus.APPROVED);
        assertEquals(ApqpPhaseStatus.COMPLETED, phase.getStatus());
        phase.getChecklists().getLast().getItems().getFirst().setAnswer(ApqpChecklistAnswer.NO);
        assertEquals(ApqpPhaseStatus.IN_PROGRESS, phase.getStatus());
    }

    @Test
    void supportReviewNeedsNoDecisionToCompleteItsPhase() {
        ApqpPhase phase = phases.get(4); // gates G-5 and S-0, no checklists
        ApqpGateReview s0 = phase.getGateReviews().get(1);
        s0.getSections().getFirst().getRows().getFirst().setValue1("2");
        assertEquals(ApqpPhaseStatus.IN_PROGRESS, phase.getStatus());
        phase.getGateReviews().get(0).setDecision(ApqpGateReviewStatus.APPROVED);
        assertEquals(ApqpGateReviewStatus.NOT_STARTED, s0.getDecision());
        assertEquals(ApqpPhaseStatus.COMPLETED, phase.getStatus());

        ApqpGateReview review = new ApqpGateReview();
        review.setGateCode("S-9");
        ApqpGateReviewSection section = new ApqpGateReviewSection();
        for (int i = 0; i < 200; i++) {
            ApqpGateReviewRow row = new ApqpGateReviewRow();
            row.setRowType(ApqpGateReviewRowType.TEXT);
            row.setValue1(i == 0 ? "" : "done");
            section.getRows().add(row);
        }
        review.addSection(section);
        assertFalse(review.isCompleted(), "199 of 200 fields filled");
    }

    @Test
    void overdueItemsAndGatesAreLateUntilSettled() {
        ApqpPhase phase = phases.getFirst();
        ApqpChecklistItem heading = phase.getChecklists().get(1).getItems().getFirst();
        ApqpChecklistItem item = phase.getChecklists().get(1).getItems().get(1);
        ApqpGateReview gate = phase.getGateReviews().getFirst();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        heading.setTargetOrCompletionDate(yesterday); // not required: never late
        item.setTargetOrCompletionDate(yesterday);
        item.setAnswer(ApqpChecklistAnswer.NO);
        gate.setTargetDate(yesterday);
        assertEquals(2, phase.getLateArtifactCount());
        item.setAnswer(ApqpChecklistAnswer.NOT_APPLICABLE);
        gate.setDecision(ApqpGateReviewStatus.REJECTED);
        assertFalse(item.isLate());
        assertEquals(0, phase.getLateArtifactCount());
        item.setTargetOrCompletionDate(LocalDate.now());
        item.setAnswer(ApqpChecklistAnswer.NO);
        assertTrue(item.requiresAction() && !item.isLate()); // due today is not late yet
    }
}
