/*
 * Renders a DFMEA model as a landscape A2 PDF with OpenPDF: a title block with an optional logo, a
 * four-row key/value planning table, and then a wide failure-chain table. The public entry point
 * opens the document and runs three section builders in a fixed order, so content lands top to
 * bottom in that sequence. Row values are read by reflection through getter names listed in a
 * column catalog. That catalog also decides which columns appear, how wide they are, and which
 * cells are computed rather than read. Shared static state is limited to constants: the
 * vertical-header width, the vertical-title set and the whitespace-only split rule.
 */
package com.velletor.fmea;

import com.velletor.pdf.PdfAssets;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import org.openpdf.text.pdf.PdfChunk;
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPTable;
import org.openpdf.text.pdf.PdfWriter;

/**
 * Generates PDF from DFMEA model using OpenPDF.
 */
public final class DfmeaPdfGenerator {
    /**
     * Relative weight given to every rotated header column in the failure-chain table; the
     * difference between a column's catalog weight and this value is redistributed to the other
     * columns.
     */
    private static final float VERTICAL_HEADER_WIDTH = 0.45f; // narrow width for rotated headers

    private DfmeaPdfGenerator() {}

    /**
     * Convenience overload that renders without a logo by passing a null logo path.
     */
    public static void generateDfmeaPdf(Dfmea model, Path targetPath) throws IOException, DocumentException {
        generateDfmeaPdf(model, targetPath, null);
    }

    // Optional logo path (may be null)
    public static void generateDfmeaPdf(Dfmea model, Path targetPath, Path logoPath) throws IOException, DocumentException {
        // Both arguments are required; the logo path is the only optional input.
        if (model == null) throw new IllegalArgumentException("DFMEA model is null");
        if (targetPath == null) throw new IllegalArgumentException("Target path is null");

        // Landscape A2 with 24-point margins on all sides; the failure-chain table later sizes
        // itself to this page width minus these margins.
        Document document = new Document(PageSize.A2.rotate(), 24, 24, 24, 24);
        try (FileOutputStream out = new FileOutputStream(targetPath.toFile())) {
            // The writer must be bound to the document before open(), otherwise nothing is emitted
            // to the stream.
            PdfWriter.getInstance(document, out);
            document.open();
            // Section order here is the vertical order in the PDF: title block, planning table,
            // failure chains.
            addTitleAndMetadata(document, model, logoPath);
            addHeaderSection(document, model);
            addRowsSection(document, model);
            // The document is closed inside the try so its content is flushed to the stream before
            // try-with-resources closes the file.
            document.close();
        }
    }

    // --- sections ---

    private static void addTitleAndMetadata(Document doc, Dfmea model, Path logoPath) throws DocumentException {
        // nz substitutes the fallback for null or blank values, so a missing subject still yields
        // the title "DFMEA for DFMEA".
        String subject = "DFMEA for " + nz(model.getDfmeaSubject(), "DFMEA");
        Font titleFont = FontFactory.getFont("Helvetica-Bold", 18f);
        Paragraph title = new Paragraph(subject, titleFont);
        title.setSpacingAfter(6f);
        title.setAlignment(Element.ALIGN_LEFT);

        // The revision shown comes from resolveRevisionForDisplay, which returns an empty string
        // when nothing is found; nz then turns that into "N/A".
        String subtitleText = "DFMEA ID: " + nz(model.getDfmeaIdNumber(), "N/A")
                + "   Rev.: " + nz(resolveRevisionForDisplay(model), "N/A")
                + "   Confidentiality: " + (model.getConfidentialityLevel() == null ? "N/A" : model.getConfidentialityLevel().toString());
        Font subtitleFont = FontFactory.getFont("Helvetica", 10f);
        Paragraph subtitle = new Paragraph(subtitleText, subtitleFont);
        subtitle.setSpacingAfter(0f);

        // Header table: left text and right logo
        PdfPTable header = new PdfPTable(new float[]{1, 0.35f});
        // The 1 : 0.35 column weights give the text about 74% of the page width and the logo about
        // 26%.
        header.setWidthPercentage(100);

        PdfPCell textCell = new PdfPCell();
        textCell.setBorder(Rectangle.NO_BORDER);
        textCell.setPadding(0);
        textCell.addElement(title);
        textCell.addElement(subtitle);
        header.addCell(textCell);

        // The logo cell is always added, even when empty, because a two-column row needs both
        // cells to be laid out.
        PdfPCell logoCell = new PdfPCell();
        logoCell.setBorder(Rectangle.NO_BORDER);
        logoCell.setPadding(0);
        logoCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        logoCell.setVerticalAlignment(Element.ALIGN_TOP);
        Image logo = PdfAssets.loadLogo(logoPath);
        if (logo != null) {
            // scaleToFit keeps the aspect ratio, so the logo ends up at most 140 by 70 points.
            logo.scaleToFit(140f, 70f);
            logo.setAlignment(Image.RIGHT);
            logoCell.addElement(logo);
        }
        header.addCell(logoCell);
        header.setSpacingAfter(10f);

        doc.add(header);
    }

