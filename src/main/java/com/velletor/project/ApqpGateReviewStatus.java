package com.velletor.project;

/**
 * Decision of an APQP gate review. toString() is the display label.
 */
public enum ApqpGateReviewStatus {
    NOT_STARTED("Not Started"),
    IN_REVIEW("In Review"),
    APPROVED("Approved"),
    REJECTED("Rejected");

    private final String label;
    ApqpGateReviewStatus(String label) { this.label = label; }

    @Override
    public String toString() { return label; }
}
