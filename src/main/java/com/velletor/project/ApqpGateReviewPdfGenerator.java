/*
 * Writes one APQP gate review to a portrait A3 PDF file at the target path. The entry point
 * refreshes the phase's status and prints a header and a summary table. When the review requires
 * an approval decision, it then adds a decision table. Every section except the approvals section
 * goes through addSection, which picks a table layout from the section key and its rows' types.
 * When a decision is required, the notes and open actions follow. The approvals section, or a
 * blank approvals table if there is none, always comes last. Cell styling, tables, dates and radio
 * or checkbox marks all come from ApqpPdfSupport.
 */
package com.velletor.project;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.openpdf.text.Document;
import org.openpdf.text.DocumentException;
import org.openpdf.text.pdf.PdfPTable;
import org.openpdf.text.pdf.PdfWriter;

/**
 * Holds only static methods. The private constructor below stops it being instantiated.
 */
public final class ApqpGateReviewPdfGenerator {
    /**
     * Choice lists passed to radioOptions along with a row's stored value. Each list starts with
     * "Not evaluated".
     */
    private static final List<String> RESULT_OPTIONS = List.of("Not evaluated", "Acceptable", "Not acceptable");
    private static final List<String> IMPROVEMENT_OPTIONS = List.of("Not evaluated", "Acceptable", "Improvement required");
    private static final List<String> RESULT_COMPLETED_OPTIONS = List.of("Not evaluated", "Completed", "Pending");
    private static final List<String> FEASIBILITY_OPTIONS = List.of("Not evaluated", "Yes", "No", "Consideration");
    private static final List<String> YES_NO_OPTIONS = List.of("Not evaluated", "Yes", "No");
    private static final List<String> APPROVAL_OPTIONS = List.of("Not evaluated", "Yes", "No", "Not required");

    private ApqpGateReviewPdfGenerator() {
    }

    /**
     * Same as the four-argument overload, with a null logo path.
     */
    public static void generateGateReviewPdf(ApqpPhase phase, ApqpGateReview gateReview, Path targetPath)
            throws IOException, DocumentException {
        generateGateReviewPdf(phase, gateReview, targetPath, null);
    }

    /**
     * gateReview and targetPath must not be null, or a NullPointerException with the given message
     * is thrown before any file is touched. phase may be null. FileOutputStream replaces any
     * existing file at targetPath, and I/O or document errors propagate to the caller.
     */
    public static void generateGateReviewPdf(ApqpPhase phase, ApqpGateReview gateReview, Path targetPath, Path logoPath)
            throws IOException, DocumentException {
        Objects.requireNonNull(gateReview, "Gate review is null");
        Objects.requireNonNull(targetPath, "Target path is null");
        // Runs before any rendering, so the phase name and status read later reflect its
        // artifacts. A null phase skips this and prints an empty phase name.
        if (phase != null) {
            phase.refreshStatusFromArtifacts();
        }

        Document document = ApqpPdfSupport.newPortraitA3Document();
        // Try-with-resources closes the stream even if rendering throws. document.close() sits
        // inside the block so the PDF is finished before the stream closes.
        try (FileOutputStream outputStream = new FileOutputStream(targetPath.toFile())) {
            // The writer must be attached before document.open(), or the document has no output.
            PdfWriter.getInstance(document, outputStream);
            document.open();

            addHeader(document, phase, gateReview, logoPath);
            addGateSummary(document, phase, gateReview);

            // The decision table sits directly under the summary, ahead of all sections.
            if (gateReview.requiresApprovalDecision()) {
                addDecisionAndApproval(document, gateReview);
            }

            // The approvals section is held back so it prints last wherever it appears in the
            // list. If several sections have the "approvals" key, the loop keeps only the last
            // one.
            ApqpGateReviewSection approvalsSection = null;
            for (ApqpGateReviewSection section : gateReview.getSections()) {
                if (isApprovalsSection(section)) {
                    approvalsSection = section;
                    continue;
                }
                addSection(document, gateReview, section);
            }

            // Uses the same condition as the decision table, so notes and open actions appear only
            // for reviews that need a decision. They always come after the regular sections.
            if (gateReview.requiresApprovalDecision()) {
                addTextBlock(document, "Gate Summary", gateReview.getNotes());
                addTextBlock(document, "Open Actions", gateReview.getOpenActions());
            }
            // With no approvals section, a generic approvals table is printed instead, so the
            // document always ends with an approvals area.
            if (approvalsSection != null) {
                addSection(document, gateReview, approvalsSection);
            } else {
                addApprovalsFooter(document);
            }
            document.close();
        }
    }

