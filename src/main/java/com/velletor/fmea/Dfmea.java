/*
 * Holds one design FMEA as JavaFX properties: header text and dates, a confidentiality level, a
 * linked product item, and two observable lists for revision history and failure-chain rows. Views
 * can bind to the *Property accessors, and the list getters hand out the live lists, so changes
 * callers make fire list listeners. Helper methods add and remove entries in those lists, and
 * setAssociatedProduct also fills the product-name header when it is blank. Identity rests on a
 * random UUID created per instance, not on any header field.
 */
package com.velletor.fmea;

import com.velletor.item.Item;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * JavaFX model for a DFMEA (Design FMEA) record.
 * Includes header fields and a collection of failure chain rows.
 */
public class Dfmea {

    // Header fields
    private final String uuid = UUID.randomUUID().toString();
    /**
     * Text headers start as empty strings rather than null, so isBlank checks and bindings work on
     * a new record.
     */
    private final StringProperty companyName = new SimpleStringProperty(this, "companyName", "");
    private final StringProperty engineeringLocation = new SimpleStringProperty(this, "engineeringLocation", "");
    private final StringProperty customerName = new SimpleStringProperty(this, "customerName", "");
    private final StringProperty modelYearPlatform = new SimpleStringProperty(this, "modelYearPlatform", "");
    private final StringProperty dfmeaSubject = new SimpleStringProperty(this, "dfmeaSubject", "");
    /**
     * Both dates start null until set.
     */
    private final ObjectProperty<LocalDate> dfmeaStartDate = new SimpleObjectProperty<>(this, "dfmeaStartDate", null);
    private final ObjectProperty<LocalDate> dfmeaLastRevisionDate = new SimpleObjectProperty<>(this, "dfmeaLastRevisionDate", null);
    private final StringProperty crossFunctionalTeam = new SimpleStringProperty(this, "crossFunctionalTeam", "");
    private final StringProperty dfmeaIdNumber = new SimpleStringProperty(this, "dfmeaIdNumber", "");
    private final StringProperty dfmeaRevision = new SimpleStringProperty(this, "dfmeaRevision", "");
    private final StringProperty designResponsibility = new SimpleStringProperty(this, "designResponsibility", "");
    /**
     * New records default to INTERNAL.
     */
    private final ObjectProperty<ConfidentialityLevel> confidentialityLevel =
            new SimpleObjectProperty<>(this, "confidentialityLevel", ConfidentialityLevel.INTERNAL);

    // Revision history
    private final ObservableList<RevisionEntry> revisionHistory = FXCollections.observableArrayList();

    // Failure chains
    private final ObservableList<DfmeaRow> failureChains = FXCollections.observableArrayList();

    // Associated product (Item)
    private final ObjectProperty<Item> associatedProduct =
            new SimpleObjectProperty<>(this, "associatedProduct");

    public final Item getAssociatedProduct() { return associatedProduct.get(); }
    /**
     * The product description is copied only when the product-name field is null or blank, so a
     * name entered earlier is kept. Passing null clears the product but leaves the name unchanged.
     */
    public final void setAssociatedProduct(Item it) {
        associatedProduct.set(it);
        // When a product is selected, keep header "Product" in sync when empty
        if (it != null) {
            if (getCustomerName() == null || getCustomerName().isBlank()) {
                setProductName(it.getDescription());
            }
        }
    }
    public final ObjectProperty<Item> associatedProductProperty() { return associatedProduct; }

    public String getUuid() { return uuid; }

    // Header getters/setters
    public String getCompanyName() { return companyName.get(); }
    public void setCompanyName(String value) { companyName.set(value); }
    public StringProperty companyNameProperty() { return companyName; }

    public String getEngineeringLocation() { return engineeringLocation.get(); }
    public void setEngineeringLocation(String value) { engineeringLocation.set(value); }
    public StringProperty engineeringLocationProperty() { return engineeringLocation; }

    // Backed by the customerName property; holds the product name
    public String getCustomerName() { return customerName.get(); }
    /**
     * The customerName property backs getCustomerName as well as the product-name setter and
     * property, so both names read and write the same value.
     */
    public void setProductName(String value) { customerName.set(value); }
    public StringProperty productNameProperty() { return customerName; }

    public String getModelYearPlatform() { return modelYearPlatform.get(); }
    public void setModelYearPlatform(String value) { modelYearPlatform.set(value); }
    public StringProperty modelYearPlatformProperty() { return modelYearPlatform; }

