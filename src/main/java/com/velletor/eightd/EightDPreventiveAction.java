/*
 * A JavaFX property bean for one preventive action: the product and lines it applies to, the
 * responsible person, target and implementation dates, and how it was verified, with what result
 * and on what date. Every getter and setter delegates to a final property, and the xxxProperty
 * accessors return those same objects, so bound controls and listeners observe each change.
 * Setters store values as given, including null, with no validation.
 */
package com.velletor.eightd;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EightDPreventiveAction {
    /**
     * Each property names this object as its bean and uses the field name as its property name,
     * which listeners can read through getBean and getName.
     */
    private final StringProperty product = new SimpleStringProperty(this, "product", "");
    /**
     * The lines are held as one free-text string, and this class does not split or check it.
     */
    private final StringProperty lines = new SimpleStringProperty(this, "lines", "");
    private final StringProperty responsiblePerson = new SimpleStringProperty(this, "responsiblePerson", "");
    /**
     * All three date properties start as null, meaning not yet set, while the string properties
     * start empty.
     */
    private final ObjectProperty<LocalDate> targetDate = new SimpleObjectProperty<>(this, "targetDate", null);
    private final ObjectProperty<LocalDate> implementationDate = new SimpleObjectProperty<>(this, "implementationDate", null);
    private final StringProperty verificationMethod = new SimpleStringProperty(this, "verificationMethod", "");
    /**
     * The result is free text kept beside verificationDate, and nothing here ties the two together
     * or requires one when the other is set.
     */
    private final StringProperty verificationResult = new SimpleStringProperty(this, "verificationResult", "");
    private final ObjectProperty<LocalDate> verificationDate = new SimpleObjectProperty<>(this, "verificationDate", null);

    public String getProduct() {
        return product.get();
    }

    public void setProduct(String value) {
        product.set(value);
    }

    public StringProperty productProperty() {
        return product;
    }

    public String getLines() {
        return lines.get();
    }

    public void setLines(String value) {
        lines.set(value);
    }

    public StringProperty linesProperty() {
        return lines;
    }

    public String getResponsiblePerson() {
        return responsiblePerson.get();
    }

    public void setResponsiblePerson(String value) {
        responsiblePerson.set(value);
    }

    public StringProperty responsiblePersonProperty() {
        return responsiblePerson;
    }

    public LocalDate getTargetDate() {
        return targetDate.get();
    }

    public void setTargetDate(LocalDate value) {
        targetDate.set(value);
    }

    public ObjectProperty<LocalDate> targetDateProperty() {
        return targetDate;
    }

    public LocalDate getImplementationDate() {
        return implementationDate.get();
    }

    public void setImplementationDate(LocalDate value) {
        implementationDate.set(value);
    }

    public ObjectProperty<LocalDate> implementationDateProperty() {
        return implementationDate;
    }

    public String getVerificationMethod() {
        return verificationMethod.get();
    }

    public void setVerificationMethod(String value) {
        verificationMethod.set(value);
    }

    public StringProperty verificationMethodProperty() {
        return verificationMethod;
    }

    public String getVerificationResult() {
        return verificationResult.get();
    }

    public void setVerificationResult(String value) {
        verificationResult.set(value);
    }

    public StringProperty verificationResultProperty() {
        return verificationResult;
    }

    public LocalDate getVerificationDate() {
        return verificationDate.get();
    }

    public void setVerificationDate(LocalDate value) {
        verificationDate.set(value);
    }

    public ObjectProperty<LocalDate> verificationDateProperty() {
        return verificationDate;
    }
}
