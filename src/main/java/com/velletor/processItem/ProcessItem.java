/*
 * Represents one node of a process tree, with JavaFX properties for its description, function,
 * process type, Ishikawa category, time, distance, process category and value category. Each node
 * owns an observable list of child items, which forms the hierarchy, and an observable list of
 * Parameter characteristics; UI code can listen to these lists and properties directly. Identity
 * rests on the id alone, a random UUID made per instance unless replaced through setId, so equals
 * and hashCode ignore content.
 */
package com.velletor.processItem;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ProcessItem {

    private final StringProperty id =
            new SimpleStringProperty(this, "id", UUID.randomUUID().toString());

    private final StringProperty description =
            new SimpleStringProperty(this, "description", "");

    private final StringProperty function =
            new SimpleStringProperty(this, "function", "");

    /**
     * New items start as an operation type with the method Ishikawa category, operation process
     * category, VA value category and zero time and distance.
     */
    private final ObjectProperty<ProcessType> type =
            new SimpleObjectProperty<>(this, "type", ProcessType.OPERATION);

    // Categoria Ishikawa do item
    private final ObjectProperty<Ishikawa> ishikawa =
            new SimpleObjectProperty<>(this, "ishikawa", Ishikawa.METHOD);

    private final DoubleProperty time =
            new SimpleDoubleProperty(this, "time", 0.0);

    private final DoubleProperty distance =
            new SimpleDoubleProperty(this, "distance", 0.0);

    private final ObjectProperty<ProcessCategory> category =
            new SimpleObjectProperty<>(this, "category", ProcessCategory.OPERATION);

    private final ObjectProperty<ValueCategory> valueCategory =
            new SimpleObjectProperty<>(this, "valueCategory", ValueCategory.VA);

    private final ObservableList<ProcessItem> children =
            FXCollections.observableArrayList();

    private final ObservableList<Parameter> parameters =
            FXCollections.observableArrayList();

    public ProcessItem() {}

    /**
     * A null type or Ishikawa falls back to the field defaults; the plain setters below apply no
     * such fallback and store null as given.
     */
    public ProcessItem(String description, String function, ProcessType type, Ishikawa ishikawa) {
        setDescription(description);
        setFunction(function);
        setType(type == null ? ProcessType.OPERATION : type);
        setIshikawa(ishikawa == null ? Ishikawa.METHOD : ishikawa);
    }

    // ---- ID property/getters ----
    public StringProperty idProperty() { return id; }
    public String getId() { return id.get(); }
    /**
     * A null or blank id is replaced by a new UUID, keeping the id non-empty for equality.
     */
    public void setId(String v) { id.set(v != null && !v.isBlank() ? v : UUID.randomUUID().toString()); }

    // ---- Description property/getters ----
    public StringProperty descriptionProperty() { return description; }
    public String getDescription() { return description.get(); }
    public void setDescription(String v) { description.set(v == null ? "" : v); }

    // ---- Function property/getters ----
    public StringProperty functionProperty() { return function; }
    public String getFunction() { return function.get(); }
    public void setFunction(String v) { function.set(v == null ? "" : v); }

    // ---- Type property/getters ----
    public ObjectProperty<ProcessType> typeProperty() { return type; }
    public ProcessType getType() { return type.get(); }
    public void setType(ProcessType v) { type.set(v); }

    // ---- Ishikawa property/getters ----
    public ObjectProperty<Ishikawa> ishikawaProperty() { return ishikawa; }
    public Ishikawa getIshikawa() { return ishikawa.get(); }
    public void setIshikawa(Ishikawa i) { ishikawa.set(i); }

    // ---- Time property/getters ----
    public DoubleProperty timeProperty() { return time; }
    public double getTime() { return time.get(); }
    public void setTime(double v) { time.set(v); }

    // ---- Distance property/getters ----
    public DoubleProperty distanceProperty() { return distance; }
    public double getDistance() { return distance.get(); }
    public void setDistance(double v) { distance.set(v); }

    // ---- Category property/getters ----
    public ObjectProperty<ProcessCategory> categoryProperty() { return category; }
    public ProcessCategory getCategory() { return category.get(); }
    public void setCategory(ProcessCategory c) { category.set(c); }

    // ---- Value category property/getters ----
    public ObjectProperty<ValueCategory> valueCategoryProperty() { return valueCategory; }
    public ValueCategory getValueCategory() { return valueCategory.get(); }
    public void setValueCategory(ValueCategory vc) { valueCategory.set(vc); }

    // ---- Children operations ----
    public ObservableList<ProcessItem> getChildren() { return children; }
    /**
     * Null children are ignored; duplicates are not checked, so the same item can be added twice.
     */
    public void addChild(ProcessItem child) { if (child != null) children.add(child); }
    /**
     * List removal matches by equals, that is by id, so the first item with the same id is removed
     * even if it is a different instance; returns false when none matches.
     */
    public boolean removeChild(ProcessItem child) { return children.remove(child); }
    public void clearChildren() { children.clear(); }

    // ---- Parameters operations ----
    public ObservableList<Parameter> getParameters() { return parameters; }
    /**
     * Null parameters are ignored, as with children.
     */
    public void addParameter(Parameter parameter) { if (parameter != null) parameters.add(parameter); }
    public boolean removeParameter(Parameter parameter) { return parameters.remove(parameter); }
    public void clearParameter() { parameters.clear(); }

    @Override
    public String toString() {
        String d = getDescription();
        return (d == null || d.isBlank()) ? "(item)" : d;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only ids are compared, so a copy with a new id is not equal to its source even when
        // every other field matches.
        if (!(o instanceof ProcessItem other)) return false;
        return Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
