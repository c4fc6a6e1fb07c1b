/*
 * Describes how spreadsheet rows become DfmeaRow objects for the import machinery. getFields pairs
 * each column with a converter that turns raw cell text into a typed value, and with a setter that
 * stores that value on a row. naturalKey gives a row an identity, findExisting scans the project's
 * first DFMEA for a row with that identity, and attach adds a row to that DFMEA when it is not
 * already there. Both lookup and attach go through resolveDfmea, which creates and registers a
 * DFMEA on a project that has none, so even a lookup can change the project. templateSample
 * supplies one example value per field, in field order.
 */
package com.velletor.excelimport.schemas;

import com.velletor.excelimport.ImportExtras;
import com.velletor.excelimport.ImportField;
import com.velletor.excelimport.ImportSchema;
import com.velletor.excelimport.ImportType;
import com.velletor.excelimport.ValueConverters;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;
import com.velletor.project.Project;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Holds no fields; every method builds its result afresh, so one instance can serve any number of
 * imports.
 */
public final class DfmeaSchema implements ImportSchema<DfmeaRow> {

    @Override
    public ImportType getType() {
        return ImportType.DFMEA;
    }

    /**
     * Delegates to the DFMEA import type, so the suggested sheet name changes only through
     * ImportType.
     */
    @Override
    public String getSuggestedSheetName() {
        return getType().sheetName();
    }

