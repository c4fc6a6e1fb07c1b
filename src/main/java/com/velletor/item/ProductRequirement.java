package com.velletor.item;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A customer requirement on a product item. The percent is this requirement's share (0..1) of the
 * owner's total customer importance; the product tree window recomputes it.
 */
public class ProductRequirement {

    private final StringProperty id =
            new SimpleStringProperty(this, "id", UUID.randomUUID().toString());

    private final StringProperty description =
            new SimpleStringProperty(this, "description", "");

    private final StringProperty specification =
            new SimpleStringProperty(this, "specification", "");

    private final StringProperty tolerance =
            new SimpleStringProperty(this, "tolerance", "");

    // The window offers the scale 1 to 5; a new requirement starts at the bottom of it.
    private final IntegerProperty customerImportance =
            new SimpleIntegerProperty(this, "customerImportance", 1);

    private final DoubleProperty percent =
            new SimpleDoubleProperty(this, "percent", 0.0);

    public ProductRequirement() {}

    // ---- id property/getters ----
    public String getId() { return id.get(); }
    /**
     * A null or blank id gets a fresh UUID.
     */
    public void setId(String v) { id.set(v != null && !v.isBlank() ? v : UUID.randomUUID().toString()); }

    // ---- description property/getters ----
    public StringProperty descriptionProperty() { return description; }
    public String getDescription() { return description.get(); }
    public void setDescription(String v) { description.set(v == null ? "" : v); }

    // ---- specification property/getters ----
    public StringProperty specificationProperty() { return specification; }
    public String getSpecification() { return specification.get(); }
    public void setSpecification(String v) { specification.set(v == null ? "" : v); }

    // ---- tolerance property/getters ----
    public StringProperty toleranceProperty() { return tolerance; }
    public String getTolerance() { return tolerance.get(); }
    public void setTolerance(String v) { tolerance.set(v == null ? "" : v); }

    // ---- customer importance property/getters ----
    public IntegerProperty customerImportanceProperty() { return customerImportance; }
    public int getCustomerImportance() { return customerImportance.get(); }
    public void setCustomerImportance(int v) { customerImportance.set(v); }

    // ---- percent property/getters ----
    public DoubleProperty percentProperty() { return percent; }
    public double getPercent() { return percent.get(); }
    public void setPercent(double v) { percent.set(v); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProductRequirement that)) return false;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