    /**
     * Builds a six-column label/value grid from model header fields; each addHeaderRow call fills
     * exactly one row.
     */
    private static void addHeaderSection(Document doc, Dfmea model) throws DocumentException {
        // 6 columns: Label | Value | Label | Value | Label | Value
        PdfPTable table = new PdfPTable(new float[]{8, 16, 8, 16, 8, 16});
        // The table is locked to the landscape A3 width minus this document's margins, so it is
        // narrower than the A2 body and left-aligned.
        float headerWidth = PageSize.A3.rotate().getWidth() - doc.leftMargin() - doc.rightMargin();
        table.setTotalWidth(headerWidth);
        table.setLockedWidth(true);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        // Row 1
        addHeaderRow(table,
                "Company Name", nz(model.getCompanyName(), "—"),
                "Engineering Location", nz(model.getEngineeringLocation(), "—"),
                "Customer", nz(model.getCustomerName(), "—"));

        // Row 2
        addHeaderRow(table,
                "Model Year/Platform", nz(model.getModelYearPlatform(), "—"),
                "Subject", nz(model.getDfmeaSubject(), "—"),
                "Design Responsibility", nz(model.getDesignResponsibility(), "—"));

        // Row 3
        addHeaderRow(table,
                "Start Date", formatDate(model.getDfmeaStartDate()),
                "Last Revision", formatDate(model.getDfmeaLastRevisionDate()),
                "Core Team", nz(model.getCrossFunctionalTeam(), "—"));

        // Row 4
        addHeaderRow(table,
                "DFMEA ID", nz(model.getDfmeaIdNumber(), "—"),
                "Revision", nz(resolveRevisionForDisplay(model), "—"),
                "Confidentiality", (model.getConfidentialityLevel() == null ? "—" : model.getConfidentialityLevel().toString()));

        // The caption is built after the table but added before it, because the order of doc.add
        // calls sets the order on the page.
        Paragraph caption = new Paragraph("Planning and Preparation", smallBold());
        caption.setSpacingBefore(4f);
        caption.setSpacingAfter(6f);
        doc.add(caption);
        doc.add(table);
    }

    /**
     * Adds exactly six cells, which completes one row of the six-column planning table; the values
     * are expected to be already defaulted by the caller.
     */
    private static void addHeaderRow(PdfPTable table,
                                     String k1, String v1,
                                     String k2, String v2,
                                     String k3, String v3) {
        table.addCell(labelCell(k1));
        table.addCell(valueCell(v1));
        table.addCell(labelCell(k2));
        table.addCell(valueCell(v2));
        table.addCell(labelCell(k3));
        table.addCell(valueCell(v3));
    }