    /**
     * Builds the title and subtitle passed to the shared header. For example, gate code "G-3",
     * title "Kickoff" and phase "Design" give the title "APQP Gate Review G-3" and the subtitle
     * "Kickoff   Phase: Design". A blank title gives just "Phase: Design", and a null phase leaves
     * "Phase: " empty.
     */
    private static void addHeader(Document document, ApqpPhase phase, ApqpGateReview gateReview, Path logoPath)
            throws DocumentException {
        String title = "APQP Gate Review";
        String gateCode = safe(gateReview.getGateCode());
        if (!gateCode.isBlank()) {
            title += " " + gateCode;
        }
        String subtitle = safe(gateReview.getTitle());
        if (!subtitle.isBlank()) {
            subtitle += "   ";
        }
        subtitle += "Phase: " + safe(phase == null ? null : phase.getName());
        ApqpPdfSupport.addDocumentHeader(document, title, subtitle, logoPath);
    }

    /**
     * The six relative widths form three label/value pairs per row, with value columns wider than
     * label columns. Each addSummaryRow call must fill exactly one row.
     */
    private static void addGateSummary(Document document, ApqpPhase phase, ApqpGateReview gateReview)
            throws DocumentException {
        ApqpPdfSupport.addSectionTitle(document, "Gate Summary");
        PdfPTable table = ApqpPdfSupport.table(8, 14, 8, 14, 8, 14);
        addSummaryRow(table,
                "Gate", gateReview.getGateCode(),
                "Title", gateReview.getTitle(),
                "Phase", phase == null ? "" : phase.getName());
        // Completion is printed as the number followed by "%", so 75 becomes "75%". Lateness is
        // shown as "Yes" or "No".
        addSummaryRow(table,
                "Status", gateReview.getStatusText(),
                "Completion", gateReview.getCompletionPercent() + "%",
                "Late", gateReview.isLate() ? "Yes" : "No");
        addSummaryRow(table,
                "Approved By", gateReview.getApprovedBy(),
                "Approval Date", ApqpPdfSupport.formatDate(gateReview.getApprovedDate()),
                "Target Date", ApqpPdfSupport.formatDate(gateReview.getTargetDate()));
        document.add(table);
    }

    /**
     * Adds exactly six cells in label/value order, which fills one row of the six-column summary
     * table. Adding a different number of cells would shift every later cell.
     */
    private static void addSummaryRow(
            PdfPTable table,
            String labelA, String valueA,
            String labelB, String valueB,
            String labelC, String valueC) {
        table.addCell(ApqpPdfSupport.labelCell(labelA));
        table.addCell(ApqpPdfSupport.bodyCell(valueA));
        table.addCell(ApqpPdfSupport.labelCell(labelB));
        table.addCell(ApqpPdfSupport.bodyCell(valueB));
        table.addCell(ApqpPdfSupport.labelCell(labelC));
        table.addCell(ApqpPdfSupport.bodyCell(valueC));
    }

    /**
     * One header row and one data row. The wide first column holds the decision written as a row
     * of radio marks by formatDecision.
     */
    private static void addDecisionAndApproval(Document document, ApqpGateReview gateReview) throws DocumentException {
        ApqpPdfSupport.addSectionTitle(document, "Decision and Approval");
        PdfPTable table = ApqpPdfSupport.table(4f, 1.7f, 1.3f, 1.3f);
        table.addCell(ApqpPdfSupport.headerCell("Gate Decision"));
        table.addCell(ApqpPdfSupport.headerCell("Approved By"));
        table.addCell(ApqpPdfSupport.headerCell("Approval Date"));
        table.addCell(ApqpPdfSupport.headerCell("Target Date"));
        table.addCell(ApqpPdfSupport.bodyCell(formatDecision(gateReview.getDecision())));
        table.addCell(ApqpPdfSupport.bodyCell(gateReview.getApprovedBy()));
        table.addCell(ApqpPdfSupport.bodyCell(ApqpPdfSupport.formatDate(gateReview.getApprovedDate())));
        table.addCell(ApqpPdfSupport.bodyCell(ApqpPdfSupport.formatDate(gateReview.getTargetDate())));
        document.add(table);
    }

