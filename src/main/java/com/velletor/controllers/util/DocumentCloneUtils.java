/*
 * Makes standalone copies of project documents: product and process trees, APQP projects, DFMEAs,
 * PFMEAs, control plans and 8D reports. Each clone method puts the original into an otherwise new
 * Project, converts that project to a DTO with ProjectMapper and back, and takes the first entry
 * of the matching list from the rebuilt project. It then clears or replaces ids in the copied
 * graph where this class does so, and appends " (copy)" to one identifying text field through
 * withCopySuffix. A null original, or a rebuilt project whose list comes back empty, yields null.
 */
package com.velletor.controllers.util;

import com.velletor.controlPlan.ControlPlan;
import com.velletor.controlPlan.ControlPlanRow;
import com.velletor.eightd.EightD;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.Pfmea;
import com.velletor.io.mapper.ProjectMapper;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.processItem.Parameter;
import com.velletor.processItem.ProcessItem;
import com.velletor.project.ApqpChecklist;
import com.velletor.project.ApqpChecklistItem;
import com.velletor.project.ApqpGateReview;
import com.velletor.project.ApqpPhase;
import com.velletor.project.ApqpProject;
import com.velletor.project.Project;

import java.util.HashMap;
import java.util.UUID;

public final class DocumentCloneUtils {

    private DocumentCloneUtils() {
        // utility class
    }

    public static Item cloneItem(Item original) {
        if (original == null) {
            return null;
        }
        // The original is only added to a throwaway Project; the returned copy is taken from the
        // project that fromDto builds, not from this one.
        Project temp = new Project();
        temp.addProductTree(original);
        Project clonedProject = ProjectMapper.fromDto(ProjectMapper.toDto(temp));
        // If the mapper drops the tree, the caller receives null instead of an exception from
        // get(0).
        if (clonedProject.getProductTrees().isEmpty()) {
            return null;
        }
        Item copy = clonedProject.getProductTrees().get(0);
        // Ids are cleared before the suffix is applied; the rename touches only the root item's
        // description, not its children.
        resetItemGraphIds(copy);
        copy.setDescription(withCopySuffix(copy.getDescription()));
        return copy;
    }

    public static ApqpProject cloneApqpProject(ApqpProject original) {
        if (original == null) {
            return null;
        }
        Project temp = new Project();
        // Clears any APQP projects the fresh Project already holds, so that index 0 after the
        // round trip is the copy of original and not some other entry.
        temp.clearApqpProjects();
        temp.addApqpProject(original);
        Project clonedProject = ProjectMapper.fromDto(ProjectMapper.toDto(temp));
        if (clonedProject.getApqpProjects().isEmpty()) {
            return null;
        }
        ApqpProject copy = clonedProject.getApqpProjects().get(0);
        resetApqpProjectGraphIds(copy);
        copy.setName(withCopySuffix(copy.getName()));
        return copy;
    }

    public static ProcessItem cloneProcessItem(ProcessItem original) {
        if (original == null) {
            return null;
        }
        Project temp = new Project();
        temp.addProcessTree(original);
        Project clonedProject = ProjectMapper.fromDto(ProjectMapper.toDto(temp));
        if (clonedProject.getProcessTrees().isEmpty()) {
            return null;
        }
        ProcessItem copy = clonedProject.getProcessTrees().get(0);
        resetProcessItemGraphIds(copy);
        copy.setDescription(withCopySuffix(copy.getDescription()));
        return copy;
    }

    public static Dfmea cloneDfmea(Dfmea original) {
        if (original == null) {
            return null;
        }
        Project temp = new Project();
        temp.getDfmeas().add(original);
        Project clonedProject = ProjectMapper.fromDto(ProjectMapper.toDto(temp));
        if (clonedProject.getDfmeas().isEmpty()) {
            return null;
        }
        Dfmea copy = clonedProject.getDfmeas().get(0);
        copy.setDfmeaSubject(withCopySuffix(copy.getDfmeaSubject()));
        // Sets the associated product back to the original's own reference instead of the one the
        // mapper rebuilt; unlike items, no ids are cleared on a DFMEA copy.
        copy.setAssociatedProduct(original.getAssociatedProduct());
        return copy;
    }

    public static Pfmea clonePfmea(Pfmea original) {
        if (original == null) {
            return null;
        }
        Project temp = new Project();
        temp.getPfmeas().add(original);
        Project clonedProject = ProjectMapper.fromDto(ProjectMapper.toDto(temp));
        if (clonedProject.getPfmeas().isEmpty()) {
            return null;
        }
        Pfmea copy = clonedProject.getPfmeas().get(0);
        // Only the subject changes; no ids in the PFMEA copy are touched.
        copy.setPfmeaSubject(withCopySuffix(copy.getPfmeaSubject()));
        return copy;
    }

