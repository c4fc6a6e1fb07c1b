/*
 * Holds one checklist row as JavaFX properties: its answer, notes, responsible person, dates,
 * required flag and an optional link to a parent item by id. Derived checks sort the answer into
 * the groups the checklist counts: answered, acceptable, needing action, pending, late, and having
 * any recorded progress. The parent link is a plain id string and is resolved by code that holds
 * the whole item list. Equality and hashing use only the id.
 */
package com.velletor.project;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ApqpChecklistItem {

    /**
     * Starts as a random UUID so each new item has its own identity before any stored id is
     * applied.
     */
    private final StringProperty id =
            new SimpleStringProperty(this, "id", UUID.randomUUID().toString());

    /**
     * Defaults to 0; it is the first sort key when items are ordered for output, with the item
     * number breaking ties.
     */
    private final IntegerProperty sequence =
            new SimpleIntegerProperty(this, "sequence", 0);

    private final StringProperty itemNumber =
            new SimpleStringProperty(this, "itemNumber", "");

    private final StringProperty text =
            new SimpleStringProperty(this, "text", "");

    private final ObjectProperty<ApqpChecklistAnswer> answer =
            new SimpleObjectProperty<>(this, "answer", ApqpChecklistAnswer.NOT_ANSWERED);

    private final StringProperty commentsOrRequiredActions =
            new SimpleStringProperty(this, "commentsOrRequiredActions", "");

    private final StringProperty responsiblePerson =
            new SimpleStringProperty(this, "responsiblePerson", "");

    private final ObjectProperty<LocalDate> targetOrCompletionDate =
            new SimpleObjectProperty<>(this, "targetOrCompletionDate", null);

    private final ObjectProperty<LocalDate> completedDate =
            new SimpleObjectProperty<>(this, "completedDate", null);

    /**
     * Items are required by default, so they count toward totals, completion and status unless
     * switched off.
     */
    private final BooleanProperty required =
            new SimpleBooleanProperty(this, "required", true);

    /**
     * Empty means no parent; the setter turns null into empty so reads through it stay non-null.
     */
    private final StringProperty parentItemId =
            new SimpleStringProperty(this, "parentItemId", "");

    public StringProperty idProperty() {
        return id;
    }

    public String getId() {
        return id.get();
    }

    /**
     * A null or blank id is replaced with a fresh random UUID, so the id is never empty.
     */
    public void setId(String value) {
        id.set(value == null || value.isBlank()
                ? UUID.randomUUID().toString()
                : value);
    }

    public IntegerProperty sequenceProperty() {
        return sequence;
    }

    public int getSequence() {
        return sequence.get();
    }

    public void setSequence(int value) {
        sequence.set(value);
    }

    public StringProperty itemNumberProperty() {
        return itemNumber;
    }

    public String getItemNumber() {
        return itemNumber.get();
    }

    public void setItemNumber(String value) {
        itemNumber.set(value);
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String value) {
        text.set(value);
    }

    public ObjectProperty<ApqpChecklistAnswer> answerProperty() {
        return answer;
    }

    public ApqpChecklistAnswer getAnswer() {
        return answer.get();
    }

    /**
     * Null is stored as NOT_ANSWERED, so clearing an answer reads back as unanswered rather than
     * null.
     */
    public void setAnswer(ApqpChecklistAnswer value) {
        answer.set(value == null ? ApqpChecklistAnswer.NOT_ANSWERED : value);
    }

    public StringProperty commentsOrRequiredActionsProperty() {
        return commentsOrRequiredActions;
    }

    public String getCommentsOrRequiredActions() {
        return commentsOrRequiredActions.get();
    }

    public void setCommentsOrRequiredActions(String value) {
        commentsOrRequiredActions.set(value);
    }

    public StringProperty responsiblePersonProperty() {
        return responsiblePerson;
    }

    public String getResponsiblePerson() {
        return responsiblePerson.get();
    }

    public void setResponsiblePerson(String value) {
        responsiblePerson.set(value);
    }

    public ObjectProperty<LocalDate> targetOrCompletionDateProperty() {
        return targetOrCompletionDate;
    }

    public LocalDate getTargetOrCompletionDate() {
        return targetOrCompletionDate.get();
    }

    public void setTargetOrCompletionDate(LocalDate value) {
        targetOrCompletionDate.set(value);
    }

    public ObjectProperty<LocalDate> completedDateProperty() {
        return completedDate;
    }

    public LocalDate getCompletedDate() {
        return completedDate.get();
    }

    public void setCompletedDate(LocalDate value) {
        completedDate.set(value);
    }

    public BooleanProperty requiredProperty() {
        return required;
    }

    public boolean isRequired() {
        return required.get();
    }

    public void setRequired(boolean value) {
        required.set(value);
    }

    public StringProperty parentItemIdProperty() {
        return parentItemId;
    }

    public String getParentItemId() {
        return parentItemId.get();
    }

    public void setParentItemId(String value) {
        parentItemId.set(value == null ? "" : value);
    }

    /**
     * The null check covers a null written straight through answerProperty, which skips the
     * setter's default.
     */
    public boolean isAnswered() {
        return getAnswer() != null
                && getAnswer() != ApqpChecklistAnswer.NOT_ANSWERED;
    }

    /**
     * N/A counts as acceptable alongside YES, so a requirement that does not apply does not hold
     * back completion.
     */
    public boolean isAcceptable() {
        return getAnswer() == ApqpChecklistAnswer.YES
                || getAnswer() == ApqpChecklistAnswer.NOT_APPLICABLE;
    }

    /**
     * Only a NO answer needs action; an unanswered item is pending instead.
     */
    public boolean requiresAction() {
        return getAnswer() == ApqpChecklistAnswer.NO;
    }

    /**
     * A NO answer counts as answered, so it is neither pending nor acceptable.
     */
    public boolean isPending() {
        return !isAnswered();
    }

    /**
     * Late only when the item is required, has a target date, today by the system clock is
     * strictly after that date, and the answer is neither YES nor N/A; on the target day itself
     * the item is not late, from the next day on it is.
     */
    public boolean isLate() {
        LocalDate targetDate = getTargetOrCompletionDate();

        return isRequired()
                && targetDate != null
                && LocalDate.now().isAfter(targetDate)
                && !isAcceptable();
    }

    /**
     * True when anything at all has been recorded, even with no answer, such as only a responsible
     * person or only a completion date; null and blank strings count as nothing recorded.
     */
    public boolean hasProgress() {
        return isAnswered()
                || !Objects.toString(getCommentsOrRequiredActions(), "").isBlank()
                || !Objects.toString(getResponsiblePerson(), "").isBlank()
                || getTargetOrCompletionDate() != null
                || getCompletedDate() != null;
    }

    @Override
    public String toString() {
        // The item number and a space prefix the text only when the number is non-blank, e.g.
        // "1.2" with "Check drawings" gives "1.2 Check drawings".
        return (Objects.toString(getItemNumber(), "").isBlank() ? "" : getItemNumber() + " ")
                + Objects.toString(getText(), "");
    }

    /**
     * Two items with the same id are equal whatever their other fields hold; changing the id
     * through setId changes both equality and hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ApqpChecklistItem other)) {
            return false;
        }

        return Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
