/*
 * Holds one 8D report as a JavaFX-observable data model that a user interface can bind to and edit
 * in place. Scalar fields are string, date and boolean properties, grouped by prefix into D2, D3,
 * D7 and D8 sections, beside free-text header fields. Twenty observable lists hold cause entries,
 * paired why/answer text and child records. Each field has a plain getter, a setter and a property
 * accessor, or only a list getter, so callers can read values, change them, or bind to and listen
 * on the live objects. Identity comes from a random UUID fixed at construction, and toString picks
 * a readable label from the claim and part numbers.
 */
package com.velletor.eightd;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * There is no explicit constructor, so every field is set by its inline initializer. A new
 * instance has empty strings, null dates, false flags, empty lists and a UUID of its own. The
 * class keeps no rules across fields: any setter may be called in any order without affecting
 * another field.
 */
public class EightD {
    /**
     * Generated once per instance and final with no setter, so it is the only input to equals and
     * hashCode. Two reports built separately with identical field values still get different UUIDs
     * and compare unequal.
     */
    private final String uuid = UUID.randomUUID().toString();

    /**
     * The two-argument constructor records this object as the bean and the string as the property
     * name, which listeners can read through getBean and getName. No initial value is given, so
     * the date reads null until it is set.
     */
    private final ObjectProperty<LocalDate> dateOpened = new SimpleObjectProperty<>(this, "dateOpened");
    private final ObjectProperty<LocalDate> dateRevised = new SimpleObjectProperty<>(this, "dateRevised");
    /**
     * Nothing in this class links this date to the status text or to any other date, so closing a
     * report means setting each related field separately.
     */
    private final ObjectProperty<LocalDate> closedDate = new SimpleObjectProperty<>(this, "closedDate");
    private final ObjectProperty<LocalDate> containmentDueDate = new SimpleObjectProperty<>(this, "containmentDueDate");
    /**
     * Every string property in this class starts as the empty string rather than null, so getters
     * return "" on a fresh report. A caller can still store null through the setter, so readers
     * must handle both.
     */
    private final StringProperty status = new SimpleStringProperty(this, "status", "");
    private final StringProperty customer = new SimpleStringProperty(this, "customer", "");
    /**
     * This value and the internal claim number are both read by toString to build the display
     * label.
     */
    private final StringProperty customerClaimNumber = new SimpleStringProperty(this, "customerClaimNumber", "");
    private final StringProperty internalClaimNumber = new SimpleStringProperty(this, "internalClaimNumber", "");
    private final StringProperty internalContact = new SimpleStringProperty(this, "internalContact", "");
    private final StringProperty customerContact = new SimpleStringProperty(this, "customerContact", "");
    private final StringProperty partNumber = new SimpleStringProperty(this, "partNumber", "");
    private final StringProperty partDescription = new SimpleStringProperty(this, "partDescription", "");
    /**
     * Quantity is kept as free text; nothing here parses or range-checks it, so any text,
     * including non-numeric input, is stored as given and any arithmetic is left to the caller.
     */
    private final StringProperty quantity = new SimpleStringProperty(this, "quantity", "");
    private final StringProperty nonConformanceNotification = new SimpleStringProperty(this, "nonConformanceNotification", "");
    private final StringProperty problemDescription = new SimpleStringProperty(this, "problemDescription", "");
    /**
     * This text and the one below are single strings that sit beside their cause lists; nothing
     * keeps a description in step with the lists.
     */
    private final StringProperty ishikawaFailureDescription = new SimpleStringProperty(this, "ishikawaFailureDescription", "");
    private final StringProperty fiveWhysFailureDescription = new SimpleStringProperty(this, "fiveWhysFailureDescription", "");
    private final StringProperty fiveWhysProposedActions = new SimpleStringProperty(this, "fiveWhysProposedActions", "");

    /**
     * The D2 fields come in is/is-not pairs for what, where, when and how many. Each side is an
     * independent string, so one side can be filled while the other stays empty.
     */
    private final StringProperty d2IsWhat = new SimpleStringProperty(this, "d2IsWhat", "");
    private final StringProperty d2IsNotWhat = new SimpleStringProperty(this, "d2IsNotWhat", "");
    private final StringProperty d2IsWhere = new SimpleStringProperty(this, "d2IsWhere", "");
    private final StringProperty d2IsNotWhere = new SimpleStringProperty(this, "d2IsNotWhere", "");
    private final StringProperty d2IsWhen = new SimpleStringProperty(this, "d2IsWhen", "");
    private final StringProperty d2IsNotWhen = new SimpleStringProperty(this, "d2IsNotWhen", "");
    private final StringProperty d2IsHowMany = new SimpleStringProperty(this, "d2IsHowMany", "");
    private final StringProperty d2IsNotHowMany = new SimpleStringProperty(this, "d2IsNotHowMany", "");
    /**
     * These four flags start false and are set only through their setters; nothing here derives
     * them from the is/is-not text, so a flag and its text pair can disagree.
     */
    private final BooleanProperty d2WhatContrast = new SimpleBooleanProperty(this, "d2WhatContrast", false);
    private final BooleanProperty d2WhereContrast = new SimpleBooleanProperty(this, "d2WhereContrast", false);
    private final BooleanProperty d2WhenContrast = new SimpleBooleanProperty(this, "d2WhenContrast", false);
    private final BooleanProperty d2HowManyContrast = new SimpleBooleanProperty(this, "d2HowManyContrast", false);
    /**
     * Four numbered contrast/change pairs are stored as separate properties rather than a list.
     * Adding a fifth pair needs a new field, getter, setter and property accessor in the same
     * pattern.
     */
    private final StringProperty d2DiffContrast1 = new SimpleStringProperty(this, "d2DiffContrast1", "");
    private final StringProperty d2DiffChange1 = new SimpleStringProperty(this, "d2DiffChange1", "");
    private final StringProperty d2DiffContrast2 = new SimpleStringProperty(this, "d2DiffContrast2", "");
    private final StringProperty d2DiffChange2 = new SimpleStringProperty(this, "d2DiffChange2", "");
    private final StringProperty d2DiffContrast3 = new SimpleStringProperty(this, "d2DiffContrast3", "");
    private final StringProperty d2DiffChange3 = new SimpleStringProperty(this, "d2DiffChange3", "");
    private final StringProperty d2DiffContrast4 = new SimpleStringProperty(this, "d2DiffContrast4", "");
    private final StringProperty d2DiffChange4 = new SimpleStringProperty(this, "d2DiffChange4", "");