    public static ControlPlan cloneControlPlan(ControlPlan original) {
        if (original == null) {
            return null;
        }
        Project temp = new Project();
        temp.getControlPlans().add(original);
        Project clonedProject = ProjectMapper.fromDto(ProjectMapper.toDto(temp));
        if (clonedProject.getControlPlans().isEmpty()) {
            return null;
        }
        ControlPlan copy = clonedProject.getControlPlans().get(0);
        copy.setCpPartNumber(withCopySuffix(copy.getCpPartNumber()));
        // Control plan rows get fresh random UUIDs rather than null ids.
        resetControlPlanRowIds(copy);
        return copy;
    }

    public static EightD cloneEightD(EightD original) {
        if (original == null) {
            return null;
        }
        Project temp = new Project();
        temp.getEightDReports().add(original);
        Project clonedProject = ProjectMapper.fromDto(ProjectMapper.toDto(temp));
        if (clonedProject.getEightDReports().isEmpty()) {
            return null;
        }
        EightD copy = clonedProject.getEightDReports().get(0);
        // Only the first non-blank of internal claim number, customer claim number and part number
        // gets the suffix; with a blank internal number and customer number "C-12", the copy reads
        // "C-12 (copy)". If all three are blank, nothing is renamed.
        if (copy.getInternalClaimNumber() != null && !copy.getInternalClaimNumber().isBlank()) {
            copy.setInternalClaimNumber(withCopySuffix(copy.getInternalClaimNumber()));
        } else if (copy.getCustomerClaimNumber() != null && !copy.getCustomerClaimNumber().isBlank()) {
            copy.setCustomerClaimNumber(withCopySuffix(copy.getCustomerClaimNumber()));
        } else if (copy.getPartNumber() != null && !copy.getPartNumber().isBlank()) {
            copy.setPartNumber(withCopySuffix(copy.getPartNumber()));
        }
        return copy;
    }

    /**
     * Walks the item tree depth first, clearing the id of each item and of each of its
     * characteristics; recursion depth grows with tree depth.
     */
    private static void resetItemGraphIds(Item item) {
        if (item == null) {
            return;
        }
        item.setId(null);
        for (Characteristic characteristic : item.getCharacteristics()) {
            characteristic.setId(null);
        }
        for (Item child : item.getChildren()) {
            resetItemGraphIds(child);
        }
    }

    /**
     * Same walk as resetItemGraphIds for process trees, clearing ids of every process item and its
     * parameters.
     */
    private static void resetProcessItemGraphIds(ProcessItem item) {
        if (item == null) {
            return;
        }
        item.setId(null);
        for (Parameter parameter : item.getParameters()) {
            parameter.setId(null);
        }
        for (ProcessItem child : item.getChildren()) {
            resetProcessItemGraphIds(child);
        }
    }

    private static void resetControlPlanRowIds(ControlPlan controlPlan) {
        if (controlPlan == null) {
            return;
        }
        for (ControlPlanRow row : controlPlan.getControlChains()) {
            row.setId(UUID.randomUUID());
        }
    }


    /**
     * Clears ids across phases, gate reviews, checklists and checklist items, skipping null
     * entries at each level.
     */
    private static void resetApqpProjectGraphIds(ApqpProject apqpProject) {
        if (apqpProject == null) {
            return;
        }

        apqpProject.setId(null);

        for (ApqpPhase phase : apqpProject.getPhases()) {
            if (phase == null) {
                continue;
            }
            phase.setId(null);

            for (ApqpGateReview gateReview : phase.getGateReviews()) {
                if (gateReview != null) {
                    gateReview.setId(null);
                }
            }

            for (ApqpChecklist checklist : phase.getChecklists()) {
                if (checklist == null) {
                    continue;
                }
                checklist.setId(null);

                // Maps each item's old id to whatever getId returns after setId(null); the second
                // pass needs the whole map because a child may come before its parent in the list.
                HashMap<String, String> idMap = new HashMap<>();
                for (ApqpChecklistItem item : checklist.getItems()) {
                    if (item == null) {
                        continue;
                    }
                    String oldId = item.getId();
                    item.setId(null);
                    idMap.put(oldId, item.getId());
                }

                for (ApqpChecklistItem item : checklist.getItems()) {
                    if (item == null) {
                        continue;
                    }
                    String parentId = item.getParentItemId();
                    // A parent reference is rewritten only when it names an item of the same
                    // checklist; blank or unknown parent ids are left as they are.
                    if (parentId != null && !parentId.isBlank() && idMap.containsKey(parentId)) {
                        item.setParentItemId(idMap.get(parentId));
                    }
                }
            }
        }
    }

    /**
     * Null becomes " (copy)" and "Bracket" becomes "Bracket (copy)"; "Bracket (copy)" is returned
     * unchanged, so repeated cloning does not stack suffixes.
     */
    private static String withCopySuffix(String value) {
        String base = safe(value);
        if (base.endsWith(" (copy)")) {
            return base;
        }
        return base + " (copy)";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
