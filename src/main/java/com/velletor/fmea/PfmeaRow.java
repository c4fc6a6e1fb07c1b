/*
 * Holds one row of a process failure-mode analysis table as a set of JavaFX properties, so that
 * cells can bind to each field and observe it directly. Rows are identified only by a random UUID
 * fixed at construction, and equality and hashing use nothing else. Three of the properties are
 * links to process items, and each link has a matching function-statement text. Listeners
 * registered in the constructor copy an item's function, or a parameter's description, into that
 * text when the link changes and the text is still blank. Setters for text fields turn null into
 * an empty string, while enum, date and link setters store null as given.
 */
package com.velletor.fmea;

import com.velletor.processItem.Parameter;
import com.velletor.processItem.ProcessItem;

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
 * Edits to any property made through its accessor, whether by a setter or by a binding, leave the
 * other fields unchanged, except for the three link-to-function listeners set up in the
 * constructor.
 */
public class PfmeaRow {

    /**
     * Rating on a scale of 1 to 10, with each constant carrying its number, so that a stored
     * integer maps back through fromValue.
     */
    public enum Severity {
        ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), EIGHT(8), NINE(9), TEN(10);
        private final int value;
        Severity(int value) { this.value = value; }
        public int getValue() { return value; }
        /**
         * Linear search over all ten constants; for example, fromValue(7) returns SEVEN, while 0
         * or 11 matches nothing and throws IllegalArgumentException, so callers reading stored
         * numbers must expect that exception.
         */
        public static Severity fromValue(int value) {
            for (Severity it : values()) if (it.value == value) return it;
            throw new IllegalArgumentException("Invalid Severity value: " + value);
        }
    }

    /**
     * Same 1 to 10 scheme and fromValue behaviour as Severity, kept as a separate type so that an
     * occurrence value cannot be assigned to a severity property.
     */
    public enum Occurrence {
        ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), EIGHT(8), NINE(9), TEN(10);
        private final int value;
        Occurrence(int value) { this.value = value; }
        public int getValue() { return value; }
        public static Occurrence fromValue(int value) {
            for (Occurrence it : values()) if (it.value == value) return it;
            throw new IllegalArgumentException("Invalid Occurrence value: " + value);
        }
    }

    /**
     * Same 1 to 10 scheme and lookup as Severity and Occurrence, with its own type for the same
     * reason.
     */
    public enum Detection {
        ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), EIGHT(8), NINE(9), TEN(10);
        private final int value;
        Detection(int value) { this.value = value; }
        public int getValue() { return value; }
        public static Detection fromValue(int value) {
            for (Detection it : values()) if (it.value == value) return it;
            throw new IllegalArgumentException("Invalid Detection value: " + value);
        }
    }

    /**
     * Three-level priority; each constant carries a capitalised display label.
     */
    public enum ActionPriority {
        HIGH("High"),
        MEDIUM("Medium"),
        LOW("Low");

        private final String label;
        ActionPriority(String label) {
            this.label = label;
        }
        /**
         * Returns the display label ("High", "Medium" or "Low"), not the constant name.
         */
        public String getActionPriority() {
            return label;
        }
    }

    /**
     * Tracking states for the row's actions; this class enforces no transitions between them, and
     * any value, or null, can be set at any time.
     */
    public enum PfmeaStatus {
        OPEN, PENDING_DECISION, PENDING_IMPLEMENTATION, COMPLETED, NOT_IMPLEMENTED
    }

    // Header and context
    private final ReadOnlyObjectWrapper<UUID> id = new ReadOnlyObjectWrapper<>(UUID.randomUUID());
    /**
     * Starts at 0, and 0 is also what setIssueNumber(null) stores, so an unset number and a null
     * input cannot be told apart.
     */
    private final IntegerProperty issueNumber = new SimpleIntegerProperty(this, "issueNumber", 0);
    private final StringProperty changeAuthorization = new SimpleStringProperty(this, "changeAuthorization", "");

    // Links to process items (selected analysis context)
    private final ObjectProperty<ProcessItem> nextHigherLevel = new SimpleObjectProperty<>(this, "nextHigherLevel", null);
    private final ObjectProperty<ProcessItem> focusElement = new SimpleObjectProperty<>(this, "focusElement", null);
    /**
     * Typed as Object because it holds either a ProcessItem or a Parameter; the constructor's
     * listener handles only those two types, and any other value is stored without filling in
     * text.
     */
    private final ObjectProperty<Object> nextLowerLevelOrParameter = new SimpleObjectProperty<>(this, "nextLowerLevelOrParameter", null);

    // Function statements
    private final StringProperty nextHigherLevelFunction = new SimpleStringProperty(this, "nextHigherLevelFunction", "");
    private final StringProperty focusElementFunctionRequirement = new SimpleStringProperty(this, "focusElementFunctionRequirement", "");
    private final StringProperty nextLowerLevelFunctionRequirementOrParameter = new SimpleStringProperty(this, "nextLowerLevelFunctionRequirementOrParameter", "");

    // Free text
    private final StringProperty nextHigherLevelText = new SimpleStringProperty(this, "nextHigherLevelText", "");
    private final StringProperty focusElementText = new SimpleStringProperty(this, "focusElementText", "");
    private final StringProperty nextLowerLevelOrParameterText = new SimpleStringProperty(this, "nextLowerLevelOrParameterText", "");

    // Failure analysis
    private final StringProperty failureEffect = new SimpleStringProperty(this, "failureEffect", "");
    /**
     * Null means not yet rated; the same holds for occurrence, detection and the reassessed
     * ratings below.
     */
    private final ObjectProperty<Severity> severity = new SimpleObjectProperty<>(this, "severity", null);
    private final StringProperty failureMode = new SimpleStringProperty(this, "failureMode", "");
    private final StringProperty failureCause = new SimpleStringProperty(this, "failureCause", "");
    private final StringProperty preventionControl = new SimpleStringProperty(this, "preventionControl", "");
    private final ObjectProperty<Occurrence> occurrence = new SimpleObjectProperty<>(this, "occurrence", null);
    private final StringProperty detectionControl = new SimpleStringProperty(this, "detectionControl", "");
    private final ObjectProperty<Detection> detection = new SimpleObjectProperty<>(this, "detection", null);
    /**
     * Stored as set; no listener derives it from severity, occurrence or detection, so callers
     * must keep it consistent themselves.
     */
    private final ObjectProperty<ActionPriority> actionPriority = new SimpleObjectProperty<>(this, "actionPriority", null);
    private final StringProperty filterCode = new SimpleStringProperty(this, "filterCode", "");

    // Actions and tracking
    private final StringProperty preventiveAction = new SimpleStringProperty(this, "preventiveAction", "");
    private final StringProperty detectionAction = new SimpleStringProperty(this, "detectionAction", "");
    private final StringProperty responsiblePerson = new SimpleStringProperty(this, "responsiblePerson", "");
    private final ObjectProperty<LocalDate> targetCompletionDate = new SimpleObjectProperty<>(this, "targetCompletionDate", null);
    /**
     * Starts as null rather than OPEN, so code reading it must handle a row with no status.
     */
    private final ObjectProperty<PfmeaStatus> status = new SimpleObjectProperty<>(this, "status", null);
    private final StringProperty actionTakenEvidence = new SimpleStringProperty(this, "actionTakenEvidence", "");

    // Reassessed ratings (after action)
    private final ObjectProperty<LocalDate> completionDate = new SimpleObjectProperty<>(this, "completionDate", null);
    /**
     * Reassessed values after actions are taken; they are independent of the original ratings
     * above, and both sets can differ or be null.
     */
    private final ObjectProperty<Severity> currentSeverity = new SimpleObjectProperty<>(this, "currentSeverity", null);
    private final ObjectProperty<Occurrence> currentOccurrence = new SimpleObjectProperty<>(this, "currentOccurrence", null);
    private final ObjectProperty<Detection> currentDetection = new SimpleObjectProperty<>(this, "currentDetection", null);
    private final ObjectProperty<ActionPriority> currentActionPriority = new SimpleObjectProperty<>(this, "currentActionPriority", null);
    private final StringProperty remarks = new SimpleStringProperty(this, "remarks", "");

    /**
     * Each listener fills a function text only when a link changes to a non-null value and that
     * text is blank. Text already typed is never overwritten, and clearing a link leaves its text
     * in place. When loading a saved row, setting the link first and the text second ends with the
     * saved text, and the reverse order does too.
     */
    public PfmeaRow() {
        nextHigherLevel.addListener((obs, oldV, newV) -> {
            // The null check covers a null written directly through the property object, which
            // bypasses the setter's conversion of null to "". Example: focus is blank, the link
            // changes to an item whose function is "Weld bracket", and the text becomes "Weld
            // bracket".
            if (newV != null && (getNextHigherLevelFunction() == null || getNextHigherLevelFunction().isBlank())) {
                String f = newV.getFunction();
                setNextHigherLevelFunction(f != null && !f.isBlank() ? f : "");
            }
        });
        focusElement.addListener((obs, oldV, newV) -> {
            if (newV != null && (getFocusElementFunctionRequirement() == null || getFocusElementFunctionRequirement().isBlank())) {
                String f = newV.getFunction();
                setFocusElementFunctionRequirement(f != null && !f.isBlank() ? f : "");
            }
        });
        nextLowerLevelOrParameter.addListener((obs, oldV, newV) -> {
            // Returns early when text exists, so re-linking to another item or parameter keeps the
            // user's wording.
            if (getNextLowerLevelFunctionRequirementOrParameter() != null && !getNextLowerLevelFunctionRequirementOrParameter().isBlank()) {
                return;
            }
            // A process item contributes its function, and a parameter contributes its
            // description; a blank source writes "", which leaves an empty field unchanged.
            if (newV instanceof ProcessItem pi) {
                String f = pi.getFunction();
                setNextLowerLevelFunctionRequirementOrParameter(f != null && !f.isBlank() ? f : "");
            } else if (newV instanceof Parameter p) {
                String d = p.getDescription();
                setNextLowerLevelFunctionRequirementOrParameter(d != null && !d.isBlank() ? d : "");
            }
        });
    }

    // Id
    public UUID getId() { return id.get(); }
    /**
     * Exposes only the read-only view, so outside code can observe the id but cannot replace it.
     */
    public ReadOnlyObjectProperty<UUID> idProperty() { return id.getReadOnlyProperty(); }

    // Issue and change authorization
    public Integer getIssueNumber() { return issueNumber.get(); }
    /**
     * Null becomes 0 because the underlying IntegerProperty holds a primitive int.
     */
    public void setIssueNumber(Integer v) { this.issueNumber.set(v == null ? 0 : v); }
    public IntegerProperty issueNumberProperty() { return issueNumber; }

    public String getChangeAuthorization() { return changeAuthorization.get(); }
    /**
     * Every String setter in this class converts null to "", so getters return non-null unless a
     * null was set through the property object itself.
     */
    public void setChangeAuthorization(String v) { this.changeAuthorization.set(v == null ? "" : v); }
    public StringProperty changeAuthorizationProperty() { return changeAuthorization; }

    // Process links
    public ProcessItem getNextHigherLevel() { return nextHigherLevel.get(); }
    /**
     * Fires the nextHigherLevel listener when the item differs from the current one; setting the
     * same item again does not trigger a refill.
     */
    public void setNextHigherLevel(ProcessItem pi) { this.nextHigherLevel.set(pi); }
    public ObjectProperty<ProcessItem> nextHigherLevelProperty() { return nextHigherLevel; }

    public ProcessItem getFocusElement() { return focusElement.get(); }
    public void setFocusElement(ProcessItem pi) { this.focusElement.set(pi); }
    public ObjectProperty<ProcessItem> focusElementProperty() { return focusElement; }

    public Object getNextLowerLevelOrParameter() { return nextLowerLevelOrParameter.get(); }
    /**
     * Accepts any Object without a type check; only ProcessItem and Parameter values lead to text
     * being filled.
     */
    public void setNextLowerLevelOrParameter(Object v) { this.nextLowerLevelOrParameter.set(v); }
    public ObjectProperty<Object> nextLowerLevelOrParameterProperty() { return nextLowerLevelOrParameter; }

    // Function statements
    public String getNextHigherLevelFunction() { return nextHigherLevelFunction.get(); }
    /**
     * Calling this after a link is set overwrites whatever the link's listener copied in.
     */
    public void setNextHigherLevelFunction(String v) { this.nextHigherLevelFunction.set(v == null ? "" : v); }
    public StringProperty nextHigherLevelFunctionProperty() { return nextHigherLevelFunction; }

    public String getFocusElementFunctionRequirement() { return focusElementFunctionRequirement.get(); }
    public void setFocusElementFunctionRequirement(String v) { this.focusElementFunctionRequirement.set(v == null ? "" : v); }
    public StringProperty focusElementFunctionRequirementProperty() { return focusElementFunctionRequirement; }

    public String getNextLowerLevelFunctionRequirementOrParameter() { return nextLowerLevelFunctionRequirementOrParameter.get(); }
    public void setNextLowerLevelFunctionRequirementOrParameter(String v) { this.nextLowerLevelFunctionRequirementOrParameter.set(v == null ? "" : v); }
    public StringProperty nextLowerLevelFunctionRequirementOrParameterProperty() { return nextLowerLevelFunctionRequirementOrParameter; }

    // Free text
    public String getNextHigherLevelText() { return nextHigherLevelText.get(); }
    public void setNextHigherLevelText(String v) { this.nextHigherLevelText.set(v == null ? "" : v); }
    public StringProperty nextHigherLevelTextProperty() { return nextHigherLevelText; }

    public String getFocusElementText() { return focusElementText.get(); }
    public void setFocusElementText(String v) { this.focusElementText.set(v == null ? "" : v); }
    public StringProperty focusElementTextProperty() { return focusElementText; }

    public String getNextLowerLevelOrParameterText() { return nextLowerLevelOrParameterText.get(); }
    public void setNextLowerLevelOrParameterText(String v) { this.nextLowerLevelOrParameterText.set(v == null ? "" : v); }
    public StringProperty nextLowerLevelOrParameterTextProperty() { return nextLowerLevelOrParameterText; }

    // Failure analysis
    public String getFailureEffect() { return failureEffect.get(); }
    public void setFailureEffect(String v) { this.failureEffect.set(v == null ? "" : v); }
    public StringProperty failureEffectProperty() { return failureEffect; }

    public Severity getSeverity() { return severity.get(); }
    /**
     * Accepts null to clear the rating; no check ties it to currentSeverity.
     */
    public void setSeverity(Severity v) { this.severity.set(v); }
    public ObjectProperty<Severity> severityProperty() { return severity; }

    public String getFailureMode() { return failureMode.get(); }
    public void setFailureMode(String v) { this.failureMode.set(v == null ? "" : v); }
    public StringProperty failureModeProperty() { return failureMode; }

    public String getFailureCause() { return failureCause.get(); }
    public void setFailureCause(String v) { this.failureCause.set(v == null ? "" : v); }
    public StringProperty failureCauseProperty() { return failureCause; }

    public String getPreventionControl() { return preventionControl.get(); }
    public void setPreventionControl(String v) { this.preventionControl.set(v == null ? "" : v); }
    public StringProperty preventionControlProperty() { return preventionControl; }

    public Occurrence getOccurrence() { return occurrence.get(); }
    public void setOccurrence(Occurrence v) { this.occurrence.set(v); }
    public ObjectProperty<Occurrence> occurrenceProperty() { return occurrence; }

    public String getDetectionControl() { return detectionControl.get(); }
    public void setDetectionControl(String v) { this.detectionControl.set(v == null ? "" : v); }
    public StringProperty detectionControlProperty() { return detectionControl; }

    public Detection getDetection() { return detection.get(); }
    public void setDetection(Detection v) { this.detection.set(v); }
    public ObjectProperty<Detection> detectionProperty() { return detection; }

    public ActionPriority getActionPriority() { return actionPriority.get(); }
    /**
     * Stored without any check against the three ratings.
     */
    public void setActionPriority(ActionPriority v) { this.actionPriority.set(v); }
    public ObjectProperty<ActionPriority> actionPriorityProperty() { return actionPriority; }

    public String getFilterCode() { return filterCode.get(); }
    public void setFilterCode(String v) { this.filterCode.set(v == null ? "" : v); }
    public StringProperty filterCodeProperty() { return filterCode; }

    // Actions
    public String getPreventiveAction() { return preventiveAction.get(); }
    public void setPreventiveAction(String v) { this.preventiveAction.set(v == null ? "" : v); }
    public StringProperty preventiveActionProperty() { return preventiveAction; }

    public String getDetectionAction() { return detectionAction.get(); }
    public void setDetectionAction(String v) { this.detectionAction.set(v == null ? "" : v); }
    public StringProperty detectionActionProperty() { return detectionAction; }

    public String getResponsiblePerson() { return responsiblePerson.get(); }
    public void setResponsiblePerson(String v) { this.responsiblePerson.set(v == null ? "" : v); }
    public StringProperty responsiblePersonProperty() { return responsiblePerson; }

    public LocalDate getTargetCompletionDate() { return targetCompletionDate.get(); }
    public void setTargetCompletionDate(LocalDate d) { this.targetCompletionDate.set(d); }
    public ObjectProperty<LocalDate> targetCompletionDateProperty() { return targetCompletionDate; }

    public PfmeaStatus getStatus() { return status.get(); }
    /**
     * No check against dates or evidence; for example, COMPLETED may be set while completionDate
     * is still null.
     */
    public void setStatus(PfmeaStatus v) { this.status.set(v); }
    public ObjectProperty<PfmeaStatus> statusProperty() { return status; }

    public String getActionTakenEvidence() { return actionTakenEvidence.get(); }
    public void setActionTakenEvidence(String v) { this.actionTakenEvidence.set(v == null ? "" : v); }
    public StringProperty actionTakenEvidenceProperty() { return actionTakenEvidence; }

    // Reassessment
    public LocalDate getCompletionDate() { return completionDate.get(); }
    public void setCompletionDate(LocalDate d) { this.completionDate.set(d); }
    public ObjectProperty<LocalDate> completionDateProperty() { return completionDate; }

    public Severity getCurrentSeverity() { return currentSeverity.get(); }
    /**
     * Null means no reassessment yet; it does not fall back to the original severity.
     */
    public void setCurrentSeverity(Severity v) { this.currentSeverity.set(v); }
    public ObjectProperty<Severity> currentSeverityProperty() { return currentSeverity; }

    public Occurrence getCurrentOccurrence() { return currentOccurrence.get(); }
    public void setCurrentOccurrence(Occurrence v) { this.currentOccurrence.set(v); }
    public ObjectProperty<Occurrence> currentOccurrenceProperty() { return currentOccurrence; }

    public Detection getCurrentDetection() { return currentDetection.get(); }
    public void setCurrentDetection(Detection v) { this.currentDetection.set(v); }
    public ObjectProperty<Detection> currentDetectionProperty() { return currentDetection; }

    public ActionPriority getCurrentActionPriority() { return currentActionPriority.get(); }
    public void setCurrentActionPriority(ActionPriority v) { this.currentActionPriority.set(v); }
    public ObjectProperty<ActionPriority> currentActionPriorityProperty() { return currentActionPriority; }

    public String getRemarks() { return remarks.get(); }
    public void setRemarks(String v) { this.remarks.set(v == null ? "" : v); }
    public StringProperty remarksProperty() { return remarks; }

    @Override
    public boolean equals(Object o) {
        // Identity only: two rows with identical field values but separate construction have
        // different UUIDs and are unequal.
        if (this == o) return true;
        if (!(o instanceof PfmeaRow that)) return false;
        return Objects.equals(getId(), that.getId());
    }

    /**
     * Hashes the id alone, matching equals, so a row keeps its hash while its fields are edited
     * inside a hash-based collection.
     */
    @Override
    public int hashCode() { return Objects.hash(getId()); }
}
