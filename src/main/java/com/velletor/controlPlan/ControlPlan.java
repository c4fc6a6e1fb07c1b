/*
 * Holds one control plan in memory. Header and title-block values are JavaFX properties that views
 * can bind to. Control rows live in an observable list whose extractor watches each row's field
 * properties, so editing a row field fires a list update event as well as adds and removes.
 * Revision entries live in a second list, from which latestApprovedRevision picks the newest
 * approved entry. Equality rests only on a random UUID fixed at construction, so two separately
 * created plans differ even when every field matches.
 */
package com.velletor.controlPlan;

import com.velletor.fmea.ApprovalStatus;
import com.velletor.fmea.RevisionEntry;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Core domain model for a Control Plan (CP). A CP aggregates a set of control
 * rows (named "chains") and CP-wide revision metadata.
 */
public class ControlPlan {

    // Stable identity for in-memory matching
    private final String uuid = UUID.randomUUID().toString();

    /* ===== CP Header fields (scoped to this Control Plan) ===== */
    private final StringProperty cpNumber = new SimpleStringProperty(this, "cpNumber", "");
    private final StringProperty cpKeyContact = new SimpleStringProperty(this, "cpKeyContact", "");
    /**
     * The approval fields start as null, while the other text fields start as "", so their getters
     * can return null until something is set; the exporter's nz maps both null and blank to its
     * fallback text.
     */
    private final StringProperty cpCustomerEngApproval = new SimpleStringProperty(this, "cpCustomerEngApproval", null);
    private final StringProperty cpCustomerQualApproval = new SimpleStringProperty(this, "cpCustomerQualApproval", null);
    private final StringProperty cpCustomerOtherApproval = new SimpleStringProperty(this, "cpCustomerOtherApproval", null);
    private final StringProperty cpSupplierPlantApproval = new SimpleStringProperty(this, "cpSupplierPlantApproval", null);
    private final StringProperty cpSupplierOtherApproval = new SimpleStringProperty(this, "cpSupplierOtherApproval", null);
    /**
     * Both dates start unset (null); the exporter prints "-" for a null date.
     */
    private final ObjectProperty<LocalDate> cpStartDate = new SimpleObjectProperty<>(this, "cpStartDate", null);
    private final ObjectProperty<LocalDate> cpRevisionDate = new SimpleObjectProperty<>(this, "cpRevisionDate", null);
    /**
     * Free-text revision label. When it is blank, the exporter falls back to the number of the
     * latest approved revision entry.
     */
    private final StringProperty cpRevision = new SimpleStringProperty(this, "cpRevision", "");

    // Title-block references
    private final StringProperty cpPartNumber = new SimpleStringProperty(this, "cpPartNumber", "");
    private final StringProperty cpPartName = new SimpleStringProperty(this, "cpPartName", "");
    private final StringProperty crossFunctionalTeam = new SimpleStringProperty(this, "crossFunctionalTeam", "");
    private final StringProperty supplierPlant = new SimpleStringProperty(this, "supplierPlant", "");
    private final StringProperty supplierCode = new SimpleStringProperty(this, "supplierCode", "");

    /* ===== Content & History ===== */
    private final ObservableList<RevisionEntry> revisionHistory = FXCollections.observableArrayList();

    /** Observable list so row property changes bubble up as list updates. */
    private final ObservableList<ControlPlanRow> controlChains = FXCollections.observableArrayList(row ->
            new Observable[] {
                    row.partOrProcessNumberProperty(),
                    row.processNameOrOperationDescriptionProperty(),
                    row.machineDeviceJigToolForMfgProperty(),
                    row.numberProperty(),
                    row.characteristicOrParameterProperty(),
                    row.productCharacteristicProperty(),
                    row.processCharacteristicProperty(),
                    row.isCriticalToQualityProperty(),
                    row.isCriticalToSafetyProperty(),
                    row.isCriticalToProcessProperty(),
                    row.attributeProperty(),
                    row.targetValueProperty(),
                    row.upperLimitProperty(),
                    row.lowerLimitProperty(),
                    row.evaluationMeasurementTechniqueProperty(),
                    row.sampleSizeProperty(),
                    row.sampleFrequencyProperty(),
                    row.controlMethodProperty(),
                    row.reactionPlanProperty()
            });

