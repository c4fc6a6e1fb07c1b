/*
 * A JavaFX-observable model for one row of a DFMEA table, with one property per column so that
 * table cells can bind to it. The columns cover the item hierarchy, the function texts, the
 * failure effect, mode and cause, the controls with their 1–10 ratings, and the follow-up action
 * data. The constructor adds change listeners so that choosing an Item copies its function into
 * the matching function text, but only while that text is blank. Every String setter turns null
 * into "", so the getters return null only if a caller writes null straight into a property. Row
 * identity is a random UUID fixed at construction, and equals and hashCode use only that UUID.
 */
package com.velletor.fmea;

import com.velletor.item.Item;
import com.velletor.item.ItemType;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX-observable model for the DFMEA table.
 */
public class DfmeaRow {

    // ------------- Fields -------------
    private final ReadOnlyObjectWrapper<UUID> id = new ReadOnlyObjectWrapper<>(UUID.randomUUID());
    /**
     * Starts at 0. Nothing in this class checks the range or keeps issue numbers unique across
     * rows.
     */
    private final IntegerProperty issueNumber = new SimpleIntegerProperty(this, "issueNumber", 0);
    /**
     * Starts as "". The setter below turns null into "", so the blank checks elsewhere can call
     * isBlank() without a null test.
     */
    private final StringProperty changeAuthorization = new SimpleStringProperty(this, "changeAuthorization", "");

    /**
     * Starts as null. Setting an Item here fires the constructor listener, which may fill
     * nextHigherLevelFunction.
     */
    private final ObjectProperty<Item> nextHigherLevel = new SimpleObjectProperty<>(this, "nextHigherLevel", null);
    /**
     * Starts as null. Setting an Item here may fill focusElementFunctionRequirement through the
     * constructor listener.
     */
    private final ObjectProperty<Item> focusElement = new SimpleObjectProperty<>(this, "focusElement", null);
    /** Holds an Item or another value describing the lower level/characteristic. */
    private final ObjectProperty<Object> nextLowerLevelOrCharacteristic =
            new SimpleObjectProperty<>(this, "nextLowerLevelOrCharacteristic", null);

    /** Texts auto-filled from the selected Item's function when still blank. */
    private final StringProperty nextHigherLevelFunction = new SimpleStringProperty(this, "nextHigherLevelFunction", "");
    /**
     * Filled from the focus element's function only while it is still blank, so text the user has
     * typed is kept.
     */
    private final StringProperty focusElementFunctionRequirement = new SimpleStringProperty(this, "focusElementFunctionRequirement", "");
    /**
     * Filled only when the lower-level value is an Item of type PART. Any other value leaves this
     * text unchanged.
     */
    private final StringProperty nextLowerLevelFunctionRequirementOrCharacteristic =
            new SimpleStringProperty(this, "nextLowerLevelFunctionRequirementOrCharacteristic", "");

    /**
     * Failure effect, mode and cause are plain text. The class sets up no link between them.
     */
    private final StringProperty failureEffect = new SimpleStringProperty(this, "failureEffect", "");
    /**
     * A null severity means not rated yet. A rating comes in as a Severity constant, often from
     * fromValue(int).
     */
    private final ObjectProperty<Severity> severity = new SimpleObjectProperty<>(this, "severity", null);
    private final StringProperty failureMode = new SimpleStringProperty(this, "failureMode", "");
    private final StringProperty failureCause = new SimpleStringProperty(this, "failureCause", "");

    /**
     * Occurrence and detection follow the same null-means-unrated rule as severity.
     */
    private final StringProperty preventionControl = new SimpleStringProperty(this, "preventionControl", "");
    private final ObjectProperty<Occurrence> occurrence = new SimpleObjectProperty<>(this, "occurrence", null);
    private final StringProperty detectionControl = new SimpleStringProperty(this, "detectionControl", "");
    private final ObjectProperty<Detection> detection = new SimpleObjectProperty<>(this, "detection", null);
    /**
     * Stored as given. This class never works out the priority from severity, occurrence and
     * detection.
     */
    private final ObjectProperty<ActionPriority> actionPriority = new SimpleObjectProperty<>(this, "actionPriority", null);