    /**
     * Each call returns a new immutable list of thirty descriptors, and templateSample relies on
     * this exact order.
     */
    @Override
    public List<ImportField<DfmeaRow>> getFields() {
        // Each entry gives the field name, a list of lowercase header labels, a required flag, a
        // converter and a setter; only failureEffect, failureMode and failureCause are required.
        // Each setter casts its Object argument to the type its converter yields, so changing one
        // without the other fails with a ClassCastException once that column is imported. The
        // score columns go through toSeverity, toOccurrence and toDetection, the priority and
        // status columns through asEnum, and the two date columns through asDate.
        return List.of(
                field("issueNumber", List.of("issue", "issue number"), false, ValueConverters::asInteger, (r, v) -> r.setIssueNumber((Integer) v), "Issue number (natural key)"),
                field("changeAuthorization", List.of("change authorization"), false, ValueConverters::asString, (r, v) -> r.setChangeAuthorization((String) v), "Change authorization"),
                field("nextHigherLevel", List.of("next higher level"), false, ValueConverters::asString, (r, v) -> r.setNextHigherLevelText((String) v), "Next Higher Level"),
                field("focusElement", List.of("focus element", "focus"), false, ValueConverters::asString, (r, v) -> r.setFocusElementText((String) v), "Focus Element"),
                field("nextLowerLevelOrCharacteristic", List.of("next lower level", "characteristic"), false, ValueConverters::asString, (r, v) -> r.setNextLowerLevelOrCharacteristicText((String) v), "Next Lower Level / Characteristic"),
                field("nextHigherLevelFunction", List.of("higher level function"), false, ValueConverters::asString, (r, v) -> r.setNextHigherLevelFunction((String) v), "Higher Level Function"),
                field("focusElementFunctionRequirement", List.of("focus function"), false, ValueConverters::asString, (r, v) -> r.setFocusElementFunctionRequirement((String) v), "Focus Function/Requirement"),
                field("nextLowerLevelFunctionRequirementOrCharacteristic", List.of("lower function", "lower requirement", "lower characteristic"), false, ValueConverters::asString, (r, v) -> r.setNextLowerLevelFunctionRequirementOrCharacteristic((String) v), "Lower Function/Requirement/Characteristic"),
                field("failureEffect", List.of("failure effect"), true, ValueConverters::asString, (r, v) -> r.setFailureEffect((String) v), "Failure Effect"),
                field("severity", List.of("severity", "s"), false, raw -> toSeverity(raw), (r, v) -> r.setSeverity((DfmeaRow.Severity) v), "Severity (1-10)"),
                field("failureMode", List.of("failure mode"), true, ValueConverters::asString, (r, v) -> r.setFailureMode((String) v), "Failure Mode"),
                field("failureCause", List.of("failure cause"), true, ValueConverters::asString, (r, v) -> r.setFailureCause((String) v), "Failure Cause"),
                field("preventionControl", List.of("prevention control", "pc"), false, ValueConverters::asString, (r, v) -> r.setPreventionControl((String) v), "Prevention Control"),
                field("occurrence", List.of("occurrence", "o"), false, raw -> toOccurrence(raw), (r, v) -> r.setOccurrence((DfmeaRow.Occurrence) v), "Occurrence (1-10)"),
                field("detectionControl", List.of("detection control", "dc"), false, ValueConverters::asString, (r, v) -> r.setDetectionControl((String) v), "Detection Control"),
                field("detection", List.of("detection", "d"), false, raw -> toDetection(raw), (r, v) -> r.setDetection((DfmeaRow.Detection) v), "Detection (1-10)"),
                field("actionPriority", List.of("action priority", "ap"), false, raw -> ValueConverters.asEnum(raw, DfmeaRow.ActionPriority.class), (r, v) -> r.setActionPriority((DfmeaRow.ActionPriority) v), "Action Priority"),
                field("filterCode", List.of("filter code"), false, ValueConverters::asString, (r, v) -> r.setFilterCode((String) v), "Filter Code"),
                field("preventiveAction", List.of("preventive action"), false, ValueConverters::asString, (r, v) -> r.setPreventiveAction((String) v), "Preventive Action"),
                field("detectionAction", List.of("detection action"), false, ValueConverters::asString, (r, v) -> r.setDetectionAction((String) v), "Detection Action"),
                field("responsiblePerson", List.of("responsible"), false, ValueConverters::asString, (r, v) -> r.setResponsiblePerson((String) v), "Responsible"),
                field("targetCompletionDate", List.of("target date"), false, raw -> ValueConverters.asDate(raw), (r, v) -> r.setTargetCompletionDate((LocalDate) v), "Target Date"),
                field("status", List.of("status"), false, raw -> ValueConverters.asEnum(raw, DfmeaRow.DfmeaStatus.class), (r, v) -> r.setStatus((DfmeaRow.DfmeaStatus) v), "Status"),
                field("actionTakenEvidence", List.of("action taken"), false, ValueConverters::asString, (r, v) -> r.setActionTakenEvidence((String) v), "Action Taken"),
                field("completionDate", List.of("completion date"), false, raw -> ValueConverters.asDate(raw), (r, v) -> r.setCompletionDate((LocalDate) v), "Completion Date"),
                field("currentSeverity", List.of("current severity", "cur severity"), false, raw -> toSeverity(raw), (r, v) -> r.setCurrentSeverity((DfmeaRow.Severity) v), "Current Severity"),
                field("currentOccurrence", List.of("current occurrence", "cur occurrence"), false, raw -> toOccurrence(raw), (r, v) -> r.setCurrentOccurrence((DfmeaRow.Occurrence) v), "Current Occurrence"),
                field("currentDetection", List.of("current detection", "cur detection"), false, raw -> toDetection(raw), (r, v) -> r.setCurrentDetection((DfmeaRow.Detection) v), "Current Detection"),
                field("currentActionPriority", List.of("current ap"), false, raw -> ValueConverters.asEnum(raw, DfmeaRow.ActionPriority.class), (r, v) -> r.setCurrentActionPriority((DfmeaRow.ActionPriority) v), "Current Action Priority"),
                field("remarks", List.of("remarks", "obs"), false, ValueConverters::asString, (r, v) -> r.setRemarks((String) v), "Remarks")
        );
    }

    /**
     * Passes null for the two ImportField constructor positions between the setter and the
     * description, so none of the fields declared here sets them.
     */
    private ImportField<DfmeaRow> field(String name,
                                        List<String> aliases,
                                        boolean required,
                                        Function<String, Object> converter,
                                        BiConsumer<DfmeaRow, Object> setter,
                                        String description) {
        return new ImportField<>(name, aliases, required, converter, setter, null, null, description);
    }

    /**
     * Returns the issue number as text when it is above zero; otherwise it returns failure mode
     * and cause joined by "::" and lowercased. Example: issue 12 gives "12", while issue 0 with
     * mode "Tube ovalization" and cause "Thin wall" gives "tube ovalization::thin wall". extras is
     * not read.
     */
    @Override
    public String naturalKey(DfmeaRow instance, ImportExtras extras) {
        if (instance == null) {
            return null;
        }
        int issue = instance.getIssueNumber();
        if (issue > 0) {
            return Integer.toString(issue);
        }
        String fm = instance.getFailureMode();
        String fc = instance.getFailureCause();
        // Both parts are needed, so a row with only a mode or only a cause gets null rather than a
        // partial key.
        if (fm == null || fc == null || fm.isBlank() || fc.isBlank()) {
            return null;
        }
        return (fm + "::" + fc).toLowerCase();
    }

