/*
 * Opens a workbook file with Apache POI and walks its sheets in workbook order. read hands each
 * sheet to a SheetHandler and stops at the first sheet whose handler throws, while listSheetNames
 * only collects the names. Both close the stream and workbook before returning or throwing.
 */
package com.velletor.excelimport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Opens a workbook and passes each of its sheets to a handler.
 */
public final class ExcelWorkbookReader {
    public interface SheetHandler {
        void handle(Sheet sheet) throws IOException;
    }

    public static void read(Path file, SheetHandler handler) throws IOException {
        try (InputStream in = Files.newInputStream(file); Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                try {
                    // Any exception from the handler, checked or not, is wrapped in an IOException
                    // naming the sheet, and the remaining sheets are not handled.
                    handler.handle(sheet);
                } catch (Exception e) {
                    throw new IOException("Failed to handle sheet: " + sheet.getSheetName(), e);
                }
            }
        }
    }

    public static List<String> listSheetNames(Path file) throws IOException {
        List<String> names = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file);
             Workbook workbook = WorkbookFactory.create(in)) {
            for (Sheet sheet : workbook) {
                names.add(sheet.getSheetName());
            }
        } catch (Exception ex) {
            // Any failure while opening or iterating is rethrown as an IOException carrying the
            // original message and cause.
            throw new IOException("Failed to read workbook: " + ex.getMessage(), ex);
        }
        return names;
    }
}
