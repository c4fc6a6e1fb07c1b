/*
 * Static helpers that build an APQP PDF report with OpenPDF: an A3 portrait document, a header
 * with title, subtitle and optional logo, section captions, full-width tables and uniformly styled
 * header, label and body cells. All text goes through displayText, so null or empty strings become
 * one space and cells keep a line of height. Cell text is placed in chunks that break only at
 * whitespace. Option lists are rendered as text marks such as "(X) Yes  ( ) No", with non-breaking
 * spaces inside each entry so a mark and its label wrap as a unit.
 */
package com.velletor.project;

import com.velletor.pdf.PdfAssets;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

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

final class ApqpPdfSupport {

    /**
     * Joins each mark to its option text. Character.isWhitespace is false for U+00A0, so
     * NO_WORD_BREAK never offers a break there.
     */
    private static final char NBSP = '\u00A0';

    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;

    // Lines may only break at whitespace, never inside a word.
    private static final SplitCharacter NO_WORD_BREAK = (start, current, end, cc, ck) -> {
        // Missing text or an index past its end offers no break point.
        if (cc == null || cc.length == 0 || current >= cc.length) {
            return false;
        }
        return Character.isWhitespace(cc[current]);
    };

    private ApqpPdfSupport() {
    }

    static Document newPortraitA3Document() {
        // 24-point margins on all four sides.
        return new Document(PageSize.A3, 24f, 24f, 24f, 24f);
    }

    static void addDocumentHeader(Document document,
                                  String title,
                                  String subtitle,
                                  Path logoPath) throws DocumentException {
        Paragraph titleParagraph = new Paragraph(displayText(title), titleFont());
        titleParagraph.setAlignment(Element.ALIGN_LEFT);
        titleParagraph.setSpacingAfter(6f);

        Paragraph subtitleParagraph = new Paragraph(displayText(subtitle), subtitleFont());
        subtitleParagraph.setSpacingAfter(0f);

        // The text column gets 1/1.35 of the width, about 74%, and the logo column gets the rest.
        PdfPTable header = new PdfPTable(new float[]{1f, 0.35f});
        header.setWidthPercentage(100f);

        PdfPCell textCell = new PdfPCell();
        textCell.setBorder(Rectangle.NO_BORDER);
        textCell.setPadding(0f);
        textCell.addElement(titleParagraph);
        textCell.addElement(subtitleParagraph);
        header.addCell(textCell);

        PdfPCell logoCell = new PdfPCell();
        logoCell.setBorder(Rectangle.NO_BORDER);
        logoCell.setPadding(0f);
        logoCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        logoCell.setVerticalAlignment(Element.ALIGN_TOP);
        // With no logo the right cell stays empty but is still added, because the two-column row
        // needs both cells to be emitted.
        Image logo = PdfAssets.loadLogo(logoPath);
        if (logo != null) {
            // Fits inside 140 by 70 points and keeps the image's aspect ratio.
            logo.scaleToFit(140f, 70f);
            logo.setAlignment(Element.ALIGN_RIGHT);
            logoCell.addElement(logo);
        }
        header.addCell(logoCell);

        header.setSpacingAfter(10f);
        document.add(header);
    }

    static void addSectionTitle(Document document, String title) throws DocumentException {
        Paragraph caption = new Paragraph(displayText(title), sectionFont());
        caption.setSpacingBefore(8f);
        caption.setSpacingAfter(5f);
        document.add(caption);
    }

    static PdfPTable table(float... widths) throws DocumentException {
        PdfPTable table = new PdfPTable(widths);
        table.setWidthPercentage(100f);
        table.setSpacingAfter(8f);
        return table;
    }

    static PdfPCell headerCell(String text) {
        PdfPCell cell = new PdfPCell(phrase(text, smallBold()));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(4f);
        // A gray level of 0.92, where 1 is white, gives header cells a light background.
        cell.setGrayFill(0.92f);
        // Padding is measured from the font's ascender and descender, so text is centred by its
        // real glyph height rather than by leading.
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        return cell;
    }

    static PdfPCell labelCell(String text) {
        PdfPCell cell = new PdfPCell(phrase(text, smallBold()));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(4f);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        return cell;
    }

    static PdfPCell bodyCell(String text) {
        return bodyCell(text, Element.ALIGN_LEFT);
    }

    static PdfPCell centeredBodyCell(String text) {
        return bodyCell(text, Element.ALIGN_CENTER);
    }

    static PdfPCell bodyCell(String text, int horizontalAlignment) {
        PdfPCell cell = new PdfPCell(phrase(text, small()));
        cell.setHorizontalAlignment(horizontalAlignment);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPadding(4f);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        return cell;
    }

