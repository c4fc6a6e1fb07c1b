/*
 * Converts a Project entity graph to and from the flat ProjectDTO form, field by field, in two
 * mirrored halves. toDto walks the project's APQP projects, product and process trees, DFMEAs,
 * PFMEAs, control plans and 8D reports, and recurses through each child list. fromDto builds new
 * entities from a DTO and clears each target collection before filling it. Null strings become
 * empty strings, enums travel as their constant names, and blank or unknown enum names mostly
 * become null through safeEnum. The read side also adds APQP defaults from
 * ApqpProjectTemplateFactory and recomputes phase and checklist status once their contents are
 * attached.
 */
package com.velletor.io.mapper;

import com.velletor.controlPlan.ControlPlan;
import com.velletor.controlPlan.ControlPlanLevel;
import com.velletor.controlPlan.ControlPlanRow;
import com.velletor.eightd.EightD;
import com.velletor.eightd.EightDContainmentAction;
import com.velletor.eightd.EightDContainmentInventoryRow;
import com.velletor.eightd.EightDCorrectiveAction;
import com.velletor.eightd.EightDEffectivenessVerification;
import com.velletor.eightd.EightDEvent;
import com.velletor.eightd.EightDImage;
import com.velletor.eightd.EightDPreventiveAction;
import com.velletor.eightd.EightDTeamMember;
import com.velletor.fmea.ApprovalStatus;
import com.velletor.fmea.ConfidentialityLevel;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;
import com.velletor.fmea.Pfmea;
import com.velletor.fmea.PfmeaRow;
import com.velletor.fmea.RevisionEntry;
import com.velletor.io.dto.ProjectDTO;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import com.velletor.item.ProductRequirement;
import com.velletor.processItem.Ishikawa;
import com.velletor.processItem.Parameter;
import com.velletor.processItem.ProcessCategory;
import com.velletor.processItem.ProcessItem;
import com.velletor.processItem.ProcessType;
import com.velletor.processItem.ValueCategory;
import com.velletor.project.ApqpChecklist;
import com.velletor.project.ApqpChecklistAnswer;
import com.velletor.project.ApqpChecklistCategory;
import com.velletor.project.ApqpChecklistItem;
import com.velletor.project.ApqpChecklistStatus;
import com.velletor.project.ApqpGateReview;
import com.velletor.project.ApqpGateReviewRow;
import com.velletor.project.ApqpGateReviewRowType;
import com.velletor.project.ApqpGateReviewSection;
import com.velletor.project.ApqpGateReviewStatus;
import com.velletor.project.ApqpPhase;
import com.velletor.project.ApqpPhaseStatus;
import com.velletor.project.ApqpProject;
import com.velletor.project.ApqpProjectTemplateFactory;
import com.velletor.project.Project;
import com.velletor.project.ProjectStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Stateless utility: every method is static and no field is kept, so calls share nothing but their
 * arguments and may run in any order.
 */
public final class ProjectMapper {

    /**
     * Private so the class is never instantiated; the only entry points are the two public static
     * methods toDto and fromDto.
     */
    private ProjectMapper() {}

    // ---------- Entity -> DTO ----------

    public static ProjectDTO toDto(Project p) {
        // Builds a fresh DTO from p, which must be non-null because its getters are called without
        // a check. Every string passes through nz, so a null name is written as "", while
        // enum-valued fields stay null when unset. Child lists are filled by appending, one DTO
        // per entity, in the entity's own order, except phases, which are sorted.
        ProjectDTO dto = new ProjectDTO();
        dto.id = nz(p.getId());
        dto.name = nz(p.getName());
        dto.description = nz(p.getDescription());
        dto.projectLeader = nz(p.getProjectLeader());
        dto.projectTeam = nz(p.getProjectTeam());

        // Dates are turned into text by ProjectDTO.toIso and parsed back by ProjectDTO.parseDate
        // in fromDto.
        dto.startDate = ProjectDTO.toIso(p.getStartDate());

        dto.plant = nz(p.getPlant());
        dto.plantLocation = nz(p.getPlantLocation());
        // Status travels by constant name; fromDto reads it with ProjectStatus.valueOf and falls
        // back to OPEN for a name that is not a constant.
        dto.status = p.getStatus() == null ? null : p.getStatus().name();
        // Always written as true. On read, this flag tells fromDto that an empty APQP list is
        // deliberate, so a project saved with no APQP projects is not given a default template
        // project when loaded.
        dto.apqpProjectsConfigured = Boolean.TRUE;

        // Each APQP project is written in full, including its own phase list sorted by order.
        for (ApqpProject apqpProject : p.getApqpProjects()) {
            dto.apqpProjects.add(apqpProjectToDto(apqpProject));
        }
        // The first APQP project's phases are also written to the top-level phases list, which is
        // the single-project layout. Both lists come from the same source, so phases is empty
        // whenever apqpProjects is empty. fromDto reads phases only when apqpProjects is empty, so
        // it does not use this copy for a DTO written here.
        ApqpProject primaryApqpProject = p.getApqpProjects().isEmpty() ? null : p.getApqpProjects().get(0);
        if (primaryApqpProject != null) {
            // Sorting happens on a stream, so the entity's own phase list keeps its order and only
            // the DTO copy is ordered by getOrder, ascending. Example: orders 2, 1, 3 are written
            // as 1, 2, 3. Phases with equal order keep their encounter order because sorted is
            // stable on an ordered stream.
            primaryApqpProject.getPhases().stream()
                    .sorted(Comparator.comparingInt(ApqpPhase::getOrder))
                    .forEach(phase -> dto.phases.add(apqpPhaseToDto(phase)));
        }

        // itemToDto recurses into children, so each root carries its whole subtree;
        // processItemToDto does the same on the next line for process trees.
        for (Item it : p.getProductTrees()) dto.productTrees.add(itemToDto(it));
        for (ProcessItem pi : p.getProcessTrees()) dto.processTrees.add(processItemToDto(pi));
        // DFMEAs and PFMEAs embed full copies of the items or process items their rows point at,
        // separate from the product and process trees written just above.
        for (Dfmea d : p.getDfmeas()) dto.dfmeas.add(dfmeaToDto(d));
        for (Pfmea f : p.getPfmeas()) dto.pfmeas.add(pfmeaToDto(f));
        for (ControlPlan c : p.getControlPlans()) {
            dto.controlPlans.add(controlPlanToDto(c));
            }
        // 8D reports are mapped last; each one also copies its string lists and child rows through
        // copyStringList and the eightD helper mappers.
        for (EightD report : p.getEightDReports()) dto.eightDReports.add(eightDToDto(report));

        return dto;
    }

    /**
     * Null in gives null out, so a null entry in the project's list becomes a null element in
     * dto.apqpProjects; apqpProjectFromDto returns null for it again and fromDto skips it. Phases
     * are written in ascending order, the same order apqpProjectFromDto restores by sorting again
     * on read.
     */
    private static ProjectDTO.ApqpProjectDTO apqpProjectToDto(ApqpProject apqpProject) {
        if (apqpProject == null) return null;
        ProjectDTO.ApqpProjectDTO dto = new ProjectDTO.ApqpProjectDTO();
        dto.id = nz(apqpProject.getId());
        dto.name = nz(apqpProject.getName());
        dto.description = nz(apqpProject.getDescription());
        apqpProject.getPhases().stream()
                .sorted(Comparator.comparingInt(ApqpPhase::getOrder))
                .forEach(phase -> dto.phases.add(apqpPhaseToDto(phase)));
        return dto;
    }

    /**
     * Copies one phase together with its checklists and gate reviews, each in list order. The
     * order field is copied as is. Status is written by name or as null; on read, a null or
     * unknown status becomes NOT_STARTED before refreshStatusFromArtifacts runs.
     */
    private static ProjectDTO.ApqpPhaseDTO apqpPhaseToDto(ApqpPhase phase) {
        if (phase == null) return null;
        ProjectDTO.ApqpPhaseDTO dto = new ProjectDTO.ApqpPhaseDTO();
        dto.id = nz(phase.getId());
        dto.name = nz(phase.getName());
        dto.description = nz(phase.getDescription());
        dto.order = phase.getOrder();
        dto.status = phase.getStatus() == null ? null : phase.getStatus().name();
        for (ApqpChecklist checklist : phase.getChecklists()) {
            dto.checklists.add(apqpChecklistToDto(checklist));
        }
        for (ApqpGateReview gateReview : phase.getGateReviews()) {
            dto.gateReviews.add(apqpGateReviewToDto(gateReview));
        }
        return dto;
    }

    /**
     * Category and status go out as enum names. On read, both pass through safeEnum, so an unknown
     * name becomes null, and refreshStatusFromItems runs after the items are attached.
     */
    private static ProjectDTO.ApqpChecklistDTO apqpChecklistToDto(ApqpChecklist checklist) {
        if (checklist == null) return null;
        ProjectDTO.ApqpChecklistDTO dto = new ProjectDTO.ApqpChecklistDTO();
        dto.id = nz(checklist.getId());
        dto.code = nz(checklist.getCode());
        dto.title = nz(checklist.getTitle());
        dto.description = nz(checklist.getDescription());
        dto.category = checklist.getCategory() == null ? null : checklist.getCategory().name();
        dto.status = checklist.getStatus() == null ? null : checklist.getStatus().name();
        for (ApqpChecklistItem item : checklist.getItems()) {
            dto.items.add(apqpChecklistItemToDto(item));
        }
        return dto;
    }

    /**
     * Mirrors apqpChecklistItemFromDto field by field. Dates go through toIso. The required flag
     * is copied as is, and on read a missing value defaults to true.
     */
    private static ProjectDTO.ApqpChecklistItemDTO apqpChecklistItemToDto(ApqpChecklistItem item) {
        if (item == null) return null;
        ProjectDTO.ApqpChecklistItemDTO dto = new ProjectDTO.ApqpChecklistItemDTO();
        dto.id = nz(item.getId());
        dto.sequence = item.getSequence();
        dto.itemNumber = nz(item.getItemNumber());
        dto.text = nz(item.getText());
        dto.answer = item.getAnswer() == null ? null : item.getAnswer().name();
        dto.commentsOrRequiredActions = nz(item.getCommentsOrRequiredActions());
        dto.responsiblePerson = nz(item.getResponsiblePerson());
        dto.targetOrCompletionDate = ProjectDTO.toIso(item.getTargetOrCompletionDate());
        dto.completedDate = ProjectDTO.toIso(item.getCompletedDate());
        dto.required = item.isRequired();
        // blankToNull writes both a null and a whitespace-only parent id as null. On read, nz
        // turns that null back into "", so a blank parent id and a missing one load identically.
        dto.parentItemId = blankToNull(item.getParentItemId());
        return dto;
    }

    /**
     * Sections and rows have no mapper of their own; they are built inline here and again in
     * apqpGateReviewFromDto, so a field added to a section or a row has to be added in both
     * places. Sections and rows keep their list order.
     */
    private static ProjectDTO.ApqpGateReviewDTO apqpGateReviewToDto(ApqpGateReview gateReview) {
        if (gateReview == null) return null;
        ProjectDTO.ApqpGateReviewDTO dto = new ProjectDTO.ApqpGateReviewDTO();
        dto.id = nz(gateReview.getId());
        dto.gateCode = nz(gateReview.getGateCode());
        dto.title = nz(gateReview.getTitle());
        // The decision is written by name; on read it goes through safeEnum with
        // ApqpGateReviewStatus, so an unknown name loads as null.
        dto.decision = gateReview.getDecision() == null ? null : gateReview.getDecision().name();
        dto.notes = nz(gateReview.getNotes());
        dto.openActions = nz(gateReview.getOpenActions());
        dto.approvedBy = nz(gateReview.getApprovedBy());
        dto.targetDate = ProjectDTO.toIso(gateReview.getTargetDate());
        dto.approvedDate = ProjectDTO.toIso(gateReview.getApprovedDate());
        for (ApqpGateReviewSection section : gateReview.getSections()) {
            ProjectDTO.ApqpGateReviewSectionDTO sectionDto = new ProjectDTO.ApqpGateReviewSectionDTO();
            sectionDto.id = nz(section.getId());
            sectionDto.key = nz(section.getKey());
            sectionDto.title = nz(section.getTitle());
            for (ApqpGateReviewRow row : section.getRows()) {
                ProjectDTO.ApqpGateReviewRowDTO rowDto = new ProjectDTO.ApqpGateReviewRowDTO();
                rowDto.id = nz(row.getId());
                rowDto.key = nz(row.getKey());
                rowDto.label = nz(row.getLabel());
                // Row type and the four value strings are copied one to one. The row type is read
                // back through safeEnum, and each value through nz.
                rowDto.rowType = row.getRowType() == null ? null : row.getRowType().name();
                rowDto.value1 = nz(row.getValue1());
                rowDto.value2 = nz(row.getValue2());
                rowDto.value3 = nz(row.getValue3());
                rowDto.value4 = nz(row.getValue4());
                rowDto.dateValue = ProjectDTO.toIso(row.getDateValue());
                sectionDto.rows.add(rowDto);
            }
            dto.sections.add(sectionDto);
        }
        return dto;
    }

