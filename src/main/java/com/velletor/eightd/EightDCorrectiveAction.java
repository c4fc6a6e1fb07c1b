/*
 * A JavaFX property bean for one corrective action: its text, the responsible person, and target
 * and implementation dates. Each getter and setter delegates to a final property, and the
 * xxxProperty accessors return those same objects so UI controls can bind to them. Setters store
 * values unchanged, nulls included.
 */
package com.velletor.eightd;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EightDCorrectiveAction {
    /**
     * Text fields start as empty strings, and each property records this object as its bean and
     * the field name as its name.
     */
    private final StringProperty action = new SimpleStringProperty(this, "action", "");
    private final StringProperty responsiblePerson = new SimpleStringProperty(this, "responsiblePerson", "");
    /**
     * Dates start as null until a value is chosen.
     */
    private final ObjectProperty<LocalDate> targetDate = new SimpleObjectProperty<>(this, "targetDate", null);
    private final ObjectProperty<LocalDate> implementationDate = new SimpleObjectProperty<>(this, "implementationDate", null);

    public String getAction() {
        return action.get();
    }

    public void setAction(String value) {
        action.set(value);
    }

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
}