    /**
     * A null section is skipped with no title. Any other section always gets a title. An empty row
     * list prints a single "No items." cell and returns before dominantRowType, which needs at
     * least one row.
     */
    private static void addSection(Document document, ApqpGateReview gateReview, ApqpGateReviewSection section)
            throws DocumentException {
        if (section == null) {
            return;
        }
        ApqpPdfSupport.addSectionTitle(document, safe(section.getTitle()));
        if (section.getRows().isEmpty()) {
            PdfPTable table = ApqpPdfSupport.table(1f);
            table.addCell(ApqpPdfSupport.bodyCell("No items."));
            document.add(table);
            return;
        }

        // The "feasibility-header" section is always drawn as a Field/Value table, whatever types
        // its rows have.
        if ("feasibility-header".equalsIgnoreCase(safe(section.getKey()))) {
            document.add(buildKeyValueTable(section));
            return;
        }

        // The row type of the section as a whole decides the layout, so rows of other types in the
        // same section are drawn using that layout's columns.
        ApqpGateReviewRowType type = dominantRowType(section);
        switch (type) {
            case TEXT, DATE -> document.add(buildKeyValueTable(section));
            case TEXTAREA -> document.add(buildTextAreaTable(section));
            case RESULT_WITH_PENDING_DATE -> document.add(buildResultPendingTable(gateReview, section));
            case RESULT_ONLY -> document.add(buildResultOnlyTable(gateReview, section));
            case APPROVAL_ONLY -> document.add(buildApprovalOnlyTable(section));
            case APPROVAL_WITH_DATE -> document.add(buildApprovalDateTable(section));
            case CHECK_OPTION -> document.add(buildCheckOptionTable(section));
            case COUNT_REQUIRED_ACCEPTABLE -> document.add(buildRequiredAcceptableTable(section));
            case COUNT_REQUIRED_ACCEPTABLE_PENDING -> document.add(buildTripleCountTable(section));
            case COUNT_SAMPLES_CHARACTERISTICS_ACCEPTABLE_PENDING ->
                    document.add(buildSampleCategoryTable(section));
            case COUNT_COMPLETED_PENDING -> document.add(buildCompletedPendingTable(section));
            case SIGNOFF -> document.add(buildSignoffTable(section));
        }
    }

    /**
     * DATE rows show their formatted date value, and every other row shows value1. A null row
     * still adds two empty cells, so the two-column grid stays aligned.
     */
    private static PdfPTable buildKeyValueTable(ApqpGateReviewSection section) throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(1.4f, 3.6f);
        table.addCell(ApqpPdfSupport.headerCell("Field"));
        table.addCell(ApqpPdfSupport.headerCell("Value"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            String value = row == null ? ""
                    : (row.getRowType() == ApqpGateReviewRowType.DATE
                    ? ApqpPdfSupport.formatDate(row.getDateValue())
                    : row.getValue1());
            table.addCell(ApqpPdfSupport.bodyCell(value));
        }
        return table;
    }