    /**
     * Recurses depth-first through the children, so the returned DTO mirrors the item's full
     * subtree. The type is written by name and read back with ItemType.valueOf, which, unlike
     * safeEnum, throws for a name that is not a constant.
     */
    private static ProjectDTO.ItemDTO itemToDto(Item it) {
        if (it == null) return null;
        ProjectDTO.ItemDTO dto = new ProjectDTO.ItemDTO();
        dto.id = nz(it.getId());
        dto.partNumber = nz(it.getPartNumber());
        dto.description = nz(it.getDescription());
        dto.function = nz(it.getFunction());
        dto.type = it.getType() == null ? null : it.getType().name();

        // Children, characteristics and requirements are copied in list order. itemFromDto
        // rebuilds them in the same order through addChild, addCharacteristic and addRequirement.
        for (Item child : it.getChildren()) dto.children.add(itemToDto(child));
        for (Characteristic ch : it.getCharacteristics()) dto.characteristics.add(characteristicToDto(ch));
        for (ProductRequirement pr : it.getRequirements()) dto.requirements.add(productRequirementToDto(pr));

        return dto;
    }

    /**
     * Writes each numeric value next to its text form. nn boxes the number, so it is never null,
     * and blankToNull turns an empty or whitespace-only text into null. On read,
     * characteristicFromDto prefers a non-blank text over the number, so a value entered as text
     * survives the round trip.
     */
    private static ProjectDTO.CharacteristicDTO characteristicToDto(Characteristic c) {
        if (c == null) return null;
        ProjectDTO.CharacteristicDTO dto = new ProjectDTO.CharacteristicDTO();
        dto.id = nz(c.getId());
        dto.description = nz(c.getDescription());
        dto.targetValue = nn(c.getTargetValue());
        dto.upperLimit = nn(c.getUpperLimit());
        dto.lowerLimit = nn(c.getLowerLimit());
        // Example: an upperLimitText of "  " is written as null, so on read characteristicFromDto
        // falls back to the numeric upperLimit.
        dto.targetValueText = blankToNull(c.getTargetValueText());
        dto.upperLimitText = blankToNull(c.getUpperLimitText());
        dto.lowerLimitText = blankToNull(c.getLowerLimitText());
        dto.cpk = nn(c.getCpk());
        dto.cpkText = blankToNull(c.getCpkText());
        // Flags come from primitive getters and are always present here; on read,
        // Boolean.TRUE.equals maps a missing flag to false.
        dto.attribute = c.isAttribute();
        dto.criticalToSafety = c.isCriticalToSafety();
        dto.criticalToQuality = c.isCriticalToQuality();
        dto.criticalToProcess = c.isCriticalToProcess();
        return dto;
    }

    /**
     * Follows the same recursive pattern as itemToDto, applied to process trees. Time and distance
     * are copied as returned, and processItemFromDto sets them only when the DTO value is
     * non-null. All four enums are written by name and read back with valueOf, so an unknown name
     * throws on load.
     */
    private static ProjectDTO.ProcessItemDTO processItemToDto(ProcessItem pi) {
        if (pi == null) return null;
        ProjectDTO.ProcessItemDTO dto = new ProjectDTO.ProcessItemDTO();
        dto.id = nz(pi.getId());
        dto.description = nz(pi.getDescription());
        dto.function = nz(pi.getFunction());
        dto.time = pi.getTime();
        dto.distance = pi.getDistance();
        dto.category = pi.getCategory() == null ? null : pi.getCategory().name();
        dto.valueCategory = pi.getValueCategory() == null ? null : pi.getValueCategory().name();
        dto.type = pi.getType() == null ? null : pi.getType().name();
        dto.ishikawa = pi.getIshikawa() == null ? null : pi.getIshikawa().name();

        for (ProcessItem child : pi.getChildren()) dto.children.add(processItemToDto(child));
        for (Parameter p : pi.getParameters()) dto.parameters.add(parameterToDto(p));

        return dto;
    }

    /**
     * Mirrors characteristicToDto without the Cpk pair: numbers are boxed by nn, text forms pass
     * through blankToNull, and all four flags are copied.
     */
    private static ProjectDTO.ParameterDTO parameterToDto(Parameter p) {
        if (p == null) return null;
        ProjectDTO.ParameterDTO dto = new ProjectDTO.ParameterDTO();
        dto.id = nz(p.getId());
        dto.description = nz(p.getDescription());
        dto.targetValue = nn(p.getTargetValue());
        dto.upperLimit = nn(p.getUpperLimit());
        dto.lowerLimit = nn(p.getLowerLimit());
        dto.targetValueText = blankToNull(p.getTargetValueText());
        dto.upperLimitText = blankToNull(p.getUpperLimitText());
        dto.lowerLimitText = blankToNull(p.getLowerLimitText());
        dto.attribute = p.isAttribute();
        dto.criticalToSafety = p.isCriticalToSafety();
        dto.criticalToQuality = p.isCriticalToQuality();
        dto.criticalToProcess = p.isCriticalToProcess();
        return dto;
    }

    /**
     * Writes the DFMEA header, its revision history and its failure-chain rows. A null revision
     * history simply produces no revisions.
     */
    private static ProjectDTO.DfmeaDTO dfmeaToDto(Dfmea d) {
        if (d == null) return null;
        ProjectDTO.DfmeaDTO dto = new ProjectDTO.DfmeaDTO();
        dto.uuid = nz(d.getUuid());
        dto.companyName = nz(d.getCompanyName());
        dto.engineeringLocation = nz(d.getEngineeringLocation());
        dto.productName = nz(d.getCustomerName());
        dto.modelYearPlatform = nz(d.getModelYearPlatform());
        dto.dfmeaSubject = nz(d.getDfmeaSubject());
        dto.dfmeaStartDate = ProjectDTO.toIso(d.getDfmeaStartDate());
        dto.dfmeaLastRevisionDate = ProjectDTO.toIso(d.getDfmeaLastRevisionDate());
        dto.crossFunctionalTeam = nz(d.getCrossFunctionalTeam());
        dto.dfmeaIdNumber = nz(d.getDfmeaIdNumber());
        dto.dfmeaRevision = nz(d.getDfmeaRevision());
        dto.designResponsibility = nz(d.getDesignResponsibility());
        // The confidentiality level is read back inside a try block that ignores any exception, so
        // an unknown name leaves the level unset.
        dto.confidentialityLevel = d.getConfidentialityLevel() == null ? null : d.getConfidentialityLevel().name();

        if (d.getRevisionHistory() != null) {
            for (RevisionEntry e : d.getRevisionHistory()) {
                ProjectDTO.FmeaRevisionDTO r = new ProjectDTO.FmeaRevisionDTO();
                r.revisionNumber = e.getRevisionNumber();
                r.revisionDate = ProjectDTO.toIso(e.getRevisionDate());
                r.author = e.getAuthorName();
                r.descriptionOfChanges = e.getDescriptionOfChanges();
                // Approval status goes out by name and is read back through safeEnum with
                // ApprovalStatus, so an unknown value loads as null.
                r.approvalStatus = e.getApprovalStatus() == null ? null : e.getApprovalStatus().name();
                dto.revisions.add(r);
            }
        }

        // Each row is mapped by dfmeaRowToDto, which embeds full copies of the item subtrees the
        // row refers to.
        for (DfmeaRow r : d.getFailureChains()) dto.failureChains.add(dfmeaRowToDto(r));

        return dto;
    }

    /**
     * The row's UUID is written as its string form, or as "" when absent. nextHigherLevel and
     * focusElement are embedded as whole item subtrees through itemToDto rather than as
     * references. An item shared by several rows is therefore written once per row, and on read
     * each row gets its own new Item.
     */
    private static ProjectDTO.DfmeaRowDTO dfmeaRowToDto(DfmeaRow r) {
        if (r == null) return null;
        ProjectDTO.DfmeaRowDTO dto = new ProjectDTO.DfmeaRowDTO();
        dto.id = nz(r.getId() == null ? null : r.getId().toString());
        dto.issueNumber = r.getIssueNumber();
        dto.changeAuthorization = nz(r.getChangeAuthorization());
        dto.nextHigherLevel = itemToDto(r.getNextHigherLevel());
        dto.focusElement = itemToDto(r.getFocusElement());
        dto.nextHigherLevelText = nz(r.getNextHigherLevelText());
        dto.focusElementText = nz(r.getFocusElementText());
        dto.nextLowerLevelOrCharacteristicText = nz(r.getNextLowerLevelOrCharacteristicText());
        // The element is stored as Object and may be an Item or a Characteristic. Any other type is
        // written as a wrapper with both fields null. On read such a wrapper sets nothing.
        Object nlc = r.getNextLowerLevelOrCharacteristic();
        if (nlc != null) {
            ProjectDTO.NextLowerLevelOrCharacteristicDTO wrap = new ProjectDTO.NextLowerLevelOrCharacteristicDTO();
            if (nlc instanceof Item) {
                wrap.item = itemToDto((Item) nlc);
            } else if (nlc instanceof Characteristic) {
                wrap.characteristic = characteristicToDto((Characteristic) nlc);
            }
            dto.nextLowerLevelOrCharacteristic = wrap;
        }
        dto.nextHigherLevelFunction = nz(r.getNextHigherLevelFunction());
        dto.focusElementFunctionRequirement = nz(r.getFocusElementFunctionRequirement());
        dto.nextLowerLevelFunctionRequirementOrCharacteristic = nz(r.getNextLowerLevelFunctionRequirementOrCharacteristic());
        dto.failureEffect = nz(r.getFailureEffect());
        // Every rating is stored only as an enum name or null, with no numeric value. Reading it
        // back therefore depends on the constant names in the DfmeaRow enums staying the same; a
        // renamed constant loads as null.
        dto.severity = r.getSeverity() == null ? null : r.getSeverity().name();
        dto.failureMode = nz(r.getFailureMode());
        dto.failureCause = nz(r.getFailureCause());
        dto.preventionControl = nz(r.getPreventionControl());
        dto.occurrence = r.getOccurrence() == null ? null : r.getOccurrence().name();
        dto.detectionControl = nz(r.getDetectionControl());
        dto.detection = r.getDetection() == null ? null : r.getDetection().name();
        dto.actionPriority = r.getActionPriority() == null ? null : r.getActionPriority().name();
        dto.remarks = nz(r.getRemarks());
        dto.filterCode = nz(r.getFilterCode());
        dto.preventiveAction = nz(r.getPreventiveAction());
        dto.detectionAction = nz(r.getDetectionAction());
        dto.responsiblePerson = nz(r.getResponsiblePerson());
        dto.targetCompletionDate = ProjectDTO.toIso(r.getTargetCompletionDate());
        dto.status = r.getStatus() == null ? null : r.getStatus().name();
        dto.actionTakenEvidence = nz(r.getActionTakenEvidence());
        dto.completionDate = ProjectDTO.toIso(r.getCompletionDate());
        // The current ratings use the same nested enums as the initial ratings above and follow
        // the same name-or-null rule.
        dto.currentSeverity = r.getCurrentSeverity() == null ? null : r.getCurrentSeverity().name();
        dto.currentOccurrence = r.getCurrentOccurrence() == null ? null : r.getCurrentOccurrence().name();
        dto.currentDetection = r.getCurrentDetection() == null ? null : r.getCurrentDetection().name();
        dto.currentActionPriority = r.getCurrentActionPriority() == null ? null : r.getCurrentActionPriority().name();
        return dto;
    }

    /**
     * Has the same structure as dfmeaToDto, applied to a process FMEA: header fields, an optional
     * revision history, then failure-chain rows mapped by pfmeaRowToDto.
     */
    private static ProjectDTO.PfmeaDTO pfmeaToDto(Pfmea d) {
        if (d == null) return null;
        ProjectDTO.PfmeaDTO dto = new ProjectDTO.PfmeaDTO();
        dto.uuid = nz(d.getUuid());
        dto.companyName = nz(d.getCompanyName());
        dto.plantLocation = nz(d.getPlantLocation());
        dto.customerName = nz(d.getCustomerName());
        dto.modelYearPlatform = nz(d.getModelYearPlatform());
        dto.pfmeaSubject = nz(d.getPfmeaSubject());
        dto.pfmeaStartDate = ProjectDTO.toIso(d.getPfmeaStartDate());
        dto.pfmeaLastRevisionDate = ProjectDTO.toIso(d.getPfmeaLastRevisionDate());
        dto.crossFunctionalTeam = nz(d.getCrossFunctionalTeam());
        dto.pfmeaIdNumber = nz(d.getPfmeaIdNumber());
        dto.pfmeaRevision = nz(d.getPfmeaRevision());
        dto.processResponsibility = nz(d.getProcessResponsibility());
        dto.confidentialityLevel = d.getConfidentialityLevel() == null ? null : d.getConfidentialityLevel().name();

        if (d.getRevisionHistory() != null) {
            for (RevisionEntry e : d.getRevisionHistory()) {
                ProjectDTO.FmeaRevisionDTO r = new ProjectDTO.FmeaRevisionDTO();
                r.revisionNumber = e.getRevisionNumber();
                r.revisionDate = ProjectDTO.toIso(e.getRevisionDate());
                r.author = e.getAuthorName();
                r.descriptionOfChanges = e.getDescriptionOfChanges();
                r.approvalStatus = e.getApprovalStatus() == null ? null : e.getApprovalStatus().name();
                dto.revisions.add(r);
            }
        }

        for (PfmeaRow r : d.getFailureChains()) dto.failureChains.add(pfmeaRowToDto(r));

        return dto;
    }