    /**
     * Builds the failure-chain table. A fixed catalog lists every possible column, and only
     * columns with data in at least one row are kept. Widths are then reshaped for rotated
     * headers, and each row's cells are read or computed. Titles in the catalog double as keys:
     * the data loop, VERTICAL_HEADERS and apBackgroundFor all match on exact title strings.
     */
    private static void addRowsSection(Document doc, Dfmea model) throws DocumentException {
        // Column catalog with weights and getters
        List<ColumnSpec> catalog = List.of(
                // Planning and Preparation
                new ColumnSpec("Issue Number", 0.9f, "getIssueNumber"),
                new ColumnSpec("History / Change Authorization (as applicable)", 1.6f, "getChangeAuthorization"),
                // Determine Scope of Analysis
                new ColumnSpec("1. Next Higher Level", 1.3f, "getNextHigherLevelText", "getNextHigherLevel"),
                new ColumnSpec("2. Focus Element", 1.3f, "getFocusElementText", "getFocusElement"),
                new ColumnSpec("3. Next Lower Level or Characteristic Type", 1.4f, "getNextLowerLevelOrCharacteristicText", "getNextLowerLevelOrCharacteristic"),
                // Specify Functions and Requirements
                new ColumnSpec("1. Next Higher Level Function and Requirement", 1.5f, "getNextHigherLevelFunction"),
                new ColumnSpec("2. Focus Element Function and Requirement", 1.5f, "getFocusElementFunctionRequirement"),
                new ColumnSpec("3. Next Lower Level Function and Requirement or Characteristic", 1.6f, "getNextLowerLevelFunctionRequirementOrCharacteristic"),
                // Failure Analysis
                new ColumnSpec("1. Failure Effects (FE) to the Next Higher Level Element and/or End User", 1.7f, "getFailureEffect"),
                new ColumnSpec("Severity (S) of FE", 0.8f, "getSeverity"),
                new ColumnSpec("2. Failure Mode (FM) of the Focus Element", 1.5f, "getFailureMode"),
                new ColumnSpec("3. Failure Cause (FC) of the Next Lower Element or Characteristic", 1.6f, "getFailureCause"),
                new ColumnSpec("Current Prevention Control (PC) of FC", 1.4f, "getPreventionControl"),
                new ColumnSpec("Occurrence (O) of FC", 0.8f, "getOccurrence"),
                new ColumnSpec("Current Detection Controls (DC) of FC or FM", 1.4f, "getDetectionControl"),
                new ColumnSpec("Detection (D) of FC or FM", 0.8f, "getDetection"),
                // Risk Analysis
                new ColumnSpec("Index", 0.9f, "getIndex"),
                new ColumnSpec("DFMEA AP", 0.9f, "getActionPriority"),
                new ColumnSpec("RPN (S×O×D)", 0.9f, "getRpn"),
                // Risk Reduction (Design/Process Enhancement)
                new ColumnSpec("Filter Code", 0.9f, "getFilterCode"),
                new ColumnSpec("DFMEA Preventive Action", 1.4f, "getPreventiveAction"),
                new ColumnSpec("DFMEA Detection Action", 1.4f, "getDetectionAction"),
                new ColumnSpec("Responsible Person", 1.0f, "getResponsiblePerson"),
                new ColumnSpec("Target Date", 0.9f, "getTargetCompletionDate"),
                new ColumnSpec("Status", 0.9f, "getStatus"),
                new ColumnSpec("Action Taken with Pointer to Evidence", 1.6f, "getActionTakenEvidence"),
                new ColumnSpec("Completion Date", 0.9f, "getCompletionDate"),
                // Post-Risk Reduction
                new ColumnSpec("Current Severity (S)", 0.8f, "getCurrentSeverity"),
                new ColumnSpec("Current Occurrence (O)", 0.8f, "getCurrentOccurrence"),
                new ColumnSpec("Current Detection (D)", 0.8f, "getCurrentDetection"),
                new ColumnSpec("Index (Current)", 0.9f, "getCurrentIndex"),
                new ColumnSpec("Current DFMEA AP", 0.9f, "getCurrentActionPriority"),
                new ColumnSpec("Remarks", 1.3f, "getRemarks")
        );

        // Filter to only include columns that have at least one non-empty value
        List<ColumnSpec> active = new ArrayList<>();
        // A column is kept when readValue returns something other than "—" for any row. The RPN
        // column therefore depends on a getRpn value existing, even though its cells are later
        // computed from S, O and D.
        for (ColumnSpec spec : catalog) {
            if (hasAnyData(model.getFailureChains(), spec)) active.add(spec);
        }

        // When no column has data, including when there are no rows at all, a note replaces the
        // table.
        if (active.isEmpty()) {
            Paragraph empty = new Paragraph("No DFMEA rows available.", small());
            empty.setSpacingBefore(8f);
            doc.add(empty);
            return;
        }

        PdfPTable table = new PdfPTable(active.size());
        // Build widths: adjust narrow header columns and reclaim width from them to wide columns
        boolean[] verticalFlags = new boolean[active.size()];
        float[] widths = new float[active.size()];
        float reclaimed = 0f;
        int adjustableCount = 0;
        // Rotated columns are narrowed to VERTICAL_HEADER_WIDTH and their surplus weight is
        // pooled. For example, with all 33 columns active, the six 0.8-weight rating columns each
        // give up 0.35, for a total of 2.1.
        for (int i = 0; i < active.size(); i++) {
            ColumnSpec spec = active.get(i);
            boolean vertical = isVerticalHeader(spec.title);
            verticalFlags[i] = vertical;
            if (vertical) {
                widths[i] = VERTICAL_HEADER_WIDTH;
                float diff = spec.weight - VERTICAL_HEADER_WIDTH;
                if (diff > 0f) reclaimed += diff;
            } else {
                widths[i] = spec.weight;
                adjustableCount++;
            }
        }
        // The pooled weight is shared evenly among the non-rotated columns; in the full-catalog
        // case that is 2.1 / 27, about 0.078 extra each. If every active column is rotated,
        // nothing is redistributed.
        if (reclaimed > 0f && adjustableCount > 0) {
            float bonus = reclaimed / adjustableCount;
            for (int i = 0; i < widths.length; i++) {
                if (!verticalFlags[i]) widths[i] += bonus;
            }
        }

        // The widths are relative weights; setTotalWidth together with setLockedWidth maps them
        // onto the usable page width.
        table.setWidths(widths);
        float availableWidth = doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin();
        table.setTotalWidth(availableWidth);
        table.setLockedWidth(true);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The first row repeats as the header on every page.
        table.setHeaderRows(1);
        // With late splitting on and row splitting off, a row is moved whole to the next page
        // rather than being broken across pages.
        table.setSplitLate(true);
        table.setSplitRows(false);

        // Header row
        for (int i = 0; i < active.size(); i++) {
            ColumnSpec spec = active.get(i);
            boolean vertical = verticalFlags[i];
            addHeaderCell(table, spec.title, vertical);
        }

        // Data rows
        int rowIndex = 0;
        for (DfmeaRow row : model.getFailureChains()) {
            // rowIndex starts at 0, so the second, fourth and later even-positioned rows get the
            // shaded fill.
            boolean zebra = (rowIndex++ % 2 == 1);
            // Pre-read values to allow computing Index/RPN fallbacks
            int sev = readInt(row, "getSeverity");
            int occ = readInt(row, "getOccurrence");
            int det = readInt(row, "getDetection");
            int curS = readInt(row, "getCurrentSeverity");
            int curO = readInt(row, "getCurrentOccurrence");
            int curD = readInt(row, "getCurrentDetection");

            for (ColumnSpec c : active) {
                String val;
                if ("RPN (S×O×D)".equals(c.title)) {
                    // The RPN is computed only when all three ratings are positive; for example
                    // S=8, O=3, D=4 gives 96, while any missing rating gives "—".
                    int rpn = (sev > 0 && occ > 0 && det > 0) ? (sev * occ * det) : -1;
                    val = rpn > 0 ? Integer.toString(rpn) : "—";
                } else if ("Index".equals(c.title)) {
                    // A stored index wins. Otherwise the positive ratings are summed with missing
                    // ones counted as 0; for example S=8, O unreadable, D=4 gives 12.
                    String got = readValue(row, c.getters); // prefer stored value if any
                    if (!"—".equals(got)) {
                        val = got;
                    } else {
                        int idx = (sev > 0 ? sev : 0) + (occ > 0 ? occ : 0) + (det > 0 ? det : 0);
                        val = idx > 0 ? Integer.toString(idx) : "—";
                    }
                } else if ("Index (Current)".equals(c.title)) {
                    // Same rule as Index, but built from the post-action ratings.
                    String got = readValue(row, c.getters);
                    if (!"—".equals(got)) {
                        val = got;
                    } else {
                        int idx = (curS > 0 ? curS : 0) + (curO > 0 ? curO : 0) + (curD > 0 ? curD : 0);
                        val = idx > 0 ? Integer.toString(idx) : "—";
                    }
                } else {
                    val = readValue(row, c.getters);
                }
                Phrase ph = noBreakPhrase(nz(val, "—"), small());
                PdfPCell cell = new PdfPCell(ph);
                styleDataCell(cell, zebra);
                // Apply AP-specific background when applicable
                Color apBg = apBackgroundFor(row, c.title);
                if (apBg != null) {
                    cell.setBackgroundColor(apBg);
                }
                table.addCell(cell);
            }
        }

        Paragraph caption = new Paragraph("Failure Chains", smallBold());
        caption.setSpacingBefore(10f);
        caption.setSpacingAfter(6f);
        doc.add(caption);
        doc.add(table);
    }

