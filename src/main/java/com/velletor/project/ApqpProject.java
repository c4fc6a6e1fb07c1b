/*
 * Holds an APQP project's id, name, description and live list of phases, and works out
 * project-wide figures from that list on every call instead of caching them. The id alone drives
 * equals and hashCode, so two instances with the same id count as the same project in sets and
 * maps. The name is what toString returns.
 */
package com.velletor.project;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * An APQP project: a named, ordered set of phases. Progress and late counts are summed over the
 * phases the same way each phase sums its checklists and gate reviews.
 */
public class ApqpProject {

    /**
     * Each new project starts with a random UUID. setId can replace it later.
     */
    private final StringProperty id = new SimpleStringProperty(this, "id", UUID.randomUUID().toString());
    private final StringProperty name = new SimpleStringProperty(this, "name", "");
    private final StringProperty description = new SimpleStringProperty(this, "description", "");
    /**
     * getPhases hands out this list as is, so callers add, remove and reorder phases directly on
     * it, and any listener on it sees those changes.
     */
    private final ObservableList<ApqpPhase> phases = FXCollections.observableArrayList();

    public ApqpProject() {
    }

    public String getId() {
        return id.get();
    }

    /**
     * A null or blank value is swapped for a new UUID, so getId never returns null or blank and
     * equals always has an id to compare.
     */
    public void setId(String value) {
        id.set(value == null || value.isBlank() ? UUID.randomUUID().toString() : value);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    /**
     * Unlike setId, the value is stored exactly as given.
     */
    public void setName(String value) {
        name.set(value);
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String value) {
        description.set(value);
    }

    public ObservableList<ApqpPhase> getPhases() {
        return phases;
    }

    public void clearPhases() {
        phases.clear();
    }

    public int getPhaseCount() {
        return phases.size();
    }

    public long getLateArtifactCount() {
        // With no phases the stream is empty and the sum is 0.
        return phases.stream()
                .mapToLong(ApqpPhase::getLateArtifactCount)
                .sum();
    }

    /**
     * Completion units over total units of all phases, rounded like ApqpPhase. A total of zero or
     * less returns 0.
     */
    public int getCompletionPercent() {
        // Units are summed first and divided once, so a phase with more units weighs more.
        // Example: phases with 3 of 4 and 1 of 4 units give 4 of 8, which is 50.
        double totalUnits = phases.stream().mapToDouble(ApqpPhase::getTotalUnits).sum();
        // This check runs before the division, so a project with no phases never divides by zero.
        if (totalUnits <= 0) {
            return 0;
        }
        double completionUnits = phases.stream().mapToDouble(ApqpPhase::getCompletionUnits).sum();
        // Math.round rounds half up. For example, 7 of 8 units is 87.5 and gives 88.
        return (int) Math.round((completionUnits * 100.0) / totalUnits);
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
        if (!(o instanceof ApqpProject that)) {
            return false;
        }
        // Only the ids are compared, so names and phases play no part. hashCode hashes the same
        // id, which keeps the two methods consistent.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
