/*
 * Imports an Excel workbook into a Project. importWorkbook reads each sheet through
 * ExcelWorkbookReader and picks a schema from the sheet name via ImportType and the registered
 * schemas. importSheet then maps every data row with RowMapper, either updating the entity found
 * by its natural key or attaching a new one. Each recognised sheet yields one ImportReport, and
 * sheets with unknown names are skipped without a report.
 */
package com.velletor.excelimport;

import com.velletor.excelimport.schemas.ControlPlanSchema;
import com.velletor.excelimport.schemas.DfmeaSchema;
import com.velletor.excelimport.schemas.PfmeaSchema;
import com.velletor.excelimport.schemas.ProcessTreeSchema;
import com.velletor.excelimport.schemas.ProductTreeSchema;
import com.velletor.project.Project;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Orchestrates Excel import: reading sheets, mapping rows, upserting, and reporting.
 */
public final class ImportService {
    private static final Logger LOG = Logger.getLogger(ImportService.class.getName());

    /**
     * Holds one schema per ImportType; registering a second schema for a type replaces the first.
     */
    private final Map<ImportType, ImportSchema<?>> schemas = new HashMap<>();

    public ImportService() {
        register(new ProductTreeSchema());
        register(new ProcessTreeSchema());
        register(new DfmeaSchema());
        register(new PfmeaSchema());
        register(new ControlPlanSchema());
    }

    private void register(ImportSchema<?> schema) {
        schemas.put(schema.getType(), schema);
    }

    public List<ImportReport> importWorkbook(Path file, Project project) throws IOException {
        List<ImportReport> reports = new ArrayList<>();
        // Exceptions from a sheet are caught inside the handler, so one failing sheet is logged
        // and reported without stopping the others.
        ExcelWorkbookReader.read(file, sheet -> {
            ImportType type = ImportType.fromSheetName(sheet.getSheetName());
            if (type == null) {
                return;
            }
            ImportSchema<?> schema = schemas.get(type);
            if (schema == null) {
                return;
            }
            try {
                reports.add(importSheet(sheet, project, schema));
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to import sheet " + sheet.getSheetName() + ": " + ex.getMessage(), ex);
                ImportReport failed = new ImportReport(type, sheet.getSheetName());
                // The failure report carries a single error at row 0 with an empty field.
                failed.addError(new ImportError(0, "", "Sheet import failed: " + ex.getMessage()));
                reports.add(failed);
            }
        });
        return reports;
    }

    private <T> ImportReport importSheet(Sheet sheet, Project project, ImportSchema<T> schema) {
        ImportReport report = new ImportReport(schema.getType(), sheet.getSheetName());
        List<RowData> rows = ExcelSheetReader.readRows(sheet);
        if (rows.isEmpty()) {
            return report;
        }
        // The first row is taken as the header row; a sheet with no rows gives a report with zero
        // counts.
        RowData headerRow = rows.get(0);
        List<String> headers = RowMapper.headerStrings(headerRow, headerRow.values().size());
        ColumnMapping mapping = ColumnMappingParser.autoMap(headers, schema);
        RowMapper<T> mapper = new RowMapper<>(schema);
        // i + 1 turns the list index into a 1-based row number, so the first data row is reported
        // as 2.
        for (int i = 1; i < rows.size(); i++) {
            RowData data = rows.get(i);
            if (isBlankRow(data)) {
                continue;
            }
            // Blank rows are not counted. Rows that later fail mapping are counted as read but add
            // neither created nor updated.
            report.incrementRead();
            ImportExtras extras = schema.newExtras();
            final T existing;
            // This first mapping builds a draft whose errors decide whether the row goes on and
            // whose entity and extras give the natural key.
            RowMappingResult<T> draft = mapper.map(data, mapping, i + 1, report);
            if (draft.hasErrors()) {
                continue;
            }
            String key = schema.naturalKey(draft.entity(), draft.extras());
            // A null or blank key never triggers a lookup, so such a row always creates a new
            // entity.
            Optional<T> found = key == null || key.isBlank() ? Optional.empty() : schema.findExisting(project, key);
            existing = found.orElse(null);
            if (existing != null) {
                // The row is mapped again, this time onto the existing entity with fresh extras.
                mapper.map(data, mapping, i + 1, report, existing, extras);
                report.incrementUpdated();
            } else {
                // The draft entity is mapped a second time with the fresh extras that attach then
                // receives.
                mapper.map(data, mapping, i + 1, report, draft.entity(), extras);
                schema.attach(project, draft.entity(), extras);
                report.incrementCreated();
            }
        }
        return report;
    }

    private boolean isBlankRow(RowData row) {
        if (row == null || row.values() == null) {
            return true;
        }
        // An empty value map also counts as blank, since allMatch is true on an empty stream.
        return row.values().values().stream().allMatch(v -> v == null || v.trim().isEmpty());
    }

    public void writeTemplate(Path target) throws IOException {
        // Schemas are passed in HashMap iteration order, which need not match registration order.
        TemplateGenerator.writeTemplate(target, new ArrayList<>(schemas.values()));
    }
}