    /**
     * Label and value1 side by side. A null row gives two empty cells.
     */
    private static PdfPTable buildTextAreaTable(ApqpGateReviewSection section) throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(1.5f, 3.5f);
        table.addCell(ApqpPdfSupport.headerCell("Item"));
        table.addCell(ApqpPdfSupport.headerCell("Notes"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue1()));
        }
        return table;
    }

    /**
     * Three columns per row. The option list depends on the gate code and row key through
     * resultOptionsFor, and the header wording depends on the section key. A null row still adds
     * three cells.
     */
    private static PdfPTable buildResultPendingTable(ApqpGateReview gateReview, ApqpGateReviewSection section)
            throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(2.6f, 2.6f, 1.2f);
        table.addCell(ApqpPdfSupport.headerCell("Review Item"));
        table.addCell(ApqpPdfSupport.headerCell(resultHeaderFor(section)));
        table.addCell(ApqpPdfSupport.headerCell(resultDateHeaderFor(section)));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            table.addCell(ApqpPdfSupport.bodyCell(
                    ApqpPdfSupport.radioOptions(resultOptionsFor(gateReview, row), row == null ? "" : row.getValue1(), 2)));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : ApqpPdfSupport.formatDate(row.getDateValue())));
        }
        return table;
    }

    /**
     * Same as the result-with-date layout minus the date column. The option list is still chosen
     * per gate and per row.
     */
    private static PdfPTable buildResultOnlyTable(ApqpGateReview gateReview, ApqpGateReviewSection section)
            throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(2.4f, 2.6f);
        table.addCell(ApqpPdfSupport.headerCell("Review Item"));
        table.addCell(ApqpPdfSupport.headerCell("Assessment"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            table.addCell(ApqpPdfSupport.bodyCell(
                    ApqpPdfSupport.radioOptions(resultOptionsFor(gateReview, row), row == null ? "" : row.getValue1(), 2)));
        }
        return table;
    }

    /**
     * Every row uses the plain Yes/No list regardless of its key.
     */
    private static PdfPTable buildApprovalOnlyTable(ApqpGateReviewSection section) throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(2.4f, 2.6f);
        table.addCell(ApqpPdfSupport.headerCell("Review Item"));
        table.addCell(ApqpPdfSupport.headerCell("Approval"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            table.addCell(ApqpPdfSupport.bodyCell(
                    ApqpPdfSupport.radioOptions(YES_NO_OPTIONS, row == null ? "" : row.getValue1(), 2)));
        }
        return table;
    }

    /**
     * The option list is chosen per row key through approvalOptionsFor, so a few customer-facing
     * rows also offer "Not required".
     */
    private static PdfPTable buildApprovalDateTable(ApqpGateReviewSection section) throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(2.3f, 2.4f, 1.3f);
        table.addCell(ApqpPdfSupport.headerCell("Approval Item"));
        table.addCell(ApqpPdfSupport.headerCell("Approval"));
        table.addCell(ApqpPdfSupport.headerCell("Approval Date"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            table.addCell(ApqpPdfSupport.bodyCell(
                    ApqpPdfSupport.radioOptions(approvalOptionsFor(row), row == null ? "" : row.getValue1(), 2)));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : ApqpPdfSupport.formatDate(row.getDateValue())));
        }
        return table;
    }

    /**
     * A row counts as selected only when value1 equals "Y" ignoring case. "y" is selected, but
     * "Yes" or null is not. The "conclusion" and "client-ppap-status" sections use radio marks and
     * the header "Selected". All other sections use checkboxes and "Checked".
     */
    private static PdfPTable buildCheckOptionTable(ApqpGateReviewSection section) throws DocumentException {
        boolean exclusive = isExclusiveCheckSection(section);
        PdfPTable table = ApqpPdfSupport.table(4f, 1f);
        table.addCell(ApqpPdfSupport.headerCell("Option"));
        table.addCell(ApqpPdfSupport.headerCell(exclusive ? "Selected" : "Checked"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            boolean selected = row != null && "Y".equalsIgnoreCase(safe(row.getValue1()));
            table.addCell(ApqpPdfSupport.centeredBodyCell(
                    exclusive ? ApqpPdfSupport.radioMark(selected) : ApqpPdfSupport.checkboxMark(selected)));
        }
        return table;
    }

    /**
     * value1 fills the Required column and value2 the Acceptable column.
     */
    private static PdfPTable buildRequiredAcceptableTable(ApqpGateReviewSection section) throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(2.8f, 1.1f, 1.1f);
        table.addCell(ApqpPdfSupport.headerCell("Metric"));
        table.addCell(ApqpPdfSupport.headerCell("Required"));
        table.addCell(ApqpPdfSupport.headerCell("Acceptable"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue1()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue2()));
        }
        return table;
    }

    /**
     * Adds a Pending column filled from value3 after the Required and Acceptable columns.
     */
    private static PdfPTable buildTripleCountTable(ApqpGateReviewSection section) throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(2.6f, 1f, 1f, 1f);
        table.addCell(ApqpPdfSupport.headerCell("Metric"));
        table.addCell(ApqpPdfSupport.headerCell("Required"));
        table.addCell(ApqpPdfSupport.headerCell("Acceptable"));
        table.addCell(ApqpPdfSupport.headerCell("Pending"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue1()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue2()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue3()));
        }
        return table;
    }

    /**
     * Five columns, with value1 through value4 filling Samples, Characteristics / Sample,
     * Acceptable and Pending in that order.
     */
    private static PdfPTable buildSampleCategoryTable(ApqpGateReviewSection section) throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(2.1f, 1f, 1.3f, 1f, 1f);
        table.addCell(ApqpPdfSupport.headerCell("Category"));
        table.addCell(ApqpPdfSupport.headerCell("Samples"));
        table.addCell(ApqpPdfSupport.headerCell("Characteristics / Sample"));
        table.addCell(ApqpPdfSupport.headerCell("Acceptable"));
        table.addCell(ApqpPdfSupport.headerCell("Pending"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue1()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue2()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue3()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue4()));
        }
        return table;
    }

    /**
     * value1 fills Completed and value2 fills Pending, next to the row label.
     */
    private static PdfPTable buildCompletedPendingTable(ApqpGateReviewSection section) throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(3f, 1f, 1f);
        table.addCell(ApqpPdfSupport.headerCell("Topic"));
        table.addCell(ApqpPdfSupport.headerCell("Completed"));
        table.addCell(ApqpPdfSupport.headerCell("Pending"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getLabel()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue1()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue2()));
        }
        return table;
    }

    /**
     * The row label is not printed. value1 is the member name, value2 the title, and dateValue the
     * formatted date.
     */
    private static PdfPTable buildSignoffTable(ApqpGateReviewSection section) throws DocumentException {
        PdfPTable table = ApqpPdfSupport.table(2.0f, 2.0f, 1.2f);
        table.addCell(ApqpPdfSupport.headerCell("Team Member"));
        table.addCell(ApqpPdfSupport.headerCell("Title"));
        table.addCell(ApqpPdfSupport.headerCell("Date"));
        for (ApqpGateReviewRow row : section.getRows()) {
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue1()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : row.getValue2()));
            table.addCell(ApqpPdfSupport.bodyCell(row == null ? "" : ApqpPdfSupport.formatDate(row.getDateValue())));
        }
        return table;
    }

    /**
     * A one-column table holding the value as a single cell, passed to bodyCell unchanged even
     * when null or empty.
     */
    private static void addTextBlock(Document document, String title, String value) throws DocumentException {
        ApqpPdfSupport.addSectionTitle(document, title);
        PdfPTable table = ApqpPdfSupport.table(1f);
        table.addCell(ApqpPdfSupport.bodyCell(value));
        document.add(table);
    }

    /**
     * Prints the "Approvals" title followed by the blank table built by blankApprovalsTable(6).
     */
    private static void addApprovalsFooter(Document document) throws DocumentException {
        ApqpPdfSupport.addSectionTitle(document, "Approvals");
        document.add(ApqpPdfSupport.blankApprovalsTable(6));
    }

    /**
     * A null decision is shown as NOT_STARTED. The result lists all four statuses in fixed order,
     * each as a radio mark, a space and its toString(), separated by two spaces. For APPROVED,
     * only the third mark is selected. A value outside the four listed leaves every mark
     * unselected.
     */
    private static String formatDecision(ApqpGateReviewStatus decision) {
        ApqpGateReviewStatus value = decision == null ? ApqpGateReviewStatus.NOT_STARTED : decision;
        StringBuilder builder = new StringBuilder();
        ApqpGateReviewStatus[] options = {
                ApqpGateReviewStatus.NOT_STARTED,
                ApqpGateReviewStatus.IN_REVIEW,
                ApqpGateReviewStatus.APPROVED,
                ApqpGateReviewStatus.REJECTED
        };
        for (int i = 0; i < options.length; i++) {
            if (i > 0) {
                builder.append("  ");
            }
            ApqpGateReviewStatus option = options[i];
            builder.append(ApqpPdfSupport.radioMark(option == value));
            builder.append(' ');
            builder.append(option.toString());
        }
        return builder.toString();
    }

    /**
     * Requires a non-empty row list, because getFirst() throws on an empty one. addSection ensures
     * this.
     */
    private static ApqpGateReviewRowType dominantRowType(ApqpGateReviewSection section) {
        // If every row shares the first row's type, that type is returned.
        ApqpGateReviewRowType first = section.getRows().getFirst().getRowType();
        for (ApqpGateReviewRow row : section.getRows()) {
            if (row.getRowType() != first) {
                // On the first mismatch, a TEXT or DATE first row gives TEXT, and any other first
                // row wins outright. For example, [DATE, TEXT] gives TEXT, and the key/value
                // builder still formats the DATE rows. [RESULT_ONLY, TEXT] gives RESULT_ONLY.
                return first == ApqpGateReviewRowType.TEXT || first == ApqpGateReviewRowType.DATE
                        ? ApqpGateReviewRowType.TEXT
                        : first;
            }
        }
        return first;
    }

    /**
     * Rules are checked in order, and the first match wins. Gate "D" uses the feasibility list for
     * every row. Under gate "G-3", the "quality-system" row uses the improvement list. A
     * "past-evaluations" row in any other case uses the completed/pending list. Everything else
     * gets the default result list. Null reviews and rows fall through to the default.
     */
    private static List<String> resultOptionsFor(ApqpGateReview gateReview, ApqpGateReviewRow row) {
        if ("D".equalsIgnoreCase(safe(gateReview == null ? null : gateReview.getGateCode()))) {
            return FEASIBILITY_OPTIONS;
        }
        if ("G-3".equalsIgnoreCase(safe(gateReview == null ? null : gateReview.getGateCode()))
                && "quality-system".equalsIgnoreCase(safe(row == null ? null : row.getKey()))) {
            return IMPROVEMENT_OPTIONS;
        }
        if ("past-evaluations".equalsIgnoreCase(safe(row == null ? null : row.getKey()))) {
            return RESULT_COMPLETED_OPTIONS;
        }
        return RESULT_OPTIONS;
    }

    /**
     * The four customer control-plan and launch keys add a "Not required" choice. Any other key,
     * including a null row, gets plain Yes/No.
     */
    private static List<String> approvalOptionsFor(ApqpGateReviewRow row) {
        String key = safe(row == null ? null : row.getKey());
        if ("prelaunch-control-plan".equalsIgnoreCase(key)
                || "control-plan-customer".equalsIgnoreCase(key)
                || "production-control-plan-customer".equalsIgnoreCase(key)
                || "customer-safe-launch".equalsIgnoreCase(key)) {
            return APPROVAL_OPTIONS;
        }
        return YES_NO_OPTIONS;
    }

    /**
     * Only the "conclusion" and "client-ppap-status" keys, ignoring case, are single-choice. A
     * null section counts as multi-choice.
     */
    private static boolean isExclusiveCheckSection(ApqpGateReviewSection section) {
        String key = safe(section == null ? null : section.getKey());
        return "conclusion".equalsIgnoreCase(key) || "client-ppap-status".equalsIgnoreCase(key);
    }

    /**
     * Matches the key "approvals" ignoring case, which is how the main loop pulls that section out
     * to print last.
     */
    private static boolean isApprovalsSection(ApqpGateReviewSection section) {
        return "approvals".equalsIgnoreCase(safe(section == null ? null : section.getKey()));
    }

    /**
     * The "quality-system-review" section labels its middle column "Assessment". Every other
     * section uses "Result".
     */
    private static String resultHeaderFor(ApqpGateReviewSection section) {
        return "quality-system-review".equalsIgnoreCase(safe(section == null ? null : section.getKey()))
                ? "Assessment"
                : "Result";
    }

    /**
     * Pairs with resultHeaderFor, so the "quality-system-review" date column reads "Planned
     * Completion Date" rather than "Completion Date".
     */
    private static String resultDateHeaderFor(ApqpGateReviewSection section) {
        return "quality-system-review".equalsIgnoreCase(safe(section == null ? null : section.getKey()))
                ? "Planned Completion Date"
                : "Completion Date";
    }

    /**
     * Maps null to an empty string, so the equalsIgnoreCase, isBlank and concatenation calls above
     * never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