    /**
     * Works like dfmeaRowToDto, except that the referenced elements are process items and
     * parameters, embedded as full subtrees through processItemToDto and parameterToDto.
     */
    private static ProjectDTO.PfmeaRowDTO pfmeaRowToDto(PfmeaRow r) {
        if (r == null) return null;
        ProjectDTO.PfmeaRowDTO dto = new ProjectDTO.PfmeaRowDTO();
        dto.id = nz(r.getId() == null ? null : r.getId().toString());
        dto.issueNumber = r.getIssueNumber();
        dto.changeAuthorization = nz(r.getChangeAuthorization());
        dto.nextHigherLevel = processItemToDto(r.getNextHigherLevel());
        dto.focusElement = processItemToDto(r.getFocusElement());
        dto.nextHigherLevelText = nz(r.getNextHigherLevelText());
        dto.focusElementText = nz(r.getFocusElementText());
        dto.nextLowerLevelOrParameterText = nz(r.getNextLowerLevelOrParameterText());
        // The lower element is held as Object. Pattern-matching instanceof tests ProcessItem
        // first, then Parameter. Any other non-null type yields a wrapper with both fields null,
        // and pfmeaRowFromDto reads that wrapper back as no element.
        Object lower = r.getNextLowerLevelOrParameter();
        if (lower != null) {
            ProjectDTO.NextLowerLevelOrParameterDTO wrap = new ProjectDTO.NextLowerLevelOrParameterDTO();
            if (lower instanceof ProcessItem processItem) wrap.processItem = processItemToDto(processItem);
            else if (lower instanceof Parameter parameter) wrap.parameter = parameterToDto(parameter);
            dto.nextLowerLevelOrParameter = wrap;
        }
        dto.nextHigherLevelFunction = nz(r.getNextHigherLevelFunction());
        dto.focusElementFunctionRequirement = nz(r.getFocusElementFunctionRequirement());
        dto.nextLowerLevelFunctionRequirementOrParameter = nz(r.getNextLowerLevelFunctionRequirementOrParameter());
        dto.failureEffect = nz(r.getFailureEffect());
        // Ratings are written by name from the enums nested in PfmeaRow and are read back with
        // those same enums through safeEnum.
        dto.severity = r.getSeverity() == null ? null : r.getSeverity().name();
        dto.failureMode = nz(r.getFailureMode());
        dto.failureCause = nz(r.getFailureCause());
        dto.preventionControl = nz(r.getPreventionControl());
        dto.occurrence = r.getOccurrence() == null ? null : r.getOccurrence().name();
        dto.detectionControl = nz(r.getDetectionControl());
        dto.detection = r.getDetection() == null ? null : r.getDetection().name();
        dto.actionPriority = r.getActionPriority() == null ? null : r.getActionPriority().name();
        dto.remarks = nz(r.getRemarks());
        dto.filterCode = nz(r.getFilterCode());
        dto.preventiveAction = nz(r.getPreventiveAction());
        dto.detectionAction = nz(r.getDetectionAction());
        dto.responsiblePerson = nz(r.getResponsiblePerson());
        dto.targetCompletionDate = ProjectDTO.toIso(r.getTargetCompletionDate());
        dto.status = r.getStatus() == null ? null : r.getStatus().name();
        dto.actionTakenEvidence = nz(r.getActionTakenEvidence());
        dto.completionDate = ProjectDTO.toIso(r.getCompletionDate());
        dto.currentSeverity = r.getCurrentSeverity() == null ? null : r.getCurrentSeverity().name();
        dto.currentOccurrence = r.getCurrentOccurrence() == null ? null : r.getCurrentOccurrence().name();
        dto.currentDetection = r.getCurrentDetection() == null ? null : r.getCurrentDetection().name();
        dto.currentActionPriority = r.getCurrentActionPriority() == null ? null : r.getCurrentActionPriority().name();
        return dto;
    }

    /**
     * Writes the control plan header, its revision history and its rows. Unlike the FMEA mappers,
     * the revision strings here also pass through nz, so a null author is written as "".
     */
    private static ProjectDTO.ControlPlanDTO controlPlanToDto(ControlPlan c) {
    if (c == null) return null;
    ProjectDTO.ControlPlanDTO dto = new ProjectDTO.ControlPlanDTO();
    dto.uuid = nz(c.getUuid());
    dto.cpNumber = nz(c.getCpNumber());
    dto.cpKeyContact = nz(c.getCpKeyContact());
    dto.cpCustomerEngApproval = nz(c.getCpCustomerEngApproval());
    dto.cpCustomerQualApproval = nz(c.getCpCustomerQualApproval());
    dto.cpCustomerOtherApproval = nz(c.getCpCustomerOtherApproval());
    dto.cpSupplierPlantApproval = nz(c.getCpSupplierPlantApproval());
    dto.cpSupplierOtherApproval = nz(c.getCpSupplierOtherApproval());
    dto.cpStartDate= ProjectDTO.toIso(c.getCpStartDate());
    dto.cpRevisionDate= ProjectDTO.toIso(c.getCpRevisionDate());
    dto.cpRevision= nz(c.getCpRevision());
    // The level is written by name and read back through safeEnum with ControlPlanLevel, so an
    // unknown level loads as null.
    dto.cpLevel= c.getCpLevel() == null ? null : c.getCpLevel().name();
    dto.cpPartNumber= nz(c.getCpPartNumber());
    dto.cpPartName= nz(c.getCpPartName());
    dto.crossFunctionalTeam= nz(c.getCrossFunctionalTeam());
    dto.supplierPlant= nz(c.getSupplierPlant());
    dto.supplierCode= nz(c.getSupplierCode());

    // Clearing first makes the list hold exactly this plan's revisions, whatever the new DTO
    // started with.
    dto.revisions.clear();
    for (RevisionEntry rev: c.getRevisionHistory()){
        ProjectDTO.FmeaRevisionDTO r = new ProjectDTO.FmeaRevisionDTO();
        r.revisionNumber= nz(rev.getRevisionNumber());
        r.revisionDate = ProjectDTO.toIso(rev.getRevisionDate());
        r.author = nz(rev.getAuthorName());
        r.descriptionOfChanges = nz(rev.getDescriptionOfChanges());
        r.approvalStatus = rev.getApprovalStatus() == null ? null: rev.getApprovalStatus().name();
        dto.revisions.add(r);
        }       

    // Rows keep their list order; controlPlanFromDto adds them back in the same order through
    // addControlChain.
    for (ControlPlanRow r: c.getControlChains()){
        dto.controlChains.add(controlPlanRowToDto(r));
        }
return dto;

    }    


    /**
     * The row id is written as its UUID string, and controlPlanRowFromDto keeps that id when it
     * parses. Target and limits are plain strings on both sides, unlike characteristics and
     * parameters, which carry numbers and texts separately.
     */
    private static ProjectDTO.ControlPlanRowDTO controlPlanRowToDto(ControlPlanRow r) {
    if (r == null) return null;
    ProjectDTO.ControlPlanRowDTO dto = new ProjectDTO.ControlPlanRowDTO();
    dto.id = nz(r.getId() == null ? null : r.getId().toString());
    dto.partOrProcessNumber = nz(r.getPartOrProcessNumber());
    dto.processNameOrOperationDescription = nz(r.getProcessNameOrOperationDescription());
    dto.machineDeviceJigToolForMfg = nz(r.getMachineDeviceJigToolForMfg());
    dto.Number = nz(r.getNumber());
    dto.CharacteristicOrParameter = nz(r.getCharacteristicOrParameter());
    dto.productCharacteristic = nz(r.getProductCharacteristic());
    dto.processCharacteristic = nz(r.getProcessCharacteristic());
    // On read, these flags go through Boolean.TRUE.equals, so a null flag in the DTO loads as
    // false.
    dto.isCriticalToQuality = r.getIsCriticalToQuality();
    dto.isCriticalToSafety = r.getIsCriticalToSafety();
    dto.isCriticalToProcess = r.getIsCriticalToProcess();
    dto.attribute = r.getAttribute();
    dto.targetValue = nz(r.getTargetValue());
    dto.upperLimit = nz(r.getUpperLimit());
    dto.lowerLimit = nz(r.getLowerLimit());
    dto.evaluationMeasurementTechnique = nz(r.getEvaluationMeasurementTechnique());
    dto.sampleSize = nz(r.getSampleSize());
    dto.sampleFrequency = nz(r.getSampleFrequency());
    dto.controlMethod = nz(r.getControlMethod());
    dto.reactionPlan = nz(r.getReactionPlan());
    return dto;
    } 
    