    /**
     * Follow-up action fields. Strings start as "", while dates and status start as null.
     */
    private final StringProperty filterCode = new SimpleStringProperty(this, "filterCode", "");
    private final StringProperty preventiveAction = new SimpleStringProperty(this, "preventiveAction", "");
    private final StringProperty detectionAction = new SimpleStringProperty(this, "detectionAction", "");
    private final StringProperty responsiblePerson = new SimpleStringProperty(this, "responsiblePerson", "");
    /**
     * Plain LocalDate with no time zone. Nothing here checks it against completionDate.
     */
    private final ObjectProperty<LocalDate> targetCompletionDate = new SimpleObjectProperty<>(this, "targetCompletionDate", null);
    /**
     * A null status means no status chosen. This class does not change it when completionDate is
     * set.
     */
    private final ObjectProperty<DfmeaStatus> status = new SimpleObjectProperty<>(this, "status", null);
    private final StringProperty actionTakenEvidence = new SimpleStringProperty(this, "actionTakenEvidence", "");
    private final ObjectProperty<LocalDate> completionDate = new SimpleObjectProperty<>(this, "completionDate", null);
    /**
     * The current* ratings are a second set, kept apart from severity, occurrence, detection and
     * actionPriority above. Setting one never changes the other.
     */
    private final ObjectProperty<Severity> currentSeverity = new SimpleObjectProperty<>(this, "currentSeverity", null);
    private final ObjectProperty<Occurrence> currentOccurrence = new SimpleObjectProperty<>(this, "currentOccurrence", null);
    private final ObjectProperty<Detection> currentDetection = new SimpleObjectProperty<>(this, "currentDetection", null);
    private final ObjectProperty<ActionPriority> currentActionPriority = new SimpleObjectProperty<>(this, "currentActionPriority", null);
    /**
     * Free text, kept non-null by its setter like the other String columns.
     */
    private final StringProperty remarks = new SimpleStringProperty(this, "remarks", "");

    // DisplayRefs
    private final StringProperty nextHigherLevelText = new SimpleStringProperty(this, "nextHigherLevelText", "");
    /**
     * Display text is kept separately from the focusElement Item. No listener in this class
     * updates it when the Item changes.
     */
    private final StringProperty focusElementText = new SimpleStringProperty(this, "focusElementText", "");
    /**
     * Holds display text for the lower-level value, which may be an Item or some other object.
     * Only its setter writes to it.
     */
    private final StringProperty nextLowerLevelOrCharacteristicText =
            new SimpleStringProperty(this, "nextLowerLevelOrCharacteristicText", "");

