/*
 * Renders a control plan as a landscape A2 PDF file. The entry point opens the document, then adds
 * three blocks in a fixed order: a title row with an optional logo, a six-row "Planning and
 * Preparation" table of header fields, and a "Control Plan Items" table with one line per plan
 * row. The items table is built from column specs that each pair a title, a relative width and a
 * value extractor. Columns with no real value in any row are dropped. Missing text is handled by
 * one rule in nz, which trims and substitutes a fallback such as "-" or "N/A".
 */
package com.velletor.controlPlan;

import com.velletor.fmea.RevisionEntry;
import com.velletor.pdf.PdfAssets;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.openpdf.text.Chunk;
import org.openpdf.text.Document;
import org.openpdf.text.DocumentException;
import org.openpdf.text.Element;
import org.openpdf.text.Font;
import org.openpdf.text.FontFactory;
import org.openpdf.text.Image;
import org.openpdf.text.PageSize;
import org.openpdf.text.Paragraph;
import org.openpdf.text.Phrase;
import org.openpdf.text.Rectangle;
import org.openpdf.text.SplitCharacter;
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPTable;
import org.openpdf.text.pdf.PdfWriter;

/**
 * Generates a print-friendly PDF representation of a {@link ControlPlan}.
 */
public final class ControlPlanPdfGenerator {

    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Split rule put on every chunk made by noBreakPhrase: a line may wrap only where the
     * character at the current index is whitespace. A null or empty char array, or an index past
     * its end, never allows a break.
     */
    private static final SplitCharacter NO_WORD_BREAK = (start, current, end, chars, chunks) -> {
        if (chars == null || chars.length == 0) {
            return false;
        }
        if (current >= chars.length) {
            return false;
        }
        char c = chars[current];
        return Character.isWhitespace(c);
    };

    private ControlPlanPdfGenerator() {
    }

    /**
     * Generate a PDF document for the provided control plan.
     *
     * @param model the control plan model
     * @param targetPath output path for the PDF file
     * @throws IOException when the file cannot be created
     * @throws DocumentException when PDF creation fails
     */
    public static void generateControlPlanPdf(ControlPlan model, Path targetPath)
            throws IOException, DocumentException {
        // Passes a null logo path; the logo cell is filled only when PdfAssets.loadLogo returns an
        // image.
        generateControlPlanPdf(model, targetPath, null);
    }

    /**
     * Generate a PDF document for the provided control plan with an optional logo.
     *
     * @param model the control plan model
     * @param targetPath output path for the PDF file
     * @param logoPath optional logo path
     * @throws IOException when the file cannot be created
     * @throws DocumentException when PDF creation fails
     */
    public static void generateControlPlanPdf(ControlPlan model, Path targetPath, Path logoPath)
            throws IOException, DocumentException {
        Objects.requireNonNull(model, "Control plan is null");
        Objects.requireNonNull(targetPath, "Target path is null");

        // Landscape A2 page with 24-point margins on all sides; the items table later spans this
        // page width minus both margins.
        Document document = new Document(PageSize.A2.rotate(), 24, 24, 24, 24);

        // Try-with-resources closes the stream even on failure. The writer must be bound before
        // open, content may be added only between open and close, and close writes the finished
        // PDF to the stream.
        try (FileOutputStream out = new FileOutputStream(targetPath.toFile())) {
            PdfWriter.getInstance(document, out);
            document.open();
            addTitle(document, model, logoPath);
            addHeaderSection(document, model);
            addRowsSection(document, model);
            document.close();
        }
    }