    /**
     * Copies a whole 8D report: the header and the D2 to D8 fields, the string lists through
     * copyStringList, and the child lists. Each child list is skipped when the report returns null
     * for it. Containment inventory rows are filtered so that null rows and rows flagged as totals
     * are not written.
     */
    private static ProjectDTO.EightDDTO eightDToDto(EightD report) {
        if (report == null) return null;
        ProjectDTO.EightDDTO dto = new ProjectDTO.EightDDTO();
        dto.uuid = nz(report.getUuid());
        dto.dateOpened = ProjectDTO.toIso(report.getDateOpened());
        dto.dateRevised = ProjectDTO.toIso(report.getDateRevised());
        dto.closedDate = ProjectDTO.toIso(report.getClosedDate());
        dto.containmentDueDate = ProjectDTO.toIso(report.getContainmentDueDate());
        // The 8D status is a plain string on both sides, not an enum, so any text is kept as is.
        dto.status = nz(report.getStatus());
        dto.customer = nz(report.getCustomer());
        dto.customerClaimNumber = nz(report.getCustomerClaimNumber());
        dto.internalClaimNumber = nz(report.getInternalClaimNumber());
        dto.internalContact = nz(report.getInternalContact());
        dto.customerContact = nz(report.getCustomerContact());
        dto.partNumber = nz(report.getPartNumber());
        dto.partDescription = nz(report.getPartDescription());
        dto.quantity = nz(report.getQuantity());
        dto.nonConformanceNotification = nz(report.getNonConformanceNotification());
        dto.problemDescription = nz(report.getProblemDescription());
        dto.d2IsWhat = nz(report.getD2IsWhat());
        dto.d2IsNotWhat = nz(report.getD2IsNotWhat());
        dto.d2IsWhere = nz(report.getD2IsWhere());
        dto.d2IsNotWhere = nz(report.getD2IsNotWhere());
        dto.d2IsWhen = nz(report.getD2IsWhen());
        dto.d2IsNotWhen = nz(report.getD2IsNotWhen());
        dto.d2IsHowMany = nz(report.getD2IsHowMany());
        dto.d2IsNotHowMany = nz(report.getD2IsNotHowMany());
        // The D2 contrast flags come from primitive getters; on read, Boolean.TRUE.equals turns a
        // missing flag into false.
        dto.d2WhatContrast = report.isD2WhatContrast();
        dto.d2WhereContrast = report.isD2WhereContrast();
        dto.d2WhenContrast = report.isD2WhenContrast();
        dto.d2HowManyContrast = report.isD2HowManyContrast();
        dto.d2DiffContrast1 = nz(report.getD2DiffContrast1());
        dto.d2DiffChange1 = nz(report.getD2DiffChange1());
        dto.d2DiffContrast2 = nz(report.getD2DiffContrast2());
        dto.d2DiffChange2 = nz(report.getD2DiffChange2());
        dto.d2DiffContrast3 = nz(report.getD2DiffContrast3());
        dto.d2DiffChange3 = nz(report.getD2DiffChange3());
        dto.d2DiffContrast4 = nz(report.getD2DiffContrast4());
        dto.d2DiffChange4 = nz(report.getD2DiffChange4());
        dto.d3ContainmentChampion = nz(report.getD3ContainmentChampion());
        dto.d3ContainmentIssueNumber = nz(report.getD3ContainmentIssueNumber());
        dto.d3ContainmentDate = ProjectDTO.toIso(report.getD3ContainmentDate());
        dto.d3ContainmentProductName = nz(report.getD3ContainmentProductName());
        dto.d3ContainmentPartNumber = nz(report.getD3ContainmentPartNumber());
        dto.d3ContainmentProductNonconformance = nz(report.getD3ContainmentProductNonconformance());
        dto.d3ContainmentInstructions = nz(report.getD3ContainmentInstructions());
        dto.d3ContainmentSegregateTo = nz(report.getD3ContainmentSegregateTo());
        dto.d3ContainmentIdentificationConforming = nz(report.getD3ContainmentIdentificationConforming());
        dto.d3ContainmentIdentificationNonConforming = nz(report.getD3ContainmentIdentificationNonConforming());
        dto.d3ContainmentQualityManager = nz(report.getD3ContainmentQualityManager());
        dto.d3ContainmentQualityManagerDate = ProjectDTO.toIso(report.getD3ContainmentQualityManagerDate());
        dto.d8SubmittedBy = nz(report.getD8SubmittedBy());
        dto.d8SubmissionDate = ProjectDTO.toIso(report.getD8SubmissionDate());
        dto.d8InternalQualityRepresentative = nz(report.getD8InternalQualityRepresentative());
        dto.d8InternalQualityApprovalDate = ProjectDTO.toIso(report.getD8InternalQualityApprovalDate());
        dto.d8InternalRepresentative1 = nz(report.getD8InternalRepresentative1());
        dto.d8InternalRepresentative1ApprovalDate = ProjectDTO.toIso(report.getD8InternalRepresentative1ApprovalDate());
        dto.d8InternalRepresentative2 = nz(report.getD8InternalRepresentative2());
        dto.d8InternalRepresentative2ApprovalDate = ProjectDTO.toIso(report.getD8InternalRepresentative2ApprovalDate());
        // copyStringList clears the DTO list and appends each value with null replaced by "".
        // Example: ["worn tool", null] is written as ["worn tool", ""]. If the DTO list itself is
        // null, nothing is written.
        copyStringList(report.getPossibleCausesMethod(), dto.possibleCausesMethod);
        copyStringList(report.getPossibleCausesMachine(), dto.possibleCausesMachine);
        copyStringList(report.getPossibleCausesMaterial(), dto.possibleCausesMaterial);
        copyStringList(report.getPossibleCausesManpower(), dto.possibleCausesManpower);
        dto.ishikawaFailureDescription = nz(report.getIshikawaFailureDescription());
        copyStringList(report.getIshikawaCausesMethod(), dto.ishikawaCausesMethod);
        copyStringList(report.getIshikawaCausesMachine(), dto.ishikawaCausesMachine);
        copyStringList(report.getIshikawaCausesMeasurements(), dto.ishikawaCausesMeasurements);
        copyStringList(report.getIshikawaCausesEnvironment(), dto.ishikawaCausesEnvironment);
        copyStringList(report.getIshikawaCausesMaterial(), dto.ishikawaCausesMaterial);
        copyStringList(report.getIshikawaCausesManpower(), dto.ishikawaCausesManpower);
        dto.fiveWhysFailureDescription = nz(report.getFiveWhysFailureDescription());
        dto.fiveWhysProposedActions = nz(report.getFiveWhysProposedActions());
        // The report's getFiveWhysWhy list is paired with the DTO field fiveWhysQuestions;
        // eightDFromDto copies it back through the same pairing.
        copyStringList(report.getFiveWhysWhy(), dto.fiveWhysQuestions);
        copyStringList(report.getFiveWhysAnswers(), dto.fiveWhysAnswers);

        // A null child list on the report yields an empty DTO list here. On read, eightDFromDto
        // clears and refills the matching list on the new report.
        if (report.getContainmentActions() != null) {
            for (EightDContainmentAction action : report.getContainmentActions()) {
                dto.containmentActions.add(eightDContainmentActionToDto(action));
            }
        }
        if (report.getCorrectiveActions() != null) {
            for (EightDCorrectiveAction action : report.getCorrectiveActions()) {
                dto.correctiveActions.add(eightDCorrectiveActionToDto(action));
            }
        }
        if (report.getEffectivenessVerifications() != null) {
            for (EightDEffectivenessVerification verification : report.getEffectivenessVerifications()) {
                dto.effectivenessVerifications.add(eightDEffectivenessVerificationToDto(verification));
            }
        }
        if (report.getPreventiveActions() != null) {
            for (EightDPreventiveAction action : report.getPreventiveActions()) {
                dto.preventiveActions.add(eightDPreventiveActionToDto(action));
            }
        }
        // Each D7 item is written as a checked flag plus a date. The two are copied independently,
        // so a date can be present on an unchecked item.
        dto.d7DesignFmeaChecked = report.isD7DesignFmeaChecked();
        dto.d7DesignFmeaDate = ProjectDTO.toIso(report.getD7DesignFmeaDate());
        dto.d7ProcessFmeaChecked = report.isD7ProcessFmeaChecked();
        dto.d7ProcessFmeaDate = ProjectDTO.toIso(report.getD7ProcessFmeaDate());
        dto.d7ControlPlansChecked = report.isD7ControlPlansChecked();
        dto.d7ControlPlansDate = ProjectDTO.toIso(report.getD7ControlPlansDate());
        dto.d7GageDrawingChecked = report.isD7GageDrawingChecked();
        dto.d7GageDrawingDate = ProjectDTO.toIso(report.getD7GageDrawingDate());
        dto.d7ProcessFlowChecked = report.isD7ProcessFlowChecked();
        dto.d7ProcessFlowDate = ProjectDTO.toIso(report.getD7ProcessFlowDate());
        dto.d7WorkInstructionsChecked = report.isD7WorkInstructionsChecked();
        dto.d7WorkInstructionsDate = ProjectDTO.toIso(report.getD7WorkInstructionsDate());
        dto.d7DrawingChecked = report.isD7DrawingChecked();
        dto.d7DrawingDate = ProjectDTO.toIso(report.getD7DrawingDate());
        dto.d7DesignStandardsChecked = report.isD7DesignStandardsChecked();
        dto.d7DesignStandardsDate = ProjectDTO.toIso(report.getD7DesignStandardsDate());
        dto.d7PackingSpecsChecked = report.isD7PackingSpecsChecked();
        dto.d7PackingSpecsDate = ProjectDTO.toIso(report.getD7PackingSpecsDate());
        dto.d7InternalAuditChecked = report.isD7InternalAuditChecked();
        dto.d7InternalAuditDate = ProjectDTO.toIso(report.getD7InternalAuditDate());
        dto.d7ToolingDrawingChecked = report.isD7ToolingDrawingChecked();
        dto.d7ToolingDrawingDate = ProjectDTO.toIso(report.getD7ToolingDrawingDate());
        dto.d7OperatorTrainingChecked = report.isD7OperatorTrainingChecked();
        dto.d7OperatorTrainingDate = ProjectDTO.toIso(report.getD7OperatorTrainingDate());

        if (report.getTeamMembers() != null) {
            for (EightDTeamMember member : report.getTeamMembers()) {
                dto.teamMembers.add(eightDTeamMemberToDto(member));
            }
        }
        if (report.getEvents() != null) {
            for (EightDEvent event : report.getEvents()) {
                dto.events.add(eightDEventToDto(event));
            }
        }
        if (report.getD3ContainmentInventoryRows() != null) {
            for (EightDContainmentInventoryRow row : report.getD3ContainmentInventoryRows()) {
                // Rows with isTotalRow set are skipped, and so are null rows, so total rows are
                // not written to the DTO.
                if (row == null || row.isTotalRow()) continue;
                dto.d3ContainmentInventoryRows.add(eightDContainmentInventoryRowToDto(row));
            }
        }
        if (report.getImages() != null) {
            for (EightDImage image : report.getImages()) {
                dto.images.add(eightDImageToDto(image));
            }
        }
        return dto;
    }

    /**
     * Both quantities are strings passed through nz, with no numeric check on either side.
     */
    private static ProjectDTO.EightDContainmentActionDTO eightDContainmentActionToDto(EightDContainmentAction action) {
        if (action == null) return null;
        ProjectDTO.EightDContainmentActionDTO dto = new ProjectDTO.EightDContainmentActionDTO();
        dto.action = nz(action.getAction());
        dto.responsiblePerson = nz(action.getResponsiblePerson());
        dto.targetDate = ProjectDTO.toIso(action.getTargetDate());
        dto.implementationDate = ProjectDTO.toIso(action.getImplementationDate());
        dto.verificationMethod = nz(action.getVerificationMethod());
        dto.qtyContained = nz(action.getQtyContained());
        dto.qtyRejected = nz(action.getQtyRejected());
        return dto;
    }

    /**
     * Carries only the action text, its owner and two dates; eightDCorrectiveActionFromDto mirrors
     * these one to one.
     */
    private static ProjectDTO.EightDCorrectiveActionDTO eightDCorrectiveActionToDto(EightDCorrectiveAction action) {
        if (action == null) return null;
        ProjectDTO.EightDCorrectiveActionDTO dto = new ProjectDTO.EightDCorrectiveActionDTO();
        dto.action = nz(action.getAction());
        dto.responsiblePerson = nz(action.getResponsiblePerson());
        dto.targetDate = ProjectDTO.toIso(action.getTargetDate());
        dto.implementationDate = ProjectDTO.toIso(action.getImplementationDate());
        return dto;
    }

    /**
     * Copies the method, the result and one date; eightDEffectivenessVerificationFromDto reverses
     * it.
     */
    private static ProjectDTO.EightDEffectivenessVerificationDTO eightDEffectivenessVerificationToDto(EightDEffectivenessVerification verification) {
        if (verification == null) return null;
        ProjectDTO.EightDEffectivenessVerificationDTO dto = new ProjectDTO.EightDEffectivenessVerificationDTO();
        dto.method = nz(verification.getMethod());
        dto.result = nz(verification.getResult());
        dto.date = ProjectDTO.toIso(verification.getDate());
        return dto;
    }

    /**
     * Preventive actions record product and lines as text next to an owner, dates and a
     * verification; all strings pass through nz and all dates through toIso.
     */
    private static ProjectDTO.EightDPreventiveActionDTO eightDPreventiveActionToDto(EightDPreventiveAction action) {
        if (action == null) return null;
        ProjectDTO.EightDPreventiveActionDTO dto = new ProjectDTO.EightDPreventiveActionDTO();
        dto.product = nz(action.getProduct());
        dto.lines = nz(action.getLines());
        dto.responsiblePerson = nz(action.getResponsiblePerson());
        dto.targetDate = ProjectDTO.toIso(action.getTargetDate());
        dto.implementationDate = ProjectDTO.toIso(action.getImplementationDate());
        dto.verificationMethod = nz(action.getVerificationMethod());
        dto.verificationResult = nz(action.getVerificationResult());
        dto.verificationDate = ProjectDTO.toIso(action.getVerificationDate());
        return dto;
    }

    /**
     * All six fields are strings passed through nz, so an absent e-mail is written as "".
     */
    private static ProjectDTO.EightDTeamMemberDTO eightDTeamMemberToDto(EightDTeamMember member) {
        if (member == null) return null;
        ProjectDTO.EightDTeamMemberDTO dto = new ProjectDTO.EightDTeamMemberDTO();
        dto.name = nz(member.getName());
        dto.roleFunction = nz(member.getRoleFunction());
        dto.department = nz(member.getDepartment());
        dto.company = nz(member.getCompany());
        dto.responsibility = nz(member.getResponsibility());
        dto.email = nz(member.getEmail());
        return dto;
    }

    /**
     * Copies the date, description, who and where of a single timeline entry.
     */
    private static ProjectDTO.EightDEventDTO eightDEventToDto(EightDEvent event) {
        if (event == null) return null;
        ProjectDTO.EightDEventDTO dto = new ProjectDTO.EightDEventDTO();
        dto.date = ProjectDTO.toIso(event.getDate());
        dto.description = nz(event.getDescription());
        dto.who = nz(event.getWho());
        dto.where = nz(event.getWhere());
        return dto;
    }

    /**
     * Quantities are clamped at zero with Math.max, so a stored -3 is written as 0. The read side
     * clamps again and maps a missing quantity to 0.
     */
    private static ProjectDTO.EightDContainmentInventoryRowDTO eightDContainmentInventoryRowToDto(EightDContainmentInventoryRow row) {
        if (row == null) return null;
        ProjectDTO.EightDContainmentInventoryRowDTO dto = new ProjectDTO.EightDContainmentInventoryRowDTO();
        dto.location = nz(row.getLocation());
        dto.potentialQty = Math.max(0, row.getPotentialQty());
        dto.qtyFound = Math.max(0, row.getQtyFound());
        dto.suspectQty = Math.max(0, row.getSuspectQty());
        dto.lotChecked = nz(row.getLotChecked());
        dto.responsible = nz(row.getResponsible());
        return dto;
    }

    /**
     * Only the path string is copied; no image data passes through this mapper.
     */
    private static ProjectDTO.EightDImageDTO eightDImageToDto(EightDImage image) {
        if (image == null) return null;
        ProjectDTO.EightDImageDTO dto = new ProjectDTO.EightDImageDTO();
        dto.path = nz(image.getPath());
        return dto;
    }

    // ---------- DTO -> Entity ----------

