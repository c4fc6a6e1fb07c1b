/*
 * Brings a gate review's sections and rows in line with a fixed checklist chosen by its gate code,
 * either building the whole structure or merging into what is already stored.
 * ensureDefaultSections is the single entry point: it picks a template through templateForCode,
 * runs the two legacy migrations for gates G-1 and D, then creates missing sections and rows,
 * fills blank titles, labels and null row types, and puts template rows into template order. All
 * changes happen in place on the review's section list and on each section's row list. Ids of
 * created items come from stableId, so the same gate, section and row keys always give the same
 * id.
 */
package com.velletor.project;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Holds only static methods over the review model; the private constructor keeps it from being
 * instantiated, and the three template records at the end never leave the class.
 */
public final class ApqpGateReviewTemplateFactory {

    private ApqpGateReviewTemplateFactory() {
    }

    /**
     * Null reviews and gate codes without a template return before anything is changed, so even
     * the legacy migrations only run for known gates. Sections and rows are matched by key after
     * trimming, but the match is case-sensitive, so a stored key 'Approvals' does not match
     * 'approvals' and a new section would be added beside it.
     */
    public static void ensureDefaultSections(ApqpGateReview gateReview) {
        if (gateReview == null) {
            return;
        }

        // Example: a code of ' g-2 ' trims and uppercases to 'G-2' and picks gate2(); a null code
        // or an unknown one such as 'G-9' gives null and ends the call.
        GateTemplate template = templateForCode(gateReview.getGateCode());
        if (template == null) {
            return;
        }

        // The migrations must run before the merge: gate D rows they delete from one section are
        // then recreated empty by the merge in the sections the template now assigns them to, and
        // the removed G-1 row is not left behind as an extra row.
        migrateLegacyGate1(gateReview);
        migrateLegacyGateD(gateReview);

        // An empty list means a fresh review: every template section is built with all its rows,
        // already in template order, and the merge below is skipped. The migrations only delete
        // rows, never sections, so they cannot turn a non-empty list into an empty one.
        if (gateReview.sectionsRaw().isEmpty()) {
            List<ApqpGateReviewSection> sections = createSections(gateReview.getGateCode(), template);
            gateReview.sectionsRaw().setAll(sections);
            return;
        }

        // Merge path: stored sections that are absent from the template are kept untouched, and
        // sections are never reordered, so a missing template section ends up after whatever is
        // already stored.
        for (SectionTemplate sectionTemplate : template.sections()) {
            // Only the first stored section whose trimmed key equals the template key is merged; a
            // later duplicate with the same key is left as it is.
            ApqpGateReviewSection section = gateReview.sectionsRaw().stream()
                    .filter(candidate -> equalsNormalized(candidate.getKey(), sectionTemplate.key()))
                    .findFirst()
                    .orElse(null);

            if (section == null) {
                // The new section is built with every row of its template, so none of its rows
                // need the row merge or reordering below.
                gateReview.sectionsRaw().add(createSection(gateReview.getGateCode(), sectionTemplate));
                continue;
            }

            // Titles, labels and row types are only filled when missing; an edited value is never
            // replaced, so changing a title or label in a template does not reach sections or rows
            // that already carry one.
            if (isBlank(section.getTitle())) {
                section.setTitle(sectionTemplate.title());
            }

            for (RowTemplate rowTemplate : sectionTemplate.rows()) {
                ApqpGateReviewRow row = section.getRows().stream()
                        .filter(candidate -> equalsNormalized(candidate.getKey(), rowTemplate.key()))
                        .findFirst()
                        .orElse(null);

                if (row == null) {
                    // New rows are appended at the end here and moved into place by reorderRows
                    // afterwards, which is why the reorder runs after this loop rather than before
                    // it.
                    section.getRows().add(createRow(gateReview.getGateCode(), sectionTemplate.key(), rowTemplate));
                    continue;
                }

                if (isBlank(row.getLabel())) {
                    row.setLabel(rowTemplate.label());
                }
                // Only a null type is replaced, so a stored row keeps its old type even when the
                // template later gives that key a different type.
                if (row.getRowType() == null) {
                    row.setRowType(rowTemplate.rowType());
                }
            }

            // Runs for every matched section, not only when rows were added, so stored rows that
            // drifted out of template order are also put back in place.
            reorderRows(section, sectionTemplate);
        }
    }