    /**
     * The D3 group describes a containment record with its own part number and product name, kept
     * apart from the header partNumber and not copied from it.
     */
    private final StringProperty d3ContainmentChampion = new SimpleStringProperty(this, "d3ContainmentChampion", "");
    private final StringProperty d3ContainmentIssueNumber = new SimpleStringProperty(this, "d3ContainmentIssueNumber", "");
    /**
     * Like the other dates this one reads null until set, which a caller formatting it must allow
     * for.
     */
    private final ObjectProperty<LocalDate> d3ContainmentDate = new SimpleObjectProperty<>(this, "d3ContainmentDate");
    private final StringProperty d3ContainmentProductName = new SimpleStringProperty(this, "d3ContainmentProductName", "");
    private final StringProperty d3ContainmentPartNumber = new SimpleStringProperty(this, "d3ContainmentPartNumber", "");
    private final StringProperty d3ContainmentProductNonconformance = new SimpleStringProperty(this, "d3ContainmentProductNonconformance", "");
    private final StringProperty d3ContainmentInstructions = new SimpleStringProperty(this, "d3ContainmentInstructions", "");
    private final StringProperty d3ContainmentSegregateTo = new SimpleStringProperty(this, "d3ContainmentSegregateTo", "");
    private final StringProperty d3ContainmentIdentificationConforming = new SimpleStringProperty(this, "d3ContainmentIdentificationConforming", "");
    private final StringProperty d3ContainmentIdentificationNonConforming = new SimpleStringProperty(this, "d3ContainmentIdentificationNonConforming", "");
    private final StringProperty d3ContainmentQualityManager = new SimpleStringProperty(this, "d3ContainmentQualityManager", "");
    /**
     * This date is stored independently of the manager name above, so either one can be present
     * without the other.
     */
    private final ObjectProperty<LocalDate> d3ContainmentQualityManagerDate = new SimpleObjectProperty<>(this, "d3ContainmentQualityManagerDate");

    /**
     * The D8 group pairs each name with an approval or submission date. The pairs are independent
     * properties, and setting a name does not fill in its date.
     */
    private final StringProperty d8SubmittedBy = new SimpleStringProperty(this, "d8SubmittedBy", "");
    private final ObjectProperty<LocalDate> d8SubmissionDate = new SimpleObjectProperty<>(this, "d8SubmissionDate");
    private final StringProperty d8InternalQualityRepresentative = new SimpleStringProperty(this, "d8InternalQualityRepresentative", "");
    private final ObjectProperty<LocalDate> d8InternalQualityApprovalDate = new SimpleObjectProperty<>(this, "d8InternalQualityApprovalDate");
    private final StringProperty d8InternalRepresentative1 = new SimpleStringProperty(this, "d8InternalRepresentative1", "");
    private final ObjectProperty<LocalDate> d8InternalRepresentative1ApprovalDate = new SimpleObjectProperty<>(this, "d8InternalRepresentative1ApprovalDate");
    private final StringProperty d8InternalRepresentative2 = new SimpleStringProperty(this, "d8InternalRepresentative2", "");
    private final ObjectProperty<LocalDate> d8InternalRepresentative2ApprovalDate = new SimpleObjectProperty<>(this, "d8InternalRepresentative2ApprovalDate");

    /**
     * These four cause lists are separate from the six ishikawaCauses lists below. Nothing copies
     * entries between the two sets, so the same text can appear in both or in only one.
     */
    private final ObservableList<String> possibleCausesMethod = FXCollections.observableArrayList();
    private final ObservableList<String> possibleCausesMachine = FXCollections.observableArrayList();
    private final ObservableList<String> possibleCausesMaterial = FXCollections.observableArrayList();
    private final ObservableList<String> possibleCausesManpower = FXCollections.observableArrayList();

    /**
     * Six category lists for Ishikawa causes, each a plain ArrayList-backed observable list of
     * strings that keeps insertion order and allows duplicates and null entries.
     */
    private final ObservableList<String> ishikawaCausesMethod = FXCollections.observableArrayList();
    private final ObservableList<String> ishikawaCausesMachine = FXCollections.observableArrayList();
    private final ObservableList<String> ishikawaCausesMeasurements = FXCollections.observableArrayList();
    private final ObservableList<String> ishikawaCausesEnvironment = FXCollections.observableArrayList();
    private final ObservableList<String> ishikawaCausesMaterial = FXCollections.observableArrayList();
    private final ObservableList<String> ishikawaCausesManpower = FXCollections.observableArrayList();

    /**
     * Two independent lists that callers may read as paired why and answer entries. Nothing in
     * this class keeps them the same length or aligns their indices, so any code that pairs them
     * by index must add and remove from both together.
     */
    private final ObservableList<String> fiveWhysWhy = FXCollections.observableArrayList();
    private final ObservableList<String> fiveWhysAnswers = FXCollections.observableArrayList();

    /**
     * The child-record lists are final and have no setters, so the list object a view or listener
     * attaches to stays the same for the life of the report. Contents should be replaced with
     * setAll or clear plus addAll rather than by swapping the list.
     */
    private final ObservableList<EightDContainmentAction> containmentActions = FXCollections.observableArrayList();
    private final ObservableList<EightDCorrectiveAction> correctiveActions = FXCollections.observableArrayList();
    private final ObservableList<EightDEffectivenessVerification> effectivenessVerifications = FXCollections.observableArrayList();
    private final ObservableList<EightDPreventiveAction> preventiveActions = FXCollections.observableArrayList();
    private final ObservableList<EightDTeamMember> teamMembers = FXCollections.observableArrayList();
    private final ObservableList<EightDEvent> events = FXCollections.observableArrayList();
    /**
     * Inventory rows for D3 are held in their own list, apart from containmentActions, and neither
     * list reads or updates the other.
     */
    private final ObservableList<EightDContainmentInventoryRow> d3ContainmentInventoryRows = FXCollections.observableArrayList();
    /**
     * Image entries are held by reference in this list; nothing here copies them or checks for
     * duplicates.
     */
    private final ObservableList<EightDImage> images = FXCollections.observableArrayList();