    public static Project fromDto(ProjectDTO dto) {
        // Builds a new Project from dto, which must be non-null. A blank id leaves the id the new
        // Project already has; a non-blank one is copied. Each child collection is cleared and
        // then filled from the matching DTO list, with a null list treated as empty.
        Project p = new Project();
        if (!isBlank(dto.id)) p.setId(dto.id);
        p.setName(nz(dto.name));
        p.setDescription(nz(dto.description));
        p.setProjectLeader(nz(dto.projectLeader));
        p.setProjectTeam(nz(dto.projectTeam));
        p.setStartDate(ProjectDTO.parseDate(dto.startDate));
        p.setPlant(nz(dto.plant));
        p.setPlantLocation(nz(dto.plantLocation));
        // A blank status leaves the Project's own default untouched. A name that is not a
        // ProjectStatus constant, such as a misspelling, becomes OPEN instead of failing the load.
        if (!isBlank(dto.status)) {
            try {
                p.setStatus(ProjectStatus.valueOf(dto.status));
            } catch (IllegalArgumentException ex) {
                p.setStatus(ProjectStatus.OPEN);
            }
        }

        // Three cases, tested in this order: a non-empty apqpProjects list is mapped entry by
        // entry; otherwise a non-empty top-level phases list is wrapped in one APQP project;
        // otherwise nothing is mapped here and the template check below decides.
        p.clearApqpProjects();
        if (dto.apqpProjects != null && !dto.apqpProjects.isEmpty()) {
            for (ProjectDTO.ApqpProjectDTO apqpProjectDto : dto.apqpProjects) {
                ApqpProject mapped = apqpProjectFromDto(apqpProjectDto);
                if (mapped != null) p.addApqpProject(mapped);
            }
        } else if (dto.phases != null && !dto.phases.isEmpty()) {
            // Older files keep the phases directly on the project; wrap them in one APQP project
            ApqpProject legacyApqpProject = new ApqpProject();
            // The wrapper gets the same name that apqpProjectFromDto uses for a blank name. Phases
            // are mapped with null entries dropped and then sorted by order before being attached.
            legacyApqpProject.setName("APQP Project");
            legacyApqpProject.setDescription("");
            legacyApqpProject.clearPhases();
            ArrayList<ApqpPhase> mappedPhases = new ArrayList<>();
            for (ProjectDTO.ApqpPhaseDTO phaseDto : dto.phases) {
                ApqpPhase mapped = apqpPhaseFromDto(phaseDto);
                if (mapped != null) mappedPhases.add(mapped);
            }
            if (!mappedPhases.isEmpty()) {
                mappedPhases.sort(Comparator.comparingInt(ApqpPhase::getOrder));
                legacyApqpProject.getPhases().addAll(mappedPhases);
            }
            p.addApqpProject(legacyApqpProject);
        }
        // A default template project is added only when nothing was mapped and the DTO did not
        // declare its APQP list as configured. toDto always sets the flag, so a project saved with
        // no APQP projects stays empty. A DTO whose flag is null or false, and which has no
        // projects or phases, gets the template.
        if (p.getApqpProjects().isEmpty() && !Boolean.TRUE.equals(dto.apqpProjectsConfigured)) {
            p.addApqpProject(ApqpProjectTemplateFactory.createDefaultApqpProject());
        }
        // Runs after every APQP project is in place, including a template one, so
        // ensureDefaultArtifacts reaches each phase of each APQP project, whether it came from the
        // file, the legacy wrapper or the template.
        p.getApqpProjects().forEach(apqpProject -> apqpProject.getPhases().forEach(ApqpProjectTemplateFactory::ensureDefaultArtifacts));

        p.clearProductTrees();
        // Tree roots are rebuilt recursively by itemFromDto; each list entry, null included, is
        // passed straight to addProductTree.
        if (dto.productTrees != null) for (ProjectDTO.ItemDTO it : dto.productTrees) p.addProductTree(itemFromDto(it));

        p.clearProcessTrees();
        if (dto.processTrees != null)
            for (ProjectDTO.ProcessItemDTO pi : dto.processTrees) p.addProcessTree(processItemFromDto(pi));

        p.clearDfmeas();
        // FMEAs are rebuilt after the product and process trees, but their rows get their own new
        // Item and ProcessItem copies from the embedded DTOs, not links into the trees above.
        if (dto.dfmeas != null) for (ProjectDTO.DfmeaDTO d : dto.dfmeas) p.addDfmea(dfmeaFromDto(d));

        p.clearPfmeas();
        if (dto.pfmeas != null) for (ProjectDTO.PfmeaDTO f : dto.pfmeas) p.addPfmea(pfmeaFromDto(f));

        p.clearControlPlan();
        if (dto.controlPlans != null) for (ProjectDTO.ControlPlanDTO c : dto.controlPlans) p.addControlPlan(controlPlanFromDto(c));

        p.clearEightDReports();
        // 8D reports are read last; eightDFromDto clears and refills every list on the new report.
        if (dto.eightDReports != null) for (ProjectDTO.EightDDTO report : dto.eightDReports) p.addEightDReport(eightDFromDto(report));

        return p;
    }

    /**
     * A null DTO gives null, which fromDto skips. Phases are mapped with null entries dropped,
     * then sorted by ascending order, so a file listing orders 3, 1, 2 yields phases 1, 2, 3. A
     * blank name becomes "APQP Project". A project that would have no phases takes the phases of a
     * freshly created default template.
     */
    private static ApqpProject apqpProjectFromDto(ProjectDTO.ApqpProjectDTO dto) {
        if (dto == null) return null;
        ApqpProject apqpProject = new ApqpProject();
        if (!isBlank(dto.id)) apqpProject.setId(dto.id);
        apqpProject.setName(nz(dto.name));
        apqpProject.setDescription(nz(dto.description));

        apqpProject.clearPhases();
        if (dto.phases != null) {
            ArrayList<ApqpPhase> mappedPhases = new ArrayList<>();
            for (ProjectDTO.ApqpPhaseDTO phaseDto : dto.phases) {
                ApqpPhase mapped = apqpPhaseFromDto(phaseDto);
                if (mapped != null) mappedPhases.add(mapped);
            }
            mappedPhases.sort(Comparator.comparingInt(ApqpPhase::getOrder));
            apqpProject.getPhases().addAll(mappedPhases);
        }
        // The name default is applied after the phases are mapped, so a whitespace-only name from
        // the file is replaced as well.
        if (isBlank(apqpProject.getName())) apqpProject.setName("APQP Project");
        if (apqpProject.getPhases().isEmpty()) {
            apqpProject.getPhases().addAll(ApqpProjectTemplateFactory.createDefaultApqpProject().getPhases());
        }
        return apqpProject;
    }

    private static ApqpPhase apqpPhaseFromDto(ProjectDTO.ApqpPhaseDTO dto) {
        if (dto == null) return null;
        ApqpPhase phase = new ApqpPhase();
        if (!isBlank(dto.id)) phase.setId(dto.id);
        phase.setName(nz(dto.name));
        phase.setDescription(nz(dto.description));
        // A missing order reads as 0, which sorts ahead of every positive order when phases are
        // sorted.
        phase.setOrder(dto.order == null ? 0 : dto.order);
        phase.setStatus(safeEnum(dto.status, ApqpPhaseStatus.class));
        // safeEnum returns null for a blank or unknown status, so every phase starts with a
        // non-null status.
        if (phase.getStatus() == null) phase.setStatus(ApqpPhaseStatus.NOT_STARTED);

        phase.clearChecklists();
        if (dto.checklists != null) {
            for (ProjectDTO.ApqpChecklistDTO checklistDto : dto.checklists) {
                phase.addChecklist(apqpChecklistFromDto(checklistDto));
            }
        }

        phase.clearGateReviews();
        if (dto.gateReviews != null) {
            for (ProjectDTO.ApqpGateReviewDTO gateReviewDto : dto.gateReviews) {
                phase.addGateReview(apqpGateReviewFromDto(gateReviewDto));
            }
        }
        // Runs only after the checklists and gate reviews are attached, so the phase is complete
        // when it runs, and the status set above may be replaced by it.
        phase.refreshStatusFromArtifacts();
        return phase;
    }

    /**
     * The category and status from the file go through safeEnum. refreshStatusFromItems runs once
     * all items are attached, after the stored status has been set.
     */
    private static ApqpChecklist apqpChecklistFromDto(ProjectDTO.ApqpChecklistDTO dto) {
        if (dto == null) return null;
        ApqpChecklist checklist = new ApqpChecklist();
        if (!isBlank(dto.id)) checklist.setId(dto.id);
        checklist.setCode(nz(dto.code));
        checklist.setTitle(nz(dto.title));
        checklist.setDescription(nz(dto.description));
        checklist.setCategory(safeEnum(dto.category, ApqpChecklistCategory.class));
        checklist.setStatus(safeEnum(dto.status, ApqpChecklistStatus.class));
        checklist.clearItems();
        if (dto.items != null) {
            for (ProjectDTO.ApqpChecklistItemDTO itemDto : dto.items) {
                checklist.addItem(apqpChecklistItemFromDto(itemDto));
            }
        }
        checklist.refreshStatusFromItems();
        return checklist;
    }

    /**
     * Reads one checklist line. A null sequence becomes 0, and dates go through
     * ProjectDTO.parseDate.
     */
    private static ApqpChecklistItem apqpChecklistItemFromDto(ProjectDTO.ApqpChecklistItemDTO dto) {
        if (dto == null) return null;
        ApqpChecklistItem item = new ApqpChecklistItem();
        if (!isBlank(dto.id)) item.setId(dto.id);
        item.setSequence(dto.sequence == null ? 0 : dto.sequence);
        item.setItemNumber(nz(dto.itemNumber));
        item.setText(nz(dto.text));
        item.setAnswer(safeEnum(dto.answer, ApqpChecklistAnswer.class));
        item.setCommentsOrRequiredActions(nz(dto.commentsOrRequiredActions));
        item.setResponsiblePerson(nz(dto.responsiblePerson));
        item.setTargetOrCompletionDate(ProjectDTO.parseDate(dto.targetOrCompletionDate));
        item.setCompletedDate(ProjectDTO.parseDate(dto.completedDate));
        // Required defaults to true: a null or true value gives true, and only an explicit false
        // gives false.
        item.setRequired(!Boolean.FALSE.equals(dto.required));
        item.setParentItemId(nz(dto.parentItemId));
        return item;
    }

    /**
     * The decision is read through safeEnum, so an unknown name becomes null. Sections are added
     * with addSection, but rows go straight into the list returned by section.getRows(), and a
     * null rows list yields an empty section.
     */
    private static ApqpGateReview apqpGateReviewFromDto(ProjectDTO.ApqpGateReviewDTO dto) {
        if (dto == null) return null;
        ApqpGateReview gateReview = new ApqpGateReview();
        if (!isBlank(dto.id)) gateReview.setId(dto.id);
        gateReview.setGateCode(nz(dto.gateCode));
        gateReview.setTitle(nz(dto.title));
        gateReview.setDecision(safeEnum(dto.decision, ApqpGateReviewStatus.class));
        gateReview.setNotes(nz(dto.notes));
        gateReview.setOpenActions(nz(dto.openActions));
        gateReview.setApprovedBy(nz(dto.approvedBy));
        gateReview.setTargetDate(ProjectDTO.parseDate(dto.targetDate));
        gateReview.setApprovedDate(ProjectDTO.parseDate(dto.approvedDate));
        gateReview.clearSections();
        if (dto.sections != null) {
            for (ProjectDTO.ApqpGateReviewSectionDTO sectionDto : dto.sections) {
                ApqpGateReviewSection section = new ApqpGateReviewSection();
                if (!isBlank(sectionDto.id)) section.setId(sectionDto.id);
                section.setKey(nz(sectionDto.key));
                section.setTitle(nz(sectionDto.title));
                if (sectionDto.rows != null) {
                    for (ProjectDTO.ApqpGateReviewRowDTO rowDto : sectionDto.rows) {
                        ApqpGateReviewRow row = new ApqpGateReviewRow();
                        if (!isBlank(rowDto.id)) row.setId(rowDto.id);
                        row.setKey(nz(rowDto.key));
                        row.setLabel(nz(rowDto.label));
                        row.setRowType(safeEnum(rowDto.rowType, ApqpGateReviewRowType.class));
                        row.setValue1(nz(rowDto.value1));
                        row.setValue2(nz(rowDto.value2));
                        row.setValue3(nz(rowDto.value3));
                        row.setValue4(nz(rowDto.value4));
                        row.setDateValue(ProjectDTO.parseDate(rowDto.dateValue));
                        section.getRows().add(row);
                    }
                }
                gateReview.addSection(section);
            }
        }
        return gateReview;
    }

    /**
     * The id goes through nz rather than an isBlank check, so a missing id becomes "" on the Item,
     * unlike the APQP mappers, which keep the entity's own id when the DTO id is blank.
     */
    private static Item itemFromDto(ProjectDTO.ItemDTO dto) {
        if (dto == null) return null;
        Item it = new Item();
        it.setId(nz(dto.id));
        it.setPartNumber(nz(dto.partNumber));
        it.setDescription(nz(dto.description));
        it.setFunction(nz(dto.function));
        // A blank type leaves the type unset, but an unknown name makes ItemType.valueOf throw
        // IllegalArgumentException out of fromDto.
        if (!isBlank(dto.type)) it.setType(ItemType.valueOf(dto.type));

        it.clearChildren();
        // Recursion rebuilds the whole subtree; each child becomes a new Item attached through
        // addChild.
        if (dto.children != null) for (ProjectDTO.ItemDTO c : dto.children) it.addChild(itemFromDto(c));

        it.clearCharacteristics();
        if (dto.characteristics != null) for (ProjectDTO.CharacteristicDTO c : dto.characteristics) it.addCharacteristic(characteristicFromDto(c));

        it.clearRequirements();
        if (dto.requirements != null) for (ProjectDTO.ProductRequirementDTO pr : dto.requirements) it.addRequirement(productRequirementFromDto(pr));

        return it;
    }

    /**
     * customerImportance and percent are copied as returned. productRequirementFromDto sets them
     * only when the DTO value is non-null, so a missing value keeps the new requirement's default.
     */
    private static ProjectDTO.ProductRequirementDTO productRequirementToDto(ProductRequirement requirement) {
        if (requirement == null) return null;
        ProjectDTO.ProductRequirementDTO dto = new ProjectDTO.ProductRequirementDTO();
        dto.id = nz(requirement.getId());
        dto.description = nz(requirement.getDescription());
        dto.specification = nz(requirement.getSpecification());
        dto.tolerance = nz(requirement.getTolerance());
        dto.customerImportance = requirement.getCustomerImportance();
        dto.percent = requirement.getPercent();
        return dto;
    }

    /**
     * Strings go through nz; the two numeric fields are set only when present.
     */
    private static ProductRequirement productRequirementFromDto(ProjectDTO.ProductRequirementDTO dto) {
        if (dto == null) return null;
        ProductRequirement req = new ProductRequirement();
        req.setId(nz(dto.id));
        req.setDescription(nz(dto.description));
        req.setSpecification(nz(dto.specification));
        req.setTolerance(nz(dto.tolerance));
        if (dto.customerImportance != null) req.setCustomerImportance(dto.customerImportance);
        if (dto.percent != null) req.setPercent(dto.percent);
        return req;
    }

