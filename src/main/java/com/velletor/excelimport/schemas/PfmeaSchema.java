/*
 * Maps spreadsheet rows onto PfmeaRow objects for the import machinery. getFields lists, per
 * column, a converter from raw cell text to a typed value and a setter that stores it on a row.
 * naturalKey derives a row's identity, findExisting searches the project's first PFMEA for a row
 * with that identity, and attach appends a row to that PFMEA if absent. Lookup and attach both
 * call resolvePfmea, which creates and registers a PFMEA when the project has none, so a mere
 * lookup can add one. templateSample gives one example value per field, in the same order.
 */
package com.velletor.excelimport.schemas;

import com.velletor.excelimport.ImportExtras;
import com.velletor.excelimport.ImportField;
import com.velletor.excelimport.ImportSchema;
import com.velletor.excelimport.ImportType;
import com.velletor.excelimport.ValueConverters;
import com.velletor.fmea.Pfmea;
import com.velletor.fmea.PfmeaRow;
import com.velletor.project.Project;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Keeps no state; each method computes its result from its arguments alone.
 */
public final class PfmeaSchema implements ImportSchema<PfmeaRow> {

    @Override
    public ImportType getType() {
        return ImportType.PFMEA;
    }

    /**
     * The sheet name comes from the PFMEA import type, so it is changed in ImportType, not here.
     */
    @Override
    public String getSuggestedSheetName() {
        return getType().sheetName();
    }