    /* ===== Lifecycle level ===== */
    private final ObjectProperty<ControlPlanLevel> cpLevel = new SimpleObjectProperty<>(this, "cpLevel", null);

    /* =======================
       Properties / Accessors
       ======================= */

    public String getUuid() { return uuid; }

    /**
     * Each getter returns the property's current value and each setter stores whatever it is
     * given, null included, so a field that defaults to "" can still read back as null.
     */
    public String getCpNumber() { return cpNumber.get(); }
    public void setCpNumber(String v) { cpNumber.set(v); }
    public StringProperty cpNumberProperty() { return cpNumber; }

    public String getCpKeyContact() { return cpKeyContact.get(); }
    public void setCpKeyContact(String v) { cpKeyContact.set(v); }
    public StringProperty cpKeyContactProperty() { return cpKeyContact; }

    public String getCpCustomerEngApproval() { return cpCustomerEngApproval.get(); }
    public void setCpCustomerEngApproval(String v) { cpCustomerEngApproval.set(v); }
    public StringProperty cpCustomerEngApprovalProperty() { return cpCustomerEngApproval; }

    public String getCpCustomerQualApproval() { return cpCustomerQualApproval.get(); }
    public void setCpCustomerQualApproval(String v) { cpCustomerQualApproval.set(v); }
    public StringProperty cpCustomerQualApprovalProperty() { return cpCustomerQualApproval; }

    public String getCpCustomerOtherApproval() { return cpCustomerOtherApproval.get(); }
    public void setCpCustomerOtherApproval(String v) { cpCustomerOtherApproval.set(v); }
    public StringProperty cpCustomerOtherApprovalProperty() { return cpCustomerOtherApproval; }

    public String getCpSupplierPlantApproval() { return cpSupplierPlantApproval.get(); }
    public void setCpSupplierPlantApproval(String v) { cpSupplierPlantApproval.set(v); }
    public StringProperty cpSupplierPlantApprovalProperty() { return cpSupplierPlantApproval; }

    public String getCpSupplierOtherApproval() { return cpSupplierOtherApproval.get(); }
    public void setCpSupplierOtherApproval(String v) { cpSupplierOtherApproval.set(v); }
    public StringProperty cpSupplierOtherApprovalProperty() { return cpSupplierOtherApproval; }

    public LocalDate getCpStartDate() { return cpStartDate.get(); }
    public void setCpStartDate(LocalDate v) { cpStartDate.set(v); }
    public ObjectProperty<LocalDate> cpStartDateProperty() { return cpStartDate; }

    public LocalDate getCpRevisionDate() { return cpRevisionDate.get(); }
    public void setCpRevisionDate(LocalDate v) { cpRevisionDate.set(v); }
    public ObjectProperty<LocalDate> cpRevisionDateProperty() { return cpRevisionDate; }

    public String getCpRevision() { return cpRevision.get(); }
    public void setCpRevision(String v) { cpRevision.set(v); }
    public StringProperty cpRevisionProperty() { return cpRevision; }

    public String getCpPartNumber() { return cpPartNumber.get(); }
    public void setCpPartNumber(String v) { cpPartNumber.set(v); }
    public StringProperty cpPartNumberProperty() { return cpPartNumber; }

    public String getCpPartName() { return cpPartName.get(); }
    public void setCpPartName(String v) { cpPartName.set(v); }
    public StringProperty cpPartNameProperty() { return cpPartName; }

    public String getCrossFunctionalTeam() { return crossFunctionalTeam.get(); }
    public void setCrossFunctionalTeam(String v) { crossFunctionalTeam.set(v); }
    public StringProperty crossFunctionalTeamProperty() { return crossFunctionalTeam; }

    public String getSupplierPlant() { return supplierPlant.get(); }
    public void setSupplierPlant(String v) { supplierPlant.set(v); }
    public StringProperty supplierPlantProperty() { return supplierPlant; }

