/*
 * Writes a ControlPlan to a single-sheet .xlsx file. The sheet holds a title row, a subtitle row,
 * a six-row key/value header block and a column-header row, then one row per control row. Cell
 * text for each column comes from the ColumnSpec list built by buildColumnCatalog, after which the
 * columns are auto-sized and an optional logo is anchored at the top right. Null and blank values
 * are replaced by fallback text through nz, formatDate and formatFlag, so no cell is left null.
 * Any exception raised while building or writing the workbook surfaces as an IOException.
 */
package com.velletor.controlPlan;

import com.velletor.fmea.RevisionEntry;
import com.velletor.pdf.PdfAssets;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports a Control Plan to an Excel workbook.
 */
public final class ControlPlanExcelExporter {

    /**
     * ISO format, for example year-month-day with dashes.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Together with the span and row constants, the logo covers columns 17–18 and rows 0–4. Column
     * 17 is the last catalog column, but those top rows use only columns 0–5, so the picture sits
     * over empty cells.
     */
    private static final int LOGO_COLUMN_INDEX = 17;
    private static final int LOGO_COLUMN_SPAN = 2;
    private static final int LOGO_ROW_INDEX = 0;
    private static final int LOGO_ROW_SPAN = 5;

    private ControlPlanExcelExporter() {}

    /**
     * Pairs a header title with a function that produces the cell text for one row; the list
     * position of a spec is its column index.
     */
    private static final class ColumnSpec {
        final String title;
        final Function<ControlPlanRow, String> extractor;

        ColumnSpec(String title, Function<ControlPlanRow, String> extractor) {
            this.title = title;
            this.extractor = extractor;
        }
    }

    /**
     * Passes a null logo override, leaving the logo choice to PdfAssets.loadLogoBytes.
     */
    public static void export(ControlPlan model, Path targetPath) throws IOException {
        export(model, targetPath, null);
    }

