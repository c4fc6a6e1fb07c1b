package com.velletor.item;

/**
 * Builds deep copies of product trees, characteristics and requirements.
 */
public final class StructureCloner {

    private StructureCloner() {
    }

    public static Item cloneItem(Item original) {
        if (original == null) {
            return null;
        }
        // The copy gets a fresh id, so it never equals the original. Characteristics, requirements
        // and children are copied with new ids too, recursing through the whole subtree.
        Item copy = new Item();
        copy.setPartNumber(original.getPartNumber());
        copy.setDescription(original.getDescription());
        copy.setFunction(original.getFunction());
        copy.setType(original.getType());

        original.getCharacteristics().forEach(ch -> copy.addCharacteristic(cloneCharacteristic(ch)));
        original.getRequirements().forEach(req -> copy.addRequirement(cloneRequirement(req)));
        original.getChildren().forEach(child -> copy.addChild(cloneItem(child)));
        return copy;
    }

    public static Characteristic cloneCharacteristic(Characteristic original) {
        if (original == null) {
            return null;
        }
        Characteristic copy = new Characteristic();
        copy.setDescription(original.getDescription());
        // The texts are copied as typed; each text setter derives its number again.
        copy.setTargetValueText(original.getTargetValueText());
        copy.setLowerLimitText(original.getLowerLimitText());
        copy.setUpperLimitText(original.getUpperLimitText());
        copy.setCpkText(original.getCpkText());
        copy.setAttribute(original.isAttribute());
        copy.setCriticalToSafety(original.isCriticalToSafety());
        copy.setCriticalToQuality(original.isCriticalToQuality());
        copy.setCriticalToProcess(original.isCriticalToProcess());
        return copy;
    }

    public static ProductRequirement cloneRequirement(ProductRequirement original) {
        if (original == null) {
            return null;
        }
        ProductRequirement copy = new ProductRequirement();
        copy.setDescription(original.getDescription());
        copy.setSpecification(original.getSpecification());
        copy.setTolerance(original.getTolerance());
        copy.setCustomerImportance(original.getCustomerImportance());
        copy.setPercent(original.getPercent());
        return copy;
    }
}
