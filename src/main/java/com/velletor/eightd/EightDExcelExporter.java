/*
 * Builds an Excel workbook holding one "8D Report" sheet from an EightD model and writes it to a
 * file. export threads a running row index through a chain of section writers. Each writer creates
 * its rows starting at the index it receives and returns the next free index, so sections stack
 * top to bottom in call order. The options object switches each D1–D8 section and each sub-tool on
 * or off. The title, header block and customer signature block are always written. Every writer
 * styles its cells with one shared Styles instance made for the workbook. The logo and column
 * auto-sizing are applied only after all rows exist.
 */
package com.velletor.eightd;

import com.velletor.pdf.PdfAssets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * All members are static and keep no mutable state between calls. Each export call builds its own
 * workbook and Styles, so separate calls share nothing.
 */
public final class EightDExcelExporter {
    /**
     * ISO local date format, so every date in the sheet appears as four-digit year, month and day
     * joined by hyphens.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Private constructor: the class is used only through its static export method.
     */
    private EightDExcelExporter() {
    }

    /**
     * A null model or target path fails fast with NullPointerException before any file work.
     * Checked failures raised while building or writing the workbook come back as an IOException
     * with the cause attached. logoPath may be anything loadLogoBytes accepts; a missing logo only
     * leaves the picture out.
     */
    public static void export(EightD model, EightDExportOptions options, Path targetPath, Path logoPath)
            throws IOException {
        Objects.requireNonNull(model, "8D report is null");
        Objects.requireNonNull(targetPath, "Target path is null");
        // A null options object means every section and tool is exported.
        if (options == null) {
            options = EightDExportOptions.allEnabled();
        }
        // A bare file name has no parent, so directory creation is skipped in that case. This call
        // sits outside the try, so its IOException propagates as-is rather than wrapped.
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // try-with-resources closes the workbook even when a writer throws. Any exception in the
        // block, including runtime ones from POI, is rethrown as a single IOException.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("8D Report");
            sheet.setDisplayGridlines(false);
            sheet.setPrintGridlines(false);

            // Cell styles belong to the workbook that created them, so they are built once here
            // and reused by every writer. Building them per cell would multiply style records in
            // the file.
            Styles styles = new Styles(workbook);
            // Zero-based sheet row where the next block starts. Each writer returns the updated
            // value and it must be reassigned, or the next section would overwrite rows already
            // created.
            int rowIndex = 0;

            rowIndex = writeTitle(sheet, rowIndex, styles, model);
            rowIndex = writeHeaderBlock(sheet, rowIndex, styles, model);
            if (options.includeD1TeamMembers()) rowIndex = writeD1(sheet, rowIndex, styles, model);
            if (options.includeD2ProblemDescription()) rowIndex = writeD2(sheet, rowIndex, styles, model, options);
            if (options.includeD3ContainmentActions()) rowIndex = writeD3(sheet, rowIndex, styles, model, options);
            if (options.includeD4PossibleCauses()) rowIndex = writeD4(sheet, rowIndex, styles, workbook, model, options);
            if (options.includeD5CorrectiveActions()) rowIndex = writeD5(sheet, rowIndex, styles, model);
            if (options.includeD6EffectivenessVerification()) rowIndex = writeD6(sheet, rowIndex, styles, model);
            if (options.includeD7PreventiveActions()) rowIndex = writeD7(sheet, rowIndex, styles, model);
            if (options.includeD8ReviewApprovals()) rowIndex = writeD8(sheet, rowIndex, styles, model);
            // Written regardless of options and placed last, so it always ends the sheet.
            rowIndex = writeCustomerSignature(sheet, rowIndex, styles);
            // Anchored over the top-right of the first rows. It floats above cells and does not
            // move the row index.
            placeLogo(workbook, sheet, logoPath);

            // Runs after all content exists so widths reflect the final text. Columns 0–8 match
            // the nine-column span (0 to 8) used by every merged title and text row.
            for (int c = 0; c <= 8; c++) {
                sheet.autoSizeColumn(c);
            }

            // The workbook is serialized only after everything is built, so a failure earlier
            // leaves no partially written workbook from this call.
            try (OutputStream out = Files.newOutputStream(targetPath)) {
                workbook.write(out);
            }
        } catch (Exception ex) {
            // Wraps whatever failed, for example a rendering or POI error, keeping the original as
            // the cause.
            throw new IOException("Failed to export 8D to Excel", ex);
        }
    }

    /**
     * Writes a 30-point title row merged across columns 0–8, then a status and date line. Returns
     * one past that line, so one blank row follows. Example: a blank internal claim number and
     * customer claim "C-12" give "8D Corrective Action Report - C-12"; with both blank the suffix
     * is "8D Report".
     */
    private static int writeTitle(Sheet sheet, int row, Styles styles, EightD model) {
        String claim = firstNonBlank(model.getInternalClaimNumber(), model.getCustomerClaimNumber(), "8D Report");
        Row r0 = sheet.createRow(row++);
        r0.setHeightInPoints(30);
        Cell c0 = r0.createCell(0);
        c0.setCellValue("8D Corrective Action Report - " + claim);
        c0.setCellStyle(styles.title);
        // Merge spans the same nine columns as every other full-width row in the sheet.
        sheet.addMergedRegion(new CellRangeAddress(r0.getRowNum(), r0.getRowNum(), 0, 8));

        Row r1 = sheet.createRow(row++);
        r1.createCell(0).setCellValue("Status: " + nz(model.getStatus(), "N/A"));
        r1.createCell(2).setCellValue("Date Opened: " + formatDate(model.getDateOpened()));
        r1.createCell(4).setCellValue("Date Revised: " + formatDate(model.getDateRevised()));
        r1.createCell(6).setCellValue("Closed Date: " + formatDate(model.getClosedDate()));
        // The four status cells sit in every other column (0, 2, 4, 6), leaving gaps so longer
        // text can spill right. Each gets the 9-point style.
        for (Integer col : List.of(0, 2, 4, 6)) {
            r1.getCell(col).setCellStyle(styles.small);
        }
        // The +1 leaves an empty spacer row before the header block.
        return row + 1;
    }

    /**
     * Five two-pair rows of claim and part data, then a full-width label and a 52-point wrapped
     * text row for the non-conformance text. Returns one row past the text, leaving a spacer.
     */
    private static int writeHeaderBlock(Sheet sheet, int row, Styles styles, EightD model) {
        row = writeKeyValueRow(sheet, row, styles,
                "Internal Claim Number", model.getInternalClaimNumber(),
                "Customer Claim Number", model.getCustomerClaimNumber());
        row = writeKeyValueRow(sheet, row, styles,
                "Customer", model.getCustomer(),
                "Customer Contact", model.getCustomerContact());
        row = writeKeyValueRow(sheet, row, styles,
                "Internal Contact", model.getInternalContact(),
                "Containment Due Date", formatDate(model.getContainmentDueDate()));
        row = writeKeyValueRow(sheet, row, styles,
                "Part Number", model.getPartNumber(),
                "Part Description", model.getPartDescription());
        // getQuantity is passed straight in as the value text, so it is shown trimmed, or "-" when
        // null or blank.
        row = writeKeyValueRow(sheet, row, styles,
                "Quantity", model.getQuantity(),
                "Status", model.getStatus());

        // Label and text take separate rows, each merged across columns 0–8. The label therefore
        // never shares a cell with the wrapped text below.
        Row nc = sheet.createRow(row++);
        Cell ncLabel = nc.createCell(0);
        ncLabel.setCellValue("Non-conformance description");
        ncLabel.setCellStyle(styles.sectionLabel);
        sheet.addMergedRegion(new CellRangeAddress(nc.getRowNum(), nc.getRowNum(), 0, 8));

        Row ncText = sheet.createRow(row++);
        // The fixed height makes room for a few wrapped lines. Auto-size changes column widths
        // only, not this row height.
        ncText.setHeightInPoints(52);
        Cell c = ncText.createCell(0);
        c.setCellValue(nz(model.getNonConformanceNotification(), "-"));
        c.setCellStyle(styles.wrappedValue);
        sheet.addMergedRegion(new CellRangeAddress(ncText.getRowNum(), ncText.getRowNum(), 0, 8));

        return row + 1;
    }

    /**
     * Team member table with six columns and one row per member in list order. Any null or blank
     * member field shows "-".
     */
    private static int writeD1(Sheet sheet, int row, Styles styles, EightD model) {
        row = writeSectionTitle(sheet, row, styles, "D1 - Team Members");
        String[] headers = {"Name", "Role / Function", "Department", "Company", "Responsibility in 8D", "E-mail"};
        row = writeTableHeader(sheet, row, styles, headers);
        // With no members, a single merged placeholder row replaces the data rows. The header row
        // is still written.
        if (model.getTeamMembers().isEmpty()) {
            row = writeEmptyTableRow(sheet, row, styles, 6, "No team members added.");
        } else {
            for (EightDTeamMember m : model.getTeamMembers()) {
                List<String> cells = List.of(
                        nz(m.getName(), "-"),
                        nz(m.getRoleFunction(), "-"),
                        nz(m.getDepartment(), "-"),
                        nz(m.getCompany(), "-"),
                        nz(m.getResponsibility(), "-"),
                        nz(m.getEmail(), "-")
                );
                row = writeTableRow(sheet, row, styles, cells);
            }
        }
        return row + 1;
    }

    /**
     * Writes the problem text, an optional photo list and up to three optional D2 tools. Each tool
     * runs only if its own option flag is set, independent of the others.
     */
    private static int writeD2(Sheet sheet, int row, Styles styles, EightD model, EightDExportOptions options) {
        row = writeSectionTitle(sheet, row, styles, "D2 - Problem Description");
        Row problem = sheet.createRow(row++);
        problem.setHeightInPoints(46);
        Cell c = problem.createCell(0);
        c.setCellValue(nz(model.getProblemDescription(), "-"));
        c.setCellStyle(styles.wrappedValue);
        sheet.addMergedRegion(new CellRangeAddress(problem.getRowNum(), problem.getRowNum(), 0, 8));

        // The gallery lists image paths as text only; no pictures are embedded here. It is omitted
        // entirely, label included, when there are no images.
        if (!model.getImages().isEmpty()) {
            Row g0 = sheet.createRow(row++);
            Cell gallery = g0.createCell(0);
            gallery.setCellValue("Photo Gallery");
            gallery.setCellStyle(styles.sectionLabel);
            sheet.addMergedRegion(new CellRangeAddress(g0.getRowNum(), g0.getRowNum(), 0, 8));
            for (EightDImage img : model.getImages()) {
                Row r = sheet.createRow(row++);
                Cell ic = r.createCell(0);
                // A null entry in the image list yields "-" instead of failing on getPath.
                ic.setCellValue(nz(img == null ? null : img.getPath(), "-"));
                ic.setCellStyle(styles.value);
                sheet.addMergedRegion(new CellRangeAddress(r.getRowNum(), r.getRowNum(), 0, 8));
            }
        }

        // Fixed four-row table: each dimension's Is and Is Not fields side by side. Blank fields
        // show "-".
        if (options.includeD2IsIsNotTool()) {
            row = writeSectionSubTitle(sheet, row, styles, "D2 Tool - Is x Is Not");
            row = writeTableHeader(sheet, row, styles, new String[]{"Dimension", "Is", "Is Not"});
            row = writeTableRow(sheet, row, styles, List.of("What", nz(model.getD2IsWhat(), "-"), nz(model.getD2IsNotWhat(), "-")));
            row = writeTableRow(sheet, row, styles, List.of("Where", nz(model.getD2IsWhere(), "-"), nz(model.getD2IsNotWhere(), "-")));
            row = writeTableRow(sheet, row, styles, List.of("When", nz(model.getD2IsWhen(), "-"), nz(model.getD2IsNotWhen(), "-")));
            row = writeTableRow(sheet, row, styles, List.of("How many", nz(model.getD2IsHowMany(), "-"), nz(model.getD2IsNotHowMany(), "-")));
        }

        if (options.includeD2DiffChangesTool()) {
            row = writeSectionSubTitle(sheet, row, styles, "D2 Tool - Difference & Changes");
            row = writeTableHeader(sheet, row, styles, new String[]{"Row", "Contrast", "Changes"});
            row = writeTableRow(sheet, row, styles, List.of("1", nz(model.getD2DiffContrast1(), "-"), nz(model.getD2DiffChange1(), "-")));
            row = writeTableRow(sheet, row, styles, List.of("2", nz(model.getD2DiffContrast2(), "-"), nz(model.getD2DiffChange2(), "-")));
            row = writeTableRow(sheet, row, styles, List.of("3", nz(model.getD2DiffContrast3(), "-"), nz(model.getD2DiffChange3(), "-")));
            row = writeTableRow(sheet, row, styles, List.of("4", nz(model.getD2DiffContrast4(), "-"), nz(model.getD2DiffChange4(), "-")));
        }

        // Events are listed in model order with ISO dates. A missing date becomes "-" through
        // formatDate.
        if (options.includeD2EventsTool()) {
            row = writeSectionSubTitle(sheet, row, styles, "D2 Tool - Events");
            row = writeTableHeader(sheet, row, styles, new String[]{"Date", "Description", "Who", "Where"});
            if (model.getEvents().isEmpty()) {
                row = writeEmptyTableRow(sheet, row, styles, 4, "No events added.");
            } else {
                for (EightDEvent e : model.getEvents()) {
                    row = writeTableRow(sheet, row, styles, List.of(
                            formatDate(e.getDate()),
                            nz(e.getDescription(), "-"),
                            nz(e.getWho(), "-"),
                            nz(e.getWhere(), "-")
                    ));
                }
            }
        }
        // Spacer row after the whole D2 block, whichever tools were included.
        return row + 1;
    }

    /**
     * Containment action table with seven columns. The optional containment window tool adds
     * key/value rows and an inventory table beneath it.
     */
    private static int writeD3(Sheet sheet, int row, Styles styles, EightD model, EightDExportOptions options) {
        row = writeSectionTitle(sheet, row, styles, "D3 - Containment Actions");
        row = writeTableHeader(sheet, row, styles, new String[]{
                "Action", "Responsible", "Target Date", "Implementation Date", "Verification Method", "Qty Contained", "Qty Rejected"
        });
        if (model.getContainmentActions().isEmpty()) {
            row = writeEmptyTableRow(sheet, row, styles, 7, "No containment actions added.");
        } else {
            for (EightDContainmentAction a : model.getContainmentActions()) {
                row = writeTableRow(sheet, row, styles, List.of(
                        nz(a.getAction(), "-"),
                        nz(a.getResponsiblePerson(), "-"),
                        formatDate(a.getTargetDate()),
                        formatDate(a.getImplementationDate()),
                        nz(a.getVerificationMethod(), "-"),
                        nz(a.getQtyContained(), "-"),
                        nz(a.getQtyRejected(), "-")
                ));
            }
        }

        // Four key/value rows, each holding two label and value pairs, in the layout
        // writeKeyValueRow defines.
        if (options.includeD3ContainmentWindowTool()) {
            row = writeSectionSubTitle(sheet, row, styles, "D3 Tool - Containment Window");
            row = writeKeyValueRow(sheet, row, styles,
                    "Containment Champion", model.getD3ContainmentChampion(),
                    "Issue Number", model.getD3ContainmentIssueNumber());
            row = writeKeyValueRow(sheet, row, styles,
                    "Containment Date", formatDate(model.getD3ContainmentDate()),
                    "Product Name", model.getD3ContainmentProductName());
            row = writeKeyValueRow(sheet, row, styles,
                    "Part Number", model.getD3ContainmentPartNumber(),
                    "Non-conformance", model.getD3ContainmentProductNonconformance());
            row = writeKeyValueRow(sheet, row, styles,
                    "Instructions", model.getD3ContainmentInstructions(),
                    "Segregate To", model.getD3ContainmentSegregateTo());

            // The inventory table has its own six-column header. The empty-case placeholder merges
            // exactly those six columns.
            row = writeTableHeader(sheet, row, styles, new String[]{
                    "Location", "Potential Qty", "Qty Found", "Suspect Qty", "Lot Checked", "Responsible"
            });
            if (model.getD3ContainmentInventoryRows().isEmpty()) {
                row = writeEmptyTableRow(sheet, row, styles, 6, "No inventory rows added.");
            } else {
                for (EightDContainmentInventoryRow r : model.getD3ContainmentInventoryRows()) {
                    row = writeTableRow(sheet, row, styles, List.of(
                            nz(r.getLocation(), "-"),
                            String.valueOf(r.getPotentialQty()),
                            String.valueOf(r.getQtyFound()),
                            String.valueOf(r.getSuspectQty()),
                            nz(r.getLotChecked(), "-"),
                            nz(r.getResponsible(), "-")
                    ));
                }
            }
        }
        return row + 1;
    }

    /**
     * Lays out the four cause lists as parallel columns, then the optional Ishikawa picture and
     * 5-Why tool. Declares IOException only because rendering the diagram can throw it.
     */
    private static int writeD4(Sheet sheet, int row, Styles styles, Workbook wb, EightD model, EightDExportOptions options) throws IOException {
        row = writeSectionTitle(sheet, row, styles, "D4 - Possible Causes");
        row = writeTableHeader(sheet, row, styles, new String[]{"Method", "Machine", "Material", "Manpower"});
        // Row count is the longest of the four lists so no cause is dropped. Example: sizes 3, 1,
        // 0 and 2 give three rows. Method fills all three; Machine shows "-" in rows 2–3; Material
        // shows "-" in all three.
        int maxRows = Math.max(
                Math.max(model.getPossibleCausesMethod().size(), model.getPossibleCausesMachine().size()),
                Math.max(model.getPossibleCausesMaterial().size(), model.getPossibleCausesManpower().size())
        );
        if (maxRows == 0) {
            row = writeEmptyTableRow(sheet, row, styles, 4, "No possible causes added.");
        } else {
            // valueAt pads any list shorter than maxRows with "-", so each row always has four
            // cells.
            for (int i = 0; i < maxRows; i++) {
                row = writeTableRow(sheet, row, styles, List.of(
                        valueAt(model.getPossibleCausesMethod(), i),
                        valueAt(model.getPossibleCausesMachine(), i),
                        valueAt(model.getPossibleCausesMaterial(), i),
                        valueAt(model.getPossibleCausesManpower(), i)
                ));
            }
        }

        if (options.includeD4IshikawaTool()) {
            row = writeSectionSubTitle(sheet, row, styles, "D4 Tool - Ishikawa");
            // Returns row unchanged if the rendered image cannot be used, so no empty block is
            // reserved.
            row = addIshikawaImage(sheet, wb, row, model);
        }

        if (options.includeD4FiveWhysTool()) {
            row = writeSectionSubTitle(sheet, row, styles, "D4 Tool - 5-Why");
            // Only the left pair is used. The blank right label comes out empty, while the blank
            // right value becomes "-" through nz.
            row = writeKeyValueRow(sheet, row, styles, "Failure Description", model.getFiveWhysFailureDescription(), "", "");
            row = writeTableHeader(sheet, row, styles, new String[]{"Why", "Answer"});
            // Questions and answers are paired by index. The longer list sets the row count and
            // the shorter side is padded with "-".
            int whyRows = Math.max(model.getFiveWhysWhy().size(), model.getFiveWhysAnswers().size());
            if (whyRows == 0) {
                row = writeEmptyTableRow(sheet, row, styles, 2, "No 5-Why rows added.");
            } else {
                for (int i = 0; i < whyRows; i++) {
                    row = writeTableRow(sheet, row, styles, List.of(
                            valueAt(model.getFiveWhysWhy(), i),
                            valueAt(model.getFiveWhysAnswers(), i)
                    ));
                }
            }
            row = writeKeyValueRow(sheet, row, styles, "Proposed Actions", model.getFiveWhysProposedActions(), "", "");
        }
        return row + 1;
    }

    /**
     * Four-column table, one row per corrective action in list order, with a placeholder when the
     * list is empty.
     */
    private static int writeD5(Sheet sheet, int row, Styles styles, EightD model) {
        row = writeSectionTitle(sheet, row, styles, "D5 - Corrective Actions");
        row = writeTableHeader(sheet, row, styles, new String[]{"Corrective Action", "Responsible", "Target Date", "Implementation Date"});
        if (model.getCorrectiveActions().isEmpty()) {
            row = writeEmptyTableRow(sheet, row, styles, 4, "No corrective actions added.");
        } else {
            for (EightDCorrectiveAction a : model.getCorrectiveActions()) {
                row = writeTableRow(sheet, row, styles, List.of(
                        nz(a.getAction(), "-"),
                        nz(a.getResponsiblePerson(), "-"),
                        formatDate(a.getTargetDate()),
                        formatDate(a.getImplementationDate())
                ));
            }
        }
        return row + 1;
    }

    /**
     * Three-column table of method, result and date, one row per verification, with a placeholder
     * when the list is empty.
     */
    private static int writeD6(Sheet sheet, int row, Styles styles, EightD model) {
        row = writeSectionTitle(sheet, row, styles, "D6 - Effectiveness Verification");
        row = writeTableHeader(sheet, row, styles, new String[]{"Method", "Result", "Date"});
        if (model.getEffectivenessVerifications().isEmpty()) {
            row = writeEmptyTableRow(sheet, row, styles, 3, "No effectiveness verifications added.");
        } else {
            for (EightDEffectivenessVerification v : model.getEffectivenessVerifications()) {
                row = writeTableRow(sheet, row, styles, List.of(nz(v.getMethod(), "-"), nz(v.getResult(), "-"), formatDate(v.getDate())));
            }
        }
        return row + 1;
    }

    /**
     * Eight-column preventive action table, followed by the list of checked documents. The
     * checklist part is always written whenever D7 is enabled.
     */
    private static int writeD7(Sheet sheet, int row, Styles styles, EightD model) {
        row = writeSectionTitle(sheet, row, styles, "D7 - Preventive Actions");
        row = writeTableHeader(sheet, row, styles, new String[]{
                "Product", "Lines", "Responsible", "Target", "Implementation", "Verification Method", "Verification Result", "Verification Date"
        });
        if (model.getPreventiveActions().isEmpty()) {
            row = writeEmptyTableRow(sheet, row, styles, 8, "No preventive actions added.");
        } else {
            for (EightDPreventiveAction a : model.getPreventiveActions()) {
                row = writeTableRow(sheet, row, styles, List.of(
                        nz(a.getProduct(), "-"),
                        nz(a.getLines(), "-"),
                        nz(a.getResponsiblePerson(), "-"),
                        formatDate(a.getTargetDate()),
                        formatDate(a.getImplementationDate()),
                        nz(a.getVerificationMethod(), "-"),
                        nz(a.getVerificationResult(), "-"),
                        formatDate(a.getVerificationDate())
                ));
            }
        }

        // Only ticked items appear, each with its date. An empty list means none were ticked.
        List<String> checklist = collectD7Checklist(model);
        row = writeSectionSubTitle(sheet, row, styles, "Documents / updates checked");
        if (checklist.isEmpty()) {
            row = writeTableRow(sheet, row, styles, List.of("None selected"));
            // writeTableRow has already advanced row, so row - 1 is the line just written. It is
            // merged across columns 0–8 so the single text cell spans the table width.
            sheet.addMergedRegion(new CellRangeAddress(row - 1, row - 1, 0, 8));
        } else {
            for (String item : checklist) {
                row = writeTableRow(sheet, row, styles, List.of(item));
                sheet.addMergedRegion(new CellRangeAddress(row - 1, row - 1, 0, 8));
            }
        }
        return row + 1;
    }

    /**
     * Four fixed approval rows, always written even when the names are blank. The last column is
     * meant for a hand signature.
     */
    private static int writeD8(Sheet sheet, int row, Styles styles, EightD model) {
        row = writeSectionTitle(sheet, row, styles, "D8 - Review and Approvals");
        row = writeTableHeader(sheet, row, styles, new String[]{"Role", "Name", "Date", "Signature"});
        // writeTableRow passes each value through nz, so this empty signature text is written as
        // "-".
        row = writeTableRow(sheet, row, styles, List.of(
                "Submitted by",
                nz(model.getD8SubmittedBy(), "-"),
                formatDate(model.getD8SubmissionDate()),
                ""
        ));
        row = writeTableRow(sheet, row, styles, List.of(
                "Internal Quality Representative",
                nz(model.getD8InternalQualityRepresentative(), "-"),
                formatDate(model.getD8InternalQualityApprovalDate()),
                ""
        ));
        row = writeTableRow(sheet, row, styles, List.of(
                "Internal Representative 1",
                nz(model.getD8InternalRepresentative1(), "-"),
                formatDate(model.getD8InternalRepresentative1ApprovalDate()),
                ""
        ));
        row = writeTableRow(sheet, row, styles, List.of(
                "Internal Representative 2",
                nz(model.getD8InternalRepresentative2(), "-"),
                formatDate(model.getD8InternalRepresentative2ApprovalDate()),
                ""
        ));
        return row + 1;
    }

    /**
     * A header and one 44-point row of four empty bordered cells to sign on paper. The cells are
     * set directly rather than through nz, so they stay truly blank.
     */
    private static int writeCustomerSignature(Sheet sheet, int row, Styles styles) {
        row = writeSectionTitle(sheet, row, styles, "Customer Signature");
        row = writeTableHeader(sheet, row, styles, new String[]{"Customer Name", "Signature", "Date", "Comment"});
        // The height gives space for a handwritten signature.
        Row empty = sheet.createRow(row++);
        empty.setHeightInPoints(44);
        for (int c = 0; c < 4; c++) {
            Cell cell = empty.createCell(c);
            cell.setCellValue("");
            cell.setCellStyle(styles.value);
        }
        // No +1 here: this is the last row block and nothing follows it.
        return row;
    }

    /**
     * Renders the Ishikawa diagram to PNG bytes and anchors it as a picture over a block of
     * reserved rows starting at row. Returns the first row after that block, or row unchanged when
     * the image is skipped.
     */
    private static int addIshikawaImage(Sheet sheet, Workbook workbook, int row, EightD model) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 1700 × 900 pixel size is fixed here. ImageIO.write returns false and leaves the
        // stream empty when no PNG writer is found, which the next check catches.
        ImageIO.write(IshikawaDiagramRenderer.render(model, 1700, 900), "png", out);
        byte[] bytes = out.toByteArray();
        // Decoding the bytes again checks they form a readable image before they are embedded.
        // Empty or unreadable output skips the picture without consuming rows.
        if (bytes.length == 0 || ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
            return row;
        }

        // Adding the picture only stores the bytes in the workbook. The anchor below decides where
        // it appears.
        int picId = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
        CreationHelper helper = workbook.getCreationHelper();
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = helper.createClientAnchor();
        // Anchor corners run from column 0 at row to column 8 at row + 20, so the picture scales
        // to that area regardless of its pixel size.
        anchor.setCol1(0);
        anchor.setRow1(row);
        anchor.setCol2(8);
        anchor.setRow2(row + 20);
        drawing.createPicture(anchor, picId);

        // Rows row to row + 20 (21 rows) are set to 20 points so the anchored area has a known
        // height. An existing row is reused rather than created over, since creating it again
        // would replace it.
        for (int i = 0; i <= 20; i++) {
            Row r = sheet.getRow(row + i);
            if (r == null) r = sheet.createRow(row + i);
            r.setHeightInPoints(20);
        }
        // Skips past all 21 reserved rows, so the next content starts below the picture.
        return row + 21;
    }

    /**
     * Full-width section heading in the larger bold stage style. Consumes exactly one row.
     */
    private static int writeSectionTitle(Sheet sheet, int row, Styles styles, String title) {
        Row r = sheet.createRow(row++);
        Cell c = r.createCell(0);
        c.setCellValue(title);
        c.setCellStyle(styles.stage);
        sheet.addMergedRegion(new CellRangeAddress(r.getRowNum(), r.getRowNum(), 0, 8));
        return row;
    }

    /**
     * Same one-row merged layout as writeSectionTitle, but with the plain bold sectionLabel style
     * for sub-headings.
     */
    private static int writeSectionSubTitle(Sheet sheet, int row, Styles styles, String title) {
        Row r = sheet.createRow(row++);
        Cell c = r.createCell(0);
        c.setCellValue(title);
        c.setCellStyle(styles.sectionLabel);
        sheet.addMergedRegion(new CellRangeAddress(r.getRowNum(), r.getRowNum(), 0, 8));
        return row;
    }

    /**
     * One bold, centred, bordered cell per header, starting at column 0. The array length sets how
     * many columns the table uses.
     */
    private static int writeTableHeader(Sheet sheet, int row, Styles styles, String[] headers) {
        Row r = sheet.createRow(row++);
        for (int i = 0; i < headers.length; i++) {
            Cell c = r.createCell(i);
            c.setCellValue(headers[i]);
            c.setCellStyle(styles.header);
        }
        return row;
    }

    /**
     * One bordered, wrapped cell per value, from column 0 up to the list size. Nothing is merged
     * here; callers merge afterwards when needed.
     */
    private static int writeTableRow(Sheet sheet, int row, Styles styles, List<String> values) {
        Row r = sheet.createRow(row++);
        for (int i = 0; i < values.size(); i++) {
            Cell c = r.createCell(i);
            // Every cell value is trimmed, and null or blank values become "-", including values
            // callers already passed through nz.
            c.setCellValue(nz(values.get(i), "-"));
            c.setCellStyle(styles.value);
        }
        return row;
    }

    /**
     * Placeholder row for an empty table. The text sits in column 0 and is merged across the
     * table's colSpan columns so it reads as one line.
     */
    private static int writeEmptyTableRow(Sheet sheet, int row, Styles styles, int colSpan, String text) {
        Row r = sheet.createRow(row++);
        Cell c = r.createCell(0);
        c.setCellValue(text);
        c.setCellStyle(styles.value);
        // Example: colSpan 4 merges columns 0–3. The max keeps the end column from going below 0.
        sheet.addMergedRegion(new CellRangeAddress(r.getRowNum(), r.getRowNum(), 0, Math.max(0, colSpan - 1)));
        return row;
    }

    /**
     * Fixed row layout: label in column 0, first value merged over columns 1–3, second label in
     * column 4, second value merged over columns 5–8. Together these fill the sheet's nine
     * columns.
     */
    private static int writeKeyValueRow(Sheet sheet, int row, Styles styles,
                                        String key1, String value1, String key2, String value2) {
        Row r = sheet.createRow(row++);

        Cell k1 = r.createCell(0);
        k1.setCellValue(nz(key1, ""));
        k1.setCellStyle(styles.label);

        Cell v1 = r.createCell(1);
        v1.setCellValue(nz(value1, "-"));
        v1.setCellStyle(styles.value);
        // Only the first cell of a merged range shows its value, so the value must go in column 1,
        // the range's first cell.
        sheet.addMergedRegion(new CellRangeAddress(r.getRowNum(), r.getRowNum(), 1, 3));

        Cell k2 = r.createCell(4);
        k2.setCellValue(nz(key2, ""));
        k2.setCellStyle(styles.label);

        Cell v2 = r.createCell(5);
        // A null or blank value shows "-", whereas a null or blank label becomes an empty cell.
        v2.setCellValue(nz(value2, "-"));
        v2.setCellStyle(styles.value);
        sheet.addMergedRegion(new CellRangeAddress(r.getRowNum(), r.getRowNum(), 5, 8));

        return row;
    }

    /**
     * Loads the logo bytes through PdfAssets and places them at the top right of the sheet. Any
     * failure here is swallowed, so the export continues without the logo.
     */
    private static void placeLogo(Workbook workbook, Sheet sheet, Path logoPath) {
        byte[] logoBytes = PdfAssets.loadLogoBytes(logoPath);
        // No bytes means nothing to place, and the export continues.
        if (logoBytes == null || logoBytes.length == 0) {
            return;
        }
        try {
            // The bytes are registered as PNG picture data regardless of their actual content.
            int picId = workbook.addPicture(logoBytes, Workbook.PICTURE_TYPE_PNG);
            CreationHelper helper = workbook.getCreationHelper();
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            // Anchored from column 7 to column 9 and rows 0 to 5, overlapping the title and status
            // area. Column 9 lies outside the 0–8 range that is auto-sized.
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(7);
            anchor.setRow1(0);
            anchor.setCol2(9);
            anchor.setRow2(5);
            drawing.createPicture(anchor, picId);
        } catch (Exception ignored) {
            // Non-blocking: continue export without logo.
        }
    }

    /**
     * Checks twelve document flags in a fixed order and returns labels only for ticked ones, each
     * with its date. The order here is the order printed in D7.
     */
    private static List<String> collectD7Checklist(EightD model) {
        List<String> items = new ArrayList<>();
        appendChecklist(items, model.isD7DesignFmeaChecked(), "Design FMEA", model.getD7DesignFmeaDate());
        appendChecklist(items, model.isD7ProcessFmeaChecked(), "Process FMEA", model.getD7ProcessFmeaDate());
        appendChecklist(items, model.isD7ControlPlansChecked(), "Control Plans", model.getD7ControlPlansDate());
        appendChecklist(items, model.isD7GageDrawingChecked(), "Gage Drawing", model.getD7GageDrawingDate());
        appendChecklist(items, model.isD7ProcessFlowChecked(), "Process Flow", model.getD7ProcessFlowDate());
        appendChecklist(items, model.isD7WorkInstructionsChecked(), "Work Instructions", model.getD7WorkInstructionsDate());
        appendChecklist(items, model.isD7DrawingChecked(), "Drawing", model.getD7DrawingDate());
        appendChecklist(items, model.isD7DesignStandardsChecked(), "Design Standards", model.getD7DesignStandardsDate());
        appendChecklist(items, model.isD7PackingSpecsChecked(), "Packing Specs", model.getD7PackingSpecsDate());
        appendChecklist(items, model.isD7InternalAuditChecked(), "Internal Audit", model.getD7InternalAuditDate());
        appendChecklist(items, model.isD7ToolingDrawingChecked(), "Tooling Drawing", model.getD7ToolingDrawingDate());
        appendChecklist(items, model.isD7OperatorTrainingChecked(), "Operator Training", model.getD7OperatorTrainingDate());
        return items;
    }

    /**
     * Unticked items are left out. A ticked item with no date still appears, e.g. "Drawing (-)".
     */
    private static void appendChecklist(List<String> out, boolean checked, String label, LocalDate date) {
        if (!checked) return;
        out.add(label + " (" + formatDate(date) + ")");
    }

    /**
     * Safe indexed read for parallel columns. A null list or an index past the end gives "-", and
     * a null or blank element gives "-" too.
     */
    private static String valueAt(List<String> values, int idx) {
        if (values == null || idx < 0 || idx >= values.size()) return "-";
        return nz(values.get(idx), "-");
    }

    /**
     * A null date becomes "-", matching the placeholder used for missing text.
     */
    private static String formatDate(LocalDate date) {
        return date == null ? "-" : DATE_FMT.format(date);
    }

    /**
     * Returns the trimmed value, or fallback when value is null or only whitespace. Example: "
     * abc " gives "abc"; "   " gives fallback.
     */
    private static String nz(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * Returns the first non-blank argument, trimmed. Returns an empty string when the array is
     * null or every entry is null or blank. writeTitle relies on passing a non-blank last argument
     * as the default.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (v != null && !v.isBlank()) return v.trim();
        }
        return "";
    }

    /**
     * The workbook's cell styles, built once and shared by all writers. Fields are read directly
     * by the enclosing class.
     */
    private static final class Styles {
        private final CellStyle title;
        private final CellStyle stage;
        private final CellStyle sectionLabel;
        private final CellStyle header;
        private final CellStyle label;
        private final CellStyle value;
        private final CellStyle wrappedValue;
        private final CellStyle small;

        /**
         * Each style gets its own font object, so changing one style's font size or weight does
         * not affect the others. Header, label and value cells get thin borders on all sides; the
         * title, stage, section and small styles stay borderless.
         */
        private Styles(Workbook workbook) {
            Font titleFont = workbook.createFont();
            titleFont.setBold(true);
            titleFont.setFontHeightInPoints((short) 15);
            this.title = workbook.createCellStyle();
            this.title.setFont(titleFont);
            this.title.setAlignment(HorizontalAlignment.LEFT);

            Font stageFont = workbook.createFont();
            stageFont.setBold(true);
            stageFont.setFontHeightInPoints((short) 12);
            this.stage = workbook.createCellStyle();
            this.stage.setFont(stageFont);
            this.stage.setAlignment(HorizontalAlignment.LEFT);

            Font sectionFont = workbook.createFont();
            sectionFont.setBold(true);
            this.sectionLabel = workbook.createCellStyle();
            this.sectionLabel.setFont(sectionFont);
            this.sectionLabel.setAlignment(HorizontalAlignment.LEFT);

            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            this.header = workbook.createCellStyle();
            this.header.setFont(headerFont);
            this.header.setAlignment(HorizontalAlignment.CENTER);
            this.header.setVerticalAlignment(VerticalAlignment.CENTER);
            this.header.setWrapText(true);
            applyBorder(this.header);

            Font labelFont = workbook.createFont();
            labelFont.setBold(true);
            this.label = workbook.createCellStyle();
            this.label.setFont(labelFont);
            this.label.setAlignment(HorizontalAlignment.RIGHT);
            this.label.setVerticalAlignment(VerticalAlignment.CENTER);
            applyBorder(this.label);

            this.value = workbook.createCellStyle();
            this.value.setAlignment(HorizontalAlignment.LEFT);
            this.value.setVerticalAlignment(VerticalAlignment.TOP);
            this.value.setWrapText(true);
            applyBorder(this.value);

            this.wrappedValue = workbook.createCellStyle();
            // Starts as a copy of value (border, alignment, wrap) and then sets top alignment and
            // wrapping on the copy. It is used for the tall free-text rows.
            this.wrappedValue.cloneStyleFrom(this.value);
            this.wrappedValue.setVerticalAlignment(VerticalAlignment.TOP);
            this.wrappedValue.setWrapText(true);

            // A 9-point font with no border, used only for the status and date line under the
            // title.
            this.small = workbook.createCellStyle();
            Font smallFont = workbook.createFont();
            smallFont.setFontHeightInPoints((short) 9);
            this.small.setFont(smallFont);
        }

        /**
         * Thin lines on all four edges. Adjacent bordered cells therefore form a grid, since sheet
         * gridlines are turned off in export.
         */
        private void applyBorder(CellStyle style) {
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
        }
    }
}
