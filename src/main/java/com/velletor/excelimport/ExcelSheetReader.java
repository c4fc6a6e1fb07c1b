/*
 * Turns every row of a POI sheet into a map from column index to text, with one formula evaluator
 * serving the whole pass. readRows walks the rows in order and hands each defined cell to
 * cellText, which picks a text form from the cell's type or its formula's result type.
 */
package com.velletor.excelimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Reads a sheet into rows of cell texts keyed by column index. List index i is sheet row i (row 0
 * is the header); missing rows come out empty. Texts are what ValueConverters parses: plain
 * numbers, ISO dates and true/false.
 */
public final class ExcelSheetReader {

    private ExcelSheetReader() { }

    public static List<RowData> readRows(Sheet sheet) {
        List<RowData> rows = new ArrayList<>();
        FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            Map<Integer, String> values = new HashMap<>();
            // Rows never created come back null; an empty RowData is still added so list positions
            // match sheet rows.
            Row row = sheet.getRow(r);
            if (row != null) {
                for (Cell cell : row) {
                    String text = cellText(cell, evaluator);
                    // Blank and error cells give null and are left out of the map.
                    if (text != null) {
                        values.put(cell.getColumnIndex(), text);
                    }
                }
            }
            rows.add(new RowData(values));
        }
        return rows;
    }

    private static String cellText(Cell cell, FormulaEvaluator evaluator) {
        // A formula cell is switched on its evaluated result type, and the getters below then read
        // that result.
        CellType type = cell.getCellType() == CellType.FORMULA ? evaluator.evaluateFormulaCell(cell) : cell.getCellType();
        return switch (type) {
            case STRING -> cell.getStringCellValue();
            case BOOLEAN -> String.valueOf(cell.getBooleanCellValue());
            case NUMERIC -> {
                if (DateUtil.isCellDateFormatted(cell)) {
                    yield cell.getLocalDateTimeCellValue().toLocalDate().toString();
                }
                double d = cell.getNumericCellValue();
                // Whole values drop the fraction: 3.0 gives "3", and 2.5 gives "2.5". The infinity
                // check is needed because rint of infinity equals itself.
                yield d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
            }
            default -> null;
        };
    }
}