    /**
     * The D7 section is twelve checkbox and date pairs. Each flag starts false and each date null,
     * and ticking a flag does not set its date or the reverse.
     */
    private final BooleanProperty d7DesignFmeaChecked = new SimpleBooleanProperty(this, "d7DesignFmeaChecked", false);
    private final ObjectProperty<LocalDate> d7DesignFmeaDate = new SimpleObjectProperty<>(this, "d7DesignFmeaDate");
    private final BooleanProperty d7ProcessFmeaChecked = new SimpleBooleanProperty(this, "d7ProcessFmeaChecked", false);
    private final ObjectProperty<LocalDate> d7ProcessFmeaDate = new SimpleObjectProperty<>(this, "d7ProcessFmeaDate");
    private final BooleanProperty d7ControlPlansChecked = new SimpleBooleanProperty(this, "d7ControlPlansChecked", false);
    private final ObjectProperty<LocalDate> d7ControlPlansDate = new SimpleObjectProperty<>(this, "d7ControlPlansDate");
    private final BooleanProperty d7GageDrawingChecked = new SimpleBooleanProperty(this, "d7GageDrawingChecked", false);
    private final ObjectProperty<LocalDate> d7GageDrawingDate = new SimpleObjectProperty<>(this, "d7GageDrawingDate");
    private final BooleanProperty d7ProcessFlowChecked = new SimpleBooleanProperty(this, "d7ProcessFlowChecked", false);
    private final ObjectProperty<LocalDate> d7ProcessFlowDate = new SimpleObjectProperty<>(this, "d7ProcessFlowDate");
    private final BooleanProperty d7WorkInstructionsChecked = new SimpleBooleanProperty(this, "d7WorkInstructionsChecked", false);
    private final ObjectProperty<LocalDate> d7WorkInstructionsDate = new SimpleObjectProperty<>(this, "d7WorkInstructionsDate");
    private final BooleanProperty d7DrawingChecked = new SimpleBooleanProperty(this, "d7DrawingChecked", false);
    private final ObjectProperty<LocalDate> d7DrawingDate = new SimpleObjectProperty<>(this, "d7DrawingDate");
    private final BooleanProperty d7DesignStandardsChecked = new SimpleBooleanProperty(this, "d7DesignStandardsChecked", false);
    private final ObjectProperty<LocalDate> d7DesignStandardsDate = new SimpleObjectProperty<>(this, "d7DesignStandardsDate");
    private final BooleanProperty d7PackingSpecsChecked = new SimpleBooleanProperty(this, "d7PackingSpecsChecked", false);
    private final ObjectProperty<LocalDate> d7PackingSpecsDate = new SimpleObjectProperty<>(this, "d7PackingSpecsDate");
    private final BooleanProperty d7InternalAuditChecked = new SimpleBooleanProperty(this, "d7InternalAuditChecked", false);
    private final ObjectProperty<LocalDate> d7InternalAuditDate = new SimpleObjectProperty<>(this, "d7InternalAuditDate");
    private final BooleanProperty d7ToolingDrawingChecked = new SimpleBooleanProperty(this, "d7ToolingDrawingChecked", false);
    private final ObjectProperty<LocalDate> d7ToolingDrawingDate = new SimpleObjectProperty<>(this, "d7ToolingDrawingDate");
    private final BooleanProperty d7OperatorTrainingChecked = new SimpleBooleanProperty(this, "d7OperatorTrainingChecked", false);
    private final ObjectProperty<LocalDate> d7OperatorTrainingDate = new SimpleObjectProperty<>(this, "d7OperatorTrainingDate");

    /**
     * Returns the fixed identity string; with no setter, this value stays constant for the
     * object's lifetime.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Returns null until a date has been set, because the property was created without an initial
     * value.
     */
    public LocalDate getDateOpened() {
        return dateOpened.get();
    }

    /**
     * Accepts null, which clears the date. If a caller has bound this property to another
     * observable, the JavaFX setter throws instead of storing the value; listeners run
     * synchronously on the calling thread.
     */
    public void setDateOpened(LocalDate value) {
        dateOpened.set(value);
    }

    /**
     * Returns the same property object on every call, so a binding made here tracks the field
     * itself and later setter calls reach it.
     */
    public ObjectProperty<LocalDate> dateOpenedProperty() {
        return dateOpened;
    }

    public LocalDate getDateRevised() {
        return dateRevised.get();
    }

    public void setDateRevised(LocalDate value) {
        dateRevised.set(value);
    }

    public ObjectProperty<LocalDate> dateRevisedProperty() {
        return dateRevised;
    }

    /**
     * Reads null until set, which is the value a fresh report has.
     */
    public LocalDate getClosedDate() {
        return closedDate.get();
    }

    public void setClosedDate(LocalDate value) {
        closedDate.set(value);
    }

    public ObjectProperty<LocalDate> closedDateProperty() {
        return closedDate;
    }

    public LocalDate getContainmentDueDate() {
        return containmentDueDate.get();
    }

    public void setContainmentDueDate(LocalDate value) {
        containmentDueDate.set(value);
    }

    public ObjectProperty<LocalDate> containmentDueDateProperty() {
        return containmentDueDate;
    }

    /**
     * Status is free text with no fixed set of values; it reads "" on a new report.
     */
    public String getStatus() {
        return status.get();
    }

    /**
     * Any string is stored as given, including null and whitespace; no value is checked or
     * normalized here.
     */
    public void setStatus(String value) {
        status.set(value);
    }

