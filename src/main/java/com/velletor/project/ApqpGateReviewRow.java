/*
 * A JavaFX property-backed model of one gate review row: an id, a key and label, a row type that
 * selects how the row is entered, four free string values and an optional date. The setters turn
 * null into an empty string, into TEXT for the type, or into a fresh UUID for the id. Values
 * written straight through the property objects skip that coercion. hasProgress reports whether
 * anything has been entered, and ApqpGateReviewSection combines it over its rows.
 */
package com.velletor.project;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ApqpGateReviewRow {

    /**
     * Starts as a random UUID so every new row already has a distinct id before any loaded id is
     * applied.
     */
    private final StringProperty id = new SimpleStringProperty(this, "id", UUID.randomUUID().toString());
    private final StringProperty key = new SimpleStringProperty(this, "key", "");
    private final StringProperty label = new SimpleStringProperty(this, "label", "");
    /**
     * TEXT is both the starting type and the fallback that setRowType stores for null.
     */
    private final ObjectProperty<ApqpGateReviewRowType> rowType =
            new SimpleObjectProperty<>(this, "rowType", ApqpGateReviewRowType.TEXT);
    private final StringProperty value1 = new SimpleStringProperty(this, "value1", "");
    private final StringProperty value2 = new SimpleStringProperty(this, "value2", "");
    private final StringProperty value3 = new SimpleStringProperty(this, "value3", "");
    private final StringProperty value4 = new SimpleStringProperty(this, "value4", "");
    /**
     * The only field whose null is meaningful: it means no date was entered, and setDateValue
     * stores null as given.
     */
    private final ObjectProperty<LocalDate> dateValue = new SimpleObjectProperty<>(this, "dateValue", null);

    public StringProperty idProperty() {
        return id;
    }

    public String getId() {
        return id.get();
    }

    public void setId(String value) {
        // A null or blank id is replaced by a new random UUID rather than stored, so each blank
        // call yields a different id.
        id.set(value == null || value.isBlank() ? UUID.randomUUID().toString() : value);
    }

    public StringProperty keyProperty() {
        return key;
    }

    public String getKey() {
        return key.get();
    }

    public void setKey(String value) {
        key.set(value == null ? "" : value);
    }

    public StringProperty labelProperty() {
        return label;
    }

    public String getLabel() {
        return label.get();
    }

    public void setLabel(String value) {
        label.set(value == null ? "" : value);
    }

    public ObjectProperty<ApqpGateReviewRowType> rowTypeProperty() {
        return rowType;
    }

    public ApqpGateReviewRowType getRowType() {
        return rowType.get();
    }

    public void setRowType(ApqpGateReviewRowType value) {
        rowType.set(value == null ? ApqpGateReviewRowType.TEXT : value);
    }

    public StringProperty value1Property() {
        return value1;
    }

    public String getValue1() {
        return value1.get();
    }

    public void setValue1(String value) {
        value1.set(value == null ? "" : value);
    }

    public StringProperty value2Property() {
        return value2;
    }

    public String getValue2() {
        return value2.get();
    }

    public void setValue2(String value) {
        value2.set(value == null ? "" : value);
    }

    public StringProperty value3Property() {
        return value3;
    }

    public String getValue3() {
        return value3.get();
    }

    public void setValue3(String value) {
        value3.set(value == null ? "" : value);
    }

    public StringProperty value4Property() {
        return value4;
    }

    public String getValue4() {
        return value4.get();
    }

    public void setValue4(String value) {
        value4.set(value == null ? "" : value);
    }

    public ObjectProperty<LocalDate> dateValueProperty() {
        return dateValue;
    }

    public LocalDate getDateValue() {
        return dateValue.get();
    }

    public void setDateValue(LocalDate value) {
        dateValue.set(value);
    }

    /**
     * Only the four values and the date count; key, label and type are ignored. Text made only of
     * whitespace does not count, so value3 = "  " alone gives false while value3 = "OK" gives
     * true. Objects.toString covers nulls written through the properties directly.
     */
    public boolean hasProgress() {
        return !Objects.toString(getValue1(), "").isBlank()
                || !Objects.toString(getValue2(), "").isBlank()
                || !Objects.toString(getValue3(), "").isBlank()
                || !Objects.toString(getValue4(), "").isBlank()
                || getDateValue() != null;
    }
}