    /**
     * Builds one section per template section, in template order, each with its full row list;
     * used only for reviews that have no sections yet.
     */
    private static List<ApqpGateReviewSection> createSections(String gateCode, GateTemplate template) {
        List<ApqpGateReviewSection> sections = new ArrayList<>();
        for (SectionTemplate sectionTemplate : template.sections()) {
            sections.add(createSection(gateCode, sectionTemplate));
        }
        return sections;
    }

    // Puts template rows first in template order, keeping any extra rows after them.
    private static void reorderRows(ApqpGateReviewSection section, SectionTemplate sectionTemplate) {
        // First pass collects, for each template row in template order, the first stored row with
        // that trimmed key. Template rows with no stored match are skipped, though
        // ensureDefaultSections has already added any that were missing.
        List<ApqpGateReviewRow> orderedRows = new ArrayList<>();

        for (RowTemplate rowTemplate : sectionTemplate.rows()) {
            ApqpGateReviewRow existing = section.getRows().stream()
                    .filter(candidate -> equalsNormalized(candidate.getKey(), rowTemplate.key()))
                    .findFirst()
                    .orElse(null);
            if (existing != null) {
                orderedRows.add(existing);
            }
        }

        // Second pass appends the remaining rows in their current order, comparing by id rather
        // than by key. A row whose id equals one already placed is left out, so rows sharing an
        // id, two null ids included, keep only the first. Example: template a, b, c and stored [c,
        // x, a, b] give [a, b, c, x].
        for (ApqpGateReviewRow row : section.getRows()) {
            if (orderedRows.stream().noneMatch(existing -> Objects.equals(existing.getId(), row.getId()))) {
                orderedRows.add(row);
            }
        }

        // The list is replaced only when the count or the order differs, so an already ordered
        // section is left unchanged; the count differs only when rows were left out in the second
        // pass.
        if (!sameRowOrder(section.getRows(), orderedRows)) {
            section.getRows().setAll(orderedRows);
        }
    }

    /**
     * Compares position by position using ids only. Example: [a, b] against [b, a] fails at index
     * 0, and lists of different length fail before any element is looked at.
     */
    private static boolean sameRowOrder(List<ApqpGateReviewRow> currentRows, List<ApqpGateReviewRow> orderedRows) {
        if (currentRows.size() != orderedRows.size()) {
            return false;
        }
        for (int index = 0; index < currentRows.size(); index++) {
            if (!Objects.equals(currentRows.get(index).getId(), orderedRows.get(index).getId())) {
                return false;
            }
        }
        return true;
    }

    // Moves the old summary row text of gate G-1 into the review notes and drops the row.
    private static void migrateLegacyGate1(ApqpGateReview gateReview) {
        // The code is trimmed and compared ignoring case, matching the uppercase lookup in
        // templateForCode, so ' g-1 ' also migrates.
        if (!"G-1".equalsIgnoreCase(normalize(gateReview.getGateCode()))) {
            return;
        }

        ApqpGateReviewSection section = gateReview.sectionsRaw().stream()
                .filter(candidate -> equalsNormalized(candidate.getKey(), "program-planning"))
                .findFirst()
                .orElse(null);
        if (section == null) {
            return;
        }

        // Only the first row with the old key is handled; once it has been removed, a later call
        // finds nothing and changes nothing.
        ApqpGateReviewRow legacyRow = section.getRows().stream()
                .filter(candidate -> equalsNormalized(candidate.getKey(), "program-planning-summary"))
                .findFirst()
                .orElse(null);
        if (legacyRow == null) {
            return;
        }

        // Only value1 is carried over; any other values of the row are dropped with it. Blank text
        // leaves the notes alone, but the row is still removed below.
        String legacyText = normalize(legacyRow.getValue1());
        if (!legacyText.isBlank()) {
            // Example: notes 'Kickoff done' and legacy text 'Budget ok' become 'Kickoff done', two
            // line separators, then 'Budget ok'. If the trimmed notes already contain 'Budget ok'
            // nothing is written, so the text is never added twice.
            String notes = normalize(gateReview.getNotes());
            if (notes.isBlank()) {
                gateReview.setNotes(legacyText);
            } else if (!notes.contains(legacyText)) {
                gateReview.setNotes(notes + System.lineSeparator() + System.lineSeparator() + legacyText);
            }
        }

        // The row is removed whether or not its text was copied; the G-1 template has no such key,
        // so the merge would otherwise keep it as an extra row after the template rows.
        section.getRows().remove(legacyRow);
    }