    /**
     * Each of target, upper limit, lower limit and Cpk follows one rule: a non-blank text wins and
     * the numeric setter is not called; only when the text is blank does a non-null number get
     * set. Example: targetValueText "see drawing" with targetValue 0.0 sets only the text, and a
     * null text with 12.5 sets only the number.
     */
    private static Characteristic characteristicFromDto(ProjectDTO.CharacteristicDTO dto) {
        if (dto == null) return null;
        Characteristic c = new Characteristic();
        c.setId(nz(dto.id));
        c.setDescription(nz(dto.description));
        if (!isBlank(dto.targetValueText)) c.setTargetValueText(dto.targetValueText);
        else if (dto.targetValue != null) c.setTargetValue(dto.targetValue);
        if (!isBlank(dto.upperLimitText)) c.setUpperLimitText(dto.upperLimitText);
        else if (dto.upperLimit != null) c.setUpperLimit(dto.upperLimit);
        if (!isBlank(dto.lowerLimitText)) c.setLowerLimitText(dto.lowerLimitText);
        else if (dto.lowerLimit != null) c.setLowerLimit(dto.lowerLimit);
        if (!isBlank(dto.cpkText)) c.setCpkText(dto.cpkText);
        else if (dto.cpk != null) c.setCpk(dto.cpk);
        // Boolean.TRUE.equals maps both a null flag and false to false.
        c.setAttribute(Boolean.TRUE.equals(dto.attribute));
        c.setCriticalToSafety(Boolean.TRUE.equals(dto.criticalToSafety));
        c.setCriticalToQuality(Boolean.TRUE.equals(dto.criticalToQuality));
        c.setCriticalToProcess(Boolean.TRUE.equals(dto.criticalToProcess));
        return c;
    }

    /**
     * Rebuilds a process item and its subtree. Time and distance are set only when non-null. A
     * blank enum name leaves that field unset, but an unknown name makes valueOf throw out of
     * fromDto.
     */
    private static ProcessItem processItemFromDto(ProjectDTO.ProcessItemDTO dto) {
        if (dto == null) return null;
        ProcessItem pi = new ProcessItem();
        pi.setId(nz(dto.id));
        pi.setDescription(nz(dto.description));
        pi.setFunction(nz(dto.function));
        if (dto.time != null) pi.setTime(dto.time);
        if (dto.distance != null) pi.setDistance(dto.distance);
        if (!isBlank(dto.category)) pi.setCategory(ProcessCategory.valueOf(dto.category));
        if (!isBlank(dto.valueCategory)) pi.setValueCategory(ValueCategory.valueOf(dto.valueCategory));
        if (!isBlank(dto.type)) pi.setType(ProcessType.valueOf(dto.type));
        if (!isBlank(dto.ishikawa)) pi.setIshikawa(Ishikawa.valueOf(dto.ishikawa));

        pi.clearChildren();
        // Children are rebuilt recursively in list order through addChild; parameters follow
        // through addParameter.
        if (dto.children != null) for (ProjectDTO.ProcessItemDTO c : dto.children) pi.addChild(processItemFromDto(c));

        pi.clearParameter();
        if (dto.parameters != null) for (ProjectDTO.ParameterDTO pr : dto.parameters) pi.addParameter(parameterFromDto(pr));

        return pi;
    }

    /**
     * Applies the same text-over-number rule as characteristicFromDto to target, upper limit and
     * lower limit, without a Cpk pair.
     */
    private static Parameter parameterFromDto(ProjectDTO.ParameterDTO dto) {
        if (dto == null) return null;
        Parameter p = new Parameter();
        p.setId(nz(dto.id));
        p.setDescription(nz(dto.description));
        if (!isBlank(dto.targetValueText)) p.setTargetValueText(dto.targetValueText);
        else if (dto.targetValue != null) p.setTargetValue(dto.targetValue);
        if (!isBlank(dto.upperLimitText)) p.setUpperLimitText(dto.upperLimitText);
        else if (dto.upperLimit != null) p.setUpperLimit(dto.upperLimit);
        if (!isBlank(dto.lowerLimitText)) p.setLowerLimitText(dto.lowerLimitText);
        else if (dto.lowerLimit != null) p.setLowerLimit(dto.lowerLimit);
        p.setAttribute(Boolean.TRUE.equals(dto.attribute));
        p.setCriticalToSafety(Boolean.TRUE.equals(dto.criticalToSafety));
        p.setCriticalToQuality(Boolean.TRUE.equals(dto.criticalToQuality));
        p.setCriticalToProcess(Boolean.TRUE.equals(dto.criticalToProcess));
        return p;
    }

    /**
     * Rebuilds a DFMEA header, its revision history and its failure chains. Revision history and
     * failure chains are cleared on the new object and refilled in file order, with each
     * revision's approval status read through safeEnum.
     */
    private static Dfmea dfmeaFromDto(ProjectDTO.DfmeaDTO dto) {
        if (dto == null) return null;
        Dfmea d = new Dfmea();
        d.setCompanyName(nz(dto.companyName));
        d.setEngineeringLocation(nz(dto.engineeringLocation));
        d.setProductName(nz(dto.productName));
        d.setModelYearPlatform(nz(dto.modelYearPlatform));
        d.setDfmeaSubject(nz(dto.dfmeaSubject));
        d.setDfmeaStartDate(ProjectDTO.parseDate(dto.dfmeaStartDate));
        d.setDfmeaLastRevisionDate(ProjectDTO.parseDate(dto.dfmeaLastRevisionDate));
        d.setCrossFunctionalTeam(nz(dto.crossFunctionalTeam));
        d.setDfmeaIdNumber(nz(dto.dfmeaIdNumber));
        d.setDfmeaRevision(nz(dto.dfmeaRevision));
        d.setDesignResponsibility(nz(dto.designResponsibility));
        // Any exception from valueOf is ignored, so an unknown confidentiality level leaves the
        // level unset instead of failing the load.
        if (!isBlank(dto.confidentialityLevel)) {
            try {
                d.setConfidentialityLevel(ConfidentialityLevel.valueOf(dto.confidentialityLevel));
            } catch (Exception ignore) {}
        }

        d.getRevisionHistory().clear();
        if (dto.revisions != null) {
            for (ProjectDTO.FmeaRevisionDTO r : dto.revisions) {
                RevisionEntry e = new RevisionEntry();
                e.setRevisionNumber(nz(r.revisionNumber));
                e.setRevisionDate(ProjectDTO.parseDate(r.revisionDate));
                e.setAuthorName(nz(r.author));
                e.setDescriptionOfChanges(nz(r.descriptionOfChanges));
                e.setApprovalStatus(safeEnum(r.approvalStatus, ApprovalStatus.class));
                d.getRevisionHistory().add(e);
            }
        }

        d.getFailureChains().clear();
        // Rows are added straight to the list returned by getFailureChains, so no add method on
        // Dfmea takes part.
        if (dto.failureChains != null) for (ProjectDTO.DfmeaRowDTO r : dto.failureChains) d.getFailureChains().add(dfmeaRowFromDto(r));

        return d;
    }

    /**
     * Referenced items are rebuilt as new Item objects, one set per row, so rows that shared an
     * item before saving hold separate copies after loading. The issue number is copied as is.
     */
    private static DfmeaRow dfmeaRowFromDto(ProjectDTO.DfmeaRowDTO dto) {
        if (dto == null) return null;
        DfmeaRow r = new DfmeaRow();
        r.setIssueNumber(dto.issueNumber);
        r.setChangeAuthorization(nz(dto.changeAuthorization));
        if (dto.nextHigherLevel != null) r.setNextHigherLevel(itemFromDto(dto.nextHigherLevel));
        if (dto.focusElement != null) r.setFocusElement(itemFromDto(dto.focusElement));
        r.setNextHigherLevelText(nz(dto.nextHigherLevelText));
        r.setFocusElementText(nz(dto.focusElementText));
        r.setNextLowerLevelOrCharacteristicText(nz(dto.nextLowerLevelOrCharacteristicText));
        if (dto.nextLowerLevelOrCharacteristic != null) {
            // The wrapper is checked for an item first, then for a characteristic; a wrapper
            // holding neither leaves the element unset.
            if (dto.nextLowerLevelOrCharacteristic.item != null) r.setNextLowerLevelOrCharacteristic(itemFromDto(dto.nextLowerLevelOrCharacteristic.item));
            else if (dto.nextLowerLevelOrCharacteristic.characteristic != null) r.setNextLowerLevelOrCharacteristic(characteristicFromDto(dto.nextLowerLevelOrCharacteristic.characteristic));
        }
        r.setNextHigherLevelFunction(nz(dto.nextHigherLevelFunction));
        r.setFocusElementFunctionRequirement(nz(dto.focusElementFunctionRequirement));
        r.setNextLowerLevelFunctionRequirementOrCharacteristic(nz(dto.nextLowerLevelFunctionRequirementOrCharacteristic));
        r.setFailureEffect(nz(dto.failureEffect));
        // DFMEA severity enum must be the one inside DfmeaRow
        r.setSeverity(safeEnum(dto.severity, com.velletor.fmea.DfmeaRow.Severity.class));
        r.setFailureMode(nz(dto.failureMode));
        r.setFailureCause(nz(dto.failureCause));
        r.setPreventionControl(nz(dto.preventionControl));
        // Each rating is read through safeEnum with the row's own nested enum, so a blank or
        // unknown name gives null instead of failing the load.
        r.setOccurrence(safeEnum(dto.occurrence, com.velletor.fmea.DfmeaRow.Occurrence.class));
        r.setDetectionControl(nz(dto.detectionControl));
        r.setDetection(safeEnum(dto.detection, com.velletor.fmea.DfmeaRow.Detection.class));
        r.setActionPriority(safeEnum(dto.actionPriority, com.velletor.fmea.DfmeaRow.ActionPriority.class));
        r.setRemarks(nz(dto.remarks));
        r.setFilterCode(nz(dto.filterCode));
        r.setPreventiveAction(nz(dto.preventiveAction));
        r.setDetectionAction(nz(dto.detectionAction));
        r.setResponsiblePerson(nz(dto.responsiblePerson));
        r.setTargetCompletionDate(ProjectDTO.parseDate(dto.targetCompletionDate));
        r.setStatus(safeEnum(dto.status, com.velletor.fmea.DfmeaRow.DfmeaStatus.class));
        r.setActionTakenEvidence(nz(dto.actionTakenEvidence));
        r.setCompletionDate(ProjectDTO.parseDate(dto.completionDate));
        r.setCurrentSeverity(safeEnum(dto.currentSeverity, com.velletor.fmea.DfmeaRow.Severity.class));
        r.setCurrentOccurrence(safeEnum(dto.currentOccurrence, com.velletor.fmea.DfmeaRow.Occurrence.class));
        r.setCurrentDetection(safeEnum(dto.currentDetection, com.velletor.fmea.DfmeaRow.Detection.class));
        r.setCurrentActionPriority(safeEnum(dto.currentActionPriority, com.velletor.fmea.DfmeaRow.ActionPriority.class));
        return r;
    }

    /**
     * Works like dfmeaFromDto for a process FMEA: header, confidentiality level in an
     * exception-ignoring try, revision history, then rows mapped by pfmeaRowFromDto.
     */
    private static Pfmea pfmeaFromDto(ProjectDTO.PfmeaDTO dto) {
        if (dto == null) return null;
        Pfmea d = new Pfmea();
        d.setCompanyName(nz(dto.companyName));
        d.setPlantLocation(nz(dto.plantLocation));
        d.setCustomerName(nz(dto.customerName));
        d.setModelYearPlatform(nz(dto.modelYearPlatform));
        d.setPfmeaSubject(nz(dto.pfmeaSubject));
        d.setPfmeaStartDate(ProjectDTO.parseDate(dto.pfmeaStartDate));
        d.setPfmeaLastRevisionDate(ProjectDTO.parseDate(dto.pfmeaLastRevisionDate));
        d.setCrossFunctionalTeam(nz(dto.crossFunctionalTeam));
        d.setPfmeaIdNumber(nz(dto.pfmeaIdNumber));
        d.setPfmeaRevision(nz(dto.pfmeaRevision));
        d.setProcessResponsibility(nz(dto.processResponsibility));
        if (!isBlank(dto.confidentialityLevel)) {
            try {
                d.setConfidentialityLevel(ConfidentialityLevel.valueOf(dto.confidentialityLevel));
            } catch (Exception ignore) {}
        }

        d.getRevisionHistory().clear();
        if (dto.revisions != null) {
            for (ProjectDTO.FmeaRevisionDTO r : dto.revisions) {
                RevisionEntry e = new RevisionEntry();
                e.setRevisionNumber(nz(r.revisionNumber));
                e.setRevisionDate(ProjectDTO.parseDate(r.revisionDate));
                e.setAuthorName(nz(r.author));
                e.setDescriptionOfChanges(nz(r.descriptionOfChanges));
                e.setApprovalStatus(safeEnum(r.approvalStatus, ApprovalStatus.class));
                d.getRevisionHistory().add(e);
            }
        }

        d.getFailureChains().clear();
        if (dto.failureChains != null) for (ProjectDTO.PfmeaRowDTO r : dto.failureChains) d.getFailureChains().add(pfmeaRowFromDto(r));

        return d;
    }

