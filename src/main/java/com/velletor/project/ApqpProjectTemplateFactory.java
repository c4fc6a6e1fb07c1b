/*
 * Builds the default five-phase APQP project and tops up existing phases with the gate reviews,
 * checklists and checklist items their matching template defines. createDefaultApqpProject calls
 * createDefaultPhases, which calls createPhase for each phase; createPhase passes each new phase
 * through ensureDefaultArtifacts, the same routine callers can run on phases that already exist.
 * ensureDefaultArtifacts finds a template through templateForPhase and fills blank fields. It
 * drops an S-0 checklist where the template has an S-0 gate, adds gates and checklists missing by
 * code, and then refreshes the phase status. Templates are rebuilt by the phaseN methods on every
 * call, so no state is shared between calls. All ids come from stableId seeds built from the phase
 * id and codes, so repeated runs produce the same ids.
 */
package com.velletor.project;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class ApqpProjectTemplateFactory {
    /**
     * Fixed phase ids; they serve as template ids, as the first rule in templateForPhase, and as
     * the prefix of every stableId seed, so changing one changes every gate, checklist and item id
     * derived for that phase.
     */
    public static final String PHASE_1_ID = "8f5a35dd-5f43-4c13-9c47-2a4d08b59f01";
    public static final String PHASE_2_ID = "8f5a35dd-5f43-4c13-9c47-2a4d08b59f02";
    public static final String PHASE_3_ID = "8f5a35dd-5f43-4c13-9c47-2a4d08b59f03";
    public static final String PHASE_4_ID = "8f5a35dd-5f43-4c13-9c47-2a4d08b59f04";
    public static final String PHASE_5_ID = "8f5a35dd-5f43-4c13-9c47-2a4d08b59f05";

    private ApqpProjectTemplateFactory() {}

    /**
     * Produces a new project named "APQP Project" with an empty description; setAll replaces
     * whatever the phase list held with the five default phases, each already filled with its
     * gates and checklists.
     */
    public static ApqpProject createDefaultApqpProject() {
        ApqpProject project = new ApqpProject();
        project.setName("APQP Project");
        project.setDescription("");
        project.getPhases().setAll(createDefaultPhases());
        return project;
    }

    /**
     * Returns an immutable list in order 1 to 5; each createPhase call also runs
     * ensureDefaultArtifacts, so the returned phases carry their template artifacts and a
     * refreshed status.
     */
    public static List<ApqpPhase> createDefaultPhases() {
        return List.of(
                createPhase(PHASE_1_ID, "Plan and Define Program", 1),
                createPhase(PHASE_2_ID, "Product Design and Development", 2),
                createPhase(PHASE_3_ID, "Process Design and Development", 3),
                createPhase(PHASE_4_ID, "Product and Process Validation", 4),
                createPhase(PHASE_5_ID, "Feedback, Assessment and Corrective Action", 5));
    }

    /**
     * Fills a phase in place without discarding user data: gates and checklists are matched by
     * trimmed code and only added when missing, and existing ones only get fields that are blank,
     * null or empty. Running it twice adds nothing the second time, because the first run added
     * every code the template lists. A null phase is ignored; a phase with no matching template
     * only has its status refreshed.
     */
    public static void ensureDefaultArtifacts(ApqpPhase phase) {
        if (phase == null) {
            return;
        }
        // The lookup uses the phase's current name and order before any defaults are written
        // below, so a phase with a blank name and order 0 matches only through its id.
        PhaseTemplate template = templateForPhase(phase.getId(), phase.getName(), phase.getOrder());
        if (template == null) {
            phase.refreshStatusFromArtifacts();
            return;
        }

        if (isBlank(phase.getName())) {
            phase.setName(template.name());
        }
        // Orders of zero or below are treated as unset; a positive order that differs from the
        // template's is kept.
        if (phase.getOrder() <= 0) {
            phase.setOrder(template.order());
        }

        // Runs before the checklist loop so an S-0 checklist is gone before checklists are
        // compared; only the phase 5 template defines S-0 as a gate, so other phases are
        // unaffected.
        replaceLegacyS0Checklist(phase, template);

        // For each template gate the first gate review with the same trimmed code is taken;
        // further duplicates are left as they are, and the decision and notes of an existing
        // review are never touched.
        for (GateTemplate gateTemplate : template.gates()) {
            ApqpGateReview existing = phase.getGateReviews().stream()
                    .filter(gate -> equalsNormalized(gate.getGateCode(), gateTemplate.code()))
                    .findFirst()
                    .orElse(null);
            // A missing gate is created with an id derived from this phase's id, so the same phase
            // always gets the same gate id for a code.
            if (existing == null) {
                phase.addGateReview(createGateReview(phase.getId(), gateTemplate));
            } else if (isBlank(existing.getTitle())) {
                existing.setTitle(gateTemplate.title());
            }
        }

        // Checklists are merged the same way as gates, field by field: title, description and
        // category are only written when blank or null.
        for (ChecklistTemplate checklistTemplate : template.checklists()) {
            ApqpChecklist existing = phase.getChecklists().stream()
                    .filter(checklist -> equalsNormalized(checklist.getCode(), checklistTemplate.code()))
                    .findFirst()
                    .orElse(null);
            if (existing == null) {
                phase.addChecklist(createChecklist(phase.getId(), checklistTemplate));
            } else {
                if (isBlank(existing.getTitle())) {
                    existing.setTitle(checklistTemplate.title());
                }
                if (isBlank(existing.getDescription())) {
                    existing.setDescription(checklistTemplate.description());
                }
                if (existing.getCategory() == null) {
                    existing.setCategory(checklistTemplate.category());
                }
                // Template items are added only when the checklist has none at all; a checklist
                // holding even one item is not merged item by item, so missing template items stay
                // missing.
                if (existing.getItems().isEmpty()) {
                    existing.getItems().addAll(createChecklistItems(phase.getId(), checklistTemplate));
                }
            }
        }

        // Status is recomputed last so it reflects every gate and checklist added above, and it
        // also runs when nothing was added.
        phase.refreshStatusFromArtifacts();
    }

    /**
     * New phases start with an empty description and NOT_STARTED; because the id is one of the
     * PHASE_n_ID constants, the template lookup always succeeds and the phase is filled before it
     * is returned.
     */
    private static ApqpPhase createPhase(String id, String name, int order) {
        ApqpPhase phase = new ApqpPhase(id, name, "", order, ApqpPhaseStatus.NOT_STARTED);
        ensureDefaultArtifacts(phase);
        return phase;
    }

    /**
     * The checklist id seed joins the phase id and the untrimmed template code, e.g. "phase:" +
     * PHASE_1_ID + "/checklist/A-0", so the id is stable per phase and checklist code.
     */
    private static ApqpChecklist createChecklist(String phaseId, ChecklistTemplate template) {
        ApqpChecklist checklist = new ApqpChecklist();
        checklist.setId(stableId("phase:" + phaseId + "/checklist/" + template.code()));
        checklist.setCode(template.code());
        checklist.setTitle(template.title());
        checklist.setDescription(template.description());
        checklist.setCategory(template.category());
        // Items are set before refreshStatusFromItems so the checklist status is computed from the
        // full item list rather than from an empty one.
        checklist.getItems().setAll(createChecklistItems(phaseId, template));
        checklist.refreshStatusFromItems();
        return checklist;
    }

    /**
     * Builds items in template order; each id seed extends the checklist seed with "/item/" and
     * the item key, so keys must be unique within a checklist to keep ids unique.
     */
    private static List<ApqpChecklistItem> createChecklistItems(String phaseId, ChecklistTemplate template) {
        List<ApqpChecklistItem> items = new ArrayList<>();
        for (ChecklistItemTemplate itemTemplate : template.items()) {
            ApqpChecklistItem item = new ApqpChecklistItem();
            item.setId(stableId("phase:" + phaseId + "/checklist/" + template.code() + "/item/" + itemTemplate.key()));
            item.setSequence(itemTemplate.sequence());
            item.setItemNumber(itemTemplate.itemNumber());
            item.setText(itemTemplate.text());
            item.setRequired(itemTemplate.required());
            // A parent link is only set for a non-blank parentKey. Its id uses the same seed
            // pattern as the item ids, so it equals the parent row's id: in phase 1 checklist A-2,
            // item "1-a" with parent "1" gets the id that item "1" received from "phase:" +
            // PHASE_1_ID + "/checklist/A-2/item/1". No check is made that the parent key exists in
            // the checklist.
            if (!isBlank(itemTemplate.parentKey())) {
                item.setParentItemId(stableId("phase:" + phaseId + "/checklist/" + template.code() + "/item/" + itemTemplate.parentKey()));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Gate id seed follows "phase:" + phaseId + "/gate/" + code; each gate starts with decision
     * NOT_STARTED and the template notes, which gate() always sets to an empty string.
     */
    private static ApqpGateReview createGateReview(String phaseId, GateTemplate template) {
        ApqpGateReview gate = new ApqpGateReview();
        gate.setId(stableId("phase:" + phaseId + "/gate/" + template.code()));
        gate.setGateCode(template.code());
        gate.setTitle(template.title());
        gate.setDecision(ApqpGateReviewStatus.NOT_STARTED);
        gate.setNotes(template.notes());
        return gate;
    }

    // A phase matches a template by id, by name or by order; earlier phases take precedence.
    private static PhaseTemplate templateForPhase(String phaseId, String phaseName, int order) {
        // The name test is exact, untrimmed and case-sensitive, and any single match in a block
        // wins. Example: a phase with PHASE_3_ID and order 1 gets the phase 1 template because the
        // first block is tested first. A phase with an unknown id, an unknown name and an order
        // outside 1 to 5 gets null.
        if (PHASE_1_ID.equals(phaseId)
                || "Plan and Define Program".equals(phaseName)
                || order == 1) {
            return phase1();
        }
        if (PHASE_2_ID.equals(phaseId)
                || "Product Design and Development".equals(phaseName)
                || order == 2) {
            return phase2();
        }
        if (PHASE_3_ID.equals(phaseId)
                || "Process Design and Development".equals(phaseName)
                || order == 3) {
            return phase3();
        }
        if (PHASE_4_ID.equals(phaseId)
                || "Product and Process Validation".equals(phaseName)
                || order == 4) {
            return phase4();
        }
        if (PHASE_5_ID.equals(phaseId)
                || "Feedback, Assessment and Corrective Action".equals(phaseName)
                || order == 5) {
            return phase5();
        }
        return null;
    }

    /**
     * Phase 1 has gates G-0 and G-1 and checklists A-0, A-2 and A-9. Header rows such as "phase-1"
     * or "1" are not required and have no parent. Lettered rows are required and name their
     * header's key as parentKey, which createChecklistItems turns into a parent item id.
     */
    private static PhaseTemplate phase1() {
        return new PhaseTemplate(PHASE_1_ID, "Plan and Define Program", 1,
                List.of(gate("G-0", "Program Concept"), gate("G-1", "Program Approval")),
                List.of(
                        checklist("A-0", "Risk Factors", ApqpChecklistCategory.CHECKLIST, "",
                                item("phase-1", 1, "1", "Plan and Define Program", false, null),
                                item("phase-1-a", 2, "a", "Checklist complete", true, "phase-1"),
                                item("phase-1-b", 3, "b", "Actions reviewed", true, "phase-1"),
                                item("phase-1-c", 4, "c", "Actions completed", true, "phase-1"),
                                item("phase-2", 5, "2", "Product Design and Development", false, null),
                                item("phase-2-a", 6, "a", "Checklist complete", true, "phase-2"),
                                item("phase-2-b", 7, "b", "Actions reviewed", true, "phase-2"),
                                item("phase-2-c", 8, "c", "Actions completed", true, "phase-2"),
                                item("phase-3", 9, "3", "Process Design and Development", false, null),
                                item("phase-3-a", 10, "a", "Checklist complete", true, "phase-3"),
                                item("phase-3-b", 11, "b", "Actions reviewed", true, "phase-3"),
                                item("phase-3-c", 12, "c", "Actions completed", true, "phase-3"),
                                item("phase-4", 13, "4", "Product and Process Validation", false, null),
                                item("phase-4-a", 14, "a", "Checklist complete", true, "phase-4"),
                                item("phase-4-b", 15, "b", "Actions reviewed", true, "phase-4"),
                                item("phase-4-c", 16, "c", "Actions completed", true, "phase-4"),
                                item("phase-5", 17, "5", "Feedback, Assessment and Corrective Action", false, null),
                                item("phase-5-a", 18, "a", "Checklist complete", true, "phase-5"),
                                item("phase-5-b", 19, "b", "Actions reviewed", true, "phase-5"),
                                item("phase-5-c", 20, "c", "Actions completed", true, "phase-5")),
                        checklist("A-2", "Project Information", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Does the project require:", false, null),
                                item("1-a", 2, "a", "New materials?", true, "1"),
                                item("1-b", 3, "b", "Special tooling?", true, "1"),
                                item("1-c", 4, "c", "New technology?", true, "1"),
                                item("1-d", 5, "d", "A new manufacturing process?", true, "1"),
                                item("2", 6, "2", "Has the assembly variation analysis build been considered?", true, null),
                                item("3", 7, "3", "Has design of experiments been considered?", true, null),
                                item("4", 8, "4", "Is a prototype plan in place?", true, null),
                                item("5", 9, "5", "Has a DFMEA been completed?", true, null)),
                        checklist("A-9", "Supply", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Does the supplier facility capacity plan meet the organization's quality and delivery requirements?", true, null),
                                item("2", 2, "2", "Have supply chain lead times been considered within the capacity plan?", true, null),
                                item("3", 3, "3", "Has the supplier reviewed lessons learned from previous projects?", true, null),
                                item("4", 4, "4", "Has the supplier reviewed the DFMEA and PFMEA, if applicable?", true, null),
                                item("5", 5, "5", "Is the supplier aligned with severity, special, and pass-through characteristics?", true, null),
                                item("6", 6, "6", "Does the supplier have an acceptable recovery plan?", true, null),
                                item("7", 7, "7", "Does the supplier have a layered process and resource plan for assessment and management?", true, null),
                                item("8", 8, "8", "Does the supplier have evidence of prior experience or relevant technical knowledge?", true, null))));
    }

    /**
     * Phase 2 has gates G-2 and D and two flat checklists, A-1 and A-8, whose items are all
     * required and have no parent.
     */
    private static PhaseTemplate phase2() {
        return new PhaseTemplate(PHASE_2_ID, "Product Design and Development", 2,
                List.of(gate("G-2", "Design Feasibility"), gate("D", "Feasibility Commitment")),
                List.of(
                        checklist("A-1", "DFMEA", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Was the DFMEA prepared using current customer requirements?", true, null),
                                item("2", 2, "2", "Were historical field and warranty data reviewed?", true, null),
                                item("3", 3, "3", "Were best practices and lessons learned from similar DFMEAs considered?", true, null),
                                item("4", 4, "4", "Were corporate databases used for best practices and lessons learned?", true, null),
                                item("5", 5, "5", "Does the DFMEA identify all special and critical characteristics, including failure modes?", true, null),
                                item("6", 6, "6", "Were pass-through characteristics identified and reviewed with suppliers?", true, null),
                                item("7", 7, "7", "Were customer-designated special characteristics reviewed with suppliers?", true, null),
                                item("8", 8, "8", "Were design characteristics affecting high-risk failure modes identified?", true, null),
                                item("9", 9, "9", "Were appropriate corrective actions assigned to high risks?", true, null),
                                item("10", 10, "10", "Were appropriate corrective actions assigned to high severity items?", true, null),
                                item("11", 11, "11", "Were corrective actions reviewed with cross-functional teams?", true, null),
                                item("12", 12, "12", "Were risk priorities reviewed after corrective actions were completed?", true, null),
                                item("13", 13, "13", "Were FMEAs reviewed and approved, if required by the customer?", true, null)),
                        checklist("A-8", "Change Management", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Do you have a change management process?", true, null),
                                item("2", 2, "2", "Is there a written procedure for the change management process?", true, null),
                                item("3", 3, "3", "Are resources available to manage the change management process?", true, null),
                                item("4", 4, "4", "Is there evidence that required customer approval was obtained before implementation?", true, null),
                                item("5", 5, "5", "Was the change communicated to and approved by all affected departments?", true, null),
                                item("6", 6, "6", "Was the affected supplier notified about the changes?", true, null),
                                item("7", 7, "7", "Was lot build considered?", true, null),
                                item("8", 8, "8", "Were quality documents updated?", true, null),
                                item("9", 9, "9", "Is a reasonable sample size used for the PTR based on risk?", true, null),
                                item("10", 10, "10", "Was the impact on other areas considered?", true, null))));
    }

    /**
     * Phase 3 has the single gate G-3 and five checklists. In A-3, A-4, A-5 and A-6 some rows are
     * non-required headers whose lettered children point back to them by key; the A-7 rows are all
     * flat and required.
     */
    private static PhaseTemplate phase3() {
        return new PhaseTemplate(PHASE_3_ID, "Process Design and Development", 3,
                List.of(gate("G-3", "Process Feasibility")),
                List.of(
                        checklist("A-3", "New Equipment, Tooling and Test Equipment", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Does the project require:", false, null),
                                item("1-a", 2, "a", "A new material?", true, "1"),
                                item("1-b", 3, "b", "Quick changeover capability?", true, "1"),
                                item("1-c", 4, "c", "Volume fluctuation handling?", true, "1"),
                                item("1-d", 5, "d", "Error proofing?", true, "1"),
                                item("2", 6, "2", "Have lists been prepared identifying:", false, null),
                                item("2-a", 7, "a", "New equipment?", true, "2"),
                                item("2-b", 8, "b", "New tooling?", true, "2"),
                                item("2-c", 9, "c", "New test equipment?", true, "2"),
                                item("2-d", 10, "d", "Was andon detection considered?", true, "2")),
                        checklist("A-4", "Product / Process Quality", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Is customer support or approval required for control plan development?", true, null),
                                item("2", 2, "2", "Has the organization identified the quality liaison with the customer?", true, null),
                                item("3", 3, "3", "Has the organization identified a qualified and trained quality liaison with suppliers?", true, null),
                                item("4", 4, "4", "Has the quality management system been reviewed and approved against current customer requirements?", true, null),
                                item("5", 5, "5", "Are sufficient personnel identified to cover:", false, null),
                                item("5-a", 6, "a", "Control plan requirements?", true, "5"),
                                item("5-b", 7, "b", "Layout inspection?", true, "5"),
                                item("5-c", 8, "c", "Engineering performance testing?", true, "5"),
                                item("5-d", 9, "d", "Reaction analysis and problem solving?", true, "5"),
                                item("5-e", 10, "e", "System programming and updates?", true, "5")),
                        checklist("A-5", "Layout and Floor Plan", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Were lean concepts applied when considering material flow?", true, null),
                                item("2", 2, "2", "Does the floor plan identify all required process and inspection points?", true, null),
                                item("3", 3, "3", "Are all special characteristic stations identified in the plant layout?", true, null),
                                item("4", 4, "4", "Is andon equipment identified at each station?", true, null),
                                item("5", 5, "5", "Were clearly marked areas considered for materials, tooling, and equipment?", true, null),
                                item("6", 6, "6", "Has sufficient space been allocated for all equipment?", true, null),
                                item("7", 7, "7", "Are process and inspection areas:", false, null),
                                item("7-a", 8, "a", "Adequately sized?", true, "7"),
                                item("7-b", 9, "b", "Properly illuminated?", true, "7"),
                                item("7-c", 10, "c", "Supported by current work instructions?", true, "7")),
                        checklist("A-6", "Process Flow Diagram", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Does the flow diagram illustrate the entire process from receipt through shipment, including external processes?", false, null),
                                item("1-a", 2, "a", "Were all customer portals checked for updates?", true, "1"),
                                item("1-b", 3, "b", "Were all label requirements reviewed and understood?", true, "1"),
                                item("2", 4, "2", "Was the DFMEA used, when available, to identify characteristics that may be critical?", true, null),
                                item("3", 5, "3", "Is the flow diagram linked to the control plan and PFMEA?", true, null),
                                item("4", 6, "4", "Were special characteristic stations identified?", true, null),
                                item("5", 7, "5", "Does the flow diagram describe how the product moves through the process?", true, null),
                                item("6", 8, "6", "Were pull system or optimization considerations evaluated?", true, null),
                                item("7", 9, "7", "Were provisions made to identify and inspect reworked product before use?", true, null),
                                item("8", 10, "8", "Are re-entry points identified in the flow diagram?", true, null)),
                        checklist("A-7", "PFMEA", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Are the DFMEA and Process Flow Diagram used to develop the PFMEA?", true, null),
                                item("2", 2, "2", "Does the PFMEA contain the failure mode captured from the DFMEA?", true, null),
                                item("3", 3, "3", "Was the process FMEA prepared by a cross-functional team?", true, null),
                                item("4", 4, "4", "Did the team consider all customer-specific requirements and FMEA methodologies?", true, null),
                                item("5", 5, "5", "Were all operations, including outsourced processes, considered?", true, null),
                                item("6", 6, "6", "Were all operations affecting customer requirements identified and listed sequentially?", true, null),
                                item("7", 7, "7", "Were similar product and process FMEAs considered?", true, null),
                                item("8", 8, "8", "Were historical field and warranty data reviewed and used in the analysis?", true, null),
                                item("9", 9, "9", "Are product and process requirements aligned with process functions and the flow diagram?", true, null),
                                item("10", 10, "10", "Do the effects consider the customer in downstream operation, assembly, and product use?", true, null),
                                item("11", 11, "11", "Is severity assigned based on the highest effect?", true, null),
                                item("12", 12, "12", "Are causes described as something that can be corrected or controlled?", true, null),
                                item("13", 13, "13", "Were historical data used to identify the occurrence level for each cause?", true, null),
                                item("14", 14, "14", "Is occurrence defined according to customer needs?", true, null))));
    }

    /**
     * Phase 4 has the single gate G-4 and the single flat checklist A-10, whose rows are all
     * required.
     */
    private static PhaseTemplate phase4() {
        return new PhaseTemplate(PHASE_4_ID, "Product and Process Validation", 4,
                List.of(gate("G-4", "Launch Readiness")),
                List.of(
                        checklist("A-10", "Control Plan", ApqpChecklistCategory.CHECKLIST, "",
                                item("1", 1, "1", "Was the control plan developed according to the methodology described in the manual?", true, null),
                                item("2", 2, "2", "Were the DFMEA, PFMEA, and process flow diagram used to prepare it?", true, null),
                                item("3", 3, "3", "Were all controls identified in the PFMEA included?", true, null),
                                item("4", 4, "4", "Were all DFMEA items with severity 9 to 10 that flow into the PFMEA designated as special characteristics?", true, null),
                                item("5", 5, "5", "Are all product/process special characteristics included?", true, null),
                                item("6", 6, "6", "Are material specifications requiring inspection identified?", true, null),
                                item("7", 7, "7", "Does the control plan address incoming material through processing and assembly, including packaging?", true, null),
                                item("8", 8, "8", "Are all pass-through characteristics with the last control point in the organization included in the plan?", true, null),
                                item("9", 9, "9", "Are all interdependent processes included or linked?", true, null),
                                item("10", 10, "10", "If repair or rework processes exist, were they included or linked to the plan?", true, null))));
    }

    /**
     * Phase 5 defines no checklists and defines S-0 as a gate, which is the one case where
     * replaceLegacyS0Checklist removes checklists.
     */
    private static PhaseTemplate phase5() {
        return new PhaseTemplate(PHASE_5_ID, "Feedback, Assessment and Corrective Action", 5,
                List.of(gate("G-5", "Feedback, Assessment and Corrective Action"), gate("S-0", "APQP Summary and Approval")),
                List.of());
    }

    // Removes an "S-0" checklist when the template defines "S-0" as a gate instead.
    private static void replaceLegacyS0Checklist(ApqpPhase phase, PhaseTemplate template) {
        // Guards against null arguments, although ensureDefaultArtifacts only calls this after
        // both have been checked.
        if (phase == null || template == null) {
            return;
        }
        // Both tests use trimmed comparison, so a code written as " S-0 " also counts.
        boolean s0IsGate = template.gates().stream().anyMatch(gate -> equalsNormalized(gate.code(), "S-0"));
        boolean s0IsChecklist = template.checklists().stream().anyMatch(checklist -> equalsNormalized(checklist.code(), "S-0"));
        // Removal happens only when S-0 is a gate and not also a checklist in the template, so a
        // template that lists S-0 as a checklist keeps the phase's S-0 checklist; every phase
        // checklist whose trimmed code is S-0 is removed, not only the first.
        if (s0IsGate && !s0IsChecklist) {
            phase.getChecklists().removeIf(checklist -> equalsNormalized(checklist.getCode(), "S-0"));
        }
    }

    /**
     * The varargs are copied with List.of, which rejects null elements and keeps the given order;
     * that order becomes the order in which items are created.
     */
    private static ChecklistTemplate checklist(String code, String title, ApqpChecklistCategory category, String description,
                                               ChecklistItemTemplate... items) {
        return new ChecklistTemplate(code, title, description, category, List.of(items));
    }

    /**
     * Thin factory that keeps the template tables short; the arguments map one to one onto the
     * record components.
     */
    private static ChecklistItemTemplate item(String key, int sequence, String itemNumber, String text, boolean required, String parentKey) {
        return new ChecklistItemTemplate(key, sequence, itemNumber, text, required, parentKey);
    }

    /**
     * Gates defined here always carry empty notes, which createGateReview copies onto new gate
     * reviews.
     */
    private static GateTemplate gate(String code, String title) {
        return new GateTemplate(code, title, "");
    }

    /**
     * Compares after normalize, so null, "" and whitespace-only codes all count as equal, and "
     * G-1 " equals "G-1"; the comparison stays case-sensitive, so "g-1" does not match.
     */
    private static boolean equalsNormalized(String left, String right) {
        return Objects.equals(normalize(left), normalize(right));
    }

    /**
     * Maps null to an empty string and trims otherwise, so callers never need their own null
     * checks before comparing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Null counts as blank, as does any string made only of whitespace.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    // Name-based UUID, so the same seed always yields the same id.
    private static String stableId(String seed) {
        // UUID.nameUUIDFromBytes yields a version 3, MD5-based UUID from the UTF-8 bytes of the
        // seed, so any change to a phase id, code or key in the seed produces a different id.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Template for one phase: the id, name and order it matches and fills in, plus its gate and
     * checklist templates in the order they are added.
     */
    private record PhaseTemplate(String id, String name, int order, List<GateTemplate> gates, List<ChecklistTemplate> checklists) {
    }

    /**
     * Gate template whose code is the match key against ApqpGateReview.getGateCode, with title and
     * notes copied onto new gate reviews.
     */
    private record GateTemplate(String code, String title, String notes) {
    }

    /**
     * Checklist template whose code is both the match key and part of every checklist and item id
     * seed for the phase.
     */
    private record ChecklistTemplate(String code, String title, String description, ApqpChecklistCategory category,
                                     List<ChecklistItemTemplate> items) {
    }

    /**
     * Item template whose key feeds the item id seed and whose parentKey names another key in the
     * same checklist, or is null for top-level rows.
     */
    private record ChecklistItemTemplate(String key, int sequence, String itemNumber, String text, boolean required,
                                         String parentKey) {
    }
}