    // Removes rows of gate D that now live in other sections and moves the old conclusion text into the notes.
    private static void migrateLegacyGateD(ApqpGateReview gateReview) {
        // Same trimmed, case-insensitive check as for G-1, so only reviews whose code is D in any
        // casing are touched.
        if (!"D".equalsIgnoreCase(normalize(gateReview.getGateCode()))) {
            return;
        }

        ApqpGateReviewSection considerations = gateReview.sectionsRaw().stream()
                .filter(candidate -> equalsNormalized(candidate.getKey(), "feasibility-considerations"))
                .findFirst()
                .orElse(null);
        if (considerations != null) {
            // removeIf drops every matching row, not just the first, and their values are
            // discarded, not moved. Apart from 'normal-cost', which no section of gateD() uses,
            // these keys exist in the template under 'cost-considerations' or 'spc-usage', where
            // the merge creates them empty.
            considerations.getRows().removeIf(row -> equalsNormalized(row.getKey(), "normal-cost")
                    || equalsNormalized(row.getKey(), "capital-cost")
                    || equalsNormalized(row.getKey(), "tooling-cost")
                    || equalsNormalized(row.getKey(), "alternate-methods")
                    || equalsNormalized(row.getKey(), "spc-location")
                    || equalsNormalized(row.getKey(), "processes-stable")
                    || equalsNormalized(row.getKey(), "capability-customer"));
        }

        // Runs whether or not the considerations section exists; a missing conclusion section ends
        // the migration here, and the merge then adds it fresh.
        ApqpGateReviewSection conclusion = gateReview.sectionsRaw().stream()
                .filter(candidate -> equalsNormalized(candidate.getKey(), "conclusion"))
                .findFirst()
                .orElse(null);
        if (conclusion == null) {
            return;
        }

        // 'feasible-conclusion' is not among the template's conclusion rows, so its text moves to
        // the notes by the same rules as for gate G-1, and the row is then removed.
        ApqpGateReviewRow legacyConclusion = conclusion.getRows().stream()
                .filter(candidate -> equalsNormalized(candidate.getKey(), "feasible-conclusion"))
                .findFirst()
                .orElse(null);
        if (legacyConclusion == null) {
            return;
        }

        String legacyText = normalize(legacyConclusion.getValue1());
        if (!legacyText.isBlank()) {
            String notes = normalize(gateReview.getNotes());
            if (notes.isBlank()) {
                gateReview.setNotes(legacyText);
            } else if (!notes.contains(legacyText)) {
                gateReview.setNotes(notes + System.lineSeparator() + System.lineSeparator() + legacyText);
            }
        }

        conclusion.getRows().remove(legacyConclusion);
    }

    /**
     * The section id depends only on the gate code as passed and the section key, so rebuilding
     * the same section gives the same id; the code is not trimmed or uppercased here, so 'g-2' and
     * 'G-2' give different ids.
     */
    private static ApqpGateReviewSection createSection(String gateCode, SectionTemplate template) {
        ApqpGateReviewSection section = new ApqpGateReviewSection();
        section.setId(stableId("gate:" + gateCode + "/section/" + template.key()));
        section.setKey(template.key());
        section.setTitle(template.title());
        for (RowTemplate rowTemplate : template.rows()) {
            section.getRows().add(createRow(gateCode, template.key(), rowTemplate));
        }
        return section;
    }