    /**
     * Builds a borderless two-column table with title and subtitle on the left and the logo on the
     * right. The subject falls back from part name to part number to plan number: a blank name and
     * part number " 123 " give "Control Plan for 123", and all three blank give just "Control
     * Plan".
     */
    private static void addTitle(Document doc, ControlPlan model, Path logoPath) throws DocumentException {
        String subject = model.getCpPartName();
        if (subject == null || subject.isBlank()) {
            subject = model.getCpPartNumber();
        }
        if (subject == null || subject.isBlank()) {
            subject = model.getCpNumber();
        }

        subject = subject == null || subject.isBlank() ? "Control Plan" : "Control Plan for " + subject.trim();

        Paragraph title = new Paragraph(subject, FontFactory.getFont("Helvetica-Bold", 18));
        title.setAlignment(Paragraph.ALIGN_LEFT);
        title.setSpacingAfter(6f);

        // formatLevel returns "" for a null level, and nz turns that into "N/A" like the other
        // parts.
        String subtitle = "Control Plan Number: " + nz(model.getCpNumber(), "N/A")
                + "   Revision: " + nz(resolveRevision(model), "N/A")
                + "   Level: " + nz(formatLevel(model.getCpLevel()), "N/A");
        Paragraph sub = new Paragraph(subtitle, FontFactory.getFont("Helvetica", 10));
        sub.setSpacingAfter(0f);

        // Relative widths 1 : 0.35 give the text cell about 74% and the logo cell about 26% of the
        // width.
        PdfPTable header = new PdfPTable(new float[]{1f, 0.35f});
        header.setWidthPercentage(100);

        PdfPCell textCell = new PdfPCell();
        textCell.setBorder(Rectangle.NO_BORDER);
        textCell.setPadding(0f);
        textCell.addElement(title);
        textCell.addElement(sub);
        header.addCell(textCell);

        PdfPCell logoCell = new PdfPCell();
        logoCell.setBorder(Rectangle.NO_BORDER);
        logoCell.setPadding(0f);
        logoCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        logoCell.setVerticalAlignment(Element.ALIGN_TOP);

        // The logo cell is added even when no image comes back, because the two-column row needs
        // both cells to be complete.
        Image logo = PdfAssets.loadLogo(logoPath);
        if (logo != null) {
            logo.scaleToFit(140f, 70f);
            logo.setAlignment(Image.ALIGN_RIGHT);
            logoCell.addElement(logo);
        }

        header.addCell(logoCell);
        header.setSpacingAfter(10f);
        doc.add(header);
    }

    /**
     * Relative weights for three label/value pairs: each label gets 8/72 (one ninth) of the header
     * table width and each value gets 16/72 (two ninths).
     */
    private static final float[] HEADER_COL_WIDTHS = {
            8f, 16f,   // label/value
            8f, 16f,   // label/value
            8f, 16f    // label/value
    };

    private static void addHeaderSection(Document doc, ControlPlan model) throws DocumentException {
        // 3 pairs of (label,value) -> 6 columns total
        PdfPTable table = new PdfPTable(HEADER_COL_WIDTHS);

        // The width comes from an A3 landscape page, not from the document's A2 page, so with the
        // same margins this table is narrower than the page and sits at the left. Locking makes
        // the table use this total width exactly.
        float headerWidth = PageSize.A3.rotate().getWidth()
                - doc.leftMargin()
                - doc.rightMargin();
        table.setTotalWidth(headerWidth);
        table.setLockedWidth(true);

        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        // Row 1
        addHeaderRow(table,
                "Control Plan Number", nz(model.getCpNumber(), "-"),
                "Part Number", nz(model.getCpPartNumber(), "-"),
                "Part Name", nz(model.getCpPartName(), "-")
        );

        // Row 2
        addHeaderRow(table,
                "Level", nz(formatLevel(model.getCpLevel()), "-"),
                "Revision", nz(resolveRevision(model), "-"),
                "Revision Date", formatDate(model.getCpRevisionDate())
        );

        // Row 3
        addHeaderRow(table,
                "Date Originated", formatDate(model.getCpStartDate()),
                "Key Contact / Phone", nz(model.getCpKeyContact(), "-"),
                "Core Team", nz(model.getCrossFunctionalTeam(), "-")
        );

        // Row 4
        addHeaderRow(table,
                "Supplier Plant", nz(model.getSupplierPlant(), "-"),
                "Supplier Code", nz(model.getSupplierCode(), "-"),
                "Customer Eng. Approval/Date", nz(model.getCpCustomerEngApproval(), "-")
        );

        // Row 5
        addHeaderRow(table,
                "Customer Quality Approval/Date", nz(model.getCpCustomerQualApproval(), "-"),
                "Customer Other Approval/Date", nz(model.getCpCustomerOtherApproval(), "-"),
                "Supplier Plant Approval/Date", nz(model.getCpSupplierPlantApproval(), "-")
        );

        // Row 6 - last row, fill remaining cells empty
        addHeaderRow(table,
                "Supplier Other Approval/Date", nz(model.getCpSupplierOtherApproval(), "-"),
                "", "",
                "", ""
        );

        Paragraph caption = new Paragraph("Planning and Preparation", smallBold());
        caption.setSpacingBefore(4f);
        caption.setSpacingAfter(6f);
        doc.add(caption);
        doc.add(table);
    }
    /**
     * Adds six cells, which is one full row of the six-column table. Every call must pass all
     * three pairs, so the last row passes empty strings, which labelCell and valueCell render as
     * empty cells instead of "-".
     */
    private static void addHeaderRow(PdfPTable table,
                                     String key1, String value1,
                                     String key2, String value2,
                                     String key3, String value3) {
        table.addCell(labelCell(key1));
        table.addCell(valueCell(value1));

        table.addCell(labelCell(key2));
        table.addCell(valueCell(value2));

        table.addCell(labelCell(key3));
        table.addCell(valueCell(value3));
    }

/**
 * One items-table column: its header title, its relative width weight, and the function that turns
 * a row into display text.
 */
private record ColumnSpec(String title,
                                     float weight,
                                     Function<ControlPlanRow, String> extractor) {
    }