    public StringProperty statusProperty() {
        return status;
    }

    public String getCustomer() {
        return customer.get();
    }

    public void setCustomer(String value) {
        customer.set(value);
    }

    public StringProperty customerProperty() {
        return customer;
    }

    /**
     * The customer claim number is the second choice for the toString label when the internal
     * claim number is blank.
     */
    public String getCustomerClaimNumber() {
        return customerClaimNumber.get();
    }

    public void setCustomerClaimNumber(String value) {
        customerClaimNumber.set(value);
    }

    public StringProperty customerClaimNumberProperty() {
        return customerClaimNumber;
    }

    /**
     * The internal claim number is the first choice for the toString label.
     */
    public String getInternalClaimNumber() {
        return internalClaimNumber.get();
    }

    public void setInternalClaimNumber(String value) {
        internalClaimNumber.set(value);
    }

    public StringProperty internalClaimNumberProperty() {
        return internalClaimNumber;
    }

    public String getInternalContact() {
        return internalContact.get();
    }

    public void setInternalContact(String value) {
        internalContact.set(value);
    }

    public StringProperty internalContactProperty() {
        return internalContact;
    }

    public String getCustomerContact() {
        return customerContact.get();
    }

    public void setCustomerContact(String value) {
        customerContact.set(value);
    }

    public StringProperty customerContactProperty() {
        return customerContact;
    }

    /**
     * The part number is the third choice for the toString label, after both claim numbers.
     */
    public String getPartNumber() {
        return partNumber.get();
    }

    public void setPartNumber(String value) {
        partNumber.set(value);
    }

    public StringProperty partNumberProperty() {
        return partNumber;
    }

    public String getPartDescription() {
        return partDescription.get();
    }

    public void setPartDescription(String value) {
        partDescription.set(value);
    }

    public StringProperty partDescriptionProperty() {
        return partDescription;
    }

    /**
     * Returns the raw text; a caller needing a number must parse it and decide what to do with
     * empty or non-numeric input.
     */
    public String getQuantity() {
        return quantity.get();
    }

    /**
     * No numeric check is done, so a value such as "12 pcs" is stored unchanged.
     */
    public void setQuantity(String value) {
        quantity.set(value);
    }

    public StringProperty quantityProperty() {
        return quantity;
    }

    public String getNonConformanceNotification() {
        return nonConformanceNotification.get();
    }

    public void setNonConformanceNotification(String value) {
        nonConformanceNotification.set(value);
    }

    public StringProperty nonConformanceNotificationProperty() {
        return nonConformanceNotification;
    }

    public String getProblemDescription() {
        return problemDescription.get();
    }

    public void setProblemDescription(String value) {
        problemDescription.set(value);
    }

    public StringProperty problemDescriptionProperty() {
        return problemDescription;
    }

    public String getIshikawaFailureDescription() {
        return ishikawaFailureDescription.get();
    }

    public void setIshikawaFailureDescription(String value) {
        ishikawaFailureDescription.set(value);
    }

    public StringProperty ishikawaFailureDescriptionProperty() {
        return ishikawaFailureDescription;
    }

    public String getFiveWhysFailureDescription() {
        return fiveWhysFailureDescription.get();
    }

    public void setFiveWhysFailureDescription(String value) {
        fiveWhysFailureDescription.set(value);
    }

    public StringProperty fiveWhysFailureDescriptionProperty() {
        return fiveWhysFailureDescription;
    }

    public String getFiveWhysProposedActions() {
        return fiveWhysProposedActions.get();
    }

    public void setFiveWhysProposedActions(String value) {
        fiveWhysProposedActions.set(value);
    }

    public StringProperty fiveWhysProposedActionsProperty() {
        return fiveWhysProposedActions;
    }

    /**
     * The D2 accessors below all follow the same getter, setter and property-accessor pattern over
     * their string fields.
     */
    public String getD2IsWhat() {
        return d2IsWhat.get();
    }

    public void setD2IsWhat(String value) {
        d2IsWhat.set(value);
    }

    public StringProperty d2IsWhatProperty() {
        return d2IsWhat;
    }

    public String getD2IsNotWhat() {
        return d2IsNotWhat.get();
    }

    public void setD2IsNotWhat(String value) {
        d2IsNotWhat.set(value);
    }

    public StringProperty d2IsNotWhatProperty() {
        return d2IsNotWhat;
    }

    public String getD2IsWhere() {
        return d2IsWhere.get();
    }

    public void setD2IsWhere(String value) {
        d2IsWhere.set(value);
    }

    public StringProperty d2IsWhereProperty() {
        return d2IsWhere;
    }

    public String getD2IsNotWhere() {
        return d2IsNotWhere.get();
    }

    public void setD2IsNotWhere(String value) {
        d2IsNotWhere.set(value);
    }

    public StringProperty d2IsNotWhereProperty() {
        return d2IsNotWhere;
    }

    public String getD2IsWhen() {
        return d2IsWhen.get();
    }

    public void setD2IsWhen(String value) {
        d2IsWhen.set(value);
    }

    public StringProperty d2IsWhenProperty() {
        return d2IsWhen;
    }

    public String getD2IsNotWhen() {
        return d2IsNotWhen.get();
    }

    public void setD2IsNotWhen(String value) {
        d2IsNotWhen.set(value);
    }

    public StringProperty d2IsNotWhenProperty() {
        return d2IsNotWhen;
    }

    public String getD2IsHowMany() {
        return d2IsHowMany.get();
    }

    public void setD2IsHowMany(String value) {
        d2IsHowMany.set(value);
    }

    public StringProperty d2IsHowManyProperty() {
        return d2IsHowMany;
    }

    public String getD2IsNotHowMany() {
        return d2IsNotHowMany.get();
    }

    public void setD2IsNotHowMany(String value) {
        d2IsNotHowMany.set(value);
    }

    public StringProperty d2IsNotHowManyProperty() {
        return d2IsNotHowMany;
    }