    /**
     * Builds a fresh immutable list of thirty descriptors on every call; templateSample depends on
     * this order.
     */
    @Override
    public List<ImportField<PfmeaRow>> getFields() {
        // Entries list field name, lowercase header labels, a required flag, converter and setter;
        // failureEffect, failureMode and failureCause are the only required ones. A setter casts
        // its Object argument to whatever its converter produces, so a mismatch surfaces as a
        // ClassCastException during import. Score columns use the toSeverity, toOccurrence and
        // toDetection helpers, priority and status use asEnum, and the two dates use asDate.
        return List.of(
                field("issueNumber", List.of("issue", "issue number"), false, ValueConverters::asInteger, (r, v) -> r.setIssueNumber((Integer) v), "Issue number (natural key)"),
                field("changeAuthorization", List.of("change authorization"), false, ValueConverters::asString, (r, v) -> r.setChangeAuthorization((String) v), "Change authorization"),
                field("nextHigherLevel", List.of("next higher level"), false, ValueConverters::asString, (r, v) -> r.setNextHigherLevelText((String) v), "Next Higher Level"),
                field("focusElement", List.of("focus element", "focus"), false, ValueConverters::asString, (r, v) -> r.setFocusElementText((String) v), "Focus Element"),
                field("nextLowerLevelOrParameter", List.of("next lower level", "parameter"), false, ValueConverters::asString, (r, v) -> r.setNextLowerLevelOrParameterText((String) v), "Next Lower Level / Parameter"),
                field("nextHigherLevelFunction", List.of("higher level function"), false, ValueConverters::asString, (r, v) -> r.setNextHigherLevelFunction((String) v), "Higher Level Function"),
                field("focusElementFunctionRequirement", List.of("focus function"), false, ValueConverters::asString, (r, v) -> r.setFocusElementFunctionRequirement((String) v), "Focus Function/Requirement"),
                field("nextLowerLevelFunctionRequirementOrParameter", List.of("lower function", "lower requirement", "lower parameter"), false, ValueConverters::asString, (r, v) -> r.setNextLowerLevelFunctionRequirementOrParameter((String) v), "Lower Function/Requirement/Parameter"),
                field("failureEffect", List.of("failure effect"), true, ValueConverters::asString, (r, v) -> r.setFailureEffect((String) v), "Failure Effect"),
                field("severity", List.of("severity", "s"), false, raw -> toSeverity(raw), (r, v) -> r.setSeverity((PfmeaRow.Severity) v), "Severity (1-10)"),
                field("failureMode", List.of("failure mode"), true, ValueConverters::asString, (r, v) -> r.setFailureMode((String) v), "Failure Mode"),
                field("failureCause", List.of("failure cause"), true, ValueConverters::asString, (r, v) -> r.setFailureCause((String) v), "Failure Cause"),
                field("preventionControl", List.of("prevention control", "pc"), false, ValueConverters::asString, (r, v) -> r.setPreventionControl((String) v), "Prevention Control"),
                field("occurrence", List.of("occurrence", "o"), false, raw -> toOccurrence(raw), (r, v) -> r.setOccurrence((PfmeaRow.Occurrence) v), "Occurrence (1-10)"),
                field("detectionControl", List.of("detection control", "dc"), false, ValueConverters::asString, (r, v) -> r.setDetectionControl((String) v), "Detection Control"),
                field("detection", List.of("detection", "d"), false, raw -> toDetection(raw), (r, v) -> r.setDetection((PfmeaRow.Detection) v), "Detection (1-10)"),
                field("actionPriority", List.of("action priority", "ap"), false, raw -> ValueConverters.asEnum(raw, PfmeaRow.ActionPriority.class), (r, v) -> r.setActionPriority((PfmeaRow.ActionPriority) v), "Action Priority"),
                field("filterCode", List.of("filter code"), false, ValueConverters::asString, (r, v) -> r.setFilterCode((String) v), "Filter Code"),
                field("preventiveAction", List.of("preventive action"), false, ValueConverters::asString, (r, v) -> r.setPreventiveAction((String) v), "Preventive Action"),
                field("detectionAction", List.of("detection action"), false, ValueConverters::asString, (r, v) -> r.setDetectionAction((String) v), "Detection Action"),
                field("responsiblePerson", List.of("responsible"), false, ValueConverters::asString, (r, v) -> r.setResponsiblePerson((String) v), "Responsible"),
                field("targetCompletionDate", List.of("target date"), false, raw -> ValueConverters.asDate(raw), (r, v) -> r.setTargetCompletionDate((LocalDate) v), "Target Date"),
                field("status", List.of("status"), false, raw -> ValueConverters.asEnum(raw, PfmeaRow.PfmeaStatus.class), (r, v) -> r.setStatus((PfmeaRow.PfmeaStatus) v), "Status"),
                field("actionTakenEvidence", List.of("action taken"), false, ValueConverters::asString, (r, v) -> r.setActionTakenEvidence((String) v), "Action Taken"),
                field("completionDate", List.of("completion date"), false, raw -> ValueConverters.asDate(raw), (r, v) -> r.setCompletionDate((LocalDate) v), "Completion Date"),
                field("currentSeverity", List.of("current severity", "cur severity"), false, raw -> toSeverity(raw), (r, v) -> r.setCurrentSeverity((PfmeaRow.Severity) v), "Current Severity"),
                field("currentOccurrence", List.of("current occurrence", "cur occurrence"), false, raw -> toOccurrence(raw), (r, v) -> r.setCurrentOccurrence((PfmeaRow.Occurrence) v), "Current Occurrence"),
                field("currentDetection", List.of("current detection", "cur detection"), false, raw -> toDetection(raw), (r, v) -> r.setCurrentDetection((PfmeaRow.Detection) v), "Current Detection"),
                field("currentActionPriority", List.of("current ap"), false, raw -> ValueConverters.asEnum(raw, PfmeaRow.ActionPriority.class), (r, v) -> r.setCurrentActionPriority((PfmeaRow.ActionPriority) v), "Current Action Priority"),
                field("remarks", List.of("remarks", "obs"), false, ValueConverters::asString, (r, v) -> r.setRemarks((String) v), "Remarks")
        );
    }

    /**
     * The two ImportField constructor positions after the setter always get null from this helper.
     */
    private ImportField<PfmeaRow> field(String name,
                                        List<String> aliases,
                                        boolean required,
                                        Function<String, Object> converter,
                                        BiConsumer<PfmeaRow, Object> setter,
                                        String description) {
        return new ImportField<>(name, aliases, required, converter, setter, null, null, description);
    }

    /**
     * A non-null issue number above zero becomes the key as text; a missing, zero or negative one
     * falls back to failure mode and cause joined by "::" and lowercased. Example: issue 7 gives
     * "7", while a null issue with mode "Crack at BB" and cause "Contaminated joint" gives "crack
     * at bb::contaminated joint". extras is ignored.
     */
    @Override
    public String naturalKey(PfmeaRow instance, ImportExtras extras) {
        if (instance == null) {
            return null;
        }
        Integer issue = instance.getIssueNumber();
        if (issue != null && issue > 0) {
            return issue.toString();
        }
        String fm = instance.getFailureMode();
        String fc = instance.getFailureCause();
        // When either part is absent or blank, the row has no key at all rather than a partial
        // one.
        if (fm == null || fc == null || fm.isBlank() || fc.isBlank()) {
            return null;
        }
        return (fm + "::" + fc).toLowerCase();
    }

