/*
 * Holds one gate review as JavaFX properties plus an observable list of sections, and derives
 * completion, status text and lateness from them. Gates whose code starts with "S-" (any case) are
 * scored by how many row fields are filled. All other gates are judged by their decision, and only
 * fall back to a decision-based score when their sections yield no units. Setting the gate code
 * and reading the public section list both pass this review to
 * ApqpGateReviewTemplateFactory.ensureDefaultSections, while the scoring code reads the list
 * through sectionsRaw. Equality and hashing use the id alone.
 */
package com.velletor.project;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ApqpGateReview {
    /**
     * The random default means every new review starts with a distinct id. Because equals and
     * hashCode read this property, changing it while the review sits in a hash-based collection
     * makes that entry unreachable.
     */
    private final StringProperty id = new SimpleStringProperty(this, "id", UUID.randomUUID().toString());
    private final StringProperty gateCode = new SimpleStringProperty(this, "gateCode", "");
    private final StringProperty title = new SimpleStringProperty(this, "title", "");
    private final ObjectProperty<ApqpGateReviewStatus> decision = new SimpleObjectProperty<>(this, "decision", ApqpGateReviewStatus.NOT_STARTED);
    private final StringProperty notes = new SimpleStringProperty(this, "notes", "");
    private final StringProperty openActions = new SimpleStringProperty(this, "openActions", "");
    private final StringProperty approvedBy = new SimpleStringProperty(this, "approvedBy", "");
    private final ObjectProperty<LocalDate> targetDate = new SimpleObjectProperty<>(this, "targetDate", null);
    private final ObjectProperty<LocalDate> approvedDate = new SimpleObjectProperty<>(this, "approvedDate", null);
    private final ObservableList<ApqpGateReviewSection> sections = FXCollections.observableArrayList();

    public StringProperty idProperty() { return id; }
    public String getId() { return id.get(); }
    public void setId(String value) {
        // A null or blank id is replaced with a fresh UUID, so the setter never stores a blank id.
        // Two reviews loaded with blank ids therefore end up unequal.
        id.set(value == null || value.isBlank() ? UUID.randomUUID().toString() : value);
    }

    public StringProperty gateCodeProperty() { return gateCode; }
    public String getGateCode() { return gateCode.get(); }
    public void setGateCode(String value) {
        gateCode.set(value);
        // This runs after the new code is stored, so the factory sees the updated gate code.
        ApqpGateReviewTemplateFactory.ensureDefaultSections(this);
    }

    public StringProperty titleProperty() { return title; }
    public String getTitle() { return title.get(); }
    public void setTitle(String value) { title.set(value); }

    public ObjectProperty<ApqpGateReviewStatus> decisionProperty() { return decision; }
    public ApqpGateReviewStatus getDecision() { return decision.get(); }
    public void setDecision(ApqpGateReviewStatus value) {
        // The setter never stores null, which the switch in getDecisionCompletionUnits relies on.
        // A null set directly through decisionProperty() skips this mapping.
        decision.set(value == null ? ApqpGateReviewStatus.NOT_STARTED : value);
    }

    public StringProperty notesProperty() { return notes; }
    public String getNotes() { return notes.get(); }
    public void setNotes(String value) { notes.set(value); }

    public StringProperty openActionsProperty() { return openActions; }
    public String getOpenActions() { return openActions.get(); }
    public void setOpenActions(String value) { openActions.set(value); }

    public StringProperty approvedByProperty() { return approvedBy; }
    public String getApprovedBy() { return approvedBy.get(); }
    public void setApprovedBy(String value) { approvedBy.set(value); }

    public ObjectProperty<LocalDate> targetDateProperty() { return targetDate; }
    public LocalDate getTargetDate() { return targetDate.get(); }
    public void setTargetDate(LocalDate value) { targetDate.set(value); }

    public ObjectProperty<LocalDate> approvedDateProperty() { return approvedDate; }
    public LocalDate getApprovedDate() { return approvedDate.get(); }
    public void setApprovedDate(LocalDate value) { approvedDate.set(value); }

    public ObservableList<ApqpGateReviewSection> getSections() {
        // Every read goes through the factory. Internal scoring uses sectionsRaw so that computing
        // completion does not trigger it.
        ApqpGateReviewTemplateFactory.ensureDefaultSections(this);
        return sections;
    }

    ObservableList<ApqpGateReviewSection> sectionsRaw() {
        return sections;
    }

    public void clearSections() {
        sections.clear();
    }

    public void addSection(ApqpGateReviewSection section) {
        // Null sections are silently dropped, so the scoring loops never meet a null added through
        // this method.
        if (section != null) {
            sections.add(section);
        }
    }

    public boolean requiresApprovalDecision() {
        String code = Objects.toString(getGateCode(), "").trim();
        // A null, empty or one-character code fails regionMatches, so the gate needs a decision.
        // For example, "s-3" returns false, while "S" and "G1" return true.
        return !code.regionMatches(true, 0, "S-", 0, 2);
    }

    public String getStatusText() {
        if (requiresApprovalDecision()) {
            // Decision-gated reviews show the decision's own text. Row-scored reviews fall through
            // to the three fixed labels below.
            return getDecision() == null ? "" : getDecision().toString();
        }
        if (getCompletionPercent() >= 100) {
            return "Completed";
        }
        if (hasProgress()) {
            return "In progress";
        }
        return "Not started";
    }

    public boolean isCompleted() {
        if (!requiresApprovalDecision()) {
            return getCompletionPercent() >= 100;
        }
        // IN_REVIEW and NOT_STARTED both count as not completed.
        return getDecision() == ApqpGateReviewStatus.APPROVED || getDecision() == ApqpGateReviewStatus.REJECTED;
    }

    public boolean isLate() {
        LocalDate dueDate = getTargetDate();
        // The check uses the system clock's date and is strictly after, so a review due today is
        // not late, and a completed review is never late.
        return dueDate != null && LocalDate.now().isAfter(dueDate) && !isCompleted();
    }

    /**
     * Returns a fraction from 0 to 1. For example, 3 filled units out of 4 gives 0.75. If the
     * sections contribute no units at all, the decision supplies the value instead, so IN_REVIEW
     * gives 0.5.
     */
    public double getCompletionUnits() {
        CompletionCounter counter = new CompletionCounter();
        for (ApqpGateReviewSection section : sectionsRaw()) {
            addCompletionForSection(counter, section);
        }
        if (counter.totalUnits > 0) {
            return counter.completedUnits / (double) counter.totalUnits;
        }
        return getDecisionCompletionUnits();
    }

    private double getDecisionCompletionUnits() {
        return switch (getDecision()) {
            case APPROVED, REJECTED -> 1.0d;
            case IN_REVIEW -> 0.5d;
            case NOT_STARTED -> 0.0d;
        };
    }

    public double getTotalUnits() {
        // A constant that matches the 0-to-1 scale of getCompletionUnits.
        return 1.0d;
    }

    public int getCompletionPercent() {
        // Rounds half up, but stays below 100 until every unit is filled, so 199 of 200 units
        // (99.5) gives 99 and does not count as completed for gates scored by rows.
        double units = getCompletionUnits();
        int percent = (int) Math.round(units * 100d);
        return units < 1.0d && percent >= 100 ? 99 : percent;
    }

    public boolean hasProgress() {
        // The && binds tighter than the ||s, so the first term means a non-null decision other
        // than NOT_STARTED. Text fields count only when non-blank.
        return getDecision() != null && getDecision() != ApqpGateReviewStatus.NOT_STARTED
                || !Objects.toString(getNotes(), "").isBlank()
                || !Objects.toString(getOpenActions(), "").isBlank()
                || !Objects.toString(getApprovedBy(), "").isBlank()
                || getTargetDate() != null
                || getApprovedDate() != null
                || sectionsRaw().stream().anyMatch(ApqpGateReviewSection::hasProgress);
    }

    private void addCompletionForSection(CompletionCounter counter, ApqpGateReviewSection section) {
        if (counter == null || section == null) {
            return;
        }
        // An exclusive section adds exactly one unit whatever its row count. For example, three
        // options with one marked "Y" score 1 of 1, and none marked scores 0 of 1.
        if (isExclusiveCheckSection(section)) {
            counter.addUnit(section.getRows().stream().anyMatch(row ->
                    isSelectedCheckValue(row == null ? null : row.getValue1())));
            return;
        }
        for (ApqpGateReviewRow row : section.getRows()) {
            addCompletionForRow(counter, row);
        }
    }

    private void addCompletionForRow(CompletionCounter counter, ApqpGateReviewRow row) {
        // Rows with a null type, and any type not listed below, add no units. A section made only
        // of such rows contributes nothing to the total.
        if (counter == null || row == null || row.getRowType() == null) {
            return;
        }
        switch (row.getRowType()) {
            // Unit counts per row: text and selection types add one unit, two-field count rows and
            // SIGNOFF add two, the pending variant adds three, and the samples variant adds four.
            case TEXT, TEXTAREA -> counter.addUnit(isCompletedTextValue(row.getValue1()));
            case RESULT_WITH_PENDING_DATE, RESULT_ONLY, APPROVAL_ONLY, APPROVAL_WITH_DATE ->
                    counter.addUnit(isCompletedSelectionValue(row.getValue1()));
            case CHECK_OPTION -> counter.addUnit(isSelectedCheckValue(row.getValue1()));
            case COUNT_REQUIRED_ACCEPTABLE -> {
                counter.addUnit(isCompletedTextValue(row.getValue1()));
                counter.addUnit(isCompletedTextValue(row.getValue2()));
            }
            case COUNT_REQUIRED_ACCEPTABLE_PENDING -> {
                counter.addUnit(isCompletedTextValue(row.getValue1()));
                counter.addUnit(isCompletedTextValue(row.getValue2()));
                counter.addUnit(isCompletedTextValue(row.getValue3()));
            }
            case COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING -> {
                counter.addUnit(isCompletedTextValue(row.getValue1()));
                counter.addUnit(isCompletedTextValue(row.getValue2()));
                counter.addUnit(isCompletedTextValue(row.getValue3()));
                counter.addUnit(isCompletedTextValue(row.getValue4()));
            }
            case COUNT_COMPLETED_PENDING -> {
                counter.addUnit(isCompletedTextValue(row.getValue1()));
                counter.addUnit(isCompletedTextValue(row.getValue2()));
            }
            case SIGNOFF -> {
                counter.addUnit(isCompletedTextValue(row.getValue1()));
                counter.addUnit(isCompletedTextValue(row.getValue2()));
            }
            default -> {
            }
        }
    }

    private static boolean isExclusiveCheckSection(ApqpGateReviewSection section) {
        // Keys match case-insensitively. A null section or null key is never exclusive.
        String sectionKey = section == null ? "" : Objects.toString(section.getKey(), "");
        return "conclusion".equalsIgnoreCase(sectionKey)
                || "client-ppap-status".equalsIgnoreCase(sectionKey);
    }

    private static boolean isCompletedSelectionValue(String value) {
        String normalized = Objects.toString(value, "");
        // "Not evaluated" in any case counts as unanswered. The value is not trimmed, so
        // surrounding spaces make it count as done.
        return !normalized.isEmpty() && !"Not evaluated".equalsIgnoreCase(normalized);
    }

    private static boolean isCompletedTextValue(String value) {
        // The check uses isEmpty rather than isBlank, so a value of only spaces counts as filled.
        return !Objects.toString(value, "").isEmpty();
    }

    private static boolean isSelectedCheckValue(String value) {
        // Only "Y" or "y" counts as selected. Values such as "Yes" do not.
        return "Y".equalsIgnoreCase(Objects.toString(value, ""));
    }

    /**
     * A fresh counter is created for each getCompletionUnits call, so the totals never carry over
     * between calls.
     */
    private static final class CompletionCounter {
        private int totalUnits;
        private int completedUnits;

        private void addUnit(boolean completed) {
            totalUnits++;
            if (completed) {
                completedUnits++;
            }
        }
    }

    @Override
    public String toString() {
        // For example, code "G2" and title "Launch" give "G2 Launch". A blank code yields just the
        // title, and a null title becomes an empty string.
        String prefix = Objects.toString(getGateCode(), "").isBlank() ? "" : getGateCode() + " ";
        return prefix + Objects.toString(getTitle(), "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApqpGateReview other)) return false;
        // Two reviews with the same id are equal even if every other field differs.
        return Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
