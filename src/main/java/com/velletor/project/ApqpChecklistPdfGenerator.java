/*
 * Writes one checklist to a portrait A3 PDF file as a header, a summary table, an items table and
 * an empty approvals table, in that order. Checklist and phase statuses are refreshed before
 * anything is written, so the printed status matches the items. Items are printed depth first,
 * each parent followed by its children, and a child's number is prefixed with its parent's
 * displayed number. The output stream is opened and closed within one call, with the document
 * closed before the stream.
 */
package com.velletor.project;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.openpdf.text.Document;
import org.openpdf.text.DocumentException;
import org.openpdf.text.Paragraph;
import org.openpdf.text.pdf.PdfPTable;
import org.openpdf.text.pdf.PdfWriter;

public final class ApqpChecklistPdfGenerator {

    /**
     * Only static methods are used, so no instance is needed.
     */
    private ApqpChecklistPdfGenerator() {
    }

    /**
     * Same as the four-argument form with no logo path.
     */
    public static void generateChecklistPdf(
            ApqpPhase phase,
            ApqpChecklist checklist,
            Path targetPath
    ) throws IOException, DocumentException {
        generateChecklistPdf(phase, checklist, targetPath, null);
    }

    public static void generateChecklistPdf(
            ApqpPhase phase,
            ApqpChecklist checklist,
            Path targetPath,
            Path logoPath
    ) throws IOException, DocumentException {
        // The phase may be null; it only supplies a name for the header and summary, and is
        // refreshed when present.
        Objects.requireNonNull(checklist, "Checklist is null");
        Objects.requireNonNull(targetPath, "Target path is null");

        // Recomputes the checklist and phase statuses up front so the printed Status matches the
        // current items.
        checklist.refreshStatusFromItems();

        if (phase != null) {
            phase.refreshStatusFromArtifacts();
        }

        Document document = ApqpPdfSupport.newPortraitA3Document();

        // The writer must be attached before open, and sections go in the order they appear;
        // closing the document writes out the PDF before the try block closes the stream.
        try (FileOutputStream output = new FileOutputStream(targetPath.toFile())) {
            PdfWriter.getInstance(document, output);

            document.open();

            addHeader(document, phase, checklist, logoPath);
            addSummary(document, phase, checklist);
            addItems(document, checklist);
            addApprovals(document);

            document.close();
        }
    }

    private static void addHeader(
            Document document,
            ApqpPhase phase,
            ApqpChecklist checklist,
            Path logoPath
    ) throws DocumentException {
        // The title gains the trimmed code when present; the subtitle is the trimmed title,
        // dropped when it equals the code so it is not printed twice, then three spaces and the
        // phase name. Code "P1", title "P1" and phase "Planning" give "APQP Checklist P1" and
        // "Phase: Planning".
        String title = "APQP Checklist";
        String checklistCode = safeTrim(checklist.getCode());

        if (!checklistCode.isEmpty()) {
            title += " " + checklistCode;
        }

        String subtitle = safeTrim(checklist.getTitle());

        if (Objects.equals(subtitle, checklistCode)) {
            subtitle = "";
        }

        if (!subtitle.isEmpty()) {
            subtitle += "   ";
        }

        subtitle += "Phase: " + safeTrim(phase == null ? null : phase.getName());

        ApqpPdfSupport.addDocumentHeader(document, title, subtitle, logoPath);

        // isEmpty is checked on the untrimmed description, so whitespace-only text still adds a
        // paragraph.
        String description = Objects.toString(checklist.getDescription(), "");

        if (!description.isEmpty()) {
            Paragraph paragraph = new Paragraph(ApqpPdfSupport.displayText(description));
            paragraph.setSpacingAfter(8f);
            document.add(paragraph);
        }
    }

    private static void addSummary(
            Document document,
            ApqpPhase phase,
            ApqpChecklist checklist
    ) throws DocumentException {
        ApqpPdfSupport.addSectionTitle(document, "Checklist Summary");

        // Six columns as three label and value pairs, with relative widths 8 for labels and 14 for
        // values.
        PdfPTable table = ApqpPdfSupport.table(
                8f,
                14f,
                8f,
                14f,
                8f,
                14f
        );

        addSummaryRow(
                table,
                "Checklist",
                checklist.getCode(),
                "Title",
                checklist.getTitle(),
                "Phase",
                phase == null ? "" : phase.getName()
        );

        // Progress is answered over required while Completion is acceptable over required, so a NO
        // counts in one but not the other: 4 required items with one YES and one NO show "2 / 4"
        // and 25%.
        addSummaryRow(
                table,
                "Status",
                checklist.getStatus() == null ? "" : checklist.getStatus().toString(),
                "Progress",
                checklist.getAnsweredItemCount() + " / " + checklist.getRequiredItemCount(),
                "Completion",
                checklist.getCompletionPercent() + "%"
        );

        // Total counts required items only, and Pending counts required items with no answer.
        addSummaryRow(
                table,
                "Total",
                Long.toString(checklist.getRequiredItemCount()),
                "Answered",
                Long.toString(checklist.getAnsweredItemCount()),
                "Pending",
                Long.toString(checklist.getPendingItemCount())
        );

        addSummaryRow(
                table,
                "No",
                Long.toString(checklist.getNoItemCount()),
                "N/A",
                Long.toString(checklist.getNotApplicableItemCount()),
                "Late",
                Long.toString(checklist.getLateItemCount())
        );

        document.add(table);
    }

