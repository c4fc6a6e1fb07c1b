/*
 * Checks model behaviour without starting the JavaFX toolkit. A project saved to XML and opened
 * again must keep a product tree, a DFMEA chain, a control-plan row and an 8D team member. The
 * action-priority lookup must return the expected levels, and the DFMEA PDF and Excel exports must
 * produce files that read back as those formats. Every file is written into a JUnit temporary
 * folder.
 */
package com.velletor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velletor.controlPlan.ControlPlan;
import com.velletor.controlPlan.ControlPlanRow;
import com.velletor.eightd.EightD;
import com.velletor.eightd.EightDTeamMember;
import com.velletor.fmea.ApTableCache;
import com.velletor.fmea.ApTableCache.PriorityLevel;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaExcelExporter;
import com.velletor.fmea.DfmeaPdfGenerator;
import com.velletor.fmea.DfmeaRow;
import com.velletor.io.XmlIO;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import com.velletor.project.Project;

class ModelTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Builds a two-level tree: a product holding one part, whose characteristic has only an upper
     * limit entered as text. This lets the round trip check both that text and the number derived
     * from it.
     */
    private static Item productWithPart() {
        Item product = new Item();
        product.setType(ItemType.PRODUCT);
        product.setDescription("Bike");
        Item part = new Item();
        part.setPartNumber("P-1");
        part.setDescription("Frame");
        Characteristic c = new Characteristic();
        c.setDescription("Length");
        c.setUpperLimitText("10.5");
        part.addCharacteristic(c);
        product.addChild(part);
        return product;
    }

    /**
     * One failure chain with a mode and severity NINE. Both the XML round trip and the export test
     * use it.
     */
    private static Dfmea dfmeaWithChain() {
        Dfmea dfmea = new Dfmea();
        DfmeaRow row = dfmea.addEmptyChain();
        row.setFailureMode("Crack");
        row.setSeverity(DfmeaRow.Severity.NINE);
        return dfmea;
    }

    @Test
    void savedProjectOpensWithItsDocuments() throws Exception {
        Project p = new Project();
        p.addProductTree(productWithPart());
        p.addDfmea(dfmeaWithChain());
        ControlPlan cp = new ControlPlan();
        ControlPlanRow cpRow = new ControlPlanRow();
        cpRow.setTargetValue("5 mm");
        cp.addControlChain(cpRow);
        p.addControlPlan(cp);
        EightD report = new EightD();
        EightDTeamMember member = new EightDTeamMember();
        member.setName("Ann");
        report.getTeamMembers().add(member);
        p.addEightDReport(report);

        File file = dir.resolve("p.xml").toFile();
        XmlIO.saveProject(file, p);
        // Every check below reads from the reopened project and never from p, so each value must
        // have passed through the file.
        Project back = XmlIO.openProject(file);

        Item part = back.getProductTrees().getFirst().getChildren().getFirst();
        assertEquals("P-1", part.getPartNumber());
        Characteristic c = part.getCharacteristics().getFirst();
        // Both the number and the text must come back, so neither may be lost on the way through
        // XML.
        assertEquals(10.5, c.getUpperLimit());
        assertEquals("10.5", c.getUpperLimitText());
        DfmeaRow row = back.getDfmeas().getFirst().getFailureChains().getFirst();
        assertEquals("Crack", row.getFailureMode());
        assertEquals(DfmeaRow.Severity.NINE, row.getSeverity());
        assertEquals("5 mm", back.getControlPlans().getFirst().getControlChains().getFirst().getTargetValue());
        assertEquals("Ann", back.getEightDReports().getFirst().getTeamMembers().getFirst().getName());
    }

    @Test
    void apLookupFollowsTheTable() {
        // The first two cases differ only in the last argument, 2 against 1, and the level drops
        // from HIGH to MEDIUM. The last case shows that a first argument of 0 still yields LOW
        // instead of throwing.
        assertEquals(PriorityLevel.HIGH, ApTableCache.levelAt(9, 4, 2));
        assertEquals(PriorityLevel.MEDIUM, ApTableCache.levelAt(9, 4, 1));
        assertEquals(PriorityLevel.MEDIUM, ApTableCache.levelAt(5, 7, 3));
        assertEquals(PriorityLevel.LOW, ApTableCache.levelAt(1, 10, 10));
        assertEquals(PriorityLevel.LOW, ApTableCache.levelAt(0, 10, 10));
    }

    @Test
    void dfmeaExportsWriteReadableFiles() throws Exception {
        Dfmea dfmea = dfmeaWithChain();
        Path pdf = dir.resolve("d.pdf");
        DfmeaPdfGenerator.generateDfmeaPdf(dfmea, pdf);
        // ISO-8859-1 maps each byte to one char, so decoding a binary PDF cannot fail, and the
        // text must begin with the %PDF header.
        assertTrue(Files.readString(pdf, java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        Path xlsx = dir.resolve("d.xlsx");
        DfmeaExcelExporter.export(dfmea, xlsx);
        // WorkbookFactory only succeeds on a file Apache POI can parse as a workbook. The
        // try-with-resources block closes the file before the temporary folder is removed.
        try (Workbook wb = WorkbookFactory.create(xlsx.toFile())) {
            assertTrue(wb.getNumberOfSheets() > 0);
        }
    }
}
