/*
 * Defines the control-plan import: the columns with their aliases, converters and setters, how a
 * row is identified, and where rows are looked up and attached in a project. The natural key is
 * the trimmed row number, or else the lower-cased "process::characteristic". Both findExisting and
 * attach work only on the project's first control plan and create one when the project has none.
 * The field order also fixes the template's column order, which templateSample follows value for
 * value.
 */
package com.velletor.excelimport.schemas;

import com.velletor.controlPlan.ControlPlan;
import com.velletor.controlPlan.ControlPlanRow;
import com.velletor.excelimport.ImportExtras;
import com.velletor.excelimport.ImportField;
import com.velletor.excelimport.ImportSchema;
import com.velletor.excelimport.ImportType;
import com.velletor.excelimport.ValueConverters;
import com.velletor.project.Project;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class ControlPlanSchema implements ImportSchema<ControlPlanRow> {

  @Override
  public ImportType getType() {
    return ImportType.CONTROL_PLAN;
  }

  @Override
  public String getSuggestedSheetName() {
    return getType().sheetName();
  }

  @Override
  public List<ImportField<ControlPlanRow>> getFields() {
    // A new list is built on each call. Only processNameOrOperationDescription is required, and
    // the flag columns use asBoolean, so unrecognised text sets them to false.
    return List.of(
        field("number", List.of("number", "no"), false, ValueConverters::asString, (r, v) -> r.setNumber((String) v), "Row number / ID (natural key)"),
        field("partOrProcessNumber", List.of("part number", "process number"), false, ValueConverters::asString, (r, v) -> r.setPartOrProcessNumber((String) v), "Part/Process number"),
        field("processNameOrOperationDescription", List.of("process", "operation", "operation description"), true, ValueConverters::asString, (r, v) -> r.setProcessNameOrOperationDescription((String) v), "Process/Operation"),
        field("machineDeviceJigToolForMfg", List.of("machine"), false, ValueConverters::asString, (r, v) -> r.setMachineDeviceJigToolForMfg((String) v), "Machine/Tool"),
        field("characteristicOrParameter", List.of("characteristic", "parameter"), false, ValueConverters::asString, (r, v) -> r.setCharacteristicOrParameter((String) v), "Characteristic/Parameter"),
        field("productCharacteristic", List.of("product characteristic"), false, ValueConverters::asString, (r, v) -> r.setProductCharacteristic((String) v), "Product characteristic"),
        field("processCharacteristic", List.of("process characteristic"), false, ValueConverters::asString, (r, v) -> r.setProcessCharacteristic((String) v), "Process characteristic"),
        field("criticalToQuality", List.of("ctq"), false, ValueConverters::asBoolean, (r, v) -> r.setIsCriticalToQuality((Boolean) v), "Critical to Quality"),
        field("criticalToSafety", List.of("cts"), false, ValueConverters::asBoolean, (r, v) -> r.setIsCriticalToSafety((Boolean) v), "Critical to Safety"),
        field("criticalToProcess", List.of("ctp"), false, ValueConverters::asBoolean, (r, v) -> r.setIsCriticalToProcess((Boolean) v), "Critical to Process"),
        field("attribute", List.of("attribute"), false, ValueConverters::asBoolean, (r, v) -> r.setAttribute((Boolean) v), "Attribute?"),
        field("targetValue", List.of("target"), false, ValueConverters::asString, (r, v) -> r.setTargetValue((String) v), "Target"),
        field("upperLimit", List.of("upper"), false, ValueConverters::asString, (r, v) -> r.setUpperLimit((String) v), "Upper limit"),
        field("lowerLimit", List.of("lower"), false, ValueConverters::asString, (r, v) -> r.setLowerLimit((String) v), "Lower limit"),
        field("evaluationMeasurementTechnique", List.of("measurement", "technique"), false, ValueConverters::asString, (r, v) -> r.setEvaluationMeasurementTechnique((String) v), "Measurement technique"),
        field("sampleSize", List.of("sample size"), false, ValueConverters::asString, (r, v) -> r.setSampleSize((String) v), "Sample size"),
        field("sampleFrequency", List.of("sample frequency"), false, ValueConverters::asString, (r, v) -> r.setSampleFrequency((String) v), "Sample frequency"),
        field("controlMethod", List.of("control method"), false, ValueConverters::asString, (r, v) -> r.setControlMethod((String) v), "Control method"),
        field("reactionPlan", List.of("reaction plan"), false, ValueConverters::asString, (r, v) -> r.setReactionPlan((String) v), "Reaction plan")
    );
  }

  private ImportField<ControlPlanRow> field(String name,
                                            List<String> aliases,
                                            boolean required,
                                            Function<String, Object> converter,
                                            BiConsumer<ControlPlanRow, Object> setter,
                                            String description) {
    // Every field built here passes the same two nulls and differs only in the other arguments.
    return new ImportField<>(name, aliases, required, converter, setter, null, null, description);
  }

  @Override
  public String naturalKey(ControlPlanRow instance, ImportExtras extras) {
    // A non-blank number wins outright; for example, " 10 " gives the key "10".
    if (instance == null) return null;
    String number = instance.getNumber();
    if (number != null && !number.isBlank()) {
      return number.trim();
    }
    String process = instance.getProcessNameOrOperationDescription();
    String characteristic = instance.getCharacteristicOrParameter();
    if (process == null || characteristic == null || process.isBlank() || characteristic.isBlank()) {
      return null;
    }
    // For example, "Wheel Assembly" and "Spoke tension" give "wheel assembly::spoke tension". The
    // lowercasing uses the default locale.
    return (process + "::" + characteristic).toLowerCase();
  }

  @Override
  public ControlPlanRow newInstance() {
    return new ControlPlanRow();
  }

  @Override
  public Optional<ControlPlanRow> findExisting(Project project, String naturalKey) {
    ControlPlan cp = resolveControlPlan(project);
    // With no plan or no usable key, nothing can match, so the result is empty.
    if (cp == null || naturalKey == null || naturalKey.isBlank()) {
      return Optional.empty();
    }
    // Compares case-insensitively against a key recomputed from each stored row; rows without a
    // key never match, and the first match wins.
    return cp.getControlChains().stream()
        .filter(r -> naturalKey.equalsIgnoreCase(naturalKey(r)))
        .findFirst();
  }

  /**
   * Applies the same rule as the public naturalKey without extras; the two must stay identical, or
   * lookups will miss rows whose key was built the other way.
   */
  private String naturalKey(ControlPlanRow row) {
    if (row == null) return null;
    String number = row.getNumber();
    if (number != null && !number.isBlank()) {
      return number.trim();
    }
    String process = row.getProcessNameOrOperationDescription();
    String characteristic = row.getCharacteristicOrParameter();
    if (process == null || characteristic == null || process.isBlank() || characteristic.isBlank()) {
      return null;
    }
    return (process + "::" + characteristic).toLowerCase();
  }

  @Override
  public void attach(Project project, ControlPlanRow instance, ImportExtras extras) {
    ControlPlan cp = resolveControlPlan(project);
    if (cp == null) {
      return;
    }
    // The contains check keeps an existing row that was updated in place from being added twice;
    // it depends on ControlPlanRow's equals.
    if (!cp.getControlChains().contains(instance)) {
      cp.getControlChains().add(instance);
    }
  }

  /**
   * Can change the project: it may create and add a plan, or fill in a blank part number. Because
   * findExisting also calls it, even a lookup can modify the project.
   */
  private ControlPlan resolveControlPlan(Project project) {
    if (project == null) return null;
    if (project.getControlPlans().isEmpty()) {
      ControlPlan cp = new ControlPlan();
      cp.setCpNumber("Imported Control Plan");
      cp.setCpPartNumber("Imported Control Plan");
      project.addControlPlan(cp);
      return cp;
    }
    // Only the first plan is used; any further plans are ignored for lookup and attachment.
    ControlPlan cp = project.getControlPlans().get(0);
    if (cp.getCpPartNumber() == null || cp.getCpPartNumber().isBlank()) {
      String fallback = cp.getCpNumber() != null && !cp.getCpNumber().isBlank()
          ? cp.getCpNumber()
          : "Control Plan";
      cp.setCpPartNumber(fallback);
    }
    return cp;
  }

  @Override
  public List<String> templateSample() {
    // Holds 19 values aligned with the 19 fields in getFields order; the empty string leaves
    // productCharacteristic blank.
    return List.of(
        "10",
        "W-001",
        "Wheel Assembly",
        "Spoke machine",
        "Spoke tension",
        "",
        "Process char",
        "TRUE",
        "FALSE",
        "TRUE",
        "FALSE",
        "1100 N",
        "1200 N",
        "1000 N",
        "Tensiometer",
        "5 pcs",
        "Each wheel",
        "SPC chart",
        "Re-tension and re-true"
    );
  }
}
