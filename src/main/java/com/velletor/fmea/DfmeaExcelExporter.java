/*
 * Writes a DFMEA model to an .xlsx workbook with a single sheet: a title block, a grid of
 * key/value header fields, and then one row per failure chain under a fixed list of 30 column
 * headings. After that the columns are auto-sized and an optional logo is added. export creates
 * every cell style once up front, and the helpers reuse them: header styles are cached per fill
 * color, and action-priority cells pick one of three prebuilt fills. Cell text comes from
 * readValue, which calls getter names reflectively on each row object and falls back through
 * several accessor and formatting rules. Failures inside the workbook block surface as one
 * IOException that wraps the cause, while errors in decoding or embedding the logo are swallowed.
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

public final class DfmeaExcelExporter {

    /**
     * Renders dates as ISO local dates, with a four-digit year, month and day joined by hyphens,
     * for both header fields and row cells via formatDate.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * The anchor uses zero-based cells. Column 30 is the first column after the 30 catalog columns
     * (indices 0 to 29), so the logo sits right of the table across rows 0 to 4.
     */
    private static final int LOGO_COLUMN_INDEX = 30;
    private static final int LOGO_COLUMN_SPAN = 3;
    private static final int LOGO_ROW_INDEX = 0;
    private static final int LOGO_ROW_SPAN = 5;

    private DfmeaExcelExporter() {
        // utility
    }

    /**
     * Delegates with a null logo path, so any logo that still appears depends on what
     * PdfAssets.loadLogoBytes returns for null.
     */
    public static void export(Dfmea dfmea, Path targetFile) throws IOException {
        export(dfmea, targetFile, null);
    }

    /**
     * Both model and target must be non-null; a null logo path is passed through to placeLogo.
     */
    public static void export(Dfmea dfmea, Path targetFile, Path logoPath) throws IOException {
        Objects.requireNonNull(dfmea, "DFMEA model is null");
        Objects.requireNonNull(targetFile, "Target path is null");

        // A bare relative file name has no parent, so nothing is created; otherwise missing
        // directories are created first so opening the output stream cannot fail on them.
        if (targetFile.getParent() != null) {
            Files.createDirectories(targetFile.getParent());
        }

        // The workbook is closed by try-with-resources even when building or writing fails.
        try (Workbook workbook = new XSSFWorkbook()) {

            Sheet sheet = workbook.createSheet("DFMEA");
            sheet.setDisplayGridlines(false);
            sheet.setPrintGridlines(false);

            // Every style is created once and reused for all cells, so the workbook's style count
            // stays fixed instead of growing with the number of rows.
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
            applyFill(headerStyle, FmeaExportColors.HEADER_DEFAULT);
            // Keyed by packed RGB. It is seeded with the default color so that headers without a
            // group color reuse headerStyle itself rather than a clone.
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

            // The three action-priority styles are clones of valueStyle that are centered,
            // unwrapped and solid-filled; apStyleForColor chooses among them.
            CellStyle apHighStyle = createFilledStyle(workbook, valueStyle, FmeaExportColors.AP_HIGH, HorizontalAlignment.CENTER);
            CellStyle apMediumStyle = createFilledStyle(workbook, valueStyle, FmeaExportColors.AP_MEDIUM, HorizontalAlignment.CENTER);
            CellStyle apLowStyle = createFilledStyle(workbook, valueStyle, FmeaExportColors.AP_LOW, HorizontalAlignment.CENTER);

            int rowIdx = 0;

            Row titleRow = sheet.createRow(rowIdx++);
            Cell titleCell = titleRow.createCell(0);
            // nz substitutes the fallback for null or blank text, e.g. a subject of "  " yields
            // "DFMEA for DFMEA".
            titleCell.setCellValue("DFMEA for " + nz(dfmea.getDfmeaSubject(), "DFMEA"));
            titleCell.setCellStyle(titleStyle);
            titleRow.setHeightInPoints(36);

            Row subtitleRow = sheet.createRow(rowIdx++);
            subtitleRow.createCell(0).setCellValue("DFMEA ID: " + nz(dfmea.getDfmeaIdNumber(), "N/A"));
            subtitleRow.createCell(1).setCellValue("Revision: " + nz(resolveRevisionForDisplay(dfmea), "N/A"));
            subtitleRow.createCell(2).setCellValue("Confidentiality: " +
                    (dfmea.getConfidentialityLevel() == null ? "N/A" : dfmea.getConfidentialityLevel().toString()));
            subtitleRow.setHeightInPoints(20);
            // The index is advanced without creating a row, so sheet row 2 stays empty.
            rowIdx++; // spacer

            // Traced: the title is row 0, the subtitle row 1, the spacer row 2, the header fields
            // rows 3 to 6, and the return value is 7. Adding 2 puts the column headings at row 9
            // and data from row 10.
            rowIdx = writeHeaderSection(sheet, rowIdx, keyStyle, valueStyle, dfmea);
            rowIdx += 2; // spacer

            List<ColumnSpec> columns = buildColumnCatalog();

            Row headerRow = sheet.createRow(rowIdx++);
            for (int i = 0; i < columns.size(); i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(columns.get(i).title);
                // Each heading gets the style for its group color, so headings of the same group
                // share one cached style.
                cell.setCellStyle(headerStyleForTitle(workbook, headerStyleCache, headerStyle, columns.get(i).title));
            }

            // A null failure-chain list gives no data rows, leaving only the headings.
            for (DfmeaRow rowModel : safeList(dfmea.getFailureChains())) {
                Row row = sheet.createRow(rowIdx++);
                for (int col = 0; col < columns.size(); col++) {
                    ColumnSpec spec = columns.get(col);
                    Cell cell = row.createCell(col);
                    // The text always comes from readValue; the action-priority branch below
                    // changes only the style.
                    cell.setCellValue(readValue(rowModel, spec.getters));
                    if (isApColumn(spec.title)) {
                        // The color is chosen from the raw priority object rather than from the
                        // rendered text, taking the current or the initial priority according to
                        // the heading.
                        Object ap = "Current Action Priority (AP)".equals(spec.title)
                                ? rowModel.getCurrentActionPriority()
                                : rowModel.getActionPriority();
                        // A null color means the priority maps to no fill, and the cell keeps the
                        // plain bordered style.
                        Color apColor = FmeaExportColors.apBackgroundForPriority(ap);
                        if (apColor != null) {
                            cell.setCellStyle(apStyleForColor(apColor, apHighStyle, apMediumStyle, apLowStyle));
                        } else {
                            cell.setCellStyle(valueStyle);
                        }
                    } else {
                        cell.setCellStyle(valueStyle);
                    }
                }
            }

            // Sizing runs after every row is written so that widths account for the data as well
            // as the headings.
            for (int i = 0; i < columns.size(); i++) {
                sheet.autoSizeColumn(i);
            }

            // The logo is added after sizing; its anchor is tied to cells, so its size follows
            // those columns' widths.
            placeLogo(workbook, sheet, logoPath);

            // The file is written only once the whole workbook is built; Files.newOutputStream
            // with no options truncates an existing file.
            try (OutputStream out = Files.newOutputStream(targetFile)) {
                workbook.write(out);
            }
        } catch (Exception ex) {
            // IOExceptions from writing are wrapped as well, so callers always see this single
            // message with the real cause attached.
            throw new IOException("Failed to export DFMEA Excel", ex);
        }
    }

    /**
     * Writes four rows of three key/value pairs, putting keys in the even columns 0, 2, 4 and
     * values in columns 1, 3, 5. It returns the index of the first row after the block. Missing
     * text shows "-" via nz and formatDate.
     */
    private static int writeHeaderSection(Sheet sheet, int rowIdx, CellStyle keyStyle, CellStyle valueStyle, Dfmea dfmea) {
        String[][] rows = new String[][]{
                {"Company Name", nz(dfmea.getCompanyName(), "-"), "Engineering Location", nz(dfmea.getEngineeringLocation(), "-"), "Customer", nz(dfmea.getCustomerName(), "-")},
                {"Model Year/Platform", nz(dfmea.getModelYearPlatform(), "-"), "Subject", nz(dfmea.getDfmeaSubject(), "-"), "Design Responsibility", nz(dfmea.getDesignResponsibility(), "-")},
                {"Start Date", formatDate(dfmea.getDfmeaStartDate()), "Last Revision", formatDate(dfmea.getDfmeaLastRevisionDate()), "Core Team", nz(dfmea.getCrossFunctionalTeam(), "-")},
                {"DFMEA ID", nz(dfmea.getDfmeaIdNumber(), "-"), "Revision", nz(resolveRevisionForDisplay(dfmea), "-"), "Confidentiality", dfmea.getConfidentialityLevel() == null ? "-" : dfmea.getConfidentialityLevel().toString()}
        };

        for (String[] rowValues : rows) {
            Row row = sheet.createRow(rowIdx++);
            // Stepping by two requires every row array to have an even length, with a value
            // following each key.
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
     * List order is column order. The action-priority headings land at indices 16 and 28, and
     * their titles must match the strings in isApColumn and export exactly. Where several getters
     * are given, readValue tries them in order, e.g. getNextHigherLevelText first and then
     * getNextHigherLevel when the first is missing or returns null.
     */
    private static List<ColumnSpec> buildColumnCatalog() {
        List<ColumnSpec> catalog = new ArrayList<>();
        catalog.add(new ColumnSpec("Issue Number", "getIssueNumber"));
        catalog.add(new ColumnSpec("History / Change Authorization (as applicable)", "getChangeAuthorization"));
        catalog.add(new ColumnSpec("1. Next Higher Level", "getNextHigherLevelText", "getNextHigherLevel"));
        catalog.add(new ColumnSpec("2. Focus Element", "getFocusElementText", "getFocusElement"));
        catalog.add(new ColumnSpec("3. Next Lower Level or Characteristic", "getNextLowerLevelOrCharacteristicText", "getNextLowerLevelOrCharacteristic"));
        catalog.add(new ColumnSpec("1. Next Higher Level Function and Requirement", "getNextHigherLevelFunction"));
        catalog.add(new ColumnSpec("2. Focus Element Function and Requirement", "getFocusElementFunctionRequirement"));
        catalog.add(new ColumnSpec("3. Characteristics / Function of Next Lower Level Element", "getNextLowerLevelFunctionRequirementOrCharacteristic"));
        catalog.add(new ColumnSpec("1. Failure Effects to the Next Higher Level Element and/or End User", "getFailureEffect"));
        catalog.add(new ColumnSpec("Severity (S) of FE", "getSeverity"));
        catalog.add(new ColumnSpec("2. Failure Mode (FM) of the Focus Element", "getFailureMode"));
        catalog.add(new ColumnSpec("3. Failure Cause (FC) of the Next Lower Level Element or Characteristic", "getFailureCause"));
        catalog.add(new ColumnSpec("Current Prevention Control (PC) of FC", "getPreventionControl"));
        catalog.add(new ColumnSpec("Occurrence (O) of FC", "getOccurrence"));
        catalog.add(new ColumnSpec("Current Detection Controls (DC) of FC or FM", "getDetectionControl"));
        catalog.add(new ColumnSpec("Detection (D) of FC or FM", "getDetection"));
        catalog.add(new ColumnSpec("Action Priority (AP)", "getActionPriority"));
        catalog.add(new ColumnSpec("Filter Code", "getFilterCode"));
        catalog.add(new ColumnSpec("DFMEA Preventive Action", "getPreventiveAction"));
        catalog.add(new ColumnSpec("DFMEA Detection Action", "getDetectionAction"));
        catalog.add(new ColumnSpec("Responsible Person", "getResponsiblePerson"));
        catalog.add(new ColumnSpec("Target Date", "getTargetCompletionDate"));
        catalog.add(new ColumnSpec("Status", "getStatus"));
        catalog.add(new ColumnSpec("Action Taken with Pointer to Evidence", "getActionTakenEvidence"));
        catalog.add(new ColumnSpec("Completion Date", "getCompletionDate"));
        catalog.add(new ColumnSpec("Current Severity (S)", "getCurrentSeverity"));
        catalog.add(new ColumnSpec("Current Occurrence (O)", "getCurrentOccurrence"));
        catalog.add(new ColumnSpec("Current Detection (D)", "getCurrentDetection"));
        catalog.add(new ColumnSpec("Current Action Priority (AP)", "getCurrentActionPriority"));
        catalog.add(new ColumnSpec("Remarks", "getRemarks"));
        return catalog;
    }

    private static void applyThinBorders(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    /**
     * Matching uses exact titles, so renaming either heading in the catalog silently drops its
     * priority coloring.
     */
    private static boolean isApColumn(String title) {
        return "Action Priority (AP)".equals(title) || "Current Action Priority (AP)".equals(title);
    }

    /**
     * Compares packed RGB values rather than Color objects, so alpha is ignored. A color matching
     * none of the three constants yields null.
     */
    private static CellStyle apStyleForColor(Color apColor, CellStyle high, CellStyle medium, CellStyle low) {
        if (apColor == null) return null;
        int k = rgbKey(apColor);
        if (k == rgbKey(FmeaExportColors.AP_HIGH)) return high;
        if (k == rgbKey(FmeaExportColors.AP_MEDIUM)) return medium;
        if (k == rgbKey(FmeaExportColors.AP_LOW)) return low;
        return null;
    }

    /**
     * The cache lives for one export call only. The first heading with a new color clones the base
     * style and fills it; later headings with the same color get that same instance back.
     */
    private static CellStyle headerStyleForTitle(Workbook workbook, Map<Integer, CellStyle> cache, CellStyle base, String title) {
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

    private static CellStyle createFilledStyle(Workbook workbook, CellStyle base, Color fill, HorizontalAlignment alignment) {
        CellStyle style = workbook.createCellStyle();
        style.cloneStyleFrom(base);
        // Wrapping is turned off and text is centered vertically so that short priority codes sit
        // in the middle of tall wrapped rows.
        style.setWrapText(false);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(alignment);
        applyFill(style, fill);
        return style;
    }

    /**
     * A null style or color leaves the style unchanged. The RGB fill is set only on XSSF styles;
     * any other style gets the solid pattern with its existing foreground.
     */
    private static void applyFill(CellStyle style, Color fill) {
        if (style == null || fill == null) {
            return;
        }
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        if (style instanceof XSSFCellStyle) {
            ((XSSFCellStyle) style).setFillForegroundColor(new XSSFColor(fill, new DefaultIndexedColorMap()));
        }
    }

    /**
     * Packs 8-bit channels into a 24-bit int, e.g. red 255, green 128 and blue 0 give 16711680 +
     * 32768 + 0 = 16744448. Null maps to 0, the same key as black.
     */
    private static int rgbKey(Color c) {
        if (c == null) return 0;
        return (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
    }

    private static <T> List<T> safeList(List<T> list) {
        return list == null ? List.of() : list;
    }

    /**
     * Tries each getter in turn: a missing getter, a null result, a blank text or any exception
     * moves on to the next one, and "-" is returned when none gives text. Only public methods are
     * found by getMethod.
     */
    private static String readValue(Object source, String... getterNames) {
        if (source == null) return "-";
        for (String name : getterNames) {
            try {
                Method method = source.getClass().getMethod(name);
                Object value = method.invoke(source);
                if (value == null) {
                    continue; // fall back to the next getter
                }
                try {
                    // If the value has getValue, its result decides the text with no further
                    // fallback: a null inner value gives "-" even if later getters could supply
                    // text.
                    Method mv = value.getClass().getMethod("getValue");
                    Object vv = mv.invoke(value);
                    return vv == null ? "-" : vv.toString();
                } catch (NoSuchMethodException ignore) {
                    // Non-blank results from these accessors are returned trimmed. An exception
                    // other than NoSuchMethodException, such as a failed invocation, escapes to
                    // the outer catch and abandons this getter entirely.
                    for (String accessor : new String[]{"getActionPriority", "getDfmeaStatus", "getLabel", "getDescription", "getDisplayName"}) {
                        try {
                            Method ma = value.getClass().getMethod(accessor);
                            Object vv = ma.invoke(value);
                            if (vv != null) {
                                String text = vv.toString();
                                if (text != null && !text.trim().isEmpty()) return text.trim();
                            }
                        } catch (NoSuchMethodException ignored) {
                            // continue
                        }
                    }
                    if (value instanceof Enum) {
                        // Enums without these accessors show their constant name with underscores
                        // as spaces, e.g. IN_PROGRESS becomes "IN PROGRESS".
                        return ((Enum<?>) value).name().replace('_', ' ').trim();
                    }
                    if (value instanceof LocalDate) {
                        return formatDate((LocalDate) value);
                    }
                    // Strings and numbers reach this point, since they have none of the accessors
                    // above, and render as their trimmed toString.
                    String text = value.toString();
                    if (text != null && !text.trim().isEmpty()) return text.trim();
                }
            } catch (Exception ignored) {
                // try next getter
            }
        }
        return "-";
    }

    private static String resolveRevisionForDisplay(Dfmea dfmea) {
        if (dfmea == null) {
            return "";
        }
        // Prefers the trimmed revision number of the latest approved revision. If that is absent
        // or blank, it uses the model's own revision field, and otherwise returns empty text,
        // which callers turn into "N/A" or "-" through nz.
        return dfmea.latestApprovedRevision()
                .map(entry -> {
                    String code = entry.getRevisionNumber();
                    return code != null ? code.trim() : "";
                })
                .filter(code -> !code.isEmpty())
                .orElseGet(() -> {
                    String code = dfmea.getDfmeaRevision();
                    return code != null ? code.trim() : "";
                });
    }

    private static String formatDate(LocalDate date) {
        if (date == null) {
            return "-";
        }
        return DATE_FMT.format(date);
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or all whitespace, e.g. "
     * A " becomes "A".
     */
    private static String nz(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    private static void placeLogo(Workbook workbook, Sheet sheet, Path logoPath) {
        byte[] logoBytes = PdfAssets.loadLogoBytes(logoPath);
        // Null or empty bytes mean no logo, and the sheet is left without a drawing.
        if (logoBytes == null || logoBytes.length == 0) {
            return;
        }
        try {
            // Decoding serves only as a check that some installed ImageIO reader accepts the
            // bytes; the decoded image itself is not used afterwards.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(logoBytes));
            if (image == null) {
                return; // unsupported format; skip logo
            }
            // The original bytes are embedded, not the decoded image, and they are registered with
            // the PNG picture type.
            int pictureIdx = workbook.addPicture(logoBytes, Workbook.PICTURE_TYPE_PNG);
            CreationHelper helper = workbook.getCreationHelper();
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(LOGO_COLUMN_INDEX);
            anchor.setRow1(LOGO_ROW_INDEX);
            anchor.setDx1(0);
            anchor.setDy1(0);
            // The end cell is exclusive and both offsets are zero, so the picture is stretched to
            // exactly fill columns 30 to 32 and rows 0 to 4, whatever the image's own aspect
            // ratio.
            anchor.setCol2(LOGO_COLUMN_INDEX + LOGO_COLUMN_SPAN);
            anchor.setRow2(LOGO_ROW_INDEX + LOGO_ROW_SPAN);
            anchor.setDx2(0);
            anchor.setDy2(0);
            drawing.createPicture(anchor, pictureIdx);
        } catch (Exception ignored) {
            // ignore logo issues to avoid failing the export
        }
    }

    /**
     * Pairs a heading with the getter names that readValue tries, in order, on each failure-chain
     * row.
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
