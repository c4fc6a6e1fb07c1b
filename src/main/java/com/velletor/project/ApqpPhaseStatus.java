package com.velletor.project;

/**
 * Status of an APQP phase, derived from its checklists and gate reviews.
 */
public enum ApqpPhaseStatus {
    NOT_STARTED("Not Started"),
    IN_PROGRESS("In Progress"),
    COMPLETED("Completed");

    private final String label;
    ApqpPhaseStatus(String label) { this.label = label; }

    @Override
    public String toString() { return label; }
}
