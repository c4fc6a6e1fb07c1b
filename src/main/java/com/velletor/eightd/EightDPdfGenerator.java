/*
 * Renders an 8D corrective action report model into one A2 PDF file with OpenPDF. export opens the
 * document, writes a title band and a header grid, then appends the D1 to D8 stages in a fixed
 * order, each gated by a flag on the export options, and always ends with a blank customer
 * signature table. Before each stage, ensureSectionSpace compares the writer's vertical position
 * with an estimated height and starts a new page when the stage would not fit. The stage builders
 * share a small set of cell helpers that pass text through nz and dates through formatDate, so
 * missing values print as a dash.
 */
package com.velletor.eightd;

import com.velletor.pdf.PdfAssets;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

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
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPTable;
import org.openpdf.text.pdf.PdfWriter;

/**
 * Static-only class: the private constructor blocks instances, and the only mutable state is the
 * Document and PdfWriter passed between the helpers during one export call.
 */
public final class EightDPdfGenerator {

    /**
     * ISO local date pattern (yyyy-MM-dd), applied to every date cell through formatDate.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Shared font set: 22 pt for the title, 14 pt for stage and customer headings, 9 pt for labels
     * and cell text, and 8 pt for error and spacer lines.
     */
    private static final Font FONT_TITLE = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 22f);
    private static final Font FONT_SUBTITLE = FontFactory.getFont(FontFactory.HELVETICA, 10f);
    private static final Font FONT_STAGE = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14f);
    private static final Font FONT_LABEL = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 9f);
    private static final Font FONT_TEXT = FontFactory.getFont(FontFactory.HELVETICA, 9f);
    private static final Font FONT_SMALL = FontFactory.getFont(FontFactory.HELVETICA, 8f);

    private EightDPdfGenerator() {
    }

    /**
     * Writes the whole report to targetPath and replaces any file already there, because
     * FileOutputStream truncates. model and targetPath are required. A null options argument falls
     * back to allEnabled(), and logoPath is handed unchanged to the logo loader.
     */
    public static void export(EightD model, EightDExportOptions options, Path targetPath, Path logoPath)
            throws IOException, DocumentException {
        Objects.requireNonNull(model, "8D report is null");
        Objects.requireNonNull(targetPath, "Target path is null");
        EightDExportOptions selection = options == null ? EightDExportOptions.allEnabled() : options;

        // Creates parent folders first so the stream can open a path whose folder does not exist
        // yet; a bare file name has no parent and skips this step.
        if (targetPath.getParent() != null) {
            Files.createDirectories(targetPath.getParent());
        }

        Rectangle pageSize = PageSize.A2;
        // A2 page with margins of 28 pt left and right, 24 pt top and 28 pt bottom; the 28 pt
        // bottom margin is the floor that ensureSectionSpace measures against.
        Document document = new Document(pageSize, 28f, 28f, 24f, 28f);

        try (FileOutputStream out = new FileOutputStream(targetPath.toFile())) {
            // The writer must be bound to the document before open(). It is also kept so
            // ensureSectionSpace can read the current vertical position on the page.
            PdfWriter writer = PdfWriter.getInstance(document, out);
            document.open();

            // Title and header grid are not gated by options and start every export on the first
            // page.
            addTitle(document, model, logoPath);
            addHeaderSection(document, model);

            if (selection.includeD1TeamMembers()) {
                // The height estimate grows with the row count: 4 team members give 190 + 4 × 16 =
                // 254 pt, which must remain above the bottom margin or D1 moves to a new page.
                ensureSectionSpace(document, writer, estimateRowsHeight(model.getTeamMembers().size(), 190f));
                addD1(document, model);
            }
            if (selection.includeD2ProblemDescription()) {
                // D2 uses a fixed 260 pt estimate because its content mixes free text, optional
                // photos and optional tool tables rather than a single row list.
                ensureSectionSpace(document, writer, 260f);
                addD2(document, model, selection);
            }
            if (selection.includeD3ContainmentActions()) {
                ensureSectionSpace(document, writer, estimateRowsHeight(model.getContainmentActions().size(), 200f));
                addD3(document, model, selection);
            }
            if (selection.includeD4PossibleCauses()) {
                ensureSectionSpace(document, writer, 300f);
                // D4 also receives the writer because it checks the remaining space again before
                // each of its optional tools.
                addD4(document, writer, model, selection);
            }
            if (selection.includeD5CorrectiveActions()) {
                ensureSectionSpace(document, writer, estimateRowsHeight(model.getCorrectiveActions().size(), 180f));
                addD5(document, model);
            }
            if (selection.includeD6EffectivenessVerification()) {
                ensureSectionSpace(document, writer, estimateRowsHeight(model.getEffectivenessVerifications().size(), 180f));
                addD6(document, model);
            }
            if (selection.includeD7PreventiveActions()) {
                ensureSectionSpace(document, writer, estimateRowsHeight(model.getPreventiveActions().size(), 220f));
                addD7(document, model);
            }
            if (selection.includeD8ReviewApprovals()) {
                ensureSectionSpace(document, writer, 180f);
                addD8(document, model);
            }
            // The customer signature block is appended in every export after a 150 pt space check,
            // whatever the options select.
            ensureSectionSpace(document, writer, 150f);
            addCustomerSignatureBlock(document);

            // Closing the document writes the final PDF structure to the stream; the
            // try-with-resources then closes the file stream itself.
            document.close();
        }
    }

    /**
     * Builds a borderless two-column band with the claim title and status line on the left and an
     * optional logo on the right. The claim shown is the internal number, else the customer
     * number, else the literal 8D Report, so a report with neither prints 8D Corrective Action
     * Report - 8D Report.
     */
    private static void addTitle(Document doc, EightD model, Path logoPath) throws DocumentException {
        String claim = firstNonBlank(model.getInternalClaimNumber(), model.getCustomerClaimNumber(), "8D Report");
        Paragraph title = new Paragraph("8D Corrective Action Report - " + claim, FONT_TITLE);
        title.setSpacingAfter(6f);

        // A missing status prints N/A, and each missing date prints a dash through formatDate.
        String subtitleText = "Status: " + nz(model.getStatus(), "N/A")
                + "   Date Opened: " + formatDate(model.getDateOpened())
                + "   Date Revised: " + formatDate(model.getDateRevised())
                + "   Closed Date: " + formatDate(model.getClosedDate());
        Paragraph subtitle = new Paragraph(subtitleText, FONT_SUBTITLE);

        // Relative widths 1 : 0.3 give the text column about 77% (1 / 1.3) and the logo column
        // about 23% of the full content width.
        PdfPTable table = new PdfPTable(new float[]{1f, 0.3f});
        table.setWidthPercentage(100f);

        PdfPCell textCell = new PdfPCell();
        textCell.setBorder(Rectangle.NO_BORDER);
        textCell.setPadding(0f);
        textCell.addElement(title);
        textCell.addElement(subtitle);
        table.addCell(textCell);

        // The logo cell is added even when it stays empty, because the two-column table needs both
        // cells to complete its only row.
        PdfPCell logoCell = new PdfPCell();
        logoCell.setBorder(Rectangle.NO_BORDER);
        logoCell.setPadding(0f);
        logoCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        logoCell.setVerticalAlignment(Element.ALIGN_TOP);

        Image logo = PdfAssets.loadLogo(logoPath);
        if (logo != null) {
            // The logo is fitted inside a 160 × 90 pt box while keeping its aspect ratio.
            logo.scaleToFit(160f, 90f);
            logo.setAlignment(Image.ALIGN_RIGHT);
            logoCell.addElement(logo);
        }

        table.addCell(logoCell);
        table.setSpacingAfter(8f);
        doc.add(table);
    }

    /**
     * Four columns hold two label/value pairs per row, so the ten addKeyValue calls fill exactly
     * five rows; the number of pairs must stay even for the last row to be complete.
     */
    private static void addHeaderSection(Document doc, EightD model) throws DocumentException {
        PdfPTable header = new PdfPTable(new float[]{12f, 26f, 12f, 26f});
        header.setWidthPercentage(100f);

        addKeyValue(header, "Internal Claim Number", nz(model.getInternalClaimNumber(), "-"));
        addKeyValue(header, "Customer Claim Number", nz(model.getCustomerClaimNumber(), "-"));
        addKeyValue(header, "Customer", nz(model.getCustomer(), "-"));
        addKeyValue(header, "Customer Contact", nz(model.getCustomerContact(), "-"));
        addKeyValue(header, "Internal Contact", nz(model.getInternalContact(), "-"));
        addKeyValue(header, "Containment Due Date", formatDate(model.getContainmentDueDate()));
        addKeyValue(header, "Part Number", nz(model.getPartNumber(), "-"));
        addKeyValue(header, "Part Description", nz(model.getPartDescription(), "-"));
        addKeyValue(header, "Quantity", nz(model.getQuantity(), "-"));
        addKeyValue(header, "Status", nz(model.getStatus(), "-"));

        header.setSpacingAfter(4f);
        doc.add(header);

        Paragraph ncTitle = new Paragraph("Non-conformance description", FONT_LABEL);
        ncTitle.setSpacingBefore(2f);
        ncTitle.setSpacingAfter(2f);
        doc.add(ncTitle);

        PdfPTable nc = new PdfPTable(1);
        nc.setWidthPercentage(100f);
        // The non-conformance text sits in one bordered full-width cell with a 50 pt minimum
        // height, so the box keeps a usable size even when it only shows a dash.
        PdfPCell ncCell = new PdfPCell(new Phrase(nz(model.getNonConformanceNotification(), "-"), FONT_TEXT));
        ncCell.setPadding(6f);
        ncCell.setMinimumHeight(50f);
        nc.addCell(ncCell);
        nc.setSpacingAfter(8f);
        doc.add(nc);
    }

    /**
     * Six-column team table. A null or empty member list yields one row spanning all six columns,
     * and each member field falls back to a dash.
     */
    private static void addD1(Document doc, EightD model) throws DocumentException {
        addStageTitle(doc, "D1 - Team Members");

        PdfPTable table = new PdfPTable(new float[]{16f, 14f, 14f, 16f, 24f, 20f});
        table.setWidthPercentage(100f);

        addHeaderCell(table, "Name");
        addHeaderCell(table, "Role / Function");
        addHeaderCell(table, "Department");
        addHeaderCell(table, "Company");
        addHeaderCell(table, "Responsibility in 8D");
        addHeaderCell(table, "E-mail");

        List<EightDTeamMember> members = model.getTeamMembers();
        if (members == null || members.isEmpty()) {
            addEmptyRow(table, 6, "No team members added.");
        } else {
            for (EightDTeamMember row : members) {
                addValueCell(table, nz(row.getName(), "-"));
                addValueCell(table, nz(row.getRoleFunction(), "-"));
                addValueCell(table, nz(row.getDepartment(), "-"));
                addValueCell(table, nz(row.getCompany(), "-"));
                addValueCell(table, nz(row.getResponsibility(), "-"));
                addValueCell(table, nz(row.getEmail(), "-"));
            }
        }

        table.setSpacingAfter(6f);
        doc.add(table);
    }

    /**
     * Prints the problem text, then the photo gallery when the model has images, then each D2 tool
     * whose option flag is set, in the order Is/Is Not, Difference & Changes, Events.
     */
    private static void addD2(Document doc, EightD model, EightDExportOptions options) throws DocumentException {
        addStageTitle(doc, "D2 - Problem Description");

        Paragraph desc = new Paragraph(nz(model.getProblemDescription(), "-"), FONT_TEXT);
        desc.setSpacingAfter(6f);
        doc.add(desc);

        addD2PhotoGallery(doc, model);

        if (options.includeD2IsIsNotTool()) {
            Paragraph isIsNotTitle = new Paragraph("D2 Tool - Is x Is Not", FONT_LABEL);
            isIsNotTitle.setSpacingAfter(3f);
            doc.add(isIsNotTitle);

            // The Is/Is Not grid always has four fixed dimension rows, with the literal dimension
            // name in the first column and the model's text or a dash in the other two.
            PdfPTable isIsNot = new PdfPTable(new float[]{16f, 24f, 24f});
            isIsNot.setWidthPercentage(100f);
            addHeaderCell(isIsNot, "Dimension");
            addHeaderCell(isIsNot, "Is");
            addHeaderCell(isIsNot, "Is Not");

            addValueCell(isIsNot, "What");
            addValueCell(isIsNot, nz(model.getD2IsWhat(), "-"));
            addValueCell(isIsNot, nz(model.getD2IsNotWhat(), "-"));

            addValueCell(isIsNot, "Where");
            addValueCell(isIsNot, nz(model.getD2IsWhere(), "-"));
            addValueCell(isIsNot, nz(model.getD2IsNotWhere(), "-"));

            addValueCell(isIsNot, "When");
            addValueCell(isIsNot, nz(model.getD2IsWhen(), "-"));
            addValueCell(isIsNot, nz(model.getD2IsNotWhen(), "-"));

            addValueCell(isIsNot, "How many");
            addValueCell(isIsNot, nz(model.getD2IsHowMany(), "-"));
            addValueCell(isIsNot, nz(model.getD2IsNotHowMany(), "-"));

            isIsNot.setSpacingAfter(6f);
            doc.add(isIsNot);
        }

        if (options.includeD2DiffChangesTool()) {
            Paragraph diffTitle = new Paragraph("D2 Tool - Difference & Changes", FONT_LABEL);
            diffTitle.setSpacingAfter(3f);
            doc.add(diffTitle);

            PdfPTable diff = new PdfPTable(new float[]{30f, 35f, 35f});
            diff.setWidthPercentage(100f);
            addHeaderCell(diff, "Row");
            addHeaderCell(diff, "Contrast");
            addHeaderCell(diff, "Changes");

            // All four difference rows are printed even when both of their fields are empty, each
            // then showing a pair of dashes.
            addDiffRow(diff, "1", model.getD2DiffContrast1(), model.getD2DiffChange1());
            addDiffRow(diff, "2", model.getD2DiffContrast2(), model.getD2DiffChange2());
            addDiffRow(diff, "3", model.getD2DiffContrast3(), model.getD2DiffChange3());
            addDiffRow(diff, "4", model.getD2DiffContrast4(), model.getD2DiffChange4());
            diff.setSpacingAfter(6f);
            doc.add(diff);
        }

        if (options.includeD2EventsTool()) {
            Paragraph eventsTitle = new Paragraph("D2 Tool - Events", FONT_LABEL);
            eventsTitle.setSpacingAfter(3f);
            doc.add(eventsTitle);

            PdfPTable events = new PdfPTable(new float[]{12f, 46f, 20f, 22f});
            events.setWidthPercentage(100f);
            addHeaderCell(events, "Date");
            addHeaderCell(events, "Description");
            addHeaderCell(events, "Who");
            addHeaderCell(events, "Where");

            // A null event list is treated the same as an empty one, giving a single spanning
            // placeholder row.
            List<EightDEvent> rows = model.getEvents();
            if (rows == null || rows.isEmpty()) {
                addEmptyRow(events, 4, "No events added.");
            } else {
                for (EightDEvent row : rows) {
                    addValueCell(events, formatDate(row.getDate()));
                    addValueCell(events, nz(row.getDescription(), "-"));
                    addValueCell(events, nz(row.getWho(), "-"));
                    addValueCell(events, nz(row.getWhere(), "-"));
                }
            }

            events.setSpacingAfter(6f);
            doc.add(events);
        }
    }

    /**
     * Seven-column containment table, then, only when the containment window tool is enabled, a
     * details grid and an inventory table; the early return skips both.
     */
    private static void addD3(Document doc, EightD model, EightDExportOptions options) throws DocumentException {
        addStageTitle(doc, "D3 - Containment Actions");

        PdfPTable table = new PdfPTable(new float[]{30f, 16f, 12f, 12f, 14f, 8f, 8f});
        table.setWidthPercentage(100f);

        addHeaderCell(table, "Action");
        addHeaderCell(table, "Responsible");
        addHeaderCell(table, "Target Date");
        addHeaderCell(table, "Implementation Date");
        addHeaderCell(table, "Verification Method");
        addHeaderCell(table, "Qty Contained");
        addHeaderCell(table, "Qty Rejected");

        List<EightDContainmentAction> rows = model.getContainmentActions();
        if (rows == null || rows.isEmpty()) {
            addEmptyRow(table, 7, "No containment actions added.");
        } else {
            for (EightDContainmentAction row : rows) {
                addValueCell(table, nz(row.getAction(), "-"));
                addValueCell(table, nz(row.getResponsiblePerson(), "-"));
                addValueCell(table, formatDate(row.getTargetDate()));
                addValueCell(table, formatDate(row.getImplementationDate()));
                addValueCell(table, nz(row.getVerificationMethod(), "-"));
                addValueCell(table, nz(row.getQtyContained(), "-"));
                addValueCell(table, nz(row.getQtyRejected(), "-"));
            }
        }

        table.setSpacingAfter(6f);
        doc.add(table);

        if (!options.includeD3ContainmentWindowTool()) {
            return;
        }

        Paragraph windowTitle = new Paragraph("D3 Tool - Containment Window", FONT_LABEL);
        windowTitle.setSpacingAfter(3f);
        doc.add(windowTitle);

        // Twelve key/value pairs over four columns fill six complete rows.
        PdfPTable details = new PdfPTable(new float[]{18f, 32f, 18f, 32f});
        details.setWidthPercentage(100f);
        addKeyValue(details, "Containment Champion", nz(model.getD3ContainmentChampion(), "-"));
        addKeyValue(details, "Issue Number", nz(model.getD3ContainmentIssueNumber(), "-"));
        addKeyValue(details, "Containment Date", formatDate(model.getD3ContainmentDate()));
        addKeyValue(details, "Product Name", nz(model.getD3ContainmentProductName(), "-"));
        addKeyValue(details, "Part Number", nz(model.getD3ContainmentPartNumber(), "-"));
        addKeyValue(details, "Non-conformance", nz(model.getD3ContainmentProductNonconformance(), "-"));
        addKeyValue(details, "Instructions", nz(model.getD3ContainmentInstructions(), "-"));
        addKeyValue(details, "Segregate To", nz(model.getD3ContainmentSegregateTo(), "-"));
        addKeyValue(details, "ID Conforming", nz(model.getD3ContainmentIdentificationConforming(), "-"));
        addKeyValue(details, "ID Non-conforming", nz(model.getD3ContainmentIdentificationNonConforming(), "-"));
        addKeyValue(details, "Quality Manager", nz(model.getD3ContainmentQualityManager(), "-"));
        addKeyValue(details, "Manager Date", formatDate(model.getD3ContainmentQualityManagerDate()));
        details.setSpacingAfter(4f);
        doc.add(details);

        PdfPTable inventory = new PdfPTable(new float[]{24f, 10f, 10f, 10f, 24f, 22f});
        inventory.setWidthPercentage(100f);
        addHeaderCell(inventory, "Location");
        addHeaderCell(inventory, "Potential Qty");
        addHeaderCell(inventory, "Qty Found");
        addHeaderCell(inventory, "Suspect Qty");
        addHeaderCell(inventory, "Lot Checked");
        addHeaderCell(inventory, "Responsible");

        List<EightDContainmentInventoryRow> inventoryRows = model.getD3ContainmentInventoryRows();
        if (inventoryRows == null || inventoryRows.isEmpty()) {
            addEmptyRow(inventory, 6, "No inventory rows added.");
        } else {
            for (EightDContainmentInventoryRow row : inventoryRows) {
                addValueCell(inventory, nz(row.getLocation(), "-"));
                // Quantities are converted with String.valueOf instead of going through nz.
                addValueCell(inventory, String.valueOf(row.getPotentialQty()));
                addValueCell(inventory, String.valueOf(row.getQtyFound()));
                addValueCell(inventory, String.valueOf(row.getSuspectQty()));
                addValueCell(inventory, nz(row.getLotChecked(), "-"));
                addValueCell(inventory, nz(row.getResponsible(), "-"));
            }
        }
        inventory.setSpacingAfter(6f);
        doc.add(inventory);
    }

    /**
     * Lays the six cause categories side by side, one list per column, then adds the Ishikawa
     * image and the 5-Why tables when their flags are set, checking page space before each tool.
     */
    private static void addD4(Document doc, PdfWriter writer, EightD model, EightDExportOptions options) throws DocumentException {
        addStageTitle(doc, "D4 - Possible Causes");

        // Each category uses its Ishikawa list when that list holds any non-blank entry, and
        // otherwise the possible-causes list. Measurements and environment have no second source,
        // so they fall back straight to an empty list.
        List<String> method = preferredCauses(model.getIshikawaCausesMethod(), model.getPossibleCausesMethod());
        List<String> machine = preferredCauses(model.getIshikawaCausesMachine(), model.getPossibleCausesMachine());
        List<String> measurements = preferredCauses(model.getIshikawaCausesMeasurements(), null);
        List<String> environment = preferredCauses(model.getIshikawaCausesEnvironment(), null);
        List<String> material = preferredCauses(model.getIshikawaCausesMaterial(), model.getPossibleCausesMaterial());
        List<String> manpower = preferredCauses(model.getIshikawaCausesManpower(), model.getPossibleCausesManpower());

        PdfPTable causes = new PdfPTable(new float[]{17f, 17f, 16f, 16f, 17f, 17f});
        causes.setWidthPercentage(100f);
        addHeaderCell(causes, "Method");
        addHeaderCell(causes, "Machine");
        addHeaderCell(causes, "Measurements");
        addHeaderCell(causes, "Environment");
        addHeaderCell(causes, "Material");
        addHeaderCell(causes, "Manpower");

        // The row count is the longest category, and valueAt pads shorter columns with dashes.
        // Example: method with 3 causes and machine with 1 gives 3 rows, with the machine column
        // showing a dash in rows 2 and 3.
        int rows = maxSize(method, machine, measurements, environment, material, manpower);
        if (rows == 0) {
            addEmptyRow(causes, 6, "No possible causes added.");
        } else {
            for (int i = 0; i < rows; i++) {
                addValueCell(causes, valueAt(method, i));
                addValueCell(causes, valueAt(machine, i));
                addValueCell(causes, valueAt(measurements, i));
                addValueCell(causes, valueAt(environment, i));
                addValueCell(causes, valueAt(material, i));
                addValueCell(causes, valueAt(manpower, i));
            }
        }
        causes.setSpacingAfter(6f);
        doc.add(causes);

        if (options.includeD4IshikawaTool()) {
            ensureSectionSpace(doc, writer, 340f);
            Paragraph ishTitle = new Paragraph("D4 Tool - Ishikawa", FONT_LABEL);
            ishTitle.setSpacingAfter(3f);
            doc.add(ishTitle);

            try {
                ByteArrayOutputStream diagram = new ByteArrayOutputStream();
                // The diagram is drawn at 1800 × 1000 pixels and PNG-encoded into memory, so no
                // temporary file is written.
                ImageIO.write(IshikawaDiagramRenderer.render(model, 1800, 1000), "png", diagram);
                Image image = Image.getInstance(diagram.toByteArray());
                // Available width is the page width minus both side margins: on A2, about 1191 pt
                // wide, that is about 1135 pt. With the 1.8 aspect ratio and the 470 pt height
                // cap, the image comes out near 846 × 470 pt, so height is the limit that applies.
                float maxWidth = doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin();
                image.scaleToFit(maxWidth, 470f);
                image.setAlignment(Image.ALIGN_LEFT);
                doc.add(image);
            } catch (Exception ex) {
                Paragraph imgError = new Paragraph("Unable to render Ishikawa image: " + ex.getMessage(), FONT_SMALL);
                imgError.setSpacingAfter(4f);
                doc.add(imgError);
            }
        }

        if (options.includeD4FiveWhysTool()) {
            ensureSectionSpace(doc, writer, 180f);
            // The 5-Why block gets its own 180 pt space check, separate from the Ishikawa check
            // above.
            Paragraph fiveWhysTitle = new Paragraph("D4 Tool - 5-Why", FONT_LABEL);
            fiveWhysTitle.setSpacingBefore(6f);
            fiveWhysTitle.setSpacingAfter(3f);
            doc.add(fiveWhysTitle);

            PdfPTable summary = new PdfPTable(new float[]{15f, 85f});
            summary.setWidthPercentage(100f);
            addKeyValue(summary, "Failure Description", nz(model.getFiveWhysFailureDescription(), "-"));
            summary.setSpacingAfter(4f);
            doc.add(summary);

            PdfPTable whys = new PdfPTable(new float[]{40f, 60f});
            whys.setWidthPercentage(100f);
            addHeaderCell(whys, "Why");
            addHeaderCell(whys, "Answer");
            // The table runs to the longer of the question and answer lists, and valueAt fills the
            // shorter side with dashes.
            int count = Math.max(model.getFiveWhysWhy().size(), model.getFiveWhysAnswers().size());
            if (count == 0) {
                addEmptyRow(whys, 2, "No 5-Why rows added.");
            } else {
                for (int i = 0; i < count; i++) {
                    addValueCell(whys, valueAt(model.getFiveWhysWhy(), i));
                    addValueCell(whys, valueAt(model.getFiveWhysAnswers(), i));
                }
            }
            whys.setSpacingAfter(4f);
            doc.add(whys);

            Paragraph actionsTitle = new Paragraph("Proposed Actions", FONT_LABEL);
            actionsTitle.setSpacingAfter(2f);
            doc.add(actionsTitle);

            // Proposed actions go in one bordered full-width cell; blank or missing text shows a
            // dash.
            PdfPTable actions = new PdfPTable(1);
            actions.setWidthPercentage(100f);
            PdfPCell actionsCell = new PdfPCell(new Phrase(nz(model.getFiveWhysProposedActions(), "-"), FONT_TEXT));
            actionsCell.setPadding(6f);
            actions.addCell(actionsCell);
            actions.setSpacingAfter(6f);
            doc.add(actions);
        }
    }

    /**
     * Four-column corrective action table. An empty or null list gives one spanning row, and
     * missing dates print as dashes.
     */
    private static void addD5(Document doc, EightD model) throws DocumentException {
        addStageTitle(doc, "D5 - Corrective Actions");

        PdfPTable table = new PdfPTable(new float[]{44f, 20f, 18f, 18f});
        table.setWidthPercentage(100f);
        addHeaderCell(table, "Corrective Action");
        addHeaderCell(table, "Responsible");
        addHeaderCell(table, "Target Date");
        addHeaderCell(table, "Implementation Date");

        List<EightDCorrectiveAction> rows = model.getCorrectiveActions();
        if (rows == null || rows.isEmpty()) {
            addEmptyRow(table, 4, "No corrective actions added.");
        } else {
            for (EightDCorrectiveAction row : rows) {
                addValueCell(table, nz(row.getAction(), "-"));
                addValueCell(table, nz(row.getResponsiblePerson(), "-"));
                addValueCell(table, formatDate(row.getTargetDate()));
                addValueCell(table, formatDate(row.getImplementationDate()));
            }
        }
        table.setSpacingAfter(6f);
        doc.add(table);
    }

    /**
     * Three-column verification table with the same empty-list placeholder and dash fallbacks as
     * the other stage tables.
     */
    private static void addD6(Document doc, EightD model) throws DocumentException {
        addStageTitle(doc, "D6 - Effectiveness Verification");

        PdfPTable table = new PdfPTable(new float[]{30f, 55f, 15f});
        table.setWidthPercentage(100f);
        addHeaderCell(table, "Method");
        addHeaderCell(table, "Result");
        addHeaderCell(table, "Date");

        List<EightDEffectivenessVerification> rows = model.getEffectivenessVerifications();
        if (rows == null || rows.isEmpty()) {
            addEmptyRow(table, 3, "No effectiveness verifications added.");
        } else {
            for (EightDEffectivenessVerification row : rows) {
                addValueCell(table, nz(row.getMethod(), "-"));
                addValueCell(table, nz(row.getResult(), "-"));
                addValueCell(table, formatDate(row.getDate()));
            }
        }

        table.setSpacingAfter(6f);
        doc.add(table);
    }

    /**
     * Eight-column preventive action table followed by a bullet list of the checked document
     * updates built by collectD7Checklist.
     */
    private static void addD7(Document doc, EightD model) throws DocumentException {
        addStageTitle(doc, "D7 - Preventive Actions");

        PdfPTable table = new PdfPTable(new float[]{16f, 14f, 14f, 10f, 10f, 14f, 14f, 8f});
        table.setWidthPercentage(100f);
        addHeaderCell(table, "Product");
        addHeaderCell(table, "Lines");
        addHeaderCell(table, "Responsible");
        addHeaderCell(table, "Target");
        addHeaderCell(table, "Implementation");
        addHeaderCell(table, "Verification Method");
        addHeaderCell(table, "Verification Result");
        addHeaderCell(table, "Verification Date");

        List<EightDPreventiveAction> rows = model.getPreventiveActions();
        if (rows == null || rows.isEmpty()) {
            addEmptyRow(table, 8, "No preventive actions added.");
        } else {
            for (EightDPreventiveAction row : rows) {
                addValueCell(table, nz(row.getProduct(), "-"));
                addValueCell(table, nz(row.getLines(), "-"));
                addValueCell(table, nz(row.getResponsiblePerson(), "-"));
                addValueCell(table, formatDate(row.getTargetDate()));
                addValueCell(table, formatDate(row.getImplementationDate()));
                addValueCell(table, nz(row.getVerificationMethod(), "-"));
                addValueCell(table, nz(row.getVerificationResult(), "-"));
                addValueCell(table, formatDate(row.getVerificationDate()));
            }
        }
        table.setSpacingAfter(4f);
        doc.add(table);

        List<String> checklist = collectD7Checklist(model);
        Paragraph checkTitle = new Paragraph("Documents / updates checked", FONT_LABEL);
        checkTitle.setSpacingAfter(2f);
        doc.add(checkTitle);

        // When no checkbox is set, a single None selected line replaces the empty list.
        if (checklist.isEmpty()) {
            doc.add(new Paragraph("- None selected", FONT_TEXT));
        } else {
            for (String item : checklist) {
                doc.add(new Paragraph("- " + item, FONT_TEXT));
            }
        }

        // A one-space paragraph adds trailing spacing after the checklist, since the bullet
        // paragraphs set no spacing of their own.
        Paragraph spacer = new Paragraph(" ", FONT_SMALL);
        spacer.setSpacingAfter(4f);
        doc.add(spacer);
    }

    /**
     * Prints the same four approval roles whether or not their names are filled. The signature
     * column stays blank so it can be signed by hand.
     */
    private static void addD8(Document doc, EightD model) throws DocumentException {
        addStageTitle(doc, "D8 - Review and Approvals");

        PdfPTable table = new PdfPTable(new float[]{22f, 28f, 15f, 35f});
        table.setWidthPercentage(100f);
        addHeaderCell(table, "Role");
        addHeaderCell(table, "Name");
        addHeaderCell(table, "Date");
        addHeaderCell(table, "Signature");

        // Each approval row is role, name or dash, date or dash, then a blank signature cell.
        addApprovalRow(table, "Submitted by", model.getD8SubmittedBy(), model.getD8SubmissionDate());
        addApprovalRow(table, "Internal Quality Representative",
                model.getD8InternalQualityRepresentative(), model.getD8InternalQualityApprovalDate());
        addApprovalRow(table, "Internal Representative 1",
                model.getD8InternalRepresentative1(), model.getD8InternalRepresentative1ApprovalDate());
        addApprovalRow(table, "Internal Representative 2",
                model.getD8InternalRepresentative2(), model.getD8InternalRepresentative2ApprovalDate());

        table.setSpacingAfter(6f);
        doc.add(table);
    }

    /**
     * Blank customer form: a header row plus one row of cells that print empty, because
     * addValueCell keeps blank text instead of turning it into a dash.
     */
    private static void addCustomerSignatureBlock(Document doc) throws DocumentException {
        Paragraph title = new Paragraph("Customer Signature", FONT_STAGE);
        title.setSpacingBefore(10f);
        title.setSpacingAfter(6f);
        doc.add(title);

        PdfPTable table = new PdfPTable(new float[]{25f, 40f, 15f, 20f});
        table.setWidthPercentage(100f);
        addHeaderCell(table, "Customer Name");
        addHeaderCell(table, "Signature");
        addHeaderCell(table, "Date");
        addHeaderCell(table, "Comment");

        addValueCell(table, " ");
        // Two line breaks count as blank text, so they pass through unchanged and make the
        // signature cell roughly three text lines tall.
        addValueCell(table, "\n\n");
        addValueCell(table, " ");
        addValueCell(table, " ");
        doc.add(table);
    }

    /**
     * Returns without output when there are no images. Otherwise it lays the images out three per
     * row, each cell holding the scaled image or a small message when the stored file cannot be
     * found or loaded.
     */
    private static void addD2PhotoGallery(Document doc, EightD model) throws DocumentException {
        List<EightDImage> images = model.getImages();
        if (images == null || images.isEmpty()) {
            return;
        }

        Paragraph galleryTitle = new Paragraph("Photo Gallery", FONT_LABEL);
        galleryTitle.setSpacingAfter(3f);
        doc.add(galleryTitle);

        PdfPTable gallery = new PdfPTable(3);
        gallery.setWidthPercentage(100f);
        gallery.setSpacingAfter(6f);

        for (EightDImage imageRow : images) {
            PdfPCell cell = new PdfPCell();
            cell.setPadding(4f);
            cell.setMinimumHeight(150f);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);

            try {
                // A null image row is passed on as a null path. A null result, a path that does
                // not exist, or a directory all print Image not found.
                File file = EightDImageStorage.resolveStoredFile(imageRow == null ? null : imageRow.getPath());
                if (file == null || !file.exists() || !file.isFile()) {
                    cell.addElement(new Paragraph("Image not found", FONT_SMALL));
                } else {
                    Image image = Image.getInstance(file.getAbsolutePath());
                    // The image is fitted within 300 × 170 pt, keeping its aspect ratio, while the
                    // cell's 150 pt minimum height keeps rows even when images are small or
                    // missing.
                    image.scaleToFit(300f, 170f);
                    image.setAlignment(Image.ALIGN_CENTER);
                    cell.addElement(image);
                }
            } catch (Exception ex) {
                cell.addElement(new Paragraph("Invalid image", FONT_SMALL));
            }

            gallery.addCell(cell);
        }

        // PdfPTable only writes completed rows, so the last row is padded with blank cells.
        // Example: 4 images leave a remainder of 1, so i runs from 1 to 2 and adds 2 blank cells.
        int remainder = images.size() % 3;
        if (remainder != 0) {
            for (int i = remainder; i < 3; i++) {
                gallery.addCell(new PdfPCell(new Phrase(" ")));
            }
        }

        doc.add(gallery);
    }

    /**
     * Adds one difference row of three cells: the row label, then the contrast and change text,
     * each falling back to a dash.
     */
    private static void addDiffRow(PdfPTable table, String rowName, String contrast, String change) {
        addValueCell(table, rowName);
        addValueCell(table, nz(contrast, "-"));
        addValueCell(table, nz(change, "-"));
    }

    /**
     * The signature cell gets a single space, which addValueCell keeps blank rather than showing a
     * dash.
     */
    private static void addApprovalRow(PdfPTable table, String role, String name, LocalDate date) {
        addValueCell(table, role);
        addValueCell(table, nz(name, "-"));
        addValueCell(table, formatDate(date));
        addValueCell(table, " ");
    }

    /**
     * Checks the twelve D7 document flags in a fixed order and returns labels only for the checked
     * ones, each followed by its date. The order of these calls sets the printed order.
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

    private static void appendChecklist(List<String> out, boolean checked, String label, LocalDate date) {
        if (!checked) {
            return;
        }
        // A missing date shows as a dash, so a checked Drawing with no date becomes Drawing (-).
        out.add(label + " (" + formatDate(date) + ")");
    }

    /**
     * Stage heading in the 14 pt font, with 8 pt of space before and 4 pt after.
     */
    private static void addStageTitle(Document doc, String title) throws DocumentException {
        Paragraph heading = new Paragraph(title, FONT_STAGE);
        heading.setSpacingBefore(8f);
        heading.setSpacingAfter(4f);
        doc.add(heading);
    }

    /**
     * Centered bold cell with a fixed background color. Null text becomes an empty string here,
     * not a dash.
     */
    private static void addHeaderCell(PdfPTable table, String text) {
        PdfPCell cell = new PdfPCell(new Phrase(nz(text, ""), FONT_LABEL));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(4f);
        cell.setBackgroundColor(new Color(236, 239, 241));
        table.addCell(cell);
    }

    private static void addValueCell(PdfPTable table, String text) {
        // Null renders as "-". Blank text is kept as it is, so the placeholder cells of the
        // customer and approval forms print blank.
        PdfPCell cell = new PdfPCell(new Phrase(text != null && text.isBlank() ? text : nz(text, "-"), FONT_TEXT));
        // Top alignment keeps cells of different heights in one row aligned at their first line.
        cell.setPadding(4f);
        cell.setVerticalAlignment(Element.ALIGN_TOP);
        table.addCell(cell);
    }

    /**
     * One cell spanning colspan columns. Callers pass the table's column count, so the row is
     * complete and the placeholder text spans the full width.
     */
    private static void addEmptyRow(PdfPTable table, int colspan, String text) {
        PdfPCell cell = new PdfPCell(new Phrase(text, FONT_TEXT));
        cell.setColspan(colspan);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPadding(6f);
        table.addCell(cell);
    }

    /**
     * Appends two cells, a right-aligned bold label and its value, so each call fills half of a
     * four-column row. A null key prints empty, and a null or blank value prints a dash.
     */
    private static void addKeyValue(PdfPTable table, String key, String value) {
        PdfPCell keyCell = new PdfPCell(new Phrase(nz(key, ""), FONT_LABEL));
        keyCell.setPadding(4f);
        keyCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        keyCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(keyCell);

        PdfPCell valueCell = new PdfPCell(new Phrase(nz(value, "-"), FONT_TEXT));
        valueCell.setPadding(4f);
        valueCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        table.addCell(valueCell);
    }

    /**
     * Returns a dash for a null list, an index outside the list, or a null or blank entry. This
     * lets callers iterate past the end of the shorter lists.
     */
    private static String valueAt(List<String> values, int index) {
        if (values == null || index < 0 || index >= values.size()) {
            return "-";
        }
        return nz(values.get(index), "-");
    }

    /**
     * Longest size among the given lists, skipping null ones. It returns 0 when all are null or
     * empty, which callers treat as the empty-row case.
     */
    @SafeVarargs
    private static int maxSize(List<String>... lists) {
        int max = 0;
        if (lists == null) {
            return 0;
        }
        for (List<String> list : lists) {
            if (list != null && list.size() > max) {
                max = list.size();
            }
        }
        return max;
    }

    /**
     * Returns the chosen list itself, not a copy, or an immutable empty list when neither list has
     * a non-blank entry.
     */
    private static List<String> preferredCauses(List<String> primary, List<String> fallback) {
        if (hasContent(primary)) {
            return primary;
        }
        if (hasContent(fallback)) {
            return fallback;
        }
        return List.of();
    }

    /**
     * A list holding only null or blank strings counts as having no content, so a primary list of
     * ["", null] lets the fallback win.
     */
    private static boolean hasContent(List<String> values) {
        if (values == null || values.isEmpty()) {
            return false;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null dates print as a dash, matching the placeholder nz uses for missing text.
     */
    private static String formatDate(LocalDate date) {
        return date == null ? "-" : DATE_FMT.format(date);
    }

    /**
     * Adds a flat 16 pt per row to a base height, and treats a negative count as zero. Example:
     * base 180 with 3 rows gives 228 pt.
     */
    private static float estimateRowsHeight(int rowCount, float base) {
        return base + (Math.max(0, rowCount) * 16f);
    }

    /**
     * getVerticalPosition(true) gives the y coordinate of the next line, measured up from the page
     * bottom. A new page starts when less than requiredHeight remains above the bottom margin:
     * with a 28 pt margin and 300 pt required, any position below 328 forces a break.
     */
    private static void ensureSectionSpace(Document doc, PdfWriter writer, float requiredHeight) {
        float currentY = writer.getVerticalPosition(true);
        if (currentY < doc.bottomMargin() + requiredHeight) {
            doc.newPage();
        }
    }

    /**
     * Trims as well as defaulting: "  ABC " returns ABC, while null, empty or whitespace-only
     * input returns the fallback.
     */
    private static String nz(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * Returns the trimmed first value that is neither null nor blank, or an empty string when
     * there is none. addTitle passes a non-blank literal last, so its title never ends empty.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }
}
