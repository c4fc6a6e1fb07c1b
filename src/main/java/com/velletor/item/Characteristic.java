/*
 * Holds one characteristic of a product item as JavaFX properties: a text description, four
 * numeric values each paired with its text form, and four independent flags. The numeric setters
 * work in two directions. The double setters format the text from the number, and the text setters
 * clean the typed text and parse the number from that cleaned text, so both forms come from one
 * value. Identity is the id alone, which starts as a random UUID and drives equals and hashCode,
 * so copies that must stay distinct need their own id.
 */
package com.velletor.item;

import java.util.Objects;
import java.util.UUID;

import com.velletor.processItem.Parameter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A product characteristic with a target, two limits and a Cpk. Like processItem.Parameter, whose
 * parsing and formatting it uses, each number is held both as a double and as text, and every
 * setter updates both forms. NaN for the number and "" for the text mean "not set".
 */
public class Characteristic {

    // Stable identifier; equality and hashing are based on it.
    private final StringProperty id =
            new SimpleStringProperty(this, "id", UUID.randomUUID().toString());

    /**
     * Kept non-null through the setter, which turns null into the empty string.
     */
    private final StringProperty description =
            new SimpleStringProperty(this, "description", "");

    private final DoubleProperty targetValue =
            new SimpleDoubleProperty(this, "targetValue", Double.NaN);
    private final DoubleProperty upperLimit =
            new SimpleDoubleProperty(this, "upperLimit", Double.NaN);
    private final DoubleProperty lowerLimit =
            new SimpleDoubleProperty(this, "lowerLimit", Double.NaN);
    private final DoubleProperty cpk =
            new SimpleDoubleProperty(this, "cpk", Double.NaN);

    /**
     * Text forms of the four numbers; only the setters below write them, each in the same call
     * that writes the matching number.
     */
    private final StringProperty targetValueText =
            new SimpleStringProperty(this, "targetValueText", "");
    private final StringProperty upperLimitText =
            new SimpleStringProperty(this, "upperLimitText", "");
    private final StringProperty lowerLimitText =
            new SimpleStringProperty(this, "lowerLimitText", "");
    private final StringProperty cpkText =
            new SimpleStringProperty(this, "cpkText", "");

    // Flags
    private final BooleanProperty attribute =
            new SimpleBooleanProperty(this, "attribute", false);

    /**
     * The three critical flags and the attribute flag are stored independently; nothing here links
     * them or derives one from another.
     */
    private final BooleanProperty criticalToSafety =
            new SimpleBooleanProperty(this, "criticalToSafety", false);

    private final BooleanProperty criticalToQuality =
            new SimpleBooleanProperty(this, "criticalToQuality", false);

    private final BooleanProperty criticalToProcess =
            new SimpleBooleanProperty(this, "criticalToProcess", false);

    /**
     * Each new instance draws its own random id, so two freshly built characteristics never
     * compare equal.
     */
    public Characteristic() {}

    // ---- id property/getters ----
    public String getId() { return id.get(); }
    /**
     * A null or blank id is replaced with a fresh UUID, so the id is never empty.
     */
    public void setId(String v) { id.set(v != null && !v.isBlank() ? v : UUID.randomUUID().toString()); }

    // ---- description property/getters ----
    public String getDescription() { return description.get(); }
    public void setDescription(String v) { description.set(v == null ? "" : v); }

    // ---- target value ----
    public double getTargetValue() { return targetValue.get(); }
    /**
     * The text is rebuilt from the number, replacing whatever text was typed before.
     */
    public void setTargetValue(double v) {
        targetValue.set(v);
        targetValueText.set(Parameter.formatNumericText(v));
    }

    public String getTargetValueText() { return targetValueText.get(); }
    public void setTargetValueText(String text) {
        // Parsing reads the sanitized text rather than the raw input, so the stored text and the
        // stored number describe the same value.
        String sanitized = Parameter.sanitizeNumberText(text);
        targetValueText.set(sanitized);
        targetValue.set(Parameter.parseNumber(sanitized));
    }

    // ---- upper limit ----
    public double getUpperLimit() { return upperLimit.get(); }
    /**
     * Same number-first update as setTargetValue.
     */
    public void setUpperLimit(double v) {
        upperLimit.set(v);
        upperLimitText.set(Parameter.formatNumericText(v));
    }

    public String getUpperLimitText() { return upperLimitText.get(); }
    public void setUpperLimitText(String text) {
        // Same text-first update as setTargetValueText.
        String sanitized = Parameter.sanitizeNumberText(text);
        upperLimitText.set(sanitized);
        upperLimit.set(Parameter.parseNumber(sanitized));
    }

    // ---- lower limit ----
    public double getLowerLimit() { return lowerLimit.get(); }
    public void setLowerLimit(double v) {
        lowerLimit.set(v);
        lowerLimitText.set(Parameter.formatNumericText(v));
    }

    public String getLowerLimitText() { return lowerLimitText.get(); }
    public void setLowerLimitText(String text) {
        // Follows the same sanitize-then-parse order, so the lower limit text and number stay
        // paired.
        String sanitized = Parameter.sanitizeNumberText(text);
        lowerLimitText.set(sanitized);
        lowerLimit.set(Parameter.parseNumber(sanitized));
    }

    // ---- cpk ----
    public double getCpk() { return cpk.get(); }
    public void setCpk(double v) {
        cpk.set(v);
        cpkText.set(Parameter.formatNumericText(v));
    }

    public String getCpkText() { return cpkText.get(); }
    /**
     * Cpk text takes the same sanitize-then-parse path as the limits.
     */
    public void setCpkText(String text) {
        String sanitized = Parameter.sanitizeNumberText(text);
        cpkText.set(sanitized);
        cpk.set(Parameter.parseNumber(sanitized));
    }

    // ---- attribute property/getters ----
    public BooleanProperty attributeProperty() { return attribute; }
    public boolean isAttribute() { return attribute.get(); }
    public void setAttribute(boolean v) { attribute.set(v); }

    // ---- criticalToSafety property/getters ----
    public BooleanProperty criticalToSafetyProperty() { return criticalToSafety; }
    public boolean isCriticalToSafety() { return criticalToSafety.get(); }
    public void setCriticalToSafety(boolean v) { criticalToSafety.set(v); }

    // ---- criticalToQuality property/getters ----
    public BooleanProperty criticalToQualityProperty() { return criticalToQuality; }
    public boolean isCriticalToQuality() { return criticalToQuality.get(); }
    public void setCriticalToQuality(boolean v) { criticalToQuality.set(v); }

    // ---- criticalToProcess property/getters ----
    public BooleanProperty criticalToProcessProperty() { return criticalToProcess; }
    public boolean isCriticalToProcess() { return criticalToProcess.get(); }
    public void setCriticalToProcess(boolean v) { criticalToProcess.set(v); }

    @Override
    public String toString() {
        // Blank covers whitespace, so a description made only of spaces also shows the
        // placeholder.
        String d = getDescription();
        return (d == null || d.isBlank()) ? "(characteristic)" : d;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Characteristic that)) return false;
        // Only ids are compared, so two objects with different descriptions or limits but one id
        // are equal. Changing the id with setId while the object sits in a hash set leaves it
        // filed under its old hash.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Hashes the id only, matching equals.
        return Objects.hash(getId());
    }
}