    // --- helpers for rendering ---

    private static final class ColumnSpec {
        /**
         * getters are tried in order, and the first one that yields a usable value wins. For
         * example, a "...Text" getter takes precedence over the plain one that follows it.
         */
        final String title; final float weight; final String[] getters;
        /**
         * A weight of zero or less is replaced by 1 so every column keeps a positive share of the
         * width.
         */
        ColumnSpec(String title, float weight, String... getters) { this.title = title; this.weight = weight > 0 ? weight : 1f; this.getters = getters; }
    }

    /**
     * Turns a row property into display text through the first getter name that exists and yields
     * a non-blank result, and returns "—" when none does. Only public methods are found by
     * getMethod. Any exception from a lookup or call moves on to the next getter name.
     */
    private static String readValue(Object source, String... getterNames) {
        if (source == null) return "—";
        for (String name : getterNames) {
            try {
                Method m = source.getClass().getMethod(name);
                Object v = m.invoke(source);
                if (v == null) continue;
                // If enum-like with getValue(), use it
                try {
                    // A value type with getValue() ends the search right away; a null result
                    // returns "—" without trying the remaining getters.
                    Method mv = v.getClass().getMethod("getValue");
                    Object vv = mv.invoke(v);
                    return vv == null ? "—" : vv.toString();
                } catch (NoSuchMethodException ignored) { /* try other accessors */ }
                // Try other common accessors, then enum name, then toString
                String[] accessors = {"getActionPriority", "getDfmeaStatus", "getLabel", "getDescription", "getDisplayName"};
                for (String accessor : accessors) {
                    try {
                        Method ma = v.getClass().getMethod(accessor);
                        Object vv = ma.invoke(v);
                        if (vv != null) {
                            String out = vv.toString();
                            if (out != null && !out.trim().isEmpty()) return out.trim();
                        }
                    } catch (NoSuchMethodException ignored) {}
                }
                if (v instanceof Enum) {
                    String n = ((Enum<?>) v).name();
                    if (n != null && !n.isBlank()) return n.replace('_',' ').trim();
                }
                String s = v.toString();
                if (s != null && !s.trim().isEmpty()) return s.trim();
            } catch (Exception ignore) { /* try next */ }
        }
        return "—";
    }