    static PdfPCell blankBodyCell() {
        // A space rather than an empty string, so the blank cell still gets one text line of
        // height.
        return bodyCell(" ");
    }

    static PdfPTable blankApprovalsTable(int rowCount) throws DocumentException {
        PdfPTable table = table(2f, 2f, 1.2f);
        table.addCell(headerCell("Team Member"));
        table.addCell(headerCell("Title"));
        table.addCell(headerCell("Date"));
        // Zero or negative counts still produce one blank row under the header; for example, 0
        // gives the header plus one empty row.
        int safeRowCount = Math.max(rowCount, 1);
        for (int index = 0; index < safeRowCount; index++) {
            table.addCell(blankBodyCell());
            table.addCell(blankBodyCell());
            table.addCell(blankBodyCell());
        }
        return table;
    }

    static String formatDate(LocalDate date) {
        // Uses yyyy-MM-dd form. Null yields an empty string, not the single space that displayText
        // produces.
        return date == null ? "" : DATE_FMT.format(date);
    }

    static String displayText(String value) {
        // Only null or empty input becomes " ". Whitespace-only input is returned unchanged.
        return Objects.toString(value, "").isEmpty() ? " " : Objects.toString(value, "");
    }

    static String normalizedSelection(String value, List<String> options) {
        if (options == null || options.isEmpty()) {
            return Objects.toString(value, "");
        }
        String current = Objects.toString(value, "");
        // A value that is not among the options, including null read as "", falls back to the
        // first option. For example, with options [Yes, No] the value "maybe" gives "Yes".
        return options.contains(current) ? current : options.get(0);
    }

    static String radioOptions(List<String> options, String selectedValue) {
        return optionGroup(options, selectedValue, true, 0);
    }

    static String radioOptions(List<String> options, String selectedValue, int itemsPerLine) {
        return optionGroup(options, selectedValue, true, itemsPerLine);
    }

    static String checkboxOptions(List<String> options, String selectedValue) {
        return optionGroup(options, selectedValue, false, 0);
    }

    static String checkboxOptions(List<String> options, String selectedValue, int itemsPerLine) {
        return optionGroup(options, selectedValue, false, itemsPerLine);
    }

    static String radioMark(boolean selected) {
        return selected ? "(X)" : "( )";
    }

    static String checkboxMark(boolean selected) {
        return selected ? "[X]" : "[ ]";
    }

    private static String optionGroup(List<String> options,
                                      String selectedValue,
                                      boolean radio,
                                      int itemsPerLine) {
        if (options == null || options.isEmpty()) {
            return " ";
        }
        String selected = normalizedSelection(selectedValue, options);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < options.size(); index++) {
            if (index > 0) {
                // An itemsPerLine of zero or less keeps every option on one line with two spaces
                // between them. A positive n starts a new line before every nth item, so five
                // options with n = 2 form lines of 2, 2 and 1.
                if (itemsPerLine > 0 && index % itemsPerLine == 0) {
                    builder.append('\n');
                } else {
                    builder.append("  ");
                }
            }
            String option = Objects.toString(options.get(index), "");
            // Compared after null options are read as "", so at most the entries equal to the
            // normalized selection get the filled mark.
            boolean marked = Objects.equals(option, selected);
            builder.append(radio ? radioMark(marked) : checkboxMark(marked));
            builder.append(NBSP);
            // Spaces inside the option become non-breaking, so "Not applicable" wraps only as a
            // whole.
            builder.append(option.replace(' ', NBSP));
        }
        return displayText(builder.toString());
    }

    private static Phrase phrase(String value, Font font) {
        Phrase phrase = new Phrase();
        Chunk chunk = new Chunk(displayText(value), font);
        // Wrapping is offered only at whitespace chunks, which together with the NBSP joins keeps
        // words and option entries together.
        chunk.setSplitCharacter(NO_WORD_BREAK);
        phrase.add(chunk);
        return phrase;
    }

    private static Font titleFont() {
        return FontFactory.getFont(FontFactory.HELVETICA_BOLD, 18f);
    }

    private static Font subtitleFont() {
        return FontFactory.getFont(FontFactory.HELVETICA, 10f);
    }

    private static Font sectionFont() {
        return FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10f);
    }

    /**
     * Body text is 8 points. smallBold uses the same size so label, header and body cells have
     * matching line heights.
     */
    private static Font small() {
        return FontFactory.getFont(FontFactory.HELVETICA, 8f);
    }

    private static Font smallBold() {
        return FontFactory.getFont(FontFactory.HELVETICA_BOLD, 8f);
    }
}
