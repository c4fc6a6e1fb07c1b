/*
 * Holds the fields of one control plan line as JavaFX observable properties, each with a getter, a
 * setter and a property accessor for binding or listening. Text fields start as "" and the four
 * flags start as FALSE. An id is always assigned at construction, either the one passed in or a
 * random UUID. Only the target value and limit setters turn null into ""; the other setters store
 * null as given, so readers such as the PDF generator must handle null text.
 */
package com.velletor.controlPlan;

import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Represents a single control plan row.
 */
public class ControlPlanRow {

    /**
     * Each property is created with this bean and its field name, so listeners can tell which
     * field changed. The constructor replaces this initial random id.
     */
    private final ObjectProperty<UUID> id = new SimpleObjectProperty<>(this, "id", UUID.randomUUID());

    /**
     * Text defaults to "", so getters return empty text rather than null until a setter stores
     * null.
     */
    private final StringProperty partOrProcessNumber = new SimpleStringProperty(this, "partOrProcessNumber", "");
    private final StringProperty processNameOrOperationDescription =
            new SimpleStringProperty(this, "processNameOrOperationDescription", "");
    private final StringProperty machineDeviceJigToolForMfg =
            new SimpleStringProperty(this, "machineDeviceJigToolForMfg", "");
    private final StringProperty number = new SimpleStringProperty(this, "number", "");

    private final StringProperty characteristicOrParameter =
            new SimpleStringProperty(this, "characteristicOrParameter", "");
    private final StringProperty productCharacteristic =
            new SimpleStringProperty(this, "productCharacteristic", "");
    private final StringProperty processCharacteristic =
            new SimpleStringProperty(this, "processCharacteristic", "");

    /**
     * Flags are boxed Booleans, so they can become null through a setter. The PDF prints null as
     * "-", FALSE as "No" and TRUE as "Yes".
     */
    private final ObjectProperty<Boolean> criticalToQuality =
            new SimpleObjectProperty<>(this, "criticalToQuality", Boolean.FALSE);
    private final ObjectProperty<Boolean> criticalToSafety =
            new SimpleObjectProperty<>(this, "criticalToSafety", Boolean.FALSE);
    private final ObjectProperty<Boolean> criticalToProcess =
            new SimpleObjectProperty<>(this, "criticalToProcess", Boolean.FALSE);
    private final ObjectProperty<Boolean> attribute =
            new SimpleObjectProperty<>(this, "attribute", Boolean.FALSE);

    private final StringProperty targetValue = new SimpleStringProperty(this, "targetValue", "");
    private final StringProperty upperLimit = new SimpleStringProperty(this, "upperLimit", "");
    private final StringProperty lowerLimit = new SimpleStringProperty(this, "lowerLimit", "");
    private final StringProperty evaluationMeasurementTechnique =
            new SimpleStringProperty(this, "evaluationMeasurementTechnique", "");
    private final StringProperty sampleSize = new SimpleStringProperty(this, "sampleSize", "");
    private final StringProperty sampleFrequency = new SimpleStringProperty(this, "sampleFrequency", "");
    private final StringProperty controlMethod = new SimpleStringProperty(this, "controlMethod", "");
    private final StringProperty reactionPlan = new SimpleStringProperty(this, "reactionPlan", "");

    /**
     * Starts the row with a fresh random id.
     */
    public ControlPlanRow() {
        this(UUID.randomUUID());
    }

    /**
     * A null argument is replaced with a random id, so getId is non-null right after construction;
     * setId itself accepts null later.
     */
    public ControlPlanRow(UUID id) {
        setId(id == null ? UUID.randomUUID() : id);
    }

    public UUID getId() {
        return id.get();
    }

    public void setId(UUID value) {
        this.id.set(value);
    }

    /**
     * Returns the live property, so binding to it or setting through it changes this row directly,
     * the same as the setter.
     */
    public ObjectProperty<UUID> idProperty() {
        return id;
    }

    public String getPartOrProcessNumber() {
        return partOrProcessNumber.get();
    }

    public void setPartOrProcessNumber(String value) {
        // Stores null unchanged, after which the getter returns null instead of the "" default.
        partOrProcessNumber.set(value);
    }

    public StringProperty partOrProcessNumberProperty() {
        return partOrProcessNumber;
    }

    public String getProcessNameOrOperationDescription() {
        return processNameOrOperationDescription.get();
    }

    public void setProcessNameOrOperationDescription(String value) {
        processNameOrOperationDescription.set(value);
    }

    public StringProperty processNameOrOperationDescriptionProperty() {
        return processNameOrOperationDescription;
    }

    public String getMachineDeviceJigToolForMfg() {
        return machineDeviceJigToolForMfg.get();
    }

    public void setMachineDeviceJigToolForMfg(String value) {
        machineDeviceJigToolForMfg.set(value);
    }