    /**
     * Row ids add the section key to the seed, so a row key used in several sections or gates,
     * such as 'past-evaluations', still gets a distinct id per gate and section. Only key, label
     * and type are set; the value fields keep whatever a new row starts with.
     */
    private static ApqpGateReviewRow createRow(String gateCode, String sectionKey, RowTemplate template) {
        ApqpGateReviewRow row = new ApqpGateReviewRow();
        row.setId(stableId("gate:" + gateCode + "/section/" + sectionKey + "/row/" + template.key()));
        row.setKey(template.key());
        row.setLabel(template.label());
        row.setRowType(template.rowType());
        return row;
    }

    /**
     * Builds a new template on every call. Null counts as empty after normalize and falls to the
     * default, like any code not listed.
     */
    private static GateTemplate templateForCode(String gateCode) {
        return switch (normalize(gateCode).toUpperCase()) {
            case "G-0" -> gate0();
            case "G-1" -> gate1();
            case "G-2" -> gate2();
            case "D" -> gateD();
            case "G-3" -> gate3();
            case "G-4" -> gate4();
            case "G-5" -> gate5();
            case "S-0" -> supportSummary0();
            default -> null;
        };
    }

    /**
     * Gates G-0 to G-5 all start with the shared program data section and end with the six
     * sign-off rows; only the sections in between differ.
     */
    private static GateTemplate gate0() {
        return new GateTemplate(List.of(
                programData(),
                section("program-evaluations", "1. Program Evaluations",
                        row("apqp-risk", "0.1 APQP risk assessment", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("capacity", "1.13 Capacity evaluation", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("leadership", "1.14 Leadership support evaluation", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("technology", "Technology requirements evaluation", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("facilities", "Facilities and infrastructure readiness evaluation", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("resources", "Resource availability evaluation", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("supply", "Supply evaluation", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("appearance", "Styling and appearance evaluation", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("schedule", "Planning schedule evaluation", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE)),
                section("program-management", "2. Program Management",
                        row("team-responsibilities", "Team responsibilities", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("apqp-metrics", "APQP metrics development", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE)),
                section("lessons-learned", "3. Implementation of Lessons Learned",
                        row("past-evaluations", "Lessons learned from past program evaluations", ApqpGateReviewRowType.RESULT_ONLY)),
                approvals()));
    }

    /**
     * The 'program-planning-summary' row handled by migrateLegacyGate1 is not listed here. Section
     * keys must stay as they are, because stored sections are found by key and the key is part of
     * every stored id.
     */
    private static GateTemplate gate1() {
        return new GateTemplate(List.of(
                programData(),
                section("program-planning", "1. Program Planning",
                        row("product-assurance-plan", "1.12 Product assurance plan", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("capacity-planning", "1.13 Capacity planning", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("leadership-support-plan", "1.14 Leadership support plan", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("change-management-records", "1.15 Change management (records)", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("apqp-program-metrics", "1.16 APQP program metrics", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("risk-mitigation-plan", "1.17 Risk assessment mitigation plan", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("infrastructure-readiness", "Infrastructure and facilities readiness plan", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("resource-availability", "Resource availability plan", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("supplier-readiness", "Supplier readiness plan", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE),
                        row("program-schedule", "Program schedule plan", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE)),
                section("lessons-learned", "2. Implementation of Lessons Learned",
                        row("lessons-learned-summary", "Lessons learned implementation", ApqpGateReviewRowType.TEXTAREA)),
                approvals()));
    }

    /**
     * Each approval item here is its own single-row section, so renaming a section key would make
     * the merge add a new empty section while the old one stays stored beside it.
     */
    private static GateTemplate gate2() {
        return new GateTemplate(List.of(
                programData(),
                section("dfmea-approval", "1. DFMEA",
                        row("dfmea-approved", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("dfmas-approval", "2. DFMAS",
                        row("dfmas-approved", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("project-verification", "3. Project Verification",
                        row("project-meets-customer", "Meets customer requirements", ApqpGateReviewRowType.APPROVAL_ONLY)),
                section("prototype-build", "4. Prototype Build",
                        row("prototype-approved", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("control-plan-approval", "Control Plan Approval",
                        row("control-plan-customer", "Approved by customer", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("specification-review", "5. Specification Review",
                        row("engineering-drawings", "Engineering drawings", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("engineering-specifications", "Engineering specifications", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("material-specifications", "Material specifications", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("drawing-specification-changes", "Changes in drawings and specifications", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("equipment-requirements", "6. New Equipment, Tooling and Facility Requirements",
                        row("equipment-requirements-approved", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("special-characteristics", "7. Special Product and Process Characteristics",
                        row("process-characteristics", "Process", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE),
                        row("product-characteristics", "Product", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE)),
                section("measurement-requirements", "8. Measurement and Test Equipment Requirements",
                        row("measurement-requirements-approved", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("supplier-project-review", "9. Supplier Project Review",
                        row("supplier-dfmea", "DFMEA", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-control-plan", "Control plan for prototype build", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-equipment", "New equipment, tooling and facilities", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-special-characteristics", "Special product / process characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-measurement", "Measurement and test equipment requirements", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("lessons-learned-implementation", "10. Implementation of Lessons Learned",
                        row("past-program-evaluations", "From past program evaluations and previous stages", ApqpGateReviewRowType.COUNT_COMPLETED_PENDING)),
                approvals()));
    }

    /**
     * Unlike the numbered gates, D has neither program data nor approval sections; its header
     * section holds the customer and part details itself. migrateLegacyGateD removes rows with the
     * cost and SPC keys from 'feasibility-considerations', so each of those keys ends up only in
     * its own section here.
     */
    private static GateTemplate gateD() {
        return new GateTemplate(List.of(
                section("feasibility-header", "Feasibility Commitment",
                        row("customer", "Customer", ApqpGateReviewRowType.TEXT),
                        row("approval-date", "Approval date", ApqpGateReviewRowType.DATE),
                        row("part-number", "Part Number", ApqpGateReviewRowType.TEXT),
                        row("component-name", "Component name", ApqpGateReviewRowType.TEXT),
                        row("revision-level", "Revision level", ApqpGateReviewRowType.TEXT)),
                section("feasibility-considerations", "Feasibility Considerations",
                        row("product-defined", "Product is adequately defined to allow feasibility evaluation", ApqpGateReviewRowType.RESULT_ONLY),
                        row("engineering-performance", "Engineering performance specifications can be met as written", ApqpGateReviewRowType.RESULT_ONLY),
                        row("appearance", "Appearance requirements can be met as designed", ApqpGateReviewRowType.RESULT_ONLY),
                        row("drawing-tolerances", "Product can be manufactured to drawing tolerances", ApqpGateReviewRowType.RESULT_ONLY),
                        row("process-capability", "Product can be manufactured with process capability that meets requirements", ApqpGateReviewRowType.RESULT_ONLY),
                        row("capacity", "Adequate capacity exists to produce the product", ApqpGateReviewRowType.RESULT_ONLY),
                        row("material-handling", "Design allows efficient material handling techniques", ApqpGateReviewRowType.RESULT_ONLY),
                        row("spc-required", "Statistical process control required on product", ApqpGateReviewRowType.RESULT_ONLY),
                        row("spc-current", "Statistical process control currently used on similar products", ApqpGateReviewRowType.RESULT_ONLY)),
                section("cost-considerations", "Product can be manufactured within normal cost parameters? Abnormal cost considerations may include:",
                        row("capital-cost", "Capital cost for equipment considered", ApqpGateReviewRowType.RESULT_ONLY),
                        row("tooling-cost", "Tooling cost considered", ApqpGateReviewRowType.RESULT_ONLY),
                        row("alternate-methods", "Alternate manufacturing methods considered", ApqpGateReviewRowType.RESULT_ONLY)),
                section("spc-usage", "Where statistical process control is used on similar products:",
                        row("spc-location", "Current applications / considerations", ApqpGateReviewRowType.TEXTAREA),
                        row("processes-stable", "Processes are under control and stable", ApqpGateReviewRowType.RESULT_ONLY),
                        row("capability-customer", "Process capability meets customer requirements", ApqpGateReviewRowType.RESULT_ONLY)),
                section("conclusion", "Conclusion",
                        row("feasible", "Feasible, the product can be produced as specified without revisions.", ApqpGateReviewRowType.CHECK_OPTION),
                        row("feasible-with-revision", "Feasible, but alterations are recommended.", ApqpGateReviewRowType.CHECK_OPTION),
                        row("infeasible", "Infeasible, project revision is required to meet requirements.", ApqpGateReviewRowType.CHECK_OPTION))));
    }

    /**
     * Reuses the section key 'supplier-project-review' from gate2(); the gate code in each id seed
     * keeps ids of the two gates apart.
     */
    private static GateTemplate gate3() {
        return new GateTemplate(List.of(
                programData(),
                section("quality-system-review", "1. Product / Process Quality System Review",
                        row("quality-system", "Assessment", ApqpGateReviewRowType.RESULT_WITH_PENDING_DATE)),
                section("flow-diagram-approval", "2. Process Flow Diagram",
                        row("flow-diagram", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("layout-approval", "3. Plant Layout and Floor Plan",
                        row("layout", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("pfmea-approval", "4. PFMEA",
                        row("pfmea", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("prelaunch-control-plan-approval", "5. Pre-launch Control Plan Approval",
                        row("prelaunch-control-plan", "Approved by customer", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("process-instructions-approval", "6. Process Instructions",
                        row("process-instructions", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("msa-plan-approval", "7. Test Equipment and Measurement Systems Analysis Plan",
                        row("msa-plan", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("capability-plan-approval", "8. Process Capability Study Plan",
                        row("capability-plan", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("supplier-project-review", "9. Supplier Project Review",
                        row("supplier-pfmea", "PFMEA", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-prelaunch-control-plan", "Pre-launch control plan", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-msa-plan", "Plan for MSA", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-special-characteristics", "Ppk - Plan for special characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("lessons-learned-implementation", "10. Implementation of Lessons Learned",
                        row("past-evaluations", "From past program evaluations and previous stages", ApqpGateReviewRowType.COUNT_COMPLETED_PENDING)),
                approvals()));
    }

    /**
     * 'client-ppap-status' is built from CHECK_OPTION rows, like the conclusion of gate D. The row
     * key 'significant-production-run' equals its section key, which causes no clash because rows
     * are only looked up within their own section.
     */
    private static GateTemplate gate4() {
        return new GateTemplate(List.of(
                programData(),
                section("preliminary-process-capability", "1. Preliminary Process Capability Study",
                        row("ppk-special", "Ppk - Special characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("ppk-other", "Ppk - Other characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("production-control-plan-approval", "2. Production Control Plan Approval",
                        row("production-control-plan", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE),
                        row("production-control-plan-customer", "Approved by customer", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("initial-sample-categories", "3. Initial Production Sample Characteristic Categories",
                        row("dimensional", "Dimensional", ApqpGateReviewRowType.COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING),
                        row("visual", "Visual", ApqpGateReviewRowType.COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING),
                        row("laboratory", "Laboratory", ApqpGateReviewRowType.COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING),
                        row("performance", "Performance", ApqpGateReviewRowType.COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING)),
                section("measurement-systems-analysis", "4. Measurement Systems and Test Equipment Analysis",
                        row("msa-special", "Special characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("msa-other", "Other characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("process-monitoring", "5. Process Monitoring",
                        row("monitoring-instructions", "Process monitoring instructions", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("process-sheets", "Process sheets", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("visual-aids", "Visual aids", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("packaging-transport", "6. Packaging / Transport",
                        row("packaging-approval", "Packaging approval", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("shipment-tests", "Shipment tests", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("significant-production-run", "7. Significant Production Run and Internal / Customer Production Planning",
                        row("significant-production-run", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("supplier-readiness", "8. Supplier Readiness",
                        row("supplier-ppk-special", "Ppk - Special characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-control-plan", "Control plan", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-msa", "MSA", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-significant-production-run", "Significant production run", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("client-ppap-status", "9. Production Part Approval (PPAP)",
                        row("client-ppap-approved", "Approved", ApqpGateReviewRowType.CHECK_OPTION),
                        row("client-ppap-approved-conditionally", "Approved conditionally", ApqpGateReviewRowType.CHECK_OPTION),
                        row("client-ppap-rejected", "Rejected", ApqpGateReviewRowType.CHECK_OPTION),
                        row("client-ppap-not-required", "Not required", ApqpGateReviewRowType.CHECK_OPTION)),
                section("lessons-learned-implementation", "10. Implementation of Lessons Learned",
                        row("past-evaluations", "From past program evaluations and previous stages", ApqpGateReviewRowType.COUNT_COMPLETED_PENDING)),
                approvals()));
    }

    /**
     * Uses the section key 'lessons-learned' like G-0 and G-1, but with other rows; a review is
     * merged only against the template of its own gate code, so the three templates never mix.
     */
    private static GateTemplate gate5() {
        return new GateTemplate(List.of(
                programData(),
                section("process-capability-study", "1. Process Capability Study",
                        row("cpk-special", "Cpk - Special characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("cpk-other", "Cpk - Other characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("production-control-plan-approval", "2. Production Control Plan Approval",
                        row("production-control-plan", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE),
                        row("customer-safe-launch", "Approved by customer for safe launch closure", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("lessons-learned", "3. Incorporation of Lessons Learned",
                        row("current-component", "Current component (FMEA / control plan / work instructions)", ApqpGateReviewRowType.COUNT_COMPLETED_PENDING),
                        row("family-fmea", "Family FMEA / control plans", ApqpGateReviewRowType.COUNT_COMPLETED_PENDING),
                        row("cross-read", "Cross-read with other programs and systems updated", ApqpGateReviewRowType.COUNT_COMPLETED_PENDING)),
                approvals()));
    }

    /**
     * Chosen for code 'S-0'. It has no program data section but does end with approvals; most
     * section keys match gate4(), while the sample section is keyed 'initial-production-samples'
     * and the production run row is APPROVAL_ONLY.
     */
    private static GateTemplate supportSummary0() {
        return new GateTemplate(List.of(
                section("preliminary-process-capability", "1. Preliminary Process Capability Study",
                        row("ppk-special", "Ppk - Special characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("ppk-other", "Ppk - Other characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("production-control-plan-approval", "2. Production Control Plan Approval",
                        row("production-control-plan", "Approved", ApqpGateReviewRowType.APPROVAL_WITH_DATE),
                        row("production-control-plan-customer", "Approved by customer", ApqpGateReviewRowType.APPROVAL_WITH_DATE)),
                section("initial-production-samples", "3. Initial Production Samples",
                        row("dimensional", "Dimensional", ApqpGateReviewRowType.COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING),
                        row("visual", "Visual", ApqpGateReviewRowType.COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING),
                        row("laboratory", "Laboratory", ApqpGateReviewRowType.COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING),
                        row("performance", "Performance", ApqpGateReviewRowType.COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING)),
                section("measurement-systems-analysis", "4. MSA of Test and Measurement Equipment",
                        row("msa-special", "Special characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("msa-other", "Other characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("process-monitoring", "5. Process Monitoring",
                        row("monitoring-instructions", "Process monitoring instructions", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("process-sheets", "Process sheets", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("visual-aids", "Visual aids", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("packaging-transport", "6. Packaging / Shipping",
                        row("packaging-approval", "Packaging approval", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("shipment-tests", "Shipping tests", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("significant-production-run", "7. Significant Production Run and Internal / Customer Production Planning",
                        row("significant-production-run", "Approved", ApqpGateReviewRowType.APPROVAL_ONLY)),
                section("supplier-readiness", "8. Supplier Readiness",
                        row("supplier-ppk-special", "Ppk - Special characteristics", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-control-plan", "Control plan", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-msa", "MSA", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING),
                        row("supplier-significant-production-run", "Significant production run", ApqpGateReviewRowType.COUNT_REQUIRED_ACCEPTABLE_PENDING)),
                section("client-ppap-status", "9. Production Part Approval (PPAP)",
                        row("client-ppap-approved", "Approved", ApqpGateReviewRowType.CHECK_OPTION),
                        row("client-ppap-approved-conditionally", "Approved partially", ApqpGateReviewRowType.CHECK_OPTION),
                        row("client-ppap-rejected", "Rejected", ApqpGateReviewRowType.CHECK_OPTION),
                        row("client-ppap-not-required", "Not required", ApqpGateReviewRowType.CHECK_OPTION)),
                section("lessons-learned-implementation", "10. Implementation of Lessons Learned",
                        row("past-evaluations", "Past programs and previous stages", ApqpGateReviewRowType.COUNT_COMPLETED_PENDING)),
                approvals()));
    }

    /**
     * Shared first section of gates G-0 to G-5; each call makes new records, and the gate code in
     * each id seed keeps these rows distinct per gate.
     */
    private static SectionTemplate programData() {
        return section("program-data", "Program Data",
                row("sheet-date", "Date", ApqpGateReviewRowType.DATE),
                row("product-name", "Product name", ApqpGateReviewRowType.TEXT),
                row("part-number-revision", "Part number / revision", ApqpGateReviewRowType.TEXT),
                row("client", "Client", ApqpGateReviewRowType.TEXT),
                row("manufacturing-plant", "Manufacturing plant", ApqpGateReviewRowType.TEXT));
    }

    /**
     * Adding a seventh row here would append it to stored reviews on their next merge, while
     * removing one would leave the stored row as an extra at the end of the section.
     */
    private static SectionTemplate approvals() {
        return section("approvals", "Approvals",
                row("approval-1", "Team member / title / date 1", ApqpGateReviewRowType.SIGNOFF),
                row("approval-2", "Team member / title / date 2", ApqpGateReviewRowType.SIGNOFF),
                row("approval-3", "Team member / title / date 3", ApqpGateReviewRowType.SIGNOFF),
                row("approval-4", "Team member / title / date 4", ApqpGateReviewRowType.SIGNOFF),
                row("approval-5", "Team member / title / date 5", ApqpGateReviewRowType.SIGNOFF),
                row("approval-6", "Team member / title / date 6", ApqpGateReviewRowType.SIGNOFF));
    }

    /**
     * List.of copies the varargs into an immutable list and throws on a null row; review rows are
     * built from it through createRow, so the review never holds these lists.
     */
    private static SectionTemplate section(String key, String title, RowTemplate... rows) {
        return new SectionTemplate(key, title, List.of(rows));
    }

    private static RowTemplate row(String key, String label, ApqpGateReviewRowType rowType) {
        return new RowTemplate(key, label, rowType);
    }

    /**
     * Trims both sides and treats null as empty, so a null key equals a blank one; the comparison
     * stays case-sensitive.
     */
    private static boolean equalsNormalized(String left, String right) {
        return Objects.equals(normalize(left), normalize(right));
    }

    /**
     * Only trims; it neither changes case nor collapses inner spaces.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Whitespace-only text counts as blank, so a title or label made of spaces is overwritten from
     * the template.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    // Name-based UUID, so the same seed always yields the same id.
    private static String stableId(String seed) {
        // UUID.nameUUIDFromBytes hashes the UTF-8 bytes into a version 3 UUID; callers build the
        // seed as 'gate:' plus code, '/section/' plus key, and for rows '/row/' plus key.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Ordered sections of one gate; new reviews get them in this order, and merges append missing
     * ones after stored sections.
     */
    private record GateTemplate(List<SectionTemplate> sections) {
    }

    /**
     * One section's key, title and rows; the row order here is the order reorderRows enforces on
     * stored sections.
     */
    private record SectionTemplate(String key, String title, List<RowTemplate> rows) {
    }

    /**
     * One checklist row; its key is matched against stored rows after trimming, and its label and
     * type only fill fields that are empty.
     */
    private record RowTemplate(String key, String label, ApqpGateReviewRowType rowType) {
    }
}
