/*
 * Holds the three values of one verification entry as JavaFX properties. Each value has a getter
 * and a setter that go through the property, plus an accessor that returns the live property, so
 * bound table cells and code calling the setters see the same state.
 */
package com.velletor.eightd;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Observable bean for one D6 effectiveness check: how it was verified, what it showed and when.
 */
public class EightDEffectivenessVerification {
    /**
     * Starts as "" rather than null, so a new entry reads as blank text.
     */
    private final StringProperty method = new SimpleStringProperty(this, "method", "");
    private final StringProperty result = new SimpleStringProperty(this, "result", "");
    // Stays null until set.
    private final ObjectProperty<LocalDate> date = new SimpleObjectProperty<>(this, "date", null);

    public String getMethod() {
        return method.get();
    }

    public void setMethod(String value) {
        method.set(value);
    }

    public StringProperty methodProperty() {
        return method;
    }

    public String getResult() {
        return result.get();
    }

    public void setResult(String value) {
        result.set(value);
    }

    public StringProperty resultProperty() {
        return result;
    }

    public LocalDate getDate() {
        return date.get();
    }

    public void setDate(LocalDate value) {
        date.set(value);
    }

    /**
     * Binding a table column here edits the date in place; setting null clears it.
     */
    public ObjectProperty<LocalDate> dateProperty() {
        return date;
    }
}