    @Override
    public DfmeaRow newInstance() {
        return new DfmeaRow();
    }

    /**
     * The DFMEA is resolved before the key is checked, so a blank key on a project without a DFMEA
     * still creates one. The scan is linear and recomputes each stored row's key, comparing it to
     * the incoming key ignoring case; when several rows share a key, the first in list order is
     * returned.
     */
    @Override
    public Optional<DfmeaRow> findExisting(Project project, String naturalKey) {
        Dfmea dfmea = resolveDfmea(project);
        if (dfmea == null || naturalKey == null || naturalKey.isBlank()) {
            return Optional.empty();
        }
        return dfmea.getFailureChains().stream()
                .filter(r -> naturalKey.equalsIgnoreCase(naturalKey(r)))
                .findFirst();
    }

    /**
     * Derives keys for rows already in the DFMEA by the same rules as the public naturalKey, minus
     * the unused extras. The two must stay in step, or imported rows would stop matching the rows
     * they should update.
     */
    private String naturalKey(DfmeaRow row) {
        if (row == null) {
            return null;
        }
        int issue = row.getIssueNumber();
        if (issue > 0) {
            return Integer.toString(issue);
        }
        String fm = row.getFailureMode();
        String fc = row.getFailureCause();
        if (fm == null || fc == null || fm.isBlank() || fc.isBlank()) {
            return null;
        }
        return (fm + "::" + fc).toLowerCase();
    }

    /**
     * Adds the row to the first DFMEA's failure chains unless the list already contains it by the
     * row's equals. Re-attaching a row found by findExisting therefore leaves one entry. A null
     * project makes this a silent no-op.
     */
    @Override
    public void attach(Project project, DfmeaRow instance, ImportExtras extras) {
        Dfmea dfmea = resolveDfmea(project);
        if (dfmea == null) {
            return;
        }
        if (!dfmea.getFailureChains().contains(instance)) {
            dfmea.getFailureChains().add(instance);
        }
    }

    /**
     * Only the first DFMEA is ever used, so on a project with several, rows are always looked up
     * in and added to index 0. When the list is empty, a new DFMEA titled "Imported DFMEA" is
     * registered through addDfmea, and that same object is returned.
     */
    private Dfmea resolveDfmea(Project project) {
        if (project == null) {
            return null;
        }
        if (project.getDfmeas().isEmpty()) {
            Dfmea dfmea = new Dfmea();
            dfmea.setDfmeaSubject("Imported DFMEA");
            project.addDfmea(dfmea);
            return dfmea;
        }
        return project.getDfmeas().get(0);
    }

    /**
     * A null from asInteger becomes a null severity, so fromValue only ever receives a number;
     * what fromValue does with a number outside its scale is left to that enum. Both severity and
     * currentSeverity use this method.
     */
    private static DfmeaRow.Severity toSeverity(String raw) {
        Integer v = ValueConverters.asInteger(raw);
        return v == null ? null : DfmeaRow.Severity.fromValue(v);
    }

    /**
     * Same null pass-through as toSeverity, feeding both occurrence columns.
     */
    private static DfmeaRow.Occurrence toOccurrence(String raw) {
        Integer v = ValueConverters.asInteger(raw);
        return v == null ? null : DfmeaRow.Occurrence.fromValue(v);
    }

    /**
     * Same null pass-through, feeding both detection columns.
     */
    private static DfmeaRow.Detection toDetection(String raw) {
        Integer v = ValueConverters.asInteger(raw);
        return v == null ? null : DfmeaRow.Detection.fromValue(v);
    }

    /**
     * Holds thirty cells, one per field in getFields order, so adding or moving a field means
     * editing both lists. For example, the tenth value "8" sits under severity and "HIGH" under
     * actionPriority. The two empty strings fill actionTakenEvidence and completionDate, and the
     * four values before the remark fill the current ratings and priority.
     */
    @Override
    public List<String> templateSample() {
        return List.of(
                "1",
                "CHG-01",
                "Frame",
                "Head Tube",
                "Down Tube",
                "Support steering",
                "Handlebar support",
                "Align front end",
                "Excess flex under load",
                "8",
                "Tube ovalization",
                "Thin wall",
                "Gauge check",
                "6",
                "Visual + caliper",
                "5",
                "HIGH",
                "A1",
                "Thicker tube spec",
                "100% incoming check",
                "Process Eng",
                "2024-08-01",
                "OPEN",
                "",
                "",
                "8",
                "6",
                "4",
                "MEDIUM",
                "Watch for vibration"
        );
    }
}