    /**
     * Boolean properties use the is prefix for their getter, following the JavaFX bean convention,
     * and read false until set.
     */
    public boolean isD2WhatContrast() {
        return d2WhatContrast.get();
    }

    /**
     * Setting the flag does not touch the matching is or is-not text fields.
     */
    public void setD2WhatContrast(boolean value) {
        d2WhatContrast.set(value);
    }

    public BooleanProperty d2WhatContrastProperty() {
        return d2WhatContrast;
    }

    public boolean isD2WhereContrast() {
        return d2WhereContrast.get();
    }

    public void setD2WhereContrast(boolean value) {
        d2WhereContrast.set(value);
    }

    public BooleanProperty d2WhereContrastProperty() {
        return d2WhereContrast;
    }

    public boolean isD2WhenContrast() {
        return d2WhenContrast.get();
    }

    public void setD2WhenContrast(boolean value) {
        d2WhenContrast.set(value);
    }

    public BooleanProperty d2WhenContrastProperty() {
        return d2WhenContrast;
    }

    public boolean isD2HowManyContrast() {
        return d2HowManyContrast.get();
    }

    public void setD2HowManyContrast(boolean value) {
        d2HowManyContrast.set(value);
    }

    public BooleanProperty d2HowManyContrastProperty() {
        return d2HowManyContrast;
    }

    /**
     * The numbered contrast and change accessors repeat one pattern for indices 1 to 4; the index
     * in the name matches the field it reads.
     */
    public String getD2DiffContrast1() {
        return d2DiffContrast1.get();
    }

    public void setD2DiffContrast1(String value) {
        d2DiffContrast1.set(value);
    }

    public StringProperty d2DiffContrast1Property() {
        return d2DiffContrast1;
    }

    public String getD2DiffChange1() {
        return d2DiffChange1.get();
    }

    public void setD2DiffChange1(String value) {
        d2DiffChange1.set(value);
    }

    public StringProperty d2DiffChange1Property() {
        return d2DiffChange1;
    }

    public String getD2DiffContrast2() {
        return d2DiffContrast2.get();
    }

    public void setD2DiffContrast2(String value) {
        d2DiffContrast2.set(value);
    }

    public StringProperty d2DiffContrast2Property() {
        return d2DiffContrast2;
    }

    public String getD2DiffChange2() {
        return d2DiffChange2.get();
    }

    public void setD2DiffChange2(String value) {
        d2DiffChange2.set(value);
    }

    public StringProperty d2DiffChange2Property() {
        return d2DiffChange2;
    }

    public String getD2DiffContrast3() {
        return d2DiffContrast3.get();
    }

    public void setD2DiffContrast3(String value) {
        d2DiffContrast3.set(value);
    }

    public StringProperty d2DiffContrast3Property() {
        return d2DiffContrast3;
    }

    public String getD2DiffChange3() {
        return d2DiffChange3.get();
    }

    public void setD2DiffChange3(String value) {
        d2DiffChange3.set(value);
    }

    public StringProperty d2DiffChange3Property() {
        return d2DiffChange3;
    }

    public String getD2DiffContrast4() {
        return d2DiffContrast4.get();
    }

    public void setD2DiffContrast4(String value) {
        d2DiffContrast4.set(value);
    }

    public StringProperty d2DiffContrast4Property() {
        return d2DiffContrast4;
    }

    public String getD2DiffChange4() {
        return d2DiffChange4.get();
    }

    public void setD2DiffChange4(String value) {
        d2DiffChange4.set(value);
    }

    public StringProperty d2DiffChange4Property() {
        return d2DiffChange4;
    }

    /**
     * The D3 accessors expose the containment fields one by one; none of them read the header
     * fields of the same report.
     */
    public String getD3ContainmentChampion() {
        return d3ContainmentChampion.get();
    }

    public void setD3ContainmentChampion(String value) {
        d3ContainmentChampion.set(value);
    }

    public StringProperty d3ContainmentChampionProperty() {
        return d3ContainmentChampion;
    }

    public String getD3ContainmentIssueNumber() {
        return d3ContainmentIssueNumber.get();
    }

    public void setD3ContainmentIssueNumber(String value) {
        d3ContainmentIssueNumber.set(value);
    }

    public StringProperty d3ContainmentIssueNumberProperty() {
        return d3ContainmentIssueNumber;
    }

    /**
     * Reads null until set, like the other containment date below.
     */
    public LocalDate getD3ContainmentDate() {
        return d3ContainmentDate.get();
    }

    public void setD3ContainmentDate(LocalDate value) {
        d3ContainmentDate.set(value);
    }

    public ObjectProperty<LocalDate> d3ContainmentDateProperty() {
        return d3ContainmentDate;
    }

    public String getD3ContainmentProductName() {
        return d3ContainmentProductName.get();
    }

    public void setD3ContainmentProductName(String value) {
        d3ContainmentProductName.set(value);
    }

    public StringProperty d3ContainmentProductNameProperty() {
        return d3ContainmentProductName;
    }

    public String getD3ContainmentPartNumber() {
        return d3ContainmentPartNumber.get();
    }

    public void setD3ContainmentPartNumber(String value) {
        d3ContainmentPartNumber.set(value);
    }

    public StringProperty d3ContainmentPartNumberProperty() {
        return d3ContainmentPartNumber;
    }

    public String getD3ContainmentProductNonconformance() {
        return d3ContainmentProductNonconformance.get();
    }

    public void setD3ContainmentProductNonconformance(String value) {
        d3ContainmentProductNonconformance.set(value);
    }

    public StringProperty d3ContainmentProductNonconformanceProperty() {
        return d3ContainmentProductNonconformance;
    }

    public String getD3ContainmentInstructions() {
        return d3ContainmentInstructions.get();
    }

    public void setD3ContainmentInstructions(String value) {
        d3ContainmentInstructions.set(value);
    }

    public StringProperty d3ContainmentInstructionsProperty() {
        return d3ContainmentInstructions;
    }

    public String getD3ContainmentSegregateTo() {
        return d3ContainmentSegregateTo.get();
    }

