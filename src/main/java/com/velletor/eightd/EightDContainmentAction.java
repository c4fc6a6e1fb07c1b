/*
 * A JavaFX property bean for one containment action row: the action text, who is responsible,
 * target and implementation dates, how the action was verified, and contained and rejected
 * quantities. Each getter and setter delegates to a final property, and each xxxProperty accessor
 * returns that same object, so table cells or bindings attached to it see every later set. Setters
 * store what they are given, with no trimming and no null check.
 */
package com.velletor.eightd;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EightDContainmentAction {
    /**
     * Each property is created with this object as its bean and the field name as its property
     * name; text fields start as empty strings rather than null.
     */
    private final StringProperty action = new SimpleStringProperty(this, "action", "");
    private final StringProperty responsiblePerson = new SimpleStringProperty(this, "responsiblePerson", "");
    /**
     * Both dates start as null, meaning not yet set.
     */
    private final ObjectProperty<LocalDate> targetDate = new SimpleObjectProperty<>(this, "targetDate", null);
    private final ObjectProperty<LocalDate> implementationDate = new SimpleObjectProperty<>(this, "implementationDate", null);
    private final StringProperty verificationMethod = new SimpleStringProperty(this, "verificationMethod", "");
    /**
     * Quantities are kept as free text, so nothing here checks that they are numbers or that they
     * are not negative.
     */
    private final StringProperty qtyContained = new SimpleStringProperty(this, "qtyContained", "");
    private final StringProperty qtyRejected = new SimpleStringProperty(this, "qtyRejected", "");

    public String getAction() {
        return action.get();
    }

    public void setAction(String value) {
        action.set(value);
    }

    /**
     * Returns the live property, not a copy, so binding it to a control makes edits in either
     * direction update this row.
     */
    public StringProperty actionProperty() {
        return action;
    }

    public String getResponsiblePerson() {
        return responsiblePerson.get();
    }

    public void setResponsiblePerson(String value) {
        responsiblePerson.set(value);
    }

    public StringProperty responsiblePersonProperty() {
        return responsiblePerson;
    }

    public LocalDate getTargetDate() {
        return targetDate.get();
    }

    public void setTargetDate(LocalDate value) {
        targetDate.set(value);
    }

    public ObjectProperty<LocalDate> targetDateProperty() {
        return targetDate;
    }

    public LocalDate getImplementationDate() {
        return implementationDate.get();
    }

    public void setImplementationDate(LocalDate value) {
        implementationDate.set(value);
    }

    public ObjectProperty<LocalDate> implementationDateProperty() {
        return implementationDate;
    }

    public String getVerificationMethod() {
        return verificationMethod.get();
    }

    public void setVerificationMethod(String value) {
        verificationMethod.set(value);
    }

    public StringProperty verificationMethodProperty() {
        return verificationMethod;
    }

    public String getQtyContained() {
        return qtyContained.get();
    }

    public void setQtyContained(String value) {
        qtyContained.set(value);
    }

    public StringProperty qtyContainedProperty() {
        return qtyContained;
    }

    public String getQtyRejected() {
        return qtyRejected.get();
    }

    public void setQtyRejected(String value) {
        qtyRejected.set(value);
    }

    public StringProperty qtyRejectedProperty() {
        return qtyRejected;
    }
}
