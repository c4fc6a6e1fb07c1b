/*
 * Builds a single-sheet .xlsx workbook from a Pfmea model. export first creates the cell styles,
 * then writes a title row, a subtitle row and a four-row key/value metadata block. It follows
 * these with one header row and one row per failure chain, auto-sizes the columns, optionally
 * anchors a logo and writes the file. Table cells are filled by calling getter names reflectively
 * on each PfmeaRow, so the column catalog alone decides what each column shows. Header and AP
 * fills come from FmeaExportColors, and any exception raised once the workbook is open is rethrown
 * as an IOException.
 */
package com.velletor.fmea;

import com.velletor.pdf.PdfAssets;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel (.xlsx) exporter for PFMEA models.
 *
 * <p>Writes a metadata header block followed by the PFMEA table, with the Action Priority
 * columns (AP and Current AP) filled by priority color.</p>
 */
public final class PfmeaExcelExporter {
    /**
     * ISO_LOCAL_DATE gives the yyyy-MM-dd form, used for both header dates and date values read
     * from table rows.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final int LOGO_COLUMN_INDEX = 25; // column Z
    private static final int LOGO_COLUMN_SPAN = 2;   // columns Z..AA
    private static final int LOGO_ROW_INDEX = 0;
    /**
     * The logo box is anchored from the top-left of row 0 down to the top of row 5, so it occupies
     * the first five rows beside the title and metadata.
     */
    private static final int LOGO_ROW_SPAN = 5;

    /**
     * Only static methods are offered, so instances are never needed.
     */
    private PfmeaExcelExporter() {}

    /**
     * Export a PFMEA to an XLSX file.
     *
     * @param model PFMEA model to export (must not be null)
     * @param targetPath target path for the .xlsx file (must not be null)
     * @throws IOException on I/O errors
     */
    public static void export(Pfmea model, Path targetPath) throws IOException {
        // A null logo path is passed on to placeLogo, and the logo lookup decides whether any
        // image is placed.
        export(model, targetPath, null);
    }

