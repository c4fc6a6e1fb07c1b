/*
 * Renders a PFMEA model as a landscape A2 PDF made of three stacked sections: a title block with
 * an optional logo, a six-column planning header, and a failure-chain table. generatePfmeaPdf
 * checks its arguments, creates the parent directory, binds a PdfWriter, and then calls the three
 * section builders in that order. Each failure-chain column names its data as getter strings that
 * readValue and readInt resolve by reflection per row, and a getter that is missing or fails gives
 * "-". A column is dropped when every row gives "-", except RPN and PFMEA Action Priority, which
 * are always shown.
 */
package com.velletor.fmea;

import com.velletor.pdf.PdfAssets;

import java.awt.Color;
import java.io.File;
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
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPTable;
import org.openpdf.text.pdf.PdfWriter;

public final class PfmeaPdfGenerator {
  /**
   * Relative width weight, not points, given to each rotated S/O/D column; PdfPTable scales all
   * weights to the locked total width.
   */
  private static final float VERTICAL_HEADER_WIDTH = 0.45f;

  private PfmeaPdfGenerator() {
  }

  /**
   * Passes a null logo path to the three-argument overload.
   */
  public static void generatePfmeaPdf(Pfmea model, Path targetPath) throws IOException, DocumentException {
    generatePfmeaPdf(model, targetPath, null);
  }

  /**
   * Both the model and the target path must be non-null, otherwise an IllegalArgumentException is
   * thrown before any file is touched.
   */
  public static void generatePfmeaPdf(Pfmea model, Path targetPath, Path logoPath) throws IOException, DocumentException {
    if (model == null) {
      throw new IllegalArgumentException("PFMEA model is null");
    }
    if (targetPath == null) {
      throw new IllegalArgumentException("Target path is null");
    }
    // getParent is null for a bare file name, so no directory is created and the file is resolved
    // against the working directory.
    if (targetPath.getParent() != null) {
      File parent = targetPath.getParent().toFile();
      // exists is checked first because mkdirs returns false for a directory that is already
      // there, which would wrongly raise the exception.
      if (!parent.exists() && !parent.mkdirs()) {
        throw new IllegalStateException("Cannot create directories for " + parent.getAbsolutePath());
      }
    }

    // A2 turned to landscape with 24pt margins on every side; the failure-chain table takes its
    // width from this page.
    Document document = new Document(PageSize.A2.rotate(), 24f, 24f, 24f, 24f);
    try (FileOutputStream out = new FileOutputStream(targetPath.toFile())) {
      // The writer has to be bound to the document before open, otherwise nothing reaches the
      // stream.
      PdfWriter.getInstance(document, out);
      document.open();

      addTitleAndMetadata(document, model, logoPath);
      addHeaderSection(document, model);
      addRowsSection(document, model);

      // Closing the document inside the try block writes the PDF trailer while the
      // FileOutputStream is still open; the stream is closed afterwards by try-with-resources.
      document.close();
    }
  }

  private static void addTitleAndMetadata(Document doc, Pfmea model, Path logoPath) throws DocumentException {
    // A blank or null subject falls back to "PFMEA", which gives the title "PFMEA for PFMEA".
    String subject = "PFMEA for " + nz(model.getPfmeaSubject(), "PFMEA");
    Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 18);
    Paragraph title = new Paragraph(subject, titleFont);
    title.setSpacingAfter(6f);
    title.setAlignment(Element.ALIGN_LEFT);

    String metaLine = "PFMEA ID: " + nz(model.getPfmeaIdNumber(), "N/A")
        + "   Rev.: " + nz(resolveRevisionForDisplay(model), "N/A")
        + "   Confidentiality: " + (model.getConfidentialityLevel() == null
            ? "N/A" : model.getConfidentialityLevel().toString());
    Font metaFont = FontFactory.getFont(FontFactory.HELVETICA, 10);
    Paragraph meta = new Paragraph(metaLine, metaFont);
    meta.setSpacingAfter(0f);