    /**
     * Mirrors dfmeaRowFromDto with process items and parameters; embedded process items are
     * rebuilt as new objects for each row.
     */
    private static PfmeaRow pfmeaRowFromDto(ProjectDTO.PfmeaRowDTO dto) {
        if (dto == null) return null;
        PfmeaRow r = new PfmeaRow();
        r.setIssueNumber(dto.issueNumber);
        r.setChangeAuthorization(nz(dto.changeAuthorization));
        if (dto.nextHigherLevel != null) r.setNextHigherLevel(processItemFromDto(dto.nextHigherLevel));
        if (dto.focusElement != null) r.setFocusElement(processItemFromDto(dto.focusElement));
        r.setNextHigherLevelText(nz(dto.nextHigherLevelText));
        r.setFocusElementText(nz(dto.focusElementText));
        r.setNextLowerLevelOrParameterText(nz(dto.nextLowerLevelOrParameterText));
        if (dto.nextLowerLevelOrParameter != null) {
            // A process item is checked before a parameter; a wrapper with neither leaves the
            // lower element unset.
            if (dto.nextLowerLevelOrParameter.processItem != null) r.setNextLowerLevelOrParameter(processItemFromDto(dto.nextLowerLevelOrParameter.processItem));
            else if (dto.nextLowerLevelOrParameter.parameter != null) r.setNextLowerLevelOrParameter(parameterFromDto(dto.nextLowerLevelOrParameter.parameter));
        }
        r.setNextHigherLevelFunction(nz(dto.nextHigherLevelFunction));
        r.setFocusElementFunctionRequirement(nz(dto.focusElementFunctionRequirement));
        r.setNextLowerLevelFunctionRequirementOrParameter(nz(dto.nextLowerLevelFunctionRequirementOrParameter));
        r.setFailureEffect(nz(dto.failureEffect));
        // PFMEA severity enum must be the one inside PfmeaRow
        r.setSeverity(safeEnum(dto.severity, com.velletor.fmea.PfmeaRow.Severity.class));
        r.setFailureMode(nz(dto.failureMode));
        r.setFailureCause(nz(dto.failureCause));
        r.setPreventionControl(nz(dto.preventionControl));
        // Ratings use the enums nested in PfmeaRow through safeEnum, so blank or unknown names
        // load as null.
        r.setOccurrence(safeEnum(dto.occurrence, com.velletor.fmea.PfmeaRow.Occurrence.class));
        r.setDetectionControl(nz(dto.detectionControl));
        r.setDetection(safeEnum(dto.detection, com.velletor.fmea.PfmeaRow.Detection.class));
        r.setActionPriority(safeEnum(dto.actionPriority, com.velletor.fmea.PfmeaRow.ActionPriority.class));
        r.setRemarks(nz(dto.remarks));
        r.setFilterCode(nz(dto.filterCode));
        r.setPreventiveAction(nz(dto.preventiveAction));
        r.setDetectionAction(nz(dto.detectionAction));
        r.setResponsiblePerson(nz(dto.responsiblePerson));
        r.setTargetCompletionDate(ProjectDTO.parseDate(dto.targetCompletionDate));
        r.setStatus(safeEnum(dto.status, com.velletor.fmea.PfmeaRow.PfmeaStatus.class));
        r.setActionTakenEvidence(nz(dto.actionTakenEvidence));
        r.setCompletionDate(ProjectDTO.parseDate(dto.completionDate));
        r.setCurrentSeverity(safeEnum(dto.currentSeverity, com.velletor.fmea.PfmeaRow.Severity.class));
        r.setCurrentOccurrence(safeEnum(dto.currentOccurrence, com.velletor.fmea.PfmeaRow.Occurrence.class));
        r.setCurrentDetection(safeEnum(dto.currentDetection, com.velletor.fmea.PfmeaRow.Detection.class));
        r.setCurrentActionPriority(safeEnum(dto.currentActionPriority, com.velletor.fmea.PfmeaRow.ActionPriority.class));
        return r;
    }

   /**
    * Reads the header, then the revisions, then the rows. The level goes through safeEnum. Rows
    * are attached through addControlChain, not added straight to the list as in the FMEA readers.
    */
   private static ControlPlan controlPlanFromDto(ProjectDTO.ControlPlanDTO dto) {
    if(dto == null) return null;
    ControlPlan c  = new ControlPlan();
    c.setCpNumber(nz(dto.cpNumber));
    c.setCpKeyContact(nz(dto.cpKeyContact));
    c.setCpCustomerEngApproval(nz(dto.cpCustomerEngApproval));
    c.setCpCustomerQualApproval(nz(dto.cpCustomerQualApproval));
    c.setCpCustomerOtherApproval(nz(dto.cpCustomerOtherApproval));
    c.setCpSupplierPlantApproval(nz(dto.cpSupplierPlantApproval));
    c.setCpSupplierOtherApproval(nz(dto.cpSupplierOtherApproval));
    c.setCpStartDate(ProjectDTO.parseDate(dto.cpStartDate));
    c.setCpRevisionDate(ProjectDTO.parseDate(dto.cpRevisionDate));
    c.setCpRevision(nz(dto.cpRevision));
    c.setCpLevel(safeEnum(dto.cpLevel, ControlPlanLevel.class));
    c.setCpPartNumber(nz(dto.cpPartNumber));
    c.setCpPartName(nz(dto.cpPartName));
    c.setCrossFunctionalTeam(nz(dto.crossFunctionalTeam));
    c.setSupplierPlant(nz(dto.supplierPlant));
    c.setSupplierCode(nz(dto.supplierCode));

    c.getRevisionHistory().clear();
    if (dto.revisions != null) for (ProjectDTO.FmeaRevisionDTO r : dto.revisions){
        RevisionEntry e = new RevisionEntry();
        e.setRevisionNumber(nz(r.revisionNumber));
        e.setRevisionDate(ProjectDTO.parseDate(r.revisionDate));
        e.setAuthorName(nz(r.author));
        e.setDescriptionOfChanges(nz(r.descriptionOfChanges));
        e.setApprovalStatus(safeEnum(r.approvalStatus, ApprovalStatus.class));
        c.getRevisionHistory().add(e);
        }

        c.getControlChains().clear();
        if (dto.controlChains != null) for (ProjectDTO.ControlPlanRowDTO r: dto.controlChains){
            c.addControlChain(controlPlanRowFromDto(r));
            }
        return c;
     }
 
 
 
 /**
  * Every row ends up with an id. It starts with a random UUID and keeps that UUID when the DTO id
  * is blank or malformed, so a row with a bad id still loads, but its id changes on each load.
  */
 private static ControlPlanRow controlPlanRowFromDto(ProjectDTO.ControlPlanRowDTO dto) {
    if (dto==null) return null;
    ControlPlanRow r = new ControlPlanRow(UUID.randomUUID());
    // keep the saved id when it parses; otherwise the fresh random one stays
    if (!isBlank(dto.id)){
        // UUID.fromString throws IllegalArgumentException for text not in the hex 8-4-4-4-12 form,
        // and the catch ignores it.
        try {r.setId(UUID.fromString(dto.id)); } catch (Exception ignore) {}
        }

    r.setPartOrProcessNumber(nz(dto.partOrProcessNumber));
    r.setProcessNameOrOperationDescription(nz(dto.processNameOrOperationDescription));
    r.setMachineDeviceJigToolForMfg(nz(dto.machineDeviceJigToolForMfg));
    r.setNumber(nz(dto.Number));
    r.setCharacteristicOrParameter(nz(dto.CharacteristicOrParameter));
    r.setProductCharacteristic(nz(dto.productCharacteristic));
    r.setProcessCharacteristic(nz(dto.processCharacteristic));
    // Boolean.TRUE.equals turns a null flag into false for all four flags.
    r.setIsCriticalToQuality(Boolean.TRUE.equals(dto.isCriticalToQuality));
    r.setIsCriticalToSafety(Boolean.TRUE.equals(dto.isCriticalToSafety));
    r.setIsCriticalToProcess(Boolean.TRUE.equals(dto.isCriticalToProcess));
    r.setAttribute(Boolean.TRUE.equals(dto.attribute));
    r.setTargetValue(nz(dto.targetValue));
    r.setUpperLimit(nz(dto.upperLimit));
    r.setLowerLimit(nz(dto.lowerLimit));
    r.setEvaluationMeasurementTechnique(nz(dto.evaluationMeasurementTechnique));
    r.setSampleSize(nz(dto.sampleSize));
    r.setSampleFrequency(nz(dto.sampleFrequency));
    r.setControlMethod(nz(dto.controlMethod));
    r.setReactionPlan(nz(dto.reactionPlan));
        return r;
    }