    /**
     * Export a PFMEA to an XLSX file, optionally placing a logo in the top-right corner.
     *
     * <p>
     * If the logo cannot be loaded, the exporter continues without a logo.
     * </p>
     */
    public static void export(Pfmea model, Path targetPath, Path logoPath) throws IOException {
        Objects.requireNonNull(model, "PFMEA model is null");
        Objects.requireNonNull(targetPath, "Target path is null");
        // Directory creation runs outside the try block below, so its IOException reaches the
        // caller unwrapped; a bare file name has no parent and skips this step.
        if (targetPath.getParent() != null) {
            Files.createDirectories(targetPath.getParent());
        }

        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("PFMEA");
            sheet.setDisplayGridlines(false);
            sheet.setPrintGridlines(false);

            // Styles
            CellStyle titleStyle = workbook.createCellStyle();
            Font titleFont = workbook.createFont();
            titleFont.setBold(true);
            titleFont.setFontHeightInPoints((short) 14);
            titleStyle.setFont(titleFont);

            CellStyle headerStyle = workbook.createCellStyle();
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            headerStyle.setWrapText(true);
            headerStyle.setVerticalAlignment(VerticalAlignment.TOP);
            applyThinBorders(headerStyle);
            // The default header style is registered in the cache below under its own RGB key.
            // Headers without a group color therefore reuse this exact object instead of a clone.
            applyFill(headerStyle, FmeaExportColors.HEADER_DEFAULT);

            // Cache per-header fill color (header groups use different background colors)
            Map<Integer, CellStyle> headerStyleCache = new HashMap<>();
            headerStyleCache.put(rgbKey(FmeaExportColors.HEADER_DEFAULT), headerStyle);

            CellStyle keyStyle = workbook.createCellStyle();
            Font keyFont = workbook.createFont();
            keyFont.setBold(true);
            keyStyle.setFont(keyFont);
            keyStyle.setAlignment(HorizontalAlignment.LEFT);
            applyThinBorders(keyStyle);

            CellStyle valueStyle = workbook.createCellStyle();
            valueStyle.setWrapText(true);
            valueStyle.setVerticalAlignment(VerticalAlignment.TOP);
            applyThinBorders(valueStyle);

            // AP-specific styles
            CellStyle apHighStyle = createFilledStyle(workbook, valueStyle, FmeaExportColors.AP_HIGH, HorizontalAlignment.CENTER);
            CellStyle apMediumStyle = createFilledStyle(workbook, valueStyle, FmeaExportColors.AP_MEDIUM, HorizontalAlignment.CENTER);
            CellStyle apLowStyle = createFilledStyle(workbook, valueStyle, FmeaExportColors.AP_LOW, HorizontalAlignment.CENTER);

            int rowIdx = 0;

            // Title
            Row titleRow = sheet.createRow(rowIdx++);
            Cell titleCell = titleRow.createCell(0);
            // nz trims the subject and treats a blank subject like null, so the title reads "PFMEA
            // for PFMEA" when no subject is set.
            titleCell.setCellValue("PFMEA for " + nz(model.getPfmeaSubject(), "PFMEA"));
            titleCell.setCellStyle(titleStyle);
            titleRow.setHeightInPoints(36);

            // Subtitle metadata
            Row subtitleRow = sheet.createRow(rowIdx++);
            subtitleRow.createCell(0).setCellValue("PFMEA ID: " + nz(model.getPfmeaIdNumber(), "N/A"));
            // An empty string from resolveRevisionForDisplay is turned into "N/A" by nz.
            subtitleRow.createCell(1).setCellValue("Revision: " + nz(resolveRevisionForDisplay(model), "N/A"));
            subtitleRow.createCell(2).setCellValue("Confidentiality: " + (model.getConfidentialityLevel() == null ? "N/A" : model.getConfidentialityLevel().toString()));
            subtitleRow.setHeightInPoints(20);

            // Row layout as traced: title at 0, subtitle at 1, blank row 2, and the metadata block
            // starts at 3.
            rowIdx++; // blank row

            // Header metadata block (12 fields in 4 rows)
            rowIdx = writeHeaderSection(sheet, rowIdx, keyStyle, valueStyle, model);

            // With four metadata rows written at 3..6, rowIdx comes back as 7 and becomes 9, so
            // the table header is row 9 and data starts at row 10.
            rowIdx += 2; // spacing before table

            // Table header row
            List<ColumnSpec> columns = buildColumnCatalog();

            Row headerRow = sheet.createRow(rowIdx++);
            for (int i = 0; i < columns.size(); i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(columns.get(i).title);
                // Header colors are chosen by column title, so a retitled column can change group
                // color or fall back to the default.
                cell.setCellStyle(headerStyleForTitle(workbook, headerStyleCache, headerStyle, columns.get(i).title));
            }

            // Data rows
            for (PfmeaRow pfmeaRow : safeList(model.getFailureChains())) {
                Row row = sheet.createRow(rowIdx++);
                for (int col = 0; col < columns.size(); col++) {
                    ColumnSpec spec = columns.get(col);
                    Cell cell = row.createCell(col);

                    // Text value
                    cell.setCellValue(readValue(pfmeaRow, spec.getters));

                    // AP columns get colored blocks
                    if (isApColumn(spec.title)) {
                        // Which AP value colors the cell depends on the exact title string, so
                        // these literals must match the catalog and isApColumn.
                        Object ap = "Current Action Priority (AP)".equals(spec.title)
                                ? pfmeaRow.getCurrentActionPriority()
                                : pfmeaRow.getActionPriority();
                        Color apColor = FmeaExportColors.apBackgroundForPriority(ap);
                        if (apColor != null) {
                            // apStyleForColor compares packed RGB values, so only colors equal in
                            // red, green and blue to one of the three AP constants map to a filled
                            // style.
                            cell.setCellStyle(apStyleForColor(apColor, apHighStyle, apMediumStyle, apLowStyle));
                        } else {
                            cell.setCellStyle(valueStyle);
                        }
                    } else {
                        cell.setCellStyle(valueStyle);
                    }
                }
            }

            // Auto-size columns
            for (int i = 0; i < columns.size(); i++) {
                // Sizing runs after all rows are written so that widths reflect data as well as
                // headers.
                sheet.autoSizeColumn(i);
            }

            // Optional logo
            placeLogo(workbook, sheet, logoPath);

            // The target is opened only after the sheet is fully built, so a failure while
            // building never opens or truncates the file.
            try (OutputStream out = Files.newOutputStream(targetPath)) {
                workbook.write(out);
            }

        } catch (Exception ex) {
            // Catching Exception also wraps IOExceptions from writing and any runtime exception,
            // so callers see one checked type with the cause attached.
            throw new IOException("Failed to export PFMEA Excel", ex);
        }
    }

    /**
     * Writes four rows of three key/value pairs starting at rowIdx and returns the index of the
     * next free row. Keys go in columns 0, 2 and 4 with keyStyle, and values go in 1, 3 and 5 with
     * valueStyle. Text fields fall back to "-" when null or blank, and null dates become "-"
     * through formatDate.
     */
    private static int writeHeaderSection(
            Sheet sheet,
            int rowIdx,
            CellStyle keyStyle,
            CellStyle valueStyle,
            Pfmea model) {

        // 4 rows x 6 cells (pairs: key,value)
        String[][] rows = new String[][]{
                {"Company Name", nz(model.getCompanyName(), "-"),
                    "Plant Location", nz(model.getPlantLocation(), "-"),
                    "Customer", nz(model.getCustomerName(), "-")},
                {"Model Year/Platform", nz(model.getModelYearPlatform(), "-"),
                    "Subject", nz(model.getPfmeaSubject(), "-"),
                    "Process Responsibility", nz(model.getProcessResponsibility(), "-")},
                {"Start Date", formatDate(model.getPfmeaStartDate()),
                    "Last Revision", formatDate(model.getPfmeaLastRevisionDate()),
                    "Core Team", nz(model.getCrossFunctionalTeam(), "-")},
                {"PFMEA ID", nz(model.getPfmeaIdNumber(), "-"),
                    "Revision", nz(resolveRevisionForDisplay(model), "-"),
                    "Confidentiality", model.getConfidentialityLevel() == null ? "-" : model.getConfidentialityLevel().toString()}
        };

        for (String[] rowValues : rows) {
            Row row = sheet.createRow(rowIdx++);
            // Stepping by two requires every row array to have an even length; each has six
            // entries, giving three pairs.
            for (int i = 0; i < rowValues.length; i += 2) {
                Cell keyCell = row.createCell(i);
                keyCell.setCellValue(rowValues[i]);
                keyCell.setCellStyle(keyStyle);

                Cell valueCell = row.createCell(i + 1);
                valueCell.setCellValue(rowValues[i + 1]);
                valueCell.setCellStyle(valueStyle);
            }
        }

        return rowIdx;
    }

    /**
     * Defines the table's 30 columns in display order, each with a header title and one or more
     * getter names tried in turn by readValue. Column index in this list equals the sheet column
     * index. Titles are also used as keys by isApColumn, by the AP branch in export and by
     * FmeaExportColors.headerBackgroundForTitle.
     */
    private static List<ColumnSpec> buildColumnCatalog() {
        List<ColumnSpec> columns = new ArrayList<>();
        columns.add(new ColumnSpec("Issue Number", "getIssueNumber"));
        columns.add(new ColumnSpec("History / Change Authorization (as applicable)", "getChangeAuthorization"));

        // The Text getter is tried first, and the plain getter is used only when the Text getter
        // is absent, throws or returns null.
        columns.add(new ColumnSpec("1. Next Higher Level", "getNextHigherLevelText", "getNextHigherLevel"));
        columns.add(new ColumnSpec("2. Focus Element", "getFocusElementText", "getFocusElement"));
        columns.add(new ColumnSpec("3. Next Lower Level or Parameter", "getNextLowerLevelOrParameterText", "getNextLowerLevelOrParameter"));

        columns.add(new ColumnSpec("1. Next Higher Level Function and Requirement", "getNextHigherLevelFunction"));
        columns.add(new ColumnSpec("2. Focus Element Function and Requirement", "getFocusElementFunctionRequirement"));
        columns.add(new ColumnSpec("3. Next Lower Level Function and Requirement or Parameter", "getNextLowerLevelFunctionRequirementOrParameter"));

        columns.add(new ColumnSpec("1. Failure Effects to the Next Higher Level Element and/or End User", "getFailureEffect"));
        columns.add(new ColumnSpec("Severity (S)", "getSeverity"));

        columns.add(new ColumnSpec("2. Failure Mode of the Focus Element", "getFailureMode"));
        columns.add(new ColumnSpec("3. Failure Cause of the Next Lower Element or Parameter", "getFailureCause"));
        columns.add(new ColumnSpec("Current Prevention Control of Failure Cause", "getPreventionControl"));
        columns.add(new ColumnSpec("Occurrence (O)", "getOccurrence"));
        columns.add(new ColumnSpec("Current Detection Control of Failure Cause", "getDetectionControl"));
        columns.add(new ColumnSpec("Detection (D)", "getDetection"));
        columns.add(new ColumnSpec("Action Priority (AP)", "getActionPriority"));
        columns.add(new ColumnSpec("Filter Code", "getFilterCode"));

        columns.add(new ColumnSpec("Preventive Action", "getPreventiveAction"));
        columns.add(new ColumnSpec("Detection Action", "getDetectionAction"));
        columns.add(new ColumnSpec("Responsible Person", "getResponsiblePerson"));
        columns.add(new ColumnSpec("Target Completion Date", "getTargetCompletionDate"));
        columns.add(new ColumnSpec("Status", "getStatus"));
        columns.add(new ColumnSpec("Actions Taken", "getActionTakenEvidence"));
        columns.add(new ColumnSpec("Completion Date", "getCompletionDate"));

        columns.add(new ColumnSpec("Current Severity (S)", "getCurrentSeverity"));
        columns.add(new ColumnSpec("Current Occurrence (O)", "getCurrentOccurrence"));
        columns.add(new ColumnSpec("Current Detection (D)", "getCurrentDetection"));
        columns.add(new ColumnSpec("Current Action Priority (AP)", "getCurrentActionPriority"));
        columns.add(new ColumnSpec("Remarks", "getRemarks"));

        return columns;
    }

    private static void applyThinBorders(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    /**
     * Matching is by exact title text, so whitespace or wording changes in the catalog silently
     * stop AP coloring.
     */
    private static boolean isApColumn(String title) {
        return "Action Priority (AP)".equals(title) || "Current Action Priority (AP)".equals(title);
    }

    /**
     * Maps a background color to one of the three prebuilt AP styles by RGB equality, ignoring
     * alpha. A null color or one matching none of the constants returns null.
     */
    private static CellStyle apStyleForColor(
            Color apColor,
            CellStyle high,
            CellStyle medium,
            CellStyle low) {
        if (apColor == null) {
            return null;
        }
        int k = rgbKey(apColor);
        if (k == rgbKey(FmeaExportColors.AP_HIGH)) {
            return high;
        }
        if (k == rgbKey(FmeaExportColors.AP_MEDIUM)) {
            return medium;
        }
        if (k == rgbKey(FmeaExportColors.AP_LOW)) {
            return low;
        }
        return null;
    }

    /**
     * Returns a header style filled with the title's group color, or HEADER_DEFAULT when the title
     * has no group. Styles are cached by packed RGB, so ten headers sharing one color get one
     * style object. The clone copies font, borders, wrap and alignment from base before the fill
     * is replaced.
     */
    private static CellStyle headerStyleForTitle(
            Workbook workbook,
            Map<Integer, CellStyle> cache,
            CellStyle base,
            String title) {
        Color group = FmeaExportColors.headerBackgroundForTitle(title);
        Color color = group != null ? group : FmeaExportColors.HEADER_DEFAULT;
        int key = rgbKey(color);
        CellStyle cached = cache.get(key);
        if (cached != null) {
            return cached;
        }

        CellStyle created = workbook.createCellStyle();
        created.cloneStyleFrom(base);
        applyFill(created, color);
        cache.put(key, created);
        return created;
    }

    /**
     * Clones the base value style so AP cells keep its borders, then overrides wrapping, alignment
     * and fill.
     */
    private static CellStyle createFilledStyle(
            Workbook workbook,
            CellStyle base,
            Color fill,
            HorizontalAlignment alignment) {
        CellStyle style = workbook.createCellStyle();
        style.cloneStyleFrom(base);
        // AP blocks: do not wrap to keep them visually compact
        style.setWrapText(false);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(alignment);
        applyFill(style, fill);
        return style;
    }

    /**
     * Null style or null color leaves the style untouched. For XSSF styles the AWT color is
     * converted to an XSSFColor and set as a solid foreground fill, which is the fill Excel shows
     * for SOLID_FOREGROUND.
     */
    private static void applyFill(CellStyle style, Color fill) {
        if (style == null || fill == null) {
            return;
        }
        if (style instanceof XSSFCellStyle) {
            // Use an XSSFColor built from the java.awt.Color.
            XSSFCellStyle xssfStyle = (XSSFCellStyle) style;
            xssfStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            xssfStyle.setFillForegroundColor(new XSSFColor(fill, new DefaultIndexedColorMap()));
        } else {
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
    }

    /**
     * Packs red, green and blue into a 24-bit int with alpha dropped; for example red 255, green
     * 128, blue 0 gives 16711680 + 32768 + 0 = 16744448. A null color maps to 0, the same key as
     * black.
     */
    private static int rgbKey(Color c) {
        if (c == null) {
            return 0;
        }
        return (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
    }

    /**
     * Returns an immutable empty list for null, so callers can iterate without null checks.
     */
    private static <T> List<T> safeList(List<T> list) {
        return list == null ? List.of() : list;
    }

    /**
     * Calls each named no-argument getter on source in order and returns the first non-null result
     * as text. A missing getter or one that throws moves on to the next name, a null result also
     * moves on, and "-" is returned when none produce a value. LocalDate values become yyyy-MM-dd
     * and PfmeaStatus values become title-cased words. Other objects are shown through getValue
     * when present, otherwise through the first non-null label-style accessor, otherwise through
     * toString.
     */
    private static String readValue(Object source, String... getterNames) {
        if (source == null) {
            return "-";
        }
        for (String name : getterNames) {
            try {
                // getMethod finds only public methods, including inherited ones.
                Method method = source.getClass().getMethod(name);
                Object value = method.invoke(source);
                if (value == null) {
                    continue;
                }

                if (value instanceof LocalDate date) {
                    return formatDate(date);
                }

                // Status values are shown as title-cased enum names.
                if (value instanceof PfmeaRow.PfmeaStatus status) {
                    return formatStatus(status);
                }

                // Generic enums/classes that expose getValue()
                try {
                    Method mv = value.getClass().getMethod("getValue");
                    Object vv = mv.invoke(value);
                    // Once getValue exists, its result is final: a null getValue yields "-" and
                    // does not fall through to the next getter name.
                    return vv == null ? "-" : vv.toString();
                } catch (NoSuchMethodException ignored) {
                    // Best effort: prefer "description/label" style accessors if available.
                    for (String accessor : new String[]{"getActionPriority", "getPfmeaStatus", "getLabel", "getDescription", "getDisplayName"}) {
                        try {
                            Method ma = value.getClass().getMethod(accessor);
                            Object vv = ma.invoke(value);
                            if (vv != null) {
                                return vv.toString();
                            }
                        } catch (Exception ignored2) {
                            // continue
                        }
                    }
                    // Reached when the value has no getValue and all five accessors are missing,
                    // throw or return null.
                    return value.toString();
                }

            } catch (Exception ignored) {
                // try next getter
            }
        }
        return "-";
    }

    /**
     * Turns an enum constant name into title-cased words, for example a name like ON_HOLD gives
     * "on hold", then "On Hold". Splitting on runs of whitespace and skipping empty parts means
     * doubled underscores never produce doubled spaces.
     */
    private static String formatStatus(PfmeaRow.PfmeaStatus status) {
        if (status == null) {
            return "-";
        }
        String raw = status.name()
                .replace('_', ' ')
                .toLowerCase(Locale.ROOT)
                .trim();
        if (raw.isEmpty()) {
            return "-";
        }
        String[] parts = raw.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                sb.append(part.substring(1));
            }
        }
        return sb.toString();
    }

    private static String formatDate(LocalDate date) {
        if (date == null) {
            return "-";
        }
        return DATE_FMT.format(date);
    }

    /**
     * An explicit revision wins when it is not blank and is returned trimmed. Otherwise the latest
     * approved revision's number is used, and an empty string is returned when there is none or
     * its number is null; callers turn that into "N/A" or "-" through nz.
     */
    private static String resolveRevisionForDisplay(Pfmea model) {
        if (model == null) {
            return "";
        }
        String revision = model.getPfmeaRevision();
        if (revision != null && !revision.isBlank()) {
            return revision.trim();
        }
        return model.latestApprovedRevision()
                .map(RevisionEntry::getRevisionNumber)
                .map(String::trim)
                .orElse("");
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null, empty or only whitespace.
     */
    private static String nz(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * Adds the logo picture when logo bytes are found and decode as an image; otherwise the sheet
     * is left without a picture. Every failure here is swallowed, so a bad logo never stops the
     * export.
     */
    private static void placeLogo(Workbook workbook, Sheet sheet, Path logoPath) {
        byte[] logoBytes = PdfAssets.loadLogoBytes(logoPath);
        if (logoBytes == null || logoBytes.length == 0) {
            return;
        }

        try {
            // Skip bytes that cannot be read as an image.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(logoBytes));
            if (image == null) {
                return;
            }

            // The original bytes are embedded as they are; the decoded image is used only for the
            // readability check.
            int pictureIdx = workbook.addPicture(logoBytes, Workbook.PICTURE_TYPE_PNG);
            CreationHelper helper = workbook.getCreationHelper();
            Drawing<?> drawing = sheet.createDrawingPatriarch();

            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(LOGO_COLUMN_INDEX);
            anchor.setRow1(LOGO_ROW_INDEX);
            anchor.setDx1(0);
            anchor.setDy1(0);
            // With zero end offsets the picture ends at the left edge of column 27 and the top of
            // row 5, so it is stretched over columns 25 and 26 and rows 0 to 4.
            anchor.setCol2(LOGO_COLUMN_INDEX + LOGO_COLUMN_SPAN);
            anchor.setRow2(LOGO_ROW_INDEX + LOGO_ROW_SPAN);
            anchor.setDx2(0);
            anchor.setDy2(0);

            drawing.createPicture(anchor, pictureIdx);
        } catch (Exception ignored) {
            // If POI fails to write the image, continue without a logo (non-fatal)
        }
    }

    /**
     * Pairs a column title with the getter names that readValue tries in order for that column.
     */
    private static final class ColumnSpec {
        final String title;
        final String[] getters;

        ColumnSpec(String title, String... getters) {
            this.title = title;
            this.getters = getters;
        }
    }
}
