/*
 * Maps spreadsheet columns onto Item objects and builds the project's product tree from them. An
 * item is identified by its trimmed part number, or by its trimmed description when the part
 * number is blank; findExisting matches that key case-insensitively anywhere in the existing
 * trees. attach hangs a new item under the item its parent value resolves to, or otherwise makes
 * it a root and forces its type to PRODUCT. Because lookups search only attached items, parents
 * must be attached before their children.
 */
package com.velletor.excelimport.schemas;

import com.velletor.excelimport.ImportExtras;
import com.velletor.excelimport.ImportField;
import com.velletor.excelimport.ImportSchema;
import com.velletor.excelimport.ImportType;
import com.velletor.excelimport.ValueConverters;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import com.velletor.project.Project;

import java.util.List;
import java.util.Optional;

public final class ProductTreeSchema implements ImportSchema<Item> {

    @Override
    public ImportType getType() {
        return ImportType.PRODUCT_TREE;
    }

    @Override
    public String getSuggestedSheetName() {
        return getType().sheetName();
    }

    @Override
    public List<ImportField<Item>> getFields() {
        // Five fields; partNumber and description pass true as the third argument.
        // parentPartNumber has a null setter, so its value is not written to the Item; attach
        // reads its parent from the extras entry "parent".
        return List.of(
                new ImportField<>(
                        "partNumber",
                        List.of("pn", "part number", "code"),
                        true,
                        ValueConverters::asString,
                        (item, v) -> item.setPartNumber((String) v),
                        null,
                        null,
                        "Part Number (natural key)"
                ),
                new ImportField<>(
                        "description",
                        List.of("name", "description", "desc"),
                        true,
                        ValueConverters::asString,
                        (item, v) -> item.setDescription((String) v),
                        null,
                        null,
                        "Name/description"
                ),
                new ImportField<>(
                        "function",
                        List.of("function"),
                        false,
                        ValueConverters::asString,
                        (item, v) -> item.setFunction((String) v),
                        null,
                        null,
                        "Function"
                ),
                new ImportField<>(
                        "type",
                        List.of("itemtype", "type"),
                        false,
                        raw -> ValueConverters.asEnum(raw, ItemType.class),
                        (item, v) -> item.setType((ItemType) v),
                        null,
                        ItemType.PART,
                        "Type (PART/SUBSYSTEM/COMPONENT)"
                ),
                new ImportField<>(
                        "parentPartNumber",
                        List.of("parent", "parentpartnumber", "_extra_parent"),
                        false,
                        ValueConverters::asString,
                        null,
                        null,
                        null,
                        "Parent Part Number (for hierarchy)"
                )
        );
    }

    /**
     * Case is kept here, and findRecursive ignores case when matching. For example, part number "
     * PRD-001 " gives "PRD-001"; a blank part number with description "Frame" gives "Frame"; if
     * both are blank the result is null.
     */
    @Override
    public String naturalKey(Item instance, ImportExtras extras) {
        if (instance == null) return null;
        String pn = instance.getPartNumber();
        if (pn != null && !pn.isBlank()) return pn.trim();
        String desc = instance.getDescription();
        return (desc == null || desc.isBlank()) ? null : desc.trim();
    }

    @Override
    public Item newInstance() {
        return new Item();
    }

    @Override
    public Optional<Item> findExisting(Project project, String naturalKey) {
        if (project == null || naturalKey == null || naturalKey.isBlank()) return Optional.empty();
        return findRecursive(project.getProductTrees(), naturalKey.trim());
    }

    /**
     * Pre-order depth-first search that compares each node by the same
     * part-number-else-description rule as naturalKey. A key built from a description can
     * therefore match only items whose part number is blank. A node with neither value yields
     * null, which equalsIgnoreCase never matches.
     */
    private Optional<Item> findRecursive(List<Item> nodes, String key) {
        for (Item i : nodes) {
            if (key.equalsIgnoreCase(defaultIfBlank(i.getPartNumber(), i.getDescription()))) {
                return Optional.of(i);
            }
            Optional<Item> child = findRecursive(i.getChildren(), key);
            if (child.isPresent()) return child;
        }
        return Optional.empty();
    }

    /**
     * extras must be non-null, because its "parent" entry is read without a check. Only an
     * unmatched or blank parent reaches the root path below.
     */
    @Override
    public void attach(Project project, Item instance, ImportExtras extras) {
        if (project == null || instance == null) return;
        String parentKey = extras.get("parent");
        if (parentKey != null && !parentKey.isBlank()) {
            Optional<Item> parent = findExisting(project, parentKey);
            if (parent.isPresent()) {
                parent.get().addChild(instance);
                return;
            }
            // parent not found in project — fall through to root
        }
        // Root items are always typed PRODUCT.
        ensureRootType(instance);
        // The type is forced before this check, so even an item already in the root list is
        // retyped; the check itself prevents adding it twice.
        if (!project.getProductTrees().contains(instance)) {
            project.addProductTree(instance);
        }
    }

    /**
     * Five example values in getFields order, with an empty parent so the example item becomes a
     * root.
     */
    @Override
    public List<String> templateSample() {
        return List.of("PRD-001", "Example Product", "Support rider weight", "PRODUCT", "");
    }

    /**
     * Replaces whatever type the type column produced once the item becomes a root; items attached
     * under a parent keep their type.
     */
    private void ensureRootType(Item instance) {
        if (instance == null) return;
        if (instance.getType() != ItemType.PRODUCT) {
            instance.setType(ItemType.PRODUCT);
        }
    }

    /**
     * Returns the trimmed primary when it has text, otherwise the trimmed fallback, or null when
     * the fallback is null. A blank fallback comes back as an empty string.
     */
    private static String defaultIfBlank(String primary, String fallback) {
        if (primary != null && !primary.isBlank()) return primary.trim();
        return fallback == null ? null : fallback.trim();
    }
}
