/*
 * Holds one entry of a document's revision history as JavaFX properties that a table or form can
 * bind to. The no-argument constructor starts with empty strings, a null date and a DRAFT approval
 * status. The full constructor and all setters store values exactly as given, including null, with
 * no conversion of null to an empty string.
 */
package com.velletor.fmea;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RevisionEntry {

    private final StringProperty revisionNumber = new SimpleStringProperty("");
    private final ObjectProperty<LocalDate> revisionDate = new SimpleObjectProperty<>(null);
    private final StringProperty authorName = new SimpleStringProperty("");
    private final StringProperty descriptionOfChanges = new SimpleStringProperty("");
    /**
     * Defaults to DRAFT only when the no-argument constructor is used; the full constructor
     * replaces it with its argument, which may be null.
     */
    private final ObjectProperty<ApprovalStatus> approvalStatus = new SimpleObjectProperty<>(ApprovalStatus.DRAFT);

    public RevisionEntry() {
    }

    /**
     * Sets each property from the arguments in turn; a null approvalStatus argument leaves the
     * entry with no status instead of DRAFT.
     */
    public RevisionEntry(String revisionNumber, LocalDate revisionDate, String authorName,
                         String descriptionOfChanges, ApprovalStatus approvalStatus) {
        this.revisionNumber.set(revisionNumber);
        this.revisionDate.set(revisionDate);
        this.authorName.set(authorName);
        this.descriptionOfChanges.set(descriptionOfChanges);
        this.approvalStatus.set(approvalStatus);
    }

    public StringProperty revisionNumberProperty() { return revisionNumber; }
    public String getRevisionNumber() { return revisionNumber.get(); }
    /**
     * Stores null as given, unlike the text setters on a table row; the same holds for the other
     * String setters here.
     */
    public void setRevisionNumber(String v) { this.revisionNumber.set(v); }

    public ObjectProperty<LocalDate> revisionDateProperty() { return revisionDate; }
    public LocalDate getRevisionDate() { return revisionDate.get(); }
    public void setRevisionDate(LocalDate d) { this.revisionDate.set(d); }

    public StringProperty authorNameProperty() { return authorName; }
    public String getAuthorName() { return authorName.get(); }
    public void setAuthorName(String v) { this.authorName.set(v); }

    public StringProperty descriptionOfChangesProperty() { return descriptionOfChanges; }
    public String getDescriptionOfChanges() { return descriptionOfChanges.get(); }
    public void setDescriptionOfChanges(String v) { this.descriptionOfChanges.set(v); }

    public ObjectProperty<ApprovalStatus> approvalStatusProperty() { return approvalStatus; }
    public ApprovalStatus getApprovalStatus() { return approvalStatus.get(); }
    public void setApprovalStatus(ApprovalStatus status) { this.approvalStatus.set(status); }
}
