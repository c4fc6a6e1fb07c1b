package com.velletor.excelimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velletor.controlPlan.ControlPlanRow;
import com.velletor.excelimport.schemas.ControlPlanSchema;
import com.velletor.excelimport.schemas.DfmeaSchema;
import com.velletor.excelimport.schemas.PfmeaSchema;
import com.velletor.excelimport.schemas.ProcessTreeSchema;
import com.velletor.excelimport.schemas.ProductTreeSchema;
import com.velletor.fmea.DfmeaRow;
import com.velletor.item.Item;
import com.velletor.project.Project;

class ImportServiceTest {

    @TempDir
    Path dir;

    /** Replaces the sample rows of the template sheet with the given rows, by header name. */
    private static void fill(Sheet sheet, List<Map<String, String>> rows) {
        while (sheet.getLastRowNum() > 0) sheet.removeRow(sheet.getRow(sheet.getLastRowNum()));
        List<String> headers = new ArrayList<>();
        for (Cell c : sheet.getRow(0)) headers.add(c.getStringCellValue());
        int r = 1;
        for (Map<String, String> values : rows) {
            Row row = sheet.createRow(r++);
            values.forEach((k, v) -> row.createCell(headers.indexOf(k)).setCellValue(v));
        }
    }

    @Test
    void filledTemplateImportsTreesAndRowsAndReportsErrors() throws Exception {
        ImportService service = new ImportService();
        Path book = dir.resolve("template.xlsx");
        service.writeTemplate(book);
        try (Workbook wb = WorkbookFactory.create(Files.newInputStream(book))) {
            List<String> names = new ArrayList<>();
            wb.forEach(s -> names.add(s.getSheetName()));
            assertEquals(java.util.Set.of("ProductTree", "ProcessTree", "DFMEA", "PFMEA", "ControlPlan"), java.util.Set.copyOf(names));
            for (Sheet s : wb) fill(s, List.of());
            fill(wb.getSheet("ProductTree"), List.of(
                    Map.of("partNumber", "B-1", "description", "Bike"),
                    Map.of("partNumber", "F-1", "description", "Frame", "type", "PART", "parentPartNumber", "B-1"),
                    Map.of("description", "No number")));
            fill(wb.getSheet("DFMEA"), List.of(
                    Map.of("failureEffect", "Fall", "failureMode", "Crack", "failureCause", "Fatigue", "severity", "8")));
            try (OutputStream out = Files.newOutputStream(book)) {
                wb.write(out);
            }
        }

        Project project = new Project();
        List<ImportReport> reports = service.importWorkbook(book, project);
        service.importWorkbook(book, project);

        Item bike = project.getProductTrees().getFirst();
        assertEquals(1, project.getProductTrees().size());
        assertEquals("F-1", bike.getChildren().getFirst().getPartNumber());
        assertEquals(1, bike.getChildren().size());
        List<DfmeaRow> chains = project.getDfmeas().getFirst().getFailureChains();
        assertEquals(1, chains.size());
        assertEquals(DfmeaRow.Severity.EIGHT, chains.getFirst().getSeverity());

        ImportReport products = reports.stream().filter(r -> r.getType() == ImportType.PRODUCT_TREE).findFirst().orElseThrow();
        assertEquals(3, products.getRead());
        assertEquals(2, products.getCreated());
        assertEquals(1, products.getErrors().size());
        assertTrue(products.toText().contains("partNumber"));
    }

    @Test
    void eachTemplateSampleValueFallsUnderItsOwnHeader() throws Exception {
        for (ImportSchema<?> schema : List.of(new ProductTreeSchema(), new ProcessTreeSchema(),
                new DfmeaSchema(), new PfmeaSchema(), new ControlPlanSchema())) {
            assertEquals(schema.getFields().size(), schema.templateSample().size(), schema.getSuggestedSheetName());
        }
        ImportService service = new ImportService();
        Path book = dir.resolve("sample.xlsx");
        service.writeTemplate(book);
        Project project = new Project();
        service.importWorkbook(book, project);
        ControlPlanRow row = project.getControlPlans().getFirst().getControlChains().getFirst();
        assertEquals("1100 N", row.getTargetValue());
        assertEquals("1200 N", row.getUpperLimit());
        assertEquals("1000 N", row.getLowerLimit());
    }

    @Test
    void csvAndJsonReportsKeepCommasQuotesAndLineBreaksInsideTheirFields() {
        ImportReport report = new ImportReport(ImportType.DFMEA, "DFMEA, 2");
        report.addError(new ImportError(3, "severity", "Bad \"11\", use 1-10\nC:\\in"));
        String csv = report.toCsv();
        assertTrue(csv.startsWith("type,sheet,read,created,updated,error_count,timestamp\nDFMEA,\"DFMEA, 2\",0,0,0,1,"), csv);
        assertTrue(csv.endsWith("row,field,message\n3,severity,\"Bad \"\"11\"\", use 1-10\nC:\\in\"\n"), csv);
        assertEquals("{\"type\":\"DFMEA\",\"sheet\":\"DFMEA, 2\",\"read\":0,\"created\":0,\"updated\":0,\"errors\":"
                + "[{\"row\":3,\"field\":\"severity\",\"message\":\"Bad \\\"11\\\", use 1-10\\u000aC:\\\\in\"}]}", report.toJson());
    }
}