    public StringProperty machineDeviceJigToolForMfgProperty() {
        return machineDeviceJigToolForMfg;
    }

    public String getNumber() {
        return number.get();
    }

    public void setNumber(String value) {
        number.set(value);
    }

    public StringProperty numberProperty() {
        return number;
    }

    public String getCharacteristicOrParameter() {
        return characteristicOrParameter.get();
    }

    public void setCharacteristicOrParameter(String value) {
        characteristicOrParameter.set(value);
    }

    public StringProperty characteristicOrParameterProperty() {
        return characteristicOrParameter;
    }

    public String getProductCharacteristic() {
        return productCharacteristic.get();
    }

    public void setProductCharacteristic(String value) {
        productCharacteristic.set(value);
    }

    public StringProperty productCharacteristicProperty() {
        return productCharacteristic;
    }

    public String getProcessCharacteristic() {
        return processCharacteristic.get();
    }

    public void setProcessCharacteristic(String value) {
        processCharacteristic.set(value);
    }

    public StringProperty processCharacteristicProperty() {
        return processCharacteristic;
    }

    /**
     * The getter is named with an "Is" prefix while the field is criticalToQuality. It returns the
     * boxed value, which may be null.
     */
    public Boolean getIsCriticalToQuality() {
        return criticalToQuality.get();
    }

    public void setIsCriticalToQuality(Boolean value) {
        criticalToQuality.set(value);
    }

    public ObjectProperty<Boolean> isCriticalToQualityProperty() {
        return criticalToQuality;
    }

    public Boolean getIsCriticalToSafety() {
        return criticalToSafety.get();
    }

    public void setIsCriticalToSafety(Boolean value) {
        criticalToSafety.set(value);
    }

    public ObjectProperty<Boolean> isCriticalToSafetyProperty() {
        return criticalToSafety;
    }

    public Boolean getIsCriticalToProcess() {
        return criticalToProcess.get();
    }

    public void setIsCriticalToProcess(Boolean value) {
        criticalToProcess.set(value);
    }

    public ObjectProperty<Boolean> isCriticalToProcessProperty() {
        return criticalToProcess;
    }

    /**
     * Follows the same nullable Boolean pattern as the three critical flags.
     */
    public Boolean getAttribute() {
        return attribute.get();
    }

    public void setAttribute(Boolean value) {
        attribute.set(value);
    }

    public ObjectProperty<Boolean> attributeProperty() {
        return attribute;
    }

    public String getTargetValue() {
        return targetValue.get();
    }

    public void setTargetValue(String value) {
        // Null becomes "" here. Through their setters, the target value and both limits never hold
        // null, unlike the other text fields.
        targetValue.set(value == null ? "" : value);
    }

    public StringProperty targetValueProperty() {
        return targetValue;
    }

    public String getUpperLimit() {
        return upperLimit.get();
    }

    public void setUpperLimit(String value) {
        upperLimit.set(value == null ? "" : value);
    }

    public StringProperty upperLimitProperty() {
        return upperLimit;
    }

    public String getLowerLimit() {
        return lowerLimit.get();
    }

    public void setLowerLimit(String value) {
        lowerLimit.set(value == null ? "" : value);
    }

    public StringProperty lowerLimitProperty() {
        return lowerLimit;
    }

    public String getEvaluationMeasurementTechnique() {
        return evaluationMeasurementTechnique.get();
    }

    public void setEvaluationMeasurementTechnique(String value) {
        // Stores null as given, so getEvaluationMeasurementTechnique can return null afterwards.
        evaluationMeasurementTechnique.set(value);
    }

    public StringProperty evaluationMeasurementTechniqueProperty() {
        return evaluationMeasurementTechnique;
    }

    public String getSampleSize() {
        return sampleSize.get();
    }

    public void setSampleSize(String value) {
        // As with the other text setters except target value and limits, null is stored unchanged.
        sampleSize.set(value);
    }

    public StringProperty sampleSizeProperty() {
        return sampleSize;
    }

    public String getSampleFrequency() {
        return sampleFrequency.get();
    }

    public void setSampleFrequency(String value) {
        sampleFrequency.set(value);
    }

    public StringProperty sampleFrequencyProperty() {
        return sampleFrequency;
    }

    public String getControlMethod() {
        return controlMethod.get();
    }

    public void setControlMethod(String value) {
        controlMethod.set(value);
    }

    public StringProperty controlMethodProperty() {
        return controlMethod;
    }

    public String getReactionPlan() {
        return reactionPlan.get();
    }

    public void setReactionPlan(String value) {
        reactionPlan.set(value);
    }

    /**
     * Exposes the live property like every other accessor in this class; changes through it are
     * seen by the getter.
     */
    public StringProperty reactionPlanProperty() {
        return reactionPlan;
    }
}