    // ------------- Enums -------------
    public enum Severity { ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), EIGHT(8), NINE(9), TEN(10);
        /**
         * Each constant stores its numeric rating, so getValue() returns 1 for ONE and 10 for TEN.
         */
        private final int value; Severity(int v){this.value=v;} public int getValue(){return value;}
        /**
         * Finds the rating by a linear scan of values(). For example, fromValue(7) returns SEVEN,
         * while 0 or 11 throws IllegalArgumentException.
         */
        public static Severity fromValue(int v){ for (var it:values()) if(it.value==v) return it; throw new IllegalArgumentException("Invalid Severity value: "+v);} }
    /**
     * Same 1–10 scale and lookup as Severity, but a separate type so the two ratings cannot be
     * mixed up.
     */
    public enum Occurrence { ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), EIGHT(8), NINE(9), TEN(10);
        private final int value; Occurrence(int v){this.value=v;} public int getValue(){return value;}
        /**
         * fromValue(3) returns THREE. Any value outside 1–10 throws IllegalArgumentException,
         * which names Occurrence.
         */
        public static Occurrence fromValue(int v){ for (var it:values()) if(it.value==v) return it; throw new IllegalArgumentException("Invalid Occurrence value: "+v);} }
    /**
     * Same 1–10 scale and lookup, used for both detection and currentDetection.
     */
    public enum Detection { ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), EIGHT(8), NINE(9), TEN(10);
        private final int value; Detection(int v){this.value=v;} public int getValue(){return value;}
        /**
         * A linear scan over ten constants. A value outside 1–10 throws rather than returning
         * null.
         */
        public static Detection fromValue(int v){ for (var it:values()) if(it.value==v) return it; throw new IllegalArgumentException("Invalid Detection value: "+v);} }
    /**
     * Each constant carries a display label such as "High". toString() still returns the constant
     * name, such as "HIGH".
     */
    public enum ActionPriority { HIGH("High"), MEDIUM("Medium"), LOW("Low");
        /**
         * Returns the label, not the enum name. FmeaExportColors.apBackgroundForPriority works
         * with either, since it lowercases the string and looks only at its first letter, h, m or
         * l.
         */
        private final String name; ActionPriority(String n){this.name=n;} public String getActionPriority(){return name;}  }
    /**
     * Status values with readable labels. getDfmeaStatus returns the label, for example "Pending
     * Decision" for PENDING_DECISION.
     */
    public enum DfmeaStatus{
        OPEN("Open"),
        PENDING_DECISION("Pending Decision"),
        PENDING_IMPLEMENTATION("Pending Implementation"),
        COMPLETED("Completed"),
        NOT_IMPLEMENTED("Not Implemented");
        /**
         * The label is fixed per constant and never null.
         */
        private final String status; DfmeaStatus (String n){this.status=n;} public String getDfmeaStatus(){return status;}
    }

    /**
     * Adds change listeners to the three level properties. Each one copies the chosen Item's
     * function into its text property only while that text is null or blank. For example, if the
     * focus element's function is "Seal fluid" and the requirement is "", the requirement becomes
     * "Seal fluid". If the requirement is already "X", it stays "X". Setting the Item back to null
     * leaves the text as it is.
     */
    public DfmeaRow() {
    // ---- Auto-defaults ----
    nextHigherLevel.addListener((obj, ov, nv) -> {
        // Checks for null as well as blank, because a caller can write null straight into the
        // StringProperty and skip the setter's coercion.
        if (nv != null && (getNextHigherLevelFunction() == null || getNextHigherLevelFunction().isBlank())) {
            String f = nv.getFunction();
            // A null or blank function becomes "", so the text stays blank and a later Item choice
            // can still fill it.
            setNextHigherLevelFunction(f != null && !f.isBlank() ? f : "");
        }
    });
    // Same rule for the focus element. Typed requirement text is never overwritten.
    focusElement.addListener((obj, ov, nv) -> {
        if (nv != null && (getFocusElementFunctionRequirement() == null || getFocusElementFunctionRequirement().isBlank())) {
            String f = nv.getFunction();
            setFocusElementFunctionRequirement(f != null && !f.isBlank() ? f : "");
        }
    });
    // The explicit <Object> type fits the Object-typed property. The listener then sees any value,
    // not only Items.
    nextLowerLevelOrCharacteristic.<Object>addListener((obj, ov, nv) -> {
        // Fills the text only for an Item of type PART. A characteristic given as a plain object,
        // or an Item of another type, is ignored.
        if (nv instanceof Item it && it.getType() == ItemType.PART) {
            if (getNextLowerLevelFunctionRequirementOrCharacteristic() == null
                    || getNextLowerLevelFunctionRequirementOrCharacteristic().isBlank()) {
                // Reads the part's function at the moment of selection. Later edits to the Item's
                // function are not copied here.
                String f = it.getFunction();
                setNextLowerLevelFunctionRequirementOrCharacteristic(f != null && !f.isBlank() ? f : "");
            }
        }
    });

        // Auto-defaults: when an Item is set, populate its Function Requirement/Characteristic
        nextHigherLevel.addListener((obj, ov, nv) -> {
            // Same blank check as above. Whichever listener on this property runs first fills the
            // text, and the other then finds it non-blank and leaves it.
            if (nv != null && (getNextHigherLevelFunction() == null || getNextHigherLevelFunction().isBlank())) {
                String f = nv.getFunction();
                setNextHigherLevelFunction(f != null && !f.isBlank() ? f : "");
            }
        });
        focusElement.addListener((obj, ov, nv) -> {
            // Uses the same guard, so once the text is non-blank this listener changes nothing.
            if (nv != null && (getFocusElementFunctionRequirement() == null || getFocusElementFunctionRequirement().isBlank())) {
                String f = nv.getFunction();
                setFocusElementFunctionRequirement(f != null && !f.isBlank() ? f : "");
            }
        });
        nextLowerLevelOrCharacteristic.<Object>addListener((obj, ov, nv) -> {
            // Again only PART Items can fill the lower-level text, and only while that text is
            // blank.
            if (nv instanceof Item it && it.getType() == ItemType.PART) {
                if (getNextLowerLevelFunctionRequirementOrCharacteristic() == null
                        || getNextLowerLevelFunctionRequirementOrCharacteristic().isBlank()) {
                    String f = it.getFunction();
                    setNextLowerLevelFunctionRequirementOrCharacteristic(f != null && !f.isBlank() ? f : "");
                }
            }
        });
    }

    // ------------- Property accessors -------------
    public UUID getId() { return id.get(); }
    /**
     * Gives out only a read-only view, so callers cannot replace the UUID that equals and hashCode
     * rely on.
     */
    public ReadOnlyObjectProperty<UUID> idProperty() { return id.getReadOnlyProperty(); }

    public int getIssueNumber() { return issueNumber.get(); }
    /**
     * Accepts any int, including negative numbers and 0.
     */
    public void setIssueNumber(int value) { issueNumber.set(value); }
    public IntegerProperty issueNumberProperty() { return issueNumber; }

    public String getChangeAuthorization() { return changeAuthorization.get(); }
    /**
     * Null becomes "" so the property never holds null through this path.
     */
    public void setChangeAuthorization(String value) { changeAuthorization.set(value == null ? "" : value); }
    public StringProperty changeAuthorizationProperty() { return changeAuthorization; }

    public Item getNextHigherLevel() { return nextHigherLevel.get(); }
    /**
     * May fill nextHigherLevelFunction through the constructor listener if that text is still
     * blank.
     */
    public void setNextHigherLevel(Item value) { nextHigherLevel.set(value); }
    public ObjectProperty<Item> nextHigherLevelProperty() { return nextHigherLevel; }

    public Item getFocusElement() { return focusElement.get(); }
    /**
     * May fill focusElementFunctionRequirement if it is still blank.
     */
    public void setFocusElement(Item value) { focusElement.set(value); }
    public ObjectProperty<Item> focusElementProperty() { return focusElement; }

    public Object getNextLowerLevelOrCharacteristic() { return nextLowerLevelOrCharacteristic.get(); }
    /**
     * Accepts any object. Only a PART Item starts the function auto-fill.
     */
    public void setNextLowerLevelOrCharacteristic(Object value) { nextLowerLevelOrCharacteristic.set(value); }
    public ObjectProperty<Object> nextLowerLevelOrCharacteristicProperty() { return nextLowerLevelOrCharacteristic; }

    public String getNextHigherLevelFunction() { return nextHigherLevelFunction.get(); }
    /**
     * Turning null into "" keeps the listener's blank check working after a caller clears this
     * value.
     */
    public void setNextHigherLevelFunction(String value) { nextHigherLevelFunction.set(value == null ? "" : value); }
    public StringProperty nextHigherLevelFunctionProperty() { return nextHigherLevelFunction; }

    public String getFocusElementFunctionRequirement() { return focusElementFunctionRequirement.get(); }
    public void setFocusElementFunctionRequirement(String value) { focusElementFunctionRequirement.set(value == null ? "" : value); }
    public StringProperty focusElementFunctionRequirementProperty() { return focusElementFunctionRequirement; }

    public String getNextLowerLevelFunctionRequirementOrCharacteristic() { return nextLowerLevelFunctionRequirementOrCharacteristic.get(); }
    /**
     * An explicit value, including "", replaces any auto-filled text. A later Item change then
     * refills it only if the value is blank.
     */
    public void setNextLowerLevelFunctionRequirementOrCharacteristic(String value) { nextLowerLevelFunctionRequirementOrCharacteristic.set(value == null ? "" : value); }
    public StringProperty nextLowerLevelFunctionRequirementOrCharacteristicProperty() { return nextLowerLevelFunctionRequirementOrCharacteristic; }

    public String getNextHigherLevelText() { return nextHigherLevelText.get(); }
    /**
     * Display text alone. It does not change nextHigherLevel.
     */
    public void setNextHigherLevelText(String value) { nextHigherLevelText.set(value == null ? "" : value); }
    public StringProperty nextHigherLevelTextProperty() { return nextHigherLevelText; }

    public String getFocusElementText() { return focusElementText.get(); }
    public void setFocusElementText(String value) { focusElementText.set(value == null ? "" : value); }
    public StringProperty focusElementTextProperty() { return focusElementText; }

    public String getNextLowerLevelOrCharacteristicText() { return nextLowerLevelOrCharacteristicText.get(); }
    public void setNextLowerLevelOrCharacteristicText(String value) { nextLowerLevelOrCharacteristicText.set(value == null ? "" : value); }
    public StringProperty nextLowerLevelOrCharacteristicTextProperty() { return nextLowerLevelOrCharacteristicText; }

    public String getFailureEffect() { return failureEffect.get(); }
    public void setFailureEffect(String value) { failureEffect.set(value == null ? "" : value); }
    public StringProperty failureEffectProperty() { return failureEffect; }

    public Severity getSeverity() { return severity.get(); }
    /**
     * A null here clears the rating. No other property reacts to it.
     */
    public void setSeverity(Severity value) { severity.set(value); }
    public ObjectProperty<Severity> severityProperty() { return severity; }

    public String getFailureMode() { return failureMode.get(); }
    public void setFailureMode(String value) { failureMode.set(value == null ? "" : value); }
    public StringProperty failureModeProperty() { return failureMode; }

    public String getFailureCause() { return failureCause.get(); }
    public void setFailureCause(String value) { failureCause.set(value == null ? "" : value); }
    public StringProperty failureCauseProperty() { return failureCause; }

    public String getPreventionControl() { return preventionControl.get(); }
    public void setPreventionControl(String value) { preventionControl.set(value == null ? "" : value); }
    public StringProperty preventionControlProperty() { return preventionControl; }

    public Occurrence getOccurrence() { return occurrence.get(); }
    public void setOccurrence(Occurrence value) { occurrence.set(value); }
    public ObjectProperty<Occurrence> occurrenceProperty() { return occurrence; }

    public String getDetectionControl() { return detectionControl.get(); }
    public void setDetectionControl(String value) { detectionControl.set(value == null ? "" : value); }
    public StringProperty detectionControlProperty() { return detectionControl; }

    public Detection getDetection() { return detection.get(); }
    public void setDetection(Detection value) { detection.set(value); }
    public ObjectProperty<Detection> detectionProperty() { return detection; }

    public ActionPriority getActionPriority() { return actionPriority.get(); }
    /**
     * Stored as given and not checked against the severity, occurrence and detection ratings.
     */
    public void setActionPriority(ActionPriority value) { actionPriority.set(value); }
    public ObjectProperty<ActionPriority> actionPriorityProperty() { return actionPriority; }

    public String getFilterCode() { return filterCode.get(); }
    public void setFilterCode(String value) { filterCode.set(value == null ? "" : value); }
    public StringProperty filterCodeProperty() { return filterCode; }

    public String getPreventiveAction() { return preventiveAction.get(); }
    public void setPreventiveAction(String value) { preventiveAction.set(value == null ? "" : value); }
    public StringProperty preventiveActionProperty() { return preventiveAction; }

    public String getDetectionAction() { return detectionAction.get(); }
    public void setDetectionAction(String value) { detectionAction.set(value == null ? "" : value); }
    public StringProperty detectionActionProperty() { return detectionAction; }

    public String getResponsiblePerson() { return responsiblePerson.get(); }
    public void setResponsiblePerson(String value) { responsiblePerson.set(value == null ? "" : value); }
    public StringProperty responsiblePersonProperty() { return responsiblePerson; }

    public LocalDate getTargetCompletionDate() { return targetCompletionDate.get(); }
    /**
     * Null clears the target date. No ordering against completionDate is enforced.
     */
    public void setTargetCompletionDate(LocalDate value) { targetCompletionDate.set(value); }
    public ObjectProperty<LocalDate> targetCompletionDateProperty() { return targetCompletionDate; }

    public DfmeaStatus getStatus() { return status.get(); }
    /**
     * Any status can be set at any time. This class does not limit status changes.
     */
    public void setStatus(DfmeaStatus value) { status.set(value); }
    public ObjectProperty<DfmeaStatus> statusProperty() { return status; }

    public String getActionTakenEvidence() { return actionTakenEvidence.get(); }
    public void setActionTakenEvidence(String value) { actionTakenEvidence.set(value == null ? "" : value); }
    public StringProperty actionTakenEvidenceProperty() { return actionTakenEvidence; }

    public LocalDate getCompletionDate() { return completionDate.get(); }
    public void setCompletionDate(LocalDate value) { completionDate.set(value); }
    public ObjectProperty<LocalDate> completionDateProperty() { return completionDate; }

    public Severity getCurrentSeverity() { return currentSeverity.get(); }
    public void setCurrentSeverity(Severity value) { currentSeverity.set(value); }
    public ObjectProperty<Severity> currentSeverityProperty() { return currentSeverity; }

    public Occurrence getCurrentOccurrence() { return currentOccurrence.get(); }
    public void setCurrentOccurrence(Occurrence value) { currentOccurrence.set(value); }
    public ObjectProperty<Occurrence> currentOccurrenceProperty() { return currentOccurrence; }

    public Detection getCurrentDetection() { return currentDetection.get(); }
    public void setCurrentDetection(Detection value) { currentDetection.set(value); }
    public ObjectProperty<Detection> currentDetectionProperty() { return currentDetection; }

    public ActionPriority getCurrentActionPriority() { return currentActionPriority.get(); }
    public void setCurrentActionPriority(ActionPriority value) { currentActionPriority.set(value); }
    public ObjectProperty<ActionPriority> currentActionPriorityProperty() { return currentActionPriority; }

    public String getRemarks() { return remarks.get(); }
    public void setRemarks(String value) { remarks.set(value == null ? "" : value); }
    public StringProperty remarksProperty() { return remarks; }

    /**
     * Rows are equal only when they share the same UUID. Two rows built separately with identical
     * column values are not equal, because each gets its own random id.
     */
    @Override public boolean equals(Object other){ if(this==other) return true; if(!(other instanceof DfmeaRow that)) return false; return Objects.equals(getId(), that.getId()); }
    /**
     * Uses only the id, to match equals, so rows keep a stable hash in sets and maps even while
     * their editable columns change.
     */
    @Override public int hashCode(){ return Objects.hash(getId()); }
}