    @Override
    public PfmeaRow newInstance() {
        return new PfmeaRow();
    }

    /**
     * resolvePfmea runs before the key check, so a project lacking a PFMEA gets one even if the
     * key is blank. Every stored row's key is recomputed and compared to the incoming key without
     * regard to case, in list order. The first match wins when keys repeat, and the search is
     * linear in the number of failure chains.
     */
    @Override
    public Optional<PfmeaRow> findExisting(Project project, String naturalKey) {
        Pfmea pfmea = resolvePfmea(project);
        if (pfmea == null || naturalKey == null || naturalKey.isBlank()) {
            return Optional.empty();
        }
        return pfmea.getFailureChains().stream()
                .filter(r -> naturalKey.equalsIgnoreCase(naturalKey(r)))
                .findFirst();
    }

    /**
     * Private twin of the public naturalKey used by findExisting; the two derivations must remain
     * identical or lookups stop finding previously imported rows.
     */
    private String naturalKey(PfmeaRow row) {
        if (row == null) {
            return null;
        }
        Integer issue = row.getIssueNumber();
        if (issue != null && issue > 0) {
            return issue.toString();
        }
        String fm = row.getFailureMode();
        String fc = row.getFailureCause();
        if (fm == null || fc == null || fm.isBlank() || fc.isBlank()) {
            return null;
        }
        return (fm + "::" + fc).toLowerCase();
    }

    /**
     * Appends the row to the first PFMEA unless its failure chains already contain it by equals,
     * so attaching an already-present row adds no duplicate. A null project means nothing happens.
     */
    @Override
    public void attach(Project project, PfmeaRow instance, ImportExtras extras) {
        Pfmea pfmea = resolvePfmea(project);
        if (pfmea == null) {
            return;
        }
        if (!pfmea.getFailureChains().contains(instance)) {
            pfmea.getFailureChains().add(instance);
        }
    }

    /**
     * Always returns index 0 when PFMEAs exist, so additional PFMEAs are never searched or filled.
     * Otherwise a new PFMEA titled "Imported PFMEA" is added through addPfmea, and that instance
     * is returned to the caller.
     */
    private Pfmea resolvePfmea(Project project) {
        if (project == null) {
            return null;
        }
        if (project.getPfmeas().isEmpty()) {
            Pfmea pfmea = new Pfmea();
            pfmea.setPfmeaSubject("Imported PFMEA");
            project.addPfmea(pfmea);
            return pfmea;
        }
        return project.getPfmeas().get(0);
    }

    /**
     * Null from asInteger stays null, so fromValue is only called with a number, and its handling
     * of out-of-scale numbers belongs to that enum. Serves both severity columns.
     */
    private static PfmeaRow.Severity toSeverity(String raw) {
        Integer v = ValueConverters.asInteger(raw);
        return v == null ? null : PfmeaRow.Severity.fromValue(v);
    }

    /**
     * Same conversion shape as toSeverity, for both occurrence columns.
     */
    private static PfmeaRow.Occurrence toOccurrence(String raw) {
        Integer v = ValueConverters.asInteger(raw);
        return v == null ? null : PfmeaRow.Occurrence.fromValue(v);
    }

    /**
     * Same conversion shape again, for both detection columns.
     */
    private static PfmeaRow.Detection toDetection(String raw) {
        Integer v = ValueConverters.asInteger(raw);
        return v == null ? null : PfmeaRow.Detection.fromValue(v);
    }

    /**
     * Provides thirty cells aligned with getFields, so a new or reordered field needs a matching
     * change here. For instance, "7" in tenth place lands on severity and "B2" on filterCode. The
     * two blanks cover actionTakenEvidence and completionDate, and the four values preceding the
     * remark are the current ratings and priority.
     */
    @Override
    public List<String> templateSample() {
        return List.of(
                "1",
                "CHG-01",
                "Frame Welding",
                "BB Shell",
                "Chainstay",
                "Join tubes",
                "Maintain geometry",
                "Align rear triangle",
                "Porosity in weld",
                "7",
                "Crack at BB",
                "Contaminated joint",
                "Poka-yoke fixture",
                "5",
                "Visual + UT",
                "6",
                "HIGH",
                "B2",
                "Clean/prep surfaces",
                "Torque audit",
                "Welding Lead",
                "2024-08-05",
                "OPEN",
                "",
                "",
                "7",
                "5",
                "4",
                "MEDIUM",
                "Focus on purge gas"
        );
    }
}
