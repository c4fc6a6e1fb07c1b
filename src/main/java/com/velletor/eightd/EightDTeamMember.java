/*
 * Holds six text fields describing one team member as JavaFX string properties. Every field
 * follows the same pattern: a getter and a setter that both go through the property, and an
 * accessor that returns the live property, so editable table columns can bind to it and stay in
 * step with code that calls the setters.
 */
package com.velletor.eightd;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Observable bean for one member of the 8D team (D1).
 */
public class EightDTeamMember {
    /**
     * All six start as "" so a fresh member shows blank cells; the setters store null as given.
     */
    private final StringProperty name = new SimpleStringProperty(this, "name", "");
    private final StringProperty roleFunction = new SimpleStringProperty(this, "roleFunction", "");
    private final StringProperty department = new SimpleStringProperty(this, "department", "");
    private final StringProperty company = new SimpleStringProperty(this, "company", "");
    private final StringProperty responsibility = new SimpleStringProperty(this, "responsibility", "");
    private final StringProperty email = new SimpleStringProperty(this, "email", "");

    public String getName() {
        return name.get();
    }

    public void setName(String value) {
        name.set(value);
    }

    /**
     * Returns the same property object on each call, so a binding made here sees later setName
     * calls.
     */
    public StringProperty nameProperty() {
        return name;
    }

    public String getRoleFunction() {
        return roleFunction.get();
    }

    public void setRoleFunction(String value) {
        roleFunction.set(value);
    }

    public StringProperty roleFunctionProperty() {
        return roleFunction;
    }

    public String getDepartment() {
        return department.get();
    }

    public void setDepartment(String value) {
        department.set(value);
    }

    public StringProperty departmentProperty() {
        return department;
    }

    public String getCompany() {
        return company.get();
    }

    public void setCompany(String value) {
        company.set(value);
    }

    public StringProperty companyProperty() {
        return company;
    }

    public String getResponsibility() {
        return responsibility.get();
    }

    public void setResponsibility(String value) {
        responsibility.set(value);
    }

    public StringProperty responsibilityProperty() {
        return responsibility;
    }

    public String getEmail() {
        return email.get();
    }

    /**
     * Stored as given; no address format is checked.
     */
    public void setEmail(String value) {
        email.set(value);
    }

    public StringProperty emailProperty() {
        return email;
    }
}
