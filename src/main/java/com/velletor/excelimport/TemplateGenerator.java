/*
 * Builds an .xlsx workbook with one sheet per schema and writes it to the target path, creating
 * missing parent directories first. Each sheet has the field names as its header row in schema
 * order, plus an optional second row of the schema's sample values. A null target or schema list
 * returns without writing anything.
 */
package com.velletor.excelimport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes import templates for each schema.
 */
public final class TemplateGenerator {

  private TemplateGenerator() {}

  public static void writeTemplate(Path target, List<ImportSchema<?>> schemas) throws IOException {
    if (target == null || schemas == null) {
      return;
    }
    Path parent = target.getParent();
    if (parent != null && Files.notExists(parent)) {
      Files.createDirectories(parent);
    }
    try (Workbook workbook = new XSSFWorkbook()) {
      for (ImportSchema<?> schema : schemas) {
        // POI rejects a sheet name already used in the workbook, so the schemas' suggested names
        // must be distinct.
        Sheet sheet = workbook.createSheet(schema.getSuggestedSheetName());
        Row header = sheet.createRow(0);
        // After the header loop, c equals the number of header columns, which the autosize loop
        // below reuses.
        int c = 0;
        for (ImportField<?> f : schema.getFields()) {
          Cell cell = header.createCell(c++);
          cell.setCellValue(f.name());
        }
        List<String> sample = schema.templateSample();
        if (sample != null && !sample.isEmpty()) {
          Row sampleRow = sheet.createRow(1);
          // The sample row spans exactly the field count. For example, with 19 fields and 17
          // samples the last two cells are blank, and samples beyond the field count are dropped.
          for (int i = 0; i < schema.getFields().size(); i++) {
            Cell cell = sampleRow.createCell(i);
            if (i < sample.size()) {
              cell.setCellValue(sample.get(i));
            } else {
              cell.setCellValue("");
            }
          }
        }
        for (int i = 0; i < c; i++) {
          sheet.autoSizeColumn(i);
        }
      }
      // The workbook is written only after every sheet is built; by default the stream replaces
      // any existing file contents.
      try (OutputStream out = Files.newOutputStream(target)) {
        workbook.write(out);
      }
    }
  }
}