    // Weights 1 : 0.35 give the text cell about 74% of the width (1 / 1.35) and the logo cell the
    // rest.
    PdfPTable header = new PdfPTable(new float[] { 1f, 0.35f });
    header.setWidthPercentage(100f);
    PdfPCell textCell = new PdfPCell();
    textCell.setBorder(Rectangle.NO_BORDER);
    textCell.setPadding(0f);
    textCell.addElement(title);
    textCell.addElement(meta);
    header.addCell(textCell);

    PdfPCell logoCell = new PdfPCell();
    logoCell.setBorder(Rectangle.NO_BORDER);
    logoCell.setPadding(0f);
    logoCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
    logoCell.setVerticalAlignment(Element.ALIGN_TOP);
    // The logo cell is added even when no logo loads, so the row always has both of its cells and
    // is rendered.
    Image logo = PdfAssets.loadLogo(logoPath);
    if (logo != null) {
      // scaleToFit keeps the aspect ratio inside a 140 by 70 point box.
      logo.scaleToFit(140f, 70f);
      logo.setAlignment(Image.RIGHT);
      logoCell.addElement(logo);
    }
    header.addCell(logoCell);
    header.setSpacingAfter(10f);
    doc.add(header);
  }

  private static void addHeaderSection(Document doc, Pfmea model) throws DocumentException {
    // Three label/value pairs per row, with each value column twice as wide as its label.
    PdfPTable table = new PdfPTable(new float[] { 8f, 16f, 8f, 16f, 8f, 16f });
    // The width is taken from A3 landscape rather than the current A2 page: 1190.55 - 48 =
    // 1142.55pt, against 1635.78pt available on A2, so the header fills about 70% of the line and
    // stays on the left.
    float headerWidth = PageSize.A3.rotate().getWidth() - doc.leftMargin() - doc.rightMargin();
    table.setTotalWidth(headerWidth);
    table.setLockedWidth(true);
    table.setHorizontalAlignment(Element.ALIGN_LEFT);

    addHeaderRow(table,
        "Company Name", nz(model.getCompanyName(), "-"),
        "Plant Location", nz(model.getPlantLocation(), "-"),
        "Customer", nz(model.getCustomerName(), "-"));

    addHeaderRow(table,
        "Model Year/Platform", nz(model.getModelYearPlatform(), "-"),
        "Subject", nz(model.getPfmeaSubject(), "-"),
        "Process Responsibility", nz(model.getProcessResponsibility(), "-"));

    addHeaderRow(table,
        "Start Date", formatDate(model.getPfmeaStartDate()),
        "Last Revision", formatDate(model.getPfmeaLastRevisionDate()),
        "Core Team", nz(model.getCrossFunctionalTeam(), "-"));

    addHeaderRow(table,
        "PFMEA ID", nz(model.getPfmeaIdNumber(), "-"),
        "Revision", nz(resolveRevisionForDisplay(model), "-"),
        "Confidentiality",
        model.getConfidentialityLevel() == null ? "-" : model.getConfidentialityLevel().toString());

    // The caption is added before the table even though the table is built first, so it appears
    // above it.
    Paragraph caption = new Paragraph("Planning and Preparation", smallBold());
    caption.setSpacingBefore(4f);
    caption.setSpacingAfter(6f);
    doc.add(caption);

    doc.add(table);
  }

  /**
   * Exactly six cells per call, so each call fills one row of the six-column table.
   */
  private static void addHeaderRow(PdfPTable table, String key1, String value1, String key2, String value2, String key3,
      String value3) {
    table.addCell(labelCell(key1));
    table.addCell(valueCell(value1));
    table.addCell(labelCell(key2));
    table.addCell(valueCell(value2));
    table.addCell(labelCell(key3));
    table.addCell(valueCell(value3));
  }

  private static void addRowsSection(Document doc, Pfmea model) throws DocumentException {
    // The order of this catalog is the left-to-right column order. Getters listed after the first
    // are fallbacks that are tried only when an earlier one gives nothing usable.
    List<ColumnSpec> catalog = List.of(
        new ColumnSpec("Issue Number", 0.9f, "getIssueNumber"),
        new ColumnSpec("History / Change Authorization (as applicable)", 1.6f, "getChangeAuthorization"),
        new ColumnSpec("1. Next Higher Level", 1.3f, "getNextHigherLevelText", "getNextHigherLevel"),
        new ColumnSpec("2. Focus Element", 1.3f, "getFocusElementText", "getFocusElement"),
        new ColumnSpec("3. Next Lower Level or Parameter", 1.4f,
            "getNextLowerLevelOrParameterText", "getNextLowerLevelOrParameter"),
        new ColumnSpec("1. Next Higher Level Function and Requirement", 1.5f, "getNextHigherLevelFunction"),
        new ColumnSpec("2. Focus Element Function and Requirement", 1.5f, "getFocusElementFunctionRequirement"),
        new ColumnSpec("3. Next Lower Level Function and Requirement or Parameter", 1.6f,
            "getNextLowerLevelFunctionRequirementOrParameter"),
        new ColumnSpec("1. Failure Effects to the Next Higher Level Element and/or End User", 1.7f, "getFailureEffect"),
        new ColumnSpec("Severity (S)", 0.8f, "getSeverity"),
        new ColumnSpec("2. Failure Mode of the Focus Element", 1.5f, "getFailureMode"),
        new ColumnSpec("3. Failure Cause of the Next Lower Element or Parameter", 1.6f, "getFailureCause"),
        new ColumnSpec("Current Prevention Control of Failure Cause", 1.4f, "getPreventionControl"),
        new ColumnSpec("Occurrence (O)", 0.8f, "getOccurrence"),
        new ColumnSpec("Current Detection Control of Failure Cause or Mode", 1.4f, "getDetectionControl"),
        new ColumnSpec("Detection (D)", 0.8f, "getDetection"),
        new ColumnSpec("PFMEA Action Priority", 0.9f, "getActionPriority"),
        new ColumnSpec("RPN", 0.9f, "getRpn"),
        new ColumnSpec("Filter Code", 0.9f, "getFilterCode"),
        new ColumnSpec("Preventive Action", 1.3f, "getPreventiveAction"),
        new ColumnSpec("Detection Action", 1.3f, "getDetectionAction"),
        new ColumnSpec("Responsible Person", 1.0f, "getResponsiblePerson"),
        new ColumnSpec("Target Date", 0.9f, "getTargetCompletionDate"),
        new ColumnSpec("Status", 0.9f, "getStatus"),
        new ColumnSpec("Action Taken with Pointer to Evidence", 1.6f, "getActionTakenEvidence"),
        new ColumnSpec("Completion Date", 0.9f, "getCompletionDate"),
        new ColumnSpec("Current Severity (S)", 0.8f, "getCurrentSeverity"),
        new ColumnSpec("Current Occurrence (O)", 0.8f, "getCurrentOccurrence"),
        new ColumnSpec("Current Detection (D)", 0.8f, "getCurrentDetection"),
        new ColumnSpec("Current Action Priority", 0.9f, "getCurrentActionPriority"),
        new ColumnSpec("Remarks", 1.2f, "getRemarks"));

    List<ColumnSpec> active = new ArrayList<>();
    for (ColumnSpec spec : catalog) {
      // RPN is computed from S, O and D rather than read, so it bypasses the data check. Together
      // with the Action Priority column, this means at least two columns are always active.
      if (hasAnyData(model.getFailureChains(), spec) || "RPN".equals(spec.title)
          || "PFMEA Action Priority".equals(spec.title)) {
        active.add(spec);
      }
    }

    // Because active always contains RPN and PFMEA Action Priority, in practice only an empty
    // failure-chain list reaches this message.
    if (active.isEmpty() || model.getFailureChains().isEmpty()) {
      Paragraph empty = new Paragraph("No PFMEA rows available.", small());
      empty.setSpacingBefore(8f);
      doc.add(empty);
      return;
    }

    PdfPTable table = new PdfPTable(active.size());
    boolean[] verticalFlags = new boolean[active.size()];
    float[] widths = new float[active.size()];
    float reclaimed = 0f;
    int adjustableCount = 0;
    // Example: Severity has weight 0.8, so it gets 0.45 and adds 0.35 to reclaimed. If all six
    // S/O/D columns are active, reclaimed is 2.1, and with 25 other columns each of them grows by
    // 0.084.
    for (int i = 0; i < active.size(); i++) {
      ColumnSpec spec = active.get(i);
      boolean vertical = isVerticalHeader(spec.title);
      verticalFlags[i] = vertical;
      if (vertical) {
        widths[i] = VERTICAL_HEADER_WIDTH;
        float diff = spec.weight - VERTICAL_HEADER_WIDTH;
        if (diff > 0f) {
          reclaimed += diff;
        }
      } else {
        widths[i] = spec.weight;
        adjustableCount++;
      }
    }
    // Width saved by the narrow rotated columns is shared among the others
    if (reclaimed > 0f && adjustableCount > 0) {
      float bonus = reclaimed / adjustableCount;
      for (int i = 0; i < widths.length; i++) {
        if (!verticalFlags[i]) {
          widths[i] += bonus;
        }
      }
    }
    table.setWidths(widths);
    // Unlike the planning header, this table spans the full A2 content width.
    float availableWidth = doc.getPageSize().getWidth() - doc.leftMargin() - doc.rightMargin();
    table.setTotalWidth(availableWidth);
    table.setLockedWidth(true);

    // PdfPTable fills cells row by row, so these active.size() header cells form exactly the first
    // row.
    for (int i = 0; i < active.size(); i++) {
      ColumnSpec spec = active.get(i);
      addHeaderCell(table, spec.title, verticalFlags[i]);
    }

    int rowIndex = 0;
    for (PfmeaRow row : model.getFailureChains()) {
      // The post-increment makes the second, fourth and later even-numbered rows the shaded ones.
      boolean zebra = rowIndex++ % 2 == 1;
      // S, O and D are read once per row for the RPN; readInt gives -1 when a value is missing or
      // cannot be parsed.
      int sev = readInt(row, "getSeverity");
      int occ = readInt(row, "getOccurrence");
      int det = readInt(row, "getDetection");

      for (ColumnSpec c : active) {
        String val;
        if ("RPN".equals(c.title)) {
          // Example: S=7, O=4, D=3 gives 84; if any factor is zero or -1, the cell shows "-".
          int rpn = (sev > 0 && occ > 0 && det > 0) ? sev * occ * det : -1;
          val = (rpn > 0) ? Integer.toString(rpn) : "-";
        } else {
          val = readValue(row, c.getters);
        }
        // nz also turns a blank value into "-", which readValue alone does not do for a value
        // produced by getValue.
        PdfPCell cell = new PdfPCell(noBreakPhrase(nz(val, "-"), small()));
        styleDataCell(cell, zebra);
        // The colour is set after styleDataCell, so an Action Priority colour replaces the zebra
        // grey on that cell.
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

  private static void addHeaderCell(PdfPTable table, String text, boolean vertical) {
    PdfPCell cell = new PdfPCell(noBreakPhrase(nz(text, ""), smallBold()));
    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    // Titles with no mapped colour fall back to HEADER_DEFAULT, so every header cell is filled.
    Color bg = FmeaExportColors.headerBackgroundForTitle(text);
    cell.setBackgroundColor(bg != null ? bg : FmeaExportColors.HEADER_DEFAULT);
    if (vertical) {
      // Rotated text runs along the narrow 0.45-weight column, and the extra padding keeps it off
      // the borders.
      cell.setRotation(90);
      cell.setPadding(6f);
    }
    // Using the ascender and descender metrics places the text by its real glyph height, so it
    // centres vertically.
    cell.setUseAscender(true);
    cell.setUseDescender(true);
    table.addCell(cell);
  }

  private static PdfPCell labelCell(String text) {
    PdfPCell c = new PdfPCell(noBreakPhrase(nz(text, ""), smallBold()));
    c.setHorizontalAlignment(Element.ALIGN_RIGHT);
    c.setVerticalAlignment(Element.ALIGN_MIDDLE);
    c.setUseAscender(true);
    c.setUseDescender(true);
    return c;
  }

  private static boolean isVerticalHeader(String title) {
    return VERTICAL_HEADERS.contains(title);
  }

  /**
   * Entries must match the catalog titles character for character, or the column keeps its normal
   * width and horizontal text.
   */
  private static final Set<String> VERTICAL_HEADERS = Set.of(
      "Severity (S)",
      "Occurrence (O)",
      "Detection (D)",
      "Current Severity (S)",
      "Current Occurrence (O)",
      "Current Detection (D)");

  private static PdfPCell valueCell(String text) {
    PdfPCell c = new PdfPCell(noBreakPhrase(nz(text, ""), small()));
    c.setHorizontalAlignment(Element.ALIGN_LEFT);
    c.setVerticalAlignment(Element.ALIGN_MIDDLE);
    c.setUseAscender(true);
    c.setUseDescender(true);
    return c;
  }

  /**
   * The latest approved revision's number wins when it is non-blank after trimming; otherwise the
   * trimmed pfmeaRevision is used. An empty result is turned into "N/A" or "-" by the caller's nz.
   */
  private static String resolveRevisionForDisplay(Pfmea model) {
    if (model == null) {
      return "";
    }
    return model.latestApprovedRevision()
        .map(entry -> {
          String code = entry.getRevisionNumber();
          return code != null ? code.trim() : "";
        })
        .filter(code -> !code.isEmpty())
        .orElseGet(() -> {
          String code = model.getPfmeaRevision();
          return code != null ? code.trim() : "";
        });
  }

  private static String formatDate(LocalDate date) {
    if (date == null) {
      return "-";
    }
    // Gives the yyyy-MM-dd form.
    return DateTimeFormatter.ISO_LOCAL_DATE.format(date);
  }

  /**
   * Values are returned trimmed, and whitespace-only input counts as missing, so "  " gives the
   * fallback.
   */
  private static String nz(String value, String fallback) {
    if (value == null) {
      return fallback;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? fallback : trimmed;
  }

  /**
   * A font object is requested from FontFactory on every call.
   */
  private static Font small() {
    return FontFactory.getFont(FontFactory.HELVETICA, 8f);
  }

  private static Font smallBold() {
    return FontFactory.getFont(FontFactory.HELVETICA_BOLD, 8f);
  }

  private static final class ColumnSpec {
    final String title;
    final float weight;
    final String[] getters;

    /**
     * A weight of zero or below becomes 1. getters is stored as given, in lookup order.
     */
    ColumnSpec(String title, float weight, String... getters) {
      this.title = title;
      this.weight = weight > 0 ? weight : 1f;
      this.getters = getters;
    }
  }

  /**
   * Tries each getter in order; a null result or any exception moves on to the next one. A
   * non-null value is formatted by the first rule that applies: date, status label, its own
   * getValue, the first non-blank named accessor, enum name, then toString. If every getter fails,
   * the result is "-".
   */
  private static String readValue(Object source, String... getterNames) {
    if (source == null)
      return "-";
    for (String name : getterNames) {
      try {
        Method m = source.getClass().getMethod(name);
        Object v = m.invoke(source);
        if (v == null)
          continue;
        if (v instanceof LocalDate date) {
          return formatDate(date);
        }
        // The status check runs before the getValue probe, so a status is shown with its readable
        // label.
        if (v instanceof PfmeaRow.PfmeaStatus status) {
          return formatStatus(status);
        }
        try {
          Method mv = v.getClass().getMethod("getValue");
          Object vv = mv.invoke(v);
          // Once getValue exists, its result is final: a null gives "-" without trying later
          // getters.
          return vv == null ? "-" : vv.toString();
        } catch (NoSuchMethodException e) {
          // Each accessor that is absent is skipped, and the first one giving non-blank text wins.
          for (String accessor : new String[] {
              "getActionPriority", "getPfmeaStatus", "getLabel", "getDescription", "getDisplayName" }) {
            try {
              Method ma = v.getClass().getMethod(accessor);
              Object vv = ma.invoke(v);
              if (vv != null) {
                String text = vv.toString();
                if (text != null && !text.trim().isEmpty()) {
                  return text.trim();
                }
              }
            } catch (NoSuchMethodException ignored) {
            }
          }
          if (v instanceof Enum<?>) {
            if (v instanceof PfmeaRow.PfmeaStatus status) {
              return formatStatus(status);
            }
            // Underscores become spaces, so a constant A_B is shown as "A B".
            String enumName = ((Enum<?>) v).name();
            if (enumName != null && !enumName.isBlank()) {
              return enumName.replace('_', ' ').trim();
            }
          }
          String s = v.toString();
          if (s != null && !s.trim().isEmpty()) {
            return s.trim();
          }
        }
      } catch (Exception ignored) {
      }
    }
    return "-";
  }

  /**
   * Used for S, O and D. A getValue result is parsed first; if getValue returns null, the value
   * itself is used. A Number is truncated by intValue, so 7.9 becomes 7. Anything else is parsed
   * from toString, and a NumberFormatException moves on to the next getter. The result is -1 when
   * none works.
   */
  private static int readInt(Object source, String... getterNames) {
    if (source == null)
      return -1;
    for (String name : getterNames) {
      try {
        Method m = source.getClass().getMethod(name);
        Object v = m.invoke(source);
        if (v == null)
          continue;
        try {
          Method mv = v.getClass().getMethod("getValue");
          Object vv = mv.invoke(v);
          if (vv != null)
            return Integer.parseInt(vv.toString());
        } catch (NoSuchMethodException ignored) {
        }
        if (v instanceof Number number) {
          return number.intValue();
        }
        return Integer.parseInt(v.toString());
      } catch (Exception ignored) {
      }
    }
    return -1;
  }

  /**
   * Stops at the first row with real data. A column whose values are all literally "-" counts as
   * empty and is hidden.
   */
  private static boolean hasAnyData(Iterable<PfmeaRow> rows, ColumnSpec spec) {
    for (PfmeaRow r : rows) {
      if (!"-".equals(readValue(r, spec.getters)))
        return true;
    }
    return false;
  }

  private static void styleDataCell(PdfPCell cell, boolean zebra) {
    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setPadding(3f);
    cell.setBorderWidth(0.5f);
    cell.setUseAscender(true);
    cell.setUseDescender(true);
    // A grey level of 0.95 is close to white, so shading stays light behind the text.
    if (zebra)
      cell.setGrayFill(0.95f);
  }

  /**
   * Only the two Action Priority columns are coloured; any other title, or a null row, gives null
   * and keeps the normal fill.
   */
  private static Color apBackgroundFor(PfmeaRow row, String columnTitle) {
    if (row == null || columnTitle == null) {
      return null;
    }
    return switch (columnTitle) {
      case "PFMEA Action Priority" -> FmeaExportColors.apBackgroundForPriority(row.getActionPriority());
      case "Current Action Priority" -> FmeaExportColors.apBackgroundForPriority(row.getCurrentActionPriority());
      default -> null;
    };
  }

  // Lines may only wrap at whitespace, never inside a word
  private static final SplitCharacter NO_WORD_BREAK = (start, current, end, chars, chunks) ->
      chars != null && chars.length != 0 && current < chars.length && Character.isWhitespace(chars[current]);

  /**
   * Every header, label, value and data cell is built through this method, so all of them share
   * the whitespace-only wrapping rule. A null value becomes an empty chunk.
   */
  private static Phrase noBreakPhrase(String value, Font font) {
    Phrase phrase = new Phrase();
    Chunk chunk = new Chunk(value == null ? "" : value, font);
    chunk.setSplitCharacter(NO_WORD_BREAK);
    phrase.add(chunk);
    return phrase;
  }

  /**
   * The switch expression has no default, so it must cover every PfmeaStatus constant for this
   * code to compile.
   */
  private static String formatStatus(PfmeaRow.PfmeaStatus status) {
    if (status == null) {
      return "-";
    }
    return switch (status) {
      case OPEN -> "Open";
      case PENDING_DECISION -> "Pending decision";
      case PENDING_IMPLEMENTATION -> "Pending implementation";
      case COMPLETED -> "Completed";
      case NOT_IMPLEMENTED -> "Not implemented";
    };
  }
}