    public void setD3ContainmentSegregateTo(String value) {
        d3ContainmentSegregateTo.set(value);
    }

    public StringProperty d3ContainmentSegregateToProperty() {
        return d3ContainmentSegregateTo;
    }

    public String getD3ContainmentIdentificationConforming() {
        return d3ContainmentIdentificationConforming.get();
    }

    public void setD3ContainmentIdentificationConforming(String value) {
        d3ContainmentIdentificationConforming.set(value);
    }

    public StringProperty d3ContainmentIdentificationConformingProperty() {
        return d3ContainmentIdentificationConforming;
    }

    public String getD3ContainmentIdentificationNonConforming() {
        return d3ContainmentIdentificationNonConforming.get();
    }

    public void setD3ContainmentIdentificationNonConforming(String value) {
        d3ContainmentIdentificationNonConforming.set(value);
    }

    public StringProperty d3ContainmentIdentificationNonConformingProperty() {
        return d3ContainmentIdentificationNonConforming;
    }

    public String getD3ContainmentQualityManager() {
        return d3ContainmentQualityManager.get();
    }

    public void setD3ContainmentQualityManager(String value) {
        d3ContainmentQualityManager.set(value);
    }

    public StringProperty d3ContainmentQualityManagerProperty() {
        return d3ContainmentQualityManager;
    }

    public LocalDate getD3ContainmentQualityManagerDate() {
        return d3ContainmentQualityManagerDate.get();
    }

    /**
     * Stores the date on its own; the quality manager name is not required first.
     */
    public void setD3ContainmentQualityManagerDate(LocalDate value) {
        d3ContainmentQualityManagerDate.set(value);
    }

    public ObjectProperty<LocalDate> d3ContainmentQualityManagerDateProperty() {
        return d3ContainmentQualityManagerDate;
    }

    /**
     * The D8 accessors pair each name with its own date; each property can be read or bound on its
     * own.
     */
    public String getD8SubmittedBy() {
        return d8SubmittedBy.get();
    }

    public void setD8SubmittedBy(String value) {
        d8SubmittedBy.set(value);
    }

    public StringProperty d8SubmittedByProperty() {
        return d8SubmittedBy;
    }

    public LocalDate getD8SubmissionDate() {
        return d8SubmissionDate.get();
    }

    public void setD8SubmissionDate(LocalDate value) {
        d8SubmissionDate.set(value);
    }

    public ObjectProperty<LocalDate> d8SubmissionDateProperty() {
        return d8SubmissionDate;
    }

    public String getD8InternalQualityRepresentative() {
        return d8InternalQualityRepresentative.get();
    }

    public void setD8InternalQualityRepresentative(String value) {
        d8InternalQualityRepresentative.set(value);
    }

    public StringProperty d8InternalQualityRepresentativeProperty() {
        return d8InternalQualityRepresentative;
    }

    public LocalDate getD8InternalQualityApprovalDate() {
        return d8InternalQualityApprovalDate.get();
    }

    public void setD8InternalQualityApprovalDate(LocalDate value) {
        d8InternalQualityApprovalDate.set(value);
    }

    public ObjectProperty<LocalDate> d8InternalQualityApprovalDateProperty() {
        return d8InternalQualityApprovalDate;
    }

    public String getD8InternalRepresentative1() {
        return d8InternalRepresentative1.get();
    }

    public void setD8InternalRepresentative1(String value) {
        d8InternalRepresentative1.set(value);
    }

    public StringProperty d8InternalRepresentative1Property() {
        return d8InternalRepresentative1;
    }

    public LocalDate getD8InternalRepresentative1ApprovalDate() {
        return d8InternalRepresentative1ApprovalDate.get();
    }

    public void setD8InternalRepresentative1ApprovalDate(LocalDate value) {
        d8InternalRepresentative1ApprovalDate.set(value);
    }

    public ObjectProperty<LocalDate> d8InternalRepresentative1ApprovalDateProperty() {
        return d8InternalRepresentative1ApprovalDate;
    }

    public String getD8InternalRepresentative2() {
        return d8InternalRepresentative2.get();
    }

    public void setD8InternalRepresentative2(String value) {
        d8InternalRepresentative2.set(value);
    }

    public StringProperty d8InternalRepresentative2Property() {
        return d8InternalRepresentative2;
    }

    public LocalDate getD8InternalRepresentative2ApprovalDate() {
        return d8InternalRepresentative2ApprovalDate.get();
    }

    public void setD8InternalRepresentative2ApprovalDate(LocalDate value) {
        d8InternalRepresentative2ApprovalDate.set(value);
    }

    public ObjectProperty<LocalDate> d8InternalRepresentative2ApprovalDateProperty() {
        return d8InternalRepresentative2ApprovalDate;
    }

    /**
     * Returns the live list, not a copy, so additions and removals made through it change this
     * report directly and notify any attached listeners.
     */
    public ObservableList<EightDTeamMember> getTeamMembers() {
        return teamMembers;
    }

    public ObservableList<EightDEvent> getEvents() {
        return events;
    }

    /**
     * The same live list on each call, so a table bound to it sees rows added elsewhere.
     */
    public ObservableList<EightDContainmentInventoryRow> getD3ContainmentInventoryRows() {
        return d3ContainmentInventoryRows;
    }

    /**
     * Returns the live list; the four possibleCauses getters do not share storage with the six
     * ishikawaCauses getters.
     */
    public ObservableList<String> getPossibleCausesMethod() {
        return possibleCausesMethod;
    }

    public ObservableList<String> getPossibleCausesMachine() {
        return possibleCausesMachine;
    }

    public ObservableList<String> getPossibleCausesMaterial() {
        return possibleCausesMaterial;
    }

    public ObservableList<String> getPossibleCausesManpower() {
        return possibleCausesManpower;
    }

    /**
     * Each Ishikawa getter returns its own category list, and a cause added to one category does
     * not appear in the others.
     */
    public ObservableList<String> getIshikawaCausesMethod() {
        return ishikawaCausesMethod;
    }