    /**
     * If no column survives the data check, which includes a plan with no rows, a short notice is
     * printed instead of the table.
     */
    private static void addRowsSection(Document doc, ControlPlan model) throws DocumentException {
        // Eighteen candidate columns. formatFlag returns "Yes" or "No" for any non-null flag, and
        // ControlPlanRow starts its flags at FALSE, so a flag column is kept whenever a row exists
        // unless that flag was set to null in every row.
        List<ColumnSpec> columns = List.of(
                new ColumnSpec("Part/Process Number", 1.1f, row -> nz(row.getPartOrProcessNumber(), "-")),
                new ColumnSpec("Process Name / Operation Description", 1.5f, row -> nz(row.getProcessNameOrOperationDescription(), "-")),
                new ColumnSpec("Machine / Device / Jig / Tool", 1.3f, row -> nz(row.getMachineDeviceJigToolForMfg(), "-")),
                new ColumnSpec("#", 0.5f, row -> nz(row.getNumber(), "-")),
                new ColumnSpec("Product Characteristic", 1.2f, row -> nz(row.getProductCharacteristic(), "-")),
                new ColumnSpec("Process Characteristic", 1.2f, row -> nz(row.getProcessCharacteristic(), "-")),
                new ColumnSpec("CTS", 0.5f, row -> formatFlag(row.getIsCriticalToSafety())),
                new ColumnSpec("CTQ", 0.5f, row -> formatFlag(row.getIsCriticalToQuality())),
                new ColumnSpec("CTP", 0.5f, row -> formatFlag(row.getIsCriticalToProcess())),
                new ColumnSpec("Attribute", 0.6f, row -> formatFlag(row.getAttribute())),
                new ColumnSpec("Lower Limit", 0.8f, row -> nz(row.getLowerLimit(), "-")),
                new ColumnSpec("Target Value", 0.8f, row -> nz(row.getTargetValue(), "-")),
                new ColumnSpec("Upper Limit", 0.8f, row -> nz(row.getUpperLimit(), "-")),
                new ColumnSpec("Evaluation / Measurement Technique", 1.4f, row -> nz(row.getEvaluationMeasurementTechnique(), "-")),
                new ColumnSpec("Sample Size", 0.7f, row -> nz(row.getSampleSize(), "-")),
                new ColumnSpec("Sample Frequency", 0.8f, row -> nz(row.getSampleFrequency(), "-")),
                new ColumnSpec("Control Method", 1.2f, row -> nz(row.getControlMethod(), "-")),
                new ColumnSpec("Reaction Plan", 1.4f, row -> nz(row.getReactionPlan(), "-"))
        );

        List<ColumnSpec> active = new java.util.ArrayList<>();
        for (ColumnSpec spec : columns) {
            if (hasAnyData(model.getControlChains(), spec)) {
                active.add(spec);
            }
        }

        if (active.isEmpty()) {
            Paragraph empty = new Paragraph("No control plan rows available.", small());
            empty.setSpacingBefore(8f);
            doc.add(empty);
            return;
        }

        // Weights are relative: if only "#" (0.5) and "Reaction Plan" (1.4) remain, they get
        // 0.5/1.9 ≈ 26% and 1.4/1.9 ≈ 74% of the width.
        PdfPTable table = new PdfPTable(active.size());
        float[] widths = new float[active.size()];
        for (int i = 0; i < active.size(); i++) {
            widths[i] = active.get(i).weight;
        }
        table.setWidths(widths);
        float availableWidth = doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin();
        table.setTotalWidth(availableWidth);
        table.setLockedWidth(true);

        for (ColumnSpec spec : active) {
            PdfPCell header = new PdfPCell(noBreakPhrase(spec.title, smallBold()));
            header.setHorizontalAlignment(Element.ALIGN_CENTER);
            header.setVerticalAlignment(Element.ALIGN_MIDDLE);
            header.setUseAscender(true);
            header.setUseDescender(true);
            table.addCell(header);
        }

        int rowIndex = 0;
        for (ControlPlanRow row : model.getControlChains()) {
            // Post-increment tests the old index, so the second, fourth and later even-numbered
            // data rows are shaded; the header row is not counted.
            boolean zebra = (rowIndex++ % 2) == 1;
            for (ColumnSpec spec : active) {
                String value = spec.extractor.apply(row);
                PdfPCell cell = new PdfPCell(noBreakPhrase(nz(value, "-"), small()));
                styleDataCell(cell, zebra);
                table.addCell(cell);
            }
        }

        Paragraph caption = new Paragraph("Control Plan Items", smallBold());
        caption.setSpacingBefore(10f);
        caption.setSpacingAfter(6f);
        doc.add(caption);

        doc.add(table);
    }

