/*
 * Describes how spreadsheet columns become ProcessItem nodes in a project's process tree.
 * getFields maps header aliases to converters and setters, and naturalKey and findExisting
 * identify an item by its description, compared trimmed and case-insensitively. attach places a
 * new item under the existing node whose description equals the "parent" extra, or at the root.
 * Lookups search only items already in the project, so a parent must be attached before its
 * children; a child whose parent is not yet present lands at the root.
 */
package com.velletor.excelimport.schemas;

import com.velletor.excelimport.ImportExtras;
import com.velletor.excelimport.ImportField;
import com.velletor.excelimport.ImportSchema;
import com.velletor.excelimport.ImportType;
import com.velletor.excelimport.ValueConverters;
import com.velletor.processItem.Ishikawa;
import com.velletor.processItem.ProcessCategory;
import com.velletor.processItem.ProcessItem;
import com.velletor.processItem.ProcessType;
import com.velletor.processItem.ValueCategory;
import com.velletor.project.Project;

import java.util.List;
import java.util.Optional;

public final class ProcessTreeSchema implements ImportSchema<ProcessItem> {

    @Override
    public ImportType getType() {
        return ImportType.PROCESS_TREE;
    }

    @Override
    public String getSuggestedSheetName() {
        return getType().sheetName();
    }

    @Override
    public List<ImportField<ProcessItem>> getFields() {
        // Nine fields in a fixed order that templateSample mirrors; only description passes true
        // as the third argument. Each alias list gives the header spellings accepted for that
        // field, e.g. time also answers to "tempo". The parent field has a null setter, so its
        // value is not written to the item; attach takes the parent from the extras entry
        // "parent".
        return List.of(
                new ImportField<>(
                        "description",
                        List.of("description", "name", "operation"),
                        true,
                        ValueConverters::asString,
                        (p, v) -> p.setDescription((String) v),
                        null, null,
                        "Description (natural key)"
                ),
                new ImportField<>(
                        "function",
                        List.of("function"),
                        false,
                        ValueConverters::asString,
                        (p, v) -> p.setFunction((String) v),
                        null, null, "Function"
                ),
                new ImportField<>(
                        "type",
                        List.of("processtype", "type"),
                        false,
                        raw -> ValueConverters.asEnum(raw, ProcessType.class),
                        (p, v) -> p.setType((ProcessType) v),
                        null, ProcessType.OPERATION, "Type (PROCESS/OPERATION/ACTIVITY)"
                ),
                new ImportField<>(
                        "ishikawa",
                        List.of("ishikawa"),
                        false,
                        raw -> ValueConverters.asEnum(raw, Ishikawa.class),
                        (p, v) -> p.setIshikawa((Ishikawa) v),
                        null, Ishikawa.METHOD, "Ishikawa category"
                ),
                new ImportField<>(
                        "category",
                        List.of("category"),
                        false,
                        raw -> ValueConverters.asEnum(raw, ProcessCategory.class),
                        (p, v) -> p.setCategory((ProcessCategory) v),
                        null, ProcessCategory.OPERATION, "Category"
                ),
                new ImportField<>(
                        "valueCategory",
                        List.of("valuecategory", "vc"),
                        false,
                        raw -> ValueConverters.asEnum(raw, ValueCategory.class),
                        (p, v) -> p.setValueCategory((ValueCategory) v),
                        null, ValueCategory.VA, "Value category"
                ),
                new ImportField<>(
                        "time",
                        List.of("time", "tempo"),
                        false,
                        ValueConverters::asDouble,
                        (p, v) -> p.setTime((Double) v),
                        null, 0.0, "Time"
                ),
                new ImportField<>(
                        "distance",
                        List.of("distance"),
                        false,
                        ValueConverters::asDouble,
                        (p, v) -> p.setDistance((Double) v),
                        null, 0.0, "Distance"
                ),
                new ImportField<>(
                        "parent",
                        List.of("parent", "parentdescription", "_extra_parent"),
                        false,
                        ValueConverters::asString,
                        null, null, null,
                        "Parent description (for hierarchy)"
                )
        );
    }

    /**
     * The key is the description trimmed and lower-cased, e.g. "  Tube Cutting " becomes "tube
     * cutting". A null or blank description yields null, so such an item has no key. extras is not
     * consulted.
     */
    @Override
    public String naturalKey(ProcessItem instance, ImportExtras extras) {
        if (instance == null) return null;
        String desc = instance.getDescription();
        return (desc == null || desc.isBlank()) ? null : desc.trim().toLowerCase();
    }

    @Override
    public ProcessItem newInstance() {
        return new ProcessItem();
    }

    /**
     * Normalises the key the same way naturalKey does, so a raw parent value from attach compares
     * like a stored key. A null project, or a null or blank key, gives empty without searching.
     */
    @Override
    public Optional<ProcessItem> findExisting(Project project, String naturalKey) {
        if (project == null || naturalKey == null || naturalKey.isBlank()) return Optional.empty();
        return findRecursive(project.getProcessTrees(), naturalKey.trim().toLowerCase());
    }

    /**
     * Depth-first pre-order search: a node is tested before its descendants and before its later
     * siblings, so with duplicate descriptions the first one met wins. Nodes with a null
     * description are skipped, but their children are still searched.
     */
    private Optional<ProcessItem> findRecursive(List<ProcessItem> nodes, String key) {
        for (ProcessItem p : nodes) {
            String desc = p.getDescription();
            if (desc != null && desc.trim().equalsIgnoreCase(key)) {
                return Optional.of(p);
            }
            Optional<ProcessItem> child = findRecursive(p.getChildren(), key);
            if (child.isPresent()) return child;
        }
        return Optional.empty();
    }

    /**
     * extras must be non-null, since its "parent" entry is read without a check. A found parent
     * receives the item through addChild and the method returns; a missing, blank or unmatched
     * parent value puts the item at the project root instead.
     */
    @Override
    public void attach(Project project, ProcessItem instance, ImportExtras extras) {
        if (project == null || instance == null) return;
        String parentKey = extras.get("parent");
        if (parentKey != null && !parentKey.isBlank()) {
            Optional<ProcessItem> parent = findExisting(project, parentKey);
            if (parent.isPresent()) {
                parent.get().addChild(instance);
                return;
            }
            // parent not found in project — fall through to root attachment
        }
        // The contains check looks only at the root list, so an item already there is not added a
        // second time.
        if (!project.getProcessTrees().contains(instance)) {
            project.addProcessTree(instance);
        }
    }

    /**
     * Nine example values, one per field in getFields order; the empty last entry leaves the
     * parent blank, so the example item attaches at the root.
     */
    @Override
    public List<String> templateSample() {
        return List.of("Tube Cutting", "Cut tubes to length", "OPERATION",
                "METHOD", "OPERATION", "VA", "12.5", "3.2", "");
    }
}
