/*
 * A JavaFX property bean for one event in a problem timeline: when it happened, what happened, who
 * was involved and where. Getters and setters pass straight through to final properties, which the
 * xxxProperty accessors expose for binding, and no value is checked.
 */
package com.velletor.eightd;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EightDEvent {
    /**
     * The date starts as null, while the three text fields start as empty strings.
     */
    private final ObjectProperty<LocalDate> date = new SimpleObjectProperty<>(this, "date", null);
    private final StringProperty description = new SimpleStringProperty(this, "description", "");
    private final StringProperty who = new SimpleStringProperty(this, "who", "");
    private final StringProperty where = new SimpleStringProperty(this, "where", "");

    public LocalDate getDate() {
        return date.get();
    }

    public void setDate(LocalDate value) {
        date.set(value);
    }

    public ObjectProperty<LocalDate> dateProperty() {
        return date;
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String value) {
        description.set(value);
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public String getWho() {
        return who.get();
    }

    public void setWho(String value) {
        who.set(value);
    }

    public StringProperty whoProperty() {
        return who;
    }

    public String getWhere() {
        return where.get();
    }

    public void setWhere(String value) {
        where.set(value);
    }

    /**
     * Returns the live property, so edits made through a bound control go directly into this
     * event.
     */
    public StringProperty whereProperty() {
        return where;
    }
}