    /**
     * Adds exactly six cells so each call fills one full row of the six-column summary table; any
     * other count would shift every later row.
     */
    private static void addSummaryRow(
            PdfPTable table,
            String key1,
            String value1,
            String key2,
            String value2,
            String key3,
            String value3
    ) {
        table.addCell(ApqpPdfSupport.labelCell(key1));
        table.addCell(ApqpPdfSupport.bodyCell(value1));
        table.addCell(ApqpPdfSupport.labelCell(key2));
        table.addCell(ApqpPdfSupport.bodyCell(value2));
        table.addCell(ApqpPdfSupport.labelCell(key3));
        table.addCell(ApqpPdfSupport.bodyCell(value3));
    }

    private static void addItems(Document document, ApqpChecklist checklist) throws DocumentException {
        ApqpPdfSupport.addSectionTitle(document, "Checklist Items");

        // Seven relative widths to match the seven header cells below; each item row adds seven
        // body cells.
        PdfPTable table = ApqpPdfSupport.table(
                1.1f,
                4.5f,
                2.8f,
                3.2f,
                1.8f,
                1.7f,
                1.4f
        );

        table.addCell(ApqpPdfSupport.headerCell("Item"));
        table.addCell(ApqpPdfSupport.headerCell("Description"));
        table.addCell(ApqpPdfSupport.headerCell("Response"));
        table.addCell(ApqpPdfSupport.headerCell("Comments / Actions Required"));
        table.addCell(ApqpPdfSupport.headerCell("Responsible"));
        table.addCell(ApqpPdfSupport.headerCell("Target Date"));
        table.addCell(ApqpPdfSupport.headerCell("Status"));

        // Maps ids to items so parent links can be resolved; blank ids are left out, and for a
        // repeated id the later item wins.
        Map<String, ApqpChecklistItem> itemsById = new HashMap<>();

        for (ApqpChecklistItem item : checklist.getItems()) {
            if (item != null && !safeTrim(item.getId()).isEmpty()) {
                itemsById.put(item.getId(), item);
            }
        }

        // Shared by every row of this table, so a parent's number chain is worked out once and
        // reused by each child.
        Map<String, String> displayNumbers = new HashMap<>();

        for (ApqpChecklistItem item : orderedItems(checklist, itemsById)) {
            table.addCell(ApqpPdfSupport.bodyCell(displayItemNumber(item, itemsById, displayNumbers)));
            table.addCell(ApqpPdfSupport.bodyCell(item == null ? "" : item.getText()));
            table.addCell(ApqpPdfSupport.bodyCell(formatAnswer(item == null ? null : item.getAnswer())));
            table.addCell(ApqpPdfSupport.bodyCell(item == null ? "" : item.getCommentsOrRequiredActions()));
            table.addCell(ApqpPdfSupport.bodyCell(item == null ? "" : item.getResponsiblePerson()));
            table.addCell(ApqpPdfSupport.bodyCell(
                    item == null ? "" : ApqpPdfSupport.formatDate(item.getTargetOrCompletionDate())
            ));
            table.addCell(ApqpPdfSupport.bodyCell(rowStatus(item)));
        }

        document.add(table);
    }

    private static void addApprovals(Document document) throws DocumentException {
        ApqpPdfSupport.addSectionTitle(document, "Approvals");
        document.add(ApqpPdfSupport.blankApprovalsTable(6));
    }

