/*
 * Holds one project as a JavaFX observable model: descriptive fields are exposed as properties,
 * and the documents the project owns (product and process trees, DFMEAs, PFMEAs, control plans, 8D
 * reports, APQP projects) are kept in observable lists. Each list has add, remove and clear
 * methods, and its getter returns the live list. Phase methods work on the APQP project at index
 * 0, which every constructor seeds from the template factory and which is recreated on demand if
 * the list is emptied. Identity is the id string alone.
 */
package com.velletor.project;

import com.velletor.controlPlan.ControlPlan;
import com.velletor.eightd.EightD;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.Pfmea;
import com.velletor.item.Item;
import com.velletor.processItem.ProcessItem;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Project {
    /**
     * Starts as a random UUID string; equals and hashCode read it, so changing the id of a project
     * already stored in a hash-based collection makes it unfindable there.
     */
    private final StringProperty id = new SimpleStringProperty(this, "id", UUID.randomUUID().toString());
    private final StringProperty name = new SimpleStringProperty(this, "name", "Untitled Project");
    private final StringProperty description = new SimpleStringProperty(this, "description", "");
    private final StringProperty projectLeader = new SimpleStringProperty(this, "projectLeader", "");
    private final StringProperty projectTeam = new SimpleStringProperty(this, "projectTeam", "");
    private final ObjectProperty<LocalDate> startDate = new SimpleObjectProperty<>(this, "startDate", null);
    private final StringProperty plant = new SimpleStringProperty(this, "plant", "");
    private final StringProperty plantLocation = new SimpleStringProperty(this, "plantLocation", "");
    /**
     * A new project starts as PENDING_START until setStatus is called.
     */
    private final ObjectProperty<ProjectStatus> status = new SimpleObjectProperty<>(this, "Status", ProjectStatus.PENDING_START);
    /**
     * These lists are handed out as-is by their getters, so callers edit live state and any
     * listeners attached to them see the change; the add methods skip nulls, but adding through
     * the getter does not.
     */
    private final ObservableList<Item> productTrees = FXCollections.observableArrayList();
    private final ObservableList<ProcessItem> processTrees = FXCollections.observableArrayList();
    private final ObservableList<Dfmea> dfmeas = FXCollections.observableArrayList();
    private final ObservableList<Pfmea> pfmeas = FXCollections.observableArrayList();
    private final ObservableList<ControlPlan> controlPlans = FXCollections.observableArrayList();
    private final ObservableList<EightD> eightDReports = FXCollections.observableArrayList();
    private final ObservableList<ApqpProject> apqpProjects = FXCollections.observableArrayList();

    /**
     * Seeds a single default APQP project; the other constructors chain through this(), so every
     * construction path gets one.
     */
    public Project() {
        initializeDefaultApqpPhases();
    }

    public Project(String name) {
        this();
        setName(name);
    }

    public Project(String name, String description) {
        this(name);
        setDescription(description);
    }

    public StringProperty idProperty() {
        return id;
    }

    public String getId() {
        return id.get();
    }

    public void setId(String value) {
        // A null or blank value is replaced by a fresh UUID, so setId("  ") gives the project a
        // new identity that no longer equals any earlier copy.
        this.id.set(value == null || value.isBlank() ? UUID.randomUUID().toString() : value);
    }

    public final String getName() {
        return name.get();
    }

    public final void setName(String value) {
        this.name.set(value);
    }

    public final StringProperty nameProperty() {
        return this.name;
    }

    public final String getDescription() {
        return description.get();
    }

    public final void setDescription(String value) {
        this.description.set(value);
    }

    public final StringProperty descriptionProperty() {
        return this.description;
    }

    public final String getProjectLeader() {
        return projectLeader.get();
    }

    public final void setProjectLeader(String value) {
        this.projectLeader.set(value);
    }

    public final StringProperty projectLeaderProperty() {
        return this.projectLeader;
    }

    public final String getProjectTeam() {
        return projectTeam.get();
    }

    public final void setProjectTeam(String value) {
        this.projectTeam.set(value);
    }

    public final StringProperty projectTeamProperty() {
        return this.projectTeam;
    }

    public final LocalDate getStartDate() {
        return startDate.get();
    }

    public final void setStartDate(LocalDate value) {
        this.startDate.set(value);
    }

    public final ObjectProperty<LocalDate> startDateProperty() {
        return this.startDate;
    }

    public final String getPlant() {
        return plant.get();
    }

    public final void setPlant(String value) {
        this.plant.set(value);
    }

    public final StringProperty plantProperty() {
        return this.plant;
    }

    public final String getPlantLocation() {
        return plantLocation.get();
    }

    public final void setPlantLocation(String value) {
        this.plantLocation.set(value);
    }

    public final StringProperty plantLocationProperty() {
        return this.plantLocation;
    }

    public final ObjectProperty<ProjectStatus> statusProperty() {
        return this.status;
    }

    public final ProjectStatus getStatus() {
        return status.get();
    }
    public final void setStatus(ProjectStatus value) {
        status.set(value);
    }
    @Override
    public String toString() {
        // String concatenation turns a null name into "Project: null" rather than throwing.
        return "Project: " + getName();
    }

    public ObservableList<Item> getProductTrees() {
        return productTrees;
    }

    public void addProductTree(Item child){
        // Nulls are silently ignored; duplicates are not checked, so the same tree can be added
        // twice.
        if(child != null) productTrees.add(child);
    }

    public boolean removeProductTree(Item child){
        // Removes only the first element equal to the argument and returns false when nothing
        // matched.
        return productTrees.remove(child);
    }

    public void clearProductTrees(){
        productTrees.clear();
    }

    public ObservableList<ProcessItem> getProcessTrees() {
        return processTrees;
    }

    public void addProcessTree(ProcessItem child){
        if (child!= null) processTrees.add(child);
    }

    public boolean removeProcessTree(ProcessItem child){
        return processTrees.remove(child);
    }

    public void clearProcessTrees(){
        processTrees.clear();
    }

    public ObservableList<Dfmea> getDfmeas(){
        return dfmeas;
    }

    public void addDfmea(Dfmea child){
        if(child != null) dfmeas.add(child);
    }

    public boolean removeDfmea(Dfmea child){
        return dfmeas.remove(child);
    }

    public void clearDfmeas(){
        dfmeas.clear();
    }

    public ObservableList<Pfmea> getPfmeas() {
        return pfmeas;
    }

    public void addPfmea(Pfmea child){
        if(child != null) pfmeas.add(child);
    }
    public boolean removePfmea(Pfmea child){
        return pfmeas.remove(child);
    }

    public void clearPfmeas(){
        pfmeas.clear();
    }

    public ObservableList<ControlPlan> getControlPlans() {
        return controlPlans;
    }

    public void addControlPlan(ControlPlan child){
        if (child != null) controlPlans.add(child);
    }

    public boolean removeControlPlan(ControlPlan child){
        return controlPlans.remove(child);
    }

    public void clearControlPlan(){
        // Empties the whole controlPlans list, despite the singular name.
        controlPlans.clear();
    }

    public ObservableList<EightD> getEightDReports() {
        return eightDReports;
    }

    public void addEightDReport(EightD report){
        if(report != null) eightDReports.add(report);
    }

    public boolean removeEightDReport(EightD report){
        return eightDReports.remove(report);
    }

    public void clearEightDReports(){
        eightDReports.clear();
    }

    // Phases are kept on the first (primary) APQP project
    public ObservableList<ApqpPhase> getPhases(){
        // With no APQP project this returns a new detached list, so anything added to it is lost;
        // use addPhase to persist a phase.
        return apqpProjects.isEmpty() ? FXCollections.observableArrayList() : apqpProjects.get(0).getPhases();
    }

    public void addPhase(ApqpPhase phase){
        if(phase != null) {
            // Recreates a default APQP project if the list was cleared, so the get(0) below cannot
            // fail.
            ensureDefaultApqpProject();
            // The template phases of a recreated default stay in place, and the new phase is
            // appended after them.
            apqpProjects.get(0).getPhases().add(phase);
        }
    }

    public boolean removePhase(ApqpPhase phase){
        // Returns false without creating a default project when none exists.
        return apqpProjects.isEmpty() ? false : apqpProjects.get(0).getPhases().remove(phase);
    }

    public void clearPhases(){
        // Unlike addPhase, this does not create a default when the list is empty; it is simply a
        // no-op.
        if(!apqpProjects.isEmpty()) {
            apqpProjects.get(0).getPhases().clear();
        }
    }

    public ObservableList<ApqpProject> getApqpProjects() {
        return apqpProjects;
    }

    public void addApqpProject(ApqpProject apqpProject) {
        if(apqpProject != null) {
            // Appended at the end, so the primary project at index 0 is unchanged unless the list
            // was empty.
            apqpProjects.add(apqpProject);
        }
    }

    public boolean removeApqpProject(ApqpProject apqpProject) {
        return apqpProjects.remove(apqpProject);
    }

    public void clearApqpProjects() {
        // Leaves no primary project; the next addPhase or getPrimaryApqpProject call recreates one
        // from the template, while getPhases returns detached empty lists until then.
        apqpProjects.clear();
    }

    public ApqpProject getPrimaryApqpProject() {
        // Reading the primary project can mutate the list by inserting a default, which listeners
        // on apqpProjects will observe.
        ensureDefaultApqpProject();
        return apqpProjects.get(0);
    }

    private void initializeDefaultApqpPhases() {
        // setAll replaces any existing content with one template project, leaving exactly one
        // entry.
        apqpProjects.setAll(ApqpProjectTemplateFactory.createDefaultApqpProject());
    }

    private void ensureDefaultApqpProject() {
        if(apqpProjects.isEmpty()) {
            // Only fills an empty list; existing APQP projects, even ones with no phases, are left
            // alone.
            apqpProjects.add(ApqpProjectTemplateFactory.createDefaultApqpProject());
        }
    }

    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        // Pattern matching accepts subclasses, so a subclass instance with the same id compares
        // equal.
        if(!(o instanceof Project other)) return false;
        // Two projects with the same id are equal even if their names, status or documents differ.
        return Objects.equals(getId(), other.getId());
    }
    @Override
    public int hashCode(){
        // Hashes only the id, matching equals.
        return Objects.hash(getId());
    }
}
