/*
 * Lists the kinds of gate review row that ApqpGateReviewRow stores in its rowType, which defaults
 * to TEXT.
 */
package com.velletor.project;

public enum ApqpGateReviewRowType {
    TEXT,
    DATE,
    TEXTAREA,
    RESULT_WITH_PENDING_DATE,
    RESULT_ONLY,
    APPROVAL_ONLY,
    APPROVAL_WITH_DATE,
    CHECK_OPTION,
    COUNT_REQUIRED_ACCEPTABLE,
    COUNT_REQUIRED_ACCEPTABLE_PENDING,
    COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING,
    COUNT_COMPLETED_PENDING,
    SIGNOFF
}
