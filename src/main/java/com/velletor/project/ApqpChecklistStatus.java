package com.velletor.project;

/**
 * Status of an APQP checklist, derived from its items.
 */
public enum ApqpChecklistStatus {
    NOT_STARTED("Not Started"),
    IN_PROGRESS("In Progress"),
    COMPLETED("Completed");

    private final String label;
    ApqpChecklistStatus(String label) { this.label = label; }

    @Override
    public String toString() { return label; }
}