    public String getSupplierCode() { return supplierCode.get(); }
    public void setSupplierCode(String v) { supplierCode.set(v); }
    public StringProperty supplierCodeProperty() { return supplierCode; }

    // Controls
    public ObservableList<ControlPlanRow> getControlChains() { return controlChains; }

    /**
     * A null row is dropped silently here. getControlChains hands out this same live list, though,
     * so anything added through it skips this check.
     */
    public void addControlChain(ControlPlanRow child) {
        if (child != null) controlChains.add(child);
    }

    /**
     * Removes the first element equal to the argument and returns false if none matches.
     */
    public boolean removeControlChain(ControlPlanRow child) {
        return controlChains.remove(child);
    }

    /**
     * Fires a single removal change covering every row.
     */
    public void clearControlChains() { controlChains.clear(); }

    // Revisions
    public ObservableList<RevisionEntry> getRevisionHistory() { return revisionHistory; }

    /**
     * Appends a new entry at the end without checking for a duplicate revision number. The entry
     * is returned so the caller can edit it or pass it to approveRevision.
     */
    public RevisionEntry addRevision(String revisionNumber, LocalDate date, String author,
                                     String description, ApprovalStatus status) {
        RevisionEntry entry = new RevisionEntry(revisionNumber, date, author, description, status);
        revisionHistory.add(entry);
        return entry;
    }

    /**
     * Returns false when the entry is not in the history.
     */
    public boolean removeRevision(RevisionEntry entry) {
        return revisionHistory.remove(entry);
    }

    /**
     * Keeps only APPROVED entries and returns the one with the latest revision date, or an empty
     * Optional when none is approved. An entry with no date is compared as LocalDate.MIN, so it
     * loses to any dated entry but is still returned when it is the only approved one. On equal
     * dates the entry earlier in the list wins, because Stream.max keeps the first of two equal
     * elements.
     */
    public Optional<RevisionEntry> latestApprovedRevision() {
        return revisionHistory.stream()
                .filter(e -> e.getApprovalStatus() == ApprovalStatus.APPROVED)
                .max(Comparator.comparing(e -> e.getRevisionDate() != null
                        ? e.getRevisionDate() : LocalDate.MIN));
    }

    /**
     * Only marks the given entry approved and leaves others untouched, so several entries can be
     * APPROVED at once; latestApprovedRevision then decides between them by date. A null argument
     * is ignored.
     */
    public void approveRevision(RevisionEntry r) {
        if (r != null) r.setApprovalStatus(ApprovalStatus.APPROVED);
    }

    // Lifecycle level
    public ControlPlanLevel getCpLevel() { return cpLevel.get(); }
    /**
     * The level starts as null; the exporter shows "N/A" in the subtitle and "-" in the header
     * block for it.
     */
    public void setCpLevel(ControlPlanLevel v) { cpLevel.set(v); }
    public ObjectProperty<ControlPlanLevel> cpLevelProperty() { return cpLevel; }

    /* =====================
       Identity / Conveniences
       ===================== */

    @Override
    public boolean equals(Object o) {
        // Identity check first, then type check; a subclass instance can pass the instanceof test.
        if (this == o) return true;
        if (!(o instanceof ControlPlan)) return false;
        ControlPlan other = (ControlPlan) o;
        // Only the UUID is compared, so header values, rows and revisions play no part in
        // equality.
        return Objects.equals(uuid, other.uuid);
    }

    /**
     * Hashes the same final UUID that equals compares, so the hash never changes while properties
     * are edited and a plan stays findable as a hash key.
     */
    @Override
    public int hashCode() { return Objects.hash(uuid); }

    @Override
    public String toString() {
        // Label priority: part number, then part name, then plan number, each trimmed; for
        // example, a blank part number and a part name of " Bracket " give "Bracket". This order
        // differs from the exporter's title, which prefers part name.
        String part = getCpPartNumber();
        if (part != null && !part.isBlank()) return part.trim();
        String partName = getCpPartName();
        if (partName != null && !partName.isBlank()) return partName.trim();
        String number = getCpNumber();
        if (number != null && !number.isBlank()) return number.trim();
        // Used when all three labels are null or blank.
        return "Control Plan";
    }
}
