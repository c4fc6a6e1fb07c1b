/*
 * A JavaFX property bean for one row of a containment inventory table: a location, three integer
 * quantities, the lot checked, who is responsible, and a flag marking a totals row. Getters and
 * setters delegate to final properties, and the xxxProperty accessors expose those properties
 * directly for binding. The setters keep two rules: quantities are clamped to zero or more, and
 * the lot and responsible texts are stored as an empty string instead of null.
 */
package com.velletor.eightd;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EightDContainmentInventoryRow {
    private final StringProperty location = new SimpleStringProperty(this, "location", "");
    private final IntegerProperty potentialQty = new SimpleIntegerProperty(this, "potentialQty", 0);
    private final IntegerProperty qtyFound = new SimpleIntegerProperty(this, "qtyFound", 0);
    private final IntegerProperty suspectQty = new SimpleIntegerProperty(this, "suspectQty", 0);
    private final StringProperty lotChecked = new SimpleStringProperty(this, "lotChecked", "");
    private final StringProperty responsible = new SimpleStringProperty(this, "responsible", "");
    /**
     * Marks a summary row rather than a location row; it stays false unless it is passed to the
     * two-argument constructor or set later.
     */
    private final BooleanProperty totalRow = new SimpleBooleanProperty(this, "totalRow", false);

    public EightDContainmentInventoryRow() {
    }

    /**
     * The location goes through setLocation, which does not replace null, so a null location stays
     * null.
     */
    public EightDContainmentInventoryRow(String location) {
        setLocation(location);
    }

    public EightDContainmentInventoryRow(String location, boolean totalRow) {
        setLocation(location);
        setTotalRow(totalRow);
    }

    public String getLocation() {
        return location.get();
    }

    public void setLocation(String value) {
        location.set(value);
    }

    public StringProperty locationProperty() {
        return location;
    }

    public int getPotentialQty() {
        return potentialQty.get();
    }

    public void setPotentialQty(int value) {
        // Negative input is clamped, so setPotentialQty(-5) stores 0 while 7 stores 7; a write
        // through potentialQtyProperty() or a binding skips this clamp.
        potentialQty.set(Math.max(0, value));
    }

    public IntegerProperty potentialQtyProperty() {
        return potentialQty;
    }

    public int getQtyFound() {
        return qtyFound.get();
    }

    public void setQtyFound(int value) {
        qtyFound.set(Math.max(0, value));
    }

    public IntegerProperty qtyFoundProperty() {
        return qtyFound;
    }

    public int getSuspectQty() {
        return suspectQty.get();
    }

    public void setSuspectQty(int value) {
        suspectQty.set(Math.max(0, value));
    }

    public IntegerProperty suspectQtyProperty() {
        return suspectQty;
    }

    public String getLotChecked() {
        return lotChecked.get();
    }

    public void setLotChecked(String value) {
        // Null becomes an empty string, so after this setter getLotChecked returns "" rather than
        // null.
        lotChecked.set(value == null ? "" : value);
    }

    public StringProperty lotCheckedProperty() {
        return lotChecked;
    }

    public String getResponsible() {
        return responsible.get();
    }

    public void setResponsible(String value) {
        responsible.set(value == null ? "" : value);
    }

    public StringProperty responsibleProperty() {
        return responsible;
    }

    public boolean isTotalRow() {
        return totalRow.get();
    }

    public void setTotalRow(boolean value) {
        totalRow.set(value);
    }

    public BooleanProperty totalRowProperty() {
        return totalRow;
    }
}
