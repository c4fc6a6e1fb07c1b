/*
 * Models one APQP phase that holds checklists and gate reviews in observable lists, and derives
 * its status, late count and completion percentage from them. The status is recomputed on every
 * getStatus or statusProperty call and after each add, remove or clear made through the phase's
 * own methods. A status passed to setStatus or the constructor therefore lasts only until the next
 * read. Edits made directly to the lists from getChecklists or getGateReviews show up in the
 * status at the next read. Equality and hashing use the id alone.
 */
package com.velletor.project;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Representa uma etapa do processo APQP.
 */
public class ApqpPhase {

    private final StringProperty id = new SimpleStringProperty(this, "id", UUID.randomUUID().toString());
    private final StringProperty name = new SimpleStringProperty(this, "name", "");
    private final StringProperty description = new SimpleStringProperty(this, "description", "");
    private final IntegerProperty order = new SimpleIntegerProperty(this, "order", 0);
    private final ObjectProperty<ApqpPhaseStatus> status = new SimpleObjectProperty<>(this, "status", ApqpPhaseStatus.NOT_STARTED);
    private final ObservableList<ApqpChecklist> checklists = FXCollections.observableArrayList();
    private final ObservableList<ApqpGateReview> gateReviews = FXCollections.observableArrayList();

    public ApqpPhase() {
    }

    public ApqpPhase(String id,
                     String name,
                     String description,
                     int order,
                     ApqpPhaseStatus status) {
        setId(id);
        setName(name);
        setDescription(description);
        setOrder(order);
        // Null falls back to NOT_STARTED, although the next status read replaces this value with
        // one derived from the artifacts.
        setStatus(status == null ? ApqpPhaseStatus.NOT_STARTED : status);
    }

    public StringProperty idProperty() {
        return id;
    }

    public String getId() {
        return id.get();
    }

    public void setId(String value) {
        id.set(value == null || value.isBlank() ? UUID.randomUUID().toString() : value);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String value) {
        // Unlike id, name and description store null as given, and toString then returns that
        // null.
        name.set(value);
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String value) {
        description.set(value);
    }

    public IntegerProperty orderProperty() {
        return order;
    }

    public int getOrder() {
        return order.get();
    }

    public void setOrder(int value) {
        order.set(value);
    }

    public ObjectProperty<ApqpPhaseStatus> statusProperty() {
        // Recomputes first so a caller binding to the property sees the current derived status.
        // setStatus fires listeners only when the value changes.
        refreshStatusFromArtifacts();
        return status;
    }

    public ApqpPhaseStatus getStatus() {
        refreshStatusFromArtifacts();
        return status.get();
    }

    public void setStatus(ApqpPhaseStatus value) {
        status.set(value == null ? ApqpPhaseStatus.NOT_STARTED : value);
    }

    public ObservableList<ApqpChecklist> getChecklists() {
        return checklists;
    }

    public void addChecklist(ApqpChecklist checklist) {
        // Null is ignored silently, so the lists never hold null entries added through these
        // methods.
        if (checklist == null) {
            return;
        }
        checklists.add(checklist);
        refreshStatusFromArtifacts();
    }

    public boolean removeChecklist(ApqpChecklist checklist) {
        // The status is recomputed only when something was actually removed.
        boolean removed = checklists.remove(checklist);
        if (removed) {
            refreshStatusFromArtifacts();
        }
        return removed;
    }

    public void clearChecklists() {
        checklists.clear();
        refreshStatusFromArtifacts();
    }

    public ObservableList<ApqpGateReview> getGateReviews() {
        return gateReviews;
    }

    public void addGateReview(ApqpGateReview gateReview) {
        if (gateReview == null) {
            return;
        }
        gateReviews.add(gateReview);
        refreshStatusFromArtifacts();
    }

    public boolean removeGateReview(ApqpGateReview gateReview) {
        boolean removed = gateReviews.remove(gateReview);
        if (removed) {
            refreshStatusFromArtifacts();
        }
        return removed;
    }

