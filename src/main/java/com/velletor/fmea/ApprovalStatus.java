package com.velletor.fmea;

/**
 * Approval state of a revision entry (DFMEA, PFMEA and control plan revisions).
 */
public enum ApprovalStatus {
    DRAFT("Draft"),
    APPROVED("Approved");

    private final String approvalStatus;
    ApprovalStatus(String approvalStatus) { this.approvalStatus = approvalStatus; }
    public String getApprovalStatus() { return approvalStatus; }
}