    public String getDfmeaSubject() { return dfmeaSubject.get(); }
    public void setDfmeaSubject(String value) { dfmeaSubject.set(value); }
    public StringProperty dfmeaSubjectProperty() { return dfmeaSubject; }

    public LocalDate getDfmeaStartDate() { return dfmeaStartDate.get(); }
    public void setDfmeaStartDate(LocalDate value) { dfmeaStartDate.set(value); }
    public ObjectProperty<LocalDate> dfmeaStartDateProperty() { return dfmeaStartDate; }

    public LocalDate getDfmeaLastRevisionDate() { return dfmeaLastRevisionDate.get(); }
    public void setDfmeaLastRevisionDate(LocalDate value) { dfmeaLastRevisionDate.set(value); }
    public ObjectProperty<LocalDate> dfmeaLastRevisionDateProperty() { return dfmeaLastRevisionDate; }

    public String getCrossFunctionalTeam() { return crossFunctionalTeam.get(); }
    public void setCrossFunctionalTeam(String value) { crossFunctionalTeam.set(value); }
    public StringProperty crossFunctionalTeamProperty() { return crossFunctionalTeam; }

    public String getDfmeaIdNumber() { return dfmeaIdNumber.get(); }
    public void setDfmeaIdNumber(String value) { dfmeaIdNumber.set(value); }
    public StringProperty dfmeaIdNumberProperty() { return dfmeaIdNumber; }

    public String getDfmeaRevision() { return dfmeaRevision.get(); }
    public void setDfmeaRevision(String value) { dfmeaRevision.set(value); }
    public StringProperty dfmeaRevisionProperty() { return dfmeaRevision; }

    public String getDesignResponsibility() { return designResponsibility.get(); }
    public void setDesignResponsibility(String value) { designResponsibility.set(value); }
    public StringProperty designResponsibilityProperty() { return designResponsibility; }

    public ConfidentialityLevel getConfidentialityLevel() { return confidentialityLevel.get(); }
    public void setConfidentialityLevel(ConfidentialityLevel level) { confidentialityLevel.set(level); }
    public ObjectProperty<ConfidentialityLevel> confidentialityLevelProperty() { return confidentialityLevel; }

    /**
     * Returns the field itself, so callers that add or remove rows change this record directly and
     * notify its listeners.
     */
    public ObservableList<DfmeaRow> getFailureChains() { return failureChains; }

    // Helper to add a chain with defaults
    public DfmeaRow addEmptyChain() {
        // The row carries whatever defaults the DfmeaRow no-arg constructor sets. It is appended
        // at the end and returned so the caller can fill it in.
        DfmeaRow row = new DfmeaRow();
        failureChains.add(row);
        return row;
    }

    // Helper to remove a failure chain row
    public boolean removeChain(DfmeaRow row) {
        // List removal matches by DfmeaRow.equals, and it returns false when no such row is
        // present.
        return failureChains.remove(row);
    }

    public ObservableList<RevisionEntry> getRevisionHistory() { return revisionHistory; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Each instance draws its own random UUID, so two separately built records are unequal
        // even with identical headers. Editing fields never changes the hash, so an instance keeps
        // its place in hashed collections.
        if (!(o instanceof Dfmea other)) return false;
        return Objects.equals(this.uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public String toString() {
        // A new record has an empty subject, so this returns an empty string until the subject is
        // set.
        return getDfmeaSubject();
    }

    // Revision history helpers
    public RevisionEntry addRevision(String number, LocalDate date, String author, String changes, ApprovalStatus status) {
        // Entries are appended in call order, and the list is not sorted by number or date.
        RevisionEntry entry = new RevisionEntry(number, date, author, changes, status);
        revisionHistory.add(entry);
        return entry;
    }
    public boolean removeRevision(RevisionEntry entry) { return revisionHistory.remove(entry); }
    public Optional<RevisionEntry> latestApprovedRevision() {
        // Among APPROVED entries, the one with the latest date wins. A null date counts as
        // LocalDate.MIN, so any dated entry beats it. With no approved entry, the result is an
        // empty Optional.
        return revisionHistory.stream()
                .filter(e -> e.getApprovalStatus() == ApprovalStatus.APPROVED)
                .max(Comparator.comparing(e -> e.getRevisionDate() != null ? e.getRevisionDate() : LocalDate.MIN));
    }
    public void approveRevision(RevisionEntry entry) {
        // Only this entry's status changes. The entry is not checked against this record's
        // history, and other entries keep their status.
        entry.setApprovalStatus(ApprovalStatus.APPROVED);
    }
}