    /**
     * Same getter walk as readValue, but it parses the value or its getValue() as an int. A parse
     * failure falls through to the next getter, and -1 is returned when none succeed.
     */
    private static int readInt(Object source, String... getterNames) {
        if (source == null) return -1;
        for (String name : getterNames) {
            try {
                Method m = source.getClass().getMethod(name);
                Object v = m.invoke(source);
                if (v == null) continue;
                try {
                    Method mv = v.getClass().getMethod("getValue");
                    Object vv = mv.invoke(v);
                    // When getValue() returns null, parsing falls back to the object's own
                    // toString().
                    if (vv != null) return Integer.parseInt(vv.toString());
                } catch (NoSuchMethodException ignored) {}
                return Integer.parseInt(v.toString());
            } catch (Exception ignore) {}
        }
        return -1;
    }

    /**
     * Returns false for an empty row collection, so that column is dropped.
     */
    private static boolean hasAnyData(Iterable<DfmeaRow> rows, ColumnSpec spec) {
        for (DfmeaRow r : rows) {
            String s = readValue(r, spec.getters);
            if (!"—".equals(s)) return true;
        }
        return false;
    }

    /**
     * Prefers the trimmed number of the latest approved revision. When that is absent or blank, it
     * uses the model's own revision field, and "" when neither is set; callers then map "" to
     * their placeholder.
     */
    private static String resolveRevisionForDisplay(Dfmea model) {
        if (model == null) {
            return "";
        }
        return model.latestApprovedRevision()
                .map(entry -> {
                    String code = entry.getRevisionNumber();
                    return code == null ? "" : code.trim();
                })
                .filter(code -> !code.isEmpty())
                .orElseGet(() -> {
                    String code = model.getDfmeaRevision();
                    return code == null ? "" : code.trim();
                });
    }