    public void clearGateReviews() {
        gateReviews.clear();
        refreshStatusFromArtifacts();
    }

    public int getArtifactCount() {
        // Each checklist and each gate review counts as one artifact, however many items it holds.
        return checklists.size() + gateReviews.size();
    }

    /**
     * Units are mixed: checklists add their late items, while gates add one per late review. For
     * example, checklists with 3 and 1 late items plus one late gate give 5.
     */
    public long getLateArtifactCount() {
        long checklistLateItems = checklists.stream()
                .mapToLong(ApqpChecklist::getLateItemCount)
                .sum();
        long lateGates = gateReviews.stream()
                .filter(ApqpGateReview::isLate)
                .count();
        return checklistLateItems + lateGates;
    }

    public double getCompletionUnits() {
        double checklistUnits = checklists.stream()
                .mapToDouble(ApqpChecklist::getCompletionUnits)
                .sum();
        double gateUnits = gateReviews.stream()
                .mapToDouble(ApqpGateReview::getCompletionUnits)
                .sum();
        return checklistUnits + gateUnits;
    }

    public double getTotalUnits() {
        double checklistUnits = checklists.stream()
                .mapToDouble(ApqpChecklist::getTotalUnits)
                .sum();
        double gateUnits = gateReviews.stream()
                .mapToDouble(ApqpGateReview::getTotalUnits)
                .sum();
        return checklistUnits + gateUnits;
    }

    /**
     * Zero or negative total units, which includes a phase with no artifacts, return 0 instead of
     * dividing. Otherwise the result is rounded to the nearest whole percent, so 2.5 of 3 units
     * gives 83.33, which becomes 83.
     */
    public int getCompletionPercent() {
        double totalUnits = getTotalUnits();
        if (totalUnits <= 0) {
            return 0;
        }
        return (int) Math.round((getCompletionUnits() * 100.0) / totalUnits);
    }

    public void refreshStatusFromArtifacts() {
        // Each checklist first refreshes its own status from its items, so the checks below read
        // current checklist statuses.
        checklists.forEach(ApqpChecklist::refreshStatusFromItems);
        boolean hasChecklistProgress = checklists.stream()
                .anyMatch(checklist -> checklist.getStatus() != ApqpChecklistStatus.NOT_STARTED);
        boolean hasGateProgress = gateReviews.stream()
                .anyMatch(ApqpGateReview::hasProgress);
        boolean hasProgress = hasChecklistProgress || hasGateProgress;

        // Only CHECKLIST-category checklists are required to be completed; the others may be in
        // any status.
        long requiredChecklistCount = checklists.stream()
                .filter(checklist -> checklist.getCategory() == ApqpChecklistCategory.CHECKLIST)
                .count();
        boolean requiredChecklistsCompleted = checklists.stream()
                .filter(checklist -> checklist.getCategory() == ApqpChecklistCategory.CHECKLIST)
                .allMatch(checklist -> checklist.getStatus() == ApqpChecklistStatus.COMPLETED);
        // Gates that need no approval decision are skipped. allMatch over no gates is true, so a
        // phase without decision gates counts as approved.
        boolean gatesApproved = gateReviews.stream()
                .filter(ApqpGateReview::requiresApprovalDecision)
                .allMatch(gate -> gate.getDecision() == ApqpGateReviewStatus.APPROVED);

        // hasProgress is needed for COMPLETED, because both other conditions are true for an empty
        // phase. For example, one completed required checklist plus one approved gate gives
        // COMPLETED, and the same phase with that gate still pending gives IN_PROGRESS.
        if ((requiredChecklistCount == 0 || requiredChecklistsCompleted)
                && gatesApproved
                && hasProgress) {
            setStatus(ApqpPhaseStatus.COMPLETED);
        } else if (hasProgress) {
            setStatus(ApqpPhaseStatus.IN_PROGRESS);
        } else {
            setStatus(ApqpPhaseStatus.NOT_STARTED);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApqpPhase that)) {
            return false;
        }
        // Only ids are compared, so the id must not change while the phase is in a hash-based
        // collection.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
