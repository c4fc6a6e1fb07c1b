/*
 * Models one node of a product tree with JavaFX properties for id, part number, description,
 * function and type, plus three observable lists for child items, characteristics and
 * requirements. The add methods drop null arguments, but the lists themselves are returned
 * directly, so callers holding them can add or remove entries without that check. As in
 * Characteristic, equality and hashing rest on the id, so removal from the lists and membership in
 * hash collections follow ids rather than object identity.
 */
package com.velletor.item;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A node in a product tree, the product-side twin of ProcessItem. Children, characteristics and
 * requirements live in observable lists. Equality and hashing use only the id.
 */
public class Item {

    /**
     * Starts as a random UUID, so every new item is distinct until setId gives it another id.
     */
    private final StringProperty id =
            new SimpleStringProperty(this, "id", UUID.randomUUID().toString());

    private final StringProperty partNumber =
            new SimpleStringProperty(this, "partNumber", "");

    private final StringProperty description =
            new SimpleStringProperty(this, "description", "");

    private final StringProperty function =
            new SimpleStringProperty(this, "function", "");

    // Callers treat a null type as PART, so PART is also the starting type.
    private final ObjectProperty<ItemType> type =
            new SimpleObjectProperty<>(this, "type", ItemType.PART);

    /**
     * Holds only direct children; deeper levels live in each child's own list.
     */
    private final ObservableList<Item> children =
            FXCollections.observableArrayList();

    private final ObservableList<Characteristic> characteristics =
            FXCollections.observableArrayList();

    private final ObservableList<ProductRequirement> requirements =
            FXCollections.observableArrayList();

    public Item() {}

    // ---- ID property/getters ----
    public String getId() { return id.get(); }
    /**
     * A null or blank id is replaced by a fresh UUID rather than stored, so getId never returns
     * null or blank.
     */
    public void setId(String v) { id.set(v != null && !v.isBlank() ? v : UUID.randomUUID().toString()); }

    // ---- Part number property/getters ----
    public StringProperty partNumberProperty() { return partNumber; }
    public String getPartNumber() { return partNumber.get(); }
    /**
     * Null becomes the empty string here and in the description and function setters.
     */
    public void setPartNumber(String v) { partNumber.set(v == null ? "" : v); }

    // ---- Description property/getters ----
    public StringProperty descriptionProperty() { return description; }
    public String getDescription() { return description.get(); }
    public void setDescription(String v) { description.set(v == null ? "" : v); }

    // ---- Function property/getters ----
    public StringProperty functionProperty() { return function; }
    public String getFunction() { return function.get(); }
    public void setFunction(String v) { function.set(v == null ? "" : v); }

    // ---- Type property/getters ----
    public ItemType getType() { return type.get(); }
    /**
     * Unlike the string setters, null is stored as is.
     */
    public void setType(ItemType v) { type.set(v); }

    // ---- Children operations ----
    public ObservableList<Item> getChildren() { return children; }
    public void addChild(Item child) { if (child != null) children.add(child); }
    /**
     * Matches through equals, that is by id.
     */
    public boolean removeChild(Item child) { return children.remove(child); }
    /**
     * Detaches the direct children only; their own subtrees are left untouched.
     */
    public void clearChildren() { children.clear(); }

    // ---- Characteristics operations ----
    public ObservableList<Characteristic> getCharacteristics() { return characteristics; }
    public void addCharacteristic(Characteristic c) { if (c != null) characteristics.add(c); }
    /**
     * Matches by id through equals, so a different object that carries the same id is removed too.
     */
    public boolean removeCharacteristic(Characteristic c) { return characteristics.remove(c); }
    public void clearCharacteristics() { characteristics.clear(); }

    // ---- Requirements operations ----
    public ObservableList<ProductRequirement> getRequirements() { return requirements; }
    public void addRequirement(ProductRequirement r) { if (r != null) requirements.add(r); }
    public void clearRequirements() { requirements.clear(); }

    @Override
    public String toString() {
        // Returns the description, which is the empty string rather than null when it was never
        // set.
        return getDescription();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Item other)) return false;
        // Compares ids only, the same rule that removeChild relies on.
        return Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