    /**
     * Stops at the first row whose value is not null, blank, or just "-" after trimming. "-"
     * counts as empty because the extractors produce it as their placeholder.
     */
    private static boolean hasAnyData(Iterable<ControlPlanRow> rows, ColumnSpec spec) {
        for (ControlPlanRow row : rows) {
            String value = spec.extractor.apply(row);
            if (value != null && !value.isBlank() && !"-".equals(value.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses ascender and descender metrics so the text sits centered vertically. Zebra rows get a
     * 0.95 gray fill, close to white.
     */
    private static void styleDataCell(PdfPCell cell, boolean zebra) {
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(3f);
        cell.setBorderWidth(0.5f);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        if (zebra) {
            cell.setGrayFill(0.95f);
        }
    }

    /**
     * A null or blank label becomes an empty plain phrase; any other label is bold and
     * right-aligned toward its value cell.
     */
    private static PdfPCell labelCell(String text) {
        String label = nz(text, "");
        PdfPCell c = new PdfPCell(label.isEmpty() ? new Phrase("") : noBreakPhrase(label, smallBold()));
        c.setHorizontalAlignment(Element.ALIGN_RIGHT);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setUseAscender(true);
        c.setUseDescender(true);
        return c;
    }

    /**
     * Null and blank are treated differently: "" or whitespace gives an empty cell, while null is
     * shown as "-" through nz.
     */
    private static PdfPCell valueCell(String text) {
        PdfPCell c = new PdfPCell(text != null && text.isBlank()
                ? new Phrase("")
                : noBreakPhrase(nz(text, "-"), small()));
        c.setHorizontalAlignment(Element.ALIGN_LEFT);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setUseAscender(true);
        c.setUseDescender(true);
        return c;
    }

    private static String formatFlag(Boolean flag) {
        return flag == null ? "-" : flag ? "Yes" : "No";
    }

    private static String formatLevel(ControlPlanLevel level) {
        return level == null ? "" : level.getDisplayName();
    }

    /**
     * A non-blank explicit revision wins, trimmed. Otherwise the trimmed number of the latest
     * approved revision entry is used, and "" is returned when neither exists so callers apply
     * their own placeholder.
     */
    private static String resolveRevision(ControlPlan model) {
        if (model.getCpRevision() != null && !model.getCpRevision().trim().isEmpty()) {
            return model.getCpRevision().trim();
        }
        return model.latestApprovedRevision()
                .map(RevisionEntry::getRevisionNumber)
                .filter(rev -> rev != null && !rev.trim().isEmpty())
                .map(String::trim)
                .orElse("");
    }

    private static String formatDate(java.time.LocalDate date) {
        return date == null ? "-" : DATE_FMT.format(date);
    }

    /**
     * Null and whitespace-only input both give the fallback; any other value comes back trimmed,
     * so " A1 " becomes "A1".
     */
    private static String nz(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    private static Font small() {
        return FontFactory.getFont("Helvetica", 8);
    }

    private static Font smallBold() {
        return FontFactory.getFont("Helvetica-Bold", 8);
    }

    /**
     * Wraps the text in a single chunk that carries NO_WORD_BREAK, so text in table cells wraps
     * only at whitespace; null or blank text becomes "-".
     */
    private static Phrase noBreakPhrase(String value, Font font) {
        Phrase phrase = new Phrase();
        Chunk chunk = new Chunk(nz(value, "-"), font);
        chunk.setSplitCharacter(NO_WORD_BREAK);
        phrase.add(chunk);
        return phrase;
    }
}
