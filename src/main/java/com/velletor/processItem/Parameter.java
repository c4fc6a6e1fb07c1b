/*
 * Models one characteristic of a process item as JavaFX properties for UI binding: a description,
 * a target value with lower and upper limits, and four boolean flags. Each of the three numbers is
 * held twice, as a double and as text, and the setters keep the pair in step. Setting the number
 * formats the text through formatNumericText; setting the text trims it and parses the number
 * through parseNumber. NaN stands for an empty value and pairs with empty text. Identity rests on
 * the id alone, a random UUID unless replaced.
 */
package com.velletor.processItem;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Parameter {

    // Stable identifier; equality and hashing are based on it.
    private final StringProperty id =
            new SimpleStringProperty(this, "id", UUID.randomUUID().toString());

    // Basic fields
    private final StringProperty description =
            new SimpleStringProperty(this, "description", "");

    /**
     * NaN means no value has been entered; it shows as empty text.
     */
    private final DoubleProperty targetValue =
            new SimpleDoubleProperty(this, "targetValue", Double.NaN);
    private final DoubleProperty upperLimit =
            new SimpleDoubleProperty(this, "upperLimit", Double.NaN);
    private final DoubleProperty lowerLimit =
            new SimpleDoubleProperty(this, "lowerLimit", Double.NaN);

    /**
     * Text twin of targetValue, holding the trimmed input as typed, so "1,5" stays "1,5" here
     * while targetValue holds 1.5.
     */
    private final StringProperty targetValueText =
            new SimpleStringProperty(this, "targetValueText", "");
    private final StringProperty upperLimitText =
            new SimpleStringProperty(this, "upperLimitText", "");
    private final StringProperty lowerLimitText =
            new SimpleStringProperty(this, "lowerLimitText", "");

    // Flags
    private final BooleanProperty attribute =
            new SimpleBooleanProperty(this, "attribute", false);

    private final BooleanProperty criticalToSafety =
            new SimpleBooleanProperty(this, "criticalToSafety", false);

    private final BooleanProperty criticalToQuality =
            new SimpleBooleanProperty(this, "criticalToQuality", false);

    private final BooleanProperty criticalToProcess =
            new SimpleBooleanProperty(this, "criticalToProcess", false);

    public Parameter() {}

    public Parameter(String description) {
        setDescription(description);
    }

    /**
     * The argument order puts the lower limit before the upper limit. Each numeric setter also
     * fills the matching text property.
     */
    public Parameter(String description,
                     double targetValue,
                     double lowerLimit,
                     double upperLimit,
                     boolean attribute,
                     boolean criticalToSafety,
                     boolean criticalToQuality,
                     boolean criticalToProcess) {
        setDescription(description);
        setTargetValue(targetValue);
        setLowerLimit(lowerLimit);
        setUpperLimit(upperLimit);
        setAttribute(attribute);
        setCriticalToSafety(criticalToSafety);
        setCriticalToQuality(criticalToQuality);
        setCriticalToProcess(criticalToProcess);
    }

    // ---- id property/getters ----
    public StringProperty idProperty() { return id; }
    public String getId() { return id.get(); }
    /**
     * A null or blank id is replaced with a fresh random UUID, so the id is never empty.
     */
    public void setId(String v) { id.set(v != null && !v.isBlank() ? v : UUID.randomUUID().toString()); }

    // ---- description property/getters ----
    public StringProperty descriptionProperty() { return description; }
    public String getDescription() { return description.get(); }
    public void setDescription(String v) { description.set(v == null ? "" : v); }

    // ---- target value property/getters ----
    public DoubleProperty targetValueProperty() { return targetValue; }
    public double getTargetValue() { return targetValue.get(); }
    /**
     * Writes the number first, then its text form: 3.0 gives "3" and NaN gives "".
     */
    public void setTargetValue(double v) {
        targetValue.set(v);
        targetValueText.set(formatNumericText(v));
    }

    public StringProperty targetValueTextProperty() { return targetValueText; }
    public String getTargetValueText() { return targetValueText.get(); }
    /**
     * Empty or unparseable text sets the number to NaN while the text keeps what was entered, so
     * input like "abc" leaves a NaN number beside non-empty text.
     */
    public void setTargetValueText(String text) {
        String sanitized = sanitizeNumberText(text);
        targetValueText.set(sanitized);
        targetValue.set(parseNumber(sanitized));
    }

    // ---- upper limit property/getters ----
    public DoubleProperty upperLimitProperty() { return upperLimit; }
    public double getUpperLimit() { return upperLimit.get(); }
    public void setUpperLimit(double v) {
        upperLimit.set(v);
        upperLimitText.set(formatNumericText(v));
    }

    public StringProperty upperLimitTextProperty() { return upperLimitText; }
    public String getUpperLimitText() { return upperLimitText.get(); }
    public void setUpperLimitText(String text) {
        String sanitized = sanitizeNumberText(text);
        upperLimitText.set(sanitized);
        upperLimit.set(parseNumber(sanitized));
    }

    // ---- lower limit property/getters ----
    public DoubleProperty lowerLimitProperty() { return lowerLimit; }
    public double getLowerLimit() { return lowerLimit.get(); }
    public void setLowerLimit(double v) {
        lowerLimit.set(v);
        lowerLimitText.set(formatNumericText(v));
    }

    public StringProperty lowerLimitTextProperty() { return lowerLimitText; }
    public String getLowerLimitText() { return lowerLimitText.get(); }
    public void setLowerLimitText(String text) {
        String sanitized = sanitizeNumberText(text);
        lowerLimitText.set(sanitized);
        lowerLimit.set(parseNumber(sanitized));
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
        String d = getDescription();
        // A blank description is shown as a placeholder instead of an empty string.
        return (d == null || d.isBlank()) ? "(characteristic)" : d;
    }

    /** Shared with item.Characteristic, which reads and writes numbers the same way. */
    public static String sanitizeNumberText(String text) {
        if (text == null) return "";
        return text.trim();
    }

    /**
     * Accepts a comma as decimal separator by turning every comma into a dot: "1,5" gives 1.5, but
     * "1,234.5" becomes "1.234.5" and yields NaN. Blank or unparseable text also yields NaN.
     */
    public static double parseNumber(String text) {
        if (text == null || text.isBlank()) return Double.NaN;
        String normalized = text.replace(',', '.');
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /**
     * Shortens Double.toString output by dropping trailing zeros after the dot and then a bare
     * dot. For 2.50 the string "2.5" is kept; "100.0" loses its last zero, the loop stops at the
     * dot, the dot is dropped, giving "100". Forms with an exponent, such as "1.0E-5", are
     * returned as they are, because stripping would change the exponent. NaN and infinities give
     * empty text.
     */
    public static String formatNumericText(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "";
        String text = Double.toString(value);
        if (text.indexOf('E') >= 0 || text.indexOf('e') >= 0) return text;
        if (text.indexOf('.') >= 0) {
            while (text.endsWith("0")) {
                text = text.substring(0, text.length() - 1);
            }
            if (text.endsWith(".")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality ignores every field except the id, so two parameters with the same id are equal
        // even with different values; hashCode follows the same id.
        if (!(o instanceof Parameter that)) return false;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