    /**
     * The null checks and directory creation run before the try block, so their exceptions reach
     * the caller unwrapped. Everything inside the try, IOException included, is rewrapped by the
     * catch below.
     */
    public static void export(ControlPlan model, Path targetPath, Path logoPathOverride) throws IOException {
        Objects.requireNonNull(model, "Control plan is null");
        Objects.requireNonNull(targetPath, "Target path is null");
        if (targetPath.getParent() != null) {
            Files.createDirectories(targetPath.getParent());
        }

        // The workbook is closed by try-with-resources even when building fails.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Control Plan");
            // Grid lines are hidden on screen and in print; the thin borders on the styles below
            // draw the visible grid instead.
            sheet.setDisplayGridlines(false);
            sheet.setPrintGridlines(false);

            // Four styles are created once and shared by every cell that uses them, rather than a
            // new style per cell.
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

            // Resulting layout: row 0 title, row 1 subtitle, row 2 blank, rows 3–8 header block,
            // rows 9–10 blank, row 11 column headers, and data from row 12.
            int rowIdx = 0;

            Row titleRow = sheet.createRow(rowIdx++);
            Cell titleCell = titleRow.createCell(0);
            titleCell.setCellValue(resolveTitle(model));
            titleCell.setCellStyle(titleStyle);
            titleRow.setHeightInPoints(36f);

            Row subtitleRow = sheet.createRow(rowIdx++);
            // The subtitle uses "N/A" as its fallback, while the header block below uses "-".
            subtitleRow.createCell(0).setCellValue("Control Plan Number: " + nz(model.getCpNumber(), "N/A"));
            subtitleRow.createCell(1).setCellValue("Revision: " + nz(resolveRevision(model), "N/A"));
            subtitleRow.createCell(2).setCellValue("Level: " + nz(formatLevel(model.getCpLevel()), "N/A"));
            subtitleRow.setHeightInPoints(20f);

            rowIdx++;

            // Returns the index just past the last header-block row (9 with six rows starting at
            // 3).
            rowIdx = writeHeaderSection(sheet, rowIdx, keyStyle, valueStyle, model);

            rowIdx += 2;

            List<ColumnSpec> columns = buildColumnCatalog();

            Row headerRow = sheet.createRow(rowIdx++);
            for (int i = 0; i < columns.size(); i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(columns.get(i).title);
                cell.setCellStyle(headerStyle);
            }

            // safeList turns a null row list into an empty one, so the sheet still gets its header
            // row.
            for (ControlPlanRow rowModel : safeList(model.getControlChains())) {
                Row row = sheet.createRow(rowIdx++);
                for (int col = 0; col < columns.size(); col++) {
                    ColumnSpec spec = columns.get(col);
                    Cell cell = row.createCell(col);
                    // Extractors never return null, because every one goes through nz or
                    // formatFlag.
                    cell.setCellValue(spec.extractor.apply(rowModel));
                    cell.setCellStyle(valueStyle);
                }
            }
            // Sizing runs after the data rows are written, so widths fit the longest value as well
            // as the header.
            for (int i = 0; i < columns.size(); i++) {
                sheet.autoSizeColumn(i);
            }

            // A missing or unreadable logo does not stop the export; see placeLogo.
            placeLogo(workbook, sheet, logoPathOverride);

            // The target file is opened only after the sheet is fully built, so a failure earlier
            // leaves any existing file untouched. newOutputStream creates or truncates the file.
            try (OutputStream out = Files.newOutputStream(targetPath)) {
                workbook.write(out);
            }
        } catch (Exception ex) {
            // Also catches runtime exceptions, so callers see only IOException from the building
            // stage.
            throw new IOException("Failed to export Control Plan Excel", ex);
        }
    }

    /**
     * Each inner array holds three key/value pairs written to columns 0–5, keys in keyStyle and
     * values in valueStyle; the method returns the next free row index.
     */
    private static int writeHeaderSection(Sheet sheet, int rowIdx, CellStyle keyStyle,
                                          CellStyle valueStyle, ControlPlan model) {
        String[][] rows = new String[][]{
                {"Control Plan Number", nz(model.getCpNumber(), "-"), "Part Number", nz(model.getCpPartNumber(), "-"), "Part Name", nz(model.getCpPartName(), "-")},
                {"Level", nz(formatLevel(model.getCpLevel()), "-"), "Revision", nz(resolveRevision(model), "-"), "Revision Date", formatDate(model.getCpRevisionDate())},
                {"Date Originated", formatDate(model.getCpStartDate()), "Key Contact / Phone", nz(model.getCpKeyContact(), "-"), "Core Team", nz(model.getCrossFunctionalTeam(), "-")},
                {"Supplier Plant", nz(model.getSupplierPlant(), "-"), "Supplier Code", nz(model.getSupplierCode(), "-"), "Customer Eng. Approval/Date", nz(model.getCpCustomerEngApproval(), "-")},
                {"Customer Quality Approval/Date", nz(model.getCpCustomerQualApproval(), "-"), "Customer Other Approval/Date", nz(model.getCpCustomerOtherApproval(), "-"), "Supplier Plant Approval/Date", nz(model.getCpSupplierPlantApproval(), "-")},
                {"Supplier Other Approval/Date", nz(model.getCpSupplierOtherApproval(), "-"), "", "", "", ""}
        };
        for (String[] rowValues : rows) {
            Row row = sheet.createRow(rowIdx++);
            // Steps by two, so every inner array must have an even length.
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
     * Title priority: part name, then part number, then plan number. For example, a blank part
     * name and part number "P-100" give "Control Plan for P-100", and all blank gives plain
     * "Control Plan".
     */
    private static String resolveTitle(ControlPlan model) {
        String subject = model.getCpPartName();
        if (subject == null || subject.isBlank()) subject = model.getCpPartNumber();
        if (subject == null || subject.isBlank()) subject = model.getCpNumber();
        if (subject == null || subject.isBlank()) return "Control Plan";
        return "Control Plan for " + subject.trim();
    }

    /**
     * Order here fixes the column order. The criticality flags go CTS, CTQ, CTP, and the limits go
     * lower, target, upper.
     */
    private static List<ColumnSpec> buildColumnCatalog() {
        List<ColumnSpec> columns = new ArrayList<>();
        columns.add(new ColumnSpec("Part/Process Number", row -> nz(row.getPartOrProcessNumber(), "-")));
        columns.add(new ColumnSpec("Process Name / Operation Description", row -> nz(row.getProcessNameOrOperationDescription(), "-")));
        columns.add(new ColumnSpec("Machine / Device / Jig / Tool", row -> nz(row.getMachineDeviceJigToolForMfg(), "-")));
        columns.add(new ColumnSpec("#", row -> nz(row.getNumber(), "-")));
        columns.add(new ColumnSpec("Product Characteristic", row -> nz(row.getProductCharacteristic(), "-")));
        columns.add(new ColumnSpec("Process Characteristic", row -> nz(row.getProcessCharacteristic(), "-")));
        columns.add(new ColumnSpec("CTS", row -> formatFlag(row.getIsCriticalToSafety())));
        columns.add(new ColumnSpec("CTQ", row -> formatFlag(row.getIsCriticalToQuality())));
        columns.add(new ColumnSpec("CTP", row -> formatFlag(row.getIsCriticalToProcess())));
        columns.add(new ColumnSpec("Attribute", row -> formatFlag(row.getAttribute())));
        columns.add(new ColumnSpec("Lower Limit", row -> nz(row.getLowerLimit(), "-")));
        columns.add(new ColumnSpec("Target Value", row -> nz(row.getTargetValue(), "-")));
        columns.add(new ColumnSpec("Upper Limit", row -> nz(row.getUpperLimit(), "-")));
        columns.add(new ColumnSpec("Evaluation / Measurement Technique", row -> nz(row.getEvaluationMeasurementTechnique(), "-")));
        columns.add(new ColumnSpec("Sample Size", row -> nz(row.getSampleSize(), "-")));
        columns.add(new ColumnSpec("Sample Frequency", row -> nz(row.getSampleFrequency(), "-")));
        columns.add(new ColumnSpec("Control Method", row -> nz(row.getControlMethod(), "-")));
        columns.add(new ColumnSpec("Reaction Plan", row -> nz(row.getReactionPlan(), "-")));
        return columns;
    }

    /**
     * Applies thin borders on all four sides of the style.
     */
    private static void applyThinBorders(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    /**
     * An explicit cpRevision wins (trimmed). Otherwise the number of the latest approved entry is
     * used, and otherwise "". If that number is null, Optional.map yields empty and the result is
     * "". Callers then pass the result through nz, so "" becomes their fallback.
     */
    private static String resolveRevision(ControlPlan model) {
        if (model == null) return "";
        String revision = model.getCpRevision();
        if (revision != null && !revision.isBlank()) {
            return revision.trim();
        }
        return model.latestApprovedRevision()
                .map(RevisionEntry::getRevisionNumber)
                .map(String::trim)
                .orElse("");
    }

    /**
     * Keeps the row loop from throwing on a null list.
     */
    private static <T> List<T> safeList(List<T> list) {
        return list == null ? List.of() : list;
    }

    /**
     * Only TRUE prints "X"; false and null both give an empty cell.
     */
    private static String formatFlag(Boolean flag) {
        return Boolean.TRUE.equals(flag) ? "X" : "";
    }

    /**
     * Unlike nz, a missing date yields "-" directly, because this result is not passed through nz.
     */
    private static String formatDate(LocalDate date) {
        if (date == null) return "-";
        return DATE_FMT.format(date);
    }

    /**
     * Returns "" for null so nz substitutes the caller's fallback; otherwise uses the level's
     * toString.
     */
    private static String formatLevel(ControlPlanLevel level) {
        if (level == null) return "";
        return level.toString();
    }

    /**
     * Trims before testing, so " A1 " becomes "A1" and a whitespace-only "   " becomes the
     * fallback.
     */
    private static String nz(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    private static void placeLogo(Workbook workbook, Sheet sheet, Path logoPathOverride) {
        // Null or empty bytes mean no logo, and the sheet is written without one.
        byte[] logoPng = PdfAssets.loadLogoBytes(logoPathOverride);
        if (logoPng == null || logoPng.length == 0) {
            return;
        }
        try {
            // ImageIO.read returns null when no reader accepts the bytes; such bytes are not
            // embedded.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(logoPng));
            if (img == null) {
                return;
            }
            // The bytes are registered as PNG whatever format ImageIO recognised.
            int pictureIndex = workbook.addPicture(logoPng, Workbook.PICTURE_TYPE_PNG);
            CreationHelper helper = workbook.getCreationHelper();
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(LOGO_COLUMN_INDEX);
            anchor.setRow1(LOGO_ROW_INDEX);
            anchor.setDx1(0);
            anchor.setDy1(0);
            // The end corner has zero offsets at column 19 and row 5, so the picture fills columns
            // 17–18 and rows 0–4 and is stretched to that box.
            anchor.setCol2(LOGO_COLUMN_INDEX + LOGO_COLUMN_SPAN);
            anchor.setRow2(LOGO_ROW_INDEX + LOGO_ROW_SPAN);
            anchor.setDx2(0);
            anchor.setDy2(0);
            drawing.createPicture(anchor, pictureIndex);
        } catch (Exception ignored) {
            // Ignore logo failures to avoid blocking export.
        }
    }
}