    public ObservableList<String> getIshikawaCausesMachine() {
        return ishikawaCausesMachine;
    }

    public ObservableList<String> getIshikawaCausesMeasurements() {
        return ishikawaCausesMeasurements;
    }

    public ObservableList<String> getIshikawaCausesEnvironment() {
        return ishikawaCausesEnvironment;
    }

    public ObservableList<String> getIshikawaCausesMaterial() {
        return ishikawaCausesMaterial;
    }

    public ObservableList<String> getIshikawaCausesManpower() {
        return ishikawaCausesManpower;
    }

    /**
     * Returns the live why list; keep its indices aligned with the answers list when entries are
     * read as pairs.
     */
    public ObservableList<String> getFiveWhysWhy() {
        return fiveWhysWhy;
    }

    /**
     * Returns the live answers list, which has no tie to the why list beyond whatever order
     * callers keep.
     */
    public ObservableList<String> getFiveWhysAnswers() {
        return fiveWhysAnswers;
    }

    /**
     * Returns the live containment action list; as with the other child lists, nothing here checks
     * its elements.
     */
    public ObservableList<EightDContainmentAction> getContainmentActions() {
        return containmentActions;
    }

    public ObservableList<EightDCorrectiveAction> getCorrectiveActions() {
        return correctiveActions;
    }

    public ObservableList<EightDEffectivenessVerification> getEffectivenessVerifications() {
        return effectivenessVerifications;
    }

    public ObservableList<EightDPreventiveAction> getPreventiveActions() {
        return preventiveActions;
    }

    /**
     * Returns the live image list; removing an entry here removes it from the report.
     */
    public ObservableList<EightDImage> getImages() {
        return images;
    }

    /**
     * The D7 accessors below repeat one pattern for twelve items: a checked flag with getter,
     * setter and property accessor, followed by its date with the same three methods.
     */
    public boolean isD7DesignFmeaChecked() {
        return d7DesignFmeaChecked.get();
    }

    /**
     * Changing the flag leaves its date untouched; clearing a tick does not clear a date already
     * set.
     */
    public void setD7DesignFmeaChecked(boolean value) {
        d7DesignFmeaChecked.set(value);
    }

    public BooleanProperty d7DesignFmeaCheckedProperty() {
        return d7DesignFmeaChecked;
    }

    public LocalDate getD7DesignFmeaDate() {
        return d7DesignFmeaDate.get();
    }

    /**
     * A date may be stored while the matching flag is still false, since the two are not checked
     * against each other.
     */
    public void setD7DesignFmeaDate(LocalDate value) {
        d7DesignFmeaDate.set(value);
    }

    public ObjectProperty<LocalDate> d7DesignFmeaDateProperty() {
        return d7DesignFmeaDate;
    }

    public boolean isD7ProcessFmeaChecked() {
        return d7ProcessFmeaChecked.get();
    }

    public void setD7ProcessFmeaChecked(boolean value) {
        d7ProcessFmeaChecked.set(value);
    }

    public BooleanProperty d7ProcessFmeaCheckedProperty() {
        return d7ProcessFmeaChecked;
    }

    public LocalDate getD7ProcessFmeaDate() {
        return d7ProcessFmeaDate.get();
    }

    public void setD7ProcessFmeaDate(LocalDate value) {
        d7ProcessFmeaDate.set(value);
    }

    public ObjectProperty<LocalDate> d7ProcessFmeaDateProperty() {
        return d7ProcessFmeaDate;
    }

    public boolean isD7ControlPlansChecked() {
        return d7ControlPlansChecked.get();
    }

    public void setD7ControlPlansChecked(boolean value) {
        d7ControlPlansChecked.set(value);
    }

    public BooleanProperty d7ControlPlansCheckedProperty() {
        return d7ControlPlansChecked;
    }

    public LocalDate getD7ControlPlansDate() {
        return d7ControlPlansDate.get();
    }

    public void setD7ControlPlansDate(LocalDate value) {
        d7ControlPlansDate.set(value);
    }

    public ObjectProperty<LocalDate> d7ControlPlansDateProperty() {
        return d7ControlPlansDate;
    }

    public boolean isD7GageDrawingChecked() {
        return d7GageDrawingChecked.get();
    }

    public void setD7GageDrawingChecked(boolean value) {
        d7GageDrawingChecked.set(value);
    }

    public BooleanProperty d7GageDrawingCheckedProperty() {
        return d7GageDrawingChecked;
    }

    public LocalDate getD7GageDrawingDate() {
        return d7GageDrawingDate.get();
    }

    public void setD7GageDrawingDate(LocalDate value) {
        d7GageDrawingDate.set(value);
    }

    public ObjectProperty<LocalDate> d7GageDrawingDateProperty() {
        return d7GageDrawingDate;
    }

    public boolean isD7ProcessFlowChecked() {
        return d7ProcessFlowChecked.get();
    }

    public void setD7ProcessFlowChecked(boolean value) {
        d7ProcessFlowChecked.set(value);
    }

    public BooleanProperty d7ProcessFlowCheckedProperty() {
        return d7ProcessFlowChecked;
    }

    public LocalDate getD7ProcessFlowDate() {
        return d7ProcessFlowDate.get();
    }

    public void setD7ProcessFlowDate(LocalDate value) {
        d7ProcessFlowDate.set(value);
    }

    public ObjectProperty<LocalDate> d7ProcessFlowDateProperty() {
        return d7ProcessFlowDate;
    }

    public boolean isD7WorkInstructionsChecked() {
        return d7WorkInstructionsChecked.get();
    }

    public void setD7WorkInstructionsChecked(boolean value) {
        d7WorkInstructionsChecked.set(value);
    }

    public BooleanProperty d7WorkInstructionsCheckedProperty() {
        return d7WorkInstructionsChecked;
    }

    public LocalDate getD7WorkInstructionsDate() {
        return d7WorkInstructionsDate.get();
    }