    /**
     * Dates print as yyyy-MM-dd, and a missing date prints as "—".
     */
    private static String formatDate(LocalDate date) {
        if (date == null) return "—";
        return date.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * Used for every displayed string: the value is trimmed, and a null or whitespace-only value
     * becomes the default.
     */
    private static String nz(String value, String def) {
        if (value == null) return def;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? def : trimmed;
    }

    private static Font small() { return FontFactory.getFont("Helvetica", 8f); }

    private static Font smallBold() { return FontFactory.getFont("Helvetica-Bold", 8f); }

    /**
     * Bold, right-aligned label cell; ascender and descender metrics keep the text vertically
     * centred in the cell.
     */
    private static PdfPCell labelCell(String text) {
        PdfPCell c = new PdfPCell(noBreakPhrase(nz(text, ""), smallBold()));
        c.setHorizontalAlignment(Element.ALIGN_RIGHT);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setUseAscender(true);
        c.setUseDescender(true);
        return c;
    }

    private static PdfPCell valueCell(String text) {
        PdfPCell c = new PdfPCell(noBreakPhrase(nz(text, ""), small()));
        c.setHorizontalAlignment(Element.ALIGN_LEFT);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setUseAscender(true);
        c.setUseDescender(true);
        return c;
    }

    /**
     * Header background comes from FmeaExportColors by title, falling back to HEADER_DEFAULT when
     * the lookup returns null. Rotated headers are turned 90 degrees and given extra padding so
     * the text fits their narrow columns.
     */
    private static void addHeaderCell(PdfPTable table, String text, boolean vertical) {
        PdfPCell cell = new PdfPCell(noBreakPhrase(nz(text, ""), smallBold()));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        Color bg = FmeaExportColors.headerBackgroundForTitle(text);
        cell.setBackgroundColor(bg != null ? bg : FmeaExportColors.HEADER_DEFAULT);
        if (vertical) {
            cell.setRotation(90);
            cell.setPadding(6f);
        }
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        table.addCell(cell);
    }

    /**
     * Light gray fill (0.95) marks zebra rows; all data cells are centred with thin borders.
     */
    private static void styleDataCell(PdfPCell cell, boolean zebra) {
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(3f);
        cell.setBorderWidth(0.5f);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        if (zebra) cell.setGrayFill(0.95f);
    }

    private static boolean isVerticalHeader(String title) {
        return VERTICAL_HEADERS.contains(title);
    }

    /**
     * Must match catalog titles exactly. A column whose title is missing from this set keeps its
     * full weight and a horizontal header.
     */
    private static final Set<String> VERTICAL_HEADERS = Set.of(
            "Severity (S) of FE",
            "Occurrence (O) of FC",
            "Detection (D) of FC or FM",
            "Current Severity (S)",
            "Current Occurrence (O)",
            "Current Detection (D)"
    );

    /**
     * Only the two AP columns get a priority colour, using the row's initial or current action
     * priority; every other column returns null and keeps the default styling.
     */
    private static Color apBackgroundFor(DfmeaRow row, String columnTitle) {
        if (row == null || columnTitle == null) return null;
        return switch (columnTitle) {
            case "DFMEA AP" -> FmeaExportColors.apBackgroundForPriority(row.getActionPriority());
            case "Current DFMEA AP" -> FmeaExportColors.apBackgroundForPriority(row.getCurrentActionPriority());
            default -> null;
        };
    }

    /**
     * Prevent splitting inside words; only break on whitespace.
     */
    private static final SplitCharacter NO_WORD_BREAK = new SplitCharacter() {
        @Override
        public boolean isSplitCharacter(int start, int current, int end, char[] cc, PdfChunk[] ck) {
            // Guards against an empty buffer or an index past its end, and reports no split point
            // in those cases.
            if (cc == null || cc.length == 0) return false;
            if (current >= cc.length) return false;
            char c = cc[current];
            return Character.isWhitespace(c);
        }
    };

    /**
     * Wraps the text in a single chunk using the whitespace-only split rule, so wrapping happens
     * between words; a null value renders as an empty cell.
     */
    private static Phrase noBreakPhrase(String value, Font font) {
        Phrase phrase = new Phrase();
        Chunk chunk = new Chunk(value == null ? "" : value, font);
        chunk.setSplitCharacter(NO_WORD_BREAK);
        phrase.add(chunk);
        return phrase;
    }
}