    /**
     * Copies the item list so sorting leaves the checklist's own order untouched. Items whose
     * parent id is blank or not in the map become roots, so a child whose parent is missing still
     * prints, at top level. Children are grouped under their parent id and each group is sorted
     * with the same comparator.
     */
    private static List<ApqpChecklistItem> orderedItems(
            ApqpChecklist checklist,
            Map<String, ApqpChecklistItem> itemsById
    ) {
        List<ApqpChecklistItem> ordered = new ArrayList<>(checklist.getItems());
        ordered.sort(ITEM_COMPARATOR);

        Map<String, List<ApqpChecklistItem>> childrenByParent = new HashMap<>();
        List<ApqpChecklistItem> roots = new ArrayList<>();

        for (ApqpChecklistItem item : ordered) {
            if (item == null) {
                continue;
            }

            String parentId = safeTrim(item.getParentItemId());

            if (parentId.isEmpty() || !itemsById.containsKey(parentId)) {
                roots.add(item);
            } else {
                childrenByParent.computeIfAbsent(parentId, key -> new ArrayList<>()).add(item);
            }
        }

        roots.sort(ITEM_COMPARATOR);

        for (List<ApqpChecklistItem> children : childrenByParent.values()) {
            children.sort(ITEM_COMPARATOR);
        }

        List<ApqpChecklistItem> flattened = new ArrayList<>();

        for (ApqpChecklistItem root : roots) {
            flatten(flattened, root, childrenByParent);
        }

        return flattened;
    }

    /**
     * Pre-order walk: adds the item, then each child's subtree in sorted order, so roots "1" and
     * "2" with child "1.1" print as 1, 1.1, 2.
     */
    private static void flatten(
            List<ApqpChecklistItem> flattened,
            ApqpChecklistItem item,
            Map<String, List<ApqpChecklistItem>> childrenByParent
    ) {
        if (item == null) {
            return;
        }

        flattened.add(item);

        List<ApqpChecklistItem> children = childrenByParent.get(item.getId());

        if (children == null) {
            return;
        }

        for (ApqpChecklistItem child : children) {
            flatten(flattened, child, childrenByParent);
        }
    }

    /**
     * Returns the cached value when present; otherwise takes the trimmed item number and, if a
     * parent is found and the number is non-empty, prefixes the parent's display number, computed
     * recursively, with a dot. No prefix is added when the number already contains a dot or the
     * parent's number is empty. Parent "3", child "2" and grandchild "a" give "3", "3.2" and
     * "3.2.a"; a child numbered "3.2" stays "3.2".
     */
    private static String displayItemNumber(
            ApqpChecklistItem item,
            Map<String, ApqpChecklistItem> itemsById,
            Map<String, String> cache
    ) {
        if (item == null) {
            return "";
        }

        String itemId = safeTrim(item.getId());

        if (!itemId.isEmpty()) {
            String cached = cache.get(itemId);

            if (cached != null) {
                return cached;
            }
        }

        String raw = safeTrim(item.getItemNumber());
        String parentId = safeTrim(item.getParentItemId());
        ApqpChecklistItem parent = parentId.isEmpty() ? null : itemsById.get(parentId);

        String display = raw;

        if (parent != null && !raw.isEmpty()) {
            String parentNumber = displayItemNumber(parent, itemsById, cache);

            if (!raw.contains(".") && !parentNumber.isEmpty()) {
                display = parentNumber + "." + raw;
            }
        }

        if (!itemId.isEmpty()) {
            cache.put(itemId, display);
        }

        return display;
    }

    /**
     * Null is treated as NOT_ANSWERED, and the selected label is taken from the same four strings
     * passed as options so the helper can match it.
     */
    private static String formatAnswer(ApqpChecklistAnswer answer) {
        List<String> options = List.of("Not Answered", "Yes", "No", "N/A");
        String selected = switch (answer == null ? ApqpChecklistAnswer.NOT_ANSWERED : answer) {
            case NOT_ANSWERED -> "Not Answered";
            case YES -> "Yes";
            case NO -> "No";
            case NOT_APPLICABLE -> "N/A";
        };
        return ApqpPdfSupport.radioOptions(options, selected, 2);
    }

    /**
     * Checks run in order: non-required rows are blank, acceptable wins, then late comes before
     * requires action, so an overdue NO shows "Late"; an unanswered item that is not overdue shows
     * "Pending".
     */
    private static String rowStatus(ApqpChecklistItem item) {
        if (item == null || !item.isRequired()) {
            return "";
        }

        if (item.isAcceptable()) {
            return "Acceptable";
        }

        if (item.isLate()) {
            return "Late";
        }

        if (item.requiresAction()) {
            return "Requires Action";
        }

        return "Pending";
    }

    /**
     * Null becomes empty, so callers can trim and test emptiness without null checks.
     */
    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Orders by ascending sequence, then by trimmed item number as text; text order puts "10"
     * before "9" when the sequences are equal.
     */
    private static final Comparator<ApqpChecklistItem> ITEM_COMPARATOR = Comparator
            .comparingInt(ApqpChecklistItem::getSequence)
            .thenComparing(item -> safeTrim(item.getItemNumber()));
}