    /**
     * Builds a new 8D report: strings through nz, dates through parseDate, flags through
     * Boolean.TRUE.equals. Each child list on the report is cleared before refilling and receives
     * only entries whose mapper returned non-null, so null DTO entries and rejected inventory rows
     * are dropped.
     */
    private static EightD eightDFromDto(ProjectDTO.EightDDTO dto) {
        if (dto == null) return null;
        EightD report = new EightD();
        report.setDateOpened(ProjectDTO.parseDate(dto.dateOpened));
        report.setDateRevised(ProjectDTO.parseDate(dto.dateRevised));
        report.setClosedDate(ProjectDTO.parseDate(dto.closedDate));
        report.setContainmentDueDate(ProjectDTO.parseDate(dto.containmentDueDate));
        report.setStatus(nz(dto.status));
        report.setCustomer(nz(dto.customer));
        report.setCustomerClaimNumber(nz(dto.customerClaimNumber));
        report.setInternalClaimNumber(nz(dto.internalClaimNumber));
        report.setInternalContact(nz(dto.internalContact));
        report.setCustomerContact(nz(dto.customerContact));
        report.setPartNumber(nz(dto.partNumber));
        report.setPartDescription(nz(dto.partDescription));
        // The quantity stays a string, so text such as "approx. 200" is kept unchanged.
        report.setQuantity(nz(dto.quantity));
        report.setNonConformanceNotification(nz(dto.nonConformanceNotification));
        report.setProblemDescription(nz(dto.problemDescription));
        report.setD2IsWhat(nz(dto.d2IsWhat));
        report.setD2IsNotWhat(nz(dto.d2IsNotWhat));
        report.setD2IsWhere(nz(dto.d2IsWhere));
        report.setD2IsNotWhere(nz(dto.d2IsNotWhere));
        report.setD2IsWhen(nz(dto.d2IsWhen));
        report.setD2IsNotWhen(nz(dto.d2IsNotWhen));
        report.setD2IsHowMany(nz(dto.d2IsHowMany));
        report.setD2IsNotHowMany(nz(dto.d2IsNotHowMany));
        report.setD2WhatContrast(Boolean.TRUE.equals(dto.d2WhatContrast));
        report.setD2WhereContrast(Boolean.TRUE.equals(dto.d2WhereContrast));
        report.setD2WhenContrast(Boolean.TRUE.equals(dto.d2WhenContrast));
        report.setD2HowManyContrast(Boolean.TRUE.equals(dto.d2HowManyContrast));
        report.setD2DiffContrast1(nz(dto.d2DiffContrast1));
        report.setD2DiffChange1(nz(dto.d2DiffChange1));
        report.setD2DiffContrast2(nz(dto.d2DiffContrast2));
        report.setD2DiffChange2(nz(dto.d2DiffChange2));
        report.setD2DiffContrast3(nz(dto.d2DiffContrast3));
        report.setD2DiffChange3(nz(dto.d2DiffChange3));
        report.setD2DiffContrast4(nz(dto.d2DiffContrast4));
        report.setD2DiffChange4(nz(dto.d2DiffChange4));
        report.setD3ContainmentChampion(nz(dto.d3ContainmentChampion));
        report.setD3ContainmentIssueNumber(nz(dto.d3ContainmentIssueNumber));
        report.setD3ContainmentDate(ProjectDTO.parseDate(dto.d3ContainmentDate));
        report.setD3ContainmentProductName(nz(dto.d3ContainmentProductName));
        report.setD3ContainmentPartNumber(nz(dto.d3ContainmentPartNumber));
        report.setD3ContainmentProductNonconformance(nz(dto.d3ContainmentProductNonconformance));
        report.setD3ContainmentInstructions(nz(dto.d3ContainmentInstructions));
        report.setD3ContainmentSegregateTo(nz(dto.d3ContainmentSegregateTo));
        report.setD3ContainmentIdentificationConforming(nz(dto.d3ContainmentIdentificationConforming));
        report.setD3ContainmentIdentificationNonConforming(nz(dto.d3ContainmentIdentificationNonConforming));
        report.setD3ContainmentQualityManager(nz(dto.d3ContainmentQualityManager));
        report.setD3ContainmentQualityManagerDate(ProjectDTO.parseDate(dto.d3ContainmentQualityManagerDate));
        report.setD8SubmittedBy(nz(dto.d8SubmittedBy));
        report.setD8SubmissionDate(ProjectDTO.parseDate(dto.d8SubmissionDate));
        report.setD8InternalQualityRepresentative(nz(dto.d8InternalQualityRepresentative));
        report.setD8InternalQualityApprovalDate(ProjectDTO.parseDate(dto.d8InternalQualityApprovalDate));
        report.setD8InternalRepresentative1(nz(dto.d8InternalRepresentative1));
        report.setD8InternalRepresentative1ApprovalDate(ProjectDTO.parseDate(dto.d8InternalRepresentative1ApprovalDate));
        report.setD8InternalRepresentative2(nz(dto.d8InternalRepresentative2));
        report.setD8InternalRepresentative2ApprovalDate(ProjectDTO.parseDate(dto.d8InternalRepresentative2ApprovalDate));
        // The target is the report's own list, so copyStringList clears and fills it in place; if
        // the report returns null for a list, nothing is copied.
        copyStringList(dto.possibleCausesMethod, report.getPossibleCausesMethod());
        copyStringList(dto.possibleCausesMachine, report.getPossibleCausesMachine());
        copyStringList(dto.possibleCausesMaterial, report.getPossibleCausesMaterial());
        copyStringList(dto.possibleCausesManpower, report.getPossibleCausesManpower());
        report.setIshikawaFailureDescription(nz(dto.ishikawaFailureDescription));
        copyStringList(dto.ishikawaCausesMethod, report.getIshikawaCausesMethod());
        copyStringList(dto.ishikawaCausesMachine, report.getIshikawaCausesMachine());
        copyStringList(dto.ishikawaCausesMeasurements, report.getIshikawaCausesMeasurements());
        copyStringList(dto.ishikawaCausesEnvironment, report.getIshikawaCausesEnvironment());
        copyStringList(dto.ishikawaCausesMaterial, report.getIshikawaCausesMaterial());
        copyStringList(dto.ishikawaCausesManpower, report.getIshikawaCausesManpower());
        report.setFiveWhysFailureDescription(nz(dto.fiveWhysFailureDescription));
        report.setFiveWhysProposedActions(nz(dto.fiveWhysProposedActions));
        // fiveWhysQuestions is read into the list returned by getFiveWhysWhy, mirroring the
        // pairing used in eightDToDto.
        copyStringList(dto.fiveWhysQuestions, report.getFiveWhysWhy());
        copyStringList(dto.fiveWhysAnswers, report.getFiveWhysAnswers());

        // Clearing first means a list is emptied even when the DTO omits it.
        report.getContainmentActions().clear();
        if (dto.containmentActions != null) {
            for (ProjectDTO.EightDContainmentActionDTO action : dto.containmentActions) {
                EightDContainmentAction mapped = eightDContainmentActionFromDto(action);
                if (mapped != null) report.getContainmentActions().add(mapped);
            }
        }
        report.getCorrectiveActions().clear();
        if (dto.correctiveActions != null) {
            for (ProjectDTO.EightDCorrectiveActionDTO action : dto.correctiveActions) {
                EightDCorrectiveAction mapped = eightDCorrectiveActionFromDto(action);
                if (mapped != null) report.getCorrectiveActions().add(mapped);
            }
        }
        report.getEffectivenessVerifications().clear();
        if (dto.effectivenessVerifications != null) {
            for (ProjectDTO.EightDEffectivenessVerificationDTO verification : dto.effectivenessVerifications) {
                EightDEffectivenessVerification mapped = eightDEffectivenessVerificationFromDto(verification);
                if (mapped != null) report.getEffectivenessVerifications().add(mapped);
            }
        }
        report.getPreventiveActions().clear();
        if (dto.preventiveActions != null) {
            for (ProjectDTO.EightDPreventiveActionDTO action : dto.preventiveActions) {
                EightDPreventiveAction mapped = eightDPreventiveActionFromDto(action);
                if (mapped != null) report.getPreventiveActions().add(mapped);
            }
        }
        // Each D7 flag is true only for an explicit true in the DTO; null and false both give
        // false.
        report.setD7DesignFmeaChecked(Boolean.TRUE.equals(dto.d7DesignFmeaChecked));
        report.setD7DesignFmeaDate(ProjectDTO.parseDate(dto.d7DesignFmeaDate));
        report.setD7ProcessFmeaChecked(Boolean.TRUE.equals(dto.d7ProcessFmeaChecked));
        report.setD7ProcessFmeaDate(ProjectDTO.parseDate(dto.d7ProcessFmeaDate));
        report.setD7ControlPlansChecked(Boolean.TRUE.equals(dto.d7ControlPlansChecked));
        report.setD7ControlPlansDate(ProjectDTO.parseDate(dto.d7ControlPlansDate));
        report.setD7GageDrawingChecked(Boolean.TRUE.equals(dto.d7GageDrawingChecked));
        report.setD7GageDrawingDate(ProjectDTO.parseDate(dto.d7GageDrawingDate));
        report.setD7ProcessFlowChecked(Boolean.TRUE.equals(dto.d7ProcessFlowChecked));
        report.setD7ProcessFlowDate(ProjectDTO.parseDate(dto.d7ProcessFlowDate));
        report.setD7WorkInstructionsChecked(Boolean.TRUE.equals(dto.d7WorkInstructionsChecked));
        report.setD7WorkInstructionsDate(ProjectDTO.parseDate(dto.d7WorkInstructionsDate));
        report.setD7DrawingChecked(Boolean.TRUE.equals(dto.d7DrawingChecked));
        report.setD7DrawingDate(ProjectDTO.parseDate(dto.d7DrawingDate));
        report.setD7DesignStandardsChecked(Boolean.TRUE.equals(dto.d7DesignStandardsChecked));
        report.setD7DesignStandardsDate(ProjectDTO.parseDate(dto.d7DesignStandardsDate));
        report.setD7PackingSpecsChecked(Boolean.TRUE.equals(dto.d7PackingSpecsChecked));
        report.setD7PackingSpecsDate(ProjectDTO.parseDate(dto.d7PackingSpecsDate));
        report.setD7InternalAuditChecked(Boolean.TRUE.equals(dto.d7InternalAuditChecked));
        report.setD7InternalAuditDate(ProjectDTO.parseDate(dto.d7InternalAuditDate));
        report.setD7ToolingDrawingChecked(Boolean.TRUE.equals(dto.d7ToolingDrawingChecked));
        report.setD7ToolingDrawingDate(ProjectDTO.parseDate(dto.d7ToolingDrawingDate));
        report.setD7OperatorTrainingChecked(Boolean.TRUE.equals(dto.d7OperatorTrainingChecked));
        report.setD7OperatorTrainingDate(ProjectDTO.parseDate(dto.d7OperatorTrainingDate));

        report.getTeamMembers().clear();
        if (dto.teamMembers != null) {
            for (ProjectDTO.EightDTeamMemberDTO member : dto.teamMembers) {
                EightDTeamMember mapped = eightDTeamMemberFromDto(member);
                if (mapped != null) report.getTeamMembers().add(mapped);
            }
        }
        report.getEvents().clear();
        if (dto.events != null) {
            for (ProjectDTO.EightDEventDTO event : dto.events) {
                EightDEvent mapped = eightDEventFromDto(event);
                if (mapped != null) report.getEvents().add(mapped);
            }
        }
        // eightDContainmentInventoryRowFromDto returns null for blank and total rows, and the
        // non-null check drops them here.
        report.getD3ContainmentInventoryRows().clear();
        if (dto.d3ContainmentInventoryRows != null) {
            for (ProjectDTO.EightDContainmentInventoryRowDTO row : dto.d3ContainmentInventoryRows) {
                EightDContainmentInventoryRow mapped = eightDContainmentInventoryRowFromDto(row);
                if (mapped != null) report.getD3ContainmentInventoryRows().add(mapped);
            }
        }
        report.getImages().clear();
        if (dto.images != null) {
            for (ProjectDTO.EightDImageDTO image : dto.images) {
                EightDImage mapped = eightDImageFromDto(image);
                if (mapped != null) report.getImages().add(mapped);
            }
        }
        return report;
    }

    /**
     * Both quantities are plain strings passed through nz.
     */
    private static EightDContainmentAction eightDContainmentActionFromDto(ProjectDTO.EightDContainmentActionDTO dto) {
        if (dto == null) return null;
        EightDContainmentAction action = new EightDContainmentAction();
        action.setAction(nz(dto.action));
        action.setResponsiblePerson(nz(dto.responsiblePerson));
        action.setTargetDate(ProjectDTO.parseDate(dto.targetDate));
        action.setImplementationDate(ProjectDTO.parseDate(dto.implementationDate));
        action.setVerificationMethod(nz(dto.verificationMethod));
        action.setQtyContained(nz(dto.qtyContained));
        action.setQtyRejected(nz(dto.qtyRejected));
        return action;
    }

    /**
     * Reads back only the action text, its owner and two dates.
     */
    private static EightDCorrectiveAction eightDCorrectiveActionFromDto(ProjectDTO.EightDCorrectiveActionDTO dto) {
        if (dto == null) return null;
        EightDCorrectiveAction action = new EightDCorrectiveAction();
        action.setAction(nz(dto.action));
        action.setResponsiblePerson(nz(dto.responsiblePerson));
        action.setTargetDate(ProjectDTO.parseDate(dto.targetDate));
        action.setImplementationDate(ProjectDTO.parseDate(dto.implementationDate));
        return action;
    }

    /**
     * Reads the method, the result and one date through nz and parseDate.
     */
    private static EightDEffectivenessVerification eightDEffectivenessVerificationFromDto(ProjectDTO.EightDEffectivenessVerificationDTO dto) {
        if (dto == null) return null;
        EightDEffectivenessVerification verification = new EightDEffectivenessVerification();
        verification.setMethod(nz(dto.method));
        verification.setResult(nz(dto.result));
        verification.setDate(ProjectDTO.parseDate(dto.date));
        return verification;
    }

    /**
     * Strings go through nz and the three dates through parseDate.
     */
    private static EightDPreventiveAction eightDPreventiveActionFromDto(ProjectDTO.EightDPreventiveActionDTO dto) {
        if (dto == null) return null;
        EightDPreventiveAction action = new EightDPreventiveAction();
        action.setProduct(nz(dto.product));
        action.setLines(nz(dto.lines));
        action.setResponsiblePerson(nz(dto.responsiblePerson));
        action.setTargetDate(ProjectDTO.parseDate(dto.targetDate));
        action.setImplementationDate(ProjectDTO.parseDate(dto.implementationDate));
        action.setVerificationMethod(nz(dto.verificationMethod));
        action.setVerificationResult(nz(dto.verificationResult));
        action.setVerificationDate(ProjectDTO.parseDate(dto.verificationDate));
        return action;
    }

    /**
     * Every field goes through nz, so a member loaded without an e-mail has "" rather than null.
     */
    private static EightDTeamMember eightDTeamMemberFromDto(ProjectDTO.EightDTeamMemberDTO dto) {
        if (dto == null) return null;
        EightDTeamMember member = new EightDTeamMember();
        member.setName(nz(dto.name));
        member.setRoleFunction(nz(dto.roleFunction));
        member.setDepartment(nz(dto.department));
        member.setCompany(nz(dto.company));
        member.setResponsibility(nz(dto.responsibility));
        member.setEmail(nz(dto.email));
        return member;
    }

    /**
     * The date goes through parseDate; the three texts go through nz.
     */
    private static EightDEvent eightDEventFromDto(ProjectDTO.EightDEventDTO dto) {
        if (dto == null) return null;
        EightDEvent event = new EightDEvent();
        event.setDate(ProjectDTO.parseDate(dto.date));
        event.setDescription(nz(dto.description));
        event.setWho(nz(dto.who));
        event.setWhere(nz(dto.where));
        return event;
    }

    /**
     * The location comparison ignores case, so "TOTAL" is dropped as well. Surviving rows are
     * marked as non-total, and negative or missing quantities become 0; for example, a
     * potentialQty of -5 loads as 0.
     */
    private static EightDContainmentInventoryRow eightDContainmentInventoryRowFromDto(ProjectDTO.EightDContainmentInventoryRowDTO dto) {
        // blank rows and the computed "Total" row are not stored
        if (dto == null || isBlank(dto.location) || "Total".equalsIgnoreCase(dto.location)) return null;
        EightDContainmentInventoryRow row = new EightDContainmentInventoryRow();
        row.setLocation(nz(dto.location));
        row.setPotentialQty(dto.potentialQty == null ? 0 : Math.max(0, dto.potentialQty));
        row.setQtyFound(dto.qtyFound == null ? 0 : Math.max(0, dto.qtyFound));
        row.setSuspectQty(dto.suspectQty == null ? 0 : Math.max(0, dto.suspectQty));
        row.setLotChecked(nz(dto.lotChecked));
        row.setResponsible(nz(dto.responsible));
        row.setTotalRow(false);
        return row;
    }

    /**
     * Only the path is restored, passed through nz.
     */
    private static EightDImage eightDImageFromDto(ProjectDTO.EightDImageDTO dto) {
        if (dto == null) return null;
        EightDImage image = new EightDImage();
        image.setPath(nz(dto.path));
        return image;
    }

    // helpers
    private static String nz(String s) { return s == null ? "" : s; }
    /**
     * Replaces the contents of to with those of from, in order, with null values stored as "".
     * Example: ["a", null, "b"] gives ["a", "", "b"]. A null to means there is nowhere to write,
     * so nothing happens, and a null from empties to. from and to must not be the same list,
     * because clearing to would empty from first.
     */
    private static void copyStringList(List<String> from, List<String> to) {
        if (to == null) return;
        to.clear();
        if (from == null) return;
        for (String value : from) {
            to.add(nz(value));
        }
    }
    /**
     * Acts as the inverse of nz for optional fields: null, "" and whitespace-only text such as "
     * " all become null, and any other string passes through unchanged.
     */
    private static String blankToNull(String s) { return isBlank(s) ? null : s; }
    /**
     * Uses String.isBlank, so whitespace-only strings count as blank; null counts as blank too.
     */
    private static boolean isBlank(String s) { return s == null || s.isBlank(); }
    /**
     * Boxes a primitive double; the result is never null, so DTO numeric fields filled through it
     * are always present.
     */
    private static Double nn(double v) { return v; }

    /**
     * Lenient enum lookup used for most enum fields on read. A blank name, or a name that matches
     * no constant exactly, case included, gives null instead of throwing. ItemType, the process
     * item enums and ProjectStatus do not go through it.
     */
    private static <E extends Enum<E>> E safeEnum(String name, Class<E> type) {
        if (isBlank(name)) return null;
        try { return Enum.valueOf(type, name); } catch (IllegalArgumentException ex) { return null; }
    }
}