    public void setD7WorkInstructionsDate(LocalDate value) {
        d7WorkInstructionsDate.set(value);
    }

    public ObjectProperty<LocalDate> d7WorkInstructionsDateProperty() {
        return d7WorkInstructionsDate;
    }

    public boolean isD7DrawingChecked() {
        return d7DrawingChecked.get();
    }

    public void setD7DrawingChecked(boolean value) {
        d7DrawingChecked.set(value);
    }

    public BooleanProperty d7DrawingCheckedProperty() {
        return d7DrawingChecked;
    }

    public LocalDate getD7DrawingDate() {
        return d7DrawingDate.get();
    }

    public void setD7DrawingDate(LocalDate value) {
        d7DrawingDate.set(value);
    }

    public ObjectProperty<LocalDate> d7DrawingDateProperty() {
        return d7DrawingDate;
    }

    public boolean isD7DesignStandardsChecked() {
        return d7DesignStandardsChecked.get();
    }

    public void setD7DesignStandardsChecked(boolean value) {
        d7DesignStandardsChecked.set(value);
    }

    public BooleanProperty d7DesignStandardsCheckedProperty() {
        return d7DesignStandardsChecked;
    }

    public LocalDate getD7DesignStandardsDate() {
        return d7DesignStandardsDate.get();
    }

    public void setD7DesignStandardsDate(LocalDate value) {
        d7DesignStandardsDate.set(value);
    }

    public ObjectProperty<LocalDate> d7DesignStandardsDateProperty() {
        return d7DesignStandardsDate;
    }

    public boolean isD7PackingSpecsChecked() {
        return d7PackingSpecsChecked.get();
    }

    public void setD7PackingSpecsChecked(boolean value) {
        d7PackingSpecsChecked.set(value);
    }

    public BooleanProperty d7PackingSpecsCheckedProperty() {
        return d7PackingSpecsChecked;
    }

    public LocalDate getD7PackingSpecsDate() {
        return d7PackingSpecsDate.get();
    }

    public void setD7PackingSpecsDate(LocalDate value) {
        d7PackingSpecsDate.set(value);
    }

    public ObjectProperty<LocalDate> d7PackingSpecsDateProperty() {
        return d7PackingSpecsDate;
    }

    public boolean isD7InternalAuditChecked() {
        return d7InternalAuditChecked.get();
    }

    public void setD7InternalAuditChecked(boolean value) {
        d7InternalAuditChecked.set(value);
    }

    public BooleanProperty d7InternalAuditCheckedProperty() {
        return d7InternalAuditChecked;
    }

    public LocalDate getD7InternalAuditDate() {
        return d7InternalAuditDate.get();
    }

    public void setD7InternalAuditDate(LocalDate value) {
        d7InternalAuditDate.set(value);
    }

    public ObjectProperty<LocalDate> d7InternalAuditDateProperty() {
        return d7InternalAuditDate;
    }

    public boolean isD7ToolingDrawingChecked() {
        return d7ToolingDrawingChecked.get();
    }

    public void setD7ToolingDrawingChecked(boolean value) {
        d7ToolingDrawingChecked.set(value);
    }

    public BooleanProperty d7ToolingDrawingCheckedProperty() {
        return d7ToolingDrawingChecked;
    }

    public LocalDate getD7ToolingDrawingDate() {
        return d7ToolingDrawingDate.get();
    }

    public void setD7ToolingDrawingDate(LocalDate value) {
        d7ToolingDrawingDate.set(value);
    }

    public ObjectProperty<LocalDate> d7ToolingDrawingDateProperty() {
        return d7ToolingDrawingDate;
    }

    /**
     * The last D7 pair follows the same pattern as the eleven before it.
     */
    public boolean isD7OperatorTrainingChecked() {
        return d7OperatorTrainingChecked.get();
    }

    public void setD7OperatorTrainingChecked(boolean value) {
        d7OperatorTrainingChecked.set(value);
    }

    public BooleanProperty d7OperatorTrainingCheckedProperty() {
        return d7OperatorTrainingChecked;
    }

    public LocalDate getD7OperatorTrainingDate() {
        return d7OperatorTrainingDate.get();
    }

    public void setD7OperatorTrainingDate(LocalDate value) {
        d7OperatorTrainingDate.set(value);
    }

    public ObjectProperty<LocalDate> d7OperatorTrainingDateProperty() {
        return d7OperatorTrainingDate;
    }

    /**
     * Two reports are equal only when they share a UUID, so field values play no part. Two objects
     * read from the same data but built separately are unequal unless the same instance is used.
     */
    @Override
    public boolean equals(Object o) {
        // Fast path for the same reference, which also covers comparing an object with itself.
        if (this == o) {
            return true;
        }
        // The pattern-matching instanceof rejects null and other types, and binds other for the
        // comparison below; a subclass instance can also match.
        if (!(o instanceof EightD other)) {
            return false;
        }
        // The UUID is never null, since it is set from UUID.randomUUID at construction, so this
        // compares two non-null strings.
        return Objects.equals(uuid, other.uuid);
    }

    /**
     * Hashes only the UUID, matching equals, so a report keeps the same hash while its fields are
     * edited and stays findable in hash-based sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    /**
     * Builds a display label by trying three fields in turn and falling back to a fixed text. For
     * example, with internal claim number "", customer claim number "C-17" and part number "P-9",
     * the result is "C-17".
     */
    @Override
    public String toString() {
        String label = getInternalClaimNumber();
        // isBlank treats whitespace-only text as missing, so an internal claim number of "   "
        // falls through to the next field; the null check covers a value set to null through the
        // setter.
        if (label == null || label.isBlank()) {
            label = getCustomerClaimNumber();
        }
        if (label == null || label.isBlank()) {
            // Reached only when both claim numbers are null or blank.
            label = getPartNumber();
        }
        if (label == null || label.isBlank()) {
            // When all three fields are empty, as on a fresh report, the label is this fixed text.
            label = "8D Report";
        }
        // The chosen value is returned untrimmed, so a label with leading spaces keeps them.
        return label;
    }
}
