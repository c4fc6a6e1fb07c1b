/*
 * Deep-copies process trees: cloneProcessItem copies an item's fields, clones each parameter
 * through cloneParameter and recurses into every child. The copy therefore shares no Parameter or
 * ProcessItem instance with the original. Each copy gets a fresh id from its constructor, so it is
 * not equal to its source.
 */
package com.velletor.processItem;

public final class ProcessStructureCloner {

    private ProcessStructureCloner() {
    }

    public static ProcessItem cloneProcessItem(ProcessItem original) {
        if (original == null) {
            return null;
        }
        ProcessItem copy = new ProcessItem();
        copy.setDescription(original.getDescription());
        copy.setFunction(original.getFunction());
        copy.setType(original.getType());
        copy.setIshikawa(original.getIshikawa());
        copy.setTime(original.getTime());
        copy.setDistance(original.getDistance());
        copy.setCategory(original.getCategory());
        copy.setValueCategory(original.getValueCategory());

        // A null entry in either list clones to null and is skipped.
        if (original.getParameters() != null) {
            original.getParameters().forEach(param -> {
                Parameter cloned = cloneParameter(param);
                if (cloned != null) {
                    copy.addParameter(cloned);
                }
            });
        }

        if (original.getChildren() != null) {
            original.getChildren().forEach(child -> {
                ProcessItem cloned = cloneProcessItem(child);
                if (cloned != null) {
                    copy.addChild(cloned);
                }
            });
        }
        return copy;
    }

    public static Parameter cloneParameter(Parameter original) {
        if (original == null) {
            return null;
        }
        Parameter copy = new Parameter();
        copy.setDescription(original.getDescription());
        // Numbers are copied through the numeric setters, so the text fields are rebuilt from
        // them: a target typed as "1,50" becomes "1.5" in the copy.
        copy.setTargetValue(original.getTargetValue());
        copy.setLowerLimit(original.getLowerLimit());
        copy.setUpperLimit(original.getUpperLimit());
        copy.setAttribute(original.isAttribute());
        copy.setCriticalToSafety(original.isCriticalToSafety());
        copy.setCriticalToQuality(original.isCriticalToQuality());
        copy.setCriticalToProcess(original.isCriticalToProcess());
        return copy;
    }
}
